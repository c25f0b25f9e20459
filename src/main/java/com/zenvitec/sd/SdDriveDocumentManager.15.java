package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentRoom;
import com.zenvitec.sd.entities.SdMODocumentSearchData;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Manages the documents of a drive.
 */
@SuppressWarnings("unchecked")
public class SdDriveDocumentManager {

	//======== member data ================================================================

	/** Managers for managing the various drives */
	protected SdDriveContentsMOCManager	m_managedObjectContextManager;
	protected SdDriveContentsMOManager	m_managedObjectManager;


	//======== copy and so on =============================================================
	//======== internal-methods ===========================================

	protected void internalCopyDocument(
			final String                   documentId,
			final SdDriveDocumentManager   dstDriveMgr,
			final boolean                  isCopyTag,
			final List<String>             dstTags,
			final NtNoteTemplateSettings   templateSettings,
			SdSuccessBlock                 successBlock,
			SdFailureBlock                 failureBlock
	) {

		// This runs before the argument check, so the destination flag is cleared even when the
		// copy fails at once.
		dstDriveMgr.clearNeedSyncFlag();

		if( documentId == null ) {
			callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
			return;
		}

		final Date now = new Date();
		final SdValue<SdError> err = new SdValue<SdError>();
		final SdValue<String> newDocId = new SdValue<String>();
		SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(dstDriveMgr.getManagedObjectContextManager());

		// Failures before the copy starts are reported through the failure block and return early;
		// only exceptions thrown later land in the outer catch as UnkownError.
		SdManagedObjectContext srcCtx = m_managedObjectContextManager.createChildContext();
		try {
			if( srcCtx == null ) {
				this.callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
				return;
			}


			final SdManagedObjectContext dstCtx = dstDriveMgr.getManagedObjectContextManager().createChildContext();
			try {

				if(dstCtx == null) {
					this.callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
					return;
				}

				// Get the document file
				String contentsPath = contentsPathWithDocId(documentId);
				File metaFile = new File(contentsPath);
				if( ! metaFile.exists() ) {
					this.callFailure(failureBlock, new SdError(DvmErrCode.DocumentNotFoundError));
					return;
				}

				// The source document stays locked while it is read and copied, and is unlocked in
				// the finally below on every exit, including the early returns.
				if( ! this.lockDocument(documentId) ) {
					this.callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentIsLockedError));
					return;
				}
				try {
					// Get the metadata of the document
					final SdMODocument moDocument = m_managedObjectManager.getDocumentById(documentId, srcCtx);
					if(moDocument == null) {
						this.callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentMetaNotFoundError));
						return;
					}
					// The tags are copied into a plain list here, inside the lock and with the
					// source context still open, so the destination block works from this list
					// rather than from the source document.
					final List<SdMODocumentTag> tags = new ArrayList<SdMODocumentTag>();
					for(SdMODocumentTag t : moDocument.getTags()) {
						tags.add(t);
					}
					final SdMODocumentSearchData moDocumentSearchData = m_managedObjectManager.getDocumentSearchDataById(documentId, srcCtx);

					// Everything inside this block writes to the destination drive: it allocates
					// the new id, copies the file, opens it and records it in the DB. Failures are
					// stored in err instead of being reported, so exactly one of success or
					// failure is called after the contexts are closed.
					dstCtx.performBlock(new SdBlock<Void>() {
						@Override
						public Void call() throws Exception {
							newDocId.setValue(dstDriveMgr.generateDocumentId(dstCtx));
							if(newDocId.getValue() == null) {
								err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}

							dstDriveMgr.saveDocumentBinaryFileToStorage(metaFile, newDocId.getValue());
							final File copyMetaFile = new File(dstDriveMgr.contentsPathWithDocId(newDocId.getValue()));

							final IDvmDocumentEditor editor = new NtDocumentEditorForQuickEdit();

							try {
								editor.openStateFile(newDocId.getValue(), dstDriveMgr.internalDriveId(), copyMetaFile, false);

								try {

									// Save information of the copied document in the DB
									dstCtx.callInTransaction(new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											/*
											 * Get existing tags
											 */
											Map<String, Object> validTags = new HashMap<String, Object>();
											for(String name : moMgr.getTagNameListWithoutDeleted(dstCtx)) {
												validTags.put(name, SdUtils.NULL_OBJECT);
											}

											// Creation and update time are both set to the same
											// instant, so the copy starts out never updated.
											double create = DmUtils.dateAsNumber(now);

											String title;
											String titleTemplate = null;
											boolean isTemplate = CmUtils.toBool(editor.metaDataForKey("template"));
											if( isTemplate ) {
												titleTemplate = NtNoteTemplateSettings.formatTitle(editor.getModelManager(), now);
											}
											// A document whose file metadata marks it as a
											// template gets a title formatted from the template
											// and the current time; any other document keeps the
											// source title.
											title = (titleTemplate != null)? titleTemplate: moDocument.getTitle();
											editor.setMetaData("title", title);
											editor.setMetaData("create", create);
											editor.setMetaData("update", create);
											// The copy is flagged as a template only when
											// templateSettings is given, whatever the source was.
											// Without templateSettings.hasRecordings, the copy's
											// recordings are deleted.
											if ( templateSettings == null ) {
												editor.setMetaData("template", false );
											} else {
												editor.setMetaData("template", true );
												templateSettings.applyToModelMgr( editor.getModelManager() );

												if ( ! templateSettings.hasRecordings ) {
													VcRecordingsManager.deleteRecordingsForDocumentEditor( editor, true );
												}
											}

											// Copy the metadata from the copied file
											SdMODocument copyMODocument = new SdMODocument();
											String contentsMimeType = moDocument.getContentsMimeType();
											Integer contentsAttribute = SdUtils.contentsAttributeFromEditor(editor, moDocument.getContentsAttribute());

											SdMOUtils.initializeMODocument(
													now,
													copyMODocument,
													newDocId.getValue(),
													title,
													contentsMimeType,
													contentsAttribute);
											moMgr.createDocument(copyMODocument, dstCtx);

											// Give tags
											List<String> copyTags = new ArrayList<String>();
											Map<String, Object> tagMap = new HashMap<String, Object>();
											if(isCopyTag) {
												if(dstTags != null) {
													for(String t : dstTags) {
														// A tag is added only if it exists and is not
														// deleted in the destination drive, and only once,
														// so names repeated in dstTags give a single tag
														// row.
														if( ! validTags.containsKey(t) || tagMap.containsKey(t) ) {
															continue;
														}
														// Remember the tag so that duplicates are skipped
														tagMap.put(t, SdUtils.NULL_OBJECT);
														moMgr.createDocumentTag(new SdMODocumentTag(copyMODocument, t), dstCtx);
														copyTags.add(t);
													}
												}
											} else {
												// Replicate original tags
												for(SdMODocumentTag t : tags) {
													String name = t.getName();
													// Original tags are filtered the same way: names
													// that don't exist in the destination drive, or that
													// repeat, are dropped.
													if( ! validTags.containsKey(name) || tagMap.containsKey(name) ) {
														continue;
													}
													// Remember the tag so that duplicates are skipped
													tagMap.put(name, SdUtils.NULL_OBJECT);
													moMgr.createDocumentTag(new SdMODocumentTag(copyMODocument, name), dstCtx);
													copyTags.add(name);
												}
											}
											// The file's tag list is kept equal to the tag rows
											// just created in the DB.
											editor.setMetaData("tags", copyTags);

											// Create the search data of the copied document
											SdMODocumentSearchData copyMODocumentSearchData = moMgr.getDocumentSearchDataById(newDocId.getValue(), dstCtx);
											// A search data row is created only when the source
											// has search data; an existing row is always
											// overwritten, with null when the source has none.
											if(copyMODocumentSearchData == null) {
												if(moDocumentSearchData != null && moDocumentSearchData.getData()  != null) {
													copyMODocumentSearchData = new SdMODocumentSearchData();
													copyMODocumentSearchData.setId(newDocId.getValue());
													SdMOUtils.setSearchData(
															now,
															copyMODocumentSearchData,
															1,
															moDocumentSearchData.getData());

													moMgr.createDocumentSearchData(copyMODocumentSearchData, dstCtx);
												}
											} else {
												SdMOUtils.setSearchData(
														now,
														copyMODocumentSearchData,
														1,
														(moDocumentSearchData != null)? moDocumentSearchData.getData(): null);
												moMgr.updateDocumentSearchData(copyMODocumentSearchData, dstCtx);
											}

											String roomId = (String)editor.metaDataForKey("collaboRoomId");
											// Room data is written only when the copied file
											// carries a room id. A missing company id is stored as
											// an empty string, and the last sequence is refreshed
											// even when the room row already exists.
											if( roomId != null ) {
												String companyId = (String)editor.metaDataForKey( "collaboCompanyId" );
												String lastSequence = SdUtils.numToString((Number)(editor.metaDataForKey( "collaboLastSequence" )));

												SdMODocumentRoom moDocumentRoom = moMgr.getDocumentRoomById(newDocId.getValue(), dstCtx);
												if( moDocumentRoom == null ) {
													moDocumentRoom = new SdMODocumentRoom();
													moDocumentRoom.setId(newDocId.getValue());
													moDocumentRoom.setRoomId(roomId);
													moDocumentRoom.setCompanyId(companyId == null? "": companyId);
													moMgr.createDocumentRoom(moDocumentRoom, dstCtx);
												}
												moDocumentRoom.setLastSequence(lastSequence);
												moMgr.updateDocumentRoom(moDocumentRoom, dstCtx);
											}
											return null;  //  it is Callable
										}
									});

								} catch (SQLException e) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR internalCopyDocument:%s", e.getMessage() );
									err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
									return null;
								}
							}finally {
								// The editor is always closed in Save mode, even after a failed
								// transaction, so metadata set on it before the failure is still
								// written to the copied file.
								editor.closeInMode(DmDocumentManagerCloseMode.Save);
							}

							return null;
						}
					});
				}finally {
					this.unlockDocument(documentId);
				}

			}finally{
				if(dstCtx != null) {
					dstCtx.close();
				}
			}

		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR internalCopyDocument: %s", e.getMessage());
			this.callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
			return;
		}finally{
			if(srcCtx != null) {
				srcCtx.close();
			}
		}

		// err is set only by the destination block, and newDocId is read only when err is empty.
		if(err.getValue() == null) {
			Map<String, Object> argument = new HashMap<String, Object>();
			argument.put("documentId", newDocId.getValue());
			callSuccess(successBlock, argument);
		} else {
			callFailure(failureBlock, err.getValue());
		}
		return;
	}

	/**
	 * Returns the thumbnail directory of this drive, creating it if it is missing. Only the last
	 * directory level is created, so the parent must already exist.
	 */
	protected String cacheDirPath() {

		String dirPath = SdDriveDocumentManager.documentThumbnailDirPathWithName(
				SdDriveDocumentManager.dirNameForDrive(
						this.internalDriveId(),
						m_managedObjectContextManager.getLocalCacheId()));

		File dir = new File(dirPath);
		if( ! dir.exists() ) {
			dir.mkdir();
		}

		return dirPath;
	}

	/**
	 * Call the success block.
	 * @param successBlock Success block
	 * @param document Returned document
	 */
	private void callSuccess(SdSuccessBlock successBlock, Map<String, Object> document) {
		// A null block means the caller wants no notice. An exception thrown by the block is
		// logged and swallowed, so it never reaches the copy logic.
		if(successBlock == null) {
			return;
		}
		successBlock.setArgument(document);
		try {
			successBlock.call();
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR callSuccess: %s",e.getMessage());
		}
	}

	/**
	 * Call the failure block.
	 * @param failureBlock Failure block
	 * @param err Error
	 */
	private void callFailure(SdFailureBlock failureBlock, SdError err) {
		// Same rule as callSuccess: a null block is skipped, and errors thrown by the block are
		// only logged.
		if(failureBlock == null) {
			return;
		}
		failureBlock.setArgument(err);
		try {
			failureBlock.call();
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR failureCall: %s",e.getMessage());
		}
	}

}
