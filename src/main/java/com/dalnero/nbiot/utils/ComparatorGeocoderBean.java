package com.dalnero.nbiot.utils;

import com.dalnero.nbiot.model.LocationHistoryBean;

import java.util.Comparator;

/**
 * Orders tracker history points by their time stamp, oldest first, with nulls first; the callers
 * reverse the sorted list to get the newest first. The time stamps are ISO-8601 UTC strings, so
 * their text order is their time order.
 */
public class ComparatorGeocoderBean implements Comparator<LocationHistoryBean> {

    @Override
    public int compare(LocationHistoryBean o1, LocationHistoryBean o2) {
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        return Comparator.nullsFirst(String::compareTo).compare(o1.getTimestamp(), o2.getTimestamp());
    }
}
