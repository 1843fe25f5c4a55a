/*
 * Compares dotted version strings segment by segment and returns a negative, zero or positive int;
 * only the sign carries meaning.
 */
package com.dalnero.nbiot.utils;

public class VersionComparison {

    /**
     * 比较两个版本号的大小
     *
     * @param version1 当前版本号
     * @param version2 比较版本号
     */
    public static int versionCompare(String version1, String version2) {
        String[] versionArr1 = version1.split("\\.");      //注意此处为正则匹配，不能用"."，需要对小数点进行转义
        String[] versionArr2 = version2.split("\\.");

        int index = 0;
        int minLen = Math.min(versionArr1.length, versionArr2.length);      //取最小长度值
        int diff = 0;

        //先比较长度（因为版本号长度不同，基本因为含有小分支产生），带小分支的版本号高于不带小版本号的终端。
        //而且通常版本号若含有小分支，则长度不会相差太大，
        while (index < minLen
                && (diff = versionArr1[index].length() - versionArr2[index].length()) == 0
                && (diff = versionArr1[index].compareTo(versionArr2[index])) == 0) {
            index++;
        }
        // A shorter segment loses before any text comparison, so "1.2.10" beats "1.2.9". If every
        // shared segment ties, the version with more segments wins, so "1.2" is less than "1.2.0".
        diff = (diff != 0) ? diff : versionArr1.length - versionArr2.length;

        return diff;
    }
}
