package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ドキュメントを管理するクラスです。
 * ローカルに保存されたファイルと関連付け、ドキュメントに対する更新、削除、読み出しを行います。
 *
 */
public class SdDriveDocumentManager {
	/**
	 * A single monitor shared by every manager instance. editCopiedDocument and
	 * duplicateDocumentTitle serialize on it, but copyDocument does not take it.
	 */
	final public static Object m_lockObject = new Object();

	protected SdDriveContentsMOCManager 		m_managedObjectContextManager;
	protected SdDriveContentsMOManager 			m_managedObjectManager;
	protected boolean							m_locked;

	
	/**
	 * ドキュメントをコピーして編集モードで開く
	 */
	public void editCopiedDocument(String docId, SdSuccessBlock successBlock, SdFailureBlock failureBlock) {
		
		this.clearNeedSyncFlag();
		
		final String methodName = "editCopiedDocument";
		boolean documentLocked = false;
		final SdDriveDocumentManager self = this;
		final SdManagedObjectContext fromChildContext;
		
		// The whole copy-and-open runs under the class-wide lock, which duplicateDocumentTitle
		// takes again. Java monitors are reentrant, so the nested synchronized block does not
		// deadlock.
		synchronized(m_lockObject) {
			
			// With a null docId only the failure callback runs. Nothing else in the method
			// executes.
			if (docId == null) {
				callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
			}
			else {
				fromChildContext = m_managedObjectContextManager.createChildContext();
				if(fromChildContext == null) {
				    callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
					return;
				}
				try {
					String sourceStatePath = this.contentsPathWithDocId(docId);
					File sourceFile = new File(sourceStatePath);
					if(!sourceFile.exists()) {
						callFailure(failureBlock, new SdError(DvmErrCode.DocumentNotFoundError));
						return;
					}
					// The source is locked for the duration of the copy and always unlocked in the
					// inner finally block, including on the early returns after this point.
					documentLocked = this.lockDocument(docId);
					if(documentLocked == false) {
						callFailure(failureBlock, new SdError(DvmErrCode.DocumentIsLockedError));
						return;
					}
					try {
						// copied document
						final String newDocIdFinal = generateDocumentId(fromChildContext);
						final SdMODocument moFromDocument = m_managedObjectManager.getDocumentById(docId, fromChildContext);
						if(moFromDocument == null) {
							callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentMetaNotFoundError));
							return;
						}
						SdMODocumentSearchData moFromSearchData = m_managedObjectManager.getDocumentSearchDataById(docId, fromChildContext);
						
						final String newTitleFinal;
						String sourceTitle = moFromDocument.getTitle();
						if(sourceTitle != null) {
							newTitleFinal = duplicateDocumentTitle(sourceTitle);
						}
						else {
							newTitleFinal = sourceTitle;
						}

						// The new document ID is locked before its binary is written, so no other
						// operation can open it while it is half-built. If this lock fails, the
						// early return skips the unlock of docId in the finally block only after
						// that block has run.
						boolean documentLocked2 = this.lockDocument(newDocIdFinal);
						if(documentLocked2 == false) {
	                        callFailure(failureBlock, new SdError(DvmErrCode.DocumentIsLockedError));
							return;
						}
						SdValue err = new SdValue();
						// The binary is copied before the metadata transaction. If the transaction
						// fails, the copied file stays on storage.
						this.saveDocumentBinaryFileToStorage(sourceFile, newDocIdFinal);
						final Date nowDate = new Date();
						try {
							// ドキュメント登録
							final SdMODocumentSearchData moFromSearchDataFinal = moFromSearchData;
							// The block reports a SQLException only through err and then returns
							// normally. Any other exception from the transaction propagates out of
							// performBlock.
							final SdBlock<Void> block = new SdBlock<Void>() {
								@Override
								public Void call() throws Exception {
									try {
										fromChildContext.callInTransaction(new Callable<Void> () {
											@Override
											public Void call() throws Exception {
												SdMODocument toDoc = new SdMODocument();
												SdMOUtils.initializeMODocument(nowDate, toDoc, newDocIdFinal, newTitleFinal, moFromDocument.getContentsMimeType(), moFromDocument.getContentsAttribute());
												self.m_managedObjectManager.createDocument(toDoc, fromChildContext);
												
												//tag
												List<String> originalTagNames = new ArrayList<String>();
												for (SdMODocumentTag documentTag : moFromDocument.getTags()) {
													self.m_managedObjectManager.createDocumentTag(new SdMODocumentTag(toDoc, documentTag.getName()), fromChildContext);
													originalTagNames.add(documentTag.getName());
												}
												
												// searchdata
												SdMODocumentSearchData searchData = self.m_managedObjectManager.getDocumentSearchDataById(newDocIdFinal, fromChildContext);	// コピーでの新規作成では無いが
												if(searchData == null) {
													if(moFromSearchDataFinal != null) {
														SdMODocumentSearchData toSearchData = new SdMODocumentSearchData();
														toSearchData.setId(newDocIdFinal);
														SdMOUtils.setSearchData(nowDate, toSearchData, 1, moFromSearchDataFinal.getData());
														self.m_managedObjectManager.createDocumentSearchData(toSearchData, fromChildContext);
													}
												}
												else {
													// When the source has no search data, an existing
													// row for the new ID is overwritten with null data,
													// not left as it is.
													SdMOUtils.setSearchData(nowDate, searchData, 1, moFromSearchDataFinal != null ? moFromSearchDataFinal.getData() : null);
													self.m_managedObjectManager.updateDocumentSearchData(searchData, fromChildContext);
												}
												
												// DocumentEditor同期
												String dstStatePath = self.contentsPathWithDocId(newDocIdFinal);
												IDvmDocumentEditor metaEditor = new NtDocumentEditorForQuickEdit();
												try {
													// The copied state file is opened with the
													// quick-edit editor only to rewrite title, dates and
													// tags. Closing in Save mode in the finally block
													// writes these back even if a setMetaData call
													// throws.
													metaEditor.openStateFile(newDocIdFinal, self.internalDriveId(), new File(dstStatePath), false);
													double nowNumberDate = DmUtils.dateAsNumber(nowDate);
													metaEditor.setMetaData("title", newTitleFinal);
													metaEditor.setMetaData("create", nowNumberDate);
													metaEditor.setMetaData("update", nowNumberDate);
													metaEditor.setMetaData("tags", originalTagNames);
												}
												finally {
													metaEditor.closeInMode(DmDocumentManagerCloseMode.Save);
												}
												return null;
											}
										});
									}
									catch(SQLException ex) {
										CmLog.error("[SdDriveDocumentManager] :: ERROR " + methodName + ":%s", ex.getMessage());
										err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
									}
									return null;
								}
							};
							fromChildContext.performBlock(block);
							
							// The new document's lock is released here only when the transaction
							// failed. On success it stays locked while the editor is opened below,
							// and this method never releases it.
							if(err.getValue() != null) {
								this.unlockDocument(newDocIdFinal);
							}
						}
						catch (Throwable ex) {
							if(err.getValue() != null) {
								this.unlockDocument(newDocIdFinal);
							}
							throw ex;
						}

						// 開く
						String dstStatePath = this.contentsPathWithDocId(newDocIdFinal);
						IDvmDocumentEditor dstEditor = new NtDocumentEditor();
						dstEditor.openStateFile(newDocIdFinal, this.internalDriveId(), new File(dstStatePath), false);
						dstEditor.setMetaData("lastaccess", DmUtils.nowDateAsNumber());
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("editor", dstEditor);
						// On success the result holds the opened full editor under the key
						// "editor". The caller takes over that open editor.
						callSuccess(successBlock, result);
					}
					finally {
						this.unlockDocument(docId);
					}
				}
				catch (Exception ex) {
					CmLog.error("[SdDriveDocumentManager] :: ERROR editCopiedDocument: %s", ex.getMessage());
					callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
				}
				finally {
					if(fromChildContext != null) {
						fromChildContext.close();
					}
				}
			}
		}
	}

	private String duplicateDocumentTitle(String title) {
		synchronized(m_lockObject) {
			String newTitle;
			String suffixWord = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_DocInfo_Copied_Title);

			// The suffix word is put into the regex unquoted, so any regex metacharacters in the
			// localized string change the match. The trailing number allows 1 to 10 digits, which
			// parseInt can overflow past 2147483647 and throw NumberFormatException.
			String pattern = "^(.*)" + suffixWord + "([0-9]{1,10})$";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(title);
			boolean find = m.find();
			String suffix;
			if (!find) {
				// サフィックスが付与されていない場合の処理
				newTitle = title;
				suffix = suffixWord + "1";
			}
			else {
				// 同じサフィックスが存在した場合の処理
				newTitle = m.group(1);					// 接頭辞を取得する
				// If the title already ends with the suffix word plus a number, the number is
				// raised by one. For example, a title ending in the suffix word followed by 3
				// becomes the same prefix with the suffix word followed by 4. A title with no
				// match gets the suffix word followed by 1.
				int num = Integer.parseInt(m.group(2));	// 番号を取得する
				num++;									// 1カウントアップする
				suffix = suffixWord + num; 				// 新しいサフィックスを組み立てる
			}

			// 長すぎたらトリムする
			if (newTitle.length() + suffix.length() > 64) {
				// Caps the copied title at 64 characters by cutting the prefix, never the suffix.
				// For example, a 70-character title plus a 3-character suffix keeps the first 61
				// characters of the title, then adds the suffix. A suffix longer than 64 would
				// make the substring end negative and throw.
				int len = 64;
				newTitle = newTitle.substring(0, len - suffix.length());
			}

			// サフィックスを付加する
			newTitle += suffix;

			return newTitle;
		}
	}

	/**
	 * ドキュメントをコピーする。
	 * <pre>
	 * コピー元のドキュメントがロックされている場合
	 * 及びドライブがロックされている場合はエラーになります。
	 * </pre>
	 * @param docId				コピー元のドキュメントID
	 * @param otherDrive		コピー先のドライブ
	 * @param tags              コピー先のドキュメントタグ(コピー先に存在するタグのみ付与)
	 * @param successBlock		成功時のコールバック
	 * @param failureBlock		失敗時のコールバック
	 */
	public void copyDocument(final String docId, final SdDriveDocumentManager otherDrive, final List<String> tags, 
			SdSuccessBlock successBlock, SdFailureBlock failureBlock) {
		this.copyDocument(docId, otherDrive, tags, false, false, successBlock, failureBlock);
	}

	public void copyDocument(final String docId, final SdDriveDocumentManager otherDrive, final List<String> tags,
			final boolean copiedShareFlg, boolean force, SdSuccessBlock successBlock, SdFailureBlock failureBlock) {
		this.clearNeedSyncFlag();
		
		final String methodName = "copyDocument";
		boolean documentLocked = false;
		boolean copyPerformed = false;
		final File sourceFile;
		final SdValue newDocId = new SdValue();
		final SdValue err = new SdValue();
		final Date nowDate = new Date();
		final SdManagedObjectContext fromChildContext;
		final SdManagedObjectContext toChildContext;

		{
			if (docId == null) {
				callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
			}
			else if (otherDrive == null) {
				callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
			}
			else {
				otherDrive.clearNeedSyncFlag();
				// force指定時はドライブのロック状態を無視する
				if (this.m_locked && !force) {
					callFailure(failureBlock, new SdError(DvmErrCode.DriveIsLockedError));
				}
				else {
					fromChildContext = m_managedObjectContextManager.createChildContext();
					try {
    					if(fromChildContext == null) {
    				        callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
    					} else {
    					    toChildContext = otherDrive.getManagedObjectContextManager().createChildContext();
    						try {
        						if(toChildContext == null) {
        					        callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
        						} else {
        							String sourceStatePath = this.contentsPathWithDocId(docId);
        							sourceFile = new File(sourceStatePath);
        							if(!sourceFile.exists()) {
        								callFailure(failureBlock, new SdError(DvmErrCode.DocumentNotFoundError));
        							} 
        							else {
        								documentLocked = this.lockDocument(docId);
        								if(documentLocked == false) {
        									callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentIsLockedError));
        								} 
        								else {
        									try {
        										// まずはドキュメントのメタデータを取得します
        										final SdMODocument fromDocument = this.m_managedObjectManager.getDocumentById(docId, fromChildContext);
        										if (fromDocument == null) {
        											callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentMetaNotFoundError));
        										} 
        										else {
        											{
        												final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(otherDrive.getManagedObjectContextManager());
        												final SdBlock<Void> block = new SdBlock<Void>() {
        													@Override
        													public Void call() throws Exception {
        														try {
        															toChildContext.callInTransaction(new Callable<Void> () {
        																public Void call() throws Exception {
        																	// コピー先に存在するタグ名の一覧
        																	HashMap<String, Object> tagHash = new HashMap<String, Object>();
        																	// Tags are copied only if they already exist,
        																	// undeleted, in the target drive. tagDubCheck drops
        																	// repeated names in the tags list, so each tag is
        																	// created once.
        																	List<String> tagNames = moMgr.getTagNameListWithoutDeleted(toChildContext);
        																	for(String tagName : tagNames) {
        																		tagHash.put(tagName, SdUtils.NULL_OBJECT);
        																	}
        																	// The ID comes from the target drive, and the binary
        																	// is stored under it before the document row is
        																	// created. A null ID skips the copy and is reported
        																	// as DataSaveFailedError.
        																	newDocId.setValue(otherDrive.generateDocumentId(toChildContext));
        																	String newId = (String)newDocId.getValue();
        																	if(newId == null) {
        																		err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
        																	} 
        																	else {
        																		otherDrive.saveDocumentBinaryFileToStorage(sourceFile, newId);
        																		// ドキュメント登録
        																		SdMODocument toDocument = new SdMODocument();
        																		SdMOUtils.initializeMODocument(nowDate, toDocument, newId, fromDocument.getTitle(), fromDocument.getContentsMimeType(), fromDocument.getContentsAttribute());
        																		
        																		// 共有あり設定
        																		if(copiedShareFlg) {
        																			// For a shared-copy request, bit flag 4 is set in
        																			// the new document's options before the row is
        																			// created.
        																			int options = SdUtils.putOnBitFlag(toDocument.getOptions(), 4);
        																			SdMOUtils.setOptions(nowDate, toDocument, options);
        																			SdMOUtils.setOptionsRelatedInfo(toDocument);
        																		}
        																		
        																		moMgr.createDocument(toDocument, toChildContext);

        																		// tag
        																		List<String> targetTagNames = new ArrayList<String>();
        																		HashMap<String, Object> tagDubCheck = new HashMap<String, Object>();
        																		if(tags != null) {
        																			for(String tagName : tags) {
        																				if (tagHash.containsKey(tagName) && tagDubCheck.containsKey(tagName) == false) {
        																					tagDubCheck.put(tagName, SdUtils.NULL_OBJECT);
        																					moMgr.createDocumentTag(new SdMODocumentTag(toDocument, tagName), toChildContext);
        																					targetTagNames.add(tagName);
        																				}
        																			}
        																		}
        																		
        																		// コピー先のstateのメタデータを更新
        																		File newSourceFile = new File(otherDrive.contentsPathWithDocId(newId));
        																		IDvmDocumentEditor toEditor = null;
        																		String roomId = null;
        																		String companyId = null;
        																		String lastSequence = null;
        																		try {
        																			toEditor = new NtDocumentEditorForQuickEdit();
        																			toEditor.openStateFile(newId, SdDriveDocumentManager.this.internalDriveId(), newSourceFile, false);
        																			double nowNumberDate = DmUtils.dateAsNumber(nowDate);
				                                                                    toEditor.setMetaData("create", nowNumberDate);
				                                                                    toEditor.setMetaData("update", nowNumberDate);

				                                                                    // コピーしたstateからcollaboRoomId, collaboCompanyId, collaboLastSequenceを控えておき、後で処理する
				                                                                    roomId = (String)toEditor.metaDataForKey("collaboRoomId");
				                                                                    companyId = (String)toEditor.metaDataForKey("collaboCompanyId");
				                                                                    lastSequence = SdUtils.numToString((Number)toEditor.metaDataForKey("collaboLastSequence"));

				                                                                    // タグを設定する
                                                                                    toEditor.setMetaData("tags", targetTagNames);
        																		} finally {
        																			// editor 情報を保存して Editorを閉じる
        																			if (toEditor != null) {
        																				toEditor.closeInMode(DmDocumentManagerCloseMode.Save);
        																			}
        																		}
        																		
        																		// searchdata
        																		SdMODocumentSearchData searchData = moMgr.getDocumentSearchDataById(newId, toChildContext);	// コピーでの新規作成では無いが
        																		if(searchData != null) {
        																			SdMOUtils.setSearchData(nowDate, searchData, 1, null);
        																			moMgr.updateDocumentSearchData(searchData, toChildContext);
        																		}

        																		// 元文書が共有対象である時に限り、ルーム情報を登録する
        																		if (roomId != null) {
        																			SdMODocumentRoom documentRoom = moMgr.getDocumentRoomById(newId, toChildContext);
        																			if (documentRoom == null) {
        																				documentRoom = new SdMODocumentRoom();
        																				documentRoom.setId(newId);
        																				documentRoom.setRoomId(roomId);
        																				// companyIdがnullなら空文字列
        																				if (companyId == null) {
        																					// The room row stores an empty company ID instead of
        																					// null.
        																					companyId = "";
        																				}
        																		        documentRoom.setCompanyId(companyId);
        																		        moMgr.createDocumentRoom(documentRoom, toChildContext);
        																		   }
        																		   // lastSequenceが設定されている場合のみ更新
        																		   if (lastSequence != null && lastSequence.length() > 0) {
        																			   documentRoom.setLastSequence(lastSequence);
        																			   moMgr.updateDocumentRoom(documentRoom, toChildContext);
        																		   }
        																		}
        																	}
        																	return null;
        																}
        															});
        														} 
        														catch (SQLException ex) {
        															CmLog.error("[SdDriveDocumentManager] :: ERROR " + methodName + ":%s", ex.getMessage());
        															err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
        														}
        														return null;
        													}
        												};
        												toChildContext.performBlock(block);
        												// This is set only after performBlock returns
        												// without throwing. A SQLException inside still
        												// counts as performed, so the failure goes through
        												// err below.
        												copyPerformed = true;
        											}
        										}
        									} 
        									finally {
        										this.unlockDocument(docId);
        									}
        								}
        							}
        						}
    						} catch (Exception ex) {
    							// Exceptions from either context reset copyPerformed. The failure
    							// callback then fires here, and the notification below is skipped,
    							// so it is not called twice.
    							copyPerformed = false;
    							CmLog.error("[SdDriveDocumentManager] :: ERROR " + methodName + ": %s", ex.getMessage());
    							callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
    						} finally {
    						    if(toChildContext != null) {
    						        toChildContext.close();
    						    }
    						}
    					}
					} catch (Exception ex) {
						copyPerformed = false;
						CmLog.error("[SdDriveDocumentManager] :: ERROR " + methodName + ": %s", ex.getMessage());
						callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
					} finally {
					    if(fromChildContext != null) {
					        fromChildContext.close();
					    }
					}
					
					// コピー処理を実行できた場合のみ結果を通知する
					if (copyPerformed) {
						if (err.getValue() == null) {
							Map<String, Object> result = new HashMap<String, Object>();
							// The result carries the new document's ID in the target drive under
							// the key "documentId".
							result.put("documentId", newDocId.getValue());
							callSuccess(successBlock, result);
						} else {
							callFailure(failureBlock, (SdError)err.getValue());
						}
					}
				}
			}
		}
	}

}
