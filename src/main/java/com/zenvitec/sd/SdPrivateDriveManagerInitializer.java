/*
 * Brings the private drive store to a usable state. It clears the temp directory, migrates the
 * registry database and each drive's contents database, makes sure one drive is marked current and
 * prepares every registered drive. It then merges and cleans up drives through
 * SdPrivateDriveManager. Migration and setup record failures in a shared static flag instead of
 * throwing, and SdPrivateDriveManager._isInitialized is set from that flag, so both steps run
 * again on later calls until one pass succeeds. Each step opens its own context manager and child
 * context and closes or discards them when it ends.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMOPrivateDrive;
import com.zenvitec.sd.entities.SdMOUtils;

import java.util.List;
import java.util.concurrent.Callable;

public class SdPrivateDriveManagerInitializer {

    /**
     * Set by any failure caught during migration or setup and reset at the start of each attempt;
     * migrateAndSetup reads it to decide the initialized state.
     */
    private static boolean sInitFailed = false;

    private SdPrivateDriveManagerInitializer() {

    }

    /**
     * Deletes the temp dir on every call. Migration and setup run until they succeed once per process, but the merge
     * and discarded drive cleanup run on every call.
     */
    public static void doInitialize() {

        SdUtils.deleteTempDir();

        if (SdPrivateDriveManager._isInitialized == false) {
            migrateAndSetup();
        }

        SdPrivateDriveManager.getInstance().mergeMergingPrivateDrive();
        SdPrivateDriveManager.getInstance().clearnupDiscardedPrivateDrives();

    }

    /**
     * Runs migration and setup, and marks the private drive manager initialized only when both
     * succeeded, so a failure is retried on the next call.
     */
    static void migrateAndSetup() {
        // Reset first so that a failure from an earlier attempt does not mark this attempt as
        // failed.
        sInitFailed = false;
        doMigration();
        setupPrivateDrive();
        SdPrivateDriveManager._isInitialized = !sInitFailed;
    }

    public static void doMigration() {

        SdPrivateDriveMOCManager mgr = new SdPrivateDriveMOCManager();
        // Without a registry file there is nothing to migrate, so the whole step is skipped.
        if (mgr.isDbFileExists()) {
            mgr.doMigration();
            mgr.setupMainContext();

            {
                SdPrivateDriveMOManager moMgr = new SdPrivateDriveMOManager();
                final SdManagedObjectContext context = mgr.createChildContext();
                try {
                    final List<SdMOPrivateDrive> prDriveList = moMgr.getPrivateDriveAll(context);
                    for (final SdMOPrivateDrive prDrive : prDriveList) {
                        final String privateId = prDrive.getId();

                        String contentsDBPath = SdPrivateDriveContentsMOCManager.getDatabaseFilePathWithPrivateDriveDataDir(SdPrivateDriveManager.getPrivateDriveDataDirWithPrivateId(privateId));
                        SdPrivateDriveContentsMOCManager mocForDrive = new SdPrivateDriveContentsMOCManager(contentsDBPath, privateId);
                        // Each drive is migrated in its own try block. A failing drive is logged
                        // and marks the attempt failed, and the loop continues with the remaining
                        // drives; its manager is discarded either way.
                        try {
                            if (mocForDrive.isDbFileExists()) {
                                mocForDrive.doMigration();
                            }
                        } catch (Exception e) {
                            sInitFailed = true;
                            CmLog.error("[SdPrivateDriveManagerInitializer] :: ERROR doMigration: %s", e.getMessage());
                        } finally {
                            mocForDrive.discard();
                        }
                    }
                } catch (Exception e) {
                    // A failure outside a single drive's migration is logged and leaves initialization to be retried.
                    sInitFailed = true;
                    CmLog.error("[SdPrivateDriveManagerInitializer] :: ERROR doMigration: %s", e.getMessage());
                } finally {
                    if (context != null) {
                        context.close();
                    }
                }
            }

            mgr.discard();

        }
    }

    public static void setupPrivateDrive() {

        final SdPrivateDriveMOCManager mgr = new SdPrivateDriveMOCManager();
        mgr.setupMainContext();

        final SdValue<String> changedPrivateId = new SdValue<String>();
        {
            final SdPrivateDriveMOManager moMgr = new SdPrivateDriveMOManager();

            final SdManagedObjectContext childContext = mgr.createChildContext();
            try
            {
                SdBlock<Void> block = new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {

                        childContext.callInTransaction(new Callable<Void>() {

                            @Override
                            public Void call() throws Exception {
                                // Runs inside one transaction so that finding or creating the
                                // current drive and flagging it are applied together.
                                SdMOPrivateDrive currentPrivateDrive = moMgr.getCurrentPrivateDrive(childContext);
                                if (currentPrivateDrive == null) {
                                    // With no current drive, a non-merging drive with user id "-1"
                                    // is reused if one exists; otherwise a new drive with a fresh
                                    // private id is created and initialized for that user id.
                                    currentPrivateDrive = moMgr.getPrivateDriveWithoutMergingByUserId("-1", childContext);
                                    if (currentPrivateDrive == null) {
                                        currentPrivateDrive = new SdMOPrivateDrive();
                                        String privateId = moMgr.generatePrivateId(childContext);
                                        currentPrivateDrive.setId(privateId);
                                        SdMOUtils.initializeMOPrivateDrive(currentPrivateDrive, "-1");
                                    }
                                    // Reached for both a found drive and a new one, which is why
                                    // createOrUpdate is used instead of create.
                                    currentPrivateDrive.setCurrent(true);
                                    moMgr.createOrUpdatePrivateDrive(currentPrivateDrive, childContext);
                                    changedPrivateId.setValue(currentPrivateDrive.getId());
                                }

                                return null;
                            }
                        });
                        return null;

                    }
                };
                childContext.performBlock(block);

                // Runs after the current drive is settled, so a drive created just above is
                // prepared too.
                final List<SdMOPrivateDrive> prDriveList = moMgr.getPrivateDriveAll(childContext);
                for (final SdMOPrivateDrive prDrive : prDriveList) {
                    String privateId = prDrive.getId();
                    SdPrivateDriveManager.preparePrivateDrive(privateId);
                }
            } catch (Exception e) {
                sInitFailed = true;
                CmLog.error("[SdPrivateDriveManagerInitializer] :: ERROR setupPrivateDrive: %s", e.getMessage());
            } finally {
                if (childContext != null) {
                    childContext.close();
                }
            }
        }

        mgr.discard();
        changedPrivateId.getValue();

    }


}
