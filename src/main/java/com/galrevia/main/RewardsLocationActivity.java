/*
 * Shows a reward's locations as markers on a Google Maps MapView. onCreate reads the reward id and
 * title from the intent, as RewardWebViewActivity sends them when it has no coordinates, and calls
 * loadItems. loadItems builds a signed request for the "rewards-details-map" service and starts
 * FetchXmlTask behind the ViewSwitcher's loading view. The task returns
 * RewardsDetailsMap.parseFromUrl's list and treats an empty list as a failure. onPostExecute then
 * either shows a toast or passes the results to updateMap, which adds one marker overlay and
 * centres on the first location.
 */
package com.galrevia.main;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.lib.CLUtil;
import com.galrevia.main.lib.User;
import com.galrevia.main.map.RewardsLocationItemizedOverlay;
import com.galrevia.main.ws.RewardsDetailsMap;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class RewardsLocationActivity extends MapActivity {
	private CLApplication mApplication;
	private MapView mapView;
	private List<Overlay> mapOverlays;
	private ViewSwitcher switcher;
	private ProgressBar wsProgress;
	private String wsUrl;
	private String urlFormat;
	private int rewardId;
	private TextView tvRewardsName;
	private Button btnBack;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.rewards_map);
		Bundle extras = this.getIntent().getExtras();
		// Defaults to -1 when the extra is missing, and that value is still sent in the request.
		rewardId = extras.getInt("id", -1);
		String title = extras.getString("title");
		mApplication = (CLApplication) getApplication();
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapOverlays = mapView.getOverlays();
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		btnBack = (Button) findViewById(R.id.btnBack);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The back button only closes this activity.
				finish();
			}
		});
		
		wsProgress = (ProgressBar) findViewById(R.id.wsPrgress);
		tvRewardsName =  (TextView) findViewById(R.id.tvRewardsName);
		tvRewardsName.setText(title);
		loadItems();
		
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public MapView getMapView(){
		return this.mapView;
	}
	
	public ViewSwitcher getSwitcher(){
		return this.switcher;
	}
	
	public ProgressBar getProgress(){
		return this.wsProgress;
	}
	
	protected void loadItems(){
		this.wsUrl = mApplication.getWsUrl("rewards-details-map");
		// Unlike the other reward requests, this one adds the reward id as a decimal %d parameter
		// before the hash.
		this.urlFormat = "%s?memberId=%s&username=%s&password=%s&lat=%s&long=%s&id=%d&hashstring=%s";
		User user = mApplication.getCurrentUser();
		Location l = mApplication.getCurrentLocation();
		String lat = "";
		String lon = "";
		
		if ( l != null){
			lat = String.valueOf(l.getLatitude());
			lon = String.valueOf(l.getLongitude());
		}
		
		String url = String.format(this.urlFormat, this.wsUrl, user.id, user.username,
				user.password, lat, lon, rewardId, CLUtil.md5(user.id+user.username +user.password+lat+lon+rewardId));
		switcher.showNext();
		new FetchXmlTask(this).execute(url);
		Log.i("CLWS", "Request Location Reward URL: "+ wsUrl);
		
	}
	
	public void updateMap(List<RewardsDetailsMap> results){
		if ( results != null )
		{
			Drawable marker = this.getResources().getDrawable(R.drawable.map_marker);
			RewardsLocationItemizedOverlay<OverlayItem> itemizedOverlay = new RewardsLocationItemizedOverlay<OverlayItem>(marker, mapView, mApplication.getCurrentLocation());	
			for (RewardsDetailsMap r : results){
				// GeoPoint takes microdegrees, so a latitude of 51.5 becomes 51500000. The int
				// cast drops any further fraction.
				GeoPoint point = new GeoPoint((int) (r.lat * 1E6), (int) (r.lon * 1E6));
				OverlayItem  overlayitem = new OverlayItem(point, r.title, r.add);
				itemizedOverlay.addOverlay(overlayitem);
			}
			
			// Adds a new overlay on each call. Here updateMap runs once per load.
			mapOverlays.add(itemizedOverlay);
			mapView.invalidate();
			switcher.showPrevious();	
			MapController mc = this.mapView.getController();
			// results.get(0) always has an element, because doInBackground turns an empty list
			// into null before this is reached.
			mc.animateTo(new GeoPoint((int)(results.get(0).lat*1E6), (int) (results.get(0).lon*1E6)));
			mc.setZoom(11);
			
		} else {
			 new AlertDialog.Builder(this)
		      .setTitle("resultsnull")
		      .setMessage("this result nulls")
		      .setNeutralButton("Close", null)
		      .show();
		}
	}
	
	/**
	 * Static, so it holds only the activity reference passed to its constructor.
	 */
	static class FetchXmlTask extends AsyncTask<String, String, List<RewardsDetailsMap>> {
		
		private RewardsLocationActivity mActivity;
		
		public FetchXmlTask(RewardsLocationActivity activity){
			mActivity = activity;
		}
		
		
		@Override
		protected void onPostExecute(List<RewardsDetailsMap> results){
			if (results == null){
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
				mActivity.getSwitcher().showPrevious();
			} else {
				mActivity.updateMap(results);
			}
		}
		
		@Override
		protected List<RewardsDetailsMap> doInBackground(String... uri) {
		
			List<RewardsDetailsMap> results = RewardsDetailsMap.parseFromUrl(uri[0]);
			// Turning an empty list into null sends it to the error toast and guarantees updateMap
			// at least one location.
			if (results != null && results.size() == 0){
				results = null;
			};
			
			return results;
		}
		
	}

}
