/*
 * Uses the sort dialog to choose title order, ascending. It checks the choice both in
 * MainActivity's static state and in the CabinetSortKey user default. It then sets a title search
 * and checks that canMakeFolder turns false, and that liftSearchCondition turns it true again.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.SortList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sort and search rules: the cabinet's sort dialog sets and keeps the sort order; while a title
 * search is on, no folder can be made, and lifting the search allows it again.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetSortSearchTest {
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void sortDialogKeepsItsChoiceAndSearchBlocksNewFolders() throws Exception {
		Intent next = SignedIn.startUp(cloud);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();

		// The dialog is found by its tag, and its two radio groups are set to title and ascending
		// before onDone applies them.
		MainActivity.showSortListDialog(main.getSupportFragmentManager(), main, main);
		ShadowLooper.idleMainLooper();
		SortList sort = (SortList) main.getSupportFragmentManager().findFragmentByTag("SortList");
		((UiRadioGroup) sort.getDialog().findViewById(R.id.cabinet_radiogroup_sort_subtitle)).setCurrentButton(R.id.cabinet_sort_title_btn);
		((UiRadioGroup) sort.getDialog().findViewById(R.id.cabinet_radiogroup_sort_order)).setCurrentButton(R.id.cabinet_sort_ascending_btn);
		sort.onDone(null);
		ShadowLooper.idleMainLooper();
		// The key must appear both in MainActivity's current state and in stored user defaults, so
		// the choice outlasts the screen.
		assertEquals("title", MainActivity.getNoteListSortKey());
		assertTrue(MainActivity.getNoteListAscending());
		assertEquals("title", NtUserDefaults.getInstance().getStringValue("CabinetSortKey", null));

		// Folders can be made before the search, cannot be made during it and can be made again
		// after it is lifted.
		assertTrue(MainActivity.canMakeFolder());
		// Only the title argument is given; the other arguments are null or false.
		MainActivity.setSearchCondition(null, "minutes", null, false);
		assertEquals("minutes", MainActivity.getSearchTitleString());
		assertFalse("a folder can be made while searching", MainActivity.canMakeFolder());
		MainActivity.liftSearchCondition(main);
		assertTrue(MainActivity.canMakeFolder());
	}
}
