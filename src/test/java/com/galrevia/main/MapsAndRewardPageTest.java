/*
 * Drives the Nearby map, the reward page and a reward's locations map through Robolectric, using
 * the sign-in, tab and wait helpers inherited from ClubAppTestCase. The two static helpers do most
 * of the work and are also used by other tests. overlay waits for an ItemizedOverlay of a given
 * type to appear on a MapView. tapMarkerAndBalloon taps one item, reads its balloon's text and
 * clicks the balloon. Each test then checks the intent started by that click, or the map's
 * markers, centre and zoom.
 */
package com.galrevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.galrevia.main.base.CLMainActivity;
import com.galrevia.main.map.RewardOverlayItem;
import com.galrevia.main.map.RewardsItemizedOverlay;
import com.galrevia.main.map.RewardsLocationItemizedOverlay;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Nearby, the reward page and the reward's locations map. */
public class MapsAndRewardPageTest extends ClubAppTestCase {

    @SuppressWarnings("unchecked")
    static <T extends ItemizedOverlay<?>> T overlay(MapView map, Class<T> type) {
        // The overlay can be added after the screen has loaded, so the helper polls until one of
        // the requested type is present; the loop then returns the first overlay that matches.
        waitFor(() -> map.getOverlays().stream().anyMatch(type::isInstance));
        for (Overlay overlay : map.getOverlays()) {
            if (type.isInstance(overlay)) {
                return (T) overlay;
            }
        }
        return null;
    }

    /** Taps the item's marker, then its balloon, and returns the balloon's text. */
    static String tapMarkerAndBalloon(MapView map, ItemizedOverlay<?> overlay, OverlayItem item, int... textIds) {
        // onTap must report the tap as handled, or no balloon is shown.
        assertTrue(overlay.onTap(item.getPoint(), map));
        // The balloon is taken to be the newest child of the MapView, the view added by the tap.
        View balloon = map.getChildAt(map.getChildCount() - 1);
        StringBuilder text = new StringBuilder();
        for (int id : textIds) {
            // Each requested text is followed by '|', so a title and a snippet read back as
            // "Harbour Cafe North|3 Beach Rd, Scarborough|"; with no ids the result is an empty
            // string.
            text.append(((TextView) balloon.findViewById(id)).getText()).append('|');
        }
        // Clicking the balloon fires its action, such as opening the reward page or directions,
        // which the caller then checks.
        balloon.performClick();
        return text.toString();
    }

    @Test
    public void nearbyShowsMarkersAndABalloonOpensTheReward() {
        NearbyActivity nearby = openTab(signInAtPerth(), "nearby", NearbyActivity.class);
        MapView map = (MapView) nearby.findViewById(R.id.mapview);
        RewardsItemizedOverlay<?> rewards = overlay(map, RewardsItemizedOverlay.class);
        // Three rewards lie within reach; Harbour Cafe is left out, too close on screen to Bayside Cinema
        assertEquals(3, nearby.getRewardGeoPoints().size());
        // Only two of the three rewards get a marker at this zoom.
        assertEquals(2, rewards.size());
        RewardOverlayItem first = (RewardOverlayItem) rewards.getItem(0);
        assertEquals("Bayside Cinema", first.getTitle());
        // The map opens at zoom level 13, the level at which the two markers are merged.
        assertEquals(13, map.getZoomLevel());

        assertEquals("Bayside Cinema|", tapMarkerAndBalloon(map, rewards, first, R.id.balloon_item_title));
        Intent page = nextStarted(RewardWebViewActivity.class);
        assertEquals(102, page.getIntExtra("rewardId", 0));
        // The reward's latitude travels with the intent, so the page can later offer directions.
        assertEquals(-31.9535, page.getDoubleExtra("latitude", 0), 1e-9);

        // Locate recentres on the member and reloads the rewards
        map.getController().animateTo(first.getPoint());
        nearby.findViewById(R.id.btnLocate).performClick();
        // The centre is first moved to the reward, so matching the member's position proves that
        // Locate recentred the map; LAT * 1E6 cast to int gives the microdegree form that
        // getLatitudeE6 returns.
        assertEquals((int) (LAT * 1E6), map.getMapCenter().getLatitudeE6());
        View progress = nearby.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The progress bar shows while the rewards reload and is hidden once they arrive.
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);

        // Zoomed in, the markers are placed again and Harbour Cafe stands apart
        map.getController().setZoom(17);
        // Idling the main looper for 500 ms runs any delayed re-placement of the markers after the
        // zoom change.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, rewards.size());
    }

    @Test
    public void locateOffersTheLocationSettingsWhenLocationIsOff() {
        CLMainActivity main = signIn("alice", "secret1");
        LocationManager locations = app().getSystemService(LocationManager.class);
        // With both GPS and network providers off, Locate has no way to get a fix and must show
        // the dialog instead.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NearbyActivity nearby = openTab(main, "nearby", NearbyActivity.class);
        nearby.findViewById(R.id.btnLocate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper has to run before the dialog's click handler starts the settings screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The settings screen is started for a result, so it is read from the activity's
        // started-for-result record.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(nearby).getNextStartedActivityForResult().intent.getAction());
    }

    private RewardWebViewActivity rewardPage(Intent intent) {
        RewardWebViewActivity page = start(RewardWebViewActivity.class, intent);
        // Robolectric's WebView does not run page loads, so onPageFinished is called by hand with
        // the page's URL; the page then injects script through a "javascript:" URL, and the next
        // line checks for it.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, intent.getStringExtra("url"));
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith("javascript:"));
        return page;
    }

    /** Calls the page's JavaScript bridge as its direction links do, through a method the WebView exposes. */
    private static void showDirection(RewardWebViewActivity page) throws Exception {
        // The bridge object is the one registered under the name "CL".
        Object bridge = shadowOf(page.webView).getJavascriptInterface("CL");
        java.lang.reflect.Method method = bridge.getClass().getDeclaredMethod("showDirection");
        // Page script can only call methods that carry @JavascriptInterface, so the method is
        // checked for the annotation before it is called.
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        // The bridge's class may not be public, so reflection has to open the method before
        // invoking it.
        method.setAccessible(true);
        method.invoke(bridge);
    }

    @Test
    public void rewardPageBridgeOpensTheLocationsMapOrDirections() throws Exception {
        signIn("alice", "secret1");
        Intent intent = new Intent(app(), RewardWebViewActivity.class).putExtra("theme", "green")
                .putExtra("headerTitle", "Offer").putExtra("url", "http://members.clubsite.example/ma/rewards/101.html")
                .putExtra("rewardId", 101).putExtra("rewardTitle", "Harbour Cafe");
        RewardWebViewActivity page = rewardPage(intent);
        assertEquals("Offer", ((TextView) page.findViewById(R.id.tvHeaderTitle)).getText().toString());
        showDirection(page);
        Intent map = nextStarted(RewardsLocationActivity.class);
        // When the intent has no latitude, showDirection opens the locations map for the reward id
        // instead of directions.
        assertEquals(101, map.getIntExtra("id", 0));

        // With no fix yet, the maps app starts from where the member is
        showDirection(rewardPage(intent.putExtra("latitude", -31.953).putExtra("longitude", 115.857)));
        // The destination is printed with six decimals, so -31.953 becomes -31.953000.
        assertEquals("http://maps.google.com/maps?daddr=-31.953000,115.857000",
                shadowOf(app()).getNextStartedActivity().getData().toString());

        // Once a fix exists, the directions URL also carries it as the start point (saddr).
        moveTo(LAT, LON);
        showDirection(rewardPage(intent));
        Intent directions = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getData().toString().endsWith("?saddr=-31.952300,115.861300&daddr=-31.953000,115.857000"));
    }

    @Test
    public void locationsMapShowsTheOutletsAndABalloonStartsDirections() {
        signInAtPerth();
        Intent intent = new Intent(app(), RewardsLocationActivity.class).putExtra("id", 101).putExtra("title", "Harbour Cafe");
        RewardsLocationActivity locations = start(RewardsLocationActivity.class, intent);
        MapView map = (MapView) locations.findViewById(R.id.mapview);
        RewardsLocationItemizedOverlay<?> outlets = overlay(map, RewardsLocationItemizedOverlay.class);
        // Reward 101 has two outlets, each with its own marker.
        assertEquals(2, outlets.size());
        assertEquals("Harbour Cafe", ((TextView) locations.findViewById(R.id.tvRewardsName)).getText().toString());

        OverlayItem north = outlets.getItem(1);
        assertEquals("Harbour Cafe North|3 Beach Rd, Scarborough|", tapMarkerAndBalloon(map, outlets, north,
                R.id.balloon_item_title, R.id.balloon_item_snippet));
        Intent directions = shadowOf(app()).getNextStartedActivity();
        // The start point is the member's fix and the destination is the tapped outlet, both
        // printed to six decimals.
        assertEquals("http://maps.google.com/maps?saddr=-31.952300,115.861300&daddr=-31.894000,115.756000",
                directions.getData().toString());
    }

    @Test
    public void locationsMapWithNoFixOrNoOutlets() {
        // Signing in without a fix leaves the directions URL with a destination only.
        signIn("alice", "secret1");
        Intent intent = new Intent(app(), RewardsLocationActivity.class).putExtra("id", 101).putExtra("title", "Harbour Cafe");
        MapView map = (MapView) start(RewardsLocationActivity.class, intent).findViewById(R.id.mapview);
        RewardsLocationItemizedOverlay<?> outlets = overlay(map, RewardsLocationItemizedOverlay.class);
        // No text ids are given, so the balloon is only clicked and its text is ignored.
        tapMarkerAndBalloon(map, outlets, outlets.getItem(1));
        assertEquals("http://maps.google.com/maps?daddr=-31.894000,115.756000",
                shadowOf(app()).getNextStartedActivity().getData().toString());

        // The reward id 999 makes the outlet load fail, which failedLoad checks through the error
        // toast and the switcher.
        RewardListsTest.failedLoad(start(RewardsLocationActivity.class, intent.putExtra("id", 999)));
    }
}
