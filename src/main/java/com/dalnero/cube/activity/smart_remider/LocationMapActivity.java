/*
 * Lets the user pick a place and a radius on a Google map for a reminder entry, then hands the
 * entry back to the caller as a parcelable. onCreate reads the intent extras and either builds a
 * new default bean or keeps the coordinates of the bean it was given. initView wires up the
 * address search box, the result list and the radius seekbar, then asks for the map
 * asynchronously. onMapReady adds camera listeners and starts location updates. The point chosen
 * is always the camera centre at its last idle: that centre moves the circle, is reverse-geocoded
 * into the address field, and is what doClick saves, with the radius taken as seekbar progress
 * plus 50 meters.
 */
package com.dalnero.cube.activity.smart_remider;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.dalnero.cube.R;
import com.dalnero.cube.adapter.MapLocationListAdapter;
import com.dalnero.cube.model.SmartReminderBean;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.ui.RegularEditText;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.GeocoderHelper;
import com.dalnero.cube.utility.LocationHelper;
import com.dalnero.cube.utility.StringUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.ArrayList;
import java.util.List;

public class LocationMapActivity extends FragmentActivity implements OnMapReadyCallback {

	private FragmentActivity activity;
	private String mac;
	private String userName;
	private GoogleMap mMap;
	private Circle circle;
	private SeekBar seekbar;
	private ListView lvLocation;
	private RegularEditText etAddress;
	private ImageView ivDel;
	private SelfNoTitleDoubleButtonDialog selNoTitleDoubleButtonDialog;
	/**
	 * Set only when an existing bean was passed in; while non-null, the first location update
	 * centres the map here instead of on the device fix.
	 */
	private LatLng initLatLng;
	private InputMethodManager inputManager;
	/**
	 * Camera target at the last idle; null until the map first settles, and doClick refuses to
	 * save while it is null.
	 */
	private LatLng midLatLng;
	private SmartReminderBean bean;
	private TextView titleText;
	private EditText editName;
	/**
	 * Address text written into the bean on save; starts from the bean and is replaced by each
	 * successful reverse-geocode of the camera centre.
	 */
	private String addressName;
	/**
	 * Replaced wholesale by each forward-geocode result; the list click handler indexes into it,
	 * so it must be the same list the adapter shows.
	 */
	private List<Address> datas = new ArrayList<Address>();
	private MapLocationListAdapter mapLocationListAdapter;
	private GeocoderHelper geocoderHelper;
	/**
	 * Handed to LocationHelper and matched in onActivityResult to retry getting the device
	 * location.
	 */
	private static int REQUEST_CHECK_LOCATION_SETTINGS = 20003;
	/**
	 * Built once and reused so that the very instance registered for updates can later be removed,
	 * both inside the callback and in onDestroy.
	 */
	private LocationCallback mLocationCallback;
	private int beanIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_map);

		// Keep the content laid out inside the system bars
		WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

		//color status & bottom navigation
		getWindow().setStatusBarColor(Color.parseColor("#202020"));
		getWindow().setNavigationBarColor(Color.parseColor("#202020"));
		WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		windowInsetsControllerCompat.setAppearanceLightStatusBars(false);
		windowInsetsControllerCompat.setAppearanceLightNavigationBars(false);

		applyInsets(findViewById(R.id.root));

		activity = this;
		Intent currIntent = getIntent();
		mac = currIntent.getStringExtra("devAddress");
		userName = getIntent().getStringExtra("com.dalnero.cube.EXTRA_LOGIN_EMAIL");
		beanIndex = getIntent().getIntExtra("EXTRA_INDEX", -1);
		Bundle bundle = getIntent().getBundleExtra("EXTRA_SMARTBEAN");
		bean = bundle.getParcelable("EXTRA_SMARTBEAN");
		// A missing bean means a new entry: fresh id, default name, enabled, no coordinates, so
		// initLatLng stays null and the map follows the device location.
		if (bean == null) {
			bean = new SmartReminderBean();
			bean.setIdTimeStamp(DateUtil.getID());
			bean.setDeviceMac(mac);
			bean.setUsername(userName);
			bean.setLocationName(getString(R.string.home));
			bean.setAddressName("");
			bean.setIsEnable(1);// default is on
		}
		else {
			initLatLng = new LatLng(bean.getLat(), bean.getLon());
		}
		addressName = bean.getAddressName();

		TextView descriptText = findViewById(R.id.location_descript);
		descriptText.setText(getIntent().getStringExtra("com.dalnero.cube.EXTRA_TITLE"));
		// initView must run first because initData uses etAddress and lvLocation, which initView
		// looks up.
		initView();
		initData();

	}

	private void initView() {
		editName = findViewById(R.id.edit_locationname);
		editName.setText(bean.getLocationName());
		// Puts the cursor at the end of the existing name.
		editName.setSelection(bean.getLocationName().length());
		editName.clearFocus();

		lvLocation = findViewById(R.id.lv_location);
		lvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Address address = datas.get(i);
				LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
				// moveCamera fires the camera idle listener, which recentres the circle again and
				// reverse-geocodes the new centre into addressName.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
				circle.setCenter(latLng);

				etAddress.setText(StringUtils.decodeAddress(address));

				lvLocation.setVisibility(View.GONE);
				// Making the field non-focusable again locks it until the next tap, which brings
				// the list and keyboard back through the click listener.
				etAddress.setFocusable(false);
				inputManager.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
			}
		});
		geocoderHelper = new GeocoderHelper(activity);

		etAddress = findViewById(R.id.et_address);
		// Starting non-focusable means the first tap reaches the click listener rather than
		// opening the keyboard straight away.
		etAddress.setFocusable(false);
		etAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lvLocation.setVisibility(View.VISIBLE);
				etAddress.setFocusable(true);
				etAddress.setFocusableInTouchMode(true);
				etAddress.requestFocus();
				etAddress.requestFocusFromTouch();
				inputManager.showSoftInput(etAddress, 0);
			}
		});

		ivDel = findViewById(R.id.iv_del);
		ivDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				etAddress.setText("");
			}
		});

		etAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (!TextUtils.isEmpty(editable)) {
					ivDel.setVisibility(View.VISIBLE);
				}
				else {
					ivDel.setVisibility(View.GONE);
				}
				// The adapter is null until initData runs, so text changes before then start no
				// lookup; this also fires when the camera idle callback writes an address into the
				// field.
				if (mapLocationListAdapter != null && !TextUtils.isEmpty(editable)) {
					geocoderHelper.addGeocoderTasks(editable.toString().trim(), new GeocoderHelper.OnResult() {
						@Override
						public void onSuccess(List<Address> dataList) {
							// Swapping the reference keeps the click handler's indexes in step
							// with what the adapter now displays.
							datas = dataList;
							mapLocationListAdapter.notifyData(datas);
						}
					});
				}
			}
		});

		seekbar = findViewById(R.id.seekbar);
		// Progress stores radius minus 50; for example, a saved radius of 200 gives progress 150.
		seekbar.setProgress(bean.getRadius() - 50);
		seekbar.setEnabled(true);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The circle only exists after the first camera idle, so earlier slider moves
				// affect only the radius used when it is created.
				if (circle != null) circle.setRadius(progress + 50);
			}

		});

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// onMapReady is called later, once the map is available.
		mapFragment.getMapAsync(this);
	}

	protected void applyInsets(View view) {
		// Pads the root by the system bar insets and returns them unconsumed so child views still
		// receive them.
		ViewCompat.setOnApplyWindowInsetsListener(view, (view1, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			view1.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return windowInsets;
		});
	}

	private void initData() {
		// The permission request is asynchronous; a grant comes back through mPermissionGrant.
		if (!PermissionUtils.checkOpenNBPermission(activity)) {
			openRequestPermissionsAPI28();
		}

		if (!isCanLocation()) {
			showSettingsGPSAlert();
		}

		// Assigned after initView has set its listeners, but those listeners use it only on user
		// taps, after this has run.
		inputManager = (InputMethodManager) etAddress.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		mapLocationListAdapter = new MapLocationListAdapter(activity, datas);
		lvLocation.setAdapter(mapLocationListAdapter);

	}

	private void showSettingsGPSAlert() {
		// close dialog
		if (selNoTitleDoubleButtonDialog != null) {
			if (selNoTitleDoubleButtonDialog.isShowing()) {
				selNoTitleDoubleButtonDialog.dismiss();
			}
		}
		selNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(activity);
		selNoTitleDoubleButtonDialog.setMessage(R.string.gps_settings_info);
		selNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				// Not started for a result, so coming back from settings does not retry location
				// updates by itself.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				activity.startActivity(intent);
				selNoTitleDoubleButtonDialog.dismiss();
			}
		});
		selNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				selNoTitleDoubleButtonDialog.dismiss();
			}
		});
		selNoTitleDoubleButtonDialog.show();
	}

	private boolean isCanLocation() {

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

		// check whether the network and GPS location providers are turned on
		boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean matchNW = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// True when either provider is on; the non-short-circuit | reads both flags but gives the
		// same result as ||.
		boolean isOpenLocation = (gps_enabled | matchNW);

		return isOpenLocation;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		if (mMap != null) {
			// The my-location dot is shown only with fine location permission; its button is
			// hidden because the camera is positioned in code.
			if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
			}
			// A missing style resource is ignored and the default map style stays.
			if (SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
				try {
					// Customise the styling of the base map using a JSON object defined
					// in a raw resource file.
					googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));

				}
				catch (Resources.NotFoundException nfe) {
				}
			}

			mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
				@Override
				public void onCameraIdle() {
					// The camera centre is the selected point for both the circle and the saved
					// coordinates.
					midLatLng = mMap.getCameraPosition().target;
					// The circle is created on the first idle, using the current seekbar radius;
					// later idles only move it.
					if (circle == null) {
						CircleOptions circleOptions = new CircleOptions()
								.center(midLatLng)
								.radius(seekbar.getProgress() + 50)
								.strokeWidth(2)
								.strokeColor(Color.parseColor("#B1AEA6"))
								.fillColor(Color.parseColor("#59B1AEA6"));
						circle = mMap.addCircle(circleOptions);
					}
					else {
						circle.setCenter(midLatLng);
					}

					// On success the text overwrites both the field and addressName; on failure
					// both keep their previous values.
					geocoderHelper.addGeocoderTasks(midLatLng.latitude, midLatLng.longitude, new GeocoderHelper.OnResult() {
						@Override
						public void onSuccess(String s) {
							etAddress.setText(s);
							addressName = s;
						}

						@Override
						public void onFailed(String errorMessage) {


						}
					});

				}
			});

			mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
				@Override
				public void onCameraMoveStarted(int reason) {
					// Only user gestures cancel pending geocode tasks; programmatic moves from
					// moveCamera leave them queued.
					if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
						geocoderHelper.removeTasks();
					}
				}
			});

			getDeviceLocation();
		}

	}

	@SuppressLint("MissingPermission")
	private void getDeviceLocation() {

		// Built only once, so calls repeated from onActivityResult register the same instance
		// again.
		if (mLocationCallback == null) {
			mLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					Location lastLocation;
					// Editing an existing entry: the camera goes to the saved coordinates, the fix
					// is ignored, the saved address is restored, and updates stop after the first
					// result.
					if (initLatLng != null) {
						LatLng latLng = new LatLng(initLatLng.latitude, initLatLng.longitude);
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));

						LocationHelper.getInstance(activity).removeLocationUpdates(mLocationCallback);
						etAddress.setText(bean.getAddressName());
					}
					else {
						// New entry: uses the first location in the result, and removes updates
						// only after a usable fix, so empty results keep listening.
						if (locationResult != null && locationResult.getLocations().size() > 0) {
							lastLocation = locationResult.getLocations().get(0);
							if (lastLocation != null) {
								LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
								mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));

								LocationHelper.getInstance(activity).removeLocationUpdates(mLocationCallback);
							}
						}
					}
				}
			};
		}
		// Passes the request code that onActivityResult checks when the location settings flow
		// returns.
		LocationHelper.getInstance(activity).addLocationUpdates(activity, mLocationCallback, REQUEST_CHECK_LOCATION_SETTINGS, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Tries again only when the user accepted the location settings change.
		if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
			if (resultCode == Activity.RESULT_OK) {
				getDeviceLocation();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Stops updates so the callback does not touch the map or views after the activity is
		// gone.
		if (mLocationCallback != null) {
			LocationHelper.getInstance(activity).removeLocationUpdates(mLocationCallback);
		}
		super.onDestroy();
	}

	public void doClick(View v) {
		switch (v.getId()) {
			case R.id.map_backprox_button:
			case R.id.map_backprox_button_bg:
				// Back navigation returns result code 2 with an empty intent rather than
				// RESULT_CANCELED.
				setResult(2, new Intent());
				finish();
				break;
			// title on the right click save
			case R.id.smartalert_done:
				String name = editName.getText().toString().trim();
				// Saving needs a non-blank name and at least one camera idle; otherwise the click
				// does nothing and gives no feedback.
				if (!"".equals(name) && midLatLng != null) {
					Log.i("SmartReminderBean", "SmartReminderBean: smartalert_done");
					bean.setLocationName(name);
					bean.setAddressName(addressName);
					bean.setLat(midLatLng.latitude);
					bean.setLon(midLatLng.longitude);
					// Reverses the offset used when loading, for example progress 150 gives a
					// radius of 200.
					int currRadius = seekbar.getProgress() + 50;
					bean.setRadius(currRadius);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Same nested bundle layout, keyed by EXTRA_SMARTBEAN twice, that onCreate
					// reads.
					bundle.putParcelable("EXTRA_SMARTBEAN", bean);
					intent.putExtra("EXTRA_SMARTBEAN", bundle);
					setResult(RESULT_OK, intent);

					finish();
				}
				break;
			default:
				break;
		}
	}

	private void openRequestPermissionsAPI28() {
		String[] openAppRequestPermissionsArray = PermissionUtils.openAppRequestPermissionsArray;
		PermissionUtils.OpenAppRequestPermissions(this, openAppRequestPermissionsArray, mPermissionGrant);
	}

	/**
	 * Receives permission grants so the location layer can be turned on if permission arrives
	 * after the map is ready.
	 */
	private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {

		@Override
		public void onPermissionGranted(int requestCode) {

			switch (requestCode) {
				// request code used for the app permission request
				case 98:
					// If the map is not ready yet, the permission check in onMapReady covers this
					// case instead.
					if (mMap != null) {
						if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
							mMap.setMyLocationEnabled(true);
						}
					}
					break;
				default:
					break;
			}

		}
	};

}
