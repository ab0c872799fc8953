package com.dr102.common;

import android.util.Log;

/**
 * Debug logging. A null message is logged as "null" (Log itself throws for one, e.g. a Volley
 * error without a message).
 */
public class AppLog {

    /**
     * Logs at debug level under the given tag.
     */
    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
