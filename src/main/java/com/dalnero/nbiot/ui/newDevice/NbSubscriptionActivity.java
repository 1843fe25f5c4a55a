/*
 * Fetches the customer's saved Stripe cards and forwards them to DevicePaymentActivity for a trial
 * plan. The screen reads imei, mac, defaultCardID and deviceBind from the launching intent, then
 * starts the card fetch at once. The fetch fills a list of PaymentsBean and may replace the
 * default card id and index. A continue tap packs the intent values, the fetch results, the plan
 * label and mealType 3 into a new intent. The reply is asynchronous, so a tap before it arrives
 * sends an empty card list and the default card id from the intent.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.model.PaymentsBean;
import com.dalnero.nbiot.ui.device.DevicePaymentActivity;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.model.PaymentMethod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NbSubscriptionActivity extends BaseActivity {

    private Context mContext;
    String imei;
    String mac;
    String defaultCardID;
    /**
     * Position in the reply's payments array of the card taken as default; stays 0 when no entry
     * is marked.
     */
    private int defaultCardIndex;
    private boolean deviceBind;

    /**
     * Filled by getStripePayment and sent whole as the "cardata" extra; each bean holds a card id
     * and its last four digits.
     */
    List<PaymentsBean> paymentMentodBanList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_welcome_subscription);
        applyInsets(findViewById(R.id.root));

        mContext = NbSubscriptionActivity.this;
        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        mac = intent.getStringExtra("mac");

        paymentMentodBanList = new ArrayList<>();

        // Seeded from the intent so a value exists before the fetch; the fetch overwrites it only
        // for a marked default or a single card.
        defaultCardID = getIntent().getStringExtra("defaultCardID");
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        getStripePayment();


    }

    /**
     * Asks the API for the customer's payment methods and rebuilds paymentMentodBanList from the
     * "payments" array, one bean per entry parsed by Stripe's PaymentMethod.fromJson.
     */
    private void getStripePayment() {
        Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        String result = response.body();
                        // Cleared before parsing so a repeated call replaces the cards instead of
                        // appending duplicates.
                        paymentMentodBanList.clear();
                        JSONObject content = new JSONObject(result);
                        JSONArray paymentList = content.getJSONArray("payments");
                        for (int i = 0; i < paymentList.length(); i++) {
                            JSONObject payment = paymentList.getJSONObject(i);
                            PaymentMethod paymentMethod = PaymentMethod.fromJson(payment);

                            PaymentsBean bean = new PaymentsBean();
                            bean.id = paymentMethod.id;
                            // The customer field carries the card's last four digits, which the
                            // next screen receives as part of the list.
                            bean.customer = paymentMethod.card.last4;

                            paymentMentodBanList.add(bean);

                            // Any entry whose JSON text contains is_default counts as default; if
                            // entries 0 and 2 both match, the loop ends with index 2 and that
                            // entry's id.
                            if (payment.toString().contains("is_default")) {
                                //为逻辑默认卡 赋值
                                defaultCardID = paymentMethod.id;
                                defaultCardIndex = i;
                                LogUtils.i("isdefaultcar----",paymentMethod.card.last4);
                            }

                            // A lone card becomes the default even when unmarked; its index is 0,
                            // which matches the field's initial value.
                            if (paymentList.length() == 1)
                                defaultCardID = paymentMethod.id;
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
    }

    /**
     * Handles taps by view id: the two close controls end the screen, and continue forwards the
     * gathered data.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.nb_subscriotion_tv:
            case R.id.nb_subscriotion_button_bg:
                finish();
                break;
            case R.id.nb_subscriotion_contunue_btn:
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.putExtra("type", "Trial Plan");
                intent.putExtra("cardindex", defaultCardIndex);
                intent.putExtra("deviceBind", deviceBind);
                intent.putExtra("mealType", 3);
                intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                intent.setClass(mContext, DevicePaymentActivity.class);
                startActivity(intent);
                // Finished after starting the payment screen, so back navigation from there skips
                // this screen.
                finish();
                break;
        }
    }
}
