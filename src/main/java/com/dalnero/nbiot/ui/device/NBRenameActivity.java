/*
 * Lets the user rename an NB device, open the working-mode screen and pick a device photo that is
 * then uploaded. Each onResume binds to BleProfileService and reloads the DeviceModel for the
 * "imei" extra; onPause unbinds. doClick reads that model, so it depends on a resume having run
 * first. The Done button writes the trimmed name into the model, forwards it to the service when
 * bound, and hands the model to DeviceModelDao. A picked photo is previewed with Glide, and its
 * path is kept under mac + "ImagePath" in SharedPreferencesHelper; a successful upload replaces it
 * with the server URL.
 */
package com.dalnero.nbiot.ui.device;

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
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.ActionSheetDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.PermissionsManager;
import com.dalnero.cube.utility.bean.UploadFile;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class NBRenameActivity extends BaseActivity {
    private static final String TAG = "NBRenameActivity";
    /**
     * Checked in onActivityResult together with RESULT_OK before the "AlexaCategory" extra is
     * read.
     */
    private static final int REQUEST_CATEGORY_ACTIVITY_CODE = 101;
    private TextView mCategoryText;
    private ImageView ivClear;
    private EditText editText;
    /**
     * Non-null only between onServiceConnected and the next unbind or disconnect, so every use is
     * guarded by a null check.
     */
    private BleProfileService mService;
    /**
     * Holds the return value of bindService, so cancelService only unbinds when a binding was
     * actually made.
     */
    private boolean mBound;
    private String mac;

    private DeviceModelDao deviceModelDao;
    private String imei;
    /**
     * Replaced on every onResume; doClick and the upload path read its name, mac, _id and
     * workingMode.
     */
    private DeviceModel mainDevice;
    private Context mContext;
    private String categoryType;

    /**
     * Request code for ImageGridActivity; onActivityResult accepts its result only when the result
     * code is 1004.
     */
    private final static int REQUEST_CODE_PHOTO = 10089;
    private CircleImageView ivDevImage;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
     */
    public static NBRenameActivity _instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_renameble_new);
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        mContext = this;
        applyInsets(findViewById(R.id.root));
        _instance = this;

        editText = findViewById(R.id.edit_rename);
        mCategoryText = findViewById(R.id.gs_category_txt);
        ivClear = findViewById(R.id.iv_clear);
        ivDevImage = findViewById(R.id.iv_dev_image);

        // The field always starts with this fixed text, not with the device's stored name.
        editText.setText("Cube GPS");

        deviceModelDao = new DeviceModelDao(this);


        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            //editText响应变化

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            //editText完成变化

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE, so the layout keeps the button's space when the
                // field is empty.
                if (TextUtils.isEmpty(s.toString())) {
                    //EditText为空
                    ivClear.setVisibility(View.INVISIBLE);
                } else {
                    //EditText不为空则显示按钮
                    ivClear.setVisibility(View.VISIBLE);
                }
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text triggers afterTextChanged, which then hides this clear
                // button.
                editText.setText("");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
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
        cancelService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setupService calls cancelService first, so repeated resumes never stack more than one
        // binding.
        setupService();
        // Reloading here means a mode chosen in DeviceWorkingModeActivity shows up when the user
        // comes back.
        mainDevice = deviceModelDao.queryByImei(imei);
        //初始化设置workmode
        if (mainDevice.workingMode != null) {
            // "Pets" and "Pet" match case-sensitively, while "Car" and "Personal belongings"
            // ignore case; any other value leaves the label as it was.
            if ("Pets".equals(mainDevice.workingMode) || "Pet".equals(mainDevice.workingMode)) {
                mCategoryText.setText(R.string.device_27);
            } else if ("Car".equalsIgnoreCase(mainDevice.workingMode)) {
                mCategoryText.setText(R.string.device_28);
            } else if ("Personal belongings".equalsIgnoreCase(mainDevice.workingMode)) {
                mCategoryText.setText(R.string.device_26);
            }
        }
    }

    public void doClick(View view) {
        switch (view.getId()) {

            case R.id.connectBLE_cancel_bg:
            case R.id.connectBLE_cancel:
                finish();
                break;
            case R.id.ble_rename_done:
                // Trimmed first, so " Dog " is saved as "Dog". Input of only spaces becomes "",
                // and then nothing is saved, although the screen still closes.
                String devicename_update = editText.getText().toString().trim();
                if (!devicename_update.equals("")) {
                    mainDevice.name = devicename_update;
                    LogUtils.i(TAG, "updatename=" + devicename_update);
                    //修改设备名字后，要对设备进行数据库缓存
                    if (mService != null) mService.setNBDeviceNewName(mainDevice.mac, devicename_update, mainDevice._id);
                    // The model is handed to the DAO even when the service is not bound, so the
                    // local record still gets the new name.
                    deviceModelDao.add(mainDevice);
                }

                finish();
                break;
            case R.id.gs_category_txt:
            case R.id.devicecategory_select:
            case R.id.gs_category_descript:
            case R.id.gs_category_button: {
                // The mac goes under two keys. The screen is started with startActivity, so no
                // result comes back here, and the new mode is picked up by the DAO reload in
                // onResume.
                Intent choiceCategoryIntent = new Intent();
                choiceCategoryIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS", mac);
                choiceCategoryIntent.putExtra("workingMode", mainDevice.workingMode);
                choiceCategoryIntent.putExtra("mac", mac);
                choiceCategoryIntent.putExtra("imei", imei);
                choiceCategoryIntent.putExtra("action", 0);
                choiceCategoryIntent.putExtra("deviceBind", true);
                choiceCategoryIntent.setClass(mContext, DeviceWorkingModeActivity.class);
                startActivity(choiceCategoryIntent);
            }
            break;
            case R.id.iv_dev_image:
                showImagePicker();
                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first selected item is used.
        if (requestCode == REQUEST_CODE_PHOTO && resultCode == 1004) {
            if (data != null) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                // The preview is shown before the upload; the upload runs only for a non-empty
                // path.
                updateImage(images.get(0).path);
                if (!"".equals(images.get(0).path)) {
                    String formateImagePath = images.get(0).path;
                    Command_UploadNBImage(formateImagePath);
                }
            }
        }
        // confirm the selected category
        if (REQUEST_CATEGORY_ACTIVITY_CODE == requestCode && RESULT_OK == resultCode) {
            mCategoryText.setText(data.getStringExtra("AlexaCategory"));
            categoryType = data.getStringExtra("AlexaCategory");
        }

    }


    private void showImagePicker() {
        // Below Android 13 (TIRAMISU) the camera and storage permissions are checked; from 13 on,
        // camera plus READ_MEDIA_IMAGES are checked instead.
        final String[] SOS_PERMISSIONS = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        String[] actionSheets = new String[]{
                getString(R.string.action_sheet_2),
                getString(R.string.action_sheet_3)};
        //安卓13 媒体文件访问权限分开读取
        final String[] UI_IMAGE_PERMISSIONS = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES
        };

        LogUtils.i("hasSelfPermissions", "hasSelfPermissions showImagePicker");
        ActionSheetDialog.OnSheetItemClickListener uiImageListener = new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                // which 1 opens the picker with "TAKE" set; which 2 opens the plain image grid.
                // Both return through REQUEST_CODE_PHOTO.
                if (which == 1) {
                    Intent intent = new Intent(activity, ImageGridActivity.class);
                    intent.putExtra("TAKE", true); // set whether is taken directly, if not, display the image list
                    startActivityForResult(intent, REQUEST_CODE_PHOTO);
                }
                if (which == 2) {
                    Intent intent = new Intent(activity, ImageGridActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PHOTO);
                }
            }
        };

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // If a permission is missing, the permission screen opens instead of the sheet, and
            // the user has to tap the image again afterwards.
            if (!PermissionsManager.hasSelfPermissions(activity, SOS_PERMISSIONS)) {
                Intent intent = new Intent(mContext, NBCameraPermissionActivity.class);
                startActivity(intent);
            } else
                new ActionSheetDialog(activity).builder()
                        .setCancelable(true)
                        .setTitle(getString(R.string.action_sheet_1))
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem(actionSheets[0], ActionSheetDialog.SheetItemColor.Red, uiImageListener)
                        .addSheetItem(actionSheets[1], ActionSheetDialog.SheetItemColor.Blue, uiImageListener)
                        .show();
        } else {
            if (!PermissionsManager.hasSelfPermissions(activity, UI_IMAGE_PERMISSIONS)) {
                Intent intent = new Intent(mContext, NBCameraPermissionActivity.class);
                startActivity(intent);
            } else
                new ActionSheetDialog(activity).builder()
                        .setCancelable(true)
                        .setTitle(getString(R.string.action_sheet_1))
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem(actionSheets[0], ActionSheetDialog.SheetItemColor.Red, uiImageListener)
                        .addSheetItem(actionSheets[1], ActionSheetDialog.SheetItemColor.Blue, uiImageListener)
                        .show();
        }
    }

    private void Command_UploadNBImage(String imagePath) {
        // The local path is stored before the upload, so the cached image path is set even if the
        // request fails.
        SharedPreferencesHelper.getInstance().put(mac + "ImagePath", imagePath);
        // For example, _id 42 gives "api/devices/42/picture".
        String nbReportURL = "api/devices/" + mainDevice._id + "/picture";
        Api.uploadFile(mContext, nbReportURL, imagePath, reportImageCallback);
    }

    /**
     * 上传图片的回调
     */
    private StringCallback reportImageCallback = new StringCallback() {
        @Override
        public void onSuccess(Response<String> response) {
            if (response.isSuccessful()) {
                try {
                    Gson gs = new Gson();
                    UploadFile uploadFile = gs.fromJson(response.body(), UploadFile.class);
                    Log.i(TAG, "reportImageCallback: " + response.toString() + " " + uploadFile.getDeviceImageURL());
                    if ("ok".equals(uploadFile.getMessage())) {
                        SharedPreferencesHelper.getInstance().put(mac + "ImagePath", uploadFile.getDeviceImageURL());
                    }
                } catch (JsonSyntaxException e) {

                }
            }
        }

        @Override
        public void onError(Response<String> response) {
            super.onError(response);
            Log.i("reportImageCallback", "reportImageCallback FAILE ");
        }
    };

    private void updateImage(String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            String avatarURL = imagePath;
            // Server-relative upload paths get the image host prefixed; local file paths from the
            // picker are loaded unchanged.
            if (avatarURL.contains("modules/devices/img/uploads/")) {
                imagePath = "https://images.example/" + avatarURL;
            }
            Glide.with(activity)
                    .load(imagePath)
                    .dontAnimate()
                    .error(R.drawable.addphoto)//支持传入drawable
                    .placeholder(R.drawable.addphoto)
                    .into(ivDevImage);
        } else {
            // An empty or null path shows the addphoto drawable.
            Glide.with(activity)
                    .load(R.drawable.addphoto)
                    .dontAnimate()
                    .error(R.drawable.addphoto)
                    .placeholder(R.drawable.addphoto)
                    .into(ivDevImage);
        }
    }


    private void cancelService() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;

    }

    private void setupService() {
        cancelService();
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, service);
        // BIND_AUTO_CREATE creates the service if needed, and the binding must be released by
        // cancelService in onPause.
        mBound = bindService(service, mServiceConnection, BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast to LocalBinder assumes the service runs in the same process.
            BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
            mService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            mService = null;

        }
    };
}
