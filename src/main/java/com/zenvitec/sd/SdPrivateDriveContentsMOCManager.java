/*
 * Contents-database manager for a private drive: the database file lives in a "db" folder under
 * the given data directory and is named MMJSdPrivateDriveContentsContext.sqlite. It also keeps the
 * private id, and its document id suffix is "local".
 */
package com.zenvitec.sd;

public class SdPrivateDriveContentsMOCManager extends SdDriveContentsMOCManager {

    public static String getDatabaseFileDirWithPrivateDriveDataDir(String privateDriveDataDir) {
        return privateDriveDataDir + "/" + DATABASE_DIR_NAME;
    }

    /**
     * For a data directory "/d", the path is "/d/db/MMJSdPrivateDriveContentsContext.sqlite".
     */
    public static String getDatabaseFilePathWithPrivateDriveDataDir(String privateDriveDataDir) {
        return getDatabaseFileDirWithPrivateDriveDataDir(privateDriveDataDir) + "/" + SQLITE_FILE_NAME;
    }

    public SdPrivateDriveContentsMOCManager(String dbpath, String privateId) {
        // Only dbpath goes to the parent; the private id is just stored.
        super(dbpath);
        m_privateId = privateId;
    }

    /* getter */
    public String getPrivateId() {
        return m_privateId;
    }

    @Override
    public String getDocumentIdSuffix() {
        return "local";
    }

    /* private */
    private String m_privateId;
    private static final String SQLITE_FILE_NAME = "MMJSdPrivateDriveContentsContext.sqlite";
    private static final String DATABASE_DIR_NAME = "db";
}
