/*
 * Drives the login lifecycle from a lazily created singleton: login waits while a splash view is
 * shown or a mini game runs, then tries the saved token and falls back to a popup login view.
 * Successful paths end in loginSuccess, which starts the post-login services and fetches user info
 * before notifying the stored BGLoginListener. Users younger than 18 also get periodic
 * anti-addiction checks. Switching accounts and game logout both post a logout for the saved
 * token, clear it and stop the check timer; game logout additionally needs a BGLoginOutListener
 * set beforehand. The listeners, the open popup and the timer are the state shared across these
 * calls.
 */
package com.bg.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bg.sdk.BGSDK;
import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGMiniGameManager;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGTipsManager;
import com.bg.sdk.common.download.BGDownloadManager;
import com.bg.sdk.common.helper.BGApkHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.http.BGHttp;
import com.bg.sdk.common.shortcut.BGShortcutManager;
import com.bg.sdk.common.ui.BGPopWindow;
import com.bg.sdk.common.websocket.BGWebSocketManager;
import com.bg.sdk.floatwin.BGFloatWinManager;
import com.bg.sdk.init.BGInitAction;
import com.bg.sdk.login.ui.BGLoginNavigationView;
import com.bg.sdk.pay.BGOrderManager;
import com.bg.sdk.report.BGDataEntity;
import com.bg.sdk.report.BGReportAction;
import com.bg.sdk.report.BGReportManager;
import com.bg.sdk.usercenter.BGUserCenterManager;
import com.prisara.ad.common.ITXAdStandbyManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 登录管理类.
 */
public class BGLoginManager
{
    private static BGLoginManager instance;

    /**
     * Replaced on every login or chLogin call; loginSuccess notifies whichever listener is current
     * when the user info reply arrives.
     */
    private BGLoginListener mLoginListener;

    /**
     * Non-null while the login popup exists; showLoginView returns early while it is set, and it
     * is cleared only after a successful login through the popup.
     */
    private BGPopWindow mPopWin;
    /**
     * Null when no anti-addiction schedule is running; start and stop both rely on this null check
     * so that at most one timer exists.
     */
    private Timer checkAATimer;
    /**
     * Used as both the first delay and the repeat interval of the timer: 300 * 1000 ms is five
     * minutes.
     */
    private long PERIOD = 300 * 1000;

    private BGLoginManager()
    {
    }

    /**
     * 安全获取 BGLoginManager 对象.
     *
     * @return mInstance.
     */
    public static BGLoginManager getInstance()
    {
        // Created on the first call; later calls return the same object.
        if (instance == null)
        {
            instance = new BGLoginManager();
        }
        return instance;
    }
    
    /**
     * 不对外使用，登录接口会自动调用.
     * @param info
     */
    public void loginSuccess(final BGLoginInfo info)
    {
        // 设置为false
        BGSession.setSwitching(false);

        // 添加浮标（内有判断是否显示）
        BGFloatWinManager.getInstance().createFloatWin(BGSession.getMainActivity());

        // 启动上报线程
        BGReportManager.getInstance().reportOnlineSchedule();

        // 请求公告，显示公告
        BGTipsManager.getInstance().showBulletin(BGSession.getMainActivity());
        
        // 请求是否进行实名认证
        BGTipsManager.getInstance().showRealName(new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> msg, String rspCode)
            {
                // 显示用户信息
                BGLoginAction.requestUserInfo(BGSession.getLoginInfo().getUserId(), BGSession.getLoginInfo().getAuthorizeCode(), new BGSDKListener()
                {
                    @Override
                    public void onFinish(Map<String, Object> result, String code)
                    {
                        // Age stays "0" when user info fails, and 0 < 18 means a failed lookup
                        // still starts the anti-addiction checks.
                        String age = "0";
                        if (code.equals("200"))
                        {
                            JSONObject data = (JSONObject) result.get("data");
                            age = data.optString("age");
                            // Only a 200 reply updates the session user info; otherwise the
                            // previous value remains.
                            BGSession.setUserInfo(data);
                        }

                        // 通知登录事件
                        if (mLoginListener != null)
                        {
                            // Age, channel ids and the cp_uid substitution are applied to info
                            // only when a login listener is present.
                            info.setAge(age);
                            info.setAdPositionId(BGCHParams.getParams("TX_AD_POSITION_ID"));
                            info.setPackageId(BGCHParams.getParams("TX_PACKAGE_ID"));
                            // A non-empty cp_uid from ext replaces the user id on this info
                            // object, e.g. ext cp_uid "g42" makes getUserId return "g42" for the
                            // game.
                            if (info.getExt().get("cp_uid")!= null && info.getExt().get("cp_uid").toString().length() != 0)
                            {
                                info.setUserId(info.getExt().get("cp_uid").toString());
                            }
                            mLoginListener.loginSuccess(info);
                        }

                        // 检测是否需要防沉迷
                        try
                        {
                            // parseInt throws on an empty or non-numeric age; the exception is
                            // caught, so no check starts. An age of "17" runs one check at once
                            // and then one every period.
                            if (Integer.parseInt(age) < 18)
                            {
                                checkAA();
                                // Does nothing if a timer already exists, so repeated logins of
                                // minors do not stack schedules.
                                startCheckAASchedule();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
        
        // 重新建立长连接
        BGWebSocketManager.getInstance().disConnect(false);
        // Any existing connection is dropped before reconnecting after each login.
        BGWebSocketManager.getInstance().connect();

        // 根据是否强制更新提示升级
        BGInitAction.requestForceUpdate(new BGSDKListener(){
            @Override
            public void onFinish(Map<String, Object> msg, String rspCode)
            {
                if (rspCode.equals("200"))
                {
                    JSONObject data = (JSONObject) msg.get("data");
                    int is_force = data.optInt("is_force");
                    // Only is_force equal to 1 shows the mandatory update prompt; other values and
                    // non-200 replies show nothing.
                    if (is_force == 1)
                    {
                        String url = data.optString("new_package_url");
                        String content = data.optString("content");
                        BGTipsManager.getInstance().showStrongUpdate(BGSession.getMainActivity(), url, content);
                    }
                }
            }
        });
        
        // 保存密码
        if (info.getPassword().length() > 0
                && BGSession.getInitModel().getIs_save_account() == 1)
        {
            // Runs only when the server returned a non-empty password and the init config's
            // is_save_account is 1; the stored value is md5(md5(p) + p) of that returned password.
            String password = BGHttp.stringToMD5(BGHttp.stringToMD5(info.getPassword()) + info.getPassword());
            BGLoginInfoManager.saveLoginInfoHistory(info.getAccount(), password);
            // Receives the plain returned password rather than the hashed one saved just above.
            BGApkHelper.createAccountBitmap(info.getAccount(), info.getPassword());
        }

        // 初始化下载器
        BGDownloadManager.getInstance().initDownloader();
        // 设置快捷方式
        BGShortcutManager.requestShortcutInfo();

        // 通知旧订单
        BGOrderManager.getInstance().notifyOldOrder();
        
    }
    
    /**
     * Cp传入token登陆
     * @param map
     * @param loginListener
     */
    public void chLogin(Map<String, String> map, final BGLoginListener loginListener)
    {
        // Stored before the request so loginSuccess can notify this listener later.
        mLoginListener = loginListener;

        BGLoginAction.chTokenLogin(map, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> msg, String rspCode) {
                Object objInfo = msg.get("info");

                // chLogin calls loginSuccess directly, without the switch-account tips that the
                // other login paths show first.
                if (objInfo instanceof BGLoginInfo)
                {
                    loginSuccess((BGLoginInfo) objInfo);
                }
                else
                {
                    // Any exception from reading or showing msg is ignored so that loginFail is
                    // still called with the response code.
                    try
                    {
                        BGLog.toast((String) msg.get("msg"));
                    }
                    catch (Exception e)
                    {
                    }
                    loginListener.loginFail(rspCode);
                }
            }
        });
    }

    /**
     * 等待启屏和小游戏退出后，账号自动登录、登录接口.
     *
     * @param loginListener
     */
    public void login(final BGLoginListener loginListener)
    {
        View splashView = BGTipsManager.getInstance().getSplashView();
        boolean isSplashRun = false;
        // A splash view counts as running only while it is attached and visible.
        if (splashView != null && splashView.isShown())
        {
            isSplashRun = true;
        }
        boolean isMiniGameRun = BGMiniGameManager.getInstance().isMiniGameRun();

        if(isSplashRun || isMiniGameRun)
        {
            // While either is active the check repeats every 1000 ms by calling login again on the
            // calling thread's looper, until both have finished.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    login(loginListener);
                }
            }, 1000);
        }
        else
        {
            performLogin(loginListener);
        }
    }

    /**
     * 开始登录接口.
     *
     * @param loginListener
     */
    private void performLogin(final BGLoginListener loginListener)
    {
        // Set before either branch, so the popup path can also report failures to this listener.
        mLoginListener = loginListener;

        // Index 0 holds the user id and index 1 the token, matching the arguments
        // requestTokenLogin expects.
        String[] token = BGSPHelper.loadToken();
        if (token != null)
        {
            BGLoginAction.requestTokenLogin(token[0], token[1], new BGSDKListener()
            {
                @Override
                public void onFinish(Map<String, Object> msg, String rspCode)
                {
                    //返回登录结果
                    Object objInfo = msg.get("info");

                    if (objInfo instanceof BGLoginInfo)
                    {
                        BGLoginInfo info = (BGLoginInfo) objInfo;
                        // Even an automatic login passes through the switch-account tips;
                        // loginSuccess runs only once that callback fires.
                        BGTipsManager.getInstance().showSwitchAccoutTips(new BGSDKListener()
                        {
                            @Override
                            public void onFinish(Map<String, Object> msg, String rspCode)
                            {
                                BGLog.d("自动登录成功");
                                loginSuccess(info);
                            }
                        });
                    }
                    else
                    {
                        // Any token failure is shown as expiry and falls back to the popup; the
                        // saved token is not cleared here.
                        BGLog.toast("登录过期!");
                        showLoginView();
                    }
                }
            });
        }
        else
        {
            showLoginView();
        }
    }

    private void showLoginView()
    {
        Activity activity = BGSession.getMainActivity();
        // Login cannot show a view before the SDK has a main activity.
        if (activity == null)
        {
            BGLog.toast("请先初始化SDK!");
            return;
        }

        // A second call while the popup exists only logs its state and leaves the existing window
        // alone.
        if (mPopWin != null)
        {
            BGLog.d("showLoginView--isShow：" + mPopWin.isShowing() + ", reset status.");
            return;
        }

        BGLoginNavigationView navigationView = new BGLoginNavigationView(activity, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> msg, String rspCode) {

                // Results that arrive after the popup was cleared are ignored.
                if (mPopWin == null)
                {
                    return;
                }

                //返回登录结果
                Object objInfo = msg.get("info");

                if (objInfo instanceof BGLoginInfo)
                {
                    // The popup is closed and cleared before the tips, so a later showLoginView
                    // can open a fresh one.
                    mPopWin.closePopWin();
                    mPopWin = null;

                    // Reported only for logins made through the popup, before the tips are shown.
                    BGReportAction.reportActionLog(BGDataEntity.create().setDataType(27));

                    BGTipsManager.getInstance().showSwitchAccoutTips(new BGSDKListener(){
                        @Override
                        public void onFinish(Map<String, Object> msg, String rspCode)
                        {
                            BGLog.d("登录成功");
                            loginSuccess((BGLoginInfo) objInfo);
                        }
                    });
                }

                else
                {
                    // On failure the popup stays open and the value under "info" is used as the
                    // message text for the toast and for loginFail.
                    String text = (String) objInfo;
                    BGLog.toast(text);
                    if (mLoginListener != null)
                    {
                        mLoginListener.loginFail(text);
                    }
                }
            }
        });
        // Focusable popup sized to its content and shown centered over the activity's content
        // view.
        mPopWin = new BGPopWindow(activity, navigationView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        View parent = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        mPopWin.setAnimationStyle(BGUIHelper.styleID("bg_popwin_bulletin_anim_style"));
        mPopWin.showAtLocation(parent, Gravity.CENTER, 0, 0);

        // 登录页面展示
        BGReportAction.reportActionLog(BGDataEntity.create().setDataType(26));
    }

    /**
     * 切换账号
     */
    public void switchAccount()
    {
        String[] token = BGSPHelper.loadToken();
        // With a saved token the server logout must succeed before the token is cleared and the
        // popup reopened; a failure only toasts the message and keeps the current session.
        if (token != null && token.length > 0)
        {
            BGLoginAction.requestLoginOut(token[0], token[1], new BGSDKListener() {
                @Override
                public void onFinish(Map<String, Object> msg, String rspCode) {
                    if (rspCode.equals("200"))
                    {
                        BGSPHelper.clearToken();
                        stopCheckAASchedule();
                        // Marks a switch in progress; loginSuccess sets it back to false.
                        BGSession.setSwitching(true);
                        // 注销成功
                        showLoginView();
                    }
                    else
                    {
                        BGLog.toast((String) msg.get("msg"));
                    }
                }
            });
        }
        else
        {
            showLoginView();
        }
    }
    
    /**
     * 游戏退出登录.
     */
    public void gameLoginOut()
    {
        // Without a logout listener the method only prints a stack trace and sends nothing.
        if (mLoginOutListener == null)
        {
            new Exception("没有接入切换账号回调接口").printStackTrace();
            return;
        }

        String[] token = BGSPHelper.loadToken();
        if (token != null && token.length > 0)
        {
            BGLoginAction.requestLoginOut(token[0], token[1], new BGSDKListener() {
                @Override
                public void onFinish(Map<String, Object> msg, String rspCode) {
                    if (rspCode.equals("200"))
                    {
                        // 注销成功
                        BGSPHelper.clearToken();
                        // Successful logout tears down the session: token, anti-addiction timer,
                        // report game info, float window, user center, order query service and
                        // socket, before notifying the game with null.
                        stopCheckAASchedule();

                        // 清除用户上下文信息
                        BGReportManager.getInstance().clearGameInfo();
                        // 隐藏浮窗
                        BGFloatWinManager.getInstance().hideFloatWin();
                        // 隐藏用户中心
                        BGUserCenterManager.getInstance().hideUserCenter();

                        BGSession.setSwitching(true);

                        // 关闭订单查询服务
                        BGOrderManager.getInstance().closeQueryService();
                        // 关闭长连接
                        BGWebSocketManager.getInstance().disconnect();

                        if (mLoginOutListener != null)
                        {
                            // The ad standby manager is stopped before the game is told logout
                            // succeeded, on both this path and the no-token path.
                            ITXAdStandbyManager.getInstance().stop();
                            mLoginOutListener.loginOutSuccess(null);
                        }
                    }
                    else
                    {
                        String msgStr = (String) msg.get("msg");
                        BGLog.toast(msgStr);
                        if (mLoginOutListener != null)
                        {
                            // On failure the server message is both toasted and forwarded to the
                            // game.
                            mLoginOutListener.loginOutFail(msgStr);
                        }
                    }
                }
            });
        }
        else
        {
            // Without a saved token no request is made and success is reported immediately.
            ITXAdStandbyManager.getInstance().stop();
            mLoginOutListener.loginOutSuccess(null);
        }

    }

    /**
     * 设置退出登录接口回调
     * 不设置回调将无法退出登录.
     *
     * @param loginOutListener ;
     */
    public void setLoginOutListener(BGLoginOutListener loginOutListener)
    {
        // Must be called before gameLoginOut, which does nothing without it.
        mLoginOutListener = loginOutListener;
    }
    /**
     * 防沉迷登记
     */
    private void startCheckAASchedule()
    {
        if (checkAATimer == null)
        {
            checkAATimer = new Timer();
            // java.util.Timer runs the task on its own background thread; the first run comes one
            // PERIOD after start, because checkAA was already called directly.
            checkAATimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    checkAA();
                }
            }, PERIOD, PERIOD);
        }
    }

    /**
     * 停止防沉迷检测（注销、切换账号时）
     */
    private void stopCheckAASchedule()
    {
        if (checkAATimer != null)
        {
            checkAATimer.cancel();
            // Nulling after cancel lets the next under-18 login create a new timer.
            checkAATimer = null;
        }
    }


    /**
     * 请求防沉迷接口.
     */
    private void checkAA()
    {
        try
        {
            // Any non-200 reply toasts the server message and calls BGSDK.loginOut three seconds
            // later.
            BGInitAction.requestAntiAddiction(new BGSDKListener() {
                @Override
                public void onFinish(Map<String, Object> msg, String rspCode) {
                    if (!rspCode.equals("200"))
                    {
                        // 提示
                        BGLog.toast((String) msg.get("msg"));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 延时退出.
                                BGSDK.loginOut();
                            }
                        }, 3 * 1000);
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Exceptions thrown while sending the request are only logged.
            BGLog.e(e.getMessage());
        }
    }
    /*
     * 是否强制升级，默认为false.
     */
    private boolean forceUpdateFlag = false;
    /**
     * Assigned by setLoginOutListener and checked by gameLoginOut both before the request and in
     * its callback.
     */
    private BGLoginOutListener mLoginOutListener;
}
