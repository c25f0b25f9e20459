/*
 * Keeps per-entity sync records for one library type and moves that library's content file between
 * storage and zipped XML archives for transfer. Each record is looked up by client id or server id
 * through the singleton DmLibraryIndexXMLSyncDataManager. A record holds the sync type, the
 * previous sync type, a status string, the server id, the last synced revision and the sync update
 * time. The put*SyncInfo methods mark an entity New, Update or Delete with status "nop". The
 * setEndTo* methods either mark it Synced with status "end" or delete the record. Files travel
 * through per-client folders under a "sync.library" work directory in the cache. For an upload,
 * the content is copied into a temp folder and zipped into an export folder. For a download,
 * writeContentsFilePathToTemporary must unzip into the temp folder before saveTemporaryToStorage
 * is called with the same client id to move the file into storage.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryIndexXMLSyncData;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Binds a library type and a content file type at construction; the content file type is both the
 * type key given to the contents manager and the file name used inside the temp and export
 * folders.
 */
abstract public class DmSyncClientLibraryIndexXMLProxy implements IDmSyncClientContentsCproxy
{
	/** 
	 * メタデータ
	 */
	private DmMetaDataManagerBase		metaDataManager;
	
	/** 
	 * コンテンツデータマネージャー
	 */
	private DmContentsManagerBaseAbstract	contentsManager;

	/** 
	 * コンテンツタイプ
	 */
	private String contentsFileType;
	
	/** 
	 * ライブラリタイプ
	 */
	private DmLibraryType libraryType;
	
	/**
	 * 一時フォルダ格納先ディレクトリ
	 */
	private File	syncWorkDir;
	
	
	private static final String CONTENTSMETA_FILE = "data.json";
	
	/**
	 * コンストラクタ
	 */
	public DmSyncClientLibraryIndexXMLProxy(DmLibraryType libType,
			DmMetaDataManagerBase metadata,
			String contentsType,
			DmContentsManagerBaseAbstract contents)
	{
		super();
		// The root for the "tempIndex" and "exportIndex" subfolders built by
		// getTemporaryFolderPath and getExportFolderPath; nothing here creates it, since those
		// methods create folders on demand.
		syncWorkDir = new File(DmUtils.getDmCacheDir(),"sync.library"); //$NON-NLS-1$;
		// Every metadata lookup, list, write and delete below passes this library type, so each
		// instance only sees records of its own library.
		this.libraryType = libType;
		contentsManager = contents;
		contentsFileType = contentsType;
		metaDataManager = metadata;
	}
	
	/*
	 * クライアントIDからメタデータを取得、存在しなければ新規作成する
	 * IDがnullの時nullを返す
	 */
	protected DmLibraryIndexXMLSyncData getSyncDataWtihClientId(String id)
	{
		// A null id yields null, and that is the only way this method returns null; for any other
		// id a record comes back, so the null checks in callers only guard the null-id case.
		if (id == null)
			return null;
		DmLibraryIndexXMLSyncDataManager	dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		
		DmLibraryIndexXMLSyncData retDMto = dbman.getMetaDataWithClientId(id, libraryType);
		if (retDMto == null)
		{
			// When no record exists, a fresh managed record is created for the update context and
			// given the id. This method never calls putMetaData on it; callers such as
			// putSyncInfoMetaData do the write.
			retDMto = (DmLibraryIndexXMLSyncData)dbman.newManagedMetaData(dbman.managedObjectContextForUpdate(), this.libraryType);
			retDMto.setEntityId(id);
		}
		
		return retDMto;
	}
	
	/*
	 * SyncType、ライブラリータイプよりSyncListを検索
	 */
	private ArrayList<String> getSyncListWithType(DmEntitySyncType type)
	{
		DmLibraryIndexXMLSyncDataManager	dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		
		// Returns the entity (client) ids whose stored sync type equals the given type, limited to
		// this library type.
		return dbman.getEntityIdListWithSyncType(type,this.libraryType);
	}

	public ArrayList<String> getNewSyncList() {
		return getSyncListWithType(DmEntitySyncType.New);
	}
	
	public ArrayList<String> getUpdateSyncList() {
		return getSyncListWithType(DmEntitySyncType.Update);
	}

	public ArrayList<String> getDeleteSyncList() {
		return getSyncListWithType(DmEntitySyncType.Delete);
	}

	public ArrayList<String> getNoEditList() {
		return getSyncListWithType(DmEntitySyncType.Synced);
	}
	
	public ArrayList<String> getAllClientSyncList(){
		DmLibraryIndexXMLSyncDataManager	dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		// Unlike the per-type lists, this returns ids of every sync type for this library type.
		return dbman.getAllSyncTypeEntityIdListWithLibraryType(this.libraryType);
	}
	
	public String getServerId(String id)
	{
		DmLibraryIndexXMLSyncData dbto = this.getSyncDataWtihClientId(id);
		
		if (dbto == null)
			return null;
		return dbto.getServerId();
	}
	
	public String getClientIdFromServerId(String id)
	{
		return this.getClientIdFromServerId(id, false);
	}
	
	public String getClientIdFromServerId(String id,boolean isDeleteSync)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		// Looks the record up by server resource id, so this maps a server id back to the local
		// entity id.
		DmLibraryIndexXMLSyncData targetTo = dbman.getMetaDataWithServerResourceId(id,this.libraryType);
		
		if(targetTo == null){
			CmLog.warn("serverId:%s is not exists client.", id);
			return null;
		}
		
		// Unless isDeleteSync is true, a record marked Delete counts as absent. For example, the
		// one-argument overload returns null for a server id whose local entity is waiting to be
		// deleted.
		if(!isDeleteSync){
			if(targetTo.getSyncType() == DmEntitySyncType.Delete)
				return null;
		}
		
		return targetTo.getEntityId();
	}

	public String generateClientId() 
	{
		CmLocalIdManager idManager = CmLocalIdManager.getInstance();
		// The new id is generated from the contents type of the contents manager's context, not
		// from the library type.
		return idManager.generateRootId(this.contentsManager.getConctext().getContentsType());
	}

	public boolean setServerId(String serverId, String toClientId) 
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		// Reads the record directly instead of through getSyncDataWtihClientId, so a record for
		// toClientId must already exist; this method does not create one.
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(toClientId, this.libraryType);
		dbto.setServerId(serverId);
		
		return dbman.putMetaData(dbto, this.libraryType);
	}
	
	/**
	 * サーバーIDから同期(削除同期)対象かを判定 
	 * @param id サーバーリソースID
	 * @return 同期対象(削除同期)時true、該当リソース無時falseを返却
	 */
	public boolean isDeleteSyncServerId(String id)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithServerResourceId(id,this.libraryType);
		
		if (dbto == null)
			return false;
		
		// True only when a record exists for the server id and its sync type is Delete; an unknown
		// server id gives false.
		if (dbto.getSyncType() == DmEntitySyncType.Delete)
			return true;
		return false;
	}

	public String getDeleteSyncClientIdFromServerId(String id)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithServerResourceId(id,this.libraryType);
		
		// Returns the client id only for a record marked Delete; any other sync type, or no
		// record, gives null.
		if (dbto == null || dbto.getSyncType() != DmEntitySyncType.Delete)
			return null;
		
		return dbto.getEntityId();
	}

	
	public String getDeleteSyncServerId(String id)
	{
		// Returns the server id whatever the record's sync type is, and reads it from a fresh
		// record when none was stored.
		DmLibraryIndexXMLSyncData dbto = this.getSyncDataWtihClientId(id);
		
		if (dbto == null)
			return null;
		
		return dbto.getServerId();
	}
	
	public String getEntitySyncStatus(String clientId)
	{
		DmLibraryIndexXMLSyncData dbto = this.getSyncDataWtihClientId(clientId);
		
		if (dbto == null)
			return null;
			
		return dbto.getSyncStatus();
	}
	
	public void setEndToNewSyncStatus(String clientId)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(clientId, this.libraryType);
	
		if (dbto == null)
			return;
		
		// Saves the current type into syncTypePrev before overwriting it, so the type the entity
		// had before completion stays readable. A missing record makes the method a no-op.
		dbto.setSyncTypePrev(dbto.getSyncType());
		dbto.setSyncType(DmEntitySyncType.Synced);
		dbto.setSyncStatus("end");
		
		dbman.putMetaData(dbto,this.libraryType);
	}
	
	/** 
	 * SyncStatusに"end"を登録し、SyncTypeをSyncedにする
	 */
	public void setEndToUpdateSyncStatus(String clientId)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(clientId, this.libraryType);
	

		if (dbto == null)
			return;
		// Same completion steps as the New case: previous type kept, type set to Synced, status
		// "end", then written back.
		dbto.setSyncTypePrev(dbto.getSyncType());
		dbto.setSyncType(DmEntitySyncType.Synced);
		dbto.setSyncStatus("end");
		
		dbman.putMetaData(dbto,this.libraryType);
	}
	

	public void setEndToDeleteSyncStatus(String clientId)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(clientId,this.libraryType);

		if (dbto == null)
			return;
		
		// Completing a delete sync removes the whole record instead of marking it Synced, so later
		// lookups by client or server id find nothing.
		dbman.deleteMetaData(clientId,this.libraryType);
	}
	
	public void setEndToDownloadDeleteSyncStatus(String clientId) throws Exception
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(clientId,this.libraryType);

		if (dbto == null)
			return;
		
		// A completed download-delete keeps the record and marks it Synced with status "end",
		// unlike setEndToDeleteSyncStatus.
		dbto.setSyncTypePrev(dbto.getSyncType());
		dbto.setSyncType(DmEntitySyncType.Synced);
		dbto.setSyncStatus("end");
		
		dbman.putMetaData(dbto,this.libraryType);
	}
	
	public void setEndToServerDownloadStatus(String clientId) throws Exception
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(clientId,this.libraryType);

		if (dbto == null)
			return;
		
		// A finished server download ends in the same Synced/"end" state, with the prior type kept
		// in syncTypePrev.
		dbto.setSyncTypePrev(dbto.getSyncType());
		dbto.setSyncType(DmEntitySyncType.Synced);
		dbto.setSyncStatus("end");
		
		dbman.putMetaData(dbto,this.libraryType);
	}

	public void setEndToNotModifiedStatus(String clientId)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(clientId,this.libraryType);

		if (dbto == null)
			return;
		
		// A not-modified result is recorded like a completed sync: Synced with status "end".
		dbto.setSyncTypePrev(dbto.getSyncType());
		dbto.setSyncType(DmEntitySyncType.Synced);
		dbto.setSyncStatus("end");
		
		dbman.putMetaData(dbto,this.libraryType);
	}
	
	
	/**
	 * Creates the record if needed and sets its type and status "nop" before writing. For example,
	 * an existing Update record put as Delete ends with prev=Update, type=Delete, status="nop".
	 */
	private boolean putSyncInfo(String id, DmEntitySyncType syncType)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(id,this.libraryType);
		
		if (dbto == null)
		{
			dbto = (DmLibraryIndexXMLSyncData)dbman.newManagedMetaData(dbman.managedObjectContextForUpdate(), this.libraryType);
			dbto.setEntityId(id);
			dbto.setSyncType(syncType);
		}
		
		dbto.setSyncTypePrev(dbto.getSyncType());
		dbto.setSyncType(syncType);
		dbto.setSyncStatus("nop");

		return dbman.putMetaData(dbto, this.libraryType);
	}

	
	/**
	 * The syncType argument is not consulted: the record is deleted whatever its type. A missing
	 * record counts as success and returns true.
	 */
	private boolean removeSyncInfo(String id,DmEntitySyncType syncType)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(id,this.libraryType);
		if(dbto == null)
			return true;
		
		return dbman.deleteMetaDataTrans(id, this.libraryType, dbman.managedObjectContextForUpdate());
	}
	
	
	private boolean containsSyncInfo(String id,DmEntitySyncType type)
	{
		// Goes through getSyncDataWtihClientId, so an unknown id still gets a record object back,
		// and the check then compares its type with the requested one.
		DmLibraryIndexXMLSyncData dbto = this.getSyncDataWtihClientId(id);
		if (dbto == null)
			return false;
		if (dbto.getSyncType() == type)
			return true;
		return false;
	}
	
	/** 
	 * 新規ライブラリ同期情報のPUT
	 */
	public boolean putNewSyncInfo(String id) {
		// Marks the entity New with status "nop", creating the record when absent.
		return this.putSyncInfo(id, DmEntitySyncType.New);
	}
	
	/** 
	 * 新規ライブラリ同期情報の削除
	 */
	public boolean removeNewSyncInfo(String id) {
		return this.removeSyncInfo(id, DmEntitySyncType.New);
	}
	
	/** 
	 * 新規ライブラリ同期情報の存在判定
	 */
	public boolean containsNewSyncInfo(String id) {
		return this.containsSyncInfo(id, DmEntitySyncType.New);
	}
	
	/** 
	 * 更新ライブラリ同期情報のPUT
	 */
	public boolean putUpdateSyncInfo(String id, HashMap<String, String> deadProps) {
		return this.putSyncInfo(id, DmEntitySyncType.Update);
	}
	
	/** 
	 * 更新ライブラリ同期情報の削除
	 */
	public boolean removeUpdateSyncInfo(String id) {
		return this.removeSyncInfo(id, DmEntitySyncType.Update);
	}
	
	/** 
	 * 更新ライブラリ同期情報の存在判定
	 */
	public boolean containsUpdateSyncInfo(String id) {
		return this.containsSyncInfo(id, DmEntitySyncType.Update);
	}
	
	/** 
	 * 削除ライブラリ同期情報のPUT
	 */
	public boolean putDeleteSyncInfo(String id, HashMap<String, String> deadProps) {
		return this.putSyncInfo(id, DmEntitySyncType.Delete);
	}
	
	
	/** 
	 * 削除ライブラリ同期情報の削除
	 */
	public boolean removeDeleteSyncInfo(String id) {
		return this.removeSyncInfo(id, DmEntitySyncType.Delete);
	}
	
	
	/** 
	 * 削除ライブラリ同期情報の存在判定
	 */
	public boolean containsDeleteSyncInfo(String id) {
		return this.containsSyncInfo(id, DmEntitySyncType.Delete);
	}
	
	
	public boolean initSyncStatus(){
		DmLibraryIndexXMLSyncDataManager	dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		// Resets sync status through the manager in one call; the manager decides which records
		// are touched.
		return dbman.initSyncStatus();
	}

	public boolean disconnectFromServer(String clientId) {
		
		// Because removeSyncInfo deletes regardless of type, the first removal in each branch
		// drops the record and the later removals find nothing and return true. Delete branch: the
		// record is removed and nothing is re-added. Update branch and the else branch (New,
		// Synced or no record): the record is removed and then re-put as New with status "nop", so
		// the entity will be uploaded again as a new one. The result is false only when the
		// guarded remove or put fails.
		if(this.containsDeleteSyncInfo(clientId)){
			if(!this.removeDeleteSyncInfo(clientId))
				return false;
			this.removeNewSyncInfo(clientId);
			this.removeUpdateSyncInfo(clientId);
		}else if(this.containsUpdateSyncInfo(clientId)){
			this.removeDeleteSyncInfo(clientId);
			this.removeNewSyncInfo(clientId);
			this.removeUpdateSyncInfo(clientId);
			if(!this.putNewSyncInfo(clientId))
				return false;
		}else{
			this.removeDeleteSyncInfo(clientId);
			this.removeNewSyncInfo(clientId);
			this.removeUpdateSyncInfo(clientId);
			if(!this.putNewSyncInfo(clientId))
				return false;
		}
		
		return true;
	}
	
	public HashMap<String,String> getSyncInfoMetaData(String id)
	{
		DmLibraryIndexXMLSyncData entry = this.getSyncDataWtihClientId(id);
		
		// The map is empty only for a null id; for any other id the four keys are filled from the
		// record, with "create" mapped to null.
		HashMap<String,String> deadProps = new HashMap<String,String>();
		if (entry != null)
		{
			// The sync update time is converted to a number and written as a string with the
			// "#.###" pattern; putSyncInfoMetaData parses this same "syncUpdate" string back with
			// Double.parseDouble.
			DecimalFormat	fmt = DmUtils.getDecimalFormatForSync("#.###");
			deadProps.put("lastSyncedRevision", entry.getLastSyncedRevision());
			deadProps.put("serverId",entry.getServerId());
			deadProps.put("syncUpdate",fmt.format(DmUtils.dateAsNumber(entry.getSyncUpdate())));
			deadProps.put("create",null);
		}
		
		return deadProps;
	}
	
	public HashMap<String, String> getSyncInfoMetaData(String id, boolean isCreate){
		return this.getSyncInfoMetaData(id);
	}


	public double getDeletedTime(String id) 
	{
		DmLibraryIndexXMLSyncData entry = this.getSyncDataWtihClientId(id);
		if (entry == null)
			return 0.0;
		// Syncがｄｅｌｅｔｅじゃなければ、０を返す
		if (entry.getSyncType() != DmEntitySyncType.Delete)
			return 0.0;
		// Only records marked Delete reach this point; their deletion time is taken from the sync
		// update time.
		return DmUtils.dateAsNumber(entry.getSyncUpdate());
	}
	
	public String getLastSyncedRevisionFromClient(String id)
	{
		DmLibraryIndexXMLSyncData entry = this.getSyncDataWtihClientId(id);
		if (entry == null)
			return null;
		return entry.getLastSyncedRevision();
				
	}

	public String getLastSyncedRevisionFromServerDeadProperties(Map<String,String>deadProps)
	{
		if(deadProps==null)
			return null;
		// Reads just the "lastSyncedRevision" key; a map without it gives null, as does a null
		// map.
		return deadProps.get("lastSyncedRevision");
	}
	
	public boolean setLastSyncedRevision(String id, String version)
	{
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		// Only updates an existing record; a missing one returns false without creating anything.
		DmLibraryIndexXMLSyncData dbto = dbman.getMetaDataWithClientId(id, this.libraryType);
		
		if (dbto == null)
			return false;
		
		dbto.setLastSyncedRevision(version);
		return dbman.putMetaData(dbto, this.libraryType);
	}
	
	public double getLastupdateTime(String id) {
		DmLibraryIndexXMLSyncData entry = this.getSyncDataWtihClientId(id);
		if (entry == null)
			return 0.0;
		// A fresh record created for an unknown id is read here as well, so its sync update time
		// is what gets converted.
		return DmUtils.dateAsNumber(entry.getSyncUpdate());
	}
	
	public boolean putSyncInfoMetaData(String id, Map<String,String>deadProps) throws ParseException{
		
		// A null map writes nothing and returns false; a non-null map always leads to a
		// putMetaData write, even if it holds none of the keys.
		if(deadProps == null)
			return false;
		
		DmLibraryIndexXMLSyncDataManager dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData dmto = this.getSyncDataWtihClientId(id);
		if(dmto == null){
			// A record created here starts with status "nop" and no sync type set by this method.
			dmto = (DmLibraryIndexXMLSyncData)dbman.newManagedMetaData(dbman.managedObjectContextForUpdate(), this.libraryType);
			dmto.setEntityId(id);
			dmto.setSyncStatus("nop");
		}
		
		// Only keys present in the map are applied. For example, a map holding just "serverId"
		// updates the server id and leaves revision and update time unchanged. A "syncUpdate"
		// value that is not a number makes Double.parseDouble throw.
		if(deadProps.containsKey("lastSyncedRevision"))
			dmto.setLastSyncedRevision(deadProps.get("lastSyncedRevision"));

		if(deadProps.containsKey("syncUpdate"))
			dmto.setSyncUpdate(DmUtils.dateFromNumber(Double.parseDouble(deadProps.get("syncUpdate"))));	

		if(deadProps.containsKey("serverId"))
			dmto.setServerId(deadProps.get("serverId"));

		return dbman.putMetaData(dmto, this.libraryType);
	}
	

	public boolean hasContentsData(String clientId) {
		return this.contentsManager.existsContentsData(clientId, this.contentsFileType);
	}


	public boolean removeClientResource(String clientId) throws Exception {
		// メタデータ削除
		DmLibraryIndexXMLSyncDataManager metaman = DmLibraryIndexXMLSyncDataManager.getInstance();
		// The result of the metadata delete is not used; the return value reflects only the
		// deletion of the content file.
		metaman.deleteMetaDataTrans(clientId,this.libraryType,metaman.managedObjectContextForUpdate());
		
		// Sync対象ファイル削除
		return contentsManager.deleteContentsData(clientId, this.contentsFileType);
	}
	
	public File getContentsFilePathFromStorage(String clientId) throws Exception
	{
		// コンテンツファイルが存在しない場合はnullを返す
		if (this.contentsManager.getContentsFilePath(clientId, this.contentsFileType) == null)
			return null;
		
		// コピー後のファイル配置場所をインデックス用フォルダとする
		File
			indexDir = this.getExportFolderPath(clientId);
		// The export folder is created on demand, so null here means the folder could not be
		// created.
		if (indexDir == null || indexDir.exists() == false)
			return null;
		
		// コンテンツをzip圧縮して書き出し
		
		File
			outData = new File(indexDir, this.contentsFileType);

		// テンポラリフォルダ生成
		File
			tempDir = getTemporaryFolderPath(clientId);
		
		// テンポラリにコンテンツファイルをコピー

		String srcPath = this.contentsManager.getContentsFilePath(clientId, this.contentsFileType);
		File
			contentsFile = new File(srcPath);
		File
			uncompressFile = new File(tempDir,this.contentsFileType);
		// Removes a copy left from an earlier run so the temp folder holds the current content
		// only.
		if(uncompressFile.exists())
			uncompressFile.delete();
		boolean uncompress = CmUtils.copyFile(contentsFile, uncompressFile);
		if (uncompress == false)
			return null;
		
		try
		{
			// テンポラリフォルダをzip圧縮して書き出し
			CvResult.Export successExport = CvZippedXMLConvertUtils.compressDocumentInDirectory(tempDir, outData, null);
			// Any export result other than Success yields null.
			if (successExport == CvResult.Export.Success)
				return outData;
			return null;
		}
		finally
		{
			// テンポラリディレクトリを削除
			CmUtils.deleteDirOrFile(tempDir);
		}		
	}

	@Override
	public File writeContentsFilePathToTemporary(String clientId, File inputFile)
	{
		// A null or missing input file gives null without creating the temp folder.
		if (inputFile != null && inputFile.exists())
		{
			// テンポラリフォルダ生成
			File
				tempDir = getTemporaryFolderPath(clientId);
			
			// 展開先テンポラリにコンテンツを展開
			
			CvResult.Import successImport = CvZippedXMLConvertUtils.uncompressDocument(inputFile, tempDir, null, true);
			// On a failed unzip the temp folder is removed, so a later saveTemporaryToStorage
			// finds no content and returns false.
			if (CvResult.Import.Success != successImport)
			{
				CmUtils.deleteDirOrFile(tempDir);
				return null;
			}
			
			// コンテンツデータが取得できているか
			File contentsFile = new File(tempDir, this.contentsFileType);
			// The archive must contain a file named after the content file type; otherwise the
			// extraction is discarded.
			if (contentsFile.exists() == false)
			{
				CmUtils.deleteDirOrFile(tempDir);
				return null;
			}
			
			// The temp folder is kept on success because saveTemporaryToStorage reads the file
			// from it.
			return contentsFile;
		}
		
		return null;
	}

	@Override
	public boolean saveTemporaryToStorage(String clientId) throws Exception
	{
		// テンポラリフォルダ生成
		File
			tempDir = getTemporaryFolderPath(clientId);
		try
		{
			// テンポラリディレクトリからコンテンツファイルを取得
			// これに失敗するとコンテンツファイルが存在しないということになる
			File
				contentsFile = new File(tempDir, this.contentsFileType);
			// The temp folder is recreated when missing, so calling this without a prior
			// successful writeContentsFilePathToTemporary returns false here.
			if (contentsFile.exists() == false)
				return false;
			
			// コンテンツファイルをストレージに保存
			return this.contentsManager.moveContentsDataFromFile(contentsFile, clientId, this.contentsFileType);
		}
		finally
		{
			// The temp folder is deleted on every path, including after a successful move, so each
			// download needs a new extraction.
			CmUtils.deleteDirOrFile(tempDir);
		}
	}
	
	public String duplicateConflictedDocument(String fromClientId)	throws Exception
	{
		// Both conflict-duplication operations throw CmException, so callers must not route
		// conflicts to this proxy.
		throw(new CmException("not supoort function."));
	}
	
	public boolean deleteDuplicatedDocument(String duplicatedClientId)
	{
		throw(new CmException("not supoort function."));
	}
	
	public File getTemporaryFolderPath(String clientId)
	{
		// ワークディレクトリ自身が存在しなければ作る
		File
			tempTop = new File(this.syncWorkDir,"tempIndex"); //$NON-NLS-1$;
		// The path for client C1 is syncWorkDir/tempIndex/C1. The mkdirs/mkdir results are not
		// checked, so the path is returned whether or not creation worked.
		if (tempTop.exists() == false)
			tempTop.mkdirs();
		
		// contentsIDのフォルダがなければ作る
		File
			contetnsTemp = new File(tempTop,clientId);
		if(contetnsTemp.exists() == false)
			contetnsTemp.mkdir();
		
		return contetnsTemp;
	}
	
	public File getExportFolderPath(String clientId)
	{
		File
			exportTop = new File(this.syncWorkDir,"exportIndex"); //$NON-NLS-1$;
		// Same layout as the temp folder but under "exportIndex", for example
		// syncWorkDir/exportIndex/C1.
		if(exportTop.exists() == false)
			exportTop.mkdirs();
		
		File
			contentsExport = new File(exportTop, clientId);
		if(contentsExport.exists() == false)
			contentsExport.mkdir();
		
		return contentsExport;
	}

	@Override
	public Map<String, Map<String, Object>> getAllClientDeadPropertiesDictWityServerIdKey()
	{
		// すべてのサーバーリソースにひもづくContentsDataの一覧を取得
		DmLibraryIndexXMLSyncDataManager
			dbman = DmLibraryIndexXMLSyncDataManager.getInstance();
		
		Map<String,Map<String,Object>>
			deadPropsWithServerId = new HashMap<String,Map<String,Object>>();
		
		// All records of this library type are loaded through the update context and filtered in
		// the loop below; a null list gives an empty map.
		ArrayList<DmManagedObjectBase> entries = dbman.getMetaDataAllForContext(dbman.managedObjectContextForUpdate(), this.libraryType);
		if (entries == null)
			return deadPropsWithServerId;
		for(DmManagedObjectBase _entry : entries)
		{
			DmLibraryIndexXMLSyncData
				entry = (DmLibraryIndexXMLSyncData)_entry;
			// Only Synced records of this library type that have a server id are included; pending
			// New, Update or Delete records are left out.
			if (entry.getSyncType() == DmEntitySyncType.Synced && entry.getLibraryType() == this.libraryType)
			{
				Map<String,Object>
					deadProps = new HashMap<String,Object>();
				
				String serverId;
				if ((serverId = entry.getServerId()) == null)
					continue;
				
				String lastSyncedRevision = entry.getLastSyncedRevision();
				double updateSync = DmUtils.dateAsNumber(entry.getSyncUpdate());
				
				deadProps.put("serverId",serverId);
				deadProps.put("lastSyncedRevision",lastSyncedRevision);
				deadProps.put("entityId",entry.getEntityId());
				// Here syncUpdate is stored as a double, unlike the formatted string in
				// getSyncInfoMetaData.
				deadProps.put("syncUpdate",updateSync);
				
				// Keyed by server id, so when two records share a server id the one read later
				// replaces the earlier one.
				deadPropsWithServerId.put(serverId,deadProps);
			}
		}
					
		return deadPropsWithServerId;
	}
	
	public <T> T  executeTrans(Callable<T> callable) throws Exception
	{
		// Holds the document manager's global lock for the whole transaction, so transactions run
		// through here never overlap with other code using that lock. Exceptions from the callable
		// pass through to the caller.
		synchronized (DmDocumentManager._lockObject) 
		{
			DmLibraryIndexXMLSyncDataManager metaman = DmLibraryIndexXMLSyncDataManager.getInstance();
			return metaman.executeInTransaction(metaman.managedObjectContextForUpdate(), metaman.createMyFetchRequest(this.libraryType),this.libraryType, callable);
		}	
	}
	
	public void deleteSyncStatus(String clientId){	
	}
	
	public boolean disconnectAndResetAllSyncInfo(){
		return false;
	}

	
}
