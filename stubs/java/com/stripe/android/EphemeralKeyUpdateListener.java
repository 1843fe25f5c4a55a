/* Stand-in for Stripe's com.stripe.android.EphemeralKeyUpdateListener: receives the key JSON (or a failure) from an EphemeralKeyProvider. */
package com.stripe.android;

import androidx.annotation.NonNull;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(@NonNull String stripeResponseJson);

    void onKeyUpdateFailure(int responseCode, @NonNull String message);
}
