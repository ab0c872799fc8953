/*
 * Stand-in for Play services' PlacePicker. No picker screen is shipped: IntentBuilder.build
 * returns an Intent with the action ACTION_PICK_PLACE, and a picked place comes back as the
 * result Intent's extras (EXTRA_LATITUDE and EXTRA_LONGITUDE as doubles, EXTRA_NAME and
 * EXTRA_ADDRESS as CharSequences), which getPlace reads.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE =
            "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_LATITUDE =
            "com.google.android.gms.location.places.ui.EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE =
            "com.google.android.gms.location.places.ui.EXTRA_LONGITUDE";
    public static final String EXTRA_NAME =
            "com.google.android.gms.location.places.ui.EXTRA_NAME";
    public static final String EXTRA_ADDRESS =
            "com.google.android.gms.location.places.ui.EXTRA_ADDRESS";

    /** The picked place in a result Intent, or null when it carries no coordinates. */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LATITUDE) || !intent.hasExtra(EXTRA_LONGITUDE)) {
            return null;
        }
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0),
                intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        final CharSequence name = orEmpty(intent.getCharSequenceExtra(EXTRA_NAME));
        final CharSequence address = orEmpty(intent.getCharSequenceExtra(EXTRA_ADDRESS));
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    private static CharSequence orEmpty(CharSequence text) {
        return text == null ? "" : text;
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
