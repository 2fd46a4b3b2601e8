// Stand-in for the Xiaomi MiMo mediation SDK's native template loader (MMAdTemplate), which can't be had here: a
// load answers on the main thread with one template ad for a position id, or a load error (-1) when the id is empty.
package com.xiaomi.ad.mediation.template;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate {

    private final String posId;

    public MMAdTemplate(Activity activity, String posId) {
        this.posId = posId;
    }

    public void onCreate() {
        // the stand-in has nothing to prepare before a load
    }

    public void load(final MMAdConfig config, final TemplateAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (posId == null || posId.isEmpty()) {
                    listener.onTemplateAdLoadError(new MMAdError(-1));
                } else {
                    listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(config, posId)));
                }
            }
        });
    }

    public interface TemplateAdListener {
        void onTemplateAdLoadError(MMAdError error);

        void onTemplateAdLoaded(List<MMTemplateAd> list);
    }
}
