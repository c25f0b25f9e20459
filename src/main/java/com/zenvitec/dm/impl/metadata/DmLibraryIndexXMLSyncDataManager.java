/*
 * Routes library Index.xml sync bookkeeping to one of three per-type managers (document templates,
 * items, sheet templates), chosen by DmLibraryType. getInstance builds the single instance under a
 * lock and, in the same step, fetches the three per-type singletons into static fields, so every
 * instance method runs with them already set. Most public methods look up the manager for the
 * given type and pass the call through to it. removeDeleteSyncInfo, initSyncStatus and
 * disconnectAndResetAllSyncInfo instead visit all three managers in a fixed order and stop at the
 * first failure. Four methods return null without delegating.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryIndexXMLSyncData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class DmLibraryIndexXMLSyncDataManager extends DmMetaDataManagerBase {
	/**
	 * These three fields are assigned only inside getInstance and stay null until its first call.
	 */
	private static DmLibraryDocumentTemplateIndexXMLSyncDataManager _documentTemplateIndexXMLSyncDataManager;
	private static DmLibraryItemIndexXMLSyncDataManager _itemIndexXMLSyncDataManager;
	private static DmLibrarySheetTemplateIndexXMLSyncDataManager _sheetTemplateIndexXMLSyncDataManager;

	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static DmLibraryIndexXMLSyncDataManager _instance = null;
	private static final Object _lockObject = new Object();
	public static DmLibraryIndexXMLSyncDataManager getInstance(){
		// The lock makes the null check and the creation one step, so concurrent first calls build
		// one instance and fetch the sub-managers once.
		synchronized( _lockObject ){
			if( _instance == null ){
				DmCoreDataManager dataManager = DmCoreDataManager.sharedManager();
				_instance = new DmLibraryIndexXMLSyncDataManager( dataManager );
				// Assigned after _instance but inside the same lock, so another thread entering
				// getInstance waits until all three are set.
				_documentTemplateIndexXMLSyncDataManager = DmLibraryDocumentTemplateIndexXMLSyncDataManager.getInstance();
				_itemIndexXMLSyncDataManager = DmLibraryItemIndexXMLSyncDataManager.getInstance();
				_sheetTemplateIndexXMLSyncDataManager = DmLibrarySheetTemplateIndexXMLSyncDataManager.getInstance();
			}
		}
		return _instance;
	}
	
	/**
	 * コンストラクタ
	 * @param manager
	 */
	private DmLibraryIndexXMLSyncDataManager( DmCoreDataManager manager ){
		// Private, so getInstance is the only way to create an instance, which keeps the
		// sub-manager fields set whenever an instance exists.
		m_coreDataManager = manager;
	}
	
	/**
	 * Maps a library type to its manager; LibraryTypeNoteStyle goes to the document-template
	 * manager. Any other type is logged and gives null, and because the public callers use the
	 * result directly, they then throw NullPointerException. A null libraryType throws at the
	 * switch itself.
	 */
	private DmLibraryIndexXMLSyncDataManagerAbstract getSyncDataManager( DmLibraryType libraryType ){
		switch( libraryType ){
		case LibraryTypeNoteStyle:
			return _documentTemplateIndexXMLSyncDataManager;
		case LibraryTypeItem:
			return _itemIndexXMLSyncDataManager;
		case LibraryTypeSheetTemplate:
			return _sheetTemplateIndexXMLSyncDataManager;
		default:
			CmLog.error("No applicable SyncDataManager for type %s", libraryType);
			return null;
		}
	}
	
	/**
	 * リソースIDからレコードを取得する
	 * @param serverResourceId レコードから検索するリソースID
	 * @param libraryType ライブラリタイプ
	 * @return レコード
	 */
	public DmLibraryIndexXMLSyncData getMetaDataWithServerResourceId( String serverResourceId, DmLibraryType libraryType ){
		// Looks up by the server-side resource id, unlike getMetaDataWithClientId, which takes the
		// client entity id.
		return getSyncDataManager(libraryType).getMetaDataWithServerResourceId( serverResourceId );
	}
	
	/**
	 * 新規追加されたライブラリのIndex.xml同期ステータスを更新する
	 * @param resourceId	リソースID
	 * @param libraryType	ライブラリタイプ
	 */
	public void setEndNewSyncInfo( String resourceId, DmLibraryType libraryType ){
		getSyncDataManager(libraryType).setEndNewSyncInfo( resourceId );
	}

	/**
	 * リソースIDをもとにIndex.xml同期ステータスを「未送信」に更新する
	 * @param resourceId	リソースID
	 * @param libraryType	ライブラリタイプ
	 */
	public void setEndToUpdateSyncInfo( String resourceId, DmLibraryType libraryType ){
		getSyncDataManager(libraryType).setEndToUpdateSyncInfo( resourceId );
	}

	/**
	 * リソースIDをもとにIndex.xml同期ステータスを「削除未送信」に更新する
	 * @param resourceId	リソースID
	 * @param libraryType	ライブラリタイプ
	 */
	public void setEndToDeleteSyncInfo( String resourceId, DmLibraryType libraryType ){
		getSyncDataManager(libraryType).setEndToDeleteSyncInfo( resourceId );
	}
	
	/**
	 * Shared by putNewSyncInfo, putUpdateSyncInfo and putDeleteSyncInfo, which differ only in the
	 * sync type passed (New, Update or Delete). The boolean result comes straight from the
	 * per-type manager.
	 */
	private boolean putSyncInfo( String resourceId, DmLibraryType libraryType, DmEntitySyncType syncType, DmManagedObjectContext managedObjectContext ){
		return getSyncDataManager(libraryType).putSyncInfo(resourceId, syncType, managedObjectContext );
	}
	
	/**
	 * 新規追加されたライブラリの同期ステータスを更新する
	 * @param resourceId	リソースID
	 * @param libraryType	ライブラリタイプ
	 * @param managedObjectContext 同期ステータス更新をおこなうデータベースのコンテキスト
	 */
	public boolean putNewSyncInfo( String resourceId, DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ){
		return putSyncInfo( resourceId, libraryType, DmEntitySyncType.New, managedObjectContext );
	}
	
	/**
	 * 指定されたライブラリの同期ステータスを更新データ未送信に更新する
	 * @param resourceId	リソースID
	 * @param libraryType	ライブラリタイプ
	 * @param managedObjectContext 同期ステータス更新をおこなうデータベースのコンテキスト
	 */
	public boolean putUpdateSyncInfo( String resourceId, DmLibraryType libraryType , DmManagedObjectContext managedObjectContext){
		return putSyncInfo( resourceId, libraryType, DmEntitySyncType.Update, managedObjectContext );
	}

	/**
	 * 指定されたライブラリの同期ステータスを削除データ未送信に更新する
	 * @param resourceId	リソースID
	 * @param libraryType	ライブラリタイプ
	 * @param managedObjectContext 同期ステータス更新をおこなうデータベースのコンテキスト
	 */
	public boolean putDeleteSyncInfo( String resourceId, DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ){
		return putSyncInfo( resourceId, libraryType, DmEntitySyncType.Delete, managedObjectContext );
	}
	
	/**
	 * 削除未送信に更新されたライブラリの同期ステータスを更新データ未送信に戻す
	 * @param resourceId	リソースID
	 * @param libraryType	ライブラリタイプ
	 * @param managedObjectContext 同期ステータス更新をおこなうデータベースのコンテキスト
	 */
	public boolean revertFromDeleteSyncInfo( String resourceId, DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ){
		// Has its own per-type method instead of going through putSyncInfo with Update.
		return getSyncDataManager(libraryType).revertFromDeleteSyncInfo( resourceId, managedObjectContext );
	}
	
	/**
	 * 新規同期されたライブラリの同期ステータスを同期済み状態に更新する
	 * @param entityId	リソースID
	 * @param libraryType	ライブラリタイプ
	 * @param managedObjectContext 同期ステータス更新をおこなうデータベースのコンテキスト
	 */
	public boolean removeNewSyncInfo( String entityId, DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ) {
		// SyncDataManagerから該当のレコードをすべて削除
		return deleteMetaDataTrans( entityId, libraryType, managedObjectContext );
	}

	/**
	 * 指定されたライブラリの同期ステータスを更新データ同期済に更新する
	 * @param entityId	リソースID
	 * @param libraryType	ライブラリタイプ
	 * @param managedObjectContext 同期ステータス更新をおこなうデータベースのコンテキスト
	 */
	public boolean removeUpdateSyncInfo( String entityId, DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ){
		// SyncDataManagerから該当のレコードをすべて削除
		return deleteMetaDataTrans( entityId, libraryType, managedObjectContext );
	}

	/**
	 * 指定されたライブラリの同期ステータスを削除データ同期済に更新する
	 * @param entityId	リソースID
	 * @param managedObjectContext 同期ステータス更新をおこなうデータベースのコンテキスト
	 */
	public boolean removeDeleteSyncInfo( String entityId, DmManagedObjectContext managedObjectContext ) {
		// すべてのテーブルから該当のレコードの情報を削除する

		if( ! _documentTemplateIndexXMLSyncDataManager.removeDeleteSyncInfo( entityId, managedObjectContext ) )
			return false;
		// Reached only when the document-template manager succeeded. A false from any manager
		// returns at once, so later tables keep their rows and no undo of earlier removals is done
		// here.
		if( ! _itemIndexXMLSyncDataManager.removeDeleteSyncInfo( entityId, managedObjectContext ) )
			return false;
		if( ! _sheetTemplateIndexXMLSyncDataManager.removeDeleteSyncInfo( entityId, managedObjectContext ) )
			return false;

		// True only when all three managers reported success.
		return true;
	}
	
	/**
	 * ライブラリから新規同期のIndex更新ステータスを取得する
	 * @param resourceId	リソースID
	 * @return			ライブラリの存在
	 */
	public boolean containsNewSyncInfo( String resourceId, DmLibraryType libraryType ){
		// This and the next two contains methods differ only in which per-type query they call.
		return getSyncDataManager(libraryType).containsNewSyncInfo( resourceId );
	}

	/**
	 * ライブラリから更新同期のIndex更新ステータスを取得する
	 * @param resourceId	リソースID
	 * @return			ライブラリの存在
	 */
	public boolean containsUpdateSyncInfo( String resourceId, DmLibraryType libraryType ){
		return getSyncDataManager(libraryType).containsUpdateSyncInfo( resourceId );
	}

	/**
	 * ライブラリから削除同期のIndex更新ステータスを取得する
	 * @param resourceId	リソースID
	 * @return			ライブラリの存在
	 */
	public boolean containsDeleteSyncInfo( String resourceId, DmLibraryType libraryType ){
		return getSyncDataManager(libraryType).containsDeleteSyncInfo( resourceId );
	}
	
	/**
	 * 対象のIndex更新ステータスを持つライブラリのリソースIDリストを取得する
	 * @param	syncType 同期ステータス
	 * @param libraryType	ライブラリタイプ
	 * @return			リソースIDリスト
	 */
	public ArrayList<String> getEntityIdListWithSyncType( DmEntitySyncType syncType, DmLibraryType libraryType ){
		return getSyncDataManager(libraryType).getEntityIdListWithSyncType( syncType );
	}
	
	/**
	 * リソースIDに対応するレコードを取得する
	 * @param entityId クライアントリソースID
	 * @param libraryType	ライブラリタイプ
	 * @return  DmLibraryIndexXMLSyncData
	 */
	public DmLibraryIndexXMLSyncData getMetaDataWithClientId( String entityId, DmLibraryType libraryType ){
		return getSyncDataManager(libraryType).getMetaDataWithClientId( entityId );
	}
	
	/**
	 * リソースIDに対応するレコードを取得する
	 * Context指定をおこなえるのが、DmLibraryIndexXMLSyncDataManager.getMetaDataWithClientIdと異なる
	 * @param entityId クライアントリソースID
	 * @param libraryType	ライブラリタイプ
	 * @param managedObjectContext コンテキスト
	 * @return  DmLibraryIndexXMLSyncData
	 */
	public DmLibraryIndexXMLSyncData getMetaDataWithClientId(String entityId,  DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ){
		return getSyncDataManager(libraryType).getMetaDataWithClientId( entityId, managedObjectContext );
	}
	
	public ArrayList<String> getAllSyncTypeEntityIdListWithLibraryType(DmLibraryType libraryType) {
		return getSyncDataManager(libraryType).getAllSyncTypeEntityIdListWithLibraryType();
	}
	
	public boolean putIndexXMLSyncDataForUpdate( String entityId, DmLibraryType libraryType ){
		return getSyncDataManager(libraryType).putIndexXMLSyncDataForUpdate( entityId );
	}
	
	public DmLibraryIndexXMLSyncData getMetaData( String resourceId, DmLibraryType libraryType ){
		// Uses the core manager's current context and forwards to the overload below.
		return getMetaData( resourceId, libraryType, m_coreDataManager.managedObjectContext() );
	}
	
	public DmLibraryIndexXMLSyncData getMetaData( String resourceId, DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ){
		return getSyncDataManager(libraryType).getMetaData( resourceId, managedObjectContext );
	}
	
	public boolean putContentsSyncDataForUpdate( String entityId, DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ){
		return getSyncDataManager(libraryType).putContentsSyncDataForUpdate( entityId, managedObjectContext );
	}
	
	/**
	 * This overload takes no context; the next one passes a context chosen by the caller.
	 */
	public boolean putContentsSyncDataForDelete( String entityId, DmLibraryType libraryType ){
		return getSyncDataManager(libraryType).putContentsSyncDataForDelete( entityId );
	}
	
	public boolean putContentsSyncDataForDelete( String entityId, DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ){
		return getSyncDataManager(libraryType).putContentsSyncDataForDelete( entityId, managedObjectContext );
	}
	
	/**
	 * すべてのライブラリの新規同期フラグをクリアする
	 * @return			成功時 true
	 */
	public boolean initSyncStatus(){
		// Stops at the first false, so the item or sheet-template manager is not reset when an
		// earlier one fails; earlier resets are not undone here.
		if( ! _documentTemplateIndexXMLSyncDataManager.initSyncStatus() )
			return false;
		if( ! _itemIndexXMLSyncDataManager.initSyncStatus() )
			return false;
		if( ! _sheetTemplateIndexXMLSyncDataManager.initSyncStatus() )
			return false;

		return true;
	}
	
	/**
	 * Context指定でレコードを削除する
	 * @param entityId クライアントリソースID
	 * @param libraryType	ライブラリタイプ
	 * @param managedObjectContext データベースのコンテキスト
	 * @return  結果
	 */
	public boolean deleteMetaDataTrans( String entityId, DmLibraryType libraryType, DmManagedObjectContext managedObjectContext ){
		// Also used by removeNewSyncInfo and removeUpdateSyncInfo, so those two delete the record
		// for the given type instead of changing its status.
		return getSyncDataManager(libraryType).deleteMetaDataTrans(entityId, managedObjectContext );
	}
	
	/**
	 * すべてのライブラリIndex.xml同期用DataManagerに格納された同期設定を破棄し、
	 * サーバ名が登録されていない/サーバのリソースIDが取得されていないエントリを自動的に削除する。
	 * 
	 * @return true	同期情報の初期化に成功
	 *         false	同期情報の初期化に失敗
	 */
	public boolean disconnectAndResetAllSyncInfo() {
		// Same order and short-circuit as initSyncStatus: the first manager to fail ends the loop
		// and the rest are not reset.
		if( ! _documentTemplateIndexXMLSyncDataManager.disconnectAndResetAllSyncInfo() )
			return false;
		if( ! _itemIndexXMLSyncDataManager.disconnectAndResetAllSyncInfo() )
			return false;
		if( ! _sheetTemplateIndexXMLSyncDataManager.disconnectAndResetAllSyncInfo() )
			return false;

		return true;
	}

	/**
	 * Returns null; queries here go through the per-type managers instead.
	 */
	@Override
	protected DmPredicate getPredicate() {
		return null;
	}
	/**
	 * The object methods newManagedMetaData through newMutableDataObject use the library type only
	 * to pick the per-type manager, then pass the remaining arguments on.
	 */
	public DmManagedObjectBase newManagedMetaData(DmManagedObjectContext managedObjectContext, DmLibraryType libraryType) {
		return getSyncDataManager(libraryType).newManagedMetaData(managedObjectContext);
	}
	public boolean putMetaData(DmManagedObjectBase data, DmLibraryType libraryType) {
		return getSyncDataManager(libraryType).putMetaData(data);
	}
	public boolean deleteMetaData(String clientId, DmLibraryType libraryType) {
		return getSyncDataManager(libraryType).deleteMetaData(clientId);
	}
	public DmManagedObjectRequest createMyFetchRequest(DmLibraryType libraryType) {
		return getSyncDataManager(libraryType).createMyFetchRequest();
	}
	/**
	 * Runs callable through the per-type manager's executeInTransaction; exceptions from it
	 * propagate to the caller, as the throws clause allows.
	 */
	public <T> T executeInTransaction(DmManagedObjectContext managedObjectContext,
			DmManagedObjectRequest request, DmLibraryType libraryType, Callable<T> callable)
			throws Exception {
		return getSyncDataManager(libraryType).executeInTransaction(managedObjectContext, request, callable);
	}
	public ArrayList<DmManagedObjectBase> getMetaDataAllForContext( DmManagedObjectContext managedObjectContext, DmLibraryType libraryType ){
		return getSyncDataManager(libraryType).getMetaDataAllForContext(managedObjectContext);
	}
	public DmManagedObjectBase newMutableDataObject(DmLibraryType libraryType) {
		return getSyncDataManager(libraryType).newMutableDataObject();
	}

	/**
	 * Returns null for any arguments and consults no per-type manager.
	 */
	public ArrayList<String> getEntityIdListWithProperty(String syncType,
			Object types) {
		return null;
	}
	public boolean putMetaDataTrans(DmManagedObjectBase data,
			DmManagedObjectContext managedObjectContext, DmLibraryType libraryType) {
		return getSyncDataManager(libraryType).putMetaDataTrans(data, managedObjectContext);
	}
	/**
	 * Also returns null, whatever the sync type and library type.
	 */
	public ArrayList<String> getMetaDataWithSyncType(DmEntitySyncType syncType, DmLibraryType libraryType) {
		return null;
	}

	/**
	 * Returns null like getPredicate; this class holds no SQL driver of its own.
	 */
	@Override
	public DmSqlDriver sqlAccessManager() {
		return null;
	}
}
