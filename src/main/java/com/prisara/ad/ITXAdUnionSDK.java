/*
 * Static entry point for ads: each call fetches the channel from ITXAdChannelManager and forwards
 * to it, so the channel is loaded on first use. Only appInit guards against repeated calls.
 */
package com.prisara.ad;

import android.app.Activity;
import android.app.Application;

import com.prisara.ad.common.ITXAdChannelManager;
import com.prisara.ad.listener.ITXAdListener;
import com.prisara.union.listener.ITXInitListener;

public class ITXAdUnionSDK {

    private static Application initApplication;

    /**
     * Runs the ad channel's appInit once per Application; both the union channel (IS_CHANGE) and the game
     * activity call it.
     */
    public static synchronized void appInit(Application application) {
        // Compares by reference: a repeat call with the same Application returns early, while a
        // different one is initialised again. synchronized stops two concurrent first calls from
        // both running.
        if (initApplication == application) {
            return;
        }
        initApplication = application;
        ITXAdChannelManager.getInstance().Channel().appInit(application);
    }

    public static void mainInit(Activity gameMainActivity, int requestOrientation, ITXInitListener initListener) {
        ITXAdChannelManager.getInstance().Channel().mainInit(gameMainActivity, requestOrientation, initListener);
    }

    public static void doRewardVideo(Activity activity, ITXAdListener listener) {
        ITXAdChannelManager.getInstance().Channel().doRewardVideo(activity, listener);
    }
}
