/*
 * Stand-in for Play services' Place: getAddress as a(), getName as b(), getLatLng as c().
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    /** getAddress */
    CharSequence a();

    /** getName */
    CharSequence b();

    /** getLatLng */
    LatLng c();
}
