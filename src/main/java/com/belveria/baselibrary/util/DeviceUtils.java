/*
 * Reads device details from Android's Build constants and secure settings: a readable brand, model
 * and version string, the bare model, and a device ID made by MD5-hashing the Android ID joined
 * with the hardware serial.
 */
package com.belveria.baselibrary.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 描述:设备信息管理类
 */
public class DeviceUtils {

    public static String getSystemModel() {//手机信息
        String str1 = Build.BRAND;
        String str2 = Build.MODEL;
        String str3 = Build.VERSION.RELEASE;
        // Null parts are dropped; brand "B", model "M" and release "12" give "B M Android12", with
        // no space before the version.
        return (str1 == null ? "" : str1) + (str2 == null ? "" : (" " + str2)) + (str3 == null ? "" : (" Android" + str3));
    }

    public static String getDeviceId(Context context){
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ANDROID_ID += Build.SERIAL;
        try {
            // If MD5 is unavailable, the unhashed joined string is returned instead.
            ANDROID_ID = DeviceUtils.toMD5(ANDROID_ID);
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ANDROID_ID;
    }

    public static String getSystemPhoneModel(){
        return   Build.MODEL;
    }


    private static String toMD5(String content) throws NoSuchAlgorithmException {
        StringBuilder md5 = new StringBuilder();
        byte[] bytes = MessageDigest.getInstance("MD5").digest(content.getBytes());
        for (byte aByte : bytes) {
            String temp = Integer.toHexString(aByte & 0xFF);
            // Pads single hex digits, so byte 0x0A becomes "0a" and the result stays 32
            // characters.
            if (temp.length() < 2) {
                md5.append(0);
            }
            md5.append(temp);
        }
        return md5.toString();
    }
}
