package com.bg.h5;

import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.web.BGJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.InitRoutes;
import standin.StandInRunner;
import standin.TestSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (BGH5App, then the launcher BGH5GameActivity) against the server stand-in and the
 * Xiaomi stand-ins, answers the consent, the permission request and the real-name page as the user and the page
 * would, and prints the SDK's log up to the game page's URL. Run: mvn test -Dtest=StartApp
 */
@RunWith(StandInRunner.class)
public class StartApp {

    @Test
    public void start() {
        // the log of BGH5App's start, then everything as it comes
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAME_SDK")) {
            // Android log priorities run from 2 (VERBOSE) to 7 (ASSERT); the two leading
            // characters only pad indexes 0 and 1.
            System.out.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
        }
        // From here on, log lines print as they are written instead of being read back afterwards.
        ShadowLog.stream = System.out;
        BGLog.setDebug(true);
        BGH5GameActivity activity = Robolectric.buildActivity(BGH5GameActivity.class).setup().get();

        // every device has an ANDROID_ID; Robolectric's has none until it is given one
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1b2c4d5e6a7b80");
        // The consent popup appears only once app time advances.
        run(() -> consentButton() != null);
        System.out.println("== consent shown: accepting");
        consentButton().performClick();

        run(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("== permissions asked: granting " + Arrays.toString(asked.requestedPermissions));
        // Granted in the app first, then reported to the activity, so later permission checks
        // agree with the result.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Nothing delivers the result on its own; it is handed over with every permission granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        // Either the game URL or the real-name page may come first; that page holds the game back
        // until it is closed.
        run(() -> gameUrl() != null || realNamePage() != null);
        if (realNamePage() != null) {
            System.out.println("== real-name page shown: the page closes it");
            ((BGJsInterface) shadowOf(realNamePage()).getJavascriptInterface("BiguoSDK")).closeRealName();
        }
        run(() -> gameUrl() != null);
        System.out.println("== game page: " + gameUrl());
    }

    /** Lets the app's time run (100 ms steps) until cond holds; fails after 30 s. */
    private static void run(BooleanSupplier cond) {
        // The 30 s limit is wall-clock time. App time moves 100 ms per step, and the short sleep
        // gives other threads real time to run.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the start stopped short");
            TestSupport.idleFor(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String gameUrl() {
        return shadowOf(BGH5InvokeJs.getInstance().getWebView()).getLastLoadedUrl();
    }

    private static WebView realNamePage() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A dismissed popup stays the latest one, so it counts only while showing.
        if (popup == null || !popup.isShowing()) return null;
        View page = popup.getContentView().findViewById(BGUIHelper.ID("bg_webview"));
        String url = page instanceof WebView ? shadowOf((WebView) page).getLastLoadedUrl() : null;
        // Only a WebView that loaded the real-name path counts; other popups holding bg_webview
        // are ignored.
        return url != null && url.contains(InitRoutes.REAL_NAME_PATH) ? (WebView) page : null;
    }

    private static View consentButton() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null || !popup.isShowing() ? null : popup.getContentView().findViewById(BGUIHelper.ID("bg_btn_read"));
    }
}
