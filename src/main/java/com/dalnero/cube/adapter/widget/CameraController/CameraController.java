/*
 * Declares what a caller does with one opened camera: attach a preview surface, set the
 * orientation, start and stop the preview, capture a JPEG and release it. cameraId is fixed at
 * construction.
 */
package com.dalnero.cube.adapter.widget.CameraController;

import android.view.SurfaceHolder;

import com.dalnero.cube.CameraController.CameraControllerException;

/**
 * 一个已打开的摄像头 (预览和拍照); CameraController1 用旧的 android.hardware.Camera 实现.
 */
public abstract class CameraController {

    /**
     * Each takePicture call reports through exactly one of these two methods.
     */
    public interface PictureCallback {
        void onPictureTaken(byte[] jpeg);

        void onError();
    }

    protected final int cameraId;

    public CameraController(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getCameraId() {
        return cameraId;
    }

    public abstract void setPreviewDisplay(SurfaceHolder holder) throws CameraControllerException;

    public abstract void setDisplayOrientation(int degrees);

    public abstract void startPreview() throws CameraControllerException;

    public abstract void stopPreview();

    public abstract void takePicture(PictureCallback callback);

    public abstract void release();
}
