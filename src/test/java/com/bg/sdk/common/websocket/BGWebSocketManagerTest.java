/*
 * Tests BGWebSocketManager on a logged-in session whose socket LoginRoutes serves. Pushed messages
 * are routed by their action field, and messages sent by the SDK must reach the server. A
 * red_point action lights the matching float-menu item, and a message action fills the notice
 * popup. Other actions, such as ch_active here, go to the listener set through setSocketlistener.
 * Each test logs in through LoginFlow and waits for LoginRoutes.isConnected before pushing or
 * sending.
 */
package com.bg.sdk.common.websocket;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.floatwin.BGFloatWinManager;
import com.bg.sdk.login.LoginFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoginRoutes;
import standin.StandInRunner;

import static com.bg.sdk.login.LoginFlow.inPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGWebSocketManagerTest {

    @Test
    public void pushedMessagesGoToTheirParts() throws Exception {
        Activity activity = LoginFlow.start();
        String txId = LoginFlow.autoLogin(LoginFlow.newAccount("pw1234", ""), new LoginFlow.Recorder());
        // Waits until the server sees this tx_id's socket, so the pushes below have somewhere to
        // go.
        waitFor(() -> LoginRoutes.isConnected(txId));
        List<String> forwarded = new CopyOnWriteArrayList<>();
        // Collects only what the manager forwards. The red_point and message actions are handled
        // inside the SDK, which the later size check of 1 confirms.
        BGWebSocketManager.getInstance().setSocketlistener((ws, text) -> forwarded.add(text));

        LoginRoutes.push(txId, "{\"code\":200,\"action\":\"red_point\",\"info\":{\"red_points\":[\"gift_package\"]}}");
        View gift = activity.getWindow().getDecorView().findViewWithTag(BGFloatWinManager.ItemType.GIFT_BAG);
        waitFor(() -> gift.findViewById(BGUIHelper.ID("bg_point")).getVisibility() == View.VISIBLE);
        // Only gift_package was pushed, so the VIP item's point stays hidden.
        assertEquals(View.GONE, activity.getWindow().getDecorView().findViewWithTag(BGFloatWinManager.ItemType.VIP)
                .findViewById(BGUIHelper.ID("bg_point")).getVisibility());

        // Template 1 with a time of 5 puts the content into the notice popup's message view.
        LoginRoutes.push(txId, "{\"code\":200,\"action\":\"message\",\"info\":{\"template\":1,\"content\":\"限时活动开启\",\"time\":\"5\"}}");
        waitFor(() -> inPopup("biguo_mp_notice_tv_msg") != null
                && "限时活动开启".equals(((TextView) inPopup("biguo_mp_notice_tv_msg")).getText().toString()));
        // without a time the banner counts down from 10 s
        LoginRoutes.push(txId, "{\"code\":200,\"action\":\"message\",\"info\":{\"template\":1,\"content\":\"新服开启\"}}");
        // Both views are read from the latest popup, so the second banner's text must have
        // replaced the first one's.
        waitFor(() -> inPopup("biguo_mp_tv_countdown") != null
                && "新服开启".equals(((TextView) inPopup("biguo_mp_notice_tv_msg")).getText().toString())
                && "10s".equals(((TextView) inPopup("biguo_mp_tv_countdown")).getText().toString()));

        LoginRoutes.push(txId, "{\"code\":200,\"action\":\"ch_active\",\"info\":{}}");
        // ch_active is neither red_point nor message, so it is the only text forwarded.
        waitFor(() -> forwarded.size() == 1);
        assertTrue(forwarded.get(0).contains("ch_active"));
    }

    @Test
    public void sentMessagesReachTheServerAndDisconnectCloses() throws Exception {
        LoginFlow.start();
        String txId = LoginFlow.autoLogin(LoginFlow.newAccount("pw1234", ""), new LoginFlow.Recorder());
        waitFor(() -> LoginRoutes.isConnected(txId));

        BGWebSocketManager.getInstance().sendMessage("{\"action\":\"playMiniGameTime\",\"info\":{\"time\":30}}");
        waitFor(() -> LoginRoutes.socketReceived().contains("{\"action\":\"playMiniGameTime\",\"info\":{\"time\":30}}"));
        // After disconnect, the server side sees this tx_id's socket closed.
        BGWebSocketManager.getInstance().disconnect();
        waitFor(() -> !LoginRoutes.isConnected(txId));
    }
}
