/*
 * Static helpers that decide, per report event, whether a channel report should go out. They find
 * the config row for the event key in BGSession's report config, ask the server through
 * BGReportAction.reportChLogSwitch and hand the verdict to the single registered
 * ITXChReportListener. If no listener is set, verdicts are dropped. A login-entity converter is
 * also provided.
 */
package com.prisara.union.common;

import android.text.TextUtils;

import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGUtil;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.login.BGLoginInfo;
import com.bg.sdk.pay.BGOrderInfo;
import com.bg.sdk.report.BGReportAction;
import com.bg.sdk.report.BGReportConfig;
import com.prisara.union.entity.ITXLoginEntity;
import com.prisara.union.listener.ITXChReportListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ITXUtils {

    /**
     * A single static slot; a later set replaces the earlier listener, and while it is null
     * requestSuccess does nothing.
     */
    private static ITXChReportListener chReportListener;

    /**
     * 使用独代的联运渠道需要设置的上报回调。通用。
     */
    public static void setChReportListener(ITXChReportListener listener) {
        chReportListener = listener;
    }

    /**
     * 实体转换器
     */
    public static ITXLoginEntity entityExchange(BGLoginInfo loginInfo){
        // Copies all eight login fields, including type.
        ITXLoginEntity loginEntity = new ITXLoginEntity();
        loginEntity.setAdPositionId(loginInfo.getAdPositionId());
        loginEntity.setAge(loginInfo.getAge());
        loginEntity.setAuthorizeCode(loginInfo.getAuthorizeCode());
        loginEntity.setExt(loginInfo.getExt());
        loginEntity.setFirstLogin(loginInfo.isFirstLogin());
        loginEntity.setPackageId(loginInfo.getPackageId());
        loginEntity.setType(loginInfo.getType());
        loginEntity.setUserId(loginInfo.getUserId());

        return loginEntity;
    }

    /**
     * 请求重力点上报开关。通用
     */
    public static void requestChReportSwitch(final String useIndex, final Object data) {
        final BGReportConfig.ReportConfig config = getReportConfig(useIndex);
        // No matching config row means no server check: the event is reported at once with
        // is_report true, and useIndex doubles as the callback index.
        if (config == null) {
            requestSuccess(useIndex, useIndex, data, true);
            return;
        }

        String orderMoney = "";
        if ("role_level".equals(useIndex)) {
            // For role_level the data's toString is sent as the money argument.
            orderMoney = data.toString();
        }
        if ("pay".equals(useIndex)) {
            orderMoney = String.valueOf(((BGOrderInfo) data).getMoney());

            //将比例数据保存至SP中，ITXDefaultChannel中的支付上报回调后使用
            if (!TextUtils.isEmpty(config.getRatio())) {
                BGSPHelper.saveCustom("money_ratio", config.getRatio());
            }
        }

        BGReportAction.reportChLogSwitch(config.getUse_index(), config.getCallback_index(), orderMoney, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> map, String statusCode) {
                try {
                    if (map.get("data") != null) {
                        // The raw response is stored as ch_data before the decision is made.
                        BGSPHelper.saveCustom("ch_data", ((JSONObject) map.get("data")).toString());
                    }
                    // is_report is true only for status "200" with data.is_report equal to "1"; if
                    // parsing throws, the catch below reports with true.
                    boolean is_report = "200".equals(statusCode) ? "1".equals(((JSONObject) map.get("data")).getString("is_report")) : false;
                    requestSuccess(config.getUse_index(), config.getCallback_index(), data, is_report);
                } catch (Exception e) {
                    e.printStackTrace();
                    BGUtil.formatCrashMsgAndReport(e, "EXCEPTION");
                    requestSuccess(config.getUse_index(), config.getCallback_index(), data, true);
                }
            }
        });
    }

    private static void requestSuccess(String useIndex, String callbackIndex, Object data, boolean is_report) {
        if (chReportListener != null) {
            Map<String, Object> tempMap = new HashMap<>();
            tempMap.put("use_index", useIndex);
            tempMap.put("callback_index", callbackIndex);
            tempMap.put("data", data);

            // The listener is keyed by use_index; the map carries both indexes and the original
            // data.
            chReportListener.onReportResult(useIndex, is_report, tempMap);
        }
    }

    private static BGReportConfig.ReportConfig getReportConfig(String useIndex) {
        BGReportConfig.ReportConfig result = null;
        // Linear scan that returns the first row whose use_index matches; later duplicates are
        // ignored.
        Iterator<BGReportConfig.ReportConfig> iterator = BGSession.getReportConfig().getRows().iterator();
        while (iterator.hasNext()) {
            BGReportConfig.ReportConfig rc = iterator.next();
            if (useIndex.equals(rc.getUse_index())) {
                result = rc;
                break;
            }
        }

        return result;
    }

}
