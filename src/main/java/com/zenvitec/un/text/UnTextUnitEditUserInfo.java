/*
 * Pairs a unit id with an edit user id as a value object. It is built only through the factory and
 * compared by both fields, so equal pairs collapse in hash sets and maps.
 */
package com.zenvitec.un.text;

/**
 * テキストユニットの編集情報(ユニットIDと編集ユーザーID)を保持することが目的のクラスです。
 */
public class UnTextUnitEditUserInfo {

	private String _unitId;
	private String _editUserId;
	
	/**
	 * Being private, this constructor makes createTextUnitEditUserInfo the only way to build an
	 * instance.
	 */
	private UnTextUnitEditUserInfo() {
		
	}
	
	public static UnTextUnitEditUserInfo createTextUnitEditUserInfo(String unitId, String editUserId) {
		UnTextUnitEditUserInfo info = new UnTextUnitEditUserInfo();
		info._unitId = unitId;
		info._editUserId = editUserId;
		return info;
	}
	
	@Override
	public boolean equals(Object o) {
		
		if (!(o instanceof UnTextUnitEditUserInfo)) {
			return false;
		}
		
		UnTextUnitEditUserInfo other = (UnTextUnitEditUserInfo) o;
		
		// UNITIDが違う場合
		if (!this._unitId.equals(other._unitId)) return false;
		
		// 同じUnit内で編集者も同じ場合は同一とみなす
		if (!this._editUserId.equals(other._editUserId)) return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, using 31 as the multiplier, so equal
		// objects get equal hash codes.
		int result = (_unitId == null) ? 0 : _unitId.hashCode();
		result = 31 * result + ((_editUserId == null) ? 0 : _editUserId.hashCode());
		return result;
	}

	public String getUnitId() {
		return _unitId;
	}

	public String getEditUserId() {
		return _editUserId;
	}
}
