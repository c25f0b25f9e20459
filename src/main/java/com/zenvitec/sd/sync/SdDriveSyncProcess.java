/*
 * Runs as a small state machine. beforeProcesses resets the state and finds the drive's document
 * manager. processOne runs the step named by m_syncSequence and advances it. afterProcesses clears
 * the need-sync flag and sends the end event. A failed step sets m_errFlag, which ends the walk
 * through hasMoreNext. Uploads run before the download because the merge skips local rows whose
 * flags are still set. Every database change runs in a child context, inside performBlock and
 * callInTransaction, and the context is closed in a finally block.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveHomeParam;
import com.zenvitec.cs.dc.response.CsGetDriveHomeResponse;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.sd.SdBlock;
import com.zenvitec.sd.SdDriveContentsMOManager;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveMOCManager;
import com.zenvitec.sd.SdDriveMOManager;
import com.zenvitec.sd.SdManagedObjectContext;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.SdValue;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.params.SdDeleteDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDriveDataParams;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.params.SdPutDocumentDataParams;
import com.zenvitec.sd.cs.params.SdPutDriveDataParams;
import com.zenvitec.sd.cs.params.SdSyncStartParams;
import com.zenvitec.sd.cs.response.SdDeleteDocumentDataResult;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;
import com.zenvitec.sd.cs.response.SdPutDocumentDataResult;
import com.zenvitec.sd.cs.response.SdPutDriveDataResult;
import com.zenvitec.sd.cs.response.SdSyncStartResult;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentRoom;
import com.zenvitec.sd.entities.SdMODocumentSearchData;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMODrive;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import com.zenvitec.sd.entities.SdMOUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

//-----------------------------------------------------------------------------------------------------------------
/**
 * Sync of one shared drive (and, through SdPrivateDriveSyncProcess, of the private drive).
 *
 * The steps run one per processOne call:
 * Home (drive home and maintenance text), Setup (maintenance check and sync start), Upload
 * (changed and deleted documents' contents), Meta (changed titles, tags, options, folders, tag
 * definitions and tag order, as "drive.json" in a zip), Download (everything changed on the server
 * since the drive's last revision, merged into the local database), then Complete.
 *
 * Local changes win over server changes for the same item while they are waiting to be sent;
 * once sent, the next download brings the server's state back. Document contents are fetched
 * when a document is opened, so a download only refreshes metadata and drops outdated local
 * contents files.
 */
public class SdDriveSyncProcess extends SdSyncProcess
{
    //-----------------------------------------------------------------------------------------------------------------
    private enum SyncSequence {
        /**
         * Values are listed in the order processOne walks them. Each case sets the next value
         * whatever its step returned, so only m_errFlag stops the walk.
         */
        Home,
        Setup,
        Upload,
        Meta,
        Download,
        /**
         * Complete has no step of its own: hasMoreNext is false on it, and processOne returns 3
         * for it without running anything.
         */
        Complete
    }

    /**
     * The only entry name in the drive-data zip, both in the uploaded archive and in the
     * downloaded one.
     */
    private static final String DRIVE_DATA_ENTRY = "drive.json";
    /**
     * Entry names of the per-document upload archive; the search entry is written only when search
     * data exists.
     */
    private static final String DOCUMENT_META_ENTRY = "meta.json";
    private static final String DOCUMENT_CONTENTS_ENTRY = "contents";
    private static final String DOCUMENT_SEARCH_ENTRY = "search.xml";

    //-----------------------------------------------------------------------------------------------------------------
    protected String m_driveId;
    /**
     * Set by beforeProcesses and used by every step. When no manager exists for the drive it is
     * null, and beforeProcesses has already set m_errFlag.
     */
    protected SdDriveDocumentManager m_driveDocumentManager;
    /**
     * Once true, it stays true until the next beforeProcesses: hasMoreNext then returns false and
     * processOne reports 3.
     */
    protected boolean m_errFlag;
    /**
     * The step to run next; it starts at Home in both the constructor and beforeProcesses.
     */
    private SyncSequence m_syncSequence;
    /**
     * internalFireEventSyncStart checks this before it builds the start event.
     */
    private boolean m_fireEvents;
    private boolean m_specified;
    /**
     * Whether this run sent, merged or removed anything; it is reset in beforeProcesses and
     * reported as "changed" in the end event.
     */
    private boolean m_changed;

    //-----------------------------------------------------------------------------------------------------------------
    public SdDriveSyncProcess(SdSyncIntentService intentService, String driveId) {
        this(intentService, driveId, true);
    }

    /**
     * @param fireEvents whether the per-drive start and end events are sent by this class;
     *                   subclasses that send their own pass false
     */
    public SdDriveSyncProcess(SdSyncIntentService intentService, String driveId, boolean fireEvents) {
        super(intentService);
        this.m_driveId = driveId;
        this.m_fireEvents = fireEvents;
        // beforeProcesses resets the same fields, so one process object can run more than once.
        this.m_syncSequence = SyncSequence.Home;
        this.m_errFlag = false;
        this.m_specified = false;
        this.m_changed = false;
    }

    /**
     * A drive named explicitly by the caller is synced even when it is hidden.
     */
    public void setSpecified(boolean specified) {
        this.m_specified = specified;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public boolean hasMoreNext() {
        // An error ends the run at once, even when steps remain.
        if (this.m_errFlag) {
            return false;
        }
        return SyncSequence.Complete != this.m_syncSequence;
    }

    public void beforeProcesses() {
        // Resetting here lets the same object run again after a finished or failed run.
        this.m_syncSequence = SyncSequence.Home;
        this.m_errFlag = false;
        this.m_changed = false;
        // Looked up fresh on each run, since every step reads its cloud service and contexts
        // through it.
        this.m_driveDocumentManager = internalDocumentManager();
        if (this.m_driveDocumentManager == null) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR beforeProcesses: no document manager for drive %s", m_driveId);
            this.m_errFlag = true;
            // Returning here skips internalPrepareSync and the start event.
            return;
        }
        internalPrepareSync();
        internalFireEventSyncStart();
    }

    public int processOne() {
        boolean ret;
        // Each case runs its step and moves on even when the step fails; the failure is kept in
        // m_errFlag, which hasMoreNext checks before the next call.
        switch (this.m_syncSequence) {
            case Home:
                ret = doGetHome();
                this.m_syncSequence = SyncSequence.Setup;
                break;
            case Setup:
                ret = doSetup();
                this.m_syncSequence = SyncSequence.Upload;
                break;
            case Upload:
                ret = doUploadDocuments();
                this.m_syncSequence = SyncSequence.Meta;
                break;
            case Meta:
                ret = doUploadDriveData();
                this.m_syncSequence = SyncSequence.Download;
                break;
            case Download:
                ret = doDownloadDriveData();
                this.m_syncSequence = SyncSequence.Complete;
                break;
            default:
                // Reached only for Complete, which hasMoreNext already excludes.
                return 3;
        }
        if (!ret) {
            this.m_errFlag = true;
        }
        // Returns 3 whenever the error flag is set, including when an earlier step set it, and 1
        // otherwise. Example: a failing Upload returns 3 and leaves the sequence at Meta.
        return this.m_errFlag ? 3 : 1;
    }

    public void afterProcesses() {
        // The guard is needed because beforeProcesses leaves the manager null when none was found;
        // the need-sync flag is cleared even after a failed run.
        if (this.m_driveDocumentManager != null) {
            this.m_driveDocumentManager.clearNeedSyncFlag();
        }
        // The end event is sent after a failed run too, with error set to true.
        internalFireEventSyncEnd();
    }

    public String getName() {
        return SdDriveSyncProcess.class.getSimpleName();
    }

    @Override
    protected String eventDriveId() {
        return m_driveId;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // steps that the private drive overrides
    //-----------------------------------------------------------------------------------------------------------------
    protected boolean isPrivate() {
        // false here means sync start stores the entry type and internalPrepareSync clears
        // members.
        return false;
    }

    /**
     * Reads the drive's home folder and maintenance text from the cloud service and keeps them in
     * the drive record and the document manager's context.
     */
    protected boolean doGetHome() {
        try {
            final CsGetDriveHomeParam param = new CsGetDriveHomeParam();
            param.driveId = m_driveId;
            // The auto-login wrapper calls the service method by name and returns an untyped
            // result, so it is cast to the expected response.
            final CsGetDriveHomeResponse response = (CsGetDriveHomeResponse) CsCloudService.executeWithAutoLoginFor("executeGetDriveHomeWithParam", param);
            // The step fails on no response, a non-zero error code or a missing home folder; only
            // 11007 also marks the drive as access denied.
            if (response == null || response.errorCode != 0 || response.homeDir == null) {
                if (response != null && response.errorCode == 11007) {
                    internalPutDriveStatusOn(DvmDriveBean.STATUS_ACCESS_DENIED);
                }
                return false;
            }
            // The drive record is kept in the drive manager's context, not in the document
            // manager's context that the later steps use.
            final SdDriveMOCManager driveMOCMgr = DvmDriveManager.getInstance().getManagedObjectContextManager();
            final SdDriveMOManager moMgr = new SdDriveMOManager();
            final SdManagedObjectContext context = driveMOCMgr.createChildContext();
            if (context == null) {
                return false;
            }
            try {
                // If the drive record is missing, no write happens and the step still succeeds;
                // the values then reach only the cloud service context below.
                context.performBlock(new SdBlock<Void>() {
                    public Void call() throws Exception {
                        context.callInTransaction(new Callable<Void>() {
                            public Void call() throws Exception {
                                SdMODrive drive = moMgr.getDriveById(m_driveId, context);
                                if (drive != null) {
                                    drive.setHomeDir(response.homeDir);
                                    drive.setMaintenanceText(response.maintenanceText);
                                    moMgr.updateDrive(drive, context);
                                }
                                return null;
                            }
                        });
                        return null;
                    }
                });
            } finally {
                // The child context is closed even when the block throws.
                context.close();
            }
            // The cloud service context is updated after the record, so it gets the values even
            // when the drive record was missing.
            SdCloudService cloudService = m_driveDocumentManager.getCloudService();
            cloudService.getContext().setHomeDir(response.homeDir);
            cloudService.getContext().setMaintenanceText(response.maintenanceText);
        } catch (Exception e) {
            // Any exception, including a failed cast or a database error, fails the step and is
            // logged by its message only.
            CmLog.error("[SdDriveSyncProcess] :: ERROR doGetHome: %s", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Stops on maintenance, then announces the sync to the drive server. 11007 marks the drive as
     * access denied; 11010 (expired) lets the sync go on read-only.
     */
    protected boolean doSetup() {
        try {
            // Statuses left from an earlier run are cleared first, so only the problems seen in
            // this run stay on the drive.
            internalPutDriveStatusOff(DvmDriveBean.STATUS_ACCESS_DENIED | DvmDriveBean.STATUS_OUT_OF_SPACE | DvmDriveBean.STATUS_EXPIRED);
            SdCloudService cloudService = m_driveDocumentManager.getCloudService();
            SdGetMaintenanceInfoResult maintenanceResult = cloudService.executeGetMaintenanceInfoWithParams(new SdGetMaintenanceInfoParams());
            // A null maintenance result does not stop the sync; only an explicit maintenance flag
            // does.
            if (maintenanceResult != null && maintenanceResult.isUnderMaintenance) {
                return false;
            }
            SdSyncStartResult response = (SdSyncStartResult) cloudService.executeWithAutoLoginFor("executeSyncStartWithParams", new SdSyncStartParams());
            if (response == null) {
                return false;
            }
            if (response.errorCode != 0) {
                if (response.errorCode == 11007) {
                    internalPutDriveStatusOn(DvmDriveBean.STATUS_ACCESS_DENIED);
                } else if (response.errorCode == 11010) {
                    internalPutDriveStatusOn(DvmDriveBean.STATUS_EXPIRED);
                    return true;
                }
                return false;
            }
            // The entry type is stored only for shared drives, and only when the server sent one.
            if (response.entryType != null && !isPrivate()) {
                DvmDriveManager.getInstance().updateDriveEntryType(m_driveId, response.entryType);
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doSetup: %s", e.getMessage());
            return false;
        }
        return true;
    }

    protected SdDriveDocumentManager internalDocumentManager() {
        // Looks up the manager by m_driveId in the drive manager singleton; a null result makes
        // beforeProcesses fail the run.
        return DvmDriveManager.getInstance().getDocumentManagerByDriveId(m_driveId);
    }

    protected String internalDriveSyncLastRevision() throws SQLException {
        // The revision stored after the last successful download, used to ask only for changes
        // made since then.
        return DvmDriveManager.getInstance().getLastUpdateRevisionByDriveId(m_driveId);
    }

    protected boolean internalUpdateDriveSyncLastRevision(final String syncLastRevision) {
        try {
            final SdDriveMOCManager driveMOCMgr = DvmDriveManager.getInstance().getManagedObjectContextManager();
            final SdDriveMOManager moMgr = new SdDriveMOManager();
            final SdManagedObjectContext context = driveMOCMgr.createChildContext();
            if (context == null) {
                // Besides returning false, this sets m_errFlag, which ends the run.
                m_errFlag = true;
                return false;
            }
            try {
                // The block's return value is not read back, so a missing drive is reported
                // through this holder.
                final SdValue<Boolean> hasError = new SdValue<Boolean>(false);
                context.performBlock(new SdBlock<Void>() {
                    public Void call() throws Exception {
                        final SdMODrive drive = moMgr.getDriveById(m_driveId, context);
                        if (drive == null) {
                            hasError.setValue(true);
                            return null;
                        }
                        // The transaction covers only the write; the lookup above runs outside it.
                        context.callInTransaction(new Callable<Void>() {
                            public Void call() throws Exception {
                                drive.setLastUpdateRevision(syncLastRevision);
                                moMgr.updateDrive(drive, context);
                                return null;
                            }
                        });
                        return null;
                    }
                });
                // true only when the drive row was found and updated.
                return !hasError.getValue();
            } finally {
                context.close();
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR internalUpdateDriveSyncLastRevision: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Status values are bit masks, so one call can set or clear several of them at once, as
     * doSetup does.
     */
    protected boolean internalPutDriveStatusOn(int status) {
        return DvmDriveManager.getInstance().putDriveStatusOn(m_driveId, status);
    }

    protected boolean internalPutDriveStatusOff(int status) {
        return DvmDriveManager.getInstance().putDriveStatusOff(m_driveId, status);
    }

    protected void internalFireEventSyncStart() {
        if (!m_fireEvents) {
            return;
        }
        // A missing drive id or name is sent as an empty string.
        HashMap<String, Serializable> map = new HashMap<String, Serializable>();
        map.put("driveId", m_driveId != null ? m_driveId : "");
        DvmDriveBean drive = DvmDriveManager.getInstance().getDriveById(m_driveId);
        map.put("driveName", drive != null && drive.getName() != null ? drive.getName() : "");
        fireEvent("sharedOneDriveSyncStart", map);
    }

    protected void internalFireEventSyncEnd() {
        HashMap<String, Serializable> map = new HashMap<String, Serializable>();
        map.put("driveId", m_driveId != null ? m_driveId : "");
        // Both values cover the whole run: m_changed can come from any step, and m_errFlag from
        // the first failure.
        map.put("changed", m_changed);
        map.put("error", m_errFlag);
        fireEvent("sharedOneDriveSyncEnd", map);
    }

    protected void internalPrepareSync() {
        // Only shared drives clear their members before the run.
        if (m_driveDocumentManager != null && !isPrivate()) {
            m_driveDocumentManager.clearMembers();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Upload: document contents
    //-----------------------------------------------------------------------------------------------------------------
    private boolean doUploadDocuments() {
        // The context is opened before the loop and closed in the finally below, or right away
        // when reading the ids fails.
        final SdManagedObjectContext context = m_driveDocumentManager.getManagedObjectContextManager().createChildContext();
        if (context == null) {
            return false;
        }
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(m_driveDocumentManager.getManagedObjectContextManager());
        List<String> changedIds;
        try {
            // uploadOneDocument looks up each id again and returns early unless the contents flag
            // is still set.
            changedIds = moMgr.getChangedDocumentIds(context);
        } catch (SQLException e) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doUploadDocuments: %s", e.getMessage());
            context.close();
            return false;
        }
        // The notes start and end events bracket the loop; the end event is sent from the finally
        // even after an exception.
        fireEvent("sharedNotesSyncStart");
        boolean ok = true;
        try {
            for (String docId : changedIds) {
                // A document open in an editor is sent on a later sync.
                if (!m_driveDocumentManager.lockDocument(docId)) {
                    continue;
                }
                try {
                    HashMap<String, Serializable> ev = new HashMap<String, Serializable>();
                    ev.put("driveId", m_driveId != null ? m_driveId : "");
                    ev.put("documentId", docId);
                    fireEvent("sharedOnenoteSyncStart", ev);
                    // A failed document marks the step as failed, but the loop goes on with the
                    // others.
                    if (!uploadOneDocument(docId, moMgr, context)) {
                        ok = false;
                    }
                    fireEvent("sharedOnenoteSyncEnd", ev);
                } finally {
                    // Released even when the upload throws, so the document does not stay locked.
                    m_driveDocumentManager.unlockDocument(docId);
                }
            }
        } finally {
            context.close();
            fireEvent("sharedNotesSyncEnd");
        }
        return ok;
    }

    private boolean uploadOneDocument(final String docId, final SdDriveContentsMOManager moMgr, final SdManagedObjectContext context) {
        try {
            final SdMODocument doc = moMgr.getDocumentById(docId, context);
            // Nothing is sent when the document has vanished or its contents flag has been cleared
            // since the ids were read.
            if (doc == null || !Boolean.TRUE.equals(doc.getContentsUpdateFlag())) {
                return true;
            }
            SdCloudService cloudService = m_driveDocumentManager.getCloudService();
            // A deleted document is removed on the server only when it has a contents revision;
            // one that was never uploaded is only removed locally.
            if (Boolean.TRUE.equals(doc.getDeleteFlag())) {
                if (doc.getContentsRevision() != null && doc.getContentsRevision().length() > 0) {
                    SdDeleteDocumentDataParams params = new SdDeleteDocumentDataParams();
                    params.documentId = docId;
                    params.check = doc.getContentsRevision();
                    // Sends the local update time, or the current time when there is none.
                    params.update = doc.getContentsUpdate() != null ? doc.getContentsUpdate() : new Date();
                    SdDeleteDocumentDataResult result = (SdDeleteDocumentDataResult) cloudService.executeWithAutoLoginFor("executeDeleteDocumentDataWithParams", params);
                    // 404: already gone on the server, which is what was asked for.
                    if (result == null || (result.errorCode != 0 && result.httpStatusCode != 404)) {
                        return false;
                    }
                }
                // Local rows and the contents file are removed only after the server call
                // succeeds, or when the document was never uploaded.
                removeLocalDocument(doc, moMgr, context);
                m_changed = true;
                return true;
            }

            File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(docId));
            // A missing file skips the upload and leaves the contents flag set, and the step still
            // counts as successful.
            if (!contentsFile.exists()) {
                CmLog.warn("[SdDriveSyncProcess] :: no contents for %s, upload skipped", docId);
                return true;
            }
            File archive = buildDocumentArchive(doc, contentsFile, moMgr, context);
            try {
                SdPutDocumentDataParams params = new SdPutDocumentDataParams();
                params.documentId = docId;
                // Sends the revision that the local contents were based on as check.
                params.check = doc.getContentsRevision();
                params.dataFile = archive;
                SdPutDocumentDataResult result = (SdPutDocumentDataResult) cloudService.executeWithAutoLoginFor("executePutDocumentDataWithParams", params);
                if (result == null || result.errorCode != 0) {
                    // 11008 also marks the drive as out of space; every non-zero code fails this
                    // document.
                    if (result != null && result.errorCode == 11008) {
                        internalPutDriveStatusOn(DvmDriveBean.STATUS_OUT_OF_SPACE);
                    }
                    return false;
                }
                // The document is looked up again inside the transaction, and nothing is written
                // if it is gone. Otherwise the new revision is stored and the contents flag
                // cleared.
                final String revision = result.revision;
                context.performBlock(new SdBlock<Void>() {
                    public Void call() throws Exception {
                        context.callInTransaction(new Callable<Void>() {
                            public Void call() throws Exception {
                                SdMODocument current = moMgr.getDocumentById(docId, context);
                                if (current != null) {
                                    current.setContentsRevision(revision);
                                    current.setContentsUpdateFlag(false);
                                    moMgr.updateDocument(current, context);
                                }
                                return null;
                            }
                        });
                        return null;
                    }
                });
                m_changed = true;
                return true;
            } finally {
                // The temporary archive is deleted whatever the upload's outcome.
                archive.delete();
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR uploadOneDocument %s: %s", docId, e.getMessage());
            return false;
        }
    }

    /**
     * The archive the drive server keeps for a document: meta.json (with the room of a shared
     * note, empty for others, as saveDocumentInArchive reads it back), the contents file and, when
     * there is one, the search data, all stored.
     */
    private File buildDocumentArchive(SdMODocument doc, File contentsFile, SdDriveContentsMOManager moMgr, SdManagedObjectContext context) throws Exception {
        // Dates are written as epoch milliseconds, with a null date as 0, and missing strings and
        // numbers become "" or 0, so every key is always present.
        JSONObject meta = new JSONObject();
        meta.put("documentId", doc.getId());
        meta.put("title", doc.getTitle() != null ? doc.getTitle() : "");
        meta.put("titleUpdate", SdUtils.dateToTime(doc.getTitleUpdate()));
        meta.put("tags", new JSONArray(tagNames(doc)));
        meta.put("contentsMimeType", doc.getContentsMimeType() != null ? doc.getContentsMimeType() : "");
        meta.put("contentsCreate", SdUtils.dateToTime(doc.getContentsCreate()));
        meta.put("contentsUpdate", SdUtils.dateToTime(doc.getContentsUpdate()));
        meta.put("contentsAttribute", doc.getContentsAttribute() != null ? doc.getContentsAttribute() : 0);
        meta.put("options", doc.getOptions() != null ? doc.getOptions() : 0);
        meta.put("optionsUpdate", SdUtils.dateToTime(doc.getOptionsUpdate()));
        // The room fields are empty strings when the document has no room row.
        SdMODocumentRoom room = moMgr.getDocumentRoomById(doc.getId(), context);
        meta.put("roomId", room != null && room.getRoomId() != null ? room.getRoomId() : "");
        meta.put("companyId", room != null && room.getCompanyId() != null ? room.getCompanyId() : "");
        meta.put("lastSequence", room != null && room.getLastSequence() != null ? room.getLastSequence() : "");
        // The archive goes into the drive layer's temp folder under a unique name; the caller
        // deletes it.
        File archive = File.createTempFile("mmj.sd.sync.upload.", ".zip", SdUtils.getTempDir());
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
        try {
            // Every entry is STORED, so SdUtils computes each entry's size and CRC before writing
            // it.
            SdUtils.writeFileInZip(out, DOCUMENT_META_ENTRY, meta.toString().getBytes(StandardCharsets.UTF_8), ZipOutputStream.STORED);
            SdUtils.writeFileInZip(out, DOCUMENT_CONTENTS_ENTRY, contentsFile, ZipOutputStream.STORED);
            SdMODocumentSearchData searchData = moMgr.getDocumentSearchDataById(doc.getId(), context);
            if (searchData != null && searchData.getData() != null) {
                SdUtils.writeFileInZip(out, DOCUMENT_SEARCH_ENTRY, searchData.getData().getBytes(StandardCharsets.UTF_8), ZipOutputStream.STORED);
            }
        } finally {
            // Closing writes the zip's central directory; the archive cannot be read as a zip
            // before that.
            out.close();
        }
        return archive;
    }

    private void removeLocalDocument(final SdMODocument doc, final SdDriveContentsMOManager moMgr, final SdManagedObjectContext context) throws Exception {
        context.performBlock(new SdBlock<Void>() {
            public Void call() throws Exception {
                context.callInTransaction(new Callable<Void>() {
                    public Void call() throws Exception {
                        // Walks a copy, so the deletions do not change the collection being
                        // iterated.
                        if (doc.getTags() != null) {
                            for (SdMODocumentTag tag : new ArrayList<SdMODocumentTag>(doc.getTags())) {
                                moMgr.deleteDocumentTag(tag, context);
                            }
                        }
                        // Tags and search data are deleted before the document row, all in the
                        // same transaction.
                        SdMODocumentSearchData searchData = moMgr.getDocumentSearchDataById(doc.getId(), context);
                        if (searchData != null) {
                            moMgr.deleteDocumentSearchData(searchData, context);
                        }
                        moMgr.deleteDocument(doc, context);
                        return null;
                    }
                });
                return null;
            }
        });
        // The contents file is deleted after the transaction; a failed delete is ignored.
        File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(doc.getId()));
        if (contentsFile.exists()) {
            contentsFile.delete();
        }
    }

    /**
     * Names are returned in the order of the document's tag collection, and the list is empty when
     * the document has no tags.
     */
    private static List<String> tagNames(SdMODocument doc) {
        List<String> names = new ArrayList<String>();
        if (doc.getTags() != null) {
            for (SdMODocumentTag tag : doc.getTags()) {
                names.add(tag.getName());
            }
        }
        return names;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Meta: titles, tags and options of documents, folders, tag definitions, tag order
    //-----------------------------------------------------------------------------------------------------------------
    private boolean doUploadDriveData() {
        final SdManagedObjectContext context = m_driveDocumentManager.getManagedObjectContextManager().createChildContext();
        if (context == null) {
            return false;
        }
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(m_driveDocumentManager.getManagedObjectContextManager());
        try {
            // All six queries run before the payload is built, and together they decide whether
            // there is anything to send.
            final List<String> docIds = moMgr.getChangedTitleOrTagOrOptionDocumentIdsWithoutDeleted(context);
            final List<SdMOFolder> updatedFolders = moMgr.getUpdatedFolders(context);
            final List<SdMOFolder> orderFolders = moMgr.getChangedChildrenOrderFolders(context);
            final List<SdMOFolder> deletedFolders = moMgr.getDeletedFolders(context);
            final List<SdMOTag> changedTags = moMgr.getChangedTags(context);
            final boolean tagOrderChanged = moMgr.isChangedTagOrderByDefaultId(context);
            if (docIds.isEmpty() && updatedFolders.isEmpty() && orderFolders.isEmpty() && deletedFolders.isEmpty()
                    && changedTags.isEmpty() && !tagOrderChanged) {
                // When nothing has changed, the step succeeds without sending a request.
                return true;
            }

            JSONObject data = new JSONObject();
            JSONArray documents = new JSONArray();
            for (SdMODocument doc : moMgr.getDocumentsByIds(docIds, context)) {
                // A document whose contents were never sent is not known to the server yet.
                if (doc.getContentsRevision() == null || doc.getContentsRevision().length() == 0) {
                    continue;
                }
                JSONObject d = new JSONObject();
                d.put("documentId", doc.getId());
                // Only the flagged parts are added; a document with none of them set goes out with
                // its id alone.
                if (Boolean.TRUE.equals(doc.getTitleUpdateFlag())) {
                    d.put("title", doc.getTitle());
                    d.put("titleUpdate", SdUtils.dateToTime(doc.getTitleUpdate()));
                }
                if (Boolean.TRUE.equals(doc.getTagsUpdateFlag())) {
                    d.put("tags", new JSONArray(tagNames(doc)));
                }
                if (Boolean.TRUE.equals(doc.getOptionsUpdateFlag())) {
                    d.put("options", doc.getOptions() != null ? doc.getOptions() : 0);
                    d.put("optionsUpdate", SdUtils.dateToTime(doc.getOptionsUpdate()));
                }
                documents.put(d);
            }
            data.put("documents", documents);

            JSONArray folders = new JSONArray();
            // Folders with an updated body and folders with only a changed order are each sent
            // once, matched by absPath. Example: "/a/" in both lists is sent once, with its
            // current childrenOrder.
            List<SdMOFolder> sentFolders = new ArrayList<SdMOFolder>(updatedFolders);
            for (SdMOFolder f : orderFolders) {
                if (!containsFolder(sentFolders, f)) {
                    sentFolders.add(f);
                }
            }
            for (SdMOFolder f : sentFolders) {
                folders.put(folderJson(f, false));
            }
            // Deleted folders go last, marked with deleted set to true.
            for (SdMOFolder f : deletedFolders) {
                folders.put(folderJson(f, true));
            }
            data.put("folders", folders);

            JSONArray tags = new JSONArray();
            for (SdMOTag t : changedTags) {
                JSONObject tj = new JSONObject();
                tj.put("name", t.getName());
                tj.put("color", t.getColor() != null ? t.getColor() : 0);
                tj.put("deleted", Boolean.TRUE.equals(t.getDeleteFlag()));
                tags.put(tj);
            }
            data.put("tags", tags);
            // The tag order is sent only when it is flagged; a missing row or value is sent as the
            // root form "/".
            if (tagOrderChanged) {
                SdMOTagOrder tagOrder = moMgr.getTagOrderByDefaultId(context);
                data.put("tagOrder", tagOrder != null && tagOrder.getTagOrder() != null ? tagOrder.getTagOrder() : "/");
            }

            // The payload is the single drive.json entry, and the finally deletes the archive
            // whatever happens.
            File archive = File.createTempFile("mmj.sd.sync.drive.", ".zip", SdUtils.getTempDir());
            try {
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
                try {
                    SdUtils.writeFileInZip(out, DRIVE_DATA_ENTRY, data.toString().getBytes(StandardCharsets.UTF_8), ZipOutputStream.STORED);
                } finally {
                    out.close();
                }
                SdPutDriveDataParams params = new SdPutDriveDataParams();
                params.dataFile = archive;
                SdPutDriveDataResult result = (SdPutDriveDataResult) m_driveDocumentManager.getCloudService().executeWithAutoLoginFor("executePutDriveDataWithParams", params);
                // On failure every flag stays set, so the same changes are sent again on the next
                // sync.
                if (result == null || result.errorCode != 0) {
                    return false;
                }
            } finally {
                archive.delete();
            }

            // Sent: the flags are cleared, and deleted folders and tags are removed for good.
            context.performBlock(new SdBlock<Void>() {
                public Void call() throws Exception {
                    context.callInTransaction(new Callable<Void>() {
                        public Void call() throws Exception {
                            // The lists are read again inside the transaction instead of reusing
                            // those that were sent. Documents without a contents revision are
                            // skipped, as they were in the payload.
                            for (SdMODocument doc : moMgr.getDocumentsByIds(docIds, context)) {
                                if (doc.getContentsRevision() == null || doc.getContentsRevision().length() == 0) {
                                    continue;
                                }
                                doc.setTitleUpdateFlag(false);
                                doc.setTagsUpdateFlag(false);
                                // The origins record what the server now holds: the tags in slash
                                // form and the options as their current value.
                                doc.setTagsOrigin(SdUtils.pathFromTags(tagNames(doc)));
                                doc.setOptionsUpdateFlag(false);
                                doc.setOptionsOrigin(doc.getOptions());
                                moMgr.updateDocument(doc, context);
                            }
                            for (SdMOFolder f : moMgr.getUpdatedFolders(context)) {
                                f.setUpdateFlag(false);
                                moMgr.updateFolder(f, context);
                            }
                            for (SdMOFolder f : moMgr.getChangedChildrenOrderFolders(context)) {
                                f.setChildrenOrderUpdateFlag(false);
                                f.setChildrenOrderOrigin(f.getChildrenOrder());
                                moMgr.updateFolder(f, context);
                            }
                            for (SdMOFolder f : moMgr.getDeletedFolders(context)) {
                                moMgr.deleteFolder(f, context);
                            }
                            for (SdMOTag t : moMgr.getChangedTags(context)) {
                                // A tag marked deleted loses its row; any other tag keeps its row
                                // with the flag cleared.
                                if (Boolean.TRUE.equals(t.getDeleteFlag())) {
                                    moMgr.deleteTag(t, context);
                                } else {
                                    t.setUpdateFlag(false);
                                    moMgr.updateTag(t, context);
                                }
                            }
                            SdMOTagOrder tagOrder = moMgr.getTagOrderByDefaultId(context);
                            if (tagOrder != null && Boolean.TRUE.equals(tagOrder.getUpdateFlag())) {
                                tagOrder.setUpdateFlag(false);
                                moMgr.updateTagOrder(tagOrder, context);
                            }
                            return null;
                        }
                    });
                    return null;
                }
            });
            m_changed = true;
            return true;
        } catch (Exception e) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doUploadDriveData: %s", e.getMessage());
            return false;
        } finally {
            // The context is closed on every path, including the early return.
            context.close();
        }
    }

    /**
     * Matches by absPath string; a listed folder whose path is null never matches.
     */
    private static boolean containsFolder(List<SdMOFolder> list, SdMOFolder folder) {
        for (SdMOFolder f : list) {
            if (f.getAbsPath() != null && f.getAbsPath().equals(folder.getAbsPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null name, depth or childrenOrder becomes "", 0 or "/"; absPath is sent as stored.
     */
    private static JSONObject folderJson(SdMOFolder f, boolean deleted) throws Exception {
        JSONObject fj = new JSONObject();
        fj.put("absPath", f.getAbsPath());
        fj.put("name", f.getName() != null ? f.getName() : "");
        fj.put("depth", f.getDepth() != null ? f.getDepth() : 0);
        fj.put("childrenOrder", f.getChildrenOrder() != null ? f.getChildrenOrder() : "/");
        fj.put("deleted", deleted);
        return fj;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Download: the server's changes since the last revision
    //-----------------------------------------------------------------------------------------------------------------
    private boolean doDownloadDriveData() {
        File file = null;
        try {
            SdGetDriveDataParams params = new SdGetDriveDataParams();
            // The stored revision limits the download to later changes.
            params.lastSyncRevision = internalDriveSyncLastRevision();
            // An error flag that is already set ends the step before any request.
            if (m_errFlag) {
                return false;
            }
            SdFileResult result = (SdFileResult) m_driveDocumentManager.getCloudService().executeWithAutoLoginFor("executeGetDriveDataWithParams", params);
            if (result == null || result.errorCode != 0 || result.file == null) {
                return false;
            }
            // Kept in a local variable so the finally deletes the downloaded file on every path
            // after this point.
            file = result.file;
            JSONObject data = readDriveData(file);
            if (data == null) {
                return false;
            }
            // The merge comes before the revision is stored. If it throws, the old revision stays,
            // and the same changes are downloaded again next time.
            mergeDriveData(data);
            String revision = data.optString("revision", null);
            // Without a revision in the data the step still succeeds, and the stored revision
            // stays as it was.
            if (revision != null && revision.length() > 0) {
                return internalUpdateDriveSyncLastRevision(revision);
            }
            return true;
        } catch (Exception e) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doDownloadDriveData: %s", e.getMessage());
            return false;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Only drive.json is read and other entries are ignored; finally blocks close both the entry
     * stream and the zip file.
     */
    private static JSONObject readDriveData(File zip) throws Exception {
        ZipFile zipFile = new ZipFile(zip);
        try {
            ZipEntry entry = zipFile.getEntry(DRIVE_DATA_ENTRY);
            if (entry == null) {
                CmLog.error("[SdDriveSyncProcess] :: drive data has no %s", DRIVE_DATA_ENTRY);
                return null;
            }
            InputStream in = zipFile.getInputStream(entry);
            try {
                String json = SdUtils.readStreamAsString(in);
                // A read error gives null text and so a null result, which fails the download
                // step.
                return json != null ? new JSONObject(json) : null;
            } finally {
                in.close();
            }
        } finally {
            zipFile.close();
        }
    }

    private void mergeDriveData(final JSONObject data) throws Exception {
        final SdManagedObjectContext context = m_driveDocumentManager.getManagedObjectContextManager().createChildContext();
        if (context == null) {
            // Thrown rather than returned, so doDownloadDriveData's catch logs it and fails the
            // step.
            throw new IOException("no managed object context");
        }
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(m_driveDocumentManager.getManagedObjectContextManager());
        // Ids of known documents whose server contents revision differs from the local one; they
        // are collected during the merge and handled after the context is closed.
        final List<String> staleContents = new ArrayList<String>();
        try {
            // The merging lock object is held for the whole block, so other code that synchronizes
            // on the same object waits for it.
            synchronized (m_driveDocumentManager.getMergingLockObject()) {
                context.performBlock(new SdBlock<Void>() {
                    public Void call() throws Exception {
                        context.callInTransaction(new Callable<Void>() {
                            public Void call() throws Exception {
                                // Tags and tag order come first, then folders, then documents, all
                                // within one callInTransaction call.
                                mergeTags(data.optJSONArray("tags"), moMgr, context);
                                mergeTagOrder(data.optString("tagOrder", null), moMgr, context);
                                mergeFolders(data.optJSONArray("folders"), moMgr, context);
                                mergeDocuments(data.optJSONArray("documents"), moMgr, context, staleContents);
                                return null;
                            }
                        });
                        return null;
                    }
                });
            }
        } finally {
            context.close();
        }
        // Outdated contents are dropped, so that opening the document downloads the new ones.
        for (String docId : staleContents) {
            File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(docId));
            if (contentsFile.exists() && contentsFile.delete()) {
                m_changed = true;
            }
        }
    }

    private void mergeTags(JSONArray tags, SdDriveContentsMOManager moMgr, SdManagedObjectContext context) throws Exception {
        if (tags == null) {
            return;
        }
        // One timestamp is shared by every tag created in this merge.
        Date now = new Date();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.getJSONObject(i);
            String name = t.optString("name", null);
            if (name == null) {
                continue;
            }
            SdMOTag tag = moMgr.getTagByName(name, context);
            // A local change waiting to be sent wins, and the server's entry is skipped.
            if (tag != null && Boolean.TRUE.equals(tag.getUpdateFlag())) {
                continue;
            }
            // Deleted on the server: the local row is removed if there is one, and nothing is
            // created.
            if (t.optBoolean("deleted", false)) {
                if (tag != null) {
                    moMgr.deleteTag(tag, context);
                    m_changed = true;
                }
                continue;
            }
            if (tag == null) {
                tag = new SdMOTag();
                // A new tag gets its initial fields from SdMOUtils before the server's values
                // below are applied.
                SdMOUtils.initializeMOTag(now, tag, name, t.optInt("color", 0));
            }
            tag.setColor(t.optInt("color", 0));
            // Stored as merged: the server's revision, with both flags cleared.
            tag.setRevision(t.optString("revision", null));
            tag.setUpdateFlag(false);
            tag.setDeleteFlag(false);
            // The same call stores a new row or updates an existing one.
            moMgr.createOrUpdateTag(tag, context);
            m_changed = true;
        }
    }

    private void mergeTagOrder(String order, SdDriveContentsMOManager moMgr, SdManagedObjectContext context) throws Exception {
        if (order == null) {
            return;
        }
        SdMOTagOrder tagOrder = moMgr.getTagOrderByDefaultId(context);
        // Without a local order row nothing is created, and a flagged local order wins over the
        // server's.
        if (tagOrder == null || Boolean.TRUE.equals(tagOrder.getUpdateFlag())) {
            return;
        }
        // The string is stored as received, and update gets the merge time.
        tagOrder.setTagOrder(order);
        tagOrder.setUpdate(new Date());
        moMgr.updateTagOrder(tagOrder, context);
        m_changed = true;
    }

    private void mergeFolders(JSONArray folders, SdDriveContentsMOManager moMgr, SdManagedObjectContext context) throws Exception {
        if (folders == null) {
            return;
        }
        Date now = new Date();
        for (int i = 0; i < folders.length(); i++) {
            JSONObject f = folders.getJSONObject(i);
            // Parsing through tags normalises the path: "a/b" and "/a//b/" both become "/a/b/"
            // below, and a missing path reads as the root.
            List<String> pathTags = SdUtils.tagsFromPath(f.optString("absPath", null));
            // An empty tag list means the root, whether absPath was "/" or missing.
            if (pathTags == null || pathTags.isEmpty()) {
                // The root folder always exists locally; only its order comes from the server.
                SdMOFolder root = moMgr.getFolder2ById(SdDriveContentsMOManager.FOLDER_ROOT_ID, context);
                // The root's order is taken only when it is not flagged locally and the server
                // sent one; nothing else about the root changes.
                if (root != null && !Boolean.TRUE.equals(root.getChildrenOrderUpdateFlag()) && f.has("childrenOrder")) {
                    root.setChildrenOrder(f.getString("childrenOrder"));
                    root.setChildrenOrderOrigin(f.getString("childrenOrder"));
                    moMgr.updateFolder(root, context);
                }
                continue;
            }
            String absPath = SdUtils.pathFromTags(pathTags);
            // The lookup uses the normalised path, the same form in which paths are stored.
            SdMOFolder folder = moMgr.getFolderById(absPath, context);
            // Either local flag keeps the whole folder out of the merge, including a deletion.
            if (folder != null && (Boolean.TRUE.equals(folder.getUpdateFlag()) || Boolean.TRUE.equals(folder.getChildrenOrderUpdateFlag()))) {
                continue;
            }
            if (f.optBoolean("deleted", false)) {
                if (folder != null) {
                    moMgr.deleteFolder(folder, context);
                    m_changed = true;
                }
                continue;
            }
            if (folder == null) {
                folder = new SdMOFolder();
                SdMOUtils.initializeMOFolder(now, folder, absPath);
            }
            // Name and depth come from the path: "/a/b/" gives name b and depth 2.
            folder.setName(pathTags.get(pathTags.size() - 1));
            folder.setDepth(pathTags.size());
            // A missing order becomes "/", the empty order, and it is set as both current order
            // and origin.
            String childrenOrder = f.optString("childrenOrder", "/");
            folder.setChildrenOrder(childrenOrder);
            folder.setChildrenOrderOrigin(childrenOrder);
            folder.setChildrenOrderUpdateFlag(false);
            folder.setRevision(f.optString("revision", null));
            folder.setUpdateFlag(false);
            folder.setDeleteFlag(false);
            moMgr.createOrUpdateFolder(folder, context);
            m_changed = true;
        }
    }

    private void mergeDocuments(JSONArray documents, SdDriveContentsMOManager moMgr, SdManagedObjectContext context, List<String> staleContents) throws Exception {
        if (documents == null) {
            return;
        }
        for (int i = 0; i < documents.length(); i++) {
            JSONObject d = documents.getJSONObject(i);
            String docId = d.optString("documentId", null);
            if (docId == null) {
                continue;
            }
            SdMODocument doc = moMgr.getDocumentById(docId, context);
            if (d.optBoolean("deleted", false)) {
                // A document changed here since it was deleted there stays and is sent again.
                if (doc != null && !Boolean.TRUE.equals(doc.getContentsUpdateFlag())) {
                    removeLocalDocument(doc, moMgr, context);
                    m_changed = true;
                }
                continue;
            }
            boolean isNew = false;
            // A document first seen here starts with every local flag false and local options 0,
            // so all the server values below apply to it.
            if (doc == null) {
                doc = new SdMODocument();
                doc.setId(docId);
                doc.setContentsUpdateFlag(false);
                doc.setDeleteFlag(false);
                doc.setTitleUpdateFlag(false);
                doc.setTagsUpdateFlag(false);
                doc.setOptionsUpdateFlag(false);
                doc.setLocalOptions(0);
                isNew = true;
            } else if (Boolean.TRUE.equals(doc.getDeleteFlag())) {
                // Deleted locally but not yet sent: the server's data is ignored, and the deletion
                // goes out on a later upload.
                continue;
            }

            // Contents metadata is taken only when no local contents are waiting to be sent.
            if (!Boolean.TRUE.equals(doc.getContentsUpdateFlag())) {
                String revision = d.optString("contentsRevision", null);
                // A changed revision on a known document marks its local contents file for
                // removal: local r1 with server r2 adds the id, while server r1 does not. A new
                // document has no contents file to drop.
                if (!isNew && revision != null && !revision.equals(doc.getContentsRevision())) {
                    staleContents.add(docId);
                }
                doc.setContentsRevision(revision);
                // A missing MIME type keeps the local one, and missing dates fall back to the
                // current time.
                doc.setContentsMimeType(d.optString("contentsMimeType", doc.getContentsMimeType()));
                doc.setContentsCreate(SdUtils.timeToDate(d.optLong("contentsCreate", SdUtils.dateToTime(new Date()))));
                doc.setContentsUpdate(SdUtils.timeToDate(d.optLong("contentsUpdate", SdUtils.dateToTime(new Date()))));
                doc.setContentsAttribute(d.optInt("contentsAttribute", 0));
                doc.setContentsCreateUserId(d.optString("contentsCreateUserId", null));
                doc.setContentsUpdateUserId(d.optString("contentsUpdateUserId", null));
            }
            // Title and options follow the same rule: a set local flag keeps the local value.
            if (!Boolean.TRUE.equals(doc.getTitleUpdateFlag())) {
                doc.setTitle(d.optString("title", ""));
                doc.setTitleUpdate(SdUtils.timeToDate(d.optLong("titleUpdate", SdUtils.dateToTime(new Date()))));
                doc.setTitleRevision(d.optString("titleRevision", null));
            }
            if (!Boolean.TRUE.equals(doc.getOptionsUpdateFlag())) {
                int options = d.optInt("options", 0);
                doc.setOptions(options);
                doc.setOptionsOrigin(options);
                doc.setOptionsUpdate(SdUtils.timeToDate(d.optLong("optionsUpdate", SdUtils.dateToTime(new Date()))));
                doc.setOptionsRevision(d.optString("optionsRevision", null));
                // Called after the options are set, so SdMOUtils sees the new value.
                SdMOUtils.setOptionsRelatedInfo(doc);
            }
            // Tags are replaced only when the server sent a tags array and no local tag change is
            // waiting; otherwise the tag rows stay as they are.
            boolean replaceTags = !Boolean.TRUE.equals(doc.getTagsUpdateFlag()) && d.has("tags");
            List<String> serverTags = new ArrayList<String>();
            if (replaceTags) {
                JSONArray tj = d.getJSONArray("tags");
                for (int k = 0; k < tj.length(); k++) {
                    serverTags.add(tj.getString(k));
                }
                // The origin is stored in slash form: [a, b] gives "/a/b/".
                doc.setTagsOrigin(SdUtils.pathFromTags(serverTags));
                doc.setTagsRevision(d.optString("tagsRevision", null));
                doc.setTagsUpdate(new Date());
            }
            // The document row is saved before its tag rows, so the new tag rows refer to a stored
            // document.
            moMgr.createOrUpdateDocument(doc, context);
            if (replaceTags) {
                // The old tag rows are deleted through a copy of the collection, then one row is
                // created per server name; a new document has none to delete.
                if (!isNew && doc.getTags() != null) {
                    for (SdMODocumentTag tag : new ArrayList<SdMODocumentTag>(doc.getTags())) {
                        moMgr.deleteDocumentTag(tag, context);
                    }
                }
                for (String name : serverTags) {
                    moMgr.createDocumentTag(new SdMODocumentTag(doc, name), context);
                }
            }
            // Every document that reaches this point counts as a change, even if none of its
            // values differed.
            m_changed = true;
        }
    }
}
