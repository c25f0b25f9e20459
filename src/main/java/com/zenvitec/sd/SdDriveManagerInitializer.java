/*
 * Startup routine that deletes the temp directory, migrates the drive-management database, then
 * migrates each drive's contents database, and finally asks DvmDriveManager to clean up discarded
 * drives. Each drive's migration runs in its own try, so one failing drive is logged and the loop
 * moves on to the next.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.sd.entities.SdMODrive;

import java.util.List;

public class SdDriveManagerInitializer {
    private SdDriveManagerInitializer() {
    }

    public static void doInitialize() {
        SdUtils.deleteTempDir();

        doMigration();
        DvmDriveManager.getInstance().clearnupDiscardedDrives();
    }

    public static void doMigration() {
        SdDriveMOCManager driveMOCManager = new SdDriveMOCManager();
        // Without a database file there is nothing to migrate, and the main context is never set
        // up.
        if (!driveMOCManager.isDbFileExists()) {
            return;
        }

        // ドライブ管理DBのマイグレーションを行う。

        driveMOCManager.doMigration();
        driveMOCManager.setupMainContext();

        SdDriveMOManager moManager = new SdDriveMOManager();
        // The child context is requested only after setupMainContext; it is closed in finally and
        // the manager is discarded last.
        SdManagedObjectContext context = driveMOCManager.createChildContext();
        try {
            List<SdMODrive> driveMOs = moManager.getDriveAll(context);
            for (SdMODrive driveMO : driveMOs) {
                // ドライブの中身のマイグレーションも行う。

                SdDriveContentsMOCManager driveContentsMOCManager = new SdDriveContentsMOCManager(driveMO.getId(), driveMO.getLocalCacheId());
                try {
                    if (driveContentsMOCManager.isDbFileExists()) {
                        driveContentsMOCManager.doMigration();
                    }
                } catch (Exception e) {
                    CmLog.error("[SdDriveManagerInitializer] :: ERROR doMigration: %s", e.getMessage());
                } finally {
                    // Discarding in finally releases each per-drive manager even when its
                    // migration throws.
                    driveContentsMOCManager.discard();
                }
            }
        } catch (Exception e) {
            // A failure outside a single drive's migration is only logged, so startup
            // continues.
            CmLog.error("[SdDriveManagerInitializer] :: ERROR doMigration: %s", e.getMessage());
        } finally {
            if (context != null) {
                context.close();
            }
        }

        driveMOCManager.discard();
    }
}
