/*
 * Opens the home screen for a signed-in user and confirms the stored unread ticket count starts at
 * 0. It then sets the server's count to 2 for this device's Firebase token and delivers a
 * support-reply push to MyFirebaseMessagingService. Finally it waits until the count the app
 * stores reads 2. PlanFixture.closeAll() runs after each test.
 */
package com.dalnero.cube.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.dalnero.cube.TestEnv;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.service.MyFirebaseMessagingService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.nbiot.ui.device.PlanFixture;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** A Zendesk reply push makes the open home screen refresh the unread ticket count. */
@RunWith(RobolectricTestRunner.class)
public class SupportTicketPushTest {

    @Before
    public void server() {
        TestEnv.server();
    }

    @After
    public void close() {
        PlanFixture.closeAll();
    }

    @Test
    public void supportReplyPushRefreshesTicketCountOnHome() throws Exception {
        PlanFixture.user();
        Application app = RuntimeEnvironment.getApplication();
        // The permission flag and the login extra below are set before the home screen opens.
        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);
        Intent i = new Intent(app, NewDeviceListActivity.class);
        i.putExtra("com.dalnero.cube.EXTRA_LOGIN_FLAG", true);
        PlanFixture.open(NewDeviceListActivity.class, i);
        TestEnv.waitUntil("home settles", () -> true);
        assertEquals(0, DateUtil.readUnReadTicket(app));

        // The count is stored against the device's Firebase token, so a refresh from this device
        // should read 2.
        TestEnv.store().setUnreadTickets(FirebaseInstanceId.getInstance().getToken(), 2);
        Map<String, String> desk = new HashMap<>();
        desk.put("zendesk_sdk_request_id", "req-7");
        desk.put("ticket_id", "7");
        desk.put("aps", "{\"alert\":\"Support replied\"}");
        // Building the service through Robolectric runs its create step before onMessageReceived
        // is called. The data map carries the request id, ticket id and alert that make up a
        // support reply.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("push@fcm.example").setData(desk).build());
        // The count changes asynchronously after the push, so it is polled rather than asserted
        // right away.
        TestEnv.waitUntil("ticket count", () -> DateUtil.readUnReadTicket(app) == 2);
    }
}
