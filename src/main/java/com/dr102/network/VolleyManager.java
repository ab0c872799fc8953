/*
 * Holds one process-wide Volley queue plus shared request defaults; init must run before
 * getRequestQueue, which otherwise throws IllegalStateException.
 */
package com.dr102.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dr102.R;

public class VolleyManager {
    private static RequestQueue requestQueue;
    public static String defaultErrorMessage ="";
    public static int timeoutMs =30000;
    public static int retryCount =0;

    public static RequestQueue getRequestQueue(){
        if(requestQueue != null){
            return requestQueue;
        }else {
            throw new IllegalStateException("RequestQueue not initialized");
        }

    }
    public static void init(Context context){
        requestQueue= Volley.newRequestQueue(context);
        // Until init runs, requests whose reply fails to parse report the initial value of this
        // field.
        defaultErrorMessage=context.getResources().getString(R.string.somethingwentwrong);
    }
}
