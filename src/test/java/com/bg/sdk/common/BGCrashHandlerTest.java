/*
 * Tests that BGCrashHandler posts an uncaught exception to /v2/report/log and then passes it to
 * the default handler that was set before its init. crash() runs the handler on a separate thread
 * and waits until the recording handler holds the exception. It then finds the report whose
 * content contains that exception's message. The test swaps SystemHelper's cpuInfo field and the
 * default handler, and restores both in finally.
 */
package com.bg.sdk.common;

import com.bg.sdk.common.helper.SystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGCrashHandlerTest {

    private static PlatformServer.Req crash(Throwable ex, List<Throwable> chained) {
        // init runs on every call, so it chains to whichever default handler the test installed
        // just before.
        BGCrashHandler.getInstance().init(BGSession.getApplicationContext());
        Thread crashing = new Thread(() -> BGCrashHandler.getInstance().uncaughtException(Thread.currentThread(), ex));
        // As a daemon thread it cannot keep the JVM alive if the handler never returns.
        crashing.setDaemon(true);
        crashing.start();
        // The report is searched only after the exception has reached the chained handler, with no
        // further wait.
        waitFor(() -> chained.contains(ex));
        for (PlatformServer.Req req : PlatformServer.get().requests("/v2/report/log")) {
            // Matching on the full message tells the two crashes apart, since both messages start
            // with "h1".
            if (req.param("content").contains(ex.getMessage())) return req;
        }
        throw new AssertionError("no crash report for " + ex);
    }

    @Test
    public void uncaughtExceptionIsPostedToReportLogThenChained() throws Exception {
        Field cpuInfo = SystemHelper.class.getDeclaredField("cpuInfo");
        cpuInfo.setAccessible(true);
        // The field value and the default handler are saved so that the finally block can restore
        // them.
        Object cpuInfoBefore = cpuInfo.get(SystemHelper.getInstance());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> chained = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
        try {
            // an ARM phone's cpuinfo names neither intel nor amd
            cpuInfo.set(SystemHelper.getInstance(), "Processor : AArch64 Processor rev 4 (aarch64)\nHardware : Qualcomm\n");
            // This exception is created in this com.bg.sdk test method, so its stack trace points
            // into com.bg.sdk; it is expected as log_type ERROR.
            IllegalStateException own = new IllegalStateException("h1 crash in sdk");
            PlatformServer.Req req = crash(own, chained);
            assertEquals("POST", req.method);
            assertEquals("ERROR", req.param("log_type"));
            assertEquals(BGSession.getApplicationContext().getPackageName(), req.param("package_name"));
            // With cpuInfo naming neither intel nor amd, the report says is_emulator 0.
            assertEquals("0", req.param("is_emulator"));

            RuntimeException foreign = new RuntimeException("h1 crash elsewhere");
            // With only an org.game frame in its stack trace, this exception is expected as
            // log_type EXCEPTION.
            foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("org.game.Main", "run", "Main.java", 7)});
            // init() chains to the handler set before it, which is now BGCrashHandler itself
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
            assertEquals("EXCEPTION", crash(foreign, chained).param("log_type"));
        } finally {
            cpuInfo.set(SystemHelper.getInstance(), cpuInfoBefore);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
