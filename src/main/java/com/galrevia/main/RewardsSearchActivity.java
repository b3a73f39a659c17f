/*
 * Builds the rewards search form: a category spinner, a state spinner and a keyword box, which
 * launch SearchResultActivity with the chosen ids and text. init runs from onResume and
 * onConfigurationChanged, so it rebuilds the layout and reloads the lists each time. Typed
 * keywords and spinner positions live in fields so that each rebuild can restore them. loadItems
 * uses the category and state lists cached on CLApplication when both exist. Otherwise
 * FetchXmlTask downloads both lists, caches copies on the application and fills the spinners
 * through initAdapater.
 */
package com.galrevia.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.lib.CLActivity;
import com.galrevia.main.lib.CLUtil;
import com.galrevia.main.lib.RowInfo;
import com.galrevia.main.lib.User;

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

public class RewardsSearchActivity extends CLActivity implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Position in the state spinner, counting the inserted "All States" row at 0. initAdapater
	 * reapplies it after every rebuild; selectedCatIndex works the same way for categories.
	 */
	private int selectedStateIndex = 0;
	private int selectedCatIndex = 0;
	private Button btnCategory;
	private Button btnState;
	private Button btnBack;
	private Button btnSearch;
	private TextView selectedState;
	private TextView selectedCategory;
	private Spinner stateSpinner;
	private Spinner categorySpinner;
	private ViewSwitcher switcher;
	private List<RowInfo> states;
	private List<RowInfo> categories;
	/**
	 * Keyword text carried across layout rebuilds. It is copied from etKeywords in onPause and
	 * onConfigurationChanged, and written back in init.
	 */
	private String keywords = "";
	private EditText etKeywords;
	private CLApplication mApplication;

	/**
	 * No layout is set here, because init does that from onResume, which always follows onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Recreates every view reference and listener, so it can run repeatedly on the same instance.
	 * It calls loadItems last, once the spinners and switcher it uses are bound.
	 */
	public void init() {
		setContentView(R.layout.rewards_search);
		mApplication = (CLApplication) getApplication();
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		selectedState = (TextView) findViewById(R.id.selectedState);
		selectedCategory = (TextView) findViewById(R.id.selectedCategory);
		stateSpinner = (Spinner) findViewById(R.id.stateSpinner);
		stateSpinner.setOnItemSelectedListener(this);
		categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
		categorySpinner.setOnItemSelectedListener(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnState = (Button) findViewById(R.id.btnState);
		btnState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The visible buttons open the spinners' dropdowns rather than showing the
				// spinners directly.
				stateSpinner.performClick();
			}
		});
		btnCategory = (Button) findViewById(R.id.btnCategory);
		btnCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categorySpinner.performClick();
			}
		});
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), SearchResultActivity.class);
				i.putExtra(SearchResultActivity.ACTIVITY_TYPE,
						SearchResultActivity.ACTIVITY_SEARCH);
				// An "All" row carries id -1, which SearchResultActivity treats as no filter,
				// because it only uses ids above -1.
				i.putExtra(
						"categoryId",
						((RowInfo) categorySpinner.getSelectedItem()).id);
				i.putExtra("stateId", ((RowInfo) stateSpinner.getSelectedItem()).id);
				i.putExtra("keywords", etKeywords.getText().toString());
				startActivity(i);
			}
		});
		etKeywords = (EditText) findViewById(R.id.etKeywords);
		// Restores the keywords saved before the previous rebuild.
		etKeywords.setText(keywords);
		etKeywords.clearFocus();
		loadItems();
	}

	@Override
	protected void onResume() {
		super.onResume();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved here because the next onResume calls init, which resets the box from this field.
		keywords = etKeywords.getText().toString();
	}

	public ViewSwitcher getSwitcher() {
		return switcher;
	}

	public void loadItems() {
		categories = mApplication.getCategories();
		states = mApplication.getStates();
		if (categories != null && states != null) {
			// Copies go to the adapters because ArrayAdapter.insert adds the "All" row into the
			// list it wraps. Without the copies, the cached application lists would gain another
			// header row on every load.
			ArrayList<RowInfo> sClone = (ArrayList<RowInfo>) ((ArrayList<RowInfo>) states)
					.clone();
			ArrayList<RowInfo> cClone = (ArrayList<RowInfo>) ((ArrayList<RowInfo>) categories)
					.clone();
			initAdapater(cClone, sClone);
		} else {
			String wsCategoryUrl = mApplication.getWsUrl("rewards-search-category");
			String wsSearchUrl = mApplication.getWsUrl("rewards-search-state");
			User user = mApplication.getCurrentUser();
			Location loc = mApplication.getCurrentLocation();
			String lat = "";
			String lon = "";
			if(loc != null){
				lat = String.valueOf(loc.getLatitude());
				lon = String.valueOf(loc.getLongitude());
			}
			// Both requests share this query. The hashstring is the MD5 of id, username, password,
			// lat and lon joined with no separator, in the same order as the parameters. Lat and
			// lon are empty strings when no location is known.
			String urlFormat = String.format("?memberid=%s&username=%s&password=%s&lat=%s&long=%s&hashstring=%s",
					user.id, user.username, user.password, lat, lon, 
					CLUtil.md5(String.valueOf(user.id) + user.username + user.password + lat + lon));

			// Shows the switcher's next child until onPostExecute calls showPrevious.
			switcher.showNext();
			// the query string carries the credentials, so only the endpoint is logged
			Log.i("CLWS", "Request Categories URL: " + wsCategoryUrl);
			Log.i("CLWS", "Request Search URL: " + wsSearchUrl);
			// The order matters: doInBackground reads uri[0] as the category list and uri[1] as
			// the state list.
			new FetchXmlTask(this).execute(wsCategoryUrl + urlFormat,
					wsSearchUrl + urlFormat);
		}
	}

	/**
	 * Inserts an "All" row with id -1 at position 0 of each list it is given, so it changes those
	 * lists in place.
	 */
	public void initAdapater(List<RowInfo> categories, List<RowInfo> states) {

		RowInfo allCat = new RowInfo();
		allCat.title = "All Categories";
		allCat.id = -1;
		
		RowInfo allState = new RowInfo();
		allState.title = "All States";
		allState.id = -1;
		// set category adapter view
		ArrayAdapter<RowInfo> catAdapter = new ArrayAdapter<RowInfo>(mApplication,
				android.R.layout.simple_spinner_item, categories);
		catAdapter.insert(allCat, 0);
		catAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(catAdapter);
		// Restores the earlier choice. For example, if position 3 was picked before a rotation,
		// the rebuilt adapter selects position 3 again.
		categorySpinner.setSelection(selectedCatIndex);

		// set states adapter view
		ArrayAdapter<RowInfo> stateAdapter = new ArrayAdapter<RowInfo>(mApplication,
				android.R.layout.simple_spinner_item, states);
		stateAdapter.insert(allState, 0);
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(stateAdapter);
		stateSpinner.setSelection(selectedStateIndex);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Captured before init replaces the layout and the current EditText.
		keywords = etKeywords.getText().toString();
		super.onConfigurationChanged(newConfig);
		init();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Any other parent is taken as the category spinner, since only these two spinners
		// register this listener. The setSelection calls in initAdapater also arrive here and
		// update the labels.
		if (parent == stateSpinner) {
			selectedState.setText(parent.getItemAtPosition(position).toString());
			selectedStateIndex = position;
		} else {
			selectedCategory.setText(parent.getItemAtPosition(position)
					.toString());
			selectedCatIndex = position;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	static class FetchXmlTask extends
			AsyncTask<String, String, List<List<RowInfo>>> {

		private RewardsSearchActivity mActivity;

		public FetchXmlTask(RewardsSearchActivity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPostExecute(List<List<RowInfo>> result) {
			// A null result means some step of either download or parse threw. The spinners still
			// get their "All" rows, so a search can run unfiltered.
			if (result == null) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
				mActivity.initAdapater(new ArrayList<RowInfo>(), new ArrayList<RowInfo>());
				mActivity.getSwitcher().showPrevious();
			} else {
				CLApplication application = (CLApplication) mActivity
						.getApplication();
				// The cache is filled only when empty. The stored lists are clones, so the header
				// rows that initAdapater then inserts into the result lists never reach the cache.
				if (application.getCategories() == null) {
					application.setCategories((ArrayList<RowInfo>) ((ArrayList<RowInfo>) result
							.get(0)).clone());
				}
				if (application.getStates() == null) {
					application.setStates((ArrayList<RowInfo>) ((ArrayList<RowInfo>) result
							.get(1)).clone());
				}
				mActivity.initAdapater(result.get(0), result.get(1));
				mActivity.getSwitcher().showPrevious();
			}
		}

		@Override
		protected List<List<RowInfo>> doInBackground(String... uri) {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// refuse DOCTYPE declarations so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature
			}
			List<List<RowInfo>> results = new ArrayList<List<RowInfo>>();
			try {

				List<RowInfo> catRows = new ArrayList<RowInfo>();
				HttpURLConnection connection = (HttpURLConnection) new URL(uri[0])
						.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept", "application/xml");
				InputStream xml = connection.getInputStream();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(xml);
				// Rows are the children of the root element's first child, and the first of them
				// is skipped. Inside a row, child 2 gives the id and child 5 the title; the
				// positions count every child node, text nodes included.
				NodeList items = doc.getDocumentElement().getFirstChild()
						.getChildNodes();

				for (int i = 0; i < items.getLength(); i++) {
					if (i != 0) { // skip first node
						NodeList rowDetails = items.item(i).getChildNodes();
						RowInfo row = new RowInfo();
						row.type = "row";
						// A non-numeric id makes parseInt throw, and the catch below then discards
						// both lists.
						row.id = Integer.parseInt(rowDetails.item(2).getTextContent());
						row.title = rowDetails.item(5).getTextContent();
						catRows.add(row);
					}
				}
				results.add(catRows);
				xml.close();
				connection.disconnect();
				

				List<RowInfo> stateRows = new ArrayList<RowInfo>();
				HttpURLConnection stateConnection = (HttpURLConnection) new URL(uri[1])
						.openConnection();
				stateConnection.setRequestMethod("GET");
				stateConnection.setRequestProperty("Accept", "application/xml");
				xml = stateConnection.getInputStream();
				// The same DocumentBuilder is reused for the second response.
				doc = builder.parse(xml);
				items = doc.getDocumentElement().getFirstChild()
						.getChildNodes();

				for (int i = 0; i < items.getLength(); i++) {
					if (i != 0) {
						NodeList rowDetails = items.item(i).getChildNodes();
						RowInfo row = new RowInfo();
						row.type = "row";
						row.id = Integer.parseInt(rowDetails.item(2).getTextContent());
						row.title = rowDetails.item(5).getTextContent();
						stateRows.add(row);
					}
				}
				results.add(stateRows);
				xml.close();
				stateConnection.disconnect();

			} catch (Exception e) {
				results = null;
			}
			return results;
		}
	}

}
