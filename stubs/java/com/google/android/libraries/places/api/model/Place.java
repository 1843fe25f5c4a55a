/*
 * Stand-in for the Places SDK's Place. In the stand-in a place id is "geo:<lat>,<lng>|<text>", made
 * from a Geocoder result, so fetchPlace gives back the same coordinates without any service.
 */
package com.google.android.libraries.places.api.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public final class Place {

    public enum Field {
        ID, LAT_LNG
    }

    private final String id;
    private final String name;
    private final LatLng latLng;

    public Place(@Nullable String id, @Nullable String name, @Nullable LatLng latLng) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public LatLng getLatLng() {
        return latLng;
    }

    /** The stand-in's place id for a Geocoder result. */
    @NonNull
    public static String idFor(double latitude, double longitude, @NonNull String text) {
        return String.format(Locale.US, "geo:%.7f,%.7f|", latitude, longitude) + Uri.encode(text);
    }

    /** The place a stand-in id stands for, or null when the id is not one. */
    @Nullable
    public static Place fromId(@NonNull String id) {
        if (!id.startsWith("geo:")) {
            return null;
        }
        int bar = id.indexOf('|');
        String coords = bar < 0 ? id.substring(4) : id.substring(4, bar);
        String[] parts = coords.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            LatLng ll = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            return new Place(id, bar < 0 ? null : Uri.decode(id.substring(bar + 1)), ll);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", name=" + name + ", latLng=" + latLng + "}";
    }
}
