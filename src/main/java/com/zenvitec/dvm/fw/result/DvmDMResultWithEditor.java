/*
 * Result that carries a document editor taken from the map's "editor" entry in initWithDictionary,
 * which returns the same object. A missing entry leaves the editor null, and a value that does not
 * implement IDvmDocumentEditor throws ClassCastException.
 */
package com.zenvitec.dvm.fw.result;

import com.zenvitec.dvm.fw.DvmDocumentManagerResult;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;

import java.util.Map;

public class DvmDMResultWithEditor extends DvmDocumentManagerResult
{
	private IDvmDocumentEditor m_documentEditor;
	
	//
	// DvmDocumentManagerResult
	//
	
	@Override
	public Object initWithDictionary(Map<String,Object> dic){
		setDocumentEditor((IDvmDocumentEditor)dic.get("editor"));
		return this;
	}

	private void setDocumentEditor(IDvmDocumentEditor val) {
		m_documentEditor = val;
	}
	
	public IDvmDocumentEditor getDocumentEditor() {
		return m_documentEditor;
	}
}
