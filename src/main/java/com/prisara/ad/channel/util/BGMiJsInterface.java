/*
 * Exposes ad calls to page script running in a WebView. Each @JavascriptInterface method reads its
 * section from BGCfgManager's map and picks an entry: fixed template names for banners, or the
 * lowest priority number for reward and interstitial. It then asks BGAdProxy to show that entry
 * with a listener that reports events through AdReportAction. Banner methods keep one
 * self-reposting Runnable per position on a main-looper Handler. Most paths post
 * webView.resumeTimers, and the reward flow calls a page function when the ad closes.
 */
package com.prisara.ad.channel.util;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.helper.BGSPHelper;
import com.google.gson.internal.LinkedTreeMap;
import com.prisara.ad.channel.util.helper.BGAdJsInterfaceWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BGMiJsInterface {
    public static final String INTERFACE_NAME = "ITXADSDK";

    private final WebView webView;
    /**
     * Bound to the main looper so that work started from bridge calls, which arrive off the UI
     * thread, runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // the one refresh loop of each banner position; a repeat call replaces it
    private Runnable bannerRefresh;
    private Runnable topBannerRefresh;

    public BGMiJsInterface(WebView wv) {
        this.webView = wv;
        // Registers the WebView with BGAdJsInterfaceWrapper, which later receives chosen template
        // entries through setupJs.
        BGAdJsInterfaceWrapper.getInstance().setup(webView);
    }

    @JavascriptInterface
    public void showBanner() {
        try {
            Object bannerRefreshObj = BGCfgManager.getInstance().getCfg().get("banner_refresh");
            // Removing the previous loop first keeps repeated calls from stacking loops; on the
            // first call the field is null and nothing is removed.
            handler.removeCallbacks(bannerRefresh);
            if (bannerRefreshObj != null) {
                handler.post(bannerRefresh = new Runnable() {
                    @Override
                    public void run() {
                        showBannerAd();
                        showTemplateBanner("template2", true);
                        showTemplateBanner("template3", true);
                        // banner_refresh is read as seconds; a value of "45" reposts this Runnable
                        // after 45000 ms, until a later showBanner call replaces the loop.
                        handler.postDelayed(this, Long.parseLong(bannerRefreshObj.toString()) * 1000L);
                    }
                });
            } else {
                handler.post(bannerRefresh = new Runnable() {
                    @Override
                    public void run() {
                        showBannerAd();
                        showTemplateBanner("template2", true);
                        showTemplateBanner("template3", true);
                        // Without banner_refresh, the loop repeats every 30 seconds.
                        handler.postDelayed(this, 30 * 1000);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one named template from bannerCfg, at the bottom through showTemplate or at the top
     * through showTemplateTop. It posts resume first, then returns quietly if the config is empty
     * or the section or entry is missing.
     */
    private void showTemplateBanner(String templateName, boolean bottom) {
        resume();

        if (BGCfgManager.getInstance().getCfg().size() == 0) {
            return;
        }

        Map<String, LinkedTreeMap<String, String>> bannerCfg = (Map<String, LinkedTreeMap<String, String>>) BGCfgManager.getInstance().getCfg().get("bannerCfg");
        if (bannerCfg == null) {
            return;
        }

        LinkedTreeMap<String, String> template = bannerCfg.get(templateName);
        if (template == null) {
            return;
        }

        try {
            // The digits after "template" give both the template type and the stored name; for
            // example, template2 yields type 2 and name "2".
            String name = templateName.replace("template", "");
            // The entry is changed in place, so the name stays in the shared config map and
            // reaches setupJs when the ad is shown.
            template.put("name", name);

            if (bottom) {
                BGAdProxy.showTemplate(
                        Integer.parseInt(name),
                        getDefaultTemplateListener(AdReportAction.FLAG_EVENT_CFG_BANNER, templateName, template));
            } else {
                BGAdProxy.showTemplateTop(
                        Integer.parseInt(name),
                        getDefaultTemplateListener(AdReportAction.FLAG_EVENT_CFG_BANNER, templateName, template));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The standard banner is shown only when can_show_banner has the string form "1"; a missing
     * value or any other value skips it.
     */
    private void showBannerAd() {
        Object canShowBannerObj = BGCfgManager.getInstance().getCfg().get("can_show_banner");
        if (canShowBannerObj != null && "1".equals(canShowBannerObj.toString())) {
            // Posted to the Handler rather than run inline, so it runs after the current loop step
            // finishes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resume();
                    BGAdProxy.showBanner();
                }
            });
        }
    }

    @JavascriptInterface
    public void showTopBanner() {
        try {
            Object bannerRefreshObj = BGCfgManager.getInstance().getCfg().get("banner_refresh");
            // Same pattern as showBanner but with its own Runnable field, so the top and bottom
            // loops run and are replaced independently.
            handler.removeCallbacks(topBannerRefresh);
            if (bannerRefreshObj != null) {
                handler.post(topBannerRefresh = new Runnable() {
                    @Override
                    public void run() {
                        showTopBannerAd();
                        showTemplateBanner("template2", false);
                        showTemplateBanner("template3", false);
                        handler.postDelayed(this, Long.parseLong(bannerRefreshObj.toString()) * 1000L);
                    }
                });
            } else {
                handler.post(topBannerRefresh = new Runnable() {
                    @Override
                    public void run() {
                        showTopBannerAd();
                        showTemplateBanner("template2", false);
                        showTemplateBanner("template3", false);
                        handler.postDelayed(this, 30 * 1000);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTopBannerAd() {
        Object canShowTopBannerObj = BGCfgManager.getInstance().getCfg().get("can_show_top_banner");
        if (canShowTopBannerObj != null && "1".equals(canShowTopBannerObj.toString())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resume();
                    // ALIGN_PARENT_TOP as gravity routes the request to doBanner instead of
                    // doChBanner.
                    BGAdProxy.showBanner(RelativeLayout.ALIGN_PARENT_TOP);
                }
            });
        }
    }

    @JavascriptInterface
    public void showRewardAdVideo(final String videoFinishCallbackMethodName) {
        if (BGCfgManager.getInstance().getCfg().size() == 0) {
            return;
        }

        // 激励视频配置
        Map<String, LinkedTreeMap<String, String>> rewardCfg = (Map<String, LinkedTreeMap<String, String>>) BGCfgManager.getInstance().getCfg().get("rewardCfg");
        if (rewardCfg == null) {
            return;
        }

        LinkedTreeMap<String, String> maxPriorityAdVideo = null;
        Map<LinkedTreeMap<String, String>, String> rewardMap = new HashMap<>();

        for (String key : rewardCfg.keySet()) {
            if (key.contains("template")) {
                rewardMap.put(rewardCfg.get(key), key);
            }

            // A tie keeps the entry found first, because only a strictly greater current priority
            // is replaced; each priority must parse as an int.
            if (maxPriorityAdVideo == null) {
                maxPriorityAdVideo = rewardCfg.get(key);
            } else {
                LinkedTreeMap<String, String> tempTreeMap = rewardCfg.get(key);
                if (Integer.parseInt(maxPriorityAdVideo.get("priority")) > Integer.parseInt(tempTreeMap.get("priority"))) {
                    maxPriorityAdVideo = tempTreeMap;
                }
            }
        }

        try {
            if (rewardMap.containsKey(maxPriorityAdVideo)) {
                final String templateKey = rewardMap.get(maxPriorityAdVideo);
                String name = templateKey.replace("template", "");
                maxPriorityAdVideo.put("name", name);

                final LinkedTreeMap<String, String> finalMaxPriorityAdVideo = maxPriorityAdVideo;
                BGAdProxy.showTemplate(
                        Integer.parseInt(name),
                        new BGSDKListener() {
                            @Override
                            public void onFinish(Map<String, Object> data, String code) {
                                int type = (int) data.get("type");
                                resumeStateSpecial(type, templateKey, videoFinishCallbackMethodName, finalMaxPriorityAdVideo);
                            }
                        });
            } else {
                // The second pass maps every entry to its key so the chosen entry's key can be
                // found; the minimum is recomputed over that map's key set.
                rewardMap.clear();
                maxPriorityAdVideo = null;

                for (String key : rewardCfg.keySet()) {
                    rewardMap.put(rewardCfg.get(key), key);
                }

                for (LinkedTreeMap<String, String> tempTreeMap : rewardMap.keySet()) {
                    if (maxPriorityAdVideo == null) {
                        maxPriorityAdVideo = tempTreeMap;
                    } else {
                        if (Integer.parseInt(maxPriorityAdVideo.get("priority")) > Integer.parseInt(tempTreeMap.get("priority"))) {
                            maxPriorityAdVideo = tempTreeMap;
                        }
                    }
                }

                // Any non-template key other than "reward" falls back to an interstitial, reported
                // as "inter".
                if (Objects.equals(rewardMap.get(maxPriorityAdVideo), "reward")) {
                    BGAdProxy.showReward(new BGSDKListener() {
                        @Override
                        public void onFinish(Map<String, Object> data, String code) {
                            int type = (int) data.get("type");
                            resumeStateSpecial(type, "reward", videoFinishCallbackMethodName, null);
                        }
                    });
                } else {
                    BGAdProxy.showInter(new BGSDKListener() {
                        @Override
                        public void onFinish(Map<String, Object> data, String code) {
                            int type = (int) data.get("type");
                            resumeStateSpecial(type, "inter", videoFinishCallbackMethodName, null);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps reward-flow events to reports under the reward placement. 100001 reports success and,
     * for template ads only, passes the entry to setupJs. 100004 and 100003 report failure or
     * click and then resume timers. 100002 resumes timers and calls the page function. Other types
     * are ignored.
     */
    private void resumeStateSpecial(int type, String adType, String videoFinishCallbackMethodName, LinkedTreeMap<String, String> maxPriorityAdVideo) {
        if (type == 100001) {
            AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_SUC, adType, AdReportAction.FLAG_EVENT_CFG_REWARD, null);

            if (adType.contains("template")) {
                BGAdJsInterfaceWrapper.getInstance().setupJs(maxPriorityAdVideo);
            }
        } else if (type == 100004) {
            AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_FAIL, adType, AdReportAction.FLAG_EVENT_CFG_REWARD, null);
            resume();
        } else if (type == 100003) {
            // The click report carries the entry's msg field only for template ads; the reward and
            // inter paths pass a null entry.
            String msg = maxPriorityAdVideo != null ? maxPriorityAdVideo.get("msg") : null;
            AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_CLICK, adType, AdReportAction.FLAG_EVENT_CFG_REWARD, msg);
            resume();
        } else if (type == 100002) {
            // the page callback is invoked with the reward code once the ad is closed
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.resumeTimers();
                    // For a callback name onReward, this evaluates javascript:onReward(100007),
                    // passing the reward-granted code.
                    String js = "javascript:" + videoFinishCallbackMethodName + "(100007)";
                    webView.evaluateJavascript(js, null);
                }
            });
        }
    }

    /**
     * Shows the interstitial entry with the smallest priority number unless the cool-down is still
     * running. The cool-down length comes from inter_refresh, in seconds; the last close time is
     * stored under inter_close_time, in milliseconds.
     */
    @JavascriptInterface
    public void showInterAdVideo() {
        if (BGCfgManager.getInstance().getCfg().size() == 0) {
            return;
        }

        Map<String, LinkedTreeMap<String, String>> interCfg = (Map<String, LinkedTreeMap<String, String>>) BGCfgManager.getInstance().getCfg().get("interCfg");
        if (interCfg == null) {
            return;
        }

        Object interRefreshObj = BGCfgManager.getInstance().getCfg().get("inter_refresh");
        if (interRefreshObj != null && interRefreshObj.toString().length() > 0) {
            double interRefreshTime = Double.parseDouble(interRefreshObj.toString());

            String closeTimeLongString = BGSPHelper.loadCustom("inter_close_time");
            // An empty stored value skips the wait, so a first interstitial is never held back.
            if (closeTimeLongString.length() > 0) {
                // Integer division truncates, so a close 60.9 s ago counts as 60; with
                // inter_refresh "60", 60 <= 60.0 still returns early, and at 61 s the ad proceeds.
                long currentInterTime = (System.currentTimeMillis() - Long.parseLong(closeTimeLongString)) / 1000;

                if (currentInterTime <= interRefreshTime) {
                    return;
                }
            }
        }

        LinkedTreeMap<String, String> maxPriorityAdVideo = null;
        Map<LinkedTreeMap<String, String>, String> interMap = new HashMap<>();

        for (String key : interCfg.keySet()) {
            if (key.contains("template")) {
                interMap.put(interCfg.get(key), key);
            }

            if (maxPriorityAdVideo == null) {
                maxPriorityAdVideo = interCfg.get(key);
            } else {
                LinkedTreeMap<String, String> tempTreeMap = interCfg.get(key);
                if (Integer.parseInt(maxPriorityAdVideo.get("priority")) > Integer.parseInt(tempTreeMap.get("priority"))) {
                    maxPriorityAdVideo = tempTreeMap;
                }
            }
        }

        try {
            // Unlike the reward flow, there is no second pass: a non-template minimum always goes
            // to showInter, whatever its key.
            if (interMap.containsKey(maxPriorityAdVideo)) {
                String key = interMap.get(maxPriorityAdVideo);
                String name = key.replace("template", "");
                maxPriorityAdVideo.put("name", name);
                BGAdProxy.showTemplate(Integer.parseInt(name),
                        getDefaultTemplateListener(AdReportAction.FLAG_EVENT_CFG_INTER, key, maxPriorityAdVideo));
            } else {
                BGAdProxy.showInter(new BGSDKListener() {
                    @Override
                    public void onFinish(Map<String, Object> data, String code) {
                        int type = (int) data.get("type");
                        // Only the close event is handled here: it records the close time for the
                        // cool-down and resumes timers; other events are not reported.
                        if (type == 100002) {
                            BGSPHelper.saveCustom("inter_close_time", System.currentTimeMillis() + "");
                            resume();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showTemplate() {
        // Defaults to template 1 and reads no config, so the listener gets null params and the
        // unknown placement.
        showTemplate(1);
    }

    @JavascriptInterface
    public void showTemplate(int templateId) {
        BGAdProxy.showTemplate(templateId,
                getDefaultTemplateListener(AdReportAction.FLAG_EVENT_CFG_UNKNOWN, "template" + templateId, null));
    }

    @NonNull
    private BGSDKListener getDefaultTemplateListener(final String adPlaceTypeEvent, final String adTypeEvent, final LinkedTreeMap<String, String> params) {

        return new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                int type = (int) data.get("type");
                if (type == 100001) {
                    BGAdJsInterfaceWrapper.getInstance().setupJs(params);
                    AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_SUC, adTypeEvent, adPlaceTypeEvent, null);
                } else if (type == 100004) {
                    String msg = (String) data.get("msg");
                    AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_FAIL, adTypeEvent, adPlaceTypeEvent, msg);
                    resume();
                } else if (type == 100003) {
                    AdReportAction.reportActionLog(AdReportAction.FLAG_EVENT_CLICK, adTypeEvent, adPlaceTypeEvent, null);
                    resume();
                } else if (type == 100002) {
                    if (AdReportAction.FLAG_EVENT_CFG_INTER.equals(adPlaceTypeEvent)) {
                        BGSPHelper.saveCustom("inter_close_time", System.currentTimeMillis() + "");
                    }
                    resume();
                }
            }
        };
    }

    /**
     * Posts resumeTimers to the main thread, because WebView must be called on its UI thread and
     * callers may be on the bridge thread or in ad callbacks.
     */
    private void resume() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.resumeTimers();
            }
        });
    }
}
