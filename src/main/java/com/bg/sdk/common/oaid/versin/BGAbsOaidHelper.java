/*
 * Base contract for the OAID helpers: init prepares the library, and getDeviceId requests IDs and
 * reports them through the listener. The static volatile isCallBack is shared by every helper and
 * by BGOaidManager. Callbacks write it, and the manager's main-thread timer reads it.
 */
package com.bg.sdk.common.oaid.versin;

import android.app.Application;
import android.content.Context;

import com.bg.sdk.common.BGSDKListener;

public abstract class BGAbsOaidHelper {
    public static volatile boolean isCallBack = false;
    protected static final String MSG_LOAD_CONFIG_ERROR = "加载配置文件出错";
    protected static final String MSG_MATCHING_CONFIG_FAIL = "配置文件不匹配";
    protected static final String MSG_NOT_ALLOW_DEVICES = "不支持的设备";
    protected static final String MSG_NOT_ALLOW_DEVICES_MANUFACTURER = "不支持的设备厂商";
    protected static final String MSG_ASYNC = "获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程";

    public abstract void init(Application application) throws Exception;
    public abstract void getDeviceId(Context context, BGSDKListener listener) throws Exception;
}
