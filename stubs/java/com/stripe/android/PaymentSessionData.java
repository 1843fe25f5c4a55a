/*
 * Stand-in for Stripe's com.stripe.android.PaymentSessionData. Billing cannot run here, so the
 * data a stand-in PaymentSession reports has no payment method chosen and is never ready to
 * charge; it carries the session's prepopulated shipping information.
 */
package com.stripe.android;

import androidx.annotation.Nullable;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.ShippingInformation;

public final class PaymentSessionData {
    private final ShippingInformation shippingInformation;

    PaymentSessionData(@Nullable ShippingInformation shippingInformation) {
        this.shippingInformation = shippingInformation;
    }

    @Nullable
    public PaymentMethod getPaymentMethod() {
        return null;
    }

    public boolean getUseGooglePay() {
        return false;
    }

    public boolean isPaymentReadyToCharge() {
        return false;
    }
}
