// Stand-in for the Xiaomi MiMo mediation SDK's loaded banner (MMBannerAd), which can't be had here: show puts an
// ad view of the configured size into the configured banner container and reports it shown; after a few seconds
// on screen it is taken away and reported dismissed. destroy takes it away at once.
package com.xiaomi.ad.mediation.bannermimo;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;

public class MMBannerAd {

    private static final long SHOW_MS = 5000;

    private final MMAdConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView adView;
    private Runnable dismiss;

    MMBannerAd(MMAdConfig config) {
        this.config = config;
    }

    public void show(final AdBannerActionListener listener) {
        final ViewGroup container = config.getBannerContainer();
        adView = new TextView(container.getContext());
        adView.setText("MiMo banner");
        container.addView(adView, new ViewGroup.LayoutParams(
                config.viewWidth > 0 ? config.viewWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                config.viewHeight > 0 ? config.viewHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
        listener.onAdShow();
        dismiss = new Runnable() {
            @Override
            public void run() {
                container.removeView(adView);
                listener.onAdDismissed();
            }
        };
        handler.postDelayed(dismiss, SHOW_MS);
    }

    public void destroy() {
        if (adView == null) {
            return;
        }
        handler.removeCallbacks(dismiss);
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }

    public interface AdBannerActionListener {
        void onAdDismissed();

        void onAdClicked();

        void onAdShow();

        void onAdRenderFail(int errorCode, String errorMsg);
    }
}
