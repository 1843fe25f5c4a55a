package com.dalnero.nbiot.utils;

import android.text.TextUtils;

import com.dalnero.cube.utility.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    private static final String TAG = "JSONUtils";

    /**
     * Unread support-ticket count from the api/zendesk/getUnreadTicketCnt answer
     * ({"result":true,"count":n}); 0 when the answer has none or cannot be read.
     */
    public static int getZendeskUnReadTicket(String json) {
        if (TextUtils.isEmpty(json)) {
            return 0;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.optInt("count", 0);
        } catch (JSONException e) {
            LogUtils.e(TAG, "getZendeskUnReadTicket: " + e.getMessage());
            return 0;
        }
    }
}
