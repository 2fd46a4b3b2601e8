/*
 * Tests BGLoginManager against LoginRoutes and InitRoutes. The cases are auto login with a saved
 * token, an expired token, the tasks run after login, real-name checks, anti-addiction checks for
 * minors, logout and account switching. setUp starts a fresh LoginFlow and installs a logout
 * listener that records "ok" or the failure text. tearDown drops the login manager and tips
 * singletons so a popup or timer from one test does not reach the next. Results arrive in a
 * LoginFlow.Recorder, and the requests PlatformServer recorded show which calls the SDK made.
 */
package com.bg.sdk.login;

import android.app.Activity;
import android.webkit.WebView;

import com.bg.sdk.BGSDK;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.init.BGInitModel;
import com.bg.sdk.login.ui.BGLoginNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.InitRoutes;
import standin.LoginRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static com.bg.sdk.login.LoginFlow.autoLogin;
import static com.bg.sdk.login.LoginFlow.inPopup;
import static com.bg.sdk.login.LoginFlow.latestPopup;
import static com.bg.sdk.login.LoginFlow.newAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.idleFor;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGLoginManagerTest {
    private final LoginFlow.Recorder r = new LoginFlow.Recorder();
    private final List<Object> loggedOut = new CopyOnWriteArrayList<>();
    private Activity activity;
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        activity = LoginFlow.start();
        server = PlatformServer.get();
        // Set on the instance created after LoginFlow.start's reset, so each test has its own
        // listener.
        BGLoginManager.getInstance().setLoginOutListener(new BGLoginOutListener() {
            @Override
            public void loginOutSuccess(Object obj) {
                loggedOut.add("ok");
            }

            @Override
            public void loginOutFail(String msg) {
                loggedOut.add(msg);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        LoginFlow.reset();
    }

    @Test
    public void savedTokenLogsInThroughTheTipWithoutThePopup() {
        String acc = newAccount("pw1234", "");
        String txId = autoLogin(acc, r);

        assertEquals(txId, r.success.get(0).getUserId());
        assertEquals(acc, r.success.get(0).getAccount());
        assertFalse(latestPopup().getContentView() instanceof BGLoginNavigationView);
        // Auto login sends the saved token rather than a password.
        assertTrue(server.requests("/v2/user/login").get(0).params.containsKey("token"));
    }

    @Test
    public void expiredTokenShowsThePopup() {
        // The server does not know this token, so login falls back to the popup and shows the
        // expiry toast.
        BGSPHelper.saveToken("1", "expired");
        BGLoginManager.getInstance().login(r);

        waitFor(() -> latestPopup().getContentView() instanceof BGLoginNavigationView);
        // The idle lets the toast be posted before its text is read.
        idleFor(100);
        assertEquals("登录过期!", ShadowToast.getTextOfLatestToast());
        assertTrue(r.success.isEmpty());
    }

    @Test
    public void afterLoginTheChoresRun() {
        // The current answer goes through JSON and back, so only is_login_notice is added and the
        // other switches stay as they were.
        JsonObject model = new Gson().toJsonTree(BGSession.getInitModel()).getAsJsonObject();
        model.addProperty("is_login_notice", 1);
        BGSession.setInitModel(new Gson().fromJson(model, BGInitModel.class));
        String acc = newAccount("pw1234", "");
        String txId = autoLogin(acc, r);

        // 25 is the age newAccount stores on the server.
        assertEquals("25", r.success.get(0).getAge());
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("bg_floatwin"));
        WebView notice = (WebView) inPopup("bg_webview");
        assertTrue(shadowOf(notice).getLastLoadedUrl().startsWith(server.url(InitRoutes.NOTICE_PATH)));
        assertEquals(1, server.requests("/v2/util/realNameSwitch").size());
        assertEquals(txId, server.requests("/v2/user/getInfo").get(0).param("tx_id"));
        assertEquals(acc, BGSession.getUserInfo().optString("account"));
        waitFor(() -> server.requests("/v2/popup/forceUpgrade").size() == 1);
        waitFor(() -> LoginRoutes.isConnected(txId));
        assertTrue(BGLoginInfoManager.loadAccountHistory().get(0).containsKey(acc));
        // At age 25 the account is an adult, so no anti-addiction check is made.
        assertEquals(0, server.requests("/v2/user/checkAntiIndulgence").size());
    }

    @Test
    public void unverifiedAccountGetsTheRealNamePage() {
        String acc = newAccount("pw1234", "");
        // An empty id number leaves the account unverified.
        LoginRoutes.setUserInfo(acc, "25", "");
        String[] t = LoginRoutes.issueToken(acc);
        BGSPHelper.saveToken(t[0], t[1]);
        BGLoginManager.getInstance().login(r);
        LoginFlow.passTip();

        waitFor(() -> inPopup("bg_web_error_rl") != null);
        WebView page = (WebView) inPopup("bg_webview");
        // The real-name page opens with is_pop=1, and the game's listener is not called.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.url(InitRoutes.REAL_NAME_PATH) + "?is_pop=1"));
        assertTrue(r.success.isEmpty());
    }

    @Test
    public void minorRefusedByAntiAddictionIsLoggedOut() {
        String acc = newAccount("pw1234", "");
        // Age 15 makes the account a minor, and InitRoutes answers its check with a refusal text.
        LoginRoutes.setUserInfo(acc, "15", "110101201001011234");
        InitRoutes.setAntiIndulgence("未成年人当前时段不可游戏");
        String txId = autoLogin(acc, r);

        waitFor(() -> server.requests("/v2/user/checkAntiIndulgence").size() == 1);
        waitFor(() -> "未成年人当前时段不可游戏".equals(ShadowToast.getTextOfLatestToast()));
        // The logout follows the toast after a delay, and 3.1 s of idle time covers it.
        idleFor(3100);
        waitFor(() -> loggedOut.size() == 1);
        assertEquals(txId, server.requests("/v2/user/loginOut").get(0).param("tx_id"));
    }

    @Test
    public void logoutAndSwitchAccountStopTheMinorsAntiAddictionChecks() throws Exception {
        String acc = newAccount("pw1234", "");
        LoginRoutes.setUserInfo(acc, "15", "110101201001011234");
        // PERIOD is shortened to 200 ms so that three checks arrive quickly.
        ReflectionHelpers.setField(BGLoginManager.getInstance(), "PERIOD", 200L);
        autoLogin(acc, r);
        waitFor(() -> server.requests("/v2/user/checkAntiIndulgence").size() >= 3);
        BGSDK.loginOut();
        waitFor(() -> loggedOut.size() == 1);
        assertNoChecksFor(700);

        autoLogin(acc, new LoginFlow.Recorder());
        waitFor(() -> server.requests("/v2/user/checkAntiIndulgence").size() >= 3);
        BGLoginAdapter.switchAccount();
        waitFor(() -> latestPopup().getContentView() instanceof BGLoginNavigationView);
        assertNoChecksFor(700);
    }

    /**
     * The first 300 ms let a check already in flight land before the requests are cleared. Any
     * check seen in the following window means the timer is still running.
     */
    private void assertNoChecksFor(long ms) throws InterruptedException {
        Thread.sleep(300);
        server.clearRequests();
        Thread.sleep(ms);
        assertEquals(0, server.requests("/v2/user/checkAntiIndulgence").size());
    }

    @Test
    public void logoutClearsTheSessionAndTellsTheListener() {
        String acc = newAccount("pw1234", "");
        String txId = autoLogin(acc, r);
        waitFor(() -> LoginRoutes.isConnected(txId));
        // Index 1 of the saved pair is the token and index 0 the tx_id, as autoLogin saves them.
        String token = BGSPHelper.loadToken()[1];

        BGSDK.loginOut();

        waitFor(() -> loggedOut.size() == 1);
        assertEquals("ok", loggedOut.get(0));
        assertNull(BGSPHelper.loadToken());
        assertFalse(LoginRoutes.isTokenValid(txId, token));
        assertNull(activity.getWindow().getDecorView().findViewWithTag("bg_floatwin"));
        // Logout leaves the session in its switching state.
        assertTrue(BGSession.isSwitching());
        waitFor(() -> !LoginRoutes.isConnected(txId));
    }

    @Test
    public void switchAccountFromTheTipShowsThePopupAgain() {
        String acc = newAccount("pw1234", "");
        String[] t = LoginRoutes.issueToken(acc);
        BGSPHelper.saveToken(t[0], t[1]);
        BGLoginManager.getInstance().login(r);
        waitFor(() -> inPopup("biguo_login_tv_sw_account") != null);

        // Switching from the tip clears the saved token and makes it invalid on the server.
        inPopup("biguo_login_tv_sw_account").performClick();

        waitFor(() -> latestPopup().getContentView() instanceof BGLoginNavigationView);
        assertNull(BGSPHelper.loadToken());
        assertFalse(LoginRoutes.isTokenValid(t[0], t[1]));
        // 1.6 s matches passTip's wait for the tip to run out, and the game's listener must still
        // not have been called.
        idleFor(1600);
        assertTrue(r.success.isEmpty());
    }
}
