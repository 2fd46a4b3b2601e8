// Stand-in for the Xiaomi OneTrack SDK class com.xiaomi.onetrack.base.BaseEvent (the SDK can't be had):
// holds the event fields that CustomEvent sets.
package com.xiaomi.onetrack.base;

import org.json.JSONObject;

public class BaseEvent {
    private String appId;
    private String type;
    private String eventName;
    private long timestamp;
    private JSONObject properties;
    private int level;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
