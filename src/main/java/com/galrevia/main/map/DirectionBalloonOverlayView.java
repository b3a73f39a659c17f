/*
 * Renders a map balloon that shows both the title and the snippet of a plain overlay item, using
 * direction_balloon_layout. setupView inflates the layout into the parent and caches the two text
 * views; setBalloonData then copies the item's title and snippet into them, so it relies on
 * setupView having run first.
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

public class DirectionBalloonOverlayView<Item extends OverlayItem> extends BalloonOverlayView<OverlayItem> {

    private TextView tvTitle;
    private TextView tvSnippet;

    public DirectionBalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context, balloonBottomOffset);
    }

    @Override
    protected void setupView(Context context, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.direction_balloon_layout, parent);
        tvTitle = (TextView) v.findViewById(R.id.balloon_item_title);
        tvSnippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
    }

    @Override
    protected void setBalloonData(OverlayItem item, ViewGroup parent) {
        // map the item fields to your custom view
        tvTitle.setText(item.getTitle());
        // Unlike the reward balloon, which shows only the title, this balloon also fills in the
        // snippet.
        tvSnippet.setText(item.getSnippet());
    }

}
