package com.galrevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.galrevia.main.base.CLMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-4: app start, sign in, the main tabs and My Card. */
public class StartAndSignInTest extends ClubAppTestCase {

    @Test
    public void startOpensSignInForANewMember() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted(LoginActivity.class);
        assertEquals("http://members.clubsite.example/ma/ws.am.partner/offers.php", app().getWsUrl("offers"));
    }

    @Test
    public void goodPairSignsInAndFetchesTheCard() {
        CLMainActivity main = signIn("alice", "secret1");
        assertEquals(1001, app().getUser_2().id);
        assertEquals("Alice Example", app().getUser_2().name);
        assertTrue(app().getPreferences().getBoolean("logged_in", false));
        assertNotNull(app().getCardBitmap());
        assertEquals(7, main.getTabHost().getTabWidget().getTabCount());
    }
}
