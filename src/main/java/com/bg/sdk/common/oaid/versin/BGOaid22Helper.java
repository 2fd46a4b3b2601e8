/*
 * Bridges to the MSA mdid library through reflection, with the listener and supplier interfaces
 * loaded from com.bun.miitmdid.interfaces. init does nothing, so no entry call runs before
 * InitSdk. getDeviceId proxies the listener, logs each OnSupport call, and returns an oaid, aaid
 * and vaid map. The code from InitSdk is logged or answered with null, and code 1008616 is also
 * logged as a mismatched configuration.
 */
package com.bg.sdk.common.oaid.versin;

import android.app.Application;
import android.content.Context;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 *  Description: oaid 1.0.22版本辅助策略
 **/
public class BGOaid22Helper extends BGAbsOaidHelper {

    /**
     * Left empty, so BGOaidManager.init succeeds as soon as this class loads.
     */
    @Override
    public void init(Application application) throws Exception{
    }

    @Override
    public void getDeviceId(final Context context, final BGSDKListener listener) throws Exception {
        final Map<String, Object> maps = new HashMap<>();
        Class mdidSdkHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        Class idListener = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
        final Method initSdk = mdidSdkHelper.getMethod("InitSdk", Context.class, boolean.class, idListener);
        // The proxy implements only the interfaces-package listener type that InitSdk was looked
        // up with.
        Object listenerProxy = Proxy.newProxyInstance(idListener.getClassLoader(), new Class[] { idListener }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().contains("OnSupport")) {
                    BGLog.e("执行了OnSupport()方法");
                    // The first argument is read as the support flag and the second as the ID
                    // supplier.
                    boolean supported = (Boolean) args[0];
                    Object supplier  = args[1];

                    // Answers with null when unsupported and sets the shared flag, so the timeout
                    // does not fire again.
                    if(supplier == null || !supported){
                        BGLog.e("本设备不支持获取oaid!");
                        isCallBack = true;
                        listener.onFinish(null, "0");
                        return null;
                    }

                    // The flag is set before the getters are called through the interfaces-package
                    // IdSupplier.
                    isCallBack = true;
                    Class idSupplier = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
                    Method oaid = idSupplier.getMethod("getOAID");
                    Method aaid = idSupplier.getMethod("getAAID");
                    Method vaid = idSupplier.getMethod("getVAID");
                    maps.put("oaid", (String) oaid.invoke(supplier));
                    maps.put("aaid", (String) aaid.invoke(supplier));
                    maps.put("vaid", (String) vaid.invoke(supplier));

                    listener.onFinish(maps, "0");
                }
                return null;
            }
        });
        // The result is unboxed to int; a code with no branch below gets no action here.
        int errCode = (int) initSdk.invoke(mdidSdkHelper,context, true, listenerProxy);
        if (errCode == 1008612) {
            BGLog.e(MSG_NOT_ALLOW_DEVICES);
        } else if (errCode == 1008613) {
            BGLog.e(MSG_LOAD_CONFIG_ERROR);
        } else if (errCode == 1008611) {
            BGLog.e(MSG_NOT_ALLOW_DEVICES_MANUFACTURER);
        } else if (errCode == 1008614) {
            BGLog.e(MSG_ASYNC);
        } else if (errCode == 1008615) {
            isCallBack = true;
            listener.onFinish(null, "0");
        } else if (errCode == 1008616) {
            BGLog.e(MSG_MATCHING_CONFIG_FAIL);
        }

    }
}
