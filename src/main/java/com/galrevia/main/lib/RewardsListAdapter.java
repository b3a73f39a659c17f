/*
 * Adapts a list of RowInfo for a ListView with two view types. setRows swaps in the list and
 * redraws it. getView inflates the item or section layout according to the row's type; for rewards
 * it also sizes the thumbnail, loads it from its URL and shows the dot while the reward is unread.
 */
package com.galrevia.main.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevia.main.R;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewards with their thumbnail and unread dot, between titled sections. Only rewards ("row"
 * items) can be clicked.
 */
public class RewardsListAdapter extends BaseAdapter {
	private static final int TYPE_ROW = 0;
	private static final int TYPE_SECTION = 1;

	private Context context;
	private int itemLayout;
	private int sectionLayout;
	private int titleId;
	private int imageId;
	private int thumbnailSize;
	/**
	 * Starts empty, so getCount is 0 before setRows. setRows keeps the caller's list itself, so
	 * changes to its items, such as a row marked read, show on the next redraw.
	 */
	private List<RowInfo> items = new ArrayList<RowInfo>();

	public RewardsListAdapter(Context context, int itemLayout, int sectionLayout, int titleId, int imageId,
			int thumbnailDimen) {
		this.context = context;
		this.itemLayout = itemLayout;
		this.sectionLayout = sectionLayout;
		this.titleId = titleId;
		this.imageId = imageId;
		// Converted once from the dimension resource to pixels and applied to both width and
		// height.
		this.thumbnailSize = context.getResources().getDimensionPixelSize(thumbnailDimen);
	}

	public void setRows(List<RowInfo> rows) {
		items = rows;
		notifyDataSetChanged();
	}

	public List<RowInfo> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public RowInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Section rows give whatever id they hold.
		return items.get(position).id;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Any type other than row, null included, counts as a section.
		return "row".equals(items.get(position).type) ? TYPE_ROW : TYPE_SECTION;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because section rows are not enabled, which makes the list ask isEnabled for each
		// position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ROW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowInfo row = items.get(position);
		boolean isRow = getItemViewType(position) == TYPE_ROW;
		View v = convertView;
		// The list recycles views by getItemViewType, so a recycled view already has the layout
		// this position needs.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(isRow ? itemLayout : sectionLayout, parent, false);
		}
		((TextView) v.findViewById(titleId)).setText(row.title);
		if (isRow) {
			AsyncImageView image = (AsyncImageView) v.findViewById(imageId);
			// Set before the URL so the image view has the configured size in any layout.
			image.getLayoutParams().width = thumbnailSize;
			image.getLayoutParams().height = thumbnailSize;
			image.setUrl(row.thumbnail);
			View dot = v.findViewById(R.id.imgDot);
			// Only layouts that contain an imgDot view show the read state.
			if (dot != null) {
				dot.setVisibility(row.read ? ImageView.INVISIBLE : ImageView.VISIBLE);
			}
		}
		return v;
	}
}
