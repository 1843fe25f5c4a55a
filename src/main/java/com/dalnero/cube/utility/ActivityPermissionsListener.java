/*
 * Two callbacks, one for the granted and one for the denied outcome, each receiving the activity.
 */
package com.dalnero.cube.utility;

import android.app.Activity;

public interface ActivityPermissionsListener {
    void onGranted(Activity activity);

    void onDenied(Activity activity);
}
