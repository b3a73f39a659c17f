/*
 * Tests app start and sign-in: the splash screen routes a new member to LoginActivity and a
 * returning member straight to the tabs. Signing in stores the member, sets the logged-in flag and
 * fetches the card image. Other tests check the failure messages, the seven tabs and the alarm
 * they schedule, and the My Card screen, which shows the member and the unread count.
 */
package com.galrevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrevia.main.base.CLMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** App start, sign in, the main tabs and My Card. */
public class StartAndSignInTest extends ClubAppTestCase {

    @Test
    public void startOpensSignInForANewMember() {
        // With no earlier sign-in, the splash screen sends the member to LoginActivity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted(LoginActivity.class);
        // getWsUrl builds a service URL from a name, here "offers" to offers.php under the partner
        // path.
        assertEquals("http://members.clubsite.example/ma/ws.am.partner/offers.php", app().getWsUrl("offers"));
    }

    @Test
    public void goodPairSignsInAndFetchesTheCard() {
        signIn("alice", "secret1");
        assertEquals(1001, app().getCurrentUser().id);
        assertEquals("Alice Example", app().getCurrentUser().name);
        assertTrue(app().getPreferences().getBoolean("logged_in", false));
        assertNotNull(app().getCardBitmap());
    }

    @Test
    public void wrongPairAndEmptyFieldStayWithAMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText("alice");
        login.findViewById(R.id.btnLogin).performClick();
        // An empty password is caught locally, so its message is already shown when the click
        // returns.
        assertEquals("Please enter your username and password.", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.etPassword)).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password needs a server reply, so the test waits for the message.
        waitFor(() -> "Invalid username or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void memberWhoSignedInBeforeGoesStraightToTheTabs() {
        signIn("bob", "secret2");
        // The card image is cleared, so the splash screen has to fetch it again; the test checks
        // that it is back after start.
        app().setCardBitmap(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted(CLMainActivity.class);
        assertEquals("Bob Sample", app().getCurrentUser().name);
        assertNotNull(app().getCardBitmap());
    }

    @Test
    public void tabsHoldTheSevenScreensAndStartTheAlarm() {
        CLMainActivity main = signIn("alice", "secret1");
        openTab(main, "my_card", MyCardActivity.class);
        openTab(main, "nearby", NearbyActivity.class);
        openTab(main, "new_offers", NewOffersActivity.class);
        openTab(main, "instant_rewards", RewardsAlphabetActivity.class);
        openTab(main, "category", RewardsCategoryActivity.class);
        openTab(main, "search", RewardsSearchActivity.class);
        openTab(main, "settings", SettingsActivity.class);
        // Opening the tabs leaves the notifications alarm scheduled.
        assertNotNull(shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void myCardShowsTheMember() {
        CLMainActivity main = signIn("alice", "secret1");
        MyCardActivity card = openTab(main, "my_card", MyCardActivity.class);
        assertEquals("Alice Example", ((TextView) card.findViewById(au.com.galrevia.alinta.R.id.tvFullName)).getText().toString());
        // tvMemberName holds the member's card number.
        assertEquals("6001 2345 6789", ((TextView) card.findViewById(R.id.tvMemberName)).getText().toString());
        assertEquals("12/2027", ((TextView) card.findViewById(R.id.tvExpiryDate)).getText().toString());
        TextView count = (TextView) card.findViewById(R.id.notification_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        // The badge shows the unread notifications count, which is 2 for this member.
        assertEquals("2", count.getText().toString());

        card.findViewById(R.id.btnNotifications).performClick();
        nextStarted(NotificationsActivity.class);
    }
}
