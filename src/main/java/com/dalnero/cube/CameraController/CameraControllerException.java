/*
 * Checked exception type that adds only a fixed serialization version id.
 */
package com.dalnero.cube.CameraController;

public class CameraControllerException extends Exception {
   private static final long serialVersionUID = 7904697847749213106L;
}
