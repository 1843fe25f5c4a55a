package com.dalnero.cube.net;

import static org.junit.Assert.assertSame;

import com.dalnero.cube.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crash handler the application installs reports a crash to the server. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Before
    public void server() {
        TestEnv.server();
    }

    /** The app's uncaught-exception handler sends the crash with its stack trace to api/log/crashReport. */
    @Test
    public void uncaughtCrashIsReportedToTheServer() {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), h);
        String marker = "boom-" + System.nanoTime();
        h.uncaughtException(Thread.currentThread(), new IllegalStateException(marker));
        TestEnv.waitUntil("crash report", () -> TestEnv.store().getLogs().stream()
                .anyMatch(e -> e.path.equals("api/log/crashReport") && e.body.contains(marker)
                        && e.body.contains("IllegalStateException")));
    }
}
