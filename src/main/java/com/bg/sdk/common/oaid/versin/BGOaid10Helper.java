/*
 * Reaches the MSA mdid library only through reflection, so none of its classes are needed at
 * compile time. init calls JLibrary.InitEntry with the application. getDeviceId wraps the listener
 * in a dynamic proxy for com.bun.miitmdid.core.IIdentifierListener and passes it to
 * MdidSdkHelper.InitSdk. It then acts on the returned code, while the proxy delivers the ID map
 * later.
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
 *  Description: OAID 1.0.10 版本辅助策略
 **/
public class BGOaid10Helper extends BGAbsOaidHelper {

    @Override
    public void init(Application application) throws Exception{
        Class jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");
        Method init = jLibrary.getMethod("InitEntry", Context.class);
        // InitEntry is invoked with the Class object as the receiver, which works because
        // reflection ignores the receiver for static methods.
        init.invoke(jLibrary, application);
    }

    @Override
    public void getDeviceId(final Context context, final BGSDKListener listener) throws Exception {
        final Map<String, Object> maps = new HashMap<>();
        Class mdidSdkHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        Class idListener = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
        final Method initSdk = mdidSdkHelper.getMethod("InitSdk", Context.class, boolean.class, idListener);
        // The proxy turns the library's callback into a BGSDKListener call.
        Object listenerProxy = Proxy.newProxyInstance(idListener.getClassLoader(), new Class[] { idListener }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Only methods whose name contains OnSupport are handled; every other call on the
                // proxy returns null.
                if (method.getName().contains("OnSupport")) {
                    // The code expects the support flag as the first argument and the ID supplier
                    // as the second.
                    boolean supported = (Boolean) args[0];
                    Object supplier  = args[1];

                    // An unsupported device or a missing supplier still answers the listener with
                    // null and sets the flag, so the manager's timer does not answer a second
                    // time.
                    if(supplier == null || !supported){
                        BGLog.e("本设备不支持获取oaid!");
                        isCallBack = true;
                        listener.onFinish(null, "0");
                        return null;
                    }

                    // Set before the getters run, so the timer stays silent once a supplier has
                    // arrived.
                    isCallBack = true;
                    Class idSupplier = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
                    Method oaid = idSupplier.getMethod("getOAID");
                    Method aaid = idSupplier.getMethod("getAAID");
                    Method vaid = idSupplier.getMethod("getVAID");
                    // Each getter result is cast to String; a null ID is stored as a null map
                    // value.
                    maps.put("oaid", (String) oaid.invoke(supplier));
                    maps.put("aaid", (String) aaid.invoke(supplier));
                    maps.put("vaid", (String) vaid.invoke(supplier));

                    listener.onFinish(maps, "0");
                }
                return null;
            }
        });
        // The int result is unboxed from the reflective call; codes not listed below are ignored,
        // and the manager's timer covers them.
        int errCode = (int) initSdk.invoke(mdidSdkHelper,context, true, listenerProxy);
        if (errCode == 1008612) {
            BGLog.e(MSG_NOT_ALLOW_DEVICES);
        } else if (errCode == 1008613) {
            BGLog.e(MSG_LOAD_CONFIG_ERROR);
        } else if (errCode == 1008611) {
            BGLog.e(MSG_NOT_ALLOW_DEVICES_MANUFACTURER);
        } else if (errCode == 1008614) {
            // Only logged, because the result is expected to come later through the proxy.
            BGLog.e(MSG_ASYNC);
        } else if (errCode == 1008615) {
            // This code answers the listener with null at once and sets the flag so the timer does
            // not repeat it.
            isCallBack = true;
            listener.onFinish(null, "0");
        }
    }
}
