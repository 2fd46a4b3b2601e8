// Stand-in for the Xiaomi OneTrack SDK class com.xiaomi.onetrack.config.ConfigManager (the SDK can't be had):
// there is no remote per-app config, so every lookup gives the default.
package com.xiaomi.onetrack.config;

public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    public int getInt(String appId, String type, String key, int defValue) {
        return defValue;
    }
}
