/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient.
 * No Play services app exists here: every call is handed on to Android's LocationManager (GPS and
 * network providers), so the locations are the device's own (or Robolectric's location shadow's).
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context context;
    private final Map<LocationCallback, LocationBridge> requests = new HashMap<>();

    public FusedLocationProviderClient(@NonNull Activity activity) {
        this((Context) activity);
    }

    public FusedLocationProviderClient(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The newest last known GPS or network location, or null when there is none. */
    @NonNull
    public Task<Location> getLastLocation() {
        // The task is already complete when it is returned, whereas the library's task completes
        // later. Its value is LocationManager's newest last known GPS or network fix, not a fused
        // one.
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            LocationManager lm = LocationBridge.manager(context);
            source.setResult(LocationBridge.lastLocation(lm));
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    @NonNull
    public Task<Void> requestLocationUpdates(@NonNull LocationRequest request,
                                             @NonNull final LocationCallback callback,
                                             @Nullable Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (requests) {
            LocationBridge old = requests.remove(callback);
            if (old != null) {
                old.stop();
            }
            try {
                LocationBridge bridge = LocationBridge.start(context, request, looper, new LocationBridge.Sink() {
                    @Override
                    public void onLocation(Location location) {
                        callback.onLocationResult(LocationBridge.result(location));
                    }

                    @Override
                    public void onAvailability(boolean available) {
                        callback.onLocationAvailability(new LocationAvailability(available));
                    }
                });
                requests.put(callback, bridge);
                // The task succeeds as soon as registration returns, with no round trip to Play
                // services.
                source.setResult(null);
            } catch (SecurityException e) {
                source.setException(e);
            }
        }
        return source.getTask();
    }

    @NonNull
    public Task<Void> removeLocationUpdates(@NonNull LocationCallback callback) {
        synchronized (requests) {
            LocationBridge bridge = requests.remove(callback);
            if (bridge != null) {
                bridge.stop();
            }
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
