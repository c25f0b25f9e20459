package com.zenvitec.dm.impl.sync.common;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Interface class for accessing DM Client content data in the Proxy pattern
 */
public interface IDmSyncClientContentsCproxy {
	/**
	 * Initialize the syncStatus file for Document Manager Sync on your device.
	 * @return BOOL Initialization success
	 */
	boolean initSyncStatus();

	/**
	 * Disconnect all data associated with syncStatus of Document Manager Sync on your device.
	 * @return BOOL TRUE: Complete normally, FALSE: Incomplete abnormally
	 */
	boolean disconnectAndResetAllSyncInfo();

	/**
	 * Get all the clientids stored in syncStatus.
	 * @return ArrayList <String> Array of clientids
	 */
	ArrayList<String> getAllClientSyncList();

	/**
	 * Add information that new document is created.
	 * @param clientId Created new document ID
	 * @return BOOL TRUE: normal termination, FALSE: abnormal halt
	 */
	boolean putNewSyncInfo(String clientId);

	/**
	 * Delete the update status of the specified clientid.
	 * @param clientId client ID to delete
	 * @return BOOL TRUE: Delete succeed, FALSE: Delete failure
	 */
	boolean removeNewSyncInfo(String clientId);

	/**
	 * Returns true if the specified clientid is registered as new in syncstatus.
	 * @param clientId Client ID to be searched
	 * @return BOOL TRUE: registered, FALSE: not registered
	 */
	boolean containsNewSyncInfo(String clientId);

	/**
	 * ArrayList of ntities with syncstatus set to new ( this method is for upload ).
	 * If this is DaleSyncDocumentIntentService, skip entities where the serverId starts with "temp".
	 * @return ArrayList of clientId
	 */
	ArrayList<String> getNewSyncList();

	/**
	 * Create and add Update status information for other devices with the created document.
	 * Define the field if it does not exist.
	 * @param clientId Created new document ID
	 * @param metaData Metadata dictionary
	 * @return BOOL TRUE: normal termination, FALSE: abnormal halt
	 */
	boolean putUpdateSyncInfo(String clientId, HashMap<String, String> metaData);

	/**
	 * Deletes the udpdate state of the specified clientid.
	 * @param clientId Document ID
	 * @return BOOL TRUE: normal termination, FALSE: abnormal halt
	 */
	boolean removeUpdateSyncInfo(String clientId);

	/**
	 * Returns true if the specified clientid exists in syncstatus.
	 * @param clientId Client ID to be searched
	 * @return BOOL TRUE: There adoption, FALSE: No adoption
	 */
	boolean containsUpdateSyncInfo(String clientId);

	/**
	 * Returns a list of entities with syncstatus set to update.
	 * @return ArrayList of clientId
	 */
	ArrayList<String> getUpdateSyncList();

	/**
	 * Returns the synctype of the specified entity ID.
	 * @param clientId Entity ID to acquire the value
	 * @return synctype value  New/Delete/Conflict/Modified/未Synced/Synced/Unknown
	 */
	String getEntitySyncStatus(String clientId);

	/**
	 * Returns a deadProperties dictionary of the specified entity ID.
	 * @param clientId Entity ID to acquire the value
	 * @return HashMap* deadProperties
	 */
	HashMap<String, String> getSyncInfoMetaData(String clientId);

	/**
	 * Returns a deadProperties dictionary of the specified entity ID.
	 * @param clientId Entity ID to acquire the value
	 * @param blocking When write is in progress, wait for write to finish and return value. If FALSE, return immediately and return dummy value
	 * @return HashMap* deadProperties
	 */
	HashMap<String, String> getSyncInfoMetaData(String clientId, boolean blocking);

	/**
	 * All metadata about update targets included in syncstatus is acquired as HashMap with Key by serverId.
	 * @return HashMap*
	 */
	Map<String, Map<String, Object>> getAllClientDeadPropertiesDictWityServerIdKey();

	/**
	 * Update synchronization status information for other devices.
	 * The value of the parameter is stored as metadata as it is regardless of the field of syncstatus.
	 * The value of lastSyncedRevision cannot be overwritten unless it is nil.
	 * @param clientId Entity ID to update the value
	 * @param metaData Update metadata
	 * @return BOOL Update success
	 */
	boolean putSyncInfoMetaData(String clientId, Map<String, String> metaData) throws ParseException;

	/**
	 * Initialize the syncstatus entity on your device to Ns Null Data.
	 * @param clientId
	 * @return BOOL true->Successful normal completion false->FAILED
	 */
	boolean removeClientResource(String clientId) throws Exception;

	/**
	 * Returns a list of pathnames of entities (documents) waiting for deletion (this method is for deletion).
	 * If this is DaleSyncDocumentIntentService, skip entities where the serverId starts with "temp".
	 * @return array of entityIds
	 */
	ArrayList<String> getDeleteSyncList();

	/**
	 * Get delete information.
	 * @param entityId
	 * @return Time at which the document was deleted Second
	 */
	double getDeletedTime(String entityId);

	/**
	 * Assign the received message and update sync with the specified document as a document to be downloaded next time.
	 * @param clientId
	 * @return BOOL TRUE: normal termination, FALSE: abnormal halt
	 */
	boolean putDeleteSyncInfo(String clientId, HashMap<String, String> metaData);

	/**
	 * Excludes the specified document from the document list to delete the update target even if it is a delete target.
	 * @param clientId
	 * @return BOOL TRUE: normal termination, FALSE: abnormal halt
	 */
	boolean removeDeleteSyncInfo(String clientId);

	/**
	 * Whether or not the specified document is included in the list of documents to delete the update target.
	 * @param clientId
	 * @return BOOL If TRUE, it exists in the deletion list; if FALSE, it does not exist in the list.
	 */ 
	boolean containsDeleteSyncInfo(String clientId);

	/**
	 * Returns a list of pathnames of entities (documents) that should NOT be edited and uploaded.
	 * @return ArrayList of clientId
	 */
	ArrayList<String> getNoEditList();

	/**
	 * End synchronization of the specified clientId document with the server
	 * @param clientId
	 */
	void setEndToServerDownloadStatus(String clientId) throws Exception;

	/**
	 * Ends synchronization of the specified clientId document with the server.
	 * @param clientId
	 */
	void setEndToDownloadDeleteSyncStatus(String clientId) throws Exception;

	/**
	 * End synchronization destined for upload of the specified clientId document with the server
	 * @param clientId
	 */
	void setEndToNewSyncStatus(String clientId);

	/**
	 * End synchronization destined for uploading of the specified clientId document with the server
	 * @param clientId
	 */
	void setEndToUpdateSyncStatus(String clientId);

	/**
	 * Ends synchronization of the specified clientId document destined for upload to the server
	 * @param clientId
	 */
	void setEndToDeleteSyncStatus(String clientId);

	/**
	 * End synchronization destined for uploading of the specified clientId document with the server
	 * @param clientId
	 */
	void setEndToNotModifiedStatus(String clientId);

	/**
	 * End synchronization WITHOUT PROCESSING of the specified clientId document with the server
	 * @param clientId Client side id
	 */
	void deleteSyncStatus(String clientId);

	/**
	 * Acquires the "Document File Path on the Server" stored in the deadProperties from the device's syncstatus.
	 * @param clientId Entity ID
	 * @return String Path to the document file on the server (whether the document is a document in the cloud or a library etc.)
	 */
	String getServerId(String clientId);

	/**
	 * Associates the ObjectId (clientId) on the device with the PathId (serverId) of the server and stores it in syncstatus.
	 * @param clientId Client side id
	 * @param serverId Server side id
	 * @return BOOL True if set succeeded, false if failed.
	 */
	boolean setServerId(String clientId, String serverId);

	/**
	 * Returns the serverId to be deleted in DaleSync from the server.
	 * @param entityIdOrServerId EntityId or serverId to be deleted from the server
	 * @return serverId to the deleted server
	 */
	String getDeleteSyncServerId(String entityIdOrServerId);

	/**
	 * Whether or not the path specified in serverId is included in the list of document delete targets
	 * @param serverId Path to a document file on the server (may be a cloud document or a library etc.)
	 * @return BOOL True = Update target, false = not update target
	 */
	boolean isDeleteSyncServerId(String serverId);

	/**
	 * Get the entityId associated with the path specified by serverId.
	 * @param serverId Path to a document file on the server (may be a cloud document or a library etc.)
	 * @return clientId / entityId
	 */
	String getClientIdFromServerId(String serverId);
	/**
	 * Overload of getClientIdFromServerId that also takes a blocking flag.
	 */
	String getClientIdFromServerId(String serverId, boolean blocking);

	/**
	 * Get the entityId associated with the path specified by serverId in the delete update list.
	 * @param serverId Path to a document file on the server (may be a document in the cloud or a library etc.)
	 * @return clientId/entityId
	 */
	String getDeleteSyncClientIdFromServerId(String serverId);

	/**
	 * Whether the specified document exists on the device
	 * @param clientId Entity ID to acquire the value
	 * @return BOOL True if exists, otherwise false
	 */
	boolean hasContentsData(String clientId);

	/**
	 * Get the path to the specified document on the device
	 * @param clientId Entity ID of the designated document
	 * @return URL Path of document specified by clientId
	 */
	File getContentsFilePathFromStorage(String clientId) throws Exception;

	/**
	 * Get temporary path
	 * @param clientId Entity ID of the designated document
	 * @return URL PATH
	 */
	File getTemporaryFolderPath(String clientId);

	/**
	 * Write the given contents file of the specified document to the temporary area.
	 * @param clientId Entity ID of the designated document
	 * @param file Contents file
	 * @return Written path
	 */
	File writeContentsFilePathToTemporary(String clientId, File file);
	
	/**
	 * Execute with transaction protection.
	 * @param callable Block to execute sync session
	 * @return Return value
	 */
	<T> T executeTrans(Callable<T> callable) throws Exception;

	/**
	 * Bring the document specified in clientId from the temporary area to storage. At that time, assemble and assign the device pathname.
	 * @param clientId Entity ID of the specified document
	 * @return BOOL True if success, false if failed
	 */
	boolean saveTemporaryToStorage(String clientId) throws Exception;

	/**
	 * Duplicate document with specified client id.
	 * After successful duplication, the document with client id remains.
	 * Generated document will be initialized with syncStatus.The lastSyncedRevision of the copied side is taken over.
	 * @return Generated entity
	 */
	String duplicateConflictedDocument(String clientId) throws Exception;

	/**
	 * Returns the lastSyncedRevision of the specified document on the device
	 * @return String
	 */
	String getLastSyncedRevisionFromClient (String clientId);

	/**
	 * Exclude the specified client Id document from synchronization
	 * @param clientId String
	 */
	boolean disconnectFromServer(String clientId);

	/**
	 * Acquires the lastSyncedRevision value stored in the dead property acquired from the server.
	 * @return String
	 */
	String getLastSyncedRevisionFromServerDeadProperties(Map<String, String> dicServerDeadProperties);

	/**
	 * Book an additional lastSyncedRevision for the sheet in the document with the specified client Id.
	 * @param clientId String
	 * @param newLastSyncedRevision String
	 */
	boolean setLastSyncedRevision (String clientId, String newLastSyncedRevision);

	/**
	 * Get the last synchronization time (second) of the specified document.
	 * @return Time at which the document was last updated (modified or moved) seconds
	 */
	double getLastupdateTime (String clientId);

	/**
	 * Export folder path to temporary
	 * @param backupId Backup entity ID to retrieve the path
	 * @return Exported path
	 */
	File getExportFolderPath (String backupId);

	/**
	 * ID publishing for the client.
	 */
	String generateClientId ();

	/**
	 * If a document with the same name exists, delete that document.
	 * @param clientId Entity ID of the designated document
	 * @return BOOL True if success, false if failed
	 */
	boolean deleteDuplicatedDocument(String clientId);
}
