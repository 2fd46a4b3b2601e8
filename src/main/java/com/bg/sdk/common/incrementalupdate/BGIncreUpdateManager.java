package com.bg.sdk.common.incrementalupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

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

    public static void checkVersion() {
        Context context = BGSession.getApplicationContext();
        Map<String, String> params = BGParamsHelper.deviceParams();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("version_code", String.valueOf(info.versionCode));
            params.put("version_name", info.versionName == null ? "" : info.versionName);
        } catch (Exception e) {
            BGLog.e("获取版本号失败：" + e.toString());
            return;
        }
        BGHttp.post("http://api.sdkhost.example/v2/util/checkVersion", params, false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String code) {
                if (!"200".equals(code)) {
                    BGLog.d("版本检测失败：" + code);
                    return;
                }
                JSONObject data = (JSONObject) result.get(BGHttp.DATA);
                if (data == null || data.optInt("has_new") != 1) {
                    BGLog.d("当前已是最新版本");
                    return;
                }
                final String packageUrl = data.optString("package_url");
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
