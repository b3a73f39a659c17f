/*
 * Shows reward categories from the "rewards-search-category" web service and opens
 * SearchResultActivity for the tapped one. loadItems tries three sources in order: rows kept
 * across a configuration change, the categories cached on CLApplication, and finally a signed
 * request run by FetchXmlTask while the ViewSwitcher shows its loading view. On success the task
 * caches the parsed rows on the application, so later instances skip the request. It then passes
 * them to CategoryListAdapter, which draws each title through a view holder.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galrevia.main.base.CLApplication;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RewardsCategoryActivity extends Activity implements AdapterView.OnItemClickListener  {
	private CLApplication mApplication;
	private Resources resources;
	private ViewSwitcher switcher;
	private ListView listView;
	private String urlFormat;
	private String wsUrl;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards_category_list);
        mApplication = (CLApplication) getApplication();
        resources = mApplication.getResources();
        switcher = (ViewSwitcher) findViewById(R.id.switcher);
        listView = (ListView) findViewById(R.id.rewardsList);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new CategoryListAdapter(this));
        wsUrl = mApplication.getWsUrl("rewards-search-category");
        urlFormat = "%s?memberid=%s&username=%s&password=%s&lat=%s&long=%s&hashstring=%s";
        loadItems();
    }
	
	@Override
    public Object onRetainNonConfigurationInstance() {
    	// Retains the adapter's current list so the recreated activity can restore it in
    	// loadItems.
    	return ((CategoryListAdapter)listView.getAdapter()).getItems();
    }
	
	public ListView getListView(){
		return listView;
	}
	
	public ViewSwitcher getSwitcher(){
		return switcher;
	}
	
	public void loadItems(){

		@SuppressWarnings("unchecked")
		List<RowInfo> list = (List<RowInfo>) getLastNonConfigurationInstance();
		
		// An empty retained list is not reused; it falls through to the cache or a fresh request.
		if (list  != null && list.size() > 0)
		{
			((CategoryListAdapter) listView.getAdapter()).setItems(list);
		} else if (mApplication.getCategories()!=null){
			((CategoryListAdapter) listView.getAdapter()).setItems(mApplication.getCategories()); 
			
		} 
		else {
			User user = mApplication.getCurrentUser();
			Location l = mApplication.getCurrentLocation();
			String lat= "";
			String lon= "";
			
			if (l != null){
				lat = String.valueOf(l.getLatitude());	
				lon = String.valueOf(l.getLongitude());
			} 
			
			String url = String.format(urlFormat,wsUrl, user.id, user.username , user.password, 
					lat, lon, CLUtil.md5(user.id + user.username + user.password + lat + lon));
			Log.i("CLWS", "Request Categories URL: " +wsUrl);
			// Switches to the loading view; both branches of onPostExecute switch back.
			switcher.showNext();
			new FetchXmlTask(this).execute(url);
			Log.i("CLWS", "Request Rewards Category URL: "+ wsUrl);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		CategoryListAdapter adapter = (CategoryListAdapter) parent.getAdapter();
		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra(SearchResultActivity.ACTIVITY_TYPE, SearchResultActivity.ACTIVITY_CATEGORY);
		// getItemId widens the RowInfo int id to long, and the cast restores it unchanged.
		intent.putExtra("categoryId", (int) adapter.getItemId(pos));
		intent.putExtra("catTitle", adapter.getItem(pos).title);
		
		startActivity(intent);
	}
	
	static class FetchXmlTask extends AsyncTask<String, String, List<RowInfo>> {

		private CLApplication mApplication;
		private RewardsCategoryActivity mActivity;
		
		public FetchXmlTask(RewardsCategoryActivity activity){
			mActivity = activity;
			mApplication = (CLApplication) activity.getApplication();
		}
		
		@Override
		protected void onPostExecute( List<RowInfo> result){
			if (result == null){
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
				mActivity.getSwitcher().showPrevious();
			} else {
				// Caching happens only on success, so a failed fetch leaves the cache null and the
				// next loadItems requests again.
				mApplication.setCategories(result);
				CategoryListAdapter adapter = (CategoryListAdapter) mActivity.getListView().getAdapter();
				adapter.setItems(result);
				mActivity.getSwitcher().showPrevious();
			}
			
		}
		
		@Override
		protected List<RowInfo> doInBackground(String... uri) {

			URL cUrl;
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			try {
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features; keep its defaults
			}
			List<RowInfo> items = new ArrayList<RowInfo>();
			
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
				// The first child of the root's first child is skipped. Each later child is a
				// category whose id comes from child position 2 and title from position 5. A
				// missing node or a non-numeric id throws, and the catch below returns null.
				NodeList childNodes = root.getFirstChild().getChildNodes();
				
				int count = childNodes.getLength();
				
				for (int i=0; i<count; i++ ){
					if (i!=0){
						NodeList rowDetails = childNodes.item(i).getChildNodes();
						RowInfo category = new RowInfo();
						category.type = "row";
						String id = rowDetails.item(2).getTextContent();
						category.id = Integer.parseInt(id);
						category.title = rowDetails.item(5).getTextContent();
						items.add(category);
					}
				}
				
			} catch (Exception e) {
				// A null result makes onPostExecute show the loading-error toast instead of an
				// empty list.
				items = null;
			} 
			return items;
		}
		
	}
	
	/**
	 * Stored as the row view's tag, so a recycled row reuses its TextView without calling
	 * findViewById again.
	 */
	static class Holder{
		public TextView text;
	}
	
	/**
	 * Pairs a name with a list of sub-category id strings that starts empty.
	 */
	static class Category{
		String name;
		List<String> subCatId;
		
		public Category(String _name)
		{
			name = _name;
			subCatId = new ArrayList<String>();
		}
	}
	
	/**
	 * An inner class whose list starts empty until loadItems or FetchXmlTask calls setItems.
	 */
	class CategoryListAdapter extends BaseAdapter {
		private Context context;
		private List<RowInfo> items;
		
		public CategoryListAdapter(Context ctx){
			context=ctx;
			items= new ArrayList<RowInfo>();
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
			// Returns the category id, which onItemClick sends as "categoryId".
			return items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			View v = convertView;
			
			// Inflates and tags a new row only when there is no recycled view to reuse.
			if ( v== null){
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.category_list_item, null);
				holder = new Holder();
				holder.text = (TextView) v.findViewById(R.id.tvItemTitle);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}
			
			holder.text.setText(getItem(position).title);

			return v;
		}

		public void setItems(List<RowInfo> items) {
			// Keeps the caller's list itself rather than a copy, so getItems returns that same
			// list for retention.
			this.items = items;
			notifyDataSetChanged();
		}
		
		public List<RowInfo> getItems(){
			return items;
		}
		
	}

}
