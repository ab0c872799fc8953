/*
 * Stand-in for Firebase's FirebaseMessagingService: a plain android.app.Service; the overridable
 * onMessageReceived does nothing. Nothing delivers messages; tests call onMessageReceived with a
 * hand-built RemoteMessage.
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

    public void onMessageReceived(RemoteMessage message) {
    }
}
