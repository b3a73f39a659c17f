/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer that no registry serves:
 * just the members the app calls. Takes the device's fix from LocationManager
 * while enabled and runs the first-fix runnables once a fix is known.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager mLocationManager;
    private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
    private Location mLocation;

    /**
     * The mapView argument is ignored and nothing is drawn, whereas the library's overlay draws
     * the fix on that map.
     */
    public MyLocationOverlay(Context context, MapView mapView) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        boolean enabled = false;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (mLocationManager.isProviderEnabled(provider)) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, this);
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && mLocation == null) {
                    onLocationChanged(last);
                }
                enabled = true;
            }
        }
        return enabled;
    }

    public void disableMyLocation() {
        mLocationManager.removeUpdates(this);
    }

    public boolean runOnFirstFix(Runnable runnable) {
        if (mLocation != null) {
            runnable.run();
            return true;
        }
        mFirstFixRunnables.add(runnable);
        return false;
    }

    public GeoPoint getMyLocation() {
        if (mLocation == null) {
            return null;
        }
        return new GeoPoint((int) (mLocation.getLatitude() * 1E6), (int) (mLocation.getLongitude() * 1E6));
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        List<Runnable> runnables = new ArrayList<Runnable>(mFirstFixRunnables);
        mFirstFixRunnables.clear();
        for (Runnable runnable : runnables) {
            runnable.run();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
