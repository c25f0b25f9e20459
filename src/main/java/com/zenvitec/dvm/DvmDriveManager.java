/*
 * Manages the drive records kept in a local managed-object store, along with the per-drive
 * document managers built on top of them. Nearly every method opens a child context from the
 * shared context manager and reads or changes SdMODrive rows. Writes go through performBlock and
 * callInTransaction. The context is always closed in a finally block. The class also keeps in
 * memory a cache of document managers keyed by drive id, the invited-drive list, the drive-group
 * info mirrored in user defaults, and a lazily created location id. Removing a drive is a two-step
 * process: clearDrive swaps the drive row for a discarded-drive row, and clearnupDiscardedDrives
 * later deletes that drive's files and then the discarded row.
 */
package com.zenvitec.dvm;

import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetProvDriveEntryParam;
import com.zenvitec.cs.dc.response.CsGetProvDriveEntryResponse;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.DvmDriveOption;
import com.zenvitec.dvm.fw.DvmPrivateDriveOption;
import com.zenvitec.dvm.fw.DvmSharedDriveOption;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.dvm.fw.bean.DvmDriveGroupBean;
import com.zenvitec.dvm.fw.bean.DvmInvitedDriveBean;
import com.zenvitec.dvm.impl.DvmPrivateDriveDocumentManager;
import com.zenvitec.dvm.impl.DvmSharedDriveDocumentManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.SdBlock;
import com.zenvitec.sd.SdDriveContentsMOCManager;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveMOCManager;
import com.zenvitec.sd.SdDriveMOManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdManagedObjectContext;
import com.zenvitec.sd.SdManagedObjectContextManager;
import com.zenvitec.sd.SdParameterizedBlock;
import com.zenvitec.sd.SdPrivateDriveDocumentManager;
import com.zenvitec.sd.SdPrivateDriveManager;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.SdValue;
import com.zenvitec.sd.cs.SdCloudServiceContext;
import com.zenvitec.sd.entities.SdMODiscardedDrive;
import com.zenvitec.sd.entities.SdMODrive;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class DvmDriveManager {

	/**
	 * Supplies the child contexts that every query and update here runs in; injected through the
	 * constructor.
	 */
	protected SdDriveMOCManager m_managedObjectContextManager;
	protected SdDriveMOManager m_managedObjectManager;
	/**
	 * Cache of shared-drive document managers keyed by drive id. An entry is replaced when its
	 * context manager reports that it has been discarded; it is only read or written from
	 * synchronized methods.
	 */
	private ConcurrentHashMap<String, SdDriveDocumentManager> m_driveDocumentManagerMap = new ConcurrentHashMap<String, SdDriveDocumentManager>();

	/**
	 * Filled lazily by getLocationId from locationId.txt, or generated on first use and then
	 * written to that file.
	 */
	protected String m_locationId;
	/**
	 * Raw invited-drive entries from the cloud service. Every read and every replacement of this
	 * reference happens while holding the lock on this object.
	 */
	protected List<Map<String, Object>> m_invitedDriveList;
	/**
	 * In-memory copy of the group list stored in user defaults under MMJDriveGroupsInfomation.
	 * While it is non-null, group lookups use it before querying the database.
	 */
	protected List<Map<String, Object>> m_driveGroupsInfo;
	/**
	 * Created and started on the first background clearDrive call, then reused for all later
	 * cleanup posts.
	 */
	protected HandlerThread m_cleanupHandlerThread;

	private static DvmDriveManager _instance = null;

	/**
	 * The constructor loads the stored drive-group info straight away, so group lookups can use
	 * the cache from the first call onward.
	 */
	public DvmDriveManager(SdDriveMOCManager managedObjectContextManager) {
		super();

		m_managedObjectContextManager = managedObjectContextManager;
		m_managedObjectManager = new SdDriveMOManager();

		m_invitedDriveList = new ArrayList<Map<String, Object>>();

		this.initDriveGroupsInfo();
	}

	// --------------------------------------------------------
	// #pragma mark - Singleton Instance
	// --------------------------------------------------------

	public static DvmDriveManager getInstance() {

		// The first call builds the drive context manager and sets up its main context before the
		// manager is created; later calls return that same object.
		if (_instance == null) {
			SdDriveMOCManager driveMOCManager = new SdDriveMOCManager();
			driveMOCManager.setupMainContext();
			_instance = new DvmDriveManager(driveMOCManager);
		}

		return _instance;
	}


	public SdDriveMOCManager getManagedObjectContextManager(){
		return this.m_managedObjectContextManager;
	}


    /**
     * Selects the drive kind from the id: null means the current user's private drive, and any
     * other value means a shared drive with that id. Each call returns a new wrapper, or null when
     * no underlying document manager can be found.
     */
    public synchronized DvmDocumentManager getDvmDocumentManager(String driveId) {
    	
    	
        DvmDriveOption option = null;
    	if (driveId == null) {
    		
    		DvmPrivateDriveOption privateOption = new DvmPrivateDriveOption();
    		privateOption.initWithUserId(null);
    		option = privateOption;
    		
		} else {

			DvmSharedDriveOption sharedOption = new DvmSharedDriveOption();
			sharedOption.initWithDriveId(driveId);
			option = sharedOption;
		}

        return this.getDocumentManagerByOption(option);
    }
    


	
	/**
	 * Wraps the matching Sd-level document manager in a Dvm wrapper together with the option. Each
	 * case breaks out to the final return null when no Sd manager exists, and any other option
	 * type also returns null.
	 */
	private DvmDocumentManager getDocumentManagerByOption(DvmDriveOption option) {
		switch (option.getType()) {
		case PrivateDrive: {
			DvmPrivateDriveOption privateOption = (DvmPrivateDriveOption) option;
			String userId = privateOption.getUserId();
	
			SdPrivateDriveManager manager = SdPrivateDriveManager
					.getInstance();
			SdPrivateDriveDocumentManager privateDriveDocumentManager = manager
					.getDocumentManagerByPrivateId(userId != null ? null
							: manager.getCurrentPrivateId());
			if (privateDriveDocumentManager == null) {
				break;
			}
	
			DvmPrivateDriveDocumentManager dvmManager = new DvmPrivateDriveDocumentManager();
			dvmManager.initWithSdDocumentManager(privateDriveDocumentManager,
					option);
			return dvmManager;
		}
	
		case SharedDrive: {
			DvmSharedDriveOption sharedOption = (DvmSharedDriveOption) option;
			String driveId = sharedOption.getDriveId();
	
			SdDriveDocumentManager driveDocumentManager = this
					.getDocumentManagerByDriveId(driveId);
			if (driveDocumentManager == null) {
				break;
			}
	
			DvmSharedDriveDocumentManager dvmManager = new DvmSharedDriveDocumentManager();
			dvmManager.initWithSdDocumentManager(driveDocumentManager,
					sharedOption);
	
			return dvmManager;
		}
		default:
			break;
		}
	
		return null;
	}

	/**
	 * Builds the manager only on a cache miss or when the cached one has been discarded. The drive
	 * row supplies the id, the local cache id, the home directory and the maintenance text. If no
	 * drive row matches and nothing usable is cached, null is returned.
	 */
	public synchronized SdDriveDocumentManager getDocumentManagerByDriveId(final String driveId) {
		SdDriveDocumentManager driveDocumentManager = m_driveDocumentManagerMap.get(driveId);
        if(driveDocumentManager == null || driveDocumentManager.getManagedObjectContextManager().isDiscarded()){
            SdManagedObjectContext context = this.m_managedObjectContextManager.createChildContext();
    
            try {
                SdMODrive drive = this.m_managedObjectManager.getDriveById(driveId, context);
                if (drive != null) {
                    SdDriveContentsMOCManager driveMOCManager = new SdDriveContentsMOCManager(drive.getId(), drive.getLocalCacheId());
                    // The contents database main context is set up only when its file already
                    // exists on disk; otherwise the manager is created without it.
                    if (driveMOCManager.isDbFileExists()) {
                        driveMOCManager.setupMainContext();
                    }
    
                    SdCloudServiceContext cloudContext = new SdCloudServiceContext(drive.getId());
                    cloudContext.setHomeDir(drive.getHomeDir());
                    cloudContext.setMaintenanceText(drive.getMaintenanceText());
    
                    driveDocumentManager = new SdDriveDocumentManager(driveMOCManager, cloudContext);
                    // The new manager is cached only after it has been fully built, so a failed
                    // lookup leaves the map unchanged.
                    m_driveDocumentManagerMap.put(driveId, driveDocumentManager);
                }
            } catch (Exception e){
            	// Any exception, including one from building the contexts, is logged and turns
            	// into a null result, while the finally block still closes the child context.
            	CmLog.error("[SdDriveManager] :: ERROR getDocumentManagerByDriveId: %s", e.getMessage());
                return null;
            }finally {
                if (context != null) {
                    context.close();
                }
            }
        }
        return driveDocumentManager;
	}

	/**
	 * Returns null in three cases: no context could be created, no drive row matches, or the query
	 * throws. In the last case the catch block logs the error and control falls through to the
	 * final return.
	 */
	public DvmDriveBean getDriveById(String idvalue) {

		SdManagedObjectContext context = this.m_managedObjectContextManager.createChildContext();
		if (context == null) {
			return null;
		}

		try {
			SdMODrive drive = this.m_managedObjectManager.getDriveById(idvalue, context);
			if (drive == null) {
				return null;
			}

			return new DvmDriveBean(drive);
		} catch (Exception e) {

			CmLog.error("[SdDriveManager] :: ERROR getDriveById: %s", e.getMessage());

		} finally {
			if (context != null) {
				context.close();
			}
		}

		return null;
	}

	/**
	 * Always returns a list, never null. The list is empty when no context can be made, when the
	 * query returns null, or when the query throws before any row has been converted.
	 */
	public List<DvmDriveBean> getDriveAll() {

		List<DvmDriveBean> list = new ArrayList<DvmDriveBean>();
		
		SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context == null) {
			return list;
		}

		try {
			List<SdMODrive> drives = m_managedObjectManager.getDriveAll(context);
			if (drives != null) {
				for (SdMODrive drive : drives) {
					list.add(new DvmDriveBean(drive));
				}
			}
			return list;
		} catch (Exception e) {

			CmLog.error("[SdDriveManager] :: ERROR getDriveAll: %s", e.getMessage());

		} finally {
			if (context != null) {
				context.close();
			}
		}

		return list;
	}

	/**
	 * Success is reported through onSuccess with an empty map; onFailure gets ArgumentIsNilError
	 * for a null id, DriveIsDiscardError when no context can be created, DataSaveFailedError for
	 * an SQLException in the transaction, and UnkownError for any other exception escaping
	 * performBlock. Success is reported even when no drive row matches the id.
	 */
	public void clearDrive(final String driveId, boolean isBackground, SdSuccessBlock onSuccess, SdFailureBlock onFailure) {
		if (driveId == null) {
			this.callFailure(onFailure, new SdError(
					DvmErrCode.ArgumentIsNilError));
			return;
		}

        // The document manager is fetched, and cached if needed, before the drive row is deleted,
        // because a lookup made after the deletion would find no row and could not build one.
        final SdDriveDocumentManager ddmgr = this.getDocumentManagerByDriveId(driveId);
		final SdValue<SdError> errorContainer = new SdValue<SdError>();
		// The context is checked for null inside the try, so the failure branch still passes
		// through the finally block.
		SdManagedObjectContext context = this.m_managedObjectContextManager.createChildContext();

		try {
            if(context != null){
                final SdManagedObjectContext childContext = context;
                context.performBlock(new SdBlock<Void>(){
                    @Override
                    public Void call() throws Exception {
                        try {
                            // The discarded-drive row and the drive deletion sit in one
                            // transaction, so the files are never left without a discarded-drive
                            // record pointing at them.
                            childContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    SdMODrive drive = m_managedObjectManager.getDriveById(
                                            driveId, childContext);
                                    if (drive == null) {
                                        return null;
                                    }

                                    // Only the id and the local cache id are copied, because those
                                    // two values are all clearnupDiscardedDrives needs to rebuild
                                    // the database, contents and thumbnail directory paths.
                                    SdMODiscardedDrive discardedDrive = new SdMODiscardedDrive();
                                    discardedDrive.setId(drive.getId());
                                    discardedDrive.setLocalCacheId(drive.getLocalCacheId());

                                    m_managedObjectManager.createDiscardedDrive(discardedDrive,
                                            childContext);
                                    m_managedObjectManager.deleteDrive(drive, childContext);

                                    return null;
                                }
                            });
                            // Marks the cached manager's context manager as discarded, so the next
                            // getDocumentManagerByDriveId call does not reuse it as it stands.
                            if (ddmgr != null) {
                                ddmgr.getManagedObjectContextManager().discard();
                            }
                        } catch (SQLException e) {
                            errorContainer.setValue(new SdError(
                                    DvmErrCode.DataSaveFailedError));
                        }
                        return null;
                    }
                });
            } else {
                callFailure(onFailure, new SdError(
                        DvmErrCode.DriveIsDiscardError));
                return;
            }
		} catch (Exception e) {
			errorContainer.setValue(new SdError(DvmErrCode.UnkownError));
		} finally {
			if (context != null) {
				context.close();
			}
		}
		
		// The error holder is read as soon as performBlock returns, so the outcome reported here
		// is whatever the block had stored by then.
		SdError error = errorContainer.getValue();
		if (error == null) {
			
			Map<String, Object> result = new HashMap<String, Object>();
			this.callSuccess(onSuccess, result);
			
			// The file cleanup runs on the cleanup thread only when isBackground is true;
			// otherwise the discarded rows stay until clearnupDiscardedDrives is called some other
			// way.
			if (isBackground) {
				if (this.m_cleanupHandlerThread == null) {
					this.m_cleanupHandlerThread = new HandlerThread("sd_cleanupHandler");
					this.m_cleanupHandlerThread.start();
				}
				Handler handler = new Handler(this.m_cleanupHandlerThread.getLooper());
				handler.post(new Runnable() {
					@Override
                    public void run() {
						clearnupDiscardedDrives();
					}
				});
			}
		} else {
			this.callFailure(onFailure, error);
		}
	}

	/**
	 * Processes every discarded-drive row: it deletes the thumbnail, contents and database
	 * directories derived from the id and local cache id, and then deletes the row itself. Any
	 * exception stops the loop, gets logged, and leaves the rows not yet processed for a later
	 * run.
	 */
	public void clearnupDiscardedDrives() {
		
		final SdManagedObjectContext context = this.m_managedObjectContextManager.createChildContext();
		
		try {
			List<SdMODiscardedDrive> discardedDrives = m_managedObjectManager.getDiscardedDriveAll(context);
			for (SdMODiscardedDrive discardedDrive : discardedDrives) {
				
				String id = discardedDrive.getId();
				String localCacheId = discardedDrive.getLocalCacheId();
				
				File driveDatabaseFileDir = new File(SdDriveContentsMOCManager.getDatabaseFileDirWithDriveId(id, localCacheId));
				File documentContentsFileDir = new File(SdDriveDocumentManager.documentContentsDirPathWithName(SdDriveDocumentManager.dirNameForDrive(id, localCacheId)));
				File documentThumbnailFileDir = new File(SdDriveDocumentManager.documentThumbnailDirPathWithName(SdDriveDocumentManager.dirNameForDrive(id, localCacheId)));
				
				// The files are deleted before the row, so a failure part-way through leaves the
				// row in place and the directories can be found again on the next run.
				CmUtils.deleteDirOrFile(documentThumbnailFileDir);
				CmUtils.deleteDirOrFile(documentContentsFileDir);
				CmUtils.deleteDirOrFile(driveDatabaseFileDir);
				
				// The discarded drive is passed to the block as its argument, and the block reads
				// it back through getArgument.
				context.performBlock(new SdParameterizedBlock<Void, SdMODiscardedDrive>(discardedDrive){
					@Override
                    public Void call() throws Exception {
						SdMODiscardedDrive discardedDrive = this.getArgument();
						m_managedObjectManager.deleteDiscardedDrive(discardedDrive, context);
						return null;
					}
				});
			}

		} catch (Exception e) {
			CmLog.error("[SdDriveManager] :: ERROR clearnupDiscardedDrives: %s", e.getMessage());
		} finally {
			if (context != null) {
				context.close();
			}
		}
	}

	/**
	 * Sets the given status bits with a bitwise OR. It returns false when no context can be
	 * created, when no drive row matches, or when performBlock throws; otherwise it returns true.
	 */
	public boolean putDriveStatusOn(final String driveId, final int status) {
		
		final SdValue<Boolean> errorContainer = new SdValue<Boolean>(false);
		SdManagedObjectContext context = this.m_managedObjectContextManager.createChildContext();
        if(context == null){
            return false;
        }
		try {
            final SdManagedObjectContext childContext = context;
            context.performBlock(new SdBlock<Void>(){
                @Override
                public Void call() throws Exception {
                    childContext.callInTransaction(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            SdMODrive drive = m_managedObjectManager.getDriveById(driveId, childContext);
                            if (drive == null) {
                                errorContainer.setValue(true);
                            } else {
                                int current = drive.getStatus();
                                // Example: with a current status of 11 (binary 1011) and a status
                                // argument of 6 (binary 0110), the stored value becomes 15 (binary
                                // 1111); bits that are already set stay set.
                                drive.setStatus(current | status);
                                m_managedObjectManager.updateDrive(drive, childContext);
                            }
                            return null;
                        }
                    });
                    return null;
                }
            });
		} catch (Exception e) {
			CmLog.error("[SdDriveManager] :: ERROR putDriveStatusOn: %s", e.getMessage());
			return false;
		} finally {
            if (context != null) {
                context.close();
            }
		}
    	// The holder starts at false and is set to true only when the drive row is missing, so a
    	// false value here means the update ran.
    	boolean error = errorContainer.getValue();
    	if (error) {
    		return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Clears the given status bits. It returns false in the same three cases as putDriveStatusOn:
	 * no context, no matching drive, or an exception from performBlock.
	 */
	public boolean putDriveStatusOff(final String driveId, final int status) {
		
		final SdValue<Boolean> errorContainer = new SdValue<Boolean>(false);
		SdManagedObjectContext context = this.m_managedObjectContextManager.createChildContext();
        if(context == null){
            return false;
        }
		try {
            final SdManagedObjectContext childContext = context;
            context.performBlock(new SdBlock<Void>(){
                @Override
                public Void call() throws Exception {
                    childContext.callInTransaction(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            SdMODrive drive = m_managedObjectManager.getDriveById(driveId, childContext);
                            if (drive == null) {
                                errorContainer.setValue(true);
                            } else {
                                int current = drive.getStatus();
                                // Subtracting only the overlapping bits clears them and leaves the
                                // rest unchanged. Example: current 11 (binary 1011) and status 6
                                // (binary 0110) overlap in 2, so 11 − 2 = 9 (binary 1001).
                                current = current - (current & status);
                                drive.setStatus(current);
                                m_managedObjectManager.updateDrive(drive, childContext);
                            }
                            return null;
                        }
                    });
                    return null;
                }
            });
		} catch (Exception e) {
			CmLog.error("[SdDriveManager] :: ERROR putDriveStatusOff: %s", e.getMessage());
			return false;
		} finally {
            if (context != null) {
                context.close();
            }
		}

    	boolean error = errorContainer.getValue();
    	if (error) {
    		return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns 0 when no context can be created, when no drive row matches, or when the query
	 * throws, so the caller cannot tell these cases apart from a drive whose status really is 0.
	 */
	public int getDriveStatus(String driveId) {
		
		int ret = 0;
		
		SdManagedObjectContext context = this.m_managedObjectContextManager
				.createChildContext();
		if (context == null) {
			return ret;
		}

		try {
			SdMODrive drive = this.m_managedObjectManager.getDriveById(driveId, context);
			if (drive != null) {
				ret = drive.getStatus();
			}
		} catch (Exception e) {

			CmLog.error("[SdDriveManager] :: ERROR getDriveStatus: %s", e.getMessage());

		} finally {
			if (context != null) {
				context.close();
			}
		}

		return ret;
	}

	/**
	 * Only marks the cached manager as discarded and leaves the map entry in place;
	 * getDocumentManagerByDriveId rebuilds the manager on its next call for that id.
	 */
	public synchronized void discardDocumentManagerByDriveId(String driveId) {
		SdDriveDocumentManager documentManager = m_driveDocumentManagerMap.get(driveId);
		if (documentManager != null) {
			documentManager.getManagedObjectContextManager().discard();
		}
	}

	/**
	 * A null id or name fails immediately with ArgumentIsNilError. A missing drive row still
	 * reports success, because the transaction simply returns without writing.
	 */
	public void updateDriveName(final String driveId, final String name, SdSuccessBlock onSuccess, SdFailureBlock onFailure) {
		if (driveId == null || name == null) {
			this.callFailure(onFailure, new SdError(
					DvmErrCode.ArgumentIsNilError));
			return;
		}

		final SdValue<SdError> errorContainer = new SdValue<SdError>();
		SdManagedObjectContext context = this.m_managedObjectContextManager
				.createChildContext();

		try {

            // When no child context can be created, the call fails with DriveIsDiscardError and
            // returns early, so neither callback is called a second time.
            if(context != null) {
                final SdManagedObjectContext childContext = context;
                context.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                SdMODrive drive = m_managedObjectManager.getDriveById(driveId, childContext);
                                if (drive == null) {
                                    return null;
                                }
                                drive.setName(name);
                                m_managedObjectManager.updateDrive(drive, childContext);
                                return null;
                            }
                        });

                        return null;
                    }
                });

            } else {
                this.callFailure(onFailure, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }
		} catch (Exception e) {
			CmLog.error("[SdDriveManager] :: ERROR updateDriveName: %s", e.getMessage());
			errorContainer.setValue(new SdError(DvmErrCode.UnkownError));
		} finally {
            if (context != null) {
                context.close();
            }
		}
		// The holder is set only by the outer catch, so an empty map goes to onSuccess unless
		// performBlock itself threw.
		SdError error = errorContainer.getValue();
		if (error == null) {		
			this.callSuccess(onSuccess, new HashMap<String, Object>());
		} else {
			this.callFailure(onFailure, error);
		}
		
	}

	/**
	 * The id is loaded once per manager instance and then served from the field. If reading or
	 * writing the file throws, the error is logged and the field is returned as it stands, which
	 * may still be null.
	 */
	public String getLocationId() {
		
		try {
			if (m_locationId == null) {
				File file = new File(SdManagedObjectContextManager.getDatabaseFilePathWithFileName("locationId.txt"));
				if (file.exists()) {
					m_locationId = SdUtils.readFileAsString(file);
				} else {
					// A new id is a lowercase random UUID, written to the file at once so it stays
					// the same on later runs.
					m_locationId = UUID.randomUUID().toString().toLowerCase();
					SdUtils.writeStringAsFile(m_locationId, file);
				}
				CmLog.debug("locationId.txt:%s", m_locationId);
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveManager] :: ERROR getLocationId: %s", e.getMessage());
		}
		
		return m_locationId;
	}

	// --------------------------------------------------------
	// #pragma mark - Private Drive / Shared Drive Switching
	// --------------------------------------------------------

	public void setCurrentDrive(String driveId) {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// Clearing the current drive also removes the saved current folder, so a folder path from
		// the old drive is not kept after the drive has been unset.
		if (driveId != null) {
			defaults.setValue("SdCurrentDrive", driveId);
		} else {
			defaults.removeValue("SdCurrentDrive");
			defaults.removeValue("SdCurrentFolder");
		}
	}

	public String getCurrentDrive() {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		return defaults.getStringValue("SdCurrentDrive");
	}

	
	// --------------------------------------------------------
	// #pragma mark - Folder Switching
	// --------------------------------------------------------

	public void setCurrentFolder(List<String> tags) {
		// The folder is stored as a single path string built from the tag list, and
		// getCurrentFolder converts it back into tags.
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		String path = SdUtils.pathFromTags(tags);
		defaults.setValue("SdCurrentFolder", path);
	}

	public List<String> getCurrentFolder() {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		String path = defaults.getStringValue("SdCurrentFolder");
		return SdUtils.tagsFromPath(path);		
	}
	
	// --------------------------------------------------------
	// #pragma mark - InvitedDrive 
	// --------------------------------------------------------
	
	public List<DvmInvitedDriveBean> getInvitedDriveList() {
		// The entries are converted while the lock is held, so a concurrent setInvitedDriveList
		// cannot swap the list halfway through the loop.
		List<DvmInvitedDriveBean> beans = new ArrayList<DvmInvitedDriveBean>();
		
		synchronized (this) {
			for (Map<String, Object> entry : m_invitedDriveList) {
				beans.add(getInvitedDriveBean(entry));
			}
		}
		
		return beans;
	}
	
	/**
	 * Stores the caller's list reference itself, with no copy; the lock only orders this
	 * assignment against the other synchronized readers and writers.
	 */
	public void setInvitedDriveList(List<Map<String, Object>> inivitedDrives) {

		synchronized (this) {
			
			m_invitedDriveList = inivitedDrives;
		}
	}

	/**
	 * Replaces the list with a new empty one instead of clearing it, so an earlier list held by
	 * another caller is left as it is.
	 */
	public void clearInviedDriveList() {
		
		synchronized (this) {
			
			m_invitedDriveList = new ArrayList<Map<String, Object>>();
		}
	}
	
	/**
	 * Runs the provisioned-drive-entry request with auto-login and retry, under the method name
	 * given as a string.
	 */
	public List<Map<String, Object>> invitedDriveListUsingRequest() {

		CsGetProvDriveEntryParam param = new CsGetProvDriveEntryParam();

		String methodForRetry = "executeGetProvDriveEntryWithParams";
		CsGetProvDriveEntryResponse response = (CsGetProvDriveEntryResponse) CsCloudService.executeWithAutoLoginFor(methodForRetry, param);
		// Null signals failure, either no response or a non-zero error code. This is different
		// from an empty list, which means the request succeeded but returned no entries.
		if (response == null || response.errorCode != 0) {
			return null;
		}

		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		// The entries are copied into a new list, so the cached list does not share its backing
		// storage with the response object.
		if (response.list != null)
			ret.addAll(response.list);

		return ret;
	}
	
	/**
	 * When the request fails, the cached list is kept as it was and not cleared.
	 */
	public void updateInvitedDriveList() {

		List<Map<String, Object>> InvitedDriveList = this.invitedDriveListUsingRequest();
		if (InvitedDriveList != null) {
			this.setInvitedDriveList(InvitedDriveList);
		}
	}
	
	/**
	 * Returns null when no context can be created, when no drive row matches, or when the query
	 * throws; otherwise it returns the drive row's stored revision value.
	 */
	public String getLastUpdateRevisionByDriveId(String driveId) {
		
		String ret = null;
		
		SdManagedObjectContext context = this.m_managedObjectContextManager
				.createChildContext();
		if (context == null) {
			return null;
		}

		try {
			SdMODrive drive = this.m_managedObjectManager.getDriveById(driveId, context);
			if (drive == null) {
				return null;
			}

			ret = drive.getLastUpdateRevision();
			
		} catch (Exception e) {

			CmLog.error("[SdDriveManager] :: ERROR getLastUpdateRevisionByDriveId: %s", e.getMessage());

		} finally {
			if (context != null) {
				context.close();
			}
		}
		return ret;
	}
	
	/**
	 * Reads the id, name and ownerName keys as Strings; a value of any other type would make the
	 * cast throw.
	 */
	private static DvmInvitedDriveBean getInvitedDriveBean(Map<String, Object> map) {
		
		DvmInvitedDriveBean bean = new DvmInvitedDriveBean();
		bean.setDriveId((String) map.get("id"));
		bean.setName((String) map.get("name"));
		bean.setOwnerName((String) map.get("ownerName"));
		return bean;
	}

	/**
	 * Returns false only when no context can be created or performBlock throws. A missing drive
	 * row leaves the store unchanged and still returns true.
	 */
	public boolean updateDriveEntryType(final String driveId, final Integer entryType) {
		final SdValue<SdError> errorContainer = new SdValue<SdError>();
		SdManagedObjectContext context = this.m_managedObjectContextManager.createChildContext();
        if(context == null){
            return false;
        }

		try {
            final SdManagedObjectContext childContext = context;
            context.performBlock(new SdBlock<Void>(){
                @Override
                public Void call() throws Exception {
                    childContext.callInTransaction(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            SdMODrive drive = m_managedObjectManager.getDriveById(driveId, childContext);
                            if (drive == null) {
                                return null;
                            }
                            drive.setType(entryType);
                            m_managedObjectManager.updateDrive(drive, childContext);
                            return null;
                        }
                    });
                    return null;
                }
            });
		} catch (Exception e) {
			CmLog.error("[SdDriveManager] :: ERROR updateDriveName: %s", e.getMessage());
			errorContainer.setValue(new SdError(DvmErrCode.UnkownError));
		} finally {
            if (context != null) {
                context.close();
            }
		}
		// The holder is filled only by the catch block above, so it is non-null exactly when
		// performBlock threw.
		SdError error = errorContainer.getValue();
		if (error != null) {
			return false;
		}

		return true;
	}
	
	// --------------------------------------------------------
	// #pragma mark - DriveGroup
	// --------------------------------------------------------
	
	public List<DvmDriveGroupBean> getDriveGroupAllWithOrderAscending(final boolean orderAscending, boolean isSkipHiddenFolder) {

		// Uses the cached group info when it exists and hidden folders are not being skipped; in
		// every other case it queries the store, which gets both flags.
		List<DvmDriveGroupBean> beans = new ArrayList<DvmDriveGroupBean>();
		
		if (m_driveGroupsInfo != null && !isSkipHiddenFolder) {
			
			List<Map<String, Object>> array = new ArrayList<Map<String, Object>>(
					m_driveGroupsInfo);
			// The sort works on a copy, so the cached list's order never changes. groupOrder
			// values are compared as strings: in ascending order "10" comes before "2".
			Collections.sort(array, new Comparator<Map<String, Object>>() {
				@Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
					String string1 = CmUtils.toString(a.get("groupOrder"));
					String string2 = CmUtils.toString(b.get("groupOrder"));
					if (orderAscending) {
						return string1.compareTo(string2);
					}
					return string2.compareTo(string1);
				}
			});

			// Beans built from the cache carry only the group id and the group name.
			for (Map<String, Object> item : array) {
				DvmDriveGroupBean bean = new DvmDriveGroupBean();
				bean.setGroupId(CmUtils.toString(item.get("groupId")));
				bean.setName(CmUtils.toString(item.get("groupName")));
				beans.add(bean);
			}
			return beans;
		}
		
		SdManagedObjectContext context = this.m_managedObjectContextManager.createChildContext();
		if (context == null) {
			// When no context can be created, an empty list is returned and the cache is not
			// consulted.
			return beans;
		}

		try {

			List<Map<String, Object>> list = this.m_managedObjectManager.getDriveGroupAllWithOrderAscending(orderAscending, isSkipHiddenFolder, context);
			if (list != null) {
				for (Map<String, Object> item : list) {
					beans.add(new DvmDriveGroupBean(item));
				}
			}
			
		} catch (Exception e) {

			CmLog.error("[SdDriveManager] :: ERROR getDriveGroupAllWithOrderAscending: %s", e.getMessage());

		} finally {
			if (context != null) {
				context.close();
			}
		}

		return beans;
	}

	public List<DvmDriveBean> getDrivesByGroupId(String groupId, boolean orderAscending, boolean isSkipHiddenFolder) {
		
		// Always returns a list; it is empty on any failure to open a context or query, and errors
		// are logged rather than thrown.
		List<DvmDriveBean> list = new ArrayList<DvmDriveBean>();
		
		SdManagedObjectContext context = this.m_managedObjectContextManager
				.createChildContext();
		if (context == null) {
			return list;
		}

		try {
			List<SdMODrive> drives = this.m_managedObjectManager.getDrivesByGroupId(groupId, orderAscending, isSkipHiddenFolder, context);
			if (drives != null) {
				for (SdMODrive drive : drives) {
					list.add(new DvmDriveBean(drive));
				}
			}

		} catch (Exception e) {

			CmLog.error("[SdDriveManager] :: ERROR getDrivesByGroupId: %s", e.getMessage());

		} finally {
			if (context != null) {
				context.close();
			}
		}

		return list;
	}

	/**
	 * Returns null when no context can be created, when no drive row matches, or when the query
	 * throws.
	 */
	public String getGroupIdFromDriveId(String driveId) {
		
		SdManagedObjectContext context = this.m_managedObjectContextManager
				.createChildContext();
		if (context == null) {
			return null;
		}

		try {
			SdMODrive drive = this.m_managedObjectManager.getDriveById(driveId, context);
			if (drive == null) {
				return null;
			}

			return drive.getGroupId();

		} catch (Exception e) {

			CmLog.error("[SdDriveManager] :: ERROR getGroupIdFromDriveId: %s", e.getMessage());

		} finally {
			if (context != null) {
				context.close();
			}
		}

		return null;
	}

	public String getGroupNameByGroupId(final String groupId) {
		
		// The field is read once into a local, so a concurrent saveDriveGroupsInfo cannot swap the
		// list during the loop; the first matching groupId wins.
		List<Map<String, Object>> driveGroupsInfo = m_driveGroupsInfo;
		if (driveGroupsInfo != null) {
			for (Map<String, Object> item : driveGroupsInfo) {
				String gId = CmUtils.toString(item.get("groupId"));
				if (gId.equals(groupId)) {
					return CmUtils.toString(item.get("groupName"));
				}
			}
		}
		
		// Reached only when the cache is null or has no entry for the id; the name is then taken
		// from the store.
		SdManagedObjectContext context = this.m_managedObjectContextManager.createChildContext();
		if (context == null) {
			return null;
		}

		try {
			return this.m_managedObjectManager.getGroupNameByGroupId(groupId, context);

		} catch (Exception e) {

			CmLog.error("[SdDriveManager] :: ERROR getGroupNameByGroupId: %s", e.getMessage());

		} finally {
			if (context != null) {
				context.close();
			}
		}

		return null;
	}

	// ---------------------------------------------------------------
	// #pragma mark -
	// #pragma mark Private methods - call block
	// ---------------------------------------------------------------

	private void callSuccess(SdSuccessBlock onSuccess,
			Map<String, Object> result) {
		// A null callback is skipped. Otherwise the result is stored on the block before it is
		// called, and any exception the block throws is logged and not passed on to the caller.
		if (onSuccess == null) {
			return;
		}

		onSuccess.setArgument(result);
		try {
			onSuccess.call();
		} catch (Exception e) {

			CmLog.error("[SdDriveManager] :: ERROR callSuccess: %s", e.getMessage());
		}
	}

    /**
     * Works like callSuccess but for errors: it does nothing for a null block, passes the error as
     * the block's argument, and logs any exception the block throws.
     */
    private void callFailure(SdFailureBlock onFailure, SdError error) {
		if (onFailure == null) {
			return;
		}

		onFailure.setArgument(error);
		try {

			onFailure.call();

		} catch (Exception e) {
			CmLog.error("[SdDriveManager] :: ERROR failureCall: %s", e.getMessage());
		}
	}

	// --------------------------------------------------------
	// #pragma mark - Drive group info
	// --------------------------------------------------------

	private void initDriveGroupsInfo() {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// A null value leaves the cache empty, so group lookups fall through to database queries.
		m_driveGroupsInfo = (List<Map<String, Object>>) defaults.getListValue("MMJDriveGroupsInfomation");
	}

	/**
	 * Updates the in-memory cache and user defaults together. A null argument removes the stored
	 * key, which sends later group lookups to the database.
	 */
	public void saveDriveGroupsInfo(List<Map<String, Object>> driveGroupsInfo) {
		m_driveGroupsInfo = driveGroupsInfo;
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		if (driveGroupsInfo != null) {
			defaults.setValue("MMJDriveGroupsInfomation", driveGroupsInfo);
		} else {
			defaults.removeValue("MMJDriveGroupsInfomation");
		}
	}
}
