/*
 * Carries a form request through Volley: the parameter map given to the constructor is returned as
 * the form body, the reply is decoded to text and handed to the listener, and failures go to the
 * error listener.
 */
package com.dr102.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the given parameters as the form body and hands the reply body on as a String. On an HTTP
 * error the reply's "message" becomes the error's message, so the screens show what the server
 * said.
 */
public class ParamsStringRequest extends Request<String> {
    private final Response.Listener<String> listener;
    private final Map<String, String> params;

    public ParamsStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
        // Turned off so a reply is neither stored in nor served from Volley's cache.
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(bodyOf(response), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // optString gives an empty string when "message" is absent, so such a body keeps
                // the original error; a body that is not JSON throws, is logged, and also keeps
                // it.
                String message = new JSONObject(bodyOf(error.networkResponse)).optString("message");
                if (message.length() > 0) {
                    return new VolleyError(message, error);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return error;
    }

    private static String bodyOf(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when none is given; an
            // unknown charset name falls back to the platform default.
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }
}
