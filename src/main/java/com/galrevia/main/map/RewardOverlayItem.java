/*
 * Wraps a reward point as a map overlay item: position from its microdegree coordinates, title
 * from the reward, empty snippet, with the reward kept for tap handling.
 */
package com.galrevia.main.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class RewardOverlayItem extends OverlayItem {

    private RewardGeoPoint mReward;

    public RewardOverlayItem(RewardGeoPoint reward) {
        super(new GeoPoint(reward.getLatitude1E6(), reward.getLongitude1E6()), reward.getTitle(), "");

        mReward = reward;
    }

    /**
     * @return the reward
     */
    public RewardGeoPoint getReward() {
        return mReward;
    }
}
