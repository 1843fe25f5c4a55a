/*
 * Firebase messaging service with token callbacks: onTokenRefresh reads the current instance ID
 * token and hands it to sendRegistrationToServer, while onNewToken only calls the superclass.
 */
package com.dalnero.cube.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    private void sendRegistrationToServer(String token) {
    }
}
