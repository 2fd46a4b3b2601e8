/*
 * Holds the ad configuration map fetched from the server. initAdConfig posts the device
 * parameters. When the reply code is 200, it parses the data field as JSON and replaces the whole
 * map. Until then, or after a failed fetch, getCfg returns an empty map, which BGMiJsInterface
 * treats as having no config.
 */
package com.prisara.ad.channel.util;

import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.http.BGHttp;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BGCfgManager {
    private static final String BG_URL_AD_CONFIG = "http://sdk.adservice.example/v2/info/adTypeConfig";

    private static BGCfgManager instance;
    /**
     * Replaced as a whole rather than mutated, so a reference obtained earlier from getCfg keeps
     * the old contents.
     */
    private Map<String, Object> cfgMap = new HashMap<>();

    private BGCfgManager() {

    }

    public static BGCfgManager getInstance() {
        if (instance == null) {
            instance = new BGCfgManager();
        }
        return instance;
    }

    public Map<String, Object> getCfg() {
        return cfgMap;
    }

    public void initAdConfig() {
        initAdConfig(new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String code) {
                try {
                    if (Objects.equals(code, "200")) {
                        // Parsing into a raw HashMap makes Gson return nested objects as
                        // LinkedTreeMap, which is the type BGMiJsInterface casts each section to.
                        cfgMap = new Gson().fromJson(data.get("data").toString(), HashMap.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initAdConfig(BGSDKListener callback) {
        Map<String, String> params = BGParamsHelper.deviceParams();
        BGHttp.post(BG_URL_AD_CONFIG, params, false, callback);
    }
}
