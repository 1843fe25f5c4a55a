/*
 * Stand-in for Stripe's com.stripe.android.paymentsheet.PaymentSheet. Billing cannot run here, so
 * it always answers unpaid: presentWithSetupIntent shows nothing and posts
 * PaymentSheetResult.Canceled to the callback on the main thread.
 */
package com.stripe.android.paymentsheet;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PaymentSheet {
    private final PaymentSheetResultCallback callback;

    /**
     * The activity argument is ignored here; Stripe's PaymentSheet registers an activity result
     * launcher with it, so it must be created before that activity starts.
     */
    public PaymentSheet(@NonNull ComponentActivity activity, @NonNull PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    public void presentWithSetupIntent(@NonNull String setupIntentClientSecret, @Nullable Configuration configuration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPaymentSheetResult(new PaymentSheetResult.Canceled());
            }
        });
    }

    public static final class Configuration {
        private final String merchantDisplayName;
        private final CustomerConfiguration customer;

        public Configuration(@NonNull String merchantDisplayName, @Nullable CustomerConfiguration customer) {
            this.merchantDisplayName = merchantDisplayName;
            this.customer = customer;
        }
    }

    public static final class CustomerConfiguration {
        private final String id;
        private final String ephemeralKeySecret;

        public CustomerConfiguration(@NonNull String id, @NonNull String ephemeralKeySecret) {
            this.id = id;
            this.ephemeralKeySecret = ephemeralKeySecret;
        }
    }
}
