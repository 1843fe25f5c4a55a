/*
 * Robolectric tests of the plan-choosing screen, driving it through PlanFixture helpers and
 * checking which screen each tap starts and with which extras. The server is started before each
 * test and PlanFixture's state is closed after each. One test first gives a second tracker an
 * active plan and waits until the local device table reflects it, then checks the move link. The
 * other walks monthly plan, confirm, payment screen, pay now and add-card prompt, and ends by
 * asking the server whether the tracker gained a subscription.
 */
package com.dalnero.cube.newUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.nbiot.ui.device.DevicePaymentActivity;
import com.dalnero.nbiot.ui.device.PlanFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Choosing a data plan for a tracker with no saved card (billing answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class ChoosePlanJobTest {

    /**
     * Runs before every test, so each test reaches the server through TestEnv.
     */
    @Before
    public void server() {
        TestEnv.server();
    }

    @After
    public void close() {
        // JUnit runs this even when a test fails, so a failed test does not leave its PlanFixture
        // state behind for the next one.
        PlanFixture.closeAll();
    }

    /** The "move a plan" link shows when another of the user's trackers has an active plan (set by the test). */
    @Test
    public void moveLinkShowsWhenAnotherTrackerHasAPlan() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        String other = PlanFixture.bindAnother();
        long now = System.currentTimeMillis();
        // The plan runs thirty days: 30L * 24 * 3600 * 1000 = 2,592,000,000 ms. The L keeps this
        // in long, because it exceeds the int maximum of 2,147,483,647.
        TestEnv.store().setPlan(other, "Monthly Plan", now, now + 30L * 24 * 3600 * 1000);
        PlanFixture.refreshList(other);
        com.dalnero.nbiot.db.DeviceModelDao dao = new com.dalnero.nbiot.db.DeviceModelDao(org.robolectric.RuntimeEnvironment.getApplication());
        // Polls the local device table until the refresh has stored the other tracker's plan, so
        // the screen opens only after that data is in place.
        TestEnv.waitUntil("plan in device list", () -> dao.queryByImei(other).nbCurrentSubscription != null);
        ActivityController<NewDeviceStripeChoosePlanActivity> plan = PlanFixture.open(NewDeviceStripeChoosePlanActivity.class,
                f.intent(NewDeviceStripeChoosePlanActivity.class));
        assertEquals(View.VISIBLE, plan.get().findViewById(R.id.update_card_tx).getVisibility());
        plan.get().findViewById(R.id.update_card_tx).performClick();
        Intent next = PlanFixture.nextStarted(plan.get());
        assertEquals(com.dalnero.nbiot.ui.device.DeviceStripeMigratePlanActivity.class.getName(), next.getComponent().getClassName());
        // The migrate screen gets the current user's tracker, not the one that holds the plan.
        assertEquals(f.imei, next.getStringExtra("imei"));
    }

    /** Monthly and annual are offered; paying without a card leads to the payment screen, which asks for a card; the tracker stays unpaid. */
    @Test
    public void choosingAPlanWithoutACardAsksForOneAndStaysUnpaid() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        ActivityController<NewDeviceStripeChoosePlanActivity> plan = PlanFixture.open(NewDeviceStripeChoosePlanActivity.class,
                f.intent(NewDeviceStripeChoosePlanActivity.class).putExtra("deviceBind", true));
        NewDeviceStripeChoosePlanActivity a = plan.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stripe_choose_monthly_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.stripe_choose_annual_layout).getVisibility());
        // no other tracker has a plan to move
        assertEquals(View.GONE, a.findViewById(R.id.update_card_tx).getVisibility());

        a.findViewById(R.id.stripe_choose_monthly_layout).performClick();
        a.findViewById(R.id.paymen_tx).performClick();
        Dialog confirm = PlanFixture.selfDialog();
        // The confirm dialog repeats the chosen plan's text.
        assertEquals(a.getString(R.string.stripe_choose_monthly), PlanFixture.message(confirm));
        PlanFixture.click(confirm, R.id.yes);
        Intent pay = PlanFixture.nextStarted(a);
        assertEquals(DevicePaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("Monthly Plan", pay.getStringExtra("type"));
        // The default of 0 makes a missing extra fail the check; monthly is sent as 1.
        assertEquals(1, pay.getIntExtra("mealType", 0));

        ActivityController<DevicePaymentActivity> payment = PlanFixture.open(DevicePaymentActivity.class, pay);
        // Waits for the card-list response to be logged, so pay now is tapped only after the
        // payment screen knows the user has no card.
        TestEnv.waitUntil("card list", () -> PlanFixture.logged("getStripePayment: onResponse"));
        payment.get().findViewById(R.id.nb_stripe_currentsub_paynow).performClick();
        Dialog addCard = PlanFixture.selfDialog();
        assertEquals(payment.get().getString(R.string.add_card), PlanFixture.message(addCard));
        PlanFixture.click(addCard, R.id.yes);
        assertFalse(addCard.isShowing());

        // Reads the tracker's record from the server with the app's stored token.
        JSONObject device = new JSONObject(PlanFixture.post("nb/api/device/getDeviceInfoByImei?token="
                + com.dalnero.nbiot.utils.SharedPreferencesHelper.getInstance().getToken(), "{\"imei\":\"" + f.imei + "\"}"));
        // The JSON is used as the failure message, so a failing check shows what the server
        // returned.
        assertTrue(device.toString(), !device.has("nbCurrentSubscription"));
    }
}
