/*
 * Robolectric tests that launch BGH5GameActivity against PlatformServer and drive its JavaScript
 * bridge the way the game page would. Each test resets UnionFlow, installs ITX3rdChannel, starts
 * the activity and accepts the consent popup. Most tests then wait for the WebView to load the
 * game URL. They call BGH5JsInterface methods directly and check both the requests the server
 * recorded and the JavaScript the activity evaluated back into the page. Results are awaited with
 * waitFor or waitAdvancing rather than read at once. tearDown clears the login refusal and the
 * channel, because both outlive a single test.
 */
package com.bg.h5;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.prisara.union.UnionFlow;
import com.prisara.union.channel.ITX3rdChannel;
import com.prisara.union.common.ITXApi;
import com.prisara.union.common.ITXChannelManager;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.InitRoutes;
import standin.LoginRoutes;
import standin.PayRoutes;
import standin.PlatformServer;
import standin.StandInRunner;
import standin.TestSupport;

import static standin.TestSupport.waitAdvancing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Also covers the back key's exit path and how lifecycle and permission callbacks are passed on to
 * the channel.
 */
@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGH5GameActivityTest {
    /**
     * Tests read this server's recorded requests by path to see what the activity sent.
     */
    private final PlatformServer server = PlatformServer.get();
    /**
     * startGame waits until the WebView has loaded exactly this URL.
     */
    private final String gameUrl = server.url(InitRoutes.GAME_PATH);
    private BGH5GameActivity activity;
    private WebView webView;
    /**
     * The bridge object the activity registered on the WebView; calling its methods directly plays
     * the part of the page's script.
     */
    private BGH5JsInterface page;

    @Before
    public void setUp() {
        // UnionFlow is reset before the channel is installed, so state from an earlier test does
        // not carry over.
        UnionFlow.reset();
        // Both permissions are granted on the application before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ITXChannelManager.getInstance().setChannel(new ITX3rdChannel());
        UnionFlow.newXiaomiPlayer();
    }

    @After
    public void tearDown() {
        // Both the login refusal and the channel live outside the test instance, so they are put
        // back here.
        LoginRoutes.refuseChannelLogin(false);
        ITXChannelManager.getInstance().setChannel(null);
    }

    /** Starts the game screen as the launcher does and accepts the consent. */
    private void launch() {
        // setup() drives the activity through create, start and resume. The WebView is then taken
        // from the BGH5InvokeJs singleton, not from the activity.
        activity = Robolectric.buildActivity(BGH5GameActivity.class).setup().get();
        webView = BGH5InvokeJs.getInstance().getWebView();
        page = (BGH5JsInterface) shadowOf(webView).getJavascriptInterface(BGH5JsInterface.INTERFACE_NAME);
        // The consent popup appears asynchronously, and clicking before it exists would fail on a
        // null.
        TestSupport.waitFor(() -> UnionFlow.consentButton() != null);
        UnionFlow.consentButton().performClick();
    }

    private void startGame() {
        launch();
        // The tests below treat reaching the game URL as the point after which init and login are
        // done.
        waitAdvancing(() -> gameUrl.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    private boolean actionLogged(String event) {
        // Returns true once any actionLog report carries the given event name; other parameters
        // are not checked.
        for (PlatformServer.Req r : server.requests("/v2/report/actionLog")) {
            if (event.equals(r.param("event"))) return true;
        }
        return false;
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startInitsLogsInAndLoadsTheGamePage() {
        startGame();
        // The WebView's context is expected to be the activity itself, not the application.
        assertSame(activity, webView.getContext());
        // Exactly one init call and one ad-type config call are expected per start.
        assertEquals(1, server.requests("/v2/init/init").size());
        assertEquals(1, server.requests("/v2/info/adTypeConfig").size());
        assertEquals("xiaomi", server.requests("/v2/user/login").get(0).param("sdk_type"));
        // The splash start and finish events are polled for rather than asserted at once.
        TestSupport.waitFor(() -> actionLogged("splash_screen_start") && actionLogged("splash_screen_finish"));
    }

    @Test
    public void startWithoutAnH5GameShowsError2001() {
        // With is_h5_game 0 in the init answer, no page is loaded and the 2001 error toast is
        // shown. splash_screen_finish is still reported, which tells the test when to check.
        InitRoutes.setInit("is_h5_game", 0);
        launch();
        waitAdvancing(() -> actionLogged("splash_screen_finish"));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals("错误2001，加载游戏失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLoginIsAnsweredInThePage() throws Exception {
        startGame();
        page.login();
        waitAdvancing(() -> lastJs() != null && lastJs().startsWith("javascript:onITXLogin("));
        assertTrue(lastJs(), lastJs().endsWith(",true)"));
        // The JSON sits between the 22-character prefix "javascript:onITXLogin(" and the
        // 6-character suffix ",true)". The substring therefore runs from index 22 to the length
        // minus 6.
        JSONObject answer = new JSONObject(lastJs().substring("javascript:onITXLogin(".length(), lastJs().length() - ",true)".length()));
        assertEquals(BGSession.getLoginInfo().getUserId(), answer.getString("tx_id"));
        assertEquals(BGSession.getLoginInfo().getAuthorizeCode(), answer.getString("authorize_code"));
        assertEquals("2001", answer.getString("ad_position_id"));

        // With the channel login refused, the page is answered with msg 1007 and false instead of
        // the user data.
        LoginRoutes.refuseChannelLogin(true);
        page.login();
        waitAdvancing(() -> lastJs().endsWith(",false)"));
        assertEquals("javascript:onITXLogin({\"msg\":\"1007\"},false)", lastJs());
    }

    @Test
    public void getParamsGivesTheChannelValues() throws Exception {
        startGame();
        // getParams answers at once with a JSON string, so there is nothing to wait for.
        JSONObject params = new JSONObject(page.getParams());
        assertEquals("1001", params.getString("package_id"));
        assertEquals("2001", params.getString("ad_position_id"));
        assertEquals("xiaomi -- 3.2.8.2", params.getString("channel"));
    }

    @Test
    public void pageOrderReachesThePayLayerAndTheGameCentre() {
        startGame();
        // Purchases are counted first, so the test checks only the purchase that this order adds.
        int before = MiCommplatform.getInstance().getPurchases().size();
        page.pay("{\"tradeNo\":\"g1\",\"money\":\"600\",\"roleId\":\"r1\",\"notifyUrl\":\"http://game.example/notify\"}");
        waitAdvancing(() -> MiCommplatform.getInstance().getPurchases().size() == before + 1);

        // The order carries the page's fields renamed to snake case, plus pay_from 1, the
        // channel's pay_type and the RMB currency.
        PlatformServer.Req order = server.requests("/v2/payment/createOrder").get(0);
        assertEquals("600", order.param("money"));
        assertEquals("1", order.param("pay_from"));
        assertEquals("xiaomi", order.param("pay_type"));
        assertEquals("RMB", order.param("currency"));
        assertEquals("g1", order.param("trade_no"));
        assertEquals("r1", order.param("role_id"));
        assertEquals("http://game.example/notify", order.param("notify_url"));
        MiBuyInfo buy = MiCommplatform.getInstance().getPurchases().get(before);
        // The channel purchase uses the order id the server issued. The money value 600 arrives as
        // amount 6, a factor of 100.
        assertEquals(PayRoutes.lastOrderId(), buy.getCpOrderId());
        assertEquals(6, buy.getAmount());
    }

    @Test
    public void pageRoleDataReachesTheReportEndpoints() {
        startGame();
        String txId = BGSession.getLoginInfo().getUserId();
        page.uploadUserData("{\"roleName\":\"剑客\",\"roleId\":\"r1\",\"roleLevel\":\"2\",\"serverId\":\"s1\","
                + "\"serverName\":\"一区\",\"dataType\":\"1\"}");
        // The role shows up under the user id and roleId once the report has gone through.
        waitAdvancing(() -> InitRoutes.role(txId, "r1") != null);
        Map<String, String> role = InitRoutes.role(txId, "r1");
        assertEquals("剑客", role.get("role_name"));
        assertEquals("2", role.get("role_level"));
        assertEquals("一区", role.get("server_name"));
    }

    @Test
    public void pageOrderOrRoleDataWithoutAWholeNumberLeavesTheGameRunning() {
        startGame();
        // Counting first means only orders made by this test are compared.
        int orders = server.requests("/v2/payment/createOrder").size();
        // Money 6.5 is not a whole number, and the role data lacks roleLevel. Neither call may
        // throw out of the bridge, and neither may create an order.
        page.pay("{\"tradeNo\":\"g2\",\"money\":\"6.5\",\"roleId\":\"r1\"}");
        page.uploadUserData("{\"roleName\":\"剑客\",\"roleId\":\"r2\",\"serverId\":\"s1\"}");
        // A single idle runs the pending work; no result is awaited because none is expected.
        TestSupport.idle();
        assertEquals(orders, server.requests("/v2/payment/createOrder").size());
    }

    @Test
    public void startWithoutAnAdAppIdStillLogsInAndLoadsTheGamePage() {
        // Blanks the XIAO_Mi_APPID meta-data before launch; login is still expected to report the
        // same sdk_type.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("XIAO_Mi_APPID", "");
        startGame();
        assertEquals("xiaomi", server.requests("/v2/user/login").get(0).param("sdk_type"));
    }

    @Test
    public void extLoadsTheUrlAndLogoutTellsThePageAndReloadsTheGame() {
        startGame();
        // ext with type 2 leaves the game page in place, while type 1 loads the given URL.
        page.ext("http://game.example/other.html", 2);
        TestSupport.idle();
        assertEquals(gameUrl, shadowOf(webView).getLastLoadedUrl());
        page.ext("http://game.example/other.html", 1);
        TestSupport.idle();
        assertEquals("http://game.example/other.html", shadowOf(webView).getLastLoadedUrl());

        // The token is kept before logout so that the next step can put the ended session's token
        // back.
        String[] token = BGSPHelper.loadToken();
        page.loginOut();
        // Logout tells the page through onITXLoginOut(1,true) and loads the game URL again.
        waitAdvancing(() -> gameUrl.equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals("javascript:onITXLoginOut(1,true)", lastJs());

        // a logout with the token the server has already ended is refused; the page hears the reason as a string
        BGSPHelper.saveToken(token[0], token[1]);
        page.loginOut();
        waitAdvancing(() -> lastJs().endsWith(",false)"));
        assertEquals("javascript:onITXLoginOut(\"登录已过期，请重新登录\",false)", lastJs());
    }

    @Test
    public void backKeyFinishesTheGameOnTheExitAnswer() {
        activity = Robolectric.buildActivity(BGH5GameActivity.class).setup().get();
        SecurityManager old = System.getSecurityManager();
        // System.exit is turned into a SecurityException that carries the status. checkPermission
        // is emptied, so every other check passes, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exit answer is expected to call System.exit(0) while the pending work runs;
            // reaching fail means it never did.
            activity.onBackPressed();
            TestSupport.idle();
            fail("the game did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // Besides exiting, the activity is expected to be finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleAndPermissionResultsReachTheUnionLayer() {
        // Calls are recorded in order, and the list accepts additions from any thread.
        List<String> calls = new CopyOnWriteArrayList<>();
        // For this test, a recording ITXApi replaces the ITX3rdChannel installed in setUp.
        ITXChannelManager.getInstance().setChannel(new ITXApi() {
            @Override
            public void onResume() {
                calls.add("resume");
            }

            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onDestroy() {
                calls.add("destroy");
            }

            @Override
            public void onRequestPermissionsResult(Activity a, int requestCode, String[] permissions, int[] results) {
                calls.add(requestCode + " " + permissions[0] + " " + results[0]);
            }
        });
        // setup() ends in resume, so this pause produces the first "resume" and "pause" entries.
        ActivityController<BGH5GameActivity> game = Robolectric.buildActivity(BGH5GameActivity.class).setup().pause();
        game.get().onRequestPermissionsResult(7, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only the four overridden methods record anything, so stop leaves no entry between the
        // second pause and destroy.
        game.resume().pause().stop().destroy();
        // A permission entry reads the request code, the first permission and the first result, so
        // PERMISSION_GRANTED shows as 0.
        assertEquals(Arrays.asList("resume", "pause", "7 android.permission.CAMERA 0", "resume", "pause", "destroy"), calls);
    }
}
