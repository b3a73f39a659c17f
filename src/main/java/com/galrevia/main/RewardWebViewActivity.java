/*
 * Shows a reward page in the inherited web view, records the reward as read for the current user,
 * and gives the page a JavaScript bridge named "CL" so its links can start directions. onCreate
 * reads the reward id, title and optional coordinates from the intent extras.
 * onPageFinishedLoading injects a script that sends clicks on the first three links to the bridge.
 * The bridge calls startGoogleMapDirection, which opens RewardsLocationActivity when no
 * coordinates were supplied, or otherwise sends a maps URL to the maps app.
 */
package com.galrevia.main;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.galrevia.main.lib.DatabaseHandler;
import com.galrevia.main.model.RewardsRead;

public class RewardWebViewActivity extends WebViewActivity{
	private double latitude;
	private double longitude;
	private int rewardId;
	private String rewardTitle;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Dismisses the notification posted with id 1, if it is still showing.
        nm.cancel(1);
        
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the extra is absent, so the -1 check below skips the read record
        // only when a caller passes -1 explicitly.
        rewardId = extras.getInt("rewardId");
        rewardTitle = extras.getString("rewardTitle");
        // -1 is the "no coordinates" marker that startGoogleMapDirection tests, and it is used
        // whenever the extra is missing.
        latitude = extras.getDouble("latitude", -1);
    	longitude = extras.getDouble("longitude", -1);
        if (rewardId != -1){
        	DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        	int userid = mApplication.getCurrentUser().id;
        	RewardsRead rread = new RewardsRead(rewardId, userid);
        	db.addRewardsRead(rread, true);
        }
        // The name "CL" must match the CL.showDirection() calls in the script injected by
        // onPageFinishedLoading.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "CL");
    }
    
    public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
		
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public int getRewardId() {
		return rewardId;
	}
    
    protected void onPageFinishedLoading(){
    	super.onPageFinishedLoading();
    	
    	// Injects the script only while the inherited finished flag is false.
    	if (!finished){
    		// Adds capture-phase click listeners to the links at positions 0, 1 and 2. A click on
    		// a link that has child elements calls the bridge and cancels navigation. If the page
    		// has fewer than three links, the script stops at the first missing one.
    		String js="javascript:(function(){document.getElementsByTagName('a')[0].addEventListener('click', function(e){ if(this.children.length > 0 ){ CL.showDirection(); e.preventDefault()} }, true);document.getElementsByTagName('a')[1].addEventListener('click', function(e){ if(this.children.length > 0 ) { CL.showDirection(); e.preventDefault()} }, true); document.getElementsByTagName('a')[2].addEventListener('click', function(e){ if(this.children.length > 0 ) { CL.showDirection(); e.preventDefault()} }, true)})()";
    		
    		webView.loadUrl(js);
    	}
    }
    
    public void startGoogleMapDirection(){
    	if (latitude == -1 && longitude == -1){
    		Intent intent = new Intent(this, RewardsLocationActivity.class);
        	intent.putExtra("title", rewardTitle);
        	intent.putExtra("id", rewardId);
        	startActivity(intent);
    	} else {
    		Location l = mApplication.getCurrentLocation();
        	// %4f sets a minimum width of 4 and keeps six decimals, so 51.5 becomes "51.500000".
        	// When there is no current location, the start point is left out and only the
        	// destination is sent.
        	String saddr = l == null ? "" : String.format("saddr=%4f,%4f&", l.getLatitude(), l.getLongitude());
        	String uri = String.format("http://maps.google.com/maps?" + saddr + "daddr=%4f,%4f",
            		this.getLatitude(), this.getLongitude());
            Uri directionUri = Uri.parse(uri);
            Log.i("CL_DirectionUri", directionUri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, directionUri);
            // The intent names the maps component directly instead of letting the system choose a
            // handler.
            intent.setClassName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity");
            startActivity(intent);
    	}
    }
    
	/**
	 * Static, so the bridge holds only the activity reference passed in. WebView calls its
	 * annotated methods on a background thread, not on the UI thread.
	 */
	private static class JavaScriptInterface {
        RewardWebViewActivity mActivity;
        JavaScriptInterface(RewardWebViewActivity activity) {
            mActivity = activity;
        }
        
    	@JavascriptInterface
    	public void showDirection(){
    		mActivity.startGoogleMapDirection();
    	}
    }
}
