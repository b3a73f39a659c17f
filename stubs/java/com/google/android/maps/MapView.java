/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer that no registry serves:
 * just the members the app calls. A view, inflated from layouts, that holds the
 * map's centre, zoom level and overlays; it draws no tiles. Balloons are added as its children.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int MAX_ZOOM_LEVEL = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mMapCenter = new GeoPoint(0, 0);
    private int mZoomLevel = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The empty body shows no zoom controls, unlike the library's map, which adds them when on is
     * true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public GeoPoint getMapCenter() {
        return mMapCenter;
    }

    void setMapCenter(GeoPoint center) {
        if (center != null) {
            mMapCenter = center;
        }
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    int setZoomLevel(int zoomLevel) {
        mZoomLevel = Math.max(1, Math.min(MAX_ZOOM_LEVEL, zoomLevel));
        return mZoomLevel;
    }
}
