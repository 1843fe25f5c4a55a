/* Stand-in for Stripe's com.stripe.android.model.ShippingInformation (name and phone; the app only makes empty ones). */
package com.stripe.android.model;

import androidx.annotation.Nullable;

public final class ShippingInformation {
    @Nullable
    public final String name;
    @Nullable
    public final String phone;

    public ShippingInformation() {
        this(null, null);
    }

    public ShippingInformation(@Nullable String name, @Nullable String phone) {
        this.name = name;
        this.phone = phone;
    }
}
