/*
 * Holds a pen identifier and an ink identifier, either of which may be null. Instances compare by
 * both strings, and null matches only null.
 */
package com.zenvitec.mazecapi;

public class StrokePenInfo {
    private String _penId;
    private String _inkId;
    
    public StrokePenInfo(String penId, String inkId) {
        _penId = penId;
        _inkId = inkId;
    }
    
    public String getPenID() {
        return _penId;
    }
    
    public String getInkID() {
        return _inkId;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StrokePenInfo)) {
            return false;
        }
        
        StrokePenInfo other = (StrokePenInfo) obj;
        // The reference check lets two nulls, or the same string object, pass at once. Otherwise a
        // single null or different text makes the objects unequal.
        if (_penId != other._penId) {
            if (_penId == null || other._penId == null ||
                !_penId.equals(other._penId))
            {
                return false;
            }
        }
        if (_inkId != other._inkId) {
            if (_inkId == null || other._inkId == null ||
                !_inkId.equals(other._inkId))
            {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // Null strings add nothing and the two string hashes are XORed. A pen and an ink with the
        // same text therefore cancel to 0, as do two nulls.
        int hashCode = 0;
        if (_penId != null) {
            hashCode ^= _penId.hashCode();
        }
        if (_inkId != null) {
            hashCode ^= _inkId.hashCode();
        }
        return hashCode;
    }
}
