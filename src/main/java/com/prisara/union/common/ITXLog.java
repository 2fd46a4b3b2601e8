/*
 * Union-module logging helpers that forward debug, error and toast text to BGLog.
 */
package com.prisara.union.common;

import com.bg.sdk.common.BGLog;

public class ITXLog {

    public static void d(String msg) {
        BGLog.d(msg);
    }

    public static void e(String msg) {
        BGLog.e(msg);
    }

    public static void toast(String text) {
        BGLog.toast(text);
    }
}
