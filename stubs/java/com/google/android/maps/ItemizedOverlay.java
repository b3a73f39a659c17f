/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer that no registry serves:
 * just the members the app calls. A layer of markers, read from createItem and
 * size when populate is called; a tap on an item's marker reaches onTap(index).
 */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that its bottom centre lies on the point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        List<Item> items = new ArrayList<Item>();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
        mItems = items;
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    /** Taps the item whose marker, drawn at its point, holds the tapped point. */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(point, null);
        // Only the default marker's bounds are tested for every item, whereas the library's
        // overlay hit-tests each item against its own marker.
        Rect bounds = mDefaultMarker.getBounds();
        for (int i = 0; i < mItems.size(); i++) {
            Point p = projection.toPixels(mItems.get(i).getPoint(), null);
            int dx = tap.x - p.x;
            int dy = tap.y - p.y;
            if (dx >= bounds.left && dx <= bounds.right && dy >= bounds.top && dy <= bounds.bottom) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
