/*
 * Hosts the H5 game in a full-window WebView and drives startup through ITXUnionSDK. onCreate
 * builds the WebView, registers it with the BGH5InvokeJs singleton so native results can reach the
 * page, and then initializes the SDK. Init completion optionally sets up an ad channel found by
 * reflection, then starts login. A successful login loads the game, either from the HARD_URL
 * channel param or, after a 500 ms delay, from the session's init model. A logout reloads the last
 * recorded game URL, and the activity lifecycle callbacks are forwarded to ITXUnionSDK.
 */
package com.bg.h5;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.bg.sdk.BGSDK;
import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.report.BGDataEntity;
import com.bg.sdk.report.BGReportManager;
import com.prisara.ad.ITXAdUnionSDK;
import com.prisara.ad.common.ITXAdChannelManager;
import com.prisara.union.ITXUnionSDK;
import com.prisara.union.common.ITXLog;
import com.prisara.union.entity.ITXLoginEntity;
import com.prisara.union.listener.ITXExitGameListener;
import com.prisara.union.listener.ITXInitListener;
import com.prisara.union.listener.ITXLoginListener;
import com.prisara.union.listener.ITXLoginOutListener;

import java.lang.reflect.Method;
import java.util.Map;

public class BGH5GameActivity extends Activity {

    /**
     * Created in initWebView during onCreate and shared with BGH5InvokeJs; it is null before that.
     */
    private WebView mWebView;
    /**
     * Set only by loadGameUrl in standard mode; hard mode leaves it null, so the logout handler
     * then reloads nothing.
     */
    private String mGameUrl;
    public static final String VERSION = "1.1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The full-screen flags apply only when the channel param is exactly "1"; any other value
        // keeps the status bar.
        if ("1".equals(BGCHParams.getParams("bg_is_full_screen"))){
            //全屏显示
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //隐藏导航栏，并适配异形屏
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Runs on every launch, not only when the full-screen param is "1".
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.setAttributes(lp);

        // layoutInDisplayCutoutMode exists from API 28 (P); on older versions the branch is
        // skipped. Short-edges mode lets the game draw into the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode
                    = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        ITXLog.e("h5版本："+VERSION);

        ITXLog.e("当前线程BGH5GameActivity："+ Thread.currentThread().getName()+"---:"+ Thread.currentThread().getId());

        //初始化h5游戏
        setContentView(initWebView());
        //绑定h5活动
        BGH5InvokeJs.getInstance().setWebView(mWebView);
        // The WebView is registered with BGH5InvokeJs before initSDK, because the logout listener
        // set up there sends its JavaScript through that singleton.
        ITXUnionSDK.onCreate(savedInstanceState);
        initSDK();


    }

    /**
     * 平台初始化
     */
    private void initSDK(){
        // Takes an init listener, which leads on to login, and a logout listener that notifies the
        // page.
        ITXUnionSDK.mainInit(this, 1,
                new ITXInitListener() {
                    @Override
                    public void onInitFinish(Object o) {
                        ITXAdUnionSDK.appInit(BGH5GameActivity.this.getApplication());
                        try {
                            // The channel class is looked up by name so it can be absent:
                            // Class.forName then throws, and the catch still calls login, so
                            // startup goes on without it.
                            Class<?> channelClass = Class.forName("com.prisara.ad.channel.ITXAd3rdChannel");
                            // Channel init runs only when this param is longer than 10 characters;
                            // otherwise login starts at once.
                            if(channelClass != null && BGCHParams.getParams("XIAO_Mi_APPID").length()>10){
                                Method method= channelClass.getMethod("init",Activity.class,WebView.class, BGSDKListener.class);
                                // Calls the channel's init on the instance from
                                // ITXAdChannelManager with this activity and the WebView; login
                                // waits for its callback, whatever result that callback carries.
                                method.invoke(ITXAdChannelManager.getInstance().Channel(),BGH5GameActivity.this,mWebView,new BGSDKListener(){
                                    @Override
                                    public void onFinish(Map<String, Object> map, String s) {
                                        login();
                                    }
                                });
                            }else{
                                login();
                            }
                        }catch(Exception e){ITXLog.e("反射失败！"+e.getMessage());e.printStackTrace();login();}
                    }
                },
                new ITXLoginOutListener(){

                    @Override
                    public void loginOutSuccess(Object o) {
                        //调用网页退出
                        BGH5InvokeJs.getInstance().onLoginOut(o,true);
                        // The page has already been told of the logout by onLoginOut; the game is
                        // then reloaded from the start.
                        if(mGameUrl != null){
                            mWebView.loadUrl(mGameUrl);
                        }
                    }

                    @Override
                    public void loginOutFail(Object o) {
                        BGH5InvokeJs.getInstance().onLoginOut(o,false);
                    }
                }
        );
    }

    private void loadGame(){
        // A non-empty HARD_URL wins; e.g. "" falls through to standardMode, which uses the URL
        // from the session.
        if(BGCHParams.getParams("HARD_URL").length() > 0){
            //硬编码
            hardMode();
        }else{
            standardMode();
        }
    }

    /**
     * 登陆
     */
    private void login(){
        // Each success calls loadGame. Each failure shows a toast and calls login again straight
        // away, so login repeats with no limit until the user logs in.
        ITXUnionSDK.login(new ITXLoginListener() {
            @Override
            public void loginSuccess(ITXLoginEntity loginInfo) {
                ITXLog.e("登录成功.");
                loadGame();
            }

            @Override
            public void loginFail(Object o) {
                ITXLog.e("登录成功失败.");
                toast("您必须登录后才能游玩该游戏~");
                login();
            }
        });
    }

    /**
     * 硬编码h5方案
     */
    private void hardMode(){
        ITXLog.d("哈哈哈哈哈：hardMode");
        // Loads the param as it stands and does not record mGameUrl.
        mWebView.loadUrl(BGCHParams.getParams("HARD_URL"));
    }

    /**
     * demo方案
     */
    private void demoMode() {
        // 储存机制
        mWebView.getSettings().setAppCacheEnabled(false);
        CookieManager.getInstance().setAcceptCookie(false);
        mWebView.getSettings().setDomStorageEnabled(false);

        //加载游戏
        mWebView.loadUrl("");
        //屏蔽长按事件
        mWebView.setLongClickable(true);
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    /**
     * 标准方案
     */
    private void standardMode(){
        ITXLog.d("哈哈哈哈哈：standardMode");
        //打开游戏
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms later on the looper of the thread that called standardMode. The URL
                // is loaded only when the init model's flag is 1; any other value shows the 2001
                // toast and reports the URL as an ERROR log, whose result is ignored.
                if (BGSession.getInitModel().getIs_h5_game() == 1){
                    loadGameUrl(BGSession.getInitModel().getH5_game_url());
                }else{
                    toast("错误2001，加载游戏失败");
                    BGReportManager.getInstance().reportLog("h5错误，加载游戏失败,游戏地址:" + BGSession.getInitModel().getH5_game_url(), "ERROR", new BGSDKListener() {
                        @Override
                        public void onFinish(Map<String, Object> map, String s) {

                        }
                    });
                }
                // Sent after either branch, so data type 12 is reported even when the game did not
                // load.
                BGSDK.dataUpload(BGDataEntity.create().setDataType(12));
            }
        },500);
    }

    /**
     * 加载游戏
     * @param gameUrl 游戏地址
     */
    private void loadGameUrl(String gameUrl){
        ITXLog.d("加载: "+gameUrl);
        // Recording the URL lets the logout handler reload the same game later.
        mGameUrl =gameUrl;
        mWebView.loadUrl(gameUrl);
    }


    /**
     * 初始化webview，并设置JS交互
     */
    private WebView initWebView() {
        mWebView= new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The shared settings from BGH5WebHelper are applied first; the lines below then change
        // only layer type, scroll bar and background.
        BGH5WebHelper.setUpWebConfig(mWebView);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);//开启硬件加速
        mWebView.setVerticalScrollBarEnabled(false);//不显示滚动条
        mWebView.setBackgroundColor(Color.TRANSPARENT);//设置透明
        // Data type 11 is reported each time a WebView is built, which means once per onCreate.
        BGSDK.dataUpload(BGDataEntity.create().setDataType(11));
        return mWebView;
    }

    /**
     * 返回键
     */
    @Override
    public void onBackPressed() {
        //退出游戏
        ITXUnionSDK.exit(new ITXExitGameListener() {
            @Override
            public void onExitFinish(Object o) {
                // The back key never goes back in WebView history: it asks ITXUnionSDK to exit,
                // and once that finishes it closes the activity and ends the whole process.
                BGH5GameActivity.this.finish();
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        });

    }

    @Override
    protected void onPause() {
        // Each lifecycle callback from here on calls super first and then passes the same event to
        // ITXUnionSDK.
        super.onPause();
        ITXUnionSDK.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ITXUnionSDK.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ITXUnionSDK.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ITXUnionSDK.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ITXUnionSDK.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ITXUnionSDK.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ITXUnionSDK.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity is passed along with the result so the SDK can match it to its own request
        // codes.
        ITXUnionSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ITXUnionSDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void toast(String string){
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }
}
