/*
 * Checks the mini-game flow under Robolectric. After a login, the platform server is told whether
 * a mini game is offered and for how many seconds. showMiniGame then reports code "200" and puts
 * an icon tagged "bg_mini_game" on the login activity's window. The helpers play and returnResult
 * mimic the round trip: a tap on the icon starts BGActivity for result, and the test builds that
 * activity from the captured intent. The test then destroys it and feeds its result to
 * ITXUnionSDK.onActivityResult, which is how the played seconds reach the manager. The icon's
 * drawable resource id tells an active icon from a used-up one.
 */
package com.bg.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGActivity;
import com.bg.sdk.floatwin.BGFloatWinManager;
import com.bg.sdk.login.LoginFlow;
import com.prisara.union.ITXUnionSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FloatRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.idle;
import static standin.TestSupport.idleFor;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGMiniGameManagerTest {
    /**
     * Callback codes arrive here, and waitFor polls the list, so it is a thread-safe list.
     */
    private final List<String> codes = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The icon is looked up on this logged-in activity's window, so it must be the one
        // returned here.
        activity = LoginFlow.start();
    }

    @Test
    public void offeredMiniGameRunsInBGActivityAndThePlayedTimeUpdatesTheIcon() {
        // Offers a mini game with 600 seconds in all; the two rounds below use 120 + 480 = 600 of
        // them.
        FloatRoutes.setMiniGame(true, 600);
        BGMiniGameManager.getInstance().showMiniGame((result, code) -> codes.add(code));
        waitFor(() -> !codes.isEmpty());
        assertEquals("200", codes.get(0));
        ImageView icon = activity.getWindow().getDecorView().findViewWithTag("bg_mini_game");
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertIcon("ibiguo_minigame_icon_1", icon);

        // played 120 s and closed: 480 s are left, the icon stays active
        ActivityController<BGActivity> game = play(icon);
        WebView page = game.get().findViewById(BGUIHelper.ID("bg_webview"));
        assertEquals(PlatformServer.get().url(FloatRoutes.MINI_GAME_PAGE_PATH), shadowOf(page).getLastLoadedUrl());
        assertTrue(BGMiniGameManager.getInstance().isMiniGameRun());
        // Advances the clock by 120 000 ms, which the page reports as 120 in its "time" extra.
        idleFor(120_000);
        game.get().findViewById(BGUIHelper.ID("bg_btn_close")).performClick();
        assertEquals(120, returnResult(game).getLongExtra("time", -1));
        assertFalse(BGMiniGameManager.getInstance().isMiniGameRun());
        assertIcon("ibiguo_minigame_icon_1", icon);

        // the second round ends itself when the time is used up, which greys the icon
        game = play(icon);
        // 600 − 120 = 480 seconds remain, so idling exactly 480 000 ms uses up the allowance and
        // the page closes itself.
        idleFor(480_000);
        assertTrue(game.get().isFinishing());
        assertEquals(480, returnResult(game).getLongExtra("time", -1));
        assertIcon("ibiguo_minigame_icon_2", icon);

        // With no time left, a tap starts no activity and only raises the toast saying today's
        // mini-game time is used up.
        icon.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        idle();
        assertEquals("今日小游戏时长已用完", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notOfferedStillCallsBackAndShowsNoIcon() {
        FloatRoutes.setMiniGame(false, 0);
        BGMiniGameManager.getInstance().showMiniGame((result, code) -> codes.add(code));
        waitFor(() -> !codes.isEmpty());
        assertEquals("200", codes.get(0));
        assertNull(activity.getWindow().getDecorView().findViewWithTag("bg_mini_game"));
    }

    /** Taps the icon and starts the BGActivity it asked for. */
    private ActivityController<BGActivity> play(ImageView icon) {
        icon.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BGFloatWinManager.CODE_START_MINI_GAME, started.requestCode);
        assertEquals(BGActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the page's web view has loaded by the time the
        // test reads it.
        return Robolectric.buildActivity(BGActivity.class, started.intent).setup();
    }

    /** Closes the game page and hands its result to the game activity's onActivityResult path. */
    private Intent returnResult(ActivityController<BGActivity> game) {
        ShadowActivity shadow = shadowOf(game.get());
        // The shadow is taken before the teardown, so the result code and intent stay readable
        // after destroy.
        game.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The request code must match CODE_START_MINI_GAME, because this call is what hands the
        // played seconds back and changes the icon.
        ITXUnionSDK.onActivityResult(activity, BGFloatWinManager.CODE_START_MINI_GAME, shadow.getResultCode(), shadow.getResultIntent());
        return shadow.getResultIntent();
    }

    private static void assertIcon(String name, ImageView icon) {
        // Compares the resource id the icon's drawable was created from, since the drawable object
        // itself differs per load.
        assertEquals(BGUIHelper.drawableID(name), shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
