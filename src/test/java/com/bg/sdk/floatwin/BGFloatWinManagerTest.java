/*
 * Exercises BGFloatWinManager's floating button, tagged bg_floatwin, and its menu, a
 * BGFloatExpendView added to the decor view, inside a Robolectric activity. setUp starts a fresh
 * login flow, marks permission handling done, hides the user centre and empties the socket
 * session's red points, since these are static state shared across tests. Tests build the init
 * answer through model(), drive the button with synthetic MotionEvents from touch(), and read
 * PlatformServer's recorded requests, such as actionLog events. View state is asserted only after
 * the main looper has been idled or waited on.
 */
package com.bg.sdk.floatwin;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.web.BGJsInterface;
import com.bg.sdk.common.websocket.BGWebSocketManager;
import com.bg.sdk.init.BGInitModel;
import com.bg.sdk.login.LoginFlow;
import com.bg.sdk.usercenter.BGUserCenterManager;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.FloatRoutes;
import standin.LoginRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.idle;
import static standin.TestSupport.idleFor;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGFloatWinManagerTest {
    private Activity activity;
    private PlatformServer server;
    /**
     * One recorder per test instance, used by the tests that auto-login.
     */
    private final LoginFlow.Recorder r = new LoginFlow.Recorder();

    @Before
    public void setUp() throws Exception {
        activity = LoginFlow.start();
        server = PlatformServer.get();
        BGSession.setIsDealPermission(true);
        BGUserCenterManager.getInstance().hideUserCenter();
        // The red-point set is static session state, so a point pushed in one test would otherwise
        // light the button in the next.
        BGWebSocketManager.Session.redPoints.clear();
    }

    /** Init answer with the float on and only these menu switches. */
    private void model(String switches) {
        // The switches are spliced in before float_ex_url, so each one must end with a comma. For
        // example, model("\"is_vip\":1,") yields {"is_float":1,"is_vip":1,"float_ex_url":"..."},
        // while model("") keeps only the float flag and the URL.
        BGSession.setInitModel(new Gson().fromJson("{\"is_float\":1," + switches + "\"float_ex_url\":\""
                + server.url(FloatRoutes.USER_CENTER_PATH) + "\"}", BGInitModel.class));
    }

    @Test
    public void floatShowsAfterLoginAndItsMenuOpensAndClosesTheUserCentre() {
        model("\"is_gift_package\":1,\"is_vip\":1,");
        LoginFlow.autoLogin(LoginFlow.newAccount("pw1234", ""), r);
        BGFloatView button = button();
        assertNotNull(button);
        idle();

        tap(button);
        BGFloatExpendView menu = menu();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Three children: the account entry, then the two switched-on features, gift package and
        // VIP, in that order.
        assertEquals(3, menu.getChildCount());
        String[] names = {"账号", "礼包", "VIP"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) menu.getChildAt(i).findViewById(BGUIHelper.ID("bg_name"))).getText().toString());
        }

        server.clearRequests();
        // Child 1 is the gift entry, so the user centre opens on the Gift route.
        menu.getChildAt(1).performClick();
        PopupWindow centre = LoginFlow.latestPopup();
        assertTrue(centre.isShowing());
        WebView page = centre.getContentView().findViewById(BGUIHelper.ID("bg_webview"));
        assertEquals(server.url(FloatRoutes.USER_CENTER_PATH), shadowOf(page).getLastLoadedUrl());
        BGJsInterface bridge = (BGJsInterface) shadowOf(page).getJavascriptInterface("BiguoSDK");
        // getRouter hands the route out once: the first read returns Gift and the second returns
        // an empty string.
        assertEquals("Gift", bridge.getRouter());
        assertEquals("", bridge.getRouter());
        // Opening the centre is reported to /v2/report/actionLog as show_float_window, and closing
        // it as close_float_window.
        waitFor(() -> events().contains("show_float_window"));

        centre.getContentView().findViewById(BGUIHelper.ID("bg_textview")).performClick();
        idle();
        assertFalse(centre.isShowing());
        waitFor(() -> events().contains("close_float_window"));
    }

    @Test
    public void serverSwitchKeepsTheButtonHidden() {
        BGSession.setInitModel(new Gson().fromJson("{\"is_float\":0}", BGInitModel.class));
        // With is_float set to 0, createFloatWin adds neither the button nor the menu.
        BGFloatWinManager.getInstance().createFloatWin(activity);
        assertNull(button());
        assertNull(menu());
    }

    @Test
    public void quickDragOntoTheCloseBoxHidesTheButton() {
        model("");
        BGFloatWinManager.getInstance().createFloatWin(activity);
        BGFloatView button = button();
        idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        float x = button.getX(), y = button.getY();
        // A down and a one-pixel move start the gesture at the button's own position. The short
        // idle lets the main looper run before the long move.
        touch(button, MotionEvent.ACTION_DOWN, x, y);
        touch(button, MotionEvent.ACTION_MOVE, x + 1, y + 1);
        idleFor(20);
        // The target is the decor centre less half the button's size. For example, a 1080x1920
        // decor and a 100x100 button give (490, 910), the spot the test treats as the close box.
        float cx = (decor.getWidth() - button.getWidth()) / 2f, cy = (decor.getHeight() - button.getHeight()) / 2f;
        touch(button, MotionEvent.ACTION_MOVE, cx, cy);
        // a gesture of up to 200 ms also counts as a tap
        button.downTime = System.currentTimeMillis();
        touch(button, MotionEvent.ACTION_UP, cx, cy);

        // Releasing over the close box removes both the button and its menu.
        assertNull(button());
        assertNull(menu());
    }

    @Test
    public void pushedRedPointLightsButtonAndItemUntilClearedAndSwitchedOffFeatureNever() {
        // is_find set to 0 switches the find feature off while gift package stays on.
        model("\"is_gift_package\":1,\"is_find\":0,");
        String txId = LoginFlow.autoLogin(LoginFlow.newAccount("pw1234", ""), r);
        waitFor(() -> LoginRoutes.isConnected(txId));
        BGFloatView button = button();
        // Menu child 1 is the gift item, which sits after the account entry.
        View giftPoint = menu().getChildAt(1).findViewById(BGUIHelper.ID("bg_point"));

        LoginRoutes.push(txId, "{\"code\":200,\"action\":\"red_point\",\"info\":{\"red_points\":[\"gift_package\"]}}");
        waitFor(() -> isRed(button) && giftPoint.getVisibility() == View.VISIBLE);

        // A later red_point list replaces the earlier one. gift_package goes out, and find is
        // never kept because its switch is off, so nothing stays lit.
        LoginRoutes.push(txId, "{\"code\":200,\"action\":\"red_point\",\"info\":{\"red_points\":[\"find\"]}}");
        waitFor(() -> !isRed(button) && giftPoint.getVisibility() == View.GONE);
        assertFalse(BGWebSocketManager.Session.redPoints.contains("find"));
    }

    @Test
    public void buttonMadeBeforeLayoutKeepsItsMenuOpenAndStaysOnScreenWhenDragged() throws Exception {
        model("");
        // Created and started but not resumed, so the button is made before the window has any
        // layout.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create().start();
        activity = c.get();
        BGSession.setMainActivity(activity);
        BGFloatWinManager.getInstance().createFloatWin(activity);
        // Resume and visible give the window its layout only after the button exists.
        c.resume().visible();
        idle();

        tap(button());
        // The sleep and idle let delayed menu work run before its visibility is checked.
        Thread.sleep(100);
        idle();
        assertEquals(View.VISIBLE, menu().getVisibility());

        BGFloatView button = button();
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_MOVE, 41, 41);
        // A 40-pixel drag starting at (1, 1). The button's x must stay at 0 or more, so the drag
        // does not push it off the left edge.
        assertTrue(button.getX() >= 0);
    }

    @Test
    public void iconCheckWaitsForTheMainThread() throws Exception {
        model("");
        BGFloatWinManager.getInstance().createFloatWin(activity);
        idle();
        // The new answer adds float_icon_url, which is the URL the icon check requests.
        BGSession.setInitModel(new Gson().fromJson("{\"is_float\":1,\"float_icon_url\":\""
                + server.url(FloatRoutes.FLOAT_ICON_PATH) + "\"}", BGInitModel.class));

        // a tick of the 5 s icon timer while the main thread is busy
        Thread.sleep(5200);
        // The test thread is Robolectric's main thread and sleeping keeps it busy, so the 5 s tick
        // has not yet produced an icon request.
        assertTrue(server.requests(FloatRoutes.FLOAT_ICON_PATH).isEmpty());
        // waitFor lets the main looper run, after which the request arrives.
        waitFor(() -> !server.requests(FloatRoutes.FLOAT_ICON_PATH).isEmpty());
    }

    @Test
    public void miniGameViewShowsOnceALaterConfigOffersIt() {
        // Config values are strings. A duration of 600 with is_show_mini_game 0 makes the view but
        // keeps it hidden.
        Map<String, Object> config = new HashMap<>();
        config.put("duration", "600");
        config.put("is_show_mini_game", "0");
        BGFloatWinManager.getInstance().showMiniGameFloatView(activity, config);
        View icon = activity.getWindow().getDecorView().findViewWithTag("bg_mini_game");
        assertEquals(View.GONE, icon.getVisibility());

        config.put("is_show_mini_game", "1");
        // The second call reuses the tagged view already in the decor and makes it visible.
        BGFloatWinManager.getInstance().showMiniGameFloatView(activity, config);
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    private BGFloatView button() {
        // Null when the float was never made or has been hidden.
        return (BGFloatView) activity.getWindow().getDecorView().findViewWithTag("bg_floatwin");
    }

    private BGFloatExpendView menu() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The menu carries no tag, so it is found by type among the decor's direct children.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof BGFloatExpendView) return (BGFloatExpendView) decor.getChildAt(i);
        }
        return null;
    }

    private static boolean isRed(BGFloatView button) {
        // Reads the button's private isRed flag, which is set while a red point shows on it.
        return ReflectionHelpers.getField(button, "isRed");
    }

    /** A press released at once; the button takes presses of up to 200 ms as taps. */
    private static void tap(BGFloatView button) {
        // a first, slow press (no tap) loads the release animation, so the tap itself is quick
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        // A downTime of 0 makes the first release look older than 200 ms, so it does not count as
        // a tap.
        button.downTime = 0;
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        // This second press is released at once, within 200 ms, so it is the tap.
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    private static void touch(View v, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // The raw coordinates become the event's x and y, and the down time and event time are
        // both now.
        MotionEvent e = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Collects the event parameter of each actionLog report, in request order.
        for (PlatformServer.Req req : server.requests("/v2/report/actionLog")) events.add(req.param("event"));
        return events;
    }
}
