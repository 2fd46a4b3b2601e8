/*
 * Shows a full-screen popup over the main activity, with an embedded WebView that loads the init
 * model's float_ex_url, and can later tear that WebView down. A single lazily created instance
 * holds the shared state: the popup, which also serves as the "already showing" flag, and a weak
 * reference to the WebView. showUserCenter creates both. hideUserCenter and the popup's close view
 * only drop the popup, while onDestory also wipes web storage, cookies and cache and destroys the
 * WebView.
 */
package com.bg.sdk.usercenter;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGPopWindow;
import com.bg.sdk.common.web.BGWebHelper;
import com.bg.sdk.report.BGDataEntity;
import com.bg.sdk.report.BGReportAction;

import java.lang.ref.WeakReference;

public class BGUserCenterManager {

    /**
     * 账号中心
     */
    public static final String CENTER = "Center";
    /**
     * 福利
     */
    public static final String GIFT = "Gift";
    /**
     * 发现
     */
    public static final String FIND = "Find";
    /**
     * 游戏
     */
    public static final String GAME = "Game";

    /**
     * 问卷
     */
    public static final String QUESTION = "Question";

    /**
     * 客服
     */
    public static final String MESSAGE = "Message";

    /**
     * vip
     */
    public static final String VIP = "Vip";

    public enum UCType{
        /**
         * 账号
         */
        ACCOUNT,
        /**
         * 客服
         */
        CUSTOMER,
        /**
         * 推荐
         */
        RECOMMEND,
        /**
         * 发现
         */
        FOUND,
        /**
         * 礼物
         */
        GIFT,
        /**
         * 消息
         */
        MESSAGE,
        /**
         * 卡券
         */
        CARD,
        /**
         * 多角色
         */
        WHAT,
        /**
         * VIP
         */
        VIP,
    }

    private static BGUserCenterManager instance = null;
    private BGUserCenterManager(){

    }

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static BGUserCenterManager getInstance() {
        if (instance==null){
            instance=new BGUserCenterManager();
        }
        return instance;
    }

    /**
     * 用户中心弹出窗体
     */
    private BGPopWindow mPopWin;

    /**
     * A weak reference, so the manager alone never keeps the WebView reachable; both getters
     * return null once it is cleared, destroyed or never set.
     */
    private WeakReference<WebView> webView;

    /**
     * 获取当前的webview
     */
    public WebView getShowingWebView(){
        if(webView != null){
            return webView.get();
        }
        return null;
    }

    /**
     * 获取指定的weview
     */
    public WebView getWebView(){
        if(webView != null){
            return webView.get();
        }
        return null;
    }

    /**
     * 关闭用户中心
     */
    public void hideUserCenter(){
        // Clearing the field lets the next showUserCenter build a fresh popup; the WebView
        // reference is kept until onDestory.
        if(mPopWin!=null){
            mPopWin.closePopWin();
            mPopWin=null;
        }
    }

    /**
     * 关闭用户中心并销毁webview
     */
    public void onDestory(){
        hideUserCenter();
        // Destruction is skipped when no WebView was registered or the weak reference was already
        // cleared.
        if(webView != null){
            if(webView.get() != null){
                destroyWebView();
            }
        }
    }


    private void destroyWebView(){
        WebView ucwebview = webView.get();
        // Web storage is wiped on every API level; cookies are removed and flushed only on API 21
        // and above.
        WebStorage.getInstance().deleteAllData();
        CookieSyncManager.createInstance(ucwebview.getContext().getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookie();
            cookieManager.flush();
        }
        // Loading is stopped and history, cache and page are cleared before destroy, because the
        // view cannot be used after destroy.
        ucwebview.stopLoading();
        ucwebview.clearHistory();
        ucwebview.clearCache( true );
        ucwebview.loadUrl("about:blank");
        ucwebview.destroy();
        // Nulling the reference turns the later getters and onDestory calls into no-ops.
        webView = null;

        BGLog.d("=============销毁了==============");
    }

    /**
     * 添加一个引用
     */
    public void setWebView(WebView webView) {
        this.webView = new WeakReference<>(webView);
    }


    /**
     * 显示用户中心
     */
    public void showUserCenter(String type) {
        // A call while a popup is open is ignored along with its type, so the router is left
        // unchanged.
        if(mPopWin !=null){//窗体已存在
            BGLog.d("窗体已存在");
            return;
        }

        try {
            final Activity act = BGSession.getMainActivity();
            int width ;
            int height ;
            width=BGDeviceHelper.deviceWidth(act);
            height=BGDeviceHelper.deviceHeight(act);
            int left=0;
            int top=0;
            // 引用biguo_usercenter 作为弹出窗体
            View view = LayoutInflater.from(act).inflate(BGUIHelper.layoutID("biguo_usercenter"), null);
            ViewGroup rootLayout = (ViewGroup) act.getWindow().getDecorView();
            View tv = view.findViewById(BGUIHelper.ID("bg_textview"));
            // The close view dismisses the popup and reports data type 42; this depends on mPopWin
            // being assigned below before any click can arrive.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopWin.closePopWin();
                    mPopWin=null;
                    BGReportAction.reportActionLog(BGDataEntity.create().setDataType(42));
                }
            });
            int new_w;
            int new_h;
            // Sizes the WebView inside a popup that fills the screen. In landscape the width is
            // 1.05 times the height, the height fills the parent and the left offset is 20; for
            // example, 2340x1080 gives a width of 1134. In portrait the width is 90% of the screen
            // width, the height is 1.5 times that and the view is centred vertically; for example,
            // 1080x2340 gives 972x1458 with top (2340-1458)/2 = 441.
            if(width>height){//横屏游戏
                new_w=(int)(height*1.05);
                new_h=ViewGroup.LayoutParams.MATCH_PARENT;
                left=20;
            }
            else{//竖屏游戏，高度为宽度的1.5倍并垂直居中
                new_w=(int)(width*0.9);
                new_h=(int)(new_w*1.5);
                top=height-new_h;
                top=top/2;
            }
            // 创建弹出窗体， 设置窗体的宽度和高度
            mPopWin = new BGPopWindow(act,view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            mPopWin.setAnimationStyle(BGUIHelper.styleID("bg_popwin_user_center_anim_style"));
            mPopWin.showAtLocation(rootLayout,Gravity.START, 0, 0);
            WebView wvUserCenter = view.findViewById(BGUIHelper.ID("bg_webview"));
            BGWebHelper.setUpWebConfig(wvUserCenter);
            wvUserCenter.loadUrl(BGSession.getInitModel().getFloat_ex_url());
            // The layout params must be FrameLayout params, or the cast throws into the catch
            // below.
            FrameLayout.LayoutParams rootParam = (FrameLayout.LayoutParams) wvUserCenter.getLayoutParams();
            rootParam.width=new_w;
            rootParam.height=new_h;
            wvUserCenter.setLayoutParams(rootParam);
            wvUserCenter.setX(left);
            wvUserCenter.setY(top);
            setWebView(wvUserCenter);
            // The type reaches the init model only after its router status is reset and the URL
            // load has started; a successful show reports data type 41.
            BGSession.getInitModel().resetRouterStatus();
            BGSession.getInitModel().setRouter(type);
            BGReportAction.reportActionLog(BGDataEntity.create().setDataType(41));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
