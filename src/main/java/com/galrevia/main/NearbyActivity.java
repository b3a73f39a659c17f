/*
 * Shows a map with the member's location and markers for nearby rewards from a web service.
 * onCreate sets up the map and a location overlay that zooms in on the first fix, then starts a
 * fetch. FetchXmlTask downloads and parses the XML off the UI thread and hands the points back
 * through setRewardGeoPoints and updateMarkers. Between onResume and onPause a runnable polls the
 * zoom level every 500 ms and redraws the markers when it changes, leaving out any marker within
 * 10 pixels of one already placed.
 */
package com.galrevia.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.lib.CLUtil;
import com.galrevia.main.lib.User;
import com.galrevia.main.map.RewardGeoPoint;
import com.galrevia.main.map.RewardOverlayItem;
import com.galrevia.main.map.RewardsItemizedOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NearbyActivity extends MapActivity implements View.OnClickListener {

	// Vary this delay according to the speed with which you want to redraw
	// the icons
	private static final int ZOOM_CHECKING_DELAY = 500;
	// Vary this value for the initial zoom level
	private static final int INITIAL_ZOOM_LEVEL = 13;

	/**
	 * Request code passed to startActivityForResult for the location settings screen and checked
	 * again in onActivityResult.
	 */
	private static final int GPS_SETTINGS_ACTIVITY = 1;

	private CLApplication mApplication;

	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	private Projection projection;
	private MapController mapController;

	private List<Overlay> mapOverlays;
	private RewardsItemizedOverlay<RewardOverlayItem> rewardsOverlay;

	/**
	 * Last zoom level seen by the poller. It starts at INITIAL_ZOOM_LEVEL, so the first check
	 * redraws only if the map is at another level. It is public because the static runnable writes
	 * it directly.
	 */
	public int oldZoomLevel;

	/**
	 * Null until a fetch finishes, and set back to null after a failed fetch; updateMarkers does
	 * nothing while it is null.
	 */
	private List<RewardGeoPoint> rewardGeoPoints;

	private Button btnLocate;
	private ProgressBar progressBar;

	/**
	 * Created on the UI thread, so the posted zoom checker also runs there and may touch the map.
	 */
	private Handler handler = new Handler();

	private Runnable zoomChecker = new CheckZoomLevelRunnable(this);

	/**
	 * Compares the map's current zoom with oldZoomLevel, calls onZoomLevelChanged when they
	 * differ, then schedules itself again after ZOOM_CHECKING_DELAY ms. It keeps polling until
	 * onPause removes it.
	 */
	static class CheckZoomLevelRunnable implements Runnable {

		private NearbyActivity mActivity;

		public CheckZoomLevelRunnable(NearbyActivity activity) {
			mActivity = activity;
		}

		@Override
		public void run() {
			MapView mapView = mActivity.getMapView();
			int curZoomLevel = mapView.getZoomLevel();

			if (mActivity.oldZoomLevel != curZoomLevel) {
				mActivity.oldZoomLevel = curZoomLevel;
				mActivity.onZoomLevelChanged();
			}
			Handler handler = mActivity.getZoomHandler();
			// Removing pending copies before posting keeps at most one check queued, even if
			// onResume has already posted another one.
			handler.removeCallbacks(this);
			handler.postDelayed(this, NearbyActivity.ZOOM_CHECKING_DELAY);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nearby);

		mApplication = (CLApplication) getApplication();


		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		projection = mapView.getProjection();
		mapOverlays = mapView.getOverlays();
		mapController = mapView.getController();

		oldZoomLevel = INITIAL_ZOOM_LEVEL;

		if (myLocationOverlay == null) {
			myLocationOverlay = new MyLocationOverlay(getApplicationContext(), mapView);
			mapOverlays.add(myLocationOverlay);
			myLocationOverlay.enableMyLocation();
			// Runs once, when the overlay gets its first location fix, and centres the map there
			// at the initial zoom.
			myLocationOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					// Zoom in to current location
					mapController.setZoom(INITIAL_ZOOM_LEVEL);
					mapController.animateTo(myLocationOverlay.getMyLocation());
				}
			});
		}

		btnLocate = (Button) findViewById(R.id.btnLocate);
		btnLocate.setOnClickListener(this);

		// The first fetch uses the location stored by the application, not the overlay's fix, so
		// it can run before the map has located the user.
		getNearByRewards();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while paused; onResume restarts it after the same delay.
		handler.removeCallbacks(zoomChecker);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(zoomChecker, ZOOM_CHECKING_DELAY);
	}

	private ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	protected void onDestroy() {
		// Stops location updates and detaches every overlay before the activity is torn down.
		myLocationOverlay.disableMyLocation();
		mapView.getOverlays().clear();
		mapView.invalidate();
		mapView.setEnabled(false);
		myLocationOverlay = null;
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}

	// ----------------------[ Event Handlers ]------------------------------------

	@Override
	public void onClick(View v) {
		if (v == btnLocate) {
			// loc is null until the overlay has a fix. In that case the code either offers the
			// settings dialog, when location is off, or shows a toast asking the user to wait.
			GeoPoint loc = myLocationOverlay.getMyLocation();
			if (loc != null) {
				mapController.animateTo(loc);
				// The new fetch reads the application's stored location, not loc.
				getNearByRewards();
			} else
			if (!mApplication.isLocationEnabled()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				// set dialog message
				alertDialogBuilder.setTitle("Location is not enabled.");
				alertDialogBuilder.setMessage("Do you want to enable it?").setCancelable(false)
						.setPositiveButton("Go to Settings",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent callGPSSettingIntent = new Intent(
												android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										// The return from this screen arrives in onActivityResult
										// with this request code.
										startActivityForResult(callGPSSettingIntent,
												GPS_SETTINGS_ACTIVITY);

									}
								});
				alertDialogBuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			} else {
				Toast.makeText(this, "Getting your location...", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Handles the return from the location settings screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == GPS_SETTINGS_ACTIVITY) {
			// resultCode is not checked; the location setting is read again instead, and tracking
			// restarts and rewards are fetched only if location is now on.
			if (mApplication.isLocationEnabled() ) {
				myLocationOverlay.enableMyLocation();
				getNearByRewards();
			}
		}
	}


	// ----------------------[ Event Hooks ]--------------------------------------

	public void onZoomLevelChanged() {
		// Markers are recomputed on each zoom change, because their on-screen spacing, and so
		// which ones are dropped, depends on the zoom.
		updateMarkers();
	}

	// ----------------------[ Map Drawing Related ]--------------------------------------

	public int getOldZoomLevel() {
		return oldZoomLevel;
	}

	public List<RewardGeoPoint> getRewardGeoPoints() {
		return rewardGeoPoints;
	}

	public void setRewardGeoPoints(List<RewardGeoPoint> rewards) {
		rewardGeoPoints = rewards;
	}

	public MapView getMapView() {
		return mapView;
	}

	public Handler getZoomHandler() {
		return handler;
	}

	/**
	 * Updates the mapview with reward markers, leaving out markers that
	 * would lie too close to ones already placed.
	 */
	public void updateMarkers() {
		if (rewardGeoPoints != null) {
			// The projection is fetched again on each call because the mapping from coordinates to
			// pixels changes with zoom and panning.
			projection = mapView.getProjection();
			// The overlay is created on first use and added to the map once; later calls only
			// replace its items.
			if (rewardsOverlay == null) {
				Drawable drawable = getResources().getDrawable(R.drawable.map_marker);
				
				rewardsOverlay = new RewardsItemizedOverlay<RewardOverlayItem>(drawable, mapView);
				mapOverlays.add(rewardsOverlay);
			}
			List<Point> existingPoints = new ArrayList<Point>();
			ArrayList<RewardOverlayItem> overlays = new ArrayList<RewardOverlayItem>();
			// Greedy thinning in list order: for points at pixels (100,100), (105,104) and
			// (130,100), the second is about 6.4 px from the first and is dropped, and the third
			// is 30 px away and is kept. Only kept points are compared against later ones.
			for (RewardGeoPoint rewardGeoPoint : rewardGeoPoints) {
				Point p = new Point();
				projection.toPixels(new GeoPoint(rewardGeoPoint.getLatitude1E6(), rewardGeoPoint
						.getLongitude1E6()), p);
				if (!isPointTooClose(p, existingPoints)) {
					overlays.add(new RewardOverlayItem(rewardGeoPoint));
					existingPoints.add(p);
				}
			}
			rewardsOverlay.setOverlays(overlays);
			mapView.invalidate();
		}
	}

	/**
	 * Determines if a point is too close to some points given a colision
	 * distance
	 * 
	 * @param currentPoint
	 * @param points
	 * @return true if point lies too close of existing points.
	 */
	private boolean isPointTooClose(Point currentPoint, List<Point> points) {
		// Returns false for an empty list. The Euclidean distance is tested against each kept
		// point, and the loop stops at the first point that is too close.
		boolean close = false;
		for (Point point : points) {
			double distance = Math.sqrt(Math.pow(point.x - currentPoint.x, 2)
					+ Math.pow(point.y - currentPoint.y, 2));
			// A point exactly 10 px away counts as far enough, since the test is strictly less
			// than.
			if (distance < 10) {
				close = true;
				break;
			}
		}
		return close;
	}

	// ----------------------[ Web Service Related ]--------------------------------------

	private void getNearByRewards() {
		String wsUrl = "http://members.clubsite.example/ma/ws.am.partner/nearby.php";
		// Query parameters: member id, username, password, latitude, longitude, and a hashstring
		// computed below.
		String urlFormat = "%s?memberid=%s&username=%s&password=%s&lat=%s&long=%s&hashstring=%s";
		User user = mApplication.getCurrentUser();
		Location loc = mApplication.getCurrentLocation();
		
		// With no stored location no request is made, the progress bar stays hidden and the
		// existing markers stay as they are.
		if (loc != null) {
			String lat = String.valueOf(loc.getLatitude());
			String lon = String.valueOf(loc.getLongitude());
	
			String url = String
				.format(urlFormat, wsUrl, user.id, user.username, user.password, lat, lon, CLUtil.md5(user.id + user.username + user.password + lat
						+ lon ));
	
			Log.i("CLWS", "Request Nearby URL: " + wsUrl);
			progressBar.setVisibility(View.VISIBLE);
			new FetchXmlTask(this).execute(url);
		}
	}

	/**
	 * doInBackground runs on a worker thread and returns the parsed points; onPostExecute runs on
	 * the UI thread and applies them to the activity.
	 */
	static class FetchXmlTask extends AsyncTask<String, String, List<RewardGeoPoint>> {

		private NearbyActivity mActivity;
		private CLApplication mApplication;

		public FetchXmlTask(NearbyActivity activity) {
			mActivity = activity;
			mApplication = (CLApplication) activity.getApplication();
		}

		@Override
		protected void onPostExecute(List<RewardGeoPoint> result) {
			// The progress bar is hidden on both success and failure.
			mActivity.getProgressBar().setVisibility(View.INVISIBLE);
			if (result == null) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
			}
			// On failure null is stored, so updateMarkers returns early and the markers already on
			// the map stay in place.
			mActivity.setRewardGeoPoints(result);
			mActivity.updateMarkers();
		}

		@Override
		protected List<RewardGeoPoint> doInBackground(String... uri) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			List<RewardGeoPoint> rewardPoints = new ArrayList<RewardGeoPoint>();
			
			try {
				HttpURLConnection urlConnect = (HttpURLConnection) new URL(uri[0])
						.openConnection();
				urlConnect.setRequestMethod("GET");
				urlConnect.setRequestProperty("Accept", "application/xml");
				InputStream stream = urlConnect.getInputStream();

				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(stream);
				stream.close();
				urlConnect.disconnect();

				Element root = doc.getDocumentElement();
				// Each child of the root's first child is one row, and each row's fields are read
				// by fixed child position.
				NodeList rowList = root.getFirstChild().getChildNodes();

				for (int i = 0; i < rowList.getLength(); i++) {
					NodeList rows = rowList.item(i).getChildNodes();
					// A missing child, non-numeric text or any network or parse error throws here.
					// The catch below then turns the whole result into null rather than a partial
					// list.
					double latitude = Double.valueOf(rows.item(15).getTextContent());
					double longitude = Double.valueOf(rows.item(19).getTextContent());
					int rewardId = Integer.valueOf(rows.item(3).getTextContent());
					RewardGeoPoint rewardPoint = new RewardGeoPoint(latitude, longitude);
					rewardPoint.setId(rewardId);
					rewardPoint.setTitle(rows.item(11).getTextContent());
					rewardPoint.setTag(rows.item(7).getTextContent());
					rewardPoint.setThumbnail(rows.item(23).getTextContent());
					rewardPoint.setLink(rows.item(27).getTextContent());
						

					rewardPoints.add(rewardPoint);
				}

			} catch (Exception e) {
				rewardPoints = null;
			}
			return rewardPoints;
		}
	}

}
