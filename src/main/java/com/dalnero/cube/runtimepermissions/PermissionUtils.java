/*
 * Wraps Android runtime-permission handling for single permissions and for groups (location,
 * Bluetooth, camera, storage and media), plus synchronous checks that report whether a whole group
 * is already granted. A caller starts a flow with requestPermission or one of the group request
 * methods, passing a PermissionGrant. The system delivers its answer to the activity later, and
 * the activity has to pass it to requestPermissionsResult, which routes by request code to the
 * matching result handler. A flow ends either in onPermissionGranted with its request code or in a
 * dialog that offers the app's settings page. The static flag denity links
 * OpenAppRequestPermissionsAPI29 to the open-app result handler.
 */
package com.dalnero.cube.runtimepermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dalnero.cube.R;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the only state outlived by a call is the denity flag, shared by every
 * activity that uses these methods.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    /**
     * Single-permission request codes. With requestPermission a code is also the index into the
     * caller's permission array and into R.array.permissions, which supplies dialog text, so those
     * arrays must follow this order. A single-permission code must differ from 98, 99 and 100.
     * requestPermissionsResult sends those three to the group handlers before any
     * single-permission handling.
     */
    public static final int CODE_RECORD_AUDIO = 0;
    public static final int CODE_GET_ACCOUNTS = 1;
    public static final int CODE_READ_PHONE_STATE = 2;
    public static final int CODE_CALL_PHONE = 3;
    public static final int CODE_CAMERA = 4;
    public static final int CODE_ACCESS_FINE_LOCATION = 5;
    public static final int CODE_ACCESS_COARSE_LOCATION = 6;
    public static final int CODE_READ_EXTERNAL_STORAGE = 7;
    public static final int CODE_WRITE_EXTERNAL_STORAGE = 8;
    public static final int CODE_ACCESS_BACKGROUND_LOCATION = 9;
    /**
     * Used by requestMultiPermissions. Its results go to requestMultiResult, and a full grant
     * reports this code to the callback.
     */
    public static final int CODE_MULTI_PERMISSION = 100;
    /**
     * OpenAppRequestPermissions and OpenAppRequestPermissionsAPI29 both use this code, so their
     * results share requestOpenAppPermissionsResult.
     */
    public static final int CODE_OPEN_APP_PERMISSION = 98;
    /**
     * Used by OpenCameraRequestPermissions, whose results go to
     * requestOpenCameraPermissionsResult.
     */
    public static final int CODE_OPEN_CAMERA_PERMISSION = 99;

    /**
     * Aliases of Manifest.permission names, for callers building arrays that requestPermission
     * indexes by the CODE_ constants.
     */
    public static final String PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    public static final String PERMISSION_GET_ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    public static final String PERMISSION_READ_PHONE_STATE =
            Manifest.permission.READ_PHONE_STATE;
    public static final String PERMISSION_CALL_PHONE = Manifest.permission.CALL_PHONE;
    public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    public static final String PERMISSION_ACCESS_FINE_LOCATION =
            Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String PERMISSION_ACCESS_COARSE_LOCATION =
            Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String PERMISSION_READ_EXTERNAL_STORAGE =
            Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE =
            Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_ACCESS_BACKGROUND_LOCATION = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    public static final String PERMISSION_READ_MEDIA_AUDIO = Manifest.permission.READ_MEDIA_AUDIO;
    public static final String PERMISSION_READ_MEDIA_IMAGES = Manifest.permission.READ_MEDIA_IMAGES;


    /**
     * Foreground location pair, tested by checkOpenNBPermission.
     */
    public static final String[] openAppRequestPermissionsArray = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Adds background location to the foreground pair. checkOpenAppPermission returns true only
     * when all three are granted.
     */
    public static final String[] openAppRequestPermissionsArrayAPI29 = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    /**
     * Bluetooth connect and scan. checkOpnOnlyBleScanPermission requires both of them.
     */
    public static final String[] openAppBleScanPermissionsArragAPI31 = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
    };
    public static final String[] openPermission = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN
    };
    /**
     * Foreground location pair read by checkMultiPermission.
     */
    private static final String[] openMultiRequestPermissionsArray = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    private static final String[] openMultiRequestPermissionsArrayAPI29 = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    /**
     * checkOpenReadWriteExternalPermission uses this set from API 33 (TIRAMISU) on, and the API28
     * set below that level.
     */
    private static final String[] API33openReadWriteExternalPermissions = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.RECORD_AUDIO
    };
    private static final String[] API28openReadWriteExternalPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * checkOpenCameraPermission uses this set from API 33 on, and the API28 set below it.
     */
    private static final String[] API33openCameraRequestPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.RECORD_AUDIO
    };
    private static final String[] API28openCameraRequestPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Both OnlyCamera arrays hold CAMERA and RECORD_AUDIO, so checkOpenOnlyCameraPermission tests
     * the same pair at every API level.
     */
    public static final String[] API33openOnlyCameraRequestPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    public static final String[] API28openOnlyCameraRequestPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * From API 33 the media check also requires RECORD_AUDIO. The older set holds only storage
     * read and write.
     */
    public static final String[] API33openOnlyMediaRequestPermissions = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.RECORD_AUDIO
    };
    public static final String[] API28openOnlyMediaRequestPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Starts true and is read only by requestOpenAppPermissionsResult, which shows the settings
     * dialog on a denial only while it is true. OpenAppRequestPermissionsAPI29 sets it to true
     * before sending a request and leaves it false when nothing needs requesting. Because it is
     * static, its value lasts across calls until that method runs again.
     */
    public static boolean denity = true;

    /**
     * Handles the single permission at allPermissions[requestCode]. If it is already granted, a
     * toast shows and the callback runs at once with requestCode. Otherwise the system is asked,
     * after a rationale dialog when one is due. The system's answer comes back later through
     * requestPermissionsResult, so here the callback fires only on the already-granted path.
     */
    public static void requestPermission(final Activity activity, String[] allPermissions, final int requestCode, PermissionGrant permissionGrant) {
        if (activity == null) {
            return;
        }
        LogUtils.i(TAG, "requestPermissiona requestCode:" + requestCode);
        // The same code later indexes R.array.permissions in shouldShowRationale and
        // requestPermissionsResult, so an out-of-range code stops here, before any lookup. With a
        // 10-entry array, codes 0 to 9 pass and 10 returns.
        if (requestCode < 0 || requestCode >= allPermissions.length) {
            LogUtils.i(TAG, "requestPermissiona illegal requestCode:" + requestCode);
            return;
        }
        final String requestPermission = allPermissions[requestCode];
        int checkSelfPermission;
        // A RuntimeException from the check ends the flow with a toast: no system request is made
        // and no callback runs.
        try {
            checkSelfPermission = ActivityCompat.checkSelfPermission(activity, requestPermission);
        } catch (RuntimeException e) {
            Toast.makeText(activity, "please open this permission", Toast.LENGTH_SHORT).show();
            LogUtils.e(TAG, "RuntimeException:" + e.getMessage());
            return;
        }
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            LogUtils.i(TAG, "ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED");
            // The rationale flag is true after an earlier denial that was not marked "don't ask
            // again", and then a dialog explains before asking. It is false both for a permission
            // never asked and for one denied permanently. In the permanent case the system answers
            // "denied" without showing UI, which sends requestPermissionsResult to the settings
            // dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {
                LogUtils.i(TAG, "requestPermission shouldShowRequestPermissionRationale");
                shouldShowRationale(activity, requestCode, requestPermission);
            } else {
                LogUtils.d(TAG, "requestCameraPermission else");
                // Only this one permission is requested, under requestCode, so the result comes
                // back as a single-permission result for the same index.
                ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, requestCode);
            }
        } else {
            LogUtils.d(TAG, "ActivityCompat.checkSelfPermission ==== PackageManager.PERMISSION_GRANTED");
            // The toast shows the raw permission name taken from the caller's array.
            Toast.makeText(activity, "opened:" + allPermissions[requestCode], Toast.LENGTH_SHORT).show();
            permissionGrant.onPermissionGranted(requestCode);
        }

    }

    /**
     * Handles results for CODE_MULTI_PERMISSION. The callback needs every grant result to be
     * PERMISSION_GRANTED, and any denial opens the settings dialog instead. For example, {FINE,
     * COARSE} with results {GRANTED, DENIED} gives notGranted = [COARSE], which leads to the
     * settings dialog.
     */
    private static void requestMultiResult(final Activity activity, String[] permissions, int[] grantResults, PermissionGrant permissionGrant) {
        if (activity == null) {
            return;
        }
        LogUtils.d(TAG, "onRequestPermissionsResult permissions length:" + permissions.length);
        Map<String, Integer> perms = new HashMap<>();
        ArrayList<String> notGranted = new ArrayList<>();
        // permissions and grantResults are parallel arrays supplied by the system. Each denied
        // name is collected into notGranted.
        for (int i = 0; i < permissions.length; i++) {
            LogUtils.d(TAG, "permissions: [i]:" + i + ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                notGranted.add(permissions[i]);
        }

        // An empty result, which the system can deliver when a request is interrupted, carries no
        // answer, so no callback is made and no settings dialog is shown.
        if (grantResults.length == 0) {
            return;
        }
        if (notGranted.size() == 0) {
            permissionGrant.onPermissionGranted(CODE_MULTI_PERMISSION);
        } else {
            // The settings dialog is used because a plain re-request does nothing once the user
            // has chosen "don't ask again".
            openSettingActivity(activity, activity.getResources().getString(R.string.zthose_permission_need_granted));
        }
    }

    /**
     * Same as requestMultiResult but for CODE_OPEN_APP_PERMISSION. The difference is that a denial
     * shows the location settings dialog only while denity is true; otherwise the flow ends with
     * no callback and no dialog.
     */
    private static void requestOpenAppPermissionsResult(final Activity activity, String[] permissions, int[] grantResults, PermissionGrant permissionGrant) {
        if (activity == null) {
            return;
        }
        LogUtils.d(TAG, "onRequestPermissionsResult permissions length:" + permissions.length);
        Map<String, Integer> perms = new HashMap<>();
        ArrayList<String> notGranted = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            LogUtils.d(TAG, "permissions: [i]:" + i + ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                notGranted.add(permissions[i]);
        }

        if (grantResults.length == 0) {
            return;
        }
        if (notGranted.size() == 0) {
            permissionGrant.onPermissionGranted(CODE_OPEN_APP_PERMISSION);
        } else {
            LogUtils.d(TAG, "openSettingActivityAPI29 permissions: [i]:");
            // After any request sent by OpenAppRequestPermissionsAPI29 this is true.
            // OpenAppRequestPermissions never changes it, so after that method it keeps whatever
            // value it had before.
            if (denity) {
                openSettingActivity(activity, activity.getString(R.string.location_permisson_setting));
            }
        }
    }

    /**
     * Splits the ungranted permissions into those with and without a pending rationale, and sends
     * at most one request per call. It prefers the group without a rationale, and runs the
     * callback at once if nothing is ungranted. For example, if one permission was never asked and
     * another was denied once, this call requests only the first; the second waits for a later
     * call. A null list, from a failed check, makes the method do nothing.
     */
    public static void OpenAppRequestPermissions(Activity activity, String[] requestPermissionsArray, PermissionGrant permissionGrant) {
        ArrayList<String> permissionsList = getNoGrantedPermission(activity, requestPermissionsArray, false);
        ArrayList<String> shouldRationalePermissionsList = getNoGrantedPermission(activity, requestPermissionsArray, true);
        // Both lists come from separate calls, and each is null only when a permission check
        // threw.
        if (permissionsList != null && shouldRationalePermissionsList != null) {
            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), CODE_OPEN_APP_PERMISSION);
            } else if (shouldRationalePermissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity, shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]), CODE_OPEN_APP_PERMISSION);
            } else {
                permissionGrant.onPermissionGranted(CODE_OPEN_APP_PERMISSION);
            }
        }
    }

    /**
     * Uses the same selection as OpenAppRequestPermissions and also logs both lists and sets
     * denity. In each requesting branch the last assignment leaves denity true, so a later denial
     * shows the location settings dialog. When everything is already granted, denity stays false
     * and the callback runs directly.
     */
    public static void OpenAppRequestPermissionsAPI29(Activity activity, String[] requestPermissionsArray, PermissionGrant permissionGrant) {
        ArrayList<String> permissionsList = getNoGrantedPermission(activity, requestPermissionsArray, false);
        ArrayList<String> shouldRationalePermissionsList = getNoGrantedPermission(activity, requestPermissionsArray, true);
        if (permissionsList != null && shouldRationalePermissionsList != null) {

            for (int i = 0; i < permissionsList.size(); i++) {
                LogUtils.i(TAG, "openSettingActivityAPI29 permissionsList: " + permissionsList.get(i));
            }
            for (int i = 0; i < shouldRationalePermissionsList.size(); i++) {
                LogUtils.i(TAG, "openSettingActivityAPI29 shouldRationalePermissionsList: " + shouldRationalePermissionsList.get(i));
            }
            LogUtils.i(TAG, "openSettingActivityAPI29 ready");
            // Set before branching so that the all-granted path leaves denity false.
            denity = false;
            if (permissionsList.size() > 0) {
                denity = permissionsList.size() >= 2;
                denity = true;
                Log.i(TAG, "openSettingActivityAPI29 ready > 0   " + permissionsList.size());
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), CODE_OPEN_APP_PERMISSION);
            } else if (shouldRationalePermissionsList.size() > 0) {

                if (shouldRationalePermissionsList.size() > 2) {
                    denity = true;
                }else {
                    denity=false;
                }
                denity = true;

                Log.i(TAG, "openSettingActivityAPI29 ready > 2  " + shouldRationalePermissionsList.size());
                ActivityCompat.requestPermissions(activity, shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]), CODE_OPEN_APP_PERMISSION);
            } else {
                LogUtils.i(TAG, "openSettingActivityAPI29 ready > 3");
                permissionGrant.onPermissionGranted(CODE_OPEN_APP_PERMISSION);
            }
        }
    }

    /**
     * Same as requestMultiResult but for CODE_OPEN_CAMERA_PERMISSION: a full grant reports that
     * code, and any denial opens the settings dialog with the camera message.
     */
    private static void requestOpenCameraPermissionsResult(final Activity activity, String[] permissions, int[] grantResults, PermissionGrant permissionGrant) {
        if (activity == null) {
            return;
        }
        LogUtils.d(TAG, "onRequestPermissionsResult permissions length:" + permissions.length);
        Map<String, Integer> perms = new HashMap<>();
        ArrayList<String> notGranted = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            LogUtils.d(TAG, "permissions: [i]:" + i + ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permissions[i]);
            }

        }

        if (grantResults.length == 0) {
            return;
        }
        if (notGranted.size() == 0) {
            permissionGrant.onPermissionGranted(CODE_OPEN_CAMERA_PERMISSION);
        } else {
            openSettingActivity(activity, activity.getResources().getString(R.string.open_camera_request_permission));
        }
    }

    /**
     * Uses the same selection as OpenAppRequestPermissions under CODE_OPEN_CAMERA_PERMISSION: it
     * requests the never-asked or permanently denied permissions first, then those with a
     * rationale, and otherwise calls back at once.
     */
    public static void OpenCameraRequestPermissions(Activity activity, String[] requestPermissionsArray, PermissionGrant permissionGrant) {
        ArrayList<String> permissionsList = getNoGrantedPermission(activity, requestPermissionsArray, false);
        ArrayList<String> shouldRationalePermissionsList = getNoGrantedPermission(activity, requestPermissionsArray, true);
        LogUtils.i(TAG, "permissionsList=" + String.valueOf(permissionsList.toArray(new String[permissionsList.size()]).length));
        LogUtils.i(TAG, "shouldRationalePermissionsList=" + shouldRationalePermissionsList.toString());
        if (permissionsList != null && shouldRationalePermissionsList != null) {
            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), CODE_OPEN_CAMERA_PERMISSION);
            } else if (shouldRationalePermissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity, shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]), CODE_OPEN_CAMERA_PERMISSION);
            } else {
                permissionGrant.onPermissionGranted(CODE_OPEN_CAMERA_PERMISSION);
            }
        }

    }

    /**
     * Permissions that were never asked or were permanently denied are requested directly. When
     * only permissions with a pending rationale remain, a confirmation dialog explains them first.
     * Location wins: if the list holds any location permission, the location message shows even
     * when storage permissions are also listed. The results come back with CODE_MULTI_PERMISSION.
     */
    public static void requestMultiPermissions(Activity activity, String[] requestPermissionsArray, PermissionGrant permissionGrant) {
        ArrayList<String> permissionsList = getNoGrantedPermission(activity, requestPermissionsArray, false);
        ArrayList<String> shouldRationalePermissionsList = getNoGrantedPermission(activity, requestPermissionsArray, true);

        if (permissionsList != null && shouldRationalePermissionsList != null) {
            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), CODE_MULTI_PERMISSION);
            } else if (shouldRationalePermissionsList.size() > 0) {
                // The three location permissions are tested before the storage ones, which fixes
                // which message a mixed list gets.
                if (shouldRationalePermissionsList.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        shouldRationalePermissionsList.contains(Manifest.permission.ACCESS_COARSE_LOCATION) || shouldRationalePermissionsList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(activity);
                    selfNoTitleDoubleButtonDialog.setMessage(R.string.please_open_location_permission);
                    selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            selfNoTitleDoubleButtonDialog.dismiss();
                            // The request is sent only from OK, and it covers the whole rationale
                            // list. Cancel just closes the dialog, so that path ends with no
                            // request and no callback.
                            ActivityCompat.requestPermissions(activity, shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]), CODE_MULTI_PERMISSION);
                        }
                    });
                    selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            selfNoTitleDoubleButtonDialog.dismiss();
                        }
                    });
                    selfNoTitleDoubleButtonDialog.show();

                } else if (shouldRationalePermissionsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldRationalePermissionsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Reached only when no location permission is listed. OK then requests every
                    // listed permission, storage or not.
                    SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(activity);
                    selfNoTitleDoubleButtonDialog.setMessage(R.string.please_open_external_permission);
                    selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            selfNoTitleDoubleButtonDialog.dismiss();
                            ActivityCompat.requestPermissions(activity, shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]), CODE_MULTI_PERMISSION);
                        }
                    });
                    selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            selfNoTitleDoubleButtonDialog.dismiss();
                        }
                    });
                    selfNoTitleDoubleButtonDialog.show();
                }

            } else {
                // No permission is ungranted, so no request is sent and the callback runs
                // immediately.
                permissionGrant.onPermissionGranted(CODE_MULTI_PERMISSION);
            }
        }

    }

    /**
     * Shows "Rationale: " followed by entry requestCode of R.array.permissions. That array
     * therefore needs an entry at every code passed to requestPermission. OK sends the single
     * request again with the same code; Cancel only closes the dialog.
     */
    private static void shouldShowRationale(final Activity activity, final int requestCode, final String requestPermissionString) {
        String[] permissions = activity.getResources().getStringArray(R.array.permissions);
        final SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(activity);
        selfNoTitleDoubleButtonDialog.setMessage("Rationale: " + permissions[requestCode]);
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
                ActivityCompat.requestPermissions(activity, new String[]{requestPermissionString}, requestCode);
            }
        });
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }

    /**
     * Entry point for the activity's permission-result callback. Codes 98, 99 and 100 go to their
     * group handlers. Any other code is taken as a single-permission result from
     * requestPermission.
     */
    public static void requestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionGrant permissionGrant) {
        if (activity == null) {
            return;
        }
        LogUtils.i(TAG, "requestCode==" + requestCode);
        if (requestCode == CODE_OPEN_APP_PERMISSION) {
            requestOpenAppPermissionsResult(activity, permissions, grantResults, permissionGrant);
            return;
        } else if (requestCode == CODE_OPEN_CAMERA_PERMISSION) {
            requestOpenCameraPermissionsResult(activity, permissions, grantResults, permissionGrant);
            return;
        } else if (requestCode == CODE_MULTI_PERMISSION) {
            requestMultiResult(activity, permissions, grantResults, permissionGrant);
            return;
        }
        // A single result counts as granted only when there is exactly one result and it is
        // GRANTED. An empty array from an interrupted request therefore also reaches the settings
        // dialog here, while the group handlers return silently on an empty result.
        if ((grantResults.length == 1) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
            LogUtils.i(TAG, "onRequestPermissionsResult PERMISSION_GRANTED");

            permissionGrant.onPermissionGranted(requestCode);
        } else {
            LogUtils.i(TAG, "onRequestPermissionsResult PERMISSION NOT GRANTED");
            // The message is "Result" followed directly by the entry at requestCode, with no
            // separator. For code 4, it is "Result" joined to element 4 of R.array.permissions.
            String[] list = activity.getResources().getStringArray(R.array.permissions);
            openSettingActivity(activity, "Result" + list[requestCode]);
        }
    }

    /**
     * Used by the result handlers after a denial. "Settings" opens this app's page in the system
     * settings, where permissions the system will no longer prompt for can still be granted.
     * Cancel closes the dialog and increments a counter stored under the CAMERA_CANCEL_PERMISSION
     * key, whichever permission led to the dialog.
     */
    private static void openSettingActivity(final Activity activity, String message) {
        final SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(activity);
        selfNoTitleDoubleButtonDialog.setMessage(message);
        selfNoTitleDoubleButtonDialog.setYesOnclickListener("Settings", new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // With FLAG_ACTIVITY_NO_HISTORY, the settings screen is not kept in the history
                // stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                LogUtils.d(TAG, "getPackageName(): " + activity.getPackageName());
                // A "package:" URI carrying this app's package name selects this app's own details
                // page.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        });
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
                // Reads and then writes the counter, starting from 0: the first cancel stores 1
                // and the next stores 2.
                int cancelCount = SharedPrefsStrListUtil.getIntValue(activity.getBaseContext(), "com.dalnero.cube.CAMERA_CANCEL_PERMISSION", 0);
                SharedPrefsStrListUtil.putIntValue(activity.getBaseContext(), "com.dalnero.cube.CAMERA_CANCEL_PERMISSION", ++cancelCount);
            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }

    /**
     * Opens this app's settings page at once, with no dialog and without the no-history flag used
     * by openSettingActivity.
     */
    public static void openSettingActivityAPI29(final Activity activity) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        LogUtils.d(TAG, "getPackageName(): " + activity.getPackageName());
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Works like openSettingActivity, except that the confirm button shows R.string.ok and the
     * intent carries no FLAG_ACTIVITY_NO_HISTORY. Cancel increments the same shared counter.
     */
    public static void openSettingActivityAPI29(final Activity activity, String message) {
        final SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(activity);
        selfNoTitleDoubleButtonDialog.setMessage(message);
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                LogUtils.d(TAG, "getPackageName(): " + activity.getPackageName());
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        });
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
                int cancelCount = SharedPrefsStrListUtil.getIntValue(activity.getBaseContext(), "com.dalnero.cube.CAMERA_CANCEL_PERMISSION", 0);
                SharedPrefsStrListUtil.putIntValue(activity.getBaseContext(), "com.dalnero.cube.CAMERA_CANCEL_PERMISSION", ++cancelCount);
            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }

    /**
     * Returns the ungranted permissions of the array, in array order, split by the rationale flag.
     * With isShouldRationalePermissions true it keeps only those the system wants explained; with
     * false it keeps only the rest. Granted permissions are in neither list. For example, with
     * {FINE, COARSE, BACKGROUND}, where FINE is granted, COARSE was denied once and BACKGROUND was
     * never asked, false gives [BACKGROUND] and true gives [COARSE].
     */
    public static ArrayList<String> getNoGrantedPermission(Activity activity, String[] requestPermissionsArray, boolean isShouldRationalePermissions) {
        ArrayList<String> permissions = new ArrayList<>();
        int checkSelfPermission;
        for (int i = 0; i < requestPermissionsArray.length; i++) {
            String permission = requestPermissionsArray[i];
            try {
                checkSelfPermission = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (RuntimeException e) {
                Toast.makeText(activity, "please open those permission", Toast.LENGTH_SHORT).show();
                LogUtils.e(TAG, "RuntimeException:" + e.getMessage());
                // If any check throws, a toast shows and null is returned, and any entries already
                // collected are dropped.
                return null;
            }

            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    LogUtils.d(TAG, "shouldShowRequestPermissionRationale if");
                    if (isShouldRationalePermissions) {
                        permissions.add(permission);
                    }
                } else {
                    if (!isShouldRationalePermissions) {
                        permissions.add(permission);
                    }
                    LogUtils.d(TAG, "shouldShowRequestPermissionRationale else");
                }
            }
        }
        return permissions;
    }

    /**
     * checkCallingOrSelfPermission also accepts a permission held by the calling process during a
     * binder call. Outside such a call, it reduces to the app's own grant.
     */
    public static boolean checkPermission(Context context, String perissionString) {
        int opPerm = context.checkCallingOrSelfPermission(perissionString);
        boolean allow = opPerm == PackageManager.PERMISSION_GRANTED;

        return allow;
    }

    /**
     * Returns true only if both foreground location permissions are granted. The loop keeps
     * checking after a denial, but once allow is false it cannot turn true again.
     */
    public static boolean checkOpenNBPermission(Context context) {
        boolean allow = true;
        for (int i = 0; i < openAppRequestPermissionsArray.length; i++) {
            int opPerm = context.checkCallingOrSelfPermission(openAppRequestPermissionsArray[i]);
            boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
            if (!allowPerm) {
                allow = false;
            }
        }

        return allow;
    }

    /**
     * Tests BLUETOOTH_SCAN alone. checkOpnOnlyBleScanPermission additionally requires
     * BLUETOOTH_CONNECT.
     */
    public static boolean checkOpenScanPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Returns true only if foreground and background location are all granted.
     */
    public static boolean checkOpenAppPermission(Context context) {
        boolean allow = true;
        for (int i = 0; i < openAppRequestPermissionsArrayAPI29.length; i++) {
            int opPerm = context.checkCallingOrSelfPermission(openAppRequestPermissionsArrayAPI29[i]);
            boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
            if (!allowPerm) {
                allow = false;
            }
        }

        return allow;
    }

    /**
     * Below API 33, requires storage read, storage write and audio. From API 33 on, requires media
     * images and audio.
     */
    public static boolean checkOpenReadWriteExternalPermission(Context context) {
        boolean allow = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (int i = 0; i < API28openReadWriteExternalPermissions.length; i++) {
                int opPerm = context.checkCallingOrSelfPermission(API28openReadWriteExternalPermissions[i]);
                boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
                if (!allowPerm) {
                    allow = false;
                }
            }
        } else {
            for (int i = 0; i < API33openReadWriteExternalPermissions.length; i++) {
                int opPerm = context.checkCallingOrSelfPermission(API33openReadWriteExternalPermissions[i]);
                boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
                if (!allowPerm) {
                    allow = false;
                }
            }
        }

        return allow;
    }

    /**
     * Below API 33, requires camera plus storage read and write. From API 33 on, requires camera,
     * media images and audio.
     */
    public static boolean checkOpenCameraPermission(Context context) {
        boolean allow = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (int i = 0; i < API28openCameraRequestPermissions.length; i++) {
                int opPerm = context.checkCallingOrSelfPermission(API28openCameraRequestPermissions[i]);
                boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
                if (!allowPerm) {
                    allow = false;
                }
            }
        } else {
            for (int i = 0; i < API33openCameraRequestPermissions.length; i++) {
                int opPerm = context.checkCallingOrSelfPermission(API33openCameraRequestPermissions[i]);
                boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
                if (!allowPerm) {
                    allow = false;
                }
            }
        }

        return allow;
    }

    /**
     * Both branches check CAMERA and RECORD_AUDIO, so the SDK test has no effect on the outcome.
     */
    public static boolean checkOpenOnlyCameraPermission(Context context) {
        boolean allow = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (int i = 0; i < API28openOnlyCameraRequestPermissions.length; i++) {
                int opPerm = context.checkCallingOrSelfPermission(API28openOnlyCameraRequestPermissions[i]);
                boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
                if (!allowPerm) {
                    allow = false;
                }
            }
        } else {
            for (int i = 0; i < API33openOnlyCameraRequestPermissions.length; i++) {
                int opPerm = context.checkCallingOrSelfPermission(API33openOnlyCameraRequestPermissions[i]);
                boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
                if (!allowPerm) {
                    allow = false;
                }
            }
        }

        return allow;
    }

    /**
     * Below API 33, requires storage read and write. From API 33 on, requires media images and
     * audio.
     */
    public static boolean checkOpenOnlyMediaPermission(Context context) {
        boolean allow = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (int i = 0; i < API28openOnlyMediaRequestPermissions.length; i++) {
                int opPerm = context.checkCallingOrSelfPermission(API28openOnlyMediaRequestPermissions[i]);
                boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
                if (!allowPerm) {
                    allow = false;
                }
            }
        } else {
            for (int i = 0; i < API33openOnlyMediaRequestPermissions.length; i++) {
                int opPerm = context.checkCallingOrSelfPermission(API33openOnlyMediaRequestPermissions[i]);
                boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
                if (!allowPerm) {
                    allow = false;
                }
            }
        }

        return allow;
    }

    /**
     * Returns true only if both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are granted to this app.
     */
    public static boolean checkOpnOnlyBleScanPermission(Context context) {
        boolean allow = true;
        for (int i = 0; i < openAppBleScanPermissionsArragAPI31.length; i++) {
            int opPerm = context.checkSelfPermission(openAppBleScanPermissionsArragAPI31[i]);
            boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
            if (!allowPerm) {
                allow = false;
            }
        }

        return allow;
    }
    /**
     * Tests BLUETOOTH_CONNECT alone.
     */
    public static boolean isBleConnPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks the same two foreground location permissions as checkOpenNBPermission, read from the
     * private array.
     */
    public static boolean checkMultiPermission(Context context) {
        boolean allow = true;
        for (int i = 0; i < openMultiRequestPermissionsArray.length; i++) {
            String permission = openMultiRequestPermissionsArray[i];
            int opPerm = context.checkCallingOrSelfPermission(permission);
            boolean allowPerm = opPerm == PackageManager.PERMISSION_GRANTED;
            if (!allowPerm) {
                allow = false;
            }
        }

        return allow;
    }

    /**
     * Called only on success. The request code tells the flows apart: a single index from
     * requestPermission, or 98, 99 or 100 from the group flows. A denial never reaches it.
     */
    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

}
