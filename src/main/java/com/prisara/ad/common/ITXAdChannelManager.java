/*
 * Lazily creates one ad channel. On the first call, Channel() loads the class named in the string
 * and falls back to ITXAdDefaultChannel on any exception, including a ClassCastException when that
 * class does not extend it. Both accessors are synchronized.
 */
package com.prisara.ad.common;

public class ITXAdChannelManager {

    private static ITXAdChannelManager instance;
    private ITXAdDefaultChannel channel;

    private ITXAdChannelManager() {

    }

    public static synchronized ITXAdChannelManager getInstance() {
        if (instance == null) {
            instance = new ITXAdChannelManager();
        }
        return instance;
    }

    public synchronized ITXAdDefaultChannel Channel() {
        if (channel == null) {
            try {
                channel = (ITXAdDefaultChannel) Class.forName("com.prisara.ad.channel.ITXAd3rdChannel").getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                ITXAdLog.e("广告渠道加载失败，使用默认广告渠道：" + e);
                channel = new ITXAdDefaultChannel();
            }
        }
        return channel;
    }
}
