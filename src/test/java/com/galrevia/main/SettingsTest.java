/*
 * Tests the Settings tab: the member details it shows and the About page it opens. It also checks
 * that the rotation lock applies at once and to activities created later. Other tests check that
 * the push toggle cancels and reschedules the notifications alarm, and that logging out finishes
 * the screen, clears the logged-in flag and returns to sign-in.
 */
package com.galrevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.galrevia.main.base.CLMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Settings. */
public class SettingsTest extends ClubAppTestCase {

    private String text(SettingsActivity settings, int id) {
        // A small helper that reads the text of a TextView on the settings screen.
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMemberAndOpensTheAboutPage() {
        SettingsActivity settings = openTab(signIn("alice", "secret1"), "settings", SettingsActivity.class);
        assertEquals("Alice Example", text(settings, R.id.tvUsername));
        assertEquals("12/2027", text(settings, R.id.tvExpiryDate));
        assertEquals("1.0", text(settings, R.id.tvVersion));
        assertEquals("Terms & Conditions", text(settings, R.id.tvTerms));

        settings.findViewById(R.id.aboutUsView).performClick();
        WebViewActivity page = start(WebViewActivity.class, nextStarted(WebViewActivity.class));
        assertEquals("About Us", ((TextView) page.findViewById(R.id.tvHeaderTitle)).getText().toString());
        // The About page loads its fixed URL into the WebView.
        assertEquals("http://members.clubsite.example/ma/pages/about.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "port")
    public void rotationLockAppliesNowAndIsKept() {
        CLMainActivity main = signIn("alice", "secret1");
        SettingsActivity settings = openTab(main, "settings", SettingsActivity.class);
        // A single click on the toggle locks the current activity to portrait.
        settings.findViewById(R.id.toggleRotation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        // New activities read the stored lock on creation, so they open in portrait too.
        CLMainActivity again = Robolectric.buildActivity(CLMainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
        SearchResultActivity screen = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test
    public void pushToggleStopsAndStartsTheAlarm() {
        SettingsActivity settings = openTab(signIn("alice", "secret1"), "settings", SettingsActivity.class);
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // Signing in schedules the alarm, so one exists before the toggle is clicked.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        settings.findViewById(R.id.toggleNotification).performClick();
        // Turning push off cancels the alarm and clears the allowed flag, and a second click
        // restores both.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertFalse(app().isNotificationAllowed());

        settings.findViewById(R.id.toggleNotification).performClick();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(app().isNotificationAllowed());
    }

    @Test
    public void logOutReturnsToSignIn() {
        SettingsActivity settings = openTab(signIn("alice", "secret1"), "settings", SettingsActivity.class);
        settings.findViewById(R.id.btnLogout).performClick();
        nextStarted(LoginActivity.class);
        assertTrue(settings.isFinishing());
        // The default of true means the check passes only if "logged_in" was actually stored as
        // false.
        assertFalse(app().getPreferences().getBoolean("logged_in", true));
    }
}
