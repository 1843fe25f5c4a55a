/*
 * Switches the torch of the first camera the system lists on and off through the camera2
 * CameraManager. It also plays a fixed on/off pattern by calling those two methods in turn, with
 * short sleeps between steps. Camera failures are logged or printed, never thrown to the caller.
 * The isFlashOn flag only stores a value: it changes through setFlashOn alone, never through the
 * torch calls.
 */
package com.dalnero.cube.utility;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.util.Log;

public class FlashlightProvider {
    private static final String TAG = "FlashlightProvider";
    private Context context;
    private Camera.Parameters parameters;
    private CameraManager camManager;
    private Camera mCamera;

    private boolean isFlashOn;

    public FlashlightProvider(Context context) {
        this.context = context;
        this.isFlashOn = false;
    }

    public void turnFlashlightOn() {
        try {
            camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if(camManager != null) {
                // Always uses the first camera id; no camera, or one without a flash, is caught.
                String cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
            }
        } catch (CameraAccessException | IndexOutOfBoundsException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void turnFlashlightOff() {
        try {
            // The service is fetched again on every call instead of reusing the field, so either
            // method works without the other having run first.
            camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if(camManager != null) {
                String cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, false);
            }
        } catch (CameraAccessException | IndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public boolean isFlashOn() {
        return isFlashOn;
    }

    public void setFlashOn(boolean flashOn) {
        isFlashOn = flashOn;
    }

    /**
     * Each character picks one step: '1' turns the torch on, and any other character turns it off.
     * With 60 characters and a 50 ms sleep per step, the call blocks its thread for at least 3
     * seconds.
     */
    public void BlinkFlash() {
        String wave = "010101000001010100000101010000010101000001010100000101010000";
        for (int ii = 0; ii < wave.length(); ii++) {
            if (wave.charAt(ii) == '0') {
                turnFlashlightOff();
            } else {
                turnFlashlightOn();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
