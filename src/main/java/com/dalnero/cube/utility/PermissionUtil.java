/*
 * Checks and requests the Bluetooth scan and connect runtime permissions, which only apply on
 * Android 12 (API S) and above. checkPermissions collects the missing permissions into
 * permissionList, and requestPermission asks for them under RequestCode and then empties the list.
 * The answer arrives in the Activity's permission result callback with that code.
 */
package com.dalnero.cube.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * The request code 100 lets the Activity's result callback recognise this request.
     */
    public static int RequestCode = 100;

    private String[] permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN};

    private List<String> permissionList = new ArrayList<>();

    public void checkPermissions(Activity context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permissions[i]);
                    LogUtils.i("无权限",permissionList.size()+"项");
                }
            }

            if (permissionList.size() > 0){
                requestPermission(context);
            }
        }

    }

    public void requestPermission(Activity context){
        ActivityCompat.requestPermissions(context, this.permissionList.toArray(new String[permissionList.size()]), RequestCode);
        // The list is cleared right after the request, so a later check starts from an empty list.
        permissionList.clear();
    }

    /**
     * Returns true below API S and false if either permission is missing. It only checks and never
     * requests.
     */
    public  boolean checkBleScanPermission(Context context) {
        boolean havePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (int i = 0; i < permissions.length; i++) {
                if (context.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    havePermission = false;
                }

            }
        }
        return havePermission;
    }
}
