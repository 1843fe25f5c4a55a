/*
 * Stores one boolean flag per user id in the private "USER_ISVIP" preferences file, under the key
 * "isvip" followed by the id, so id "42" uses "isvip42". apply writes in the background, and
 * reading an id that was never saved returns false.
 */
package com.dalnero.cube.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil{
    private static String USER_ISVIP = "USER_ISVIP";
    public  static void saveUserifo(Context context,String id,boolean info) {
        SharedPreferences sp = context.getSharedPreferences(USER_ISVIP,
                context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isvip"+id, info);
        editor.apply();
    }
    public static boolean radeUserifo(Context context,String id) {
        SharedPreferences sp = context.getSharedPreferences(USER_ISVIP, context.MODE_PRIVATE);
        return sp.getBoolean("isvip"+id,false);
    }
}
