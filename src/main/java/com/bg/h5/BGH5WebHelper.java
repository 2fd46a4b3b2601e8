/*
 * Applies the shared WebView setup with a plain WebViewClient, then exposes a BGH5JsInterface
 * bound to the same WebView to page scripts under INTERFACE_NAME.
 */
package com.bg.h5;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bg.sdk.common.web.BGWebHelper;

/**
 * h5游戏webview配置，并注册js交互接口
 */
public class BGH5WebHelper {

    public static void setUpWebConfig(WebView webView) {
        BGWebHelper.setUpWebConfig(webView, new WebViewClient());
        webView.addJavascriptInterface(new BGH5JsInterface(webView), BGH5JsInterface.INTERFACE_NAME);
    }
}
