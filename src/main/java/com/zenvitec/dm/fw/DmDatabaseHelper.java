/*
 * Works out where a database file lives and makes sure its folder exists before passing the path
 * to the ORMLite helper.
 */
package com.zenvitec.dm.fw;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.zenvitec.cm.CmUtils;

import java.io.File;

/**
 * Base of the document manager's SQLite helpers (metadata, contents, caches).
 */
abstract public class DmDatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * @param relativePath path of the database file below the app's private data directory,
	 *                     starting with "/"; missing folders are created
	 * @param version      schema version
	 */
	public DmDatabaseHelper(String relativePath, int version) {
		// prepareFilePath and prepareParent are static because they run inside the this(...) and
		// super(...) calls, before the instance exists.
		this(CmUtils.getApplicationContext(), prepareFilePath(relativePath), version);
	}

	/**
	 * @param context  application context
	 * @param filePath absolute path of the database file
	 * @param version  schema version
	 */
	public DmDatabaseHelper(Context context, String filePath, int version) {
		super(context, prepareParent(filePath), null, version);
	}

	private static String prepareFilePath(String relativePath) {
		// Example: "/db/meta.sqlite" ends up under the private data directory, because File joins
		// a child that starts with "/" as a child path rather than as an absolute one.
		return new File(CmUtils.getPrivateDataDirectory(), relativePath).getAbsolutePath();
	}

	private static String prepareParent(String filePath) {
		File parent = new File(filePath).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return filePath;
	}
}
