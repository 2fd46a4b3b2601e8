package com.bg.sdk.common.helper;

/**
 * The key sent as "itx_key" with every signed request.
 */
public class BGSecureHelper {
    private static String key = "";

    public static String getKey() {
        // A null key is turned into "", so callers never get null.
        return key == null ? "" : key;
    }
}
