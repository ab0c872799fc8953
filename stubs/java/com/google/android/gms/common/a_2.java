/*
 * Stand-in for Play services' ConnectionResult under the obfuscated name the app uses
 * (com.google.android.gms.common.a_2): getErrorMessage as e().
 */
package com.google.android.gms.common;

public class a_2 {

    private final String errorMessage;

    public a_2(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** getErrorMessage */
    public String e() {
        return errorMessage;
    }
}
