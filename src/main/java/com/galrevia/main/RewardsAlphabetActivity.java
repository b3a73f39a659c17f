/*
 * Lists rewards alphabetically under section headers, fetched as XML from the "rewards-atoz" web
 * service and checked against read records stored on the device. onCreate attaches an
 * AlphabetRewardsListAdapter and calls loadItems. loadItems either reuses rows kept across a
 * configuration change, or builds a signed URL, switches the ViewSwitcher to its loading view and
 * starts FetchXmlTask. The task parses the response off the UI thread; onPostExecute then fills
 * the adapter or shows a toast, and in both cases switches back. Tapping a row opens
 * RewardWebViewActivity for that reward and hides its unread dot.
 */
package com.galrevia.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.lib.AlphabetRewardsListAdapter;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RewardsAlphabetActivity extends Activity implements AdapterView.OnItemClickListener{
	private CLApplication mApplication;
	private ListView listView;
	private ViewSwitcher switcher;
	private RewardsListAdapter adapter;
	private String wsUrl;
	private String urlFormat;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alphabet_rewards_list);
        mApplication = (CLApplication) getApplication();
        switcher = (ViewSwitcher) findViewById(R.id.rewardsAlphabetSwitcher);
        listView = (ListView) findViewById(R.id.rewardsAlphabetList);
        listView.setFastScrollEnabled(true);
        adapter =new AlphabetRewardsListAdapter(this, 
        		R.layout.reward_list_item, 
        		R.layout.reward_list_section, 
        		R.id.tvItemTitle, 
        		R.id.imageAsync);
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        wsUrl= mApplication.getWsUrl("rewards-atoz");
        // loadItems fills the seven placeholders in order: base URL, member id, username,
        // password, latitude, longitude and hash.
        urlFormat = "%s?memberid=%s&username=%s&password=%s&lat=%s&long=%s&hashstring=%s";
        loadItems();
    }
	
	public ListView getListView(){
		return listView;
	}
	
	public ViewSwitcher getSwitcher(){
		return switcher;
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
    	// Hands the current rows to the next instance, so loadItems can reuse them through
    	// getLastNonConfigurationInstance instead of fetching again.
    	return adapter.getItems();
    }
	
	public void loadItems(){
		
		@SuppressWarnings("unchecked")
		List<RowInfo> list = (List<RowInfo>) getLastNonConfigurationInstance();
		
		// Any non-null retained list is reused without a request, even an empty one.
		if (list != null) 
		{
				adapter.setRows(list);	
		} else {
			User user = mApplication.getCurrentUser();
			Location l = mApplication.getCurrentLocation();
			
			// Without a location, lat and lon stay empty in both the query and the hashed text.
			String lat="";
			String lon="";
			
			if (l!=null){
				lat = String.valueOf(l.getLatitude());
				lon = String.valueOf(l.getLongitude());
			} 
			
			String url = String.format(this.urlFormat, this.wsUrl, user.id, user.username , user.password, 
					lat, lon, CLUtil.md5(user.id + user.username + user.password + lat + lon));
			// Shows the loading view before the task starts; onPostExecute calls showPrevious on
			// both success and failure to return to the list.
			switcher.showNext();
			new FetchXmlTask(this).execute(url);
			// Logs only the base URL, not the formatted URL with the query values.
			Log.i("CLWS", "Request Rewards alphabet URL: " + wsUrl);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		// The adapter here is the clicked AdapterView parameter, which hides the field of the same
		// name.
		RowInfo row = (RowInfo) adapter.getItemAtPosition(pos);
		Resources res = getResources();
		Intent intent = new Intent(this, RewardWebViewActivity.class);
		intent.putExtra("theme", "lightblue");
		intent.putExtra("headerTitle", res.getString(R.string.instant_rewards));
		intent.putExtra("url", row.link);
		// No latitude or longitude extras are sent, so RewardWebViewActivity keeps its -1 defaults
		// and its direction links open RewardsLocationActivity.
		intent.putExtra("rewardId", row.id);
		intent.putExtra("rewardTitle", row.title);
		
		//remove red dot
		ImageView dot = (ImageView) v.findViewById(R.id.imgDot);
    	dot.setVisibility(ImageView.INVISIBLE);
    	// Keeps the in-memory row in step with the hidden dot; RewardWebViewActivity.onCreate
    	// writes the read record to the database.
    	row.read = true;
		
		startActivity(intent);
		
	}

	/**
	 * Static, so it reaches the activity only through the reference passed to its constructor.
	 */
	static class FetchXmlTask extends AsyncTask<String, String, List<RowInfo>> {
		private RewardsAlphabetActivity mActivity;
		private CLApplication mApplication;
		
		public FetchXmlTask(RewardsAlphabetActivity activity){
			mActivity = activity;
			mApplication = (CLApplication) activity.getApplication();
		}
		
		/**
		 * Runs on the UI thread. A null result means the fetch or parse failed, and it produces
		 * the loading-error toast.
		 */
		@Override
		protected void onPostExecute(List<RowInfo> result){
			if (result!=null){
				AlphabetRewardsListAdapter adapter = (AlphabetRewardsListAdapter) mActivity.getListView().getAdapter();
				adapter.setRows(result);
				adapter.notifyDataSetChanged();
				mActivity.getSwitcher().showPrevious();
			} else {
				Resources res = mActivity.getResources();
				String error_msg = res.getString(R.string.loading_error);
				Toast.makeText(mActivity.getApplicationContext(), error_msg, Toast.LENGTH_SHORT).show();
				mActivity.getSwitcher().showPrevious();
			}
		}
		
		@Override
		protected List<RowInfo> doInBackground(String... uri) {
			URL cUrl;
			// Turns off external entities. If the parser rejects these features, the exception is
			// ignored and the parser keeps its defaults.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			try {
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features; keep its defaults
			}
			List<RowInfo> items = new ArrayList<RowInfo>();
			List<RewardsRead> rewardsRead;
			Context app = mActivity.getApplicationContext();
			DatabaseHandler db = new DatabaseHandler(app);
			int userid = mApplication.getCurrentUser().id;
			// Read records are loaded once before the request. Each parsed row is then checked
			// against them with a linear scan.
			rewardsRead = db.getAllRewardsReadByUserId(userid);
			
			try {
				cUrl = new URL(uri[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) cUrl.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("Accept", "application/xml");
				InputStream in = urlConnection.getInputStream();
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				Document dom = builder.parse(in);
				in.close();
				urlConnection.disconnect();
				Element root = dom.getDocumentElement();
				// Walks the children of the root's first child. A "key" node becomes a section
				// header, and each child of an "array" node becomes a reward row.
				NodeList childNodes = root.getFirstChild().getChildNodes();
				
				int count = childNodes.getLength();
				
				for (int i=0; i<count; i++ ){
					Node node = childNodes.item(i);
					String nodeName = node.getNodeName();
					RowInfo item;
					
					if (nodeName.equalsIgnoreCase("key")){
						item = new RowInfo();
						item.type = "section";
						item.title = node.getTextContent();
						items.add(item);
					} else if (nodeName.equalsIgnoreCase("array")){
						NodeList childDict = node.getChildNodes();
						int dictCount = childDict.getLength();
						for (int j=0; j<dictCount; j++){
							// Fields are read from fixed child positions 3, 7, 11 and 15 of each
							// row node. A missing node, a different layout or a non-numeric id
							// throws, and the catch below then discards the whole list.
							NodeList rowDetails = childDict.item(j).getChildNodes();
							item = new RowInfo();
							item.type = "row";
							item.id = Integer.parseInt(rowDetails.item(3).getTextContent());
							item.title = rowDetails.item(7).getTextContent();
							item.thumbnail = rowDetails.item(11).getTextContent();
							item.link =  rowDetails.item(15).getTextContent();
							for (RewardsRead r: rewardsRead){
								if (r.getRewardId() == item.id){
									item.read= true;
									break;
								}
							}
							items.add(item);
						}
					}
				}
				
			} catch (Exception e) {
				// Any network or parse failure returns null instead of a partial list.
				items = null;
			} 
			return items;
		}
	}
}
