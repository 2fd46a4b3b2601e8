/*
 * Gets the device's OAID, AAID and VAID from the identifier library, reached only by reflection,
 * and passes them to a BGSDKListener. getDeviceId loads the library's helper class and listener
 * interface by name, builds a dynamic proxy for that interface and hands it to InitSdk. A result
 * reaches the listener either from the proxy's OnSupport handling or, for one InitSdk return code,
 * straight from getDeviceId. Each report sets the inherited isCallBack flag first and uses error
 * code "0".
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

public class BGOaid23Helper extends BGAbsOaidHelper {

    /**
     * Nothing is prepared here; all the work happens in getDeviceId.
     */
    @Override
    public void init(Application application) throws Exception {

    }

    @Override
    public void getDeviceId(final Context context, final BGSDKListener listener) throws Exception {
        // The proxy handler captures this map and fills it only when OnSupport brings a supplier;
        // each getDeviceId call gets its own map.
        final Map<String, Object> map = new HashMap<>();
        Class<?> mdidSdkHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        Class<?> idInterface = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
        // The lookup needs the exact parameter types Context, boolean and the listener interface;
        // a mismatch throws NoSuchMethodException out of getDeviceId.
        Method initSdk = mdidSdkHelper.getMethod("InitSdk", Context.class, boolean.class, idInterface);
        // 通过动态代理实现IIdentifierListener回调
        Object listenerProxy = Proxy.newProxyInstance(idInterface.getClassLoader(), new Class[]{idInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                        // The proxy receives every interface method, but it handles only one whose
                        // name contains "OnSupport", reading a boolean from args[0] and the
                        // supplier from args[1]; any other method returns null.
                        if (method.getName().contains("OnSupport")) {
                            BGLog.e("执行了OnSupport()方法");
                            boolean supported = (boolean) args[0];
                            Object supplier = args[1];
                            // An unsupported device or a null supplier is reported with a null
                            // map, so the listener must accept null data even with code "0".
                            if (null == supplier || !supported) {
                                BGLog.e("本设备不支持获取oaid!");

                                isCallBack = true;

                                listener.onFinish(null, "0");

                                return null;
                            }
                            isCallBack = true;

                            // Each getter's return value is stored as is under "oaid", "aaid" and
                            // "vaid", null included.
                            Class<?> idSupplier = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");

                            Method oaid = idSupplier.getMethod("getOAID");

                            Method aaid = idSupplier.getMethod("getAAID");

                            Method vaid = idSupplier.getMethod("getVAID");

                            map.put("oaid", oaid.invoke(supplier));

                            map.put("aaid", aaid.invoke(supplier));

                            map.put("vaid", vaid.invoke(supplier));

                            listener.onFinish(map, "0");
                        }

                        return null;
                    }
                });
        // The return code picks a branch: 1008615 reports a null map at once, 1008614 only logs
        // and leaves the report to the proxy, and the other listed codes, like any unlisted one,
        // call no listener from here.
        int result = (int) initSdk.invoke(mdidSdkHelper, context, true, listenerProxy);
        if (result == 1008612) {
            BGLog.e("不支持的设备");
        } else if (result == 1008613) {
            BGLog.e("加载配置文件出错");
        } else if (result == 1008611) {
            BGLog.e("不支持的设备厂商");
        } else if (result == 1008614) {
            BGLog.e("获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程");
        } else if (result == 1008615) {
            isCallBack = true;
            listener.onFinish(null, "0");
        } else if (result == 1008616) {
            BGLog.e("配置文件不匹配");
        }
    }
}
