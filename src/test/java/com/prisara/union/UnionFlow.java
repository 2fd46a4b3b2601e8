package com.prisara.union;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGUserAgreePopWindow;
import com.bg.sdk.init.BGInitManager;
import com.prisara.union.entity.ITXLoginEntity;
import com.prisara.union.listener.ITXLoginListener;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.InitRoutes;
import standin.LoginRoutes;
import standin.PlatformServer;
import standin.TestSupport;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the union and H5 shell tests: a game activity, players on the stand-ins, and what the server got. */
public class UnionFlow {

    public static class Login implements ITXLoginListener {
        /**
         * Both outcomes are recorded; callbacks may arrive off the test thread, so thread-safe
         * lists are used.
         */
        public final List<ITXLoginEntity> ok = new CopyOnWriteArrayList<>();
        public final List<Object> fail = new CopyOnWriteArrayList<>();

        @Override
        public void loginSuccess(ITXLoginEntity entity) {
            ok.add(entity);
        }

        @Override
        public void loginFail(Object o) {
            fail.add(o);
        }
    }

    /** A game activity with the phone and storage permissions granted, default init answers and no requests yet. */
    public static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grantPermissions(activity);
        // Reset runs after the grant, so no request from an earlier test is left.
        reset();
        return activity;
    }

    public static void grantPermissions(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void reset() {
        try {
            // consent not given yet, and no consent popup left open by an earlier test
            Field consent = BGUserAgreePopWindow.class.getDeclaredField("instance");
            consent.setAccessible(true);
            // The field is static, so the target object is null.
            consent.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Emptied so an init shows the consent popup unless a test marks it as shown.
        BGSPHelper.saveCustom("is_show_permission_mask", "");
        InitRoutes.reset();
        // the init flag stays set for the process once an init has run
        BGInitManager.getInstance().isInit = false;
        // Cleared last so nothing sent during setup is counted.
        PlatformServer.get().clearRequests();
    }

    public static Login login() {
        Login login = new Login();
        ITXUnionSDK.login(login);
        // Returns on the first outcome; later callbacks may still add to the lists.
        TestSupport.waitAdvancing(() -> login.ok.size() + login.fail.size() > 0);
        return login;
    }


    /** A new Xiaomi player whose platform account (made on its first channel login) is real-name verified. */
    public static String newXiaomiPlayer() {
        // nanoTime makes every call a new player; the platform account is named "xiaomi_" plus
        // this uid.
        String uid = "mi" + System.nanoTime();
        LoginRoutes.addAccount("xiaomi_" + uid, "", "");
        LoginRoutes.setUserInfo("xiaomi_" + uid, "25", "110101199001011234");
        MiCommplatform.getInstance().setUid(uid);
        return uid;
    }

    /** A new platform account signed in by an earlier session (saved token): {tx_id, token}. */
    public static String[] savedPlatformSignIn() {
        String name = "h7u" + System.nanoTime();
        LoginRoutes.addAccount(name, "pw123456", "");
        LoginRoutes.setUserInfo(name, "25", "110101199001011234");
        // token[0] is the tx_id and token[1] the token, saved as the session's sign-in.
        String[] token = LoginRoutes.issueToken(name);
        BGSPHelper.saveToken(token[0], token[1]);
        return token;
    }

    public static List<PlatformServer.Req> channelLogs(String event) {
        List<PlatformServer.Req> list = new ArrayList<>();
        for (PlatformServer.Req r : PlatformServer.get().requests("/v2/report/channelLog")) {
            if (event.equals(r.param("event"))) list.add(r);
        }
        return list;
    }

    /** SDK events (BGCheckManager) the report log got under this event name. */
    public static int sdkEvents(String event) {
        int n = 0;
        for (PlatformServer.Req r : PlatformServer.get().requests("/v2/report/log")) {
            // Matches the JSON fragment as text, so content with spaces around the colon would not
            // be counted.
            if (r.param("content").contains("\"event\":\"" + event + "\"")) n++;
        }
        return n;
    }

    public static View consentButton() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null when no popup was shown or the latest one is closed.
        return popup == null || !popup.isShowing() ? null : popup.getContentView().findViewById(BGUIHelper.ID("bg_btn_read"));
    }
}
