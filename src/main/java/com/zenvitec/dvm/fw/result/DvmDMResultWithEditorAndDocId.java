/*
 * Extends the editor result with a document id.
 */
package com.zenvitec.dvm.fw.result;

import java.util.Map;

public class DvmDMResultWithEditorAndDocId extends DvmDMResultWithEditor
{
	private String m_documentId;

	//
	// DvmDMResultWithEditor
	//

	@Override
	public Object initWithDictionary(Map<String,Object> dic) {
		// The parent reads "editor" first, and then this class adds "documentId", so one map fills
		// both fields.
		super.initWithDictionary(dic);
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
