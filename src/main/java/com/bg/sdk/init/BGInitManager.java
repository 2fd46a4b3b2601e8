/*
 * Runs SDK startup as a chain of callbacks in a fixed order. First comes a one-time runtime prompt
 * for phone state and storage on Android 6.0 and later, then location, then a one-time OAID setup,
 * then the init request. initListener hears back only after the init request succeeds and the mini
 * game step finishes. A failed request shows a toast and restarts the chain after 5 seconds. The
 * permission_limit channel parameter decides whether to prompt, and can skip permissions the user
 * denied within the last 48 hours.
 */
package com.bg.sdk.init;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bg.sdk.check.BGCheckManager;
import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGMiniGameManager;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGTipsManager;
import com.bg.sdk.common.BGUtil;
import com.bg.sdk.common.helper.BGLocationHelper;
import com.bg.sdk.common.helper.BGPermissionsHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.oaid.BGOaidManager;
import com.bg.sdk.floatwin.BGFloatWinManager;
import com.bg.sdk.report.BGReportManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class BGInitManager {

    private static BGInitManager instance;
    private BGInitListener initListener;
    /**
     * Set on the first call on Android 6.0 and later, so the permission prompt runs once per
     * process; retries and later calls go straight to location.
     */
    private boolean isRequest = false;
    /**
     * Permissions still waiting for an answer; the location step starts when this list becomes
     * empty.
     */
    private List<String> mPermissions = new ArrayList<>();
    private Timer timer = new Timer();

    /**
     * Keeps the init request from being sent twice; the 5-second retry and resetSDK clear it.
     */
    public boolean isInit = false;

    private BGInitManager() {

    }

    public static BGInitManager getInstance() {
        if (instance == null) {
            instance = new BGInitManager();
        }
        return instance;
    }

    public void sdkInit(BGInitListener listener) {
        initListener = listener;

        //没有电话权限时，申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isRequest) {
            isRequest = true;
            // Without a main activity, isRequest is still set and the code falls through to the
            // direct path, so no prompt happens on later calls either.
            if (BGSession.getMainActivity() != null) {
                BGLog.e("BGSDK正在申请电话和存储权限！");
                //动态权限限制范围
                String permissionLimit = BGCHParams.getParams("permission_limit");

                //全部不限制时，按照原逻辑申请
                if (!"-1".equals(permissionLimit)) {
                    //48h内被拒绝后不再申请
                    if ("1".equals(permissionLimit)) {
                        //如果没有被拒绝过，则申请权限
                        adjustPermissionLimited(Manifest.permission.READ_PHONE_STATE);
                        adjustPermissionLimited(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {//申请权限
                        mPermissions.add(Manifest.permission.READ_PHONE_STATE);
                        mPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }

                // At this point the list holds nothing for "-1", only permissions not denied in
                // the last 48 hours for "1", and both permissions for any other value, including a
                // missing one.
                try {
                    new BGPermissionsHelper.Builder()
                            .with(BGSession.getMainActivity())
                            .need(mPermissions)
                            .onSubscribe(new BGPermissionsHelper.BGPermissionListener() {
                                // Called once per permission. In mode "1" a denial stores the
                                // current time in ms under the permission's name, which
                                // adjustPermissionLimited reads on later launches.
                                @Override
                                public void onResult(boolean isAllowed, String permission) {
                                    //需要检测拒绝情况，且点了否，记录拒绝时间
                                    if (!isAllowed && "1".equals(permissionLimit)) {
                                        //拒绝的权限做时间记录
                                        BGSPHelper.saveCustom(permission, System.currentTimeMillis() + "");
                                    }

                                    //每次请求后从列表移除
                                    mPermissions.remove(permission);

                                    //全部申请结束后，申请定位权限
                                    if (mPermissions.isEmpty()) {
                                        // Location starts only after the last pending permission
                                        // is answered, and init follows from its callback.
                                        BGLocationHelper.getInstance().start(BGSession.getApplicationContext(), new BGSDKListener() {
                                            @Override
                                            public void onFinish(Map<String, Object> object, String errorCode) {
                                                bgSDKinit();
                                            }
                                        });
                                    }
                                }
                            })
                            .creator()
                            .request();
                } catch (Exception e) {
                    // A failure while building or sending the request skips location and goes
                    // straight to init.
                    BGLog.e(e.toString());
                    e.printStackTrace();
                    bgSDKinit();
                }
                // Returning here keeps the direct path below from starting a second location run.
                return;
            }
        }

        //已拥有电话权限，直接初始化
        BGSession.setIsDealPermission(true);
        // Also reached below Android 6.0, on any call after isRequest is set, or without a main
        // activity; init starts whatever the location result is.
        BGLog.e("已拥有电话权限申请！开始初始化！");

        //定位
        BGLocationHelper.getInstance().start(BGSession.getApplicationContext(), new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> object, String errorCode) {
                bgSDKinit();
            }
        });
    }

    //获取上次拒绝时间，以判断是不是需要申请
    private void adjustPermissionLimited(String permission) {
        // An empty stored value means the permission was never denied, so it is requested.
        // Otherwise the value is a time in ms: 48 h is 172,800,000 ms, so a denial 100,000,000 ms
        // ago keeps the permission off the list. A non-numeric value makes parseLong throw out of
        // sdkInit.
        String dis_time = BGSPHelper.loadCustom(permission);
        if ("".equals(dis_time)) {
            mPermissions.add(permission);
        } else {
            long time = Long.parseLong(dis_time);
            //48小时不请求
            if (System.currentTimeMillis() - time > 48 * 60 * 60 * 1000L) {
                mPermissions.add(permission);
            }
        }
    }

    /**
     * Makes the OAID setup run only once; it is set in that setup's callback before bgSDKinit is
     * entered again.
     */
    private boolean isInitMsa = false;

    //游戏初始化
    private void bgSDKinit(){
        // The first call only starts the OAID setup and returns. Its callback stores the result
        // when it is non-null and calls bgSDKinit again, which then passes this check.
        if (!isInitMsa) {
            BGOaidManager.initMdidSDK(BGSession.getMainActivity(), new BGSDKListener() {
                @Override
                public void onFinish(Map<String, Object> object, String errorCode) {
                    isInitMsa = true;
                    if (object != null) {
                        BGSession.setOaidInfo(object);
                    }
                    bgSDKinit();
                }
            });
            return;
        }

        // isInit is set before the request is sent, so repeated calls made while the request is in
        // flight return here.
        if (isInit) return;
        //申请权限结束置为true
        BGSession.setIsDealPermission(true);
        isInit = true;
        BGReportManager.getInstance().startGame();
        //获取config
        BGInitAction.requestSdkInit(new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> object, String errorCode) {
                // errorCode must be non-null here. Success runs the follow-up steps and reports to
                // initListener only after the mini game step finishes; a failure never reports and
                // retries instead.
                if (errorCode.equals("200")) {
                    // An empty stored value marks the first launch: launch 1 saves "yes" and shows
                    // the recommendation, and launch 2 finds "yes" and saves "no".
                    if (BGSPHelper.loadCustom("is_first_open_app").length() == 0) {//第一次打开
                        BGSPHelper.saveCustom("is_first_open_app", "yes");
                        BGTipsManager.getInstance().showRecomend();
                    } else {
                        BGSPHelper.saveCustom("is_first_open_app", "no");
                    }
                    //oppo检测
                    BGCheckManager.getInstance().checkFloatOppo();

                    BGUtil.checkPermission(null);

                    //小游戏
                    BGMiniGameManager.getInstance().showMiniGame(new BGSDKListener() {
                        @Override
                        public void onFinish(Map<String, Object> object, String errorCode) {
                            initListener.initFinish(null);
                        }
                    });
                } else {
                    String msg = errorCode + ":SDK初始化失败,正在重新尝试初始化";
                    // Code 0-01 gets a message about the network instead of the generic one.
                    if ("0-01".equals(errorCode)) {
                        msg = errorCode + ":网络连接失败,正在重新初始化,若多次失败,请尝试切换网络";
                    }
                    BGLog.toast(msg, Toast.LENGTH_SHORT);
                    // Retries on the main thread after 5 s. Because isRequest and isInitMsa are
                    // already true, sdkInit skips the prompt and the OAID step and goes through
                    // location to the init request. Retries repeat until one succeeds.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 5秒重试
                            isInit = false;
                            sdkInit(initListener);
                        }
                    }, 5 * 1000);
                }
            }
        });
    }

    //权限回调
    @Deprecated
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Only removes the answered permissions and records flags; it does not start location or
        // init.
        if (requestCode == BGPermissionsHelper.REQUEST_CODE) {
            for (String permission : permissions) {
                //无论允或拒，移除已申请权限
                mPermissions.remove(permission);
                //表示已处理过权限
                BGSession.setIsDealPermission(true);
                BGLog.e("已处理权限：" + permission);

                //如果是位置权限，下次启动不再处理
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                    BGLog.e("已申请过定位权限，下次启动不再处理");
                    BGSPHelper.saveCustom("is_apply_location", "1");
                }
            }

        }
    }

    /*应用切换账号初始化*/
    public void resetSDK() {
        // Clearing isInit lets the next sdkInit send the init request again; isInitMsa stays set,
        // so the OAID setup is not repeated.
        isInit = false;
        BGFloatWinManager.getInstance().hideFloatWin();
    }
}
