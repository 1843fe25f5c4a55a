package com.belveria.baselibrary.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具.
 */
public class DateUtil {

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * 当前时区与 UTC 的偏移, 秒 (daylight saving included). Example: UTC+8 gives 28800, UTC-5 -18000.
     */
    public static int getCurrentTimeZoneSecOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * 月份缩写: 1 gives "Jan", 12 "Dec"; a number outside 1..12 gives "".
     */
    public static String getMonthChar(int month) {
        if (month < 1 || month > 12) {
            return "";
        }
        return MONTHS[month - 1];
    }

    /**
     * "yyyy-MM-dd" to the short "yyyyMMdd" (e.g. "2024-05-01" gives "20240501"); text in another
     * layout is returned unchanged.
     */
    public static String getYearMonthDayStr(String date) {
        if (date == null) {
            return "";
        }
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return new SimpleDateFormat("yyyyMMdd", Locale.US).format(d);
        } catch (ParseException e) {
            return date;
        }
    }
}
