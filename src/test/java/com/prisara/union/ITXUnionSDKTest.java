/*
 * Tests the ITXUnionSDK entry points (mainInit, login, reportData, loginOut and exit) with
 * ITX3rdChannel, which works through MiCommplatform, as the channel. Answers come back through
 * listeners that record into thread-safe lists, and the requests PlatformServer recorded are read
 * through UnionFlow helpers. setUp builds a fresh activity and installs ITX3rdChannel. tearDown
 * lets channel logins through again and clears the channel so each test starts alike. init() sets
 * is_show_permission_mask to "1" before mainInit and waits for the init callback; the consent test
 * instead calls mainInit with the flag left empty, as UnionFlow.reset sets it.
 */
package com.prisara.union;

import android.app.Activity;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.prisara.union.channel.ITX3rdChannel;
import com.prisara.union.common.ITXChannelManager;
import com.prisara.union.common.ITXDefaultChannel;
import com.prisara.union.common.ITXSession;
import com.prisara.union.entity.ITXDataEntity;
import com.prisara.union.entity.ITXLoginEntity;
import com.prisara.union.listener.ITXLoginOutListener;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.RoleData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.InitRoutes;
import standin.LoginRoutes;
import standin.PlatformServer;
import standin.StandInRunner;
import standin.TestSupport;

import static com.prisara.union.UnionFlow.channelLogs;
import static com.prisara.union.UnionFlow.consentButton;
import static com.prisara.union.UnionFlow.login;
import static com.prisara.union.UnionFlow.newXiaomiPlayer;
import static com.prisara.union.UnionFlow.savedPlatformSignIn;
import static standin.TestSupport.waitAdvancing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class ITXUnionSDKTest {
    private final List<Object> inits = new CopyOnWriteArrayList<>();
    private final List<String> logouts = new CopyOnWriteArrayList<>();
    /**
     * Records "ok" on success and "fail:" plus the message on failure, so tests can compare both
     * outcomes in order.
     */
    private final ITXLoginOutListener logoutListener = new ITXLoginOutListener() {
        @Override
        public void loginOutSuccess(Object o) {
            logouts.add("ok");
        }

        @Override
        public void loginOutFail(Object o) {
            logouts.add("fail:" + o);
        }
    };
    private final PlatformServer server = PlatformServer.get();
    private Activity activity;

    @Before
    public void setUp() {
        activity = UnionFlow.start();
        ITXChannelManager.getInstance().setChannel(new ITX3rdChannel());
    }

    @After
    public void tearDown() {
        LoginRoutes.refuseChannelLogin(false);
        ITXChannelManager.getInstance().setChannel(null);
    }

    private void init() {
        BGSPHelper.saveCustom("is_show_permission_mask", "1");
        ITXUnionSDK.mainInit(activity, 1, inits::add, logoutListener);
        waitAdvancing(() -> !inits.isEmpty());
    }

    /**
     * The newest /v2/user/login request, which is the one the latest login sent.
     */
    private PlatformServer.Req lastLogin() {
        List<PlatformServer.Req> list = server.requests("/v2/user/login");
        return list.get(list.size() - 1);
    }

    @Test
    public void xiaomiChannelIsPickedUntilInitAsksForThePlatformLogin() {
        // With no channel set, Channel() falls back to an ITX3rdChannel.
        ITXChannelManager.getInstance().setChannel(null);
        assertTrue(ITXChannelManager.getInstance().Channel() instanceof ITX3rdChannel);

        // An init answer with is_tx_login 1 switches the channel to ITXDefaultChannel, so login
        // uses the saved platform sign-in with an empty sdk_type.
        InitRoutes.setInit("is_tx_login", 1);
        init();
        assertEquals(ITXDefaultChannel.class, ITXChannelManager.getInstance().Channel().getClass());

        String[] saved = savedPlatformSignIn();
        assertEquals(saved[0], login().ok.get(0).getUserId());
        assertEquals(saved[1], lastLogin().param("token"));
        assertEquals("", lastLogin().param("sdk_type"));
    }

    @Test
    public void mainInitEndsInInitFinishAfterTheSdkInitWithXiaomiConsentAndInitLog() {
        // The callback records whether the session's init model is set at the moment init
        // finishes.
        ITXUnionSDK.mainInit(activity, 1, o -> inits.add(BGSession.getInitModel() != null), logoutListener);
        TestSupport.waitFor(() -> consentButton() != null);
        // No /v2/init/init request goes out before consent is given.
        assertTrue(server.requests("/v2/init/init").isEmpty());
        consentButton().performClick();

        waitAdvancing(() -> !inits.isEmpty());
        assertEquals(true, inits.get(0));
        assertSame(activity, MiCommplatform.getInstance().getAgreedActivity());
        TestSupport.waitFor(() -> channelLogs("init").size() == 1);
        assertEquals("xiaomi", channelLogs("init").get(0).param("sdkType"));
    }

    @Test
    public void xiaomiLoginIsVerifiedByTheServerAndAFirstLoginSendsTheRegLog() {
        init();
        String uid = newXiaomiPlayer();
        ITXLoginEntity entity = login().ok.get(0);
        // A channel login sends sdk_type "xiaomi", the game-centre uid and a non-empty session.
        assertEquals("xiaomi", lastLogin().param("sdk_type"));
        assertEquals(uid, lastLogin().param("xm_uid"));
        assertFalse(lastLogin().param("xm_session").isEmpty());
        assertEquals(BGSession.getLoginInfo().getUserId(), entity.getUserId());
        assertEquals(BGSession.getLoginInfo().getAuthorizeCode(), entity.getAuthorizeCode());
        assertEquals("1001", entity.getPackageId());
        assertTrue(entity.isFirstLogin());
        TestSupport.waitFor(() -> channelLogs("reg").size() == 1);
        assertEquals(entity.getUserId(), channelLogs("reg").get(0).param("tx_id"));

        // A second login of the same player is no longer a first login.
        assertFalse(login().ok.get(0).isFirstLogin());

        LoginRoutes.refuseChannelLogin(true);
        UnionFlow.Login refused = login();
        assertTrue(refused.ok.isEmpty());
        // A refused channel login fails with "1007" and sends no further reg log.
        assertEquals("1007", refused.fail.get(0));
        assertEquals(1, channelLogs("reg").size());
    }

    @Test
    public void platformLoginKeepsTheEntityAndMakesTheChannelLoginReport() {
        init();
        ITXChannelManager.getInstance().setChannel(new ITXDefaultChannel());
        String[] saved = savedPlatformSignIn();
        ITXLoginEntity entity = login().ok.get(0);
        assertEquals(saved[0], entity.getUserId());
        // The entity handed to the listener is the same object ITXSession keeps.
        assertSame(entity, ITXSession.getLoginEntity());
        TestSupport.waitFor(() -> UnionFlow.sdkEvents("report_login") == 1);
    }

    @Test
    public void roleDataReachesThePlatformAndTheGameCentreAndEnterGameGoesOnWithoutTheExtension() {
        init();
        newXiaomiPlayer();
        String txId = login().ok.get(0).getUserId();
        List<RoleData> miRoles = MiCommplatform.getInstance().getRoleData();
        int before = miRoles.size();

        // dataType 1, then 3 with level 5, update one server-side role record for this tx_id.
        ITXUnionSDK.reportData(ITXDataEntity.create().setRoleId("r1").setRoleName("剑客").setRoleLevel("1")
                .setServerId("s1").setServerName("一区").setDataType(1));
        TestSupport.waitFor(() -> InitRoutes.role(txId, "r1") != null);
        ITXUnionSDK.reportData(ITXDataEntity.create().setRoleId("r1").setRoleName("剑客").setRoleLevel("5")
                .setServerId("s1").setServerName("一区").setDataType(3));
        TestSupport.waitFor(() -> "5".equals(InitRoutes.role(txId, "r1").get("role_level")));

        assertEquals("剑客", InitRoutes.role(txId, "r1").get("role_name"));
        // Each reportData call adds one RoleData to the game centre; the last reflects level 5.
        assertEquals(before + 2, miRoles.size());
        assertEquals("RoleData{level=5, roleId=r1, roleName=剑客, serverId=s1, zoneId=s1, zoneName=一区}",
                miRoles.get(before + 1).toString());
    }

    @Test
    public void logoutListenerHearsTheResult() {
        init();
        newXiaomiPlayer();
        login();
        ITXUnionSDK.loginOut();
        waitAdvancing(() -> !logouts.isEmpty());
        assertEquals("ok", logouts.get(0));

        // a sign-in the server no longer knows is refused with its message
        BGSPHelper.saveToken(BGSession.getLoginInfo().getUserId(), "expired");
        ITXUnionSDK.loginOut();
        waitAdvancing(() -> logouts.size() == 2);
        assertEquals("fail:登录已过期，请重新登录", logouts.get(1));
    }

    @Test
    public void exitFinishesOnTheGameCentreAnswer() {
        List<Object> exits = new CopyOnWriteArrayList<>();
        // The exit callback must fire once the game centre answers.
        ITXUnionSDK.exit(exits::add);
        TestSupport.waitFor(() -> !exits.isEmpty());
    }
}
