/*
 * Result that exposes one offline flag, false by default.
 */
package com.zenvitec.dvm.fw.result;

import com.zenvitec.dvm.fw.DvmDocumentManagerResult;

import java.util.Map;

public class DvmDMResultWithOfflineFlag extends DvmDocumentManagerResult
{
	//
	// member variables
	//
	
	private boolean m_isOffline = false;
    
    //
    // DvmDocumentManagerResult
    //
    
    @Override
    public Object initWithDictionary(Map<String,Object> dic) {
		// Only a present key changes the flag, so a map without "isOffline" keeps the default of
		// false.
		if (dic.containsKey("isOffline")) {
			m_isOffline = (Boolean)dic.get("isOffline"); 
		}
		return this;
    }

    public boolean isOffline() {
		return m_isOffline ;
    }
}
