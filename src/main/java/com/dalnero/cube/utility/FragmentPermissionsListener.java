/*
 * Two-callback contract, onGranted or onDenied, each handed the Fragment concerned.
 */
package com.dalnero.cube.utility;

import androidx.fragment.app.Fragment;

public interface FragmentPermissionsListener {

  void onGranted(Fragment object);

  void onDenied(Fragment object);
}
