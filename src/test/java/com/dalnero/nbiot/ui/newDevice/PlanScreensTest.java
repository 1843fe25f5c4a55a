/*
 * Robolectric tests of the subscription screens against the test server. The first test follows
 * the welcome offer into the card screen, which gets a Stripe customer key and card list, then
 * opens the card sheet and sees it canceled with no card added. The second test shows the
 * current-plan screen with no plan, then with a plan the test writes to the server, and checks
 * that the plan-success screen shows the same plan. Progress is mostly detected by waiting for the
 * app's log lines.
 */
package com.dalnero.nbiot.ui.newDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.newUI.NewDeviceStripeChoosePlanActivity;
import com.dalnero.nbiot.ui.device.DevicePaymentActivity;
import com.dalnero.nbiot.ui.device.PlanFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs  and: saved cards (PaymentSheet answers canceled) and the current-plan / plan-success screens. */
@RunWith(RobolectricTestRunner.class)
public class PlanScreensTest {

    @Before
    public void server() {
        // Each test starts the test server first.
        TestEnv.server();
    }

    @After
    public void close() {
        // Each test ends by closing every screen the fixture opened.
        PlanFixture.closeAll();
    }

    /** The welcome offer leads to the card screen: ephemeral key and setup intent from the server, the sheet canceled, no cards. */
    @Test
    public void savedCardsGetKeysFromTheServerAndTheSheetCancels() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        ActivityController<NbSubscriptionActivity> welcome = PlanFixture.open(NbSubscriptionActivity.class,
                f.intent(NbSubscriptionActivity.class).putExtra("deviceBind", true));
        welcome.get().findViewById(R.id.nb_subscriotion_contunue_btn).performClick();
        // Robolectric hands back, and removes from its queue, the last intent the welcome screen
        // started.
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(DevicePaymentActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail as well as a wrong value.
        assertEquals(3, next.getIntExtra("mealType", 0));
        assertTrue(welcome.get().isFinishing());

        // The recorded intent is opened as the system would start it.
        ActivityController<DevicePaymentActivity> cards = PlanFixture.open(DevicePaymentActivity.class, next);
        // These waits watch log lines, not views: first the customer id from the ephemeral key,
        // then the card list reply.
        TestEnv.waitUntil("ephemeral key", () -> PlanFixture.logged("CustomerID: cus_"));
        TestEnv.waitUntil("card list", () -> PlanFixture.logged("getStripePayment: onResponse"));
        ListView list = cards.get().findViewById(R.id.playment_list);
        // A new user has no saved cards, so the list stays empty.
        assertEquals(0, list.getAdapter().getCount());

        cards.get().findViewById(R.id.payment_change_crad_tx).performClick();
        TestEnv.waitUntil("setup intent", () -> PlanFixture.logged("SetupIntent client_secret received"));
        // Either of these two log lines is accepted as the sheet's result.
        TestEnv.waitUntil("sheet result", () -> PlanFixture.logged("PaymentSheetResult$Canceled")
                || PlanFixture.logged("用户取消取消添加"));
        // No payment method is logged, so the canceled sheet added no card.
        assertFalse(PlanFixture.logged("payment_method: "));
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The current plan shows none, then the plan the server gives (set by the test); the success screen shows it too. */
    @Test
    public void currentPlanAndSuccessShowTheServersPlan() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        // The (String) cast picks the String overload of putExtra, so the extra is present but
        // null.
        Intent in = f.intent(NewDeviceStripeCurrentPlanActivity.class).putExtra("defaultCardID", (String) null);
        ActivityController<NewDeviceStripeCurrentPlanActivity> none = PlanFixture.open(NewDeviceStripeCurrentPlanActivity.class, in);
        // With no plan on the server yet, the "none" view shows and cancel stays hidden.
        assertEquals(View.VISIBLE, none.get().findViewById(R.id.nb_currentplan_none).getVisibility());
        assertEquals(View.GONE, none.get().findViewById(R.id.nb_currentplan_cancel).getVisibility());
        // This first screen is closed before the plan is set, so the next opening loads the plan
        // afresh.
        none.pause().stop().destroy();

        long now = System.currentTimeMillis();
        // The plan runs one year: 365L × 24 × 3600 × 1000 = 31,536,000,000 ms; the long literal
        // keeps this from overflowing int, whose maximum is about 2.1 billion.
        TestEnv.store().setPlan(f.imei, "Annual Plan", now, now + 365L * 24 * 3600 * 1000);
        ActivityController<NewDeviceStripeCurrentPlanActivity> current = PlanFixture.open(NewDeviceStripeCurrentPlanActivity.class, in);
        NewDeviceStripeCurrentPlanActivity a = current.get();
        // The first plan layout becoming visible is taken as the sign that the server's plan has
        // arrived.
        TestEnv.waitUntil("plan from server", () -> a.findViewById(R.id.nb_currentplan_layout_1).getVisibility() == View.VISIBLE);
        // "Annual Plan" is expected to show as the strpe_year string, with status text
        // stripe_currentsub_16.
        assertEquals(a.getString(R.string.strpe_year), text(a.findViewById(R.id.nb_currentplan_title)));
        assertEquals(a.getString(R.string.stripe_currentsub_16), text(a.findViewById(R.id.nb_currentplan_status)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.nb_currentplan_cancel).getVisibility());
        // The change button should start the choose-plan screen.
        a.findViewById(R.id.nb_currentplan_change).performClick();
        assertEquals(NewDeviceStripeChoosePlanActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // the success screen, with the extras the migrate / payment screens pass
        Intent ok = f.intent(NewDeviceStripePlanSuccessActivity.class).putExtra("newPlanCd", "Annual Plan")
                .putExtra("endTimeStamp", new com.dalnero.nbiot.db.DeviceModelDao(a).queryByImei(f.imei).nbCurrentSubscription.endDate)
                .putExtra("deviceBind", false).putExtra("display_rebate", true);
        // The end date is read from the local device row for this imei, so the success screen gets
        // the same end date the app stored.
        ActivityController<NewDeviceStripePlanSuccessActivity> success = PlanFixture.open(NewDeviceStripePlanSuccessActivity.class, ok);
        assertEquals(a.getString(R.string.strpe_year), text(success.get().findViewById(R.id.nb_stripe_success_1)));
        assertEquals(a.getString(R.string.stripe_currentsub_16), text(success.get().findViewById(R.id.nb_stripe_success_1_status)));
    }

    /**
     * Precondition: v must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
