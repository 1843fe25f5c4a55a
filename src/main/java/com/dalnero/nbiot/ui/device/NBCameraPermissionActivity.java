/*
 * Shows two toggles that reflect whether camera and media permissions are held, and asks for the
 * matching permissions when the user switches a toggle on. The camera toggle goes through
 * PermissionUtils with a permission list chosen by SDK level. The media toggle calls
 * requestMediaPermissions directly with request code 888. When that result arrives, the toggle is
 * set again from the real permission state, so a denial turns it back off. Switching a toggle off
 * requests nothing, and the done button just closes the screen.
 */
package com.dalnero.nbiot.ui.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.utility.PermissionsManager;

public class NBCameraPermissionActivity extends BaseActivity {
    private static final int REQUEST_ENABLE_BT = 1202;
    private static final int REQUEST_ENABLE_DISTURB = 1203;

    private Context mContext;
    private TextView txtContinue;
    private ToggleButton tbCamera,tbMedia;

    /**
     * READ_MEDIA_IMAGES exists only from API 33, which is why the array below is used only on
     * those versions.
     */
    public final static String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    public final static String PERMISSION_READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";
    /**
     * Both permissions are asked for in a single system request on API 33 and later.
     */
    public static final String[] API33openOnlyMediaRequestPermissions = {
            PERMISSION_READ_MEDIA_IMAGES,PERMISSION_RECORD_AUDIO
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_camera_permission);
        mContext = this;
        applyInsets(findViewById(R.id.root));

        initView();
        initData();
    }



    private void initData() {
    }

    private void initView() {
        tbCamera = findViewById(R.id.tb_camera);
        tbMedia = findViewById(R.id.tb_media);
        txtContinue = findViewById(R.id.permission_done);
        // The toggles take their state before initListener attaches the listeners, so this
        // setChecked starts no request.
        tbCamera.setChecked(PermissionUtils.checkOpenOnlyCameraPermission(mContext));
        tbMedia.setChecked(PermissionsManager.hasMediaPermissions(mContext));


        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        txtContinue.setTextColor(getResources().getColor(R.color.prox_white));
        txtContinue.setBackgroundResource(R.drawable.find_button_shape_blue);
    }

    private void initListener(){
        tbCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Only the switch to on asks for anything; turning the toggle off leaves the
                // permission as it was.
                if(checked)
                    openCameraRequestPermissions();
            }
        });

        tbMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // 888 matches the branch in onRequestPermissionsResult that re-reads the media
                // permission state.
                if(checked)
                    requestMediaPermissions(NBCameraPermissionActivity.this, 888);
            }
        });
    }

    public void doClick(View view) {
        if (view.getId() == R.id.permission_done) {
                finish();
        }
    }




    /**
     * Passed to PermissionUtils for each camera request; its grant handler is empty, so a grant
     * updates nothing on screen.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
        }
    };

    private void openCameraRequestPermissions() {
        // Returns early when the permission is already held, so no system dialog appears for it.
        if (PermissionUtils.checkOpenOnlyCameraPermission(mContext))
            return;
        // Below API 33 the API28 list is used, otherwise the API33 list; both lists live in
        // PermissionUtils.
        if (Build.VERSION.SDK_INT < 33)
            PermissionUtils.OpenCameraRequestPermissions(NBCameraPermissionActivity.this,PermissionUtils.API28openOnlyCameraRequestPermissions,mPermissionGrant);
        else
            PermissionUtils.OpenCameraRequestPermissions(NBCameraPermissionActivity.this,PermissionUtils.API33openOnlyCameraRequestPermissions,mPermissionGrant);
    }

    private void openMediaRequestPermissions() {
        // Follows the camera path, with the media permission lists in place of the camera ones.
        if (PermissionUtils.checkOpenOnlyMediaPermission(mContext))
            return;
        if (Build.VERSION.SDK_INT < 33)
            PermissionUtils.OpenCameraRequestPermissions(NBCameraPermissionActivity.this,PermissionUtils.API28openOnlyMediaRequestPermissions,mPermissionGrant);
        else
            PermissionUtils.OpenCameraRequestPermissions(NBCameraPermissionActivity.this,PermissionUtils.API33openOnlyMediaRequestPermissions,mPermissionGrant);
    }

    /**
     * Static, so any activity can call it; the result goes to that activity's
     * onRequestPermissionsResult with the given requestCode. Below API 33 READ_EXTERNAL_STORAGE is
     * asked for instead of READ_MEDIA_IMAGES; RECORD_AUDIO is asked for either way.
     */
    public static void requestMediaPermissions(final Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(activity, API33openOnlyMediaRequestPermissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE", PERMISSION_RECORD_AUDIO}, requestCode);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request codes 100, 98 and 99 are forwarded to PermissionUtils; 888 refreshes the
        // media toggle and any other code is dropped.
        if (requestCode == 100) {
            PermissionUtils.requestPermissionsResult(this,requestCode, permissions, grantResults,mPermissionGrant);
        } else if (requestCode == 98) {
            PermissionUtils.requestPermissionsResult(this,requestCode, permissions, grantResults,mPermissionGrant);
        } else if (requestCode == 99) {
            PermissionUtils.requestPermissionsResult(this,requestCode, permissions, grantResults,mPermissionGrant);
        } else if (requestCode == 888) {
            // Set from hasMediaPermissions rather than grantResults, so after the dialog the
            // toggle shows what that check reports; a denial unchecks it.
            tbMedia.setChecked(PermissionsManager.hasMediaPermissions(mContext));
        }
    }


}
