/*
 * Static holders shared across the union SDK: the main and foreground activities, the logout
 * listener and the login entity. Each field stays null until its setter runs. There is no locking,
 * so a reader sees whatever value was last written, or null.
 */
package com.prisara.union.common;

import android.app.Activity;

import com.prisara.union.entity.ITXLoginEntity;
import com.prisara.union.listener.ITXLoginOutListener;

public class ITXSession {

    private static Activity mainActivity;
    /**
     * Overwritten on each activity resume by the callback that ITXUnionSDK.appInit registers, so
     * it can differ from mainActivity.
     */
    private static Activity currentActivity;
    private static ITXLoginOutListener loginOutListener;
    private static ITXLoginEntity loginEntity;

    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static ITXLoginOutListener getLoginOutListener() {
        return loginOutListener;
    }

    public static void setLoginOutListener(ITXLoginOutListener listener) {
        loginOutListener = listener;
    }

    public static ITXLoginEntity getLoginEntity() {
        return loginEntity;
    }

    public static void setLoginEntity(ITXLoginEntity entity) {
        loginEntity = entity;
    }
}
