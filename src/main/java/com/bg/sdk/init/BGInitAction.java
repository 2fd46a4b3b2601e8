/*
 * Builds SDK backend requests from BGParamsHelper.deviceParams(), posts them with BGHttp and hands
 * each result to the caller's listener. The init request also reports which runtime permissions
 * are granted. On success it stores the parsed init model in BGSession, and it passes the result
 * to BGCheckManager before the caller. The force-update and anti-addiction requests need login
 * info; without it they call the listener with two nulls and send nothing.
 */
package com.bg.sdk.init;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bg.sdk.check.BGCheckManager;
import com.bg.sdk.common.BGGsonUtil;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.http.BGHttp;

import java.util.Map;

public class BGInitAction {

    /**
     * gameInit
     */
    public static void requestSdkInit(BGSDKListener listener) {
        Map<String, String> map = BGParamsHelper.deviceParams();
        // Collects the names of granted permissions joined by commas: if phone and location are
        // granted, the result is "READ_PHONE_STATE,ACCESS_FINE_LOCATION". Below Android 6.0
        // nothing is checked and the string stays empty.
        StringBuffer sb = new StringBuffer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The main activity must be set in BGSession, or these calls throw.
            int phoneStatePermission = BGSession.getMainActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int storagePermission = BGSession.getMainActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int locationPermission = BGSession.getMainActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
                sb.append("READ_PHONE_STATE");
            }
            if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("WRITE_EXTERNAL_STORAGE");
            }
            if (locationPermission == PackageManager.PERMISSION_GRANTED) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("ACCESS_FINE_LOCATION");
            }
        }
        // The key is sent even when its value is empty.
        map.put("main_permission", sb.toString());

        BGHttp.post("https://sdk.example/v2/init/init", map, false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> object, String errorCode) {
                // errorCode must be non-null. On "200" the data entry is parsed into BGInitModel
                // and stored before the listener runs, so the caller can read it from BGSession.
                if (errorCode.equals("200")) {
                    BGSession.setInitModel(new BGGsonUtil().fromJson(object.get("data").toString(), BGInitModel.class));
                }
                BGCheckManager.getInstance().confiure("游戏初始化", "game_init", object, errorCode);
                listener.onFinish(object, errorCode);
            }
        });
    }

    /**
     * 在线强更
     */
    public static void requestForceUpdate(BGSDKListener listener){
        if (BGSession.getLoginInfo() == null) {
            listener.onFinish(null, null);
            return;
        }
        Map<String, String> map = BGParamsHelper.deviceParams();
        map.put("token", BGSession.getLoginInfo().getAuthorizeCode());
        map.put("tx_id", BGSession.getLoginInfo().getUserId());
        BGHttp.post("https://sdk.example/v2/popup/forceUpgrade", map, false, listener);
    }

    /**
     * 防沉迷
     */
    public static void requestAntiAddiction(BGSDKListener listener) {
        if (BGSession.getLoginInfo() == null) {
            listener.onFinish(null, null);
            return;
        }
        Map<String, String> map = BGParamsHelper.deviceParams();
        map.put("token", BGSession.getLoginInfo().getAuthorizeCode());
        map.put("tx_id", BGSession.getLoginInfo().getUserId());
        BGHttp.post("https://sdk.example/v2/user/checkAntiIndulgence", map, false, listener);
    }

    /**
     * 小游戏
     */
    public static void requestMiniGameInfo(BGSDKListener listener) {
        BGHttp.post("https://sdk.example/v2/util/miniGame", BGParamsHelper.deviceParams(), false, listener);
    }

    /**
     * 获取msa info
     */
    public static void requestMsaInfo(BGSDKListener listener) {
        BGHttp.post("https://sdk.example/v2/info/getPackageCert", BGParamsHelper.deviceParams(), false, listener);
    }

}
