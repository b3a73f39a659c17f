/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer that no registry serves:
 * just the members the app calls. Moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * Moves the centre at once with no animation, while the library's controller animates the map
     * to the point.
     */
    public void animateTo(GeoPoint point) {
        mMapView.setMapCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoomLevel(zoomLevel);
    }
}
