/*
 * Activities that extend this class get the saved rotation lock when created; other activities can
 * call applyRotationLock directly.
 */
package com.galrevia.main.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.galrevia.main.base.CLApplication;

/**
 * Base of the app's own screens: applies the rotation lock saved in the settings.
 */
public class CLActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyRotationLock(this);
	}

	public static void applyRotationLock(Activity activity) {
		SharedPreferences pref = ((CLApplication) activity.getApplication()).getPreferences();
		// Nothing changes unless lock_rotation is set; then the saved orientation is requested, or
		// unspecified when none was saved.
		if (pref.getBoolean("lock_rotation", false)) {
			activity.setRequestedOrientation(pref.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		}
	}
}
