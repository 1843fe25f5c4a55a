/*
 * Turns raw BLE characteristic or descriptor bytes into hex text for display or logging. All
 * overloads hand off to the byte-array forms, and a null or empty value gives "".
 */
package com.dalnero.cube.utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * 转换工具类，用于解析 BLE 设备发送的数据。
 */
public class ParserUtils {
	private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	
	
	public static String parse(final BluetoothGattCharacteristic characteristic) {
		final byte[] data = characteristic.getValue();
		return parse(data);
	}
	
	public static String parse(final BluetoothGattDescriptor descriptor) {
		final byte[] data = descriptor.getValue();
		return parse(data);
	}

	public static String parse(final  byte[] data) {
		if (data == null || data.length == 0)
			return "";
		
		// Each byte takes two digits plus a dash, with no dash after the last. For example {0x0A,
		// 0xFF} fills 5 chars "0A-FF", and the result is "(0x) 0A-FF".
		final char[] out = new char[data.length * 3 - 1];
		for (int j = 0; j < data.length; j++) {
			// The mask keeps negative bytes such as -1 in 0..255, so both table indexes stay
			// within 0..15.
			int v = data[j] & 0xFF;
			out[j * 3] = HEX_ARRAY[v >>> 4];
			out[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
			if (j != data.length - 1)
				out[j * 3 + 2] = '-';
		}

		final StringBuilder builder = new StringBuilder("(0x) ");
		return builder.append(out).toString();
	}

	public static String parseDebug(final byte[] data) {
		if (data == null || data.length == 0)
			return "";

		// No separators here: the same {0x0A, 0xFF} gives "0x0AFF".
		final char[] out = new char[data.length * 2];
		for (int j = 0; j < data.length; j++) {
			int v = data[j] & 0xFF;
			out[j * 2] = HEX_ARRAY[v >>> 4];
			out[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}

		final StringBuilder builder = new StringBuilder("0x");
		return builder.append(out).toString();
	}
}
