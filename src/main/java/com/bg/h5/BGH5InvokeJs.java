/*
 * Holds the game WebView in a lazily created singleton and turns login and logout results into
 * calls to the page functions onITXLogin and onITXLoginOut. Each call is built as a "javascript:"
 * string and posted to the UI thread of the activity that owns the WebView. setWebView must
 * therefore be called before any notification is sent.
 */
package com.bg.h5;

import android.app.Activity;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.prisara.union.common.ITXLog;
import com.prisara.union.entity.ITXLoginEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * h5游戏调用js登陆结果
 */
public class BGH5InvokeJs {

    private static BGH5InvokeJs mInstance;
    private WebView mWebView;

    private BGH5InvokeJs(){}

    public static BGH5InvokeJs getInstance(){
        if (mInstance == null){
            mInstance = new BGH5InvokeJs();
        }
        return mInstance;
    }

    private static final String FUNC_NAME_ON_LOGIN = "onITXLogin";
    private static final String FUNC_NAME_ON_LOGIN_OUT = "onITXLoginOut";

    public WebView getWebView() {
        return mWebView;
    }

    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    /**
     * 通知h5登陆结果
     * @param obj
     */
    public void onLoginCallBack(final Object obj,final boolean success){
        // On success the page gets five login fields; on failure it gets only "msg", e.g. a null
        // obj becomes onITXLogin({"msg":"null"},false).
        JSONObject jsonObject = new JSONObject();
        try {
            if(success){
                // When success is true, obj is expected to be an ITXLoginEntity; any other type
                // throws ClassCastException here.
                ITXLoginEntity loginEntity = (ITXLoginEntity) obj;
                jsonObject.put("age",loginEntity.getAge());
                jsonObject.put("ad_position_id",loginEntity.getAdPositionId());
                jsonObject.put("package_id",loginEntity.getPackageId());
                jsonObject.put("tx_id",loginEntity.getUserId());
                jsonObject.put("authorize_code",loginEntity.getAuthorizeCode());
            }else{
                jsonObject.put("msg",obj+"");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsComand = "javascript:"+FUNC_NAME_ON_LOGIN+"(" + jsonObject.toString() + ","+success+")";
        evaluateJavascript(jsComand,null);
    }

    /**
     * 通知h5退出账号
     * @param obj
     */
    public void onLoginOut(final Object obj,final boolean success){
        // With no object the page receives 1. Otherwise the text is JSON-quoted so it forms a
        // valid JS string literal, e.g. "bye" gives onITXLoginOut("bye",true).
        String finalMsg = "1";
        if(obj != null){
            finalMsg = JSONObject.quote(obj+"");
        }
        String jsComand = "javascript:"+FUNC_NAME_ON_LOGIN_OUT+"(" + finalMsg + ","+success+")";
        evaluateJavascript(jsComand,null);
    }


    /**
     * 用来运行JavaScript代码
     * @param js 需要执行的js函数
     * @param resultCallback 回调
     */
    public void evaluateJavascript(final String js,final ValueCallback<String> resultCallback){
        ITXLog.e("执行js命令："+js);
        ((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The WebView's context must be an Activity for the UI-thread post.
                // evaluateJavascript exists from KitKat (API 19); older versions run the
                // "javascript:" URL through loadUrl, and resultCallback is then never called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(js, resultCallback);
                } else {
                    mWebView.loadUrl(js);
                }
            }
        });
    }

}
