package com.bg.adsdk.init;

import android.Manifest;
import android.app.Activity;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.helper.BGPermissionsHelper;
import com.bg.sdk.init.BGInitListener;

/**
 * Platform side of the ad init: asks for the storage permission the ad SDK caches its material in, then tells
 * the extra listener and the init listener whether it was granted (Boolean).
 */
public class BGAdInitManager {

    private static BGAdInitManager instance;
    /**
     * Notified before the listener passed to init. May be null.
     */
    private BGInitListener extraListener;

    private BGAdInitManager() {

    }

    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized BGAdInitManager getInstance() {
        if (instance == null) {
            instance = new BGAdInitManager();
        }
        return instance;
    }

    public void setExtraListener(BGInitListener listener) {
        extraListener = listener;
    }

    /**
     * Both listeners get the same Boolean. Init also finishes when the permission is denied, so
     * callers must check the value.
     */
    public void init(Activity activity, final BGInitListener listener) {
        BGLog.d("广告初始化，申请存储权限");
        new BGPermissionsHelper.Builder()
                .with(activity)
                .need(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onSubscribe(new BGPermissionsHelper.BGPermissionListener() {
                    @Override
                    public void onResult(boolean isAllowed, String permission) {
                        BGLog.d("广告初始化完成，存储权限：" + isAllowed);
                        // Read when the result arrives, so a listener set after init but before
                        // the user answers still gets it.
                        if (extraListener != null) {
                            extraListener.initFinish(isAllowed);
                        }
                        if (listener != null) {
                            listener.initFinish(isAllowed);
                        }
                    }
                })
                .creator()
                .request();
    }
}
