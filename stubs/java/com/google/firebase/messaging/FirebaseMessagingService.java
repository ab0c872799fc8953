/*
 * Stand-in for Firebase's FirebaseMessagingService: a plain android.app.Service; onMessageReceived
 * appears as the overridable no-op a(message). Nothing delivers messages; tests call a(...) with
 * a hand-built com.google.firebase.messaging.a.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** onMessageReceived */
    public void a(a message) {
    }
}
