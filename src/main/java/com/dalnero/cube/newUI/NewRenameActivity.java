/*
 * Lets the user rename a Bluetooth device, choose its category and set its picture. onCreate reads
 * the device record and category from the intent, fills the name field, then starts and binds
 * BleProfileService. The connection stores the service and the device's index in it, and the done
 * and cancel buttons do nothing until that has happened. The category screen and the image picker
 * report back through onActivityResult. A picked image is shown with Glide and is either written
 * to the local record database or uploaded first, with the returned URL stored; the service is
 * unbound in onDestroy.
 */
package com.dalnero.cube.newUI;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.CubeAlexaCateoryActivity;
import com.dalnero.cube.activity.TutorialActivity;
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

@SuppressLint("DefaultLocale")
public class NewRenameActivity extends BaseActivity {
	private static final String TAG = "RenameActivity";
	private EditText editText;

	private BleProfileService mService;
	/**
	 * True only when bindService reported success; cancelService unbinds only in that case, so
	 * unbinding never targets a connection that was not made.
	 */
	private boolean mBound;
	private BleConnStateData deviceAddr;
	/**
	 * Position of this device in the service, looked up by address on connect; the upload callback
	 * passes it to the service with the new image path.
	 */
	private int index;
	private Context mContext;
	/**
	 * Product type from the launching intent; it is forwarded unchanged to TutorialActivity.
	 */
	private String mPTtype;

	private static final int REQUEST_CATEGORY_ACTIVITY_CODE = 101;

	private TextView mCategoryText;
	/**
	 * Category shown in the label and sent to the category screen; a null or empty value at launch
	 * hides the category row.
	 */
	private String categoryType;

	private ImageView ivClear;
	private LinearLayout llAlexa;

	private static final int REQUEST_CODE_PHOTO = 10089;

	private CircleImageView ivDevImage;

	/**
	 * Connection to the BleProfileService.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// Delivered on the main thread some time after bindService; until then mService stays
			// null.
			mService = ((BleProfileService.LocalBinder) service).getService();
			mService.setSelectIndex(-2);
			// deviceAddr is already set here because setupService is the last step of onCreate.
			index = mService.getBleDeviceIndex(deviceAddr.getAddress());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mService = null;
		}
	};

	@SuppressLint({ "InflateParams", "UseValueOf" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_renameble_new_2);

		editText = findViewById(R.id.edit_rename);
		applyInsets(findViewById(R.id.root));
		// The intent must carry a "devAddress" parcel, because the following lines use it without
		// a check.
		deviceAddr = getIntent().getParcelableExtra("devAddress");

		editText.setText(deviceAddr.getName());
		mCategoryText = findViewById(R.id.gs_category_txt);
		categoryType = getIntent().getStringExtra("category");

		ivClear = findViewById(R.id.iv_clear);
		llAlexa = findViewById(R.id.ll_alexa);
		TextView description = findViewById(R.id.gs_category_descript);
		description.setText(R.string.category_select_descript);

		mContext = this;

		mPTtype = getIntent().getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");

		ivDevImage = findViewById(R.id.iv_dev_image);
		// INVISIBLE rather than GONE, so the hidden category row still takes up its space in the
		// layout.
		if (categoryType == null || "".equals(categoryType)) {
			((RelativeLayout) findViewById(R.id.devicecategory_select)).setVisibility(View.INVISIBLE);
		}

		// The listener is added after the initial setText, so the clear icon's state at start
		// comes from the layout, not from this check.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {


			}

			@Override
			public void afterTextChanged(Editable s) {


				if (TextUtils.isEmpty(s.toString())) {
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
		// Binding happens last so every field the connection callback reads is already filled.
		setupService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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

	/**
	 * Every branch starts from the same TutorialActivity intent with the device, the first-start
	 * flag and the product type; the category branch adds the MAC address and current category and
	 * retargets it to the category screen.
	 */
	public void doClick(View v) {
		Intent intent = new Intent();
		intent.setClass(mContext, TutorialActivity.class);
		intent.putExtra("devAddress", deviceAddr);
		intent.putExtra("szeureka_blefirst_start", true);
		intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", mPTtype);
		switch (v.getId()) {
		case R.id.connectBLE_cancel:
		case R.id.connectBLE_cancel_bg:
			if (mService != null) {
				startActivity(intent);
				finish();
			}
			break;
		case R.id.bleconnect_done:
			if (mService != null) {
				// A blank or whitespace-only name is not saved, but a non-blank one is saved
				// untrimmed; for example, " Cube " keeps its spaces.
				if (!editText.getText().toString().trim().equals("")) {
					mService.setDeviceNewName(deviceAddr, editText.getText().toString());
				}

				startActivity(intent);
				finish();
			}
			break;

		case R.id.gs_category_txt:
		case R.id.gs_category_descript:
		case R.id.gs_category_button:
		case R.id.devicecategory_select:
			intent.putExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS", deviceAddr.getAddress());
			intent.putExtra("AlexaCategory", categoryType);
			intent.setClass(mContext, CubeAlexaCateoryActivity.class);

			// The answer is applied in onActivityResult, and only when the result is RESULT_OK.
			startActivityForResult(intent, REQUEST_CATEGORY_ACTIVITY_CODE);

			break;
		case R.id.iv_dev_image:
			showImagePicker();
			break;
		}
	}

	/**
	 * clean up the mService
	 */
	private void cancelService() {
		if (mBound) {
			// The service is unbound whenever the bind call succeeded, even if no connection
			// arrived or it already dropped.
			unbindService(mServiceConnection);
			mBound = false;
		}
		mService = null;
	}

	private void setupService() {
		/*
		 * Starts the service if it is not running yet and binds to it.
		 */
		final Intent service = new Intent();
		// The service intent carries buttonType -1 for both the start and the bind.
		service.putExtra("buttonType", -1);
		service.setClass(mContext, BleProfileService.class);
		NewRenameActivity.this.startLocalService(mContext, service);
		mBound = bindService(service, mServiceConnection, BIND_AUTO_CREATE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Photo results count only with result code 1004 and non-null data, and only the first
		// returned item is used.
		if (requestCode == REQUEST_CODE_PHOTO && resultCode == 1004) {
			if (data != null) {
				ArrayList<ImageItem> images = (ArrayList<ImageItem>) data
						.getSerializableExtra("extra_result_items");
				updateImage(images.get(0).path);
				// An empty path still resets the picture through updateImage, but nothing is
				// stored or uploaded.
				if(!"".equals(images.get(0).path)){
					//上传图片
					Command_UploadImage(deviceAddr.getAddress(), images.get(0).path);
				}
			}
		}else if (REQUEST_CATEGORY_ACTIVITY_CODE == requestCode && RESULT_OK == resultCode) {
			// Both the label and the field take the returned category, so the next launch of the
			// category screen receives the new value.
			mCategoryText.setText(data.getStringExtra("AlexaCategory"));
			categoryType = data.getStringExtra("AlexaCategory");
		}
	}

	private void showImagePicker() {
		// Below API 33 the camera and both storage permissions are needed; from 33 on, camera and
		// READ_MEDIA_IMAGES are needed instead.
		String[] permission_storage = {
				Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE
		};
		String[] img_permission_storage = {
				Manifest.permission.CAMERA,
				Manifest.permission.READ_MEDIA_IMAGES,
		};

		String[] strings = new String[]{getString(R.string.action_sheet_2), getString(R.string.action_sheet_3)};

		ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {

			@Override
			public void onClick(int which) {
				// which is the 1-based position in the sheet: item 1 opens the grid with TAKE set
				// to true, and item 2 opens it without extras.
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
		// If a permission is missing, the permission screen opens instead of the sheet, and the
		// user has to tap the image again afterwards.
		if (Build.VERSION.SDK_INT<33){
			boolean hasPermission;
			hasPermission = PermissionsManager.hasSelfPermissions(activity, permission_storage);
			if(!hasPermission){
				Intent intent_permisson = new Intent(mContext, NBCameraPermissionActivity.class);
				startActivity(intent_permisson);
			}else{
				new ActionSheetDialog(activity).builder().setCancelable(true)
						.setTitle(getString(R.string.action_sheet_1))
						.setCanceledOnTouchOutside(true)
						.addSheetItem(strings[0],
								ActionSheetDialog.SheetItemColor.Red,
								listener)
						.addSheetItem(strings[1],
								ActionSheetDialog.SheetItemColor.Blue,
								listener).show();
			}
		}else{
			boolean hasPermission;
			hasPermission = PermissionsManager.hasSelfPermissions(activity, img_permission_storage);
			if(!hasPermission){
				Intent intent_permisson = new Intent(mContext, NBCameraPermissionActivity.class);
				startActivity(intent_permisson);
			}else{
				new ActionSheetDialog(activity).builder().setCancelable(true)
						.setTitle(getString(R.string.action_sheet_1))
						.setCanceledOnTouchOutside(true)
						.addSheetItem(strings[0],
								ActionSheetDialog.SheetItemColor.Red,
								listener)
						.addSheetItem(strings[1],
								ActionSheetDialog.SheetItemColor.Blue,
								listener).show();
			}

		}

	}

	/**
	 * With no cloud record for the MAC address, the local file path is written straight to the
	 * record database. Otherwise the file is uploaded to api/devices/<id>/picture, and on success
	 * the URL from the response is written instead.
	 */
	private void Command_UploadImage(String mac, String path) {
		// Nothing is saved until the service is bound.
		if (mService == null) {
			return;
		}
		DeviceInfoBean deviceBeanInfo = mService.getDeviceBeanInfo(mac);
		if(deviceBeanInfo==null){
			deviceAddr.setImagePath(path);
			// Each database write is wrapped in its own open and close of the shared manager
			// instance.
			BleConnectedRecordDBManager.getInstance().openDatabase();
			BleConnectedRecordDBManager.getInstance().updateDevImagePath(deviceAddr);
			BleConnectedRecordDBManager.getInstance().closeDatabase();
			return;
		}
		String _id = deviceBeanInfo.get_id();
		String url = "api/devices/" + _id + "/picture";
		Api.uploadFile(mContext, url, path, new StringCallback(){
			@Override
			public void onSuccess(Response<String> response) {
				if (response.isSuccessful()){
					// If the response body is not valid JSON, the exception is swallowed and
					// neither the service nor the database is updated.
					try {
						Gson gson = new Gson();
						UploadFile uploadFile = gson.fromJson(response.body(), UploadFile.class);
						Log.i(TAG, "reportImageCallback: " + response.body()+" "+uploadFile.getDeviceImageURL());
						if (mService != null) {
							mService.setNewImagePath(index,deviceAddr);
						}
						deviceAddr.setImagePath(uploadFile.getDeviceImageURL());
						BleConnectedRecordDBManager.getInstance().openDatabase();
						BleConnectedRecordDBManager.getInstance().updateDevImagePath(deviceAddr);
						BleConnectedRecordDBManager.getInstance().closeDatabase();
					} catch (JsonSyntaxException e) {
					}
				}
			}
		});

	}

	private void updateImage(String path) {
		// An empty path loads the placeholder drawable. A path containing the uploads segment is a
		// server-relative upload and gets the host prefix, so "modules/devices/img/uploads/a.jpg"
		// becomes that host plus the path. Any other path, such as a local file, loads as given.
		if (!TextUtils.isEmpty(path)) {
			String url=path;
			if(path.contains("modules/devices/img/uploads/")){
				url= "https://net.device-cloud.example/"+path;
			}
			Glide.with(activity)
					.load(url)
					.dontAnimate()
					.error(R.drawable.addphoto)
					.placeholder(R.drawable.addphoto)
					.into(ivDevImage);

		}else{
			Glide.with(activity)
					.load(R.drawable.addphoto)
					.dontAnimate()
					.error(R.drawable.addphoto)
					.placeholder(R.drawable.addphoto)
					.into(ivDevImage);
		}
	}

}
