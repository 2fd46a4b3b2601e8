/*
 * Wraps the BG SDK as the default channel: lifecycle, login, pay, logout, exit and role-data calls
 * are passed to BGSDK, and its results are turned into ITX entities for the game's listeners. When
 * sdkType is non-null (nothing here assigns it), a channel-report pipeline also runs. Events such
 * as active, reg, role_level, pay, retain2 and retain7 go through ITXUtils.requestChReportSwitch,
 * which calls back onReportResult with an is_report flag. That method then runs the chReport*
 * hooks and reportChLog. Server websocket messages can also trigger the same hooks directly.
 * mainInit must run first, because it registers the report listener, the socket listener and,
 * through chInit, the pay listener.
 */
package com.prisara.union.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.bg.sdk.BGSDK;
import com.bg.sdk.check.BGCheckManager;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGUtil;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.helper.BGPermissionsHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.incrementalupdate.BGIncreUpdateManager;
import com.bg.sdk.common.websocket.BGMessage;
import com.bg.sdk.common.websocket.BGWebSocketManager;
import com.neovisionaries.ws.client.WebSocket;
import com.bg.sdk.init.BGInitListener;
import com.bg.sdk.login.BGExitGameListener;
import com.bg.sdk.login.BGLoginInfo;
import com.bg.sdk.login.BGLoginListener;
import com.bg.sdk.login.BGLoginOutListener;
import com.bg.sdk.pay.BGOrderInfo;
import com.bg.sdk.pay.BGOrderManager;
import com.bg.sdk.report.BGDataEntity;
import com.bg.sdk.report.BGReportAction;
import com.google.gson.Gson;
import com.prisara.ad.common.ITXAdStandbyManager;
import com.prisara.union.entity.ITXDataEntity;
import com.prisara.union.entity.ITXLoginEntity;
import com.prisara.union.entity.ITXOrderEntity;
import com.prisara.union.listener.ITXChReportListener;
import com.prisara.union.listener.ITXExitGameListener;
import com.prisara.union.listener.ITXInitListener;
import com.prisara.union.listener.ITXLoginListener;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description::SDK默认渠道，封装天蝎sdk
 **/
public class ITXDefaultChannel extends ITXApi implements ITXChReportListener {

    //天蝎当前渠道sdk类型
    protected String sdkType;

    /**
     * One map shared by every chReport* method; each call overwrites the "msg" key before passing
     * the map to BGCheckManager, so it only ever holds the latest payload.
     */
    private Map<String, Object> reportMap = new HashMap<>();

    public ITXDefaultChannel() {
        // channelInfo is inherited; mainInit sends it as the ch_sdk_version extend param.
        channelInfo = "默认渠道";
    }

    @Override
    public void appInit(Application application) {
        BGSDK.appInit(application);
    }

    @Override
    public void mainInit(Activity activity, int orientation, final ITXInitListener initListener) {

        //上报当前联运渠道
        BGParamsHelper.addExtendParams("ch_sdk_version", channelInfo);

        // Registered before BGSDK.mainInit runs, so permission results are routed to the
        // three-argument hook below.
        initPermissionListener();

        BGSDK.mainInit(activity, new BGInitListener() {

            @Override
            public void initFinish(Object obj) {
                ITXLog.e("is_tx_login:" + BGSession.getInitModel().getIs_tx_login() + " -- 为1时切为天蝎登录");
                // An is_tx_login of 1 installs a fresh ITXDefaultChannel in ITXChannelManager; the
                // rest of this callback still runs on this instance and its sdkType.
                if (BGSession.getInitModel().getIs_tx_login() == 1) {
                    ITXChannelManager.getInstance().setChannel(new ITXDefaultChannel());
                }

                ITXLog.e("天蝎SDK初始化成功---当前线程：" + Thread.currentThread().getName() + "--:" + Thread.currentThread().getId());
                //检查更新
                BGIncreUpdateManager.checkVersion();
                //渠道国内初始化
                chInit();
                //不管初始化成功与否，只需要把初始化结果反馈给联运sdk即可
                initListener.onInitFinish(obj);

            }
        }, new BGLoginOutListener() {
            @Override
            public void loginOutSuccess(Object obj) {
                // Logout results go to the listener held in ITXSession, so loginOut() itself
                // returns nothing.
                ITXSession.getLoginOutListener().loginOutSuccess(obj);
            }

            @Override
            public void loginOutFail(String msg) {
                ITXSession.getLoginOutListener().loginOutFail(msg);
            }
        });

        //设置了渠道sdk类型时，设置自定义回调，变更回调方式
        if (sdkType != null) {
            // Registering this instance makes ITXUtils deliver every switch result to
            // onReportResult; with a null sdkType neither this listener nor the socket listener is
            // set.
            ITXUtils.setChReportListener(this);
            initSocketListener();
        }

    }

    private void initPermissionListener() {
        BGPermissionsHelper.getInstance().setExtraListener(new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> map, String code) {

                try {
                    // Callbacks without a "permission" entry are not permission results and are
                    // ignored.
                    if (map.get("permission") == null) {
                        return;
                    }
                    String[] permissions = (String[]) map.get("permission");
                    // grantResults is round-tripped through Gson JSON so that whatever numeric
                    // collection the map holds becomes an int[].
                    int[] grantResult = new Gson().fromJson(new Gson().toJson(map.get("grantResults")), int[].class);
                    // Calls the protected three-argument hook, not the four-argument lifecycle
                    // override.
                    onRequestPermissionsResult(ITXSession.getCurrentActivity(), permissions, grantResult);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void chInit() {

        if (sdkType != null) {
            // Logs init, then asks for the "active" switch unless sdkType is the one value
            // excluded here.
            reportChLog("init");

            if (!"baidu_ocpc".equals(sdkType)) {
                ITXUtils.requestChReportSwitch("active", null);
            }

            BGSDK.setPayListener(new BGOrderManager.BGPayListener() {
                @Override
                public void onPaySuccess(Object obj) {
                    // On success the SDK hands back the trade number, which is used to find the
                    // locally stored order.
                    String tradeNo = (String) obj;
                    BGOrderInfo orderInfo = BGOrderManager.getInstance().getOrderInfoFromLocal(tradeNo);
                    // Saves the success trade number under the order's tradeNo; dealOrderInfo
                    // later reads it back as ch_orderId.
                    BGSPHelper.saveCustom(orderInfo.getTradeNo(), tradeNo);
                    ITXUtils.requestChReportSwitch("pay", orderInfo);
                }

                @Override
                public void onPayFail(Object obj) {

                }
            });

            quickDebug();
        }
    }


    @Override
    public void quickDebug() {

    }


    @Override
    public void login(final ITXLoginListener loginListener) {
        BGSDK.login(new BGLoginListener() {
            @Override
            public void loginSuccess(BGLoginInfo bgLoginInfo) {
                // Copies the BG login fields into an ITX entity; unlike ITXUtils.entityExchange,
                // type is not copied.
                ITXLoginEntity loginEntity = new ITXLoginEntity();
                loginEntity.setUserId(bgLoginInfo.getUserId());
                loginEntity.setAuthorizeCode(bgLoginInfo.getAuthorizeCode());
                loginEntity.setExt(bgLoginInfo.getExt());
                loginEntity.setFirstLogin(bgLoginInfo.isFirstLogin());
                loginEntity.setAge(bgLoginInfo.getAge());
                loginEntity.setPackageId(bgLoginInfo.getPackageId());
                loginEntity.setAdPositionId(bgLoginInfo.getAdPositionId());

                // The reg switch is only requested on a first login, while chReportLogin runs on
                // every login whatever sdkType is.
                if (loginEntity.isFirstLogin()) {
                    ITXUtils.requestChReportSwitch("reg", loginEntity);
                }
                chReportLogin(loginEntity);


                // The entity is stored in the session before the game's listener is notified.
                ITXSession.setLoginEntity(loginEntity);
                loginListener.loginSuccess(loginEntity);

                if (sdkType != null) {
                    // Stay reporting depends on sdkType; the ad standby start below runs after
                    // every successful login.
                    reportStay();
                }

                ITXAdStandbyManager.getInstance().start();
            }

            @Override
            public void loginFail(String msg) {
                loginListener.loginFail(msg);
            }
        });
    }

    @Override
    public void pay(ITXOrderEntity orderEntity) {
        // Copies each order field one-to-one into the BG order builder; the pay outcome arrives
        // through the listener registered in chInit.
        BGSDK.pay(BGOrderInfo.create()
                .setProductName(orderEntity.getProductName())
                .setMoney(orderEntity.getMoney())
                .setCurrency(orderEntity.getCurrency())
                .setRoleLevel(orderEntity.getRoleLevel())
                .setRoleName(orderEntity.getRoleName())
                .setServerId(orderEntity.getServerId())
                .setTradeNo(orderEntity.getTradeNo())
                .setProductValue(orderEntity.getProductValue())
                .setRoleId(orderEntity.getRoleId())
                .setServerName(orderEntity.getServerName())
                .setCustom(orderEntity.getCustom())
                .setPayFrom(orderEntity.getPayFrom())
                .setOriginServerName(orderEntity.getOriginServerName())
                .setOriginSrverId(orderEntity.getOriginSrverId())
                .setRoleUniqueId(orderEntity.getRoleUniqueId())
                .setServerUniqueId(orderEntity.getServerUniqueId())
                .setServerZoneId(orderEntity.getServerZoneId())
                .setProductId(orderEntity.getProductId())
                .setNotifyUrl(orderEntity.getNotifyUrl())

        );
    }

    @Override
    public void loginOut() {
        BGSDK.loginOut();
        //销毁扩展SDK浮标
        ITXExtendSDKDestroy();
    }

    @Override
    public void exit(final ITXExitGameListener exitGameListener) {
        BGSDK.exit(new BGExitGameListener() {
            @Override
            public void exit(Object obj) {
                exitGameListener.onExitFinish(obj);
            }
        });
    }

    @Override
    public void reportData(ITXDataEntity roleInfo) {
        try {
            // dataType selects extra work below: 3 creates the extend float window, 1 reports role
            // creation directly and 2 asks for the role_level switch; any exception is logged and
            // swallowed.
            BGSDK.dataUpload(BGDataEntity.create()
                    .setDataType(roleInfo.getDataType())
                    .setExt(roleInfo.getExt())
                    .setRoleId(roleInfo.getRoleId())
                    .setRoleLevel(roleInfo.getRoleLevel())
                    .setServerId(roleInfo.getServerId())
                    .setServerName(roleInfo.getServerName())
                    .setRoleName(roleInfo.getRoleName())
                    .setOriginServerName(roleInfo.getOriginServerName())
                    .setOriginSrverId(roleInfo.getOriginSrverId())
                    .setRoleUniqueId(roleInfo.getRoleUniqueId())
                    .setServerUniqueId(roleInfo.getServerUniqueId())
                    .setServerZoneId(roleInfo.getServerZoneId())
            );

            //扩展SDK 上报游戏登录后再执行
            if (roleInfo.getDataType() == 3) {
                //创建扩展SDK浮标，并显示
                ITXExtendSDKInit();
            }


            if (sdkType != null) {
                if (roleInfo.getDataType() == 1) {
                    // Role creation bypasses the switch request, so it is always reported when
                    // sdkType is set.
                    chReportRoleCreate(roleInfo);
                }

                if (roleInfo.getDataType() == 2) {
                    // ITXUtils uses roleInfo.toString() as the money argument for this key.
                    ITXUtils.requestChReportSwitch("role_level", roleInfo);
                }
            }
        } catch (Exception e) {
            ITXLog.e("上报数据异常：" + e.toString());
        }
    }

    //定义各个上报接口，联运sdk如果定义渠道会优先使用联运定义的方法

    @Override
    public void chReportActive() {
        ITXLog.e("channel report: active");
        // Each chReport* method logs, then registers an entry with BGCheckManager made of a
        // display name, a report key, the payload map and "200".
        BGCheckManager.getInstance().confiure("激活", "report_active", null, "200");
    }

    @Override
    public void chReportReg(ITXLoginEntity loginEntity) {
        ITXLog.e("channel report: register");
        reportMap.put("msg", loginEntity);

        BGCheckManager.getInstance().confiure("注册", "report_register", reportMap, "200");
    }


    @Override
    public void chReportLogin(ITXLoginEntity loginEntity) {
        ITXLog.e("channel report: login");
        reportMap.put("msg", loginEntity);

        BGCheckManager.getInstance().confiure("登陆", "report_login", reportMap, "200");
    }

    @Override
    public void chReportPay(BGOrderInfo orderInfo) {
        ITXLog.e("channel report: pay");

        // onReportResult's pay branch first sets ch_report_pay to "0", so it ends at "1" only when
        // this hook actually runs.
        BGReportAction.addExtraParams("ch_report_pay", "1");
        reportMap.put("msg", orderInfo);

        BGCheckManager.getInstance().confiure("支付回调", "report_pay", reportMap, "200");
    }

    @Override
    public void chReportRoleCreate(ITXDataEntity dataEntity) {
        ITXLog.e("channel report: role create");
        reportMap.put("msg", dataEntity);

        BGCheckManager.getInstance().confiure("创角", "report_role_create", reportMap, "200");
    }

    @Override
    public void chReportRoleLevelUp(ITXDataEntity dataEntity) {
        ITXLog.e("channel report: role level up");
        reportMap.put("msg", dataEntity);

        BGCheckManager.getInstance().confiure("升级", "report_role_update", reportMap, "200");
    }

    @Override
    public void secondaryStay() {
        // The two stay hooks only log here; onReportResult records the sent flags after calling
        // them.
        ITXLog.e("channel report: secondary stay");
    }

    @Override
    public void sevenStay() {
        ITXLog.e("channel report: seven stay");
    }

    /**
     * 力点上报操作日志（渠道上报结束）
     * event: 当前上报动作
     */
    protected void reportChLog(String event) {
        // The channel log is tagged with sdkType, so it is only meaningful once sdkType is set.
        BGReportAction.reportChLog(sdkType, event);
    }

    //上报次留与七留数据
    private static final String SP_FIRST_LOGIN_TIME = "first_login_time";

    /**
     * Example: a first login saved as day D and a login today on D+1 give 86,400,000 ms, so
     * 86,400,000 / 86,400,000 + 1 = 2, and retain2 is requested. D+6 gives 7 and retain7; the same
     * day gives 1 and returns.
     */
    private void reportStay() {
        try {
            String firstTime = BGSPHelper.loadCustom(SP_FIRST_LOGIN_TIME);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String nowDate = format.format(new Date());

            // The first call only records today's date and reports nothing.
            if (TextUtils.isEmpty(firstTime)) {
                //首次登录数据
                BGSPHelper.saveCustom(SP_FIRST_LOGIN_TIME, nowDate);
                return;
            }

            Date firstDate = format.parse(firstTime);
            // Today is formatted and then reparsed, so both values are midnight of their day and
            // only whole days are counted.
            Date nowParseDate = format.parse(nowDate);
            long diffTime = nowParseDate.getTime() - firstDate.getTime();
            long diffDay = diffTime / (24 * 60 * 60 * 1000) + 1;

            if (diffDay != 2 && diffDay != 7) {
                return;
            }

            String useIndex = "retain" + diffDay;
            // The "1" flag is written by onReportResult, so each stay is requested at most once.
            if ("1".equals(BGSPHelper.loadCustom(useIndex))) {
                return;
            }

            ITXUtils.requestChReportSwitch(useIndex, null);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Resume, pause, activity-result and permission callbacks run super first, then BGSDK;
        // onDestroy reverses that order.
        super.onResume();
        BGSDK.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        BGSDK.onPause();
    }

    @Override
    public void onDestroy() {
        BGSDK.onDestory();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        BGSDK.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);

        BGSDK.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    // super权限回调-------需要上报日志的请重写此方法
    protected void onRequestPermissionsResult(Activity activity, String permissions[], int[] grantResults) {
        // Only logs here; the permission listener set up in mainInit feeds it.
        ITXLog.e("channel report: onRequestPermissionsResult");
    }

    //上报处理方法 用于处理指定渠道需要做特殊处理的上报项 is_report : 表示当前动作是否需要上报

    @Override
    public void onReportResult(String useIndex, boolean is_report, Map<String, Object> map) {
        // useIndex is the key given to requestChReportSwitch; is_report tells whether the channel
        // hook should fire.
        ITXLog.e("state: " + useIndex + ", is reporting ? " + is_report);

        if ("active".equals(useIndex)) {
            //激活
            if (is_report) {
                chReportActive();
            }

            // reportChLog runs whether or not is_report is true, closing out the event either way.
            reportChLog("active");
        } else if ("reg".equals(useIndex)) {
            //注册
            if (is_report) {
                // "data" holds the object originally passed to requestChReportSwitch, here the
                // login entity.
                chReportReg((ITXLoginEntity) map.get("data"));
            }

            reportChLog("reg");
        } else if ("role_level".equals(useIndex)) {
            //等级
            if (is_report) {
                chReportRoleLevelUp((ITXDataEntity) map.get("data"));
            }

            reportChLog("role_upgrade");
        } else if ("pay".equals(useIndex)) {
            //支付
            BGReportAction.addExtraParams("ch_report_pay", "0");
            // ch_data is the switch response that ITXUtils saved in SP.
            BGReportAction.addExtraParams("ch_data", BGSPHelper.loadCustomOnce("ch_data"));

            if (is_report) {
                // dealOrderInfo mutates and returns the same order object, so the money logged
                // below is ratio-adjusted only when is_report was true.
                chReportPay(dealOrderInfo((BGOrderInfo) map.get("data")));
            }

            BGReportAction.reportChLogPay(sdkType, "" + ((BGOrderInfo) map.get("data")).getMoney());
        } else if ("retain2".equals(useIndex)) {
            //次留
            secondaryStay();

            //调用后表示次留上报请求结束
            ITXLog.d("快手，上报次留事件");
            // Setting the flag stops reportStay from requesting retain2 again.
            BGSPHelper.saveCustom("retain2", "1");
        } else if ("retain7".equals(useIndex)) {
            //七留
            sevenStay();

            //调用后表示七留上报请求结束
            ITXLog.d("快手，上报七留事件");
            // Same for retain7.
            BGSPHelper.saveCustom("retain7", "1");
        }
    }

    /**
     * Example: money 1000 with money_ratio "0.5" becomes 500; for a listed channel ch_money is
     * 500/100 = "5" with unit 元, otherwise "500" with 分. Integer division truncates, so 150
     * becomes "1".
     */
    private BGOrderInfo dealOrderInfo(BGOrderInfo bgOrderInfo) {

        //判断当前支付是否是利润分成模式，并按money_ratio中保存的分成比例换算金额
        try {
            int money = bgOrderInfo.getMoney();
            if (BGSPHelper.loadCustom("money_ratio").length() > 0) {
                money = (int) (money * Double.parseDouble(BGSPHelper.loadCustom("money_ratio")));
            }
            bgOrderInfo.setMoney(money);
        } catch (Exception e) {
            e.printStackTrace();
            BGUtil.formatCrashMsgAndReport(e, "WARNNING");
        } finally {
            // The finally block runs even when the ratio step throws, so the extras are still
            // added with the unchanged money.
            List<String> channel = new ArrayList<String>() {{
                add("uc");
                add("toutiao");
                add("kuaishou");
            }};
            BGReportAction.addExtraParams("ch_type", sdkType);
            BGReportAction.addExtraParams("ch_report_config", new Gson().toJson(BGSession.getReportConfig()));
            // Reads the mapping saved by the pay listener in chInit.
            BGReportAction.addExtraParams("ch_orderId", BGSPHelper.loadCustom(bgOrderInfo.getTradeNo()));
            if (channel.contains(sdkType)) {    //这几个渠道上报给他们的是元
                BGReportAction.addExtraParams("ch_money", "" + (bgOrderInfo.getMoney() / 100));
                BGReportAction.addExtraParams("ch_money_unit", "元");
            } else {
                BGReportAction.addExtraParams("ch_money", "" + bgOrderInfo.getMoney());
                BGReportAction.addExtraParams("ch_money_unit", "分");
            }
        }

        return bgOrderInfo;
    }

    /**
     * 初始化socket接收监听器
     */
    private void initSocketListener() {
        // Server push path: these actions call the same hooks as onReportResult but skip the
        // switch request; unparsable messages or codes other than 200 are dropped.
        BGWebSocketManager.getInstance().setSocketlistener(new BGWebSocketManager.SocketListener() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {

                BGMessage msg = new Gson().fromJson(text, BGMessage.class);
                if (msg == null || msg.getCode() != 200) {
                    return;
                }

                String action = msg.getAction();
                Map info = msg.getInfo();

                if ("ch_active".equals(action)){
                    // 激活
                    chReportActive();
                    reportChLog("active");
                } else if ("ch_reg".equals(action)) {
                    // 注册
                    ITXLoginEntity loginInfo = new Gson().fromJson(info.get("loginInfo").toString(), ITXLoginEntity.class);
                    chReportReg(loginInfo);
                    reportChLog("reg");
                } else if ("ch_role".equals(action)) {
                    // 角色
                    ITXDataEntity roleInfo = new Gson().fromJson(info.get("roleInfo").toString(), ITXDataEntity.class);

                    if (roleInfo.getDataType() == 1){
                        chReportRoleCreate(roleInfo);
                        // dataType 1 is creation and 2 is level-up; other values do nothing.
                        reportChLog("role_create");
                    }

                    if (roleInfo.getDataType() == 2){
                        chReportRoleLevelUp(roleInfo);
                        reportChLog("role_upgrade");
                    }

                } else if ("ch_pay".equals(action)){
                    // 付费
                    BGOrderInfo orderInfo = new Gson().fromJson(info.get("orderinfo").toString(), BGOrderInfo.class);
                    chReportPay(dealOrderInfo(orderInfo));
                    // orderInfo was mutated by dealOrderInfo, so the logged money is the
                    // ratio-adjusted value.
                    BGReportAction.reportChLogPay(sdkType, "" + orderInfo.getMoney());
                }
            }
        });
    }
    /**
     * 初始化扩展SDK浮标
     */
    private void ITXExtendSDKInit() {
        try {
            // Looks the extend SDK class up at runtime; the receiver argument is ignored for a
            // static method, and any failure, including a missing class, is only logged.
            Class sdkClass = Class.forName("com.prisara.extend.ITXUnionExtendSDK");
            Method method = sdkClass.getDeclaredMethod("initFloatWindow");
            method.invoke(sdkClass);
            ITXLog.e("itx extend sdk init suc.");
        } catch (Exception e) {
            ITXLog.e("itx extend sdk init failed.");
        }
    }

    /**
     * 销毁扩展SDK浮标
     */
    private void ITXExtendSDKDestroy() {
        try {
            Class sdkClass = Class.forName("com.prisara.extend.ITXUnionExtendSDK");
            // Same reflective lookup as ITXExtendSDKInit, calling the destroy method.
            Method method = sdkClass.getDeclaredMethod("destroyFloatWindow");
            method.invoke(sdkClass);
            ITXLog.e("itx extend sdk destroy suc.");
        } catch (Exception e) {
            ITXLog.e("itx extend sdk destroy failed.");
        }
    }
}
