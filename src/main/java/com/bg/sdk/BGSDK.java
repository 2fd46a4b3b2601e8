/*
 * Static entry points for the game, each handing off to a singleton manager. appInit stores the
 * application context and loads the channel parameters, then sets up crash handling, hot-fix and
 * OAID. mainInit records the main activity and chains three steps (user agreement, SDK init,
 * report-config fetch) before calling the game back. The lifecycle and result methods forward
 * Android callbacks to the WebView the user center is showing, the mini-game float window and the
 * permission handlers.
 */
package com.bg.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGCrashHandler;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGTipsManager;
import com.bg.sdk.common.helper.BGPermissionsHelper;
import com.bg.sdk.common.hotfix.BGHotFixManager;
import com.bg.sdk.common.oaid.BGOaidManager;
import com.bg.sdk.common.ui.BGLoading;
import com.bg.sdk.common.ui.BGMessagePopWin;
import com.bg.sdk.common.ui.BGUserAgreePopWindow;
import com.bg.sdk.common.ui.BGWebview;
import com.bg.sdk.floatwin.BGFloatWinManager;
import com.bg.sdk.init.BGInitListener;
import com.bg.sdk.init.BGInitManager;
import com.bg.sdk.login.BGExitGameListener;
import com.bg.sdk.login.BGLoginListener;
import com.bg.sdk.login.BGLoginManager;
import com.bg.sdk.login.BGLoginOutListener;
import com.bg.sdk.pay.BGOrderInfo;
import com.bg.sdk.pay.BGOrderManager;
import com.bg.sdk.report.BGDataEntity;
import com.bg.sdk.report.BGReportManager;
import com.bg.sdk.usercenter.BGUserCenterManager;

import java.util.Map;

/**
 * SDK对外接口
 */
public class BGSDK {

    /**
     * 为true时不显示网络请求的加载框
     */
    public static boolean disableLoading = false;

    /**
     * Application中调用
     */
    public static void appInit(Application application) {
        BGSession.setApplicationContext(application);
        BGCHParams.init();
        // Reads the parameters loaded on the line above, so that order matters; debug logging is
        // on only when IS_DEBUG is exactly "1".
        BGLog.setDebug("1".equals(BGCHParams.getParams("IS_DEBUG")));
        // 已是默认异常处理器时不再重复设置，否则会把自己当作上一个处理器
        if (Thread.getDefaultUncaughtExceptionHandler() != BGCrashHandler.getInstance()) {
            BGCrashHandler.getInstance().init(application);
        }
        BGHotFixManager.getInstance().init(application);
        BGHotFixManager.getInstance().requetPatch();
        BGOaidManager.init(application);
    }

    /**
     * 游戏主Activity中调用：用户同意协议后初始化SDK，初始化完成后获取上报配置，再回调 initListener
     */
    public static void mainInit(Activity activity, final BGInitListener initListener, BGLoginOutListener loginOutListener) {
        // Saved first; exit() and BGCheckManager later read this activity from BGSession.
        BGSession.setMainActivity(activity);
        BGLoginManager.getInstance().setLoginOutListener(loginOutListener);
        // The agreement listener's data and code are ignored, so SDK init starts whatever it
        // reports.
        BGUserAgreePopWindow.getInstance().showUserAgreement(new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                BGInitManager.getInstance().sdkInit(new BGInitListener() {
                    @Override
                    public void initFinish(final Object obj) {
                        // The init result obj is held until the report-config request returns and
                        // is then passed on whatever configCode is, so a failed config fetch still
                        // completes init.
                        BGReportManager.getInstance().reportConfig(new BGSDKListener() {
                            @Override
                            public void onFinish(Map<String, Object> result, String configCode) {
                                BGLog.d("获取上报配置：" + configCode);
                                initListener.initFinish(obj);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void login(BGLoginListener loginListener) {
        BGLoginManager.getInstance().login(loginListener);
    }

    public static void pay(BGOrderInfo orderInfo) {
        BGOrderManager.getInstance().pay(orderInfo);
    }

    public static void setPayListener(BGOrderManager.BGPayListener payListener) {
        BGOrderManager.getInstance().setPayListener(payListener);
    }

    public static void loginOut() {
        BGLoginManager.getInstance().gameLoginOut();
    }

    public static void exit(BGExitGameListener exitGameListener) {
        // Uses the activity saved by mainInit rather than one passed by the caller.
        BGTipsManager.getInstance().exitGame(BGSession.getMainActivity(), exitGameListener);
    }

    public static void dataUpload(BGDataEntity dataEntity) {
        BGReportManager.getInstance().reportData(dataEntity);
    }

    public static void onResume() {
        // Only the WebView the user center is currently showing is resumed; when none is showing
        // this does nothing.
        WebView webView = BGUserCenterManager.getInstance().getShowingWebView();
        if (webView != null) {
            webView.onResume();
        }
    }

    public static void onPause() {
        WebView webView = BGUserCenterManager.getInstance().getShowingWebView();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * 关闭SDK持有的弹窗和网页
     */
    public static void onDestory() {
        BGUserCenterManager.getInstance().onDestory();
        BGUserAgreePopWindow.getInstance().onDestroy();
        BGWebview.getInstance().dismiss();
        BGMessagePopWin.getInstance().dismiss();
        BGLoading.dismiss();
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 小游戏页面返回本次游戏时长
        if (requestCode == BGFloatWinManager.CODE_START_MINI_GAME && resultCode == Activity.RESULT_OK && data != null) {
            // A result without a "time" extra passes 0.
            BGFloatWinManager.getInstance().updateMiniGameConfig(data.getLongExtra("time", 0));
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Every result goes to both handlers, the init manager first, without filtering by request
        // code.
        BGInitManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        BGPermissionsHelper.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
