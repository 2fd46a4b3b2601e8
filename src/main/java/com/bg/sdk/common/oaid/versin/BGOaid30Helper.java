/*
 * Reads the device's OAID, AAID and VAID through the identifier library by reflection, once the
 * library has been given a certificate. init loads the native library; getDeviceId first makes
 * sure a certificate is installed, fetching it from the server and calling itself again when none
 * is stored, then registers a dynamic-proxy listener with InitSdk. The proxy asks the supplier
 * whether the device is supported before reading the three ids. The private isCertInit is set only
 * from InitCert's result and stays true after a success, so later calls skip certificate setup.
 * loadPemFromAssetFile separately reads a PEM file from app storage.
 */
package com.bg.sdk.common.oaid.versin;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.init.BGInitAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
* @describe Oaid
*
*/
public class BGOaid30Helper extends BGAbsOaidHelper {
    /**
     * While this is false, each getDeviceId call attempts certificate setup again.
     */
    private boolean isCertInit = false;

    /**
     * Computed once when the class initializes, so BGSession must already hold an application
     * context by then; the result is <filesDir>/files/cert.pem.
     */
    private static final String CERT_PATH = BGSession.getApplicationContext()
            .getFilesDir().getAbsoluteFile() + File.separator + "files" + File.separator + "cert.pem";

    @Override
    public void init(Application application) throws Exception {
        try {
            BGLog.d("加载oaid模块");
            // The native library must load before the identifier library is used; a missing or
            // incompatible library throws UnsatisfiedLinkError, which this catch handles too.
            System.loadLibrary("msaoaidsec");

        } catch (Exception | UnsatisfiedLinkError e) {
            // Load failures are only printed; init returns normally either way.
            e.printStackTrace();
        }
    }

    @Override
    public void getDeviceId(final Context context, final BGSDKListener listener) throws Exception {
        if (!isCertInit) {
            try {
                // The certificate text is stored under the "msa-cert" key; an empty value means
                // nothing is stored yet.
                String certContent = BGSPHelper.loadCustom("msa-cert");
                if (certContent.length() == 0) {
                    // 本地没有证书时先向服务器请求，保存后重新获取
                    BGInitAction.requestMsaInfo(new BGSDKListener() {
                        @Override
                        public void onFinish(Map<String, Object> map, String errorCode) {
                            try {
                                if ("200".equals(errorCode)) {
                                    JSONObject cert = (JSONObject) map.get("data");
                                    BGSPHelper.saveCustom("msa-cert", cert.optString("content"));
                                    BGOaid30Helper.this.getDeviceId(context, listener);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    });
                    return;
                }
                Class<?> mdidSdkHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
                Method initCert = mdidSdkHelper.getMethod("InitCert", Context.class, String.class);
                // InitCert's boolean result alone decides whether certificate setup counts as
                // done.
                isCertInit = (boolean) initCert.invoke(mdidSdkHelper, context, certContent);
            } catch (Error e) {
                e.printStackTrace();
            }
            // After a failed setup the id lookup below still runs.
            if (!isCertInit) {
                BGSPHelper.loadCustomOnce("msa-cert");
                BGLog.e("getDeviceIds: cert init failed");
            }
        }

        Class<?> mdidSdkHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");

        Class<?> idInterface = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");

        Method initSdk = mdidSdkHelper.getMethod("InitSdk", Context.class, boolean.class, idInterface);

        // 通过动态代理实现IIdentifierListener回调
        Object listenerProxy = Proxy.newProxyInstance(idInterface.getClassLoader(), new Class[]{idInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                        // This handler matches a lowercase "onSupport" and takes only the supplier
                        // from args[0]; support is asked of the supplier itself rather than passed
                        // as an argument.
                        if (method.getName().contains("onSupport")) {
                            BGLog.e("执行了OnSupport()方法");

                            Object supplier = args[0];
                            Class<?> idSupplier = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");

                            Method isSupported = idSupplier.getMethod("isSupported");
                            boolean supported = (boolean) isSupported.invoke(supplier);

                            // An unsupported device is reported with a null map and code "0", the
                            // same way as InitSdk's 1008615 code below.
                            if (!supported) {
                                BGLog.e("本设备不支持获取oaid!");

                                isCallBack = true;

                                listener.onFinish(null, "0");

                                return null;
                            }
                            isCallBack = true;

                            // Each callback builds its own map, so repeated callbacks never share
                            // entries.
                            Map<String, Object> map = new HashMap<>();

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
        // 1008615 reports a null map immediately, 1008614 only logs and leaves the report to the
        // proxy, and the other codes, listed or not, call no listener here.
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

    /**
     * Returns the file's text with each line ended by '\n', or null when the file is missing or
     * reading fails; for example, lines "A" and "B" give "A\nB\n".
     */
    public static String loadPemFromAssetFile() {
        try {
            File certFile = new File(CERT_PATH);

            if (!certFile.exists()) {
                return null;
            }

            // The reader, and the stream under it, close on every path.
            FileInputStream in = new FileInputStream(certFile);

            try (BufferedReader bf = new BufferedReader(new InputStreamReader(in))) {

                String line;

                StringBuilder stringBuilder = new StringBuilder();

                while ((line = bf.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append('\n');
                }

                return stringBuilder.toString();
            }
        } catch (IOException e) {
            // Read errors are logged and turned into null, so callers must check for null rather
            // than catch.
            Log.e("BGLOG","loadPemFromAssetFile failed");
            e.printStackTrace();
            return null;
        }
    }
}
