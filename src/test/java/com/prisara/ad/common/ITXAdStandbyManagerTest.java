/*
 * Robolectric tests of the standby ad that pops up after the game has been left idle once a player
 * is logged in. LoginFlow logs a player in; FloatRoutes sets the ad switch, the idle wait and
 * whether the ad image is served; PlatformServer records every request. The tests check the
 * /v2/info/adpop fetch, the image downloads, the popup's timing, close and stacking, and the
 * ad_pop events that events() pulls from /v2/report/actionLog. tearDown stops the manager so its
 * timers don't run on into later tests.
 */
package com.prisara.ad.common;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bg.adsdk.common.standby.BGAdConfig;
import com.bg.adsdk.common.standby.BGStandbyHelper;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.login.BGLoginManager;
import com.bg.sdk.login.BGLoginOutListener;
import com.bg.sdk.login.LoginFlow;
import com.bg.sdk.report.BGReportConfig;
import com.google.gson.Gson;
import com.prisara.union.common.ITXDefaultChannel;
import com.prisara.union.entity.ITXLoginEntity;
import com.prisara.union.listener.ITXLoginListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FloatRoutes;
import standin.LoginRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.idleFor;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class ITXAdStandbyManagerTest {
    /**
     * Listener callbacks may come from other threads while the test reads, hence a copy-on-write
     * list.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private Activity activity;
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        activity = LoginFlow.start();
        server = PlatformServer.get();
        BGSession.setIsDealPermission(true);
        // as the init's /v2/report/config leaves it
        BGSession.setReportConfig(new Gson().fromJson("{\"rows\":[]}", BGReportConfig.class));
        // Ad switched on ("1") with the 30 s idle wait the first test counts on, and its image
        // served.
        FloatRoutes.setStandbyAd("1", 30, 5);
        FloatRoutes.setAdImageMissing(false);
    }

    @After
    public void tearDown() {
        ITXAdStandbyManager.getInstance().stop();
    }

    @Test
    public void afterLoginTheAdShowsWhenIdleClosesOnTapAndLogoutStopsIt() {
        String acc = LoginFlow.newAccount("pw1234", "");
        String[] t = LoginRoutes.issueToken(acc);
        // Saving the token lets ITXDefaultChannel.login take the saved sign-in rather than a fresh
        // one.
        BGSPHelper.saveToken(t[0], t[1]);
        new ITXDefaultChannel().login(new ITXLoginListener() {
            @Override
            public void loginSuccess(ITXLoginEntity loginEntity) {
                results.add(loginEntity);
            }

            @Override
            public void loginFail(Object obj) {
                results.add(String.valueOf(obj));
            }
        });
        waitFor(() -> LoginFlow.inPopup("biguo_login_tv_sw_account") != null);
        idleFor(1600);
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0) instanceof ITXLoginEntity);

        // the config is fetched and every image of it downloaded
        waitFor(() -> server.requests("/v2/info/adpop").size() == 1);
        // The config request carries the logged-in tx_id.
        assertEquals(t[0], server.requests("/v2/info/adpop").get(0).param("tx_id"));
        for (String path : FloatRoutes.AD_IMAGE_PATHS) {
            waitFor(() -> !server.requests(path).isEmpty());
        }

        // a touch on the game restarts the 30 s idle wait
        idleFor(20_000);
        touchGame();
        // 40 s have passed since login but only 20 s since the touch, so nothing shows yet; 10 s
        // more makes 30 s since the touch.
        idleFor(20_000);
        assertNull(pop());
        idleFor(10_000);
        assertNotNull(pop());
        assertFalse(BGStandbyHelper.getInstance().isFinishStandby());
        ImageView image = pop().findViewById(BGUIHelper.ID("bg_standby_image"));
        waitFor(() -> image.getDrawable() != null && events().contains("ad_pop_start"));
        // the float button, brought to the front every 20 ms, yields while the ad shows
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The popup is the decor's last child, so it is drawn above everything, the float button
        // included.
        assertSame(pop(), decor.getChildAt(decor.getChildCount() - 1));

        // A tap closes the popup, marks standby finished, reports ad_pop_end and lets the float
        // window (tag bg_floatwin) back on top.
        pop().performClick();
        assertNull(pop());
        assertTrue(BGStandbyHelper.getInstance().isFinishStandby());
        waitFor(() -> events().contains("ad_pop_end"));
        waitFor(() -> decor.getChildAt(decor.getChildCount() - 1) == decor.findViewWithTag("bg_floatwin"));

        BGLoginManager.getInstance().setLoginOutListener(new BGLoginOutListener() {
            @Override
            public void loginOutSuccess(Object obj) {
                results.add("out");
            }

            @Override
            public void loginOutFail(String msg) {
                results.add(msg);
            }
        });
        BGLoginManager.getInstance().gameLoginOut();
        waitFor(() -> results.contains("out"));
        // After logout, 60 s, twice the idle wait, still brings no popup.
        idleFor(60_000);
        assertNull(pop());
    }

    @Test
    public void switchedOffAdNeverShowsAndAMissingImageReportsFail() {
        LoginFlow.autoLogin(LoginFlow.newAccount("pw1234", ""), new LoginFlow.Recorder());
        // With the switch "0" the config still arrives, but no popup or ad_pop event follows in 60
        // s.
        FloatRoutes.setStandbyAd("0", 30, 5);
        server.clearRequests();
        startAndWaitForConfig();
        idleFor(60_000);
        assertNull(pop());
        assertTrue(events().isEmpty());

        FloatRoutes.setStandbyAd("1", 30, 5);
        // With the image missing, the 30 s wait ends in ad_pop_fail and no popup, with no
        // ad_pop_start.
        FloatRoutes.setAdImageMissing(true);
        startAndWaitForConfig();
        idleFor(30_000);
        waitFor(() -> events().contains("ad_pop_fail"));
        assertNull(pop());
        assertFalse(events().contains("ad_pop_start"));
    }

    private static void startAndWaitForConfig() {
        // Nulling the config first makes the wait pass only on the config fetched by this start.
        BGAdConfig.getInstance().setAdConfig(null);
        ITXAdStandbyManager.getInstance().start();
        waitFor(() -> BGAdConfig.getInstance().getAdConfig() != null);
    }

    /**
     * Returns the parent of the standby image, which is the view tapped to close, or null when no
     * popup shows.
     */
    private View pop() {
        View image = activity.getWindow().getDecorView().findViewById(BGUIHelper.ID("bg_standby_image"));
        return image == null ? null : (View) image.getParent();
    }

    private void touchGame() {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at mid-width and one third of the height is the touch the test
        // relies on; the event is recycled after dispatch.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, decor.getWidth() / 2f, decor.getHeight() / 3f, 0);
        decor.dispatchTouchEvent(down);
        down.recycle();
    }

    /**
     * Keeps request order and only events whose name starts with "ad_pop".
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (PlatformServer.Req req : server.requests("/v2/report/actionLog")) {
            if (req.param("event").startsWith("ad_pop")) events.add(req.param("event"));
        }
        return events;
    }
}
