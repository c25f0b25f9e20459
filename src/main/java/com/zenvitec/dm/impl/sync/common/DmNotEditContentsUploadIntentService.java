package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.network.NwWebDAVRequest;

import java.util.concurrent.Callable;

/**
 * Handles client documents that were not edited.
 *
 */
public abstract class DmNotEditContentsUploadIntentService extends
		DmDigitalCabinetSyncIntentService {

	//========================
	// API
	//========================
	
	/**
	 * Writes "not editable resource update start" message to the log.
	 * SendNotEditDocumentUploadStartMessage 
	 */
	protected abstract void sendNotEditContentUploadStartMessage(
			String clientId);

	/**
	 * Writes "not editable resource update end" message to the log.
	 * SendNotEditDocumentUploadEndMessage 
	 */
	protected abstract void sendNotEditContentUploadEndMessage(String clientId);

	/**
	 * Writes "not editable resource update skipped" message to the log.
	 * SendNotEditClientDocumentUploadSkippedMessage 
	 */
	protected abstract void sendNotEditContentUploadSkippedMessage(String clientId);

	/**
	 * Write "not editable client document deleted" message to the log.
	 */
	protected abstract void sendNotEditContentUploadRemovedMessage(String clientId);

	/**
	 * Writes the "upload start" message to the log in recovery mode.
	 */
	protected abstract void sendOneContentUploadStartMessage(String clientId);

	/**
	 * Writes the "upload end" message to the log in recovery mode.
	 */
	protected abstract void sendOneContentUploadEndMessage(String clientId);

	/**
	 * Writes the "upload skipped" message to the log in recovery mode.
	 */
	protected abstract void sendOneContentUploadSkippedMessage(String clientId);

	/**
	 * Prepare for the process to be executed next. 
	 * BeforeUnitTask
	 */
	@Override
	public StatusCode beforeProcess() {
		return StatusCode.Success;
	}

	/**
	 * Process single document.
	 * ProcessUnitTask
	 *
	 * This method deletes the document from the device when it no longer
	 * exists on the server.
	 */
	@Override
	public StatusCode processOne() {
		
		final String clientId = this.getEntityId();
		DmDigitalCabinetAccessUtils dcAccess = this.getAccessUtils();
		final IDmSyncClientContentsCproxy cproxy = this.getContentsProxy();
		
		// Checked before locking, so skipped IDs never touch the lock.
		if(this.isSyncTargetClient(clientId) == false){
			CmLog.warn("client id:%s is not target. skip next...", clientId);
			return StatusCode.FailSkipNext;
		}
		
		// Lock the client ID.
		boolean locked = lockClientId(clientId);
		if (!locked) {
			CmLog.warn("Unable to lock client ID");
			return StatusCode.FailSkipNext;
		}

		// From here down is a critical section.
		try {
			// The request is prepared inside the try so that the lock is released even if
			// preparing it fails.
			NwWebDAVRequest request = dcAccess.prepareRequest();

			// Is there any document in device?
			if (!cproxy.hasContentsData(clientId)) {
				CmLog.warn("Not updated because client document does not exist");
				cproxy.deleteSyncStatus(clientId);
				return StatusCode.Success;
			}

			// Skip when another sync status is pending.
			if (cproxy.containsDeleteSyncInfo(clientId) 
				|| cproxy.containsNewSyncInfo(clientId) 
				|| cproxy.containsUpdateSyncInfo(clientId)) {
				this.sendNotEditContentUploadEndMessage(clientId);
				return StatusCode.FailSkipNext;
			}

			String serverId = cproxy.getServerId(clientId);
			String url = dcAccess.getServerUrl();
			if ( url.endsWith("/") ) {
				url = url + serverId;
			} else {
				url = url + "/" + serverId;
			}
			int statusCode2 = request.head(DmUtils.getUrlEncodedString(url)).getResponseStatusCode();
			// Only a 404 from HEAD counts as gone from the server; any other status, errors
			// included, leaves the device copy untouched.
			if(statusCode2!=404) {
				CmLog.debug("server not modified.");
			} else { 
				if( !isRecovery() ){
					// 
					// Delete this document from the device.
					// 
					sendNotEditContentUploadStartMessage(clientId);
					// Removal runs inside executeTrans so that a failed delete does not leave the
					// local store half changed.
					Callable<StatusCode> removeTask = new Callable<StatusCode>() {

						@Override
						public StatusCode call() throws Exception {
							if( !cproxy.removeClientResource(clientId)) {
								return StatusCode.FailSkipNext;
							}
							
							return StatusCode.Success;
						}
					};
	
					try {
						StatusCode transProcessResult = cproxy.executeTrans(removeTask);
						if (transProcessResult == StatusCode.Success) {
							// Clear the status before unlocking the service.
							cproxy.setEndToDownloadDeleteSyncStatus(clientId);
						} else {
							CmLog.info("DmNotEditDocumentSyncManager#ProcessOne finished. transProcessResult = %s", transProcessResult);
							// Returns without a removed or skipped message; the lock is still
							// released by the finally block.
							return transProcessResult;
						}
					} catch (Exception e) {
						this.sendNotEditContentUploadSkippedMessage(clientId);
						// An exception from the transaction is treated as fatal and stops the run,
						// unlike a FailSkipNext result.
						return StatusCode.FatalStopError;
					}
					// Write the removed message to the log
					this.sendNotEditContentUploadRemovedMessage(clientId);
				} else {
					// Recovery mode: upload the document as a new sync.
					CmLog.info("Processing document upload in recovery mode : %s", clientId);
					sendOneContentUploadStartMessage(clientId);
					String lastSyncedRevision = cproxy.getLastSyncedRevisionFromClient(clientId);
					// The stored revision is reused when there is one, so the server copy keeps
					// the same revision across repeated recovery attempts.
					if( lastSyncedRevision==null ) {
						lastSyncedRevision = dcAccess.generateLastSyncedRevision(clientId, serverId);
						StatusCode stat = reserveLastSyncedRevision(clientId,lastSyncedRevision);
						if( stat!=StatusCode.Success ) {
							CmLog.info("Failed to save lastSyncedRevision for %s in recovery mode",clientId);
							return stat;
						}
					}
					// Here the full server URL is passed where the other services pass a resource
					// ID.
					StatusCode stat = uploadNew(clientId,url,lastSyncedRevision);
					if( stat!=StatusCode.Success ) {
						CmLog.info("Failed to upload %s in recovery mode", clientId);
						sendOneContentUploadSkippedMessage(clientId);
						return stat;
					} else {
						sendOneContentUploadEndMessage(clientId);
						cproxy.setEndToNewSyncStatus(clientId);
					}
				}
			}
		} finally {
			this.unlockClientId(clientId);
		}
		
		return StatusCode.Success;
	}

	/**
	 * Process that is completed if all documents are processed.
	 * AfterUnitTask
	 */
	@Override
	public StatusCode afterProcess() {
		return StatusCode.Success;
	}
	
	//========================
	// protected / private
	//========================
	
	/**
	 * Confirm whether or not the client ID is a sync target.
	 * @param clientId ClientID
	 * @return The object to be processed.
	 */
	protected boolean isSyncTargetClient(String clientId) {
		return true;
	}

}
