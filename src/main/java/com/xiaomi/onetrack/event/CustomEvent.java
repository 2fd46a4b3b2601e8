/*
 * Builds an event from caller-supplied strings, stamping the current time, parsing the extra text
 * as JSON properties and reading a level from config keyed by app id and type.
 */
package com.xiaomi.onetrack.event;

import com.xiaomi.onetrack.base.BaseEvent;
import com.xiaomi.onetrack.config.ConfigManager;
import com.xiaomi.onetrack.util.Logger;

import org.json.JSONObject;

public class CustomEvent extends BaseEvent {
    private static final String TAG = "CustomEvent";

    public CustomEvent(String appId, String eventName, String type, String extra) {
        try {
            setAppId(appId);
            setType(type);
            setEventName(eventName);
            setTimestamp(System.currentTimeMillis());
            // If the extra text is not valid JSON object text, this throws, so the level is never
            // set while the fields above stay set.
            setProperties(new JSONObject(extra));
            // Level comes from the per-app config, defaulting to 1
            setLevel(ConfigManager.getInstance().getInt(appId, type,
                    "level", 1));
        } catch (Exception e) {
            // The failure is only logged, so the caller gets back an event that may be partly
            // filled.
            Logger.error(TAG, "CustomEvent error:" + e.toString());
        }
    }
}
