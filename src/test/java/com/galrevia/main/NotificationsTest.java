/*
 * Tests the notifications flow: a scheduled alarm starts NotificationsService, which counts unread
 * rewards and posts a notification that opens a reward page. Robolectric does not run alarms or
 * services on its own. fireAlarm therefore fires the next scheduled alarm, checks the service
 * intent it produced and runs onHandleIntent directly. notification reads back the posted
 * notification under id 1. Other tests cover the notification list from My Card and the empty-list
 * text.
 */
package com.galrevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevia.main.base.CLMainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Notifications. */
public class NotificationsTest extends ClubAppTestCase {

    /** Fires the notifications alarm and runs the service it starts. */
    private void fireAlarm() {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // A missing alarm fails here, since signing in is what schedules it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        shadowOf(alarms).fireAlarm(alarm);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NotificationsService.class.getName(), started.getComponent().getClassName());
        // The service is built and onHandleIntent is called in place, so its work finishes before
        // the assertions.
        Robolectric.buildService(NotificationsService.class, started).create().get().onHandleIntent(started);
        // Idling the looper lets anything the service posted to the main thread run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // The service posts under notification id 1, so a null here means no notification is
        // showing.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void theAlarmPostsANotificationThatOpensTheReward() {
        signInAtPerth();
        fireAlarm();
        assertEquals(3, app().getCurrentUser().unreadNotifications);
        Notification notification = notification();
        assertNotNull(notification);
        // The notification's PendingIntent holds the reward page intent, which is read back
        // without being sent.
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RewardWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(102, page.getIntExtra("rewardId", 0));
        assertEquals("Bayside Cinema", page.getStringExtra("rewardTitle"));

        start(RewardWebViewActivity.class, page);
        // Opening the reward page clears the notification.
        assertNull(notification());
    }

    @Test
    public void noNotificationWhileARewardPageShows() {
        signInAtPerth();
        start(RewardWebViewActivity.class, new Intent(app(), RewardWebViewActivity.class)
                .putExtra("url", "http://members.clubsite.example/ma/rewards/103.html").putExtra("rewardId", 103));
        fireAlarm();
        // Unread is 2 here, not 3, and no notification is posted while a reward page is showing.
        assertEquals(2, app().getCurrentUser().unreadNotifications);
        assertNull(notification());
    }

    @Test
    public void theListShowsTheNotificationsAndATapOpensOne() {
        CLMainActivity main = signInAtPerth();
        openTab(main, "my_card", MyCardActivity.class).findViewById(R.id.btnNotifications).performClick();
        NotificationsActivity screen = start(NotificationsActivity.class, nextStarted(NotificationsActivity.class));
        ListView list = RewardListsTest.loaded(screen, R.id.listView);
        assertEquals(List.of("Bayside Cinema", "Harbour Cafe", "City Books"), RewardListsTest.titles(list));
        // Position 2 is City Books, whose page opens with reward id 103.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        assertEquals(103, nextStarted(RewardWebViewActivity.class).getIntExtra("rewardId", 0));
    }

    @Test
    public void anEmptyListShowsTheNoNotificationText() {
        signIn("alice", "secret1");
        // A fix at 0,0 leaves the member with no notifications, so the empty-list text shows.
        moveTo(0, 0);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TextView noItems = (TextView) screen.findViewById(R.id.tvNoItems);
        waitFor(() -> noItems.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.no_notification), noItems.getText().toString());
    }
}
