/* Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback. */
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
    void onMapReady(@NonNull GoogleMap googleMap);
}
