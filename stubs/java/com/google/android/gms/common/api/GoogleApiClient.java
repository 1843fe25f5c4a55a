/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. There is
 * no Play services app to bind to: connect() marks the client connected and calls
 * ConnectionCallbacks.onConnected on the main looper; disconnect() ends the location requests
 * made through LocationServices.FusedLocationApi with this client.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(@Nullable Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final Context context;
    /**
     * The added APIs and the failure listeners are stored but never used. This stub never calls
     * onConnectionFailed or onConnectionSuspended, unlike the library.
     */
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder b) {
        this.context = b.context;
        this.apis = new ArrayList<>(b.apis);
        this.callbacks = new ArrayList<>(b.callbacks);
        this.failedListeners = new ArrayList<>(b.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Connection always succeeds in this stub: onConnected(null) is posted to the main looper. The
     * library instead binds to the Play services app and can fail.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnect() 在回调前被调用
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        List<Runnable> actions = new ArrayList<>(disconnectActions);
        disconnectActions.clear();
        for (Runnable r : actions) {
            r.run();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Used by the location stand-in: work to undo when this client disconnects. */
    public void addDisconnectAction(Runnable action) {
        disconnectActions.add(action);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Builder addApi(@NonNull Api<?> api) {
            apis.add(api);
            return this;
        }

        @NonNull
        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        @NonNull
        public Builder addOnConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        @NonNull
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
