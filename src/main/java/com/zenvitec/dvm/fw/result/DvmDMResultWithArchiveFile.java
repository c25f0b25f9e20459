/*
 * Result that takes an archive File from the "archiveFile" map entry in initWithDictionary and
 * returns itself; a missing entry leaves the file null, and a non-File value throws
 * ClassCastException.
 */
package com.zenvitec.dvm.fw.result;

import com.zenvitec.dvm.fw.DvmDocumentManagerResult;

import java.io.File;
import java.util.Map;

public class DvmDMResultWithArchiveFile extends DvmDocumentManagerResult
{
	private File m_archiveFile;
	
	//
	// DvmDocumentManagerResult
	//
	
	@Override
	public Object initWithDictionary(Map<String,Object> dic){
		setArchiveFile((File)dic.get("archiveFile"));
		return this;
	}
	
	private void setArchiveFile(File val) {
		m_archiveFile = val;
	}
	
	public File getArchiveFile() {
		return m_archiveFile;
	}
}
