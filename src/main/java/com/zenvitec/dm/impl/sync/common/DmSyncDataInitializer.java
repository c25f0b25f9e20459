/*
 * Rebuilds the sync records that track library index contents on the device for three library
 * types in turn: items, sheet templates and note styles. Each rebuild opens an update context on
 * its metadata manager and runs a callable through executeInTransaction with that context. For
 * each of four fixed index ids whose "index" contents exist, the callable loads or creates an
 * index sync record, stamps it with the index file's modification time, marks it New with previous
 * type Synced, clears its server fields and stores it in the same context. Exceptions are logged
 * and turned into false.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryIndexXMLSyncData;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

public class DmSyncDataInitializer {
	/**
	 * Sync initialization for building on the target device.
	 */
	public static boolean doInitializeAsync() {
		// Returns true only when every one of the three rebuilds below returned true.
		return rebuildLibrarySyncMetaData();
	}
	
	/**
	 * Restore sync meta information from library document.
	 */
	public static boolean rebuildLibrarySyncMetaData() {
		// Items run first, then sheets, then styles; the first false returns at once, so the
		// library types after it are not rebuilt.
		if( !rebuildItemSyncMetaData() ) {
			return false;
		}
		if( !rebuildSheetSyncMetaData() ) {
			return false;
		}
		if( !rebuildStyleSyncMetaData() ) {
			return false;
		}
		return true;
	}
	
	/////////////////////////////////////
	// For DmLibraryItemMap

	/**
	 * Reconstruction of document sync information for library items... automatically called from doInitializeAsync.
	 */
	private static boolean rebuildItemSyncMetaData() {
		// Only these four index ids are considered; an id with no "index" contents gets no record
		// at all, and an existing record for it is left untouched.
		final String[] idxes = { "index_bookmark", "index_user", "index_system", "index_download" };
		final DmLibraryType libraryType = DmLibraryType.LibraryTypeItem;
		
		final DmLibraryItemMetaDataManager itemMetaMgr = DmLibraryItemMetaDataManager.getInstance();
		final DmLibraryItemContentsManager itemCtsMgr = DmLibraryItemContentsManager.getInstance();
		final DmLibraryIndexXMLSyncDataManager itemIdxSyncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		
		// The lookup, the record creation and putMetaDataTrans all receive this one context, so
		// every write in the callable goes through the same transaction.
		final DmManagedObjectContext transactionContext = itemMetaMgr.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = itemMetaMgr.createMyFetchRequest();
		try {
			// Any exception that leaves executeInTransaction, including one thrown inside call(),
			// is caught below and turns into false.
			itemMetaMgr.executeInTransaction(transactionContext, request,
				new Callable<Void> () {
					public Void call() throws Exception {
						// A null result from the fetch ends the callable before any record is
						// written, yet the method still returns true.
						if( itemMetaMgr.getMetaDataAllForContext(transactionContext) == null ) {
							return null;
						}
						for( String idx : idxes ) {
							if( itemCtsMgr.existsContentsData(idx, "index") ) {
								// Set sync info from index
								File fpIndex = itemCtsMgr.getContentsFile(idx, "index");
								// File.lastModified gives 0 when the file cannot be read, which
								// makes this Date time zero rather than throwing.
								Date indexDate = new Date(fpIndex.lastModified());
								// Records are looked up by index id plus library type, so the same
								// id gets a separate record for each type.
								DmLibraryIndexXMLSyncData syncInfo = itemIdxSyncMgr.getMetaData(idx, libraryType, transactionContext);
								if( syncInfo == null ) {
									// A new record gets only its entity id here; every other field
									// is set below, so new and reused records end in the same
									// state.
									syncInfo = (DmLibraryIndexXMLSyncData) itemIdxSyncMgr.newMutableDataObject(libraryType);
									syncInfo.setEntityId(idx);
								}
								syncInfo.setSyncUpdate(indexDate);
								// New with previous type Synced is written whether or not the
								// record existed before.
								syncInfo.setSyncType(DmEntitySyncType.New);
								syncInfo.setSyncTypePrev(DmEntitySyncType.Synced);
								syncInfo.setSyncStatus("nop");
								// Revision and server id are cleared, and the server update time
								// is set to Date time zero.
								syncInfo.setLastSyncedRevision(null);
								syncInfo.setServerId(null);
								syncInfo.setServerUpdate(new Date(0));
								// Stored under the same library type used for the lookup, within
								// the transaction context.
								itemIdxSyncMgr.putMetaDataTrans(syncInfo, transactionContext, libraryType);
							}
						}
						return null;
					}
				}
			);
		} catch (Exception excep) {
			// Failed
			CmLog.error(excep, "Failed to rebuildItemSyncMetaData()");
			// The error is logged with its exception, and false stops rebuildLibrarySyncMetaData
			// before the sheet and style rebuilds.
			return false;
		}
		return true;
	}

	////////////////////////////////////
	// For DmLibrarySheetMap
	
	/**
	 * Reconstruction of document sync information for library sheets... automatically called from doInitializeAsync.
	 */
	private static boolean rebuildSheetSyncMetaData() {
		final String[] idxes = { "index_bookmark", "index_user", "index_system", "index_download" };
		// The steps match the item rebuild, but records are keyed under LibraryTypeSheetTemplate
		// and the contents come from the sheet template contents manager.
		final DmLibraryType libraryType = DmLibraryType.LibraryTypeSheetTemplate;
		
		final DmLibrarySheetTemplateMetaDataManager sheetMetaMgr = DmLibrarySheetTemplateMetaDataManager.getInstance();
		final DmLibrarySheetTemplateContentsManager itemCtsMgr = DmLibrarySheetTemplateContentsManager.getInstance();
		final DmLibraryIndexXMLSyncDataManager itemIdxSyncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		
		final DmManagedObjectContext transactionContext = sheetMetaMgr.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = sheetMetaMgr.createMyFetchRequest();
		try {
			sheetMetaMgr.executeInTransaction(transactionContext, request,
				new Callable<Void> () {
					public Void call() throws Exception {
						// Null here skips every index but still counts as success.
						if( sheetMetaMgr.getMetaDataAllForContext(transactionContext) == null ) {
							return null;
						}
						for( String idx : idxes ) {
							if( itemCtsMgr.existsContentsData(idx, "index") ) {
								// Set sync info from index
								File fpIndex = itemCtsMgr.getContentsFile(idx, "index");
								Date indexDate = new Date(fpIndex.lastModified());
								DmLibraryIndexXMLSyncData syncInfo = itemIdxSyncMgr.getMetaData(idx, libraryType, transactionContext);
								if( syncInfo == null ) {
									syncInfo = (DmLibraryIndexXMLSyncData) itemIdxSyncMgr.newMutableDataObject(libraryType);
									syncInfo.setEntityId(idx);
								}
								syncInfo.setSyncUpdate(indexDate);
								syncInfo.setSyncType(DmEntitySyncType.New);
								syncInfo.setSyncTypePrev(DmEntitySyncType.Synced);
								syncInfo.setSyncStatus("nop");
								syncInfo.setLastSyncedRevision(null);
								syncInfo.setServerId(null);
								syncInfo.setServerUpdate(new Date(0));
								itemIdxSyncMgr.putMetaDataTrans(syncInfo, transactionContext, libraryType);
							}
						}
						return null;
					}
				}
			);
		} catch (Exception excep) {
			// Failed
			CmLog.error(excep, "Failed to rebuildSheetSyncMetaData()");
			// False here stops the style rebuild from running.
			return false;
		}
		return true;
	}

	////////////////////////////////////
	// For DmLibraryNoteStyleMap
	
	/**
	 * Reconstruction of sync information for library styles... automatically called from doInitializeAsync.
	 */
	private static boolean rebuildStyleSyncMetaData() {
		final String[] idxes = { "index_bookmark", "index_user", "index_system", "index_download" };
		// Records are keyed under LibraryTypeNoteStyle, while the transaction, the fetch and the
		// index contents come from the document template managers.
		final DmLibraryType libraryType = DmLibraryType.LibraryTypeNoteStyle;
		
		final DmLibraryDocumentTemplateMetaDataManager sheetMetaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		final DmLibraryDocumentTemplateContentsManager itemCtsMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
		final DmLibraryIndexXMLSyncDataManager itemIdxSyncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		
		final DmManagedObjectContext transactionContext = sheetMetaMgr.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = sheetMetaMgr.createMyFetchRequest();
		try {
			sheetMetaMgr.executeInTransaction(transactionContext, request,
				new Callable<Void> () {
					public Void call() throws Exception {
						if( sheetMetaMgr.getMetaDataAllForContext(transactionContext) == null ) {
							return null;
						}
						for( String idx : idxes ) {
							if( itemCtsMgr.existsContentsData(idx, "index") ) {
								// Set each sync information.
								File fpIndex = itemCtsMgr.getContentsFile(idx, "index");
								// As in the other rebuilds, an unreadable file yields Date time
								// zero.
								Date indexDate = new Date(fpIndex.lastModified());
								DmLibraryIndexXMLSyncData syncInfo = itemIdxSyncMgr.getMetaData(idx, libraryType, transactionContext);
								if( syncInfo == null ) {
									syncInfo = (DmLibraryIndexXMLSyncData) itemIdxSyncMgr.newMutableDataObject(libraryType);
									syncInfo.setEntityId(idx);
								}
								syncInfo.setSyncUpdate(indexDate);
								syncInfo.setSyncType(DmEntitySyncType.New);
								syncInfo.setSyncTypePrev(DmEntitySyncType.Synced);
								syncInfo.setSyncStatus("nop");
								syncInfo.setLastSyncedRevision(null);
								syncInfo.setServerId(null);
								syncInfo.setServerUpdate(new Date(0));
								itemIdxSyncMgr.putMetaDataTrans(syncInfo, transactionContext, libraryType);
							}
						}
						return null;
					}
				}
			);
		} catch (Exception excep) {
			// Failed
			CmLog.error(excep, "Failed to rebuildStyleSyncMetaData()");
			// Last step of the chain, so false here is the only failure that leaves both earlier
			// rebuilds done.
			return false;
		}
		return true;
	}
}
