// Stand-in for the Xiaomi MiMo mediation SDK's banner loader (MMAdBanner), which can't be had here: a load answers
// on the main thread with one banner for a position id, or a load error (-1) when the id is empty.
package com.xiaomi.ad.mediation.bannermimo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

public class MMAdBanner {

    private final String posId;

    public MMAdBanner(Activity activity, String posId) {
        this.posId = posId;
    }

    public void onCreate() {
        // the stand-in has nothing to prepare before a load
    }

    public void load(final MMAdConfig config, final BannerAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (posId == null || posId.isEmpty()) {
                    listener.onBannerAdLoadError(new MMAdError(-1));
                } else {
                    listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(config)));
                }
            }
        });
    }

    public interface BannerAdListener {
        void onBannerAdLoadError(MMAdError error);

        void onBannerAdLoaded(List<MMBannerAd> list);
    }
}
