/*
 * Gives file access inside app-private storage by passing each operation, with a root directory,
 * to the inherited *Inner helpers. Data operations use the private data directory from CmUtils and
 * the *Cache operations use the app cache directory. Both roots are looked up on every call, so an
 * application context must already be available through CmUtils. One instance, created when the
 * class loads, is shared through getInstance.
 */
package com.zenvitec.dm.fw.storage;

import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.InputStream;

/**
 *-----------------------------------------------------------------------------
 * 
 * <pre>
 *  Internal Storage Management Class
 * </pre>
 * 
 */
public class DmInternalStorageManager extends DmBasicStorageManagerAbstract implements IDmStorageManager{
	//======================================
	// ATTRIBUTE
	//======================================
	private static DmInternalStorageManager	_instance = new DmInternalStorageManager();
	
	
	//======================================
	// METHOD
	//======================================
	public static DmInternalStorageManager getInstance() {
		// Returns the single instance created when the class was initialised, so all callers share
		// it.
		return _instance;
	}
	
	@Override
	public boolean write(InputStream is, String dest, boolean overwrite) {
		// Relative dest is resolved by writeInner against the data root looked up just before.
		return writeInner(is, getDataRootPath(), dest, overwrite);
	}
	
	@Override
	public InputStream read(String src) {
		return readInner(getDataRootPath(), src);
	}
	
	@Override
	public boolean delete(String src) {
		return deleteInner(getDataRootPath(), src);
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
	public String getDataRootPath() {//OverRide
		// Not cached: each call asks CmUtils again, so every data operation needs the application
		// context to be set.
		return CmUtils.getPrivateDataDirectory().getAbsolutePath();
	}
	
	@Override
	public String getCacheRootPath() {//OverRide
		// The internal app cache directory of the application context.
		return CmUtils.getApplicationContext().getCacheDir().getAbsolutePath();
	}

	@Override
	public boolean copyCache(String src, String dest, boolean overwrite) {
		// Same helper as copy, only rooted at the cache directory, so src and dest are both
		// relative to the cache.
		return copyInner(getCacheRootPath(), src, dest, overwrite);
	}

	@Override
	public boolean deleteCache(String src) {
		return deleteInner(getCacheRootPath(), src);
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
		String path = getDataRootPath();
		// File(parent, child) inserts the separator itself, so "a.txt" and "/a.txt" both resolve
		// under the data root.
		File file = new File(path, check);
		return file.exists();
	}

	@Override
	public synchronized boolean existsCache(String check) {
		String path = getCacheRootPath();
		// Joined the same way as exists, but against the cache root.
		File file = new File(path, check);
		return file.exists();
	}
	
}
