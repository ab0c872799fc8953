/*
 * Asks the system LocationManager for updates from the network provider and, when that gives no
 * fix, from GPS, with this object as the listener. Each callback overwrites the one cached
 * location, which refreshLocation and getLocation hand back. The constructor already registers, so
 * a fix may exist right after construction, and every getLocation call registers again.
 */
package com.dr102.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens for location updates and keeps the latest fix in location; it stays registered with the
 * LocationManager until stopUpdates, which its screen calls when it is destroyed.
 */
public class LocationTracker implements LocationListener {
    private final Context context;
    private LocationManager locationManager;
    private Location location;

    public LocationTracker(Context context) {
        super();
        this.context = context;
        refreshLocation();
    }

    /**
     * Any exception, for example from a missing location permission, is printed and swallowed. The
     * method then returns whatever location was cached before.
     */
    public Location refreshLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isNetworkEnabled) {
                if (locationManager != null) {
                    // Asks for updates no more often than every 60000 ms, and only after a change
                    // of at least 10 metres.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            // Fall back to GPS only when the network provider gave no location
            if (isGPSEnabled) {
                // The check reads the field, so a fix cached by an earlier call or callback also
                // skips GPS, even when the network provider is now off.
                if (location == null) {
                    if (locationManager != null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);

                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public Location getLocation() {
        refreshLocation();
        return location;
    }

    public void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    public boolean isGpsEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
