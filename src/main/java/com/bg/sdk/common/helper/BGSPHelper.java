/*
 * Static reads and writes on one private SharedPreferences file, taken fresh from BGSession's
 * application context for each call. It holds custom string keys, a user id and token pair, and a
 * Patch list stored as Gson JSON. Writes use apply, so they are queued rather than waited for.
 */
package com.bg.sdk.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.hotfix.Patch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * SharedPreferences store of the SDK.
 */
public class BGSPHelper {
    private static final String SP_NAME = "bg_sdk_sp";
    private static final String KEY_TX_ID = "tx_id";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_HOT_FIX = "hot_fix_patchs";

    private static SharedPreferences sp() {
        return BGSession.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String loadCustom(String key) {
        // A missing key reads as "", never null.
        return sp().getString(key, "");
    }

    public static void saveCustom(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static String loadCustomOnce(String key) {
        String value = loadCustom(key);
        // The value is removed after reading, so a second call returns "".
        sp().edit().remove(key).apply();
        return value;
    }

    public static void saveToken(String userId, String token) {
        // Both values are written in one edit, so they change together.
        sp().edit().putString(KEY_TX_ID, userId).putString(KEY_TOKEN, token).apply();
    }

    public static String[] loadToken() {
        String userId = loadCustom(KEY_TX_ID);
        String token = loadCustom(KEY_TOKEN);
        // Returns null unless both the user id and the token are non-empty; otherwise the result
        // is the pair {userId, token}.
        if (userId.length() == 0 || token.length() == 0) {
            return null;
        }
        return new String[]{userId, token};
    }

    public static void clearToken() {
        sp().edit().remove(KEY_TX_ID).remove(KEY_TOKEN).apply();
    }

    public static List<Patch> loadHotFixPathInfo() {
        String json = loadCustom(KEY_HOT_FIX);
        if (json.length() > 0) {
            // A stored "null" JSON gives null here, which falls through to an empty list.
            // Malformed JSON throws from Gson.
            List<Patch> patches = new Gson().fromJson(json, new TypeToken<List<Patch>>() {}.getType());
            if (patches != null) {
                return patches;
            }
        }
        return new ArrayList<>();
    }

    public static void saveAndUpdateHotFixPathInfo(List<Patch> patches) {
        // The whole list is written again, replacing the stored one.
        saveCustom(KEY_HOT_FIX, new Gson().toJson(patches));
    }
}
