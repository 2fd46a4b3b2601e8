/*
 * Static lookups of screen size, orientation, app label and package name, the phone number and
 * permission state. The first five methods read the Context passed in, while getPhone and
 * checkPermission use BGSession's application context.
 */
package com.bg.sdk.common.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import com.bg.sdk.common.BGSession;

public class BGDeviceHelper {

    public static int deviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int deviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isPortrait(Context context) {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // The label is a CharSequence; String.valueOf turns it into a plain String.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 本机号码，无权限时抛出 SecurityException
     */
    public static String getPhone() {
        TelephonyManager manager = (TelephonyManager) BGSession.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getLine1Number();
    }

    public static boolean checkPermission(String permission) {
        // checkCallingOrSelfPermission also counts a permission held by the app itself, so this
        // reports the app's own grant.
        return BGSession.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
