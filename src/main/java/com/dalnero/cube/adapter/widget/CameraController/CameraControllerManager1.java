/*
 * Answers camera queries through the legacy android.hardware.Camera API, using its static calls
 * for both the count and the facing.
 */
package com.dalnero.cube.adapter.widget.CameraController;

import android.hardware.Camera;

public class CameraControllerManager1 extends CameraControllerManager {
	private static final String TAG = "CameraManager1";

	public CameraControllerManager1() {
	}

	@Override
	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	@Override
	public boolean isFrontFacing(int cameraId) {
		try {
			Camera.CameraInfo camerainfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, camerainfo);
			// Facing 1 is CameraInfo.CAMERA_FACING_FRONT; a RuntimeException from getCameraInfo,
			// such as one for an invalid id, yields false.
			if (camerainfo.facing == 1) {
				return true;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

}
