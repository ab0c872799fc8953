/*
 * Wraps one Volley string request: the constructor prepares listeners that turn the raw reply into
 * a JSONObject, and send logs the URL and parameters, builds the request, signals onStart and
 * queues it. The listeners read the callback field only when a reply arrives, but send calls
 * onStart directly, so setCallback must be called before send.
 */
package com.dr102.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dr102.common.AppLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {
    private ApiCallback callback;
    String url;
    int method;
    /**
     * Copied from VolleyManager when this object is built, so later changes to those statics
     * affect only requests created afterwards.
     */
    private int timeoutMs=VolleyManager.timeoutMs;
    private int retryCount=VolleyManager.retryCount;
    public ApiRequest(int method, String url) {
        this.method=method;
        this.url=url;
        successListener= new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.log("OnVolleySuccess", response);
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    callback.onSuccess(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not a JSON object reaches the caller as the shared default
                    // error text instead of the raw body.
                    callback.onError(VolleyManager.defaultErrorMessage);
                }
            }
        };
        errorListener= new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.log("OnVolleyError", error.getMessage());
                callback.onError(error.getMessage());

            }
        };
    }
    Response.Listener<String> successListener;
    Response.ErrorListener errorListener;
    ParamsStringRequest request;

    public void send(RequestQueue requestQueue, Map<String, String> params){
        AppLog.log("Api",url);
        if(params!=null && params.size()>0) {
            try{
                for (String key : params.keySet()) {
                    AppLog.log("params", key + "=>" + params.get(key));
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }else{
            AppLog.log("Params","Null");
        }
        request = new ParamsStringRequest(method, url, successListener,errorListener, params);
        // retry policy: timeout, retry count, backoff multiplier
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, retryCount, 2.0F));
        callback.onStart();
        requestQueue.add(request);

    }
    public void setCallback(ApiCallback callback){
        this.callback=callback;
    }
}
