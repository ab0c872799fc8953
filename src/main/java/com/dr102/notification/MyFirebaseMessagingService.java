/*
 * Turns each incoming Firebase message into a system notification. onMessageReceived picks the
 * text and title, letting the data payload's message and title keys override the notification body
 * and the app name, and sendNotification builds the notification, picks which home screen it opens
 * from the stored user type, and posts it. Tapping the notification opens that screen with an
 * IsFromPush extra set to Y.
 */
package com.dr102.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dr102.R;
import com.dr102.common.AppLog;
import com.dr102.common.PreferenceStore;
import com.dr102.ui.doctor.DoctorHomeActivity;
import com.dr102.ui.medical.MedicalHomeActivity;
import com.dr102.ui.patient.PatientHomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public NotificationManager notificationManager;
    public static String TAG="Firbase Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String messageBody="";
        String title=getApplicationContext().getString(R.string.app_name);

        AppLog.log(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            AppLog.log(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            messageBody=remoteMessage.getNotification().getBody();
        }

        // Data values win because they are read second: a message with notification body A and
        // data message B shows B, and with neither the text stays empty.
        if (remoteMessage.getData().size() > 0) {
            AppLog.log(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> params=remoteMessage.getData();
            if(params.containsKey("message")){
                messageBody =  params.get("message");
            }
            if(params.containsKey("title")){
                title =  params.get("title");
            }

        }

        sendNotification(messageBody,title);
    }

    private void sendNotification(String messageBody,String title) {
        notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // BigTextStyle shows the full body when the notification is expanded, while setContentText
        // gives the collapsed line; the vibration pattern alternates 1000 ms pauses and buzzes
        // starting with a pause, and the red light blinks 500 ms on and 500 ms off.
        NotificationCompat.BigTextStyle bigTextStyle=new NotificationCompat.BigTextStyle().bigText(messageBody);
        // small icon, title, big text style, text, lights, vibration, sound, auto cancel
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setStyle(bigTextStyle)
                .setContentText(messageBody)
                .setLights(Color.RED, 500, 500)
                .setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 })
                .setSound(soundUri)
                .setAutoCancel(true);

        PreferenceStore preferenceStore=new PreferenceStore(getApplicationContext());

        Intent intent=null;

        // getString is called twice and its result used with equals, so a null value would throw;
        // any value other than "Patient" or "Doctor" opens the medical home screen.
        if(preferenceStore.getString("usertype").equals("Patient")) {
            intent = new Intent(this, PatientHomeActivity.class);
        }else if(preferenceStore.getString("usertype").equals("Doctor")) {
            intent = new Intent(this, DoctorHomeActivity.class);
        }else{
            intent = new Intent(this, MedicalHomeActivity.class);
        }
        // If the chosen screen is already in the task, CLEAR_TOP closes the activities above it
        // instead of stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();
        extras.putString("IsFromPush", "Y");
        intent.putExtras(extras);
        // The current time cast to int serves as both request code and notification id, so each
        // push gets its own PendingIntent and its own notification slot, and a new message
        // replaces an earlier one only if both produce the same value.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyBuilder.setContentIntent(pIntent);
        notificationManager.notify((int) System.currentTimeMillis(), mNotifyBuilder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop (API 21) on, the small icon comes from ic_notificationlauncher; older
        // versions use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notificationlauncher : R.drawable.ic_launcher;
    }


}
