/*
 * Classifies a scanned Bluetooth LE device as a CUBE product variant from its advertisement bytes,
 * and supplies the hex and MAC helpers that classification uses. A scan record is turned into
 * lowercase hex by bytesToHexString and then searched for name and network-identifier strings read
 * from app resources. getCUBENet counts an identifier as a match only when the six bytes that
 * follow it, reversed, equal the device's own address. fromScanData and checkCubeProductType try
 * that address-bound match through a CUBENetMac overload first, and fall back to plain substring
 * tests. parseData pulls fields out of advertisements that embed the reversed address.
 */
package com.dalnero.cube.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.model.ParsedAd;

import java.util.ArrayList;

public class RtrivrClass {

	private static String TAG=RtrivrClass.class.getSimpleName();
	private static final String DBG_ADDR = "00:00:10:00:4E:FF";
	/**
	 * Compared against hex that has been lowercased, so it is lowercased at each use; a record
	 * containing it is kept out of the plain CUBE results.
	 */
	private static final String CUBENAME_CUBE_GPS ="4355424520475053";
	public static String mac = "a5:ee:ee:ff:ff:ff";
    public static String mac2 = "ff:ff:ff:ee:ee:a5";

    /**
     * Returns the address-bound product match with no filter on the wanted product. If the old
     * identifier is bound to this address, it gives CUBE (Dia_001) when the name matches and the
     * GPS string is absent, or CUBE Shadow (Dia_003). If the new identifier is bound, it gives
     * CUBE Pro (Dia_002). It returns null otherwise, so callers go on to substring tests.
     */
    private static BleConnStateData CUBENetMac(Context ctx, String device_mac, String device_name, String hex_strings) {
        String CUBENAME_HEX = ctx.getResources().getString(R.string.CUBENAME_HEX);
        String CUBESHADOW_NAME_HEX = ctx.getResources().getString(R.string.CUBESHADOW_NAME_HEX);
        String DIALOG_NETUUID_OLD = ctx.getResources().getString(R.string.DIALOG_NETUUID_OLD);
        String DIALOG_NETUUID_NEW = ctx.getResources().getString(R.string.DIALOG_NETUUID_NEW);

        BleConnStateData bleConnStateData = null;

        // The old identifier is tried first, so the new one is checked only when the old one is
        // absent or bound to another address.
        if (getCUBENet(hex_strings.toLowerCase(),device_mac.toLowerCase(),DIALOG_NETUUID_OLD.toLowerCase())) {
            if ("CUBE".equals(device_name) || hex_strings.contains(CUBENAME_HEX.toLowerCase())) {
                if (!hex_strings.contains(CUBENAME_CUBE_GPS.toLowerCase())) {
                    bleConnStateData = new BleConnStateData(device_mac, "CUBE");
                    bleConnStateData.setProductName("CUBE");
                    LogUtils.i("fromScanData", "CUBE4");
                    bleConnStateData.setHardware("Dia_001");
                }
                // Needed because the GPS case above leaves the record null.
                if (bleConnStateData != null) {
                    bleConnStateData.setIsNetMac(1);
                }
            } else if ("CUBE Shadow".equals(device_name) || hex_strings.contains(CUBESHADOW_NAME_HEX.toLowerCase())) {
                bleConnStateData = new BleConnStateData(device_mac, "CUBE Shadow");
                bleConnStateData.setProductName("CUBE Shadow");
                bleConnStateData.setHardware("Dia_003");
                bleConnStateData.setIsNetMac(1);
            }
        } else if (getCUBENet(hex_strings.toLowerCase(), device_mac.toLowerCase(), DIALOG_NETUUID_NEW.toLowerCase())) {
            bleConnStateData = new BleConnStateData(device_mac, "CUBE Pro");
            bleConnStateData.setProductName("CUBE Pro");
            bleConnStateData.setHardware("Dia_002");
            bleConnStateData.setIsNetMac(1);
        }

        return bleConnStateData;
    }

	/**
	 * Builds the connection record for a scanned device, or returns null when it is not a
	 * recognised CUBE. matchDevice narrows the first, address-bound pass to one product, spelled
	 * "Cube", "Cube Shadow" or "Cube Pro". When that pass returns null, substring tests decide in
	 * this order: name hex with the old identifier, then with the new one, then the GPS string (no
	 * record), then a plain CUBE; then shadow hex; then a device name of "CUBE". Only these
	 * fallback records get category "Key".
	 */
	public static BleConnStateData fromScanData(Context ctx, BluetoothDevice device, String device_name, byte[] scanRecord, String matchDevice) {
		// scanRecord must be non-empty, because bytesToHexString returns null for an empty record
		// and toLowerCase is then called on the result.
		String hex_strings = bytesToHexString(scanRecord);
		
		hex_strings = hex_strings.toLowerCase();

		BleConnStateData bleConnStateData = CUBENetMac(ctx, device.getAddress(), device_name, hex_strings, matchDevice);

		LogUtils.i("fromScanData", hex_strings + "deviceName==" + device_name + "devucnac==" + device.getAddress());
		if (bleConnStateData != null) {
			return bleConnStateData;
		}
        String CUBENAME_HEX = ctx.getResources().getString(R.string.CUBENAME_HEX);
        String CUBESHADOW_NAME_HEX = ctx.getResources().getString(R.string.CUBESHADOW_NAME_HEX);
        String DIALOG_NETUUID_OLD = ctx.getResources().getString(R.string.DIALOG_NETUUID_OLD);
        String DIALOG_NETUUID_NEW = ctx.getResources().getString(R.string.DIALOG_NETUUID_NEW);

        
		LogUtils.i("fromScanData", "CUBENAME_HEX");
		// Fallback tests only look for substrings, so an identifier anywhere in the record counts
		// here even when the bytes after it are not this device's address.
		if (hex_strings.contains(CUBENAME_HEX.toLowerCase())) {
			if (hex_strings.contains(DIALOG_NETUUID_OLD.toLowerCase())) {
				bleConnStateData = new BleConnStateData(device.getAddress(),"CUBE");
                bleConnStateData.setProductName("CUBE");
				LogUtils.i("fromScanData", "CUBE1");
                bleConnStateData.setHardware("Dia_001");
				bleConnStateData.setIsNetMac(1);
				bleConnStateData.setCategory("Key");
			} else if (hex_strings.contains(DIALOG_NETUUID_NEW.toLowerCase())) {
				bleConnStateData = new BleConnStateData(device.getAddress(),"CUBE Pro");
                bleConnStateData.setProductName("CUBE Pro");
                bleConnStateData.setHardware("Dia_002");
				bleConnStateData.setIsNetMac(1);
                LogUtils.i("fromScanData", "CUBE Pro");
				bleConnStateData.setCategory("Key");
			} else if (hex_strings.contains(CUBENAME_CUBE_GPS.toLowerCase())) {
				//判断是GPS设备
			}else {
				// A name hex with neither identifier nor the GPS string gives a CUBE with hardware
				// Nor_001 instead of Dia_001.
				bleConnStateData = new BleConnStateData(device.getAddress(),"CUBE");
                bleConnStateData.setHardware("Nor_001");
                bleConnStateData.setProductName("CUBE");
				LogUtils.i("fromScanData", "CUBE2");
				if(getCUBENet(hex_strings, device.getAddress(), DIALOG_NETUUID_OLD)){
					bleConnStateData.setIsNetMac(1);
				}
				bleConnStateData.setIsNetMac(0);
				LogUtils.i("getCUBENet", "" + getCUBENet(hex_strings, device.getAddress(), DIALOG_NETUUID_OLD));
				bleConnStateData.setCategory("Key");
			}
		} else if (hex_strings.contains(CUBESHADOW_NAME_HEX.toLowerCase())) {
			bleConnStateData = new BleConnStateData(device.getAddress(),"CUBE Shadow");
            bleConnStateData.setProductName("CUBE Shadow");
            bleConnStateData.setHardware("Dia_003");
			bleConnStateData.setIsNetMac(1);
			bleConnStateData.setCategory("Key");
		} else if (device_name != null&& "CUBE".equals(device_name)) {
			bleConnStateData = new BleConnStateData(device.getAddress(),"CUBE");
            bleConnStateData.setHardware("Nor_001");
            bleConnStateData.setProductName("CUBE");
			LogUtils.i("fromScanData", "CUBE3");
			bleConnStateData.setIsNetMac(0);
			bleConnStateData.setCategory("Key");
		}
		if (bleConnStateData != null) {
			return bleConnStateData;
		}
		return null;
	}

	/**
	 * 广播数据中含有CubeNetMac
	 * @param mBluetoothDevice
	 * @param scanRecord
	 * @return
	 */
	public static boolean checkCubeNetMac(Context ctx,BluetoothDevice mBluetoothDevice, String deviceName, byte[] scanRecord) {

        String CUBENAME_HEX = ctx.getResources().getString(R.string.CUBENAME_HEX);
        String DIALOG_NETUUID_OLD = ctx.getResources().getString(R.string.DIALOG_NETUUID_OLD);
        String DIALOG_NETUUID_NEW = ctx.getResources().getString(R.string.DIALOG_NETUUID_NEW);
		String hex_strings = bytesToHexString(scanRecord);
		hex_strings = hex_strings.toLowerCase();
		// There are three ways to pass. The first is a name of exactly "CUBE" from the scan or
		// from the device object. The second is the name hex in the record. The third is the
		// reversed address together with record bytes 8 and 9 equal to 0x00 and 0xF8.
		if ("CUBE".equals(deviceName) || "CUBE".equals(mBluetoothDevice.getName())) {
			return true;
		} else {
			if (hex_strings.contains(CUBENAME_HEX)) {
				return true;
			} else {
				String scannedMac = mBluetoothDevice.getAddress();
				// getAddress gives the 17-character colon form, so Normal2AdvMac yields twelve hex
				// digits; both sides are uppercased to compare.
				scannedMac = Normal2AdvMac(scannedMac);
				scannedMac = scannedMac.toUpperCase();
				String hexStr = bytesToHexString(scanRecord);
				hexStr = hexStr.toUpperCase();
				if (hexStr.contains(scannedMac)) {
					// The length test guards the two index reads. Masking with 0xff turns the
					// signed byte into 0..255, so 0xF8 (248) can match a raw byte that Java reads
					// as -8.
					if(scanRecord.length > 9 && (scanRecord[8] & 0xff) == 0 && (scanRecord[9]&0xff) == 0xF8) {
                        LogUtils.i(TAG, "nb executeScanDevice: checkCubeNetMac");
						return true;
					}
				}
				return false;
			}
		}
	}

	/**
	 * Returns the product name a scan would classify to, without building a fallback record. The
	 * address-bound match comes first, then the same order as fromScanData. Name hex with neither
	 * identifier gives "CUBE" whether or not the GPS string is present. The reversed-address
	 * pattern with bytes 0x00, 0xF8 gives "GPS Tracker", and "" means no match.
	 */
	public static String checkCubeProductType(Context context,BluetoothDevice mBluetoothDevice, String deviceName, byte[] scanRecord){
        String hex_strings = bytesToHexString(scanRecord);
        hex_strings = hex_strings.toLowerCase();
        // Uses the four-argument overload, so any product bound to the address wins.
        BleConnStateData bleConnStateData = CUBENetMac(context, mBluetoothDevice.getAddress(), deviceName, hex_strings);
        if (bleConnStateData != null) {
            return bleConnStateData.getProductName();
        }
        String CUBENAME_HEX = context.getResources().getString(R.string.CUBENAME_HEX);
        String CUBESHADOW_NAME_HEX = context.getResources().getString(R.string.CUBESHADOW_NAME_HEX);
        String DIALOG_NETUUID_OLD = context.getResources().getString(R.string.DIALOG_NETUUID_OLD);
        String DIALOG_NETUUID_NEW = context.getResources().getString(R.string.DIALOG_NETUUID_NEW);
        if (hex_strings.contains(CUBENAME_HEX.toLowerCase())) {
            if (hex_strings.contains(DIALOG_NETUUID_OLD.toLowerCase())) {
                return "CUBE";
            } else if (hex_strings.contains(DIALOG_NETUUID_NEW.toLowerCase())) {
                return "CUBE Pro";
            } else {
                return "CUBE";
            }
        } else if (hex_strings.contains(CUBESHADOW_NAME_HEX.toLowerCase())) {
            return "CUBE Shadow";
        } else if (deviceName != null && "CUBE".equals(deviceName)) {
            return "CUBE";
        } else {
            String scannedMac = mBluetoothDevice.getAddress();
            scannedMac = Normal2AdvMac(scannedMac);
            scannedMac = scannedMac.toUpperCase();
            String hexStr = bytesToHexString(scanRecord);
            hexStr = hexStr.toUpperCase();
            if (hexStr.contains(scannedMac)) {
                if(scanRecord.length > 9 && (scanRecord[8]&0xff) == 0 && (scanRecord[9]&0xff) == 0xF8) {
                    LogUtils.i(TAG, "nb executeScanDevice: GPS Tracker");
                    return "GPS Tracker";
                }
            }
            return "";
        }
    }

    /**
     * Gives two lowercase hex digits per byte, e.g. {0x0A, (byte) 0xF8} -> "0af8". It returns
     * null, not "", for null or empty input.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking keeps negative bytes in the 0..255 range, so 0xF8 prints as "f8" and not as
            // a sign-extended int.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading 0 so every byte takes exactly two characters and
            // offsets stay byte-aligned.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toLowerCase();
    }


	/**
	 * Decodes pairs of hex digits into bytes and then into a String in the platform default
	 * charset, e.g. "4142" -> 0x41, 0x42. Only lowercase digits are in the lookup string; an odd
	 * trailing digit is dropped by the length / 2 sizing.
	 */
	public static String hexStr2Str(String hexStr) {
		String str = "0123456789abcdef";
		char[] hexs = hexStr.toCharArray();
		byte[] bytes = new byte[hexStr.length() / 2];
		int n;
		for (int i = 0; i < bytes.length; i++) {
			// indexOf gives the digit's value 0..15; the first digit of the pair is the high
			// nibble.
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
		    bytes[i] = (byte) (n & 0xff);
		}
		return new String(bytes);
	}

    /**
     * Appends Integer.toHexString of each char without padding, e.g. "AB" -> "4142", but a tab (9)
     * adds just "9", so the output is not always two digits per char.
     */
    public static String toHexString(String s)
    {
        String str="";
        for (int i=0;i<s.length();i++)
        {
            int ch = (int)s.charAt(i);
            String s4 = Integer.toHexString(ch);
            str = str + s4;
        }
        return str;
    }


	/**
	 * 广播数据中含有CubeNetMac
	 * @param device_mac
	 * @param hex_strings
	 * @return
	 */
	private static BleConnStateData CUBENetMac(Context ctx, String device_mac, String device_name, String hex_strings, String matchDevice) {

		String CUBENAME_HEX = ctx.getResources().getString(R.string.CUBENAME_HEX);
		String CUBESHADOW_NAME_HEX = ctx.getResources().getString(R.string.CUBESHADOW_NAME_HEX);
		String DIALOG_NETUUID_OLD = ctx.getResources().getString(R.string.DIALOG_NETUUID_OLD);
		String DIALOG_NETUUID_NEW = ctx.getResources().getString(R.string.DIALOG_NETUUID_NEW);

		// Records which product matched, in the spelling matchDevice is compared with; these
		// differ in case from the product names stored on the record.
		String deviceName = null;
		BleConnStateData bleConnStateData = null;


		// Unlike the four-argument overload, there is no GPS-string check here: the old identifier
		// plus the CUBE name always yields a CUBE record.
		if (getCUBENet(hex_strings.toLowerCase(),device_mac.toLowerCase(),DIALOG_NETUUID_OLD.toLowerCase())) {
			if ("CUBE".equals(device_name) || hex_strings.contains(CUBENAME_HEX.toLowerCase())) {
				deviceName = "Cube";
				bleConnStateData = new BleConnStateData(device_mac, "CUBE");
                bleConnStateData.setProductName("CUBE");
				LogUtils.i(TAG, " DIALOG_NETUUID_OLD");
                bleConnStateData.setHardware("Dia_001");
				bleConnStateData.setIsNetMac(1);
			} else if ("CUBE Shadow".equals(device_name) || hex_strings.contains(CUBESHADOW_NAME_HEX.toLowerCase())) {
				deviceName = "Cube Shadow";
				bleConnStateData = new BleConnStateData(device_mac, "CUBE Shadow");
                bleConnStateData.setProductName("CUBE Shadow");
                bleConnStateData.setHardware("Dia_003");
				bleConnStateData.setIsNetMac(1);
			}
		} else if (getCUBENet(hex_strings.toLowerCase(), device_mac.toLowerCase(), DIALOG_NETUUID_NEW.toLowerCase())) {
			deviceName = "Cube Pro";
			bleConnStateData = new BleConnStateData(device_mac, "CUBE Pro");
            bleConnStateData.setProductName("CUBE Pro");
            bleConnStateData.setHardware("Dia_002");
			bleConnStateData.setIsNetMac(1);
		}
		// matchDevice must be non-null. When nothing matched, deviceName is null and the result is
		// null. A match for another product is discarded too: an address bound to CUBE Pro with
		// matchDevice "Cube" returns null.
		if (matchDevice.equals(deviceName)) {
			return bleConnStateData;
		} else {
			return null;
		}
	}


	/**
	 *
	 * @param content   检测字符串
	 * @param mac       上报mac
	 * @param netmac    netmac标识
	 * @return
	 */
	private static boolean getCUBENet(String content, String mac, String netmac) {
		String netMac = "";

		String subString = "";
		// indexOf is case-sensitive, so the content, address and identifier have to share case.
		int strart = content.indexOf(netmac);

		LogUtils.i("getCUBENet", "strart==" + strart);
		if (strart < 0) {
			return false;
		}
		// Twelve hex digits (six bytes) must follow the identifier. For example, an identifier of
		// length 8 at index 10 needs content of at least 30 characters.
		if (strart + netmac.length() + 12 > content.length()) {
			return false;
		}

		// The six bytes are reversed and joined with colons, e.g. "112233445566" ->
		// "66:55:44:33:22:11", to compare with the device address.
		subString = content.substring(strart + netmac.length(), strart + netmac.length() + 12);

		netMac = "";
		netMac += subString.subSequence(10, 12);
		netMac += ":";
		netMac += subString.subSequence(8, 10);
		netMac += ":";
		netMac += subString.subSequence(6, 8);
		netMac += ":";
		netMac += subString.subSequence(4, 6);
		netMac += ":";
		netMac += subString.subSequence(2, 4);
		netMac += ":";
		netMac += subString.subSequence(0, 2);

		if (netMac.equals(mac)) {
			return true;
		} else {
			return false;
		}

	}


	/**
	 * 转换为整型数据
	 * @param original
	 * @return
	 */
	public static int String2Int(String original) {
		// Keeps only the ASCII digits 48..57 and parses them, e.g. "v1.2.3" -> 123, and returns -1
		// when there is no digit. Minus signs are dropped, and a value past Integer.MAX_VALUE
		// makes Integer.valueOf throw NumberFormatException.
		String str2 = original.trim();
		String str = "";
		if (str2 != null && !"".equals(str2)) {
			for (int i = 0; i < str2.length(); i++) {
				if (str2.charAt(i) >= 48 && str2.charAt(i) <= 57) {
					str += str2.charAt(i);
				}
			}
		}
		if (str.equals("")) {
			return -1;
		}
		return Integer.valueOf(str).intValue();
	}

	public static ParsedAd parseData(String macAddress,byte[] advertisedData) {
		ParsedAd parsedAd = new ParsedAd();
		parsedAd.uuids = new ArrayList<>();

		// Uppercased so the uppercase marker literals below can match. macAddress must be in
		// uppercase colon form for the reversed address to be found.
		String advData = bytesToHexString(advertisedData).toUpperCase();
		String check_mac = Normal2AdvMac(macAddress);
		boolean hasimei = false;
		if(advData.contains(check_mac)){
			hasimei = true;
		}
		if(!hasimei){
			// Without the reversed address, only the empty uuids list is set.
			return parsedAd;
		}
		// Both markers are required; if either is missing, the result carries no fields.
		boolean hasManufacturerMarker = advData.contains("0BFF0000");
		boolean hasIccidMarker = advData.contains("0D160200");

		if(!hasManufacturerMarker || !hasIccidMarker){
			return parsedAd;
		}else {
			int iccidFlag = 9;
			int manufacturerStart = 0;
			int iccidStart = 0;
			int macFlagStart = 0;
			manufacturerStart = advData.indexOf("0BFF0000");
			if(manufacturerStart > 0){
				// Moves past the eight-digit marker, so the index points at the field's first
				// digit.
				manufacturerStart = manufacturerStart + 8;//四个字节
			}
			iccidStart = advData.indexOf("0D160200");
			if(iccidStart > 0){
				iccidStart = iccidStart + 8;//四个字节
			}
			// The third marker must be followed directly by the reversed address; otherwise
			// indexOf gives -1 and the length check below fails.
			macFlagStart = advData.indexOf("09160300" + check_mac);

			// Set as soon as both markers are present, even when the fields are rejected later.
			parsedAd.mac = check_mac;
			Log.d("debug", "parseData imeiHead: " + manufacturerStart + " iccidHead: " + iccidStart + " macHead: " + macFlagStart);
			// For example, a manufacturer marker at 10 gives start 18, and an iccid marker at 40
			// gives start 48. A third marker at 68 then leaves a 20-digit (ten-byte) field. Nine
			// digits (iccidFlag) are cut off before the iccid start, so the manufacturer field is
			// advData[18, 39), 21 digits.
			if(macFlagStart - iccidStart == 20 && iccidStart - iccidFlag >= manufacturerStart){
				String strIccid = advData.substring(iccidStart, macFlagStart);
				// This literal is 20 chars, the same length as the field the check above allows.
				if(strIccid.equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFF")){
					return parsedAd;
				}
				String manufacturer = advData.substring(manufacturerStart, iccidStart - iccidFlag);
				// A manufacturer field of exactly fifteen F digits also leaves the fields unset.
				if(manufacturer.equalsIgnoreCase("FFFFFFFFFFFFFFF")){
					return parsedAd;
				}
				parsedAd.serviceData = advData.substring(iccidStart, macFlagStart);
				Log.d("debug", "parseData serviceData: " + parsedAd.serviceData);
				parsedAd.manufacturer = advData.substring(manufacturerStart, iccidStart - iccidFlag);
				Log.d("debug", "parseData manufacturer: " + parsedAd.manufacturer);
			}
			Log.d("debug", "parseData imeiHead: " + manufacturerStart + " iccidHead: " + iccidStart + " macHead: " + macFlagStart);
		}

		return parsedAd;
	}

	/**
	 * Turns each lowercase hex digit into one byte holding that digit's value times 16, e.g. "4"
	 * -> 0x40. The output has as many bytes as the input has characters.
	 */
	public static String hexBit2Str(String hexStr) {
		String str = "0123456789abcdef";
		char[] hexs = hexStr.toCharArray();
		byte[] bytes = new byte[hexStr.length()];
		int n;
		for (int i = 0; i < bytes.length; i++) {
			n = str.indexOf(hexs[i]) * 16;
		    bytes[i] = (byte) (n & 0xff);
		}
		return new String(bytes);
	}

	/**
	 * [功    能] 把标准MAC地址按字节倒序并去掉冒号，得到广播中的形式    <br/>
	 * [参数说明] a5:ee:ee:ff:ff:ff--&gt;ffffffeeeea5    <br/>
	 */
	public static String Normal2AdvMac(String mac){
		if (mac == null || mac.length() != 17) {
			return null;
		}
		return new StringBuffer().append(mac.subSequence(15, 17))
								.append(mac.subSequence(12, 14))
								.append(mac.subSequence(9, 11))
								.append(mac.subSequence(6, 8))
								.append(mac.subSequence(3, 5))
								.append(mac.subSequence(0, 2)).toString();
	}


}
