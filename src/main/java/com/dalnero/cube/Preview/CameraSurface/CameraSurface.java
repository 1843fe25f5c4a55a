/*
 * Defines a surface that can show a camera controller's preview, feed a media recorder, accept a
 * transform matrix and expose its backing view.
 */
package com.dalnero.cube.Preview.CameraSurface;

import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.View;

import com.dalnero.cube.adapter.widget.CameraController.CameraController;

public interface CameraSurface {
    void setPreviewDisplay(CameraController cameraController);

    void setVideoRecorder(MediaRecorder mediaRecorder);

    void setTransform(Matrix matrix);

    View getView();
}
