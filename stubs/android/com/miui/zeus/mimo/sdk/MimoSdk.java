// Stand-in for the Xiaomi MiMo ad SDK core (com.miui.zeus.mimo.sdk.MimoSdk), which can't be had here: it keeps
// the application and the debug/staging switches it is given; the ad work is done by the mediation stand-in.
package com.miui.zeus.mimo.sdk;

import android.app.Application;

public class MimoSdk {

    private static Application application;
    private static boolean debugOn;
    private static boolean stagingOn;

    public static void init(Application app) {
        application = app;
    }

    public static void setDebugOn(boolean on) {
        debugOn = on;
    }

    public static void setStagingOn(boolean on) {
        stagingOn = on;
    }
}
