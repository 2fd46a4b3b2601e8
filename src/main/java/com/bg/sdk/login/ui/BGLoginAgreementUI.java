/*
 * Shows the user agreement or the privacy page in a WebView inside the login dialog. createUI
 * builds the view and wires the back button. load must come after it, because load uses the title
 * and WebView fields that createUI sets.
 */
package com.bg.sdk.login.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGUI;
import com.bg.sdk.common.web.BGWebHelper;

/**
 * 用户协议/隐私政策页面，返回时回到手机登录(code 4).
 */
public class BGLoginAgreementUI extends BGUI {

    private WebView mWebView;
    private TextView mTvTitle;

    public BGLoginAgreementUI(Context context, BGLoginUIListener uiListener) {
        super(context, uiListener);
    }

    @Override
    protected View createUI() {
        View view = LayoutInflater.from(context).inflate(BGUIHelper.layoutID("biguo_login_agreement_view"), null);
        view.findViewById(BGUIHelper.ID("bg_btn_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leads to phone login no matter which screen opened this page.
                uiListener.onUIChange(4, null);
            }
        });
        mTvTitle = view.findViewById(BGUIHelper.ID("biguo_tv_title"));
        mWebView = view.findViewById(BGUIHelper.ID("bg_webview"));
        BGWebHelper.setUpWebConfig(mWebView);
        return view;
    }

    /**
     * @param type "protocol" 用户协议, "privacy" 隐私政策
     */
    public void load(String type) {
        // Any type other than "privacy" gets the agreement title.
        mTvTitle.setText("privacy".equals(type) ? "隐私政策" : "用户协议");
        String url = BGCHParams.getParams("user_agree_url");
        // A channel value without "http" is replaced by the built-in page named after type.
        if (!url.contains("http")) {
            url = "http://www.agreement-host.example/static/" + type + "_common.html";
        }
        // The separator depends on whether the base already has a query: with no '?' it adds
        // '?type=', otherwise '&type='. Package name and package id follow.
        url = url + (url.contains("?") ? "&" : "?") + "type=" + type
                + "&package_name=" + BGSession.getApplicationContext().getPackageName()
                + "&package_id=" + BGCHParams.getParams("TX_PACKAGE_ID");
        mWebView.loadUrl(url);
    }
}
