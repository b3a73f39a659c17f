/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer that no registry serves:
 * just the members the app calls. A layer of the map; a tap on the map reaches it
 * through onTap.
 */
package com.google.android.maps;

public abstract class Overlay {

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
