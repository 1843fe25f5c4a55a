package com.dalnero.cube.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.database.BleSettingsRecordDBManager;
import com.dalnero.cube.database.LostRecordDBManager;
import com.dalnero.cube.net.CrashHandler;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.MyObjectBox;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import io.objectbox.BoxStore;

/**
 * The manifest's Application: app-wide state flags, the Bluetooth adapter, the ObjectBox store of
 * the nbiot DAOs and the phone's identity strings.
 */
public class MyApplication extends Application implements androidx.work.Configuration.Provider {
    private static final String TAG = "MyApplication";
    private static final String PREFS_NAME = "my_application";
    private static final String KEY_UNIQUE_ID = "unique_id";

    private static MyApplication instance;

    // ObjectBox store, built on first use in this Application's files dir
    private static BoxStore boxStore;
    private static File boxStoreDir;

    /** BleProfileService sets it while it runs; receivers start the service only when false. */
    public static boolean isServiceRunning = false;
    /** true while the home screen is in the background */
    public static boolean isAppBackgroundRunning = false;

    // 首页提示条已关闭的标记 (home screen banner-dismiss flags)
    public static boolean location_switch = false;
    public static boolean ble_switch = false;
    public static boolean ble_connect_permission = false;
    public static boolean no_subscriotion = false;
    public static boolean cilkcrad = false;

    /** The tracker found for the SUOTA update, read by the GPS SUOTA manager and connect task. */
    public BluetoothDevice device;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 本地数据库 (nothing else calls initializeInstance)
        BleConnectedRecordDBManager.initializeInstance(this);
        BleSettingsRecordDBManager.initializeInstance(this);
        LostRecordDBManager.initializeInstance(this);

        // OkGo 必须初始化; 会话 cookie 存在 SharedPreferences (NetSignInActivity 登录时再换成它的全局设置)
        com.lzy.okgo.OkGo.getInstance().init(this).setOkHttpClient(new okhttp3.OkHttpClient.Builder()
                .cookieJar(new com.lzy.okgo.cookie.CookieJarImpl(new com.lzy.okgo.cookie.store.SPCookieStore(this))).build());

        // 客服 (Zendesk): the help centre and ticket list of the home screen and About open only once the SDK is set up
        zendesk.core.Zendesk.INSTANCE.init(this, getString(com.dalnero.cube.R.string.zd_url), getString(com.dalnero.cube.R.string.zd_appid), getString(com.dalnero.cube.R.string.zd_oauth));
        zendesk.support.Support.INSTANCE.init(zendesk.core.Zendesk.INSTANCE);

        // 崩溃日志上报; init only once per process, so the handler never chains to itself
        if (Thread.getDefaultUncaughtExceptionHandler() != CrashHandler.getInstance()) {
            CrashHandler.getInstance().init(this, null);
        }
        LogUtils.i(TAG, "onCreate");
    }

    /** WorkManager 按需初始化 (BleProfileService 排入 BleWorker 时); 默认配置 */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static BluetoothAdapter getBTAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) instance.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return null;
        }
        return bluetoothManager.getAdapter();
    }

    public static boolean isBLEEnabled() {
        BluetoothAdapter adapter = getBTAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The store lives in files/objectbox of the current Application, opened on first use.
     */
    public static synchronized BoxStore getBoxStore() {
        File dir = new File(instance.getFilesDir(), "objectbox");
        if (boxStore != null && (boxStore.isClosed() || !dir.equals(boxStoreDir))) {
            // another Application (another files dir): its store stays open for what still holds it
            boxStore = null;
        }
        if (boxStore == null) {
            boxStore = MyObjectBox.builder().directory(dir).build();
            boxStoreDir = dir;
            LogUtils.i(TAG, "BoxStore opened at " + dir.getAbsolutePath());
        }
        return boxStore;
    }

    /**
     * An id made once for this install and kept in prefs; sent as the phone identifier.
     */
    public static String getUniqueId() {
        SharedPreferences sp = instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uniqueId = sp.getString(KEY_UNIQUE_ID, "");
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UNIQUE_ID, uniqueId).apply();
        }
        return uniqueId;
    }

    /**
     * The device name the user set in the system settings, or the manufacturer when there is none.
     */
    public static String getPhoneName() {
        String name = null;
        if (instance != null) {
            name = Settings.Global.getString(instance.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        return TextUtils.isEmpty(name) ? Build.MANUFACTURER : name;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /** 当前系统语言, e.g. "en", "es" */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Forgets the device of the SUOTA update once its connection is gone.
     */
    public void resetToDefaults() {
        device = null;
    }
}
