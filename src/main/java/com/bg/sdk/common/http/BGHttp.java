/*
 * Wraps the Sysavan HTTP client for the SDK. post rewrites the host, adds the key and an MD5
 * signature to the caller's parameter map, and sends a JSON or file-upload request. The reply is
 * turned into a map with msg, data and code for the listener. download GETs a file to a path and
 * reports the path. Every failure goes through requestFail, which for code "0" starts a
 * connectivity probe and flips the static switchFlag, so later posts go to the backup host.
 */
package com.bg.sdk.common.http;

import com.bg.sdk.common.BGException;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGSecureHelper;
import com.bg.sdk.common.ui.BGLoading;
import com.bg.sdk.report.BGReportManager;
import com.sysavan.http.SysavanHttp;
import com.sysavan.http.IHttpListener;
import com.sysavan.http.Request;
import com.sysavan.http.RequestType;
import com.sysavan.http.Response;
import com.sysavan.http.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static; the only mutable state is switchFlag.
 */
public class BGHttp {
    public static final String MSG = "msg";
    public static final String DATA = "data";

    /**
     * Set in requestFail when the failure code is "0". It becomes true if the failed url still
     * held the primary host, and false otherwise, so repeated failures alternate between the
     * primary and backup hosts.
     */
    private static boolean switchFlag = false;//是否切换

    public static void post(String url, Map<String, String> params, boolean hasLoading, BGSDKListener listener) {
        post(url, params, null, hasLoading, listener);
    }

    /**
     * The caller's params map is modified: itx_key and sign are added to it.
     */
    public static void post(String url, Map<String, String> params, List<File> files, boolean hasLoading, BGSDKListener listener) {
        if (hasLoading)
            BGLoading.show();
        // The replacement domain is applied first. Once it is applied, the primary host text is
        // gone and the backup switch below changes nothing.
        if (BGUrl.REPLACE_DOMIN != null && BGUrl.REPLACE_DOMIN.length() > 0) {
            url = url.replace("http://api.sdkhost.example", BGUrl.REPLACE_DOMIN);
        }
        if (switchFlag) {
            url = url.replace("http://api.sdkhost.example", "http://api2.sdkhost.example");
        }

        if (BGSecureHelper.getKey().length() > 0) {
            // The key is added before signing so it is part of the signed string.
            params.put("itx_key", BGSecureHelper.getKey());
        }

        // Sign is added last, so it is not included in its own hash.
        params.put("sign", sign(params));
        final String finalUrl = url;
        // 3 s connect and 6 s read timeouts. The type stays JSON unless files are attached.
        Request request = Request.create().setParams(params).setEncode(true).setConnectTimeOut(3000).setReadTimeOut(6000).setRequestType(RequestType.JSON).setUrl(url);
        if (files != null && files.size() > 0) {
            request.setRequestType(RequestType.FileUpload);
            request.setFiles(files);
            if (params.get("fileKey") != null && params.get("fileKey").length() > 0) {
                request.setFileKey(params.get("fileKey"));
            }
        }
        SysavanHttp.post(request, new IHttpListener() {
            @Override
            public void onSuccess(Response response) {
                printRequest("POST请求成功", finalUrl, params, response.responseCode, response.result);
                requestSuccess(finalUrl, response.result, listener);
                // Runs after each successful post, so any cached "request_error" text is sent as
                // an ERROR report.
                checkErrorLog();
            }

            @Override
            public void onFailure(final Exception e, final int code) {
                printRequest("POST请求失败", finalUrl, params, code, e.toString());
                requestFail(finalUrl, params, e.getLocalizedMessage(), code + "", listener);
            }

            private void checkErrorLog() {
                String cache = BGSPHelper.loadCustom("request_error");
                if (cache.length() > 0) {
                    BGReportManager.getInstance().reportLog(cache, "ERROR", new BGSDKListener() {
                        @Override
                        public void onFinish(Map<String, Object> result, String code) {
                            if (code.equals("200")) {
                                BGSPHelper.loadCustomOnce("request_error");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Applies only the replacement domain, not switchFlag. Any existing file at path is deleted
     * first, and missing parent directories are created.
     */
    public static void download(String url, final String path,final BGSDKListener listener) {
        if (BGUrl.REPLACE_DOMIN != null && BGUrl.REPLACE_DOMIN.length() > 0) {
            url = url.replace("http://api.sdkhost.example", BGUrl.REPLACE_DOMIN);
        }

        File file = new File(path);
        if(file.exists()) {
            file.delete();
        }
        if(!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        Map<String, String> params = new HashMap<>();
        final String finalUrl = url;
        Request request = Request.create().setParams(params).setMethod("GET").setReadTimeOut(6000).setUrl(url).setDownloadFilePath(path).setRequestType(RequestType.Download);
        //http请求
        SysavanHttp.get(request,new IHttpListener(){
            @Override
            public void onSuccess(Response response) {
                printRequest("POST请求成功",finalUrl,params,response.responseCode,response.result);
                BGLoading.dismiss();
                Map<String,Object> resultMap = new HashMap<>();
                resultMap.put("file_path",response.result);
                // Unlike post, the code passed on is the HTTP response code as a string, and
                // file_path is the client's result string.
                listener.onFinish(resultMap,response.responseCode + "");
            }

            @Override
            public void onFailure(final Exception e,final int code) {
                printRequest("POST请求失败",finalUrl,params,code,e.toString());
                requestFail(finalUrl, params, e.getLocalizedMessage(), code + "", listener);
            }
        });
    }


    /**
     * The code given to the listener is the "code" field of the JSON body, not the HTTP status. If
     * the body is not valid JSON, msg holds the exception text and the code comes from
     * BGException.netWorkFail with "802".
     */
    private static void requestSuccess(String url, String data, BGSDKListener listener) {
        if (BGUrl.REPLACE_DOMIN != null && BGUrl.REPLACE_DOMIN.length() > 0) {
            url = url.replace("http://api.sdkhost.example", BGUrl.REPLACE_DOMIN);
        }
        BGLoading.dismiss();
        // The loading dialog is dismissed even when there is no listener.
        if (listener == null) return;
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(data);
            map.put(MSG, jsonObject.optString(MSG));
            map.put(DATA, jsonObject.optJSONObject(DATA));
            String code = jsonObject.optString("code");
            map.put("code",code);
            listener.onFinish(map, code);
        } catch (Exception e) {
            e.printStackTrace();
            map.put(MSG, e.toString());
            listener.onFinish(map, BGException.netWorkFail(url, null, "802", data));
        }
    }
    private static void requestFail(String url, Map<String, String> params, String msg, String code, BGSDKListener listener) {
        if (BGUrl.REPLACE_DOMIN != null && BGUrl.REPLACE_DOMIN.length() > 0) {
            url = url.replace("http://api.sdkhost.example", BGUrl.REPLACE_DOMIN);
        }
        BGLoading.dismiss();
        if (listener == null) return;

        // Only code "0" starts the background connectivity check and records the switch state as
        // the has_switch_url extended parameter.
        if ("0".equals(code)) {
            ThreadPoolManager.getInstance().execute(BGHttp.GetNetStatus());
            // url has already been through the replacement-domain rewrite above. When a
            // replacement domain is set, the url no longer holds the primary host, so this sets
            // false.
            switchFlag = url.contains("http://api.sdkhost.example");
            BGParamsHelper.addExtendParams("has_switch_url", switchFlag ? "1" : "0");
        }

        String codeMsg = "未知错误";
        // msg is read as JSON. If it is not JSON, the default text stays. If it is JSON without
        // msg, optString gives an empty string.
        if (msg != null) {
            try {
                JSONObject jsonObject = new JSONObject(msg);
                codeMsg = jsonObject.optString(BGHttp.MSG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Map<String, Object> map = new HashMap<>();
        map.put(BGHttp.MSG, codeMsg);
        listener.onFinish(map, BGException.netWorkFail(url, params, code, msg));
    }


    /**
     * Probes general connectivity with a GET and 5 s timeouts. It stores net_status "1" only when
     * the response body stream opens; HttpURLConnection throws for status 400 and above. Any
     * exception leaves it at "0".
     */
    private static Runnable GetNetStatus() {
        return new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlc = null;

                boolean urlServerReachable = false;

                String checkedUrl = "https://www.baidu.com/";
                try { // Check for connectivity to the Internet
                    urlc = (HttpURLConnection) new URL(checkedUrl).openConnection();
                    urlc.setConnectTimeout(5000);
                    urlc.setReadTimeout(5000);
                    urlc.setRequestMethod("GET");

                    // getResponseCode returns -1 when the reply is not valid HTTP, so that case is
                    // treated as a failure.
                    if (urlc.getResponseCode() == -1) {
                        throw new IOException("Could not retrieve response code from HttpUrlConnection.");
                    }

                    InputStream inputStream;
                    try {
                        inputStream = urlc.getInputStream();
                        urlServerReachable = true;
                    } catch (IOException e) {
                        inputStream = urlc.getErrorStream();
                    }
                    try {
                        if (inputStream != null)
                            inputStream.close();
                        urlc.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (urlc != null) {
                        try {
                            urlc.disconnect();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Error error) {
                    if (urlc != null) {
                        try {
                            urlc.disconnect();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    BGParamsHelper.addExtendParams("net_status", "0");
                    throw error;
                }


                BGParamsHelper.addExtendParams("net_status", urlServerReachable ? "1" : "0");
            }
        };
    }

    private static void printRequest(String type, String url, Map params, int responseCode, String result) {
        if (BGUrl.REPLACE_DOMIN != null && BGUrl.REPLACE_DOMIN.length() > 0) {
            url = url.replace("http://api.sdkhost.example", BGUrl.REPLACE_DOMIN);
        }
        StringBuffer sb = new StringBuffer();
        // Params are logged after itx_key and sign have been added to them.
        sb.append("\n=================").append(type).append(":\n").append("url:").append(url).append("\n").append("参数:").append(new JSONObject(params));
        BGLog.d(sb.toString());
        StringBuffer sb2 = new StringBuffer();
        sb2.append("\n================= 结果:").append(responseCode).append("\n").append(result);
        BGLog.d(sb2.toString());
    }

    /**
     * Sorts entries by key using String.compareTo, so uppercase sorts before lowercase. It skips
     * null keys and values and joins the rest as "key=value&", keeping the trailing "&". Example:
     * {b=2, a=1} gives "a=1&b=2&", which is then hashed. Any exception gives an empty signature.
     */
    private static String sign(Map<String, String> parameters) {
        String sign = "";

        try {
            List<Map.Entry<String, String>> param = new ArrayList<Map.Entry<String, String>>(parameters.entrySet());
            Collections.sort(param, new Comparator<Map.Entry<String, String>>() {
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    return (o1.getKey()).compareTo(o2.getKey());
                }
            });

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < param.size(); i++) {
                if (param.get(i).getKey() == null) {
                    continue;
                }
                String key = param.get(i).getKey();
                String value = param.get(i).getValue();
                if (value == null) continue;


                sb.append(key + "=" + value + "&");
            }
            String stringA = sb.toString();

            sign = stringToMD5(stringA);
        } catch (Exception e) {
            sign = "";
        }
        return sign;
    }

    // 计算字符串的MD5摘要，返回小写十六进制
    public static String stringToMD5(String plainText) {
        byte[] secretBytes = null;
        try {
            secretBytes = MessageDigest.getInstance("MD5").digest(plainText.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        StringBuilder md5code = new StringBuilder(secretBytes.length * 2);
        for (byte secretByte : secretBytes) {
            int value = secretByte & 0xff;
            // Pads values below 0x10 so each byte gives two characters, for example 0x0a becomes
            // "0a" rather than "a".
            if (value < 0x10) {
                md5code.append("0");
            }
            md5code.append(Integer.toHexString(value));
        }
        return md5code.toString().toLowerCase();
    }
}
