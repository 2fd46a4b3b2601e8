/*
 * Robolectric tests that drive the login popup through its screens: account login, saved-account
 * drop-down, phone code login, quick register, password reset and agreement pages. Each test opens
 * the popup with LoginFlow.openLoginPopup, types into the fields of the current screen found
 * through BGUIHelper.ID, and clicks its buttons. It then checks what the Recorder got, what toasts
 * showed and which requests PlatformServer logged. LoginFlow.start and LoginFlow.reset bracket
 * every test, so accounts, history and the server's request log are fresh for each one.
 */
package com.bg.sdk.login.ui;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bg.sdk.common.BGTipsManager;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.login.BGLoginInfoManager;
import com.bg.sdk.login.LoginFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.LoginRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static com.bg.sdk.login.LoginFlow.finishTip;
import static com.bg.sdk.login.LoginFlow.inPopup;
import static com.bg.sdk.login.LoginFlow.newAccount;
import static com.bg.sdk.login.LoginFlow.newPhone;
import static com.bg.sdk.login.LoginFlow.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.idle;
import static standin.TestSupport.idleFor;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGLoginNavigationViewTest {
    /**
     * Collects the success and failure callbacks of the login popup; the tests read r.success and
     * r.fail after the flow finishes.
     */
    private final LoginFlow.Recorder r = new LoginFlow.Recorder();
    private PlatformServer server;
    private BGLoginNavigationView nav;

    @Before
    public void setUp() throws Exception {
        // Must run before any account is created or the popup opened, since newAccount and
        // openLoginPopup rely on the state it sets up.
        LoginFlow.start();
        server = PlatformServer.get();
    }

    /**
     * Looks up a view by its resource name rather than by a generated R id, the same way the SDK's
     * own layouts are resolved.
     */
    private static View v(View screen, String id) {
        return screen.findViewById(BGUIHelper.ID(id));
    }

    private static void type(View screen, String id, String text) {
        ((EditText) v(screen, id)).setText(text);
    }

    /**
     * With a null link the first screen is returned; otherwise the link on that screen is clicked
     * and the screen it switches to is returned, e.g. open("bg_tv_forget") gives the
     * password-reset screen.
     */
    private View open(String link) {
        nav = LoginFlow.openLoginPopup(r);
        if (link != null) {
            v(screen(nav), link).performClick();
        }
        return screen(nav);
    }

    @After
    public void tearDown() throws Exception {
        // Clears what LoginFlow.start set up, so accounts, saved history and popups do not leak
        // into the next test.
        LoginFlow.reset();
    }

    @Test
    public void accountLoginLogsInAndSavesTheAccount() {
        String acc = newAccount("secret1", "");
        View user = open(null);
        type(user, "bg_et_phone", acc);
        type(user, "bg_et_pwd", "secret1");
        v(user, "bg_btn_enter").performClick();

        // Lets the flow pass its closing tip before r.success is read; without it the success list
        // may still be empty.
        finishTip(r);
        assertEquals(acc, r.success.get(0).getAccount());
        assertTrue(BGLoginInfoManager.loadAccountHistory().get(0).containsKey(acc));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        String acc = newAccount("secret1", "");
        View user = open(null);
        // The account field is left empty on purpose: the popup must refuse locally with a toast
        // and send no request to /v2/user/login.
        type(user, "bg_et_pwd", "secret1");
        v(user, "bg_btn_enter").performClick();
        idle();
        assertEquals("请输入手机号码/账号", ShadowToast.getTextOfLatestToast());
        // Zero requests proves the empty-field check runs before any network call.
        assertEquals(0, server.requests("/v2/user/login").size());

        type(user, "bg_et_phone", acc);
        type(user, "bg_et_pwd", "wrong1");
        v(user, "bg_btn_enter").performClick();

        // The failure text carries the server's error code after a colon, and the popup stays
        // shown so the user can try again.
        waitFor(() -> r.fail.size() == 1);
        assertEquals("账号或密码错误:1005", r.fail.get(0));
        idle();
        assertEquals("账号或密码错误:1005", ShadowToast.getTextOfLatestToast());
        assertTrue(nav.isShown());
    }

    @Test
    public void savedAccountsDropDownDeleteAndLogin() {
        String acc = newAccount("secret1", "");
        // Saved in this order, so acc is the latest entry: it fills the fields and heads the
        // drop-down, while h4_old is the second row.
        BGLoginInfoManager.saveLoginInfoHistory("h4_old", "oldhash");
        BGLoginInfoManager.saveLoginInfoHistory(acc, LoginRoutes.passwordHash(acc));
        View user = open(null);
        assertEquals(acc, ((EditText) v(user, "bg_et_phone")).getText().toString());
        // A saved account shows a six-star mask instead of its password; the login later sends the
        // stored hash, not these stars.
        assertEquals("******", ((EditText) v(user, "bg_et_pwd")).getText().toString());

        v(user, "bg_iv_more").performClick();
        ListView list = (ListView) v(user, "bg_listview");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is built straight from the adapter, since the drop-down has not been laid out, and
        // it holds the older h4_old entry.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("h4_old", ((TextView) v(row, "bg_textview")).getText().toString());
        v(row, "bg_clear").performClick();
        // Deleting asks first, in a popup naming the account in brackets; only the confirm button
        // removes it.
        assertEquals("确认删除[h4_old]记录？", ((TextView) inPopup("bg_toast_content")).getText().toString());
        inPopup("bg_toast_btn_confirm").performClick();

        // Both the saved history and the adapter drop to one entry, so the list and storage stay
        // in step.
        assertEquals(1, BGLoginInfoManager.loadAccountHistory().size());
        assertEquals(1, list.getAdapter().getCount());
        v(user, "bg_btn_enter").performClick();
        finishTip(r);
        // The password sent is the saved hash of acc, showing the masked field maps back to the
        // stored value.
        assertEquals(LoginRoutes.passwordHash(acc), server.requests("/v2/user/login").get(0).param("password"));
    }

    @Test
    public void phoneCodeIsSentWithCountdownAndLogsIn() {
        String phone = newPhone();
        String acc = newAccount("secret1", phone);
        View screen = open("bg_btn_phone");
        // Switching screens starts an animation on the new screen.
        assertNotNull(screen.getAnimation());
        type(screen, "bg_et_phone", phone);
        Button code = (Button) v(screen, "bg_btn_verify_code");
        code.performClick();

        waitFor(() -> LoginRoutes.lastCode(phone) != null);
        // The code button is disabled and shows a countdown as soon as a code has been sent.
        waitFor(() -> !code.isEnabled() && code.getText().toString().startsWith("已发送("));
        // Advancing the clock 61 seconds runs the countdown out, which enables the button again
        // with its retry text.
        idleFor(61000);
        assertTrue(code.isEnabled());
        assertEquals("重新获取", code.getText().toString());

        // The login uses the code the server last issued for this phone.
        type(screen, "bg_et_code", LoginRoutes.lastCode(phone));
        v(screen, "bg_btn_enter").performClick();
        finishTip(r);
        assertEquals(acc, r.success.get(0).getAccount());
    }

    @Test
    public void quickRegisterFetchesShowsAndLogsIn() {
        View screen = open("bg_tv_quick");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String shown = ((TextView) v(screen, "bg_tv_account")).getText().toString();
        // The generated account is shown behind a three-character label, e.g. "账号：bg…" with the
        // label 账, 号 and ：.
        assertTrue(shown.startsWith("账号：bg"));

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the dialog's negative button, the flow moves on past the tip and then shows a page
        // that is closed with closeRealName before success arrives.
        LoginFlow.passTip();
        waitFor(() -> inPopup("bg_web_error_rl") != null);
        BGTipsManager.getInstance().closeRealName();
        waitFor(() -> r.success.size() == 1);
        // substring(3) drops the three-character label, so the account reported to the Recorder
        // equals the one shown.
        assertEquals(shown.substring(3), r.success.get(0).getAccount());
        assertEquals(1, server.requests("/v2/user/fastAccount").size());
    }

    @Test
    public void forgetPasswordSetsANewPasswordThatLogsIn() {
        String phone = newPhone();
        String acc = newAccount("oldpwd1", phone);
        View forget = open("bg_tv_forget");
        type(forget, "bg_et_phone", phone);
        v(forget, "bg_btn_verify_code").performClick();
        waitFor(() -> LoginRoutes.lastCode(phone) != null);

        // A wrong code must bring the server's error toast and keep the reset screen, so the right
        // code can be retried on the same fields.
        type(forget, "bg_et_code", "x");
        type(forget, "bg_et_pwd", "newpwd1");
        v(forget, "bg_btn_enter").performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(forget, "bg_et_code", LoginRoutes.lastCode(phone));
        v(forget, "bg_btn_enter").performClick();
        // A successful reset returns to the account screen, the one holding the bg_tv_forget link.
        waitFor(() -> v(screen(nav), "bg_tv_forget") != null);

        View user = screen(nav);
        type(user, "bg_et_phone", acc);
        type(user, "bg_et_pwd", "newpwd1");
        v(user, "bg_btn_enter").performClick();
        finishTip(r);
        assertEquals(acc, r.success.get(0).getAccount());
    }

    @Test
    public void agreementLinksOpenTheirServedPagesWithAWayBack() throws Exception {
        View phone = open("bg_btn_phone");
        // Each entry gives the link id, the title its page shows and the query part its URL must
        // carry.
        String[][] links = {{"bg_tv_privacy", "隐私政策", "type=privacy"}, {"bg_tv_agreement", "用户协议", "type=protocol"}};
        for (String[] link : links) {
            v(phone, link[0]).performClick();
            View page = screen(nav);
            assertEquals(link[1], ((TextView) v(page, "biguo_tv_title")).getText().toString());
            String url = shadowOf((WebView) v(page, "bg_webview")).getLastLoadedUrl();
            assertTrue(url.contains(link[2]));
            // Fetches the loaded URL for real and checks that the served page contains the same
            // title the screen shows.
            try (InputStream body = new URL(url).openStream()) {
                assertTrue(new String(body.readAllBytes(), StandardCharsets.UTF_8).contains(link[1]));
            }
            v(page, "bg_btn_back").performClick();
            // Back must return the very same phone screen instance, not a new one, so fields typed
            // earlier are kept.
            assertEquals(phone, screen(nav));
        }
    }
}
