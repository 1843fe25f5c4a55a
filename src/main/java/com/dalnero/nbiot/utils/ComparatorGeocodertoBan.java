package com.dalnero.nbiot.utils;

/**
 * The same order as ComparatorGeocoderBean (time stamp, oldest first), under the name the
 * history list of the new map screen uses.
 */
public class ComparatorGeocodertoBan extends ComparatorGeocoderBean {
}
