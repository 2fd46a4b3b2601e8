/*
 * Debug-only logging helper that forwards to BGLog.
 */
package com.sysavan.common.util;

import com.bg.sdk.common.BGLog;

public class BLog {

    public static void d(String msg) {
        BGLog.d(msg);
    }
}
