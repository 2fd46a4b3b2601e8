/*
 * Looks up resource ids by name and type in the application's own package through getIdentifier,
 * using BGSession's application context.
 */
package com.bg.sdk.common.helper;

import android.content.Context;

import com.bg.sdk.common.BGSession;

/**
 * Resource ids looked up by name in the app's package.
 */
public class BGUIHelper {

    public static int layoutID(String name) {
        return getId(name, "layout");
    }

    public static int ID(String name) {
        return getId(name, "id");
    }

    public static int drawableID(String name) {
        return getId(name, "drawable");
    }

    public static int styleID(String name) {
        return getId(name, "style");
    }

    public static int animID(String name) {
        return getId(name, "anim");
    }

    private static int getId(String name, String type) {
        Context context = BGSession.getApplicationContext();
        // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
        // rather than an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
