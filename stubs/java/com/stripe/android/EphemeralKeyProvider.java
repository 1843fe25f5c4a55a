/* Stand-in for Stripe's com.stripe.android.EphemeralKeyProvider: the app's source of customer keys (implemented by the app). */
package com.stripe.android;

import androidx.annotation.NonNull;

public interface EphemeralKeyProvider {
    void createEphemeralKey(@NonNull String apiVersion, @NonNull EphemeralKeyUpdateListener keyUpdateListener);
}
