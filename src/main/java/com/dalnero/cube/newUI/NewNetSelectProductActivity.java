/*
 * Serves as the device-adding screen. onCreate fetches the current user profile from the server
 * and saves it through UserModelDao. In doClick, each product tile either opens a power-up screen
 * directly or goes through onScanDevice and chePermission to the BLE scan screen. Both paths stop
 * with a toast once the service's BLE device list has reached LINK_DEVICE_MAX. The
 * BleProfileService is bound in onResume and released in onDestroy, and _instance holds the
 * running activity between onCreate and onDestroy.
 */
package com.dalnero.cube.newUI;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.ReadyScanActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.UserModel;
import com.dalnero.nbiot.db.UserModelDao;
import com.dalnero.nbiot.ui.newDevice.GPSProNBReadyPowerUpActivity;
import com.dalnero.nbiot.ui.newDevice.NewNBReadyPowerUpActivity;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewNetSelectProductActivity extends BaseActivity {
	protected static final String TAG = "NewNetSelectProduct";

	public static NewNetSelectProductActivity _instance = null;

	private BleProfileService mService;

	private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
	/**
	 * This is a separate dialog for permanently denied permissions, so it never replaces the
	 * location dialog held in selfNoTitleDoubleButtonDialog.
	 */
	private SelfNoTitleDoubleButtonDialog permissionSettingsDialog;

	private Context mContext;
	/**
	 * Request code passed with every system prompt to turn on Bluetooth.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private UserModelDao userModelDao;
	private boolean mServiceBound = false;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			mService = ((BleProfileService.LocalBinder) service).getService();

		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netselect_producttype_new);
		mContext = this;

		applyInsets(findViewById(R.id.root));

		_instance = this;

		userModelDao = new UserModelDao(mContext);
		// Sent once per creation. The response is stored asynchronously by the callback in
		// Command24_CheckEmailVerified.
		Command24_CheckEmailVerified();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupService();
	}

	private void setupService() {
		final Intent mServiceIntent = new Intent();
		mServiceIntent.putExtra("buttonType", -1);
		mServiceIntent.setClass(mContext, BleProfileService.class);
		startLocalService(mContext, mServiceIntent);
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		mServiceBound = true;
	}

	private void cancelService()
	{
		if(mServiceBound)
		{
			unbindService(mServiceConnection);
			mServiceBound = false;
			mService = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancelService unbinds only if a bind was made, and then clears mService.
		cancelService();

		_instance = null;
	}

	public void doClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
			case R.id.back_button_bg: {
				finish();
				break;
			}
			// The two power-up tiles check the device limit and then open their screen with a
			// product-type extra. They skip the permission and Bluetooth checks that the scan
			// tiles go through.
			case R.id.nb_iv_add_1: {
				// nb
				if (mService == null)
					return;
				if(getMaxDevice())
				{
					Toast.makeText(mContext, R.string.had_max_device, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(mContext, NewNBReadyPowerUpActivity.class);
				intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "GPS Tracker");
				startActivity(intent);
				break;
			}

			// The three scan tiles differ only in the product-type string that finally reaches
			// ReadyScanActivity.
			case R.id.nb_iv_add_2:
				// cube
				onScanDevice(mService != null && mService.getEmailLogIn(), "Cube");
				break;

			case R.id.nb_iv_add_3:
				onScanDevice(mService != null && mService.getEmailLogIn(), "Cube Pro");
				break;

			case R.id.nb_iv_add_4:
				// shadow
				onScanDevice(mService != null && mService.getEmailLogIn(), "Cube Shadow");
				break;

			case R.id.gpspro_iv:
				// gps pro
				if (mService == null)
					return;
				if(getMaxDevice())
				{
					Toast.makeText(mContext, R.string.had_max_device, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(mContext, GPSProNBReadyPowerUpActivity.class);
				intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "GPS Pro");
				startActivity(intent);
				break;

			default:
				break;
		}
	}

	/**
	 * On API 31 and above, BLUETOOTH_CONNECT must be granted before the enable prompt can launch.
	 * If it is missing, CONNECT and SCAN are requested, and the prompt opens only in the grant
	 * callback. A denial leaves the user with no prompt.
	 */
	private void showBTEnableDialog() {
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		if (Build.VERSION.SDK_INT >= 31) {
			if (ActivityCompat.checkSelfPermission(/** context = */ this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
			{
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
			else
			{
				XXPermissions.with(mContext)
						.permission(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
						.request(new OnPermissionCallback() {
							@Override
							public void onGranted(List<String> permissions, boolean all) {
								startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
							}
						});
			}
		} else {
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}

	/**
	 * A list exactly at LINK_DEVICE_MAX already counts as full, so adding stops once size equals
	 * the limit.
	 */
	public boolean getMaxDevice() {
		if (mService.getBLEDeviceList().size() >= BleProfileService.LINK_DEVICE_MAX)
			return true;
		else
			return false;
	}

	/**
	 * On OK, location services that are switched off send the user to the system location
	 * settings. If location is already on, app permissions are requested only when PermissionUtils
	 * reports them missing.
	 */
	private void showGPSOpenDialog() {
		if (selfNoTitleDoubleButtonDialog != null && selfNoTitleDoubleButtonDialog.isShowing()) {
			selfNoTitleDoubleButtonDialog.dismiss();
			selfNoTitleDoubleButtonDialog = null;
		}
		selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
		selfNoTitleDoubleButtonDialog.setMessage(R.string.please_open_location_permission_new);
		selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				selfNoTitleDoubleButtonDialog.dismiss();
			}
		});
		selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				selfNoTitleDoubleButtonDialog.dismiss();
				if (!isCanLocation()) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				} else {
					if (!PermissionUtils.checkOpenAppPermission(mContext))
						openRequestPermissions();
				}
			}
		});
		selfNoTitleDoubleButtonDialog.show();
	}

	private void openRequestPermissions() {
		if (Build.VERSION.SDK_INT == 29)
			openRequestPermissionsAPI29();
		else
			openRequestPermissionsAPI29();
	}

	private void openRequestPermissionsAPI28() {
		PermissionUtils.OpenAppRequestPermissions(this, PermissionUtils.openAppRequestPermissionsArray, mPermissionGrant);
	}

	private void openRequestPermissionsAPI29() {
		PermissionUtils.OpenAppRequestPermissionsAPI29(this, PermissionUtils.openAppRequestPermissionsArrayAPI29, mPermissionGrant);
	}

	/**
	 * The callback is empty, so granted requests from PermissionUtils trigger no further step.
	 */
	public PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
		@Override
		public void onPermissionGranted(int requestCode) {

		}
	};

	/**
	 * Requests Bluetooth and location permissions together. The scan screen or Bluetooth prompt
	 * opens only when all is true, so a partial grant does nothing here.
	 */
	public void chePermission(String procutType) {
		XXPermissions.with(mContext)
				.permission(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
				.request(new OnPermissionCallback() {
					@Override
					public void onGranted(List<String> permissions, boolean all) {
						if (all) {
							if(MyApplication.isBLEEnabled())
							{
								Intent intent = new Intent();
								intent.setClass(mContext, ReadyScanActivity.class);
								intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", procutType);
								startActivity(intent);
							}
							else
							{
								Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
							}
						}
					}

					@Override
					public void onDenied(List<String> permissions, boolean never) {
						OnPermissionCallback.super.onDenied(permissions, never);

						LogUtils.i("onDenied", permissions.toString());
						// A dialog appears only for permanent denials. Otherwise the denial is
						// just logged and the flow ends.
						if (never == true) {
							String message = "";
							// The message is chosen by which permission was denied, and Bluetooth
							// connect takes priority over fine location.
							if (permissions.contains(Manifest.permission.BLUETOOTH_CONNECT)) {
								message = getResources().getString(R.string.please_open_nearbydevice);
							} else if(permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))//当用户拒绝申请的时候，并永远不在弹出权限
							{
								message = getResources().getString(R.string.please_open_location_permission_new);
							}
							// Any dialog still showing is replaced, so a repeated denial shows
							// only one.
							if (permissionSettingsDialog != null && permissionSettingsDialog.isShowing()) {
								permissionSettingsDialog.dismiss();
								permissionSettingsDialog = null;
							}
							permissionSettingsDialog = new SelfNoTitleDoubleButtonDialog(mContext);
							permissionSettingsDialog.setMessage(message);
							permissionSettingsDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
								@Override
								public void onNoClick() {
									permissionSettingsDialog.dismiss();
								}
							});
							permissionSettingsDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
								@Override
								public void onYesClick() {
									permissionSettingsDialog.dismiss();
									// Because the system will no longer prompt for these
									// permissions, the user is sent to the app's permission
									// settings page for the denied set.
									XXPermissions.startPermissionActivity(mContext, permissions);
								}
							});
							permissionSettingsDialog.show();
						}
					}

				});

	}

	private void Command24_CheckEmailVerified() {
		Api.getDeviceInfo(mContext, "api/users/me", new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				String jsonString = response.body();
				JSONObject jsonObj =null;
				try {
					// A body that isn't valid JSON is logged and nothing is stored.
					jsonObj = new JSONObject(jsonString);
				} catch (JSONException e) {
					LogUtils.i(TAG, e.toString());
					return;
				}
				Gson gson=new Gson();
				//注意这里就是mBean的类名
				UserModel mBean = gson.fromJson(jsonObj.toString(), UserModel.class);

				userModelDao.add(mBean);
			}
		});
	}

	/**
	 * Returns without any message if the service isn't bound yet. It then checks the device limit
	 * before asking for permissions.
	 */
	private void onScanDevice(boolean isLogIn, String procutType) {
		if (mService == null)
			return;
		if (mService.getBLEDeviceList().size() >= mService.LINK_DEVICE_MAX) {
			Toast.makeText(mContext, R.string.had_max_device, Toast.LENGTH_SHORT).show();
			return;
		}
		chePermission(procutType);
	}
}
