package com.dalnero.cube.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * 运行时权限: checks, and a request whose answer goes to an ActivityPermissionsListener (through a
 * small headless fragment added to the activity, so the activity needs no result code).
 */
public class PermissionsManager {

    private static final String FRAGMENT_TAG = "PermissionsManager";
    private static final int REQUEST_CODE = 0x5A;

    /**
     * true when every permission in the list is granted (an empty list counts as granted).
     */
    public static boolean hasSelfPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 读取相册的权限: READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE before.
     */
    public static boolean hasMediaPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return hasSelfPermissions(context, new String[]{Manifest.permission.READ_MEDIA_IMAGES});
        }
        return hasSelfPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    /**
     * Asks for the permissions; onGranted when all are (or already were) granted, onDenied otherwise.
     */
    public static void requestPermissions(Activity activity, String[] permissions, ActivityPermissionsListener listener) {
        if (hasSelfPermissions(activity, permissions)) {
            listener.onGranted(activity);
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.listener = listener;
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Headless fragment that asks once and hands the answer to the listener, then removes itself.
     */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        ActivityPermissionsListener listener;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Recreated by the system without a request: nothing to do.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            Activity activity = getActivity();
            if (listener != null && activity != null) {
                if (granted) {
                    listener.onGranted(activity);
                } else {
                    listener.onDenied(activity);
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
