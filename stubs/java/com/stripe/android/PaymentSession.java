/*
 * Stand-in for Stripe's com.stripe.android.PaymentSession. Billing cannot run here, so it always
 * answers unpaid: init() reports, on the main thread, session data with no payment method chosen;
 * handlePaymentData() returns false (no Stripe screen was ever started).
 */
package com.stripe.android;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PaymentSession {

    public interface PaymentSessionListener {
        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, @NonNull String errorMessage);

        void onPaymentSessionDataChanged(@NonNull PaymentSessionData data);
    }

    private final PaymentSessionConfig config;

    public PaymentSession(@NonNull ComponentActivity activity, @NonNull PaymentSessionConfig config) {
        this.config = config;
    }

    public void init(@NonNull final PaymentSessionListener listener) {
        final PaymentSessionData data = new PaymentSessionData(config.getPrepopulatedShippingInfo());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPaymentSessionDataChanged(data);
            }
        });
    }

    public boolean handlePaymentData(int requestCode, int resultCode, @Nullable Intent data) {
        return false;
    }
}
