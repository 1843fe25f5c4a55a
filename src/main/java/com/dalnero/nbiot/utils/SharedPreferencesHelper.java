package com.dalnero.nbiot.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalnero.cube.application.MyApplication;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.model.DeviceAlarmTone;
import com.dalnero.nbiot.model.FlyModeBean;
import com.google.gson.Gson;

import java.util.List;

/**
 * One SharedPreferences file for the tracker side: the server token and user id, the display
 * flags, counters and time stamps of the prompts, and the tracker settings saved per IMEI (as
 * JSON). Each member reads or writes one key.
 */
public class SharedPreferencesHelper {
    private static final String SP_NAME = "nbiot_sp";

    // keys
    public static final String KEY_TOKEN = "token";
    public static final String KEY_UID = "uid";
    /** true once the permissions screen has been passed */
    public static final String KEY_PERMISSION_FLAG = "permissionFlag";
    private static final String KEY_DARK_MODE = "darkMode";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_LAT_LNG = "latLng";
    private static final String KEY_HISTORY_INFO = "historyInfo";
    private static final String KEY_PRECISE_POSITIONING = "precise positioning";
    private static final String KEY_FLY_MODE = "FlyMode";
    private static final String KEY_ALARM_TONE = "AlarmTone";
    private static final String KEY_SAFE_PLACE_LIST = "SafePlaceList";

    private static SharedPreferencesHelper instance;
    private final Context context;
    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    private SharedPreferencesHelper(Context context) {
        this.context = context;
        this.sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesHelper getInstance() {
        return getInstance(MyApplication.getContext());
    }

    /**
     * Kept for the application context; made again when the application changes.
     */
    public static synchronized SharedPreferencesHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new SharedPreferencesHelper(appContext);
        }
        return instance;
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /** "" when not set */
    public String getString(String key) {
        return sp.getString(key, "");
    }

    /** -1 when not set (e.g. "notificationNum" == -1 means the notice was never shown) */
    public int getInt(String key) {
        return sp.getInt(key, -1);
    }

    /** 0 when not set, for the counters */
    public int getInt2(String key) {
        return sp.getInt(key, 0);
    }

    public long getLong(String key) {
        return sp.getLong(key, 0L);
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public String getToken() {
        return sp.getString(KEY_TOKEN, "");
    }

    public String getUid() {
        return sp.getString(KEY_UID, "");
    }

    public boolean getPermissionFlag() {
        return sp.getBoolean(KEY_PERMISSION_FLAG, false);
    }

    // 深色模式
    public void saveDarkModeFlag(boolean flag) {
        put(KEY_DARK_MODE, flag);
    }

    public boolean getDarkModeFlag() {
        return sp.getBoolean(KEY_DARK_MODE, false);
    }

    // 地图上显示定位精度圈
    public void saveAccuracyFlag(boolean flag) {
        put(KEY_ACCURACY, flag);
    }

    public boolean getAccuracyFlag() {
        return sp.getBoolean(KEY_ACCURACY, false);
    }

    // 显示经纬度
    public void saveLatLngFlag(boolean flag) {
        put(KEY_LAT_LNG, flag);
    }

    public boolean getLatLngFlag() {
        return sp.getBoolean(KEY_LAT_LNG, false);
    }

    // 历史轨迹信息
    public void saveHistoryInfoFlag(boolean flag) {
        put(KEY_HISTORY_INFO, flag);
    }

    public boolean getHistoryInfoFlag() {
        return sp.getBoolean(KEY_HISTORY_INFO, false);
    }

    public boolean getPrecisePositioningFlag() {
        return sp.getBoolean(KEY_PRECISE_POSITIONING, false);
    }

    // 飞行模式, per IMEI
    public void saveDeviceFlyModeBean(String imei, FlyModeBean flyModeBean) {
        put(imei + KEY_FLY_MODE, gson.toJson(flyModeBean));
    }

    /** null when nothing was saved for this IMEI */
    public FlyModeBean getDeviceFlyModeBean(String imei) {
        String json = sp.getString(imei + KEY_FLY_MODE, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, FlyModeBean.class);
    }

    // 铃声, per IMEI
    public void saveDeviceAlarmtone(String imei, DeviceAlarmTone deviceAlarmTone) {
        put(imei + KEY_ALARM_TONE, gson.toJson(deviceAlarmTone));
    }

    // 安全地点列表, per IMEI
    public void saveSafePlace(String imei, List<DeviceModel.SafePlaceBean> safePlaceList) {
        put(imei + KEY_SAFE_PLACE_LIST, gson.toJson(safePlaceList));
    }
}
