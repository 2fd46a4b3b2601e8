/*
 * Current Unix time in whole seconds, truncated from milliseconds.
 */
package com.bg.sdk.common.helper;

public class BGTimeHelper {

    public static long getTimestampForSecond() {
        return System.currentTimeMillis() / 1000;
    }
}
