/*
 * Stand-in for Firebase's RemoteMessage under the obfuscated name the app uses
 * (com.google.firebase.messaging.a): getFrom as a(), getData as b() (never null), getNotification
 * as c() (null when the message has no notification body), whose getBody is a().
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class a {

    /** RemoteMessage.Notification */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** getBody */
        public String a() {
            return body;
        }
    }

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public a(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    /** getFrom */
    public String a() {
        return from;
    }

    /** getData */
    public Map<String, String> b() {
        return data;
    }

    /** getNotification */
    public Notification c() {
        return notification;
    }
}
