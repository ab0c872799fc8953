/*
 * Stand-in for Volley's toolbox.Volley under the obfuscated name the app uses (com.a.a.a.j):
 * builds and starts a new queue of the real library on each call, as Volley.newRequestQueue does.
 */
package com.a.a.a;

import android.content.Context;

import com.a.a.l;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class j {

    /** Volley.newRequestQueue */
    public static l a(Context context) {
        l queue = new l(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}
