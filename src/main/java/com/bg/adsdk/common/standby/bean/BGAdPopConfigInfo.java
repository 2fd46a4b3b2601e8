/*
 * Seconds each ad image stays up; zero or below makes BGStandbyHelper use 5.
 */
package com.bg.adsdk.common.standby.bean;

/**
 * 待机广告弹窗配置（adpop 接口 data.pop）
 */
public class BGAdPopConfigInfo {
    // 每张图片显示的秒数
    private int interval;

    public int getInterval() {
        return interval;
    }
}
