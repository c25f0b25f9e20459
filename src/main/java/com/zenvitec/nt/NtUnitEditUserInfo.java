/*
 * A value object that pairs a unit id with the id of the user editing it. Instances come only from
 * createUnitEditUserInfo, since the constructor is private, and both ids count in equals and
 * hashCode.
 */
package com.zenvitec.nt;

public class NtUnitEditUserInfo {
    private String _editUserId;
    private String _unitId;

    private  NtUnitEditUserInfo() { }

    public static NtUnitEditUserInfo createUnitEditUserInfo(String unitId, String editUserId) {
        NtUnitEditUserInfo unitEditUserInfo = new NtUnitEditUserInfo();
        unitEditUserInfo._unitId = unitId;
        unitEditUserInfo._editUserId = editUserId;
        
        return unitEditUserInfo;
    }

    /**
     * equals and hashCode both depend on the unit id and the edit user id.
     */
    @Override
    public int hashCode() {
        // A null id contributes 0, and the unit id's hash is multiplied by 31 before the user id's
        // is added, so swapping the two ids usually changes the hash.
        int result = (_unitId == null) ? 0 : _unitId.hashCode();
        return 31 * result + ((_editUserId == null) ? 0 : _editUserId.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NtUnitEditUserInfo)) return false;
        NtUnitEditUserInfo dst = (NtUnitEditUserInfo)obj;
        // Both ids are compared with String.equals, so the match is exact and case-sensitive.
        if (! (this._unitId.equals(dst._unitId)))     return false;
        if (! (this._editUserId.equals(dst._editUserId)))    return false;
        return true;
    }

    
    public String getUnitId() { return _unitId; }
    public String getEditUserId() { return _editUserId; }

}
