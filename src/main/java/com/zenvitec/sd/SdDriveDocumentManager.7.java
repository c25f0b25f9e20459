package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager
{
	// ロック状態
	protected boolean m_locked;
	// 管理対象のManagedObjectContextManager
	protected SdDriveContentsMOCManager m_managedObjectContextManager;
	// 管理対象のManagedObjectManager
	protected SdDriveContentsMOManager m_managedObjectManager;
	
	// タグを新規に作成する
	//
	public void createTag(final DvmTagBean tag, SdSuccessBlock success, SdFailureBlock failure)
	{
		// Errors set inside the block are collected here; performBlock is expected to have
		// finished before value is read below, and a null value means success.
		final SdValue<SdError> value = new SdValue<SdError>();
		
		// The sync flag is cleared before the argument and lock checks, so it is reset even when
		// the call fails at once.
		clearNeedSyncFlag();
		
		if (tag != null && tag.getName() != null) {
			final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
			
			try {
				if (childContext == null) {
					callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
					return;
				}
				// The lock is checked after the child context is created; the finally block still
				// closes that context on this early return.
				if (m_locked == true) {
					callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
					return;
				}
				
				childContext.performBlock(new SdBlock<Void>() {
					
					@Override
					public Void call() throws Exception
					{
						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception
								{
									Date now;
									
									now = new Date();
									
									// タグ数を取得してタグ数制限チェック
									long tagCount = m_managedObjectManager.getTagCountWithoutDeleted(childContext);
									if (SdUtils.isAvailableTagName(tag.getName()) == false) {
										value.setValue(new SdError(DvmErrCode.InvalidTagNameError));
										return null;
									}
									SdMOTag moTag = m_managedObjectManager.getTagByName(tag.getName(), childContext);
									// A soft-deleted tag with the same name is revived and reused
									// rather than creating a duplicate; only a live tag of that
									// name is an error.
									if (moTag == null || moTag.getDeleteFlag() == true) {
										// The limit counts undeleted tags only, so with 10000 live
										// tags one more is refused, and reviving a deleted tag
										// counts as adding one.
										if (tagCount + 1 > 10000L) {
											value.setValue(new SdError(DvmErrCode.TagCountLimitError));
											return null;
										}
									} else {
										value.setValue(new SdError(DvmErrCode.TagAlreadyExistsError));
										return null;
									}
									
									// タグを作成・更新する
									if (moTag == null) {
										moTag = new SdMOTag();
									}
									moTag.setName(tag.getName());
									moTag.setColor(tag.getColor());
									moTag.setUpdate(now);
									moTag.setUpdateFlag(true);
									moTag.setDeleteFlag(false);
									m_managedObjectManager.createOrUpdateTag(moTag, childContext);
									
									// タグオーダーを作成・更新する
									SdMOTagOrder moTagOrder = m_managedObjectManager.getTagOrderByDefaultId(childContext);
									List<String> orderedTags = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
									List<String> currentTags = m_managedObjectManager.getTagNameListWithoutDeleted(childContext);
									// The new tag goes in front of the stored order; matching with
									// the current undeleted names then drops stale entries and
									// fixes the order to what exists.
									orderedTags.add(0, tag.getName());
									orderedTags = SdUtils.matchOrderWithTagList(currentTags, orderedTags);
									moTagOrder.setTagOrder(SdUtils.pathFromTags(orderedTags));
									moTagOrder.setUpdate(now);
									moTagOrder.setUpdateFlag(true);
									m_managedObjectManager.updateTagOrder(moTagOrder, childContext);
									
									return null;
								}
							});
						}catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR createTag:%s", e.getMessage());
							value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						}
						return null;
					}
				});
				
				// 処理結果に応じてコールバックを呼ぶ
				if (value.getValue() == null) {
					callSuccess(success, new HashMap<String, Object>());
				} else {
					callFailure(failure, value.getValue());
				}
				
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR createTag: %s", e.getMessage());
				callFailure(failure, new SdError(DvmErrCode.UnkownError));
			} finally {
				if (childContext != null) {
					childContext.close();
				}
			}
			return;
		}
		callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
	}

	// タグを更新する
	//
	public void updateTag(final DvmTagBean tag, SdSuccessBlock success, SdFailureBlock failure)
	{
		final SdValue<SdError> value = new SdValue<SdError>();
		
		clearNeedSyncFlag();
		
		if (tag != null && tag.getName() != null) {
			final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
			
			try {
				if (childContext == null) {
					callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
					return;
				}
				if (m_locked == true) {
					callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
					return;
				}
				
				childContext.performBlock(new SdBlock<Void>() {
					
					@Override
					public Void call() throws Exception
					{
						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception
								{
									Date now;
									
									now = new Date();
									
									if (SdUtils.isAvailableTagName(tag.getName()) == false) {
										value.setValue(new SdError(DvmErrCode.InvalidTagNameError));
										return null;
									}
									SdMOTag moTag = m_managedObjectManager.getTagByName(tag.getName(), childContext);
									// Only a live tag can be updated; a missing or soft-deleted
									// one reports TagNotFoundError rather than being revived as
									// createTag does.
									if (moTag != null && moTag.getDeleteFlag() == false) {
									} else {
										value.setValue(new SdError(DvmErrCode.TagNotFoundError));
										return null;
									}
									
									// タグを更新する
									moTag.setName(tag.getName());
									moTag.setColor(tag.getColor());
									moTag.setUpdate(now);
									moTag.setUpdateFlag(true);
									// The name is the lookup key and stays the same; in effect
									// only the color, update time and sync flag change.
									moTag.setDeleteFlag(false);
									m_managedObjectManager.updateTag(moTag, childContext);
									return null;
								}
							});
						}catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR updateTag:%s", e.getMessage());
							value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						}
						return null;
					}
				});
				
				// 処理結果に応じてコールバックを呼ぶ
				if (value.getValue() == null) {
					callSuccess(success, new HashMap<String, Object>());
				} else {
					callFailure(failure, value.getValue());
				}
				
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR updateTag: %s", e.getMessage());
				callFailure(failure, new SdError(DvmErrCode.UnkownError));
			} finally {
				if (childContext != null) {
					childContext.close();
				}
			}
			return;
		}
		callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
	}
	
	// タグを削除する
	//
	public void deleteTags(final List<String> tagNames, SdSuccessBlock success, SdFailureBlock failure)
	{
		final SdValue<SdError> value = new SdValue<SdError>();
		
		clearNeedSyncFlag();
		
		// An empty list is allowed and succeeds without changing anything.
		if (tagNames == null) {
			callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
			return;
		}
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		
		try {
			if (childContext == null) {
				callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
				return;
			}
			if (m_locked == true) {
				callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
				return;
			}
			
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			
			childContext.performBlock(new SdBlock<Void>() {
				
				@Override
				public Void call() throws Exception
				{
					// Page size for folder and document batches; each batch is written in its own
					// transaction.
					int limit = 1000;
					
					Date now = new Date();
					
					for(String tagName : tagNames) {
						SdMOFolder moFolder;
						
						// 指定されたタグの付いたフォルダを削除する
						while((moFolder = moMgr.getFolderWithoutDeletedByName(tagName, childContext)) != null) {
							
							// 配下に存在するフォルダを削除する
							while(true) {
								// Descendants are fetched in pages of at most 1000 and removed
								// before their parent folder, so the parent is never gone while
								// children still point under its path.
								final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), false, 0, limit, childContext);
								
								if (moFolders.size() == 0) {
									break;
								}
								try {
									childContext.callInTransaction(new Callable<Void>() {

										@Override
										public Void call() throws Exception
										{
											for(SdMOFolder f : moFolders) {
												// A folder with a revision is already known to the
												// server, so it is only flagged deleted and updated
												// for the next sync; one without a revision is
												// removed outright.
												if (f.getRevision() != null) {
													// レコードが既にサーバに同期されている場合は論理削除する
													f.setUpdate(now);
													f.setUpdateFlag(true);
													f.setDeleteFlag(true);
													moMgr.updateFolder(f, childContext);
												} else {
													// レコードがサーバに同期されていない場合はそのまま削除する
													moMgr.deleteFolder(f, childContext);
												}
											}
											return null;
										}
									});
								}catch (SQLException e) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
									value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
									// A failed batch stops all remaining tag names; batches
									// already committed are not rolled back.
									return null;
								}
								// A full page of exactly 1000 rows means more rows may remain, so
								// the query runs again from offset 0; rows already deleted or
								// soft-deleted no longer match, so each pass sees the next batch.
								if (moFolders.size() < limit) {
									break;
								}
							}
							
							// フォルダを削除する
							try {
								final SdMOFolder mof = moFolder;
								childContext.callInTransaction(new Callable<Void>() {

									@Override
									public Void call() throws Exception
									{
										List<String> orderedTags;
										
										// Dropping the last path element gives the parent folder's
										// path, used below to repair that parent's children order.
										orderedTags = SdUtils.tagsFromPath(mof.getAbsPath());
										SdUtils.removeLast(orderedTags);
										if (mof.getRevision() != null) {
											// レコードが既にサーバに同期されている場合は論理削除する
											mof.setUpdate(now);
											mof.setUpdateFlag(true);
											mof.setDeleteFlag(true);
											moMgr.updateFolder(mof, childContext);
										} else {
											// レコードがサーバに同期されていない場合はそのまま削除する
											moMgr.deleteFolder(mof, childContext);
										}
										// 親フォルダの子フォルダ順序情報を更新する
										SdMOFolder folder = moMgr.getFolder2ById(SdUtils.pathFromTags(orderedTags), childContext);
										// The parent's children order is rebuilt from the
										// subfolders that still exist, so the removed folder's
										// name drops out while the remaining order is kept.
										if (folder != null && folder.getDeleteFlag() == false) {
											List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(orderedTags, childContext);
											orderedTags = SdUtils.tagsFromPath(folder.getChildrenOrder());
											orderedTags = SdUtils.matchOrderWithTagList(children, orderedTags);
											folder.setChildrenOrder(SdUtils.pathFromTags(orderedTags));
											folder.setChildrenOrderUpdate(now);
											folder.setChildrenOrderUpdateFlag(true);
											moMgr.updateFolder(folder, childContext);
										}
										return null;
									}
								});
							}catch (SQLException e) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
								value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}
						}
						
						// 指定されたタグの付いたドキュメントを更新する
						while(true) {
							final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedByTagName(tagName, 0, limit, childContext);
							
							if (moDocuments.size() == 0) {
								break;
							}
							try {
								childContext.callInTransaction(new Callable<Void>() {

									@Override
									public Void call() throws Exception
									{
										for(SdMODocument d : moDocuments) {
											for(SdMODocumentTag documentTag : d.getTags()) {
												// Only the first tag entry with this name is deleted
												// per document; the document is then marked as
												// having changed tags for sync.
												if (tagName.equals(documentTag.getName()) == true) {
													moMgr.deleteDocumentTag(documentTag, childContext);
													break;
												}
											}
											// ドキュメントのタグが更新されたことをマークする
											d.setTagsUpdate(now);
											d.setTagsUpdateFlag(true);
										}
										return null;
									}
								});
							}catch (SQLException e) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
								value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}
							// A short page means every document with this tag has been handled; a
							// full page loops back to offset 0, since documents just processed no
							// longer carry the tag.
							if (moDocuments.size() < limit) {
								break;
							}
						}
						
						// This check comes after folders and documents are already changed, so a
						// missing tag returns TagNotFoundError while those earlier committed
						// transactions stay in place.
						final SdMOTag moTag = moMgr.getTagByName(tagName, childContext);
						if (moTag != null && moTag.getDeleteFlag() == false) {
						} else {
							value.setValue(new SdError(DvmErrCode.TagNotFoundError));
							return null;
						}
						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception
								{
									List<String> orderedTags;
									
									// タグを削除する
									if (moTag.getRevision() != null) {
										// レコードが既にサーバに同期されている場合は論理削除する
										moTag.setUpdateFlag(true);
										moTag.setDeleteFlag(true);
										moMgr.updateTag(moTag, childContext);
									} else {
										// レコードがサーバに同期されていない場合はそのまま削除する
										moMgr.deleteTag(moTag, childContext);
									}
									
									// タグオーダーを更新する
									SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childContext);
									
									// The tag order is matched against the undeleted tag names
									// read after the delete, so the removed tag drops out of the
									// stored order.
									List<String> currentTags = moMgr.getTagNameListWithoutDeleted(childContext);
									orderedTags = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
									orderedTags = SdUtils.matchOrderWithTagList(currentTags, orderedTags);
									moTagOrder.setTagOrder(SdUtils.pathFromTags(orderedTags));
									moTagOrder.setUpdate(now);
									moTagOrder.setUpdateFlag(true);
									moMgr.updateTagOrder(moTagOrder, childContext);
									return null;
								}
							});
						}catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
							value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
							return null;
						}
					}
					return null;
				}
			});
			
			// 処理結果に応じてコールバックを呼ぶ
			if (value.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, value.getValue());
			}
			
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags: %s", e.getMessage());
			callFailure(failure, new SdError(DvmErrCode.UnkownError));
		} finally {
			if (childContext != null) {
				childContext.close();
			}
		}
	}
}
