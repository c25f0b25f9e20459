/*
 * Result whose initWithDictionary reads the "documentId" entry as a String and returns itself, so
 * the call can be chained; a missing entry leaves the id null.
 */
package com.zenvitec.dvm.fw.result;

import com.zenvitec.dvm.fw.DvmDocumentManagerResult;

import java.util.Map;

public class DvmDMResultWithDocId extends DvmDocumentManagerResult
{
	private String m_documentId;
	
	//
	// DvmDocumentManagerResult
	//
	
	@Override
	public Object initWithDictionary(Map<String,Object> dic){
		setDocumentId((String)dic.get("documentId"));
		return this;
	}
	
	private void setDocumentId(String val) {
		m_documentId = val;
	}
	
	public String getDocumentId() {
		return m_documentId;
	}
}
