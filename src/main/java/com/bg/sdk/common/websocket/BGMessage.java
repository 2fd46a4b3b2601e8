/*
 * Data holder filled by Gson from one pushed long-connection message. Fields the JSON lacks stay
 * at 0 or null.
 */
package com.bg.sdk.common.websocket;

import java.util.Map;

/**
 * 长连接推送的消息: {"code":200,"action":"...","info":{...}}.
 */
public class BGMessage {

    private int code;
    private String action;
    private Map<String, Object> info;

    public int getCode() {
        return code;
    }

    public String getAction() {
        return action;
    }

    public Map<String, Object> getInfo() {
        return info;
    }
}
