/*
 * Stand-in for Volley's Request under the obfuscated name the app uses (com.a.a.k): a thin
 * adapter that hands the work on to the real com.android.volley.Request.
 */
package com.a.a;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class k<T> extends Request<T> {

    public k(int method, String url, final m.a errorListener) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(new r(error));
            }
        });
    }

    /** setRetryPolicy */
    public k<?> a(d policy) {
        setRetryPolicy(policy);
        return this;
    }
}
