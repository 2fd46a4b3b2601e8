/*
 * Keeps one Gson per instance; the Type overload handles parameterized targets such as lists,
 * which a Class cannot express.
 */
package com.bg.sdk.common;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class BGGsonUtil {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
