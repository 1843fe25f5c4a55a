/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.ResolvableApiException: a
 * failure the user can fix. startResolutionForResult opens the fix (here Android's own screen,
 * e.g. the location source settings) for a result in the given activity.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import androidx.annotation.NonNull;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(@NonNull Status status) {
        super(status);
    }

    public void startResolutionForResult(@NonNull Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        Intent intent = mStatus.getResolutionIntent();
        if (intent == null) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
