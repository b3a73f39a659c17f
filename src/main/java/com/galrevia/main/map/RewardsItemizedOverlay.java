/*
 * Keeps the list of reward markers shown on a map and drives their balloons. The base overlay
 * reads the list through size and createItem after each populate call; setOverlays replaces the
 * list and clear empties it, both repopulating, while addOverlay only appends, so a populate must
 * follow before added items appear. Opening a balloon records its index, and tapping one starts
 * the reward web view activity with the reward's link, id and coordinates. Balloons use the reward
 * balloon view and a 45 dp bottom offset.
 */
package com.galrevia.main.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.galrevia.main.R;
import com.galrevia.main.RewardWebViewActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

public class RewardsItemizedOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<RewardOverlayItem> {

    private int lastOpenedIndex = -1;

    private int bottomOffset;
    private ArrayList<RewardOverlayItem> mOverlays = new ArrayList<RewardOverlayItem>();

    public RewardsItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(boundCenterBottom(defaultMarker), mapView);

        // Converts 45 dp to pixels for this screen; at density 2.0 this gives 90 px, and the int
        // cast drops any fraction.
        bottomOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mapView.getResources().getDisplayMetrics());
    }

    @Override
    protected RewardOverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

    /**
     * Delete all overlays.
     */
    public void clear() {
        mOverlays.clear();
        populate();
    }

    /**
     * Add an overlay without repopulating.
     */
    public void addOverlay(RewardOverlayItem overlay) {
        mOverlays.add(overlay);
    }

    /**
     * Set overlays to the map.
     *
     * @param items ArrayList of overlays.
     */
    public void setOverlays(ArrayList<RewardOverlayItem> items) {
        if (mOverlays != null && mOverlays.size() > 0) {
            if (items.size() < mOverlays.size()) {
                // Balloons are hidden only when the new list is shorter, since an open balloon
                // could otherwise refer to an index past the new list's end.
                hideAllBalloons();
            }
            mOverlays.clear();
        }

        // The caller's list is kept rather than copied, so later changes to it reach this overlay.
        mOverlays = items;

        populate();
    }

    @Override
    protected void onBalloonOpen(int i) {
        super.onBalloonOpen(i);

        lastOpenedIndex = i;

        Log.i("CL_Map", "Last Opened Index: " + lastOpenedIndex);
    }

    @Override
    protected boolean onBalloonTap(int index, RewardOverlayItem item) {
        Context context = getMapView().getContext();
        Resources res = context.getResources();

        Intent rewardIntent = new Intent(context, RewardWebViewActivity.class);

        rewardIntent.putExtra("theme", "orange");
        rewardIntent.putExtra("headerTitle", res.getString(R.string.reward_details));

        rewardIntent.putExtra("url", item.getReward().getLink());
        rewardIntent.putExtra("rewardId", item.getReward().getId());
        rewardIntent.putExtra("latitude", item.getReward().getLatitude());
        rewardIntent.putExtra("longitude", item.getReward().getLongitude());

        context.startActivity(rewardIntent);
        // Returning true marks the tap as handled.
        return true;
    }

    @Override
    protected BalloonOverlayView<RewardOverlayItem> createBalloonOverlayView() {
        return new CLBalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
    }

    @Override
    public int getBalloonBottomOffset() {
        return bottomOffset;
    }
}
