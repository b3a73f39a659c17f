/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer that no registry serves:
 * just the members the app calls. Web Mercator pixels of a point, around the map's
 * centre at its zoom level (256 pixels for the world at zoom level 0), as they stood when
 * the projection was taken: after the map moves or zooms, a new one is needed.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final int mZoomLevel;
    private final GeoPoint mCenter;
    private final int mWidth;
    private final int mHeight;

    Projection(MapView mapView) {
        mZoomLevel = mapView.getZoomLevel();
        mCenter = mapView.getMapCenter();
        mWidth = mapView.getWidth();
        mHeight = mapView.getHeight();
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        double worldSize = 256 * Math.pow(2, mZoomLevel);
        out.x = (int) Math.round((worldX(in) - worldX(mCenter)) * worldSize) + mWidth / 2;
        out.y = (int) Math.round((worldY(in) - worldY(mCenter)) * worldSize) + mHeight / 2;
        return out;
    }

    private static double worldX(GeoPoint point) {
        return (point.getLongitudeE6() / 1E6 + 180) / 360;
    }

    private static double worldY(GeoPoint point) {
        double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
