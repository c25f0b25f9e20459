/*
 * Holds one list row, which is an address, a group or a title. Each of the three init methods sets
 * the type and resets the fields that do not apply to it. Equality compares only the type and the
 * exact name.
 */
package com.zenvitec.ui.cabinet.user.management;

public class UserManagementItem {
	public enum Type{
		ADDRESS,
		GROUP,
		TITLE,
		UNKNOWN,
	};
	public enum TitleType{
		MANAGER,
		GROUP,
		UNKNOWN,
	};
	
	UserManagementItem.Type _type = Type.UNKNOWN;
	TitleType _titleType = TitleType.UNKNOWN;
	String	_name = "";
	boolean _isAlreadyAdded = false;
	/**
	 * Meaningful only for GROUP items, where it is the position of the group in the owning
	 * dialog's group map list.
	 */
	int		_groupIndex = 0;
	/**
	 * Set by the list owner; it defaults to false and no init method resets it.
	 */
	boolean _isChecked;
	
	public void initAsAddress(String address, boolean isAlreadyAdded) {
		_type = Type.ADDRESS;
		_name = address;
		_isAlreadyAdded = isAlreadyAdded;
		_titleType = TitleType.UNKNOWN;
		_groupIndex = 0;
	}
	public void initAsGroup(String groupName, int groupIndex) {
		_type = Type.GROUP;
		_name = groupName;
		_isAlreadyAdded = false;
		_titleType = TitleType.UNKNOWN;
		_groupIndex = groupIndex;
	}
	public void initAsTitle(String titleName, TitleType titleType) {
		_type = Type.TITLE;
		_name = titleName;
		_isAlreadyAdded = false;
		_titleType = titleType;
		_groupIndex = 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if( o instanceof UserManagementItem ) {
			UserManagementItem that = (UserManagementItem)o;
			if( this._type == that._type ) {
				if( this._name.equals(that._name) ) {
					return true;
				}
			}
		}
		return false;
	}

	// チェックされたアドレスか？.
	public boolean isCheckedAddress() {
		// Title and group rows never count, and neither do already-added addresses, even when
		// checked.
		if( this._type == Type.ADDRESS && !this._isAlreadyAdded && _isChecked )
		{
			return true;
		}
		return false;
	}
}
