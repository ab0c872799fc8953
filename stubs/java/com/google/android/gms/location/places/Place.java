/*
 * Stand-in for Play services' Place: its address, name and coordinates.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getAddress();

    CharSequence getName();

    LatLng getLatLng();
}
