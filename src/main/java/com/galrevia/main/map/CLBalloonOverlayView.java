/*
 * Renders the map balloon for a reward marker. setupView inflates balloon_layout into the parent
 * group and keeps its title view, and setBalloonData later writes the reward item's title into
 * that view, so setupView must have run before any data is set.
 */
package com.galrevia.main.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrevia.main.R;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

public class CLBalloonOverlayView<Item extends OverlayItem> extends BalloonOverlayView<RewardOverlayItem> {

    private TextView tvTitle;

    public CLBalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context, balloonBottomOffset);
    }

    @Override
    protected void setupView(Context context, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.balloon_layout, parent);
        // Inflating with a non-null parent attaches the layout and returns the parent itself, so
        // this lookup searches the whole parent group.
        tvTitle = (TextView) v.findViewById(R.id.balloon_item_title);
    }

    @Override
    protected void setBalloonData(RewardOverlayItem item, ViewGroup parent) {
        // map the item fields to your custom view
        tvTitle.setText(item.getTitle());
    }

}
