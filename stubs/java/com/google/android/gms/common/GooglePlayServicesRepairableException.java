/*
 * Stand-in for Play services' GooglePlayServicesRepairableException: a checked exception, not
 * related to GooglePlayServicesNotAvailableException.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
