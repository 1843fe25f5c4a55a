/*
 * Shows a live preview from the first back-facing camera and saves a JPEG whenever the on-screen
 * shutter is pressed or a tag-button broadcast arrives. The camera and the receiver are held only
 * between onResume and onPause. openCamera builds the controller, startPreview binds it to the
 * surface view, and the surface callbacks restart or stop that preview. takePicture uses
 * takingPicture to block overlapping shots, and its callback saves the bytes and restarts the
 * preview.
 */
package com.dalnero.cube.Camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.CameraController.CameraControllerException;
import com.dalnero.cube.Preview.CameraSurface.CameraSurface;
import com.dalnero.cube.Preview.CameraSurface.MySurfaceView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.widget.CameraController.CameraController;
import com.dalnero.cube.adapter.widget.CameraController.CameraController1;
import com.dalnero.cube.adapter.widget.CameraController.CameraControllerManager;
import com.dalnero.cube.adapter.widget.CameraController.CameraControllerManager1;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.utility.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 遥控拍照: 预览后置摄像头, 按标签按键 (BROADCAST_FINBUTTON_STATE) 或屏幕上的快门拍照,
 * JPEG 存到应用的 Pictures 目录.
 * Extra "devAddress": the tag (BleConnStateData) opened from the map screen.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = "CameraActivity";
    private static final String ACTION_FINBUTTON_STATE = "com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE";

    private Context mContext;
    /**
     * Parcelable tag from the "devAddress" extra; here it is only logged and may be null.
     */
    private BleConnStateData deviceAddr;
    private CameraSurface cameraSurface;
    private CameraController cameraController;
    /**
     * True from a takePicture call until its callback or closeCamera runs; while it is set,
     * further shutter and tag presses are ignored.
     */
    private boolean takingPicture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mContext = this;
        deviceAddr = getIntent().getParcelableExtra("devAddress");
        LogUtils.i(TAG, "devAddress " + (deviceAddr == null ? null : deviceAddr.getAddress()));

        MySurfaceView surfaceView = new MySurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        cameraSurface = surfaceView;
        ((FrameLayout) findViewById(R.id.camera_preview)).addView(cameraSurface.getView());

        findViewById(R.id.camera_take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        findViewById(R.id.camera_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        applyInsets(findViewById(R.id.camera_root));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is resumed, the same span in which the camera is held.
        LocalBroadcastManager.getInstance(this).registerReceiver(tagButtonReceiver,
                new IntentFilter(ACTION_FINBUTTON_STATE));
        openCamera();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tagButtonReceiver);
        // Releasing in onPause frees the camera for other apps; onResume opens it again through
        // openCamera.
        closeCamera();
        super.onPause();
    }

    // 标签按键 -> 拍照
    private final BroadcastReceiver tagButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.i(TAG, "tag button " + intent.getIntExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", -1));
            takePicture();
        }
    };

    /**
     * Returns the first camera index not reported as front-facing; with no such camera, or no
     * camera at all, it falls back to index 0.
     */
    private int getBackCameraId() {
        CameraControllerManager manager = new CameraControllerManager1();
        int count = manager.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            if (!manager.isFrontFacing(i)) {
                return i;
            }
        }
        return 0;
    }

    private void openCamera() {
        // An existing controller means the camera is already open, so a second call does not open
        // it twice.
        if (cameraController != null) {
            return;
        }
        try {
            cameraController = new CameraController1(getBackCameraId());
        } catch (CameraControllerException e) {
            LogUtils.e(TAG, "open camera failed");
            Toast.makeText(mContext, R.string.camera_open_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The orientation is set before the first preview, so the image matches the screen from
        // the start.
        cameraController.setDisplayOrientation(getDisplayOrientation(cameraController.getCameraId()));
        startPreview();
    }

    private void startPreview() {
        if (cameraController == null) {
            return;
        }
        // The holder is bound again on every start, because startPreview also runs after each shot
        // and from surfaceCreated.
        cameraSurface.setPreviewDisplay(cameraController);
        try {
            cameraController.startPreview();
        } catch (CameraControllerException e) {
            LogUtils.e(TAG, "startPreview failed");
        }
    }

    private void closeCamera() {
        if (cameraController != null) {
            cameraController.stopPreview();
            cameraController.release();
            cameraController = null;
        }
        // Cleared here so that a shot whose callback never arrived before pausing does not block
        // the shutter after resuming.
        takingPicture = false;
    }

    /**
     * Combines the camera's mounting angle with the screen rotation. A back camera at 90 with
     * ROTATION_90 gives (90 - 90 + 360) % 360 = 0. A front camera at 270 with ROTATION_0 gives
     * (360 - 270) % 360 = 90, because the front formula also compensates for the mirrored image.
     * It assumes 90 if the camera info cannot be read.
     */
    private int getDisplayOrientation(int cameraId) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            return 90;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void takePicture() {
        if (cameraController == null || takingPicture) {
            return;
        }
        takingPicture = true;
        cameraController.takePicture(new CameraController.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg) {
                savePicture(jpeg);
                takingPicture = false;
                // 拍照后预览停止, 重新开始
                startPreview();
            }

            @Override
            public void onError() {
                // After a failed shot only the flag is cleared, so the next press can try again;
                // the preview is not restarted here.
                takingPicture = false;
            }
        });
    }

    private void savePicture(byte[] jpeg) {
        // getExternalFilesDir gives null when external storage is unavailable, and then a Pictures
        // folder under getFilesDir is used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // A failed mkdirs is only logged; the write below then fails, and its IOException is
        // logged.
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtils.e(TAG, "mkdirs failed " + dir);
        }
        // The millisecond part of the name keeps two shots taken in the same second from
        // overwriting each other.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg == null ? new byte[0] : jpeg);
            LogUtils.i(TAG, "picture saved " + file.getAbsolutePath());
            Toast.makeText(mContext, getString(R.string.camera_picture_saved) + " " + file.getName(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            LogUtils.e(TAG, "save picture failed " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 预览要在 surface 建好后才显示
        if (cameraController != null) {
            // Stops any preview started before the surface existed; startPreview then binds the
            // new holder and starts again.
            cameraController.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops here; the camera stays open until onPause releases it, and
        // surfaceCreated restarts the preview.
        if (cameraController != null) {
            cameraController.stopPreview();
        }
    }
}
