package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;

import java.util.Map;

/**
 * Uploads newly created client contents to the server.
 *
 */
public abstract class DmNewContentsUploadIntentService extends
		DmDigitalCabinetSyncIntentService {

	//========================
	// API
	//========================

	/**
	 * Writes the "upload start" message to the log.
 	 * SendOneDocumentUploadStartMessage
	 */
	protected abstract void sendOneContentUploadStartMessage(String clientId);

	/**
	 * Writes the "upload end" message to the log.
 	 * SendOneDocumentUploadEndMessage
	 */
	protected abstract void sendOneContentUploadEndMessage(String clientId);

	/**
	 * Writes the "upload skipped" message to the log.
 	 * SendOneDocumentUploadSkippedMessage
	 */
	protected abstract void sendOneContentUploadSkippedMessage(String clientId);

	/**
	 * Notifies a conflict. Allocates a new client and decides
	 * compensation or uploading based on UI selection.
	 * NotifyNewDocumentConflict  
	 * @param clientId Client ID
	 * @param clientUpdated Local document for this client ID completes by this update time.
	 * @param serverId resource ID of the server resource
	 * @param serverUpdated Server resource for this resource ID completes by this update time
	 * @return If compensation failure or uploading failure occurs, stop or skip. 
	 *         And if one of these operations is cancelled, stop or skip too.
	 */
	abstract protected StatusCode onConflict(String clientId,
			double clientUpdated, String serverId, double serverUpdated);

	/**
	 * Prepares application environment/resources to process next ID.
 	 * BeforeUnitTask
	 */
	@Override
	public StatusCode beforeProcess() {
		return StatusCode.Success;
	}

	/**
	 * Processes a Client ID.
 	 * ProcessUnitTask
	 */
	@Override
	public StatusCode processOne() {
		// Runs once per client ID; the ID comes from the entity the framework is processing.
		String clientId = this.getEntityId();
		DmDigitalCabinetAccessUtils dcAccess = this.getAccessUtils();
		IDmSyncClientContentsCproxy cproxy = this.getContentsProxy();
		
		// if not subscription target, disabled this client.
		if(this.isSyncTargetClient(clientId) == false){
			// Returned before any lock is taken, so nothing needs unlocking and no start or skip
			// message is written.
			CmLog.warn("client id:%s is not target. skip next...", clientId);
			return StatusCode.FailSkipNext;
		}

		// Is there any document in device?
		if (!cproxy.hasContentsData(clientId)) {
			CmLog.warn("Not new sync because client document does not exist");
			// A pending new-sync status with no local document would otherwise be retried on every
			// run, so it is dropped and reported as success.
			cproxy.deleteSyncStatus(clientId);
			return StatusCode.Success;
		}

		// Write the start message to the log.
		sendOneContentUploadStartMessage(clientId);

		// Lock the client ID.
		boolean locked = lockClientId(clientId);
		// Another task holds this client; skipping leaves its new-sync status in place for a later
		// run.
		if (!locked) {
			CmLog.warn("Unable to lock client ID");
			sendOneContentUploadSkippedMessage(clientId);
			return StatusCode.FailSkipNext;
		}

		// From here down is a critical section.
		StatusCode statusCode;
		// Every return from here on, including the early skip below, passes through the finally
		// block, so the lock is always released.
		try {
			if (!cproxy.containsNewSyncInfo(clientId)) {
				// No new sync info: skip this document.
				sendOneContentUploadSkippedMessage(clientId);
				return StatusCode.FailSkipNext;
			}
			statusCode = StatusCode.Success;
			// Decide whether the relationship can be established
			// using the server ID.
			try {
				// A null server ID means the document was never tied to a server resource, so it
				// goes out as a plain new upload.
				String serverId = cproxy.getServerId(clientId);
				
				if (serverId == null) {
					// When there is no server ID
					// reserves serverId when LastSyncedRevision was not found.
					reserveServerIdAndDefaultLastSyncedRevision(clientId);

					// New sync
					statusCode = this.uploadNew(clientId,
							this.getResourceIdFromClientId(clientId),
							cproxy.getLastSyncedRevisionFromClient(clientId));
					if (statusCode == StatusCode.Success) {
						// If the upload was successful, the
						// status needs to be cleared.
						cproxy.setEndToNewSyncStatus(clientId);
					}
				} 
				else {
					// Obtain Dead Properties.
					String resourceId = dcAccess.getResourceIdFromServerId(serverId);
					Map<String, String> deadProperties = dcAccess
							.getDeadPropertiesFromServer(resourceId);

					// Without dead properties there is nothing to compare against, so the document
					// is uploaded over the resource with a freshly generated revision.
					if (deadProperties != null) {
						// When there is a server ID, use the Dead Properties
						// to decide or to resolve a conflict.
						double serverLastUpdateTime = Double.parseDouble(deadProperties.get("syncUpdate"));
						double clientLastUpdateTime = cproxy.getLastupdateTime(clientId);
						String serverLastSyncedRevision = cproxy.getLastSyncedRevisionFromServerDeadProperties(deadProperties);
						String clientLastSyncedRevision = cproxy.getLastSyncedRevisionFromClient(clientId);
						// These checks go in order: server revision missing, then client revision
						// missing, then mismatch, then match. Reordering changes which path a
						// document with both revisions null takes.
						if (serverLastSyncedRevision == null) {
							String lastSyncedRevision = null;
							// The server resource has no last synced revision.
							CmLog.error("Not updated because server resource's sync-time is not available");
							lastSyncedRevision = dcAccess.generateLastSyncedRevision(clientId, serverId);
							reserveLastSyncedRevision(clientId, lastSyncedRevision);
							statusCode = this.uploadNew(clientId, resourceId, lastSyncedRevision);
							if (statusCode == StatusCode.Success) {
								cproxy.setEndToNewSyncStatus(clientId);
							}
						} 
						else if (clientLastSyncedRevision == null) {
							// The client side lost its revision, so a new server ID is reserved
							// and the existing server resource is not overwritten.
							CmLog.error("Not updated because client resource's sync-time is not available");
							
							// reserves serverId when LastSyncedRevision was not found.
							reserveServerIdAndDefaultLastSyncedRevision(clientId);
							String newclientLastSyncedRevision = cproxy.getLastSyncedRevisionFromClient(clientId);
							
							// New sync
							statusCode = this.uploadNew(clientId, this.getResourceIdFromClientId(clientId),newclientLastSyncedRevision);
							if (statusCode == StatusCode.Success) {
								// If the upload was successful, the
								// status needs to be cleared.
								cproxy.setEndToNewSyncStatus(clientId);
							}
						} 
						else if (!serverLastSyncedRevision
								.equals(clientLastSyncedRevision)) {
							// Updated on the server by another device or other
							// reason
							statusCode = this.onConflict(clientId,
									clientLastUpdateTime, resourceId,
									serverLastUpdateTime);
							// The new-sync status is cleared only on success, so any failure
							// leaves the document queued for the next run.
							if (statusCode == StatusCode.Success) {
								cproxy.setEndToNewSyncStatus(clientId);
							}
						} 
						else {
							// Not updated on the server.
							String lastSyncedRevision = null;
							lastSyncedRevision = dcAccess.generateLastSyncedRevision(clientId, serverId);
							reserveLastSyncedRevision(clientId, lastSyncedRevision);
							statusCode = this.uploadNew(clientId, resourceId, lastSyncedRevision);
							if (statusCode == StatusCode.Success) {
								cproxy.setEndToNewSyncStatus(clientId);
							}
						}
					} 
					else {
						// No dead properties on the server.
						String lastSyncedRevision = null;
						lastSyncedRevision = dcAccess.generateLastSyncedRevision(clientId, serverId);
						reserveLastSyncedRevision(clientId, lastSyncedRevision);
						statusCode = this.uploadNew(clientId, resourceId, lastSyncedRevision);
						if (statusCode == StatusCode.Success) {
							cproxy.setEndToNewSyncStatus(clientId);
						}
					}
				}
			} catch (Exception e) {
				// Any exception from the steps above, including server access or parsing, skips
				// only this document instead of stopping the whole sync.
				statusCode = StatusCode.FailSkipNext;
			}

			// Exactly one end or skip message follows each start message on this path.
			if (statusCode == StatusCode.Success) {
				// Write the end message to the log
				sendOneContentUploadEndMessage(clientId);
			} else {
				// Write the skip message to the log
 				sendOneContentUploadSkippedMessage(clientId);
			}
		} finally {
			this.unlockClientId(clientId);
		}
		return statusCode;
	}

	/**
	 * Processes when all IDs are finished processing.
 	 * AfterUnitTask
	 */
	@Override
	public StatusCode afterProcess() {
		return StatusCode.Success;
	}
	
	//========================
	// protected
	//========================
	
	/**
	 * 同期対象のClient IDかどうか確認する。
	 * @param clientId client ID
	 * @return 対象が否かBoolean
	 */
	protected boolean isSyncTargetClient(String clientId) {
		// Default treats every client as a target; subclasses override to narrow the set.
		return true;
	}

}
