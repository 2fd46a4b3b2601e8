/*
 * Chooses the union channel. Channel() loads the class named by CHANNEL_CLASS by reflection
 * through its no-argument constructor and caches it. Any exception, such as the class being absent
 * or not an ITXApi, falls back to ITXDefaultChannel. setChannel swaps the cached value, and null
 * makes the next Channel() call load it again.
 */
package com.prisara.union.common;

/**
 * 当前联运渠道：有小米渠道时用它，否则用默认渠道
 */
public class ITXChannelManager {

    private static final String CHANNEL_CLASS = "com.prisara.union.channel.ITX3rdChannel";

    private static ITXChannelManager instance;

    private ITXApi channel;

    private ITXChannelManager() {
    }

    public static synchronized ITXChannelManager getInstance() {
        if (instance == null) {
            instance = new ITXChannelManager();
        }
        return instance;
    }

    public synchronized ITXApi Channel() {
        if (channel == null) {
            try {
                channel = (ITXApi) Class.forName(CHANNEL_CLASS).newInstance();
            } catch (Exception e) {
                ITXLog.e("未找到联运渠道，使用默认渠道：" + e.toString());
                channel = new ITXDefaultChannel();
            }
        }
        return channel;
    }

    public synchronized void setChannel(ITXApi api) {
        channel = api;
    }
}
