package com.bg.sdk.login;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGTipsManager;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.floatwin.BGFloatWinManager;
import com.bg.sdk.init.BGInitModel;
import com.bg.sdk.login.ui.BGLoginNavigationView;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standin.InitRoutes;
import standin.LoginRoutes;
import standin.PlatformServer;

import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.idleFor;
import static standin.TestSupport.waitFor;

/** Shared steps of the login tests: a started SDK, accounts on the stand-in, and the login popup's screens. */
public class LoginFlow {
    /**
     * Seeded from nanoTime so names and phones differ between runs against the same server; e.g. a
     * seed of 1234567 gives h4u1234568 next.
     */
    private static final AtomicLong seq = new AtomicLong(System.nanoTime() % 10000000L);

    /**
     * Collects the login callbacks in lists that tolerate writes from other threads.
     */
    public static class Recorder implements BGLoginListener {
        public final List<BGLoginInfo> success = new CopyOnWriteArrayList<>();
        public final List<String> fail = new CopyOnWriteArrayList<>();

        @Override
        public void loginSuccess(BGLoginInfo info) {
            success.add(info);
        }

        @Override
        public void loginFail(String msg) {
            fail.add(msg);
        }
    }

    /** A new main activity, the init answer's switches on, and no popup or tip left by an earlier test. */
    public static Activity start() throws Exception {
        // Requests are cleared last, so a test sees only the requests it makes itself.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BGSession.setMainActivity(activity);
        PlatformServer s = PlatformServer.get();
        BGSession.setInitModel(new Gson().fromJson("{\"is_float\":1,\"is_save_account\":1,\"is_gift_package\":1,"
                + "\"is_game\":1,\"is_vip\":1,\"is_customer\":1,\"is_find\":1,\"is_news\":1,\"verify_realname_url\":\""
                + s.url(InitRoutes.REAL_NAME_PATH) + "\",\"login_notice_url\":\"" + s.url(InitRoutes.NOTICE_PATH) + "\"}",
                BGInitModel.class));
        reset();
        BGFloatWinManager.getInstance().hideFloatWin();
        InitRoutes.reset();
        s.clearRequests();
        return activity;
    }

    /** Drops the login manager and tips singletons, with any login popup or tip they still hold. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{BGLoginManager.class, BGTipsManager.class}) {
            // Relies on each class keeping its singleton in a static field named instance.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A verified adult account on the server; returns its name. */
    public static String newAccount(String password, String phone) {
        String name = "h4u" + seq.incrementAndGet();
        LoginRoutes.addAccount(name, password, phone);
        // Age 25 and an 18-digit id number make the account a verified adult.
        LoginRoutes.setUserInfo(name, "25", "110101199001011234");
        return name;
    }

    public static String newPhone() {
        // 11 digits: 139, then the counter mod 10^8 zero-padded, e.g. 42 gives 13900000042.
        return "139" + String.format("%08d", seq.incrementAndGet() % 100000000L);
    }

    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The view with this id in the latest showing popup, or null. */
    public static View inPopup(String id) {
        PopupWindow p = latestPopup();
        return p == null || !p.isShowing() ? null : p.getContentView().findViewById(BGUIHelper.ID(id));
    }

    /**
     * Clearing the token first forces the popup instead of auto login.
     */
    public static BGLoginNavigationView openLoginPopup(Recorder r) {
        BGSPHelper.clearToken();
        BGLoginManager.getInstance().login(r);
        return (BGLoginNavigationView) latestPopup().getContentView();
    }

    /** The screen on top of the login popup. */
    public static View screen(BGLoginNavigationView nav) {
        // Screens stack as children, so the last child is the one on top.
        return nav.getChildAt(nav.getChildCount() - 1);
    }

    /** Waits for the "logging in" tip and lets it run out. */
    public static void passTip() {
        waitFor(() -> inPopup("biguo_login_tv_sw_account") != null);
        // 1600 ms lets the tip run out so the login can finish.
        idleFor(1600);
    }

    /** Lets the tip run out and waits for the game's login callback. */
    public static void finishTip(Recorder r) {
        passTip();
        waitFor(() -> r.success.size() == 1);
    }

    /** Signs in with a saved token (auto login); returns the tx_id. */
    public static String autoLogin(String account, Recorder r) {
        String[] t = LoginRoutes.issueToken(account);
        BGSPHelper.saveToken(t[0], t[1]);
        BGLoginManager.getInstance().login(r);
        finishTip(r);
        // The first token part is the tx_id, which the tests compare with getUserId.
        return t[0];
    }
}
