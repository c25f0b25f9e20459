/*
 * Locates and opens the contents database for one pair of drive ID and local cache ID. The static
 * helpers build a directory for the pair under the base database directory and a file name from
 * both IDs. createDatabaseHelper then supplies the contents schema helper for that path.
 */
package com.zenvitec.sd;

import java.io.File;

public class SdDriveContentsMOCManager extends SdManagedObjectContextManager {

    private String m_driveId;
    private String m_localCacheId;

    private static final String DATABASE_NAME_PREFIX = "MMJSdDriveContentsContext"; //$NON-NLS-1$

    public static String getDatabaseFileDirWithDriveId(String driveId, String localCacheId) {
        // With driveId "d1" and localCacheId "c1" this yields "<base>/d1_c1".
        return getDatabaseFileDir() + "/" + String.format("%s_%s", driveId, localCacheId); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static String getDatabaseFilePathWithDriveId(String driveId, String localCacheId) {
        // mkDir
        final String datadir = getDatabaseFileDirWithDriveId(driveId, localCacheId);
        File dir = new File(datadir);
        if (dir.exists() == false) {
            // mkdir creates only the last directory level, so the base directory must already
            // exist.
            dir.mkdir();
        }

        // For the same IDs the file is "<base>/d1_c1/MMJSdDriveContentsContext_d1_c1.sqlite".
        return datadir + "/" + String.format("%s_%s_%s.sqlite", DATABASE_NAME_PREFIX, driveId, localCacheId); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public SdDriveContentsMOCManager(String driveId, String localCacheId) {
        super(getDatabaseFilePathWithDriveId(driveId, localCacheId));

        m_driveId = driveId;
        m_localCacheId = localCacheId;
    }

    /**
     * Takes a ready path and leaves the drive and cache IDs null, so getDriveId and
     * getDocumentIdSuffix return null.
     */
    protected SdDriveContentsMOCManager(String dbPath) {
        super(dbPath);
    }

    @Override
    protected SdDatabaseHelper createDatabaseHelper() {
        return new SdDriveContentsDatabaseHelper(m_dbpath);
    }

    public String getDriveId() {
        return m_driveId;
    }

    public String getLocalCacheId() {
        return m_localCacheId;
    }

    public String getDocumentIdSuffix() {
        // ノートIDサフィクスにはドライブIDを使う
        return m_driveId;
    }
}
