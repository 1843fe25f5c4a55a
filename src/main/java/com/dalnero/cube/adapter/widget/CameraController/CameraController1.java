/*
 * Implements CameraController over android.hardware.Camera. The constructor opens the camera and
 * applies device-specific parameter fixes, and each method forwards to that camera object.
 * Failures the caller must act on (open, preview display, start preview) become
 * CameraControllerException, while orientation, stop preview and parameter failures are only
 * logged. release drops the camera reference, so it must be the last call.
 */
package com.dalnero.cube.adapter.widget.CameraController;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.dalnero.cube.CameraController.CameraControllerException;
import com.dalnero.cube.Preview.DeviceSpecificPreviewFix;
import com.dalnero.cube.utility.LogUtils;

import java.io.IOException;

/**
 * 旧 Camera API 的摄像头.
 */
public class CameraController1 extends CameraController {
    private static final String TAG = "CameraController1";
    private Camera camera;

    public CameraController1(int cameraId) throws CameraControllerException {
        super(cameraId);
        try {
            // Camera.open throws RuntimeException when the camera is in use or cannot be
            // connected. That exception and a null result both become CameraControllerException.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "open camera " + cameraId + " failed: " + e);
            throw new CameraControllerException();
        }
        if (camera == null) {
            throw new CameraControllerException();
        }
        // A failure reading or applying parameters is only logged, so the object is still built
        // with the camera open and whatever parameters it already had.
        try {
            Camera.Parameters parameters = camera.getParameters();
            DeviceSpecificPreviewFix.applyDeviceSpecificFixes(parameters, cameraId);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "set parameters failed: " + e);
        }
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) throws CameraControllerException {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            throw new CameraControllerException();
        }
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        try {
            camera.setDisplayOrientation(degrees);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "setDisplayOrientation failed: " + e);
        }
    }

    @Override
    public void startPreview() throws CameraControllerException {
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            throw new CameraControllerException();
        }
    }

    @Override
    public void stopPreview() {
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "stopPreview failed: " + e);
        }
    }

    @Override
    public void takePicture(final PictureCallback callback) {
        try {
            // Null shutter and raw callbacks request only the JPEG data, which is handed to the
            // caller as is.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    callback.onPictureTaken(data);
                }
            });
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "takePicture failed: " + e);
            callback.onError();
        }
    }

    @Override
    public void release() {
        // The null check makes a second release do nothing.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
