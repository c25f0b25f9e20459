package com.zenvitec.sd;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.params.CsGetUserNamesParam;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.cs.dc.response.CsGetUserNamesResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.params.SdGetDriveLastUpdateRevisionParams;
import com.zenvitec.sd.cs.response.SdGetDriveLastUpdateRevisionResult;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMOThumbnailCache;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.json.JSONObject;

/**
 *  Document management for cloud drive
 *
 */
public class SdDriveDocumentManager {
	protected SdDriveMembers m_members = new SdDriveMembers();
	protected SdDriveMembers m_normalizedMembers = new SdDriveMembers();
	protected SdDriveMembers m_nonMembers = new SdDriveMembers();
	private boolean m_updateMemberWaiting = false;
	
    protected SdDriveContentsMOCManager m_managedObjectContextManager = null;
    protected SdDriveContentsMOManager	m_managedObjectManager = null;
    protected SdCloudService m_cloudService;
	
	public String getDocumentIconImagePath(String docId) {
		try {
			SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
			if (moc != null) {
				try {
					SdMODocument doc = this.m_managedObjectManager.getDocumentById(docId, moc);
					if (doc != null && !doc.getDeleteFlag()) {
						// bit 1 of the contents attribute marks a protected document
						if (doc.getContentsAttribute() != null && (doc.getContentsAttribute().intValue() & 1) > 0) {
							return null;
						}
						String rev = doc.getContentsRevision();
						Date update = null;
						// The update date becomes part of the thumbnail path only when the
						// contents update flag is set. Otherwise the path depends on the revision
						// alone.
						if (doc.getContentsUpdateFlag()) {
							update = doc.getContentsUpdate();
						}
						String thumbnailPath = thumbnailPathWithDocId(docId, rev, update);
						if (new File(thumbnailPath).exists()) {
							return thumbnailPath;
						}
						
						File f = new File(contentsPathWithDocId(docId));
						if (f.exists()) {
							byte thumbnail[] = null;
							IDvmDocumentEditor de = null;
							try {
								de = new NtDocumentEditorForQuickEdit();
								// The state file is opened read-only and always closed in Discard
								// mode in the finally block, so reading metadata never saves
								// changes to the document.
								de.openStateFile(docId, this.internalDriveId(), f, false);
								// The stored metadata is checked for protection as well as the
								// attribute bit, because either one marks the document as
								// protected. No thumbnail is produced in that case.
								if (CmUtils.toBool(de.metaDataForKey("protected"), false)) {
									return null;
								}
								Blob b;
								b = (Blob) de.metaDataForKey("thumbnail");
								if (b != null) {
									thumbnail = b.getData();
								}
							} finally {
								if (de != null) {
									de.closeInMode(DmDocumentManagerCloseMode.Discard);
								}
							}
							// A document without a thumbnail blob still saves a cache entry with
							// the nothing flag. In that case a path is returned even though no
							// file was written.
							if (saveDocumentThumbnailWithData(thumbnail, docId, rev, update)) {
								return thumbnailPath;
							}
						}
					} else {
						return null;
					}
				} catch (Exception e) {
					CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIconImagePath: %s", e.getMessage());
					return null;
				} finally {
					moc.close();
				}
			}
			return null;
		}catch (Throwable th) {
			throw rethrow$(th);
		}
	}
	
	/**
	 * Returns the thumbnail path of the document, creating the thumbnail cache if needed.
	 */
	public String getDocumentIconImagePath(DvmDocumentMetaDataBean docMeta) {
		if (docMeta == null) {
			return null;
		}
		try {
			// get document meta information
			String docId = docMeta.getDocId();
			
			// return null if the document is protected
			if ((docMeta.getContentsAttribute() & 1) > 0) {
				return null;
			}
			
			
			String rev = docMeta.getContentsRevision();
			Date update = null;
			if (docMeta.getContentsUpdateFlag()) {
				update = docMeta.getContentsUpdate();
			}
			String thumbnailPath = thumbnailPathWithDocId(docId, rev, update);
			if (new File(thumbnailPath).exists()) {
				return thumbnailPath;
			}
			File f = new File(contentsPathWithDocId(docId));
			
			if (f.exists()) {
				byte thumbnail[] = null;
				IDvmDocumentEditor de = null;
				try {
					de = new NtDocumentEditorForQuickEdit();
					de.openStateFile(docId, this.internalDriveId(), f, false);
					// return null if the document is protected
					if (CmUtils.toBool(de.metaDataForKey("protected"), false) ){
						return null;
					}
					Blob b;
					b = (Blob) de.metaDataForKey("thumbnail");
					if (b != null) {
						thumbnail = b.getData();
					}
				} finally {
					if (de != null) {
						de.closeInMode(DmDocumentManagerCloseMode.Discard);
					}
					
				}
				if (saveDocumentThumbnailWithData(thumbnail, docId, rev, update)) {
					return thumbnailPath;
				}
			}
			return null;
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIconImagePath: %s", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Records a thumbnail cache entry for the document and writes the image file inside one
	 * transaction. A null data array stores only a "nothing" flag and writes no file. Returns true
	 * once the block completes, and false if no child context could be created or the block threw.
	 */
	public boolean saveDocumentThumbnailWithData(final byte[] data, final String docId, final String contentsRevision, final Date contentsUpdate) {
		
		File dir = new File(internalThumbnailDir());
		if(!dir.exists()) {
			dir.mkdir();
		}
		
		SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
		if (childContext != null) {
			try {
				childContext.performBlock(new SdBlock<Void>() {
					public Void call() throws Exception {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								SdMOThumbnailCache cache;
								File oldThumbnail = null;
								cache = m_managedObjectManager.getThumbnailCacheById(docId, childContext);
								if (cache == null) {
									cache = new SdMOThumbnailCache();
									cache.setDocumentId(docId);
								} else {
									oldThumbnail = new File(thumbnailPathWithDocId(docId, cache.getContentsRevision(), cache.getContentsUpdate()));
								}
								
								File file = new File(thumbnailPathWithDocId(docId, contentsRevision, contentsUpdate));
								
								cache.setContentsRevision(contentsRevision);
								cache.setContentsUpdate(contentsUpdate);
								cache.setNothingFlag(data == null ? Boolean.TRUE : Boolean.FALSE);
								
								// remove previous thumbnail
								if (oldThumbnail != null && oldThumbnail.exists()) {
									oldThumbnail.delete();
								}
								if (data != null) {
									SdUtils.writeBytesAsFile(data, file);
								}
								m_managedObjectManager.createOrUpdateThumbnailCache(cache, childContext);
								return null;
							}
						});
						return null;
					}
					
				});
				return true;
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR saveDocumentThumbnailWithData: %s", e.getMessage());
				return false;
			} finally {
				if (childContext != null) {
					childContext.close();
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Returns the cached thumbnail path only if the file recorded for the stored revision and
	 * update date still exists on disk.
	 */
	public String getDocumentThumbnailCachePathWithDocId(String docId) {
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		if (moc != null) {
			try {
				SdMOThumbnailCache cache = this.m_managedObjectManager.getThumbnailCacheById(docId, moc);
				if (cache != null) {
					String path = thumbnailPathWithDocId(docId, cache.getContentsRevision(), cache.getContentsUpdate());
					if (new File(path).exists()) {
						return path;
					}
				}
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentThumbnailCachePathWithDocId: %s", e.getMessage());
			} finally {
				moc.close();
			}
		}
		return null;
	}
	
	/**
	 * Returns true only when a cache entry exists with the nothing flag set and the same contents
	 * revision. An entry for another revision, or for a null revision, counts as unknown.
	 */
	public boolean isNothingThumbnailDocument(String docId, String contentsRevision) {
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		if (moc != null) {
			try {
				SdMOThumbnailCache cache = this.m_managedObjectManager.getThumbnailCacheById(docId, moc);
				if (cache == null || !cache.getNothingFlag() 
						|| (cache.getContentsRevision() == null || !cache.getContentsRevision().equals(contentsRevision))) {
					return false;
				}
				return true;
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR isNothingThumbnailDocument: %s", e.getMessage());	
			} finally {
				moc.close();
			}
		}
		return false;
	}
	
	/**
	 * Returns the cached id-to-nickname map only while it is younger than one day. 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms, which fits in an int. With no update time recorded, the stored map is
	 * returned as is, and that map may be null.
	 */
	public Map<String, Object> normalizedMemberNameMapCache() {
		boolean ret = true;
		Date updateDate = m_normalizedMembers.updated;
		if (updateDate != null) {
			long diffDate = System.currentTimeMillis() - updateDate.getTime();
			if (diffDate >= (24 * 60 * 60 * 1000)) ret = false;
		}
		if (ret == false) {
			return null;
		} else {
			return m_normalizedMembers.memberMap;
		}
	}
	
	/**
	 * Builds the id-to-nickname map from the server member list and persists it to nicknames.json.
	 * If the request fails or returns no list, it falls back to the last persisted file. When
	 * neither source yields a map, the in-memory cache is cleared so the expiry check treats it as
	 * empty.
	 */
	public Map<String, Object> updateNormalizedMemberNameMapCache() {
		try {
			CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
			param.driveId = this.internalDriveId();
			CsGetDriveMemberListResponse response = (CsGetDriveMemberListResponse)CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", param);
			
			String filePath = this.cacheDirPath() + "/nicknames.json";  
	        File f = new File(filePath);
			
			List<Map<String, Object>> list = null;
			Map<String, Object> nicknames = null;
			
			if (response != null && response.errorCode == 0) {
				list = response.list;
			}
			
			if (list != null) {
				// list to nickname map
			 	nicknames = new HashMap<String, Object>();
				for (Map<String, Object> user : list) {
					Integer status = CmUtils.toInt(user.get("status"));
					// only members with status 1
					if (status != null && status == 1) {
						nicknames.put((String)user.get("id"), user.get("name"));
					}
				}
				
				// Only the freshly fetched map is written back. The fallback path never rewrites
				// the file.
				String chacheStr = CmJson.createJsonFromMap(nicknames).toString();
				if (chacheStr != null) {
			        SdUtils.writeStringAsFile(chacheStr, f);
				}
			} else {
		        if (f.exists()) {
		        	String chacheStr = SdUtils.readFileAsString(f);
		        	if (chacheStr != null) {
		        		nicknames = CmJson.createMapFromJson(new JSONObject(chacheStr));
		        	}
		        }
			}
			
			if (nicknames != null) {
				// for user type 4, map the current user's id and "-1" to the own nickname
				CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
				if ( userInfo != null ) {
					if ( userInfo.userType == 4 ) {
						if ( userInfo.userId != null ) {
							// The "-1" key lets entries that refer to the current user as "-1"
							// resolve to the same nickname as the user's real id.
							nicknames.put(userInfo.userId, userInfo.nickname);
							nicknames.put("-1", userInfo.nickname);
						}
					}
				}
				m_normalizedMembers.updated = new Date();
				m_normalizedMembers.memberMap = nicknames;
			} else {
				m_normalizedMembers.updated = null;
				m_normalizedMembers.memberMap = null;		
			}
			return nicknames;
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR updateNormalizedMemberNameMapCache: %s", e.getMessage());	
			return null;
		}
		
	}
	
	/**
	 * The database context is closed before copying starts, so each copy runs outside it.
	 * Documents marked deleted are excluded. Changed documents are copied into the current private
	 * drive.
	 */
	public void copyChangedDocumentsToLocal() {
		List<String> docIds = null;
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		if (moc != null) {
			try {
				docIds = this.m_managedObjectManager.getChangedDocumentIdsWithoutDeleted(moc);
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR copyChangedDocumentsToLocal: %s", e.getMessage());		
			} finally {
				moc.close();
			}
		}
		
		if (docIds == null) {
			return;
		}
		SdPrivateDriveManager driveDocumentManager = SdPrivateDriveManager.getInstance();
		SdPrivateDriveDocumentManager droppingManager = driveDocumentManager.getDocumentManagerByPrivateId(driveDocumentManager.getCurrentPrivateId());
		
		for (String docId : docIds) {
			copyDocument(docId, droppingManager, new ArrayList<String>(), false, true, null, null);
		}
	}
	
	/**
	 * Reports an update when no last revision is stored locally or the server revision differs. A
	 * discarded context, a failed request or a non-zero error code all report no update.
	 */
	public boolean checkUpdate() {
		if(this.m_managedObjectContextManager.isDiscarded()) {
			return false;
		}
		SdGetDriveLastUpdateRevisionParams param = new SdGetDriveLastUpdateRevisionParams();
		
		SdGetDriveLastUpdateRevisionResult response = null;
		response = (SdGetDriveLastUpdateRevisionResult)this.m_cloudService.executeWithAutoLoginFor("executeGetDriveLastUpdateRevisionWithParams", param);
		if (response != null && response.errorCode == 0) {
			String lastRev = this.internalDriveLastUpdateRevision();
			if (lastRev == null || lastRev.equals(response.lastUpdateRevision) == false) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasFromV2Documents() {
		boolean result = false;
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		if (moc != null) {
			try {
				result = this.m_managedObjectManager.hasFromV2Documents(moc);
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR hasFromV2Documents: %s", e.getMessage());		
			} finally {
				moc.close();
			}
		}

		return result;
	}
	
	/**
	 * Same one-day expiry rule as normalizedMemberNameMapCache, applied to the non-member cache.
	 */
	public Map<String, Object> nonMemberNameMapCache() {
		boolean ret = true;
		Date updateDate = m_nonMembers.updated;
		if (updateDate != null) {
			long diffDate = System.currentTimeMillis() - updateDate.getTime();
			if (diffDate >= (24 * 60 * 60 * 1000)) ret = false;
		}
		if (ret == false) {
			return null;
		} else {
			return m_nonMembers.memberMap;
		}
	}
	
	/**
	 * Merges the ids passed in with those already in nonmember_nicknames.json, then re-queries
	 * names for every known id, not just the new ones. New ids are seeded with an empty name so
	 * they are included in the request. An empty nonMemberIds list still refreshes the stored ids.
	 */
	public Map<String, Object> updateNonMemberNameMapCache(List<String> nonMemberIds) {
		try {
			String filePath = this.cacheDirPath() + "/nonmember_nicknames.json";  
			File f = new File(filePath);
			Map<String, Object> nicknames = null;
	        if (f.exists()) {
	        	String chacheStr = SdUtils.readFileAsString(f);
	        	if (chacheStr != null) {
	        		nicknames = CmJson.createMapFromJson(new JSONObject(chacheStr));
	        	}
	        }
	        
	        if (nicknames == null) {
	        	nicknames = new HashMap<String, Object>();
	        }
	        
	        if (nonMemberIds != null) {
		        for (String nonMemberId : nonMemberIds) {
		        	if (nicknames.containsKey(nonMemberId) == false) {
		        		nicknames.put(nonMemberId, "");
		        	}
		        }
	        }
	        
	        ArrayList<String> ids = new ArrayList<String>(nicknames.keySet());
	        
	        if (ids.size() > 0) {
		        CsGetUserNamesParam param = new CsGetUserNamesParam();
		        param.userIds = ids;
		        CsGetUserNamesResponse response = (CsGetUserNamesResponse)CsCloudService.executeWithAutoLoginFor("executeGetUserNamesWithParams", param);
				
		        ArrayList<Map<String, Object>> users = null;
				if (response != null && response.errorCode == 0) {
					users = response.users;
				}
				
				if (users != null) {
					for (Map<String, Object> user : users) {
						String id = (String) user.get("id");
						String name = (String)user.get("name");
						// A null name keeps the previous value, so an id the server cannot resolve
						// keeps its last known name or the empty placeholder.
						if (name != null) {
							nicknames.put(id, name);
						}
					}
				}
	        }
			
	        String chacheStr = CmJson.createJsonFromMap(nicknames).toString();
			if (chacheStr != null) {
		        SdUtils.writeStringAsFile(chacheStr, f);
			}
			
			// Unlike the member cache, this is stamped even when the name request failed, because
			// the map still holds the file and seed values.
			m_nonMembers.updated = new Date();
			m_nonMembers.memberMap = nicknames;	
			return nicknames;
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR updateNonMemberNameMapCache: %s", e.getMessage());	
			return null;
		}
	}
	
	private boolean clearV2EnvironmentForMigration() {
		DmDocumentContentsManager cm = DmDocumentContentsManager.getInstance();
		// Succeeds only if the old contents root directory was empty and could be removed.
		if (cm.deleteContentsRootDirIfEmpty() == false) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR clearV2EnvironmentForMigration: failed to delete root folder");
			return false;
		}
		return true;
	}
	
	public String generateDocumentId() throws SQLException {
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();

		final String docId = this.m_managedObjectManager.generateDocumentId(moc);
		return docId;
	}
	private String generateDocumentId(SdManagedObjectContext moc) throws SQLException {
		final String docId = this.m_managedObjectManager.generateDocumentId(moc);
		return docId;
	}

	public String getDocumentIdFromEntityId(String libraId) {
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		String docId = this.m_managedObjectManager.getDocumentIdFromLibraryId(libraId, moc);
		return docId;
	}
	
	/**
	 * Fetches the drive member list on a background task and waits for it synchronously. It skips
	 * the fetch only when the stored update time lies in the future (negative elapsed time). A
	 * failed request resets updated, memberMap and memberList to null together.
	 */
	private void updateMembers() {
		boolean ret = true;
		Date updateDate = m_members.updated;
		if (updateDate != null) {
			long diffDate = System.currentTimeMillis() - updateDate.getTime();
			if (diffDate < 0) ret = false;
		}
		if (ret == false) {
			return;
		}
		m_updateMemberWaiting = true;
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			public void run() {
				CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
				param.driveId = internalDriveId();
				CsGetDriveMemberListResponse response = (CsGetDriveMemberListResponse)CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", param);
				if (response != null && response.errorCode == 0) {
					Map<String, Object> memberMap = new HashMap<String, Object>();
					
					// The response list is copied, so memberList and memberMap refer to the same
					// user maps but not the response's list object.
					List<Map<String, Object>> memberList = new ArrayList<Map<String, Object>>(response.list);
			 		for (Map<String, Object> user : memberList) {
			 			memberMap.put((String)user.get("id"), user);
					}
					
					
					
					// The three fields are replaced together under the m_members lock so a reader
					// holding that lock never sees a mixed old and new state.
					synchronized (m_members) {
						m_members.updated = new Date();
						m_members.memberMap = memberMap;
						m_members.memberList = memberList; 
						
					}
				} else {
					synchronized (m_members) {
						m_members.updated = null;
						m_members.memberMap = null;
						m_members.memberList = null;
					}
				}
				m_updateMemberWaiting = false;
			}
		});
		
		// Blocks the caller until the background task clears the flag. Both the success and
		// failure branches clear it, so the loop ends once the request returns. Interrupts are
		// swallowed and polling continues every 100 ms.
		while(m_updateMemberWaiting) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
}
