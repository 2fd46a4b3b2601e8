/*
 * Serves as the base ad channel. appInit stores the Application in BGSession, and mainInit hands
 * start-up to BGAdInitManager, passing its result object back through the init listener. Each
 * public ad call logs the ad type with channelInfo and then calls the matching doCh* hook. Here
 * every hook ends in noAd, so the caller's listener gets event 100004 at once, on the calling
 * thread.
 */
package com.prisara.ad.common;

import android.app.Activity;
import android.app.Application;

import com.bg.adsdk.init.BGAdInitManager;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.init.BGInitListener;
import com.prisara.ad.listener.ITXAdListener;
import com.prisara.union.listener.ITXInitListener;

/**
 * Ad channel without an ad network: init runs the platform ad init, and every ad request reports a load
 * failure (100004). Channels with an ad SDK override the doCh* hooks.
 */
public class ITXAdDefaultChannel {

    /**
     * Tag added to every log line of this channel; a subclass can assign its own name.
     */
    public String channelInfo = "default --- ADSDK";

    public void appInit(Application application) {
        // Only fills an empty slot, so a context already stored in BGSession is kept.
        if (BGSession.getApplicationContext() == null) {
            BGSession.setApplicationContext(application);
        }
        ITXAdLog.d("广告渠道：" + channelInfo);
    }

    public void mainInit(Activity gameMainActivity, int requestOrientation, final ITXInitListener initListener) {
        BGAdInitManager.getInstance().init(gameMainActivity, new BGInitListener() {
            @Override
            public void initFinish(Object object) {
                // A null listener is allowed; the init result is then dropped.
                if (initListener != null) {
                    initListener.onInitFinish(object);
                }
            }
        });
    }

    public void doSplash(Activity activity, ITXAdListener listener) {
        ITXAdLog.d("开屏广告：" + channelInfo);
        // Logging comes before the hook, so the line appears whether the hook is this default or
        // an override.
        doChSplash(activity, listener);
    }

    public void doBanner(Activity activity, ITXAdListener listener) {
        ITXAdLog.d("banner广告：" + channelInfo);
        doChBanner(activity, listener);
    }

    public void doInter(Activity activity, ITXAdListener listener) {
        ITXAdLog.d("插屏广告：" + channelInfo);
        doChInter(activity, listener);
    }

    public void doRewardVideo(Activity activity, ITXAdListener listener) {
        ITXAdLog.d("激励视频广告：" + channelInfo);
        doChReward(activity, listener);
    }

    public void doChSplash(Activity activity, ITXAdListener listener) {
        noAd(listener, "splash");
    }

    public void doChBanner(Activity activity, ITXAdListener listener) {
        noAd(listener, "banner");
    }

    public void doChInter(Activity activity, ITXAdListener listener) {
        noAd(listener, "inter");
    }

    public void doChReward(Activity activity, ITXAdListener listener) {
        noAd(listener, "reward");
    }

    public void removeBannerAd() {
        ITXAdLog.d("当前广告渠道没有banner：" + channelInfo);
    }

    public void onDestroy() {
        ITXAdLog.d("广告渠道销毁：" + channelInfo);
    }

    private void noAd(ITXAdListener listener, String adType) {
        ITXAdLog.e(adType + "广告不可用，当前广告渠道：" + channelInfo);
        // With a null listener the failure is only logged; otherwise the listener gets type 100004
        // and a message naming the ad type, such as "reward" for doChReward.
        if (listener != null) {
            listener.onAdEvent(100004, "当前广告渠道不支持" + adType + "广告");
        }
    }
}
