/*
 * Creates and upgrades the SQLite schema for the private drive registry through ORMLite: a new
 * database gets three tables, one each for private drives, drives being merged and discarded
 * drives. An upgrade walks each version above the stored one, and SQL errors are logged rather
 * than rethrown.
 */
package com.zenvitec.sd;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMODiscardedPrivateDrive;
import com.zenvitec.sd.entities.SdMOMergingPrivateDrive;
import com.zenvitec.sd.entities.SdMOPrivateDrive;

import java.sql.SQLException;

public class SdPrivateDriveDatabaseHelper extends SdDatabaseHelper {

    // database version
    private final static int DATABASE_VERSION = 1;

    public SdPrivateDriveDatabaseHelper(String dbpath) {
        super(dbpath, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        try {
            TableUtils.createTable(connectionSource, SdMOPrivateDrive.class);
            TableUtils.createTable(connectionSource, SdMOMergingPrivateDrive.class);
            TableUtils.createTable(connectionSource, SdMODiscardedPrivateDrive.class);
        } catch (SQLException e) {
            CmLog.error(e, "Failed to create db");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The pre-increment makes each call receive the version being reached: going from 1 to
            // 3 calls upgrade with 2, then with 3.
            while (++oldVersion <= newVersion) {
                this.upgrade(db, connectionSource, oldVersion);
            }
        } catch (SQLException e) {
            CmLog.error(e, "Failed to upgrade db");
        }
    }

    private void upgrade(SQLiteDatabase db, ConnectionSource connectionSource, int versionFrom) throws SQLException {

    }

}
