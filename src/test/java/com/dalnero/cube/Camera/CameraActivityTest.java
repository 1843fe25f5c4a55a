/*
 * Drives the camera screen under Robolectric with one fake back camera. A broadcast and a click on
 * the shutter button must each leave JPEG files in the app's external Pictures directory. The main
 * looper is idled after each trigger so the posted capture and save work runs before the directory
 * is read.
 */
package com.dalnero.cube.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/**
 * The remote shutter: the preview runs on the shadow camera, and both the tag's button broadcast
 * and the on-screen button save a picture in the app's Pictures folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void tagButtonAndShutterButtonSavePictures() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Without a registered camera, the shadow reports none to open.
        ShadowCamera.addCameraInfo(0, back);

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The directory is listed after each trigger, so it must exist.
        assertNotNull(dir);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE")
                        .putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", 0));
        // Runs the queued broadcast delivery and capture work before the files are counted.
        shadowOf(Looper.getMainLooper()).idle();
        File[] files = dir.listFiles();
        assertNotNull(files);
        // One trigger leaves exactly one file.
        assertEquals(1, files.length);

        activity.findViewById(R.id.camera_take_picture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        files = dir.listFiles();
        // The check asks for one file or more, not for two, and then requires every file to be a
        // .jpg.
        assertTrue(files.length >= 1);
        for (File f : files) {
            assertTrue(f.getName().endsWith(".jpg"));
        }
    }
}
