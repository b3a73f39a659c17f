/*
 * Unit-tests three rules directly, without any screens. The first is
 * LocationUtil.isBetterLocation, which decides whether a new fix should replace the current best.
 * The second is AlphabetRewardsListAdapter's letter index over section and row entries. The third
 * is DatabaseHandler's per-member store of read rewards.
 */
package com.galrevia.main.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.galrevia.main.R;
import com.galrevia.main.model.RewardsRead;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules behind the screens: the better fix, the A-Z letter index and read marks per member. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a GPS fix with only its time in ms and its accuracy in metres set.
     */
    private static Location fix(long time, float accuracy) {
        Location location = new Location("gps");
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aNewerOrMoreAccurateFixIsBetter() {
        // The first argument is the new fix and the second the current best: a null new fix never
        // wins, and any fix beats a null best.
        assertFalse(LocationUtil.isBetterLocation(null, fix(1000, 10)));
        assertFalse(LocationUtil.isBetterLocation(null, null));
        assertTrue(LocationUtil.isBetterLocation(fix(1000, 10), null));
        // A fix 1000 ms newer wins even though its accuracy is worse, 50 against 10.
        assertTrue(LocationUtil.isBetterLocation(fix(2000, 50), fix(1000, 10)));
        // An older fix still wins when it is more accurate, 5 against 10, but loses when it is
        // both older and less accurate.
        assertTrue(LocationUtil.isBetterLocation(fix(1000, 5), fix(2000, 10)));
        assertFalse(LocationUtil.isBetterLocation(fix(1000, 50), fix(2000, 10)));
    }

    private static RowInfo row(String type, String title) {
        RowInfo row = new RowInfo();
        row.type = type;
        row.title = title;
        return row;
    }

    @Test
    public void theLetterIndexFindsEachSection() {
        AlphabetRewardsListAdapter adapter = new AlphabetRewardsListAdapter(RuntimeEnvironment.getApplication(),
                R.layout.reward_list_item, R.layout.reward_list_section, R.id.tvItemTitle, R.id.imageAsync);
        List<RowInfo> rows = new ArrayList<RowInfo>();
        rows.add(row("section", "A"));
        rows.add(row("row", "Apple"));
        rows.add(row("row", "Avocado"));
        rows.add(row("section", "C"));
        rows.add(row("row", "Cherry"));
        adapter.setRows(rows);

        // Only rows of type "section" become index entries.
        assertArrayEquals(new Object[] { "A", "C" }, adapter.getSections());
        assertEquals(0, adapter.getPositionForSection(0));
        // Section 1, "C", starts at position 3, and position 2 (Avocado) falls in section 0.
        assertEquals(3, adapter.getPositionForSection(1));
        assertEquals(0, adapter.getSectionForPosition(2));
        assertEquals(1, adapter.getSectionForPosition(4));
        // Section rows are disabled, while ordinary rows stay enabled.
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));
    }

    @Test
    public void readMarksAreKeptPerMemberAndOnce() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addRewardsRead(new RewardsRead(101, 1), true);
        // Adding the same reward and member twice leaves a single mark.
        db.addRewardsRead(new RewardsRead(101, 1), true);
        db.addRewardsRead(new RewardsRead(102, 1), true);
        db.addRewardsRead(new RewardsRead(103, 2), true);

        List<RewardsRead> first = db.getAllRewardsReadByUserId(1);
        assertEquals(2, first.size());
        assertEquals(101, first.get(0).getRewardId());
        // Marks come back in the order they were added, and each member sees only their own marks;
        // a member with none gets an empty list.
        assertEquals(102, first.get(1).getRewardId());
        assertEquals(1, db.getAllRewardsReadByUserId(2).size());
        assertEquals(0, db.getAllRewardsReadByUserId(3).size());
    }
}
