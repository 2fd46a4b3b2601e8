package com.bg.h5;

import android.view.View;
import android.widget.PopupWindow;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.helper.BGUIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInRunner;
import standin.TestSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (BGH5App, then the launcher BGH5GameActivity) against the server stand-in and the
 * Xiaomi stand-ins, accepts the consent as a user would, and prints the SDK's log up to the game page's URL.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(StandInRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        BGLog.setDebug(true);
        Robolectric.buildActivity(BGH5GameActivity.class).setup();

        TestSupport.waitFor(() -> consentButton() != null);
        System.out.println("== consent shown, accepting");
        consentButton().performClick();

        TestSupport.waitFor(() -> shadowOf(BGH5InvokeJs.getInstance().getWebView()).getLastLoadedUrl() != null);
        System.out.println("== game page: " + shadowOf(BGH5InvokeJs.getInstance().getWebView()).getLastLoadedUrl());
    }

    private static View consentButton() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null || !popup.isShowing() ? null : popup.getContentView().findViewById(BGUIHelper.ID("bg_btn_read"));
    }
}
