/*
 * Async result callback; callers here treat code "200" as success.
 */
package com.bg.sdk.common;

import java.util.Map;

public interface BGSDKListener {
    void onFinish(Map<String, Object> result, String code);
}
