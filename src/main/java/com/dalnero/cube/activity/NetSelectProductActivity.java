/*
 * Shows a list of products to set up and sends the user to the matching setup screen. Three
 * entries are always shown, and a GPS entry is added only when the activity is launched with
 * Email_Login set to true. A tap first needs location services on and then the app permissions
 * granted; if either check fails, the tap only prompts and the user must tap again. The hardware
 * string of the chosen entry selects the next screen and the product-type extra passed to it.
 */
package com.dalnero.cube.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalnero.cube.R;
import com.dalnero.cube.adapter.SelectDeviceAdapter;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.nbiot.ui.newDevice.NewNBReadyPowerUpActivity;

public class NetSelectProductActivity extends BaseActivity {

	@SuppressWarnings("unused")
	protected static final String TAG = "NetSelectProduct";
	/**
	 * Set in onCreate and cleared in onDestroy. Being static, it lets other classes reach the
	 * running instance, and it is null when none exists.
	 */
	public static NetSelectProductActivity _instance;
	private ListView mListView;
	private SelectDeviceAdapter selectDeviceAdapter;
	private Context mContext;

	private static final String CUBE_AMAZON = "http://www.amazon.com/dp/B014LBW3TY";
	private static final String CUBE_TRACKER = "https://www.shop-site.example/shop";

	private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netselect_producttype);
		mContext = this;
		applyInsets(findViewById(R.id.root));
		_instance = this;
		boolean emailLogin = getIntent().getBooleanExtra(
				"Email_Login", false);

		mListView = findViewById(R.id.selectdevice_listview);
		selectDeviceAdapter = new SelectDeviceAdapter(mContext);

		// The hardware strings set here drive the routing in onItemClick. For example, "Dia_001"
		// matches no named case, so it falls through to ReadyScanActivity with "Cube".
		BleConnStateData deviceData0 = new BleConnStateData();
		deviceData0.setName("CUBE");
		deviceData0.setHardware("Dia_001");
		selectDeviceAdapter.addItem(deviceData0);

		BleConnStateData deviceData1 = new BleConnStateData();
		deviceData1.setName("CUBE Pro");
		deviceData1.setHardware("Dia_002");
		selectDeviceAdapter.addItem(deviceData1);

		BleConnStateData deviceData2 = new BleConnStateData();
		deviceData2.setName("CUBE Shadow");
		deviceData2.setHardware("Dia_003");
		selectDeviceAdapter.addItem(deviceData2);

		if (emailLogin) {
			BleConnStateData deviceData3 = new BleConnStateData();
			deviceData3.setName("CUBE GPS");
			deviceData3.setHardware("CUBE_GPS_V1.0_B");
			selectDeviceAdapter.addItem(deviceData3);
		}

		mListView.setAdapter(selectDeviceAdapter);
		ListViewClickItem clickItem = new ListViewClickItem();
		mListView.setOnItemClickListener(clickItem);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_instance = null;
	}

	/**
	 * Replaces any location dialog already showing. OK opens the system location settings through
	 * startActivityForResult with request code 0.
	 */
	final void ShowLocationService() {
		if (selfNoTitleSingleButtonDialog != null
				&& selfNoTitleSingleButtonDialog.isShowing()) {
			selfNoTitleSingleButtonDialog.dismiss();
		}

		String message = this.getResources().getString(
				R.string.please_open_location);
		selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(
				mContext);
		selfNoTitleSingleButtonDialog.setMessage(message);
		selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok,
				new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						selfNoTitleSingleButtonDialog.dismiss();
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 0);

					}
				});
		selfNoTitleSingleButtonDialog.show();
	}

	protected class ListViewClickItem implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The location check comes before the permission check. Each one returns without
			// navigating, so after fixing either problem the user has to tap the entry again.
			if (!isCanLocation()) {
				ShowLocationService();
				return;
			}

			if (!PermissionUtils.checkOpenNBPermission(mContext)) {
				openRequestPermissionsAPI28();
				return;
			}

			// The adapter holds only the BleConnStateData entries added in onCreate, so this cast
			// holds for every position.
			BleConnStateData item = (BleConnStateData) selectDeviceAdapter
					.getItem(position);

			// Each product accepts more than one hardware string: the list entries use the "Dia_"
			// and "CUBE_GPS" values, and the other strings map to the same screens.
			if ("Dia_002".equals(item.getHardware())
					|| "cube pro-531".equals(item.getHardware())) {
				Intent intent = new Intent(mContext, ReadyScanActivity.class);
				intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube Pro");
				startActivity(intent);
			} else if ("Dia_003".equals(item.getHardware())
					|| "shadow-531".equals(item.getHardware())) {
				Intent intent = new Intent(mContext, ReadyScanActivity.class);
				intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube Shadow");
				startActivity(intent);
			} else if ("CUBE_GPS_V1.0_A".equals(item.getHardware())
					|| "CUBE_GPS_V1.0_B".equals(item.getHardware())
					|| "CUBE_GPS_1.0_LB".equals(item.getHardware())) {
				// Only the GPS hardware strings go to the power-up screen; every other product
				// goes through ReadyScanActivity.
				Intent intent = new Intent(mContext, NewNBReadyPowerUpActivity.class);
				intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "GPS Tracker");
				startActivity(intent);
			} else {
				Intent intent = new Intent(mContext, ReadyScanActivity.class);
				intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube");
				startActivity(intent);
			}
		}
	}

	/**
	 * Handles taps from views with these IDs. The buy IDs open CUBE_TRACKER in a browser through
	 * ACTION_VIEW, and the back IDs close the screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pt_buypt_button:
		case R.id.pt_buypt_layout:
			Uri uri = Uri.parse(CUBE_TRACKER);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		case R.id.pt_netselectpt_layout:
		case R.id.pt_netselectpt_back:
		case R.id.pt_netselectpt_back_bg:
			finish();
			break;
		default:
			break;
		}
	}


	/********************************************
	 * 申请权限
	 * **************************************************/
	public PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
		// The grant callback is empty, so granting a permission does not resume the tap that
		// triggered the request.
		@Override
		public void onPermissionGranted(int requestCode) {
		}
	};

	private void openRequestPermissions() {
		if (Build.VERSION.SDK_INT == 29) {
			openRequestPermissionsAPI29();
		} else {
			openRequestPermissionsAPI29();
		}
	}
	/**
	 * Both request helpers pass their permission array to PermissionUtils together with the same
	 * mPermissionGrant callback.
	 */
	private void openRequestPermissionsAPI28() {
		PermissionUtils.OpenAppRequestPermissions(this,
				PermissionUtils.openAppRequestPermissionsArray, mPermissionGrant);
	}
	private void openRequestPermissionsAPI29() {
		PermissionUtils.OpenAppRequestPermissionsAPI29(
				this, PermissionUtils.openAppRequestPermissionsArrayAPI29,
				mPermissionGrant);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Only results for request code 98 are passed to PermissionUtils; results for any other
		// code are ignored here.
		if (requestCode == 98) {
			PermissionUtils.requestPermissionsResult(this,
					requestCode, permissions, grantResults, mPermissionGrant);
		}
	}


}
