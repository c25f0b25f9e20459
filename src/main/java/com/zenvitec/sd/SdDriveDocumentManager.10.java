package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {
	
	protected boolean m_locked;

	protected SdDriveContentsMOCManager m_managedObjectContextManager;

	protected SdDriveContentsMOManager m_managedObjectManager;

	public void moveFolderFrom(
			final List<String> fromTags,
			final List<String> toParentTags,
			final List<String> toParentChildrenOrder,
			final boolean withMoveDocuments,
			SdSuccessBlock success, SdFailureBlock failure) {
		// This runs before the context and lock checks, so it happens even when the move is
		// rejected.
		clearNeedSyncFlag();

		SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
		try {
			// A null child context is reported as a discarded drive. The finally block closes the
			// context only when one exists.
			if (managedObjectContext == null) {
				callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
				return;
			}
			if (m_locked) {
				callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
				return;
			}

			final SdDriveContentsMOManager moMgr = m_managedObjectManager;

			final Date nowDate = new Date();
			
			// This carries the first failure out of the block and its nested transactions. Success
			// is reported only when it stays empty.
			final SdValue<SdError> err = new SdValue<SdError>();
			managedObjectContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					// The moved folder's name is the last source tag, so fromTags must be
					// non-empty. The destination path is the destination parent tags plus that
					// name.
					String name = fromTags.get(fromTags.size()-1);
					List<String> fromParentTags = new ArrayList<String>(fromTags);
					SdUtils.removeLast(fromParentTags);
					List<String> toTags = new ArrayList<String>(toParentTags);
					toTags.add(name);
					String fromPath = SdUtils.pathFromTags(fromTags);
					String fromParentPath = SdUtils.pathFromTags(fromParentTags);
					String toParentPath = SdUtils.pathFromTags(toParentTags);
					String toPath = SdUtils.pathFromTags(toTags);
					// Moving a folder into itself is rejected.
					if (fromPath.equals(toParentPath)) {
						// 移動先の親が移動元自身の場合はエラー
						err.setValue(new SdError(DvmErrCode.CopyFolderAlreadyExistsError));
						return null;
					}
					SdMOFolder moFromFolder = moMgr.getFolderById(fromPath, managedObjectContext);
					if (moFromFolder == null || moFromFolder.getDeleteFlag()) {
						err.setValue(new SdError(DvmErrCode.FolderNotExistsError));
						return null;
					}
					// The parent lookups use getFolder2ById, unlike the source lookup. Both
					// parents must exist and must not be flagged deleted.
					SdMOFolder moFromParentFolder = moMgr.getFolder2ById(fromParentPath, managedObjectContext);
					if (moFromParentFolder == null || moFromParentFolder.getDeleteFlag()) {
						err.setValue(new SdError(DvmErrCode.FolderNotExistsError));
						return null;
					}
					SdMOFolder moToParentFolder = moMgr.getFolder2ById(toParentPath, managedObjectContext);
					if (moToParentFolder == null || moToParentFolder.getDeleteFlag()) {
						err.setValue(new SdError(DvmErrCode.FolderNotExistsError));
						return null;
					}
					// 移動先の親パスに自身と同じ名前のタグが含まれる場合
					if (toParentTags.contains(name)) {
						err.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
						return null;
					}
					List<SdMOFolder> subDir = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0L, 1L, managedObjectContext);
					// Only the deepest live descendant is fetched (offset 0, limit 1), so its
					// depth minus the source depth gives how far the subtree reaches below the
					// moved folder. Depth 5 under a source of 3 tags gives 2, and 2 is added to
					// the destination depth.
					int deltaDepth = subDir.size() > 0 ? subDir.get(0).getDepth().intValue() - fromTags.size() : 0;
					// The moved folder plus its deepest descendant must stay within 200 levels.
					if (toTags.size() + deltaDepth > 200) {
						err.setValue(new SdError(DvmErrCode.FolderDepthLimitError));
						return null;
					}
					List<String> toSiblingNames = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, managedObjectContext);
					// The moved folder adds one more child to the destination parent, which may
					// hold at most 200.
					if (toSiblingNames.size() + 1 > 200) {
						err.setValue(new SdError(DvmErrCode.FolderSiblingLimitError));
						return null;
					}
					// 移動元配下に移動先と同じパスのフォルダが存在した場合
					if (moMgr.getFolderCountWithoutDeletedUnder(fromPath, toParentTags, managedObjectContext) > 0L) {
						err.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
						return null;
					}
					try {
						final SdMOFolder moFromFolder1 = moFromFolder;
						managedObjectContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								// A live folder already at the destination path aborts the move. A
								// deleted record at that path is revived and overwritten instead
								// of a second row being created.
								SdMOFolder moToFolder3 = moMgr.getFolderById(toPath, managedObjectContext);
								if (moToFolder3 != null && !moToFolder3.getDeleteFlag()) {
									err.setValue(new SdError(DvmErrCode.TagAlreadyExistsInSiblingError));
									return null;
								} else if (moToFolder3 == null) {
									moToFolder3 = new SdMOFolder();
									moToFolder3.setAbsPath(toPath);
								}
								String toName = toTags.get(toTags.size()-1);
								
								moToFolder3.setDepth(toTags.size());
								moToFolder3.setChildrenOrder(moFromFolder1.getChildrenOrder());
								moToFolder3.setChildrenOrderUpdate(nowDate);
								moToFolder3.setChildrenOrderUpdateFlag(true);
								moToFolder3.setUpdate(nowDate);
								moToFolder3.setUpdateFlag(true);
								moToFolder3.setDeleteFlag(false);
								moToFolder3.setName(toName);
								moMgr.createOrUpdateFolder(moToFolder3, managedObjectContext);

								List<String> moNames = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, managedObjectContext);
								// The caller's order is matched against the names now actually
								// present under the destination parent, so the new folder is
								// included.
								List<String> newOrdering = SdUtils.matchOrderWithTagList(moNames, toParentChildrenOrder);

								moToParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrdering));
								moToParentFolder.setChildrenOrderUpdate(nowDate);
								moToParentFolder.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(moToParentFolder, managedObjectContext);

								return null;
							}
						});
					} catch (SQLException e) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
						err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						return null;
					}

					// The transaction above reports a sibling conflict through err rather than by
					// throwing, so it must be checked here before any descendants are copied.
					if (err.getValue() != null) {
						return null;
					}						

					// The copy pass must advance the offset because copying does not change the
					// source rows. Pages are 1000 folders each: offsets 0, 1000, 2000 and so on,
					// until a short or empty page.
					long offst = 0;
					while (true) {
						final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, true, offst, 1000L, managedObjectContext);
						if (moFolders.size() == 0) {
							break;
						}

						try {
							final String fromPath1 = fromPath;
							managedObjectContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {

									for (SdMOFolder moFolder : moFolders) {
										// The source prefix is swapped for the destination path.
										// For a source "a/b" moved to "c/b", a descendant "a/b/x"
										// becomes "c/b/x".
										String newAbsPath = toPath + moFolder.getAbsPath().substring(fromPath1.length());
										List<String> newTags = SdUtils.tagsFromPath(newAbsPath);
										SdMOFolder moToFolder2 = moMgr.getFolderById(newAbsPath, managedObjectContext);
										if (moToFolder2 == null) {
											moToFolder2 = new SdMOFolder();
											moToFolder2.setAbsPath(newAbsPath);
										}
										moToFolder2.setDepth(newTags.size());
										moToFolder2.setChildrenOrder(moFolder.getChildrenOrder());
										// Copied descendants have their order origin cleared; the
										// top moved folder does not.
										moToFolder2.setChildrenOrderOrigin("");
										moToFolder2.setChildrenOrderUpdate(nowDate);
										moToFolder2.setChildrenOrderUpdateFlag(true);
										moToFolder2.setName(newTags.get(newTags.size()-1));
										moToFolder2.setUpdate(nowDate);
										moToFolder2.setUpdateFlag(true);
										moToFolder2.setDeleteFlag(false);
										moMgr.createOrUpdateFolder(moToFolder2, managedObjectContext);
									}

									return null;
								}
							});
						} catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
							err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
							return null;
						}

						if (moFolders.size() < 1000) {
							break;
						}
						offst += 1000L;
					};

					// Each pass re-reads from offset 0 rather than advancing, because the previous
					// pass marked or removed those rows and they drop out of the "without deleted"
					// query. The loop ends on an empty page or a page shorter than 1000.
					while (true) {
						final List<SdMOFolder> subDir1 = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0L, 1000L, managedObjectContext);
						if (subDir1.size() == 0) {
							break;
						}
						
						try {
							managedObjectContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {

									for (SdMOFolder subfolder : subDir1) {
										// Folders with no revision are removed outright. Folders
										// with a revision are only flagged deleted and kept, with
										// an update mark set.
										if (subfolder.getRevision() == null) {
											moMgr.deleteFolder(subfolder, managedObjectContext);
										} else {
											subfolder.setUpdate(nowDate);
											subfolder.setUpdateFlag(true);
											subfolder.setDeleteFlag(true);
											moMgr.updateFolder(subfolder, managedObjectContext);
										}
									}
									return null;
								}
							});
						} catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
							err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
							return null;
						}
						if (subDir1.size() < 1000) {
							break;
						}
					}; /* subDir1 */

					try {
						managedObjectContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {

								// The source folder is retired only after all its descendants,
								// following the same revision rule as they do.
								if (moFromFolder.getRevision() == null) {
									moMgr.deleteFolder(moFromFolder, managedObjectContext);
								} else {
									moFromFolder.setUpdate(nowDate);
									moFromFolder.setUpdateFlag(true);
									moFromFolder.setDeleteFlag(true);
									moMgr.updateFolder(moFromFolder, managedObjectContext);
								}

								// The old parent's order is reconciled against its remaining live
								// children, which drops the moved folder's name.
								List<String> moNames1 = moMgr.getSubFolderNamesWithoutDeletedOnFolder(fromParentTags, managedObjectContext);
								List<String> childrenOrder1 = SdUtils.tagsFromPath(moFromParentFolder.getChildrenOrder());
								moFromParentFolder.setChildrenOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(moNames1, childrenOrder1)));
								moFromParentFolder.setChildrenOrderUpdate(nowDate);
								moFromParentFolder.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(moFromParentFolder, managedObjectContext);

								return null;
							}
						});
					} catch (SQLException e) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
						err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						return null;
					}

					// Documents are not re-pathed. They keep their tags and gain any destination
					// parent tags they lack, so they also appear under the new location.
					if (withMoveDocuments) {
						while (true) {
							// Offset 0 is always used here, although adding tags may not remove a
							// document from this query. Each pass relies on the query to stop
							// returning documents it has already handled.
							final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedUnder(fromTags, 0L, 1000L, managedObjectContext);
							if (moDocuments.size() == 0) {
								break;
							}
							try {
								managedObjectContext.callInTransaction(new Callable<Void>() {
									@Override
									public Void call() throws Exception {

										for (SdMODocument moDocument : moDocuments) {
											Map<String, Object> tagMap = new HashMap<String, Object>();
											for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
												tagMap.put(moDocumentTag.getName(), SdUtils.NULL_OBJECT);
											}

											boolean needUpdateDocument = false;
											for (String toParentTag : toParentTags) {
												if (!tagMap.containsKey(toParentTag)) {
													tagMap.put(toParentTag, SdUtils.NULL_OBJECT);
													SdMODocumentTag moDocumentTag = new SdMODocumentTag(moDocument, toParentTag);
													moMgr.createDocumentTag(moDocumentTag, managedObjectContext);
													needUpdateDocument = true;
												}
											}
											if (needUpdateDocument) {
												moDocument.setTagsUpdate(nowDate);
												moDocument.setTagsUpdateFlag(true);
												moMgr.updateDocument(moDocument, managedObjectContext);
											}
										}
										return null;
									}
								});
							} catch (SQLException e) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
								err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}
							if (moDocuments.size() < 1000) {
								break;
							}
						}
					}

					return null;
				}
			});

			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom: %s", e.getMessage());
			callFailure(failure, new SdError(DvmErrCode.UnkownError));
			return;
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}
	}

}
