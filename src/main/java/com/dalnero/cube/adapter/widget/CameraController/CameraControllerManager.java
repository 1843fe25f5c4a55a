/*
 * Abstract camera queries: how many cameras exist and whether one faces front.
 */
package com.dalnero.cube.adapter.widget.CameraController;

public abstract class CameraControllerManager {

	public CameraControllerManager() {
	}

	public abstract int getNumberOfCameras();

	public abstract boolean isFrontFacing(int cameraId);
}
