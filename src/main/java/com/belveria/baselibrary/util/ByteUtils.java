package com.belveria.baselibrary.util;

/**
 * 字节工具.
 */
public class ByteUtils {

    /**
     * Upper-case hex of every byte, joined by separator. Example: {0x55, 0xAA} with " " gives
     * "55 AA", with "" gives "55AA". null gives "".
     */
    public static String toHexString(byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
