/*
 * Checks BGHotFixManager.requetPatch against patch lists served by CoreRoutes. Listed dex files
 * are downloaded into the app's files folder, and their name and md5 are saved through BGSPHelper.
 * A repeat request with matching md5s fetches nothing, and the removal flag makes the same list
 * install again. A file whose bytes differ from its listed md5 stops the update. Progress shows up
 * in the server's request count for h1_a.dex, in files on disk, in the saved patch info and in log
 * lines, so debug logging is switched on.
 */
package com.bg.sdk.common.hotfix;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.http.BGHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.CoreRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standin.TestSupport.idle;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGHotFixManagerTest {
    private static final String DEX_A = "h1 patch a";
    private static final String DEX_B = "h1 patch b";

    private static File installed(String name) {
        return new File(BGSession.getApplicationContext().getFilesDir(), name);
    }

    /**
     * Counts server requests for h1_a.dex; a rise shows a download actually happened.
     */
    private static int fetches() {
        return PlatformServer.get().requests("/files/hotfix/h1_a.dex").size();
    }

    /**
     * Matches whole log messages exactly, so the expected text must equal the logged one.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (msg.equals(item.msg)) return true;
        }
        return false;
    }

    /**
     * Waits for a new fetch of h1_a.dex, both files on disk and two saved entries, since the
     * install runs asynchronously.
     */
    private static void requestAndWaitForInstall(int fetchesBefore) {
        BGHotFixManager.getInstance().requetPatch();
        waitFor(() -> fetches() > fetchesBefore && installed("h1_a.dex").exists() && installed("h1_b.dex").exists()
                && BGSPHelper.loadHotFixPathInfo().size() == 2);
    }

    @Test
    public void requetPatchDownloadsListedPatchesOnceAndAgainAfterRemove() throws Exception {
        BGLog.setDebug(true);
        // let the patch request of this test's app start be answered first: two lists at once would race
        Thread.sleep(500);
        idle();
        // Clears the saved patch info and the served list, so earlier patches cannot make md5s
        // look equal.
        BGSPHelper.saveAndUpdateHotFixPathInfo(new ArrayList<Patch>());
        CoreRoutes.clearPatches();
        CoreRoutes.setRemovePatch(false);
        CoreRoutes.putPatch("h1_a.dex", DEX_A.getBytes());
        CoreRoutes.putPatch("h1_b.dex", DEX_B.getBytes());

        requestAndWaitForInstall(fetches());
        assertEquals(DEX_A, new String(Files.readAllBytes(installed("h1_a.dex").toPath())));
        assertEquals(DEX_B, new String(Files.readAllBytes(installed("h1_b.dex").toPath())));
        List<Patch> saved = BGSPHelper.loadHotFixPathInfo();
        assertEquals("h1_a.dex", saved.get(0).getFile_name());
        // The saved md5 equals BGHttp.stringToMD5 of the file's content.
        assertEquals(BGHttp.stringToMD5(DEX_A), saved.get(0).getMd5());

        int fetched = fetches();
        BGHotFixManager.getInstance().requetPatch();
        waitFor(() -> logged("md5一致,不需要替换补丁"));
        // An unchanged fetch count proves the matching md5s skipped the download.
        assertEquals(fetched, fetches());

        // a removal clears the installed patches, so the same list is fetched again
        CoreRoutes.setRemovePatch(true);
        try {
            requestAndWaitForInstall(fetched);
        } finally {
            CoreRoutes.setRemovePatch(false);
        }

        // a file that does not match its listed md5 is not installed
        CoreRoutes.putPatch("h1_c.dex", "h1 patch c".getBytes());
        // The list gives h1_c.dex the md5 of "h1 patch c" while the server sends different bytes,
        // so the check fails.
        PlatformServer.get().putFile("/files/hotfix/h1_c.dex", "h1 patch c, altered".getBytes());
        try {
            BGHotFixManager.getInstance().requetPatch();
            waitFor(() -> logged("补丁下载有失败，不进行补丁的更新"));
            assertFalse(installed("h1_c.dex").exists());
            // Still two entries: h1_a and h1_b remain and h1_c is not added.
            assertEquals(2, BGSPHelper.loadHotFixPathInfo().size());
        } finally {
            CoreRoutes.clearPatches();
        }
    }
}
