/*
 * Robolectric tests of the signed-in user's message inbox. Each test seeds messages for the user's
 * tracker into the test server's store, opens an inbox activity, waits for its RecyclerView to
 * fill and checks the rows. The first test then opens a row and asks the server which messages are
 * still unread. The test server is started before each test, and every screen the tests open is
 * closed after it.
 */
package com.dalnero.nbiot.ui.newDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.nbiot.ui.device.PlanFixture;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The message inbox of the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class InboxJobTest {

    @Before
    public void server() {
        TestEnv.server();
    }

    @After
    public void close() {
        PlanFixture.closeAll();
    }

    /** The user's messages come from the server newest first; opening one marks it read on the server. */
    @Test
    public void inboxListsNewestFirstAndOpeningMarksRead() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        long now = System.currentTimeMillis();
        // This message is one hour old (3,600,000 ms) and the next is one minute old (60,000 ms),
        // so newest-first puts "low battery" at row 0 and "left Home" at row 1.
        TestEnv.store().addMessage(f.imei, "Alert", "Tracker left Home", now - 3_600_000);
        TestEnv.store().addMessage(f.imei, "Alert", "Tracker low battery", now - 60_000);

        ActivityController<NewNBNotificationMessageActivity> inbox = PlanFixture.open(NewNBNotificationMessageActivity.class,
                new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), NewNBNotificationMessageActivity.class));
        RecyclerView list = inbox.get().findViewById(R.id.notifi_recyclerView);
        // The wait also requires a bound view holder at position 1, because rowText reads rows
        // through findViewHolderForAdapterPosition, which gives null for rows not yet laid out.
        TestEnv.waitUntil("messages", () -> list.getAdapter().getItemCount() == 2
                && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.GONE, inbox.get().findViewById(R.id.nb_nomessage).getVisibility());
        assertEquals("Tracker low battery", rowText(list, 0));
        assertEquals("Tracker left Home", rowText(list, 1));
        // With the inbox on screen, the stored push-message counter is expected to be zero.
        assertEquals(0, SharedPreferencesHelper.getInstance().getInt("KEY_NB_PUSH_MSG_CNT"));

        // Opening row 0, the newer message, should mark only that one read.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_new_layout).performClick();
        // The read mark reaches the server asynchronously, so the test polls until one unread
        // message is left, then checks it is the older one.
        TestEnv.waitUntil("read on server", () -> unread().length() == 1);
        assertEquals("Tracker left Home", unread().getJSONObject(0).getString("message"));
    }

    /** Two messages sent at the same moment are both listed, on the inbox screen of either tracker family. */
    @Test
    public void messagesSentAtTheSameMomentAreBothListed() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        // Both messages get the same timestamp, so the check is that neither one is dropped.
        long sent = System.currentTimeMillis() - 60_000;
        TestEnv.store().addMessage(f.imei, "Alert", "Tracker left Home", sent);
        TestEnv.store().addMessage(f.imei, "Alert", "Tracker low battery", sent);

        // Both inbox activities are run against the same two messages, each opened with a fresh
        // intent.
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(NewNBNotificationMessageActivity.class,
                com.dalnero.nbiot.ui.device.NBNotificationMessageActivity.class)) {
            RecyclerView list = PlanFixture.open(screen, new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen))
                    .get().findViewById(R.id.notifi_recyclerView);
            // It waits for the first rows and then requires exactly 2; the screen's name is the
            // assertion message, so a failure shows which screen lost a message.
            TestEnv.waitUntil("messages", () -> list.getAdapter().getItemCount() > 0);
            assertEquals(screen.getSimpleName(), 2, list.getAdapter().getItemCount());
        }
    }

    /**
     * Precondition: the row at pos must already be bound, or this throws NullPointerException.
     */
    private static String rowText(RecyclerView list, int pos) {
        return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.listview_dev_name)).getText().toString();
    }

    /**
     * Posts an isRead=false filter with the stored token and returns the reply's "list" array; any
     * failure is rethrown as an AssertionError, so callers need not declare checked exceptions.
     */
    private static org.json.JSONArray unread() {
        try {
            return new JSONObject(PlanFixture.post("nb/api/message/getByUser?token=" + SharedPreferencesHelper.getInstance().getToken(),
                    "{\"isRead\":false}")).getJSONArray("list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
