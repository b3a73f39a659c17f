/*
 * Stand-in for mapviewballoons (com.readystatesoftware.mapviewballoons), which no registry
 * serves: just the members the app calls. The balloon shown above a tapped marker; the
 * subclass builds its content in setupView and fills it in setBalloonData.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.maps.OverlayItem;

public abstract class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
    private final LinearLayout mLayout;

    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        setPadding(0, 0, 0, balloonBottomOffset);
        mLayout = new LinearLayout(context);
        setupView(context, mLayout);
        addView(mLayout);
    }

    protected abstract void setupView(Context context, ViewGroup parent);

    protected abstract void setBalloonData(Item item, ViewGroup parent);

    public void setData(Item item) {
        setBalloonData(item, mLayout);
    }
}
