/*
 * Points the base context manager at a fixed database file and gives it an SdDriveDatabaseHelper
 * bound to m_dbpath.
 */
package com.zenvitec.sd;

/**
 * Context manager of the database that lists the shared drives (SdMODrive, SdMODiscardedDrive).
 */
public class SdDriveMOCManager extends SdManagedObjectContextManager {

    private final static String DATABASE_NAME = "MMJSdDriveContext.sqlite"; //$NON-NLS-1$

    public SdDriveMOCManager()
    {
        // Runs inside the super call, so the path comes from a static helper and not from instance
        // state.
        super(getDatabaseFilePathWithFileName(DATABASE_NAME));
    }

    // implements SdManagedObjectContextManager protocol
    @Override
    protected SdDatabaseHelper createDatabaseHelper() {
        return new SdDriveDatabaseHelper(m_dbpath);
    }
}
