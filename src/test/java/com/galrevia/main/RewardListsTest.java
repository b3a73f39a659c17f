/*
 * Tests the reward lists (New Offers, the A-Z list, categories and search) through their
 * ListViews. The shared helpers lay out a loaded list, read the row titles and tap a row. Tapping
 * a row checks that the next started activity is the reward page. failedLoad checks a load that
 * the server refuses and is also used by the maps tests. Titles include the section and count
 * rows, so positions in the assertions count those rows too.
 */
package com.galrevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galrevia.main.base.CLMainActivity;
import com.galrevia.main.lib.AlphabetRewardsListAdapter;
import com.galrevia.main.lib.RowInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** New Offers, Instant Rewards A-Z, Categories and Search. */
public class RewardListsTest extends ClubAppTestCase {

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is read as a RowInfo, so section headers and count rows appear
            // among the titles.
            titles.add(((RowInfo) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    static ListView loaded(android.app.Activity screen, int listId) {
        ListView list = (ListView) screen.findViewById(listId);
        // Rows arrive asynchronously, so the helper waits for at least one before laying the list
        // out.
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.measure(0, 0);
        // Measuring and laying out at a height of 4000 px makes the ListView create child views
        // for every row, so getChildAt can find the row views.
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Taps a row and returns the reward page's intent. */
    Intent tap(ListView list, int position) {
        // Child views are indexed from the first visible row, so the list position is shifted by
        // getFirstVisiblePosition.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return nextStarted(RewardWebViewActivity.class);
    }

    @Test
    public void newOffersListsOffersAndATapMarksTheRewardRead() {
        CLMainActivity main = signInAtPerth();
        ListView list = loaded(openTab(main, "new_offers", NewOffersActivity.class), R.id.listView);
        assertEquals(List.of("Harbour Cafe", "Bayside Cinema", "Melbourne Zoo"), titles(list));
        // The dot on a row shows that the reward has not been read yet.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imgDot).getVisibility());

        Intent page = tap(list, 1);
        assertEquals(102, page.getIntExtra("rewardId", 0));
        assertEquals("orange", page.getStringExtra("theme"));
        start(RewardWebViewActivity.class, page);

        // Reopening the tab reloads the rows, which now carry the read mark stored when the reward
        // page opened.
        ListView again = loaded(openTab(main, "new_offers", NewOffersActivity.class), R.id.listView);
        assertTrue(((RowInfo) again.getAdapter().getItem(1)).read);
        assertEquals(View.INVISIBLE, again.getChildAt(1).findViewById(R.id.imgDot).getVisibility());
        assertFalse(((RowInfo) again.getAdapter().getItem(0)).read);
    }

    @Test
    public void instantRewardsListsRewardsUnderLetters() {
        RewardsAlphabetActivity atoz = openTab(signInAtPerth(), "instant_rewards", RewardsAlphabetActivity.class);
        ListView list = loaded(atoz, R.id.rewardsAlphabetList);
        assertEquals(List.of("A", "Airport Parking", "Alfresco Pizza", "B", "Bayside Cinema", "C", "City Books",
                "H", "Harbour Cafe", "M", "Melbourne Zoo", "S", "Sydney Harbour Cruise"), titles(list));
        // Section header rows, such as "A" at position 0, are disabled, so they cannot be tapped.
        assertFalse(list.getAdapter().isEnabled(0));
        // Sections run A=0, B=1, C=2, H=3, and "H" sits at list position 7, after A, its two rows,
        // B, its row, C and its row.
        assertEquals(7, ((AlphabetRewardsListAdapter) list.getAdapter()).getPositionForSection(3));

        // Position 2 is Alfresco Pizza, reward 107.
        Intent page = tap(list, 2);
        assertEquals(107, page.getIntExtra("rewardId", 0));
        assertEquals("http://members.clubsite.example/ma/rewards/107.html", page.getStringExtra("url"));
    }

    @Test
    public void aCategoryListsItsRewards() {
        RewardsCategoryActivity categories = openTab(signInAtPerth(), "category", RewardsCategoryActivity.class);
        ListView list = loaded(categories, R.id.rewardsList);
        assertEquals(4, app().getCategories().size());
        assertEquals("Dining", ((TextView) list.getChildAt(0)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent intent = nextStarted(SearchResultActivity.class);
        assertEquals(SearchResultActivity.ACTIVITY_CATEGORY, intent.getIntExtra(SearchResultActivity.ACTIVITY_TYPE, -1));
        ListView rewards = loaded(start(SearchResultActivity.class, intent), R.id.listView);
        // The category name is the first row, so Harbour Cafe is at position 1.
        assertEquals(List.of("Dining", "Harbour Cafe", "Alfresco Pizza"), titles(rewards));
        assertEquals(101, tap(rewards, 1).getIntExtra("rewardId", 0));
    }

    /** Searches with the state at statePosition and the keywords, and opens the results screen. */
    private SearchResultActivity search(int statePosition, String keywords) {
        RewardsSearchActivity search = openTab(signInAtPerth(), "search", RewardsSearchActivity.class);
        Spinner states = (Spinner) search.findViewById(R.id.stateSpinner);
        // The state spinner is filled by a load, so the helper waits for its adapter.
        waitFor(() -> states.getAdapter() != null);
        assertEquals("All States", states.getAdapter().getItem(0).toString());
        assertEquals("All Categories", ((Spinner) search.findViewById(R.id.categorySpinner)).getSelectedItem().toString());
        // Position 0 is "All States", so 1 picks the first real state.
        states.setSelection(statePosition);
        ((EditText) search.findViewById(R.id.etKeywords)).setText(keywords);
        search.findViewById(R.id.btnSearch).performClick();
        return start(SearchResultActivity.class, nextStarted(SearchResultActivity.class));
    }

    @Test
    public void searchWithAKeywordAndAStateListsTheMatches() {
        // The keywords reach the service as typed, % and space included
        SearchResultActivity results = search(1, "20% off");
        ListView list = loaded(results, R.id.listView);
        // The first row is a count row, "1 results", and the match follows it.
        assertEquals(List.of("1 results", "Bayside Cinema"), titles(list));
        assertEquals("yellow", tap(list, 1).getStringExtra("theme"));
    }

    @Test
    public void searchWithNoMatchShowsTheNoResultText() {
        SearchResultActivity results = search(0, "nothingmatches");
        TextView noItems = (TextView) results.findViewById(R.id.tvNoItems);
        waitFor(() -> noItems.getVisibility() == View.VISIBLE);
        assertEquals(results.getString(R.string.no_result), noItems.getText().toString());
    }

    /** Waits for the screen's load to fail with the error message, and checks its content shows again. */
    static void failedLoad(android.app.Activity screen) {
        waitFor(() -> screen.getString(R.string.loading_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the switcher shows child 0, the screen's content, again.
        assertEquals(0, ((ViewSwitcher) screen.findViewById(R.id.switcher)).getDisplayedChild());
    }

    @Test
    public void aRefusedLoadShowsTheScreenAgain() {
        CLMainActivity main = signInAtPerth();
        // Changing the stored password makes the server refuse every load.
        app().getCurrentUser().password = "changed-elsewhere";
        failedLoad(openTab(main, "new_offers", NewOffersActivity.class));
        // The toast record is reset so that the next failedLoad waits for a new error toast rather
        // than matching the earlier one.
        ShadowToast.reset();

        RewardsSearchActivity search = openTab(main, "search", RewardsSearchActivity.class);
        failedLoad(search);
        assertEquals("All States", ((Spinner) search.findViewById(R.id.stateSpinner)).getSelectedItem().toString());
        search.findViewById(R.id.btnSearch).performClick();
        // With the spinners still at their defaults after a failed load, the search sends a
        // categoryId of -1.
        assertEquals(-1, nextStarted(SearchResultActivity.class).getIntExtra("categoryId", 0));
    }
}
