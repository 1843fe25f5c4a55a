/*
 * Supplies Stripe ephemeral keys by asking the app's backend through Api.createStripeEphemeralKeys
 * with the requested API version. When the reply arrives, the JSON object under "keys" is handed
 * to Stripe's update listener as a string, and the optional ProgressListener is told the same
 * outcome, with success true or false. A JSON parse error and a request error both go to
 * onKeyUpdateFailure with the HTTP status code.
 */
package com.dalnero.nbiot.stripe;

import android.content.Context;

import com.dalnero.cube.api.Api;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.model.StripeComBean;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An example implementation of {@link EphemeralKeyProvider}.
 */
public class ExampleEphemeralKeyProvider implements EphemeralKeyProvider {
    private static final String TAG = "ExampleEphemeralKeyProvider";

    private Context mContext;
    private ProgressListener progressListener;

    public ExampleEphemeralKeyProvider(Context context,ProgressListener progressListener) {
        this.mContext = context;
        this.progressListener = progressListener;
    }

    @Override
    public void createEphemeralKey(String apiVersion,
                                   EphemeralKeyUpdateListener keyUpdateListener) {
        StripeComBean mStripeComBean = new StripeComBean();
        mStripeComBean.apiVersion = apiVersion;
        Api.createStripeEphemeralKeys(mContext, apiVersion, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        String body = response.body();
                        JSONObject bodyJson = new JSONObject(body);
                        LogUtils.i(TAG ,"ExampleEphemeralKeyProvider: " + body);
                        // getJSONObject throws when the body has no "keys" object, which sends
                        // control to the catch below.
                        JSONObject jsonKey = bodyJson.getJSONObject("keys");
                        keyUpdateListener.onKeyUpdate(jsonKey.toString());
                        if (progressListener != null) {
                            progressListener.onStringResponse(jsonKey.toString(),true);
                        }
                    } catch (JSONException ex) {
                        // A reply that arrived but could not be parsed is reported with its HTTP
                        // code and the exception text.
                        keyUpdateListener.onKeyUpdateFailure(response.code(), ex.getMessage());
                        if (progressListener != null) {
                            // Parse failures are reported with success=false.
                            progressListener.onStringResponse(ex.getMessage(),false);
                        }
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // String.valueOf turns a null message into the text "null" for Stripe, while the
                // progress listener gets the raw message.
                keyUpdateListener.onKeyUpdateFailure(response.code(), String.valueOf(response.message()));
                if (progressListener != null) {
                    progressListener.onStringResponse(response.message(),false);
                }
            }
        });
    }

    /**
     * Optional observer that receives either the keys JSON or an error message, with success
     * telling which one it got.
     */
    public interface ProgressListener {
        void onStringResponse(String string, boolean success);
    }

}
