package com.dalnero.cube.runtimepermissions;

import android.content.pm.PackageManager;

/**
 * Static helpers only; the class is never instantiated.
 */
public abstract class Permissions {

    /**
     * Check that all given permissions have
     * been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1){
            // An empty array counts as not granted, so a loop over zero results can never report
            // success.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
