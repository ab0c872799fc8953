/*
 * Stand-in for the support library's NotificationCompat under the obfuscated name the app uses
 * (android.support.v4.b.af): c is BigTextStyle, d is Builder; both hand on to the framework
 * Notification.BigTextStyle and Notification.Builder(Context) (the app targets SDK 25, before
 * notification channels).
 */
package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class af {

    /** NotificationCompat.BigTextStyle */
    public static class c {

        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c() {
        }

        /** bigText */
        public c a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    /** NotificationCompat.Builder */
    public static class d {

        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon */
        public d a(int iconRes) {
            builder.setSmallIcon(iconRes);
            return this;
        }

        /** setContentTitle */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setStyle */
        public d a(c style) {
            builder.setStyle(style.style);
            return this;
        }

        /** setLights */
        @SuppressWarnings("deprecation")
        public d a(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        /** setVibrate */
        @SuppressWarnings("deprecation")
        public d a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /** setSound */
        @SuppressWarnings("deprecation")
        public d a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** setAutoCancel */
        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setContentIntent */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }
}
