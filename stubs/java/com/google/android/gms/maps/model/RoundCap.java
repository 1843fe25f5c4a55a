/* Stand-in for Google Play services' com.google.android.gms.maps.model.RoundCap. */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
    public RoundCap() {
        super(2);
    }

    @Override
    public String toString() {
        return "[RoundCap]";
    }
}
