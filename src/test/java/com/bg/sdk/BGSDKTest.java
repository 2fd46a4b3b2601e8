/*
 * Robolectric tests of BGSDK.mainInit on a plain Activity. They cover the consent popup and its
 * refusal dialog, the init request to PlatformServer, the retry after a failed init, and the
 * recommend page that covers the game on first open. setUp resets InitRoutes, the init flag and
 * the recorded requests, so each test counts requests from zero. The finished list receives
 * whatever mainInit reports on completion, and tests wait on it with waitAdvancing. Popups are
 * found through the application's latest PopupWindow.
 */
package com.bg.sdk;

import android.Manifest;
import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGTipsManager;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGUserAgreePopWindow;
import com.bg.sdk.common.web.BGJsInterface;
import com.bg.sdk.init.BGInitManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.InitRoutes;
import standin.PlatformServer;
import standin.StandInRunner;
import standin.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.waitAdvancing;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGSDKTest {
    /**
     * A non-empty list is the sign that init has completed.
     */
    private final List<Object> finished = new CopyOnWriteArrayList<>();
    /**
     * Collects the codes that the game's user-agreement listener receives.
     */
    private final List<String> agreed = new CopyOnWriteArrayList<>();
    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These two grants are what the first test expects to see in main_permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InitRoutes.reset();
        // the init flag stays set for the process once an init has run
        BGInitManager.getInstance().isInit = false;
        server = PlatformServer.get();
        // Clearing the recorded requests lets the request counts below start at zero in every
        // test.
        server.clearRequests();
    }

    private void mainInit() {
        // The finish listener adds to finished; the third argument is passed as null.
        BGSDK.mainInit(activity, finished::add, null);
    }


    @Test
    public void mainInitWithConsentRunsTheChainToInitFinish() {
        // Presets the flag that accepting the consent stores, as checked at the end of the consent
        // test, so this run reaches init without a click.
        BGSPHelper.saveCustom("is_show_permission_mask", "1");
        // is_splash_recommend 1 in the init answer leads to the recommend page checked below.
        InitRoutes.setInit("is_splash_recommend", 1);
        mainInit();
        waitAdvancing(() -> !finished.isEmpty());

        PlatformServer.Req init = server.requests("/v2/init/init").get(0);
        // Permissions are listed by short name without the android.permission prefix, separated by
        // commas.
        assertEquals("READ_PHONE_STATE,WRITE_EXTERNAL_STORAGE", init.param("main_permission"));
        assertEquals(server.url(InitRoutes.GAME_PATH), BGSession.getInitModel().getH5_game_url());
        assertEquals(1, BGSession.getInitModel().getIs_float());
        // the report config is in before the game hears of the init
        assertEquals(1, server.requests("/v2/report/config").size());
        assertNotNull(BGSession.getReportConfig());

        // first open: the recommend page covers the game until the page closes itself
        View recommend = BGTipsManager.getInstance().getSplashView();
        assertNotNull(recommend);
        WebView page = recommend.findViewById(BGUIHelper.ID("bg_webview"));
        assertEquals(server.url(InitRoutes.RECOMMEND_PATH), shadowOf(page).getLastLoadedUrl());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child is hidden while the recommend view is up and is visible again
        // once that view closes.
        assertEquals(View.GONE, decor.getChildAt(0).getVisibility());
        // A new BGJsInterface on the same WebView calls closeRecomend as the page would; idle then
        // lets the removal run.
        new BGJsInterface(page).closeRecomend();
        TestSupport.idle();
        assertNull(BGTipsManager.getInstance().getSplashView());
        assertEquals(View.VISIBLE, decor.getChildAt(0).getVisibility());
    }

    @Test
    public void failedInitShowsItsMessageAndRetriesAfterFiveSeconds() {
        BGSPHelper.saveCustom("is_show_permission_mask", "1");
        // The next init answers with code 503, and the toast shows that code, a colon and a fixed
        // retry text.
        InitRoutes.failNextInit("503", "维护中");
        mainInit();
        waitAdvancing(() -> server.requests("/v2/init/init").size() == 1 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("503:SDK初始化失败,正在重新尝试初始化", ShadowToast.getTextOfLatestToast());
        assertTrue(finished.isEmpty());

        // After four seconds no retry has been sent yet, which matches the five-second delay.
        // Waiting further brings the second init and the finish.
        TestSupport.idleFor(4000);
        assertEquals(1, server.requests("/v2/init/init").size());
        waitAdvancing(() -> !finished.isEmpty());
        assertEquals(2, server.requests("/v2/init/init").size());
    }

    @Test
    public void consentRefusedAsksAgainAndAcceptedIsRememberedAndInitGoesOn() {
        mainInit();
        // popupButton returns null until the consent popup is showing.
        TestSupport.waitFor(() -> popupButton("bg_btn_cancel") != null);
        // The consent popup is kept so the test can tell the confirm dialog apart from it and
        // later see it again.
        PopupWindow consent = latestPopup();
        popupButton("bg_btn_cancel").performClick();

        // refusing opens the confirm dialog; "返回" goes back to the consent popup
        TestSupport.waitFor(() -> latestPopup() != consent);
        TextView message = latestPopup().getContentView().findViewById(BGUIHelper.ID("bg_toast_content"));
        assertEquals("需要同意用户协议和隐私政策才可以进入游戏哦~", message.getText().toString());
        // This confirm button returns to the consent popup, which is still showing, and no init is
        // sent.
        popupButton("bg_toast_btn_confirm").performClick();
        TestSupport.idle();
        assertTrue(consent.isShowing());
        assertTrue(server.requests("/v2/init/init").isEmpty());

        // the protocol link opens the page set by the game; accepting also tells the game's agreement listener
        BGUserAgreePopWindow agree = BGUserAgreePopWindow.getInstance();
        // These settings live on the BGUserAgreePopWindow singleton, so the finally block turns
        // them off again for later tests.
        agree.setUse3rdUserAgree(true);
        agree.setUserAgreeUrl(server.url(InitRoutes.PRIVACY_PATH) + "?game=1");
        agree.setUserAgreeListener((data, code) -> agreed.add(code));
        try {
            TextView protocol = consent.getContentView().findViewById(BGUIHelper.ID("bg_tv_protocol"));
            ((Spanned) protocol.getText()).getSpans(0, protocol.length(), ClickableSpan.class)[0].onClick(protocol);
            // The first clickable span opens the privacy page in a new popup. Because the URL
            // already has a query, package_name is appended after "&".
            WebView page = latestPopup().getContentView().findViewById(BGUIHelper.ID("bg_webview"));
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.url(InitRoutes.PRIVACY_PATH) + "?game=1&package_name="));
            // Accepts on the privacy page first, then on the consent popup.
            latestPopup().getContentView().findViewById(BGUIHelper.ID("bg_btn_read")).performClick();

            consent.getContentView().findViewById(BGUIHelper.ID("bg_btn_read")).performClick();
        } finally {
            agree.setUse3rdUserAgree(false);
            agree.setUserAgreeListener(null);
        }
        TestSupport.idle();
        assertFalse(consent.isShowing());
        // The listener is called once, with code 200.
        assertEquals(List.of("200"), agreed);
        assertEquals("1", BGSPHelper.loadCustom("is_show_permission_mask"));
        waitAdvancing(() -> !finished.isEmpty());
        assertEquals(1, server.requests("/v2/init/init").size());
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Returns null while there is no popup or the latest one is hidden, which lets waitFor poll
     * until a button appears.
     */
    private static View popupButton(String id) {
        PopupWindow popup = latestPopup();
        return popup == null || !popup.isShowing() ? null : popup.getContentView().findViewById(BGUIHelper.ID(id));
    }
}
