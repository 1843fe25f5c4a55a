package com.dalnero.nbiot.stripe;

import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionData;

/**
 * This class listens for changes to the {@link PaymentSessionData} object, which tracks
 * the most recent changes to a user's payment information.
 */
public class MyPaymentSessionListener implements PaymentSession.PaymentSessionListener {

    @Override
    public void onPaymentSessionDataChanged(PaymentSessionData data) {
        if (data.getUseGooglePay()) {
        } else {
            // The user has selected a Card as the payment method.
            data.getPaymentMethod();
        }

        // Reached on every data change, so this check runs again each time the user edits any
        // payment detail, not only once.
        if (data.isPaymentReadyToCharge()) {
        }
    }

    /**
     * Called by PaymentSession when network communication starts or stops.
     */
    @Override
    public void onCommunicatingStateChanged(boolean isCommunicating) {

    }

    @Override
    public void onError(int i, String s) {

    }

}
