// Stand-in for the Xiaomi MiMo mediation SDK entry (MiMoNewSdk), which can't be had here: init keeps the app id
// and answers on the main thread, onSuccess for an app id, onFailed(-1) when there is none.
package com.xiaomi.ad.mediation.mimonew;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {

    private static String appId;

    public static void init(Application application, final String id, String appName, MIMOAdSdkConfig config,
                            final IMediationConfigInitListener listener) {
        appId = id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (id == null || id.isEmpty()) {
                    listener.onFailed(-1);
                } else {
                    listener.onSuccess();
                }
            }
        });
    }
}
