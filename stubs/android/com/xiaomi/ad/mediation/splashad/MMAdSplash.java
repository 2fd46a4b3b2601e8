// Stand-in for the Xiaomi MiMo mediation SDK's splash ad (MMAdSplash), which can't be had here: a load for a
// position id puts a full-size ad view into the configured splash container on the main thread and reports it
// shown; after a few seconds it is taken away and reported dismissed. An empty id gives onError(-1).
package com.xiaomi.ad.mediation.splashad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMAdSplash {

    private static final long SHOW_MS = 3000;

    private final Activity activity;
    private final String posId;

    public MMAdSplash(Activity activity, String posId) {
        this.activity = activity;
        this.posId = posId;
    }

    public void onCreate() {
        // the stand-in has nothing to prepare before a load
    }

    public void load(final MMAdConfig config, final SplashAdInteractionListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (posId == null || posId.isEmpty()) {
                    listener.onError(new MMAdError(-1));
                    return;
                }
                final ViewGroup container = config.getSplashContainer();
                final TextView adView = new TextView(activity);
                adView.setText("MiMo splash");
                container.addView(adView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onAdShow();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(adView);
                        listener.onAdDismissed();
                    }
                }, SHOW_MS);
            }
        });
    }

    public interface SplashAdInteractionListener {
        void onAdSkip();

        void onError(MMAdError error);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }
}
