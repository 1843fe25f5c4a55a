/*
 * Exercises the app's Api request methods end to end through OkGo. Before each test, signUp
 * creates a fresh account and stores its token; each test then binds a tracker and checks what
 * later requests return. Every request goes through call(), which blocks on the asynchronous
 * StringCallback until a body arrives and parses it as JSON. The global OkGo client keeps cookies
 * in SharedPreferences, and the token is stored there too, so signUp must finish before any Api
 * call in a test.
 */
package com.dalnero.cube.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.dalnero.cube.TestEnv;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.model.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

/** The app's own Api calls against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private Context ctx;

    @Before
    public void signUp() throws Exception {
        // Runs first because the sign-up request at the end of this method already needs the
        // server that TestEnv provides.
        TestEnv.server();
        ctx = ApplicationProvider.getApplicationContext();
        // the global client as NetSignInActivity sets it up: cookies kept in SharedPreferences
        OkGo.getInstance().init((android.app.Application) ctx)
                .setOkHttpClient(new OkHttpClient.Builder().cookieJar(new CookieJarImpl(new SPCookieStore(ctx))).build());
        // nanoTime makes each run's address different, so repeated runs sign up new accounts
        // instead of reusing one.
        String email = "api" + System.nanoTime() + "@example.com";
        JSONObject reply = call(cb -> Api.register(ctx, "api/auth/signup",
                "{\"email\":\"" + email + "\",\"password\":\"secret1\"}", cb));
        // Later requests read this token back, for example through getToken() in the update URL
        // below.
        SharedPreferencesHelper.getInstance(ctx).put("token", reply.getString("token"));
    }

    @Test
    public void boundTrackerKeepsWhatUpdateDeviceInfoStored() throws Exception {
        // The serial is "A" plus nanoTime modulo 100000000, at most eight digits. For example,
        // nanoTime 1234567890123 gives "A67890123".
        String sn = "A" + (System.nanoTime() % 100000000L);
        JSONObject bound = call(cb -> Api.addDeviceToUserFromBarcode(ctx, "Cube GPS", sn, "input", cb));
        String imei = bound.getString("imei");
        // Unlike the other calls, this one takes its path with the token in the query string. The
        // JSON body names the device by the imei the binding returned.
        call(cb -> Api.updateDeviceInfo(ctx, "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance(ctx).getToken(),
                "{\"imei\":\"" + imei + "\",\"workingMode\":\"Pets\",\"reportingInterval\":5}", cb));
        // Reading the device back proves both fields were stored, not just accepted.
        JSONObject info = call(cb -> Api.getDeviceInfoByImei(ctx, imei, cb));
        assertEquals("Pets", info.getString("workingMode"));
        assertEquals(5, info.getInt("reportingInterval"));
    }

    @Test
    public void fenceIsCreatedListedAndRemoved() throws Exception {
        String imei = call(cb -> Api.addDeviceToUserFromBarcode(ctx, "Cube GPS", "F" + (System.nanoTime() % 100000000L), "input", cb)).getString("imei");
        call(cb -> Api.createFense(ctx, "{\"imei\":\"" + imei + "\",\"name\":\"Home\",\"lat\":52.5,\"lng\":13.4,\"radius\":200}", cb));
        JSONArray fences = fenceList(call(cb -> Api.getFenseListByImei(ctx, imei, cb)));
        assertEquals(1, fences.length());
        assertEquals("Home", fences.getJSONObject(0).getString("name"));
        // Takes the identifier from "_id" first and falls back to "id".
        String id = fences.getJSONObject(0).optString("_id", fences.getJSONObject(0).optString("id"));
        call(cb -> Api.removeFenseById(ctx, id, cb));
        assertEquals(0, fenceList(call(cb -> Api.getFenseListByImei(ctx, imei, cb))).length());
    }

    /**
     * Returns the array under the first of the keys list, data, fenses, fences that the reply has.
     * If it has none of them, the test fails with the reply in the message.
     */
    private static JSONArray fenceList(JSONObject reply) throws Exception {
        for (String key : new String[]{"list", "data", "fenses", "fences"}) {
            if (reply.has(key)) return reply.getJSONArray(key);
        }
        throw new AssertionError("no fence list in " + reply);
    }

    private interface Request {
        void send(StringCallback cb) throws Exception;
    }

    /**
     * Turns one asynchronous Api request into a blocking one and returns the parsed reply.
     */
    private static JSONObject call(Request request) throws Exception {
        // Null means no reply yet. The callback may run on another thread, hence the atomic
        // reference.
        AtomicReference<String> body = new AtomicReference<>();
        request.send(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                body.set(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                // Writes a JSON body carrying the HTTP code, so the wait below also ends when the
                // request fails.
                body.set("{\"error\":" + response.code() + "}");
            }
        });
        TestEnv.waitUntil("the server's reply", () -> body.get() != null);
        JSONObject reply = new JSONObject(body.get());
        // The reply text is the assertion message, so a failing check shows the whole body.
        assertTrue(reply.toString(), !reply.has("error") || reply.optBoolean("result", true));
        return reply;
    }
}
