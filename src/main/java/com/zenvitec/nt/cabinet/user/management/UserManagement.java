/*
 * Reads and writes one list in NtUserDefaults. getUserManagementHistory loads it and filters out
 * malformed entries; addUserManagementHistory takes that filtered copy, moves or inserts an entry
 * at the head, trims the tail and stores it back. isMailaddress checks single addresses against a
 * fixed pattern.
 */
package com.zenvitec.nt.cabinet.user.management;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The history of the mail addresses that the user invited, kept in NtUserDefaults so that the
 * member dialogs can offer them again. Each entry is a map with a group title
 * ("usermgr_grouptitle", empty for a plain invitation) and its addresses ("usermgr_addresslist").
 */
public class UserManagement {

	public static final String KEY_GROUP_TITLE = "usermgr_grouptitle";
	public static final String KEY_ADDRESS_LIST = "usermgr_addresslist";

	/** Oldest entries are dropped beyond this many. */
	static final int MAX_HISTORY_COUNT = 50;

	private static final Pattern MAIL_ADDRESS = Pattern.compile(
			"^[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

	/**
	 * Adds one entry at the head of the history. An entry with the same title and the same
	 * addresses is moved to the head instead of being stored twice.
	 */
	public void addUserManagementHistory(String title, List<String> addressList) {
		// A null or empty address list adds nothing and leaves the stored history untouched.
		if (addressList == null || addressList.isEmpty()) {
			return;
		}
		// A null title is stored as empty, so it matches a plain invitation.
		String groupTitle = (title != null) ? title : "";
		List<Object> history = getUserManagementHistory();
		// Walks backwards so removing an item does not shift the ones still to be checked.
		for (int i = history.size() - 1; i >= 0; i--) {
			Object obj = history.get(i);
			if (obj instanceof Map) {
				Map<?, ?> entry = (Map<?, ?>) obj;
				// List equality compares order too, so the same addresses in another order count
				// as a different entry.
				if (groupTitle.equals(entry.get(KEY_GROUP_TITLE)) && addressList.equals(entry.get(KEY_ADDRESS_LIST))) {
					history.remove(i);
				}
			}
		}
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put(KEY_GROUP_TITLE, groupTitle);
		// A copy, so later changes to the caller's list do not reach the history.
		entry.put(KEY_ADDRESS_LIST, new ArrayList<String>(addressList));
		history.add(0, entry);
		// Oldest entries sit at the tail; adding to a full history of 50 gives 51 and drops the
		// last one.
		while (history.size() > MAX_HISTORY_COUNT) {
			history.remove(history.size() - 1);
		}
		// The filtered list is written back, so malformed stored entries disappear on every add.
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.USER_MANAGEMENT_HISTORY, history);
	}

	/**
	 * The stored entries, newest first; an empty list when there are none.
	 */
	public static List<Object> getUserManagementHistory() {
		List<Object> history = new ArrayList<Object>();
		List<?> stored = NtUserDefaults.getInstance().getListValue(NtUserDefaultsConstants.Keys.USER_MANAGEMENT_HISTORY);
		if (stored != null) {
			for (Object obj : stored) {
				// Entries without an address list cannot be shown, so they are left out.
				if (obj instanceof Map && ((Map<?, ?>) obj).get(KEY_ADDRESS_LIST) instanceof List) {
					history.add(obj);
				}
			}
		}
		return history;
	}

	public static void allRemoveUserManagementHistory() {
		NtUserDefaults.getInstance().removeValue(NtUserDefaultsConstants.Keys.USER_MANAGEMENT_HISTORY);
	}

	/**
	 * Whether the text is one mail address (local part, "@", and a domain with at least one dot).
	 */
	public static boolean isMailaddress(String address) {
		if (address == null) {
			return false;
		}
		// Trimming first lets leading or trailing spaces pass.
		return MAIL_ADDRESS.matcher(address.trim()).matches();
	}
}
