/*
 * Holds one comparison between two location fixes.
 */
package com.galrevia.main.lib;

import android.location.Location;

public class LocationUtil {

	/**
	 * A newer or more accurate fix is better. A null fix is never better, and any fix beats a
	 * null current one.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null) {
			return false;
		}
		if (currentBestLocation == null) {
			return true;
		}
		// Either test is enough: a fix 1 ms newer wins even with an accuracy of 500 against 5, and
		// an older fix wins when its accuracy value is smaller.
		return location.getTime() > currentBestLocation.getTime()
				|| location.getAccuracy() < currentBestLocation.getAccuracy();
	}
}
