/*
 * Stand-in for Volley's RequestQueue under the obfuscated name the app uses (com.a.a.l): the real
 * com.android.volley.RequestQueue, with add as a(k) and cancelAll(RequestFilter) as a(l.a).
 */
package com.a.a;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class l extends RequestQueue {

    /** RequestQueue.RequestFilter.apply */
    public interface a {
        boolean a(k<?> request);
    }

    public l(Cache cache, Network network) {
        super(cache, network);
    }

    /** add */
    public <T> k<T> a(k<T> request) {
        add(request);
        return request;
    }

    /** cancelAll */
    public void a(final a filter) {
        cancelAll(new RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request instanceof k && filter.a((k<?>) request);
            }
        });
    }
}
