/*
 * Lists the rewards near the member. onCreate sets up the list and the back button, flips the
 * switcher to its second view and starts FetchXmlTask. That task calls
 * NotificationsService.fetchNotifications in the background and passes the rows to onRowsLoaded on
 * the main thread. A clicked reward opens RewardWebViewActivity and is marked read in the list.
 */
package com.galrevia.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.lib.CLActivity;
import com.galrevia.main.lib.RewardsListAdapter;
import com.galrevia.main.lib.RowInfo;

import java.util.List;

/**
 * The rewards near the member that the notifications tell of.
 */
public class NotificationsActivity extends CLActivity implements AdapterView.OnItemClickListener {
	private RewardsListAdapter adapter;
	private ViewSwitcher switcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications);

		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		ListView listView = (ListView) findViewById(R.id.listView);
		// Rows use the second list item layout, with thumbnails sized by thumbnail_size2.
		adapter = new RewardsListAdapter(this, R.layout.reward_list_item2, R.layout.reward_list_section,
				R.id.tvItemTitle, R.id.imageAsync, R.dimen.thumbnail_size2);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The switcher shows its second view while the task runs; onRowsLoaded switches back to
		// the first view unless the list is empty.
		switcher.showNext();
		new FetchXmlTask(this).execute();
	}

	void onRowsLoaded(List<RowInfo> rows) {
		if (rows == null) {
			Toast.makeText(this, getResources().getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
			switcher.showPrevious();
		} else if (rows.isEmpty()) {
			// For an empty list the switcher is not flipped back; instead the progress view is
			// hidden and the no-items text is shown in its place.
			findViewById(R.id.wsPrgress).setVisibility(View.GONE);
			findViewById(R.id.tvNoItems).setVisibility(View.VISIBLE);
		} else {
			adapter.setRows(rows);
			switcher.showPrevious();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		RowInfo row = (RowInfo) parent.getItemAtPosition(position);
		Intent i = new Intent(this, RewardWebViewActivity.class);
		i.putExtra("theme", "orange");
		i.putExtra("headerTitle", getResources().getString(R.string.notifications));
		i.putExtra("url", row.link);
		i.putExtra("rewardId", row.id);
		i.putExtra("rewardTitle", row.title);

		// Hides this view's dot at once and marks the row read, so when the list later redraws
		// this row, getView keeps the dot hidden.
		v.findViewById(R.id.imgDot).setVisibility(View.INVISIBLE);
		row.read = true;

		startActivity(i);
	}

	/**
	 * Runs the fetch off the main thread; a null result means the request failed.
	 */
	static class FetchXmlTask extends AsyncTask<Void, Void, List<RowInfo>> {
		private NotificationsActivity mActivity;

		public FetchXmlTask(NotificationsActivity activity) {
			mActivity = activity;
		}

		@Override
		protected List<RowInfo> doInBackground(Void... params) {
			return NotificationsService.fetchNotifications((CLApplication) mActivity.getApplication());
		}

		@Override
		protected void onPostExecute(List<RowInfo> rows) {
			mActivity.onRowsLoaded(rows);
		}
	}
}
