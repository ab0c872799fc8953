/*
 * Stand-in for Play services' LatLng: latitude as the field a, longitude as the field b_3.
 */
package com.google.android.gms.maps.model;

public class LatLng {

    /** latitude */
    public final double a;
    /** longitude */
    public final double b_3;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b_3 = longitude;
    }
}
