/*
 * Asks the server whether a newer install package exists and, if so, shows a forced-update prompt
 * on the main thread. checkVersion posts the device parameters. Its listener stops on any non-200
 * code, or when the response data does not carry has_new equal to 1. Otherwise it hands
 * package_url to the tips manager through the main handler.
 */
package com.bg.sdk.common.incrementalupdate;

import android.app.Activity;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGTipsManager;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.http.BGHttp;

import java.util.Map;

import org.json.JSONObject;

/**
 * 版本检测：向服务端查询是否有新的安装包，有则弹出强制更新
 */
public class BGIncreUpdateManager {

    /**
     * 公共参数中带有当前安装包的版本号 (app_version_code)
     */
    public static void checkVersion() {
        BGHttp.post("http://api.sdkhost.example/v2/util/checkVersion", BGParamsHelper.deviceParams(), false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String code) {
                // Any code other than the string "200" is only logged, with no retry.
                if (!"200".equals(code)) {
                    BGLog.d("版本检测失败：" + code);
                    return;
                }
                JSONObject data = (JSONObject) result.get(BGHttp.DATA);
                // optInt gives 0 when has_new is missing or not numeric, so only an explicit 1
                // leads to the prompt.
                if (data == null || data.optInt("has_new") != 1) {
                    BGLog.d("当前已是最新版本");
                    return;
                }
                final String packageUrl = data.optString("package_url");
                // Posting to the main handler runs the dialog on the main looper, whatever thread
                // delivered the callback. The activity is read only when the task runs, and a null
                // activity silently drops the prompt.
                BGSession.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = BGSession.getMainActivity();
                        if (activity != null) {
                            BGTipsManager.getInstance().showForceUpdate(activity, packageUrl);
                        }
                    }
                });
            }
        });
    }
}
