/*
 * Builds the main tab screen with one tab per activity. It then starts location updates and, when
 * the member allows notifications and location is on, the notifications service, both through
 * CLApplication. onDestroy stops the location updates again.
 */
package com.galrevia.main.base;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.galrevia.main.MyCardActivity;
import com.galrevia.main.NearbyActivity;
import com.galrevia.main.NewOffersActivity;
import com.galrevia.main.R;
import com.galrevia.main.RewardsAlphabetActivity;
import com.galrevia.main.RewardsCategoryActivity;
import com.galrevia.main.RewardsSearchActivity;
import com.galrevia.main.SettingsActivity;
import com.galrevia.main.lib.CLActivity;

/**
 * The main screen: a tab for each of the member's screens.
 */
public class CLMainActivity extends TabActivity {
	private CLApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mApplication = (CLApplication) getApplication();
		// Applied directly because this screen extends TabActivity rather than CLActivity.
		CLActivity.applyRotationLock(this);

		// Tabs appear in this order, and each tag string is the key its tab is looked up by.
		addTab("my_card", R.string.my_card, MyCardActivity.class);
		addTab("nearby", R.string.nearby, NearbyActivity.class);
		addTab("new_offers", R.string.new_offers, NewOffersActivity.class);
		addTab("instant_rewards", R.string.instant_rewards, RewardsAlphabetActivity.class);
		addTab("category", R.string.category, RewardsCategoryActivity.class);
		addTab("search", R.string.search, RewardsSearchActivity.class);
		addTab("settings", R.string.settings, SettingsActivity.class);

		mApplication.startLocationUpdates();
		// Both settings must hold; otherwise no notifications service is started from here.
		if (mApplication.isNotificationAllowed() && mApplication.isLocationEnabled()) {
			mApplication.startNotificationsService();
		}
	}

	/**
	 * Each tab's content is an intent for its activity, which the TabHost starts inside this
	 * screen.
	 */
	private void addTab(String tag, int labelId, Class<?> activity) {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(labelId))
				.setContent(new Intent(this, activity)));
	}

	/**
	 * Returns one of the Configuration orientation values of the current resources.
	 */
	public int getCurrentOrientation() {
		return getResources().getConfiguration().orientation;
	}

	@Override
	protected void onDestroy() {
		mApplication.stopLocationUpdates();
		super.onDestroy();
	}
}
