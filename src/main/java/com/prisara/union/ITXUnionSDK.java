/*
 * Static facade over the current union channel. Every method looks up the channel from
 * ITXChannelManager, which builds it on first use, and forwards the call unchanged. appInit and
 * mainInit also fill ITXSession first, so the activities and the logout listener are already
 * stored when the channel's own init runs. Lifecycle, intent, activity-result and permission
 * callbacks from the host activity pass straight through to the channel.
 */
package com.prisara.union;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.bg.sdk.common.BGCHParams;
import com.prisara.union.common.ITXChannelManager;
import com.prisara.union.common.ITXSession;
import com.prisara.union.entity.ITXDataEntity;
import com.prisara.union.entity.ITXOrderEntity;
import com.prisara.union.listener.ITXExitGameListener;
import com.prisara.union.listener.ITXInitListener;
import com.prisara.union.listener.ITXLoginListener;
import com.prisara.union.listener.ITXLoginOutListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 联运SDK入口，所有调用交给当前渠道
 */
public class ITXUnionSDK {

    public static void appInit(Application application) {
        //记录当前显示的Activity
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ITXSession.setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // The channel is created here at the latest, since Channel() builds it on first call; that
        // choice holds for the rest of the process unless setChannel replaces it.
        ITXChannelManager.getInstance().Channel().appInit(application);
    }

    public static void onCreate(Bundle savedInstanceState) {
        ITXChannelManager.getInstance().Channel().onCreate(savedInstanceState);
    }

    public static void mainInit(Activity activity, int orientation, ITXInitListener initListener, ITXLoginOutListener loginOutListener) {
        // Session fields are set before the channel's mainInit so that channel code reading
        // ITXSession during init sees this activity and listener. currentActivity is seeded here
        // too, so it holds this activity even before the next resume callback.
        ITXSession.setMainActivity(activity);
        ITXSession.setCurrentActivity(activity);
        ITXSession.setLoginOutListener(loginOutListener);
        ITXChannelManager.getInstance().Channel().mainInit(activity, orientation, initListener);
    }

    public static void login(ITXLoginListener loginListener) {
        ITXChannelManager.getInstance().Channel().login(loginListener);
    }

    public static void loginOut() {
        ITXChannelManager.getInstance().Channel().loginOut();
    }

    public static void pay(ITXOrderEntity orderEntity) {
        ITXChannelManager.getInstance().Channel().pay(orderEntity);
    }

    public static void reportData(ITXDataEntity dataEntity) {
        ITXChannelManager.getInstance().Channel().reportData(dataEntity);
    }

    public static void exit(ITXExitGameListener exitGameListener) {
        ITXChannelManager.getInstance().Channel().exit(exitGameListener);
    }

    /**
     * 提供给H5页面的渠道参数
     */
    public static Map<String, Object> getITXParams() {
        // Builds a fresh map on each call, so callers may change it freely. Values are read at
        // call time, so a channel swapped by setChannel shows up on the next call.
        Map<String, Object> params = new HashMap<>();
        params.put("package_id", BGCHParams.getParams("TX_PACKAGE_ID"));
        params.put("ad_position_id", BGCHParams.getParams("TX_AD_POSITION_ID"));
        params.put("channel", ITXChannelManager.getInstance().Channel().channelInfo);
        return params;
    }

    public static void onStart() {
        ITXChannelManager.getInstance().Channel().onStart();
    }

    public static void onRestart() {
        ITXChannelManager.getInstance().Channel().onRestart();
    }

    public static void onResume() {
        ITXChannelManager.getInstance().Channel().onResume();
    }

    public static void onPause() {
        ITXChannelManager.getInstance().Channel().onPause();
    }

    public static void onStop() {
        ITXChannelManager.getInstance().Channel().onStop();
    }

    public static void onDestroy() {
        ITXChannelManager.getInstance().Channel().onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        ITXChannelManager.getInstance().Channel().onNewIntent(intent);
    }

    /**
     * The activity is passed in by the caller instead of being taken from ITXSession, so the
     * channel gets the one that received the result.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ITXChannelManager.getInstance().Channel().onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ITXChannelManager.getInstance().Channel().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
