/*
 * Checks Fix20200611.replaceAccount with a saved token. The local login history is posted as an
 * account list to /v2/user/getAccountList, and the server's stored password hash then replaces the
 * stale one in that history. A second call sends no further request.
 */
package com.bg.sdk.common.hotfix.t20200611;

import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.login.BGLoginInfoManager;
import com.bg.sdk.login.LoginFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import standin.LoginRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.idleFor;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class Fix20200611Test {

    @Test
    public void historyIsSentAndReplacedByTheServersListOnce() throws Exception {
        LoginFlow.start();
        String acc = LoginFlow.newAccount("fixpwd1", "");
        String[] t = LoginRoutes.issueToken(acc);
        BGSPHelper.saveToken(t[0], t[1]);
        // Saving acc after h4_local puts acc first, as the posted
        // "acc,stalehash|h4_local,localhash|" string shows.
        BGLoginInfoManager.saveLoginInfoHistory("h4_local", "localhash");
        BGLoginInfoManager.saveLoginInfoHistory(acc, "stalehash");
        PlatformServer server = PlatformServer.get();

        Fix20200611.replaceAccount();

        // Waits until the first history entry holds the server's hash for acc, which means the
        // reply has been applied.
        waitFor(() -> LoginRoutes.passwordHash(acc).equals(BGLoginInfoManager.loadAccountHistory().get(0).get(acc)));
        assertEquals(acc + ",stalehash|h4_local,localhash|", server.requests("/v2/user/getAccountList").get(0).param("account_list"));
        List<Map<String, String>> history = BGLoginInfoManager.loadAccountHistory();
        assertEquals(2, history.size());
        assertTrue(history.get(1).containsKey("h4_local"));

        Fix20200611.replaceAccount();
        // 500 ms gives any second request time to arrive; the count staying at one shows it ran
        // only once.
        idleFor(500);
        assertEquals(1, server.requests("/v2/user/getAccountList").size());
    }
}
