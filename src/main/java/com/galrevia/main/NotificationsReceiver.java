/*
 * Builds a notification whose tap opens RewardWebViewActivity with the reward's url, id and title
 * from the broadcast, plus the orange theme and a details header.
 */
package com.galrevia.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns NotificationsService's broadcast into status-bar notification 1, which opens the reward.
 * A reward page that is showing aborts the broadcast before it gets here.
 */
public class NotificationsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("rewardTitle");
		Intent reward = new Intent(context, RewardWebViewActivity.class);
		// Copies every extra of the broadcast, so url, rewardId and rewardTitle arrive under the
		// same keys.
		reward.putExtras(intent);
		reward.putExtra("theme", "orange");
		reward.putExtra("headerTitle", context.getString(R.string.reward_details));
		// Needed to start an activity from a receiver's context, which is not an activity.
		reward.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new broadcast
		// replaces its extras.
		PendingIntent pi = PendingIntent.getActivity(context, 0, reward, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getString(R.string.rewards_notifications))
				.setContentText(title)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 replaces any earlier notice from this receiver, and setAutoCancel removes the
		// notice when it is tapped.
		nm.notify(1, notification);
	}
}
