/*
 * Lists rewards from the search web service for the state, category and keyword passed in the
 * intent. When started with ACTIVITY_CATEGORY, it also switches to the light-blue theme and the
 * instant-rewards header. onCreate reads the extras, builds the list and calls loadItems.
 * loadItems reuses rows handed over from a previous instance, or builds the request URL and runs
 * FetchXmlTask. The task parses the rows and marks those the current user has already read, using
 * DatabaseHandler; onPostExecute adds a header row and gives the rows to RewardsListAdapter.
 * Tapping a row opens RewardWebViewActivity.
 */
package com.galrevia.main;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SearchResultActivity extends CLActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Extra key whose value is ACTIVITY_SEARCH or ACTIVITY_CATEGORY; the screen falls back to
	 * ACTIVITY_SEARCH when the key is absent.
	 */
	public static final String ACTIVITY_TYPE = "activityType";
	private int activityType;
	private RewardsListAdapter adapter;
	private ViewSwitcher switcher;
	private ListView listView;
	private TextView tvHeader;
	private String catTitle = "";
	private String keywords = "";
	/**
	 * -1 means no category filter, and it is sent as an empty query value; stateId follows the
	 * same rule.
	 */
	private int categoryId;
	private int stateId;
	private Button btnBack;
	private ProgressBar wsProgress;
	private TextView tvNoItems;
	private String wsUrl;
	private String urlFormat;

	private CLApplication mApplication;

	/**
	 * Types of search result screen
	 * 
	 */
	public enum ActivityType {
		ActivitySearch, ActivityCategory
	}

	public static final int ACTIVITY_SEARCH = 0;
	public static final int ACTIVITY_CATEGORY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getIntent().getExtras();
		activityType = ACTIVITY_SEARCH;
		if (extra != null) {
			categoryId = extra.getInt("categoryId", -1);
			stateId = extra.getInt("stateId", -1);
			// Null when the caller passes no catTitle, as the search form does. The result header
			// then shows a count instead.
			catTitle = extra.getString("catTitle");
			keywords = extra.getString("keywords");
			activityType = extra.getInt(ACTIVITY_TYPE, ACTIVITY_SEARCH);
		}
		if (activityType == ACTIVITY_CATEGORY) {
			// The theme must be set before setContentView, so that the inflated views use it.
			setTheme(R.style.Theme_CL_LightBlue);
		}
		setContentView(R.layout.search_result);
		mApplication = (CLApplication) getApplication();
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new RewardsListAdapter(this,
				R.layout.reward_list_item, R.layout.reward_list_section,
				R.id.tvItemTitle, R.id.imageAsync, R.dimen.thumbnail_size);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		tvHeader = (TextView) findViewById(R.id.tvHeader);
		if (activityType == ACTIVITY_CATEGORY) {
			tvHeader.setText(getResources().getString(R.string.instant_rewards));
		}
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		wsProgress = (ProgressBar) findViewById(R.id.wsPrgress);
		tvNoItems = (TextView) findViewById(R.id.tvNoItems);

		wsUrl = mApplication.getWsUrl("rewards-search-android");
		// Ten placeholders: the base URL, then nine query values filled in loadItems.
		urlFormat =
				"%s?memberid=%s&username=%s&password=%s&lat=%s&long=%s&state=%s&category=%s&keyword=%s&hashstring=%s";
		loadItems();
	}

	public String getCategoryTitle() {
		return catTitle;
	}

	public ListView getListView() {
		return listView;
	}

	public ViewSwitcher getSwitcher() {
		return switcher;
	}

	public TextView getNoResultTextView() {
		return tvNoItems;
	}

	public ProgressBar getProgressBar() {
		return wsProgress;
	}

	@SuppressWarnings("unchecked")
	public void loadItems() {

		// A non-empty row list passed over by a previous instance is shown without a request. A
		// null or empty list starts a new fetch.
		List<RowInfo> rows = (List<RowInfo>) getLastNonConfigurationInstance();
		if (rows != null && rows.size() > 0) {
			adapter.setRows(rows);
		} else {
			// request server
			User user = mApplication.getCurrentUser();
			Location loc = mApplication.getCurrentLocation();
			String lat = "";
			String lon = "";
			if(loc != null){
				lat = String.valueOf(loc.getLatitude());
				lon = String.valueOf(loc.getLongitude());
			}
			// A state or category of -1 becomes an empty value, and the keywords are URI-encoded
			// only in the query. The hash, however, uses the raw numbers and text. For example,
			// stateId -1, categoryId 4 and keywords spa send "state=&category=4" while the hash
			// input ends in "-14spa".
			String url = String.format(urlFormat,
					wsUrl, user.id, user.username, user.password,
					lat, lon, ((stateId > -1) ? stateId : ""),
					((categoryId > -1) ? categoryId : ""), Uri.encode(keywords != null ? keywords : ""),
					CLUtil.md5(String.valueOf(user.id) + user.username + user.password + lat 
							+ lon + stateId + categoryId + keywords));
			// The progress bar is shown and the no-items text hidden, because the empty-result
			// branch changes these same views.
			switcher.showNext();
			wsProgress.setVisibility(View.VISIBLE);
			tvNoItems.setVisibility(View.GONE);
			// the query string carries the credentials, so only the endpoint is logged
			Log.i("CLWS", "Search  URL: " + wsUrl);
			new FetchXmlTask(this).execute(url);
		}

	}

	static class FetchXmlTask extends
			AsyncTask<String, String, List<RowInfo>> {

		private SearchResultActivity mActivity;
		private CLApplication mApplication;

		public FetchXmlTask(SearchResultActivity activity) {
			mActivity = activity;
			mApplication = (CLApplication) activity.getApplication();
		}

		@Override
		protected void onPostExecute(List<RowInfo> result) {
			// Null comes from any exception in doInBackground; the switcher returns to the
			// still-empty list.
			if (result == null) {	
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
				mActivity.getSwitcher().showPrevious();
			} else if (result.size() > 0) {
				RowInfo header = new RowInfo();
				String categoryTitle = mActivity.getCategoryTitle();
				if (categoryTitle != null) {
					header.title = categoryTitle;
				} else {
					// The count is taken before the header is inserted, so 12 parsed rows give "12
					// results".
					header.title = result.size() + " results";
				}
				result.add(0, header);
				RewardsListAdapter adapter = (RewardsListAdapter) mActivity.getListView()
						.getAdapter();

				adapter.setRows(result);
				mActivity.getSwitcher().showPrevious();
			} else {
				// With zero rows the loading view stays, but the progress bar is replaced by the
				// no-items text.
				mActivity.getProgressBar().setVisibility(View.GONE);
				mActivity.getNoResultTextView().setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected List<RowInfo> doInBackground(String... uri) {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// refuse DOCTYPE declarations so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature
			}
			List<RowInfo> rows = new ArrayList<RowInfo>();
			DatabaseHandler db = new DatabaseHandler(mActivity.getApplicationContext());
			// Read records for the current user are loaded before the network call and matched
			// against each parsed row.
			List<RewardsRead> rewardsReads = db.getAllRewardsReadByUserId(mApplication.getCurrentUser().id);
			
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(
						uri[0]).openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept", "application/xml");
				InputStream xml = connection.getInputStream();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(xml);
				xml.close();
				connection.disconnect();
				// Every child of the root element's first child is a row; none is skipped here.
				// Children 3, 7, 11 and 15 give the id, title, thumbnail and link, counting every
				// child node.
				NodeList items = doc.getDocumentElement().getFirstChild()
						.getChildNodes();

				for (int i = 0; i < items.getLength(); i++) {
					NodeList rowDetails = items.item(i).getChildNodes();
					RowInfo row = new RowInfo();
					row.type = "row";
					row.id = Integer.parseInt(rowDetails.item(3).getTextContent());
					row.title = rowDetails.item(7).getTextContent();
					row.thumbnail = rowDetails.item(11).getTextContent();
					row.link = rowDetails.item(15).getTextContent();
					
					// Linear scan per row; the first match marks the row read.
					for(RewardsRead rr : rewardsReads) {
						if(rr.getRewardId() == row.id) {
							row.read = true;
							break;
						}
					}
					
					rows.add(row);
				}

			} catch (Exception e) {
				Log.e("CL_Error", String.valueOf(e.getMessage()));
				rows = null;
			}
			return rows;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		RowInfo row = ((RowInfo) parent.getItemAtPosition(position));
		Resources res = getResources();
		Intent i = new Intent(this, RewardWebViewActivity.class);
		// check category item or not

		if (activityType == ACTIVITY_SEARCH) {
			// Theme and header title follow the screen's type, so the web view matches the screen
			// it came from.
			i.putExtra("theme", "yellow");
			i.putExtra("headerTitle", res.getString(R.string.search));
		} else {
			i.putExtra("theme", "lightblue");
			i.putExtra("headerTitle", res.getString(R.string.instant_rewards));
		}
		i.putExtra("url", row.link);
		i.putExtra("rewardId", row.id);
		i.putExtra("rewardTitle", row.title);
		// Hides the unread dot on the tapped view at once. row.read keeps the dot hidden when the
		// adapter redraws that row.
		ImageView dot = (ImageView) v.findViewById(R.id.imgDot);
		if(dot != null){
			dot.setVisibility(View.INVISIBLE);
		}
		row.read = true;
		startActivity(i);
	}

}
