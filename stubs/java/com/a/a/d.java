/*
 * Stand-in for Volley's DefaultRetryPolicy under the obfuscated name the app uses (com.a.a.d):
 * the real com.android.volley.DefaultRetryPolicy.
 */
package com.a.a;

import com.android.volley.DefaultRetryPolicy;

public class d extends DefaultRetryPolicy {

    public d(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
