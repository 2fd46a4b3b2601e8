/*
 * Robolectric tests of BGSDK.dataUpload and of the report config fetched by BGReportManager. setUp
 * logs in a fixed user with a token, marks permissions as dealt with and resets the init routes.
 * Role data types go to their own report endpoints with the role fields, while action types go to
 * actionLog only once permissions have been dealt with. The last test loads config rows into the
 * session and checks how ITXUtils.requestChReportSwitch uses them, either asking the server's
 * eventSwitch or answering straight away.
 */
package com.bg.sdk.report;

import android.app.Activity;

import com.bg.sdk.BGSDK;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.login.BGLoginInfo;
import com.prisara.union.common.ITXUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.InitRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGReportManagerTest {
    private static final String USER = "report_user";
    private static final String TOKEN = "report_token";

    private PlatformServer server;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BGSession.setMainActivity(activity);
        BGLoginInfo info = new BGLoginInfo();
        info.setUserId(USER);
        info.setAuthorizeCode(TOKEN);
        BGSession.setLoginInfo(info);
        // Most tests need reports sent at once; the action test turns this off to see them held.
        BGSession.setIsDealPermission(true);
        InitRoutes.reset();
        server = PlatformServer.get();
        server.clearRequests();
    }

    /**
     * One helper for all role types, so only the type and level differ between the uploads; ext
     * carries a vip entry.
     */
    private static BGDataEntity role(int type, String level) {
        Map<String, String> ext = new HashMap<>();
        ext.put("vip", "3");
        return BGDataEntity.create().setDataType(type).setRoleId("r1").setRoleName("剑客").setRoleLevel(level)
                .setServerId("s1").setServerName("一区").setExt(ext);
    }

    @Test
    public void roleCreateLevelUpAndEnterGameReachTheirEndpointsWithTheRoleFields() {
        BGSDK.dataUpload(role(1, "1"));
        waitFor(() -> server.requests("/v2/report/roleCreate").size() == 1);
        PlatformServer.Req create = server.requests("/v2/report/roleCreate").get(0);
        assertEquals("r1", create.param("role_id"));
        assertEquals("剑客", create.param("role_name"));
        assertEquals("s1", create.param("server_key"));
        assertEquals("一区", create.param("server_name"));
        // ext entries are sent as parameters of their own, e.g. vip=3.
        assertEquals("3", create.param("vip"));
        assertEquals(USER, create.param("tx_id"));
        assertEquals(TOKEN, create.param("token"));

        BGSDK.dataUpload(role(2, "12"));
        waitFor(() -> server.requests("/v2/report/roleUpgrade").size() == 1);
        BGSDK.dataUpload(role(3, "12"));
        waitFor(() -> server.requests("/v2/report/roleEnterGame").size() == 1);
        assertEquals("12", server.requests("/v2/report/roleEnterGame").get(0).param("role_level"));
        assertEquals("12", InitRoutes.role(USER, "r1").get("role_level"));
        // Role types 1 to 3 go only to their role endpoints and never to actionLog.
        assertTrue(server.requests("/v2/report/actionLog").isEmpty());
    }

    @Test
    public void actionTypesAreHeldUntilPermissionsAreDealtWith() throws Exception {
        // as at app start: permissions not dealt with yet, a fresh manager waiting for them
        BGSession.setIsDealPermission(false);
        // Clearing the static instance makes the next dataUpload build a new manager that starts
        // while permissions are still not dealt with.
        Field instance = BGReportManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        BGSDK.dataUpload(BGDataEntity.create().setDataType(11));
        BGSDK.dataUpload(BGDataEntity.create().setDataType(26));
        // Real time passes here, so a held report would have had time to be sent if it were not
        // held.
        Thread.sleep(300);
        assertTrue(server.requests("/v2/report/actionLog").isEmpty());

        BGSession.setIsDealPermission(true);
        // Once the flag turns true, both held events are sent.
        waitFor(() -> server.requests("/v2/report/actionLog").size() == 2);
        BGSDK.dataUpload(BGDataEntity.create().setDataType(13));
        waitFor(() -> server.requests("/v2/report/actionLog").size() == 3);
        List<String> events = new CopyOnWriteArrayList<>();
        for (PlatformServer.Req req : server.requests("/v2/report/actionLog")) {
            events.add(req.param("event"));
            assertEquals("INFO", req.param("log_type"));
        }
        // The held events may arrive in either order, so only their presence is checked.
        assertTrue(events.containsAll(List.of("splash_screen_start", "show_login_view")));
        // Type 13, uploaded after the flag turned true, comes last.
        assertEquals("loading_start", events.get(2));
        assertTrue(server.requests("/v2/report/roleCreate").isEmpty());
    }

    @Test
    public void reportConfigRowsReachTheSessionAndTheChannelReportSwitch() {
        InitRoutes.addReportConfig("role_level", "upgrade_cb", "");
        // The row's use index maps to callback index upgrade_cb, and the server's switch for it is
        // set off.
        InitRoutes.setEventSwitch("role_level", false);
        List<Object[]> results = new CopyOnWriteArrayList<>();
        List<String> codes = new CopyOnWriteArrayList<>();
        // The listener is static, so every result is recorded here and the listener is cleared in
        // finally.
        ITXUtils.setChReportListener((useIndex, isReport, map) -> results.add(new Object[]{useIndex, isReport, map.get("callback_index")}));
        try {
            // Code 200 signals the config loaded; the row is then read back from the session.
            BGReportManager.getInstance().reportConfig((data, code) -> codes.add(code));
            waitFor(() -> !codes.isEmpty());
            assertEquals("200", codes.get(0));
            BGReportConfig.ReportConfig row = BGSession.getReportConfig().getRows().get(0);
            assertEquals("role_level", row.getUse_index());
            assertEquals("upgrade_cb", row.getCallback_index());

            // a configured use index asks the server's switch with its callback index
            ITXUtils.requestChReportSwitch("role_level", "12");
            waitFor(() -> results.size() == 1);
            PlatformServer.Req sw = server.requests("/v2/report/eventSwitch").get(0);
            assertEquals("upgrade_cb", sw.param("callback_index"));
            assertEquals("12", sw.param("value"));
            // The listener gets the use index, the server's false switch and the row's callback
            // index.
            assertEquals(List.of("role_level", false, "upgrade_cb"), List.of(results.get(0)));

            // one with no row is reported at once
            ITXUtils.requestChReportSwitch("reg", null);
            // With no row, the use index stands in as callback index and the answer is true
            // without waiting.
            assertEquals(List.of("reg", true, "reg"), List.of(results.get(1)));
            // Still one eventSwitch request, so the unconfigured index never asked the server.
            assertEquals(1, server.requests("/v2/report/eventSwitch").size());
        } finally {
            ITXUtils.setChReportListener(null);
        }
    }
}
