/*
 * Sends one ad event to the action-log endpoint. reportActionLog starts from the device parameters
 * and adds the logged-in user's id and authorization code when both are present. It then adds the
 * event, ad type, placement and optional error text, and posts them without waiting. The callback
 * only logs whether the server answered with code 200.
 */
package com.prisara.ad.channel.util;

import android.text.TextUtils;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.http.BGHttp;

import java.util.Map;

public class AdReportAction {
    /**
     * Values sent as the event parameter: click, failure and success.
     */
    public static final String FLAG_EVENT_CLICK = "ad_click";
    public static final String FLAG_EVENT_FAIL = "ad_fail";
    public static final String FLAG_EVENT_SUC = "ad_suc";

    /**
     * Values sent as ad_place; BGMiJsInterface passes banner, reward or inter by config section,
     * and unknown for direct template calls.
     */
    public static final String FLAG_EVENT_CFG_UNKNOWN = "unknown";
    public static final String FLAG_EVENT_CFG_BANNER = "bannerCfg";
    public static final String FLAG_EVENT_CFG_REWARD = "rewardCfg";
    public static final String FLAG_EVENT_CFG_INTER = "interCfg";

    public static void reportActionLog(String type, String adType, String place, String errorMsg) {
        Map<String, String> paramsMap = BGParamsHelper.deviceParams();

        if (BGSession.getLoginInfo() != null) {
            // Both values must be non-empty; if either is missing, the request carries no user
            // fields.
            if (!TextUtils.isEmpty(BGSession.getLoginInfo().getUserId()) && !TextUtils.isEmpty(BGSession.getLoginInfo().getAuthorizeCode())) {
                paramsMap.put("tx_id", BGSession.getLoginInfo().getUserId());
                paramsMap.put("token", BGSession.getLoginInfo().getAuthorizeCode());
            }
        }

        paramsMap.put("event", type);
        paramsMap.put("ad_type", adType);
        // unknown、bannerCfg、rewardCfg、interCfg
        paramsMap.put("ad_place", place);
        // A null errorMsg leaves content out of the request instead of sending an empty value.
        if (errorMsg != null) {
            paramsMap.put("content", errorMsg);
        }
        String actionLogUrl = "http://sdk.adservice.example/v2/report/actionLog";
        BGHttp.post(actionLogUrl, paramsMap, false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                if (code.equals("200")) {
                    BGLog.d("上报行为日志成功");
                } else {
                    BGLog.d("上报行为日志失败");
                }
            }
        });
    }
}
