/*
 * Shows one web page at a time in a popup over the main activity and tears it down on close or
 * load failure. show closes any current popup and sizes the new one: full screen for type
 * "screen", otherwise 90% by 80% of the device. It then adds a close label and loads the url.
 * InvokeListener closes the popup only when its own page fails to load. dismiss closes the popup
 * and destroys the WebView on a later main-handler turn.
 */
package com.bg.sdk.common.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.web.BGWebHelper;

/**
 * 单例网页弹窗。type 为 "screen" 时全屏显示，否则居中显示
 */
public class BGWebview {

    private static final String TYPE_SCREEN = "screen";

    private static BGWebview instance;

    private BGPopWindow mPopWin;
    private WebView mWebView;
    private String mUrl;

    private BGWebview() {
    }

    public static BGWebview getInstance() {
        if (instance == null) {
            instance = new BGWebview();
        }
        return instance;
    }

    public void show(String url, String type) {
        Activity activity = BGSession.getMainActivity();
        // With no activity or an empty url, the method returns before dismiss, so a popup already
        // showing stays.
        if (activity == null || url == null || url.length() == 0) {
            return;
        }
        // Closing the old popup first keeps only one popup and one WebView alive.
        dismiss();

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (!TYPE_SCREEN.equals(type)) {
            // A 1080 by 1920 device gives a centered popup of 972 by 1536, with the casts
            // truncating.
            width = (int) (BGDeviceHelper.deviceWidth(activity) * 0.9);
            height = (int) (BGDeviceHelper.deviceHeight(activity) * 0.8);
        }

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        mWebView = new WebView(activity);
        root.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(activity);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        // Semi-transparent black behind the white label; the padding values are raw pixels.
        close.setBackgroundColor(0x99000000);
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Added after the WebView so it draws on top, pinned to the top end corner.
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        mPopWin = new BGPopWindow(activity, root, width, height, true);
        View parent = activity.getWindow().getDecorView();
        // Anchoring on the decor view centers the popup in the activity window.
        mPopWin.showAtLocation(parent, Gravity.CENTER, 0, 0);

        // mUrl keeps the requested address so load results can still be matched after the
        // WebView's current url changes.
        BGWebHelper.setUpWebConfig(mWebView);
        mUrl = url;
        mWebView.loadUrl(url);
    }

    /**
     * 网页加载结果，只处理本弹窗打开的页面；加载失败时关闭弹窗
     */
    public void InvokeListener(String url, boolean success) {
        if (mPopWin == null || url == null) {
            return;
        }
        // A result belongs to this popup when it matches either the requested url or the WebView's
        // current url; others are ignored.
        if (!url.equals(mUrl) && !url.equals(mWebView.getUrl())) {
            return;
        }
        // A successful load changes nothing.
        if (!success) {
            BGLog.toast("页面加载失败，请稍后重试");
            dismiss();
        }
    }

    public void dismiss() {
        if (mPopWin != null) {
            mPopWin.closePopWin();
            mPopWin = null;
        }
        if (mWebView != null) {
            // Fields are cleared at once so a following show starts fresh. The destroy is posted,
            // so it runs after the current call returns, for example after the close label's click
            // handler.
            final WebView webView = mWebView;
            mWebView = null;
            mUrl = null;
            BGSession.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    webView.destroy();
                }
            });
        }
    }
}
