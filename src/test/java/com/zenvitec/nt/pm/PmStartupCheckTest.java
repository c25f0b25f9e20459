/*
 * Passes a verbose-log setting map to PmCentre.eat twice, once valid for 3,600,000 ms (one hour)
 * and once for 50 ms. NtStartup.initialize runs after each one to see what the startup check
 * keeps. The kept types are read from the TYPE_LIST user default, and the setting's effect from
 * CmLog.isFileLogEnabled.
 */
package com.zenvitec.nt.pm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A setting that an imported document carries (the verbose-log "mushroom" that NtDocument hands to
 * PmCentre.eat) takes effect, and the startup check (NtStartup → PmCentre.medicalCheck) keeps it while it is valid
 * and undoes it once it has expired.
 */
@RunWith(RobolectricTestRunner.class)
public class PmStartupCheckTest {

	/**
	 * Builds the map that eat takes: the mushroom type, the level "debug" and the valid term in
	 * milliseconds, as a string.
	 */
	private static Map<String, String> verboseLog(String validTermMs) {
		Map<String, String> dic = new HashMap<>();
		dic.put(PmPoisonousMushroom.Key.TYPE, PmVerboseLogMushroom.TYPE);
		dic.put(PmVerboseLogMushroom.Key.LEVEL, "debug");
		dic.put(PmVerboseLogMushroom.Key.VALID_TERM, validTermMs);
		return dic;
	}

	@SuppressWarnings("unchecked")
	private static List<String> checked() {
		return (List<String>) NtUserDefaults.getInstance().getListValue(PmCentre.UserDefaultsKey.TYPE_LIST);
	}

	@Test
	public void startupKeepsAValidSettingAndUndoesAnExpiredOne() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// initialize runs once before any setting is taken in, and again after each call to eat.
		NtStartup.initialize(activity);

		assertNotNull(PmCentre.eat(verboseLog("3600000")));
		assertTrue(CmLog.isFileLogEnabled());
		NtStartup.initialize(activity);
		assertTrue("a valid setting was undone at startup", checked() != null && checked().contains(PmVerboseLogMushroom.TYPE));
		assertTrue(CmLog.isFileLogEnabled());

		assertNotNull(PmCentre.eat(verboseLog("50")));
		// Sleeping 120 ms outlasts the 50 ms term, so the setting has expired by the next startup
		// check.
		Thread.sleep(120);
		NtStartup.initialize(activity);
		// A null list is expected, not just a list without the type, once the only setting has
		// been undone.
		assertNull("an expired setting stayed in force", checked());
		assertFalse(CmLog.isFileLogEnabled());
	}
}
