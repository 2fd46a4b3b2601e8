/*
 * Plain holder for the standby-ad settings: the on/off switch, a single image URL plus an optional
 * URL array, and the idle delay in seconds. Only ad_switch has a setter.
 */
package com.bg.adsdk.common.standby.bean;

/**
 * 待机广告配置（adpop 接口 data.ad）
 */
public class BGAdInitConfigInfo {
    // 广告开关，"1" 为开启（来自 ad.switch）
    private String ad_switch;
    private String img_url;
    private String[] img_urls;
    // 玩家无操作多少秒后显示待机广告
    private int standby_time;

    public String getAd_switch() {
        return ad_switch;
    }

    public void setAd_switch(String ad_switch) {
        this.ad_switch = ad_switch;
    }

    public String getImg_url() {
        return img_url;
    }

    public String[] getImg_urls() {
        return img_urls;
    }

    public int getStandby_time() {
        return standby_time;
    }
}
