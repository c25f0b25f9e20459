/*
 * Manages stored contents for library document templates under the contents type
 * library_documenttemplate, reusing the write and delete logic of DmContentsManagerBaseAbstract
 * through one shared instance. After a successful write or delete of the documenttemplate file
 * type, it clears the compatibility cache that NtCompatibilityUtil keeps for that entity as a
 * Document.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;
import com.zenvitec.nt.NtCompatibilityUtil;

import java.io.File;

public class DmLibraryDocumentTemplateContentsManager extends DmContentsManagerBaseAbstract {
	
	public static final String CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE = "library_documenttemplate";

	/**
	 * シングルトンインスタンス
	 */
	static private DmLibraryDocumentTemplateContentsManager _instance = new DmLibraryDocumentTemplateContentsManager(new DmContentsContext(CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE));

	/**
	 * コンストラクタ
	 * @param context ContentsManagerContext
	 */
	protected DmLibraryDocumentTemplateContentsManager(DmContentsContext context) {
		super(context);
	}

	static public DmLibraryDocumentTemplateContentsManager getInstance(){
		return _instance;
	}


	@Override
	public synchronized boolean writeContentsDataFromFile(File srcFile, String entityId, String fileType) {
		// The compatibility cache is cleared only when the base write succeeded and the file type
		// is exactly documenttemplate; other file types and failed writes leave it untouched.
		boolean ret = super.writeContentsDataFromFile(srcFile, entityId, fileType);
		if(ret && "documenttemplate".equals(fileType)){
			NtCompatibilityUtil.removeUncompatibleCache(entityId, NtCompatibilityUtil.CompatibleType.Document);
		}
		return ret;
	}
	
	/**
	 * Synchronized like the write, so a delete and its cache clearing cannot interleave with a
	 * write on this manager.
	 */
	@Override
	public synchronized boolean deleteContentsData(String entityId, String fileType) {
		boolean ret = super.deleteContentsData(entityId, fileType);
		if(ret && "documenttemplate".equals(fileType)){
			NtCompatibilityUtil.removeUncompatibleCache(entityId, NtCompatibilityUtil.CompatibleType.Document);
		}
		return ret;
	}
}
