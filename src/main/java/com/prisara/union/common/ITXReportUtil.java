/*
 * Sends a channel log event to BGReportAction, always tagged with the fixed SDK_TYPE value.
 */
package com.prisara.union.common;

import com.bg.sdk.report.BGReportAction;

/**
 * 联运渠道日志上报（init、reg、pay）
 */
public class ITXReportUtil {

    private static final String SDK_TYPE = "xiaomi";

    public static void reportLog(String event) {
        BGReportAction.reportChLog(SDK_TYPE, event);
    }
}
