/*
 * Stand-in for Firebase's FirebaseInstanceIdService: a plain android.app.Service; the overridable
 * onTokenRefresh does nothing. Nothing delivers token refreshes; tests call it directly.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
