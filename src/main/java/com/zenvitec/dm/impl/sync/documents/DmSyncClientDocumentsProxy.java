/*
 * Serves the sync engine's client side for documents: it lists entity ids by sync type, links
 * client entity ids to server resource ids, stores sync properties (last synced revision, sync
 * update time, server id) and ends each sync state. Nearly every method reads or writes
 * DmDocumentSyncData records through the DmDocumentSyncDataManager singleton and its update
 * context. Contents move through a per-instance work directory: export packs a document into
 * export/<clientId>/export.anydoc, import unpacks into temp/<clientId>, and saveTemporaryToStorage
 * deletes that folder. Documents linked to a user library template get that template updated or
 * detached, partly inside executeTrans, which holds DmDocumentManager._lockObject.
 */
package com.zenvitec.dm.impl.sync.documents;

import android.content.res.Resources;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.df.model.ModelManagerDataCompactor;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.dm.impl.sync.DmDocumentSyncInfo;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.noteanytime.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 *     Accessor to Document Type Entities used by the sync process.
 * </p>
 */
public class DmSyncClientDocumentsProxy implements IDmSyncClientContentsCproxy {

	/**
	 * The name and extension are joined into "export.anydoc", the single file that
	 * getContentsFilePathFromStorage creates inside the per-client export folder.
	 */
	protected final String EXPORT_FILE_NAME		= "export";
	protected final String EXPORT_FILE_EXT		= "anydoc";
	/**
	 * The compactor writes this name into the per-client temp folder before zipping, and
	 * writeContentsFilePathToTemporary expects the same name at the root after unzipping, so both
	 * sides depend on it.
	 */
	protected final String TEMPORARY_FILE_NAME	= "temporary.bin";

	/**
	 * Root of all sync work files for this instance; the temp and export subfolders for each
	 * client id are created under it on demand.
	 */
	private File _syncWorkDir;

	public DmSyncClientDocumentsProxy(){
		// The work folder is made once, here in the constructor; getTemporaryFolderPath and
		// getExportFolderPath both build their paths on it.
		_syncWorkDir = DmUtils.createTempFolderWithPrefix("dmsyncwork");
	}
	
	/**
	 * @return <code>File</code> 同期作業用ディレクトリ (for Temporary Exported Document)
	 */
	protected File getSyncWorkDir(){
		return _syncWorkDir;
	}

	/**
	 * <p>クライアント側の新規同期項目リストを取得する</p>
	 * @return ArrayList (dead Property Only)
	 */
	@Override
	public ArrayList<String> getNewSyncList() {
		// The four list getters differ only in the DmEntitySyncType they filter by: New, Update,
		// Delete, and Synced for getNoEditList.
		return DmDocumentSyncDataManager.getInstance().getEntityIdListWithSyncType(DmEntitySyncType.New);
	}

	/**
	 * <p>クライアント側の更新項目リストを取得する</p>
	 * @return ArrayList (dead Property Only)
	 */	
	@Override
	public ArrayList<String> getUpdateSyncList() {
		return DmDocumentSyncDataManager.getInstance().getEntityIdListWithSyncType(DmEntitySyncType.Update);
	}

	/**
	 * <p>クライアント側の削除項目リストを取得する</p>
	 * @return ArrayList (dead property Only)
	 */	
	@Override
	public ArrayList<String> getDeleteSyncList() {
		return DmDocumentSyncDataManager.getInstance().getEntityIdListWithSyncType(DmEntitySyncType.Delete);
	}

	/**
	 * <p>同期済みリストを取得する</p>
	 * @return ArrayList
	 */	
	@Override
	public ArrayList<String> getNoEditList() {
		return DmDocumentSyncDataManager.getInstance().getEntityIdListWithSyncType(DmEntitySyncType.Synced);
	}

	/**
	 * <p>同期対象リストを取得する</p>
	 * @return ArrayList (dead propertyがセットされている項目だけがリスト化されている)
	 */
	@Override
	public ArrayList<String> getAllClientSyncList() {
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		// Unlike the filtered lists, this returns every entity id the sync data manager holds in
		// its update context, whatever its sync type.
		return manager.getEntityIdAllForContext(manager.managedObjectContextForUpdate());
	}

	/**
	 * <p>ClientIdに紐付けられたServer's serverIdを取得する</p> 
	 */	
	@Override
	public String getServerId(String clientId) {
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		// Read without a context argument. A client id that has no sync record gives null, the
		// same result as a record that holds no server id.
		DmDocumentSyncData metaData = (DmDocumentSyncData)manager.getMetaData(clientId);
		
		if ( metaData != null ) {
			return metaData.getServerId();
		}
		
		return null;
	}

	/**
	 * <p>サーバーリソースIDに紐付けられたクライアントIDを取得する (deleteSyncリストに含まれてるものは無視)</p> 
	 * @param serverId
	 * @return client resource id <code>String</code> or <code>null</code>
	 */
	@Override
	public String getClientIdFromServerId(String serverId) {
		return this.getClientIdFromServerId(serverId, false);
	}

	/**
	 * <p>サーバーリソースIDに紐付けられたクライアントIDを取得する</p> 
	 * @param serverId
	 * @param withDeleteSync		-- cli deleteSyncリストも検索対象に含むか？
	 * @return client resource id <code>String</code> or <code>null</code>(ERROR)
	 */
	@Override
	public String getClientIdFromServerId(String serverId, boolean withDeleteSync) {
		DmDocumentSyncDataManager syncManager = DmDocumentSyncDataManager.getInstance();

		// The lookup is by server resource id; a miss means no client document is linked to it.
		DmDocumentSyncData metaData = syncManager.getMetaDataWithServerResourceId(serverId);
		if (metaData == null) {
			return null;
		}
		
		String clientId = metaData.getEntityId();
		
		// By default an entity marked for delete sync is hidden, so callers see it as unlinked.
		// Example: a server id whose client entity is in the Delete list gives null from the
		// one-argument form, but gives the client id when withDeleteSync is true.
		if (!withDeleteSync) {
			if (!this.containsDeleteSyncInfo(clientId)) {
				return clientId;
			}
			return null;
		}
		
		return clientId;
	}

	/**
	 * 	<p>ClientIdにServerIdをセットする (if new entity set newSync type)</p>
	 * @param <code>String</code> serverId 
	 * @param <code>String</code> toClientId
	 * @return <code>boolean</code> YES is success , NO is fail
	 */	
	@Override
	public boolean setServerId(String serverId, String toClientId) {

		boolean			ret = false;
		DmDocumentSyncDataManager syncManager = DmDocumentSyncDataManager.getInstance();
		DmManagedObjectContext		context = syncManager.managedObjectContextForUpdate();

		// The record is fetched and saved with the same update context, so the put commits exactly
		// the fetched or newly made object.
		DmDocumentSyncData metaData = (DmDocumentSyncData)syncManager.getMetaData(toClientId, context);
		if( metaData == null ){
			// A client id without a sync record gets a fresh one typed New, so assigning a server
			// id can also register the entity for sync.
			metaData = ( DmDocumentSyncData )syncManager.newMutableDataObject();
			metaData.setEntityId(toClientId);
			metaData.setSyncType(DmEntitySyncType.New);
		}
		
		metaData.setServerId(serverId);

		// Returns what putMetaDataTrans reports; false means the server id was not stored.
		ret = syncManager.putMetaDataTrans(metaData, context);
		
		return ret;
	}

	/**
	 * <p>サーバーリソースIDに紐付けられたクライアントが deleteSync 状態にあるか？</p> 
	 * @param serverId <code>String</code>
	 * @return <code>boolean</code> YES is true
	 */
	@Override
	public boolean isDeleteSyncServerId(String serverId) {
		// The search includes delete sync entities, since the one-argument form would filter out
		// exactly the entities this method asks about.
		String clientId = this.getClientIdFromServerId(serverId, true);
		if (clientId != null) {
			return this.containsDeleteSyncInfo(clientId);
		}
		return false;
	}

	/**
	 * <p>サーバーの serverId から delete Sync 状態の client entityId を取得する</p>
	 * @param serverId
	 * @return <code>String</code>
	 */
	@Override
	public String getDeleteSyncClientIdFromServerId(String serverId) {
		// The search also includes delete sync entities, then keeps the id only if it really is in
		// delete sync, so linked entities in other states give null.
		String clientId = this.getClientIdFromServerId(serverId, true);
		if (clientId != null && this.containsDeleteSyncInfo(clientId)) {
			return clientId;
		}
		return null;
	}

	/**
	 * <p>クライアントリソースIDが Delete Sync 状態の場合に Server の serverId を取得する</p>
	 * @param clientId
	 * @return <code>String</code> or <code>null</code>
	 */
	@Override
	public String getDeleteSyncServerId(String clientId) {
		if ( this.containsDeleteSyncInfo(clientId) ) {
			// Gives null both when the entity is not in delete sync and when it is but has no
			// server id recorded.
			return getServerId(clientId);
		}
		return null;
	}

	/**
	 * <p>Client's EntitySyncStatus を取得する</p>
	 * @param <code>String</code> clientId
	 * @return <code>String</code> 
	 */	
	@Override
	public String getEntitySyncStatus(String clientId) {
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		DmDocumentSyncData metaData = (DmDocumentSyncData)manager.getMetaData(clientId);
		// No sync record gives null rather than an empty status string.
		if( metaData == null ){
			return null;
		}
		
		String ret;
		ret = metaData.getSyncStatus();
		
		return ret;
	}

	/**
	 * <p>同期ステータスを NewSyncStatus に遷移させる</p>
	 * @param <code>String</code> clientId 
	 */
	@Override
	public void setEndToNewSyncStatus(String clientId) {

		// The server id is read before the state changes; it may be null and is passed to the
		// template update unchanged.
		String serverResourceId = this.getServerId(clientId);
		
		// Copies the server id onto the matching user template, if exactly one exists, before the
		// manager marks the new sync as done.
		this.dispatchTemplateMetaDataManager(clientId, serverResourceId);

		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		manager.setEndnewSyncInfo(clientId);
	}

	@Override
	public String generateClientId(){
		return null;
	}

	/**
	 * <p>競合したドキュメントを複製する (常に null を返す)</p>
	 * @param fromClientId
	 * @return toclientId  or null
	 */
	@Override
	public String duplicateConflictedDocument(String fromClientId) throws Exception{
		return null;
	}

	/**
	 * <p>クライアントリソースを削除する (常に true を返す)</p>
	 * @param <code>String</code> client resource id
	 * @return <code>boolean</code> 
	 */
	@Override
	public boolean removeClientResource(String clientId) throws Exception{
		return true;
	}

	/**
	 * <p>同期ステータスを EndToUpdateSyncStatus に遷移させる</p>
	 * @param <code>String</code> clientId 
	 */
	@Override
	public void setEndToUpdateSyncStatus(String clientId) {
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		manager.setEndToUpdateSyncInfo(clientId);
	}

	/**
	 * <p>同期ステータスを EndDeleteSyncStatus に遷移させる</p>
	 * @param <code>String</code> clientId 
	 */
	@Override
	public void setEndToDeleteSyncStatus(String clientId) {
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		manager.setEndToDeleteSyncInfo(clientId);
	}

	/**
	 * <p>ダウンロード同期ステータスを DownloadDeleteSyncStatus から、setEndToDeleteSyncStatus を呼び出す</p>
	 * <p>Tip!! (LibraryStyle option del relationship entity latest => setEndToDeleteSyncStatus)</p>
	 * @param <code>String</code> clientId 
	 */
	@Override
	public void setEndToDownloadDeleteSyncStatus(final String clientId) throws Exception{
		
		DmDocumentSyncDataManager 			manager = DmDocumentSyncDataManager.getInstance();

		try {
			// The library style detach runs inside the sync manager's transaction; a false result
			// is turned into an exception so that the transaction sees a failure.
			executeTrans(new Callable<Void>(){

				@Override
				public Void call() throws Exception {

					if ( !disconnectLibraryStye(clientId) ) {
						throw new Exception();
					}
					return null;
				}});
		} catch ( Exception e ) {
			// The error is logged and rethrown, so the delete sync state below is ended only when
			// the detach succeeded.
			CmLog.error("#SetEndToDownloadDeleteSyncStatus:%s", e.getMessage());
			throw e;
		}
		
		// This runs after the transaction above has returned, not inside it.
		manager.setEndToDeleteSyncInfo(clientId);
	}

	/**
	 * <p>ダウンロード同期ステータスを EndToServerDownloadSyncStatus に遷移させる</p>
	 * <p>Tip!! (テンプレートメタデータ type userDCSync consider)</p>
	 * @param <code>String</code> clientId 
	 */
	@Override
	public void setEndToServerDownloadStatus(String clientId) throws Exception{
		// May be null when no server id was recorded; it is passed to the template registration
		// unchanged.
		String	serverResourceId = getServerId(clientId);
		
		// Throws when the template registration or rename fails, in which case the download sync
		// state below is not ended.
		dispatchTemplateMetaDataManagerServerDownload(clientId, serverResourceId);
		
		DmDocumentSyncDataManager 	manager = DmDocumentSyncDataManager.getInstance();
		manager.setEndToServerDownloadSyncInfo(clientId);
	}
	
	/**
	 * <p>NotModified の場合に、テンプレートメタデータへ serverId を反映する</p>
	 * @param <code>String</code> clientId 
	 */
	@Override
	public void setEndToNotModifiedStatus(String clientId){
		String	serverResourceId = getServerId(clientId);
		if ( serverResourceId == null ){
			// not modifiedなので、serverResourceId は必須
			
			CmLog.warn("DmSyncClientContentsProxy#SetEndToNotModifiedStatus:clientId:%s is not set serverId... return nop...", clientId);
			
			return;
		}
		
		// Only the template's DC server id is updated here; the document's own sync record is left
		// unchanged.
		dispatchTemplateMetaDataManager(clientId, serverResourceId);
	}

	/**
	 * <p>new sync 情報を登録する</p>
	 */
	@Override
	public boolean putNewSyncInfo(String clientId){

		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();		
		// The put and remove helpers below all pass the manager's update context; the contains
		// checks call the manager without one.
		return manager.putNewSyncInfo(clientId, manager.managedObjectContextForUpdate());
	}
	
	/**
	 * <p>new sync 情報を削除する</p>
	 */
	@Override
	public boolean removeNewSyncInfo(String clientId){

		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();		
		return manager.removeNewSyncInfo(clientId, manager.managedObjectContextForUpdate());
	}
	
	/**
	 * <p>new sync 情報が存在するか確認を行うよ</p>
	 * @param <code>String</code> clientId 
	 * @return <code>boolean</code> YES/NO 
	 */
	@Override
	public boolean containsNewSyncInfo(String clientId){
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		boolean ret = manager.containsNewSyncInfo(clientId);
		
		return ret;
	}
	
	@Override
	public boolean putUpdateSyncInfo(String clientId, HashMap<String, String> deadProps){

		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		boolean bRet = manager.putUpdateSyncInfo(clientId, manager.managedObjectContextForUpdate());
		
		return bRet;
	}
	
	@Override
	public boolean removeUpdateSyncInfo(String clientId){
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		boolean bRet = manager.removeUpdateSyncInfo(clientId, manager.managedObjectContextForUpdate());
		
		return bRet;
	}

	/**
	 * <p>update sync 情報が存在するか確認を行うよ</p>
	 * @param <code>String</code> clientId 
	 * @return <code>boolean</code> YES/NO 
	 */
	@Override
	public boolean containsUpdateSyncInfo(String clientId){
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		boolean ret = manager.containsUpdateSyncInfo(clientId);
		
		return ret;
	}
	
	@Override
	public boolean putDeleteSyncInfo(String clientId, HashMap<String, String> deadProps){
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		boolean bRet = manager.putDeleteSyncInfo(clientId, manager.managedObjectContextForUpdate());

		return bRet;
	}
	
	@Override
	public boolean removeDeleteSyncInfo(String clientId){

		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		boolean bRet = manager.removeDeleteSyncInfo(clientId, manager.managedObjectContextForUpdate());

		return bRet;
	}

	/**
	 * <p>delete sync 情報が存在するか確認を行うよ</p>
	 * @param <code>String</code> clientId 
	 * @return <code>boolean</code> YES/NO 
	 */
	@Override
	public boolean containsDeleteSyncInfo(String clientId){
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		boolean ret = manager.containsDeleteSyncInfo(clientId);
		
		return ret;
	}
	
	/**
	 * <p>clientIdのドキュメントをサーバーとの同期から切り離す</p>
	 */
	@Override
	public boolean disconnectFromServer(String clientId){
		
		boolean bRet = false;
		
		// Three cases. An entity pending deletion only loses its sync records, since there is
		// nothing left to upload; only a failed removal of its delete info returns false.
		if( containsDeleteSyncInfo(clientId)) {
			bRet = removeDeleteSyncInfo(clientId);
			if ( !bRet ) {
				return false;
			}
			
			// The results of these removals are ignored, because the entity may have no new or
			// update record at all.
			removeNewSyncInfo(clientId);
			removeUpdateSyncInfo(clientId);
			bRet = true;
		} else if ( containsUpdateSyncInfo(clientId) ) {

			// An edited entity loses all its sync records and is registered again as New, so the
			// next sync treats it as a fresh document with no server link.
			removeDeleteSyncInfo(clientId);
			removeNewSyncInfo(clientId);
			removeUpdateSyncInfo(clientId);
			
			// A failed registration returns false and leaves the entity with no sync records.
			bRet = putNewSyncInfo(clientId);
			if ( !bRet ) {
				return false;
			}
			
			bRet = true;
		} else {
			// Any other entity is first detached from its library template, if it has one, with
			// the result ignored, and is then registered again as New like the update case.
			disconnectLibraryStye(clientId);
			
			removeDeleteSyncInfo(clientId);	// for libraryStyle(download deleteSync reset)
			removeNewSyncInfo(clientId);
			removeUpdateSyncInfo(clientId);
			
			bRet = putNewSyncInfo(clientId);
			if ( !bRet ) {
				return false;
			}

			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * <p>LibraryStyle Type documentであることをcheckしてLibraryDocumentTemplateおよびContentsdataをdel
		 		ダウンロード実行後は、ライブラリの標準ドキュメントと同じ扱いになる
	 * </p>
	 * @param <code>String</code> clientId 
	 * @return <code>boolean</code> 削除失敗時のみ NO
	 */
	public boolean disconnectLibraryStye(String clientId){

		// Starts as true, so a document with no linked template counts as a success with nothing
		// to detach.
		boolean	 		ret = true;

		DmLibraryDocumentTemplateMetaDataManager	templateMetaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		DmManagedObjectContext incictx = templateMetaDataManager.managedObjectContextForUpdate();
		// Null means the document is not linked to any library template.
		String templateId = templateMetaDataManager.getTemplateEntityIdFromDocumentId(clientId);
		
		if( templateId != null ){
			// The template metadata and then its LibraryTypeNoteStyle contents sync data are
			// deleted in the same update context; a failure in either returns false at once and
			// skips the file deletions below.
			ret = templateMetaDataManager.deleteMetaDataTrans(templateId, incictx);
			if( ret == false ){
				return false;
			}
			
			ret = DmLibraryContentsSyncDataManager.getInstance().deleteMetaDataTrans(templateId, DmLibraryType.LibraryTypeNoteStyle, incictx);
			if( ret == false ){
				return false;
			}
			
			// The results of the contents and thumbnail cache deletions are not checked.
			DmLibraryDocumentTemplateContentsManager.getInstance().deleteContentsData(templateId, "documenttemplate");			

			DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance().deleteCacheData(templateId, "thumbnail");
			
			// Registers the document again as a user template of type UserNotDCSync with no server
			// id; this result does not change the return value.
			LbLibraryDocumentTemplateManager.getInstance().registerLibraryUserDocumentTemplate(clientId, null, DmLibraryDocumentTemplateType.UserNotDCSync, incictx, true, true);
		}
		
		return ret;
	}

	/**
	 * <p>ClientId の同期プロパティ情報を取得する (transaction は使用しない)</p>
	 * @return <code>HashMap</code>
	 */
	@Override
	public HashMap<String, String> getSyncInfoMetaData(String clientId, boolean transaction){
		
		// Delegates to the one-argument overload, which reads the records in the manager's update
		// context.
		HashMap<String, String> map = this.getSyncInfoMetaData(clientId);
		
		return map;
	}
	
	/**
	 * <p>同期プロパティ情報をセットする</p>
	 * @return <code>boolean</code> 
	 */
	@Override
	public boolean putSyncInfoMetaData(String clientId, Map<String, String> deadProperties) throws ParseException {
		
		boolean bRet;
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		DmManagedObjectContext incictx = manager.managedObjectContextForUpdate();

		// A missing record is created with status "nop"; no sync type is set on it here.
		DmDocumentSyncData metaData = (DmDocumentSyncData)manager.getMetaData(clientId, incictx);
		if( metaData == null ){
			metaData = ( DmDocumentSyncData )manager.newMutableDataObject();
			metaData.setEntityId(clientId);
			metaData.setSyncStatus("nop");
		}
		
		// Only keys present in the map change the record; absent keys keep their stored values.
		if( deadProperties.containsKey("lastSyncedRevision") ){
			String	lastSyncedRevision = deadProperties.get("lastSyncedRevision");
			metaData.setLastSyncedRevision(lastSyncedRevision);
		}
		if( deadProperties.containsKey("syncUpdate") ){
			String	syncUpdate = deadProperties.get("syncUpdate");
			Number	number;
			
			// Parsing uses Locale.US, so the decimal separator is a dot whatever the device
			// locale. Example: "1234.500" parses to 1234.5, which DmUtils.dateFromNumber turns
			// into the sync update date. A parse error is logged and rethrown before anything is
			// saved.
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			try{
				number = format.parse(syncUpdate);
			}catch(ParseException e){
				CmLog.error("#PutSyncInfoMetaData() ERROR:" + Arrays.toString(e.getStackTrace()));
				throw e;
			}

			metaData.setSyncUpdate(DmUtils.dateFromNumber(number.doubleValue()));
		}
		if( deadProperties.containsKey("serverId") ){
			// If the map holds null under this key, the stored server id becomes null.
			metaData.setServerId(deadProperties.get("serverId"));
		}
		
		// The record is saved even when the map held none of the three known keys.
		bRet = manager.putMetaDataTrans(metaData, incictx);

		return bRet;
	}
	
	/**
	 * <p>Client's entity Id が EntitySync Delete Status だった場合の Deleted Time を取得する</p>
	 * @param <code>String</code> clientId 
	 * @return <code>double</code> (0.0 は設定されていないことを示す)
	 */	
	@Override
	public double getDeletedTime(String clientId) {
		
		// 0.0 is also the result for a missing record and for an entity whose sync type is not
		// Delete.
		double	ret = 0.0;
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		
		DmDocumentSyncData metaData = (DmDocumentSyncData)manager.getMetaData(clientId);
		if ( metaData != null ) {

			// Only Delete type entities report a time, and their sync update date is read as the
			// deletion time.
			if ( metaData.getSyncType() == DmEntitySyncType.Delete ) {
				ret = DmUtils.dateAsNumber(metaData.getSyncUpdate());
			}
		}
		
		return ret;
	}

	/**
	 * <p>ClientIdのドキュメント同期データが保持している最終リビジョンIDを取得する</p>
	 * @return <code>String</code>  or <code>null</code>
	 */	
	@Override
	public String getLastSyncedRevisionFromClient(String clientId) {

		String ret;
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		
		DmDocumentSyncData metaData = (DmDocumentSyncData)manager.getMetaData(clientId);
		if ( metaData != null ) {
			ret = metaData.getLastSyncedRevision();
		} else {
			ret = null;
		}
		
		return ret;
	}
	
	
	/**
	 * <p>ServerからDeadPropertiesからlastSyncedRevisionを取得する</p>
	 * @return <code>String</code> or <code>null</code>
	 */
	@Override
	public String getLastSyncedRevisionFromServerDeadProperties(Map<String, String> deadProps ) {
		
		// A null map gives null, as does a map without the key.
		if (deadProps == null) {
			return null;
		}
		return deadProps.get("lastSyncedRevision");
	}
	
	/**
	 * <p>最終同期IDをセットする</p>
	 * @param <code>String</code> clientId
	 * @param <code>String</code> revision  
	 * @return <code>boolean</code> 
	 */
	@Override
	public boolean setLastSyncedRevision(String clientId, String revision)  {

		DmDocumentSyncDataManager 	manager = DmDocumentSyncDataManager.getInstance();
	    DmManagedObjectContext incictx = manager.managedObjectContextForUpdate();
	    
	    // The record is read without a context but saved with the update context; a missing record
	    // is not created here, unlike in setServerId.
	    DmDocumentSyncData metaData = (DmDocumentSyncData)manager.getMetaData(clientId);
		if (metaData == null) {
			return false;
		}
		
		metaData.setLastSyncedRevision(revision);
		boolean ret = manager.putMetaDataTrans(metaData, incictx);
		
		return ret;
	}

	/**
	 * <p>ClientId の Anydoc document は最終更新時間を取得する</p>
	 * @return <code>double</code> 0.0 は設定されていないことを示す
	 */
	@Override
	public double getLastupdateTime(String clientId) {
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		DmDocumentSyncData metaData = (DmDocumentSyncData)manager.getMetaData(clientId);
		
		// A missing record gives 0.0; otherwise the sync update date is converted with
		// DmUtils.dateAsNumber.
		if( metaData == null ){
			return 0.0;
		}
		
		return DmUtils.dateAsNumber(metaData.getSyncUpdate());
	}

	/**
	 * <p>Client's entity Id that has contentsdata?</p>
	 * @return <code>boolean</code> YES=Has data / NO=NO data
	 */
	@Override
	public boolean hasContentsData(String clientId) {
		DmDocumentContentsManager manager = DmDocumentContentsManager.getInstance();
		// Checks only for the file named "contents.bin" among the document's contents.
		return manager.existsContentsData(clientId, "contents.bin");
	}

	/**
	 * <p>ドキュメント実体が存在する場合に Anydocument コンテンツファイルの場所を取得する</p>
	 * @return <code>File</code> or <code>null</code>
	 */
	@Override
	public File getContentsFilePathFromStorage(String clientId) throws Exception {
		
		try{
			DmDocumentContentsManager manager = DmDocumentContentsManager.getInstance();
			// The source is the document's contents.bin in storage; the compactor reads from it
			// into the temp folder.
			File contentsFilePath = new File(manager.getContentsFilePath(clientId, "contents.bin"));
			
			File exportFolderPath = getExportFolderPath(clientId);
			
			// export.anydoc is created fresh under export/<clientId>, replacing any earlier export
			// for that client.
			File ret = CmUtils.safeCreateFile(exportFolderPath, EXPORT_FILE_NAME + "." + EXPORT_FILE_EXT, CmUtils.CreationOption.REMOVE_EXISTING);
			if(ret != null){
				// If the export folder could not be made, null is returned even when
				// safeCreateFile produced a file.
				if( exportFolderPath == null ){
					ret = null;
				}else{

					ModelManagerDataCompactor compactor = new ModelManagerDataCompactor();
					File temporaryFolderPath = this.getTemporaryFolderPath(clientId);
					File	temporaryFilePath	= new File(temporaryFolderPath, TEMPORARY_FILE_NAME);
					// The compacted copy is written as temporary.bin in temp/<clientId>, and that
					// folder becomes the zip input. On compaction failure null is returned and the
					// temp folder stays in place.
					boolean iRet = compactor.compactDataFile(contentsFilePath, temporaryFilePath);
					if( iRet == false ){
						CmLog.error("compactor failed:%s", contentsFilePath);
						return null;
					}

					// Zips the whole temp folder into export.anydoc; the temp folder is deleted
					// whether or not zipping succeeded, and any result other than Success gives
					// null.
					CvResult.Export exportRet = CvZippedXMLConvertUtils.compressDocumentInDirectory(temporaryFolderPath, ret, null);
					
					CmUtils.deleteDirOrFile(temporaryFolderPath);
					
					if (exportRet != CvResult.Export.Success) {
						ret = null;
					}
				}
			}
			
			return ret;
		}catch(Exception e){
			// Any exception is logged with its stack trace and rethrown to the caller.
			CmLog.error("error:" + Arrays.toString(e.getStackTrace()));
			throw e;
		}
	}

	/**
	 * <p>Anydocument コンテンツファイルを一時ディレクトリに展開し、展開されたファイルを取得する</p>
	 * @return <code>File</code> or <code>null</code>
	 */
	@Override
	public File writeContentsFilePathToTemporary(String clientId, File contentsFilePath) {

		if(contentsFilePath == null){
			return null;
		}
		
		File temporaryFolderPath = getTemporaryFolderPath(clientId);
		if(temporaryFolderPath == null){
			return null;
		}
	
		// Unpacks the received archive into temp/<clientId>; on failure the temp folder is removed
		// and null returned.
		CvResult.Import importRet = CvZippedXMLConvertUtils.uncompressDocument(contentsFilePath, temporaryFolderPath, null, true);
	
		if(importRet != CvResult.Import.Success){			
			CmUtils.deleteDirOrFile(temporaryFolderPath);
			return null;
		}			
			
		File ret = null;
		File chkPathFilePath = new File(temporaryFolderPath, TEMPORARY_FILE_NAME);
		// The archive must hold temporary.bin at its root, the name the export side writes;
		// without it the folder is removed and null returned.
		if(chkPathFilePath.exists() == false){
			CmUtils.deleteDirOrFile(temporaryFolderPath);
			return ret;
		}
				
		// The returned file lives in the temp folder that saveTemporaryToStorage deletes, so
		// callers must finish with it before that call.
		ret = new File(temporaryFolderPath, TEMPORARY_FILE_NAME);
		return ret;
	}
	
	/**
	 * <p>一時ディレクトリを削除する</p>
	 * @return <code>boolean</code> 常に true
	 */
	@Override
	public boolean saveTemporaryToStorage(String clientId) throws Exception {
		DmDocumentSyncDataManager	manager = DmDocumentSyncDataManager.getInstance();
		manager.managedObjectContextForUpdate();
		// Deletes temp/<clientId>, including any file that writeContentsFilePathToTemporary
		// returned, and reports true whatever the deletion outcome.
		File temporaryFolderPath = getTemporaryFolderPath(clientId);
				
		CmUtils.deleteDirOrFile(temporaryFolderPath);
		
		return true;
	}

	/**
	 * <p>ドキュメントの同期ステータスを更新する
	 * </p>
	 * @param <code>String</code> clientId
	 * @param <code>String</code> syncStatus  
	 */
	protected void updateSyncStatus(String clientId, String syncStatus){

		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();

		// Does nothing when no record exists; the save uses putMetaData rather than the
		// transactional put with an update context.
		DmDocumentSyncData metaData = (DmDocumentSyncData)manager.getMetaData(clientId);
		if (metaData == null) {
					
			return;
		}
					
		metaData.setSyncStatus(syncStatus);				
		manager.putMetaData(metaData);
	}
	
	/**
	 * <p>同期作業ディレクトリ以下の clientId ごとの一時ディレクトリを取得する</p>
	 * @return <code>File</code> or null 
	 */
	@Override
	public File getTemporaryFolderPath(String clientId) {

		File ret = null;
		File tmpDir = getSyncWorkDir();
		// The path is <work dir>/temp/<clientId>; each level is created if missing or opened if
		// present, and null is returned if either fails. Example: client id "A1" gives <work
		// dir>/temp/A1.
		File tmpTempDir = DmUtils.createDirectoryOpenIfExists(tmpDir, "temp");
		if(tmpTempDir == null){
			return null;
		}
		
		ret = DmUtils.createDirectoryOpenIfExists(tmpTempDir, clientId);
		return ret;
	}
	
	/**
	 * <p>同期作業ディレクトリ以下の clientId ごとの Export ディレクトリを取得する</p>
	 * @return <code>File</code> or null 
	 */
	@Override
	public File getExportFolderPath(String clientId) {

		File ret = null;
		File tmpDir = getSyncWorkDir();
		// Same layout as the temp folder but under export: <work dir>/export/<clientId>.
		File tmpExportDir = DmUtils.createDirectoryOpenIfExists(tmpDir, "export");
		if(tmpExportDir == null){
			return null;
		}
		
		ret = DmUtils.createDirectoryOpenIfExists(tmpExportDir, clientId);
		return ret;
	}
	
	/**
	 * <p>複製されたドキュメントを削除する (常に true を返す)</p>
	 */
	@Override
	public boolean deleteDuplicatedDocument(String clientId) {
	
		return true;
	}
	
	/**
	 * <p>複製ドキュメントのタイトルを生成する。
	 *    接尾辞に「コピー」相当の文字列と連番を付与し、64文字以内に収める。
	 * </p>
	 */
	private String makeDuplicatedDocumentTitle(String title){
		
		Resources r = CmUtils.getApplicationContext().getResources();
		// The suffix text comes from the app's string resources and is placed into the regex as it
		// stands.
		String dupTitleSuffixStr = r.getString(R.string.Cabinet_DocInfo_Copied_Title);
		
		String newTitle = null;
		String appendTitle = null;
		
		// Matches titles ending in the suffix followed by 1 to 10 digits; group 1 holds the text
		// before it and group 2 the number.
		Pattern doubleDigitPattern = Pattern.compile("^(.*)" + dupTitleSuffixStr + "([0-9]{1,10})$");
		Matcher target = doubleDigitPattern.matcher(title);
		
		// Example with suffix S: "ReportS2" becomes "ReportS3", while "Report", which has no
		// numbered suffix, becomes "ReportS1".
		if(target.matches() || target.groupCount() >= 3){
			String preString = target.group(1);
			String subString = target.group(2);
			appendTitle = MessageFormat.format("{0}{1}", dupTitleSuffixStr, (Integer.parseInt(subString) + 1));
			newTitle = preString;
		}else{
			newTitle = title;
			appendTitle = MessageFormat.format("{0}{1}", dupTitleSuffixStr, 1);
		}
		
		// Caps the result at 64 characters by cutting the base title, never the suffix: a
		// 70-character base with the 2-character "S1" is cut to 62 characters, then joined to make
		// 64.
		if(newTitle.length() + appendTitle.length() > 64){
			newTitle = newTitle.substring(0, 64 - (appendTitle.length()));
		}
		
		newTitle = newTitle + appendTitle;
		
		return newTitle;
	}
	
	/**
	 * <p>clientId に対応するユーザーテンプレートが1件だけある場合、その DC serverId をセットする</p>
	 */
	public void dispatchTemplateMetaDataManager(String clientId, String serverResourceId) {
		
		DmLibraryDocumentTemplateMetaDataManager 	templateMetaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		// Searches user templates of any user type whose resource id equals the document's client
		// id.
		DmLibraryDocumentTemplateSearchCondition 	cond = new DmLibraryDocumentTemplateSearchCondition();
		cond.setType(DmLibraryDocumentTemplateType.UserAll);
		cond.setResourceId(clientId);
		
		ArrayList<DmManagedObjectBase> objs = templateMetaDataManager.searchLibraryDocumentTemplate(cond);
		// Zero or several matches change nothing; only a single match gets the DC server id, which
		// may be null.
		if ( objs == null || objs.size() != 1 ) {
			return;
		}
		DmLibraryDocumentTemplateMetaData t = (DmLibraryDocumentTemplateMetaData)objs.get(0);
		
		templateMetaDataManager.setDCServerId(serverResourceId, t.getEntityId());								
	}
	
	/**
	 * Registers the template linked to a downloaded document again as UserDCSynced with its server
	 * id, then renames it to the document's title, all within one executeTrans call so a failure
	 * in either step throws.
	 */
	public void dispatchTemplateMetaDataManagerServerDownload(final String clientId, final String serverResourceId) throws Exception {
		
		final LbLibraryDocumentTemplateManager templateManager = LbLibraryDocumentTemplateManager.getInstance();
		final DmLibraryDocumentTemplateMetaDataManager templateMetaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		
		final String templateId = templateMetaDataManager.getTemplateEntityIdFromDocumentId(clientId);
		// A document with no linked template needs no template update.
		if( templateId == null ){
		    return;
		}
		
		// The context is taken before the transaction starts, and every read and write inside the
		// callable uses it.
		final DmManagedObjectContext transactionContext =  DmDocumentSyncDataManager.getInstance().managedObjectContextForUpdate();
		try {
			
			executeTrans(new Callable<Void>(){

				@Override
				public Void call() throws Exception {
					
					// A failed registration throws at once, before any rename is tried.
					boolean	bRegister = templateManager.registerLibraryUserDocumentTemplate(clientId, serverResourceId, DmLibraryDocumentTemplateType.UserDCSynced, transactionContext, false, false);
					if(!bRegister){
						throw new Exception();
					}
					
					// The template is read back in the transaction context, so it reflects the
					// type the registration just set.
					DmLibraryDocumentTemplateMetaData templateMetaData = (DmLibraryDocumentTemplateMetaData)templateMetaDataManager.getMetaData(templateId, transactionContext);
					
					// テンプレートの type が UserDCSynced, UserNotDCSync の時に限り名前を変更する
					if(templateMetaData.getType() == DmLibraryDocumentTemplateType.UserDCSynced || templateMetaData.getType() == DmLibraryDocumentTemplateType.UserNotDCSync){
						DmDocumentMetaDataManager dmMetaDataManager = DmDocumentMetaDataManager.getInstance();
						DmDocumentMetaData dmMetaData = (DmDocumentMetaData)dmMetaDataManager.getMetaData(clientId, transactionContext);
						
						// If the document metadata is missing the rename is skipped, and bRegister
						// keeps the registration result.
						if(dmMetaData != null){
							
							// 名前をサーバからダウンロードしたドキュメントに合わせる
							templateMetaData.setName(dmMetaData.getTitle());
							bRegister = templateMetaDataManager.putMetaDataTrans(templateMetaData, transactionContext);
						}
						
					}
					
					// Also turns a failed save of the renamed template into an exception.
					if(!bRegister){
						throw new Exception();
					}
					
					return null;
				}});
		}
		catch ( Exception e ) {
			// Logged and rethrown, so setEndToServerDownloadStatus does not end the download sync
			// state.
			CmLog.error("#DispatchTemplateMetaDataManagerServerDownload:%s", e.getMessage());
			throw e;
		}
	}
	
	/**
	 * <p>同期ステータスを初期化する</p> 
	 */
	@Override
	public boolean initSyncStatus() {

		// Delegates to a new DmDocumentSyncInfo on every call.
		DmDocumentSyncInfo syncInfo = new DmDocumentSyncInfo();
		return syncInfo.initSyncStatus();
	}

	// 同期データマネージャのトランザクション内で callable を実行する
	@Override
	public <T> T executeTrans(Callable<T> callable) throws Exception {

		// Holds the document manager's shared lock for the whole callable, so other code that
		// synchronizes on the same object waits until the transaction ends.
		synchronized (DmDocumentManager._lockObject) {
			DmDocumentSyncDataManager	manager = DmDocumentSyncDataManager.getInstance();
			
			DmManagedObjectContext	context = manager.managedObjectContextForUpdate();
			
			// Returns the callable's result; any exception it throws reaches the caller.
			return manager.executeInTransaction(context, manager.createMyFetchRequest(), callable);
		}
	}

	@Override
	public HashMap<String, String> getSyncInfoMetaData(String clientId){

		DmDocumentSyncDataManager 	manager = DmDocumentSyncDataManager.getInstance();

		DmManagedObjectContext context = manager.managedObjectContextForUpdate();
		DmDocumentSyncData metaData = (DmDocumentSyncData)manager.getMetaData(clientId, context);
		
		// The document metadata is read in the same context, to supply the create date.
		DmDocumentMetaData dmMetaData = (DmDocumentMetaData)DmDocumentMetaDataManager.getInstance().getMetaData(clientId, context);
		
		String	create;
		
		// Times are written with the "#.000" pattern, which always gives three fraction digits;
		// e.g. 1234.5 becomes "1234.500", a form that putSyncInfoMetaData can parse back.
		DecimalFormat	df = DmUtils.getDecimalFormatForSync("#.000");
		HashMap<String, String>	map			= new HashMap<String, String>();
		if( metaData != null ){
			map.put("lastSyncedRevision", metaData.getLastSyncedRevision());
			map.put("serverId", metaData.getServerId());
			map.put("syncUpdate", df.format(DmUtils.dateAsNumber(metaData.getSyncUpdate())));
			if(dmMetaData != null){
				create = df.format(DmUtils.dateAsNumber(dmMetaData.getCreate()));
				map.put("create", create);
			}else{
				// The key is kept with a null value when the document metadata is missing.
				map.put("create", null);
			}
		}else{
			// A null map, not an empty one, means there is no sync record.
			map = null;
		}

		return map;
	}

	//サーバーリソースIDをキーに同期に関する情報を収めた辞書を返す
	//[<Server's resource id>] = dic <serverId, lastSyncedRevision, entityId, syncUpdate>
	@Override
	public Map<String, Map<String, Object>> getAllClientDeadPropertiesDictWityServerIdKey() {
		
		DmDocumentSyncDataManager manager = DmDocumentSyncDataManager.getInstance();
		Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
		
		DmManagedObjectContext context = manager.managedObjectContextForUpdate();
		// Scans every sync record held in the update context.
		ArrayList<DmManagedObjectBase> metaDataArray = manager.getMetaDataAllForContext(context); 
		
		for ( DmManagedObjectBase m : metaDataArray ) {
			
			DmDocumentSyncData metaData = (DmDocumentSyncData)m;
			
			// Only Synced entities that have a server id are included; entries are keyed by server
			// id, so a later record with the same id replaces an earlier one.
			if ( metaData.getSyncType() != DmEntitySyncType.Synced ) {
				continue;
			}
			
			Map<String, Object> dic = new HashMap<String, Object>();
			
			String serverId	= metaData.getServerId();
			if (serverId == null) {
				continue;
			}
			
			String lastSyncedRevision = metaData.getLastSyncedRevision();
			// syncUpdate is stored as a Double, not as the formatted string that
			// getSyncInfoMetaData produces.
			double lastSyncUpdate = DmUtils.dateAsNumber(metaData.getSyncUpdate());
			
			dic.put("serverId", serverId);
			dic.put("lastSyncedRevision", lastSyncedRevision);
			dic.put("entityId", metaData.getEntityId());
			dic.put("syncUpdate", lastSyncUpdate);
		
			// 追加
			map.put(serverId, dic);
		}
	
		return map;
	}

	@Override
	public void deleteSyncStatus(String entityId) {
		
		//なにもしない
	}

	@Override
	public boolean disconnectAndResetAllSyncInfo() {
		return false;
	}
}
