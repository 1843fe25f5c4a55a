/*
 * Lets the user rename a connected BLE device, choose its category and attach a picture, then
 * continue to TutorialActivity. onCreate reads the device record, category and product type from
 * the launching intent and binds BleProfileService; mService is filled asynchronously by
 * mServiceConnection and cleared on disconnect and in onDestroy. doClick routes taps, and its
 * cancel and done actions do nothing until the service is bound. A picture travels from
 * showImagePicker through the picker's result in onActivityResult to updateImage for display and
 * Command_UploadImage for storage. The category screen's result replaces both the shown text and
 * categoryType.
 */
package com.dalnero.cube.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.ActionSheetDialog;
import com.dalnero.cube.utility.PermissionsManager;
import com.dalnero.cube.utility.bean.DeviceInfoBean;
import com.dalnero.cube.utility.bean.UploadFile;
import com.dalnero.nbiot.ui.device.NBCameraPermissionActivity;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RenameActivity extends BaseActivity {

    private static final String TAG = "RenameActivity";
    /**
     * Device record passed in as "devAddress"; its name fills the edit box and its image path is
     * changed and written to the database after a picture is chosen.
     */
    private BleConnStateData deviceAddr;
    private BleProfileService mService;
    /**
     * Holds the return value of bindService, so cancelService unbinds only when the bind request
     * was accepted.
     */
    private boolean mBound;
    private Context mContext;
    private String mPTtype;
    private TextView mCategoryText;
    private EditText editText;
    private ImageView ivClear;
    private CircleImageView ivDevImage;
    private static final int REQUEST_CODE_PHOTO = 10089;
    private static final int REQUEST_CATEGORY_ACTIVITY_CODE = 0x0065; //101
    private LinearLayout llAlexa;
    /**
     * Category passed in by the launcher; null or empty hides the category row, and a result from
     * the category screen replaces it.
     */
    private String categoryType;
    /**
     * Service-side index of this device, looked up when the service connects and later used by the
     * upload callback.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renameble_new);
        editText = findViewById(R.id.edit_rename);
        applyInsets(findViewById(R.id.root));
        Intent intent1 = getIntent();
        deviceAddr = intent1.getParcelableExtra("devAddress");
        // The name is set before the watcher below is attached, so this text does not change the
        // clear icon; its starting visibility comes from the layout.
        editText.setText(deviceAddr.getName());
        mCategoryText = findViewById(R.id.gs_category_txt);
        categoryType = intent1.getStringExtra("category");
        ivClear = findViewById(R.id.iv_clear);
        llAlexa = findViewById(R.id.ll_alexa);
        TextView mCategoryDescript = findViewById(R.id.gs_category_descript);
        mCategoryDescript.setText(R.string.category_select_descript);

        mContext = this;
        mPTtype = intent1.getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");
        ivDevImage = findViewById(R.id.iv_dev_image);

        // INVISIBLE rather than GONE keeps the row's space in the layout while hiding it.
        if (categoryType == null || "".equals(categoryType)) {
            View layoutContainer = findViewById(R.id.devicecategory_select);
            layoutContainer.setVisibility(View.INVISIBLE);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String txt = s.toString();
                // Hides the clear icon whenever the box becomes empty, including after the icon
                // itself clears it.
                if (TextUtils.isEmpty(txt)) {
                    ivClear.setVisibility(View.INVISIBLE);
                } else {
                    ivClear.setVisibility(View.VISIBLE);
                }
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        mCategoryText.setText(categoryType);

        // Binding is started last, after every view the connection callback may rely on has been
        // looked up.
        setupService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding and drops the service reference so no later call reaches a stale
        // service.
        cancelService();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void doClick(View v) {
        // One intent is built for every branch; cancel and done launch it as is, and the category
        // branch reuses it with extra fields added.
        Intent intent = new Intent();
        intent.setClass(mContext, TutorialActivity.class);
        intent.putExtra("devAddress", deviceAddr);
        intent.putExtra("szeureka_blefirst_start", true);
        intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", mPTtype);
        switch (v.getId()) {
            case R.id.connectBLE_cancel_bg:
            case R.id.connectBLE_cancel: {
                // While the service is not yet connected the tap is ignored and the screen stays
                // open.
                if (mService != null) {
                    startActivity(intent);
                    finish();
                }
                break;
            }
            case R.id.gs_category_txt:
            case R.id.gs_category_descript:
            case R.id.devicecategory_select:
            case R.id.gs_category_button: {
                // the category screen also receives the extras already put on the tutorial intent
                Intent selectIntent = intent;
                selectIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS", deviceAddr.getAddress());
                selectIntent.putExtra("AlexaCategory", categoryType);
                selectIntent.setClass(mContext, CubeAlexaCateoryActivity.class);
                startActivityForResult(selectIntent, REQUEST_CATEGORY_ACTIVITY_CODE);
                break;
            }
            case R.id.bleconnect_done:
                if (mService != null) {
                    // A blank or whitespace-only name keeps the old name; otherwise the untrimmed
                    // text is sent, so "  Desk " keeps its spaces.
                    if (!editText.getText().toString().trim().equals("")) {
                        mService.setDeviceNewName(deviceAddr, editText.getText().toString());
                    }
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.iv_dev_image:
                // 添加图片拍照上传
                showImagePicker();
                break;
            default:
                break;
        }
    }

    /**
     * This unbinds whenever the bind call succeeded, even if no connection has arrived yet or the
     * service has already disconnected.
     */
    private void cancelService() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        // Cleared even when nothing was bound, so later null checks on mService stop any further
        // service calls.
        mService = null;

    }

    private void setupService() {
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        // The service is started first and then bound; BIND_AUTO_CREATE also creates it if it is
        // not yet running.
        startLocalService(mContext, service);
        mBound = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is cast to the service's LocalBinder, which works only because the
            // service runs in this process.
            mService = ((BleProfileService.LocalBinder) service).getService();
            mService.setSelectIndex(-2);
            // Cached here because the upload callback runs later and needs the index without
            // another lookup.
            index = mService.getBleDeviceIndex(deviceAddr.getAddress());
        }

        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker reports success with result code 1004, not RESULT_OK, so only that code is
        // handled for photos.
        if (requestCode == REQUEST_CODE_PHOTO && resultCode == 1004) {
            if (data != null) {
                //添加图片展示 ...
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                // The first selected image is shown at once, before any upload; an empty path
                // makes updateImage show the placeholder.
                updateImage(images.get(0).path);
                // An empty path is shown but never stored or uploaded.
                if (!("".equals(images.get(0).path))) {
                    Command_UploadImage(deviceAddr.getAddress(), images.get(0).path);
                }
            }
        }

        if (REQUEST_CATEGORY_ACTIVITY_CODE == requestCode && RESULT_OK == resultCode) {
            // The category screen returns its choice under the same "AlexaCategory" key it was
            // given.
            mCategoryText.setText(data.getStringExtra("AlexaCategory"));
            categoryType = data.getStringExtra("AlexaCategory");
        }
    }

    private void showImagePicker() {
        // The pre-T branch checks CAMERA plus READ_EXTERNAL_STORAGE and later versions check CAMERA
        // plus READ_MEDIA_IMAGES; both show the same dialog. If either permission is
        // missing, the permission screen opens instead of the picker.
        String[] perms = Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
        // The first action-sheet string is used as the dialog title.
        String canel = getString(R.string.action_sheet_1);
        String takephoto = getString(R.string.action_sheet_2);
        String photoalbum = getString(R.string.action_sheet_3);

        // 定义点击事件
        ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                // which 1 opens the picker with "TAKE" set and which 2 opens it plainly; both
                // return through REQUEST_CODE_PHOTO, and any other value does nothing.
                if (which == 1) {
                    Intent intent = new Intent(activity, ImageGridActivity.class);
                    intent.putExtra("TAKE", true);
                    startActivityForResult(intent, REQUEST_CODE_PHOTO);
                }
                if (which == 2) {
                    Intent intent = new Intent(activity, ImageGridActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PHOTO);
                }
            }
        };

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (!PermissionsManager.hasSelfPermissions(activity, perms)) {
                startActivity(new Intent(mContext, NBCameraPermissionActivity.class));
            } else {
                // 展示自定义标注对话框
                new ActionSheetDialog(activity)
                        .builder()
                        .setCancelable(true)
                        .setTitle(canel)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem(takephoto, ActionSheetDialog.SheetItemColor.Red, listener)
                        .addSheetItem(photoalbum, ActionSheetDialog.SheetItemColor.Blue, listener).show();
            }
        } else {
            if (!PermissionsManager.hasSelfPermissions(activity, perms)) {
                startActivity(new Intent(mContext, NBCameraPermissionActivity.class));
            } else {
                // 展示自定义标注对话框
                new ActionSheetDialog(activity)
                        .builder()
                        .setCancelable(true)
                        .setTitle(canel)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem(takephoto, ActionSheetDialog.SheetItemColor.Red, listener)
                        .addSheetItem(photoalbum, ActionSheetDialog.SheetItemColor.Blue, listener).show();
            }
        }
    }

    /**
     * Without a bound service the picture is neither stored nor uploaded. If the service has no
     * cloud record for the address, the local file path is saved to the database; otherwise the
     * file is uploaded and the URL the server returns is saved instead.
     */
    private void Command_UploadImage(String addr, String imagePath) {
        if (mService == null) {
            return;
        }
        DeviceInfoBean deviceInfoBean2 = mService.getDeviceBeanInfo(addr);
        if (deviceInfoBean2 == null) {
            deviceAddr.setImagePath(imagePath);
            // Each database write is wrapped in its own open, update and close sequence on the
            // shared manager.
            BleConnectedRecordDBManager.getInstance().openDatabase();
            BleConnectedRecordDBManager.getInstance().updateDevImagePath(deviceAddr);
            BleConnectedRecordDBManager.getInstance().closeDatabase();
        } else {

            // The upload path is built from the cloud record's id, for example
            // "api/devices/42/picture" when the id is 42.
            String url = "api/devices/" + deviceInfoBean2.get_id() + "/picture";
            Api.uploadFile(mContext, url, imagePath, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.isSuccessful()) {
                        try {
                            // A body that is not valid JSON throws JsonSyntaxException, which is
                            // caught below, so neither the service nor the database is updated.
                            UploadFile uploadFile = new Gson().fromJson(response.body(), UploadFile.class);
                            Log.i(TAG, "reportImageCallback: " + response.body() + " " + uploadFile.getDeviceImageURL());
                            if (mService != null) {
                                mService.setNewImagePath(index, deviceAddr);
                            }
                            deviceAddr.setImagePath(uploadFile.getDeviceImageURL());
                            BleConnectedRecordDBManager.getInstance().openDatabase();
                            BleConnectedRecordDBManager.getInstance().updateDevImagePath(deviceAddr);
                            BleConnectedRecordDBManager.getInstance().closeDatabase();
                        } catch (JsonSyntaxException exception) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads a picture into the round device image, using the add-photo drawable as placeholder and
     * on load error.
     */
    private void updateImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Server-relative upload paths get the fixed host prepended so Glide can fetch them;
            // local file paths and full URLs are loaded unchanged.
            if (url.contains("modules/devices/img/uploads/")) {
                url = "https://net.devicecloud.example/" + url;
            }
            Glide.with(activity)
                    .load(url)
                    .dontAnimate()
                    .error(R.drawable.addphoto)
                    .placeholder(R.drawable.addphoto)
                    .into(ivDevImage);
        } else {
            // An empty or null url shows the add-photo drawable directly.
            Glide.with(activity)
                    .load(R.drawable.addphoto)
                    .dontAnimate()
                    .error(R.drawable.addphoto)
                    .placeholder(R.drawable.addphoto)
                    .into(ivDevImage);
        }
    }

}
