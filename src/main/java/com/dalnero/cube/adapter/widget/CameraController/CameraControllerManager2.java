/*
 * Answers camera queries through the camera2 CameraManager, fetched from the stored Context on
 * every call. A camera index is a position in getCameraIdList(), so each per-camera query reads
 * that list again and looks up the characteristics for the id at that index. A
 * CameraAccessException is printed and turned into a default result: zero cameras or false.
 */
package com.dalnero.cube.adapter.widget.CameraController;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class CameraControllerManager2 extends CameraControllerManager {
	private static final String TAG = "CameraManager2";
	private Context context;

	public CameraControllerManager2(Context context) {
		this.context = context;
	}

	@Override
	public int getNumberOfCameras() {
		int numberOfCameras = 0;
		CameraManager cameramanager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		try {
			// An error from the list call, including an AssertionError, leaves the count at 0.
			String cameraIds[] = cameramanager.getCameraIdList();
			numberOfCameras = cameraIds.length;
		} catch (CameraAccessException cameraaccessexception) {
			cameraaccessexception.printStackTrace();
		} catch (AssertionError assertionerror) {
			assertionerror.printStackTrace();
		}
		return numberOfCameras;
	}

	@Override
	public boolean isFrontFacing(int cameraId) {
		CameraManager cameramanager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		boolean isFront = false;
		try {
			// cameraId indexes the id list, so it must lie between 0 and the count minus 1; in
			// camera2, LENS_FACING_FRONT is 0.
			CameraCharacteristics cameracharacteristics = cameramanager
					.getCameraCharacteristics(cameramanager.getCameraIdList()[cameraId]);
			if (((Integer) cameracharacteristics.get(CameraCharacteristics.LENS_FACING)).intValue() == 0) {
				isFront = true;
			}
		} catch (CameraAccessException cameraaccessexception) {
			cameraaccessexception.printStackTrace();
			isFront = false;
		}
		return isFront;
	}

	/**
	 * True only when the camera at this index reports hardware level FULL or LIMITED; LEGACY,
	 * every other level and an access failure all give false.
	 */
	public boolean allowCamera2Support(int cameraId) {
		CameraManager cameramanager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

		boolean supported = false;
		try {
			CameraCharacteristics cameracharacteristics = cameramanager
					.getCameraCharacteristics(cameramanager.getCameraIdList()[cameraId]);
			int intSupportedHardwareLevel = ((Integer) cameracharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)).intValue();
			if (intSupportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)  {
				supported = true;
			} else if (intSupportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
				supported = true;
			}

		} catch (CameraAccessException cameraaccessexception) {
			cameraaccessexception.printStackTrace();
			supported = false;
		}
		return supported;
	}

}
