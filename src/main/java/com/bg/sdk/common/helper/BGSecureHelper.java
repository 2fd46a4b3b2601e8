package com.bg.sdk.common.helper;

/**
 * The key sent as "itx_key" with every signed request.
 */
public class BGSecureHelper {
    private static volatile String key = "";

    public static String getKey() {
        return key == null ? "" : key;
    }

    public static void setKey(String secureKey) {
        key = secureKey;
    }
}
