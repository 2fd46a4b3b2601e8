package com.prisara.ad.channel.util.helper;

import android.webkit.WebView;

import com.bg.sdk.common.BGSession;
import com.prisara.ad.common.ITXAdLog;

import java.util.Map;

/**
 * Holds the game WebView for the ad bridge. While a template ad is on screen the page's timers are paused;
 * BGMiJsInterface resumes them when the ad is clicked, fails or closes.
 */
public class BGAdJsInterfaceWrapper {

    private static BGAdJsInterfaceWrapper instance;
    private WebView webView;

    private BGAdJsInterfaceWrapper() {

    }

    public static synchronized BGAdJsInterfaceWrapper getInstance() {
        if (instance == null) {
            instance = new BGAdJsInterfaceWrapper();
        }
        return instance;
    }

    /**
     * Must be called before setupJs, which reads webView.
     */
    public void setup(WebView webView) {
        this.webView = webView;
    }

    /**
     * Called when a template ad shows; cfg is the template's server config (priority, msg, name) or null.
     */
    public void setupJs(Map<String, String> cfg) {
        // Copied so the posted task uses the WebView held at call time, even if setup changes it
        // later.
        final WebView wv = webView;
        ITXAdLog.d("模板广告展示，暂停页面：" + (cfg == null ? "" : cfg.get("name")));
        // Posted to the main handler because WebView calls must run on the UI thread; pauseTimers
        // pauses timers for every WebView in the process.
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                wv.pauseTimers();
            }
        });
    }
}
