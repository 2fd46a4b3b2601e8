/*
 * Tests the channel reports with ReportChannel, an ITXDefaultChannel subclass that sets sdkType
 * and records its retention and focus hooks instead of acting on them. Each test runs mainInit and
 * logs in a saved platform sign-in, then counts the channel logs (channelLogs) and SDK report
 * events (sdkEvents) that PlatformServer recorded, plus the /v2/report/eventSwitch queries.
 * InitRoutes sets per-event report configs, switches and money ratios. tearDown clears the channel
 * and every listener init registered.
 */
package com.prisara.union.common;

import android.app.Activity;

import com.bg.sdk.BGSDK;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.websocket.BGWebSocketManager;
import com.bg.sdk.pay.BGOrderInfo;
import com.prisara.union.ITXUnionSDK;
import com.prisara.union.UnionFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.InitRoutes;
import standin.LoginRoutes;
import standin.PlatformServer;
import standin.StandInRunner;
import standin.TestSupport;

import static com.prisara.union.UnionFlow.channelLogs;
import static com.prisara.union.UnionFlow.login;
import static com.prisara.union.UnionFlow.savedPlatformSignIn;
import static com.prisara.union.UnionFlow.sdkEvents;
import static standin.TestSupport.waitAdvancing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The channel reports, which run for a channel that sets sdkType (the Xiaomi channel sets none). */
@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class ITXDefaultChannelTest {

    /**
     * Records which retention hooks fire ("day2", "day7") and each focus value, in call order.
     */
    static class ReportChannel extends ITXDefaultChannel {
        final List<String> stays = new CopyOnWriteArrayList<>();
        final List<Boolean> focus = new CopyOnWriteArrayList<>();

        ReportChannel() {
            sdkType = "kuaishou";
        }

        @Override
        public void secondaryStay() {
            stays.add("day2");
        }

        @Override
        public void sevenStay() {
            stays.add("day7");
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            focus.add(hasFocus);
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh channel with empty
     * lists.
     */
    private final ReportChannel channel = new ReportChannel();
    private final PlatformServer server = PlatformServer.get();
    private Activity activity;

    @Before
    public void setUp() {
        activity = UnionFlow.start();
        ITXChannelManager.getInstance().setChannel(channel);
    }

    @After
    public void tearDown() {
        // the channel's hooks are not left for later tests
        ITXChannelManager.getInstance().setChannel(null);
        ITXUtils.setChReportListener(null);
        BGSDK.setPayListener(null);
        BGWebSocketManager.getInstance().setSocketlistener(null);
    }

    private void init() {
        List<Object> inits = new CopyOnWriteArrayList<>();
        BGSPHelper.saveCustom("is_show_permission_mask", "1");
        ITXUnionSDK.mainInit(activity, 1, inits::add, null);
        waitAdvancing(() -> !inits.isEmpty());
    }

    @Test
    public void initAndRegistrationReportsFollowTheServerSwitch() {
        // "reg" is configured with callback reg_cb and an empty ratio.
        InitRoutes.addReportConfig("reg", "reg_cb", "");
        init();
        // no switch configured for "active": reported straight away
        TestSupport.waitFor(() -> channelLogs("init").size() == 1 && channelLogs("active").size() == 1 && sdkEvents("report_active") == 1);
        assertEquals("kuaishou", channelLogs("active").get(0).param("sdkType"));

        String txId = savedPlatformSignIn()[0];
        login();
        TestSupport.waitFor(() -> channelLogs("reg").size() == 1 && sdkEvents("report_register") == 1);
        // The switch query names the configured use and callback indexes.
        PlatformServer.Req sw = server.requests("/v2/report/eventSwitch").get(0);
        assertEquals("reg", sw.param("use_index"));
        assertEquals("reg_cb", sw.param("callback_index"));
        assertEquals(txId, channelLogs("reg").get(0).param("tx_id"));

        // With the reg switch off, a new account still sends its channel reg log, but
        // report_register stays at 1, so the switch gates only the SDK event.
        InitRoutes.setEventSwitch("reg", false);
        savedPlatformSignIn();
        login();
        TestSupport.waitFor(() -> channelLogs("reg").size() == 2);
        assertEquals(1, sdkEvents("report_register"));
    }

    @Test
    public void retentionIsReportedOnceOnDayTwoAndOnDaySeven() {
        init();
        savedPlatformSignIn();
        // A first login dated yesterday makes this login day two: day2 fires once and retain2 is
        // set to "1".
        BGSPHelper.saveCustom("first_login_time", daysAgo(1));
        login();
        assertEquals(Arrays.asList("day2"), channel.stays);
        assertEquals("1", BGSPHelper.loadCustom("retain2"));
        login();
        // Two days ago fires nothing new, and repeat logins don't fire day2 again.
        BGSPHelper.saveCustom("first_login_time", daysAgo(2));
        login();
        assertEquals(Arrays.asList("day2"), channel.stays);

        // Six days ago makes today the seventh day, so day7 fires.
        BGSPHelper.saveCustom("first_login_time", daysAgo(6));
        login();
        assertEquals(Arrays.asList("day2", "day7"), channel.stays);
    }

    @Test
    public void payReportAppliesTheServersMoneyRatio() {
        InitRoutes.addReportConfig("pay", "pay_cb", "0.5");
        init();
        savedPlatformSignIn();
        login();

        ITXUtils.requestChReportSwitch("pay", BGOrderInfo.create().setTradeNo("t" + System.nanoTime()).setMoney(1999));
        TestSupport.waitFor(() -> channelLogs("pay").size() == 1 && sdkEvents("report_pay") == 1);
        // The switch query sends the raw money; the channel log gets 1999 × 0.5 = 999.5, cut to
        // 999.
        assertEquals("1999", server.requests("/v2/report/eventSwitch").get(0).param("value"));
        PlatformServer.Req pay = channelLogs("pay").get(0);
        assertEquals("999", pay.param("money"));
        // kuaishou is told yuan
        assertTrue(pay.param("ext_params"), pay.param("ext_params").contains("\"ch_money\":\"9\""));
        assertTrue(pay.param("ext_params").contains("\"ch_money_unit\":\"元\""));
    }

    @Test
    public void pushedReportsAreMadeForTheChannel() {
        init();
        String txId = savedPlatformSignIn()[0];
        login();
        // The push is sent only once the player's socket is connected, or it would have no one to
        // reach.
        TestSupport.waitFor(() -> LoginRoutes.isConnected(txId));

        LoginRoutes.push(txId, "{\"code\":200,\"action\":\"ch_role\",\"info\":{\"roleInfo\":"
                + "\"{\\\"dataType\\\":1,\\\"roleId\\\":\\\"r9\\\",\\\"roleLevel\\\":\\\"3\\\"}\"}}");
        // A pushed ch_role with dataType 1 becomes a role_create log and event.
        TestSupport.waitFor(() -> channelLogs("role_create").size() == 1 && sdkEvents("report_role_create") == 1);

        LoginRoutes.push(txId, "{\"code\":200,\"action\":\"ch_pay\",\"info\":{\"orderinfo\":"
                + "\"{\\\"tradeNo\\\":\\\"t2\\\",\\\"money\\\":1000}\"}}");
        TestSupport.waitFor(() -> channelLogs("pay").size() == 1);
        // With no pay ratio configured, the pushed 1000 is logged unchanged.
        assertEquals("1000", channelLogs("pay").get(0).param("money"));
        assertEquals(1, sdkEvents("report_pay"));
    }

    @Test
    public void deprecatedFocusCallReachesTheChannelsFocusMethod() {
        channel.onWindowFocusChanged(activity, true);
        // The two-argument call on a separate ITXDefaultChannel still lands in channel.focus, so
        // it reaches the channel ITXChannelManager holds.
        new ITXDefaultChannel().onWindowFocusChanged(activity, false);
        assertEquals(Arrays.asList(true, false), channel.focus);
    }

    private static String daysAgo(int days) {
        // 24L keeps the product in long arithmetic; as int, days × 86,400,000 would overflow from
        // 25 days on.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000));
    }
}
