/*
 * Logs through android.util.Log under one tag once debug is enabled; before setDebug is first
 * called every message is buffered so it can be printed if debug turns on, and after
 * setDebug(false) messages are dropped. toast shows a message on the main thread through
 * BGSession's handler.
 */
package com.bg.sdk.common;

import android.util.Log;
import android.widget.Toast;

public class BGLog {

    private static final String TAG = "GAME_SDK";
    private static boolean debug = false;

    //调用setDebug之前的log先缓存起来
    private static boolean hasUpdate = false;
    private static StringBuffer log = new StringBuffer();

    public synchronized static void d(String msg) {
        if (!debug) {
            // After setDebug has been called, messages with debug off are discarded rather than
            // buffered.
            if (hasUpdate) return;
            log.append(msg).append("\n");
            return;
        }
        Log.d(TAG, msg);
    }

    public synchronized static void e(String msg) {
        if (!debug) {
            if (hasUpdate) return;
            log.append(msg).append("\n");
            return;
        }
        Log.e(TAG, msg);
    }


    public static void toast(String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    public static void toast(final String message, final int duration) {
        if (BGSession.getApplicationContext() == null) return;

        if (message == null || message.length() == 0) {
            return;
        }

        try {
            // Posting to the main handler lets toast be called from any thread.
            BGSession.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BGSession.getApplicationContext(), message, duration).show();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * 开启debug时，打印此前缓存的log
     */
    public synchronized static void setDebug(boolean debug) {
        // Once debug is on it cannot be turned off; a later call only keeps hasUpdate set.
        // Buffered lines are replayed at debug level, so lines logged with e also come out through
        // Log.d.
        hasUpdate = true;
        if (BGLog.debug) {
            return;
        }
        BGLog.debug = debug;
        if (debug) {
            //打印设置前缓存的log
            String lines[] = log.toString().split("\n");
            for (String txt : lines) {
                Log.d(TAG, txt);
            }
        }
    }
}
