/*
 * Adjusts legacy camera parameters by device manufacturer and, for some rules, by whether the
 * camera faces front. The helpers edit the given parameters in place and log a warning instead of
 * throwing. The caller still has to apply the parameters to the camera for the changes to take
 * effect.
 */
package com.dalnero.cube.Preview;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class DeviceSpecificPreviewFix {
    public static String TAG = "DeviceSpecificPreviewFix";
    public static void applyDeviceSpecificFixes(Camera.Parameters parameters, int cameraId) {
        String model = android.os.Build.MODEL;
        // Lowercased so the contains checks below match however the device capitalises the name.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();

        // The facing is read from the CameraInfo of the given camera id.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        boolean isFrontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        // Samsung devices
        if (manufacturer.contains("samsung")) {
            // The checks are independent ifs, so a name containing several tokens runs each
            // matching helper in turn.
            fixSamsungPreview(parameters, isFrontCamera);
        }

        // Xiaomi devices
        if (manufacturer.contains("xiaomi")) {
            fixXiaomiPreview(parameters);
        }

        // Google Pixel devices
        if (manufacturer.contains("google")) {
            fixPixelPreview(parameters, isFrontCamera);
        }
    }

    private static void fixSamsungPreview(Camera.Parameters parameters, boolean isFront) {
        if (isFront) {
            try {
                List<Integer> formats = parameters.getSupportedPreviewFormats();
                // The format is set only when the camera lists it; a null list leaves it
                // unchanged.
                if (formats != null && formats.contains(ImageFormat.NV21)) {
                    parameters.setPreviewFormat(ImageFormat.NV21);
                }
            } catch (Exception e) {
                Log.w(TAG, "Samsung preview fix failed");
            }
        }
    }

    private static void fixXiaomiPreview(Camera.Parameters parameters) {
        try {
            String format = "yuv420sp"; // NV21
            // Set by raw key without checking support, unlike the format change above.
            parameters.set("preview-format", format);
        } catch (Exception e) {
            Log.w(TAG, "Xiaomi preview fix failed");
        }
    }

    private static void fixPixelPreview(Camera.Parameters parameters, boolean isFront) {
        if (isFront) {
            try {
                // Only the front camera gets stabilization turned off; rear cameras keep their
                // setting.
                parameters.set("video-stabilization", "false");
            } catch (Exception e) {
                Log.w(TAG, "Pixel preview fix failed");
            }
        }
    }
}
