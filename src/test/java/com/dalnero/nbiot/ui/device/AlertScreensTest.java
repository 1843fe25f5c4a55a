/*
 * Drives two device screens, NBAlertMsgActivity and NBCameraPermissionActivity, under Robolectric.
 * The stub server is started before each test, every screen is opened through PlanFixture.open,
 * and the @After step destroys them all. The alert test builds the intent extras the pop-up is
 * given and checks what its continue button does for two kinds of alert. The permission test feeds
 * Android's answers back into onRequestPermissionsResult by hand, because Robolectric only records
 * the request.
 */
package com.dalnero.nbiot.ui.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The alert pop-up, and the camera and media permission screen. */
@RunWith(RobolectricTestRunner.class)
public class AlertScreensTest {

    @Before
    public void server() {
        // The stub server has to be running before PlanFixture.user signs a user up through it.
        TestEnv.server();
    }

    @After
    public void close() {
        // Destroys every screen and service this test opened through PlanFixture.
        PlanFixture.closeAll();
    }

    /**
     * Builds the pop-up's intent with the five extras it is expected to read: title, message,
     * image resource id, imei and mac.
     */
    private static Intent alert(String title, String msg, int img, String imei, String mac) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NBAlertMsgActivity.class);
        i.putExtra("title", title);
        i.putExtra("msg", msg);
        i.putExtra("img_id", img);
        i.putExtra("imei", imei);
        i.putExtra("mac", mac);
        return i;
    }

    /** The safe-place pop-up shows its extras and leads to the tracker's safe places; the activation pop-up leads nowhere. */
    @Test
    public void safePlaceAlertLeadsToSafePlaces() throws Exception {
        // Signs up a new user with one bound tracker, which gives a real imei and mac for the
        // extras.
        PlanFixture.User f = PlanFixture.user();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<NBAlertMsgActivity> c = PlanFixture.open(NBAlertMsgActivity.class, alert(app.getString(R.string.safeplace_state),
                app.getString(R.string.safe_palce_settngs_alter), R.drawable.img_safeplace_msg, f.imei, f.mac));
        NBAlertMsgActivity a = c.get();
        assertEquals(app.getString(R.string.safeplace_state), ((TextView) a.findViewById(R.id.txt_msg_title)).getText().toString());
        assertEquals(app.getString(R.string.safe_palce_settngs_alter), ((TextView) a.findViewById(R.id.alert_msg)).getText().toString());
        // Continue on the safe-place alert is expected to start the safe-place list for the same
        // tracker and then finish the pop-up.
        a.findViewById(R.id.msg_continue_done).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceSafePlaceListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(f.imei, next.getStringExtra("imei"));
        assertEquals(f.mac, next.getStringExtra("mac"));
        assertTrue(a.isFinishing());

        // Only the title, message and image differ from the first alert, yet continue here starts
        // nothing and the pop-up stays open.
        ActivityController<NBAlertMsgActivity> act = PlanFixture.open(NBAlertMsgActivity.class, alert(app.getString(R.string.activation_alert_title),
                app.getString(R.string.activation_alert), R.drawable.img_activaction_msg, f.imei, f.mac));
        act.get().findViewById(R.id.msg_continue_done).performClick();
        assertNull(shadowOf(act.get()).getNextStartedActivity());
        assertFalse(act.get().isFinishing());
    }

    /** Switching the camera on asks Android for camera and audio; denied shows the code's message, granted goes on. */
    @Test
    public void cameraPermissionDeniedExplainsGrantedGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<NBCameraPermissionActivity> c = PlanFixture.open(NBCameraPermissionActivity.class,
                new Intent(app, NBCameraPermissionActivity.class));
        NBCameraPermissionActivity a = c.get();
        ToggleButton camera = a.findViewById(R.id.tb_camera);
        assertFalse(camera.isChecked());
        camera.performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // 99 is the request code the screen uses, and the results sent below must carry it back.
        assertEquals(99, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, req.requestedPermissions);
        // Both permissions are denied, which should bring up the screen's explanatory dialog.
        a.onRequestPermissionsResult(99, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Waits for the shown dialog that has a message view.
        Dialog d = PlanFixture.selfDialog();
        assertEquals(a.getString(R.string.open_camera_request_permission), PlanFixture.message(d));
        // Choosing "no" closes the dialog but leaves the screen open.
        PlanFixture.click(d, R.id.no);
        assertFalse(a.isFinishing());

        // Counts the dialogs shown so far so the granted case can prove that no new dialog
        // appears.
        int dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        // Grants both permissions in the shadow app as well, so the app's own permission checks
        // agree with the granted result passed next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(99, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(dialogs, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        // Once access is granted, the done button closes the screen.
        a.findViewById(R.id.permission_done).performClick();
        assertTrue(a.isFinishing());
    }
}
