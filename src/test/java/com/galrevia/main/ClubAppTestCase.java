/*
 * Base for Robolectric tests of the app: before each test it makes sure the club service
 * replacement is running, and its helper methods drive the app's flow. waitFor idles the main
 * looper until a condition holds, which lets AsyncTask results arrive. nextStarted, signIn, moveTo
 * and openTab build on it to follow the screens the app starts.
 */
package com.galrevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import clubservice.ClubService;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.base.CLMainActivity;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app in Robolectric against the club service replacement, which the JVM's HTTP proxy
 * setting points the club's host at. The start command uses the same setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClubAppTestCase {
    /** Perth, within reach of the nearby rewards of the service's data. */
    static final double LAT = -31.9523;
    static final double LON = 115.8613;

    /**
     * Shared by every test in the JVM, so the service starts once and keeps running.
     */
    private static ClubService service;

    /** Starts the service replacement once and points the club's host at it. */
    public static synchronized void startClubService() throws IOException {
        // Synchronized together with this null check, so concurrent callers start only one
        // service.
        if (service == null) {
            // Port 0 lets the system pick a free port, which is read back through getPort.
            service = new ClubService(Paths.get("stubs/service/club-data.tsv")).start(0);
            // HttpURLConnection requests to http addresses then go through the replacement as
            // their proxy.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
        }
    }

    @Before
    public void startService() throws IOException {
        startClubService();
    }

    CLApplication app() {
        return (CLApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done holds, while the app's background tasks finish. */
    public static void waitFor(BooleanSupplier done) {
        // Gives up after 10 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Idling runs the main-thread work queued so far, such as onPostExecute of a finished
            // task, before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to run between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** @return the next activity the app starts, once it has started one. */
    Intent nextStarted() {
        Intent[] started = new Intent[1];
        // The lambda stores the intent in the array because it can't assign a local variable;
        // getNextStartedActivity also removes the intent, so each call takes the next one.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    Intent nextStarted(Class<?> expected) {
        Intent started = nextStarted();
        // Fails the test when the app started some other activity.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Signs in on the sign-in screen and opens the main screen it opens. */
    CLMainActivity signIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        // The click starts the sign-in task, and nextStarted waits until its result opens the main
        // screen.
        login.findViewById(R.id.btnLogin).performClick();
        return start(CLMainActivity.class, nextStarted(CLMainActivity.class));
    }

    /** Signs in as alice, at LAT/LON. */
    CLMainActivity signInAtPerth() {
        CLMainActivity main = signIn("alice", "secret1");
        // Called after sign-in, once the main screen's onCreate has asked CLApplication to start
        // location updates.
        moveTo(LAT, LON);
        return main;
    }

    void moveTo(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy 5 and the current time make this a fresh, precise GPS fix.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling runs the main-looper work the simulated fix queued before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a tab's screen from the intent the main screen gives it, with the main screen as its parent. */
    <T extends Activity> T openTab(CLMainActivity main, String tag, Class<T> activity) {
        // Takes the content intent that the main screen gave this tab, then checks that it names
        // the expected activity.
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        assertNotNull(intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        // Setting the parent before setup lets the tab screen's getParent return the main screen,
        // as it would inside a real TabHost.
        shadowOf(controller.get()).setParent(main);
        return controller.setup().get();
    }
}
