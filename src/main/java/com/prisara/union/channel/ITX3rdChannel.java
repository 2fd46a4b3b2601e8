/*
 * Adapts the game's channel interface to the MiCommplatform SDK. appInit starts the SDK with an
 * app id and key read from BGCHParams, and mainInit chains the base init, an optional
 * user-agreement call and an optional ITXAdUnionSDK init before telling the caller. Two flags read
 * from BGCHParams steer the rest: isChange is set during appInit, while change is set only when
 * the SDK's init callback runs. Login goes either to the base class or to miLogin followed by
 * server verification through BGLoginManager. Role data reaches the SDK only when both flags are
 * false, and the static chPay creates a server order through BGPayAction before starting miUniPay
 * with the returned order id.
 */
package com.prisara.union.channel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.login.BGLoginInfo;
import com.bg.sdk.login.BGLoginListener;
import com.bg.sdk.login.BGLoginManager;
import com.bg.sdk.pay.BGOrderInfo;
import com.bg.sdk.pay.BGPayAction;
import com.prisara.ad.ITXAdUnionSDK;
import com.prisara.union.common.ITXDefaultChannel;
import com.prisara.union.common.ITXLog;
import com.prisara.union.common.ITXReportUtil;
import com.prisara.union.common.ITXSession;
import com.prisara.union.common.ITXUtils;
import com.prisara.union.entity.ITXDataEntity;
import com.prisara.union.listener.ITXExitGameListener;
import com.prisara.union.listener.ITXInitListener;
import com.prisara.union.listener.ITXLoginListener;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.RoleData;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ITX3rdChannel extends ITXDefaultChannel {

    /**
     * Set from the IS_CHANGE parameter in appInit; mainInit and reportData read it, so appInit
     * must run before them for it to take effect.
     */
    private boolean isChange = false;

    /**
     * Set from the "change" parameter only inside the SDK's finishInitProcess callback, so it
     * stays false until that callback fires; until then login takes the miLogin path and
     * reportData does not skip on it.
     */
    private boolean change = false;

    public ITX3rdChannel() {
        this.channelInfo = "xiaomi -- 3.2.8.2";
    }

    @Override
    public void appInit(Application application) {
        // The base initialization runs before the SDK is started.
        super.appInit(application);
        // 获取appID和appKey
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(BGCHParams.getParams("CH_MI_APPID"));
        appInfo.setAppKey(BGCHParams.getParams("CH_MI_APPKEY"));
        ITXLog.d("MiAppId():" + BGCHParams.getParams("CH_MI_APPID"));
        ITXLog.d("MiAppKey()---:" + BGCHParams.getParams("CH_MI_APPKEY"));
        // Initialization is asynchronous: the flags read in the callback are not ready when this
        // call returns.
        MiCommplatform.Init(application, appInfo, new OnInitProcessListener() {

            @Override
            public void onMiSplashEnd() {

            }

            @Override
            public void finishInitProcess(List<String> loginMethod, int gameConfig) {
                ITXLog.d("小米渠道:" + channelInfo + "---初始化成功");

                change = "1".equals(BGCHParams.getParams("change"));
            }

        });

        // Evaluated right after Init is requested, independent of whether the SDK callback has run
        // yet.
        isChange = "1".equals(BGCHParams.getParams("IS_CHANGE"));
        if (isChange) {
            ITXAdUnionSDK.appInit(application);
        }
    }

    @Override
    public void mainInit(final Activity gameMainActivity, int screenOrientation, final ITXInitListener initListener) {

        // The caller's listener is wrapped, so it is notified only after the base init has
        // finished and the steps below have run.
        super.mainInit(gameMainActivity, screenOrientation, new ITXInitListener() {

            @Override
            public void onInitFinish(Object initObject) {
                // Only when is_use_user_agree equals "1" is the user agreement passed to the SDK
                // and an "init" log reported; any other value, including a missing one, skips
                // both.
                if("1".equals(BGCHParams.getParams("is_use_user_agree")))
                {
                    MiCommplatform.getInstance().onUserAgreed(ITXSession.getMainActivity());
                    ITXReportUtil.reportLog("init");
                }

                if (isChange) {
                    // With the ad SDK enabled, the caller's listener fires from the ad SDK's
                    // completion rather than directly, passing on that callback's initObject
                    // instead of the base one.
                    ITXAdUnionSDK.mainInit(gameMainActivity, screenOrientation, new ITXInitListener() {

                        @Override
                        public void onInitFinish(Object initObject) {
                            ITXLog.d("mi ad init success");
                            initListener.onInitFinish(initObject);
                        }
                    });
                } else {
                    initListener.onInitFinish(initObject);
                }
            }
        });
    }

    @Override
    public void login(final ITXLoginListener loginListener) {
        // When change is true the base class handles login and the SDK login is never started.
        if (change) {
            super.login(loginListener);
        } else {
            // 登陆
            MiCommplatform.getInstance().miLogin(ITXSession.getMainActivity(), new OnLoginProcessListener() {

                @Override
                public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                    // 错误码-18006时不做处理，其余正常处理
                    switch (code) {
                        case -18006:
                            break;
                        case 0:
                            String uid = accountInfo.getUid();
                            String session = accountInfo.getSessionId();
                            ITXLog.e("小米登录 ---- uid:" + uid);
                            ITXLog.e("小米登录 ---- session:" + session);

                            // A successful SDK login is not final: uid and session still go to the
                            // server through loginVerify before the caller hears of success.
                            loginVerify(uid, session, loginListener);
                            break;
                        default:
                            // Any code other than 0 and -18006 reports failure with a null
                            // message.
                            if (loginListener != null)
                                loginListener.loginFail(null);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Sends the SDK uid and session, tagged with sdk_type "xiaomi", to BGLoginManager.chLogin and
     * forwards the outcome to loginListener.
     */
    private void loginVerify(String uid, String session, final ITXLoginListener loginListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("xm_uid", uid);
        params.put("xm_session", session);
        params.put("sdk_type", "xiaomi");

        BGLoginManager.getInstance().chLogin(params, new BGLoginListener() {

            @Override
            public void loginSuccess(BGLoginInfo loginInfo) {
                ITXLog.e("小米 ---- 登录验证成功");

                if (loginListener != null) {
                    // The server login info is converted to the game's entity type through
                    // ITXUtils.entityExchange before being passed on.
                    loginListener.loginSuccess(ITXUtils.entityExchange(loginInfo));
                }

                // The "reg" report is sent after the caller has been notified, and only for a
                // first login.
                if (loginInfo.isFirstLogin()) {
                    ITXReportUtil.reportLog("reg");
                }
            }

            @Override
            public void loginFail(String errStr) {
                ITXLog.e("小米 ---- 登录失败：" + errStr);
                if (loginListener != null) {
                    loginListener.loginFail(errStr);
                }
            }
        });
    }

    @Override
    public void exit(final ITXExitGameListener exitGameListener) {
        MiCommplatform.getInstance().miAppExit(BGSession.getMainActivity(), new OnExitListner() {
            @Override
            public void onExit(int code) {
                // Only code 10001 completes the exit; with any other code exitGameListener is
                // never called.
                if (code == 10001) {
                    exitGameListener.onExitFinish(null);
                }
            }
        });
    }

    @Override
    public void reportData(ITXDataEntity dataEntity) {
        // The base report always runs; the SDK submission below happens only when both change and
        // isChange are false.
        super.reportData(dataEntity);

        if (change)
            return;

        if (isChange) {
            return;
        }

        RoleData data = new RoleData();
        data.setLevel(dataEntity.getRoleLevel());
        data.setRoleId(dataEntity.getRoleId());
        data.setRoleName(dataEntity.getRoleName());
        data.setServerId(dataEntity.getServerId());
        // The zone fields reuse the server id and server name, since the entity carries no
        // separate zone values.
        data.setZoneId(dataEntity.getServerId());
        data.setZoneName(dataEntity.getServerName());
        MiCommplatform.getInstance().submitRoleData(BGSession.getMainActivity(), data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown.
        MiCommplatform.getInstance().onMainActivityDestory();
    }

    /**
     * Static payment entry: orders an id from the server first and only then opens the SDK payment
     * screen; the pay result is only logged and nothing is reported back to the caller.
     */
    public static void chPay(final BGOrderInfo orderInfo) {

        BGPayAction.order(orderInfo, "xiaomi", new BGSDKListener() {

            @Override
            public void onFinish(Map<String, Object> map, String state) {

                // A state of "200" is treated as a created order; any other state logs the "msg"
                // entry and no payment is started.
                if (state.equals("200")) {

                    JSONObject data = (JSONObject) map.get("data");
                    String orderID = data.optString("order_id");

                    MiBuyInfo miBuyInfo = new MiBuyInfo();
                    miBuyInfo.setCpOrderId(orderID);
                    miBuyInfo.setCpUserInfo("");

                    // The order money is divided by 100 before use as the amount, so 600 is passed
                    // as 6.
                    miBuyInfo.setAmount(orderInfo.getMoney() / 100);

                    Bundle mBundle = new Bundle();
                    // balance, vip and partyName are sent as the fixed value "0", and serverName
                    // carries the server id.
                    mBundle.putString("balance", "0");
                    mBundle.putString("vip", "0");
                    mBundle.putString("lv", orderInfo.getRoleLevel());
                    mBundle.putString("partyName", "0");
                    mBundle.putString("roleName", orderInfo.getRoleName());
                    mBundle.putString("roleId", orderInfo.getRoleId());
                    mBundle.putString("serverName", orderInfo.getServerId());
                    miBuyInfo.setExtraInfo(mBundle);

                    MiCommplatform.getInstance().miUniPay(BGSession.getMainActivity(), miBuyInfo, new OnPayProcessListener() {
                        @Override
                        public void finishPayProcess(int code) {
                            switch (code) {
                                case 0:
                                    ITXLog.e("小米 --- 购买成功");
                                    // Only code 0 triggers the "pay" report; cancelled, failed,
                                    // pending and unknown codes are just logged.
                                    ITXReportUtil.reportLog("pay");
                                    break;
                                case -18004:
                                    ITXLog.e("小米 --- 购买取消");
                                    break;
                                case -18003:
                                    ITXLog.e("小米 --- 购买失败");
                                    break;
                                case -18006:
                                    ITXLog.e("小米 --- 购买中");
                                    break;
                                default:
                                    ITXLog.e("小米 --- 购买失败，未知错误");
                                    break;
                            }

                        }
                    });

                } else {
                    String msg = (String) map.get("msg");
                    ITXLog.e("创建订单失败：" + msg);
                }

            }
        });
    }

}
