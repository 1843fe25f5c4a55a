/*
 * Lets the user choose a circular safe-place area on a map and sends it to a device through a
 * bound BleProfileService, reporting the outcome back to the caller. The map's camera center is
 * the fence center. Each time the camera settles, midLatLng and the circle follow it, and after a
 * move or location fix the address field is filled by reverse geocoding. Typing in the address
 * field drives Places autocomplete predictions for the dropdown and geocoder results for
 * lvLocation, and choosing either moves the camera. The done button sends mac and wifi_mac through
 * the service and arms a 40-second timeout. A MESSAGE_ADD_WIFI2SERVER event for the same mac then
 * either finishes with a result intent or shows a failure dialog.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.MapLocationListAdapter;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.PlaceSearchHelper;
import com.dalnero.nbiot.model.DeviceFenceBean;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.cube.utility.GeocoderHelper;
import com.dalnero.nbiot.utils.LocationNBHelper;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnMapReadyCallback so that onMapReady receives the map requested from the fragment in
 * onCreate; until then mMap is null.
 */
public class DeviceSafePlaceFenceActivity extends BaseActivity implements OnMapReadyCallback {
    AutoCompleteTextView autoCompleteTextView;
    PlacesClient placesClient;
    /**
     * Full texts of the latest autocomplete predictions; cleared and refilled on each successful
     * response and wrapped in a new dropdown adapter.
     */
    List<String> suggestions = new ArrayList<>();
    /**
     * Maps a prediction's full text to its place id so a dropdown pick can be resolved; entries
     * are only ever added, and a repeated text keeps the newest id.
     */
    private Map<String, String> placeIdMap = new HashMap<>();

    private GeocoderHelper geocoderHelper;
    private Context mContext;
    private static final String TAG = "DeviceSafePlaceFenceActivity";

    private BleProfileService mService;
    private boolean mServiceBound;

    // Flag to track if the user is dragging the map
    private boolean userIsDragging;

    /**
     * The fence center reported in the result intent, set to the camera target whenever the camera
     * goes idle and to a fetched place's LatLng.
     */
    private LatLng midLatLng;

    /**
     * Created lazily on the first camera idle, then only re-centered.
     */
    private Circle circle;

    private GoogleMap mMap;
    private InputMethodManager inputManager;
    private ListView lvLocation;

    private MapLocationListAdapter mapLocationListAdapter;
    /**
     * Geocoder results shown in lvLocation; an item click reads its coordinates by position.
     */
    private List<Address> datas = new ArrayList<>();

    /**
     * Radius in meters for a new circle when no fence bean was passed in.
     */
    private int minRadius = 200;
    /**
     * Existing fence from the "bean" extra; when present, its lat/lng set the first camera
     * position and its radius sets the circle.
     */
    private DeviceFenceBean fenceBean;
    private ImageView ivDel;
    private TextView tvFenceName;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

    private String imei, mac, wifi_mac;
    private SelfNoTitleSingleButtonDialog selfSignleButtonDialog;

    private LocationCallback mLocationCallback;
    /**
     * Request code handed to the location helper; onActivityResult retries getDeviceLocation when
     * a result with this code comes back RESULT_OK.
     */
    private static int REQUEST_CHECK_LOCATION_SETTINGS = 20003;

    /**
     * Main-looper handler that holds the pending timeout posted by saveDeviceFence.
     */
    private Handler mHandler;
    private DialogRunnable dialogRunnable;

    AutocompleteSessionToken token;

    /**
     * Timeout action run when no matching reply arrives within 40 seconds: closes the wait dialog,
     * shows the failure message and logs "AddPlace-Timeout" for imei through the service.
     */
    private class DialogRunnable implements Runnable {

        @Override
        public void run() {
            cancelWaitDialog();
            showDenyDialog(R.string.safeplace_fail);
            mService.AddSafePlaceLogInfo(imei, "AddPlace-Timeout");
            LogUtils.i("DialogRunnable", "DialogRunnable");
        }
    }

    /**
     * Set around setText calls made by reverse geocoding, so both watcher callbacks return early
     * and no search or geocode task starts for text the code wrote itself. This works because
     * setText calls the watcher synchronously on the UI thread between the set and the reset.
     */
    boolean isProgrammaticChange = false;


    /* Service connection */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            final BleProfileService.LocalBinder bleService = (BleProfileService.LocalBinder) service;
            mService = bleService.getService();
        }
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            mService = null;
        }
    };

    /**
     * Delivered on the main thread. Only events with code MESSAGE_ADD_WIFI2SERVER and a mac equal
     * to this device's mac are handled; data3 is the status and data2 the safe-place id. Status 0
     * returns address, lat, lng, accuracy 0, safeplaceId and wifi_mac_new. Status 1 and any value
     * other than 0 to 3 show safeplace_fail, 2 shows safeplace_repeat, and 3 shows
     * safeplace_fail_max.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent messageEvent){
        if(messageEvent.code.equals("MESSAGE_ADD_WIFI2SERVER")){
            int state = messageEvent.data3;
            int safeplaceId = messageEvent.data2;

            // Replies for other devices are ignored and leave the timeout armed.
            if (mac.equals(messageEvent.mac)) {
                cancelWaitDialog();
                // The pending timeout is removed only for a reply whose mac belongs to this device.
                mHandler.removeCallbacks(dialogRunnable);
                LogUtils.i(TAG, "B addSafePlaceDeviceInfo " + state + " safeplaceId: " + safeplaceId + " address: " + autoCompleteTextView.getText().toString());

                // The address is read from the field at reply time, so it is whatever text is
                // shown then.
                if (state == 0) {
                    Intent okIntent = new Intent();
                    okIntent.putExtra("address", autoCompleteTextView.getText().toString());
                    okIntent.putExtra("lat", midLatLng.latitude);
                    okIntent.putExtra("lng", midLatLng.longitude);
                    okIntent.putExtra("accuracy", 0);
                    okIntent.putExtra("safeplaceId", safeplaceId);
                    // wifi_mac_new falls back to the event's mac when the event carries no data
                    // string.
                    if(messageEvent.data==null){
                        okIntent.putExtra("wifi_mac_new", messageEvent.mac);
                    }else {
                        okIntent.putExtra("wifi_mac_new", messageEvent.data);
                    }
                    setResult(RESULT_OK, okIntent);
                    finish();
                } else if (messageEvent.data3 == 1) {
                    showDenyDialog(R.string.safeplace_fail);
                } else if (messageEvent.data3 == 2) {
                    showDenyDialog(R.string.safeplace_repeat);
                } else if (messageEvent.data3 == 3) {
                    showDenyDialog(R.string.safeplace_fail_max);
                } else {
                    showDenyDialog(R.string.safeplace_fail);
                }
            }
        }
    }

    /**
     * initView runs before initData because initData sets adapters on views that initView looks
     * up. Text changes before initData are harmless, since afterTextChanged returns while
     * mapLocationListAdapter is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_safeplace_fence);
        mContext = this;
        applyInsets(findViewById(R.id.root));

        initView();
        initData();

        // Initialize the map fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_safeplace);
        // The map arrives later in onMapReady, which sets the initial camera position.
        mapFragment.getMapAsync(this);

        setupService();

        EventBus.getDefault().register(this);

        dialogRunnable = new DialogRunnable();
        mHandler = new Handler(getMainLooper());
    }

    /**
     * Removes the pending timeout so it cannot fire after the activity is gone, stops any location
     * updates still running, unbinds the service and unregisters from EventBus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(dialogRunnable);
        if (mLocationCallback != null) {
            LocationNBHelper.getInstance().removeLocationUpdates(mLocationCallback);
        }
        // The service is unbound whenever it was bound, whether or not it had connected.
        cancelService();

        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        tvFenceName = findViewById(R.id.et_safeplace_fence_name);
        autoCompleteTextView = findViewById(R.id.safeplace_autocomplete_address);
        lvLocation = findViewById(R.id.lv_safeplace_location);

        ivDel = findViewById(R.id.iv_safeplace_del);
        // Clearing the text passes through the watcher, which then hides ivDel because the text is
        // empty.
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCompleteTextView.setText("");
            }
        });

        // Jumps the camera to the chosen geocoder address at zoom 17 and hides the list. The
        // camera's idle listener then updates midLatLng from the new target.
        lvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Address address = datas.get(position);

                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                // Move the camera to the selected address
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                circle.setCenter(latLng);
                lvLocation.setVisibility(View.GONE);
            }
        });

        // Dropdown pick: the selected text is looked up in placeIdMap, and only ID and LAT_LNG are
        // fetched for that place. On success the camera moves to it at zoom 12 and the keyboard is
        // hidden; a failed fetch or an unknown text is only logged.
        autoCompleteTextView.setOnItemClickListener((parent, view1, position, id) -> {
            // 获取选中的地址
            String selectedPlace = (String) parent.getItemAtPosition(position);

            // 根据选中的地址获取 PlaceId
            String placeId = placeIdMap.get(selectedPlace);

            if (placeId != null) {
                // 使用 PlaceId 查询地点的详细信息（包含经纬度等）
                FetchPlaceRequest fetchPlaceRequest = FetchPlaceRequest.newInstance(placeId,
                        Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG));

                placesClient.fetchPlace(fetchPlaceRequest)
                        .addOnSuccessListener(fetchPlaceResponse -> {
                            // 地点详细信息返回成功
                            Place place = fetchPlaceResponse.getPlace();
                            LatLng latLng = place.getLatLng(); // 获取经纬度

                            midLatLng = latLng;

                            if (latLng != null) {
                                Log.d("Place LatLng", "Latitude: " + latLng.latitude + ", Longitude: " + midLatLng.longitude);
                                LatLng mapLatLng = new LatLng(midLatLng.latitude, midLatLng.longitude);

                                // 移动 camera 以聚焦到选中的位置
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLatLng, 12)); // 12为缩放级别
                            }
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
                            }
                        })
                        .addOnFailureListener(e -> {
                            // 处理获取地点详细信息时的错误
                            Log.e("Fetch Place Error", "Error fetching place details: " + e.getMessage());
                        });
            } else {
                Log.e("Place Fetch Error", "PlaceId not found for selected place: " + selectedPlace);
            }
        });

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isProgrammaticChange) {
                    // 如果是程序设置的文本变化，跳过处理
                    return;
                }

                // 获取当前文本
                if (!s.toString().isEmpty()) {
                    String query = s.toString().trim();
                    // 检查是否有输入查询内容
                    if (!query.isEmpty()) {
                        // 调用 PlaceSearchHelper 进行地点搜索
                        PlaceSearchHelper.searchPlaces(query,
                                places -> {
                                    // 搜索结果不做处理
                                },
                                error -> {
                                    // 处理搜索错误的回调
                                    Log.e("PlaceSearch", "Autocomplete failed", error);
                                });
                    }

                    // FindAutocompletePredictionsRequest 请求自动建议的地点
                    FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                            .setSessionToken(token)  // AutocompleteSessionToken
                            .setQuery(s.toString())  // 用户输入的查询文本
                            .build();

                    // Each response replaces the whole suggestion list and installs a fresh
                    // ArrayAdapter, so the dropdown shows only the latest response's predictions.
                    placesClient.findAutocompletePredictions(request)
                            .addOnSuccessListener(response -> {
                                // 清空现有建议
                                suggestions.clear();

                                // 将每个建议添加到建议列表中
                                for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                                    // 获取 PlaceId
                                    String placeId = prediction.getPlaceId();
                                    // 获取地址描述
                                    String placeName = prediction.getFullText(null).toString();

                                    LogUtils.i("AutocompletePrediction", "AutocompletePrediction: " + placeName);


                                    // Recorded before the text is shown, so any text the dropdown
                                    // offers can be resolved to an id in the selection listener.
                                    placeIdMap.put(placeName, placeId);

                                    suggestions.add(placeName);
                                }

                                // 更新 AutoCompleteTextView 的适配器
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(DeviceSafePlaceFenceActivity.this, android.R.layout.simple_dropdown_item_1line, suggestions);
                                autoCompleteTextView.setAdapter(adapter);
                            })
                            .addOnFailureListener(e -> {
                                // 处理调用 Places API 时出现的错误
                                Log.e("Autocomplete Error", "Error fetching predictions: " + e.getMessage());
                            });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isProgrammaticChange) {
                    // 如果是程序设置的文本变化，跳过处理
                    return;
                }
                if (!TextUtils.isEmpty(s)) {
                    ivDel.setVisibility(View.VISIBLE);
                } else {
                    ivDel.setVisibility(View.GONE);
                }
                if (null == mapLocationListAdapter) return;
                if (!TextUtils.isEmpty(s)) {
                    //进行地理编码
                    geocoderHelper.addGeocoderTasks(s.toString().trim(), new GeocoderHelper.OnResult() {
                        @Override
                        public void onSuccess(List<Address> list) {
                            // Replaces the field's list reference rather than filling the old one,
                            // and the new list is then handed to the adapter through notifyData.
                            DeviceSafePlaceFenceActivity.this.datas = list;
                            mapLocationListAdapter.notifyData(datas);
                        }
                    });


                }
            }
        });
    }

    /**
     * Reads the launch extras. wifi_name is only displayed, imei appears only in the timeout log,
     * mac selects replies and is checked for connection, and wifi_mac is sent to the device.
     */
    private void initData() {
        geocoderHelper = new GeocoderHelper(activity);
        placesClient = Places.createClient(this);
        mapLocationListAdapter = new MapLocationListAdapter(activity, datas);
        lvLocation.setAdapter(mapLocationListAdapter);

        fenceBean = (DeviceFenceBean) getIntent().getSerializableExtra("bean");
        tvFenceName.setText(getIntent().getStringExtra("wifi_name"));
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        wifi_mac = getIntent().getStringExtra("wifi_mac");

    }

    /**
     * An empty address aborts silently, with no dialog or send. Otherwise the wait dialog is
     * shown, the request is sent, and a 40 * 1000 = 40000 ms timeout is armed. A matching reply
     * removes the timeout; if the timeout runs first, the failure dialog is shown instead.
     */
    private void saveDeviceFence() {

        if (TextUtils.isEmpty(autoCompleteTextView.getText().toString())) {
            return;
        }

        showWaitDialog();

        LogUtils.i(TAG, "wifimac===" + wifi_mac);
        // mService is only set once the bound service connects; doClick reaches this call only
        // while it is set.
        mService.sendDevSafePlaceWiFi(mac, wifi_mac);

        mHandler.postDelayed(dialogRunnable, 40*1000);
    }

    /**
     * Sets up the my-location layer, the optional dark style and the camera listeners, then
     * positions the camera on the existing fence or on the device's location.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (googleMap != null) {
            // Enable location layer if permission is granted
            if (ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            }

            // In dark mode the raw dark style is applied; a missing resource is ignored and the
            // default style stays.
            if(SharedPreferencesHelper.getInstance().getDarkModeFlag()){
                try {
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));
                } catch (Resources.NotFoundException ignored) {
                }
            }

            // Add a listener to detect when the camera stops moving
            mMap.setOnCameraIdleListener(() -> {
                // Get the center of the map when the camera stops moving
                CameraPosition cameraPosition = mMap.getCameraPosition();
                midLatLng = cameraPosition.target;

                // Update or add a circle based on the new location

                if(circle==null) {
                    CircleOptions circleOptions = new CircleOptions()
                            .center(midLatLng)
                            .radius(fenceBean!=null ? fenceBean.radius : minRadius) // Radius in meters
                            .strokeWidth(5)
                            .strokeColor(Color.parseColor("#FE0015")) // Red stroke
                            .fillColor(Color.parseColor("#26FE0015")); // Light red fill
                    circle = mMap.addCircle(circleOptions);
                }else{
                    circle.setCenter(midLatLng);
                }

                // If the user was dragging the map, reverse geocode to update the address
                if(userIsDragging)
                    reverseGeocode(midLatLng);

            });

            // Detect when the user starts dragging the map
            googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    if (reason == REASON_GESTURE) {
                        geocoderHelper.removeTasks();
                        // User has started dragging the map
                        userIsDragging = true;
                    }else {
                        userIsDragging = true;
                    }
                }
            });

            // An existing fence is shown at zoom 15; otherwise the device's own location is
            // requested.
            if(fenceBean!=null){
                LatLng latLng = new LatLng(fenceBean.lat, fenceBean.lng);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }else {
                getDeviceLocation();
            }

        }
    }

    // Method to get the device's current location
    private void getDeviceLocation() {

        if (mLocationCallback == null) {
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(@NonNull LocationResult locationResult) {
                    if (locationResult == null || locationResult.getLocations().size() <= 0)
                        return;
                    Location location = locationResult.getLocations().get(0);
                    if (location != null) {
                        // Update map with the device's current location
                        userIsDragging = true;
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

                        LocationNBHelper.getInstance().removeLocationUpdates(mLocationCallback);
                    }
                }
            };
        }

        // Start requesting location updates
        LocationNBHelper.getInstance().addLocationUpdates(activity, mLocationCallback, REQUEST_CHECK_LOCATION_SETTINGS, true);

    }

    /**
     * Only a RESULT_OK reply to the location-settings request retries the location lookup; other
     * codes and results are left to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Check which request we're responding to
        if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
            if (resultCode == RESULT_OK) {
                getDeviceLocation();
            }
        }
    }

    // Reverse geocoding method
    private void reverseGeocode(LatLng latLng) {
        new Thread(() -> { // Run in background thread
            Geocoder geocoder = new Geocoder(activity);
            try {
                List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    String addressText = address.getAddressLine(0); // Get full address

                    // Update the AutoCompleteTextView on the main thread
                    runOnUiThread(() -> {
                        // 设置标志，表示这是程序设置的文本
                        isProgrammaticChange = true;
                        autoCompleteTextView.setText(addressText); // Update the text field
                        isProgrammaticChange = false; // 重置标志
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Done requires a connected service that reports the device with this mac as connected;
     * otherwise it shows the need-connected dialog. Either back view finishes without setting a
     * result.
     */
    public void doClick(View view) {

        int i = view.getId();
        if (i == R.id.nb_safeplacefence_done) {

            if (mService != null && mService.getNBConnectState(mac)) {
                saveDeviceFence();
            } else {
                ShowNeedConnectedBLE();
            }


        } else if (i == R.id.nb_safeplacefence_backprox_button_bg || i == R.id.nb_safeplacefence_backprox_button) {
            finish();

        }

    }

    /**
     * Acts only while mServiceBound is set, so repeated calls are harmless. mService is cleared
     * here because onServiceDisconnected is not called after a deliberate unbind.
     */
    private void cancelService() {
        if (mServiceBound) {
            LogUtils.i(TAG, "cancelService");
            unbindService(mServiceConnection);
            mServiceBound = false;
            mService = null;
        }
    }

    /**
     * Any dialog of this kind that is still showing is dismissed before a new one replaces it, so
     * only one is visible.
     */
    private void ShowNeedConnectedBLE() {
        if (selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing())
            selfSignleButtonDialog.dismiss();
        selfSignleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfSignleButtonDialog.setMessage(R.string.need_connected_ble);
        selfSignleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSignleButtonDialog.dismiss();
            }
        });
        selfSignleButtonDialog.show();
    }

    /**
     * Drops any earlier binding first, then starts and binds the service with a "buttonType" extra
     * of -1. mServiceBound is set right after bindService without checking its result, so
     * cancelService will unbind later.
     */
    private void setupService() {
        cancelService();
        final Intent service = new Intent();
        service.putExtra("buttonType",-1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext,service);
        bindService(service, mServiceConnection, 0x1);
        mServiceBound = true;
    }

    /**
     * Shows the given string resource in a one-button dialog, closing any previous deny dialog
     * first so two are never stacked.
     */
    private void showDenyDialog(int id) {
        if (selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing())
            selfNoTitleSingleButtonDialog.dismiss();
        selfNoTitleSingleButtonDialog = null;

        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(getResources().getString(id));
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

}
