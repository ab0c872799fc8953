/*
 * Stand-in for Volley's VolleyError under the obfuscated name the app uses (com.a.a.r): wraps the
 * real com.android.volley.VolleyError and keeps its message, null included.
 */
package com.a.a;

import com.android.volley.VolleyError;

public class r extends VolleyError {

    public r(VolleyError error) {
        super(error.getMessage(), error);
    }
}
