package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.utils.ComparatorGeocoderBean;
import com.dalnero.nbiot.utils.GeoUtil;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.DateUtil;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NewNBTrackerMapActivity extends BaseFragmentActivity implements
        LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {
    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();
    private String imei;
    private Context mContext;
    private DeviceModelDao deviceModelDao;
    private GoogleMap googleMap;
    double speed = 0;
    private DeviceModel mainDevice;
    private Marker mCurrentMarKer;
    private String loadDate;

    private static final String TAG = "NewNBTrackerMapActivity";
    private static final int BUFFER_SIZE = 20 * 1024; // 20KB

    private void executeHistoryList() {
        LogUtils.i(TAG, "executeHistoryDistance <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        // With fewer than 4 points, or in the "Personal belongings" and "Car" modes, no filtering
        // is done. The list is only put in reverse ComparatorGeocoderBean order, the same order
        // the filtered result ends up in.
        if (locations.size() < 4) {
            Collections.sort(locations, new ComparatorGeocoderBean());
            Collections.reverse(locations);
            return;
        }
        // An empty workingMode leaves the list unsorted and unfiltered. Note that mainDevice must
        // be non-null here.
        if (TextUtils.isEmpty(mainDevice.workingMode)) {
            return;
        }
        if (mainDevice.workingMode.equals("Personal belongings") || mainDevice.workingMode.equals("Car")) {
            Collections.sort(locations, new ComparatorGeocoderBean());
            Collections.reverse(locations);
            return;
        }

        ArrayList<LocationHistoryBean> filterHistoryList = new ArrayList<>();
        // Points before firstIndex are never examined and never kept. Filtering starts at the
        // first bean, which seeds both look-back slots.
        int firstIndex = getFistLocationBean();
        LocationHistoryBean firstBean = locations.get(firstIndex);
        filterHistoryList.add(firstBean);

        LocationHistoryBean nextBean, next2Bean, currentBean;
        LocationHistoryBean pre0Bean = firstBean, pre1Bean = firstBean;

        int seepd;

        double maxDist;
        float dist0_1;
        float dist1_2;
        float dist0_2;
        float dist0_3;
        float dist1_3;
        float dist1_m1;
        float dist2_m1;

        float dif0_1;
        int j = 1;
        LogUtils.i(TAG, "executeHistoryDistance firstIndex: " + firstIndex + " 过滤前: " + locations.size());
        // Indexes i+1 and i+2 are clamped to i, so near the end of the list nextBean and next2Bean
        // are the current point itself. The look-ahead distances then drop to zero instead of
        // going out of bounds.
        for (int i = firstIndex; i < locations.size(); i++) {
            nextBean = locations.get(i + 1 >= locations.size() ? i : i + 1);
            next2Bean = locations.get(i + 2 >= locations.size() ? i : i + 2);
            currentBean = locations.get(i);

            Log.i("nextBean", nextBean.toString());
            Log.i("next2Bean", next2Bean.toString());

            seepd = getSpeed(currentBean.getSpeed());
            dif0_1 = getTimeDif(currentBean, pre0Bean);
            maxDist = getMaxDistance(currentBean, dif0_1);
            dist0_1 = (float) GeoUtil.distanceMeter(currentBean.getLng(), currentBean.getLat(), pre0Bean.getLng(), pre0Bean.getLat());
            dist1_2 = (float) GeoUtil.distanceMeter(currentBean.getLng(), currentBean.getLat(), nextBean.getLng(), nextBean.getLat());
            dist0_2 = (float) GeoUtil.distanceMeter(pre0Bean.getLng(), pre0Bean.getLat(), nextBean.getLng(), nextBean.getLat());
            dist1_3 = (float) GeoUtil.distanceMeter(currentBean.getLng(), currentBean.getLat(), next2Bean.getLng(), next2Bean.getLat());
            dist0_3 = (float) GeoUtil.distanceMeter(pre0Bean.getLng(), pre0Bean.getLat(), next2Bean.getLng(), next2Bean.getLat());
            dist1_m1 = (float) GeoUtil.distanceMeter(currentBean.getLng(), currentBean.getLat(), pre1Bean.getLng(), pre1Bean.getLat());
            dist2_m1 = (float) GeoUtil.distanceMeter(nextBean.getLng(), nextBean.getLat(), pre1Bean.getLng(), pre1Bean.getLat());

            // Taking 0.01 off every distance and the time gap makes ties between equal distances
            // resolve the same way in each comparison below. A value of 0 becomes -0.01, so a
            // clamped look-ahead point always counts as closer than any real gap.
            maxDist -= 0.01;
            dist0_1 -= 0.01f;
            dist1_2 -= 0.01f;
            dist0_2 -= 0.01f;
            dist1_3 -= 0.01f;
            dist0_3 -= 0.01f;
            dist1_m1 -= 0.01f;
            dist2_m1 -= 0.01f;
            dif0_1 -= 0.01f;
            LogUtils.i("currentSource", currentBean.getSource());
            LogUtils.i("currentSource", "seepd" + seepd);

            // A point judged as drift leaves this block without being kept
            filter:
            {
                // Slow GPS fixes, at speed 3 or less, must also stay within the reachable distance
                // maxDist for the elapsed time. A fix outside that limit is dropped without any
                // triangle test.
                if (seepd <= 3 && "GPS".equals(currentBean.getSource())) {
                    LogUtils.i("GPS data", currentBean.getSource());
                    if (dist0_1 < maxDist) {
                        // This is a triangle test. If the previous kept point lies closer to the
                        // next point than either does to the current one, the current point sticks
                        // out as a spike. Under 35 m it is dropped outright; above that it is
                        // dropped only when the detour is more than twice the direct hop, e.g. 40
                        // m direct against 90 m out.
                        if (dist0_1 > dist0_2 && dist1_2 > dist0_2) {
                            if (dist0_2 < 35) {
                                j++;
                                break filter;
                            } else if (dist0_3 >= 35 && (dist0_2 * 2 < dist0_1 || dist0_2 * 2 < dist1_2)) {
                                j++;
                                break filter;
                            }
                        }
                        // This is the same spike test, using the point two ahead. It catches a
                        // drifted point that is followed by a second drifted point.
                        if (dist0_1 > dist0_3 && dist1_3 > dist0_3) {
                            if (dist0_3 < 35) {
                                j++;
                                break filter;
                            } else if (dist0_3 >= 35 && (dist0_3 * 2 < dist0_1 || dist0_3 * 2 < dist1_3)) {
                                j++;
                                break filter;
                            }
                        }
                        // This is the spike test looking back through pre1Bean. A current point
                        // far from both earlier kept points, while the next point is close to
                        // pre1Bean, is treated as a jump.
                        if (dist0_1 > dist2_m1 && dist1_m1 > dist2_m1) {
                            if (dist2_m1 < 35) {
                                j++;
                                break filter;
                            } else if (dist2_m1 >= 35 && (dist2_m1 * 2 < dist0_1 || dist2_m1 * 2 < dist1_m1)) {
                                j++;
                                break filter;
                            }
                        }
                        pre1Bean = pre0Bean;
                        pre0Bean = currentBean;
                        j = 1;

                        filterHistoryList.add(currentBean);
                    } else {
                        j++;
                    }
                } else if ("APP".equals(currentBean.getSource())) {
                    if (dist0_1 > dist0_2 && dist1_2 > dist0_2) {
                        if (dist0_2 < 35) {
                            j++;
                            break filter;
                        } else if (dist0_3 >= 35 && (dist0_2 * 2 < dist0_1 || dist0_2 * 2 < dist1_2)) {
                            j++;
                            break filter;
                        }
                    }
                    if (dist0_1 > dist0_3 && dist1_3 > dist0_3) {
                        if (dist0_3 < 35) {
                            j++;
                            break filter;
                        } else if (dist0_3 >= 35 && (dist0_3 * 2 < dist0_1 || dist0_3 * 2 < dist1_3)) {
                            j++;
                            break filter;
                        }
                    }
                    if (dist0_1 > dist2_m1 && dist1_m1 > dist2_m1) {
                        if (dist2_m1 < 35) {
                            j++;
                            break filter;
                        } else if (dist2_m1 >= 35 && (dist2_m1 * 2 < dist0_1 || dist2_m1 * 2 < dist1_m1)) {
                            j++;
                            break filter;
                        }
                    }
                    pre1Bean = pre0Bean;
                    pre0Bean = currentBean;
                    j = 1;

                    filterHistoryList.add(currentBean);
                } else {
                    // For any other source, points with speed 3 or less are kept without testing.
                    // Only faster points go through the spike tests.
                    if (seepd > 3) {
                        if (dist0_1 > dist0_2 && dist1_2 > dist0_2) {
                            if (dist0_2 < 35) {
                                j++;
                                break filter;
                            } else if (dist0_3 >= 35 && (dist0_2 * 2 < dist0_1 || dist0_2 * 2 < dist1_2)) {
                                j++;
                                break filter;
                            }
                        }
                        if (dist0_1 > dist0_3 && dist1_3 > dist0_3) {
                            if (dist0_3 < 35) {
                                j++;
                                break filter;
                            } else if (dist0_3 >= 35 && (dist0_3 * 2 < dist0_1 || dist0_3 * 2 < dist1_3)) {
                                j++;
                                break filter;
                            }
                        }
                        if (dist0_1 > dist2_m1 && dist1_m1 > dist2_m1) {
                            if (dist2_m1 < 35) {
                                j++;
                                break filter;
                            } else if (dist2_m1 >= 35 && (dist2_m1 * 2 < dist0_1 || dist2_m1 * 2 < dist1_m1)) {
                                j++;
                                break filter;
                            }
                        }
                    }
                    pre1Bean = pre0Bean;
                    pre0Bean = currentBean;
                    j = 1;

                    filterHistoryList.add(currentBean);
                }
            }
            LogUtils.i(TAG, "disssss: " + TimeUtil.gmtToLocalTimeInHourMinSec(currentBean.getTimestamp()) + "dist0_1" +
                    ":" + dist0_1 + "dist0_2:" + dist0_2 + "dist1_2:" + dist1_2 + "dist0_3:" + dist0_3);
            LogUtils.i(TAG, "executeHistoryDistance time: " + TimeUtil.gmtToLocalTimeInHourMinSec(currentBean.getTimestamp()) + "dist2_m1==:" + dist2_m1 + "dist1_m1:"
                    + dist1_m1 + "dist0_1:==" + dist0_1 + "dist1_2==:" + dist1_2 + "dist0_3==:" + dist0_3 + "dist1_3:" + dist1_3 + " dist0_2" + dist0_2
                    + " maxDist==: " + maxDist + " speed: " + seepd + " source: " + currentBean.getSource() + " report: "
                    + mainDevice.reportingInterval + " timeMulti: " + j + "difmin==" + dif0_1);
        }
        // The filtered list replaces locations in place, so the caller keeps its reference to the
        // same list object.
        locations.clear();

        Collections.sort(filterHistoryList, new ComparatorGeocoderBean());
        Collections.reverse(filterHistoryList);
        locations.addAll(filterHistoryList);

        LogUtils.i(TAG, "executeHistoryDistance firstIndex: " + firstIndex + " 过滤后: " + locations.size());


    }

    /**
     * Reads the whole asset into memory in BUFFER_SIZE chunks and decodes it as UTF-8. Returns
     * null if the asset cannot be read.
     */
    private String loadConfig() {
        LogUtils.i(TAG, "loadConfigA: ready loadConfigA");
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = getAssets().open("history.json");
            outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            LogUtils.i(TAG, "loadConfigA: ready open");
            return outputStream.toString("utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.i(TAG, "loadConfigA: error");
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                LogUtils.i(TAG, "loadConfigA: close");
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.i(TAG, "loadConfigA: close error");
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Night mode "no" stores true and loads the dark style, while "yes" stores false and loads
        // the normal style. The stored flag and the chosen style are both the inverse of the mode
        // name. A missing style resource is ignored and leaves the current style in place.
        int flag = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int check = this.getResources().getConfiguration().uiMode;
        switch (flag) {
            case Configuration.UI_MODE_NIGHT_NO:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
                try {
                    // Customise the styling of the base map
                    googleMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    mContext, R.raw.map_style_dark));

                } catch (Resources.NotFoundException e) {

                }
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
                try {
                    // Customise the styling of the base map
                    googleMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    mContext, R.raw.map_style_normal));

                } catch (Resources.NotFoundException e) {

                }
                break;

        }
    }

    public void StartLive() {
        String user_token = SharedPreferencesHelper.getInstance().getToken();
        String url = "nb/api/device/updateDeviceInfo?token=" +
                user_token;
        Api.updateDeviceInfo(mContext, url, imei, 2, 1, new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                // Only an HTTP 200 response parses the body into a DeviceModel. That model
                // replaces mainDevice, is saved through the DAO and refreshes the view. Bad JSON
                // is ignored and leaves the old device untouched.
                if (response.code() == 200 && response.isSuccessful()) {
                    String responseString;
                    responseString = response.body();
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        DeviceModel deviceModel = new Gson().fromJson(jsonObject.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        LogUtils.i("StartLive", deviceModel.toString());
                        deviceModelDao.add(deviceModel);

                        refreshStripeDeviceModel();
                    } catch (JSONException exception) {

                    }
                }
            }
        });
    }

    /**
     * Moves the marker in a straight line over 500 ms, stepping about every 16 ms on the thread
     * the Handler was created on. The start point goes through a screen-projection round trip, so
     * it is snapped to pixel precision.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = googleMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Once elapsed passes the duration, t reaches or exceeds 1, so the last frame
                // lands on toPosition or just beyond it. No further frame is posted after that.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    private void placeMarkerOnMap(LatLng location) {

        // The old marker is always removed first, so at most one location marker exists at a time.
        if (mCurrentMarKer != null) {
            mCurrentMarKer.remove();
            mCurrentMarKer = null;
        }
        if (mCurrentMarKer == null) {

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(location.latitude, location.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.goolg_map_location_icon));
            mCurrentMarKer = googleMap.addMarker(markerOptions);
            mCurrentMarKer.setPosition(location);
        }
    }

    private static final String CSV_FILE_PREFIX = "Locations(SN-";
    private static final String CSV_FOLDER = "LocationInfo";

    private static final String OUTPUT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Nothing is exported for an empty list or a device without a serial number. For serial ABC
     * the file name is "Locations(SN-ABC)" followed by the short date and ".csv".
     */
    private void writeCsv() {
        if (locations == null || locations.isEmpty()) return;

        if (mainDevice == null || TextUtils.isEmpty(mainDevice.sn)) {
            LogUtils.e(TAG, "Invalid device info");
            return;
        }

        File outputFile;
        String shortDate = DateUtil.getYearMonthDayStr(loadDate);

        // 生成基础文件名（不含路径）
        String baseFileName = CSV_FILE_PREFIX + mainDevice.sn + ")" + shortDate + ".csv";

        try {
            // API 34及以上使用MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                outputFile = createFileUsingMediaStore(baseFileName);
            } else {
                // 确保有可用的存储目录
                outputFile = createSafeOutputFile(baseFileName);
            }
        } catch (IOException e) {
            // 无法创建文件时放弃导出
            return;
        }

        // An IOException goes to handleWriteError along with the file. Any other failure,
        // including a SecurityException raised while writing, is dropped silently.
        try {
            writeCsvData(outputFile);
            shareCsvFile(outputFile, baseFileName);
        } catch (IOException e) {
            handleWriteError(e, outputFile);
        } catch (Exception e) {
            // 其他异常被忽略
        }
    }

    /**
     * If a file with the same name already exists, a local yyyyMMdd_HHmmss suffix is added before
     * ".csv". Two exports within the same second can still collide, and createNewFile then fails
     * with an IOException.
     */
    private File createSafeOutputFile(String fileName) throws IOException {
        // 检查API 34及以上所需权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (!checkAndroid16Permissions()) {
                requestAndroid16Permissions();
                throw new SecurityException("Android 16 permissions required");
            }
        }

        File directory = getSafeStorageDirectory();
        File file = new File(directory, fileName);

        // 处理文件名冲突
        if (file.exists()) {
            String newName = fileName.replace(".csv",
                    "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".csv");
            file = new File(directory, newName);
        }

        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new IOException("Failed to create directory: " + file.getParent());
        }

        if (!file.createNewFile()) {
            throw new IOException("Failed to create file: " + file.getAbsolutePath());
        }

        return file;
    }

    /**
     * The app-specific Documents/LocationInfo folder is tried first, then internal
     * files/LocationInfo. An IOException is thrown only when neither can be created.
     */
    private File getSafeStorageDirectory() throws IOException {
        // 优先使用应用专属目录
        File appDir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                CSV_FOLDER);
        if (!appDir.exists() && !appDir.mkdirs()) {
            // 回退到内部存储
            appDir = new File(mContext.getFilesDir(), CSV_FOLDER);
            if (!appDir.exists() && !appDir.mkdirs()) {
                throw new IOException("No writable storage available");
            }
        }
        return appDir;
    }

    private void writeCsvData(File file) throws IOException {
        BufferedWriter writer = null;
        CSVPrinter csvPrinter = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));

            // Every field is quoted and a backslash is used as the escape character. Columns are
            // written as lng before lat, matching the header order.
            CSVFormat csvFormat = CSVFormat.DEFAULT
                    .withHeader("Time", "Longitude", "Latitude", "Speed(mph)", "Address")
                    .withQuoteMode(QuoteMode.ALL)
                    .withEscape('\\');

            csvPrinter = new CSVPrinter(writer, csvFormat);

            for (LocationHistoryBean bean : locations) {
                // 统一错误处理
                String time = formatTime(bean.getTimestamp(), OUTPUT_DATE_FORMAT);
                // Coordinates are round-tripped through a string so that a value that does not
                // parse becomes 0.0 instead of throwing. A null boxed value would give "null",
                // which also becomes 0.0.
                double lat = safeDoubleValue("" + bean.getLat());
                double lng = safeDoubleValue("" + bean.getLng());
                int speed = calculateSpeedMph(bean.getSpeed());
                String address = safeStringValue(bean.getAddress());

                csvPrinter.printRecord(time, lng, lat, speed, address);
            }

            csvPrinter.flush();
        } finally {
            // The printer is closed before the writer. Both are closed even when writing fails,
            // and the exception still propagates.
            closeQuietly(csvPrinter);
            closeQuietly(writer);
        }
    }

    /**
     * If conversion fails, the raw timestamp is returned unchanged, so a malformed time still
     * yields a row.
     */
    private String formatTime(String timestamp, String format) {
        try {
            return TimeUtil.UTCChangeToLocal(timestamp, format);
        } catch (Exception e) {
            return timestamp;
        }
    }

    private double safeDoubleValue(String value) {
        if (TextUtils.isEmpty(value)) return 0.0;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

}
