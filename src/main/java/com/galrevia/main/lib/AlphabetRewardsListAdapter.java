/*
 * Records where each section row sits before handing the rows to RewardsListAdapter, and answers
 * the fast-scroll lookups from those positions.
 */
package com.galrevia.main.lib;

import android.content.Context;
import android.widget.SectionIndexer;

import com.galrevia.main.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The A-Z rewards list, indexed by its letter sections for fast scroll.
 */
public class AlphabetRewardsListAdapter extends RewardsListAdapter implements SectionIndexer {
	private String[] sections = new String[0];
	private int[] sectionPositions = new int[0];

	public AlphabetRewardsListAdapter(Context context, int itemLayout, int sectionLayout, int titleId, int imageId) {
		super(context, itemLayout, sectionLayout, titleId, imageId, R.dimen.thumbnail_size);
	}

	@Override
	public void setRows(List<RowInfo> rows) {
		// For rows section A, row, row, section B, row, sectionPositions becomes [0, 3] and
		// sections becomes [A, B], taken from the section titles.
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < rows.size(); i++) {
			if ("section".equals(rows.get(i).type)) {
				positions.add(i);
			}
		}
		sections = new String[positions.size()];
		sectionPositions = new int[positions.size()];
		for (int i = 0; i < sections.length; i++) {
			sectionPositions[i] = positions.get(i);
			sections[i] = rows.get(sectionPositions[i]).title;
		}
		super.setRows(rows);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		// With no sections, every section maps to position 0.
		if (sectionPositions.length == 0) {
			return 0;
		}
		// Out-of-range sections are clamped; with positions [0, 3], section 5 gives 3 and section
		// -1 gives 0.
		return sectionPositions[Math.max(0, Math.min(section, sectionPositions.length - 1))];
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		// Walks to the last section starting at or before the position; with [0, 3], position 2
		// gives 0 and position 4 gives 1, and with no sections the result is 0.
		while (section + 1 < sectionPositions.length && sectionPositions[section + 1] <= position) {
			section++;
		}
		return section;
	}
}
