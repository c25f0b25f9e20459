/*
 * Supplies the path of the private drive registry database, a fixed file name in a hidden
 * subdirectory of the private data directory, and pairs it with SdPrivateDriveDatabaseHelper for
 * schema creation and upgrades.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmUtils;

import java.io.File;

public class SdPrivateDriveMOCManager extends SdManagedObjectContextManager {

    private final static String DATABASE_NAME = "MMJSdPrivateDriveContext.sqlite";
    private final static String DATABASE_DIR = "/.sdprivate";

    public static String getDatabaseFileDir() {
        return CmUtils.getPrivateDataDirectory() + DATABASE_DIR;
    }

    public static String getDatabaseFilePathWithFileName(String dbFileName) {
        String dbDir = getDatabaseFileDir();
        File dbDirFile =  new File(dbDir);
        // A single mkdir is used, so the private data directory itself must already exist.
        if (!dbDirFile.exists()) {
            dbDirFile.mkdir();
        }
        return dbDir + "/" + dbFileName;

    }

    public SdPrivateDriveMOCManager()
    {
        super(getDatabaseFilePathWithFileName(DATABASE_NAME));
    }

    // implements SdManagedObjectContextManager protocol
    @Override
    protected SdDatabaseHelper createDatabaseHelper() {
        return new SdPrivateDriveDatabaseHelper(m_dbpath);
    }
}
