/*
 * Drives the popups that BGTipsManager and BGSDK.exit show on a plain Robolectric activity set as
 * the session's main activity. The popups covered are the bulletin, the real-name check, the exit
 * dialog with its quit page and shortcut offer, the forced update download, the message window and
 * the splash. Most tests first load the init answer from the platform server. InitRoutes switches
 * such as is_login_notice or is_quit decide what those popups show. Views are then found inside
 * the most recent PopupWindow by resource name through BGUIHelper.ID. setUp resets the init routes
 * and clears recorded server requests, so each test starts from the defaults.
 */
package com.bg.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bg.sdk.BGSDK;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.web.BGJsInterface;
import com.bg.sdk.common.web.BGWebHelper;
import com.bg.sdk.init.BGInitAction;
import com.bg.sdk.login.BGLoginInfo;
import com.bg.sdk.usercenter.BGUserCenterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FloatRoutes;
import standin.InitRoutes;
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
public class BGTipsManagerTest {
    /**
     * Records whatever the listeners under test hand back; a thread-safe list because answers may
     * come while waitFor polls.
     */
    private final List<Object> calls = new CopyOnWriteArrayList<>();
    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The popups are attached to the session's main activity, so it must be set before any
        // show call.
        BGSession.setMainActivity(activity);
        InitRoutes.reset();
        server = PlatformServer.get();
        server.clearRequests();
    }

    /** The init answer as the SDK reads it into the session. */
    private void loadInitModel() {
        List<String> codes = new CopyOnWriteArrayList<>();
        BGInitAction.requestSdkInit((data, code) -> codes.add(code));
        waitFor(() -> !codes.isEmpty());
        assertEquals("200", codes.get(0));
    }

    private static PopupWindow latestPopup() {
        // Returns the last popup the application shadow recorded, or null if none has been shown
        // yet.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View find(String id) {
        // Searches only the latest popup, so once a newer popup opens the views of earlier ones
        // are out of reach.
        return latestPopup().getContentView().findViewById(BGUIHelper.ID(id));
    }

    private static String loadedUrl(String id) {
        return shadowOf((WebView) find(id)).getLastLoadedUrl();
    }

    @Test
    public void bulletinShowsTheNoticePageUntilRead() {
        InitRoutes.setInit("is_login_notice", 1);
        loadInitModel();
        BGTipsManager.getInstance().showBulletin(activity);
        PopupWindow bulletin = latestPopup();
        assertTrue(bulletin.isShowing());
        assertEquals("游戏公告", ((TextView) find("biguo_tv_title")).getText().toString());
        // Only the notice path and the start of the "?color=" query are checked; the colour value
        // is left open.
        assertTrue(loadedUrl("bg_webview").startsWith(server.url(InitRoutes.NOTICE_PATH) + "?color="));
        assertEquals(View.VISIBLE, find("biguo_btn_add_group").getVisibility());

        find("biguo_btn_read").performClick();
        idle();
        assertFalse(bulletin.isShowing());
    }

    /**
     * A minimal WebResourceRequest to feed the client directly; mainFrame false marks a
     * subresource such as an image rather than the page itself.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Writes a real 4×4 PNG at the given path, creating parent folders first, so the interception
     * code has an actual image file to serve.
     */
    private static File image(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pageWebViewsReportOnlyTheirOwnPageFailuresAndServeOnlyCachedImages() throws Exception {
        InitRoutes.setInit("is_login_notice", 1);
        loadInitModel();
        BGTipsManager.getInstance().showBulletin(activity);
        WebView web = (WebView) find("bg_webview");
        WebSettings settings = web.getSettings();
        // The page views must refuse file-URL cross access and use the mixed-content compatibility
        // mode.
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());

        // The manager is a singleton, so the listener is swapped in here and reset in finally to
        // keep it out of other tests.
        BGTipsManager.getInstance().mBGWebListener = calls::add;
        try {
            WebViewClient client = shadowOf(web).getWebViewClient();
            // a load the view does not show yet (a redirect) finishes, and an image of the page fails
            String next = server.url(InitRoutes.NOTICE_PATH) + "?page=2";
            // Finishing a URL the view is not showing, plus a failed non-main-frame image, must
            // not count as a page failure.
            client.onPageStarted(web, next, null);
            client.onPageFinished(web, next);
            client.onReceivedError(web, request(server.url("/files/missing.png"), false), new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
            // Waits 6000 ms so any delayed failure report would have fired; calls staying empty
            // proves none did.
            idleFor(6000);
            assertTrue(calls.isEmpty());

            File cached = image(new File(activity.getCacheDir(), "bg_images/a.png"));
            File other = image(new File(activity.getFilesDir(), "b.png"));
            // An image URL made of IMG_KEY plus a path inside cache/bg_images gets a response,
            // while the same prefix pointing into the files folder gets null and is not served.
            assertNotNull(client.shouldInterceptRequest(web, request(BGWebHelper.IMG_KEY + cached.getPath(), false)));
            assertNull(client.shouldInterceptRequest(web, request(BGWebHelper.IMG_KEY + other.getPath(), false)));
        } finally {
            BGTipsManager.getInstance().mBGWebListener = null;
        }
    }

    @Test
    public void realNamePopupOpensForAnUnverifiedUserAndClosesThroughTheJsBridge() {
        loadInitModel();
        // nanoTime makes the account name unique, so addAccount never meets an existing account
        // from an earlier run.
        String account = "rn" + System.nanoTime();
        LoginRoutes.addAccount(account, "pw123456", "");
        // token[0] is used as the user id and token[1] as the authorize code, matching the two
        // setters below.
        String[] token = LoginRoutes.issueToken(account);
        BGLoginInfo info = new BGLoginInfo();
        info.setUserId(token[0]);
        info.setAuthorizeCode(token[1]);
        BGSession.setLoginInfo(info);

        BGTipsManager.getInstance().showRealName((data, code) -> calls.add("closed"));
        // The popup and its error layout appear after the call returns, so the test waits for both
        // rather than asserting at once.
        waitFor(() -> latestPopup() != null && latestPopup().isShowing() && find("bg_web_error_rl") != null);
        PopupWindow popup = latestPopup();
        // The real-name page is opened as a non-mandatory popup for the login step (is_must=0,
        // type=login).
        assertTrue(loadedUrl("bg_webview").startsWith(server.url(InitRoutes.REAL_NAME_PATH) + "?is_pop=1&is_must=0&type=login&color="));
        assertTrue(calls.isEmpty());

        // Calls the JS bridge method directly, just as the page would, to close the popup and fire
        // the callback once.
        new BGJsInterface((WebView) find("bg_webview")).closeRealName();
        idle();
        assertFalse(popup.isShowing());
        assertEquals(List.of("closed"), calls);
    }

    @Test
    public void exitDialogConfirmEndsInTheExitListenerAndTheNextExitOffersTheShortcut() {
        loadInitModel();
        BGSDK.exit(calls::add);
        idle();
        assertEquals("是否确认退出？", ((TextView) find("biguo_tv_title")).getText().toString());
        find("biguo_exit_btn_confirm").performClick();
        assertEquals(1, calls.size());
        // The first confirmed exit stores exit_count "1", and that stored count is what makes the
        // next exit offer the shortcut.
        assertEquals("1", BGSPHelper.loadCustom("exit_count"));

        // after an exit the player is offered the desktop shortcut once
        BGSDK.exit(calls::add);
        idle();
        assertEquals("添加到桌面", ((TextView) find("bg_toast_title")).getText().toString());
        find("bg_toast_btn_confirm").performClick();
        assertEquals(2, calls.size());
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals("bg_game_shortcut", shortcuts.getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void exitWithQuitPageShowsItAndCancelKeepsPlaying() {
        // is_quit=1 makes the exit dialog load the quit page in its web view.
        InitRoutes.setInit("is_quit", 1);
        loadInitModel();
        BGSDK.exit(calls::add);
        idle();
        PopupWindow exit = latestPopup();
        assertTrue(loadedUrl("bg_webview").startsWith(server.url(InitRoutes.QUIT_PATH) + "?color="));
        // Cancel closes the dialog without calling the exit listener, so the game keeps running.
        find("biguo_exit_btn_cancel").performClick();
        idle();
        assertFalse(exit.isShowing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void strongUpdateDownloadsTheApkWithProgressThenInstallsIt() {
        // Serves 300 × 1024 = 307 200 zero bytes as the update package.
        server.putFile("/files/update/game_v2.apk", new byte[300 * 1024]);
        BGTipsManager.getInstance().showStrongUpdate(activity, server.url("/files/update/game_v2.apk"), "修复若干问题");
        assertEquals("修复若干问题", ((TextView) find("bg_content")).getText().toString());
        Button ok = (Button) find("bg_btn_ok");
        ok.performClick();

        // The button text switches to "立即安装" (install now) only after the download ends, so it
        // marks completion.
        waitFor(() -> "立即安装".contentEquals(ok.getText()));
        ProgressBar progress = (ProgressBar) find("bg_progress");
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals("下载结束", ((TextView) find("bg_progress_des")).getText().toString());
        // After the download the install intent is started with the APK MIME type and a path
        // ending in the file name.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("game_v2.apk"));
    }

    @Test
    public void messageWindowShowsTheMessageAndJumpsToTheUserCentre() {
        loadInitModel();
        // Starts with the user centre hidden, so the click below is what opens it.
        BGUserCenterManager.getInstance().hideUserCenter();
        // The HTML text is shown with its tags stripped, and the click loads the user-centre page
        // from the platform server rather than the host passed here.
        BGTipsManager.getInstance().showMessageWindow(activity, "<b>首充</b>双倍", "http://sdk.example/center/Gift", "1");
        idle();
        assertEquals("首充双倍", ((TextView) find("bg_tv_message")).getText().toString());

        find("bg_tv_message").performClick();
        idle();
        assertEquals(server.url(FloatRoutes.USER_CENTER_PATH), loadedUrl("bg_webview"));
    }

    @Test
    public void splashShowsTheAssetImageForItsDuration() {
        BGTipsManager.getInstance().showSplash(activity);
        View image = activity.getWindow().getDecorView().findViewById(BGUIHelper.ID("bg_imageview"));
        assertNotNull(image);
        assertNotNull(image.getBackground());
        // After 2000 ms of idle time the splash view must be gone from the window.
        idleFor(2000);
        assertNull(activity.getWindow().getDecorView().findViewById(BGUIHelper.ID("bg_imageview")));
    }
}
