package com.dr102.common;

import android.util.Log;

/**
 * Debug logging under the four names the code calls. A null message is logged as "null" (Log
 * itself throws for one, e.g. a Volley error without a message).
 */
public class AppLog {

    public static void a(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void b(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
