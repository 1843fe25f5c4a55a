/* Stand-in for Stripe's com.stripe.android.paymentsheet.PaymentSheetResultCallback. */
package com.stripe.android.paymentsheet;

import androidx.annotation.NonNull;

public interface PaymentSheetResultCallback {
    void onPaymentSheetResult(@NonNull PaymentSheetResult paymentSheetResult);
}
