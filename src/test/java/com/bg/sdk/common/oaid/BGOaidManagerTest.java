/*
 * Checks that BGOaidManager.initMdidSDK answers its listener exactly once, with a null result and
 * code "0", when no device id comes back. The cases are the 25 helper without its library, no
 * helper, and a helper that never answers. The helper sits in the static field
 * BGOaidManager.oaidHelper. Tests replace it and the @After hook puts it back, so each test starts
 * from the helper chosen at app init.
 */
package com.bg.sdk.common.oaid;

import android.app.Application;
import android.content.Context;

import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.oaid.versin.BGAbsOaidHelper;
import com.bg.sdk.common.oaid.versin.BGOaid25Helper;
import com.bg.sdk.common.oaid.versin.BGOaid30Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.idleFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGOaidManagerTest {
    /**
     * Captured when the test instance is built, before any test body replaces the static helper.
     */
    private final BGAbsOaidHelper appHelper = BGOaidManager.oaidHelper;

    @After
    public void restore() {
        BGOaidManager.oaidHelper = appHelper;
    }

    /** Calls initMdidSDK and returns the codes answered within 3 s (the fallback waits 2 s). */
    private static List<String> answers() {
        List<String> codes = new ArrayList<>();
        BGOaidManager.initMdidSDK(BGSession.getApplicationContext(), new BGSDKListener() {
            @Override
            public void onFinish(java.util.Map<String, Object> result, String code) {
                assertNull(result);
                codes.add(code);
            }
        });
        // Three seconds of idle time cover the two-second fallback. Both a direct answer and a
        // fallback answer are collected, so a double answer would show up as a longer list.
        idleFor(3000);
        return codes;
    }

    @Test
    public void withoutMsaLibraryAnswersOnce() {
        // the manifest's TX_OAID_VERSION 1.0.25 picked the 25 helper at app init
        assertTrue(BGOaidManager.oaidHelper instanceof BGOaid25Helper);
        assertEquals(List.of("0"), answers());
        // a later call answers again, once
        assertEquals(List.of("0"), answers());
    }

    @Test
    public void withoutHelperAnswersOnce() {
        // With no helper at all, the manager still has to answer the listener itself.
        BGOaidManager.oaidHelper = null;
        assertEquals(List.of("0"), answers());
    }

    @Test
    public void silentHelperIsAnsweredByFallbackAfterAnEarlierAnswer() {
        BGOaidManager.oaidHelper = null;
        // An answered call comes first, so the next call shows that an earlier answer does not
        // stop the fallback for a new request.
        answers();
        // Its getDeviceId never calls the listener, which leaves the fallback as the only source
        // of an answer.
        BGOaidManager.oaidHelper = new BGAbsOaidHelper() {
            @Override
            public void init(Application application) {
            }

            @Override
            public void getDeviceId(Context context, BGSDKListener listener) {
            }
        };
        assertEquals(List.of("0"), answers());
    }

    @Test
    public void helper30InitWithoutNativeLibraryIsHandled() throws Exception {
        // no libmsaoaidsec here: loading it fails, and init handles that instead of throwing
        new BGOaid30Helper().init((Application) BGSession.getApplicationContext());
    }
}
