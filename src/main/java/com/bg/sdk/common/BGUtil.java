/*
 * Two static helpers. One formats an exception and its direct cause into a trace headed by the SDK
 * version, logs it and sends it as a report log of the given type. The other checks whether
 * permissions are granted, using the application context stored in BGSession.
 */
package com.bg.sdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.report.BGReportManager;

public class BGUtil {

    /**
     * 格式化异常信息并上报日志
     */
    public static void formatCrashMsgAndReport(Exception e, String logType) {
        StringBuilder sb = new StringBuilder();
        sb.append("SDK版本:").append(BGParamsHelper.getSDKVersion()).append("\n");
        sb.append(e.toString());
        // Each frame goes on its own "\nat " line; only the direct cause is added, not the cause's
        // own cause.
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append("\nat ").append(element);
        }
        Throwable cause = e.getCause();
        if (cause != null) {
            sb.append("\nCaused by:").append(cause);
            for (StackTraceElement element : cause.getStackTrace()) {
                sb.append("\nat ").append(element);
            }
        }
        BGLog.e(sb.toString());
        BGReportManager.getInstance().reportLog(sb.toString(), logType, null);
    }

    /**
     * 检查权限是否都已授予，permissions 为 null 时检查清单中声明的全部权限
     */
    public static boolean checkPermission(String[] permissions) {
        Context context = BGSession.getApplicationContext();
        try {
            if (permissions == null) {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                // With no array given, every permission the manifest requests is checked; an app
                // that requests none gets true.
                permissions = info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException e) {
            BGLog.e(e.toString());
            return false;
        }
        boolean allGranted = true;
        // The loop does not stop at the first denial, so every missing permission is logged before
        // false is returned.
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                BGLog.e("未授予权限：" + permission);
                allGranted = false;
            }
        }
        return allGranted;
    }
}
