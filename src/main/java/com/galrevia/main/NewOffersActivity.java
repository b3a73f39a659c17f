/*
 * Lists new offers from a web service and marks the ones the user has already read. onCreate binds
 * a RewardsListAdapter to the list and calls loadItems. loadItems either reuses rows kept across a
 * configuration change, or flips the ViewSwitcher to its loading view and starts FetchXmlTask. The
 * task downloads and parses the XML on a worker thread, flags rows whose id is in the local
 * read-rewards table, then fills the adapter and flips the switcher back on the UI thread. Tapping
 * a row opens it in RewardWebViewActivity and marks it read.
 */
package com.galrevia.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.lib.CLActivity;
import com.galrevia.main.lib.CLUtil;
import com.galrevia.main.lib.DatabaseHandler;
import com.galrevia.main.lib.RewardsListAdapter;
import com.galrevia.main.lib.RowInfo;
import com.galrevia.main.lib.User;
import com.galrevia.main.model.RewardsRead;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewOffersActivity extends CLActivity implements AdapterView.OnItemClickListener {
	private CLApplication mApplication;
	private RewardsListAdapter adapter;
	
	private Button btnBack;

	private ListView listView;
	private ViewSwitcher switcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_offers);

		mApplication = (CLApplication) getApplication();
		
		switcher = (ViewSwitcher) findViewById(R.id.switcher);

		listView = (ListView) findViewById(R.id.listView);
		adapter = new RewardsListAdapter(this, R.layout.reward_list_item2, R.layout.reward_list_section,
				R.id.tvItemTitle, R.id.imageAsync, R.dimen.thumbnail_size2);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
        });

		loadItems();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the adapter's items to the recreated activity, where loadItems gets them back from
		// getLastNonConfigurationInstance and skips the network request.
		return adapter.getItems();
	}

	// ---------------------[ Getters ]----------------------

	public ListView getListView() {
		return listView;
	}

	public ViewSwitcher getSwitcher() {
		return switcher;
	}

	// ---------------------[ Loading Logic ]----------------------
	
	@SuppressWarnings("unchecked")
	public void loadItems() {
		// This is null on a fresh start; a null or empty list both lead to a fetch.
		List<RowInfo> rows = (List<RowInfo>) getLastNonConfigurationInstance();
		
		if (rows != null && rows.size() > 0) {
			adapter.setRows(rows);
		} else {
			String wsUrl = mApplication.getWsUrl("offers");
			String urlFormat = "%s?memberid=%s&username=%s&password=%s&lat=%s&long=%s&hashstring=%s";
			User user = mApplication.getCurrentUser();
			
			Location loc = mApplication.getCurrentLocation();
			// Without a stored location, lat and lon stay empty strings and the request is still
			// sent.
			String lat = "";
			String lon = "";
			if (loc != null) {
				lat = String.valueOf(loc.getLatitude());
				lon = String.valueOf(loc.getLongitude());
			}
			
			// The hashstring is the md5 of the id, username, password, lat and lon joined without
			// separators.
			String url = String.format(urlFormat, wsUrl, user.id, user.username, user.password, lat, lon, CLUtil.md5(user.id + user.username + user.password + lat + lon));

			// Switches to the loading view. Both branches of onPostExecute call showPrevious to
			// undo it, so the two calls must stay paired.
			switcher.showNext();
			Log.i("CLWS", "Request New Offers URL: " + wsUrl);
			new FetchXmlTask(this).execute(url);
		}
	}

	// ---------------------[ Event Handlers ]----------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Get data from row
		RowInfo row = (RowInfo) parent.getItemAtPosition(position);
		Resources res = getResources();

		// Start new activity to show HTML webpage
		Intent i = new Intent(this, RewardWebViewActivity.class);
		i.putExtra("theme", "orange");
		i.putExtra("headerTitle", res.getString(R.string.new_offers));
		i.putExtra("url", row.link);
		i.putExtra("rewardId", row.id);
		i.putExtra("rewardTitle", row.title);
		
		// Hides the unread dot on the tapped view and sets read on the row object, so the row
		// carries its read state as well.
		v.findViewById(R.id.imgDot).setVisibility(View.INVISIBLE);
		
		row.read = true;
		
		startActivity(i);
	}

	// ----------------------[ Web Service Related ]--------------------------------------

	static class FetchXmlTask extends AsyncTask<String, String, List<RowInfo>> {
		
		private NewOffersActivity mActivity;
		private CLApplication mApplication;

		public FetchXmlTask(NewOffersActivity activity) {
			mActivity = activity;
			mApplication = (CLApplication) activity.getApplication();
		}

		@Override
		protected void onPostExecute(List<RowInfo> result) {
			if (result == null) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
				mActivity.getSwitcher().showPrevious();
			} else {
				RewardsListAdapter adapter = (RewardsListAdapter) mActivity.getListView().getAdapter();
				adapter.setRows(result);
				mActivity.getSwitcher().showPrevious();
			}
		}

		@Override
		protected List<RowInfo> doInBackground(String... uri) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			List<RowInfo> rows = new ArrayList<RowInfo>();
			
			DatabaseHandler db = new DatabaseHandler(mActivity.getApplicationContext());
			// Read state for the current user is loaded from the local database once, on the
			// worker thread, before the download.
			List<RewardsRead> rewardsReads = db.getAllRewardsReadByUserId(mApplication.getCurrentUser().id);
			
			try {
				HttpURLConnection urlConnect = (HttpURLConnection) new URL(uri[0]).openConnection();
				urlConnect.setRequestMethod("GET");
				urlConnect.setRequestProperty("Accept", "application/xml");
				InputStream stream = urlConnect.getInputStream();

				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(stream);
				stream.close();
				urlConnect.disconnect();

				Element root = doc.getDocumentElement();
				NodeList rowList = root.getFirstChild().getChildNodes();

				for (int i = 0; i < rowList.getLength(); i++) {
					NodeList fields = rowList.item(i).getChildNodes();
					
					RowInfo rowInfo = new RowInfo();
					rowInfo.type = "row";
					rowInfo.id = Integer.parseInt(fields.item(3).getTextContent());
					rowInfo.title = fields.item(7).getTextContent();
					rowInfo.thumbnail = fields.item(11).getTextContent();
					rowInfo.link = fields.item(15).getTextContent();
					
					// A linear scan of the read records; the first record with a matching reward
					// id marks the row read.
					for (RewardsRead rewardsRead : rewardsReads ) {
						if (rewardsRead.getRewardId() == rowInfo.id) {
							rowInfo.read = true;
							break;
						}
					}
					rows.add(rowInfo);
				}

			} catch (Exception e) {
				// Any network, parse or number error discards the rows, so onPostExecute shows the
				// loading-error toast and returns to the list view.
				rows = null;
			}
			return rows;
		}
	}
}
