package com.dalnero.cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.nbiot.ui.newDevice.SettingsFixture;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens on a phone of 360 by 740 dp, rendered with native graphics: from the launcher, each way in
 * is followed by touches at the controls' centres (sign-in choice, its dialog, create account, password by
 * e-mail, sign in, forgot password, permissions, home's tabs, a tracker's and a tag's screen, about, add).
 * Every screen reached must show each control and text it holds with a size, inside the screen (or
 * inside something that scrolls), and each touch must reach its control.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWalkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ServiceController<BleProfileService> service;

    @After
    public void tearDown() {
        TestEnv.close(opened, service);
    }

    @Test
    public void everyScreenNearTheStartIsUsableByTouch() throws Exception {
        // an account with a tracker and a tag, made from another phone
        String email = "walk-" + System.nanoTime() + "@example.com";
        String token = new JSONObject(SettingsFixture.post("api/auth/signup", "{\"email\":\"" + email + "\",\"password\":\"secret77\"}")).getString("token");
        TestEnv.store().verifyEmail(email);
        TestEnv.store().addTracker("WALK00001", "861234500000077", "C0:12:34:56:78:77", null);
        SettingsFixture.post("nb/api/device/bindUser?AddMode=input&token=" + token, "{\"sn\":\"WALK00001\",\"name\":\"Bike\"}");
        SettingsFixture.post("api/status/bind?token=" + token, "{\"mac\":\"C4:AA:BB:CC:DD:77\",\"name\":\"Keys\",\"productName\":\"CUBE\"}");
        // the host's part: the app's service answers the screens' bindService, and unbinding does not
        // call onServiceDisconnected (Android calls it only when the service's process dies)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        service = Robolectric.buildService(BleProfileService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class), service.get().onBind(new Intent()));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launcher);
        Activity choice = open(started(splash));
        tap(choice.findViewById(R.id.createsignin_guest));
        Dialog guest = ShadowDialog.getLatestDialog();
        assertTrue("guest dialog", guest.isShowing());
        usable(guest.getWindow().getDecorView());
        tap(guest.findViewById(R.id.no));
        assertTrue("guest dialog closed by its button", !guest.isShowing());

        tap(choice.findViewById(R.id.createsignin_create));
        open(started(choice));
        tap(choice.findViewById(R.id.login_button_new));
        open(started(choice));
        tap(choice.findViewById(R.id.createsignin_signin));
        Activity signIn = open(started(choice));
        tap(signIn.findViewById(R.id.button_forgotpassword));
        open(started(signIn));
        tap(signIn.findViewById(R.id.password_toggle));
        ((EditText) signIn.findViewById(R.id.signinaccount_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.signinaccount_password)).setText("secret77");
        tap(signIn.findViewById(R.id.button_signin));
        Activity permissions = open(started(signIn));
        tap(permissions.findViewById(R.id.permission_done));

        Activity home = open(started(permissions));
        RecyclerView rows = home.findViewById(R.id.recyclerView);
        TestEnv.waitUntil("two rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        usable(home.getWindow().getDecorView());
        tap(home.findViewById(R.id.rg_map));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fl_line_map).getVisibility());
        usable(home.getWindow().getDecorView());
        tap(home.findViewById(R.id.rg_list));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fl_line_list).getVisibility());
        for (int row = 0; row < 2; row++) {
            tap(rows.getChildAt(row));
            open(started(home));
        }
        tap(home.findViewById(R.id.features_appabout));
        open(started(home));
        tap(home.findViewById(R.id.features_blescan));
        open(started(home));
    }

    private Intent started(Activity from) {
        Intent[] next = new Intent[1];
        // the system's permission request is no screen of the app
        TestEnv.waitUntil(from.getClass().getSimpleName() + " to open a screen",
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /** Opens the screen as Android would, lets its first replies arrive, and checks what it shows. */
    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        for (int n = 0; n < 10; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        usable(c.get().getWindow().getDecorView());
        return c.get();
    }

    /** Each shown control and text has a size and lies inside the window, unless something scrolls it. */
    private static void usable(View root) {
        List<String> faults = new ArrayList<>();
        Rect window = new Rect(0, 0, root.getWidth(), root.getHeight());
        collect(root, window, faults);
        assertTrue(faults.toString(), faults.isEmpty());
    }

    private static void collect(View v, Rect window, List<String> faults) {
        if (v.getVisibility() != View.VISIBLE) return;
        boolean text = v instanceof TextView && (((TextView) v).getText().length() > 0 || v instanceof EditText);
        if ((text || v.isClickable()) && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
            Rect r = bounds(v);
            if (r.isEmpty() || !scrolled(v) && !window.contains(r)) faults.add(name(v) + " at " + r.toShortString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), window, faults);
        }
    }

    private static boolean scrolled(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof ScrollView || p instanceof NestedScrollView || p instanceof HorizontalScrollView
                    || p instanceof AbsListView || p instanceof RecyclerView) return true;
            ViewGroup.LayoutParams lp = ((View) p).getLayoutParams();
            // a bottom sheet is dragged up to show what lies below its peek
            if (lp instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) lp).getBehavior() instanceof BottomSheetBehavior) return true;
        }
        return false;
    }

    private static Rect bounds(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    private static String name(View v) {
        String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        return v.getClass().getSimpleName() + "#" + id;
    }

    /** A finger's down and up at the control's centre, brought into view first as a finger would scroll. */
    private static void tap(View v) {
        assertNotNull("no control to touch", v);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        View root = v.getRootView();
        Rect r = bounds(v);
        assertTrue(name(v) + " cannot be touched at " + r.toShortString(), !r.isEmpty()
                && new Rect(0, 0, root.getWidth(), root.getHeight()).contains(r));
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
