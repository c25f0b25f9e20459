/*
 * Defines the schema for the drive list database, which holds drives and discarded drives.
 * onCreate builds both tables. onUpgrade calls upgrade once for each version after the stored one,
 * up to DATABASE_VERSION, so the schema rises one version at a time.
 */
package com.zenvitec.sd;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMODiscardedDrive;
import com.zenvitec.sd.entities.SdMODrive;

import java.sql.SQLException;

public class SdDriveDatabaseHelper extends SdDatabaseHelper {

    /**
     * Each version above 1 has a case in upgrade, so a new version needs its own case.
     */
    private static final int DATABASE_VERSION = 3;

    public SdDriveDatabaseHelper(String dbpath) {
        super(dbpath, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SdMODrive.class);
            TableUtils.createTable(connectionSource, SdMODiscardedDrive.class);
        }
        catch (SQLException e) {
            // Creation errors are logged but not rethrown, so onCreate returns normally.
            CmLog.error(e, "Failed to create db"); //$NON-NLS-1$
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Stored 1 with target 3 runs upgrade(2) and then upgrade(3); stored 2 runs only
            // upgrade(3).
            while (++oldVersion <= newVersion) {
                upgrade(db, connectionSource, oldVersion);
            }
        }
        catch (SQLException e) {
            // A failed step is logged and rethrown, so the version is not marked as upgraded.
            CmLog.error(e, "Failed to upgrade db"); //$NON-NLS-1$
            throw new RuntimeException(e);
        }
    }

    private void upgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion) throws SQLException {
        switch (oldVersion) {

            // Case labels name the target version. This case takes a version-1 drive table to
            // version 2 by adding the type column, which is 0 for existing rows.
            case 2:
                {
                    Dao<SdMODrive, Object> dao = getDao(SdMODrive.class);
                    dao.executeRaw("ALTER TABLE `SdMODrive` ADD `f_type` INTEGER DEFAULT 0;"); //$NON-NLS-1$
                }
                break;

            case 3:
                {
                    Dao<SdMODrive, Object> dao = getDao(SdMODrive.class);
                    // On existing rows the group and order columns start NULL and f_hidden starts
                    // 0. Indexes on group ID, group order and order are created only after those
                    // columns exist.
                    dao.executeRaw("ALTER TABLE `SdMODrive` ADD `f_groupId` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODrive` ADD `f_groupName` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODrive` ADD `f_groupOrder` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODrive` ADD `f_order` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODrive` ADD `f_hidden` INTEGER DEFAULT 0;"); //$NON-NLS-1$
                    dao.executeRaw("CREATE INDEX `SdMODrive_f_groupId_idx` ON `SdMODrive` ( `f_groupId` );"); //$NON-NLS-1$
                    dao.executeRaw("CREATE INDEX `SdMODrive_f_groupOrder_idx` ON `SdMODrive` ( `f_groupOrder` );"); //$NON-NLS-1$
                    dao.executeRaw("CREATE INDEX `SdMODrive_f_order_idx` ON `SdMODrive` ( `f_order` );"); //$NON-NLS-1$
                }
                break;
        }
    }

}
