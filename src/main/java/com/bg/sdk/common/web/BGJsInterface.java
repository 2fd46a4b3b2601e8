/*
 * Exposes methods that pages in the SDK's WebViews call from JavaScript. JavaScript interface
 * calls arrive on a WebView background thread, so the three close methods post their UI work to
 * the main handler. getRouter hands the pending user-center route to the page once.
 */
package com.bg.sdk.common.web;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGTipsManager;
import com.bg.sdk.init.BGInitModel;
import com.bg.sdk.usercenter.BGUserCenterManager;

/**
 * SDK自有网页调用的JS接口，注册名 "BiguoSDK"
 */
public class BGJsInterface {

    public BGJsInterface(WebView webView) {
    }

    /**
     * 关闭实名认证弹窗
     */
    @JavascriptInterface
    public void closeRealName() {
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                BGTipsManager.getInstance().closeRealName();
            }
        });
    }

    /**
     * 关闭首次启动推荐页
     */
    @JavascriptInterface
    public void closeRecomend() {
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                BGTipsManager.getInstance().closeRecomend();
            }
        });
    }

    /**
     * 关闭用户中心
     */
    @JavascriptInterface
    public void hideUserCenter() {
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                BGUserCenterManager.getInstance().hideUserCenter();
            }
        });
    }

    /**
     * 用户中心页面读取要打开的栏目，读取一次后为空
     */
    @JavascriptInterface
    public String getRouter() {
        // Returns "" unless a route is pending. A read resets the status to 0, so a second call
        // returns "" until setRouter runs again, while the stored route text itself is kept.
        BGInitModel initModel = BGSession.getInitModel();
        if (initModel.getRouter_status() != 1) {
            return "";
        }
        initModel.resetRouterStatus();
        return initModel.getRouter();
    }
}
