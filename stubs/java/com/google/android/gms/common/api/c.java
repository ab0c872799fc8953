/*
 * Stand-in for Play services' GoogleApiClient under the obfuscated name the app uses
 * (com.google.android.gms.common.api.c): only its OnConnectionFailedListener, as c_2, whose
 * onConnectionFailed is a(ConnectionResult). No client is ever built.
 */
package com.google.android.gms.common.api;

public abstract class c {

    /** GoogleApiClient.OnConnectionFailedListener */
    public interface c_2 {
        /** onConnectionFailed */
        void a(com.google.android.gms.common.a_2 result);
    }
}
