/*
 * Resolves where one private drive keeps its document files. Contents and the operation log live
 * under the drive's data directory, and thumbnails live under its cache directory. The private id
 * comes from the context manager given to the constructor, which is cast to
 * SdPrivateDriveContentsMOCManager, so the manager must be built with that type. Each path helper
 * creates only the last directory level, with a single mkdir, so parent directories must already
 * exist.
 */
package com.zenvitec.sd;

import com.zenvitec.sd.cs.SdCloudServiceContext;

import java.io.File;
import java.util.Date;

public class SdPrivateDriveDocumentManager extends SdDriveDocumentManager {

    private final static String DOCUMENT_CONTENTS_DIR = "contents";
    private final static String DOCUMENT_THUMBNAILS_DIR = "thumbnails";
    private final static String DOCUMENT_OPERATION_LOG_DIR = "oplog";

    /**
     * The path is returned even if the directory could not be created, so callers may receive a
     * path that does not exist yet.
     */
    public static String documentContentsDirPathWithPrivateId(String privateId) {
        String privateDriveDataDir = SdPrivateDriveManager.getPrivateDriveDataDirWithPrivateId(privateId);
        String contentsDir = privateDriveDataDir + "/" + DOCUMENT_CONTENTS_DIR;

        File dataDir = new File(privateDriveDataDir);
        File contentsDirFile = new File(contentsDir);
        if (!contentsDirFile.exists()) {
            // only create the subdirectory when the drive data directory itself exists
            if (dataDir.exists()) {
                contentsDirFile.mkdir();
            }
        }
        return contentsDir;
    }

    public static String documentThumbnailDirPathWithPrivateId(String privateId) {
        String cachesDir = SdPrivateDriveManager.getPrivateDriveCacheDirWithPrivateId(privateId);
        String thumbnailsDir = cachesDir + "/" + DOCUMENT_THUMBNAILS_DIR;

        // Unlike the contents directory, this one is created without checking its parent first;
        // mkdir returns false and creates nothing if the cache directory is missing.
        File thumbnailsDirFile = new File(thumbnailsDir);
        if (!thumbnailsDirFile.exists()) {
            thumbnailsDirFile.mkdir();
        }

        return thumbnailsDir;
    }

    public SdPrivateDriveDocumentManager(SdDriveContentsMOCManager mocForDrive, SdCloudServiceContext cloudServiceContext) {
        super(mocForDrive, cloudServiceContext);
    }

    protected String internalPrivateId() {
        return ((SdPrivateDriveContentsMOCManager)m_managedObjectContextManager).getPrivateId();
    }

    /**
     * Always null for private drives; the path helpers here key everything on the private id
     * instead.
     */
    @Override
    protected String internalDriveId() {
        return null;
    }

    @Override
    protected String internalThumbnailDir() {
        return documentThumbnailDirPathWithPrivateId(internalPrivateId());
    }

    @Override
    protected String internalLocationId() {
        return SdPrivateDriveManager.getInstance().getLocationId();
    }

    @Override
    protected String internalDriveLastUpdateRevision() {
        return SdPrivateDriveManager.getInstance().getLastUpdateRevisionByPrivateId(internalPrivateId());
    }

    @Override
    protected String cacheDirPath() {
        return SdPrivateDriveManager.getPrivateDriveCacheDirWithPrivateId(internalPrivateId());
    }

    @Override
    public String contentsPathWithDocId(String documentId) {
        return documentContentsDirPathWithPrivateId(internalPrivateId()) + "/" + documentId;
    }

    @Override
    public String thumbnailPathWithDocId(String documentId, String revision, Date contentsUpdate) {
        // A null update date becomes -1 so the name stays well formed. For example, doc "d1",
        // revision "r2" and time 1500 give "d1_r2_1500", and no date gives "d1_r2_-1". A new
        // revision or update time therefore yields a new file name rather than overwriting the old
        // one.
        long contentsUpdateTime = (contentsUpdate != null) ? contentsUpdate.getTime() : -1L;
        String fileName = String.format("%s_%s_%d", documentId, revision, contentsUpdateTime);
        return documentThumbnailDirPathWithPrivateId(internalPrivateId()) + "/" + fileName;
    }

    /**
     * Follows the same rule as the contents directory: the oplog subdirectory is created only when
     * the drive data directory exists.
     */
    public String logDirForOperation() {
        String privateDriveDataDir = SdPrivateDriveManager.getPrivateDriveDataDirWithPrivateId(internalPrivateId());
        String logDir = privateDriveDataDir + "/" + DOCUMENT_OPERATION_LOG_DIR;

        File dataDir = new File(privateDriveDataDir);
        File logDirFile = new File(logDir);
        if (!logDirFile.exists()) {
            // only create the subdirectory when the drive data directory itself exists
            if (dataDir.exists()) {
                logDirFile.mkdir();
            }
        }
        return logDir;
    }

}
