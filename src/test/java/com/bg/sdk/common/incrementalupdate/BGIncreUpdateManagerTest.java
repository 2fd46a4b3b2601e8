/*
 * Drives BGIncreUpdateManager.checkVersion against routes served by PlatformServer and checks the
 * force-update popup through Robolectric's latest popup window. The test offers the installed
 * version first, then a higher one, and then clicks the popup's button twice: once while the
 * package path has no file, and once after the server holds one. InitRoutes.setNewVersion sets the
 * package URL and putFile fills it, so the order of those calls decides which branch the button
 * takes.
 */
package com.bg.sdk.common.incrementalupdate;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.InitRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.idle;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGIncreUpdateManagerTest {

    /**
     * Returns null when no popup was ever made or the latest one is closed, so a dismissed popup
     * never counts as showing.
     */
    private static View forceUpdateButton() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null || !popup.isShowing() ? null : popup.getContentView().findViewById(BGUIHelper.ID("biguo_force_update_btn_confirm"));
    }

    @Test
    public void aNewerPackageShowsTheForceUpdatePopup() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BGSession.setMainActivity(activity);
        PlatformServer server = PlatformServer.get();
        server.clearRequests();
        InitRoutes.reset();

        // the installed package (versionCode 1) is the newest: nothing shown
        InitRoutes.setNewVersion(1, server.url("/files/update/v1.apk"));
        BGIncreUpdateManager.checkVersion();
        waitFor(() -> server.requests("/v2/util/checkVersion").size() == 1);
        // The request carries the installed versionCode, 1 here, which is what the offered version
        // is compared with.
        assertEquals("1", server.requests("/v2/util/checkVersion").get(0).param("app_version_code"));
        // The check answers off the main thread. The sleep and idle let any reply that would open
        // a popup reach the UI before the test asserts that none opened.
        Thread.sleep(300);
        idle();
        assertNull(forceUpdateButton());

        InitRoutes.setNewVersion(2, server.url("/files/update/v2.apk"));
        BGIncreUpdateManager.checkVersion();
        waitFor(() -> forceUpdateButton() != null);

        // the stand-in has no package yet: the download fails and the button offers a retry
        Button button = (Button) forceUpdateButton();
        button.performClick();
        // The click hides the button at once while the download runs. The button comes back when
        // the download ends.
        assertEquals(View.GONE, button.getVisibility());
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("重试", button.getText().toString());

        // A 1024-byte body now exists at the v2 path, so the retry's download succeeds and the
        // label moves on to the install text.
        server.putFile("/files/update/v2.apk", new byte[1024]);
        button.performClick();
        waitFor(() -> "立即安装".contentEquals(button.getText()));
    }
}
