package com.belveria.baselibrary.util;

/**
 * Debug switch of the base library; LogUtil prints only while getDebugValue() is true.
 */
public class BuildConfigManager {

    private static boolean DEBUG = true;

    public static boolean getDebugValue() {
        return DEBUG;
    }
}
