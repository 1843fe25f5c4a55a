package com.belveria.baselibrary.util;

/**
 * 校验工具.
 */
public class ValidateUtil {

    /**
     * true for null, "" and text of spaces only.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
