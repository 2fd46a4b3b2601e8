/*
 * deviceParams builds a fresh map each call from channel params, build and package info, OAID,
 * SystemHelper readings and finally the extend params. addExtendParams lets other helpers, such as
 * BGLocationHelper, add keys that every later call includes. Reads and writes of the shared extend
 * map synchronize on that map.
 */
package com.bg.sdk.common.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The common params of every request.
 */
public class BGParamsHelper {
    private static final String SDK_VERSION = "5.5.7";

    /**
     * Insertion order is kept. The map is shared across threads, so every access locks on it.
     */
    private static final Map<String, String> extendParams = new LinkedHashMap<>();

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static void addExtendParams(String key, String value) {
        synchronized (extendParams) {
            // A null value is stored as "", and a repeated key replaces the earlier value.
            extendParams.put(key, value == null ? "" : value);
        }
    }

    public static Map<String, String> deviceParams() {
        Map<String, String> params = new HashMap<>();
        Context context = BGSession.getApplicationContext();
        SystemHelper system = SystemHelper.getInstance();

        params.put("package_id", BGCHParams.getParams("TX_PACKAGE_ID"));
        params.put("ad_position_id", BGCHParams.getParams("TX_AD_POSITION_ID"));
        params.put("sdk_version", SDK_VERSION);
        params.put("os", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        // Unix time in whole seconds.
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("package_name", context.getPackageName());
        params.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        try {
            // If the package lookup fails, both version keys are left out of the map.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("app_version", info.versionName);
            params.put("app_version_code", String.valueOf(info.versionCode));
        } catch (Exception e) {
            BGLog.e("获取版本信息失败:" + e);
        }

        Map<String, Object> oaidInfo = BGSession.getOaidInfo();
        if (oaidInfo != null) {
            // The oaid key is added only when BGSession has OAID info, and a missing oaid inside
            // it becomes "".
            params.put("oaid", oaidInfo.get("oaid") == null ? "" : oaidInfo.get("oaid").toString());
        }

        params.put("cpu_abi", system.getCpuABI());
        params.put("support_abi", system.getSupportABI());
        params.put("zone_offset", system.getZoneOffset());
        params.put("is_emulator", system.isEmulator() ? "1" : "0");
        params.put("carrier", system.getCarrier(context));
        params.put("wifi_name", system.getWifiName(context));
        // One try covers all three reads, so if getRAM throws, storage and first_install_time are
        // skipped too.
        try {
            params.put("ram", system.getRAM(context));
            params.put("storage", system.queryWithStorageManager(context));
            params.put("first_install_time", system.getFirstInstallTime(context));
        } catch (Exception e) {
            BGLog.e("获取设备信息失败:" + e);
        }

        synchronized (extendParams) {
            // Extend params go in last, so a key of the same name overrides the device value; an
            // extend "os" would replace "android".
            params.putAll(extendParams);
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Any null left, such as an absent android_id, becomes "", so every value in the
            // returned map is non-null.
            if (entry.getValue() == null) {
                entry.setValue("");
            }
        }
        return params;
    }
}
