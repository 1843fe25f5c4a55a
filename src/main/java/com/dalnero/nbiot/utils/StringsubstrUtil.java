/*
 * Extracts version numbers from device and firmware identifier strings. The int methods parse a
 * fixed slice starting at index 8, chosen by a key literal and the identifier's exact length, and
 * return 0 on no match or on any exception. The String methods cut around markers or keep only
 * digits; they return null on failure, except two that throw. Every method is static and keeps no
 * state.
 */
package com.dalnero.nbiot.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringsubstrUtil {
    /**
     * 获取当前固件版本（MCU APP）
     **/
    public static int getUpgread(String getDevcie, String autoTencentKey) {
        // Null arguments or non-digit slices end in the catch and give 0. A 14-character
        // identifier under the first key reads characters 8 and 9, so "07" there gives 7. At 15
        // characters it reads characters 8 to 10, and any other length stays 0.
        int getcurrentNum = 0;
        try {
            if (autoTencentKey.equals("TRUPHONE")) {
                if (getDevcie.length() == 14) {
                    getcurrentNum = Integer.parseInt(getDevcie.substring(8, 10));//获取截取数字串中的版本号
                } else if (getDevcie.length() == 15) {
                    getcurrentNum = Integer.parseInt(getDevcie.substring(8, 11));//获取截取数字串中的版本号
                }
            } else if (autoTencentKey.contains("CHA")) {
                if (getDevcie.length() == 16) {
                    getcurrentNum = Integer.parseInt(getDevcie.substring(8, 10));//获取截取数字串中的版本号
                } else if (getDevcie.length() == 17) {
                    getcurrentNum = Integer.parseInt(getDevcie.substring(8, 11));//获取截取数字串中的版本号
                }
            }


        } catch (Exception e) {

        }
        return getcurrentNum;
    }

    /**
     * 截取 获取截取数字串中的版本号
     **/
    public static int getProNscVersion(String getDevcie, String autoTencentKey) {
        // For the first key, each length here is one more than in getUpgread. Keys containing
        // "CHA" and the last key read 2 digits at length 17 and 3 digits at length 18.
        int getcurrentNum = 0;
        try {
            if (autoTencentKey.equals("TRUPHONE")) {
                if (getDevcie.length() == 15) {
                    getcurrentNum = Integer.parseInt(getDevcie.substring(8, 10));//获取截取数字串中的版本号
                } else if (getDevcie.length() == 16) {
                    getcurrentNum = Integer.parseInt(getDevcie.substring(8, 11));//获取截取数字串中的版本号
                }
            } else if (autoTencentKey.contains("CHA")) {
                if (getDevcie.length() == 18) {
                    getcurrentNum =Integer.parseInt(getDevcie.substring(8, 11));//获取截取数字串中的版本号
                    ;
                } else if (getDevcie.length() == 17) {
                    getcurrentNum = Integer.parseInt(getDevcie.substring(8, 10));//获取截取数字串中的版本号
                }
            } else if (autoTencentKey.equals("ONOMONDO")) {
                if (getDevcie.length() == 18) {
                    getcurrentNum =Integer.parseInt(getDevcie.substring(8, 11));//获取截取数字串中的版本号
                    ;
                } else if (getDevcie.length() == 17) {
                    getcurrentNum = Integer.parseInt(getDevcie.substring(8, 10));//获取截取数字串中的版本号
                }
            }


        } catch (Exception e) {

        }
        return getcurrentNum;
    }


    /**
     * 截取 获取截取数字串中的版本号
     **/
    public static String getPro_2NscVersion(String getDevcie) {


        // Returns the text between the first "A" and the first "PRO". With no "A" the start is 0;
        // with no "PRO", substring throws and nothing here catches it.
        return getDevcie.substring(getDevcie.indexOf("A") + 1, getDevcie.indexOf("PRO"));
    }

    /**
     * 截取 获取截取数字串中的版本号
     **/
    public static String getV2_ProNscVersion(String getDevcie) {


        // Same cut, ending at the first "V2".
        return getDevcie.substring(getDevcie.indexOf("A") + 1, getDevcie.indexOf("V2"));
    }

    /**
     * 截取 获取截取数字串中的版本号
     **/
    public static int getProV2NscVersion(String getDevcie, String autoTencentKey) {
        // The first and last keys read characters 8 to 10 at any length. Only keys containing
        // "CHA" check for 20 and 19 characters.
        int getcurrentNum = 0;
        try {
            if (autoTencentKey.equals("TRUPHONE")) {
                getcurrentNum =Integer.parseInt(getDevcie.substring(8, 11));//获取截取数字串中的版本号

            } else if (autoTencentKey.contains("CHA")) {
                if (getDevcie.length() == 20) {
                    getcurrentNum = Integer.parseInt(getDevcie.substring(8, 11));//获取截取数字串中的版本号

                } else if (getDevcie.length() == 19) {
                    getcurrentNum =Integer.parseInt(getDevcie.substring(8, 10));//获取截取数字串中的版本号
                }
            } else if (autoTencentKey.equals("ONOMONDO")) {
                getcurrentNum =Integer.parseInt(getDevcie.substring(8, 11));//获取截取数字串中的版本号

            }


        } catch (Exception e) {

        }
        return getcurrentNum;
    }

    public static boolean isVersoion(String version){
        // The first test calls equals on version, so version must be non-null.
        return version.equals("CUBE_GPS_V2")||"CUBE_GPS_PRO".equals(version)||"CUBE_GPS_PRO_2".equals(version)||"CUBE_GPS_PRO_S_G32".equals(version)||"CUBE_GPS_PRO_S_G32W".equals(version)||
        "CUBE_GPS_V2_S_G32W".equals(version);
    }

    public static String getPro_S_NSCVerion(String str){
        String version=null;
        try {
            // Keeps only the digits and drops the first three, so "X1234567" gives "4567". With
            // fewer than three digits, substring throws and null is returned.
            version=str.replaceAll("[^0-9]", "");
            version=version.substring(3);
        }catch (Exception e){
            version=null;
        }
        return version;
    }

    public static String getProV2_NSCVerion(String str){
        String version=null;
        try {
            version=str.replaceAll("[^0-9]", "");
            // Takes the digits at positions 2 to 4, so "ab123456" gives "345". With fewer than
            // five digits it returns null.
            version=version.substring(2,5);
        }catch (Exception e){
            version=null;
        }
        return version;
    }

    public static String getV2_S_NcsVersion(String str){
        String version=null;
        // Returns the three digits after the fixed prefix in the first match; with no match the
        // result stays null.
        Pattern pattern = Pattern.compile("N91RLNGA(\\d{3})"); // 匹配 "N91RLNGA" 后面的三个数字
        Matcher m = pattern.matcher(str);
        if (m.find()) {
            version=m.group(1);
        }
        return version;
    }

    /**
     * 获取当前 BLE固件版本
     **/
    public static int getBleUpgread(String getDevcie) {
        String getcurrentVersionstring="";

        int getcurrentNum = 0;
        try {
            // Parses the text after the first underscore, so "BLE_12" gives 12. With no
            // underscore, indexOf is -1, the start becomes 0 and the whole string is parsed; any
            // failure gives 0.
            getcurrentVersionstring = getDevcie.substring(
                    getDevcie.indexOf("_", (0)) + 1);
            getcurrentNum = Integer
                    .parseInt(getcurrentVersionstring);// 获取截取数字串中的版本号
        } catch (Exception e) {

        }
        return getcurrentNum;
    }

    public static int getSpeed(String data){

        int v =0;
        try {
            // Null or non-numeric text throws NumberFormatException, which leaves 0.
            v = Integer.parseInt(data);
        } catch (NumberFormatException e) {

        }
        return v;
    }

}
