// Stand-in for the Xiaomi game centre SDK (com.xiaomi.gamecenter.sdk.MiCommplatform): init, consent, sign-in,
// role data, pay and exit, answered here on the main thread. Sign-in gives the device's account (uid from the app
// id unless a test switches it, a new session each time); pay answers unpaid (-18004, cancelled) unless a test sets
// the answer; exit answers 10001 (confirmed); consent, role data, purchases and destroy are recorded.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MiCommplatform {

    public static final int PAY_UNPAID = -18004;

    private static MiCommplatform instance;

    private MiAppInfo appInfo;
    private String uid;
    private int payAnswer = PAY_UNPAID;
    private Activity agreedActivity;
    private boolean destroyed;
    private final List<RoleData> roleData = new ArrayList<>();
    private final List<MiBuyInfo> purchases = new ArrayList<>();

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public static void Init(Application application, MiAppInfo appInfo, final OnInitProcessListener listener) {
        getInstance().appInfo = appInfo;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onMiSplashEnd();
                listener.finishInitProcess(Collections.<String>emptyList(), 0);
            }
        });
    }

    public void onUserAgreed(Activity activity) {
        agreedActivity = activity;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        String appId = appInfo == null ? "" : appInfo.getAppId();
        final MiAccountInfo account = new MiAccountInfo(uid != null ? uid : "mi" + Math.abs(String.valueOf(appId).hashCode()),
                UUID.randomUUID().toString());
        post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(0, account);
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        purchases.add(buyInfo);
        final int code = payAnswer;
        post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(code);
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(10001);
            }
        });
    }

    public void submitRoleData(Activity activity, RoleData data) {
        roleData.add(data);
    }

    public void onMainActivityDestory() {
        destroyed = true;
    }

    /** Signs in as another Xiaomi account from now on (as a user switching accounts in the game centre). */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /** Sets what the next payments answer (0 paid, -18004 cancelled, -18003 failed). */
    public void setPayAnswer(int code) {
        payAnswer = code;
    }

    public Activity getAgreedActivity() {
        return agreedActivity;
    }

    public List<RoleData> getRoleData() {
        return roleData;
    }

    public List<MiBuyInfo> getPurchases() {
        return purchases;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
