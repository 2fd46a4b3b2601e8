/*
 * Shows the SDK's pop-up windows and overlays on top of the game's activity: login toasts, the
 * notice board, real-name verification, exit confirmation, update downloads, message banners, a
 * splash image and a recommend page. One lazily created instance holds the state these flows
 * share, such as the open real-name window, the reused message window, the recommend view, and the
 * flags that stop a second switch-account toast or a second download. Most windows inflate a
 * layout looked up by name through BGUIHelper, attach a BGPopWindow to the activity's content view
 * and wire button listeners. Several load a URL from BGSession's init model into a WebView, with a
 * color query parameter appended. Real-name verification runs as a chain of network callbacks that
 * ends either in a web window or in the caller's listener.
 */
package com.bg.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bg.sdk.common.helper.BGApkHelper;
import com.bg.sdk.common.helper.BGColorHelper;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGDownloadHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.shortcut.BGShortcutManager;
import com.bg.sdk.common.ui.BGPopWindow;
import com.bg.sdk.common.web.BGWebHelper;
import com.bg.sdk.common.web.BGWebListener;
import com.bg.sdk.login.BGExitGameListener;
import com.bg.sdk.login.BGLoginAction;
import com.bg.sdk.login.BGLoginAdapter;
import com.bg.sdk.usercenter.BGUserCenterManager;
import com.prisara.union.common.ITXLog;

import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton whose fields carry state from one call to the next; callers reach it through
 * getInstance.
 */
public class BGTipsManager {
    static int count;
    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static BGTipsManager instance;
    /**
     * Null until the real-name window is built, and set back to null after that window's first
     * successful page load.
     */
    public BGWebListener mBGWebListener;
    /**
     * Bound to the main looper, so runnables posted by the message-window methods run on the UI
     * thread whichever thread calls them.
     */
    private Handler mHandler;
    /**
     * Caller's listener from the latest showRealName call; retries reuse it and closeRealName
     * notifies it.
     */
    private BGSDKListener realNameListener;
    private View splashView;
    /**
     * Non-null once a real-name window has been built; showRealNameWindow refuses to build a
     * second one while it is set.
     */
    private BGPopWindow mRealnamePopwin = null;
    /**
     * Single message window reused by every showMessageWindow call, built on the first call.
     */
    private BGPopWindow mMessagePopWindow = null;
    /**
     * Content view of that message window; later calls look up the text view in it to replace the
     * message.
     */
    private View mMessageWin = null;

    /**
     * Private, so instances come only from getInstance; the handler is bound to the main looper
     * here.
     */
    private BGTipsManager() {
        this.mRealnamePopwin = null;
        this.mMessagePopWindow = null;
        this.mMessageWin = null;
        this.isShowSwitchAccount = false;
        this.is_pop = 0;
        this.is_must = 0;
        this.is_retry = 3;
        this.retry_count = 0;
        this.type = "login";
        this.isDownloading = false;
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    public static BGTipsManager getInstance() {
        if (instance == null) {
            instance = new BGTipsManager();
        }
        return instance;
    }

    /**
     * Shows a logging-in toast at the top for 1.5 seconds, then calls cb with nulls. Tapping the
     * switch-account link instead cancels the timer, so cb is not called on that path, and starts
     * an account switch. While a toast is up, further calls return at once, because
     * isShowSwitchAccount stays true until one of those two paths clears it.
     */
    public void showSwitchAccoutTips(final BGSDKListener cb) {
        try {
            Activity activity = BGSession.getMainActivity();
            if (this.isShowSwitchAccount) {
                return;
            }
            this.isShowSwitchAccount = true;
            View contentView = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_login_tip_top_view"), null);
            final BGPopWindow popWindow = new BGPopWindow(activity, contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            View dbView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            popWindow.setAnimationStyle(BGUIHelper.styleID("bg_popwin_toptips_anim_style"));
            // Placed 100 pixels down from the top edge of the content view, centered horizontally.
            popWindow.showAtLocation(dbView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            ((TextView) contentView.findViewById(BGUIHelper.ID("biguo_login_tip_logging_in"))).setText("登录中...");
            // Only onFinish matters: with a 1500 ms total it fires once after 1.5 seconds, and the
            // 1000 ms ticks do nothing.
            final CountDownTimer countDownTimer = new CountDownTimer(1500L, 1000L) {
                @Override
                public void onFinish() {
                    popWindow.closePopWin();
                    BGTipsManager.this.isShowSwitchAccount = false;
                    cb.onFinish(null, null);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            };
            countDownTimer.start();
            // Cancelling the timer in this handler is what keeps cb from also firing after a
            // switch.
            contentView.findViewById(BGUIHelper.ID("biguo_login_tv_sw_account")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popWindow.closePopWin();
                    BGTipsManager.this.isShowSwitchAccount = false;
                    countDownTimer.cancel();
                    BGLoginAdapter.switchAccount();
                }
            });
        } catch (Exception e) {
            // Failures are only logged; cb is not called on this path.
            BGLog.e(e.toString());
        }
    }

    /**
     * Shows a welcome toast for three seconds with the tip button hidden, then closes it and
     * clears isShowSwitchAccount.
     */
    @Deprecated
    public void showWelcomeTips(Activity mainActivity) {
        View contentView = LayoutInflater.from(mainActivity).inflate(BGUIHelper.layoutID("biguo_tips_top_view"), null);
        final BGPopWindow popWindow = new BGPopWindow(mainActivity, contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true, false);
        View dbView = mainActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        popWindow.setAnimationStyle(BGUIHelper.styleID("bg_popwin_toptips_anim_style"));
        popWindow.showAtLocation(dbView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
        ((TextView) contentView.findViewById(BGUIHelper.ID("bg_tv_tips"))).setText("欢迎回来");
        contentView.findViewById(BGUIHelper.ID("bg_btn_tips")).setVisibility(View.GONE);
        new CountDownTimer(3000L, 1000L) {
            @Override
            public void onFinish() {
                popWindow.closePopWin();
                BGTipsManager.this.isShowSwitchAccount = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Does nothing unless the init model's login-notice flag equals 1. Otherwise it shows a
     * centered notice window whose web view loads the notice URL, passing the read button's color
     * as the color query parameter; the read button closes the window.
     */
    public void showBulletin(final Activity activity) {
        if (BGSession.getInitModel().getIs_login_notice() == 1) {
            View contentView = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_tips_bulletin_view"), null);
            final BGPopWindow popWindow = new BGPopWindow(activity, contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            View dbView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            popWindow.setAnimationStyle(BGUIHelper.styleID("bg_popwin_bulletin_anim_style"));
            popWindow.showAtLocation(dbView, Gravity.CENTER, 0, 0);
            View closeArea = contentView.findViewById(BGUIHelper.ID("biguo_btn_close_area"));
            // INVISIBLE rather than GONE hides the close area but keeps its space in the layout.
            closeArea.setVisibility(View.INVISIBLE);
            ((TextView) contentView.findViewById(BGUIHelper.ID("biguo_tv_title"))).setText("游戏公告");
            View btn_read = contentView.findViewById(BGUIHelper.ID("biguo_btn_read"));
            btn_read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popWindow.closePopWin();
                }
            });
            View add_group_btn = contentView.findViewById(BGUIHelper.ID("biguo_btn_add_group"));
            // The layout may lack this button, so it is configured only when found.
            if (add_group_btn != null) {
                // Hidden when the group switch is 0 or the link is empty; the click handler reads
                // the link again at click time rather than using this value.
                if (BGSession.getInitModel().getQq_group_switch() == 0 || "".equals(BGSession.getInitModel().getQq_group_link())) {
                    add_group_btn.setVisibility(View.GONE);
                } else {
                    add_group_btn.setVisibility(View.VISIBLE);
                }
                add_group_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri uri = Uri.parse(BGSession.getInitModel().getQq_group_link());
                        // Hands the link to whichever app handles the VIEW action for its URI,
                        // launched from the main activity.
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        BGSession.getMainActivity().startActivity(intent);
                    }
                });
            }
            WebView webView = contentView.findViewById(BGUIHelper.ID("bg_webview"));
            BGWebHelper.setUpWebConfig(webView);
            webView.setVerticalScrollBarEnabled(false);
            // The color is joined with '?', so the notice URL is expected to carry no query of its
            // own.
            webView.loadUrl(BGSession.getInitModel().getLogin_notice_url() + "?color=" + BGColorHelper.getBGColor(btn_read));
        }
    }

    /**
     * Same as the two-argument form with type "login".
     */
    public void showRealName(BGSDKListener cb) {
        showRealName("login", cb);
    }

    /**
     * is_pop and is_must come from the latest real-name response and are passed to the
     * verification page; showRealName resets both to 0 on every call, retries included.
     */
    int is_pop = 0;
    int is_must = 0;
    /**
     * Number of failed real-name requests allowed before giving up and falling through to the
     * user-info check.
     */
    int is_retry = 3;
    /**
     * Failed requests counted so far; set back to 0 when the limit is reached.
     */
    int retry_count = 0;
    /**
     * Type of the latest real-name request; retries and the verification URL read it.
     */
    String type = "login";

    /**
     * Asks the server whether the real-name step applies, then either calls cb or shows the
     * verification window. On code 200, is_pop == 1 leads to a user-info check and any other
     * is_pop calls cb at once. On any other code the request is repeated through this method until
     * is_retry attempts have failed, after which the user-info check runs anyway. That check shows
     * the window only when the user has no id_card; every other outcome calls cb with nulls.
     */
    public void showRealName(String type, final BGSDKListener cb) {
        this.type = type;
        this.is_pop = 0;
        this.is_must = 0;
        this.realNameListener = cb;
        BGLoginAction.requestRealName(type, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                boolean checkUserInfo = true;
                if (code.equals("200")) {
                    // Expects a JSONObject under "data"; optInt gives 0 for a missing key, so a
                    // missing is_pop skips the user-info check.
                    JSONObject jsonObject = (JSONObject) data.get("data");
                    BGTipsManager.this.is_pop = jsonObject.optInt("is_pop");
                    BGTipsManager.this.is_must = jsonObject.optInt("is_must");
                    checkUserInfo = BGTipsManager.this.is_pop == 1;
                } else {
                    // retry until is_retry attempts have failed, then go on checking the user info
                    BGTipsManager.this.retry_count++;
                    // With is_retry 3, failures one and two bring retry_count to 1 and 2 and
                    // retry; the third makes it 3, stops retrying, resets the count and leaves
                    // checkUserInfo true.
                    if (BGTipsManager.this.retry_count < BGTipsManager.this.is_retry) {
                        // The singleton's stored type and listener equal this call's arguments,
                        // because this method stored them at its start.
                        BGTipsManager.this.showRealName(BGTipsManager.getInstance().type, BGTipsManager.this.realNameListener);
                        return;
                    }
                    BGTipsManager.this.retry_count = 0;
                }
                if (checkUserInfo) {
                    // The user id and authorize code come from the current login session, so a
                    // login must have completed before this runs.
                    BGLoginAction.requestUserInfo(BGSession.getLoginInfo().getUserId(), BGSession.getLoginInfo().getAuthorizeCode(), new BGSDKListener() {
                        @Override
                        public void onFinish(Map<String, Object> t, String code2) {
                            if (code2.equals("200")) {
                                JSONObject userInfo = (JSONObject) t.get("data");
                                // optString returns an empty string for a missing key, so a
                                // missing id_card and an empty one both open the window.
                                String idCard = userInfo.optString("id_card");
                                if (idCard == null || idCard.length() == 0) {
                                    // cb is not called here; the caller hears back only when
                                    // closeRealName runs.
                                    BGTipsManager.this.showRealNameWindow();
                                } else {
                                    cb.onFinish(null, null);
                                }
                            } else {
                                cb.onFinish(null, null);
                            }
                        }
                    });
                } else {
                    cb.onFinish(null, null);
                }
            }
        });
    }

    /**
     * Builds the verification window on the main handler, or logs and returns if one already
     * exists. The page URL carries is_pop, is_must and type: for example is_pop 1, is_must 0 and
     * type login give ?is_pop=1&is_must=0&type=login, followed by a color parameter. A failed load
     * swaps the web view for an error panel whose refresh button reloads the same URL.
     */
    private void showRealNameWindow() {
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Within this class only closeRealName sets this field back to null.
                if (BGTipsManager.this.mRealnamePopwin != null) {
                    ITXLog.e("进入来这里");
                    return;
                }
                View contentView = LayoutInflater.from(BGSession.getMainActivity()).inflate(BGUIHelper.layoutID("biguo_real_name_view"), null);
                BGTipsManager.this.mRealnamePopwin = new BGPopWindow(BGSession.getMainActivity(), contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true, false);
                View dbView = BGSession.getMainActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                BGTipsManager.this.mRealnamePopwin.setAnimationStyle(BGUIHelper.styleID("bg_popwin_bulletin_anim_style"));
                BGTipsManager.this.mRealnamePopwin.showAtLocation(dbView, Gravity.CENTER, 0, 0);
                final WebView webView = contentView.findViewById(BGUIHelper.ID("bg_webview"));
                BGWebHelper.setUpWebConfig(webView);
                String url = BGSession.getInitModel().getVerify_realname_url() + "?is_pop=" + BGTipsManager.this.is_pop + "&is_must=" + BGTipsManager.this.is_must + "&type=" + BGTipsManager.this.type;
                BGLog.e("实名认证webview地址：" + url);
                if (url.contains("?")) {
                    url = url + "&color=" + BGColorHelper.getBGColor(null);
                } else {
                    url = url + "?color=" + BGColorHelper.getBGColor(null);
                }
                final String finalUrl = url;
                webView.loadUrl(finalUrl);
                final RelativeLayout errorRl = contentView.findViewById(BGUIHelper.ID("bg_web_error_rl"));
                // Published through the public mBGWebListener field. A success shows the web view
                // and clears the field, so a later report cannot toggle this window; a failure
                // shows the error panel instead.
                BGTipsManager.this.mBGWebListener = new BGWebListener() {
                    @Override
                    public void onFinishWebLoad(boolean isSuccess) {
                        webView.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
                        errorRl.setVisibility(!isSuccess ? View.VISIBLE : View.GONE);
                        if (isSuccess) {
                            BGTipsManager.this.mBGWebListener = null;
                        }
                    }
                };
                contentView.findViewById(BGUIHelper.ID("bg_btn_refresh")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shows the web view again before reloading; the error panel comes back
                        // only if the listener is still set and reports another failure.
                        errorRl.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webView.loadUrl(finalUrl);
                    }
                });
            }
        });
    }

    /**
     * Closes the verification window if it is showing and clears the field so a new one can be
     * built; the field is cleared only in that case. Then it calls the stored listener with nulls
     * whenever one is set, even if no window was open.
     */
    public void closeRealName() {
        if (this.mRealnamePopwin != null && this.mRealnamePopwin.isShowing()) {
            this.mRealnamePopwin.closePopWin();
            this.mRealnamePopwin = null;
        }
        if (this.realNameListener != null) {
            this.realNameListener.onFinish(null, null);
        }
    }

    /**
     * Posted to the main handler, so it may be called from any thread. When
     * BGShortcutManager.requestAddShortcut returns true, it has taken the exit over (it also
     * receives the listener) and nothing else happens. Otherwise a confirm dialog appears: a plain
     * one when there is no init model or is_quit is not 1, else one with a web view that loads the
     * quit URL. Confirm records exit_count and calls listener.exit(null); cancel only closes the
     * dialog.
     */
    public void exitGame(final Activity activity, final BGExitGameListener listener) {
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (BGShortcutManager.requestAddShortcut(activity, listener)) {
                        return;
                    }
                    // A null init model selects the plain dialog, so the quit-URL branch below
                    // only runs with an init model present.
                    if (BGSession.getInitModel() == null || BGSession.getInitModel().getIs_quit() != 1) {
                        View contentView = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_exit_view_nothing"), null);
                        final BGPopWindow popWindow = new BGPopWindow(activity, contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        View dbView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                        popWindow.showAtLocation(dbView, Gravity.CENTER, 0, 0);
                        View closeArea = contentView.findViewById(BGUIHelper.ID("biguo_btn_close"));
                        // INVISIBLE keeps the close button's space in the layout while hiding it.
                        closeArea.setVisibility(View.INVISIBLE);
                        ((TextView) contentView.findViewById(BGUIHelper.ID("biguo_tv_title"))).setText("是否确认退出？");
                        contentView.findViewById(BGUIHelper.ID("biguo_exit_btn_confirm")).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                BGShortcutManager.updateSPShortcutInfo("exit_count", 1);
                                popWindow.closePopWin();
                                listener.exit(null);
                            }
                        });
                        contentView.findViewById(BGUIHelper.ID("biguo_exit_btn_cancel")).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popWindow.closePopWin();
                            }
                        });
                        return;
                    }
                    View contentView2 = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_exit_view"), null);
                    final BGPopWindow popWindow2 = new BGPopWindow(activity, contentView2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    View dbView2 = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                    popWindow2.showAtLocation(dbView2, Gravity.CENTER, 0, 0);
                    final WebView webView = (WebView) contentView2.findViewById(BGUIHelper.ID("bg_webview"));
                    View closeArea2 = contentView2.findViewById(BGUIHelper.ID("biguo_btn_close_area"));
                    closeArea2.setVisibility(View.INVISIBLE);
                    ((TextView) contentView2.findViewById(BGUIHelper.ID("biguo_tv_title"))).setText("是否确认退出？");
                    contentView2.findViewById(BGUIHelper.ID("biguo_exit_btn_confirm")).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BGShortcutManager.updateSPShortcutInfo("exit_count", 1);
                            popWindow2.closePopWin();
                            listener.exit(null);
                        }
                    });
                    contentView2.findViewById(BGUIHelper.ID("biguo_exit_btn_cancel")).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popWindow2.closePopWin();
                            // Cancel destroys this web view after closing the dialog; a later
                            // exitGame call inflates a fresh one.
                            webView.clearCache(true);
                            webView.clearHistory();
                            webView.destroy();
                        }
                    });
                    // Configured after the listeners are wired and just before the load; the init
                    // model is non-null here because the null case returned above.
                    BGWebHelper.setUpWebConfig(webView);
                    webView.loadUrl(BGSession.getInitModel().getQuit_url() + "?color=" + BGColorHelper.getBGColor(null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows an update dialog with the given content text. The OK button starts one download of
     * packUrl, and isDownloading, shared with showForceUpdate, makes further taps do nothing until
     * that download finishes or fails. On finish the APK is installed at once and the button
     * becomes an install button. On failure the button reads retry and keeps its original
     * listener, so the next tap starts a new download.
     */
    public void showStrongUpdate(final Activity activity, final String packUrl, String content) {
        View contentView = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_strong_update_view"), null);
        BGPopWindow popWindow = new BGPopWindow(activity, contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true, true);
        View dbView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        popWindow.showAtLocation(dbView, Gravity.CENTER, 0, 0);
        ((TextView) contentView.findViewById(BGUIHelper.ID("bg_content"))).setText(content);
        final ProgressBar progressBar = contentView.findViewById(BGUIHelper.ID("bg_progress"));
        final TextView progressBarDes = contentView.findViewById(BGUIHelper.ID("bg_progress_des"));
        final Button btnOk = contentView.findViewById(BGUIHelper.ID("bg_btn_ok"));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BGTipsManager.this.isDownloading) {
                    return;
                }
                BGTipsManager.this.isDownloading = true;
                new BGDownloadHelper(BGSession.getMainActivity(), packUrl, new BGDownloadHelper.DownloadListener() {
                    @Override
                    public void onProgress(int current, int total) {
                        // Example: current 2,500,000 of total 10,000,000 gives 25.0, shown as
                        // "25%" and "2.5mb/10.0mb"; the sizes divide by 1,000,000, not by
                        // 1,048,576.
                        float progress = (float) current / total * 100;
                        String progressSpeed = ((int) progress) + "%";
                        // The animated setProgress overload exists from API 24 (N); this branch
                        // uses it only above N.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                            progressBar.setProgress((int) progress, true);
                        } else {
                            progressBar.setProgress((int) progress);
                        }
                        DecimalFormat df = new DecimalFormat("0.0");
                        float mb = 1000000.0f;
                        String currentSize = df.format(current / mb) + "mb";
                        String totalSize = df.format(total / mb) + "mb";
                        progressBarDes.setText("下载中：" + progressSpeed + " " + currentSize + "/" + totalSize);
                        // Grayed on every progress callback while the download runs.
                        btnOk.setBackgroundColor(Color.GRAY);
                    }

                    @Override
                    public void onFinish(final String filePath, int code) {
                        if (code == BGDownloadHelper.CODE_FINISH) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                                // Fills the bar to its maximum whatever percent was last reported.
                                progressBar.setProgress(progressBar.getMax(), true);
                            } else {
                                progressBar.setProgress(progressBar.getMax());
                            }
                            progressBarDes.setText("下载结束");
                            btnOk.setBackgroundColor(activity.getResources().getColor(android.R.color.holo_orange_dark));
                            BGTipsManager.this.isDownloading = false;
                            // Installation starts right away; the replaced listener lets the user
                            // start it again from the same file.
                            BGApkHelper.installAPK(filePath);
                            btnOk.setText("立即安装");
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view2) {
                                    BGApkHelper.installAPK(filePath);
                                }
                            });
                        }
                        if (code == BGDownloadHelper.CODE_FAIL) {
                            BGTipsManager.this.isDownloading = false;
                            btnOk.setText("重试");
                        }
                        // For the start and error-message codes the string argument is shown in
                        // the description line as text, not used as a path.
                        if (code == BGDownloadHelper.CODE_START) {
                            progressBarDes.setText(filePath);
                        }
                        if (code == BGDownloadHelper.CODE_ERROR_MSG) {
                            progressBarDes.setText(filePath);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shared by both update dialogs: set when a download starts and cleared when it finishes or
     * fails.
     */
    boolean isDownloading = false;

    /**
     * Same download flow as showStrongUpdate but without content text. The button is hidden and
     * the description line shown while downloading, and the button comes back on finish or
     * failure.
     */
    public void showForceUpdate(final Activity activity, final String packUrl) {
        View contentView = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_force_update_view"), null);
        BGPopWindow popWindow = new BGPopWindow(activity, contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true, true);
        View dbView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        popWindow.showAtLocation(dbView, Gravity.CENTER, 0, 0);
        final ProgressBar progressBar = contentView.findViewById(BGUIHelper.ID("bg_progress"));
        final TextView progressBarDes = contentView.findViewById(BGUIHelper.ID("bg_progress_des"));
        final Button btnOk = contentView.findViewById(BGUIHelper.ID("biguo_force_update_btn_confirm"));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BGTipsManager.this.isDownloading) {
                    return;
                }
                // Hiding the button also stops taps during the download, on top of the
                // isDownloading check.
                btnOk.setVisibility(View.GONE);
                progressBarDes.setVisibility(View.VISIBLE);
                BGTipsManager.this.isDownloading = true;
                new BGDownloadHelper(BGSession.getMainActivity(), packUrl, new BGDownloadHelper.DownloadListener() {
                    @Override
                    public void onProgress(int current, int total) {
                        float progress = (float) current / total * 100;
                        String progressSpeed = ((int) progress) + "%";
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                            progressBar.setProgress((int) progress, true);
                        } else {
                            progressBar.setProgress((int) progress);
                        }
                        DecimalFormat df = new DecimalFormat("0.0");
                        float mb = 1000000.0f;
                        String currentSize = df.format(current / mb) + "mb";
                        String totalSize = df.format(total / mb) + "mb";
                        progressBarDes.setText("下载中：" + progressSpeed + " " + currentSize + "/" + totalSize);
                    }

                    @Override
                    public void onFinish(final String filePath, int code) {
                        if (code == BGDownloadHelper.CODE_FINISH) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                                progressBar.setProgress(progressBar.getMax(), true);
                            } else {
                                progressBar.setProgress(progressBar.getMax());
                            }
                            // The description line is hidden again so the install button takes its
                            // place.
                            progressBarDes.setVisibility(View.GONE);
                            btnOk.setVisibility(View.VISIBLE);
                            BGTipsManager.this.isDownloading = false;
                            BGApkHelper.installAPK(filePath);
                            btnOk.setText("立即安装");
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view2) {
                                    BGApkHelper.installAPK(filePath);
                                }
                            });
                        }
                        if (code == BGDownloadHelper.CODE_FAIL) {
                            BGTipsManager.this.isDownloading = false;
                            btnOk.setVisibility(View.VISIBLE);
                            btnOk.setText("重试");
                        }
                        if (code == BGDownloadHelper.CODE_START) {
                            progressBarDes.setText(filePath);
                        }
                        if (code == BGDownloadHelper.CODE_ERROR_MSG) {
                            progressBarDes.setText(filePath);
                        }
                    }
                });
            }
        });
    }

    /**
     * Set while the switch-account toast is showing, which blocks a second one.
     */
    boolean isShowSwitchAccount = false;

    /**
     * Older form of the four-argument showMessageWindow; it behaves the same except that a tapped
     * message always opens its URL through a browser chooser.
     */
    @Deprecated
    public void showMessageWindow(final Activity activity, final String message, final String url) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                int deviceHeight = BGDeviceHelper.deviceHeight(activity);
                int deviceWight = BGDeviceHelper.deviceWidth(activity);
                if (BGTipsManager.this.mMessagePopWindow == null) {
                    BGTipsManager.this.mMessageWin = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_message_view"), null);
                    BGTipsManager.this.mMessagePopWindow = new BGPopWindow(activity, BGTipsManager.this.mMessageWin, (int) (deviceWight * 0.95d), ViewGroup.LayoutParams.WRAP_CONTENT, false, false);
                    BGTipsManager.this.mMessageWin.findViewById(BGUIHelper.ID("bg_btn_close")).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BGTipsManager.this.mMessagePopWindow.closePopWin();
                        }
                    });
                    BGTipsManager.this.mMessageWin.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // a touch near the right edge closes the window
                            if (event.getAction() == MotionEvent.ACTION_DOWN && v.getWidth() - event.getX() < 130.0f) {
                                BGTipsManager.this.mMessagePopWindow.closePopWin();
                                return true;
                            }
                            return true;
                        }
                    });
                }
                View dbView = activity.getWindow().getDecorView();
                if (deviceWight > deviceHeight) {
                    BGTipsManager.this.mMessagePopWindow.showAtLocation(dbView, Gravity.TOP, 0, (int) (BGDeviceHelper.deviceHeight(activity) * 0.2d));
                } else {
                    BGTipsManager.this.mMessagePopWindow.showAtLocation(dbView, Gravity.TOP, 0, (int) (BGDeviceHelper.deviceHeight(activity) * 0.15d));
                }
                TextView textView = BGTipsManager.this.mMessageWin.findViewById(BGUIHelper.ID("bg_tv_message"));
                textView.setText(Html.fromHtml("" + message));
                textView.setOnClickListener(null);
                if (url != null && url.length() > 0) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(Uri.parse(url));
                            if (intent.resolveActivity(BGSession.getMainActivity().getPackageManager()) != null) {
                                intent.resolveActivity(BGSession.getMainActivity().getPackageManager());
                                BGSession.getMainActivity().startActivity(Intent.createChooser(intent, "请选择浏览器"));
                            } else {
                                ITXLog.e("输入的链接有问题");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a banner near the top with HTML-formatted message text. The window is built once, 95%
     * of the device width wide (1080 px gives 1026), and reused; each call shows it again and
     * replaces the text and click action. Landscape places it 20% of the device height from the
     * top and portrait 15% (a 2400 px height gives 360). When jump_type is "1", a tap opens the
     * user center at the URL's last path segment; otherwise it opens the URL through a browser
     * chooser.
     */
    public void showMessageWindow(final Activity activity, final String message, final String url, final String jump_type) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                int deviceHeight = BGDeviceHelper.deviceHeight(activity);
                int deviceWight = BGDeviceHelper.deviceWidth(activity);
                if (BGTipsManager.this.mMessagePopWindow == null) {
                    BGTipsManager.this.mMessageWin = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_message_view"), null);
                    BGTipsManager.this.mMessagePopWindow = new BGPopWindow(activity, BGTipsManager.this.mMessageWin, (int) (deviceWight * 0.95d), ViewGroup.LayoutParams.WRAP_CONTENT, false, false);
                    BGTipsManager.this.mMessageWin.findViewById(BGUIHelper.ID("bg_btn_close")).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BGTipsManager.this.mMessagePopWindow.closePopWin();
                        }
                    });
                    BGTipsManager.this.mMessageWin.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // a touch near the right edge closes the window
                            if (event.getAction() == MotionEvent.ACTION_DOWN && v.getWidth() - event.getX() < 130.0f) {
                                BGTipsManager.this.mMessagePopWindow.closePopWin();
                                return true;
                            }
                            return true;
                        }
                    });
                }
                View dbView = activity.getWindow().getDecorView();
                // Width greater than height is taken as landscape; equal sizes use the portrait
                // offset.
                if (deviceWight > deviceHeight) {
                    BGTipsManager.this.mMessagePopWindow.showAtLocation(dbView, Gravity.TOP, 0, (int) (BGDeviceHelper.deviceHeight(activity) * 0.2d));
                } else {
                    BGTipsManager.this.mMessagePopWindow.showAtLocation(dbView, Gravity.TOP, 0, (int) (BGDeviceHelper.deviceHeight(activity) * 0.15d));
                }
                TextView textView = BGTipsManager.this.mMessageWin.findViewById(BGUIHelper.ID("bg_tv_message"));
                // Prefixing "" turns a null message into the text "null" instead of failing.
                textView.setText(Html.fromHtml("" + message));
                // Clears the previous call's handler first, so a message without a URL does not
                // keep an old link.
                textView.setOnClickListener(null);
                if (url != null && url.length() > 0) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ("1".equals(jump_type)) {
                                // Example: a/b/xyz gives xyz; with no '/', lastIndexOf is -1, so
                                // the whole URL is passed.
                                String uuid = url.substring(url.lastIndexOf("/") + 1);
                                BGUserCenterManager.getInstance().showUserCenter(uuid);
                                return;
                            }
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(Uri.parse(url));
                            // Launched only when some activity resolves the VIEW intent; otherwise
                            // the failure is just logged.
                            if (intent.resolveActivity(BGSession.getMainActivity().getPackageManager()) != null) {
                                intent.resolveActivity(BGSession.getMainActivity().getPackageManager());
                                BGSession.getMainActivity().startActivity(Intent.createChooser(intent, "请选择浏览器"));
                            } else {
                                ITXLog.e("输入的链接有问题");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a full-window splash image only when BGCHParams has a non-empty TX_SPLASH_DURATION.
     * The image comes from assets, trying the jpg first and then the png; with neither, nothing is
     * shown. The view is laid over the decor view and removed after the duration, read as
     * milliseconds, so "2000" removes it after two seconds.
     */
    public void showSplash(final Activity activity) {
        final String duration = BGCHParams.getParams("TX_SPLASH_DURATION");
        if (duration != null && duration.length() > 0) {
            try {
                final View contentView = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_splash_view"), null);
                final ImageView imageView = contentView.findViewById(BGUIHelper.ID("bg_imageview"));
                Bitmap bitmap = BGApkHelper.getImageFromAssetsFile(activity, "itx_splash.jpg");
                if (bitmap == null) {
                    bitmap = BGApkHelper.getImageFromAssetsFile(activity, "itx_splash.png");
                }
                if (bitmap != null) {
                    imageView.setBackground(new BitmapDrawable(bitmap));
                    final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                    // Added to the decor view so that it covers the whole window, not just the
                    // content area.
                    decorView.addView(contentView);
                    decorView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            decorView.removeView(contentView);
                        }
                    }, Long.valueOf(duration).longValue());
                }
            } catch (Exception e) {
                // Asset and number-parsing failures are logged and swallowed.
                BGLog.e("显示闪屏时异常！！！");
                e.printStackTrace();
            }
        }
    }

    /**
     * Covers the window with a web page from the recommend URL when the init model enables it, and
     * hides the decor view's first child until closeRecomend. In landscape, a web view whose
     * parent is a LinearLayout is rotated -90 degrees and sized with the screen dimensions
     * swapped, so the page lays out as portrait.
     */
    public void showRecomend() {
        try {
            if (BGSession.getInitModel().getIs_splash_recommend() == 0) {
                return;
            }
            Activity activity = BGSession.getMainActivity();
            this.splashView = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_recommend_view"), null);
            WebView webView = this.splashView.findViewById(BGUIHelper.ID("bg_webview"));
            BGWebHelper.setUpWebConfig(webView);
            webView.loadUrl(BGSession.getInitModel().getSplash_recommend_url());
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
            // Added before child 0 is hidden; addView appends, so index 0 stays the original first
            // child and the new view is not the one hidden.
            decorView.addView(this.splashView);
            // Example: a 1920 x 1080 screen gives a 1080 x 1920 web view placed at x 420, y -420
            // relative to its parent; its center is then (960, 540), the screen center, which is
            // the point it rotates about.
            if (screenWidth > screenHeight && (webView.getParent() instanceof LinearLayout)) {
                webView.setRotation(-90.0f);
                webView.setLayoutParams(new LinearLayout.LayoutParams(screenHeight, screenWidth));
                webView.setY((screenHeight - screenWidth) / 2);
                webView.setX((screenWidth - screenHeight) / 2);
            }
            decorView.getChildAt(0).setVisibility(View.GONE);
        } catch (Exception e) {
            BGLog.e("showRecomend异常：" + e.toString());
        }
    }

    /**
     * Removes the recommend view if there is one and always makes the decor view's first child
     * visible again, so it also restores the window after a showRecomend that stopped partway.
     */
    public void closeRecomend() {
        if (this.splashView != null) {
            this.splashView.setVisibility(View.GONE);
            ((ViewGroup) this.splashView.getParent()).removeView(this.splashView);
            // Nulling the field makes repeated calls skip the removal.
            this.splashView = null;
        }
        ViewGroup decorView = (ViewGroup) BGSession.getMainActivity().getWindow().getDecorView();
        decorView.getChildAt(0).setVisibility(View.VISIBLE);
    }

    /**
     * Returns the recommend view while it is shown, and null before showRecomend has added one or
     * after closeRecomend.
     */
    public View getSplashView() {
        return this.splashView;
    }
}
