/*
 * Robolectric test of the whole sharing flow on one phone: the owner creates a share link, a
 * second account opens it through the launcher and gains the tracker, and the owner then revokes
 * the share. Accounts are switched by posting sign-up or login events on EventBus and waiting for
 * a new token, and sees checks the current account's device list on the server. The screen field
 * always tracks the single open controller, so tearDown can close it even after a failed
 * assertion; it is cleared after each screen is destroyed.
 */
package com.dalnero.nbiot.ui.newDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.activity.StartFlashActivity;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The owner shares the tracker by link, the link joins another user, the owner revokes it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackerShareJobsTest {

    /**
     * Holds the tracker, account and service set-up shared by the helpers and the test.
     */
    private MapFixture fx;
    /**
     * The one screen open right now, or null; tearDown passes it to the fixture to close.
     */
    private ActivityController<?> screen;

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        // Sets up a tracker of model CUBE_GPS with firmware v1.90 and starts the service.
        fx = new MapFixture().tracker("CUBE_GPS", "v1.90").service();
    }

    @After
    public void tearDown() {
        fx.close(screen);
    }

    /** The tracker's settings screen (it reads the firmware the server has for it), whose share row starts the share screen (owner only). */
    private ActivityController<NewDeviceShareActivity> openShare() {
        // Reuses the map screen's intent, with its target changed to the settings screen, so the
        // settings screen gets the same device extras.
        ActivityController<NewNBTrackerSettingsActivity> settings = Robolectric.buildActivity(NewNBTrackerSettingsActivity.class,
                fx.mapIntent().setClass(RuntimeEnvironment.getApplication(), NewNBTrackerSettingsActivity.class)).setup();
        settings.get().findViewById(R.id.nb_sharing_txt).performClick();
        // Takes the intent that the share row started and destroys the settings screen before
        // building the share screen from that intent.
        Intent share = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause().stop().destroy();
        return Robolectric.buildActivity(NewDeviceShareActivity.class, share).setup();
    }

    private static void account(String request, String email, String password) {
        // Remembers the current token, so the wait below passes only once a token other than this
        // one is stored.
        String before = SharedPreferencesHelper.getInstance().getToken();
        MessageEvent e = new MessageEvent("");
        e.setRequest(request);
        e.setEmailMessage(new EmailMessage(email, password));
        // The request text selects sign-up or login, and the event carries the email and password.
        EventBus.getDefault().post(e);
        TestEnv.waitUntil(request, () -> !SharedPreferencesHelper.getInstance().getToken().isEmpty()
                && !SharedPreferencesHelper.getInstance().getToken().equals(before));
    }

    private static boolean sees(String imei) throws Exception {
        // Checks whether the current account's device list on the server contains the IMEI; the
        // token is read at call time, so the answer follows account switches.
        return MapFixture.get("api/devices?token=" + MapFixture.token()).contains(imei);
    }

    @Test
    public void shareJoinRevoke() throws Exception {
        fx.signUpAndBind();
        ActivityController<NewDeviceShareActivity> share = openShare();
        screen = share;
        ListView list = share.get().findViewById(R.id.lv_share);
        // A new share screen starts with no members.
        assertEquals(0, list.getAdapter().getCount());

        // the owner makes a share: createShare, then a link through Branch, offered in the share sheet
        share.get().findViewById(R.id.ll_share).performClick();
        TestEnv.waitUntil("share sheet", () -> shadowOf(share.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and the link is in that intent's text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Takes the first run of non-space characters that contains "://" as the link.
        Matcher m = Pattern.compile("(\\S+://\\S+)").matcher(text);
        assertTrue(text, m.find());
        String link = m.group(1);
        // Destroys the share screen and clears screen, so tearDown does not close it a second
        // time.
        share.pause().stop().destroy();
        screen = null;

        // another user on this phone opens the link: the launcher joins the tracker, then goes home
        account("request signup", "joiner" + System.nanoTime() + "@example.com", "Secret123");
        // Before opening the link, the new account must not see the tracker.
        assertTrue(!sees(fx.imei));
        SharedPreferencesHelper.getInstance().put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);
        // The launcher is started with a view intent carrying the link, as when the link is opened
        // from outside the app.
        ActivityController<StartFlashActivity> start = Robolectric.buildActivity(StartFlashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        screen = start;
        TestEnv.waitUntil("joined", () -> {
            try {
                return sees(fx.imei);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // After joining, the launcher starts its next screen.
        TestEnv.waitUntil("home", () -> shadowOf(start.get()).peekNextStartedActivity() != null);
        start.pause().stop().destroy();
        screen = null;

        // the owner again: the share list shows the member; revoking removes it
        account("request login", fx.email, fx.password);
        ActivityController<NewDeviceShareActivity> again = openShare();
        screen = again;
        ListView list2 = again.get().findViewById(R.id.lv_share);
        // Waits for the list to load with exactly the one member who joined.
        TestEnv.waitUntil("share list", () -> list2.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.shared_with).getVisibility());
        View row = list2.getAdapter().getView(0, null, list2);
        row.findViewById(R.id.btnDelete).performClick();
        // After revoking, the list is empty and the shared-with label becomes invisible.
        TestEnv.waitUntil("revoked", () -> list2.getAdapter().getCount() == 0);
        assertEquals(View.INVISIBLE, again.get().findViewById(R.id.shared_with).getVisibility());
        // Revoking removes only the member; the owner still sees the tracker.
        assertTrue(sees(fx.imei)); // the owner keeps it
    }
}
