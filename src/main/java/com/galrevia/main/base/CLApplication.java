/*
 * Holds the application-wide state that activities share: the app key and general web-service URL
 * from resources, a map of web-service URLs and the logged-in User. Also holds the card bitmap and
 * the latest location. The URL map is seeded from the bundled ws_general.xml asset at startup and
 * merged later with server values through updateUrlMap. User and settings values persist in the
 * default SharedPreferences. Location callbacks start or stop a repeating alarm that launches
 * NotificationsService, depending on whether a provider is enabled, a user is set and push
 * notifications are allowed.
 */
package com.galrevia.main.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galrevia.main.NotificationsService;
import com.galrevia.main.R;
import com.galrevia.main.lib.LocationUtil;
import com.galrevia.main.lib.RowInfo;
import com.galrevia.main.lib.User;

import greendroid.app.GDApplication;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class CLApplication extends GDApplication {

	public static final boolean FILE_LOG = false;
	
    // Alarm for polling for messages.
    private AlarmManager mAlarmMgr;
    /**
     * Guards start and stop so the alarm is scheduled or cancelled at most once per transition. It
     * lives only in memory and resets when the process restarts.
     */
    private boolean mNotificationPollingStarted = false;
    /**
     * Alarm repeat interval in milliseconds (30 s).
     */
    private static final int NOTICE_ALARM_INTERVAL = 30000;

    // Member info
    private String mobileAppKey;
    private String wsGeneralUrl;
    private String version;
    
    private Bitmap cardBitmap;
 
    private boolean isUrlLoaded;
    /**
     * Maps a service name such as "login" or "membershipcard" to its URL. getWsUrl reads from it
     * without a null check.
     */
    private HashMap<String, String> urlMap;
    private List<RowInfo> categories;
    private List<RowInfo> states;
    
    // User information. Null means not logged in.
    private User user;

    // Login state
    private boolean loggedIn = false;
    
    
    // Location listener class
    private Location mCurrentLocation;
    private LocationManager mLocationManager;
    /**
     * Keeps only readings that LocationUtil.isBetterLocation prefers over the current one.
     * Provider on/off events start or stop notification polling.
     */
    private LocationListener mLocationListener = new LocationListener() {
        
        @Override
        public void onLocationChanged(Location loc) {
            boolean isBetterLocation = LocationUtil.isBetterLocation(loc, mCurrentLocation);
            if (isBetterLocation) 
            	mCurrentLocation = loc;
        }
        
        @Override
        public void onProviderDisabled(String provider) {
            // Polling stops only when both GPS and network are off, because isLocationEnabled
            // accepts either one.
            if (mNotificationPollingStarted && 
                !isLocationEnabled()) {
                
                // Stop notification service since location updates are not available
                stopNotificationsService();
            }
        }
        
        @Override
        public void onProviderEnabled(String provider) {
            // Uses the in-memory user (isLoggedIn), not the logged_in preference, together with
            // the push_notification setting.
            if (!mNotificationPollingStarted && 
                isLoggedIn() &&
                isNotificationAllowed()) {
                
                // We're now allowed to check for notifications
                startNotificationsService();
            }
        }
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Ignore
        }
    };

	@Override
	public void onCreate() {
		// ACRA is initialised before super.onCreate so crashes during the rest of startup are
		// reported.
		ACRA.init(this);
        super.onCreate();    

        // Initialize the preference
        initPreferences();
        initGeneralWsFromAsset();
        mAlarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);        
        mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        // Picks the better of the two last-known fixes as the starting location, before any
        // updates are requested.
        Location ntwrkLoc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location gpsLoc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
        if (LocationUtil.isBetterLocation(ntwrkLoc, gpsLoc)) {
        	mCurrentLocation = ntwrkLoc;
        }
        else {
        	mCurrentLocation = gpsLoc;
        }
    }
    
    public void initPreferences() {
        // Read the application resources for the API keys
        Resources resources = this.getResources();
        
        // Read the member info
        mobileAppKey = resources.getString(R.string.mobile_app_key);
        wsGeneralUrl = resources.getString(R.string.ws_general_url);
        
        // For first time run, set preferences
        SharedPreferences preferences = getPreferences();
        // first_run defaults to true, so the defaults are written on the first launch only and
        // later user changes are not overwritten.
        boolean firstRun = preferences.getBoolean("first_run", true);
        if (firstRun) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("lock_rotation", false);
            editor.putBoolean("push_notification", true);
            editor.putBoolean("first_run", false);
            editor.putBoolean("logged_in", false);
            // commit writes synchronously, so the defaults are in place before
            // initGeneralWsFromAsset and any activity read them.
            editor.commit();
        }
    }    
    
    /**
     * Uses the same key/next-sibling pairing as SplashActivity.parseDom, but on the bundled asset.
     * results is never null, so setUrlMap runs whenever parsing succeeds. On an exception only the
     * stack trace is printed and urlMap keeps its previous value.
     */
    private void initGeneralWsFromAsset() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        Document dom;
        
        AssetManager asset = getAssets();
        HashMap<String, String> results = new HashMap<String, String>();        
        try {
            InputStream xml = asset.open("ws_general.xml");
            builder = factory.newDocumentBuilder();
            dom = builder.parse(xml);

            Element root = dom.getDocumentElement();
            NodeList items = root.getFirstChild().getChildNodes();
            int count = items.getLength();
            Node node;
            for (int i = 0; i < count; ++i) {
                node = items.item(i);
                
                // Each key is in <key>
                if (node.getNodeName().equalsIgnoreCase("key")) {
                    
                    // The value of the key is in the node after <key>
                    results.put(node.getTextContent(), node.getNextSibling().getTextContent());   
                }
            }            
            
            if (results != null) {
                setUrlMap(results);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void commitPreferences() {
        commitUrlPreferences();
    }
    
    /**
     * Each entry is stored under its key prefixed with "ws_", so "login" becomes "ws_login".
     */
    public void commitUrlPreferences() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> pair : urlMap.entrySet()) {
            editor.putString("ws_" + pair.getKey(), pair.getValue());
        }
        editor.commit();
    }

    public String getMobileAppKey() {
        return mobileAppKey;
    }
    
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
    
    public String getWsGeneralUrl() {
        return wsGeneralUrl;
    }
    
    public void setWsGeneralUrl(String wsGeneralUrl) {
        this.wsGeneralUrl = wsGeneralUrl;
    }
    
    public String getWsUrl(String name) {
        return urlMap.get(name);
    }
    
    public void setUrlMap(HashMap<String, String> urlMap) {
        this.urlMap = urlMap;
        isUrlLoaded = true;
    }
    
    /**
     * Server values overwrite asset values with the same key, and asset-only keys survive. When no
     * map exists yet, the new map is adopted as is. isUrlLoaded is changed only by setUrlMap.
     */
    public void updateUrlMap(HashMap<String, String> newMap) {
        if (urlMap != null) {
            for (Map.Entry<String, String> pair : newMap.entrySet()) {
                urlMap.put(pair.getKey(), pair.getValue());
            }
        }
        else {
            urlMap = newMap;
        }
    }
    
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Lazily builds the user from stored preferences when none is set. After this call isLoggedIn
     * returns true, even if nothing was stored.
     */
    public User getCurrentUser() {
        if (user == null) {
            user = new User();
            SharedPreferences pref = getPreferences();
            user.id = pref.getInt("user_id", 0);
            user.name = pref.getString("user_name", "");        
            user.username = pref.getString("user_username", "");
            user.password = pref.getString("user_password", "");
            user.cardNumber = pref.getString("user_cardNumber", "");
            user.expDate = pref.getString("user_expDate", "");
        }
        return user;
    }

    public void setCardBitmap(Bitmap b) {
        cardBitmap = b;
    }

    public Bitmap getCardBitmap() {
        return cardBitmap;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public String getVersion() {
        String versionName;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0";
        }
        
        return versionName;
    }
    
    public List<RowInfo> getCategories() {
        return categories;
    }

    public void setCategories(List<RowInfo> categories) {
        this.categories = categories;
    }

    public List<RowInfo> getStates() {
        return states;
    }
    
    public void setStates(List<RowInfo> states) {
        this.states = states;
    }
    
    /**
     * Requires a non-null user and marks logged_in true, which SplashActivity later reads to log
     * in automatically.
     */
    public void commitUserPreferences() {
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("user_id", user.id);
        editor.putString("user_name", user.name);
        editor.putString("user_username", user.username);
        editor.putString("user_password", user.password);
        editor.putString("user_cardNumber", user.cardNumber);        
        editor.putString("user_expDate", user.expDate);
        editor.putBoolean("logged_in", true);
        editor.commit();
    }

    public void login(User user) {
        setUser(user);     
        commitUserPreferences();
    }

    /**
     * Clears only the logged_in flag. The in-memory user and the stored credentials stay, so
     * isLoggedIn still returns true.
     */
    public void logout() {
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("logged_in", false);
        editor.commit();
    }
    
    public Location getCurrentLocation() {
    	// Returns null whenever both providers are disabled, even if a cached location exists.
    	if (!isLocationEnabled()) {
    		return null;
    	}
    	else {
    		return mCurrentLocation; 
    	}
    }
    
    public void startLocationUpdates() {
    	try {
	        // Network updates are requested with no minimum time or distance. GPS updates are
	        // limited to at least 1000 ms and 10 m apart. Any exception, such as a missing
	        // provider or permission, is ignored and leaves those updates unregistered.
	        mLocationManager.requestLocationUpdates(
	        	LocationManager.NETWORK_PROVIDER, 
	            0, 
	            0, 
	            mLocationListener);
	        mLocationManager.requestLocationUpdates(
	            LocationManager.GPS_PROVIDER, 
	            1000, 
	            10, 
	            mLocationListener);
    	}
    	catch (Exception e) {
    		
    	}
    }
    
    public void stopLocationUpdates() {
    	mLocationManager.removeUpdates(mLocationListener);
    }
    
    public boolean isLocationEnabled() {
    	return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
    		mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    
    public boolean isNotificationAllowed() {
        // Defaults to false, but initPreferences sets push_notification to true on the first run.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("push_notification", false);
    }
    
    // This methods are for the Notifications service
    public void startNotificationsService() {
        if (!mNotificationPollingStarted) {
            mAlarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, NotificationsService.class);
            // The intent and request code 0 are the same in start and stop, so stop rebuilds a
            // matching PendingIntent and can cancel this alarm.
            PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
            mAlarmMgr.cancel(pi);
            // Cancels any earlier alarm for the same PendingIntent. It then first fires 1 s after
            // now and repeats every 30 s, waking the device on elapsed real time.
            mAlarmMgr.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                SystemClock.elapsedRealtime()+1000, 
                NOTICE_ALARM_INTERVAL, 
                pi);
            mNotificationPollingStarted = true; 
            Log.d("CLWS", "Notification Service Alarm is Started");
        }        
    }
    
    public void stopNotificationsService() {
        if (mNotificationPollingStarted) {
            mAlarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, NotificationsService.class);
            PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
            mAlarmMgr.cancel(pi);
            mNotificationPollingStarted = false;
        }
    }
}
