/*
 * Fetches the rewards near the member from the notifications web service and reports the unread
 * ones to the app. onHandleIntent runs on the IntentService worker thread and skips the run when
 * no member is signed in or no location is known. Otherwise it counts the unread rows, stores the
 * count on the current user and sends the first unread reward as an ordered broadcast.
 * fetchNotifications is also used by NotificationsActivity; it merges the reply with the read
 * marks kept by DatabaseHandler.
 */
package com.galrevia.main;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.lib.CLUtil;
import com.galrevia.main.lib.DatabaseHandler;
import com.galrevia.main.lib.RowInfo;
import com.galrevia.main.lib.User;
import com.galrevia.main.model.RewardsRead;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Run by the notifications alarm: asks the web service for the rewards near the member and
 * broadcasts the first one the member hasn't read.
 */
public class NotificationsService extends IntentService {
	public static final String BROADCAST = "com.galrevia.main.NotificationsService.BROADCAST";

	public NotificationsService() {
		super("NotificationsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CLApplication application = (CLApplication) getApplication();
		// Without a location the request would carry an empty lat and long, so the background run
		// stops here instead.
		if (!application.isLoggedIn() || application.getCurrentLocation() == null) {
			return;
		}
		List<RowInfo> rows = fetchNotifications(application);
		if (rows == null) {
			return;
		}
		RowInfo first = null;
		int unread = 0;
		// Keeps the first unread row in reply order; for example, rows read, unread, unread give a
		// count of 2 with the second row as first.
		for (RowInfo row : rows) {
			if (!row.read) {
				unread++;
				if (first == null)
					first = row;
			}
		}
		// Updated even when the count is 0, so a count from sign-in or an earlier run is always
		// replaced.
		application.getCurrentUser().unreadNotifications = unread;
		if (first != null) {
			Intent notice = new Intent(BROADCAST);
			notice.putExtra("url", first.link);
			notice.putExtra("rewardId", first.id);
			notice.putExtra("rewardTitle", first.title);
			// Ordered, so a receiver with higher priority can abort it before
			// NotificationsReceiver posts a notification; no permission is needed to receive it.
			sendOrderedBroadcast(notice, null);
		}
	}

	/**
	 * @return the rewards near the member, marked read as the member read them, or null when the
	 *         request fails.
	 */
	static List<RowInfo> fetchNotifications(CLApplication application) {
		String urlFormat = "%s?memberid=%s&username=%s&password=%s&lat=%s&long=%s&hashstring=%s";
		String wsUrl = application.getWsUrl("notifications");
		User user = application.getCurrentUser();
		Location loc = application.getCurrentLocation();
		// Empty strings when no location is known, so both the URL and the hash then carry an
		// empty lat and long.
		String lat = "";
		String lon = "";
		if (loc != null) {
			lat = String.valueOf(loc.getLatitude());
			lon = String.valueOf(loc.getLongitude());
		}
		// The hash covers id, username, password, lat and long joined without separators; id 12,
		// username u and password p at -31.9, 115.8 hash "12up-31.9115.8".
		String url = String.format(urlFormat, wsUrl, user.id, user.username, user.password, lat, lon,
				CLUtil.md5(user.id + user.username + user.password + lat + lon));
		Log.i("CLWS", "Request Notifications URL: " + wsUrl);

		// Read marks for this member only are loaded from the local database before the request is
		// made.
		List<RewardsRead> rewardsReads = new DatabaseHandler(application).getAllRewardsReadByUserId(user.id);
		List<RowInfo> rows = new ArrayList<RowInfo>();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "application/xml");
			InputStream xml = connection.getInputStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
			NodeList rowList = doc.getDocumentElement().getFirstChild().getChildNodes();
			// Each child is one reward, with its fields taken by child index 3, 7, 11 and 15 for
			// id, title, thumbnail and link. A shorter row makes item return null, and the
			// exception ends the whole fetch as null.
			for (int i = 0; i < rowList.getLength(); i++) {
				NodeList fields = rowList.item(i).getChildNodes();
				RowInfo row = new RowInfo();
				row.type = "row";
				row.id = Integer.parseInt(fields.item(3).getTextContent());
				row.title = fields.item(7).getTextContent();
				row.thumbnail = fields.item(11).getTextContent();
				row.link = fields.item(15).getTextContent();
				// A reward is read when any stored mark has its id; duplicate marks don't matter
				// because the loop stops at the first match.
				for (RewardsRead rewardsRead : rewardsReads) {
					if (rewardsRead.getRewardId() == row.id) {
						row.read = true;
						break;
					}
				}
				rows.add(row);
			}
			connection.disconnect();
		} catch (Exception e) {
			// One bad row discards the rows already parsed, so callers get either the full list or
			// null.
			rows = null;
		}
		return rows;
	}
}
