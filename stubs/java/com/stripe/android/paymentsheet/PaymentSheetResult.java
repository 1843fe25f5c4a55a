/* Stand-in for Stripe's com.stripe.android.paymentsheet.PaymentSheetResult: Completed, Canceled or Failed (with its error). */
package com.stripe.android.paymentsheet;

import androidx.annotation.NonNull;

public abstract class PaymentSheetResult {
    private PaymentSheetResult() {
    }

    /**
     * Stripe's Completed and Canceled are singletons; here they are built with new.
     */
    public static final class Completed extends PaymentSheetResult {
        public Completed() {
        }
    }

    public static final class Canceled extends PaymentSheetResult {
        public Canceled() {
        }
    }

    public static final class Failed extends PaymentSheetResult {
        private final Throwable error;

        public Failed(@NonNull Throwable error) {
            this.error = error;
        }

        @NonNull
        public Throwable getError() {
            return error;
        }
    }
}
