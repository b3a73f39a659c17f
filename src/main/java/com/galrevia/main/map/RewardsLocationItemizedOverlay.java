/*
 * Holds map markers for a reward's outlets in a list that the balloon overlay reads through size
 * and createItem. The location given at construction is kept for building directions when a
 * balloon is tapped. The balloon view is created with a bottom offset of 45 dp.
 */
package com.galrevia.main.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

/**
 * Overlay of a reward's outlets. Tapping a balloon starts directions from the current location
 * to that outlet.
 */
public class RewardsLocationItemizedOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Location currentLocation;
	private int bottomOffset;

	public RewardsLocationItemizedOverlay(Drawable defaultMarker, MapView mapView, Location currentLocation) {
		// boundCenterBottom anchors each marker at its bottom centre, so the tip of the marker
		// sits on the point.
		super(boundCenterBottom(defaultMarker), mapView);
		this.currentLocation = currentLocation;
		// 45 dp in pixels for this screen; at density 2.0 that is 90.
		bottomOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mapView.getResources().getDisplayMetrics());
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// Calling populate after each add makes the overlay read the items again, so the new item
		// shows on the map.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		GeoPoint point = item.getPoint();
		// With no location the start address is left out, leaving the maps app to choose the
		// start.
		String saddr = currentLocation == null ? ""
				: String.format("saddr=%4f,%4f&", currentLocation.getLatitude(), currentLocation.getLongitude());
		// %4f prints six decimals, so an outlet at -31952300, 115861300 in millionths gives
		// daddr=-31.952300,115.861300.
		String uri = String.format("http://maps.google.com/maps?" + saddr + "daddr=%4f,%4f",
				point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
		Uri directionUri = Uri.parse(uri);
		Log.i("CL_DirectionUri", directionUri.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, directionUri);
		// Targets the maps app's activity by class name instead of letting the system choose a
		// viewer.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		Context context = getMapView().getContext();
		context.startActivity(intent);
		// Returning true marks the tap as handled.
		return true;
	}

	@Override
	protected BalloonOverlayView<OverlayItem> createBalloonOverlayView() {
		return new DirectionBalloonOverlayView<OverlayItem>(getMapView().getContext(), bottomOffset);
	}
}
