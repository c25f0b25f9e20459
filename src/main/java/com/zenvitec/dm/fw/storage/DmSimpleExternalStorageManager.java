/*
 * Gives file access where data lives on external storage under a folder named for the package,
 * while cache still uses the internal app cache. Most operations pass the root and relative path
 * to the inherited *Inner helpers. deleteCache, exists and existsCache instead build the path by
 * plain string concatenation. One instance, created when the class loads, is returned by
 * getInstance.
 */
package com.zenvitec.dm.fw.storage;

import android.content.Context;
import android.os.Environment;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.InputStream;

public class DmSimpleExternalStorageManager extends DmBasicStorageManagerAbstract implements IDmStorageManager{

	//======================================
	// ATTRIBUTE
	//======================================
	private static DmSimpleExternalStorageManager _instance = new DmSimpleExternalStorageManager();
	
	
	//======================================
	// METHOD
	//======================================
	
	public synchronized static DmSimpleExternalStorageManager 
		getInstance(String componentServiceKey) {
		
		// Returns the instance created when the class was initialised.
		return _instance;
	}	 
	
	
	//======================================
    // METHOD : constructor
    //======================================
	private DmSimpleExternalStorageManager() {
	}


	@Override
	public boolean write(InputStream is, String dest, boolean overwrite) {
		// dest is relative to the external data root built by getDataRootPath.
		return writeInner(is, getDataRootPath(), dest, overwrite);
	}
	
	@Override
	public InputStream read(String src) {
		return readInner(getDataRootPath(), src);
	}
	
	@Override
	public boolean delete(String target) {
		return deleteInner(getDataRootPath(), target);
	}
	
	@Override
	public boolean move(String src, String dest, boolean overwrite) {
		return moveInner(getDataRootPath(), src, dest, overwrite);
	}

	@Override
	public boolean copy(String src, String dest, boolean overwrite) {
		return copyInner(getDataRootPath(), src, dest, overwrite);
	}

	@Override
	public boolean copyCache(String src, String dest, boolean overwrite) {
		// Cache paths are rooted in internal storage even in this external manager.
		return copyInner(getCacheRootPath(), src, dest, overwrite);
	}

	@Override
	public boolean deleteCache(String target) {
		// Plain concatenation adds no separator, so target must start with one: a root "<cache>"
		// and "/a.txt" give "<cache>/a.txt", while "a.txt" gives "<cache>a.txt".
		String path = getCacheRootPath() +  target;
		File p = new File(path);
		// A missing target counts as deleted: it returns true and only logs a warning.
		if(!p.exists()){
			CmLog.warn("remove path\"%s\" is not exists. return true.",path);
			return true;
		}
		// File.delete returns false for a non-empty directory or when the removal fails.
		return p.delete();
	}
	@Override
	public boolean moveCache(String src, String dest, boolean overwrite) {
		return moveInner(getCacheRootPath(), src, dest, overwrite);
	}

	@Override
	public InputStream readCache(String src) {
		return readInner(getCacheRootPath(), src);
	}

	@Override
	public boolean writeCache(InputStream is, String dest, boolean overwrite) {
		return writeInner(is, getCacheRootPath(), dest, overwrite);
	}

	@Override
	public synchronized boolean exists(String check) {
		// Concatenated like deleteCache, so check needs a leading separator to land inside the
		// data root.
		String path = getDataRootPath() +  check;
		File checkFile = new File(path);
		return checkFile.exists();
	}

	@Override
	public synchronized boolean existsCache(String check) {
		// Same concatenation rule, against the cache root.
		String path = getCacheRootPath() +  check;
		File checkFile = new File(path);
		return checkFile.exists();
	}

	@Override
	public String getCacheRootPath() {
		// Internal app cache, the same root as the internal manager uses.
		return CmUtils.getApplicationContext().getCacheDir().getAbsolutePath();
	}

	@Override
	public String getDataRootPath() {
		// The root is built as "<external storage>/<package name>/data" and looked up fresh on
		// each call.
		File sdPath = Environment.getExternalStorageDirectory();
		Context context = CmUtils.getApplicationContext();
	    String packageName = context.getPackageName();
		sdPath = new File(sdPath, packageName);
		// The leading slash in "/data" is treated as a relative child by File, so it is appended
		// under the package folder.
		sdPath = new File(sdPath, "/data");
		return sdPath.getAbsolutePath();
	}
	
}
