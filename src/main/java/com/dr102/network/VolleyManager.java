package com.dr102.network;

import android.content.Context;

import com.a.a.a.j;
import com.a.a.l;
import com.dr102.R;

/**
 * Holds the single shared request queue; init must run before any call to getRequestQueue.
 */
public class VolleyManager {
    private static l requestQueue;
    /**
     * Stays empty until init reads it from resources, so errors reported earlier carry no text.
     */
    public static String defaultErrorMessage ="";
    /**
     * Defaults copied by each ApiRequest when it is constructed; later changes do not affect
     * requests already built.
     */
    public static int timeoutMs =30000;
    public static int retryCount =0;

    public static l getRequestQueue(){
        if(requestQueue != null){
            return requestQueue;
        }else {
            // Fails fast instead of handing back null when init was skipped.
            throw new IllegalStateException("RequestQueue not initialized");
        }

    }
    public static void init(Context context){
        requestQueue= j.a(context);
        defaultErrorMessage=context.getResources().getString(R.string.somethingwentwrong);
    }
}
