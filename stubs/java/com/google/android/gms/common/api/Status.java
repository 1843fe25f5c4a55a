/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status: a status code, its
 * message and, when the user can fix it, the Intent that opens the fix.
 */
package com.google.android.gms.common.api;

import android.content.Intent;

import androidx.annotation.Nullable;

public final class Status {
    private final int statusCode;
    private final String statusMessage;
    private final Intent resolution;

    public Status(int statusCode, @Nullable String statusMessage, @Nullable Intent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    @Nullable
    Intent getResolutionIntent() {
        return resolution;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", message=" + statusMessage + "}";
    }
}
