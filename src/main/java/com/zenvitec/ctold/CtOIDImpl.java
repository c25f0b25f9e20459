/*
 * Wraps a DrUtId from the id generator and delegates identity checks to it.
 */
package com.zenvitec.ctold;

import com.zenvitec.un.draw2.library.utility.id.DrUtId;

/**
 * 2つのCtOIDの同一性を確認するためのメソッドを提供する。
 */

class CtOIDImpl implements CtOID {

    private DrUtId id;
	
    /**
     * DrUtIdを受け取って CtOIDを生成する。
     * 
     * @param id DrUtId
     */
    CtOIDImpl(DrUtId id) {
        this.id  = id;
    }
    
    DrUtId getId() {
    		return this.id;
    }

	@Override
	public boolean isEqualsToId(CtOID aCtOID) {
		
		// The argument must be a non-null CtOIDImpl; any other implementation throws
		// ClassCastException.
		CtOIDImpl idImpl = (CtOIDImpl)aCtOID;
		
		return id.isEqualToId(idImpl.id);
	}
}
