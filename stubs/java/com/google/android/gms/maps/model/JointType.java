/* Stand-in for Google Play services' com.google.android.gms.maps.model.JointType (polyline joint styles). */
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int DEFAULT = 0;
    public static final int BEVEL = 1;
    public static final int ROUND = 2;

    private JointType() {
    }
}
