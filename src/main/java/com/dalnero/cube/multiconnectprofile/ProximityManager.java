/*
 * Drives one Bluetooth LE tracker connection. The nested callback finds GATT characteristics and
 * caches them in fields, and the command methods turn app requests into byte frames written to
 * those characteristics. Most binary frames start with 0x55 0xAA and end with a CheckSum byte that
 * brings the sum of every byte from index 2 onward to 0 modulo 256; the "V2" methods send plain
 * ASCII text instead. MCU commands edit shared static arrays in Constant in place and go out
 * through the rx characteristic. Tracker frames go to the NB write characteristic, or to the Frk
 * one when the NB one is absent. Disconnecting clears the cached characteristics and the safe-zone
 * state, so commands return false or are dropped until discovery runs again.
 */
package com.dalnero.cube.multiconnectprofile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.LogUtils;
import com.belveria.baselibrary.util.TimeUtil;

import java.util.Calendar;
import java.util.Deque;
import java.util.LinkedList;

/**
 * Each instance is bound to the device and auto-connect flag given at construction, and neither
 * changes afterwards; the characteristic fields are refilled by discovery and cleared on
 * disconnect.
 */
public class ProximityManager extends BleManager<ProximityManagerCallbacks> {

    private  static final int BOOTLOADER_DFU_START = 0xAA;

    private final String TAG = "ProximityManager";
    private boolean shouldAutoConnect;
    private BluetoothDevice device;
    /**
     * Starts empty, so writeImmediateAlert, writeReadyDFU and cmdGetSoftVersion do nothing until
     * setProfileName stores exactly "NORDIC" or "DIALOG"; the match is a case-sensitive equals.
     */
    private String profileName;
    /**
     * These characteristic fields are filled by the mGattCallback discovery methods and set to
     * null by onDoDeviceDisconnected; a null means the service or characteristic was not found,
     * and the write helpers then return false.
     */
    private BluetoothGattCharacteristic immediateChara;
    private BluetoothGattCharacteristic versionChara = null;
    private BluetoothGattCharacteristic productChara;
    private BluetoothGattCharacteristic rxChara;
    private BluetoothGattCharacteristic dialogSoftWareVersion;
    /**
     * Holds the last safe-zone flag that cmdSettingsMCU sent, and works with safeZoneStatus to
     * suppress repeated sends.
     */
    private boolean isSafeZone;
    /**
     * Stays 0 until cmdSettingsMCU sends once, then becomes 1; a disconnect resets it to 0, so the
     * next settings call always goes out.
     */
    private int safeZoneStatus;
    /**
     * This is the preferred target of writeNBTrackerChara; FrkTrackerWirteChara is used only while
     * this one is null.
     */
    private BluetoothGattCharacteristic nbTrackerWirteChara;
    private BluetoothGattCharacteristic FrkTrackerWirteChara;

    public ProximityManager(final Context context, final String name, boolean isAutoConnect, BluetoothDevice device) {
        super(context, name);
        shouldAutoConnect = isAutoConnect;
        this.device = device;
        profileName = "";
        safeZoneStatus = 0;
        isSafeZone = false;
    }

    @Override
    public boolean shouldAutoConnect() {
        return shouldAutoConnect;
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    @Override
    public boolean writeImmediateAlert(int alertLevel) {
        // Returns false when not connected, before the characteristic is touched.
        if (!isConnected()) return false;
        // Only the "NORDIC" profile writes the alert level; "DIALOG" and every other profile fall
        // through to return false.
        if ("NORDIC".equals(profileName)) {
            if (immediateChara != null) {
                // Reads the current write type and applies it again, so the write keeps whatever
                // type the characteristic already has; the other write helpers do the same.
                final int properties = immediateChara.getWriteType();
                immediateChara.setWriteType(properties);
                // The level is packed as a single unsigned byte at offset 0.
                immediateChara.setValue(alertLevel, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                return writeCharacteristic(immediateChara);
            }
        } else if ("DIALOG".equals(profileName)) {
        }
        return false;
    }

    @Override
    public void writeReadyDFU() {
        if (!isConnected()) return;
        // Only "DIALOG" sends the DFU-mode frame; the "NORDIC" branch does nothing.
        if ("NORDIC".equals(profileName)) {
        } else if ("DIALOG".equals(profileName)) {
            // Constant.cmd_setmcu_dfumode is a shared static array that is changed in place;
            // CheckSum writes the checksum into its last slot, and the returned value is also
            // stored at index 5.
            Constant.cmd_setmcu_dfumode[5]=CheckSum(Constant.cmd_setmcu_dfumode);
            writeRXCharacteristic(Constant.cmd_setmcu_dfumode);
        }

    }

    @Override
    public BluetoothGattCharacteristic getProductChara() {
        return productChara;
    }

    @Override
    public BluetoothGattCharacteristic getVersionChara() {
        return versionChara;
    }

    /**
     * Sends a prebuilt MCU frame over the rx characteristic; returns false when that
     * characteristic was not found, otherwise the result of writeCharacteristic.
     */
    private boolean writeRXCharacteristic(byte[] value) {
        if (rxChara != null) {
            final int properties = rxChara.getWriteType();
            rxChara.setWriteType(properties);
            rxChara.setValue(value);
            return writeCharacteristic(rxChara);
        }
        return false;
    }

    /**
     * Example: for the frame 55 AA 00 40 02 ?, it sums indices 2 to 4 to get 0x42 and negates it,
     * which gives 0xBE; that value is written into the last byte and also returned.
     */
    private byte CheckSum(byte[] Buff) {
        byte CsumBuff = 0;
        int ai=0;
        // The loop starts at index 2 to skip the 0x55 0xAA header, and stops before the last byte,
        // which is the checksum slot; an empty array throws when that slot is written.
        for (ai = 2; ai < Buff.length -1; ai++) {
            // Because & binds more loosely than -, this reads as (CsumBuff - Buff[ai]) & 0xFF, so
            // the running value is the negated byte sum modulo 256.
            CsumBuff = (byte) (CsumBuff-Buff[ai]&0xFF);
        }
        // The array is changed in place; callers that also assign the return value to the last
        // slot just store the same value again.
        Buff[Buff.length -1] = CsumBuff;
        return Buff[Buff.length -1];
    }

    @Override
    public boolean cmdReadSettings() {
        // Follows the same pattern as writeReadyDFU: the shared array gets its checksum at index 5
        // and is then sent over the rx characteristic.
        Constant.cmd_read_mcusettings[5]=CheckSum(Constant.cmd_read_mcusettings);
        return writeRXCharacteristic(Constant.cmd_read_mcusettings);
    }

    @Override
    public boolean cmdSettingsMCU(boolean isSafeZone, boolean onOrOff) {
        // Once safeZoneStatus is non-zero, a call that repeats the last sent isSafeZone value
        // returns false without writing; onOrOff is not part of this check.
        if (isSafeZone == this.isSafeZone && safeZoneStatus != 0) {
            return false;
        }
        this.isSafeZone = isSafeZone;
        // These are set before the write, so a write that fails still counts as sent for the
        // repeat check until a disconnect resets them.
        safeZoneStatus = 1;
        // Byte 5 carries the zone flag, byte 6 the on/off flag, and byte 7 the checksum.
        Constant.cmd_settings_mcu[5] = (byte) (isSafeZone ? 1 : 0);
        Constant.cmd_settings_mcu[6] = (byte) (onOrOff ? 1 : 0);
        Constant.cmd_settings_mcu[7] = CheckSum(Constant.cmd_settings_mcu);
        return writeRXCharacteristic(Constant.cmd_settings_mcu);

    }

    @Override
    public boolean cmdOpenMCUAlarm() {
        // Byte 5 is set to 2 here and to 0 in cmdCloseMCUAlarm; both methods share one array, so
        // it keeps whichever value was written last.
        Constant.cmd_mcualarm[5] = 2;
        Constant.cmd_mcualarm[6] =CheckSum(Constant.cmd_mcualarm);
        return writeRXCharacteristic(Constant.cmd_mcualarm);
    }

    @Override
    public boolean cmdCloseMCUAlarm() {
        Constant.cmd_mcualarm[5] = 0;
        Constant.cmd_mcualarm[6] =CheckSum( Constant.cmd_mcualarm);
        return writeRXCharacteristic(Constant.cmd_mcualarm);
    }

    @Override
    public boolean cmdReadBattery() {
        // The array is sent exactly as stored; no checksum is recomputed here.
        return writeRXCharacteristic(Constant.cmd_read_mcubattery);
    }

    @Override
    public boolean cmdSetRingtone(int alarmType) {
        // Only values 5 through 9 change byte 5; any other value leaves whatever an earlier call
        // stored in the shared array.
        switch (alarmType) {
            case 5:
                Constant.cmd_setmcu_ringtone[5]=5;
                break;
            case 6:
                Constant.cmd_setmcu_ringtone[5]=6;
                break;
            case 7:
                Constant.cmd_setmcu_ringtone[5]=7;
                break;
            case 8:
                Constant.cmd_setmcu_ringtone[5]=8;
                break;
            case 9:
                Constant.cmd_setmcu_ringtone[5]=9;
                break;
        }
        Constant.cmd_setmcu_ringtone[6]=  CheckSum(Constant.cmd_setmcu_ringtone);
        return   writeRXCharacteristic(Constant.cmd_setmcu_ringtone);
    }

    @Override
    public boolean cmdSetRingtoneVol(int volType) {
        // Any value other than 2 or 3, including 0 and negative values, selects level 1.
        switch (volType) {
            default:
                Constant.cmd_setmcu_ringtoneVol[5]=1;
                break;
            case 2:
                Constant.cmd_setmcu_ringtoneVol[5]=2;
                break;
            case 3:
                Constant.cmd_setmcu_ringtoneVol[5]=3;
                break;
        }
        Constant.cmd_setmcu_ringtoneVol[6]= CheckSum(Constant.cmd_setmcu_ringtoneVol);
        return   writeRXCharacteristic(Constant.cmd_setmcu_ringtoneVol);
    }

    @Override
    public BluetoothGattCharacteristic getDialogSoftwareVersionChara() {
        return dialogSoftWareVersion;
    }

    @Override
    public boolean cmdSetAlarmDelay5s(byte delay) {
        // The caller's byte goes in unchanged at index 5, and the checksum goes at index 6.
        Constant.cmd_setmcu_alarmdelay[5]=delay;
        Constant.cmd_setmcu_alarmdelay[6]= CheckSum(Constant.cmd_setmcu_alarmdelay);
        return   writeRXCharacteristic(Constant.cmd_setmcu_alarmdelay);
    }

    @Override
    public void cmdGetSoftVersion() {
        // Only the "DIALOG" profile reads the software-version characteristic; this method returns
        // nothing it reads.
        if ("DIALOG".equals(profileName)) {
            readCharacteristic(getDialogSoftwareVersionChara());
        }
    }

    @Override
    public boolean targetNBTrackerAlarm() {
        // Byte 2 is 1, matching the single payload byte 0x02 at index 5, and bytes 3 and 4 are
        // 0x10 0x01; the checksum is -(0x01+0x10+0x01+0x02) = -0x14, which is 0xEC.
        byte[] command = new byte[7];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x01;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x01;
        command[5] = (byte) 0x02;
        command[command.length - 1] = CheckSum(command);
        return writeNBTrackerChara(command);
    }

    /** Tracker 停止响铃: 0x10 0x01 payload 0 (0x10 0x0D 是铃声选择) */
    public boolean stopNBTrackerAlarm() {
        // With a payload of 0, the checksum is -(0x01+0x10+0x01), which is 0xEE.
        byte[] command = {(byte) 0x55, (byte) 0xAA, 0x01, 0x10, 0x01, 0x00, 0x00};
        command[command.length - 1] = CheckSum(command);
        return writeNBTrackerChara(command);
    }

    @Override
    public boolean sendDevCategoryCommand(byte category, byte mode, byte intervalHigh, byte intervalLow) {
        // Builds a 17-byte frame with 0x60 0x01 at bytes 3 and 4, the interval high and low bytes
        // at 7 and 8, the mode at 10 and the category at 11; every other payload slot is 0xFF, and
        // the checksum sits at 16.
        byte[] command = new byte[17];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[3] = (byte) 0x60;
        command[4] = (byte) 0x01;
        command[5] = (byte) 0xFF;
        command[6] = (byte) 0xFF;
        command[7] = intervalHigh;
        command[8] = intervalLow;
        command[9] = (byte) 0xFF;
        command[10] = mode;
        command[11] = category;
        command[12] = (byte) 0xFF;
        command[13] = (byte) 0xFF;
        command[14] = (byte) 0xFF;
        command[15] = (byte) 0xFF;
        // Byte 2 is 11, the count of bytes from index 5 to 15; it is written before CheckSum runs,
        // so the checksum covers it.
        command[2] = (byte) 0x0B;
        command[command.length - 1] = CheckSum(command);
        return writeNBTrackerChara(command);
    }

    @Override
    public void sendDevPositionMethodCommand(byte method) {
        // Uses the same 0x60 0x01 layout as sendDevCategoryCommand, with the method at index 5 and
        // every other payload slot set to 0xFF.
        byte[] command = new byte[17];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[3] = (byte) 0x60;
        command[4] = (byte) 0x01;
        command[5] = method;
        command[6] = (byte) 0xFF;
        command[7] = (byte) 0xFF;
        command[8] = (byte) 0xFF;
        command[9] = (byte) 0xFF;
        command[10] = (byte) 0xFF;
        command[11] = (byte) 0xFF;
        command[12] = (byte) 0xFF;
        command[13] = (byte) 0xFF;
        command[14] = (byte) 0xFF;
        command[15] = (byte) 0xFF;
        command[command.length - 1] = CheckSum(command);
        command[2] = (byte) 0x0C;
        writeNBTrackerChara(command);
    }

    @Override
    public void senPreciseCommand(byte tracer) {
        // Builds an 18-byte variant: the payload runs from index 5 to 16, twelve bytes matching
        // byte 2 = 0x0C, with the tracer byte last and the checksum at 17.
        byte[] command = new byte[18];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[3] = (byte) 0x60;
        command[4] = (byte) 0x01;
        command[5] = (byte) 0xFF;
        command[6] = (byte) 0xFF;
        command[7] = (byte) 0xFF;
        command[8] = (byte) 0xFF;
        command[9] = (byte) 0xFF;
        command[10] = (byte) 0xFF;
        command[11] = (byte) 0xFF;
        command[12] = (byte) 0xFF;
        command[13] = (byte) 0xFF;
        command[14] = (byte) 0xFF;
        command[15] = (byte) 0xFF;
        command[16] = tracer;
        command[2] = (byte) 0x0C;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public boolean sendDevTraceCommand(byte tracer) {
        // Puts the tracer byte at index 14 of the 17-byte 0x60 0x01 frame; the remaining payload
        // slots are 0xFF.
        byte[] command = new byte[17];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[3] = (byte) 0x60;
        command[4] = (byte) 0x01;
        command[5] = (byte) 0xFF;
        command[6] = (byte) 0xFF;
        command[7] = (byte) 0xFF;
        command[8] = (byte) 0xFF;
        command[9] = (byte) 0xFF;
        command[10] = (byte) 0xFF;
        command[11] = (byte) 0xFF;
        command[12] = (byte) 0xFF;
        command[13] = (byte) 0xFF;
        command[14] = tracer;
        command[15] = (byte) 0xFF;
        command[command.length - 1] = CheckSum(command);
        command[2] = (byte) 0x0C;
        return writeNBTrackerChara(command);
    }

    @Override
    public boolean sendV2DevTraceCommand(int tracer) {
        // Unlike the binary frames, this sends the ASCII line "LIVE:" plus the time text plus
        // CRLF, with no header or checksum; TimeUtil.getUCTTime2 formats tracer twice, once for
        // the log.
        String current = TimeUtil.getUCTTime2(tracer);
        LogUtils.i("sendV2DevTraceCommandtime", TimeUtil.getUCTTime2(tracer));
        String str = "LIVE:" + current + "\r\n";
        return  writeNBTrackerChara(str.getBytes());
    }

    /**
     * Parses two hex characters per byte; for example, "0AFF" gives {0x0A, (byte)0xFF}, because
     * parseInt accepts up to FF and the cast turns 255 into -1.
     */
    private byte[] hexStrToByteArr(String hex) throws Exception {
        byte[] hexByteArr = hex.getBytes();
        int N_BYTES = 2;
        int count = hexByteArr.length/N_BYTES;
        byte[] result = new byte[count];
        // With an odd-length string, the last step asks for two characters where only one is left,
        // and new String throws; a non-hex pair throws NumberFormatException, which the throws
        // clause passes on.
        for (int i=0;i<hexByteArr.length;i+=N_BYTES) {
            String output = new String(hexByteArr,i,N_BYTES);
            int temp = Integer.parseInt(output,16);
            result[i/N_BYTES] = (byte)temp;
        }
        return result;
    }

    @Override
    public boolean sendgetFirmeCommand() {
        // The header, the 0x10 0x05 command and the checksum fill indices 0 to 5; CheckSum also
        // writes the same value into index 15, indices 6 to 14 stay zero, and all 16 bytes are
        // sent.
        byte[] command = new byte[16];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x05;
        command[5] = CheckSum(command);
        return writeNBTrackerChara(command);
    }

    public static byte[] getHexBytes(String hex) {
        String hexString = hex;
        // Pairs characters from the start; since l rounds down, an odd trailing character is
        // ignored, so "ABC" gives only {0xAB}.
        int l = hexString.length() / 2;
        char arr[] = hexString.toCharArray();
        String output[] = new String[l];
        byte b[] = new byte[l]; //result
        for (int i = 0, j = 0; i < l; i++, j = j + 2) {
            output[i] = "" + (arr[j]) + (arr[j + 1]);
            // Radix-16 parsing accepts "80" to "FF", and the byte cast turns them into negative
            // values; for example, "FF" becomes -1.
            b[i] = (byte) Integer.parseInt(output[i], 16);
        }
        return b;
    }

    @Override
    public  void sendV2ListStopCommand()
    {
        try {
            // This is the text counterpart of sendV2DevTraceCommand, with "0" in place of a time;
            // the catch only prints the stack trace, so failures do not reach the caller.
            String str = "LIVE:0" + "\r\n";
            writeNBTrackerChara(str.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public  static byte[] hexStr2Bytes( String hex ){
        // The length is halved and rounded down, so an odd trailing character is skipped; the
        // computed length is printed to standard output.
        int len = hex.length()/2;
        System.out.println(len);

        byte[] result = new byte[len];
        for( int i=0;i<len;i++ ){
            // Byte.decode reads "0x" plus the two characters as a signed byte, so only pairs up to
            // 7F parse; pairs 80 through FF exceed Byte.MAX_VALUE and throw NumberFormatException.
            result[i] = Byte.decode("0x"+hex.substring(i*2,i*2+1)+hex.substring(i*2+1,i*2+2)).byteValue();
        }
        return  result;
    }

    @Override
    public void sendDevForceReAttachCommand(byte answer) {
        // Builds a 0x60 0x01 frame with the answer at index 15; byte 2 is 11, the count of bytes 5
        // to 15, and it is set before the checksum is computed.
        byte[] command = new byte[17];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[3] = (byte) 0x60;
        command[4] = (byte) 0x01;
        command[5] = (byte) 0xFF;
        command[6] = (byte) 0xFF;
        command[7] = (byte) 0xFF;
        command[8] = (byte) 0xFF;
        command[9] = (byte) 0xFF;
        command[10] = (byte) 0xFF;
        command[11] = (byte) 0xFF;
        command[12] = (byte) 0xFF;
        command[13] = (byte) 0xFF;
        command[14] = (byte) 0xFF;
        command[15] = answer;
        command[2] = (byte) 0x0B;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void sendFlyModeCommand(String departure, String flightTime, String endTime) {
        byte[] command = new byte[20];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x0E;
        // (0x90 - 256) equals -112, which as a byte has the bit pattern 0x90; the other 0x90
        // frames below use the same form.
        command[3] = (byte) (0x90-256);
        command[4] = (byte) 0x07;

        // Both timestamps are converted to UTC before being split into fields. flightTime must have
        // the form "H:M" or "HH:MM". Without a colon, indexOf returns -1 and substring throws.
        Calendar cal1 = TimeUtil.localToUTC(departure);
        Calendar cal2 = TimeUtil.localToUTC(endTime);
        int hour = Integer.parseInt(flightTime.substring(0, flightTime.indexOf(":")));
        int minute = Integer.parseInt(flightTime.substring(flightTime.indexOf(":") + 1));

        // Each year is sent as two digits (the value modulo 100), and Calendar.MONTH counts from
        // zero, hence the +1.
        command[5] = (byte) ((cal1.get(Calendar.YEAR)%100));
        command[6] = (byte) ((cal1.get(Calendar.MONTH)+1));
        command[7] = (byte) (cal1.get(Calendar.DAY_OF_MONTH));
        command[8] = (byte) (cal1.get(Calendar.HOUR_OF_DAY));
        command[9] = (byte) (cal1.get(Calendar.MINUTE));
        command[10] = (byte) (cal1.get(Calendar.SECOND));
        // A flight time of "2:30" becomes hour byte 2 and minute byte 30; each value keeps only
        // its low 8 bits.
        command[11] = (byte) (hour);
        command[12] = (byte) (minute);
        command[13] = (byte) ((cal2.get(Calendar.YEAR)%100));
        command[14] = (byte) ((cal2.get(Calendar.MONTH)+1));
        command[15] = (byte) (cal2.get(Calendar.DAY_OF_MONTH));
        command[16] = (byte) (cal2.get(Calendar.HOUR_OF_DAY));
        command[17] = (byte) (cal2.get(Calendar.MINUTE));
        command[18] = (byte) (cal2.get(Calendar.SECOND));
        // The payload is fourteen bytes (indices 5 to 18), matching byte 2 = 0x0E, and the
        // checksum closes the 20-byte frame.
        command[19] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void getFlyModeCommand() {
        // Builds a six-byte query with no payload: the header, 0x00, 0x90 0x08, and the checksum.
        byte[] command = new byte[6];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) (0x90-256);
        command[4] = (byte) 0x08;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void sendNetworkStatusCommand(byte status) {
        // Builds a 0x90 0x00 frame that carries status at index 5, followed by its checksum.
        byte[] command = new byte[7];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x01;
        command[3] = (byte) (0x90-256);
        command[4] = (byte) 0x00;
        command[5] = status;
        command[command.length - 1] = CheckSum(command);
    }

    @Override
    public void sendDFURequestCommand() {
        // For this frame with no payload, the checksum is -(0x00+0x10+0x02), which is 0xEE.
        byte[] command = new byte[6];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x02;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void sendV2DFURequestCommand(String ckpurl) {
        LogUtils.i(TAG,"sendV2DFURequestCommand");
        // The string is written as text, exactly as given, with no framing or checksum.
        String str = ckpurl;
        writeNBTrackerChara(str.getBytes());
    }

    @Override
    public void sendDevSafePlaceSwitch(byte enabled) {
        // Puts enabled at index 12 of the 0x60 0x01 frame; the other payload slots are 0xFF.
        byte[] command = new byte[17];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[3] = (byte) 0x60;
        command[4] = (byte) 0x01;
        command[5] = (byte) 0xFF;
        command[6] = (byte) 0xFF;
        command[7] = (byte) 0xFF;
        command[8] = (byte) 0xFF;
        command[9] = (byte) 0xFF;
        command[10] = (byte) 0xFF;
        command[11] = (byte) 0xFF;
        command[12] = enabled;
        command[13] = (byte) 0xFF;
        command[14] = (byte) 0xFF;
        command[15] = (byte) 0xFF;
        command[command.length - 1] = CheckSum(command);
        command[2] = (byte) 0x0C;
        writeNBTrackerChara(command);
    }

    @Override
    public void sendDevSafePlaceWiFi(String macAddress) {
        // macString2Bytes returns text characters, not parsed hex, so an address of six two-digit
        // groups yields twelve ASCII bytes, which are copied to indices 5 to 16; a shorter result
        // throws ArrayIndexOutOfBoundsException here.
        byte[] tmpAddress = macString2Bytes(macAddress);
        byte[] command = new byte[19];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x0C;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x0A;
        command[5] = tmpAddress[0];
        command[6] = tmpAddress[1];
        command[7] = tmpAddress[2];
        command[8] = tmpAddress[3];
        command[9] = tmpAddress[4];
        command[10] = tmpAddress[5];
        command[11] = tmpAddress[6];
        command[12] = tmpAddress[7];
        command[13] = tmpAddress[8];
        command[14] = tmpAddress[9];
        command[15] = tmpAddress[10];
        command[16] = tmpAddress[11];
        // Index 17 is a fixed 0, placed before the checksum at 18.
        command[17] = 0;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void getDevSafePlaceWiFi() {
        // Sends command 0x10 0x0B with no payload; CheckSum writes into index 16, the returned
        // value is also placed at index 5, and all 17 bytes are sent.
        byte[] command = new byte[17];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x0B;
        command[5] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void deleteDevSafePlaceWiFi(String macAddress) {
        // Uses the same twelve-character address layout as sendDevSafePlaceWiFi, with command 0x10
        // 0x0C and the checksum at 17, right after the address.
        byte[] tmpAddress = macString2Bytes(macAddress);
        byte[] command = new byte[18];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x0C;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x0C;
        command[5] = tmpAddress[0];
        command[6] = tmpAddress[1];
        command[7] = tmpAddress[2];
        command[8] = tmpAddress[3];
        command[9] = tmpAddress[4];
        command[10] = tmpAddress[5];
        command[11] = tmpAddress[6];
        command[12] = tmpAddress[7];
        command[13] = tmpAddress[8];
        command[14] = tmpAddress[9];
        command[15] = tmpAddress[10];
        command[16] = tmpAddress[11];
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void deleteDevSafePlaceWiFiByID(int id) {
        Log.e("fuck", "deleteDevSafePlaceWiFiByID:" + id);
        byte[] command = new byte[17];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x01;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x0C;
        // id keeps only its low 8 bits, so 300 (0x12C) is sent as 0x2C.
        command[5] = (byte) id;
        command[6] = CheckSum(command);
        writeNBTrackerChara(command);
    }


    @Override
    public void getDeviceStatusCommand() {
        // For this empty status query, the checksum is -(0x00+0x40+0x02), which is 0xBE.
        byte[] command = new byte[6];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x40;
        command[4] = (byte) 0x02;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void getDeviceStatusCommand(byte smallEscalation, byte largeEscalation, byte remdStatus, byte homeRecord, byte workRecord, byte latestId) {
        // This overload carries a six-byte payload at indices 5 to 10, matching byte 2 = 0x06.
        byte[] command = new byte[12];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x06;
        command[3] = (byte) 0x40;
        command[4] = (byte) 0x02;
        command[5] = smallEscalation;
        command[6] = largeEscalation;
        command[7] = remdStatus;
        command[8] = homeRecord;
        command[9] = workRecord;
        command[10] = latestId;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }
    @Override
    public void nbHistoryRecordResponse(int id)
    {
        byte[] command = new byte[7];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x01;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x13;
        // id keeps only its low 8 bits, as in the other id commands; the frame is 0x10 0x13 with
        // one payload byte, and the log line comes after the write.
        command[5] = (byte) id;
        command[6] = CheckSum(command);
        writeNBTrackerChara(command);

        LogUtils.e("notify","getWIFI_onNotify report historyb: id " + " "+ id);
    }

    @Override
    public void sendDeviceAlarmID(int id) {
        byte[] command = new byte[7];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x0D;
        // id is cut to one byte at index 5, and the checksum goes at index 6.
        command[5] = (byte) id;
        command[6] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public boolean sendDeviceChargeRingtone(boolean charge) {
        byte[] command = new byte[17];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[3] = (byte) 0x60;
        command[4] = (byte) 0x01;
        command[5] = (byte) 0xFF;
        command[6] = (byte) 0xFF;
        command[7] = (byte) 0xFF;
        command[8] = (byte) 0xFF;
        command[9] = (byte) 0xFF;
        command[10] = (byte) 0xFF;
        command[11] = (byte) 0xFF;
        command[12] = (byte) 0xFF;
        // charge selects 1 or 0 at index 13; the other payload slots stay 0xFF.
        if(charge) {
            command[13] = (byte) 01;
        } else {
            command[13] = (byte) 00;
        }
        command[14] = (byte) 0xFF;
        command[15] = (byte) 0xFF;
        command[command.length - 1] = CheckSum(command);
        command[2] = (byte) 0x0C;
        return writeNBTrackerChara(command);
    }

    @Override
    public void sendDevicePowerOff() {
        // Builds a 0x10 0x0E frame with no payload; its checksum is -(0x10+0x0E) = -0x1E, which is
        // 0xE2.
        byte[] command = new byte[6];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x0E;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void getN91FOTAReq() {
        byte[] command = new byte[6];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x15;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void setN91FOTAStart(int successful) {
        byte[] command = new byte[7];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x16;
        // successful is cast to a single byte at index 5.
        command[5] = (byte) successful;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void setV2N91FotaStart(String str)
    {
        // The string is sent as its raw bytes, with no header or checksum.
        writeNBTrackerChara(str.getBytes());
    }

    @Override
    public void setV2N91immediatelyStart(String str)
    {
        LogUtils.i("nsccmd",str);
        // str.length() counts chars, which equals the byte count sent only when every character is
        // a single byte in the platform charset.
        LogUtils.i("nsccmd","命令长度"+str.length());
        writeNBTrackerChara(str.getBytes());
    }
    @Override
    public boolean setEscalationData(byte data) {
        // Byte 3 is 0xFE, data sits at index 4 as the sub-command, and index 5 is fixed at 0.
        byte[] command = new byte[7];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0xFE;
        command[4] = data;
        command[5] = (byte) 0x00;
        command[command.length - 1] = CheckSum(command);
        return writeNBTrackerChara(command);
    }
    @Override
    public boolean setHindBleName(byte  flag) {
        // Sends 0xFE 0x04 with the flag as the single payload byte, matching byte 2 = 1.
        byte[] command = new byte[7];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x01;
        command[3] = (byte) 0xFE;
        command[4] = (byte) 0x04;
        command[5] = flag;
        command[command.length - 1] = CheckSum(command);
        return writeNBTrackerChara(command);
    }

    @Override
    public void setN91FOTAStop() {
        // The checksum is -(0x10+0x19) = -0x29, which is 0xD7.
        byte[] command = new byte[6];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x19;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public void getN91ModemFW() {
        LogUtils.i(TAG,"getN91ModemFW");
        byte[] command = new byte[6];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x1A;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);
    }

    @Override
    public boolean  sendDevGPSPDOP(byte  data) {
        // data at index 16 ends the twelve-byte payload (byte 2 = 0x0C), and the checksum is at
        // 17.
        byte[] command = new byte[18];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[3] = (byte) 0x60;
        command[4] = (byte) 0x01;
        command[5] = (byte) 0xFF;
        command[6] = (byte) 0xFF;
        command[7] = (byte) 0xFF;
        command[8] = (byte) 0xFF;
        command[9] = (byte) 0xFF;
        command[10] = (byte) 0xFF;
        command[11] = (byte) 0xFF;
        command[12] = (byte) 0xFF;
        command[13] = (byte) 0xFF;
        command[14] = (byte) 0xFF;
        command[15] = (byte) 0xFF;
        command[16] = data;
        command[2] = (byte) 0x0C;
        command[command.length - 1] = CheckSum(command);
        return writeNBTrackerChara(command);
    }


    @Override
    public void sendPhonetypeCMD() {
    }

    @Override
    public boolean sendFRKOTACommand(){
        // Sends eighteen zero bytes; no header or checksum is set.
        byte[] command = new byte[18];
        return writeNBTrackerChara(command);
    }

    @Override
    public boolean  senPsmModeCommand(byte  psm) {
        // Index 2 is first written as 0x0E and then overwritten with 0x0D before CheckSum runs, so
        // 0x0D is what gets sent: thirteen payload bytes from 5 to 17, with psm last.
        byte[] command = new byte[19];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x0E;
        command[3] = (byte) 0x60;
        command[4] = (byte) 0x01;
        command[5] = (byte) 0xFF;
        command[6] = (byte) 0xFF;
        command[7] = (byte) 0xFF;
        command[8] = (byte) 0xFF;
        command[9] = (byte) 0xFF;
        command[10] = (byte) 0xFF;
        command[11] = (byte) 0xFF;
        command[12] = (byte) 0xFF;
        command[13] = (byte) 0xFF;
        command[14] = (byte) 0xFF;
        command[15] = (byte) 0xFF;
        command[16] = (byte) 0xFF;
        command[17] = psm;
        command[2] = (byte) 0x0D;
        command[command.length - 1] = CheckSum(command);
        return writeNBTrackerChara(command);
    }
    /**
     * Both tracker characteristics take the same frames; the NB one wins whenever both were found,
     * and false is returned only when neither exists.
     */
    private boolean writeNBTrackerChara(byte[] value) {
        if (nbTrackerWirteChara != null) {
            final int properties = nbTrackerWirteChara.getWriteType();
            nbTrackerWirteChara.setWriteType(properties);
            nbTrackerWirteChara.setValue(value);
            return writeCharacteristic(nbTrackerWirteChara);
        }
        if(FrkTrackerWirteChara != null){
            final int properties = FrkTrackerWirteChara.getWriteType();
            FrkTrackerWirteChara.setWriteType(properties);
            FrkTrackerWirteChara.setValue(value);
            return writeCharacteristic(FrkTrackerWirteChara);
        }
        return false;
    }

    @Override
    public boolean setV2DfuNcsCommd(int h_n_check) {
        // Carries the fixed payload 0x00 0x5A at indices 5 and 6 (byte 2 = 2); the checksum is
        // -(0x02+0xFE+0x07+0x00+0x5A) = -0x161, whose low byte is 0x9F.
        byte[] command = new byte[8];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x02;
        command[3] = (byte) 0xFE;
        command[4] = (byte) 0x07;
        command[5] = (byte) 0x00;
        command[6] = (byte) 0x5A;
        command[command.length - 1] = CheckSum(command);
        return writeNBTrackerChara(command);
    }

    @Override
    public void sendFrkDFURequestCommand() {
        // Works like sendDFURequestCommand but with byte 2 = 1 and one zero payload byte, so the
        // checksum is -(0x01+0x10+0x02+0x00), which is 0xED.
        byte[] command = new byte[7];
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xAA;
        command[2] = (byte) 0x01;
        command[3] = (byte) 0x10;
        command[4] = (byte) 0x02;
        command[5] = (byte) 0x00;
        command[command.length - 1] = CheckSum(command);
        writeNBTrackerChara(command);

    }
    /**
     * ProximityManager gatt callbacks object.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            // Returns an empty queue, so this callback queues no setup requests.
            final LinkedList<Request> requests = new LinkedList<>();
            return requests;
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // The result depends only on finding the alert-level characteristic; the other
            // discovery methods fill their own fields separately.
            final BluetoothGattService immediateService = gatt.getService(Constant.IMMEIDIATE_ALERT_SERVICE_UUID);
            if (immediateService != null) {
                immediateChara = immediateService.getCharacteristic(Constant.ALERT_LEVEL_CHARACTERISTIC_UUID);
            }

            return immediateChara != null;
        }

        @Override
        protected boolean isProductIDServiceSupported(BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(Constant.PRODUCT_TYPE_SERVICE_UUID);
            // The orbit service is tried only when the product-type service is missing; if that
            // service exists but lacks the characteristic, productChara stays null and no fallback
            // runs.
            if (service != null) {
                productChara = service.getCharacteristic(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID);
            } else {
                BluetoothGattService service1 = gatt.getService(Constant.ORBIT_SERVICE_UUID);
                if (service1 != null) {
                    productChara = service1.getCharacteristic(Constant.ORBIT_CHARACTERISTIC_UUID);
                }
            }
            return productChara != null;
        }

        @Override
        protected boolean isVersionIDServiceSupported(BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(Constant.VERSION_SERVICE_UUID);
            if (service != null) {
                versionChara = service.getCharacteristic(Constant.VERSION_CHARACTERISTIC_UUID);
            }
            return versionChara != null;
        }

        @Override
        protected boolean isRxServiceSupported(BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(Constant.RX_SERVICE_UUID);
            if (service != null) {
                rxChara = service.getCharacteristic(Constant.RX_CHAR_UUID);
            }
            return rxChara != null;
        }

        @Override
        protected void onDoDeviceDisconnected() {
            // Clearing every cached characteristic makes the write helpers return false until
            // discovery runs again; resetting safeZoneStatus lets the next cmdSettingsMCU go out
            // even if the zone is unchanged; profileName is left as it was.
            immediateChara = null;
            productChara = null;
            versionChara = null;
            rxChara = null;
            dialogSoftWareVersion = null;
            safeZoneStatus = 0;
            isSafeZone = false;
            nbTrackerWirteChara = null;
            FrkTrackerWirteChara = null;
        }

        @Override
        protected boolean isDialogVersionIDServiceSupported(BluetoothGatt gatt) {
            // The software-version characteristic is looked up in the device-information service.
            final BluetoothGattService service = gatt.getService(Constant.DEVICE_INFO_SERVICE_UUID);
            if (service != null) {
                dialogSoftWareVersion = service.getCharacteristic(Constant.DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID);
            }
            return dialogSoftWareVersion != null;
        }

        @Override
        protected boolean isNBTrackerWriteSupported(BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(Constant.SERVICE_UUID);
            if (service != null) {
                nbTrackerWirteChara = service.getCharacteristic(Constant.CHARACTER_UUID_WRITE);
            }
            return nbTrackerWirteChara != null;
        }


        @Override
        protected boolean isFrkTrackerWriteSupported(BluetoothGatt gatt) {
            // This fills the fallback characteristic that writeNBTrackerChara uses when the NB
            // write characteristic is missing.
            final BluetoothGattService service = gatt.getService(Constant.FRK_SERVICE_UUID);
            if (service != null) {
                FrkTrackerWirteChara = service.getCharacteristic(Constant.FRK_CHARACTER_UUID_WRITE);
            }
            return FrkTrackerWirteChara != null;
        }

    };

    @Override
    public boolean connectGattRequest(BluetoothDevice device) {
        // Passes the call to BleManager unchanged.
        return super.connectGattRequest(device);
    }

    private byte[] macString2Bytes(String macAddress) {
        // Strips the colons, upper-cases the rest and returns the characters' bytes in the
        // platform default charset, so six two-digit groups become twelve ASCII bytes rather than
        // six binary ones.
        macAddress = macAddress.replace(":", "").toUpperCase();
        Log.e("fuck", "macString2Bytes: " + macAddress);
        return macAddress.getBytes();
    }

}
