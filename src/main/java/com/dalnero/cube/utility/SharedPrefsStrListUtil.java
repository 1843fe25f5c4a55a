package com.dalnero.cube.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnero.cube.model.SmartReminderBean;
import com.dalnero.nbiot.model.DeviceMessageModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * SharedPreferences 保存列表: string lists (stored as key + "_size" and key + "_" + index, e.g. the
 * safe-zone WiFi names), bean lists as JSON (smart reminders, notification messages) and a few
 * ints. removeEureka works on the app's main preferences "szeureka_bleinstall".
 */
public class SharedPrefsStrListUtil {

    private static final String PREFS = "SharedPrefsStrList";
    private static final String PREFS_EUREKA = "szeureka_bleinstall";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------------- int ----------------

    public static void putIntValue(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static int getIntValue(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    /**
     * 目标铃声数量.
     */
    public static void saveTargetRingtoneCnt(Context context, String key, int count) {
        putIntValue(context, key, count);
    }

    // ---------------- 字符串列表 / string list ----------------

    /**
     * Replaces the stored list under key.
     */
    public static void putStrListValue(Context context, String key, List<String> list) {
        removeStrList(context, key);
        SharedPreferences.Editor editor = sp(context).edit();
        editor.putInt(key + "_size", list.size());
        for (int i = 0; i < list.size(); i++) {
            editor.putString(key + "_" + i, list.get(i));
        }
        editor.apply();
    }

    /**
     * The stored list, in saving order; a new empty list when none.
     */
    public static List<String> getStrListValue(Context context, String key) {
        List<String> list = new ArrayList<>();
        SharedPreferences prefs = sp(context);
        int size = prefs.getInt(key + "_size", 0);
        for (int i = 0; i < size; i++) {
            list.add(prefs.getString(key + "_" + i, null));
        }
        return list;
    }

    /**
     * Removes every entry equal to item and saves the rest.
     */
    public static void removeStrListItem(Context context, String key, String item) {
        List<String> list = getStrListValue(context, key);
        List<String> rest = new ArrayList<>();
        for (String s : list) {
            if (s == null ? item != null : !s.equals(item)) {
                rest.add(s);
            }
        }
        putStrListValue(context, key, rest);
    }

    public static void removeStrList(Context context, String key) {
        SharedPreferences prefs = sp(context);
        int size = prefs.getInt(key + "_size", 0);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < size; i++) {
            editor.remove(key + "_" + i);
        }
        editor.remove(key + "_size");
        editor.apply();
    }

    // ---------------- JSON 列表 ----------------

    public static void setDataList(Context context, String key, List<SmartReminderBean> list) {
        sp(context).edit().putString(key, new Gson().toJson(list)).apply();
    }

    /**
     * The smart reminders saved under key; a new empty list when none.
     */
    public static List<SmartReminderBean> getDataList(Context context, String key) {
        String json = sp(context).getString(key, null);
        if (json == null) {
            return new ArrayList<>();
        }
        List<SmartReminderBean> list = new Gson().fromJson(json, new TypeToken<List<SmartReminderBean>>() {
        }.getType());
        return list == null ? new ArrayList<SmartReminderBean>() : list;
    }

    /**
     * 通知消息列表 of one account.
     */
    public static void setNotiMsgList(Context context, String key, List<DeviceMessageModel> list) {
        sp(context).edit().putString(key, new Gson().toJson(list)).apply();
    }

    /**
     * Removes the single value saved under key (a JSON list or an int).
     */
    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }

    /**
     * Removes key from the app's main preferences "szeureka_bleinstall".
     */
    public static void removeEureka(Context context, String key) {
        context.getSharedPreferences(PREFS_EUREKA, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
