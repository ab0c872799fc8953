/*
 * Stand-in for Firebase's FirebaseInstanceIdService: a plain android.app.Service; onTokenRefresh
 * appears as the overridable no-op a(). Nothing delivers token refreshes; tests call a() directly.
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

    /** onTokenRefresh */
    public void a() {
    }
}
