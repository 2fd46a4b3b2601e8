/*
 * Holds the standby-ad init settings and pop settings in one lazily created instance. Each setter
 * replaces the whole object. BGStandbyHelper reads the init settings on every idle timer and show,
 * and the pop settings on every image, so new values apply from the next timer or image.
 */
package com.bg.adsdk.common.standby;

import com.bg.adsdk.common.standby.bean.BGAdInitConfigInfo;
import com.bg.adsdk.common.standby.bean.BGAdPopConfigInfo;

/**
 * 保存服务端下发的待机广告配置
 */
public class BGAdConfig {
    private static BGAdConfig instance;

    private BGAdInitConfigInfo adConfig;
    private BGAdPopConfigInfo popConfig;

    private BGAdConfig() {
    }

    public static BGAdConfig getInstance() {
        if (instance == null) {
            instance = new BGAdConfig();
        }
        return instance;
    }

    public BGAdInitConfigInfo getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(BGAdInitConfigInfo adConfig) {
        this.adConfig = adConfig;
    }

    public BGAdPopConfigInfo getPopConfig() {
        return popConfig;
    }

    public void setPopConfig(BGAdPopConfigInfo popConfig) {
        this.popConfig = popConfig;
    }
}
