package com.belveria.baselibrary.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间转换. "gmt"/"UTC" inputs are the server's times, ISO-8601 in UTC
 * ("2021-02-21T23:00:21.000Z"; "yyyy-MM-dd HH:mm:ss" in UTC is read too, as the trackers report
 * it). Local texts use the phone's zone: days are "yyyy-MM-dd", date-times "yyyy-MM-dd HH:mm:ss".
 */
public class TimeUtil {

    private static final String TAG = "TimeUtil";

    /**
     * Local date-time layout of the fly-mode bean and of the device commands.
     */
    private static final String LOCAL_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String LOCAL_DAY = "yyyy-MM-dd";
    private static final String ISO_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final String[] UTC_PATTERNS = {
            ISO_UTC,
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            LOCAL_DATE_TIME
    };

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    private static SimpleDateFormat localFormat(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf;
    }

    /**
     * Server UTC time to a Date; null when empty or unreadable.
     */
    private static Date parseGMT(String gmt) {
        if (TextUtils.isEmpty(gmt)) {
            return null;
        }
        for (String pattern : UTC_PATTERNS) {
            try {
                return utcFormat(pattern).parse(gmt.trim());
            } catch (ParseException ignored) {
            }
        }
        LogUtil.e(TAG, "unknown time: " + gmt);
        return null;
    }

    /**
     * A day "yyyy-MM-dd" (local) or a server UTC time; null when unreadable.
     */
    private static Date parseDayOrGMT(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String t = text.trim();
        if (t.length() == LOCAL_DAY.length()) {
            try {
                return localFormat(LOCAL_DAY).parse(t);
            } catch (ParseException ignored) {
            }
        }
        return parseGMT(t);
    }

    private static String formatLocal(Date date, String pattern) {
        return date == null ? "" : localFormat(pattern).format(date);
    }

    // ===================== UTC -> local =====================

    /**
     * Server time as local "yyyy-MM-dd HH:mm:ss"; "" when unreadable.
     */
    public static String GTMToLocal(String gmt) {
        return formatLocal(parseGMT(gmt), LOCAL_DATE_TIME);
    }

    /**
     * Server time in the local zone, laid out with pattern. Throws IllegalArgumentException when
     * the time cannot be read (the callers then show the raw text).
     */
    public static String UTCChangeToLocal(String utc, String pattern) {
        Date date = parseGMT(utc);
        if (date == null) {
            throw new IllegalArgumentException("unknown time: " + utc);
        }
        return localFormat(pattern).format(date);
    }

    /**
     * Local day "yyyy-MM-dd" of a server time; "" when unreadable.
     * Example: "2021-02-21T23:00:21.000Z" gives "2021-02-22" at UTC+1.
     */
    public static String gmtToLocalTime2(String gmt) {
        return formatLocal(parseGMT(gmt), LOCAL_DAY);
    }

    /**
     * A GMT "yyyy-MM-dd HH:mm:ss" (as the tracker reports its fly-mode departure) as local
     * "yyyy-MM-dd HH:mm:ss", ready for stringToDate. "" when unreadable.
     */
    public static String gmtToLocalTimeHHMM(String gmt) {
        return formatLocal(parseGMT(gmt), LOCAL_DATE_TIME);
    }

    /**
     * Local "HH:mm" of a server time; "" when unreadable.
     */
    public static String gmtToLocalTimeInHour(String gmt) {
        return formatLocal(parseGMT(gmt), "HH:mm");
    }

    /**
     * Local "HH:mm:ss" of a server time; "" when unreadable.
     */
    public static String gmtToLocalTimeInHourMinSec(String gmt) {
        return formatLocal(parseGMT(gmt), "HH:mm:ss");
    }

    /**
     * Local "hh:mm a" of a server time (the day follows it as " on MMM dd"); "" when unreadable.
     */
    public static String gmtToLocalTimeInHourMinSecDay(String gmt) {
        return formatLocal(parseGMT(gmt), "hh:mm a");
    }

    /**
     * Local year "yyyy" of a server time.
     */
    public static String gmtToLocalTimeYYYY(String gmt) {
        return formatLocal(parseGMT(gmt), "yyyy");
    }

    /**
     * Local month "MM" (01..12) of a server time.
     */
    public static String gmtToLocalTimeMM(String gmt) {
        return formatLocal(parseGMT(gmt), "MM");
    }

    /**
     * Local day of month "dd" of a server time.
     */
    public static String gmtToLocalTimedd(String gmt) {
        return formatLocal(parseGMT(gmt), "dd");
    }

    /**
     * Server time as epoch milliseconds; 0 when unreadable.
     */
    public static long gmtToLocalTimeStamp(String gmt) {
        Date date = parseGMT(gmt);
        return date == null ? 0 : date.getTime();
    }

    // ===================== local -> UTC =====================

    /**
     * Local "yyyy-MM-dd HH:mm:ss" as the server's UTC ISO time; "" when unreadable.
     * Example: "2024-05-01 00:00:00" at UTC+1 gives "2024-04-30T23:00:00.000Z".
     */
    public static String localToGMTTime(String local) {
        try {
            Date date = localFormat(LOCAL_DATE_TIME).parse(local);
            return utcFormat(ISO_UTC).format(date);
        } catch (ParseException | NullPointerException e) {
            LogUtil.e(TAG, "localToGMTTime " + local);
            return "";
        }
    }

    /**
     * The date's time minus the zone offset: the local wall clock of date read as if it were GMT.
     * So date.getTime() - localToGMTTime(date) is the zone offset (3600000 at UTC+1).
     */
    public static long localToGMTTime(Date date) {
        long millis = date.getTime();
        return millis - TimeZone.getDefault().getOffset(millis);
    }

    /**
     * Local "yyyy-MM-dd HH:mm:ss" as a Calendar in UTC (its fields are the UTC ones); now when
     * unreadable.
     */
    public static Calendar localToUTC(String local) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            cal.setTime(localFormat(LOCAL_DATE_TIME).parse(local));
        } catch (ParseException | NullPointerException e) {
            LogUtil.e(TAG, "localToUTC " + local);
        }
        return cal;
    }

    /**
     * 当前 UTC 毫秒.
     */
    public static long getCurUtcMillis() {
        return System.currentTimeMillis();
    }

    /**
     * UTC time minutes from now, "yyyy-MM-dd HH:mm:ss" (the end of a live trace).
     */
    public static String getUCTTime2(int minutes) {
        return utcFormat(LOCAL_DATE_TIME).format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /**
     * 当前 UTC 时间: {year % 100, month 1..12, day, hour, minute, second}.
     */
    public static byte[] getUtcTimeByte() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return new byte[]{
                (byte) (cal.get(Calendar.YEAR) % 100),
                (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) cal.get(Calendar.DAY_OF_MONTH),
                (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE),
                (byte) cal.get(Calendar.SECOND)};
    }

    // ===================== local =====================

    /**
     * 今天 "yyyy-MM-dd".
     */
    public static String getTodayday() {
        return localFormat(LOCAL_DAY).format(new Date());
    }

    /**
     * 现在 "yyyy-MM-dd HH:mm:ss".
     */
    public static String getTodayday1() {
        return localFormat(LOCAL_DATE_TIME).format(new Date());
    }

    /**
     * A day "yyyy-MM-dd" as a Calendar at its local midnight; today when unreadable.
     */
    public static Calendar dateToCalendar(String day) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(localFormat(LOCAL_DAY).parse(day));
        } catch (ParseException | NullPointerException e) {
            LogUtil.e(TAG, "dateToCalendar " + day);
        }
        return cal;
    }

    /**
     * "MMM dd" (e.g. "Feb 21") of a day "yyyy-MM-dd" or of a server time (its local day).
     */
    public static String dateToMonthAndDay(String date) {
        return formatLocal(parseDayOrGMT(date), "MMM dd");
    }

    /**
     * "MMM dd, yyyy" (e.g. "May 01, 2024") of a day or a server time.
     */
    public static String dateToMonthDayYear(String date) {
        return formatLocal(parseDayOrGMT(date), "MMM dd, yyyy");
    }

    /**
     * "MM/dd/yy" (e.g. "05/01/24") of a day or a server time.
     */
    public static String dateToMonthDayYear_YY(String date) {
        return formatLocal(parseDayOrGMT(date), "MM/dd/yy");
    }

    /**
     * "HH:mm", always two digits each (e.g. "09:05").
     */
    public static String dateToHHMM(Date date) {
        return formatLocal(date, "HH:mm");
    }

    /**
     * Display form "hh:mm a, dd MMM" (e.g. "09:30 AM, 05 Mar").
     */
    public static String dateToHHMMAADDMONTH(Date date) {
        return formatLocal(date, "hh:mm a, dd MMM");
    }

    /**
     * Stored form "yyyy-MM-dd HH:mm:ss", read back by stringToDate2.
     */
    public static String dateToHHMMDAYMONTH(Date date) {
        return formatLocal(date, LOCAL_DATE_TIME);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" (sent to the tracker as local time).
     */
    public static String dateToString(Date date) {
        return formatLocal(date, LOCAL_DATE_TIME);
    }

    /**
     * A duration "HH:mm" in milliseconds (despite the name): "02:30" gives 9000000; 0 when
     * unreadable.
     */
    public static long dateToSecondsHHMM(String hhmm) {
        if (TextUtils.isEmpty(hhmm) || !hhmm.contains(":")) {
            return 0;
        }
        try {
            String[] parts = hhmm.trim().split(":");
            long hour = Long.parseLong(parts[0].trim());
            long minute = Long.parseLong(parts[1].trim());
            return (hour * 3600 + minute * 60) * 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The hour and minute of the date (a duration picked on a time wheel) in milliseconds.
     */
    public static long dateToSecondsHHMM(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return (cal.get(Calendar.HOUR_OF_DAY) * 3600L + cal.get(Calendar.MINUTE) * 60L) * 1000;
    }

    /**
     * Local "yyyy-MM-dd HH:mm:ss" to a Date; null when unreadable.
     */
    public static Date stringToDate(String local) {
        try {
            return localFormat(LOCAL_DATE_TIME).parse(local);
        } catch (ParseException | NullPointerException e) {
            LogUtil.e(TAG, "stringToDate " + local);
            return null;
        }
    }

    /**
     * The stored fly-mode time (dateToHHMMDAYMONTH) back to a Date; null when unreadable.
     */
    public static Date stringToDate2(String local) {
        return stringToDate(local);
    }
}
