package com.dalnero.nbiot.view;

/**
 * One entry of an hour or minute wheel. The value is kept as given (HourPicker passes the current
 * hour + i, so it can be 24 or more); the shown text wraps it into the day / hour, two digits.
 * The unused part is -1: an hour entry has minute -1, a minute entry hour -1.
 */
public class DateObject {
    private int hour;
    private int minute;
    private String listItem;

    /**
     * @param isHourType true for an hour entry, false for a minute entry
     * @param is24Hour   hours shown 00..23 (else 1..12)
     */
    public DateObject(int hour, int minute, boolean isHourType, boolean is24Hour) {
        this.hour = hour;
        this.minute = minute;
        if (isHourType) {
            int h = hour % 24;
            if (!is24Hour) {
                h = h % 12 == 0 ? 12 : h % 12;
            }
            this.listItem = String.format("%02d", h);
        } else {
            this.listItem = String.format("%02d", minute % 60);
        }
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getListItem() {
        return listItem;
    }
}
