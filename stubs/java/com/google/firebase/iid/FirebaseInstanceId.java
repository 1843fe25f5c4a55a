/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId. There is no Firebase
 * service: the token is one random UUID made the first time it is asked for and kept in the
 * application's SharedPreferences, so it stays the same for the whole install. The application
 * context is read from android.app.ActivityThread.currentApplication() (the app passes none).
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    @NonNull
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Application) {
                return (Application) app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseInstanceId: no application context", e);
        }
        throw new IllegalStateException("FirebaseInstanceId: the application is not created yet");
    }

    /** The install's token, made once and kept. */
    @Nullable
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = sp.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                sp.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
