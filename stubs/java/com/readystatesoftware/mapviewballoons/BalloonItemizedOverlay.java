/*
 * Stand-in for mapviewballoons (com.readystatesoftware.mapviewballoons), which no registry
 * serves: just the members the app calls. A tap on an item opens its balloon on the map
 * (setupView, setBalloonData, then onBalloonOpen); a tap on the balloon calls onBalloonTap.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mMapView;
    private BalloonOverlayView<Item> mBalloonView;
    private int mCurrentIndex;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        mMapView = mapView;
    }

    public MapView getMapView() {
        return mMapView;
    }

    public int getBalloonBottomOffset() {
        return 0;
    }

    protected abstract BalloonOverlayView<Item> createBalloonOverlayView();

    protected void onBalloonOpen(int index) {
    }

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    @Override
    protected boolean onTap(int index) {
        mCurrentIndex = index;
        if (mBalloonView == null) {
            mBalloonView = createBalloonOverlayView();
            mBalloonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBalloonTap(mCurrentIndex, getItem(mCurrentIndex));
                }
            });
            // The balloon is added without MapView layout parameters, so it is not placed above
            // the item's point as the library's balloon is.
            mMapView.addView(mBalloonView);
        }
        mBalloonView.setData(getItem(index));
        mBalloonView.setVisibility(View.VISIBLE);
        onBalloonOpen(index);
        return true;
    }

    public void hideAllBalloons() {
        if (mBalloonView != null) {
            mBalloonView.setVisibility(View.GONE);
        }
    }
}
