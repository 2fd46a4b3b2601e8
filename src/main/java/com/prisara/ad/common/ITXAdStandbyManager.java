/*
 * Lazily created singleton that starts and stops standby ads through BGStandbyHelper. start raises
 * isStarted and asks BGStandbyAction for the ad config. The helper starts on the session main
 * activity only when the code is "200" and isStarted is still set. stop clears the flag before
 * stopping the helper.
 */
package com.prisara.ad.common;

import com.bg.adsdk.common.standby.BGStandbyAction;
import com.bg.adsdk.common.standby.BGStandbyHelper;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;

import java.util.Map;

/**
 * 待机广告：登录后拉取配置并开始待机检测，退出登录时停止
 */
public class ITXAdStandbyManager {
    private static ITXAdStandbyManager instance;

    private boolean isStarted;

    private ITXAdStandbyManager() {
    }

    public static ITXAdStandbyManager getInstance() {
        if (instance == null) {
            instance = new ITXAdStandbyManager();
        }
        return instance;
    }

    public void start() {
        isStarted = true;
        BGStandbyAction.requestAdConfig(new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String code) {
                // Any other code, null included, is logged and ends the attempt, while isStarted
                // stays true until stop.
                if (!"200".equals(code)) {
                    BGLog.e("待机广告配置获取失败：" + code);
                    return;
                }
                // 配置返回前已退出登录则不再开始
                if (isStarted) {
                    BGStandbyHelper.getInstance().start(BGSession.getMainActivity());
                }
            }
        });
    }

    public void stop() {
        isStarted = false;
        BGStandbyHelper.getInstance().stop();
    }
}
