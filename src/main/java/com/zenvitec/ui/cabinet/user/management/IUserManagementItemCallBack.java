/*
 * Declares the row-tap events a list adapter sends to its host; single items travel as strings, a
 * group as its index, and the add-all and remove-all events carry no arguments.
 */
package com.zenvitec.ui.cabinet.user.management;

/**
 * The taps on the rows of a user management list (UserManagementListAdapter): add or remove one
 * address, add or remove all, open a group of the history.
 */
public interface IUserManagementItemCallBack {
	public void OnManagementItemAddItem(String item);
	public void OnManagementItemAddItemNotFiltering(String item);
	public void OnManagementItemRemoveItemNotFiltering(String item);
	public void OnManagementItemAddAll();
	public void OnManagementItemRemoveAll();
	public void OnManagementItemOpenGroup(int groupIndex);
}
