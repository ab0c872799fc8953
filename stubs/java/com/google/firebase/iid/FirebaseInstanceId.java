/*
 * Stand-in for Firebase's FirebaseInstanceId: getInstance as the singleton a(), getToken as d(),
 * which returns one random token made once for this install (this process).
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    /** getInstance */
    public static synchronized FirebaseInstanceId a() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** getToken */
    public String d() {
        return token;
    }
}
