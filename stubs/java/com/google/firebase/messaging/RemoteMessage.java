/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a push message built from
 * its data map (Builder, or the Intent extras the stand-in FirebaseMessagingService receives).
 * getData() gives back that map; getFrom() the sender ("from" key).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** As the library: the extras of a received message; "from" and "google."/"gcm." keys are not data. */
    public RemoteMessage(@NonNull Bundle bundle) {
        Map<String, String> d = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if (!(v instanceof String) || key.equals("from") || key.equals("message_type")
                    || key.equals("collapse_key") || key.startsWith("google.") || key.startsWith("gcm.")) {
                continue;
            }
            d.put(key, (String) v);
        }
        this.from = bundle.getString("from");
        this.data = Collections.unmodifiableMap(d);
    }

    @Nullable
    public String getFrom() {
        return from;
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();

        /** to: the address the message is for; the stand-in shows it as the sender too. */
        public Builder(@NonNull String to) {
            this.to = to;
        }

        @NonNull
        public Builder setData(@NonNull Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        @NonNull
        public Builder addData(@NonNull String key, @Nullable String value) {
            data.put(key, value);
            return this;
        }

        @NonNull
        public RemoteMessage build() {
            return new RemoteMessage(to, data);
        }
    }
}
