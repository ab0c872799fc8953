/*
 * Stand-in for Play services' GooglePlayServicesNotAvailableException: a checked exception.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
