/* Stand-in for Stripe's com.stripe.android.PaymentSessionConfig: what a PaymentSession collects, kept as given. */
package com.stripe.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.stripe.android.model.ShippingInformation;

public final class PaymentSessionConfig {
    private final boolean shippingMethodsRequired;
    private final ShippingInformation prepopulatedShippingInfo;

    private PaymentSessionConfig(Builder b) {
        this.shippingMethodsRequired = b.shippingMethodsRequired;
        this.prepopulatedShippingInfo = b.prepopulatedShippingInfo;
    }

    public boolean isShippingMethodRequired() {
        return shippingMethodsRequired;
    }

    @Nullable
    public ShippingInformation getPrepopulatedShippingInfo() {
        return prepopulatedShippingInfo;
    }

    public static final class Builder {
        private boolean shippingMethodsRequired = true;
        private ShippingInformation prepopulatedShippingInfo;

        public Builder() {
        }

        @NonNull
        public Builder setShippingMethodsRequired(boolean required) {
            this.shippingMethodsRequired = required;
            return this;
        }

        @NonNull
        public Builder setPrepopulatedShippingInfo(@Nullable ShippingInformation info) {
            this.prepopulatedShippingInfo = info;
            return this;
        }

        @NonNull
        public PaymentSessionConfig build() {
            return new PaymentSessionConfig(this);
        }
    }
}
