/*
 * A Builder collects an Activity, the permissions and a listener. creator() produces a Requester
 * whose request() goes to the singleton. The singleton answers already-granted permissions at once
 * and asks the system for the rest under REQUEST_CODE, keeping the listener and the asked list as
 * pending state. The Activity must pass its result to onRequestPermissionsResult, which answers
 * each pending permission and clears the state. Only one request is tracked at a time.
 */
package com.bg.sdk.common.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permission requests. The Activity's permission result is handed in through
 * onRequestPermissionsResult; each asked permission is answered once.
 */
public class BGPermissionsHelper {
    /**
     * Results carrying any other request code go only to the extra listener.
     */
    public static final int REQUEST_CODE = 1180;

    private static BGPermissionsHelper instance;

    /**
     * Receives every permission result, whatever its request code, as raw arrays.
     */
    private BGSDKListener extraListener;
    /**
     * Holds the listener of the single outstanding request. A new request() before the result
     * arrives replaces it and its list.
     */
    private BGPermissionListener pendingListener;
    private final List<String> pendingPermissions = new ArrayList<>();

    public static synchronized BGPermissionsHelper getInstance() {
        if (instance == null) {
            instance = new BGPermissionsHelper();
        }
        return instance;
    }

    public void setExtraListener(BGSDKListener listener) {
        extraListener = listener;
    }

    /**
     * Activity 的权限结果
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (extraListener != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("permission", permissions);
            map.put("grantResults", grantResults);
            // The request code is passed as a string, with the "permission" and "grantResults"
            // arrays in the map.
            extraListener.onFinish(map, String.valueOf(requestCode));
        }
        if (requestCode != REQUEST_CODE || pendingListener == null) {
            return;
        }
        // Pending state is copied and cleared before any callback, so a listener that starts a new
        // request is not wiped afterwards.
        BGPermissionListener listener = pendingListener;
        List<String> asked = new ArrayList<>(pendingPermissions);
        pendingListener = null;
        pendingPermissions.clear();
        for (int i = 0; i < permissions.length; i++) {
            // remove() both checks that the permission was asked and stops a duplicate entry in
            // the result from answering twice.
            if (asked.remove(permissions[i])) {
                // A permission with no matching grant result counts as denied.
                listener.onResult(i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED, permissions[i]);
            }
        }
        // 请求被打断时结果为空，未答复的按拒绝处理
        for (String permission : asked) {
            listener.onResult(false, permission);
        }
    }

    private void request(Activity activity, List<String> permissions, BGPermissionListener listener) {
        // An empty list is answered by one onResult(true, "").
        if (permissions.isEmpty()) {
            listener.onResult(true, "");
            return;
        }
        List<String> toAsk = new ArrayList<>();
        for (String permission : permissions) {
            // Below Android M, permissions are granted at install time, so every permission is
            // answered as allowed without a system request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                listener.onResult(true, permission);
            } else if (!toAsk.contains(permission)) {
                toAsk.add(permission);
            }
        }
        // When everything is already granted, no system dialog is shown and no state is kept.
        if (toAsk.isEmpty()) {
            return;
        }
        pendingListener = listener;
        pendingPermissions.clear();
        pendingPermissions.addAll(toAsk);
        BGLog.d("申请权限：" + toAsk);
        // The answer arrives in the Activity's onRequestPermissionsResult, which must forward it
        // here.
        activity.requestPermissions(toAsk.toArray(new String[0]), REQUEST_CODE);
    }

    public interface BGPermissionListener {
        void onResult(boolean isAllowed, String permission);
    }

    /**
     * Call with, need and onSubscribe, then creator().request(). The listener must be set, because
     * request calls it directly.
     */
    public static class Builder {
        private Activity activity;
        private final List<String> permissions = new ArrayList<>();
        private BGPermissionListener listener;

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder need(List<String> permissions) {
            this.permissions.addAll(permissions);
            return this;
        }

        public Builder need(String permission) {
            this.permissions.add(permission);
            return this;
        }

        public Builder onSubscribe(BGPermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Requester creator() {
            return new Requester(activity, permissions, listener);
        }
    }

    public static class Requester {
        private final Activity activity;
        private final List<String> permissions;
        private final BGPermissionListener listener;

        Requester(Activity activity, List<String> permissions, BGPermissionListener listener) {
            this.activity = activity;
            // The Builder's list is kept by reference, so need() calls made after creator() still
            // change what is requested.
            this.permissions = permissions;
            this.listener = listener;
        }

        public void request() {
            getInstance().request(activity, permissions, listener);
        }
    }
}
