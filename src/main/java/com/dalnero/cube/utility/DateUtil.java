package com.dalnero.cube.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具 + 登录状态的本地保存.
 * Time helpers for the server's UTC timestamps (ISO-8601, e.g. "2021-02-21T23:00:21.000Z"), and the
 * small per-user state kept in the "szeureka_bleinstall" preferences: account e-mail and password,
 * guest/log-in flags, DFU error records per MAC, unread ticket count.
 */
public class DateUtil {

    private static final String TAG = "DateUtil";
    private static final String PREFS = "szeureka_bleinstall";

    /**
     * Server time layouts, tried in this order; all are read as UTC.
     */
    private static final String[] UTC_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
    };

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Parses a server UTC time; null when empty or in none of the known layouts.
     */
    private static Date parseUTC(String utc) {
        if (TextUtils.isEmpty(utc)) {
            return null;
        }
        for (String pattern : UTC_PATTERNS) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return sdf.parse(utc.trim());
            } catch (ParseException ignored) {
            }
        }
        LogUtils.e(TAG, "unknown time format: " + utc);
        return null;
    }

    // ========================== 时间 / time ==========================

    /**
     * UTC 时间字符串转毫秒. Server time to epoch milliseconds; 0 when it cannot be read.
     * Example: "1970-01-01T00:01:00.000Z" gives 60000.
     */
    public static long UTC2DataMS(String utc) {
        Date date = parseUTC(utc);
        return date == null ? 0 : date.getTime();
    }

    /**
     * Server time shown in the phone's zone as "HH:mm, MMM dd" (e.g. "09:05, Feb 22"); "" when it
     * cannot be read.
     */
    public static String UTC2LocalTimeHHMinDay(String utc) {
        Date date = parseUTC(utc);
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, MMM dd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * 当前本地时间 "HH:mm", for the notification's time field.
     */
    public static String getCurrentTime2() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /**
     * A new id from the current time in seconds, as text (callers read it with Integer.valueOf).
     */
    public static String getID() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 当前时间, 秒. Current epoch time in seconds.
     */
    public static long getTotalSec() {
        return System.currentTimeMillis() / 1000;
    }

    // ========================== 账号 / account ==========================

    public static void saveEmailID(Context context, String email) {
        sp(context).edit().putString("szeureka_email", email).apply();
    }

    /**
     * The stored account e-mail; "" when none.
     */
    public static String readEmailID(Context context) {
        return sp(context).getString("szeureka_email", "");
    }

    public static void saveEmailPassword(Context context, String password) {
        sp(context).edit().putString("szeureka_password", password).apply();
    }

    /**
     * The stored password; "" when none.
     */
    public static String readEmailPassword(Context context) {
        return sp(context).getString("szeureka_password", "");
    }

    /**
     * Saves e-mail and password together; ("", "") forgets the account.
     */
    public static void saveEmailInfo(Context context, String email, String password) {
        sp(context).edit()
                .putString("szeureka_email", email)
                .putString("szeureka_password", password)
                .apply();
    }

    public static void saveGuestMode(Context context, boolean guest) {
        sp(context).edit().putBoolean("szeureka_guestmode", guest).apply();
    }

    public static boolean readGuestMode(Context context) {
        return sp(context).getBoolean("szeureka_guestmode", false);
    }

    public static void saveEmailIDLogInFlag(Context context, boolean flag) {
        sp(context).edit().putBoolean("szeureka_email_login", flag).apply();
    }

    public static boolean readEmailIDLogInFlag(Context context) {
        return sp(context).getBoolean("szeureka_email_login", false);
    }

    /**
     * 设备列表是否已与服务器同步. Whether the device list was synced for the current account.
     */
    public static void saveSyncDevicesList(Context context, boolean sync) {
        sp(context).edit().putBoolean("szeureka_sync_devices", sync).apply();
    }

    /**
     * Per account: whether the local devices were already uploaded to the new e-mail account.
     */
    public static void saveCreateEmailIDReadySync(Context context, String emailID, boolean ready) {
        sp(context).edit().putBoolean("szeureka_ready_sync" + emailID, ready).apply();
    }

    public static boolean readCreateEmailIDReadySync(Context context, String emailID) {
        return sp(context).getBoolean("szeureka_ready_sync" + emailID, false);
    }

    public static void saveRunBackgroundFlag(Context context, boolean flag) {
        sp(context).edit().putBoolean("szeureka_run_background", flag).apply();
    }

    public static boolean readRunBackgroundFlag(Context context) {
        return sp(context).getBoolean("szeureka_run_background", false);
    }

    /**
     * Zendesk 未读工单数. Unread support ticket count.
     */
    public static void saveUnReadTicket(Context context, int count) {
        sp(context).edit().putInt("szeureka_unread_ticket", count).apply();
    }

    public static int readUnReadTicket(Context context) {
        return sp(context).getInt("szeureka_unread_ticket", 0);
    }

    public static void saveNewCubeProBuyNotification(Context context, String popup) {
        sp(context).edit().putString("szeureka_cubepro_popup", popup).apply();
    }

    /**
     * Time (seconds) the notification hint was first shown.
     */
    public static void saveNotionTime(Context context, long time) {
        sp(context).edit().putLong("szeureka_notification_time", time).apply();
    }

    public static long readNotificationtime(Context context) {
        return sp(context).getLong("szeureka_notification_time", 0);
    }

    // ========================== 设备 / per device ==========================

    /**
     * 隐藏蓝牙名开关. Per device: whether the Bluetooth name is hidden.
     */
    public static void saveBleNameHindStates(Context context, String mac, boolean hide) {
        sp(context).edit().putBoolean("szeureka_hind_ble_name" + mac, hide).apply();
    }

    public static boolean readHindBleNAmeStates(Context context, String mac) {
        return sp(context).getBoolean("szeureka_hind_ble_name" + mac, false);
    }

    public static void saveDeviceVersion(Context context, String mac, String version) {
        sp(context).edit().putString("szeureka_device_version" + mac, version).apply();
    }

    public static void removeDeviceVersion(Context context, String mac) {
        sp(context).edit().remove("szeureka_device_version" + mac).apply();
    }

    /**
     * 记录一次升级失败: time of the failure (seconds) and one more in the failure count.
     */
    public static void saveDFUError(Context context, String mac) {
        int count = readDFUErrorCount(context, mac);
        sp(context).edit()
                .putLong("szeureka_dfu_error_time" + mac, getTotalSec())
                .putInt("szeureka_dfu_error_count" + mac, count + 1)
                .apply();
    }

    /**
     * 升级成功: forgets the failure time and count of this device.
     */
    public static void clearDFUError(Context context, String mac) {
        sp(context).edit()
                .remove("szeureka_dfu_error_time" + mac)
                .remove("szeureka_dfu_error_count" + mac)
                .apply();
    }

    /**
     * Time (seconds) of the last failed update; -1 means "no recent failure".
     */
    public static void saveDFUErrortime(Context context, String mac, long time) {
        sp(context).edit().putLong("szeureka_dfu_error_time" + mac, time).apply();
    }

    /**
     * 0 when no failure was recorded, so the "once a day" check always passes.
     */
    public static long readDFUErrortime(Context context, String mac) {
        return sp(context).getLong("szeureka_dfu_error_time" + mac, 0);
    }

    public static void saveDFUErrorIndex(Context context, String mac, int count) {
        sp(context).edit().putInt("szeureka_dfu_error_count" + mac, count).apply();
    }

    public static int readDFUErrorCount(Context context, String mac) {
        return sp(context).getInt("szeureka_dfu_error_count" + mac, 0);
    }

    /**
     * Time (seconds) the update prompt was last shown for this device.
     */
    public static void saveDFUETipstime(Context context, String mac, long time) {
        sp(context).edit().putLong("szeureka_dfu_tips_time" + mac, time).apply();
    }

    public static long readDFUTipsrtime(Context context, String mac) {
        return sp(context).getLong("szeureka_dfu_tips_time" + mac, 0);
    }
}
