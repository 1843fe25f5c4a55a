/*
 * Lets the user place a circular geofence for a device on a map and saves it to the server, either
 * updating the fence passed in the intent or creating a new one for the given IMEI. The map
 * camera's centre is the fence centre: each time the camera stops, midLatLng and the circle follow
 * it. The camera moves on a place chosen from the autocomplete box, a row tapped in the location
 * list, the saved fence or the current device location. The vertical seek bar sets the radius, and
 * typed text feeds both Places autocomplete and a geocoder lookup. A map drag fills the address
 * box by reverse geocoding, guarded by isProgrammaticChange so the text watcher does not react to
 * that text.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.adapter.MapLocationListAdapter;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.ui.SileNotileDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.model.DeviceFenceBean;
import com.dalnero.cube.utility.GeocoderHelper;
import com.dalnero.nbiot.utils.LocationNBHelper;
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
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceVirtualFenceActivity extends BaseFragmentActivity implements OnMapReadyCallback {
    private Context mContext;
    private GoogleMap mMap;
    private EditText etFenceName;
    private ListView lvLocation;
    private ImageView ivDel;
    private TextView tvMeters;
    /**
     * Smallest allowed radius in metres; seek bar progress is an offset from it, so progress p
     * means a radius of p + 200.
     */
    private int minRadius = 200;
    private String imei;
    private DeviceFenceBean fenceBean;
    private Circle circle;
    private GeocoderHelper geocoderHelper;
    /**
     * Geocoder results shown in lvLocation; replaced as a whole on each geocoder success, and
     * indexed by list position when a row is tapped.
     */
    private List<Address> datas = new ArrayList<>();
    private MapLocationListAdapter mapLocationListAdapter;
    private VerticalSeekBar mySeekBar;
    PlacesClient placesClient;
    /**
     * One session token is reused for every prediction request made while this screen is open.
     */
    AutocompleteSessionToken token;
    ArrayAdapter<String> adapter;
    AutoCompleteTextView autoCompleteTextView;
    String Adders = "";
    /**
     * Set to true only while reverse geocoding writes the address, so both text watcher callbacks
     * return at once instead of sending a new search.
     */
    boolean isProgrammaticChange = false;
    /**
     * Request code passed to the location helper and matched in onActivityResult to retry the
     * location request.
     */
    private static int REQUEST_CHECK_LOCATION_SETTINGS = 0x4E23;
    private LocationCallback mLocationCallback;
    private SileNotileDialog selfNoTitleSingleButtonDialog;
    /**
     * Current fence centre, which is the map camera target after each camera idle; save refuses to
     * run while it is null.
     */
    private LatLng midLatLng;
    /**
     * True after a user gesture starts a camera move, false after any other move; decides whether
     * the next camera idle reverse geocodes the centre.
     */
    private boolean userIsDragging;
    private InputMethodManager inputManager;

    protected FragmentActivity activity;
    /**
     * Maps each prediction's full text to its place id so a chosen dropdown string can be turned
     * back into a place to fetch; entries are only overwritten, never removed.
     */
    private Map<String, String> placeIdMap = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_fence);
        applyInsets(findViewById(R.id.root));
        activity = this;
        mContext = this;
        // initView must run first because initData writes into the views it looks up; the map is
        // requested last and set up later in onMapReady.
        initView();
        initData();

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void initView() {
        etFenceName = findViewById(R.id.et_fence_name);
        mySeekBar = findViewById(R.id.mySeekBar);
        lvLocation = findViewById(R.id.lv_location);
        ivDel = findViewById(R.id.iv_del);
        tvMeters = findViewById(R.id.tv_meters);
        // Progress runs from 0 to 4800, so the radius spans 200 to 5000 metres.
        mySeekBar.setMax(4600 + minRadius);
        autoCompleteTextView = findViewById(R.id.autocomplete_address);
        List<String> suggestions  =new ArrayList<>();
        autoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            String selectedPlace = (String) parent.getItemAtPosition(position);
            // The dropdown holds only strings, so the place id comes from placeIdMap; if two
            // predictions share the same text, the later one's id is used.
            String selectedPlaceId = placeIdMap.get(selectedPlace);

            if (selectedPlaceId != null) {
                // Only id and coordinates are requested, which is all that is needed to move the
                // camera.
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG);
                FetchPlaceRequest request = FetchPlaceRequest.newInstance(selectedPlaceId, fields);

                placesClient.fetchPlace(request)
                        .addOnSuccessListener(response -> {
                            Place place = response.getPlace();
                            // Writing midLatLng here is provisional; the camera move below ends in
                            // a camera idle that sets it again from the camera target.
                            midLatLng = place.getLatLng();
                            if (midLatLng != null) {
                                Log.d("Place LatLng", "Latitude: " + midLatLng.latitude + ", Longitude: " + midLatLng.longitude);
                                LatLng latLng = new LatLng(midLatLng.latitude, midLatLng.longitude);
                                // Zoom 12 here differs from the 17 used for geocoder list rows and
                                // the 15 used for saved fences and the device location.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f));
                            }
                            // 隐藏键盘
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
                            }
                        })
                        .addOnFailureListener(exception -> {
                            Log.e("Fetch Place Error", "Error fetching place details: " + exception.getMessage());
                        });
            } else {
                Log.e("Place Fetch Error", "PlaceId not found for selected place: " + selectedPlace);
            }
        });

        mySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Radius changes are ignored until the first camera idle has created the circle.
                if (circle != null) {
                    // For example, progress 300 gives a 500 m circle and the label "500m".
                    circle.setRadius(progress + minRadius);
                    tvMeters.setText(progress + minRadius + "m");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the text watcher, which hides this button again because
                // the text is now empty.
                autoCompleteTextView.setText("");
            }
        });

        lvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                  // Position indexes datas, the list last handed to the adapter by the geocoder
                  // callback.
                  Address address = datas.get(position);
                  LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                  mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
                  // Assumes the circle already exists, which is true once the map has reached its
                  // first camera idle.
                  circle.setCenter(latLng);
                  lvLocation.setVisibility(View.GONE);
             }
         });
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isProgrammaticChange) return;
                // Empty text sends no request, so the previous suggestions stay in place.
                if (!s.toString().isEmpty()) {
                    // 创建自动完成预测请求
                    FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                            .setSessionToken(token)
                            .setQuery(s.toString())
                            .build();
                    placesClient.findAutocompletePredictions(request).addOnSuccessListener(response -> {
                        // The same suggestions list is reused and given to each new adapter;
                        // clearing it first drops the previous query's entries.
                        suggestions.clear();
                        for (com.google.android.libraries.places.api.model.AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                            String placeId = prediction.getPlaceId();
                            // Full text is used both as the shown suggestion and as the key in
                            // placeIdMap.
                            String  primaryText = prediction.getFullText(null).toString();
                            LogUtils.i("AutocompletePrediction","AutocompletePrediction: "+primaryText);
                            placeIdMap.put(primaryText, placeId);
                            suggestions.add(primaryText);
                        }
                        runOnUiThread(() -> {
                            // 创建适配器并设置给 AutoCompleteTextView
                            adapter = new ArrayAdapter<>(DeviceVirtualFenceActivity.this, android.R.layout.simple_dropdown_item_1line, suggestions);
                            autoCompleteTextView.setAdapter(adapter);
                            LogUtils.i("suggestions","suggestions: "+suggestions.size());
                            adapter.notifyDataSetChanged();
                        });
                    }).addOnFailureListener(exception -> {
                        Log.e("Autocomplete Error", "Error fetching predictions: " + exception.getMessage());
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isProgrammaticChange) return;
                // The clear button shows only while there is text to clear.
                if (!TextUtils.isEmpty(s)) {
                    ivDel.setVisibility(View.VISIBLE);
                } else {
                    ivDel.setVisibility(View.GONE);
                }
                // Geocoder lookups run only when a list adapter exists and the text is not empty;
                // the trimmed text is the query.
                if (null!=mapLocationListAdapter&&!TextUtils.isEmpty(s)) {
                    geocoderHelper.addGeocoderTasks(s.toString().trim(), new GeocoderHelper.OnResult() {
                        @Override
                        public void onSuccess(List<Address> addresses) {
                            // Replacing datas keeps the list rows and the tap handler's positions
                            // in step with what the adapter shows.
                            datas = addresses;
                            mapLocationListAdapter.notifyData(datas);
                        }
                    });
                }

            }
        });
    }
    private String getPlaceIdFromPrediction(String placeName) {
        // Returns the place id stored for the exact text of a prediction, or null if no prediction
        // had that text.
        return placeIdMap.get(placeName);
    }


    private void initData() {
        geocoderHelper = new GeocoderHelper(activity);
        token = AutocompleteSessionToken.newInstance();

        // The client must exist before the address text is set below, because that setText fires
        // the text watcher, which calls placesClient.
        placesClient = Places.createClient(this);
        lvLocation.setAdapter(mapLocationListAdapter);
        fenceBean = (DeviceFenceBean) getIntent().getSerializableExtra("bean");
        imei = getIntent().getStringExtra("imei");
        if (null != fenceBean) {
            // Editing converts the stored radius back to a progress offset, e.g. a 1000 m fence
            // gives progress 800; the circle does not exist yet, so only the label below shows it.
            mySeekBar.setProgress(fenceBean.radius - minRadius);
            etFenceName.setText(fenceBean.placeName);
            autoCompleteTextView.setText(fenceBean.address);
            tvMeters.setText(fenceBean.radius + "m");
        } else {
            // A new fence starts at the 200 m minimum, matching the radius the circle is created
            // with.
            tvMeters.setText("200m");
        }
    }

    private boolean saveDeviceFence() {
        // Missing address, centre or circle makes the save return false without any message; only
        // a missing name shows a dialog.
        if (TextUtils.isEmpty(autoCompleteTextView.getText().toString())) return false;
        if (null == midLatLng || null == circle) return false;
        if (TextUtils.isEmpty(etFenceName.getText().toString())) {
            ShowSetSuccessDialog(R.string.plasse_fence_name);
            return false;
        }
        // A fence passed in the intent means update by its id; otherwise a new fence is created
        // for the intent's IMEI.
        if (null != fenceBean) {
            showWaitDialog();
            String json = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("imei", fenceBean.imei);
                jsonObject.put("id", fenceBean._id);
                jsonObject.put("lat", midLatLng.latitude); // 纬度
                jsonObject.put("lng", midLatLng.longitude); // 经度
                jsonObject.put("placeName", etFenceName.getText().toString()); // 地址名字
                // The radius is truncated to whole metres, e.g. 512.7 becomes 512.
                jsonObject.put("radius", (int) circle.getRadius()); // 面积半径
                jsonObject.put("address", autoCompleteTextView.getText().toString());
                json = jsonObject.toString();
            } catch (JSONException e) {
            }
            Api.updateFenseById(mContext, json, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (null != response && response.isSuccessful()) {
                        // Only a successful response sets RESULT_OK, so the caller can tell
                        // whether to reload; in every case the screen closes.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        finish();
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    finish();
                }
            });
        } else {
            showWaitDialog();
            String json = "";

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("imei", imei);
                jsonObject.put("lat", midLatLng.latitude); // 纬度
                // New fences start enabled, with alerts on both entry and exit; updates leave
                // these flags as they were on the server.
                jsonObject.put("exitEnable", true);
                jsonObject.put("enterEnable", true);
                jsonObject.put("enable", true);
                jsonObject.put("lng", midLatLng.longitude); // 经度
                jsonObject.put("placeName", etFenceName.getText().toString()); // 地址名字
                jsonObject.put("radius", (int) circle.getRadius()); // 半径大小
                jsonObject.put("address", autoCompleteTextView.getText().toString());
                json = jsonObject.toString();
            } catch (JSONException e) {
            }
            Api.createFense(activity, json, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (null != response && response.isSuccessful()) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        finish();
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    finish();
                }
            });
        }
        // True means a request was sent, not that it succeeded.
        return true;
    }


    private boolean isCanLocation() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        //gps定位
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        //网络定位
        boolean isNetWorkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Non short-circuit OR, so both providers are queried; either one being on is enough.
        boolean isLocation = isGpsProvider | isNetWorkProvider;
        return isLocation;
    }
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            // The my-location layer is turned on only if fine location is already granted; no
            // permission is asked for here.
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
            boolean darkModeFlag = SharedPreferencesHelper.getInstance().getDarkModeFlag();
            if(darkModeFlag){
                try {
                    // A missing style resource leaves the default map style.
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));
                } catch (Resources.NotFoundException e) {
                }
            }
            mMap.setOnCameraIdleListener(() -> {
                // 更新中心位置
                midLatLng = mMap.getCameraPosition().target;
                if (circle == null) {
                    CircleOptions circleOptions = new CircleOptions()
                            .center(midLatLng)
                            .radius(fenceBean != null ? fenceBean.radius : minRadius)
                            .strokeWidth(5)
                            .strokeColor(Color.parseColor("#FE0015"))
                            .fillColor(Color.parseColor("#26FE0015"));

                    circle = mMap.addCircle(circleOptions);
                } else {
                    circle.setCenter(midLatLng);
                }
                if (userIsDragging) {
                    // Only moves that follow a user gesture (or a device location fix) rewrite the
                    // address, so choosing a place does not overwrite the chosen text.
                    reverseGeocode(midLatLng);
                }
            });
            mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        // 用户触发
                        geocoderHelper.removeTasks();
                        userIsDragging = true;
                    } else {
                        userIsDragging = false; // 非用户触发
                    }
                }
            });
            // Move the camera to the saved fence, or to the device location
            if (null != fenceBean) {
                LatLng sydney = new LatLng(fenceBean.lat, fenceBean.lng);
                // Zoom 15 frames a saved fence; its centre becomes midLatLng at the next camera
                // idle.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 15));
            } else {
                getDeviceLocation();
            }
        }
    }

    private void reverseGeocode(LatLng latLng) {
        // Geocoder lookups block, so this runs on a new thread and posts the text back to the UI
        // thread.
        new Thread(() -> {
            try {
                Geocoder geocoder = new Geocoder(activity);
                // At most one address is asked for; only its first address line is used.
                List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    // 获取地址字符串
                    Address address = addresses.get(0);
                    String addressText = address.getAddressLine(0); // 完整地址

                    // 更新 UI
                    runOnUiThread(() -> {
                        // 设置主 EditText 文本
                        isProgrammaticChange = true;
                        // The flag is true around this setText, so the text watcher skips both the
                        // Places query and the geocoder search for this text.
                        autoCompleteTextView.setText(addressText);
                        isProgrammaticChange = false;
                    });
                }
            } catch (IOException e) {
                // On a lookup failure the address box keeps its current text.
                e.printStackTrace();
            }
        }).start();
    }

    private void ShowSetSuccessDialog(int resId) {
        // Any dialog still showing is closed first so only one is on screen at a time.
        if (null != selfNoTitleSingleButtonDialog && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
        }
        selfNoTitleSingleButtonDialog = new SileNotileDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(resId);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SileNotileDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

    private void getDeviceLocation() {
        // The callback is created once and reused, so a retry from onActivityResult and onDestroy
        // refer to the same registration.
        if (null == mLocationCallback) {
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // 处理位置更新
                    if (locationResult == null || locationResult.getLocations().size() <= 0)
                        return;
                    Location location = locationResult.getLocations().get(0);
                    if (location != null) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f)); // Zoom to the user's location
                        // Marking the move as user-driven makes the next camera idle reverse
                        // geocode the device location into the address box.
                        userIsDragging = true;
                        // 获取到一次位置后移除监听器，避免持续更新
                        LocationNBHelper.getInstance().removeLocationUpdates(mLocationCallback);
                    }
                }
            };
        }
        // The helper is given the request code so that, if location settings need resolving, the
        // answer comes back through onActivityResult.
        LocationNBHelper.getInstance().addLocationUpdates(activity, mLocationCallback, REQUEST_CHECK_LOCATION_SETTINGS, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Location is requested again only when the settings request returns RESULT_OK; cancelling
        // leaves the map where it is.
        if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            getDeviceLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing updates here stops further callbacks, which would otherwise move a map that
        // belongs to a destroyed screen.
        if (null != mLocationCallback) {
            LocationNBHelper.getInstance().removeLocationUpdates(mLocationCallback);
        }
        super.onDestroy();
    }

    public void doClick(View view) {
        // Both back views simply close the screen without saving; the done view starts the save,
        // which closes the screen once the server answers.
        switch (view.getId()) {
            case R.id.nb_backprox_button:
            case R.id.nb_backprox_button_bg:
                finish();
                break;
            case R.id.nb_smartalert_done:
                saveDeviceFence();
                break;
            default:
                break;
        }
    }
}
