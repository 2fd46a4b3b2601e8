// Stand-in for the Xiaomi MiMo mediation SDK's loaded native template ad (MMTemplateAd), which can't be had here:
// showAd renders an ad view of the configured size into the configured template container and reports it loaded
// and shown; after a few seconds on screen it is taken away and reported dismissed.
package com.xiaomi.ad.mediation.template;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMTemplateAd {

    private static final long SHOW_MS = 5000;

    private final MMAdConfig config;
    private final String posId;

    MMTemplateAd(MMAdConfig config, String posId) {
        this.config = config;
        this.posId = posId;
    }

    public void showAd(final TemplateAdInteractionListener listener) {
        final ViewGroup container = config.getTemplateContainer();
        final TextView adView = new TextView(container.getContext());
        adView.setText("MiMo template " + posId);
        container.addView(adView, new ViewGroup.LayoutParams(
                config.viewWidth > 0 ? config.viewWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                config.viewHeight > 0 ? config.viewHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
        listener.onAdLoaded();
        listener.onAdShow();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                container.removeView(adView);
                listener.onAdDismissed();
            }
        }, SHOW_MS);
    }

    public interface TemplateAdInteractionListener {
        void onAdLoaded();

        void onAdRenderFailed();

        void onError(MMAdError error);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }
}
