/*
 * Requests the mini-game settings through BGInitAction and, when the server enables them, shows
 * the mini-game floating entry on the main activity. toConfig reshapes the response's data object
 * into the string and array values the float view reads. The caller's listener then gets the raw
 * result and code. isMiniGameRun is a volatile flag changed only through its setter.
 */
package com.bg.sdk.common;

import com.bg.sdk.floatwin.BGFloatWinManager;
import com.bg.sdk.init.BGInitAction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 小游戏：初始化时向服务端请求小游戏配置，开启时显示小游戏悬浮入口
 */
public class BGMiniGameManager {
    private static BGMiniGameManager instance;

    // 小游戏页面（BGActivity）是否正在运行
    private volatile boolean isMiniGameRun;

    private BGMiniGameManager() {
    }

    public static BGMiniGameManager getInstance() {
        if (instance == null) {
            instance = new BGMiniGameManager();
        }
        return instance;
    }

    public boolean isMiniGameRun() {
        return isMiniGameRun;
    }

    public void setMiniGameRun(boolean miniGameRun) {
        isMiniGameRun = miniGameRun;
    }

    /**
     * 请求小游戏配置，服务端开启时显示小游戏入口；无论结果如何都回调 listener
     */
    public void showMiniGame(final BGSDKListener listener) {
        BGInitAction.requestMiniGameInfo(new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String code) {
                try {
                    // A "data" value that is not a JSONObject throws ClassCastException, which the
                    // catch below logs.
                    JSONObject data = result == null ? null : (JSONObject) result.get("data");
                    // Shown only for code "200" with data present and is_show_mini_game equal to
                    // 1; optInt gives 0 for a missing key.
                    if ("200".equals(code) && data != null && data.optInt("is_show_mini_game") == 1) {
                        BGFloatWinManager.getInstance().showMiniGameFloatView(BGSession.getMainActivity(), toConfig(data));
                    } else {
                        BGLog.d("小游戏未开启：" + code);
                    }
                } catch (Exception e) {
                    BGLog.e("小游戏入口显示失败：" + e.toString());
                }
                // Outside the try, so the listener is called even when showing the entry failed.
                listener.onFinish(result, code);
            }
        });
    }

    /**
     * 转成 BGFloatView2 读取的配置：duration、is_show_mini_game 为字符串，icon_url 为字符串数组
     */
    private Map<String, Object> toConfig(JSONObject data) {
        Map<String, Object> config = new HashMap<String, Object>();
        // A missing duration is read as 0 and stored as "0".
        config.put("duration", String.valueOf(data.optLong("duration")));
        config.put("is_show_mini_game", String.valueOf(data.optInt("is_show_mini_game")));
        config.put("msg", data.optString("msg"));
        config.put("game_url", data.optString("game_url"));
        JSONArray icons = data.optJSONArray("icon_url");
        // icon_url is passed on only with at least two entries; with zero or one, the key is left
        // out.
        if (icons != null && icons.length() >= 2) {
            String[] iconUrls = new String[icons.length()];
            for (int i = 0; i < icons.length(); i++) {
                iconUrls[i] = icons.optString(i);
            }
            config.put("icon_url", iconUrls);
        }
        return config;
    }
}
