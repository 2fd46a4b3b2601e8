/*
 * Turns each SDK event into a JSON record and sends it as a log through BGReportManager, at info
 * level when the code is "200" and at warning level otherwise. checkFloatOppo is one producer: on
 * OPPO devices at API 23 or above it records whether the main activity may draw overlays.
 */
package com.bg.sdk.check;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.report.BGReportAction;
import com.bg.sdk.report.BGReportManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK接入检测：记录各SDK事件（初始化、登录、注销、角色、渠道上报等）并上报
 */
public class BGCheckManager {

    private static BGCheckManager instance;

    private BGCheckManager() {
    }

    public static BGCheckManager getInstance() {
        if (instance == null) {
            instance = new BGCheckManager();
        }
        return instance;
    }

    /**
     * 记录并上报一个SDK事件
     *
     * @param desc  事件描述
     * @param event 事件名
     * @param data  事件数据，可为空
     * @param code  结果码，"200"为成功
     */
    public void confiure(String desc, String event, Map<String, ?> data, String code) {
        // Any exception while building or sending is caught and logged, so a failing record does
        // not reach the caller.
        try {
            JSONObject content = new JSONObject();
            content.put("desc", desc);
            content.put("event", event);
            // A null code is written as an empty string and is still sent as a warning below.
            content.put("code", code == null ? "" : code);
            // The map is stored as its String.valueOf text, not as nested JSON: a null map becomes
            // "null".
            content.put("data", String.valueOf(data));
            BGLog.d("SDK事件：" + content);
            String logType = "200".equals(code) ? BGReportAction.LOG_TYPE_INFO : BGReportAction.LOG_TYPE_WARNING;
            BGReportManager.getInstance().reportLog(content.toString(), logType, null);
        } catch (Exception e) {
            BGLog.e("SDK事件记录异常：" + e.toString());
        }
    }

    /**
     * OPPO机型检测悬浮窗权限
     */
    public void checkFloatOppo() {
        // Returns early unless the manufacturer is "oppo" in any case and the API level is at
        // least 23, where Settings.canDrawOverlays exists.
        if (!"oppo".equalsIgnoreCase(Build.MANUFACTURER) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Activity activity = BGSession.getMainActivity();
        if (activity == null) {
            return;
        }
        boolean canDraw = Settings.canDrawOverlays(activity);
        Map<String, Object> data = new HashMap<>();
        data.put("manufacturer", Build.MANUFACTURER);
        data.put("can_draw_overlays", canDraw);
        // Granted gives code "200" and an info log; denied gives "0" and a warning.
        confiure("OPPO悬浮窗检测", "check_float_oppo", data, canDraw ? "200" : "0");
    }
}
