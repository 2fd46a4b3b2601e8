// Stand-in for the Xiaomi OneTrack SDK class com.xiaomi.onetrack.util.Logger (the SDK can't be had):
// writes to logcat.
package com.xiaomi.onetrack.util;

import android.util.Log;

public class Logger {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
