/*
 * Runs the sync steps for one private drive, chosen by m_privateId. doGetHome fetches the drive's
 * home info from the cloud, checks it against the local drive record and the current user, and
 * writes it first to the record in a transaction, then to the cloud service context. doSetup
 * clears the out-of-space and expired bits, stops if the server reports maintenance, and starts
 * the sync, turning error codes into drive status bits. The revision methods read and write the
 * record's last update revision. Each of them works through a new child context that is closed in
 * finally.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetPrivateDriveHomeParam;
import com.zenvitec.cs.dc.response.CsGetPrivateDriveHomeResponse;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdBlock;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdManagedObjectContext;
import com.zenvitec.sd.SdPrivateDriveMOCManager;
import com.zenvitec.sd.SdPrivateDriveMOManager;
import com.zenvitec.sd.SdPrivateDriveManager;
import com.zenvitec.sd.SdValue;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.params.SdSyncStartParams;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;
import com.zenvitec.sd.cs.response.SdSyncStartResult;
import com.zenvitec.sd.entities.SdMOPrivateDrive;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class SdPrivateDriveSyncProcess extends SdDriveSyncProcess {

	/**
	 * Picks the drive record, document manager and status bits that every method here works on; it
	 * is set only in the constructor.
	 */
	private String m_privateId;
	
	public SdPrivateDriveSyncProcess(SdSyncIntentService service,String privateId) {
		super(service,null,false);
		m_privateId = privateId;
	}

	@Override
	protected boolean isPrivate(){
		return true;
	}
	
	@Override
	protected boolean doGetHome() {
		
		try{
			DvmUtil.sendOperationLog();
			
		    final SdPrivateDriveMOCManager privateDriveMOCMgr = SdPrivateDriveManager.getInstance().getManagedObjectContextManager();
    		final SdPrivateDriveMOManager momgr = new SdPrivateDriveMOManager();
    		// Used below to reject a home response that belongs to a different user than the
    		// logged-in one.
    		String userId = m_driveDocumentManager.getCloudService().getContext().getUserId();
    		
			final CsGetPrivateDriveHomeResponse responce = (CsGetPrivateDriveHomeResponse) CsCloudService.executeWithAutoLoginFor("executeGetPrivateDriveHomeWithParam", new CsGetPrivateDriveHomeParam());
	
			// Any missing field, a nonzero error code or a user mismatch returns false before
			// anything is written locally.
			if( responce == null
				|| responce.errorCode != 0
				|| responce.homeDir == null
				|| responce.maintenanceText == null
				|| responce.driveId == null
				|| userId.equals(responce.userId) == false
					){
				return false;
			}

			// Carries a failure out of the nested blocks, since their call methods can only return
			// Void.
			final SdValue<Boolean> hasErr = new SdValue<Boolean>(false);

			final SdManagedObjectContext childContext = privateDriveMOCMgr.createChildContext();
			try{
				if(childContext == null){
					return false;
				}
				
				childContext.performBlock(new SdBlock<Void>() {
					public Void call() throws Exception {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								final SdMOPrivateDrive moDrive = momgr.getPrivateDriveById(m_privateId,childContext);
								if(moDrive == null){
									CmLog.debug("drive not found");
									hasErr.setValue(true);
									return null;
								}
								
								// A record with no drive id yet takes the server's id. A record
								// already bound to another id is refused: stored "A" against
								// response "B" sets hasErr, and nothing is updated.
								if(moDrive.getDriveId() != null
									&& moDrive.getDriveId().equals(responce.driveId) == false){
									CmLog.debug("drive id not match");
									hasErr.setValue(true);
									return null;
								}
								
								moDrive.setDriveId(responce.driveId);
								moDrive.setHomeDir(responce.homeDir);
								moDrive.setMaintenanceText(responce.maintenanceText);
								momgr.updatePrivateDrive(moDrive, childContext);
								return null;
							}
						});
						return null;
					}
				});
			}
			finally{
				// Closes the context even when the block throws; the exception then reaches the
				// outer catch and the method returns false.
				if(childContext != null){
					childContext.close();
				}
			}
			
			// The cloud context is updated only after the record write succeeded, so it never
			// holds values the record refused.
			if(hasErr.getValue()){
				return false;
			}
			
			m_driveDocumentManager.getCloudService().getContext().setDriveId(responce.driveId);
			m_driveDocumentManager.getCloudService().getContext().setHomeDir(responce.homeDir);
			m_driveDocumentManager.getCloudService().getContext().setMaintenanceText(responce.maintenanceText);
		}
		catch(Exception e){
			CmLog.error("[SdPrivateDriveSyncProcess] :: ERROR doGetHome: %s",e.getMessage());
			return false;
		}
		
		return true;
	}

	@Override
	protected boolean doSetup() {
		
		try
		{
			// Clears both bits at the start of every setup so flags from an earlier run do not
			// linger; expired is set again below if the server still reports code 11010.
			internalPutDriveStatusOff(DvmDriveBean.STATUS_OUT_OF_SPACE | DvmDriveBean.STATUS_EXPIRED);
			
			SdCloudService cloudService = m_driveDocumentManager.getCloudService();
			
			SdGetMaintenanceInfoResult mainteanceResult = cloudService.executeGetMaintenanceInfoWithParams(new SdGetMaintenanceInfoParams());
			// A null maintenance result counts as not under maintenance, and setup goes on.
			if (mainteanceResult != null && mainteanceResult.isUnderMaintenance) {
				return false;
			}
			
			SdSyncStartResult responce = (SdSyncStartResult) cloudService.executeWithAutoLoginFor("executeSyncStartWithParams", new SdSyncStartParams());
			if(responce == null){
				return false;
			}
			else if(responce.errorCode != 0){
				// Code 11007 sets access denied and fails. Code 11010 sets expired but still
				// returns true. Any other nonzero code just returns false.
				if (responce.errorCode == 11007) {
					internalPutDriveStatusOn(DvmDriveBean.STATUS_ACCESS_DENIED);
				}
				else if( responce.errorCode == 11010 ){
					internalPutDriveStatusOn(DvmDriveBean.STATUS_EXPIRED);
					return true;
				}
		
				return false;
			}
		}
		catch(Exception e){
			CmLog.error("[SdPrivateDriveSyncProcess] :: ERROR doSetup: %s",e.getMessage());
			return false;
		}
		
		return true;
	}	

	@Override
	protected SdDriveDocumentManager internalDocumentManager() {
		// Each private id has its own document manager, looked up on every call.
		return SdPrivateDriveManager.getInstance().getDocumentManagerByPrivateId(m_privateId);
	}

	@Override
	protected String internalDriveSyncLastRevision() throws SQLException {
		final SdPrivateDriveMOCManager privateDriveMOCMgr = SdPrivateDriveManager.getInstance().getManagedObjectContextManager();
		final SdPrivateDriveMOManager momgr = new SdPrivateDriveMOManager();
		// A missing context or record sets m_errFlag and returns null. A record whose revision is
		// null also returns null, so callers can only tell these cases apart by m_errFlag.
		SdManagedObjectContext childContext = privateDriveMOCMgr.createChildContext();
		try{
			if(childContext == null){
				m_errFlag = true;
				return null;
			}
			
			SdMOPrivateDrive moDrive = momgr.getPrivateDriveById(m_privateId,childContext);
			if(moDrive == null){
				m_errFlag = true;
				return null;
			}
			return moDrive.getLastUpdateRevision();
		}
		finally{
			if(childContext != null){
				childContext.close();
			}
		}
		
	}

	@Override
	protected boolean internalUpdateDriveSyncLastRevision(
			final String syncLastRevision) {
		
		try{
		    final SdPrivateDriveMOCManager privateDriveMOCMgr = SdPrivateDriveManager.getInstance().getManagedObjectContextManager();
	   		final SdPrivateDriveMOManager moMgr = new SdPrivateDriveMOManager();
	    	final SdManagedObjectContext childContext = privateDriveMOCMgr.createChildContext();
		   	try{
		   		if(childContext == null){
		   			m_errFlag = true;
		   			return false;
		   		}
	    		
		   		// Set only when the record is missing; an exception in the block is handled by the
		   		// outer catch.
		   		final SdValue<Boolean> hasError = new SdValue<Boolean>(false);
		   	
		   		childContext.performBlock(new SdBlock<Void>() {
					public Void call() throws Exception {
						// The lookup runs outside the transaction, and only the revision write is
						// wrapped in it.
						final SdMOPrivateDrive moPrivateDrive = moMgr.getPrivateDriveById(m_privateId,childContext);
						if(moPrivateDrive == null){
							hasError.setValue(true);
							return null;
						}
				    	
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								moPrivateDrive.setLastUpdateRevision(syncLastRevision);
								moMgr.updatePrivateDrive(moPrivateDrive,childContext);
								return null;
							}
						});
						return null;
					}
		   		});	

		   		// True only when the record was found and the transaction finished without
		   		// throwing.
		   		return !hasError.getValue();
		   	}
		   	finally{
			   	if(childContext != null){
			   		childContext.close();
			   	}
		   	}
		}
		catch (Exception e) {
			CmLog.error("[SdPrivateDriveSyncProcess] :: ERROR internalUpdateDriveSyncLastRevision: %s", e.getMessage());
			return false;
		}	
	}

	@Override
	protected boolean internalPutDriveStatusOn(int status) {
		// Status bits are kept per private id by the drive manager, so this affects only this
		// drive.
		return SdPrivateDriveManager.getInstance().putDriveStatusOn(m_privateId, status);		
	}

	@Override
	protected boolean internalPutDriveStatusOff(int status) {
		return SdPrivateDriveManager.getInstance().putDriveStatusOff(m_privateId, status);
	}

    @Override
    protected void internalFireEventSyncStart() {
    	HashMap<String, Serializable> map = new HashMap<String, Serializable>();
    	// The private drive is reported with an empty drive id, and its display name comes from
    	// string resources.
    	map.put("driveId", "");
    	map.put("driveName", CmUtils.loadString(R.string.Cabinet_Sync_Private_Drive_Name));
    	fireEvent("sharedOneDriveSyncStart", map);
    }

	@Override
	protected void internalPrepareSync() {
		//do nothing
		
	}
}
