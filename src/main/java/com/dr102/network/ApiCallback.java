/*
 * Receives a request's start signal, its parsed JSON reply or an error message.
 */
package com.dr102.network;

import org.json.JSONObject;

public interface ApiCallback {
    void onStart();
    void onSuccess(JSONObject response);
    void onError(String message);
}
