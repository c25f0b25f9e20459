/*
 * Manages stored contents for library sheet templates under the contents type
 * library_sheettemplate through one shared instance built on DmContentsManagerBaseAbstract. A
 * successful write or delete of the sheettemplate file type is followed by clearing
 * NtCompatibilityUtil's compatibility cache for that entity as a Sheet. Other file types, and
 * failed operations, pass straight through from the base class.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;
import com.zenvitec.nt.NtCompatibilityUtil;

import java.io.File;

public class DmLibrarySheetTemplateContentsManager extends DmContentsManagerBaseAbstract {

	public static final String CONTENTS_TYPE_LIBRARY_SHEETTEMPLATE = "library_sheettemplate";

	/**
	 * シングルトンインスタンス
	 */
	static private DmLibrarySheetTemplateContentsManager _instance = new DmLibrarySheetTemplateContentsManager(new DmContentsContext(CONTENTS_TYPE_LIBRARY_SHEETTEMPLATE));

	/**
	 * コンストラクタ
	 * @param context ContentsManagerContext
	 */
	protected DmLibrarySheetTemplateContentsManager(DmContentsContext context) {
		super(context);
	}

	/**
	 * Synchronized on the class, although it only returns the instance created at class load.
	 */
	synchronized public static DmLibrarySheetTemplateContentsManager getInstance(){
		return _instance;
	}


	@Override
	public synchronized boolean writeContentsDataFromFile(File srcFile, String entityId, String fileType) {
		boolean ret = super.writeContentsDataFromFile(srcFile, entityId, fileType);
		// Clearing runs only after a successful base write and only for the exact file type
		// sheettemplate.
		if(ret && "sheettemplate".equals(fileType)){
			NtCompatibilityUtil.removeUncompatibleCache(entityId, NtCompatibilityUtil.CompatibleType.Sheet);
		}
		return ret;
	}
	
	@Override
	public synchronized boolean deleteContentsData(String entityId, String fileType) {
		boolean ret = super.deleteContentsData(entityId, fileType);
		if(ret && "sheettemplate".equals(fileType)){
			NtCompatibilityUtil.removeUncompatibleCache(entityId, NtCompatibilityUtil.CompatibleType.Sheet);
		}
		return ret;
	}
}
