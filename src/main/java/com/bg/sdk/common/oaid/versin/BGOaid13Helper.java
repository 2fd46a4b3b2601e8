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
 *  Description: oaid 1.0.13版本辅助策略
 **/
public class BGOaid13Helper extends BGAbsOaidHelper {

    @Override
    public void init(Application application) throws Exception{
        // Version 1.0.13 runs JLibrary.InitEntry before InitSdk. The method is static, so the
        // receiver passed to invoke is ignored.
        Class jl = Class.forName("com.bun.miitmdid.core.JLibrary");
        Method init = jl.getMethod("InitEntry", Context.class);
        init.invoke(jl, application);
    }

    @Override
    public void getDeviceId(final Context context, final BGSDKListener listener) throws Exception {
        final Map<String, Object> maps = new HashMap<>();
        Class MdidSdkHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        // In this version the listener and IdSupplier live under com.bun.supplier, not
        // com.bun.miitmdid.
        Class IIdentifierListener = Class.forName("com.bun.supplier.IIdentifierListener");
        final Method InitSdk = MdidSdkHelper.getMethod("InitSdk", Context.class, boolean.class, IIdentifierListener);
        // A dynamic proxy implements the interface known only by name. Only a method whose name
        // contains "OnSupport" is handled.
        Object o = Proxy.newProxyInstance(IIdentifierListener.getClassLoader(), new Class[] { IIdentifierListener }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().contains("OnSupport")) {
                    boolean supported = (Boolean) args[0];
                    Object idSuppliter  = args[1];

                    // An unsupported device or a missing supplier still finishes the listener with
                    // a null map.
                    if(idSuppliter == null || !supported){
                        BGLog.e("本设备不支持获取oaid!");
                        isCallBack = true;
                        listener.onFinish(null, "0");
                        return null;
                    }

                    isCallBack = true;
                    Class sl = Class.forName("com.bun.supplier.IdSupplier");
                    Method oaid = sl.getMethod("getOAID");
                    Method aaid = sl.getMethod("getAAID");
                    Method vaid = sl.getMethod("getVAID");
                    maps.put("oaid", (String) oaid.invoke(idSuppliter));
                    maps.put("aaid", (String) aaid.invoke(idSuppliter));
                    maps.put("vaid", (String) vaid.invoke(idSuppliter));

                    listener.onFinish(maps, "0");
                }
                return null;
            }
        });
        // InitSdk is static. Only 1008615 finishes the listener here; the other codes are logged
        // and leave the result to OnSupport or the 2000 ms fallback.
        Object invoke = InitSdk.invoke(MdidSdkHelper,context, true, o);
        int errCode = (int) invoke;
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
        }
    }
}
