/*
 * Exposes native SDK functions to the H5 page: login, logout, payment, role data reporting, a URL
 * hook and a reward video, with INTERFACE_NAME as the name for the JavaScript bridge. Bridge
 * methods are called off the main thread, so each action is posted to a main-looper Handler before
 * it touches ITXUnionSDK or the WebView. Results return as JavaScript calls, through BGH5InvokeJs
 * for login and directly on the stored WebView for the reward video. getParams is the exception:
 * it returns a string cached on the main thread when the object is built.
 */
package com.bg.h5;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.prisara.ad.ITXAdUnionSDK;
import com.prisara.ad.listener.ITXAdListener;
import com.prisara.union.ITXUnionSDK;
import com.prisara.union.common.ITXLog;
import com.prisara.union.entity.ITXDataEntity;
import com.prisara.union.entity.ITXLoginEntity;
import com.prisara.union.entity.ITXOrderEntity;
import com.prisara.union.listener.ITXLoginListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js交互
 */
public class BGH5JsInterface {

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls the
     * bridge.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    //提供给js调用的接口名称
    public static final String INTERFACE_NAME = "ITXH5SDK";

    private WebView webView;

    public BGH5JsInterface(WebView webView){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Serializes the SDK params once into a JSON object string; later changes to those
                // params are not seen by getParams.
                JSONObject jsonObject = new JSONObject(ITXUnionSDK.getITXParams());
                paramString = jsonObject.toString();
            }
        });
        this.webView =webView;
    }

    /**
     * Field initializers run before the constructor body, so the posted assignment later replaces
     * this value and is not undone by it; until then getParams returns "".
     */
    private String paramString = "";

    /**
     * 登陆
     */
    @JavascriptInterface
    public void login(){
        ITXLog.d("JavascriptInterface:login");
        handler.post(new Runnable() {
            @Override
            public void run() {
                BGLog.e("当前线程2："+ Thread.currentThread().getName()+"---:"+ Thread.currentThread().getId());

                ITXUnionSDK.login(new ITXLoginListener() {
                    @Override
                    public void loginSuccess(ITXLoginEntity loginInfo) {
                        // The result reaches the page as onITXLogin through BGH5InvokeJs.
                        BGH5InvokeJs.getInstance().onLoginCallBack(loginInfo,true);
                    }

                    @Override
                    public void loginFail(Object o) {
                        BGH5InvokeJs.getInstance().onLoginCallBack(o,false);
                    }
                });
            }
        });

    }

    /**
     * 退出账号
     */
    @JavascriptInterface
    public void loginOut(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The outcome reaches the page through the logout listener passed to mainInit in
                // BGH5GameActivity.
                ITXUnionSDK.loginOut();
            }
        });
    }

    /**
     * 常量渠道sdk定制
     */
    @JavascriptInterface
    public String getParams(){
        ITXLog.d("JavascriptInterface:getParams");
        // Runs on the bridge thread and only reads the cached string, so it answers without
        // waiting for the main thread.
        return paramString;
    }

    /**
     * 调用支付接口
     * @param jsParams
     */
    @JavascriptInterface
    public void pay(final String jsParams){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Missing keys become "" through optString. money must parse as a whole
                    // number, e.g. "600" gives 600, while "6.00" or a missing money throws
                    // NumberFormatException, which is caught, so no payment starts and the page is
                    // not told.
                    JSONObject jsonObject = new JSONObject(jsParams);
                    ITXOrderEntity entity = ITXOrderEntity.create();

                    String tradeNo = jsonObject.optString("tradeNo");
                    String money = jsonObject.optString("money");
                    String roleName = jsonObject.optString("roleName");
                    String roleId = jsonObject.optString("roleId");
                    String productName = jsonObject.optString("productName");
                    String roleLevel = jsonObject.optString("roleLevel");
                    String serverId = jsonObject.optString("serverId");
                    String serverName = jsonObject.optString("serverName");
                    String productValue = jsonObject.optString("productValue");
                    String notifyUrl = jsonObject.optString("notifyUrl");
                    String currency = jsonObject.optString("currency");
                    String custom = jsonObject.optString("custom");

                    entity.setTradeNo(tradeNo)
                            .setRoleName(roleName)
                            .setMoney(Integer.valueOf(money))
                            .setRoleId(roleId)
                            .setProductName(productName)
                            .setRoleLevel(roleLevel)
                            .setServerId(serverId)
                            .setServerName(serverName)
                            .setProductValue(productValue)
                            .setNotifyUrl(notifyUrl)
                            .setPayFrom("1")
                            .setCustom(custom);

                    //币种，选填
                    if (!currency.equals("")) {
                        // Currency is set only when the page sent a non-empty value; otherwise the
                        // entity keeps its own default.
                        entity.setCurrency(currency);
                    }

                    ITXUnionSDK.pay(entity);

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 数据上报接口
     * @param jsParams
     */
    @JavascriptInterface
    public void uploadUserData(final String jsParams){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(jsParams);
                    String roleName = jsonObject.optString("roleName");
                    String roleId = jsonObject.optString("roleId");
                    String roleLevel = jsonObject.optString("roleLevel");
                    String serverId = jsonObject.optString("serverId");
                    String serverName = jsonObject.optString("serverName");
                    // The type is read twice: optInt also accepts numeric strings, e.g. "2" gives
                    // 2. On 0 the code falls back to parsing the string, so a real 0 stays 0,
                    // while a missing key gives "" and throws, and nothing is reported.
                    int unifiedDataType = jsonObject.optInt("dataType");
                    String dataType = jsonObject.optString("dataType");
                    String ext = jsonObject.optString("ext");

                    ITXDataEntity entity = ITXDataEntity.create();
                    entity.setRoleName(roleName)
                            .setRoleId(roleId)
                            .setRoleLevel(roleLevel)
                            .setServerId(serverId)
                            .setServerName(serverName);
                    if (unifiedDataType != 0){
                        entity.setDataType(unifiedDataType);
                    }else {
                        entity.setDataType(Integer.valueOf(dataType));
                    }
                    ITXUnionSDK.reportData(entity);

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void ext(final String data, final int type){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only type 1 acts: data is loaded into the WebView as a URL. Other types are
                // ignored.
                if (type == 1){
                    webView.loadUrl(data);
                }
            }
        });
    }

    @JavascriptInterface
    public void testAndroid(final String msg) {
        // msg is used as the name of a page function that receives each ad event code.
        ITXLog.e("callbackName: " + msg);
        final String callbackName = msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    // The video is shown on the session's main activity. Each event is logged and
                    // then passed to the page, e.g. a reward event calls callbackName(100007).
                    ITXAdUnionSDK.doRewardVideo(BGSession.getMainActivity(), new ITXAdListener() {
                        @Override
                        public void onAdEvent(int type, String msg) {
                            log(type, msg);
                            webView.evaluateJavascript("javascript:" + callbackName + "(" + type + ")", null);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // If starting the video throws, the page receives 100004, the code that log
                    // labels as a load failure.
                    webView.evaluateJavascript("javascript:" + callbackName + "(100004)", null);
                }
            }
        });
    }

    /**
     * Maps the codes 100001 to 100007 to text labels for the log. Any other code gets no label,
     * e.g. 100009 with msg "x" logs only the prefix, ", " and "x".
     */
    void log(int type, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("类型：");
        switch (type) {
            case 100001:
                sb.append("展示");
                break;
            case 100002:
                sb.append("关闭");
                break;
            case 100003:
                sb.append("点击");
                break;
            case 100004:
                sb.append("加载失败");
                break;
            case 100005:
                sb.append("开始播放");
                break;
            case 100006:
                sb.append("播放完毕");
                break;
            case 100007:
                sb.append("发放奖励");
                break;
        }
        sb.append(", ");
        sb.append(msg);
        ITXLog.e(sb.toString());
    }

}
