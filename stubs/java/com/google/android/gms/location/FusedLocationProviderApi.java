/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
 * (LocationServices.FusedLocationApi): requests made with a connected GoogleApiClient are handed
 * on to Android's LocationManager and end when the client disconnects.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public interface FusedLocationProviderApi {

    /**
     * Returns nothing, where the library returns a PendingResult<Status>. Updates come from
     * LocationManager's GPS and network providers, not from the fused provider.
     */
    void requestLocationUpdates(@NonNull GoogleApiClient client, @NonNull LocationRequest request,
                                @NonNull LocationListener listener);

    /** The one implementation, behind LocationServices.FusedLocationApi. */
    final class Impl implements FusedLocationProviderApi {
        private final Map<LocationListener, LocationBridge> requests = new HashMap<>();

        Impl() {
        }

        @Override
        public void requestLocationUpdates(@NonNull GoogleApiClient client, @NonNull LocationRequest request,
                                           @NonNull final LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            synchronized (requests) {
                LocationBridge old = requests.remove(listener);
                if (old != null) {
                    old.stop();
                }
                final LocationBridge bridge = LocationBridge.start(client.getContext(), request, Looper.myLooper(),
                        new LocationBridge.Sink() {
                            @Override
                            public void onLocation(Location location) {
                                listener.onLocationChanged(location);
                            }

                            @Override
                            public void onAvailability(boolean available) {
                            }
                        });
                requests.put(listener, bridge);
                client.addDisconnectAction(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (requests) {
                            if (requests.get(listener) == bridge) {
                                requests.remove(listener);
                            }
                        }
                        bridge.stop();
                    }
                });
            }
        }
    }
}
