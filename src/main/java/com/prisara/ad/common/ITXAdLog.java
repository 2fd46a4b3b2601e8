/*
 * Routes ad-module debug and error logs to BGLog.
 */
package com.prisara.ad.common;

import com.bg.sdk.common.BGLog;

public class ITXAdLog {

    public static void d(String msg) {
        BGLog.d(msg);
    }

    public static void e(String msg) {
        BGLog.e(msg);
    }
}
