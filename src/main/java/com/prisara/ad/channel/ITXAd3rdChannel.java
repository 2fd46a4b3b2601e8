/*
 * Connects the game's ad layer to the Mimo mediation SDK and turns each SDK callback into an
 * integer event on an ITXAdListener. appInit starts the SDK and reads ad position ids from
 * BGCHParams. The SDK's success callback sets isInit and pre-creates the interstitial and reward
 * loaders, which the show methods otherwise create on first use. Splash, banner and template ads
 * each build a RelativeLayout holder on the window's decor view, load an ad into it, and show it
 * as soon as it loads. Interstitial and reward ads are loaded and shown straight away over the
 * given activity.
 */
package com.prisara.ad.channel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.bg.adsdk.init.BGAdInitManager;
import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.init.BGInitListener;
import com.prisara.ad.channel.util.AdReportAction;
import com.prisara.ad.channel.util.BGCfgManager;
import com.prisara.ad.channel.util.BGMiJsInterface;
import com.prisara.ad.common.ITXAdDefaultChannel;
import com.prisara.ad.common.ITXAdLog;
import com.prisara.ad.listener.ITXAdListener;
import com.prisara.union.listener.ITXInitListener;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the banner and template holders and the loaders between calls, so repeat calls reuse or
 * replace views instead of stacking new ones. Event codes as sent below: shown 100001, closed,
 * dismissed or skipped 100002, clicked 100003, error with message 100004, video complete 100006,
 * reward earned 100007.
 */
public class ITXAd3rdChannel extends ITXAdDefaultChannel {



    /**
     * Holder for top-aligned banners. Any doBanner gravity other than ALIGN_PARENT_BOTTOM is
     * stored here, so it is reused by the next non-bottom call.
     */
    private RelativeLayout mBannerTopView;
    /**
     * Holder for bottom banners, detached, emptied and re-attached on each bottom doBanner call.
     */
    private RelativeLayout mBannerBottomView;
    /**
     * Holds only the first ad from the most recent banner load, so removeBannerAd and onDestroy
     * can destroy only that one.
     */
    private MMBannerAd mBannerAd;
    private MMAdRewardVideo mmAdRewardVideo;
    /**
     * Loader for the INTERSTITIAL_IMG_POS_ID position, used only by doChInterFull and created on
     * its first call.
     */
    private MMAdFullScreenInterstitial mHalfVideoImgInterstitialAd;
    /**
     * Loader for the INTERSTITIAL_POS_ID position. It is created by initAd after SDK init or
     * lazily by doChInter, and the null checks make sure only one instance exists.
     */
    private MMAdFullScreenInterstitial mHalfVideoInterstitialAd;


    /**
     * Only sets the inherited channelInfo label. SDK setup happens later in appInit.
     */
    public ITXAd3rdChannel() {
        channelInfo = "XiaoMi --- ADSDK --- 1.8.3";
    }

    /**
     * Bottom template holders keyed by template code, so a repeat doTemplate call for the same
     * code can remove the old holder first.
     */
    HashMap<Integer,RelativeLayout> templateViewList = new HashMap<>();
    /**
     * Same as templateViewList but for doTemplateTop. The two maps are kept apart so a top and a
     * bottom template with the same code can be on screen together.
     */
    HashMap<Integer,RelativeLayout> templateTopViewList = new HashMap<>();

    /**
     * Must run before any ad call: it starts both SDK entry points and fills templateIdList. The
     * ad loaders are not created here but in the asynchronous success callback.
     */
    @Override
    public void appInit(Application application) {
        super.appInit(application);
        MimoSdk.init(application);

        // Only the exact string "1" turns debug or staging on. A missing parameter gives null, and
        // "1".equals(null) is false, so it is treated as off.
        String isDebug = BGCHParams.getParams("IS_DEBUG");
        String isTest = BGCHParams.getParams("IS_TEST");
        MimoSdk.setDebugOn("1".equals(isDebug));
        MimoSdk.setStagingOn("1".equals(isTest));

        String XIAO_Mi_ID = BGCHParams.getParams("XIAO_Mi_APPID");
        String appName = BGDeviceHelper.getAppName(application);

        ITXAdLog.d("XIAO_Mi_ID:"+XIAO_Mi_ID + " appName:"+appName);
        // Init is asynchronous. Until onSuccess fires, isInit stays false and doChSplash keeps
        // deferring.
        MiMoNewSdk.init(
                application,
                XIAO_Mi_ID, // app id
                appName,// app name
                new MIMOAdSdkConfig.Builder()
                        .setDebug("1".equals(isDebug))
                        .setStaging("1".equals(isTest))
                        .build(),
                new IMediationConfigInitListener() {
                    @Override
                    public void onSuccess() {
                        ITXAdLog.d( "小米广告初始化成功");
                        // isInit is set before initAd so doChSplash can proceed as soon as the SDK
                        // reports ready.
                        isInit = true;
                        initAd(application);
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        // A failed init only logs, so isInit stays false and every splash request
                        // ends in the retry limit path with 100002.
                        ITXAdLog.e( "小米广告初始化失败 errorCode: " + errorCode);
                    }
                });
        // Reads TEMPLATE_POS_ID_1 through TEMPLATE_POS_ID_10 and keys each by its number as a
        // string. For example, a 20-character TEMPLATE_POS_ID_3 is stored under "3", while a
        // missing value or one of 10 characters or fewer is skipped, so doTemplate for code 3
        // would then return without loading.
        for(int i = 1;i<=10;i++){
            String tempId = BGCHParams.getParams("TEMPLATE_POS_ID_" + i);
            if(tempId!=null && tempId.length()>10){
                templateIdList.put("" + (i) , tempId);
            }
        }

    }

    /**
     * Pre-creates the interstitial and reward loaders once, with the application context. The null
     * checks let doChInter and doChReward create them instead when they run first. Only the
     * interstitial loader gets onCreate here.
     */
    private void initAd(Application application){
        if (mHalfVideoInterstitialAd == null) {
            // 创建插屏广告实例
            mHalfVideoInterstitialAd = new MMAdFullScreenInterstitial(application, BGCHParams.getParams("INTERSTITIAL_POS_ID"));
            mHalfVideoInterstitialAd.onCreate();
        }
        if (mmAdRewardVideo == null) {
            mmAdRewardVideo = new MMAdRewardVideo(application, BGCHParams.getParams("REWARD_POS_ID"));
        }
    }


    /**
     * Registers an extra BGInitListener before handing off to super.mainInit, so the listener is
     * already in place when the base init runs.
     */
    @Override
    public void mainInit(final Activity gameMainActivity, int requestOrientation, final ITXInitListener initListener) {
        BGAdInitManager.getInstance().setExtraListener(new BGInitListener() {
            @Override
            public void initFinish(Object object) {
                // The init result must be a Boolean. Any other type throws ClassCastException, and
                // null throws NullPointerException on unboxing. Failure is only logged and does
                // not stop the init flow.
                boolean success = (boolean) object;
                if (!success) {
                    ITXAdLog.e("申请读取外部存储权限失败。");
                }
            }
        });
        super.mainInit(gameMainActivity,requestOrientation,initListener);
    }

    /**
     * Starts channel init from the activity's current requested orientation. When init finishes it
     * loads the ad config through BGCfgManager and then calls listener.onFinish with two nulls.
     */
    public void init(final Activity gameMainActivity, WebView wv, final BGSDKListener listener) {
        ITXAdLog.e("初始化广告sdk...");
        mainInit(gameMainActivity,gameMainActivity.getRequestedOrientation(), new ITXInitListener() {
            @Override
            public void onInitFinish(Object object) {
                BGCfgManager.getInstance().initAdConfig();
                ITXAdLog.e("初始化广告sdk完毕...");
                if (listener != null) {
                    listener.onFinish(null,null);
                }
            }
        });
        // The JavaScript bridge is attached right away, without waiting for onInitFinish, so page
        // script can reach BGMiJsInterface while init is still running.
        if (wv != null) {
            wv.addJavascriptInterface(new BGMiJsInterface(wv), BGMiJsInterface.INTERFACE_NAME);
        }

    }

    /**
     * Builds the list of phone state, external storage and internet permissions that BGSession's
     * main activity does not hold. Below API 23 (M) permissions are granted at install, so the
     * list is always empty there. BGSession.getMainActivity() must already be set.
     */
    private List<String> getPermissionList() {
        List<String> permissonList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int phoneStatePermission = BGSession.getMainActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int storagePermission = BGSession.getMainActivity().checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionNetwork = BGSession.getMainActivity().checkCallingOrSelfPermission(
                    Manifest.permission.INTERNET);

            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                permissonList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                permissonList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionNetwork != PackageManager.PERMISSION_GRANTED) {
                permissonList.add(Manifest.permission.INTERNET);
            }
        }
        return permissonList;
    }
    /**
     * Counts splash deferrals. The shown code only increments it, so the limit of five is shared
     * by all splash requests for the life of this object, not counted per request.
     */
    int initCount = 0;
    private boolean isInit = false;

    @Override
    public void doChSplash(final Activity activity, final ITXAdListener listener) {
        // With initCount at 0 to 4 the check passes and a retry is posted to the main handler
        // after 200 ms. On the sixth deferral the listener gets 100002 instead and nothing is
        // retried.
        if(!isInit){
            // SDK 尚未初始化完成时稍后重试，最多 5 次
            if(initCount++<5){
                BGSession.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed retry goes through doSplash, not this method directly.
                        doSplash(activity,listener);
                    }
                },200);
            }else{
                sendCallback(listener,100002);
            }
            return;
        }
        // The splash holder goes on the decor view, not the content view, so it covers the whole
        // window. It is removed when the splash is dismissed or skipped, or fails.
        final ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        // MATCH_PARENT plus both centering rules makes the inflated splash layout fill the holder.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        //增加封装容器RelativeLayout
        RelativeLayout mSplashRl = new RelativeLayout(activity);
        View splashView = LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_ad_activity_splash_ad"), null);
        mSplashRl.addView(splashView, lp);
        contentView.addView(mSplashRl);

        // 创建开屏广告实例
        MMAdSplash mAdSplash = new MMAdSplash(activity, BGCHParams.getParams("SPLASH_POS_ID"));

        mAdSplash.onCreate();
        // The config asks for a 1080x1920 portrait image and view. splashAdTimeOut is 5000 in
        // whatever unit the SDK reads.
        MMAdConfig adConfig = new MMAdConfig();
        //是否支持deeplink
        adConfig.supportDeeplink = true;
        //图片宽高
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        //开发者所使用view控件的宽度和高度
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.splashAdTimeOut = 5000;
        adConfig.setSplashActivity(activity);
        // The SDK gets the decor view itself as its container, not mSplashRl. The holder is only
        // the layout placed under the ad.
        adConfig.setSplashContainer(contentView);

        mAdSplash.load(adConfig, new MMAdSplash.SplashAdInteractionListener() {
            @Override
            public void onAdSkip() {
                // A skip reports the same code as onAdDismissed.
                sendCallback(listener,100002);
                // Removing the holder here and in onError and onAdDismissed takes the splash
                // layout off the window. Show and click leave it in place.
                contentView.removeView(mSplashRl);
            }

            @Override
            public void onError(MMAdError mmAdError) {
                sendCallback(listener,100004,"错误码："+mmAdError.errorCode+" 错误信息："+mmAdError.errorMessage);
                contentView.removeView(mSplashRl);
            }

            @Override
            public void onAdShow() {
                sendCallback(listener,100001);
            }

            @Override
            public void onAdClicked() {
                sendCallback(listener,100003);
            }

            @Override
            public void onAdDismissed() {
                sendCallback(listener,100002);
                contentView.removeView(mSplashRl);
            }
        });
    }

    /**
     * Channel banners always go to the bottom holder.
     */
    @Override
    public void doChBanner(Activity activity, ITXAdListener listener) {
        doBanner(activity, RelativeLayout.ALIGN_PARENT_BOTTOM,listener);
    }

    /**
     * Any gravity other than ALIGN_PARENT_BOTTOM uses the top holder, even if it is not
     * ALIGN_PARENT_TOP. The gravity is also added as a layout rule, so it decides where the banner
     * container sits within the holder.
     */
    public void doBanner(final Activity activity, final int gravity, final ITXAdListener listener) {
        // View work must run on the main thread. Off it, the call reposts itself through
        // runOnUiThread with the same arguments and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doBanner(activity, gravity,listener);
                }
            });
            return;
        }
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        RelativeLayout mBannerRl;
        if(gravity == RelativeLayout.ALIGN_PARENT_BOTTOM){
            mBannerRl = mBannerBottomView;
        }else{
            mBannerRl = mBannerTopView;
        }
        if(mBannerRl != null){
            // the holder may still sit on the window of an earlier game screen
            if(mBannerRl.getParent() != null){
                ((ViewGroup) mBannerRl.getParent()).removeView(mBannerRl);
            }
            // Clearing the old container drops any banner still showing before a new container is
            // inflated.
            mBannerRl.removeAllViews();
        }else{
            mBannerRl = new RelativeLayout(activity);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(gravity);
        ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_ad_activity_banner"),null);
        mBannerRl.addView(viewGroup,lp);
        // The holder is attached and stored in its field before loading, so a failed load still
        // leaves an empty holder on the window.
        contentView.addView(mBannerRl);
        if(gravity == RelativeLayout.ALIGN_PARENT_BOTTOM){
            mBannerBottomView = mBannerRl;
        }else{
            mBannerTopView = mBannerRl;
        }
        String bannerId = BGCHParams.getParams("BANNER_POS_ID");
        // 创建banner广告实例
        MMAdBanner mAdBanner = new MMAdBanner(activity, bannerId);

        mAdBanner.onCreate();
        MMAdConfig adConfig = new MMAdConfig();
        //是否支持deeplink
        adConfig.supportDeeplink = true;
        //图片宽高
        adConfig.imageWidth = 1;
        adConfig.imageHeight = 1;
        //开发者所使用view的容器宽高
        adConfig.viewWidth = 600;
        adConfig.viewHeight = 90;
        // The banner renders into the inflated container, not directly into the holder.
        adConfig.setBannerContainer(viewGroup);
        adConfig.setBannerActivity(activity);
        mAdBanner.load(adConfig, new MMAdBanner.BannerAdListener() {
            @Override
            public void onBannerAdLoadError(MMAdError mmAdError) {
                ITXAdLog.e("获取banner失败，错误码 " + mmAdError.errorCode + " 错误信息 " + mmAdError.errorMessage);
                sendCallback(listener,100004,"banner加载失败，错误码 " + mmAdError.errorCode + " 错误信息 " + mmAdError.errorMessage);
                // Load failures are sent both to the listener and to AdReportAction as a
                // FLAG_EVENT_FAIL under the banner config flag.
                AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_FAIL, "banner",AdReportAction.FLAG_EVENT_CFG_BANNER,"banner加载失败，错误码 " + mmAdError.errorCode + " 错误信息 " + mmAdError.errorMessage);
            }

            @Override
            public void onBannerAdLoaded(List<MMBannerAd> list) {
                // 广告加载成功
                ITXAdLog.d("Banner加载中 list 大小：" + (list == null ? 0 : list.size()));
                // A null or empty list sends no callback and no report, so the caller hears
                // nothing for that load.
                if (list != null && list.size() > 0) {
                    // A later load replaces this reference without destroying the earlier ad.
                    mBannerAd = list.get(0);

                    ITXAdLog.d("===========开始banner显示=========");
                    mBannerAd.show(new MMBannerAd.AdBannerActionListener() {
                        @Override
                        public void onAdDismissed() {
                            sendCallback(listener,100002);
                        }

                        @Override
                        public void onAdClicked() {
                            sendCallback(listener,100003);
                            AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_CLICK, "banner",AdReportAction.FLAG_EVENT_CFG_BANNER,null);
                        }

                        @Override
                        public void onAdShow() {
                            sendCallback(listener,100001);
                            // A successful show is reported to AdReportAction as FLAG_EVENT_SUC,
                            // and a click as FLAG_EVENT_CLICK.
                            AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_SUC, "banner",AdReportAction.FLAG_EVENT_CFG_BANNER,null);
                        }

                        @Override
                        public void onAdRenderFail(int errorCode, String errorMsg) {
                            sendCallback(listener,100004,"banner渲染失败，错误码 " + errorCode + " 错误信息 " + errorMsg);
                            AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_FAIL, "banner",AdReportAction.FLAG_EVENT_CFG_BANNER,"banner渲染失败，错误码 " + errorCode + " 错误信息 " + errorMsg);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads a fresh interstitial on each call and shows it as soon as it loads. Nothing is cached
     * for a later show.
     */
    @Override
    public void doChInter(final Activity activity,final ITXAdListener listener) {
        // Created lazily with the application context when initAd has not run yet, for example
        // when SDK init has not succeeded.
        if (mHalfVideoInterstitialAd == null) {
            // 创建插屏广告实例
            mHalfVideoInterstitialAd = new MMAdFullScreenInterstitial(activity.getApplicationContext(), BGCHParams.getParams("INTERSTITIAL_POS_ID"));
            mHalfVideoInterstitialAd.onCreate();
        }
        // The config asks for a 1080x1920 image and view. setInsertActivity ties the interstitial
        // to the calling activity.
        MMAdConfig adConfig = new MMAdConfig();
        // 是否支持deeplink
        adConfig.supportDeeplink = true;
        //图片宽高
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        //开发者所使用view控件的宽度和高度
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.setInsertActivity(activity);
        mHalfVideoInterstitialAd.load(adConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError mmAdError) {
                sendCallback(listener,100004,"错误码:" + mmAdError.errorCode + ", 错误信息:" + mmAdError.errorMessage);
            }

            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad) {
                // 此处展示全屏插屏广告
                if (ad == null) {
                    // A null ad is reported as an error with code 0 and a fixed no-ad message, and
                    // nothing is shown.
                    sendCallback(listener,100004,"错误码:0" + " , 错误信息: 无广告.");
                    return;
                }
                // 设置全屏插屏的交互监听器
                ad.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                    @Override
                    public void onAdShown(MMFullScreenInterstitialAd ad) {
                        sendCallback(listener,100001);
                    }

                    @Override
                    public void onAdClicked(MMFullScreenInterstitialAd ad) {
                        sendCallback(listener,100003);
                    }

                    @Override
                    public void onAdVideoComplete(MMFullScreenInterstitialAd ad) {
                        sendCallback(listener,100006);
                    }

                    @Override
                    public void onAdClosed(MMFullScreenInterstitialAd ad) {
                        sendCallback(listener,100002);
                    }

                    @Override
                    public void onAdVideoSkipped(MMFullScreenInterstitialAd ad) {
                        // Skipping the video reports 100002, the same code as onAdClosed, so the
                        // listener cannot tell a skip from a close.
                        sendCallback(listener,100002);
                    }

                    @Override
                    public void onAdRenderFail(MMFullScreenInterstitialAd ad, int errorCode, String errorMsg) {
                        sendCallback(listener,100004,"渲染失败. 错误码:" + errorCode + ", 错误信息:" + errorMsg);
                    }
                });
                // 展示全屏插屏广告
                ad.showAd(activity);
            }
        });
    }

    /**
     * Same flow as doChInter, but it uses the INTERSTITIAL_IMG_POS_ID position and keeps a
     * separate loader in mHalfVideoImgInterstitialAd.
     */
    public void doChInterFull(final Activity activity,final ITXAdListener listener) {
        if (mHalfVideoImgInterstitialAd == null) {
            // 创建插屏广告实例
            mHalfVideoImgInterstitialAd = new MMAdFullScreenInterstitial(activity.getApplicationContext(), BGCHParams.getParams("INTERSTITIAL_IMG_POS_ID"));
            mHalfVideoImgInterstitialAd.onCreate();
        }
        MMAdConfig adConfig = new MMAdConfig();
        // 是否支持deeplink
        adConfig.supportDeeplink = true;
        //图片宽高
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        //开发者所使用view控件的宽度和高度
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.setInsertActivity(activity);
        mHalfVideoImgInterstitialAd.load(adConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError mmAdError) {
                sendCallback(listener,100004,"错误码:" + mmAdError.errorCode + ", 错误信息:" + mmAdError.errorMessage);
            }

            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad) {
                // 此处展示全屏插屏广告
                if (ad == null) {
                    // A null ad gives the same code-0 error message as in doChInter, and nothing
                    // is shown.
                    sendCallback(listener,100004,"错误码:0" + " , 错误信息: 无广告.");
                    return;
                }
                // 设置全屏插屏的交互监听器
                ad.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                    @Override
                    public void onAdShown(MMFullScreenInterstitialAd ad) {
                        sendCallback(listener,100001);
                    }

                    @Override
                    public void onAdClicked(MMFullScreenInterstitialAd ad) {
                        sendCallback(listener,100003);
                    }

                    @Override
                    public void onAdVideoComplete(MMFullScreenInterstitialAd ad) {
                        sendCallback(listener,100006);
                    }

                    @Override
                    public void onAdClosed(MMFullScreenInterstitialAd ad) {
                        sendCallback(listener,100002);
                    }

                    @Override
                    public void onAdVideoSkipped(MMFullScreenInterstitialAd ad) {
                        sendCallback(listener,100002);
                    }

                    @Override
                    public void onAdRenderFail(MMFullScreenInterstitialAd ad, int errorCode, String errorMsg) {
                        sendCallback(listener,100004,"渲染失败. 错误码:" + errorCode + ", 错误信息:" + errorMsg);
                    }
                });
                // 展示全屏插屏广告
                ad.showAd(activity);
            }
        });
    }

    /**
     * Loads one rewarded video and shows it immediately. The reward itself is reported only as
     * event 100007, with no amount passed on.
     */
    @Override
    public void doChReward(Activity activity,final ITXAdListener listener) {
        if (mmAdRewardVideo == null) {
            // Created here only if initAd has not already done so. This path does not call
            // onCreate on the loader.
            mmAdRewardVideo = new MMAdRewardVideo(activity.getApplicationContext(), BGCHParams.getParams("REWARD_POS_ID"));
        }
        MMAdConfig adConfig = new MMAdConfig();
        // 是否支持deeplink
        adConfig.supportDeeplink = true;
        // 图片宽高
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        // 开发者所使用view控件的宽度和高度
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        // The reward count, name and user id are fixed values sent to the SDK with every load.
        adConfig.rewardCount = 5;
        adConfig.rewardName = "金币";
        adConfig.userId = "test1234";
        adConfig.setRewardVideoActivity(activity);
        mmAdRewardVideo.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoadError(MMAdError mmAdError) {
                sendCallback(listener,100004,"激励广告加载失败：错误码："+mmAdError.errorCode+" 错误信息:"+mmAdError.errorMessage);
            }

            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd mmRewardVideoAd) {

                mmRewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                    @Override
                    public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {
                        sendCallback(listener,100001);
                    }

                    @Override
                    public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {
                        sendCallback(listener,100003);
                    }

                    @Override
                    public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
                        // Errors while playing use the same 100004 code and message text as load
                        // errors.
                        sendCallback(listener,100004,"激励广告加载失败：错误码："+mmAdError.errorCode+" 错误信息:"+mmAdError.errorMessage);
                    }

                    @Override
                    public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {
                        // Video completion (100006) and reward (100007) are separate events, so a
                        // caller granting rewards should act on 100007.
                        sendCallback(listener,100006);
                    }

                    @Override
                    public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {
                        sendCallback(listener,100002);
                    }

                    @Override
                    public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
                        sendCallback(listener,100007);
                    }

                    @Override
                    public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
                        sendCallback(listener,100002);
                    }
                });

                // Shown on the calling activity even though the loader may have been built with
                // the application context.
                mmRewardVideoAd.showAd(activity);
            }
        });
    }

    /**
     * Shows the native template ad for one code at the bottom layout. The code selects the
     * position id from templateIdList and, through code-1, the gravity rule in
     * setupTemplateAdGravity.
     */
    public void doTemplate(final Activity activity, final int code, final ITXAdListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doTemplate(activity, code, listener);
                }
            });
            return;
        }
        // Only the current activity's decor view is searched when the old holder is removed. A
        // holder on another activity's window stays there, but the map entry is overwritten below.
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        RelativeLayout templateView = templateViewList.get(code);
        if(templateView != null){
            contentView.removeView(templateView);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int orientation = BGSession.getMainActivity().getResources().getConfiguration().orientation;
        boolean isLandScape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the container is given half the device width, or a third for codes 2 and 3.
        // With a 2340-pixel-wide device that is 1170, or 780 for codes 2 and 3. Portrait keeps
        // WRAP_CONTENT.
        if(isLandScape){
            lp = new RelativeLayout.LayoutParams(BGDeviceHelper.deviceWidth(BGSession.getApplicationContext())/2,RelativeLayout.LayoutParams.WRAP_CONTENT);
            if(code == 2 || code == 3 ){
                lp = new RelativeLayout.LayoutParams(BGDeviceHelper.deviceWidth(BGSession.getApplicationContext())/3,RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
        }
        // The code is shifted to zero-based before TemplateType.fromValue. For example, code 1
        // looks up type index 0.
        setupTemplateAdGravity(lp,code-1,true);
        templateView = new RelativeLayout(activity);
        ViewGroup mContainer = (ViewGroup) LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_ad_activity_template"), null);//单列广告位容器
        templateView.addView(mContainer,lp);
        templateView.setTag(""+code);
        contentView.addView(templateView);
        // The holder is on screen and recorded before the id check below. When no id exists for
        // the code, an empty holder stays and the listener gets no callback.
        templateViewList.put(code,templateView);
        MMAdConfig adConfig = new MMAdConfig();
        // 图片宽高
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        // Only landscape sets a view size (100x15). Portrait leaves the config's default view
        // size.
        if(isLandScape){
            adConfig.viewWidth = 100;
            adConfig.viewHeight = 15;
        }
        mContainer.setPadding(0,0,0,0);
        adConfig.setTemplateContainer(mContainer);
        String adId = templateIdList.get(""+code);
        // Ids come from appInit's TEMPLATE_POS_ID_n parameters, so a code with no valid id, or
        // outside 1 to 10, ends here.
        if(adId == null)return;
        // 创建原生模板广告实例
        MMAdTemplate mAdTemplate = new MMAdTemplate(activity, adId);
        mAdTemplate.onCreate();
        mAdTemplate.load(adConfig,new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoadError(MMAdError mmAdError) {
                sendCallback(listener,100004,"原生广告加载失败：错误码："+mmAdError.errorCode+" 错误信息:"+mmAdError.errorMessage);
            }

            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> list) {
                // Only the first ad in the list is shown. An empty or null list is reported as
                // error code -100, built through MMAdError so the message has the same form as SDK
                // errors.
                if(list != null &&list.size()>0){
                    list.get(0).showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                        @Override
                        public void onAdLoaded() {
                            // Load and render-failure notices from the shown ad are only logged.
                            // Render failure sends no 100004 to the listener.
                            ITXAdLog.e( "onAdLoaded");
                        }

                        @Override
                        public void onAdRenderFailed() {
                            ITXAdLog.e( "onAdRenderFailed");
                        }

                        @Override
                        public void onError(MMAdError mmAdError) {
                            sendCallback(listener,100004,"原生广告加载失败：错误码："+mmAdError.errorCode+" 错误信息:"+mmAdError.errorMessage);
                        }

                        @Override
                        public void onAdShow() {
                            sendCallback(listener,100001);
                        }

                        @Override
                        public void onAdClicked() {
                            sendCallback(listener,100003);
                        }

                        @Override
                        public void onAdDismissed() {
                            sendCallback(listener,100002);
                        }
                    });
                }else {
                    MMAdError mmAdError = new MMAdError(-100);
                    sendCallback(listener,100004,"原生广告加载失败：错误码："+mmAdError.errorCode+" 错误信息:"+mmAdError.errorMessage);
                }
            }
        });

    }

    /**
     * Mirror of doTemplate, but holders are tracked in templateTopViewList and the two
     * edge-aligned types go to the top of the window. Position ids are shared with doTemplate
     * through templateIdList.
     */
    public void doTemplateTop(final Activity activity, final int code, final ITXAdListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doTemplateTop(activity, code, listener);
                }
            });
            return;
        }
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        // Removes only this code's previous top holder from the current decor view. Bottom holders
        // for the same code are not touched.
        RelativeLayout templateView = templateTopViewList.get(code);
        if(templateView != null){
            contentView.removeView(templateView);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int orientation = BGSession.getMainActivity().getResources().getConfiguration().orientation;
        boolean isLandScape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(isLandScape){
            lp = new RelativeLayout.LayoutParams(BGDeviceHelper.deviceWidth(BGSession.getApplicationContext())/2,RelativeLayout.LayoutParams.WRAP_CONTENT);
            if(code == 2 || code == 3 ){
                lp = new RelativeLayout.LayoutParams(BGDeviceHelper.deviceWidth(BGSession.getApplicationContext())/3,RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
        }
        // isBottom false makes ContentLImg and ImgLContentA align to the parent's top instead of
        // its bottom.
        setupTemplateAdGravity(lp,code-1,false);
        templateView = new RelativeLayout(activity);
        ViewGroup mContainer = (ViewGroup) LayoutInflater.from(activity).inflate(BGUIHelper.layoutID("biguo_ad_activity_template"), null);//单列广告位容器
        templateView.addView(mContainer,lp);
        templateView.setTag(""+code);
        contentView.addView(templateView);
        // As in doTemplate, the holder is recorded before the id check, so a code without an id
        // leaves an empty holder and sends no event.
        templateTopViewList.put(code,templateView);
        MMAdConfig adConfig = new MMAdConfig();
        // 图片宽高
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        if(isLandScape){
            adConfig.viewWidth = 100;
            adConfig.viewHeight = 15;
        }
        mContainer.setPadding(0,0,0,0);
        adConfig.setTemplateContainer(mContainer);
        String adId = templateIdList.get(""+code);
        // Both template methods read the same map, so a code has one position id whether it is
        // shown at the top or the bottom.
        if(adId == null)return;
        // 创建原生模板广告实例
        MMAdTemplate mAdTemplate = new MMAdTemplate(activity, adId);
        mAdTemplate.onCreate();
        mAdTemplate.load(adConfig,new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoadError(MMAdError mmAdError) {
                sendCallback(listener,100004,"原生广告加载失败：错误码："+mmAdError.errorCode+" 错误信息:"+mmAdError.errorMessage);
            }

            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> list) {
                // Same handling as doTemplate: only the first ad is shown, and an empty or null
                // result is sent as code -100.
                if(list != null &&list.size()>0){
                    list.get(0).showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                        @Override
                        public void onAdLoaded() {
                            ITXAdLog.e( "onAdLoaded");
                        }

                        @Override
                        public void onAdRenderFailed() {
                            ITXAdLog.e( "onAdRenderFailed");
                        }

                        @Override
                        public void onError(MMAdError mmAdError) {
                            sendCallback(listener,100004,"原生广告加载失败：错误码："+mmAdError.errorCode+" 错误信息:"+mmAdError.errorMessage);
                        }

                        @Override
                        public void onAdShow() {
                            sendCallback(listener,100001);
                        }

                        @Override
                        public void onAdClicked() {
                            sendCallback(listener,100003);
                        }

                        @Override
                        public void onAdDismissed() {
                            sendCallback(listener,100002);
                        }
                    });
                }else {
                    MMAdError mmAdError = new MMAdError(-100);
                    sendCallback(listener,100004,"原生广告加载失败：错误码："+mmAdError.errorCode+" 错误信息:"+mmAdError.errorMessage);
                }
            }
        });

    }

    /**
     * Every type is centered horizontally. Four types are also centered vertically, and the two
     * edge types are pinned to the bottom or top by isBottom. Any type outside the listed cases
     * gets only horizontal centering.
     */
    private static void setupTemplateAdGravity(RelativeLayout.LayoutParams lp,int code,boolean isBottom){
        TemplateType templateType = TemplateType.fromValue(code);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        switch (templateType) {
            case ImgTContent:
            case ImgLContentB:
            case BigImgTContent:
            case ContentTImg:
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case ContentLImg:
            case ImgLContentA:
                if(isBottom){
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }else{
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                break;
        }
    }

    /**
     * A null listener is allowed. The event is then dropped with no error. Events sent this way
     * carry no message.
     */
    private void sendCallback(ITXAdListener listener,int code){
        if(listener != null){
            listener.onAdEvent(code,null);
        }
    }

    /**
     * Same as the two-argument form but passes msg. The shown callers use it for 100004 error
     * details.
     */
    private void sendCallback(ITXAdListener listener,int code,String msg){
        if(listener != null){
            listener.onAdEvent(code,msg);
        }
    }

    /**
     * Destroys only the ad object. The holder views stay attached and mBannerAd keeps its
     * reference, so a second call destroys the same object again.
     */
    @Override
    public void removeBannerAd() {
        if(mBannerAd!=null){
            mBannerAd.destroy();
        }
    }

    /**
     * Runs the base cleanup first and then destroys the most recent banner. Template, splash and
     * interstitial objects are not touched here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mBannerAd!=null){
            mBannerAd.destroy();
        }
    }

    /**
     * Maps a template code, as a string "1" to "10", to its position id. It is filled once in
     * appInit and read by both template methods.
     */
    private HashMap<String,String> templateIdList = new HashMap<>();

}
