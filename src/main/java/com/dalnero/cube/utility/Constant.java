package com.dalnero.cube.utility;

import android.text.TextUtils;

import com.dalnero.nbiot.db.DeviceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 常量: Bluetooth services/characteristics of the tags and trackers, the tag MCU command frames,
 * the separation-alarm delay choices and the map line colours, plus a few small checks on them.
 *
 * UUIDs: the standard ones use the Bluetooth base UUID (battery 0x180F/0x2A19, immediate alert
 * 0x1802/0x2A06, device information 0x180A with manufacturer 0x2A29 and software revision 0x2A28)
 * and the UART-style RX service is the Nordic UART layout (6e40000x-...). The devices' own
 * services are 16-bit values in the vendor range 0xFFxx on the same base.
 *
 * Command frames: 55 AA len group id payload... checksum; the last byte is the checksum
 * (0 minus the bytes from len to the byte before it). Frames whose payload is changed before
 * sending get their checksum from ProximityManager.CheckSum; the read-only ones carry it here.
 */
public class Constant {

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", value));
    }

    // ---------------- 标准服务 / standard services ----------------
    public static final UUID BATTERY_SERVICE_UUID = uuid16(0x180F);
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = uuid16(0x2A19);
    public static final UUID IMMEIDIATE_ALERT_SERVICE_UUID = uuid16(0x1802);
    public static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = uuid16(0x2A06);
    public static final UUID DEVICE_INFO_SERVICE_UUID = uuid16(0x180A);
    public static final UUID MANUFACTURER_CHARACTERISTIC_UUID = uuid16(0x2A29);
    public static final UUID DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID = uuid16(0x2A28);
    /**
     * 生产时间, read from the device information service.
     */
    public static final UUID PRODUCTTIME_CHARACTERISTIC_UUID = uuid16(0xFF71);

    // ---------------- 标签 UART (DIALOG profile) ----------------
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Phone writes commands here.
     */
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Tag notifies its answers here.
     */
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    // ---------------- 标签 (NORDIC profile) ----------------
    public static final UUID PRODUCT_TYPE_SERVICE_UUID = uuid16(0xFFB0);
    public static final UUID PRODUCT_TYPE_CHARACTERISTIC_UUID = uuid16(0xFFB1);
    public static final UUID ORBIT_SERVICE_UUID = uuid16(0xFFA0);
    public static final UUID ORBIT_CHARACTERISTIC_UUID = uuid16(0xFFA1);
    public static final UUID VERSION_SERVICE_UUID = uuid16(0xFF90);
    public static final UUID VERSION_CHARACTERISTIC_UUID = uuid16(0xFF91);
    public static final UUID RTRIVR_SETTINGS_SERVICE_UUID = uuid16(0xFF80);
    public static final UUID RTRIVR_SETTINGS_CHARACTERISTIC_UUID = uuid16(0xFF81);

    // ---------------- NB 定位器 / tracker ----------------
    public static final UUID SERVICE_UUID = uuid16(0xFFF0);
    public static final UUID CHARACTER_UUID_WRITE = uuid16(0xFFF1);
    public static final UUID CHARACTER_UUID_NOTIFY = uuid16(0xFFF2);
    /**
     * 定位器信息服务: IMSI, ICCID, modem model, hardware name.
     */
    public static final UUID V1SERVICE_UUID_INFO = uuid16(0xFFD0);
    public static final UUID CHARACTER_UUID_NOTIFY_IMSI = uuid16(0xFFD1);
    public static final UUID CHARACTER_UUID_NOTIFY_ICCID = uuid16(0xFFD2);
    public static final UUID CHARACTER_UUID_NOTIFY_MODEL = uuid16(0xFFD3);
    public static final UUID CHARACTER_UUID_NOTIFY_HARDWARE = uuid16(0xFFD4);

    // ---------------- FRK 定位器 ----------------
    public static final UUID FRK_SERVICE_UUID = uuid16(0xFFC0);
    public static final UUID FRK_CHARACTER_UUID_WRITE = uuid16(0xFFC1);
    public static final UUID FRK_CHARACTER_UUID_READ = uuid16(0xFFC2);
    public static final UUID FRK_CHARCTER_UUID_NOTIFY = uuid16(0xFFC3);
    public static final UUID FRK_BG_HU_UUID = uuid16(0xFFC4);
    public static final UUID FRK_RED_BG_UUID = uuid16(0xFFC5);

    // ---------------- 标签 MCU 命令 (group 0x20) ----------------
    /**
     * 读电量; the answer carries [percent, charging].
     */
    public static byte[] cmd_read_mcubattery = {(byte) 0x55, (byte) 0xAA, 0x00, 0x20, 0x01, (byte) 0xDF};
    /**
     * 响铃: payload 2 rings the tag, 0 stops it.
     */
    public static byte[] cmd_mcualarm = {(byte) 0x55, (byte) 0xAA, 0x01, 0x20, 0x02, 0x00, 0x00};
    /**
     * 读设置; the answer carries [safe zone, notification].
     */
    public static byte[] cmd_read_mcusettings = {(byte) 0x55, (byte) 0xAA, 0x00, 0x20, 0x03, 0x00};
    /**
     * 写设置: payload [in safe zone, notification on].
     */
    public static byte[] cmd_settings_mcu = {(byte) 0x55, (byte) 0xAA, 0x02, 0x20, 0x04, 0x00, 0x00, 0x00};
    /**
     * 铃声: payload is the ringtone number.
     */
    public static byte[] cmd_setmcu_ringtone = {(byte) 0x55, (byte) 0xAA, 0x01, 0x20, 0x05, 0x00, 0x00};
    /**
     * 音量: payload 1 low, 2 middle, 3 high.
     */
    public static byte[] cmd_setmcu_ringtoneVol = {(byte) 0x55, (byte) 0xAA, 0x01, 0x20, 0x06, 0x00, 0x00};
    /**
     * 断开报警延时: payload is the delay in steps of 5 seconds (the index of DELAY_ALARM_LIST).
     */
    public static byte[] cmd_setmcu_alarmdelay = {(byte) 0x55, (byte) 0xAA, 0x01, 0x20, 0x07, 0x00, 0x00};
    /**
     * 进入升级模式.
     */
    public static byte[] cmd_setmcu_dfumode = {(byte) 0x55, (byte) 0xAA, 0x00, 0x20, 0x08, 0x00};

    // ---------------- NB 定位器命令 ----------------
    /**
     * 读设备状态 (group 0x40 id 0x02, the same request as ProximityManager.getDeviceStatusCommand()).
     */
    public static final byte[] nb_cmd_read_device_status = {(byte) 0x55, (byte) 0xAA, 0x00, 0x40, 0x02, (byte) 0xBE};
    /**
     * 读重启计数 (group 0x40 id 0x03).
     */
    public static final byte[] nb_cmd_read_device_reset_counter = {(byte) 0x55, (byte) 0xAA, 0x00, 0x40, 0x03, (byte) 0xBD};

    /**
     * 断开报警延时选项: index i is a delay of i * 5 seconds; index 12 (60 s) is the default.
     */
    public static final List<String> DELAY_ALARM_LIST = new ArrayList<>(Arrays.asList(
            "0s", "5s", "10s", "15s", "20s", "25s", "30s", "35s", "40s", "45s", "50s", "55s", "60s"));

    /**
     * 轨迹线颜色, RRGGBB without '#'; the screens prefix the alpha.
     */
    public static final String[] mapLineColor = {"1E88E5", "43A047", "FB8C00", "8E24AA", "E53935", "00ACC1"};

    /**
     * Accounts allowed the extra history filter / the longer report intervals. None are listed.
     */
    private static final List<String> HISTORY_EXECUTE_ACCOUNTS = new ArrayList<>();
    private static final List<String> REPORT_INTERVAL_ACCOUNTS = new ArrayList<>();

    /**
     * 统计 str 中 key 出现的次数 (not overlapping). Example: ("v1.8.5", ".") gives 2.
     */
    public static int countStrTest(String str, String key) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(key)) {
            return 0;
        }
        int count = 0;
        int index = str.indexOf(key);
        while (index != -1) {
            count++;
            index = str.indexOf(key, index + key.length());
        }
        return count;
    }

    /**
     * 设备背景图片路径: "/sdcard/myImage/" plus the address without colons, ".png".
     */
    public static String getImagebackground_path(String mac) {
        return "/sdcard/myImage/" + mac.replace(":", "") + ".png";
    }

    /**
     * Whether the account may run the extra slow-GPS filter on the history list.
     */
    public static boolean isHistoryExecute(String email) {
        return email != null && HISTORY_EXECUTE_ACCOUNTS.contains(email.toLowerCase());
    }

    /**
     * Whether the account may choose the 30 and 60 minute report intervals.
     */
    public static boolean isReporin(String email) {
        return email != null && REPORT_INTERVAL_ACCOUNTS.contains(email.toLowerCase());
    }

    /**
     * 固件低于 v1.64 的定位器需要升级: "v" and dots are removed and the digits compared with 164.
     * Example: "v1.6.3" gives true, "v1.6.4" false; null or non-numeric gives false.
     */
    public static boolean isNBOTAv164(DeviceModel model) {
        if (model == null || model.firmware == null) {
            return false;
        }
        int version;
        try {
            version = Integer.parseInt(model.firmware.replace("v", "").replace(".", ""));
        } catch (NumberFormatException e) {
            version = 0;
        }
        return version != 0 && version < 164;
    }

    /**
     * SIM 卡有效: the tracker has a current subscription whose status is "active" or "trialing".
     */
    public static boolean isSIMActive(DeviceModel model) {
        if (model == null || model.nbCurrentSubscription == null) {
            return false;
        }
        String status = model.nbCurrentSubscription.status;
        return "active".equalsIgnoreCase(status) || "trialing".equalsIgnoreCase(status);
    }
}
