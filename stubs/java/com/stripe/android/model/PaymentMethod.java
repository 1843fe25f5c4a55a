/*
 * Stand-in for Stripe's com.stripe.android.model.PaymentMethod: fromJson reads the payment method
 * JSON that the app's server returns (id, type, customer, and card.brand/last4/exp_month/exp_year).
 */
package com.stripe.android.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class PaymentMethod {
    @Nullable
    public final String id;
    @Nullable
    public final String type;
    @Nullable
    public final String customerId;
    @Nullable
    public final Card card;

    private PaymentMethod(String id, String type, String customerId, Card card) {
        this.id = id;
        this.type = type;
        this.customerId = customerId;
        this.card = card;
    }

    /**
     * Unlike Stripe's parser, this one drops every other field of the JSON, such as billing
     * details and metadata.
     */
    @Nullable
    public static PaymentMethod fromJson(@Nullable JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONObject c = json.optJSONObject("card");
        Card card = c == null ? null : new Card(optString(c, "brand"), optString(c, "last4"),
                optInt(c, "exp_month"), optInt(c, "exp_year"));
        return new PaymentMethod(optString(json, "id"), optString(json, "type"), optString(json, "customer"), card);
    }

    private static String optString(JSONObject o, String key) {
        return o.has(key) && !o.isNull(key) ? o.optString(key) : null;
    }

    private static Integer optInt(JSONObject o, String key) {
        return o.has(key) && !o.isNull(key) ? o.optInt(key) : null;
    }

    @NonNull
    @Override
    public String toString() {
        return "PaymentMethod(id=" + id + ", type=" + type + ", customerId=" + customerId + ", card=" + card + ")";
    }

    public static final class Card {
        @Nullable
        public final String brand;
        @Nullable
        public final String last4;
        @Nullable
        public final Integer expiryMonth;
        @Nullable
        public final Integer expiryYear;

        public Card(@Nullable String brand, @Nullable String last4, @Nullable Integer expiryMonth, @Nullable Integer expiryYear) {
            this.brand = brand;
            this.last4 = last4;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
        }

        @NonNull
        @Override
        public String toString() {
            return "Card(brand=" + brand + ", last4=" + last4 + ", expiryMonth=" + expiryMonth + ", expiryYear=" + expiryYear + ")";
        }
    }
}
