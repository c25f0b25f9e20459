package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService;

import java.util.Map;

/**
 * Uploads one updated entity. The choice between conflict, client-is-trunk and server-deleted
 * handling comes from the server folder and the lastSynced revisions. Subclasses supply the
 * handlers and the progress messages.
 */
abstract public class DmUpdateContentsUploadIntentService extends DmDigitalCabinetSyncIntentService {
	protected abstract DmIntentService.StatusCode onServerIsDeleted(String entityId, double dblLastupdateTime, String resourceId);
	protected abstract DmIntentService.StatusCode onConflict(String entityId, double dblLastupdateTime, String resourceId, double dblServerUpdatetime);
	protected abstract DmIntentService.StatusCode onClientIsTrunk(String entityId, double dblLastupdateTime, String resourceId, double dblServerUpdatetime);

	protected abstract void sendOneContentsUploadStartMessage(String entityId);
	protected abstract void sendOneContentsUploadEndMessage(String entityId);
	protected abstract void sendOneContentsUploadSkippedMessage(String entityId);

	// Every client is a sync target by default.
	protected boolean isSyncTargetClient(String clientId) {
		return true;
	};

	@Override
	public final StatusCode processOne() {
		// Get Entity Id
		String entityId = getEntityId();
		// Digital Cabinet access utils
		DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();
		// content proxy
		IDmSyncClientContentsCproxy contentsProxy = getContentsProxy();
		// The entity id is what gets checked as the client id here.
		if( !isSyncTargetClient(entityId)) {
			// not target device
			CmLog.warn("client id:%s is not target. skip next...", entityId);
			return DmIntentService.StatusCode.FailSkipNext;
		}
		// upload contents start message
		sendOneContentsUploadStartMessage(entityId);
		// If the contents of the document to be uploaded do not exist (it may have been deleted), delete the data without updating
		if( !contentsProxy.hasContentsData(entityId) ) {
			// If there is no document, consider that the document has been deleted and delete the sync data as well.
			CmLog.warn("Not updated because client document does not exist");
			// End processing when sync status information is initialized
			contentsProxy.deleteSyncStatus(entityId);
			// upload contents finished message
			sendOneContentsUploadEndMessage(entityId);
			return DmIntentService.StatusCode.Success;
		}
		// Lock client id
		if( !lockClientId(entityId) ) {
			// Client id is not locked
			CmLog.warn("Unable to lock client ID");
			// skip activity
			sendOneContentsUploadSkippedMessage(entityId);
			return DmIntentService.StatusCode.FailSkipNext;
		}
		try {
			// Update target documents that are not deleted
			final boolean containsUpdateInfo = contentsProxy.containsUpdateSyncInfo(entityId);
			if( !containsUpdateInfo ) {
				// Not Update Target
				sendOneContentsUploadSkippedMessage(entityId);
				return DmIntentService.StatusCode.FailSkipNext;
			}
			String serverId = contentsProxy.getServerId(entityId);
			if( serverId == null ) {
				sendOneContentsUploadSkippedMessage(entityId);
				return DmIntentService.StatusCode.FailSkipNext;
			} 

			StatusCode stat = StatusCode.Success;
			String resourceId = accessUtils.getResourceIdFromServerId(serverId);
			// Get the dead properties of the resource from the server
			Map<String, String> webdav = accessUtils.getDeadPropertiesFromServer(resourceId);
			if( webdav != null ) {
				// Folder exists
				double dblServerUpdatetime = 
						Double.parseDouble(webdav.get("syncUpdate"));
				double dblLastupdateTime = contentsProxy.getLastupdateTime(entityId);
				String serverLastSyncedRevision = contentsProxy.getLastSyncedRevisionFromServerDeadProperties(webdav);
				String clientLastSyncedRevision = contentsProxy.getLastSyncedRevisionFromClient(entityId);
				if( serverLastSyncedRevision == null ) {
					// Server resource has no lastsynced-revision information
					CmLog.error("Not updated because server resource's lastsynced-revision is not available.");
					sendOneContentsUploadSkippedMessage(entityId);
					return DmIntentService.StatusCode.FailSkipNext;
				}
				if( clientLastSyncedRevision == null ) {
					// Device resource has no lastsynced-revision information
					CmLog.error("Not updated because client resource's lastsynced-revision is not available.");
					sendOneContentsUploadSkippedMessage(entityId);
					return DmIntentService.StatusCode.FailSkipNext;
				}
				// Differing revisions are treated as a conflict. Equal revisions mean the client
				// builds on the server's latest copy.
				if( serverLastSyncedRevision.equals(clientLastSyncedRevision) == false ) {
					// Determined to be conflict
					stat = onConflict(entityId, dblLastupdateTime, resourceId, dblServerUpdatetime);
					if( stat != StatusCode.Success ) {
						sendOneContentsUploadSkippedMessage(entityId);
						return DmIntentService.StatusCode.FailSkipNext;
					}
				} else {
					// Server revision == client revision
					stat = onClientIsTrunk(entityId, dblLastupdateTime, resourceId, dblServerUpdatetime);
					if( stat != StatusCode.Success ) {
						sendOneContentsUploadSkippedMessage(entityId);
						return DmIntentService.StatusCode.FailSkipNext;
					}
				}
			} else {
				// Folder does not exist
				if (DmDigitalCabinetSyncIntentService.isRecovery()){
					// Recovery mode: upload as a new document.
					CmLog.info("Processing document upload in recovery mode : %s", entityId);
					sendOneContentsUploadStartMessage(entityId);
					String lastsyncedRevision = accessUtils.generateLastSyncedRevision(entityId, serverId);
					stat = reserveLastSyncedRevision(entityId, lastsyncedRevision);
					if( stat != StatusCode.Success) {
						CmLog.info("Failed to save lastSyncedRevision for %s in recovery mode", entityId);
						// skip
						sendOneContentsUploadSkippedMessage(entityId);
						// In recovery mode a failed step returns its own status as is, rather than
						// mapping it to FailSkipNext.
						return stat;
					}

					stat = uploadNew(entityId, resourceId, lastsyncedRevision);
					if( stat != StatusCode.Success) {
						CmLog.info("Failed to upload %s in recovery mode", entityId);
						// skip.
						sendOneContentsUploadSkippedMessage(entityId);
						return stat;
					}
					sendOneContentsUploadStartMessage(entityId);
				}
				else {
					// server is deleted.
					double dblLastupdateTime = contentsProxy.getLastupdateTime(entityId);
					stat = onServerIsDeleted(entityId, dblLastupdateTime, resourceId);
				}
				
				if( stat != StatusCode.Success ) {
					// skip activity
					sendOneContentsUploadSkippedMessage(entityId);
					return DmIntentService.StatusCode.FailSkipNext;
				}
			}
			// Reached only when the selected handler succeeded, so the update status is ended only
			// after a successful upload path.
			contentsProxy.setEndToUpdateSyncStatus(entityId);

			// Upload contens sending message. 
			sendOneContentsUploadEndMessage(entityId);
			return stat;
		} catch (Exception e) {
			CmLog.error(e);
			return DmIntentService.StatusCode.FailSkipNext;
		} finally {
			unlockClientId(entityId);
		}
	}
}
