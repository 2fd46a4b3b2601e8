/*
 * Fetches the ad and pop configuration for the logged-in user and parses the response into two
 * config beans. It pre-downloads any images those beans name and stores both beans in the
 * BGAdConfig singleton. The caller's listener then receives the response map and code, or code
 * "802" if parsing throws. The user id and authorize code come from BGSession's login info, so the
 * login info should already be set when this is called.
 */
package com.bg.adsdk.common.standby;

import com.bg.adsdk.common.http.BGAdUrl;
import com.bg.adsdk.common.standby.bean.BGAdInitConfigInfo;
import com.bg.adsdk.common.standby.bean.BGAdPopConfigInfo;
import com.bg.sdk.common.BGGsonUtil;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGImageHelper;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.http.BGHttp;

import java.util.Map;

import org.json.JSONObject;

public class BGStandbyAction {

    public static void requestAdConfig(final BGSDKListener listener){
        Map<String,String> params = BGParamsHelper.deviceParams();
        params.put("tx_id", BGSession.getLoginInfo().getUserId());
        params.put("token", BGSession.getLoginInfo().getAuthorizeCode());
        BGHttp.post(BGAdUrl.AD_URL_CONFIG,params,false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> map, String code) {
                try {
                    if ("200".equals(code)){
                        // Reached only for code "200"; for any other code, the stored config is
                        // left as it was and the listener gets the code unchanged.
                        JSONObject jsonObj =(JSONObject)map.get("data");

                        JSONObject adObj = new JSONObject(jsonObj.optString("ad"));
                        BGAdInitConfigInfo adInitConfigInfo = new BGGsonUtil().fromJson(adObj.toString(),BGAdInitConfigInfo.class);
                        // "switch" is a Java keyword, so no bean field can carry that name for
                        // Gson to fill; the value is copied by hand into ad_switch.
                        adInitConfigInfo.setAd_switch(adObj.optString("switch"));

                        BGAdPopConfigInfo adPopInfo = new BGGsonUtil().fromJson(jsonObj.optString("pop"),BGAdPopConfigInfo.class);

                        if (adInitConfigInfo.getImg_url().length()>0){
                            // Each download is passed a null listener, so nothing waits for it and
                            // its result is not checked before the config is stored.
                            BGImageHelper.downloadImage(adInitConfigInfo.getImg_url(), null);
                        }

                        if (adInitConfigInfo.getImg_urls().length>0){
                            String[] ad_img_urls = adInitConfigInfo.getImg_urls();
                            for (int i = 0; i < ad_img_urls.length; i++) {
                                BGImageHelper.downloadImage(ad_img_urls[i], null);
                            }
                        }

                        BGAdConfig.getInstance().setAdConfig(adInitConfigInfo);
                        BGAdConfig.getInstance().setPopConfig(adPopInfo);
                    }
                    listener.onFinish(map,code);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in parsing or in starting the downloads leaves the stored
                    // config untouched and reports "802" together with the original map.
                    listener.onFinish(map, "802");
                }
            }
        });
    }
}
