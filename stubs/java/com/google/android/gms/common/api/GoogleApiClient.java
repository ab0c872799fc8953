/*
 * Stand-in for Play services' GoogleApiClient: only its OnConnectionFailedListener. No client is
 * ever built.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
