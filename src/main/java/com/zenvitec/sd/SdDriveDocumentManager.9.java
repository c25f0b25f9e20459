package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOTag;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {
	protected boolean m_locked;
	protected SdDriveContentsMOManager m_managedObjectManager;
	protected SdDriveContentsMOCManager m_managedObjectContextManager;
	
	
	public List<DvmTagBean> getTagList(){
		final List<DvmTagBean> tagBeanList = new ArrayList<DvmTagBean>();
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		if(childContext == null){
			// This inner check is always false here, so the close never runs.
			if(childContext != null){
				childContext.close();
			}
			return tagBeanList;
		}
		try {
			List<SdMOTag> tagList = m_managedObjectManager.getTagListWithoutDeleted(childContext);
			if(tagList != null){
				Map<String,SdMOTag> tagDic = new HashMap<String, SdMOTag>();
				for(SdMOTag tag : tagList){
					// Duplicate names keep the last tag seen.
					tagDic.put(tag.getName(), tag);
				}
				SdMOTag tagOrder = m_managedObjectManager.getTagOrderByDefaultId(childContext);
				// The tag order row is dereferenced without a null check. If it is missing, the
				// exception is caught below and the list built so far, possibly empty, is
				// returned.
				List<String> orderList = SdUtils.tagsFromPath(tagOrder.getTagOrder());
				for(String name : orderList){
					SdMOTag tag = tagDic.get(name);
					if(tag != null){
						tagDic.remove(name);
						tagBeanList.add(DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
					}
				}
				for(SdMOTag tag:tagDic.values()){
					// Tags missing from the saved order are inserted at index 0, so they come
					// before the ordered tags. Their relative order follows HashMap iteration and
					// is not stable.
					tagBeanList.add(0, DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
				}
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getTagList: %s",e.getMessage());
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
		return tagBeanList;
	}
	
	public List<DvmTagBean> getTagsForRenameAtFolder(String absPath){
		final List<DvmTagBean> tagBeanList = new ArrayList<DvmTagBean>();
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		if(childContext == null){
			if(childContext != null){
				childContext.close();
			}
			return tagBeanList;
		}
		try {
			List<SdMOTag> tagList = m_managedObjectManager.getTagListWithoutDeleted(childContext);
			if(tagList != null){
				Map<String,SdMOTag> tagDic = new HashMap<String, SdMOTag>();
				for(SdMOTag tag : tagList){
					tagDic.put(tag.getName(), tag);
				}
				List<String> tagsFromPath = SdUtils.tagsFromPath(absPath);
				List<String> pathTags = new ArrayList<String>(tagsFromPath);
				// pathTags becomes the parent of absPath, so the siblings of the folder being
				// renamed are excluded. Its own name is also removed through tagsFromPath, which
				// keeps it out of the choices.
				SdUtils.removeLast(pathTags);
				for(String tag:tagsFromPath){
					tagDic.remove(tag);
				}
				
				List<String> folderNames = m_managedObjectManager.getSubFolderNamesWithoutDeletedOnFolder(pathTags, childContext);
                
				for(String name:folderNames){
					tagDic.remove(name);
				}
				// Every live folder name anywhere below absPath is excluded too. A tag used by a
				// descendant would otherwise collide with that descendant's path after the rename.
				List<SdMOFolder> folders = m_managedObjectManager.getFoldersWithoutDeletedUnder(absPath,true,0L,0L,childContext);
				for(SdMOFolder folder:folders){
					tagDic.remove(folder.getName());
				}
				SdMOTag tagOrder = m_managedObjectManager.getTagOrderByDefaultId(childContext);
				List<String> orderList = SdUtils.tagsFromPath(tagOrder.getTagOrder());
				
				for(String name:orderList){
					SdMOTag tag = tagDic.get(name);
					if(tag != null){
						tagDic.remove(name);
						tagBeanList.add(DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
					}
				}
				for(SdMOTag tag:tagDic.values()){
					tagBeanList.add(0, DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
				}
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getTagsForRenameInFolder: %s",e.getMessage());
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
		return tagBeanList;
	}
	
	public List<DvmTagBean> getTagsInFolder(String absPath){
		final List<DvmTagBean> tagBeanList = new ArrayList<DvmTagBean>();
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		if(childContext == null){
			if(childContext != null){
				childContext.close();
			}
			return tagBeanList;
		}
		try {
			List<SdMOTag> tagList = m_managedObjectManager.getTagListWithoutDeleted(childContext);
			if(tagList != null){
				Map<String,SdMOTag> tagDic = new HashMap<String, SdMOTag>();
				for(SdMOTag tag : tagList){
					tagDic.put(tag.getName(), tag);
				}
				List<String> pathTags = SdUtils.tagsFromPath(absPath);
				for(String tag:pathTags){
					tagDic.remove(tag);
				}
				// Here pathTags is the folder itself, so its direct children's names are excluded
				// as well as every tag already on the path.
				List<String> folderNames = m_managedObjectManager.getSubFolderNamesWithoutDeletedOnFolder(pathTags, childContext);
                
				for(String tag:folderNames){
					tagDic.remove(tag);
				}
				
				SdMOTag tagOrder = m_managedObjectManager.getTagOrderByDefaultId(childContext);
				List<String> orderList = SdUtils.tagsFromPath(tagOrder.getTagOrder());
				for(String name:orderList){
					SdMOTag tag = tagDic.get(name);
					if(tag != null){
						tagDic.remove(name);
						tagBeanList.add(DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
					}
				}
				for(SdMOTag tag : tagDic.values()){
					tagBeanList.add(0, DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
				}
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getTagsInFolder: %s", e.getMessage());
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
		return tagBeanList;
	}
	
	public void createFolder(final DvmFolderBean bean, SdSuccessBlock success, SdFailureBlock failure){
		clearNeedSyncFlag();
		if(bean == null || bean.getAbsPath() == null){
			callFailure(failure,new SdError(DvmErrCode.ArgumentIsNilError));
			return ;
		}
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if(childContext == null){
				callFailure(failure,new SdError(DvmErrCode.DriveIsDiscardError));				
				return ;
			}
			if(m_locked){
				callFailure(failure,new SdError(DvmErrCode.DriveIsLockedError));
				return ;
			}
			
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue err = new SdValue();
			
			childContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						childContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								List<String> pathTags = SdUtils.tagsFromPath(bean.getAbsPath());
								String normalizedPath = SdUtils.pathFromTags(pathTags);
								String tagName = pathTags.get(pathTags.size()-1);
								List<String> parentTags = new ArrayList<String>(pathTags);
								SdUtils.removeLast(parentTags);
								
								long folderCount = moMgr.getFolderCountWithoutDeleted(childContext);
								
								//タグの名前が正しくない場合
								if(!SdUtils.isAvailableTagName(tagName)){
									err.setValue(new SdError(DvmErrCode.InvalidTagNameError));
									return null;
								}
								//親フォルダ以降に既に指定したタグ名が存在する場合
								if(parentTags.contains(tagName)){
									err.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
									return null;
								}
								SdMOFolder folder2 = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags),childContext);
								
								//親フォルダが存在しない場合
								if(folder2 == null || folder2.getDeleteFlag()){
									err.setValue(new SdError(DvmErrCode.ParentFolderNotExistsError));
									return null;
								}
								SdMOFolder folder = moMgr.getFolderById(normalizedPath, childContext);
								//同名のフォルダが存在する場合
								if(folder != null && ! folder.getDeleteFlag() ){
									err.setValue(new SdError(DvmErrCode.TagAlreadyExistsInSiblingError));
									return null;
								}
								
								//フォルダ数の上限に達している場合
								if(folderCount+1 > 1000L){
									err.setValue(new SdError(DvmErrCode.FolderCountLimitError));
									return null;
								}
								
								//フォルダ階層数上限に達している場合
								if(pathTags.size() > 200){
									err.setValue(new SdError(DvmErrCode.FolderDepthLimitError));
									return null;
								}
								
								//兄弟フォルダ数上限に達している場合
								List<String> siblings = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
								// The sibling count is read before the new name is added, so a
								// parent with 201 live children refuses another, while one with
								// exactly 200 still accepts it.
								if(siblings.size() > 200){
									err.setValue(new SdError(DvmErrCode.FolderSiblingLimitError));
									return null;
								}
								
								// A deleted row at the same path is reused and revived through the
								// deleteFlag reset, so its revision is kept.
								if(folder == null){
									folder = new SdMOFolder();
									folder.setAbsPath(normalizedPath);
								}
								folder.setDepth(pathTags.size());
								folder.setChildrenOrder(SdUtils.pathFromTags(bean.getChildrenOrder()));
								folder.setChildrenOrderOrigin("");
								folder.setChildrenOrderUpdate(nowDate);
								folder.setChildrenOrderUpdateFlag(false);
								folder.setUpdate(nowDate);
								folder.setUpdateFlag(true);
								folder.setDeleteFlag(false);
								folder.setName(tagName);
								moMgr.createOrUpdateFolder(folder, childContext);
								
								List<String> folder2Order = SdUtils.tagsFromPath(folder2.getChildrenOrder());
								// The new name goes first in the parent's order.
								// matchOrderWithTagList then reconciles the order with the actual
								// live siblings.
								folder2Order.add(0, tagName);
								siblings.add(tagName);
								siblings = SdUtils.matchOrderWithTagList(siblings, folder2Order);
								
								folder2.setChildrenOrder(SdUtils.pathFromTags(siblings));
								folder2.setChildrenOrderUpdate(nowDate);
								folder2.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(folder2, childContext);
								return null;
							}
						});
					} catch (SQLException e) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR createFolder:%s",e.getMessage());
						err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
					}
					// err is the only channel out of the block. A null value means success in the
					// caller.
					return null;
				}
			});
			// This assumes performBlock has finished running the block before it returns.
			// Otherwise err would still be null and success would be reported early.
			if(err.getValue() == null){
				callSuccess(success,new HashMap<String, Object>());
			} else {
				callFailure(failure,(SdError)err.getValue());
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR createFolder: %s",e.getMessage());
			callFailure(failure,new SdError(DvmErrCode.UnkownError));
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
	}
	
	public void deleteFolder(final String absPath, SdSuccessBlock success, SdFailureBlock failure){
		clearNeedSyncFlag();
		if(absPath == null){
			callFailure(failure,new SdError(DvmErrCode.ArgumentIsNilError));
			return ;
		}
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if(childContext == null){
				callFailure(failure,new SdError(DvmErrCode.DriveIsDiscardError));
				return ;
			}
			if(m_locked){
				callFailure(failure,new SdError(DvmErrCode.DriveIsLockedError));
				return ;
			}
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue err = new SdValue();

			
			childContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					List<String> pathTags = SdUtils.tagsFromPath(absPath);
					String normalizedPath = SdUtils.pathFromTags(pathTags);
					
					// ルートフォルダは削除不可
					if(pathTags.size() == 0){
						err.setValue(new SdError(DvmErrCode.FolderDeleteError));
						return null;
					}
					SdMOFolder folder = moMgr.getFolderById(normalizedPath, childContext);
					
					
					//フォルダが存在しない場合
					if(folder == null || folder.getDeleteFlag()){
						err.setValue(new SdError(DvmErrCode.FolderNotExistsError));
						return null;
					}
					List<SdMOFolder> folders = null;
					
					// Subfolders are removed in batches of up to 1000, then the folder itself
					while(true){
					    folders = moMgr.getFoldersWithoutDeletedUnder(folder.getAbsPath(), false, 0L, 1000L ,childContext);
						if(folders.size() != 0 ){
							try {
								List<SdMOFolder> moFolders = folders;
                                childContext.callInTransaction(new Callable<Void>() {
									@Override
									public Void call() throws Exception {
										for(SdMOFolder child : moFolders){
											// A null revision is read as never synced, so the row
											// is removed outright. A folder that has a revision is
											// kept as a tombstone with the update flag set.
											if(child.getRevision() == null){
												moMgr.deleteFolder(child, childContext);
											} else {
												child.setUpdate(nowDate);
												child.setUpdateFlag(true);
												child.setDeleteFlag(true);
												moMgr.updateFolder(child, childContext);
											}
										}
										return null;
									}
								});
							} catch (SQLException e) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder:%s",e.getMessage());
								err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}
							// Exactly 1000 children costs one extra query, which returns empty and
							// then falls through. Each batch has its own transaction, so a failure
							// mid-way leaves earlier batches committed.
							if(folders.size() >= 1000){
								continue;
							}
						}
						final SdMOFolder moFolder = folder;
						try {
							childContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									List<String> parentTags = SdUtils.tagsFromPath(moFolder.getAbsPath());
									SdUtils.removeLast(parentTags);
									if(moFolder.getRevision() == null){
										moMgr.deleteFolder(moFolder, childContext);
									} else {
										moFolder.setUpdate(nowDate);
										moFolder.setUpdateFlag(true);
										moFolder.setDeleteFlag(true);
										moMgr.updateFolder(moFolder, childContext);
									}
									// After deletion, the parent's childrenOrder is rebuilt from
									// the remaining live siblings and marked for sync. This is
									// skipped if the parent is missing or deleted.
									SdMOFolder folder2 = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags),childContext);
									if(folder2 != null && ! folder2.getDeleteFlag()){
										List<String> siblings = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
										List<String> nowOrder = SdUtils.tagsFromPath(folder2.getChildrenOrder());
										folder2.setChildrenOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(siblings, nowOrder)));
										folder2.setChildrenOrderUpdate(nowDate);
										folder2.setChildrenOrderUpdateFlag(true);
										moMgr.updateFolder(folder2, childContext);
									}
									return null;
								}
							});
						} catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder:%s",e.getMessage());
							err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						}
	                    return null;
					}
				}
			});
			
			if(err.getValue() == null){
				callSuccess(success,new HashMap<String, Object>());
			} else {
				callFailure(failure,(SdError)err.getValue());
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder: %s",e.getMessage());
			callFailure(failure,new SdError(DvmErrCode.UnkownError));
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
	}
	
	/**
	 * childrenOrder is filtered against the parent's actual live subfolders, so names that are not
	 * children cannot enter the stored order. parentTags is not null-checked. If it is null, any
	 * exception is reported as UnkownError.
	 */
	public void reOrderFolderIn(final List<String> parentTags, final List<String> childrenOrder, SdSuccessBlock success, SdFailureBlock failure){
		clearNeedSyncFlag();
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if(childContext == null){
				callFailure(failure,new SdError(DvmErrCode.DriveIsDiscardError));
				return ;
			}
			if(m_locked){
				callFailure(failure,new SdError(DvmErrCode.DriveIsLockedError));
				return ;
			}
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue err = new SdValue();
			
			childContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						childContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								SdMOFolder folder2 = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags),childContext);
								if(folder2 != null && ! folder2.getDeleteFlag()){
									List<String> siblings = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
									List<String> orderMatch = SdUtils.matchOrderWithTagList(siblings, childrenOrder);

									folder2.setChildrenOrder(SdUtils.pathFromTags(orderMatch));
									folder2.setChildrenOrderUpdate(nowDate);
									folder2.setChildrenOrderUpdateFlag(true);
									moMgr.updateFolder(folder2, childContext);
								} else {
									err.setValue(new SdError(DvmErrCode.ParentFolderNotExistsError));
									return null;
								}
								return null;
							}
						});
					} catch (SQLException e) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderTag:%s",e.getMessage());
						err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
					}
					return null;
				}
			});
			if(err.getValue() == null){
				callSuccess(success,new HashMap<String, Object>());
			} else {
				callFailure(failure,(SdError)err.getValue());
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderFolderIn: %s",e.getMessage());
			callFailure(failure,new SdError(DvmErrCode.UnkownError));
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
	}

}
