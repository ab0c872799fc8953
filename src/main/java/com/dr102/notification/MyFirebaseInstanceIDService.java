/*
 * Reacts to Firebase Instance ID token changes by fetching the current token, logging it and
 * saving it in PreferenceStore.
 */
package com.dr102.notification;

import com.dr102.common.AppLog;
import com.dr102.common.PreferenceStore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

@SuppressWarnings("ALL")
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static String TAG="Firbase Service";

    // Stores the refreshed token so it gets sent to the server again
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        AppLog.log(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }
    private void sendRegistrationToServer(String refreshedToken) {
        PreferenceStore preferenceStore=new PreferenceStore(getApplicationContext());
        preferenceStore.setDeviceId(refreshedToken);
        // Clearing the sent flag marks the stored token as not yet delivered, even when an earlier
        // token had already been sent.
        preferenceStore.setDeviceIdSent(false);
    }

}
