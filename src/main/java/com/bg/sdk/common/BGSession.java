/*
 * Static store shared across the SDK: application context, main activity, a main-looper Handler,
 * init and login models, user info, report config, OAID data and several flags. Fields are plain
 * statics set and read by other classes, with no call order enforced here; each getter returns
 * null or false until its setter runs. The OAID version alone is also written through BGSPHelper,
 * and reloaded from there when empty.
 */
package com.bg.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.init.BGInitModel;
import com.bg.sdk.login.BGLoginInfo;
import com.bg.sdk.report.BGReportConfig;

import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's shared state.
 */
public class BGSession {
    private static final String KEY_OAID_VERSION = "oaid_version";

    private static Context applicationContext;
    private static Activity mainActivity;
    private static Handler mainHandler;
    private static BGInitModel initModel;
    private static BGLoginInfo loginInfo;
    private static JSONObject userInfo;
    private static BGReportConfig reportConfig;
    private static Map<String, Object> oaidInfo;
    private static String oaidVersion;
    // 两个线程在等待权限处理结束
    private static volatile boolean isDealPermission = false;
    private static boolean switching = false;
    private static boolean isInsideGame = false;
    private static String insideGameadPositionId;
    private static String insidePackageId;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        // Keeps the application-level context rather than the one passed in, so passing an
        // Activity does not hold that Activity; null clears the field.
        applicationContext = context == null ? null : context.getApplicationContext();
    }

    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public static synchronized Handler getMainHandler() {
        // Built on first use, and rebuilt if the stored handler is not on the main looper;
        // synchronized so two threads cannot each create one.
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static BGInitModel getInitModel() {
        return initModel;
    }

    public static void setInitModel(BGInitModel model) {
        initModel = model;
    }

    public static BGLoginInfo getLoginInfo() {
        return loginInfo;
    }

    public static void setLoginInfo(BGLoginInfo info) {
        loginInfo = info;
    }

    public static JSONObject getUserInfo() {
        return userInfo;
    }

    public static void setUserInfo(JSONObject info) {
        userInfo = info;
    }

    public static BGReportConfig getReportConfig() {
        return reportConfig;
    }

    public static void setReportConfig(BGReportConfig config) {
        reportConfig = config;
    }

    public static Map<String, Object> getOaidInfo() {
        return oaidInfo;
    }

    public static void setOaidInfo(Map<String, Object> info) {
        oaidInfo = info;
    }

    public static String getOaidVersion() {
        // Reloads from storage while the value is null or empty and a context exists, so a stored
        // empty string is reread on every call.
        if ((oaidVersion == null || oaidVersion.length() == 0) && applicationContext != null) {
            oaidVersion = BGSPHelper.loadCustom(KEY_OAID_VERSION);
        }
        return oaidVersion;
    }

    public static void setOaidVersion(String version) {
        oaidVersion = version;
        if (applicationContext != null) {
            // Null is saved as an empty string, which getOaidVersion treats as unset.
            BGSPHelper.saveCustom(KEY_OAID_VERSION, version == null ? "" : version);
        }
    }

    /**
     * Volatile, so a thread polling this flag sees a write made on another thread without locking.
     */
    public static boolean isIsDealPermission() {
        return isDealPermission;
    }

    public static void setIsDealPermission(boolean dealPermission) {
        isDealPermission = dealPermission;
    }

    public static boolean isSwitching() {
        return switching;
    }

    public static void setSwitching(boolean isSwitching) {
        switching = isSwitching;
    }

    public static boolean isIsInsideGame() {
        return isInsideGame;
    }

    public static void setIsInsideGame(boolean insideGame) {
        isInsideGame = insideGame;
    }

    public static String getInsideGameadPositionId() {
        return insideGameadPositionId;
    }

    public static void setInsideGameadPositionId(String adPositionId) {
        insideGameadPositionId = adPositionId;
    }

    public static String getInsidePackageId() {
        return insidePackageId;
    }

    public static void setInsidePackageId(String packageId) {
        insidePackageId = packageId;
    }
}
