/*
 * Defines the schema for a drive's contents database: tags, tag order, thumbnails, folders,
 * documents, document tags, pool documents, rooms and search data. On first creation, onCreate
 * builds every table and seeds a root tag-order row and a root folder, both at "/". For an older
 * file, onUpgrade calls upgrade once for each version after the stored one, up to
 * DATABASE_VERSION. The steps therefore run in order, and each only has to move the schema forward
 * from the previous version.
 */
package com.zenvitec.sd;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentRoom;
import com.zenvitec.sd.entities.SdMODocumentSearchData;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOPoolDocument;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import com.zenvitec.sd.entities.SdMOThumbnailCache;

import java.sql.SQLException;
import java.util.Date;

public class SdDriveContentsDatabaseHelper extends SdDatabaseHelper {

    /**
     * Raising this needs a matching case in upgrade for the new number. A version with no case
     * passes through the switch without any change.
     */
    private static final int DATABASE_VERSION = 3;

    public SdDriveContentsDatabaseHelper(String dbpath) {
        super(dbpath, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // Tables are built from the entity classes' ORMLite annotations. This set must end
            // with the same columns that upgrade adds, so a fresh database and an upgraded one
            // have the same schema.
            TableUtils.createTable(connectionSource, SdMOTag.class);
            TableUtils.createTable(connectionSource, SdMOTagOrder.class);
            TableUtils.createTable(connectionSource, SdMOThumbnailCache.class);
            TableUtils.createTable(connectionSource, SdMOFolder.class);
            TableUtils.createTable(connectionSource, SdMODocument.class);
            TableUtils.createTable(connectionSource, SdMODocumentTag.class);
            TableUtils.createTable(connectionSource, SdMOPoolDocument.class);
            TableUtils.createTable(connectionSource, SdMODocumentRoom.class);
            TableUtils.createTable(connectionSource, SdMODocumentSearchData.class);

            // ルートのタグ順とフォルダを初期データとしていれておく
            Dao<SdMOTagOrder, Object> tagOrderDao = getDao(SdMOTagOrder.class);
            Dao<SdMOFolder, Object> folderDao = getDao(SdMOFolder.class);
            {
                Date nowTime = new Date();

                SdMOTagOrder mo = new SdMOTagOrder();
                mo.setId("/");
                mo.setUpdate(nowTime);
                mo.setUpdateFlag(false);
                tagOrderDao.create(mo);

                SdMOFolder folder = new SdMOFolder();
                // The root folder tops the tree: its path is "/", its depth is 0, and its delete
                // flag is cleared.
                folder.setAbsPath("/");
                folder.setDepth(0);
                folder.setChildrenOrderUpdate(nowTime);
                folder.setChildrenOrderUpdateFlag(false);
                folder.setUpdate(nowTime);
                folder.setUpdateFlag(false);
                folder.setDeleteFlag(false);
                folderDao.create(folder);
            }
        }
        catch (SQLException e) {
            // Here a failure is only logged and onCreate returns normally, unlike onUpgrade, which
            // rethrows. Any tables created before the failing call remain.
            CmLog.error(e, "Failed to create db"); //$NON-NLS-1$
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The pre-increment makes the first step the version after the stored one. For
            // example, stored 1 and target 3 runs upgrade(2) and then upgrade(3), while equal
            // versions run nothing.
            while (++oldVersion <= newVersion) {
                upgrade(db, connectionSource, oldVersion);
            }
        }
        catch (SQLException e) {
            // If one step throws, the later steps are skipped and the failure is rethrown, so the
            // version is not recorded as upgraded.
            CmLog.error(e, "Failed to upgrade db"); //$NON-NLS-1$
            throw new RuntimeException(e);
        }
    }

    /**
     * oldVersion here is the version being reached, not the one being left. Case 2 therefore holds
     * the changes that take a version-1 file to version 2.
     */
    private void upgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion) throws SQLException {
        switch (oldVersion) {

            case 2:
                {
                    Dao<SdMODocument, Object> dao = getDao(SdMODocument.class);
                    // Each raw ALTER TABLE adds one column, since SQLite adds only one column per
                    // statement. Columns with a DEFAULT give existing rows that value; the others
                    // are NULL.
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_contentsCreateUserId` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_contentsUpdateUserId` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_localOptions` INTEGER DEFAULT 0;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_options` INTEGER DEFAULT 0;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_optionsOrigin` INTEGER DEFAULT 0;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_optionsRevision` VARCHAR;"); //$NON-NLS-1$
                    // Existing rows get this fixed BIGINT default for f_optionsUpdate instead of
                    // NULL.
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_optionsUpdate` BIGINT DEFAULT 1388534400000;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_optionsUpdateFlag` SMALLINT DEFAULT 0;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_priority` SMALLINT DEFAULT 0;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_trashed` SMALLINT DEFAULT 0;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMODocument` ADD `f_isCopiedShareNote` SMALLINT DEFAULT 0;"); //$NON-NLS-1$
                    // Indexes are created after their columns exist. CREATE INDEX without IF NOT
                    // EXISTS fails if the index is already present, and that makes the whole
                    // upgrade throw.
                    dao.executeRaw("CREATE INDEX `SdMODocument_f_optionsUpdateFlag_idx` ON `SdMODocument` ( `f_optionsUpdateFlag` );"); //$NON-NLS-1$
                    dao.executeRaw("CREATE INDEX `SdMODocument_f_priority_idx` ON `SdMODocument` ( `f_priority` );"); //$NON-NLS-1$
                    dao.executeRaw("CREATE INDEX `SdMODocument_f_trashed_idx` ON `SdMODocument` ( `f_trashed` );"); //$NON-NLS-1$
                    dao.executeRaw("CREATE INDEX `SdMODocument_f_isCopiedShareNote_idx` ON `SdMODocument` ( `f_isCopiedShareNote` );"); //$NON-NLS-1$
                }

                {
                    Dao<SdMOPoolDocument, Object> dao = getDao(SdMOPoolDocument.class);
                    // Pool documents gain company, room, user, options, search data and sequence
                    // columns in the same version-2 step.
                    dao.executeRaw("ALTER TABLE `SdMOPoolDocument` ADD `f_companyId` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMOPoolDocument` ADD `f_roomId` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMOPoolDocument` ADD `f_contentsCreateUserId` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMOPoolDocument` ADD `f_contentsUpdateUserId` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMOPoolDocument` ADD `f_options` INTEGER DEFAULT 0;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMOPoolDocument` ADD `f_optionsRevision` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMOPoolDocument` ADD `f_optionsUpdate` BIGINT DEFAULT 1388534400000;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMOPoolDocument` ADD `f_searchData` VARCHAR;"); //$NON-NLS-1$
                    dao.executeRaw("ALTER TABLE `SdMOPoolDocument` ADD `f_lastSequence` VARCHAR;"); //$NON-NLS-1$
                }

                // The room and search-data tables are new at version 2, so they are created whole
                // here rather than altered.
                TableUtils.createTable(connectionSource, SdMODocumentRoom.class);
                TableUtils.createTable(connectionSource, SdMODocumentSearchData.class);
                break;

            case 3:
                {
                    Dao<SdMODocumentTag, Object> dao = getDao(SdMODocumentTag.class);
                    // IF EXISTS lets this step succeed whether or not the index was ever created.
                    dao.executeRaw("DROP INDEX IF EXISTS `SdMODocumentTag_f_name_idx`;"); //$NON-NLS-1$
                }
                break;
        }
    }

}
