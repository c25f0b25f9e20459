package com.zenvitec.nt;

/**
 * Links a unit to the user editing it; instances come only from createUnitEditUserInfo.
 */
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
     * equals is overridden without hashCode, so equal instances may land in different hash
     * buckets.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NtUnitEditUserInfo)) return false;
        NtUnitEditUserInfo dst = (NtUnitEditUserInfo)obj;
        // Both ids must be non-null on this instance or a NullPointerException is thrown.
        if (! (this._unitId.equals(dst._unitId)))     return false;
        if (! (this._editUserId.equals(dst._editUserId)))    return false;
        return true;
    }

    
    public String getUnitId() { return _unitId; }
    public String getEditUserId() { return _editUserId; }

}
