/*
 * Settings screen with toggles for rotation lock and push notifications, both stored in the
 * application's SharedPreferences. It shows the user's name, expiry date and version, opens the
 * terms, about and privacy pages in WebViewActivity, and logs out. init builds everything once
 * from onCreate. Rotation locking goes through the parent activity cast to CLMainActivity, so the
 * toggle needs this activity to run inside one.
 */
package com.galrevia.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.base.CLMainActivity;

public class SettingsActivity extends Activity 
	implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ToggleButton toggleRotation;
	private ToggleButton toggleNotification;
	private View tcView;
	private View aboutUsView;
	private View privacyView;
	private View btnLogOut;
	private TextView tvAboutUs;
	private TextView tvPrivacy;
	private TextView tvTerms;
	private TextView tvUsername;
	private TextView tvExpiryDate;
	private TextView tvVersion;
	private CLApplication mApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void init() {
		setContentView(R.layout.settings);
		mApplication = (CLApplication) getApplication();
		toggleRotation = (ToggleButton) findViewById(R.id.toggleRotation);
		toggleNotification = (ToggleButton) findViewById(R.id.toggleNotification);
		
		SharedPreferences pref = mApplication.getPreferences();
		// Defaults apply when a key is absent: rotation unlocked and notifications on.
		toggleRotation.setChecked(pref.getBoolean("lock_rotation", false));
		toggleNotification.setChecked(pref.getBoolean("push_notification", true));
		
		// Listeners are attached after setChecked, so loading the stored values does not fire
		// onCheckedChanged. That keeps it from writing them back or starting and stopping the
		// service.
		toggleRotation.setOnCheckedChangeListener(this);
		toggleNotification.setOnCheckedChangeListener(this);
		
		tcView = findViewById(R.id.tcView);
		tcView.setOnClickListener(this);
		aboutUsView = findViewById(R.id.aboutUsView);
		aboutUsView.setOnClickListener(this);
		privacyView = findViewById(R.id.privacyView);
		privacyView.setOnClickListener(this);
		tvAboutUs = (TextView) findViewById(R.id.tvAboutUs);
		tvPrivacy = (TextView) findViewById(R.id.tvPrivacy);
		tvTerms = (TextView) findViewById(R.id.tvTerms);
		tvUsername = (TextView) findViewById(R.id.tvUsername);
		tvExpiryDate = (TextView) findViewById(R.id.tvExpiryDate);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		
		tvUsername.setText(mApplication.getCurrentUser().name);
		tvExpiryDate.setText(mApplication.getCurrentUser().expDate);
		tvVersion.setText(mApplication.getVersion());
		// The labels use the same title keys that onClick sends as header titles.
		tvAboutUs.setText(mApplication.getWsUrl("about-title"));
		tvTerms.setText(mApplication.getWsUrl("terms-title"));
		tvPrivacy.setText(mApplication.getWsUrl("privacy-title"));
		btnLogOut = findViewById(R.id.btnLogout);
		btnLogOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mApplication.logout();
				Intent i = new Intent(v.getContext(), LoginActivity.class);
				startActivity(i);
				// finish takes settings off the back stack, so Back from the login screen does not
				// return here.
				finish();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		String url;
		String title;
		if (v == tcView) {
			url = mApplication.getWsUrl("terms-url");
			title = mApplication.getWsUrl("terms-title");
		} else if (v == aboutUsView) {
			url = mApplication.getWsUrl("about-url");
			title = mApplication.getWsUrl("about-title");
		} else {
			url = mApplication.getWsUrl("privacy-url");
			title = mApplication.getWsUrl("privacy-title");
		}
		Intent i = new Intent(this, WebViewActivity.class);
		boolean zoom = true;
		int initialScale = 60;
		i.putExtra("enableZoom", zoom);
		i.putExtra("url", url);
		i.putExtra("headerTitle", title);
		i.putExtra("initialScale", initialScale);
		i.putExtra("wideViewPort", true);
		startActivity(i);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences pref = mApplication.getPreferences();
		
		if(buttonView == toggleRotation) {
			int currentOrientation = ((CLMainActivity)getParent()).getCurrentOrientation();
			// Converts a Configuration orientation to a screen-orientation constant: portrait
			// stays portrait and anything else becomes landscape. Unchecking sets UNSPECIFIED,
			// which lets the screen rotate again.
			currentOrientation = (currentOrientation == Configuration.ORIENTATION_PORTRAIT) ?
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			((CLMainActivity)getParent()).setRequestedOrientation((isChecked) ? 
					currentOrientation : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			// Save to shared preferences
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("lock_rotation", isChecked);
			// The converted orientation is stored even when the lock is turned off.
			editor.putInt("orientation", currentOrientation);
			editor.commit();
		} else if(buttonView == toggleNotification) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("push_notification", isChecked);
			editor.commit();
			// The service follows the toggle right after the preference is committed.
			if(isChecked) {
				mApplication.startNotificationsService();
			} else {
				mApplication.stopNotificationsService();
			}
		}
	}
}
