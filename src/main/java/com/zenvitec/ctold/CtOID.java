/*
 * Abstract object id whose only operation tests identity against another id.
 */
package com.zenvitec.ctold;

/**
 * 2つのOIDの同一性を確認するinterface。<br>
 */
public interface CtOID {
    
    boolean isEqualsToId(CtOID aCtOID);    

}
