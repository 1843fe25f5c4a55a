package com.dalnero.nbiot.ui.newDevice;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of Geocoder: every Geocoder answers the addresses set here (Robolectric's own shadow
 * keeps them per instance, and GeocoderHelper makes a new Geocoder for each lookup).
 */
@Implements(Geocoder.class)
public class GeocoderAnswer {

    private static List<Address> addresses = new ArrayList<>();

    public static void set(List<Address> list) {
        addresses = new ArrayList<>(list);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Resetter
    public static void reset() {
        addresses = new ArrayList<>();
    }
}
