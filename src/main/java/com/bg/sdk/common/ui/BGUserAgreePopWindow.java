/*
 * Shows an agreement popup over the main activity and reports acceptance through listeners.
 * showUserAgreement first checks a stored flag and, if it is set, calls back at once; otherwise it
 * posts to the decor view so the popup is built on the UI thread. Tapping the linked text opens a
 * second popup whose WebView loads the agreement page. That page's URL comes from the custom URL,
 * a channel parameter or a built-in default, followed by query parameters that describe the app.
 * Accepting saves the flag, runs callback and closes the popup; rejecting either exits the process
 * or shows a confirmation dialog. The single instance holds the open flag, both popups and a soft
 * reference to the WebView, which onBackPress and onDestroy use.
 */
package com.bg.sdk.common.ui;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.web.BGWebHelper;
import com.prisara.union.common.ITXChannelManager;
import com.prisara.union.common.ITXLog;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户协议弹窗
 */
public class BGUserAgreePopWindow {
    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static BGUserAgreePopWindow instance;
    /**
     * Set true once the popup is scheduled, and set back to false only in callback or when the
     * stored flag short-circuits, so rejecting the popup leaves it true.
     */
    private boolean isOpenPopwin = false;

    /**
     * loadProtocol uses userAgreeUrl instead of the channel parameter only when this is true and
     * userAgreeUrl contains "http".
     */
    private boolean isUse3rdUserAgree = false;     // 是否使用自己的用户协议链接配置
    private String userAgreeUrl;                    // 自定义协议链接
    /**
     * Extra listener that callback notifies before the per-call listener, with the same arguments.
     */
    private BGSDKListener userAgreeListener;

    /**
     * Second popup showing the agreement page; loadProtocol sets it and the read button nulls it
     * after closing it.
     */
    private BGPopWindow mUserAgreePopWindow;

    /**
     * Soft reference, so onBackPress checks both the reference and its referent before using the
     * WebView.
     */
    private SoftReference<WebView> mWebView;

    private BGUserAgreePopWindow() {
    }

    public static BGUserAgreePopWindow getInstance() {
        if (instance == null) {
            instance = new BGUserAgreePopWindow();
        }
        return instance;
    }

    /**
     * 设置使用自定义协议链接
     */
    public void setUse3rdUserAgree(boolean include) {
        isUse3rdUserAgree = include;
    }

    /**
     * 设置自定义协议链接
     */
    public void setUserAgreeUrl(String url) {
        userAgreeUrl = url;
    }

    /**
     * 设置协议回调监听
     */
    public void setUserAgreeListener(BGSDKListener listener) {
        userAgreeListener = listener;
    }

    public void showUserAgreement(BGSDKListener listener) {
        showUserAgreement("","", listener);
    }

    /**
     * 显示用户协议弹窗
     *
     */
    public void showUserAgreement(String greet,String contents, final BGSDKListener listener) {
        // A second call while the popup is pending or open is logged and ignored, and its listener
        // is never called.
        if (isOpenPopwin == true) {            // 已经打开弹窗
            BGLog.e("窗体已存在!!!");
            return;
        }

        // 判断是否已同意过协议
        String is_show_permission_mask = BGSPHelper.loadCustom("is_show_permission_mask");
        // Any non-empty stored value counts as agreed, and the accept handler stores "1". Here the
        // listener is called synchronously with null and "200", while on the popup path it is
        // called later from a click.
        if (!is_show_permission_mask.isEmpty()) {                                    // 已同意过时，直接回调
            listener.onFinish(null, "200");
            isOpenPopwin = false;
            return;
        }
        isOpenPopwin = true;

        // Anchor for showAtLocation; posting to it defers building the popup until the decor
        // view's message queue runs.
        final View rootView = BGSession.getMainActivity().getWindow().getDecorView();

        rootView.post(new Runnable() {
            @Override
            public void run() {
                final View contentView = LayoutInflater.from(BGSession.getApplicationContext()).inflate(BGUIHelper.layoutID("biguo_init_permission_mask_view"), null);
                popWindow = new BGPopWindow(BGSession.getMainActivity(), contentView,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true, true);
                popWindow.setAnimationStyle(BGUIHelper.styleID("bg_popwin_bulletin_anim_style"));
                popWindow.setFocusable(false);
                popWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                TextView mTvProtocol = contentView.findViewById(BGUIHelper.ID("bg_tv_protocol"));
                // Characters 0 to 3 are the plain prefix, and indices 4 to the end, covering both
                // bracketed titles, form one clickable, colored range.
                SpannableString string = new SpannableString("我已知晓《用户服务协议》及《用户隐私政策》");
                int end = string.length();
                string.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        loadProtocol(rootView);
                    }
                }, 4, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                string.setSpan(new ForegroundColorSpan(Color.parseColor("#0071bf")), 4, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                mTvProtocol.setText(string);
                // Without LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpan.
                mTvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
                CheckBox cbProtocol = contentView.findViewById(BGUIHelper.ID("bg_cb_protocol"));
                // Pre-checks the box when the TIME channel parameter, in yyyy-MM-dd HH:mm:ss form,
                // is earlier than now. If it is empty or fails to parse, the layout's default
                // check state stays, and any exception is logged below.
                try {
                    String time = BGCHParams.getParams("TIME");
                    if (time.length() > 0) {
                        long nowTime = System.currentTimeMillis();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = simpleDateFormat.parse(time);
                        cbProtocol.setChecked(nowTime > date.getTime());
                    }
                } catch (Exception e) {
                    BGLog.d("处理异常! " + e.getMessage());
                }

                ((TextView) contentView.findViewById(BGUIHelper.ID("bg_btn_read"))).setText("同意并进入");
                contentView.findViewById(BGUIHelper.ID("bg_btn_read")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {  // 同意协议
                        // Acceptance requires the checkbox; after the toast the popup stays open.
                        if (!cbProtocol.isChecked()) {
                            ITXLog.toast("请先同意~");
                            return;
                        }
                        // Saving before callback means any later showUserAgreement call goes
                        // straight to the listener.
                        BGSPHelper.saveCustom("is_show_permission_mask", "1");
                        callback(listener);
                        if (popWindow != null) {
                            popWindow.closePopWin();
                            popWindow = null;
                        }

                    }
                });
                ((TextView) contentView.findViewById(BGUIHelper.ID("bg_btn_cancel"))).setText("残忍拒绝");
                contentView.findViewById(BGUIHelper.ID("bg_btn_cancel")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {   // 拒绝协议
                        // Packages whose name ends in ".mi" exit at once. All others get a dialog
                        // whose positive button only dismisses it, leaving the popup open, and
                        // whose negative button exits.
                        if (BGDeviceHelper.getPackageName(BGSession.getMainActivity()).endsWith(".mi")) {
                            System.exit(0);
                            return;
                        }
                        BGToastView.getInstance().setTitle("提示")
                                .setMessage("需要同意用户协议和隐私政策才可以进入游戏哦~")
                                .setConfirmBtnText("返回")
                                .setCancelBtnText("狠心离开")
                                .setPositiveListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        BGToastView.getInstance().dismiss();
                                    }
                                })
                                .setNegativeListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        System.exit(0);
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }


    /**
     * 加载协议界面
     */
    private void loadProtocol(View rootView) {
        // 加载布局文件
        final View contentView = LayoutInflater.from(BGSession.getApplicationContext()).inflate(BGUIHelper.layoutID("biguo_agreement_view"), null);
        // The last constructor flag is false here but true for the main popup; what it does is
        // defined in BGPopWindow.
        mUserAgreePopWindow = new BGPopWindow(BGSession.getMainActivity(), contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true, false);
        mUserAgreePopWindow.setAnimationStyle(BGUIHelper.styleID("bg_popwin_bulletin_anim_style"));
        mUserAgreePopWindow.setFocusable(false);
        mUserAgreePopWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        // Read only closes this page popup; agreement is still given through the main popup
        // underneath.
        contentView.findViewById(BGUIHelper.ID("bg_btn_read")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserAgreePopWindow != null) {
                    mUserAgreePopWindow.closePopWin();
                    mUserAgreePopWindow = null;
                }
            }
        });

        // Same rejection flow as the main popup, with different dialog text.
        contentView.findViewById(BGUIHelper.ID("bg_btn_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   // 拒绝协议
                if (BGDeviceHelper.getPackageName(BGSession.getMainActivity()).endsWith(".mi")) {
                    System.exit(0);
                    return;
                }
                BGToastView.getInstance().setTitle("提示")
                        .setMessage("请认真阅读本协议，并同意该协议方可进行游戏。")
                        .setConfirmBtnText("确定")
                        .setCancelBtnText("退出游戏")
                        .setPositiveListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                BGToastView.getInstance().dismiss();
                            }
                        })
                        .setNegativeListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                System.exit(0);
                            }
                        })
                        .show();
            }
        });

        WebView mAgreement = contentView.findViewById(BGUIHelper.ID("bg_webview"));
        BGWebHelper.setUpWebConfig(mAgreement);
        String url = "";
        // Order of choice: the custom URL when enabled and containing "http", then the
        // user_agree_url channel parameter if it contains "http", and otherwise the built-in
        // default page.
        if (isUse3rdUserAgree && userAgreeUrl != null && userAgreeUrl.contains("http")) {
            url = userAgreeUrl;
        } else if (BGCHParams.getParams("user_agree_url").contains("http")) {
            url = BGCHParams.getParams("user_agree_url");
        } else {
            url = "http://www.agreement-host.example/static/privacy_common.html";
        }
        String paramStr = "?";
        // Extends an existing query string: a URL ending in "?a=1" gets "&package_name=...", while
        // one without "?" gets "?package_name=...". The values are appended without URL encoding.
        if (url.contains("?")) {
            paramStr = "&";
        }
        url = url + paramStr + "package_name=" + BGSession.getApplicationContext().getPackageName()
                + "&app_name=" + BGDeviceHelper.getAppName(BGSession.getMainActivity())
                + "&channel=" + ITXChannelManager.getInstance().Channel().channelInfo
                + "&package_id=" + BGCHParams.getParams("TX_PACKAGE_ID")
                + "&company=" + (BGCHParams.getParams("company").length() > 0 ? BGCHParams.getParams("company") : "examplecompany")
                + "&sdk_version=" + BGParamsHelper.getSDKVersion();

        mAgreement.loadUrl(url);
        ITXLog.d("地址：" + mAgreement.getUrl());
        mWebView = new SoftReference<WebView>(mAgreement);
    }

    /**
     * 回调监听
     */
    private void callback(BGSDKListener listener) {
        // The optional shared listener runs first, then the per-call one; both receive null and
        // "200".
        if (userAgreeListener != null) {
            userAgreeListener.onFinish(null, "200");
        }
        listener.onFinish(null, "200");
        // Only the accept path resets the flag, which allows another showUserAgreement call.
        isOpenPopwin = false;
    }

    /**
     * Goes back in the agreement page's history; does nothing when the WebView was never created,
     * has been collected or has no history.
     */
    public void onBackPress() {
        if (mWebView != null && mWebView.get() != null && mWebView.get().canGoBack()) {
            mWebView.get().goBack();
        }
    }

    /**
     * Clears the soft reference so that onBackPress does nothing afterwards; no method is called
     * on the WebView itself.
     */
    public void onDestroy() {
        if (mWebView != null && mWebView.get() != null) {
            mWebView = null;
        }
    }
    /**
     * Main agreement popup, assigned inside the posted runnable and nulled after the accept button
     * closes it.
     */
    BGPopWindow popWindow;
}
