package com.dalnero.cube;

import android.os.Looper;

import com.dalnero.stub.server.ApiServer;
import com.dalnero.stub.server.ApiStore;

import com.lzy.okgo.OkGo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: one server replacement on 127.0.0.1 for the whole run (Api reads the
 * cube.api.base setting once, when it loads), and a wait that keeps the main looper running
 * while the app's requests come back on it.
 */
public final class TestEnv {

    private static ApiServer server;
    private static Object application;
    private static okhttp3.OkHttpClient lastClient;

    private TestEnv() {
    }

    public static synchronized ApiServer server() {
        if (server == null) {
            server = new ApiServer();
            try {
                server.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("server replacement did not start", e);
            }
            System.setProperty("cube.api.base", server.baseUrl());
        }
        if (application != RuntimeEnvironment.getApplication()) {
            // a new test: replies to the previous test's requests must not reach this one
            application = RuntimeEnvironment.getApplication();
            // each Application sets its own OkGo client: the previous test's calls are on the previous one
            if (lastClient != null) lastClient.dispatcher().cancelAll();
            OkGo.getInstance().getOkHttpClient().dispatcher().cancelAll();
            OkGo.getInstance().getDelivery().removeCallbacksAndMessages(null);
        }
        lastClient = OkGo.getInstance().getOkHttpClient();
        return server;
    }

    public static ApiStore store() {
        return server().getStore();
    }

    /** Runs the main looper (and its delayed work) until the condition holds or 10 s pass. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** The EventBus is process-wide: a test's screens, then its service, are closed so they don't answer the next test. */
    public static void close(List<ActivityController<?>> opened, ServiceController<?> service) {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        if (service != null) service.destroy();
    }
}
