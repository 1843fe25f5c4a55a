/*
 * Exercises the tracker's Stripe data-plan screens against the stub server reached through
 * TestEnv. Each test signs up a fresh user with one tracker through PlanFixture.user and then
 * drives the screens by clicks. It uses TestEnv.store() to set a plan on the server side or to
 * read the requests the server logged. Robolectric only records started activities, so after each
 * step the test waits for the next intent or dialog and opens the following screen itself with
 * that intent. Controllers are opened through PlanFixture.open so that the @After closeAll
 * destroys them.
 */
package com.dalnero.nbiot.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.newUI.OladNewDeviceStripeChoosePlanActivity;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripeChoosePlanActivity;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripeCurrentPlanActivity;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripePlanSuccessActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The tracker data-plan screens of nbiot.ui.device (billing answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {

    @Before
    public void server() {
        // Starts the stub server before PlanFixture.user tries to sign up through it.
        TestEnv.server();
    }

    @After
    public void close() {
        // Destroys every screen and service this test opened through PlanFixture.
        PlanFixture.closeAll();
    }

    /** With no saved card a plan opens the server's checkout page; leaving it unpaid closes it and logs "fail". */
    @Test
    public void checkoutPageComesFromTheServerAndLeavingItUnpaidCloses() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        // deviceBind is true here; the migrate screen below is opened with it set to false.
        ActivityController<DeviceStripeChoosePlanActivity> plan = PlanFixture.open(DeviceStripeChoosePlanActivity.class, f.intent(DeviceStripeChoosePlanActivity.class).putExtra("deviceBind", true));
        plan.get().findViewById(R.id.stripe_choose_8).performClick();
        Intent next = PlanFixture.nextStarted(plan.get());
        assertEquals(DeviceStripeGitLabActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("url");
        // The checkout address must be on the stub server and carry a session id that starts with
        // "cs_".
        assertTrue(url, url.startsWith(TestEnv.server().baseUrl() + "cb/stripe/redirctToCheckoutPage?sessionId=cs_"));
        // PlanFixture.get returns the status code, a space and the body, so "200 " at the start
        // means the page loaded.
        String page = PlanFixture.get(url);
        assertTrue(page, page.startsWith("200 ") && page.contains("Monthly Plan") && page.contains("unpaid"));

        // The test opens the captured intent itself, since Robolectric does not start it.
        ActivityController<DeviceStripeGitLabActivity> web = PlanFixture.open(DeviceStripeGitLabActivity.class, next);
        WebView wv = web.get().findViewById(R.id.webView);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        // The page load is logged with the tracker's imei in the query.
        TestEnv.waitUntil("LoadeWeb log", () -> PlanFixture.anyLogPath("api/log/LoadeWeb", f.imei));
        // Stripe's cancel redirect (the user leaves without paying)
        shadowOf(wv).getWebViewClient().onPageFinished(wv, TestEnv.server().baseUrl() + "cb/stripe/cancel");
        // The screen finishes straight after onPageFinished sees the cancel address.
        assertTrue(web.get().isFinishing());
        TestEnv.waitUntil("StripstateState fail log", () -> TestEnv.store().getLogs().stream().anyMatch(e ->
                e.path.equals("api/log/StripstateState") && e.query.contains("Stripstate=fail")));
        // A cancelled checkout starts no other screen.
        assertNull(shadowOf(web.get()).getNextStartedActivity());
    }

    /** Stripe's success redirect refreshes the tracker and, with the plan the server now gives (set by the test), opens the success screen. */
    @Test
    public void checkoutSuccessRedirectOpensPlanSuccess() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        Intent in = f.intent(DeviceStripeGitLabActivity.class).putExtra("deviceBind", true)
                .putExtra("url", TestEnv.server().baseUrl() + "cb/stripe/redirctToCheckoutPage?sessionId=cs_x");
        ActivityController<DeviceStripeGitLabActivity> web = PlanFixture.open(DeviceStripeGitLabActivity.class, in);
        long now = System.currentTimeMillis();
        // The plan is set after the page opens but before the success redirect, so the refresh
        // that the redirect triggers reads it. The 30L keeps the product a long: 30 days is
        // 2,592,000,000 ms, which is above the int maximum of 2,147,483,647.
        TestEnv.store().setPlan(f.imei, "Monthly Plan", now, now + 30L * 24 * 3600 * 1000);
        WebView wv = web.get().findViewById(R.id.webView);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, TestEnv.server().baseUrl() + "cb/stripe/success?session_id=cs_x");
        Intent success = PlanFixture.nextStarted(web.get());
        assertEquals(NewDeviceStripePlanSuccessActivity.class.getName(), success.getComponent().getClassName());
        // The success screen is given the plan name the server now reports and display_rebate set
        // to true.
        assertEquals("Monthly Plan", success.getStringExtra("newPlanCd"));
        assertTrue(success.getBooleanExtra("display_rebate", false));
        assertTrue(web.get().isFinishing());
    }

    /** The server refuses a move while the source has no plan (message shown); a plan set by the test moves. */
    @Test
    public void planMovesFromAnotherTrackerOnlyWhileItHasOne() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        // Binds a second tracker, which will hold the plan to be moved to the user's first
        // tracker.
        String other = PlanFixture.bindAnother();
        long now = System.currentTimeMillis();
        // A year is 365 × 86,400,000 = 31,536,000,000 ms, which is why the arithmetic starts from
        // a long literal.
        TestEnv.store().setPlan(other, "Annual Plan", now, now + 365L * 24 * 3600 * 1000);
        // Refreshes the device list so the local copy of the second tracker carries the plan; the
        // wait that follows makes sure it does.
        PlanFixture.refreshList(other);
        DeviceModelDao dao = new DeviceModelDao(RuntimeEnvironment.getApplication());
        TestEnv.waitUntil("plan in device list", () -> dao.queryByImei(other).nbCurrentSubscription != null);

        // Opens the migrate screen for the user's first tracker, the one the plan should move to.
        ActivityController<DeviceStripeMigratePlanActivity> migrate = openMigrate(f);
        // The helper asserts there is exactly one candidate tracker before tapping it.
        tapFirstTracker(migrate.get());
        Dialog confirm = PlanFixture.selfDialog();
        assertEquals(migrate.get().getString(R.string.stripe_migrate_desc), PlanFixture.message(confirm));
        PlanFixture.click(confirm, R.id.yes);
        // the screen polls the device 10 s after the move
        Intent success = PlanFixture.nextStartedAfterDelays(migrate.get());
        assertEquals(NewDeviceStripePlanSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("Annual Plan", success.getStringExtra("newPlanCd"));
        assertEquals(f.imei, success.getStringExtra("imei"));
        // The local copy of the target tracker now holds a subscription.
        assertNotNull(dao.queryByImei(f.imei).nbCurrentSubscription);
        // Destroys the first migrate screen before a second one is opened.
        migrate.pause().stop().destroy();

        // the other tracker's stored copy still lists its plan, but the server has moved it
        ActivityController<DeviceStripeMigratePlanActivity> again = openMigrate(f);
        tapFirstTracker(again.get());
        PlanFixture.click(PlanFixture.selfDialog(), R.id.yes);
        // Picks the dialog again on each check, because the confirm dialog can still be the latest
        // shown one until the refusal appears.
        TestEnv.waitUntil("refusal shown", () -> {
            Dialog d = PlanFixture.selfDialog();
            return "No subscription for this device".equals(PlanFixture.message(d));
        });
        // A refused move starts no success screen.
        assertNull(shadowOf(again.get()).getNextStartedActivity());
    }

    /**
     * deviceBind false is the flag the migrate screen is opened with.
     */
    private static ActivityController<DeviceStripeMigratePlanActivity> openMigrate(PlanFixture.User f) {
        return PlanFixture.open(DeviceStripeMigratePlanActivity.class, f.intent(DeviceStripeMigratePlanActivity.class).putExtra("deviceBind", false));
    }

    private static void tapFirstTracker(Activity a) {
        ListView list = a.findViewById(R.id.stripe_migrate_tracker_listview);
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView inflates the row outside any layout pass, so the click
        // handler on its item view can be invoked directly.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.stripe_migrate_item).performClick();
    }

    /** Keeping the plan opens the current plan; removing it unbinds the tracker on the server and goes home. */
    @Test
    public void deleteTrackerWithPlanKeepsOrRemoves() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        // A null defaultCardID stands for a user with no saved card.
        Intent in = f.intent(DeviceDelStripeActivity.class).putExtra("defaultCardID", (String) null);
        ActivityController<DeviceDelStripeActivity> del = PlanFixture.open(DeviceDelStripeActivity.class, in);
        Activity a = del.get();
        // Chooses to keep the plan, then confirms, which is expected to open the current-plan
        // screen for the same imei.
        a.findViewById(R.id.nb_delete_cancel).performClick();
        a.findViewById(R.id.delete_continue_done).performClick();
        Intent keep = shadowOf(a).getNextStartedActivity();
        assertEquals(NewDeviceStripeCurrentPlanActivity.class.getName(), keep.getComponent().getClassName());
        assertEquals(f.imei, keep.getStringExtra("imei"));

        // Chooses removal; a warning and then a delete confirmation must both be answered "yes"
        // before the unbind.
        a.findViewById(R.id.nb_delete_continue).performClick();
        Dialog warn = PlanFixture.selfDialog();
        assertEquals(a.getString(R.string.after_removing), PlanFixture.message(warn));
        PlanFixture.click(warn, R.id.yes);
        a.findViewById(R.id.delete_continue_done).performClick();
        Dialog sure = PlanFixture.selfDialog();
        assertEquals(a.getString(R.string.del_device_dialog), PlanFixture.message(sure));
        PlanFixture.click(sure, R.id.yes);
        Intent home = PlanFixture.nextStarted(a);
        assertEquals(NewDeviceListActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The local row for the tracker is deleted along with the server binding.
        assertNull(new DeviceModelDao(a).queryByImei(f.imei));
        // the tracker is no longer the user's on the server
        String info = PlanFixture.get(TestEnv.server().baseUrl() + "nb/api/device/getDeviceInfoByImei?imei=" + f.imei
                + "&token=" + com.dalnero.nbiot.utils.SharedPreferencesHelper.getInstance().getToken());
        // The server answers 404 for the imei once the tracker is unbound from this user.
        assertTrue(info, info.startsWith("404 "));
    }

    /**
     * A held plan (set by the test) cancelled from the current plan is accepted and shown as ending; resuming it
     * (the body of RetrofitService.resumeStripeSubscription, which no screen calls) shows it renewing again. Without
     * a plan the server refuses.
     */
    @Test
    public void cancelAndResumeAHeldPlan() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        String resume = "nb/api/stripe/resumeSubscription?token=" + com.dalnero.nbiot.utils.SharedPreferencesHelper.getInstance().getToken();
        // Before any plan exists, the server refuses a resume with this message.
        assertTrue(PlanFixture.post(resume, "{\"imei\":\"" + f.imei + "\"}").contains("No subscription for this device"));
        // A fixed end instant gives a known date to compare against the screen's text.
        TestEnv.store().setPlan(f.imei, "Monthly Plan", System.currentTimeMillis(), java.time.Instant.parse("2030-06-15T12:00:00Z").toEpochMilli());
        // Formats the end date through TimeUtil so it matches the text that should be put into the
        // %s of the message templates.
        String end = com.belveria.baselibrary.util.TimeUtil.dateToMonthDayYear("2030-06-15T12:00:00.000Z");
        PlanFixture.refreshList(f.imei);
        TestEnv.waitUntil("plan in device list", () -> new DeviceModelDao(RuntimeEnvironment.getApplication()).queryByImei(f.imei).nbCurrentSubscription != null);
        ActivityController<NewDeviceStripeCurrentPlanActivity> current = PlanFixture.open(NewDeviceStripeCurrentPlanActivity.class,
                f.intent(NewDeviceStripeCurrentPlanActivity.class).putExtra("defaultCardID", (String) null));
        Activity a = current.get();
        View cancel = a.findViewById(R.id.nb_currentplan_cancel);
        // The cancel button appears only after the screen has loaded the plan from the server.
        TestEnv.waitUntil("plan from server", () -> cancel.getVisibility() == View.VISIBLE);
        cancel.performClick();
        // Opens the intent the current-plan screen started, which leads to the cancel
        // confirmation.
        ActivityController<DeviceStripeCancelPlanActivity> confirm = PlanFixture.open(DeviceStripeCancelPlanActivity.class, PlanFixture.nextStarted(a));
        confirm.get().findViewById(R.id.nb_stripe_cancelplan_7).performClick();
        // The confirmation screen closing is taken as the cancel being accepted.
        TestEnv.waitUntil("cancel accepted", () -> confirm.get().isFinishing());
        // Pausing and resuming is expected to make the screen load the plan again.
        current.pause().resume();
        // A plan set to end hides the cancel button, and the message shows the end date.
        TestEnv.waitUntil("shown as ending", () -> cancel.getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.stripe_currentsub_4).replace("%s", end),
                ((android.widget.TextView) a.findViewById(R.id.nb_currentplan_msg)).getText().toString());

        // Calls the resume endpoint directly, since no screen does.
        PlanFixture.post(resume, "{\"imei\":\"" + f.imei + "\"}");
        current.pause().resume();
        // A renewing plan shows the cancel button again, with the renew message.
        TestEnv.waitUntil("renewing again", () -> cancel.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.currentplan_renew).replace("%s", end),
                ((android.widget.TextView) a.findViewById(R.id.nb_currentplan_msg)).getText().toString());
    }

    /** The other plan screens open with the extras their names imply. */
    @Test
    public void otherPlanScreensOpenWithTheirExtras() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        // Six screens, each opened with the same full set of extras.
        Class<?>[] screens = {DeviceStripeCancelPlanActivity.class, DevicesStripeInvoicesActivity.class,
                DeviceStripePlanSuccessActivity.class, DeviceStripeChoosePlanActivity.class,
                OladNewDeviceStripeChoosePlanActivity.class, NewDeviceStripeChoosePlanActivity.class};
        for (Class<?> cls : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) cls;
            // Every screen gets every extra, whether or not it reads it.
            Intent in = f.intent(c).putExtra("defaultCardID", (String) null).putExtra("deviceBind", false)
                    .putExtra("newPlanCd", "Monthly Plan").putExtra("endTimeStamp", "2030-01-01T00:00:00.000Z");
            ActivityController<? extends Activity> ctl = PlanFixture.open(c, in);
            // The condition is always true, so this wait ends on its first check.
            TestEnv.waitUntil(cls.getSimpleName() + " replies", () -> true);
            // None of the screens is expected to close itself when opened with these extras.
            assertFalse(cls.getSimpleName(), ctl.get().isFinishing());
            // Destroys each screen before the next one opens.
            ctl.pause().stop().destroy();
        }
    }
}
