/*
 * Runs a shared-drive sync as a step machine. beforeProcesses resets the state, processOne
 * advances one step per call until hasMoreNext is false, and afterProcesses closes the current
 * drive process and refreshes the invited drive list. The first step fetches the drive entry list
 * and, in one transaction, reconciles local drive records with it by archiving removed drives,
 * updating kept ones and creating new ones. It then filters the ids by hidden flag, group and sync
 * mode. Each later step advances one SdDriveSyncProcess for the current id. Mode 2 skips the
 * server and uses the specified ids directly.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveEntryParam;
import com.zenvitec.cs.dc.response.CsGetDriveEntryResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.sd.SdBlock;
import com.zenvitec.sd.SdDriveContentsMOCManager;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveMOCManager;
import com.zenvitec.sd.SdDriveMOManager;
import com.zenvitec.sd.SdManagedObjectContext;
import com.zenvitec.sd.SdValue;
import com.zenvitec.sd.entities.SdMODiscardedDrive;
import com.zenvitec.sd.entities.SdMODrive;
import com.zenvitec.sd.entities.SdMOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

//-----------------------------------------------------------------------------------------------------------------
public class SdAllSyncProcess extends SdSyncProcess
{
    //-----------------------------------------------------------------------------------------------------------------
    private enum SyncSequence {
        DriveList,
        Drive,
        Complate
    }

    //-----------------------------------------------------------------------------------------------------------------
    private SyncSequence m_syncSequence;
    /**
     * Set when the list step fails or yields no ids; hasMoreNext then returns false and processOne
     * returns 3.
     */
    private boolean m_errFlag;
    /**
     * The ids to sync, in order. In mode 2 this is the caller's specified list itself; otherwise
     * it is a copy of the filtered list.
     */
    private ArrayList<String> m_driveIds;
    /**
     * Position in m_driveIds of the drive being synced now.
     */
    private int m_index;
    private SdDriveSyncProcess m_driveSyncProcess;
    /**
     * afterProcesses reads this only when m_refreshInvitedDrive is set, to choose between updating
     * and clearing the invited list.
     */
    private boolean m_hasInvitedDrive;
    /**
     * Set only when a valid server response arrived, so mode 2 and failed fetches leave the
     * invited drive list untouched.
     */
    private boolean m_refreshInvitedDrive;
    private int m_syncMode;
    private ArrayList<String> m_specifiedIds;
    private ArrayList<String> m_groupIds;
    /**
     * True when the ids came from the caller (mode 2, or mode 5 with specifiedIds); it is passed
     * to each SdDriveSyncProcess.
     */
    private boolean m_specified;

    //-----------------------------------------------------------------------------------------------------------------
    public SdAllSyncProcess(SdSyncIntentService intentService, int syncMode, ArrayList<String> specifiedIds, ArrayList<String> groupIds) {
        super(intentService);
        this.m_syncSequence = SyncSequence.DriveList;
        this.m_errFlag = false;
        this.m_driveIds = null;
        this.m_index = 0;
        this.m_driveSyncProcess = null;
        this.m_hasInvitedDrive = false;
        this.m_refreshInvitedDrive = false;
        this.m_syncMode = syncMode;
        this.m_specifiedIds = specifiedIds;
        this.m_groupIds = groupIds;
        this.m_specified = false;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public boolean hasMoreNext() {
        if (this.m_errFlag) {
            return false;
        }
        return SyncSequence.Complate != this.m_syncSequence;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public void beforeProcesses() {
        // Resets per-run state so the same instance can run again; the sync mode and id lists from
        // the constructor are kept.
        fireEvent("sharedDriveSyncStart");
        this.m_syncSequence = SyncSequence.DriveList;
        this.m_errFlag = false;
        this.m_driveIds = null;
        this.m_driveSyncProcess = null;
        this.m_index = 0;
        this.m_hasInvitedDrive = false;
        this.m_refreshInvitedDrive = false;
        this.m_specified = false;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int processOne() {
        boolean ret;
        boolean skipDrive;

        // Returns 1 while work continues, and 3 on error or when called after Complate.
        switch (this.m_syncSequence) {
            case DriveList:
                ret = this.doGetDriveList();
                if (!ret) {
                    //--- error ---
                    this.m_errFlag = true;
                } else {
                    // An empty list counts as an error, so a run with no drives ends right after
                    // this step.
                    if ((this.m_driveIds == null) || (this.m_driveIds.size() <= 0)) {
                        //--- error no drvie ---
                        this.m_errFlag = true;
                    } else {
                        //--- setup sync process ---
                        this.m_driveSyncProcess = new SdDriveSyncProcess(this.m_intentService, this.m_driveIds.get(this.m_index));
                        this.m_driveSyncProcess.setSpecified(this.m_specified);
                        this.m_driveSyncProcess.beforeProcesses();
                    }
                }
                // The event fires and the sequence moves to Drive even on error, but hasMoreNext
                // is then false, so the Drive step is not reached.
                fireEvent("sharedDriveListSyncUpdated");
                this.m_syncSequence = SyncSequence.Drive;
                break;

            case Drive:
                skipDrive = false;
                // A drive is done when its process has no more steps or a step returns 3; in
                // either case the next drive is prepared in the same call.
                if (this.m_driveSyncProcess.hasMoreNext()) {
                    //--- 3: the drive sync has finished or failed ---
                    if (this.m_driveSyncProcess.processOne() == 3) {
                        skipDrive = true;
                    }
                } else {
                    skipDrive = true;
                }
                if (skipDrive) {
                    this.m_driveSyncProcess.afterProcesses();
                    this.m_index++;
                    // For ids [a, b]: when a finishes the index becomes 1 and b starts; when b
                    // finishes the index becomes 2, which is not below the size, so the run
                    // completes.
                    if (this.m_driveIds.size() > this.m_index) {
                        //--- setup sync process ---
                        this.m_driveSyncProcess = new SdDriveSyncProcess(this.m_intentService, this.m_driveIds.get(this.m_index));
                        this.m_driveSyncProcess.setSpecified(this.m_specified);
                        this.m_driveSyncProcess.beforeProcesses();
                    } else {
                        this.m_driveSyncProcess = null;
                        this.m_syncSequence = SyncSequence.Complate;
                    }
                }
                break;

            default:
                return 3;
        }

        return !this.m_errFlag ? 1 : 3;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public void afterProcesses() {
        // A drive process is still set when the run stopped before the last drive finished; it is
        // closed here so every started drive gets afterProcesses.
        if (this.m_driveSyncProcess != null) {
            this.m_driveSyncProcess.afterProcesses();
        }
        this.m_driveSyncProcess = null;

        if (this.m_refreshInvitedDrive) {
            if (this.m_hasInvitedDrive) {
                try {
                    DvmDriveManager.getInstance().updateInvitedDriveList();
                } catch (Exception e) {
                    // A failed invited-list update is only logged, and the end event still fires.
                    CmLog.error("[SdAllSyncProcess] :: ERROR afterProcesses: %s", e.getMessage());
                }
            } else {
                DvmDriveManager.getInstance().clearInviedDriveList();
            }
        }

        fireEvent("sharedDriveSyncEnd");
    }

    //-----------------------------------------------------------------------------------------------------------------
    private boolean doGetDriveList() {
        boolean rt = false;
        //--- mode 2: specified drives only ---
        if (2 == this.m_syncMode) {
            if ((this.m_specifiedIds == null) || (this.m_specifiedIds.size() == 0)) {
                CmLog.error("[SdAllSyncProcess] :: ERROR doGetDriveList: Option Id's not specified.");
            } else {
                this.m_driveIds = this.m_specifiedIds;
                this.m_specified = true;
                rt = true;
            }
            return rt;
        }

        // Set inside the block. It stays false if the fetch fails, the user does not match or the
        // block throws, which makes the list step an error.
        final SdValue<Boolean> taskResult = new SdValue<Boolean>(false);
        CsDCUserInfo loginedUserInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        CsGetDriveEntryResponse response = (CsGetDriveEntryResponse) CsCloudService.executeWithAutoLoginFor("executeGetDriveEntryWithParam", new CsGetDriveEntryParam());
        // The response is used only when errorCode is 0, uid and list are present, and uid equals
        // the logged-in user's id; otherwise m_driveIds stays null and the method returns false.
        if ((response != null)  && (response.errorCode == 0) && (response.uid != null) && (response.list != null) && (loginedUserInfo != null) && (response.uid.equals(loginedUserInfo.userId))) {
            //--- save invited drive status ---
            this.m_refreshInvitedDrive = true;
            this.m_hasInvitedDrive = response.isInvited;
            //--- parse the response JSON ---
            final ArrayList<String> driveIdList = new ArrayList<String>(); //-- to display drive list
            final ArrayList<String> initList = new ArrayList<String>(); //-- newly initialized drives
            final ArrayList<String> hideonly = new ArrayList<String>(); //-- hide or not change drive only
            final Map<String, Map<String, Object>> driveInfoMap = new HashMap<String, Map<String, Object>>();
            final List<Map<String, Object>> groupInfoList = new ArrayList<Map<String, Object>>();

            // Each group is recorded once, in order of its first appearance, with the name and
            // order taken from that first entry.
            Set<String> id_group = new HashSet<String>();
            for (Map<String, Object> m : response.list) {
                String aId = DvmDriveBean.getDriveId(m);
                String aGroup = DvmDriveBean.getGroupId(m);	//get DriveGroup
                if (aGroup != null) {
                    String aName  = CmUtils.toString(m.get("groupName"));
                    String aOrder = CmUtils.toString(m.get("groupOrder"));
                    if (!id_group.contains(aGroup)) {
                        id_group.add(aGroup);
                        Map<String,Object> info = new HashMap<String, Object>();
                        info.put("groupId", aGroup);
                        info.put("groupName", aName);
                        info.put("groupOrder", aOrder);
                        groupInfoList.add(info);
                    }
                }

                // Entries without a drive id are skipped, though they may still have added a group
                // above.
                if (aId != null) {
                    driveIdList.add(aId);
                    //--- Save for after sorting ---
                    driveInfoMap.put(aId, m);
                }
            }

            //--- Sort ---
            Collections.sort(driveIdList, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    Map<String, Object> m1 = driveInfoMap.get(s1);
                    String n1 = (String)m1.get("name");
                    Map<String, Object> m2 = driveInfoMap.get(s2);
                    String n2 = (String)m2.get("name");
                    if (n1 == null) {
                        n1 = "";
                    }
                    if (n2 == null) {
                        n2 = "";
                    }
                    return n1.compareTo(n2);
                }
            });

            //--- update drive infomation ---
            final DvmDriveManager driveMgr = DvmDriveManager.getInstance();
            final SdDriveMOCManager sdCorDrive = driveMgr.getManagedObjectContextManager();
            // A child context holds all reconciliation work; it is closed in finally whether or
            // not the block succeeds.
            final SdManagedObjectContext sdCorDrive_chld = sdCorDrive.createChildContext();
            final List<String> discardedNames = new ArrayList<String>();
            final SdDriveMOManager moMgr = new SdDriveMOManager();

            try {
                sdCorDrive_chld.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        //--- update drive infomation ---
                        List<String> aObjects1 = moMgr.getDriveIdAll(sdCorDrive_chld); //-- drives stored locally
                        // Set differences: delList is stored but not on the server, addList is on
                        // the server but not stored, and updList is on both. Example: stored [a,
                        // b] and server [b, c] give del [a], add [c], upd [b].
                        final List<String> delList = new ArrayList<String>(aObjects1);
                        delList.removeAll(driveIdList);

                        final List<String> addList = new ArrayList<String>(driveIdList);
                        addList.removeAll(aObjects1);

                        final List<String> updList = new ArrayList<String>(driveIdList);
                        updList.removeAll(addList);

                        final List<String> discardedDriveIdList = new ArrayList<String>();
                        // All three loops run in one transaction.
                        sdCorDrive_chld.callInTransaction(new Callable<Void>() {
                            public Void call() throws Exception {

                                // For a removed drive, changed documents are first copied to local
                                // storage, then the record is replaced by a discarded-drive record
                                // that keeps its id and local cache id.
                                for (String aId : delList) {
                                    //--- archive ---
                                    SdMODrive aDrive = moMgr.getDriveById(aId, sdCorDrive_chld);
                                    if (aDrive != null) {
                                        SdDriveDocumentManager dmgr = driveMgr.getDocumentManagerByDriveId(aId);
                                        if (dmgr != null) {
                                            dmgr.copyChangedDocumentsToLocal();
                                        }

                                        SdMODiscardedDrive mdv = new SdMODiscardedDrive();
                                        mdv.setId(aDrive.getId());
                                        mdv.setLocalCacheId(aDrive.getLocalCacheId());
                                        moMgr.createDiscardedDrive(mdv, sdCorDrive_chld);

                                        discardedDriveIdList.add(aDrive.getId());
                                        discardedNames.add(aDrive.getName());
                                        moMgr.deleteDrive(aDrive, sdCorDrive_chld);
                                    }
                                }
                                //--- update existing drives ---
                                for (String aId : updList) {
                                    SdMODrive aDrive = moMgr.getDriveById(aId, sdCorDrive_chld);
                                    Map<String, Object> info = driveInfoMap.get(aId);
                                    if (aDrive != null) {
                                        //--- update ---
                                        Integer hiddenValue = aDrive.getHidden();
                                        SdMOUtils.setDriveInfo(aDrive, info);
                                        if ((hiddenValue == aDrive.getHidden()) || (aDrive.getHidden() == 1)) {
                                            //--- hide or not change ---
                                            hideonly.add(aId);
                                        }
                                        //--- clear "Access Denied" flag ---
                                        int status = aDrive.getStatus();
                                        // Subtracting the masked bits clears only the
                                        // access-denied bits: with a flag bit of 4, status 5
                                        // becomes 1 and status 1 stays 1.
                                        aDrive.setStatus(status - (DvmDriveBean.STATUS_ACCESS_DENIED & status));

                                        moMgr.updateDrive(aDrive, sdCorDrive_chld);
                                    }
                                }
                                //--- add ---
                                for (String aId : addList) {
                                    SdMODrive aDrive = moMgr.getDriveById(aId, sdCorDrive_chld);
                                    Map<String, Object> info = driveInfoMap.get(aId);
                                    // Only visible drives with no stored record are created, and
                                    // only when their contents database file does not exist yet.
                                    if ((!DvmDriveBean.isHidden(info)) && (aDrive == null)) {
                                        // The current time in milliseconds becomes the new drive's
                                        // local cache id.
                                        String localCacheId =  String.valueOf(System.currentTimeMillis());
                                        SdDriveContentsMOCManager contentsMOCMgr = new SdDriveContentsMOCManager(aId, localCacheId);
                                        if (!contentsMOCMgr.isDbFileExists()) {
                                            //-- Create new to set the initial data
                                            contentsMOCMgr.setupMainContext();
                                            SdMODrive newdrv = new SdMODrive();
                                            SdMOUtils.initializeMODrive(newdrv, aId, localCacheId, info);
                                            if (newdrv.getHidden() == 1) {
                                                hideonly.add(aId);
                                            }
                                            moMgr.createDrive(newdrv, sdCorDrive_chld);
                                            initList.add(aId);
                                        }
                                        // The contents manager is discarded whether or not a drive
                                        // was created.
                                        contentsMOCMgr.discard();
                                    }
                                }
                                return null;
                            }
                        });

                        // Document managers are dropped only after the transaction has run.
                        for (String aId : discardedDriveIdList) {
                            driveMgr.discardDocumentManagerByDriveId(aId);
                        }

                        // Reached only when the transaction completed without throwing.
                        taskResult.setValue(true);

                        return null;
                    }
                });
            } catch (Exception e) {
                // On error taskResult stays false. The filtering below still sets m_driveIds, but
                // the false return makes processOne flag an error.
                CmLog.error("[SdAllSyncProcess] :: ERROR doGetDriveList: %s", e.getMessage());
            } finally {
                if (sdCorDrive_chld != null) {
                    sdCorDrive_chld.close();
                }

            }
            // Group info is saved only after a successful reconciliation.
            if (taskResult.getValue()) {
                driveMgr.saveDriveGroupsInfo(groupInfoList);
            }

            //--- hide drive filter ---
            List<String> hideList = new ArrayList<String>();
            for (String aId : driveIdList) {
                Map<String, Object> info = driveInfoMap.get(aId);
                if (info != null) {
                    if (DvmDriveBean.isHidden(info)) {
                        hideList.add(aId);
                    } else {
                        if (4 == this.m_syncMode) {
                            //--- specified only by group ---
                            String groupId = DvmDriveBean.getGroupId(info);
                            if (((groupId != null) && !this.m_groupIds.contains(groupId)) || ((groupId == null) && (this.m_groupIds.size() > 0))) {
                                hideList.add(aId);
                            }
                        }
                    }
                }
            }
            driveIdList.removeAll(hideList);
            initList.removeAll(hideList);

            //--- by sync mode ---
            switch (this.m_syncMode) {
                case 1: //-- Only initialized
                    driveIdList.clear();
                    driveIdList.addAll(initList);
                    break;

                case 5:  //-- Initialized and specified only
                    driveIdList.clear();
                    driveIdList.addAll(initList);
                    if (this.m_specifiedIds != null) {
                        driveIdList.addAll(this.m_specifiedIds);
                        this.m_specified = true;
                    }
                    break;

                case 3: //-- Skip hidden or not changed drives
                    driveIdList.removeAll(hideonly);
                    break;
            }

            // Copied into a new list for the Drive steps.
            this.m_driveIds = new ArrayList<String>(driveIdList);
        }
        return taskResult.getValue();
    }

    //-----------------------------------------------------------------------------------------------------------------
    public String getName() {
        return SdAllSyncProcess.class.getSimpleName();
    }
}
