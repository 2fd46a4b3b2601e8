/*
 * Sends SDK reporting requests over HTTP: device start, free-form logs, channel tracking events,
 * action logs keyed by data type, role events and config fetches. Each method starts from
 * BGParamsHelper.deviceParams(), adds the session user id and often the authorize code when a
 * login exists, and posts to a fixed endpoint, treating the string code "200" as success. Channel
 * logs that arrive before BGSession reports permissions handled are queued in chLogs and flushed
 * by one background thread, created by the first such call. Extra params from addExtraParams build
 * up until the next pay report sends and clears them, and role reports also notify the static
 * mListener and BGCheckManager.
 */
package com.bg.sdk.report;

import android.text.TextUtils;

import com.bg.sdk.check.BGCheckManager;
import com.bg.sdk.common.BGGsonUtil;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGUtil;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.http.BGHttp;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class BGReportAction {

    /**
     * Assigned only in reportChLog, when it is still null and a log is queued before permissions
     * are handled; no code in this class sets it back to null.
     */
    static Thread chReportThread;
    /**
     * Channel event names: chLog compares against REG to decide whether to attach tx_id, and
     * reportChLogPay always sends PAY.
     */
    public static final String START = "start";
    public static final String INIT = "init";
    public static final String REG = "reg";
    public static final String PAY = "pay";
    public static final String ACTIVE = "active";
    public static final String ROLE_CREATE = "role_create";
    public static final String ROLE_UPGRADE = "role_upgrade";

    /**
     * Shared callback for the results of requestGameStart and reportRoleInfo; it receives null
     * data and a message string in place of the HTTP code.
     */
    private static BGSDKListener mListener;

    Timer timer = new Timer();

    public static void setListener(BGSDKListener listener) {
        mListener = listener;
    }

    /**
     * Posts only the device parameters; the outcome goes to mListener, when one is set, as a
     * message rather than the raw code.
     */
    public static void requestGameStart() {

        Map<String, String> params = BGParamsHelper.deviceParams();
        BGHttp.post("http://api.reportsvc.example/v2/device/start", params,false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                if (code.equals("200")) {
                    BGLog.d("激活上报成功");
                    if (mListener != null) {
                        mListener.onFinish(null,"激活上报成功");
                    }
                } else {
                    BGLog.d("激活上报失败");
                    if (mListener != null) {
                        mListener.onFinish(null,"激活上报失败");
                    }
                }
            }
        });
    }


    /**
     * tx_id is added only when a login exists, with an empty string for an empty or null user id;
     * the caller's listener gets the raw data and code after the result is logged.
     */
    public static void reportLog(String content, String logType, BGSDKListener listener) {
        Map<String, String> params = BGParamsHelper.deviceParams();
        if(BGSession.getLoginInfo() != null)
        {
            String userId = BGSession.getLoginInfo().getUserId();
            params.put("tx_id", TextUtils.isEmpty(userId) ? "":userId);
        }
        params.put("log_type", logType);
        params.put("content", content);
        BGHttp.post("http://api.reportsvc.example/v2/report/log", params,false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                if (code.equals("200")) {
                    BGLog.d("上报日志成功");
                } else {
                    BGLog.d("上报日志失败");
                }

                if (listener != null) {
                    listener.onFinish(data, code);
                }
            }
        });
    }

    /**
     * Synchronized on the class, so queuing cannot interleave with the flush thread's loop over
     * chLogs. Before permissions are handled each call appends a map to chLogs; afterwards it
     * posts straight away through chLog. Example: two calls before permissions queue two entries
     * and start one thread, because the second call finds chReportThread already set and only
     * queues.
     */
    public static synchronized void reportChLog(String sdkType, String event) {
        if (!BGSession.isIsDealPermission()) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("sdk_type", sdkType);
            param.put("event", event);
            chLogs.add(param);


            if (chReportThread == null) {
                chReportThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // wait until permissions are handled, then flush the queued logs
                        while (!BGSession.isIsDealPermission()) {
                        }
                        // reportChLog holds the same lock while it queues a log
                        synchronized (BGReportAction.class) {
                            // Each queued entry is replayed through chLog with the sdk_type and
                            // event values stored when it was queued.
                            for (Map<String, String> chLog : chLogs
                                    ) {
                                chLog(chLog.get("sdk_type"), chLog.get("event"));
                            }
                        }
                    }
                });
                chReportThread.start();
            }
        } else {
            chLog(sdkType, event);
        }
    }

    /**
     * Sends the type under the key sdkType, not the sdk_type key used in queued entries. tx_id is
     * attached only for the REG event and only when logged in, and the result is logged without
     * reaching any listener.
     */
    private static void chLog(String sdkType, String event) {

        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("sdkType", sdkType);
        params.put("event", event);

        if (event.equals(REG) && BGSession.getLoginInfo() != null)
            params.put("tx_id", BGSession.getLoginInfo().getUserId());

        BGHttp.post("http://api.reportsvc.example/v2/report/channelLog", params,false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                if (code.equals("200")) {
                    BGLog.d("上报渠道跟踪日志成功");
                } else {
                    BGLog.d("上报渠道跟踪日志失败");
                }

            }
        });
    }

    /**
     * Filled by addExtraParams and emptied by putExtraParams; putting the same key twice keeps
     * only the later value.
     */
    private static Map<String, String> extraParams = new HashMap<>();

    public static void addExtraParams(String key, String value) {

        extraParams.put(key, value);
    }

    /**
     * Posts at once whatever the permission state, to the same endpoint as chLog, adding tx_id
     * when logged in plus the money amount and any pending extra params.
     */
    public static void reportChLogPay(String sdkType, String money) {
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("sdkType", sdkType);
        params.put("event", PAY);
        if (BGSession.getLoginInfo() != null)
            params.put("tx_id", BGSession.getLoginInfo().getUserId());
        params.put("money", money);

        // Moves the pending extra params into this request; because they are cleared afterwards,
        // each batch goes with only one pay report.
        putExtraParams(params);

        BGHttp.post("http://api.reportsvc.example/v2/report/channelLog", params,false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                if (code.equals("200")) {
                    BGLog.d("上报渠道跟踪日志成功");
                } else {
                    BGLog.d("上报渠道跟踪日志失败");
                }

            }
        });
    }

    private static List<Map<String, String>> chLogs = new ArrayList<Map<String, String>>();


    /**
     * Serializes the whole map to JSON with Gson. clear runs only after a successful put, so if
     * serialization throws, the pending params stay for the next call and the failure is sent as
     * an EXCEPTION log.
     */
    private static void putExtraParams(Map<String, String> params) {
        try {
            params.put("ext_params", new Gson().toJson(extraParams));
            extraParams.clear();
        } catch (Exception e) {
            e.printStackTrace();
            BGUtil.formatCrashMsgAndReport(new Exception("添加额外参数失败。",e), LOG_TYPE_EXCEPTION);
        }
    }

    /**
     * Adds tx_id and token when logged in, and passes the raw result straight to the caller's
     * listener.
     */
    public static void chQuickDebug(BGSDKListener bgSDKListener) {

        Map<String, String> params = BGParamsHelper.deviceParams();
        if (BGSession.getLoginInfo() != null) {
            params.put("tx_id", BGSession.getLoginInfo().getUserId());
            params.put("token", BGSession.getLoginInfo().getAuthorizeCode());
        }
        BGHttp.post("http://api.reportsvc.example/v2/report/quickData", params,false, bgSDKListener);
    }

    /**
     * channelParams are merged after the device params, so they replace device values with the
     * same key, while tx_id and token from the session replace any the caller supplied.
     */
    public static void reportChannelAdInfo(Map<String, String> channelParams, BGSDKListener bgSDKListener) {

        Map<String, String> params = BGParamsHelper.deviceParams();
        params.putAll(channelParams);
        if (BGSession.getLoginInfo() != null) {
            params.put("tx_id", BGSession.getLoginInfo().getUserId());
            params.put("token", BGSession.getLoginInfo().getAuthorizeCode());
        }
        BGHttp.post("http://api.reportsvc.example/v2/report/channelAdInfo", params,false, bgSDKListener);
    }

    /**
     * Does nothing; calling it sends no request.
     */
    @Deprecated
    public static void reportOnline() {
    }

    public static void reportActionLog(BGDataEntity entity) {
        reportActionLog(entity, null);
    }

    /**
     * Session credentials are sent only when both the user id and the authorize code are
     * non-empty. log_type is always INFO, and the event name comes from getEvent.
     */
    public static void reportActionLog(BGDataEntity entity,BGSDKListener listener){
        Map<String, String> params = BGParamsHelper.deviceParams();
        if(BGSession.getLoginInfo() != null && !TextUtils.isEmpty(BGSession.getLoginInfo().getUserId()) && !TextUtils.isEmpty(BGSession.getLoginInfo().getAuthorizeCode())){
            params.put("tx_id",BGSession.getLoginInfo().getUserId());
            params.put("token",BGSession.getLoginInfo().getAuthorizeCode());
        }
        params.put("log_type",LOG_TYPE_INFO);
        params.put("event",getEvent(entity));
        params.put("create_time",entity.getDataCreateTime() + "");
        BGHttp.post("http://api.reportsvc.example/v2/report/actionLog", params, false,new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                if(code.equals("200")){
                    BGLog.d("上报行为日志成功");
                }else{
                    BGLog.d("上报行为日志失败");
                }

                if(listener != null){
                    listener.onFinish(data,code);
                }
            }
        });
    }

    /**
     * Expects a logged-in session: the user id and authorize code are read without checking
     * BGSession.getLoginInfo() for null.
     */
    public static void reportChLogSwitch(String useIndex, String callbackIndex, String value, BGSDKListener bgSDKListener){
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("tx_id",BGSession.getLoginInfo().getUserId());
        params.put("token",BGSession.getLoginInfo().getAuthorizeCode());
        params.put("use_index",useIndex);
        params.put("callback_index",callbackIndex);
        params.put("value",value);
        BGHttp.post("http://api.reportsvc.example/v2/report/eventSwitch", params,false,bgSDKListener);
    }

    /**
     * Known data types map to fixed event names. Any other type is looked up with
     * BGSPHelper.loadCustom under "error_" plus the type, and when that returns an empty string
     * the name becomes the type plus "-undefined". Example: type 50 with an empty lookup yields
     * "50-undefined".
     */
    private static String getEvent(BGDataEntity entity){
        String event ="";
        switch (entity.getDataType()){
            case 11:
                event = "splash_screen_start";
                break;
            case 12:
                event = "splash_screen_finish";
                break;
            case 13:
                event = "loading_start";
                break;
            case 14:
                event = "loading_finish";
                break;
            case 15:
                event = "login_page";
                break;
            case 26:
                event = "show_login_view";
                break;
            case 27:
                event = "close_login_view";
                break;
            case 41:
                event = "show_float_window";
                break;
            case 42:
                event = "close_float_window";
                break;
            case 31:
                event = "ad_pop_start";
                break;
            case 32:
                event = "ad_pop_end";
                break;
            case 33:
                event = "ad_pop_fail";
                break;
            default:
                event = BGSPHelper.loadCustom("error_" + entity.getDataType());
                if("".equals(event)){
                    event = entity.getDataType()+ "-undefined";
                }
                break;
        }
        return event;
    }

    /**
     * Needs a login: without one it logs and returns before building any request. Null role fields
     * are sent as empty strings, so every fixed key is present.
     */
    public static void reportRoleInfo(final BGDataEntity dataEntity) {

        if (BGSession.getLoginInfo() == null) {
            BGLog.d("角色上报失败---请登录");
            return;
        }
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("role_id", dataEntity.getRoleId() == null ? "":dataEntity.getRoleId());
        params.put("role_name", dataEntity.getRoleName() == null ? "":dataEntity.getRoleName());
        params.put("role_level", dataEntity.getRoleLevel() == null ? "":dataEntity.getRoleLevel());
        params.put("server_key", dataEntity.getServerId() == null ? "":dataEntity.getServerId());
        params.put("server_name", dataEntity.getServerName() == null ? "":dataEntity.getServerName());

        params.put("origin_srver_id", dataEntity.getOriginSrverId() == null ? "":dataEntity.getOriginSrverId());
        params.put("origin_server_name",dataEntity.getOriginServerName() == null ? "":dataEntity.getOriginServerName());
        params.put("server_zone_id", dataEntity.getServerZoneId() == null ? "":dataEntity.getServerZoneId());
        params.put("server_unique_id", dataEntity.getServerUniqueId() == null ? "":dataEntity.getServerUniqueId());
        params.put("role_unique_id", dataEntity.getRoleUniqueId() == null ? "":dataEntity.getRoleUniqueId());
        params.put("create_time", dataEntity.getDataCreateTime() + "");
        params.put("tx_id", BGSession.getLoginInfo().getUserId());
        params.put("token", BGSession.getLoginInfo().getAuthorizeCode());

        // 处理额外事件参数
        Map<String, String> gameExt = dataEntity.getExt();
        // Game-supplied ext entries are copied after the fixed fields, so a key such as role_level
        // replaces the entity's own value. Values are turned into strings with + "", so a null
        // value becomes "null". Any exception is ignored and the request is still sent.
        try {
            if (gameExt != null && gameExt.size() > 0) {
                for (String key : gameExt.keySet()) {
                    params.put(key, gameExt.get(key) + "");
                }
            }
        } catch (Exception e) {
        }

        final int dataType = dataEntity.getDataType();
        String url;
        String des;
        // Types 1, 2 and 3 pick the create, upgrade and enter-game endpoints; every other type
        // goes to the recharge event endpoint.
        switch (dataType) {
            case 1:
                url = "http://api.reportsvc.example/v2/report/roleCreate";
                des = "创建";
                break;
            case 2:
                url = "http://api.reportsvc.example/v2/report/roleUpgrade";
                des = "升级";
                break;
            case 3:
                url = "http://api.reportsvc.example/v2/report/roleEnterGame";
                des = "进入游戏";
                break;
            default: {
                if(params.get("panel_type") != null && "0".equals(params.get("panel_type"))
                        && params.get("menu_type") != null && "0".equals(params.get("menu_type"))) {
                    if (params.get("type") != null) {
                        if ("7".equals(params.get("type"))) {
                        } else if ("9".equals(params.get("type"))) {
                        }
                    }
                }
                url = "http://api.reportsvc.example/v2/report/rechargeEvent";
                des = "额外事件";
            }
            break;
        }
        // The description word picked in the switch is built into both messages that go to BGLog
        // and mListener.
        final String successDes = "角色" + des + "上报--成功";
        final String failDes = "角色" + des + "上报--失败";
        BGHttp.post(url, params,false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                if (code.equals("200")) {
                    BGLog.d(successDes);
                    if (mListener != null)
                        mListener.onFinish(null, successDes);

                } else {
                    BGLog.d(failDes);
                    if (mListener != null)
                        mListener.onFinish(null, failDes);
                }

                String eventName = "";
                String eventDesc = "";
                // Only types 1 to 3 get an event name and description; for other types
                // BGCheckManager receives empty strings.
                switch (dataEntity.getDataType()) {
                    case 1:
                        eventName = "game_role_create";
                        eventDesc = "创建角色";
                        break;
                    case 2:
                        eventName = "game_role_update";
                        eventDesc = "更新角色";
                        break;
                    case 3:
                        eventName = "game_role_enter";
                        eventDesc = "角色进入";
                        break;
                }
                try {
                    // BGCheckManager gets its own HashMap copy of the posted params, so changes it
                    // makes do not reach params. Its exceptions are printed and swallowed.
                    HashMap<String, String> paramsCopy = new HashMap<String, String>();
                    for (String key : params.keySet())
                        paramsCopy.put(key, params.get(key));

                    BGCheckManager.getInstance().confiure(eventDesc, eventName, paramsCopy,code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On "200", data.get("data") is parsed into a BGReportConfig and stored in the session before
     * the listener runs, so the listener can read the new config. The listener is called on
     * success and on failure, and it must not be null.
     */
    public static void reportConfig(final BGSDKListener listener) {

        Map<String, String> params = BGParamsHelper.deviceParams();
        BGHttp.post("http://api.reportsvc.example/v2/report/config", params,false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                if (code.equals("200")) {
                    BGReportConfig reportConfig = new BGGsonUtil().fromJson(data.get("data").toString(), BGReportConfig.class);
                    BGSession.setReportConfig(reportConfig);
                }

                listener.onFinish(data, code);
            }
        });
    }

    /**
     * Values for the log_type parameter: reportActionLog sends INFO, and putExtraParams reports
     * its failure as EXCEPTION.
     */
    public static final String LOG_TYPE_ERROR = "ERROR";
    public static final String LOG_TYPE_WARNING = "WARNNING";
    public static final String LOG_TYPE_INFO = "INFO";
    public static final String LOG_TYPE_EXCEPTION = "EXCEPTION";
}
