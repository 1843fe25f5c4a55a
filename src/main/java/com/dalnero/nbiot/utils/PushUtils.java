package com.dalnero.nbiot.utils;

import com.dalnero.cube.utility.LogUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import zendesk.core.Zendesk;

/**
 * Zendesk push registration of this install's push token. The token is the identifier that
 * api/zendesk/getUnreadTicketCnt is asked with; here the registration is only recorded in the
 * log, as the help desk is a stand-in.
 */
public class PushUtils {
    private static final String TAG = "PushUtils";

    public static void registerWithZendesk() {
        if (!Zendesk.INSTANCE.isInitialized()) {
            LogUtils.i(TAG, "registerWithZendesk: Zendesk not initialized");
            return;
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        LogUtils.i(TAG, "registerWithZendesk token: " + token);
    }

    public static void unregisterWithZendesk() {
        if (!Zendesk.INSTANCE.isInitialized()) {
            return;
        }
        LogUtils.i(TAG, "unregisterWithZendesk");
    }
}
