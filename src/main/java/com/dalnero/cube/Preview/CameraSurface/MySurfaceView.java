/*
 * A plain SurfaceView used as the camera preview target: it passes its holder to a camera
 * controller or its surface to a MediaRecorder, and returns itself as the view to place in a
 * layout.
 */
package com.dalnero.cube.Preview.CameraSurface;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.SurfaceView;
import android.view.View;

import com.dalnero.cube.CameraController.CameraControllerException;
import com.dalnero.cube.adapter.widget.CameraController.CameraController;
import com.dalnero.cube.utility.LogUtils;

/**
 * 摄像头预览用的 SurfaceView.
 */
public class MySurfaceView extends SurfaceView implements CameraSurface {
    private static final String TAG = "MySurfaceView";

    public MySurfaceView(Context context) {
        super(context);
    }

    @Override
    public void setPreviewDisplay(CameraController cameraController) {
        // A failure to bind is only logged and is not passed back to the caller.
        try {
            cameraController.setPreviewDisplay(getHolder());
        } catch (CameraControllerException e) {
            LogUtils.e(TAG, "setPreviewDisplay failed");
        }
    }

    @Override
    public void setVideoRecorder(MediaRecorder mediaRecorder) {
        mediaRecorder.setPreviewDisplay(getHolder().getSurface());
    }

    @Override
    public void setTransform(Matrix matrix) {
        // SurfaceView 不支持变换
    }

    @Override
    public View getView() {
        // CameraActivity adds this returned view to its preview FrameLayout.
        return this;
    }
}
