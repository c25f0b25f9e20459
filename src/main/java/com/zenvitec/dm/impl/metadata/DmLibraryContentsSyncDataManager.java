/*
 * Routes sync-metadata operations for library contents to one of three per-type managers, chosen
 * by DmLibraryType. getInstance builds the singleton under a lock and caches the three delegate
 * managers in static fields. Most public methods look up the delegate for the caller's library
 * type and forward the call unchanged. initSyncStatus and disconnectAndResetAllSyncInfo instead
 * call all three delegates in a fixed order and stop at the first failure. The three
 * remove*SyncInfo methods behave identically: each deletes the metadata row.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibraryContentsSyncData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DmLibraryContentsSyncDataManager extends DmMetaDataManagerBase {


	/**
	 * These static references are assigned only inside getInstance, and the constructor is
	 * private, so any instance method is reached only after all four are set.
	 */
	private static DmLibraryContentsSyncDataManager _instance;
	private static DmLibraryDocumentTemplateSyncDataManager _documentTemplateSyncManager;
	private static DmLibraryItemSyncDataManager _itemSyncManager;
	private static DmLibrarySheetTemplateSyncDataManager _sheetTemplateSyncManager;
	
	/**
	 * Guards the lazy creation in getInstance so that the instance and its three delegates are set
	 * up once, even with concurrent callers.
	 */
	private static final Object _lockObject = new Object();
	
	
	
	public static DmLibraryContentsSyncDataManager getInstance() {	
		// The null check sits inside the lock, so every call takes the lock; two threads cannot
		// both see null and build two instances.
		synchronized (_lockObject) {		
			if (_instance == null ) {			
				
				DmCoreDataManager _coreDataManager =  DmCoreDataManager.sharedManager();
				_instance = new DmLibraryContentsSyncDataManager(_coreDataManager);
				// The delegates are fetched in the same synchronized block that assigns the
				// instance, so a later caller never gets an instance whose delegate fields are
				// still null.
				_documentTemplateSyncManager = DmLibraryDocumentTemplateSyncDataManager.getInstance();
				_itemSyncManager = DmLibraryItemSyncDataManager.getInstance();
				_sheetTemplateSyncManager = DmLibrarySheetTemplateSyncDataManager.getInstance();
				
			}
		}
		return _instance;
	}


	/**
	 * Keeps the core data manager as m_coreDataManager; getMetaData(entityId, libraryType) later
	 * asks it for the default managed object context.
	 */
	private DmLibraryContentsSyncDataManager(DmCoreDataManager connection) {
	
		m_coreDataManager = connection;
	}
	
	
	
	// Get the SyncDataManager for the given library type
	private DmLibraryContentsSyncDataManagerAbstract getSyncDataManager(DmLibraryType libraryType ){
		
		// LibraryTypeNoteStyle maps to the document template manager, LibraryTypeItem to the item
		// manager and LibraryTypeSheetTemplate to the sheet template manager; any other type is
		// logged and yields null, which the wrappers below use directly.
		switch(libraryType){
		case LibraryTypeNoteStyle:
			return _documentTemplateSyncManager;
		case LibraryTypeItem:
			return _itemSyncManager;
		case LibraryTypeSheetTemplate:
			return _sheetTemplateSyncManager;
		default:
			CmLog.error("No applicable SyncDataManager for type %s", libraryType);
			return null;
		}
	} 
	
	
	
	//Get _sheetTemplateSyncManager or _itemSyncManager or _documentTemplateSyncManager in DmLibraryContentsSyncData
	private DmLibraryContentsSyncDataManagerAbstract getSyncDataManager(DmLibraryContentsSyncData metaData){
		
		// Takes the library type from the entity itself; putMetaData relies on this because its
		// inherited signature carries no library type.
		return getSyncDataManager(metaData.getLibraryType());
	}

	
	
	/********************************************************************************************
	**
	** Wrapper functions delegating to the per-type sync data manager
	** 
	**
	********************************************************************************************/
	
	public DmLibraryContentsSyncData getMetaDataWithServerResourceId(final String resourceId, final DmLibraryType libraryType) {
		
		// Looks up a record by its server-side resource id instead of the local entity id, within
		// the delegate for the given type.
		return getSyncDataManager(libraryType).getMetaDataWithServerResourceId(resourceId);
	}
	
	
	public void setEndnewSyncInfo(final String entityId,final DmLibraryType libraryType) {
		
		getSyncDataManager(libraryType).setEndnewSyncInfo(entityId);
	}
	
	
	
	public void setEndToUpdateSyncInfo(final String entityId,final DmLibraryType libraryType) {
		
		getSyncDataManager(libraryType).setEndToUpdateSyncInfo(entityId);
	}
	
	public void setEndToDeleteSyncInfo(final String entityId,final DmLibraryType libraryType) {
		
		getSyncDataManager(libraryType).setEndToDeleteSyncInfo(entityId);
	}
	
	/**
	 * Shared body of the three put*SyncInfo methods; each public wrapper fixes the sync type, for
	 * example putUpdateSyncInfo passes DmEntitySyncType.Update.
	 */
	private boolean putSyncInfo(final String entityId,final DmLibraryType  libraryType ,final DmEntitySyncType syncType, final DmManagedObjectContext arg_context) {
		
		return getSyncDataManager(libraryType).putSyncInfo(entityId, syncType, arg_context);
	}
	
	public boolean putNewSyncInfo(final String entityId,final DmLibraryType  libraryType, final DmManagedObjectContext  arg_context) {
		
		return putSyncInfo(entityId,libraryType, DmEntitySyncType.New, arg_context);
	}
	
	public boolean putUpdateSyncInfo(final String entityId, final DmLibraryType  libraryType,final DmManagedObjectContext  arg_context) {
		
		return putSyncInfo(entityId, libraryType, DmEntitySyncType.Update, arg_context);
	}
	
	public boolean putDeleteSyncInfo(final String entityId, final DmLibraryType  libraryType,final DmManagedObjectContext  arg_context) {
		
		return putSyncInfo(entityId,libraryType,  DmEntitySyncType.Delete, arg_context);
	}
	

	
	public boolean revertFromDeleteSyncInfo(final String entityId,final DmLibraryType  libraryType, final DmManagedObjectContext  arg_context) { 
		
		return getSyncDataManager(libraryType).revertFromDeleteSyncInfo(entityId, arg_context);
	}

	
	
	
	/**
	 * Forwards to the delegate's deleteMetaDataTransForLibrary with the caller's context, so the
	 * delete runs in that context rather than a default one.
	 */
	public boolean  deleteMetaDataTrans(final String entityId,final DmLibraryType  libraryType, final DmManagedObjectContext  arg_context) {
		
		return getSyncDataManager(libraryType).deleteMetaDataTransForLibrary(entityId, arg_context);
	}
	
	// Removing sync info deletes the row
	public  boolean removeNewSyncInfo(final String entityId, final DmLibraryType  libraryType,  final DmManagedObjectContext  arg_context) {
		
		// The three remove variants all make this same call and pass no sync type, so the row for
		// the entity is removed whatever sync type it holds.
		return deleteMetaDataTrans(entityId,libraryType,  arg_context);
	}

	
	public  boolean removeUpdateSyncInfo(final String entityId, final DmLibraryType  libraryType, final DmManagedObjectContext  arg_context) {
		
		return deleteMetaDataTrans(entityId, libraryType, arg_context);
	}

	
	public  boolean removeDeleteSyncInfo(final String entityId, final DmLibraryType  libraryType, final DmManagedObjectContext  arg_context) {
		
		return deleteMetaDataTrans(entityId, libraryType,arg_context);
	}
	
	public boolean  containsNewSyncInfo(final String entityId, final DmLibraryType  libraryType) {
		
		return getSyncDataManager(libraryType).containsNewSyncInfo(entityId);
	
	}
	
	
	public boolean  containsUpdateSyncInfo(final String entityId, final DmLibraryType  libraryType) {
		
		return getSyncDataManager(libraryType).containsUpdateSyncInfo(entityId);
	
	}
	
	public boolean  containsDeleteSyncInfo(final String entityId,  final DmLibraryType  libraryType) {
		
		return getSyncDataManager(libraryType).containsDeleteSyncInfo(entityId);

	}
	
	/**
	 * Returns the entity ids of the given library type whose record has the given sync type, as
	 * the delegate computes them.
	 */
	public ArrayList<String>  getEntityIdListWithSyncType(final DmEntitySyncType syncType, final DmLibraryType  libraryType) {
		
		return getSyncDataManager(libraryType).getEntityIdListWithSyncType(syncType);

	}
	
	
	
	public List<String>  getEntityIdListOfUnsyncedUserItems() {
		
		// Always uses the item manager; no library type is taken because only items are queried
		// here.
		return getSyncDataManager(DmLibraryType.LibraryTypeItem).getEntityIdListOfUnsyncedUserItems();

	}

	
	
	public DmLibraryContentsSyncData getMetaDataWithClientId(String clientId,DmLibraryType libraryType){
		
		return getSyncDataManager(libraryType).getMetaDataWithClientId(clientId);
	}
	
	
	/**
	 * Same lookup as the overload above, but in the caller's context; the two-argument form leaves
	 * the choice of context to the delegate.
	 */
	public DmLibraryContentsSyncData getMetaDataWithClientId(String clientId,DmLibraryType libraryType, DmManagedObjectContext context){
		
		return getSyncDataManager(libraryType).getMetaDataWithClientId(clientId,context);
	}
	
	public ArrayList<String> getAllSyncTypeEntityIdListWithLibraryType(DmLibraryType libraryType){
		
		return getSyncDataManager(libraryType).getAllSyncTypeEntityIdListWithLibraryType();
	}
	
	public boolean putContentsSyncDataForUpdate(String entityId,DmLibraryType libraryType){
		
		// The overloads without a context leave the choice of context to the delegate; those with
		// one pass it through.
		return getSyncDataManager(libraryType).putContentsSyncDataForUpdate(entityId);
	}
	
	public boolean putContentsSyncDataForUpdate(String entityId,DmLibraryType libraryType,DmManagedObjectContext context){
		
		return getSyncDataManager(libraryType).putContentsSyncDataForUpdate(entityId, context);
	}
	public boolean putContentsSyncDataForDelete(String entityId,DmLibraryType libraryType){
		
		return getSyncDataManager(libraryType).putContentsSyncDataForDelete(entityId);
	}
	
	public boolean putContentsSyncDataForDelete(String entityId,DmLibraryType libraryType,DmManagedObjectContext context){
		
		return getSyncDataManager(libraryType).putContentsSyncDataForDelete(entityId, context);
	}
	
	public boolean initSyncStatus(){
		// Runs in the order document template, item, sheet template; a false from one returns at
		// once, and the managers after it are not initialized. True only if all three succeed.
		if(!_documentTemplateSyncManager.initSyncStatus()) return false;
		if(!_itemSyncManager.initSyncStatus()) return false;
		if(!_sheetTemplateSyncManager.initSyncStatus()) return false;
		return true;
	}

	
	public DmLibraryContentsSyncData getMetaData(String entityId, DmLibraryType libraryType){
		
		// Uses the core data manager's managedObjectContext as the default context for the lookup.
		return getSyncDataManager(libraryType).getMetaData(entityId,m_coreDataManager.managedObjectContext());
	}
	
	
	public DmLibraryContentsSyncData getMetaData(String entityId, DmLibraryType libraryType, DmManagedObjectContext context){
		
		return getSyncDataManager(libraryType).getMetaData(entityId,context);
	}

	public boolean disconnectAndResetAllSyncInfo(){
		
		// Same short-circuit order as initSyncStatus: if the item manager fails, the sheet
		// template manager is not reset.
		if(!_documentTemplateSyncManager.disconnectAndResetAllSyncInfo()) return false;
		if(!_itemSyncManager.disconnectAndResetAllSyncInfo()) return false;
		if(!_sheetTemplateSyncManager.disconnectAndResetAllSyncInfo()) return false;
		return true;
	}
	public DmManagedObjectBase newManagedMetaData(DmManagedObjectContext managedObjectContext, DmLibraryType libraryType){
		// Creates the new metadata object in the given context through the delegate for the
		// library type.
		return getSyncDataManager(libraryType).newManagedMetaData(managedObjectContext);
	}
	
	
	@Override
	public boolean putMetaData(DmManagedObjectBase metaData) {
		// The argument must be a DmLibraryContentsSyncData, or the cast throws ClassCastException;
		// its own library type then chooses the delegate.
		return getSyncDataManager((DmLibraryContentsSyncData) metaData).putMetaData(metaData);
	}
	
	
	public boolean deleteMetaData(String entityId, DmLibraryType libraryType){
		
		return getSyncDataManager(libraryType).deleteMetaData(entityId);
	}
	
	public <T> T executeInTransaction(DmManagedObjectContext context,
			DmManagedObjectRequest request, DmLibraryType libraryType,
			Callable<T> callBack) throws Exception{
		
		// The delegate runs callBack in its transaction on the given context; the throws clause
		// lets a failure from the callback reach the caller.
		return getSyncDataManager(libraryType).executeInTransaction(context, request, callBack);
	}
	
	public DmManagedObjectRequest createMyFetchRequest(DmLibraryType libraryType) {
		
		// The request comes from the delegate, so it is built for that library type's records.
		return getSyncDataManager(libraryType).createMyFetchRequest();
	}
	
	public boolean putMetaDataTrans(DmManagedObjectBase metaData, DmLibraryType libraryType, DmManagedObjectContext context) {
		
		// Unlike putMetaData, the library type is taken from the argument, not read from metaData,
		// and the write uses the caller's context.
		return getSyncDataManager(libraryType).putMetaDataTrans(metaData, context);
	}
	
	public ArrayList<DmManagedObjectBase> getMetaDataAllForContext(
			DmManagedObjectContext context, DmLibraryType libraryType){
		
		// Returns the delegate's records for the library type as seen in the given context.
		return getSyncDataManager(libraryType).getMetaDataAllForContext(context);
	}

	


	public ArrayList<String> getMetaDataWithSyncType(DmEntitySyncType syncType, DmLibraryType libraryType) {
		return null;
	}


	@Override
	public DmSqlDriver sqlAccessManager() {
		return null;
	}


	@Override
	protected DmPredicate getPredicate() {
		return null;
	}


}
