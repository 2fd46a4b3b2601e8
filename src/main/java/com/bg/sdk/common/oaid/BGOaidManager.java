/*
 * Picks an OAID helper class by version and asks it for device IDs, making sure the listener
 * always hears back. init stores the configured version in the session (default "1.0.25"), loads
 * the helper named by the version's third dot segment and initializes it. initMdidSDK must run
 * after init; otherwise the helper is still null and it answers null at once.
 */
package com.bg.sdk.common.oaid;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.oaid.versin.BGAbsOaidHelper;

public class BGOaidManager {
    /**
     * Null until init loads a helper class; initMdidSDK treats null as "no OAID available".
     */
    static BGAbsOaidHelper oaidHelper;

    /**
     * 初始化oaid
     */
    public static void init(Application application){
        try {
            // 获取oaid的版本
            String oaidVersion = BGCHParams.getParams("TX_OAID_VERSION");
            if(oaidVersion != null && oaidVersion.length() > 0){
                BGSession.setOaidVersion(oaidVersion);
            }
            String version = BGSession.getOaidVersion();
            if(version == null || version.length() == 0){
                // With no configured or stored version, this default class is loaded and its
                // version recorded, so later calls take the split branch.
                oaidHelper = (BGAbsOaidHelper) Class.forName("com.bg.sdk.common.oaid.versin.BGOaid25Helper").newInstance();
                BGSession.setOaidVersion("1.0.25");
                version = BGSession.getOaidVersion();
            }else {
                // Example: "1.0.13" splits into 1, 0 and 13, which loads BGOaid13Helper; a version
                // with fewer than three segments throws here and the catch only logs it.
                String[] split = version.split("\\.");
                oaidHelper = (BGAbsOaidHelper) Class.forName("com.bg.sdk.common.oaid.versin.BGOaid"+split[2]+"Helper").newInstance();
            }

            oaidHelper.init(application);
            BGLog.e("初始化oaid成功！当前oaid版本："+ version);
        }catch (Exception e){
            BGLog.e("初始化oaid异常:" + e.toString());
        }
    }

    /**
     * 调用SDK获取OAID
     */
    public static void initMdidSDK(final Context context,final BGSDKListener listener) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            listener.onFinish(null, "0");
            return;
        }
        // Cleared before each request so the delayed check below watches only this request.
        BGAbsOaidHelper.isCallBack = false;
        try {
            if(oaidHelper != null){
                oaidHelper.getDeviceId(context,listener);
            }else {
                BGAbsOaidHelper.isCallBack = true;
                listener.onFinish(null, "0");
            }
        } catch (Exception e) {
            BGLog.e("（此信息不影响SDK正常运行）OAID获取异常：" + e);
            BGAbsOaidHelper.isCallBack = true;
            listener.onFinish(null, "0");
        }
        // Also scheduled after the error branches, but they set isCallBack first, so this timer
        // then stays silent.
        BGSession.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 如果未回调，则当回调处理
                if(!BGAbsOaidHelper.isCallBack){
                    listener.onFinish(null, "0");
                }
            }
        }, 2000);
    }
}
