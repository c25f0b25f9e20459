/*
 * Adapts the generic DvmDocumentManager contract to a cloud drive by forwarding almost every call
 * to one wrapped SdDriveDocumentManager, which does the real document, tag, folder, trash, sync
 * and member work. The wrapped manager is set by initWithSdDocumentManager, which has to run
 * before other calls: getDriveId and cloudService tolerate its absence by returning null, but the
 * rest would hit a NullPointerException. Simple queries call the delegate directly and turn any
 * caught Exception into a log line plus a default of false, null or 0. Operations that report
 * through SdSuccessBlock and SdFailureBlock callbacks first create a result object. They then let
 * whichever block the delegate invokes fill it from the callback argument, and return that same
 * object.
 */
package com.zenvitec.dvm.impl;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.DvmDocumentManagerResult;
import com.zenvitec.dvm.fw.DvmDriveOption;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.IDvmDocumentManagerProtocol;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.dvm.fw.result.DvmDMResultWithOfflineFlag;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdRequestCanceller;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Built with the implicit no-argument constructor and then configured by
 * initWithSdDocumentManager. Two managers of this class can exchange documents, because the
 * cross-drive copy methods cast the target manager to this class to reach its delegate.
 */
public class DvmZenvitecCloudDocumentManager extends DvmDocumentManager {

    /**
     * The delegate that every operation forwards to. It is null until initWithSdDocumentManager
     * runs, and sdDocumentManager hands out this same reference so another instance can use it as
     * a copy destination.
     */
    private SdDriveDocumentManager _sdDocumentManager;
    private DvmDriveOption _driveOption;

    /**
     * Exposes the delegate so copyDocumentAsNew on another instance can pass it on as the
     * destination drive. Returns null if this instance has not been initialized.
     */
    public SdDriveDocumentManager sdDocumentManager(){
        return _sdDocumentManager;
    }

    @Override
    public String getDriveId() {
        // The null check lets callers probe an uninitialized manager and get null back instead of
        // a NullPointerException.
        return (_sdDocumentManager != null) ? _sdDocumentManager.getDriveId() : null;
    }

    @Override
    public SdCloudService cloudService() {
        // Same guard as getDriveId, so both accessors report null rather than throwing while no
        // delegate is set.
        return (_sdDocumentManager != null) ? _sdDocumentManager.getCloudService() : null;
    }

    @Override
    public boolean hasCloudService() {
        // A constant that does not depend on initialization, so a caller can see true here while
        // cloudService still returns null.
        return true;
    }

    @Override
    public boolean hasTrash() {
        // Constant true. Trashing and restoring are both implemented through
        // updateDocumentsTrashed on the delegate; see moveDocumentsToTrash and
        // restoreDocumentsFromTrash.
        return true;
    }

    @Override
    public boolean isCloudServiceSyncNeeded() {
        // Asks the delegate with withoutSending fixed at false. Unlike needSyncFlag there is no
        // try/catch here, so a delegate exception, or a NullPointerException before
        // initialization, reaches the caller.
        return _sdDocumentManager.needSyncFlag(false);
    }

    @Override
    public boolean hasChangedContents(boolean withoutSending) {
        try {
            // Returns false when the delegate throws, so an error reads the same as nothing having
            // changed. Only the log tells the two apart.
            return _sdDocumentManager.hasChangedContents(withoutSending);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR hasChangedContents: %s",
                    e.getMessage());
            return false;
        }
    }

    /**
     * Must run before any method other than getDriveId and cloudService. Calling it again replaces
     * the delegate, and later calls go to the new one. It returns this typed as Object, so
     * construction and initialization can be chained with a cast at the call site.
     */
    public Object initWithSdDocumentManager(SdDriveDocumentManager docManager, DvmDriveOption driveOption) {
        _sdDocumentManager = docManager;
        _driveOption = driveOption;
        return this;
    }

    @Override
    public boolean exportDocumentBinaryFromStorage(final String docId, final String toFile) {
        try {
            // A false result covers both a delegate that returned false and a caught exception.
            return _sdDocumentManager.exportDocumentBinaryFromStorage(docId, toFile);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR exportDocumentBinaryFromStorage: %s",
                    e.getMessage());
            return false;
        }
    }

    @Override
    public String generateDocumentId() {
        try {
            // Null means either the delegate returned null or it threw. Callers need to check
            // before using the id.
            return _sdDocumentManager.generateDocumentId();
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR generateDocumentId: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public String getDocumentIdFromEntityId(String entityId) {
       try {
            // The entity id is passed through unchanged. Null comes back both for a delegate null
            // and for a caught exception.
            return _sdDocumentManager.getDocumentIdFromEntityId(entityId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentIdFromEntityId: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public DvmDocumentManagerResult copyDocument(List<String> docIDs, List<Object> fromTags, List<Object> toTags) {
        // The result is created before the delegate call and captured by both blocks, which fill
        // it when the delegate invokes one of them. The method returns it after the delegate call
        // returns, so it carries data only from a block that has run by the time the caller reads
        // it. Otherwise it keeps its freshly constructed state.
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // The raw (List) casts drop the Object element type so the lists fit the delegate's
            // parameters. Elements are not checked here, so, by erasure, a wrong element type
            // would only surface later inside the delegate as a ClassCastException.
            _sdDocumentManager.copyDocument(docIDs, (List) fromTags, (List) toTags, new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    // The success argument is cast to a String-keyed map without a check. A
                    // non-map argument throws ClassCastException out of call(), which its throws
                    // Exception clause allows.
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    // The failure argument is passed along whatever its type; interpreting it is
                    // left to initWithErrorInfo.
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            // Any Exception that escapes the delegate call is only logged here, including one
            // raised by a block the delegate ran inside that call. The caller still receives the
            // result object, so this method does not throw Exception.
            CmLog.error("[DvmDocumentManager] :: ERROR copyDocument: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithDocId copyDocument(String docId, IDvmDocumentManagerProtocol toMgr, List<Object> toTags, boolean copiedShareFlg) {
        // The DvmDMResultWithDocId subtype is filled the same way as the plain result. Any id it
        // exposes comes only from initWithDictionary on the success argument.
        final DvmDMResultWithDocId result = new DvmDMResultWithDocId();
        try {
            // toMgr must be a DvmZenvitecCloudDocumentManager, because its private delegate is
            // read directly as the destination. Any other implementation makes the cast throw
            // ClassCastException, and a null toMgr throws NullPointerException. Both are logged
            // below and leave the result unfilled. The fifth argument is a fixed false.
            _sdDocumentManager.copyDocument(docId, ((DvmZenvitecCloudDocumentManager) toMgr)._sdDocumentManager,
                    (List) toTags, copiedShareFlg, false,
                    new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR copyDocument: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult moveDocument(List<String> docIDs, List<Object> fromTags, List<Object> toTags) {
        // Mirrors the list form of copyDocument step for step, and only the delegate method
        // differs. A change to how results are filled has to be repeated in every one of these
        // callback methods.
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            _sdDocumentManager.moveDocument(docIDs, (List) fromTags, (List) toTags, new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR moveDocument: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult moveDocumentToTrash(String docId) {
        // Wraps the single id in a one-element list so single and batch trashing share one path.
        // For example, "a1" becomes ["a1"] and reaches updateDocumentsTrashed with true. A null
        // docId is added as a null element, not rejected.
        List<String> list = new ArrayList<>();
        list.add(docId);
        return moveDocumentsToTrash(list);
    }

    @Override
    public DvmDocumentManagerResult moveDocumentsToTrash(List<String> docIdList) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // true marks the listed documents as trashed. restoreDocumentsFromTrash calls this
            // same delegate method with false, so the two methods differ only in this flag.
            _sdDocumentManager.updateDocumentsTrashed(docIdList, true, new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR moveDocumentsToTrash: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult deleteDocument(String docId) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Used both for ordinary deletion and by deleteDocumentInTrash. Nothing here checks
            // whether the document is in the trash.
            _sdDocumentManager.deleteDocument(docId, new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR deleteDocument: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult deleteDocumentInTrash(String docId) {
        // Goes straight to deleteDocument with no isInTrash check, so a document that is not in
        // the trash is deleted the same way.
        return deleteDocument(docId);
    }

    @Override
    public boolean isInTrash(String docId) {
        try {
            // False both when the document is not trashed and when the delegate throws.
            return _sdDocumentManager.isInTrash(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR isInTrash: %s",
                    e.getMessage());
            return false;
        }
    }

    @Override
    public DvmDocumentManagerResult restoreDocumentFromTrash(String docId) {
        // Same one-element wrapping as moveDocumentToTrash, feeding the batch restore. For
        // example, "a1" becomes ["a1"] with the trashed flag false.
        List<String> list = new ArrayList<>();
        list.add(docId);
        return restoreDocumentsFromTrash(list);
    }

    @Override
    public DvmDocumentManagerResult restoreDocumentsFromTrash(List<String> docIdList) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // false clears the trashed state that moveDocumentsToTrash set with true.
            _sdDocumentManager.updateDocumentsTrashed(docIdList, false, new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR restoreDocumentsFromTrash: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithDocId importDocumentBinaryToStorage(String importFile, String title, List<Object> tags, boolean copiedShareFlg) {
        final DvmDMResultWithDocId result = new DvmDMResultWithDocId();
        try {
            // Without an option map this overload uses the delegate's
            // importDocumentBinaryToStorage. The overload below routes to a different delegate
            // method.
            _sdDocumentManager.importDocumentBinaryToStorage(importFile, title, (List) tags, copiedShareFlg,
                    new SdSuccessBlock() {
                        @Override
                        public Void call() throws Exception {
                            Object arg = getArgument();
                            result.initWithDictionary((Map<String, Object>) arg);
                            return null;
                        }
                    }, new SdFailureBlock() {
                        @Override
                        public Void call() throws Exception {
                            Object arg = getArgument();
                            result.initWithErrorInfo( arg );
                            return null;
                        }
                    });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR importDocumentBinaryToStorage: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithDocId importDocumentBinaryToStorage(String importFile, String title, List<Object> tags, boolean copiedShareFlg, Map<String, Object> opt) {
        final DvmDMResultWithDocId result = new DvmDMResultWithDocId();
        try {
            // Passing opt selects importDocumentBinaryToStorageById on the delegate rather than
            // importDocumentBinaryToStorage. The map is forwarded without being read or copied
            // here.
            _sdDocumentManager.importDocumentBinaryToStorageById(importFile, title, (List) tags, copiedShareFlg, opt,
                    new SdSuccessBlock() {
                        @Override
                        public Void call() throws Exception {
                            Object arg = getArgument();
                            result.initWithDictionary((Map<String, Object>) arg);
                            return null;
                        }
                    }, new SdFailureBlock() {
                        @Override
                        public Void call() throws Exception {
                            Object arg = getArgument();
                            result.initWithErrorInfo( arg );
                            return null;
                        }
                    });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR importDocumentBinaryToStorage: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public void saveDocumentBinaryFileToStorage(File file, String docId) {
        try {
            // The method returns nothing, so a failed save is visible only in the log and the
            // caller gets no signal.
            _sdDocumentManager.saveDocumentBinaryFileToStorage(file, docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR exportDocumentBinaryFromStorage: %s",
                    e.getMessage());
        }
    }

    @Override
    public String makeDuplicatedTitleFrom(String title) {
        return null;
    }

    @Override
    public DvmDMResultWithDocId newNoteTemplateBasedOnNoteWithDocId(String docId, final NtNoteTemplateSettings noteTemplateSettings) {
        final DvmDMResultWithDocId result = new DvmDMResultWithDocId();
        try {
            // noteTemplateSettings is forwarded unchanged, and the outcome comes back only through
            // the blocks filling the returned result.
            _sdDocumentManager.newNoteTemplateBasedOnNoteWithDocId(docId, noteTemplateSettings,
                    new SdSuccessBlock() {
                        @Override
                        public Void call() throws Exception {
                            Object arg = getArgument();
                            result.initWithDictionary((Map<String, Object>) arg);
                            return null;
                        }
                    }, new SdFailureBlock() {
                        @Override
                        public Void call() throws Exception {
                            Object arg = getArgument();
                            result.initWithErrorInfo( arg );
                            return null;
                        }
                    });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR newNoteTemplateBasedOnNoteWithDocId: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithEditor editDocument(String docId, boolean isReadOnly) {
        final DvmDMResultWithEditor result = new DvmDMResultWithEditor();
        try {
            // isReadOnly is passed through as given. Any editor the caller gets comes from
            // initWithDictionary on the success argument, so an unfilled DvmDMResultWithEditor
            // means neither block ran before return.
            _sdDocumentManager.editDocument(docId, isReadOnly,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR editDocument: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithEditor openEditorForQuickEdit(String docId) {
        final DvmDMResultWithEditor result = new DvmDMResultWithEditor();
        try {
            // Same editor-result pattern as editDocument, but there is no read-only choice to
            // pass.
            _sdDocumentManager.openEditorForQuickEdit(docId,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR openEditorForQuickEdit: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithEditor editCopiedDocument(String docId) {
        final DvmDMResultWithEditor result = new DvmDMResultWithEditor();
        try {
            // Same editor-result pattern, delegating to editCopiedDocument with only the id.
            _sdDocumentManager.editCopiedDocument(docId,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR editCopiedDocument: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithEditor copyDocumentFromSheetTemplate(String docId, ArrayList<Object> tags) {
        final DvmDMResultWithEditor result = new DvmDMResultWithEditor();
        try {
            // No raw cast is needed here, so the delegate's parameter already accepts the
            // ArrayList<Object> as given. The other copyDocumentAsNew forms cast their tags to a
            // raw List.
            _sdDocumentManager.copyDocumentFromSheetTemplate(docId, tags,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR copyDocumentFromSheetTemplate: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithEditor copyDocumentAsNew(String docId, ArrayList<Object> tags) {
        final DvmDMResultWithEditor result = new DvmDMResultWithEditor();
        try {
            // The raw cast lets the ArrayList<Object> pass where the delegate takes a differently
            // typed List. The overload below picks a delegate variant by a boolean instead of a
            // tag list.
            _sdDocumentManager.copyDocumentAsNew(docId, (List) tags,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR copyDocumentAsNew: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithEditor copyDocumentAsNew(String docId, boolean giveTag) {
        final DvmDMResultWithEditor result = new DvmDMResultWithEditor();
        try {
            // giveTag takes the place of a tag list. How it is applied is decided entirely by the
            // delegate.
            _sdDocumentManager.copyDocumentAsNew(docId, giveTag,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR copyDocumentAsNew: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDMResultWithEditor copyDocumentAsNew(String docId, ArrayList<Object> tags, IDvmDocumentManagerProtocol toDrive) {
        final DvmDMResultWithEditor result = new DvmDMResultWithEditor();
        try {
            // Same restriction as the two-manager copyDocument: toDrive must be a
            // DvmZenvitecCloudDocumentManager. Otherwise the cast fails, is logged, and the result
            // is returned unfilled.
            _sdDocumentManager.copyDocumentAsNew(docId, (List) tags, ((DvmZenvitecCloudDocumentManager) toDrive).sdDocumentManager(),  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR copyDocumentAsNew: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult closeDocument(IDvmDocumentEditor editor, DmDocumentManagerCloseMode mode) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // editor and mode are forwarded unchanged. Success or failure is reported only through
            // the returned result or the log, so the caller has to inspect the result to learn
            // whether closing succeeded.
            _sdDocumentManager.closeDocument(editor, mode,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR closeDocument: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public String turnOnEditFlag(String docId, boolean force) {
        try {
            // Returns the delegate's string as is, or null when it throws. force is forwarded
            // unchanged.
            return _sdDocumentManager.turnOnEditFlag(docId, force);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR turnOnEditFlag: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public void turnOffEditFlag(String docId) {
        try {
            // A failure to clear the flag is only logged, and no return value tells the caller.
            _sdDocumentManager.turnOffEditFlag(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR turnOffEditFlag: %s",
                    e.getMessage());
        }
    }

    @Override
    public boolean isLatestRevision(String docId, SdRequestCanceller canceller) {
        try {
            // canceller is forwarded untouched. False covers both a document that is not at its
            // latest revision and a caught exception.
            return _sdDocumentManager.isLatestRevision(docId, canceller);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR isLatestRevision: %s",
                    e.getMessage());
            return false;
        }
    }

    @Override
    public boolean lockDocument(String docId) {
        try {
            // False covers both a delegate refusal and a caught exception, so a caller cannot tell
            // a refused lock from an error.
            return _sdDocumentManager.lockDocument(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR lockDocument: %s",
                    e.getMessage());
            return false;
        }
    }

    @Override
    public void unlockDocument(String docId) {
        try {
            // Like turnOffEditFlag, a failure here is only logged and nothing is returned.
            _sdDocumentManager.unlockDocument(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR unlockDocument: %s",
                    e.getMessage());
        }
    }

    @Override
    public boolean isThumbnailMissingForDocument(String docId, String contentsRevision) {
        try {
            // Backed by the delegate's isNothingThumbnailDocument with the same id and revision. A
            // caught exception yields false, which reads as the thumbnail not being missing.
            return _sdDocumentManager.isNothingThumbnailDocument(docId, contentsRevision);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR isThumbnailMissingForDocument: %s",
                    e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isDisplayedMultiFolders(String docId) {
        try {
            // False on exception, which is the same answer as a document shown in a single folder.
            return _sdDocumentManager.isDisplayedMultiFolders(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR isDisplayedMultiFolders: %s",
                    e.getMessage());
            return false;
        }
    }

    @Override
    public DvmDocumentMetaDataBean getDocumentInfo(String docId) {
        try {
            // Null means the delegate returned null or threw.
            return _sdDocumentManager.getDocumentInfo(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentInfo: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public List<DvmDocumentMetaDataBean> getDocumentsInfo(List<String> docIds) {
        try {
            // Null rather than an empty list on failure, so callers iterating the result must
            // check for null.
            return _sdDocumentManager.getDocumentsInfo(docIds);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentsInfo: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public DvmDocumentManagerResult updateDocumentTitle(String docId, String title) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Standard callback pattern. The new title is passed through unchanged, with no
            // trimming or empty check here.
            _sdDocumentManager.updateDocumentTitle(docId, title,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR updateDocumentTitle: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public String getDocumentSearchData(String docId) {
        try {
            // Returns the delegate's string as is, or null on a caught exception.
            return _sdDocumentManager.getDocumentSearchData(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentSearchData: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public List<String> getDocumentIDsFromRoom(String roomId, String companyId) {
        try {
            // roomId and companyId go through unchanged. Null comes back on failure rather than an
            // empty list.
            return _sdDocumentManager.getDocumentIDsFromRoom(roomId, companyId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentIDsFromRoom: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public DvmDMResultWithOfflineFlag getDocumentContents(String docId, SdRequestCanceller canceller) {
        // The offline-flag result subtype is filled by the same two blocks. canceller is forwarded
        // unchanged to the delegate.
        final DvmDMResultWithOfflineFlag result = new DvmDMResultWithOfflineFlag();
        try {
            _sdDocumentManager.getDocumentContents(docId, canceller,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentContents: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult setDisplayPriorityToDocuments(List<String> idList, boolean displayPriority) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // The whole id list and the single displayPriority flag go to the delegate in one
            // call, so all listed documents get the same flag.
            _sdDocumentManager.setDisplayPriorityToDocuments(idList, displayPriority,
                new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR setDisplayPriorityToDocuments: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public String getDocumentIconImageFile(String docId) {
        try {
            // Backed by the delegate's getDocumentIconImagePath. The string is whatever path the
            // delegate builds, or null on a caught exception.
            return _sdDocumentManager.getDocumentIconImagePath(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentIconImageFile: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public String thumbnailPathWithDocId(String docId, String contentsRevision, Date contentsUpdate) {
        try {
            // Takes the same id, revision and date as saveDocumentThumbnailWithData. Null means
            // the delegate returned null or threw.
            return _sdDocumentManager.thumbnailPathWithDocId(docId, contentsRevision, contentsUpdate);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR thumbnailPathWithDocId: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public String contentsPathWithDocId(String docId) {
        try {
            return _sdDocumentManager.contentsPathWithDocId(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR contentsPathWithDocId: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public boolean saveDocumentThumbnailWithData(byte[] data, String docId, String contentsRevision, Date contentsUpdate) {
        try {
            // The byte array is forwarded as given, with no length or null check here. False
            // covers a delegate false and a caught exception.
            return _sdDocumentManager.saveDocumentThumbnailWithData(data, docId, contentsRevision, contentsUpdate);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR saveDocumentThumbnailWithData: %s",
                    e.getMessage());
            return false;
        }
    }

    @Override
    public List<String> getDocumentIDs(List<Object> folderNamesOfPath, DvmDocumentSearchConditions searchConditions) {
        // Forwards offset 0 and limit 0. getDocumentCount asks the delegate with the same pair, so
        // its count equals the size of the list this returns for the same path and conditions.
        return getDocumentIDs(folderNamesOfPath, searchConditions, 0, 0);
    }

    @Override
    public List<String> getDocumentIDs(List<Object> tagsOfPath, DvmDocumentSearchConditions searchConditions, long offset, long limit) {
        try {
            // offset and limit are forwarded without a range check, so negative values reach the
            // delegate unchanged.
            return _sdDocumentManager.getDocumentIds((List) tagsOfPath, searchConditions, offset, limit);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentIDs: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public List<String> getDocumentIDsInFolder(List<Object> tagsOfPath, String mimeType) {
        try {
            // Takes a single MIME type, whereas getDocumentCountInFolder takes a list of them.
            return _sdDocumentManager.getDocumentIdsInFolder((List) tagsOfPath, mimeType);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentIDsInFolder: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public long getDocumentCount(List<Object> tagsOfPath, DvmDocumentSearchConditions searchConditions) {
        // Counts by fetching the id list with offset 0 and limit 0 and taking its size. For
        // example, three matching ids give 3. A null list and a caught exception both give 0, the
        // same as no matches.
        long docCount;
        try {
            final List<String> lst = _sdDocumentManager.getDocumentIds((List) tagsOfPath, searchConditions, 0, 0);
            if (lst != null) {
                docCount = lst.size();
            } else {
                // A null list is reported as zero rather than as an error.
                return 0;
            }
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentCount: %s",
                    e.getMessage());
            return 0;
        }
        return docCount;
    }

    @Override
    public long getDocumentCountInFolder(List<Object> folderNamesOfPath, List<String> mimeTypes) {
        try {
            // Unlike getDocumentCount, this asks the delegate for the count directly instead of
            // sizing an id list. A caught exception yields 0.
            return _sdDocumentManager.getDocumentCountInFolder((List) folderNamesOfPath, mimeTypes);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getDocumentCountInFolder: %s",
                    e.getMessage());
            return 0;
        }
    }

    @Override
    public String getRoomId(String docId) {
        try {
            // Null means the delegate returned null or threw.
            return _sdDocumentManager.getRoomId(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getRoomId: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public String getChangedShareNoteInfoListInJsonString() {
        try {
            // The JSON string comes straight from the delegate and is not parsed here. It is null
            // on a caught exception.
            return _sdDocumentManager.getChangedShareNoteInfoListInJsonString();
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getChangedShareNoteInfoListInJsonString: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public boolean isNewOpenDocument(String docId) {
        try {
            // False on exception, the same as for a document that is not newly opened.
            return _sdDocumentManager.isNewOpenDocument(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR isNewOpenDocument: %s",
                    e.getMessage());
            return false;
        }
    }

    @Override
    public DvmDocumentManagerResult setTagToDocument(String docId, List<Object> tagNameArray) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // The raw cast passes the tag names through unchecked. The outcome comes back only
            // through the filled result.
            _sdDocumentManager.setTagToDocument(docId, (List) tagNameArray,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR setTagToDocument: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public List<Object> getTagNameListForDocument(String docId) {
        try {
            // The raw cast retypes the delegate's list as List<Object>. No copy is made in this
            // method.
            return (List) _sdDocumentManager.getTagNameListForDocument(docId);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getTagNameListForDocument: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public DvmDocumentManagerResult createTag(DvmTagBean tag) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Standard callback pattern. The tag bean is forwarded as is.
            _sdDocumentManager.createTag(tag,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR createTag: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult deleteTags(List<Object> tagNameArray) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Same raw-cast and callback pattern as setTagToDocument, with the whole name list
            // sent in one delegate call.
            _sdDocumentManager.deleteTags((List) tagNameArray,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR deleteTags: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult updateTag(DvmTagBean tag) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Same as createTag but delegating to updateTag.
            _sdDocumentManager.updateTag(tag,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR updateTag: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult renameTag(String beforeName, String afterName, Integer color) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Backed by the delegate's reNameTag. color is a nullable Integer forwarded as is, so
            // a null reaches the delegate unchanged.
            _sdDocumentManager.reNameTag(beforeName, afterName, color,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR renameTag: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult reorderTag(List<Object> tagNameArray) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Backed by the delegate's reOrderTag. The list order given by the caller is passed
            // through unchanged.
            _sdDocumentManager.reOrderTag((List) tagNameArray,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR reorderTag: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmTagBean getTag(String tagName) {
        try {
            // Null means no tag came back from the delegate or it threw.
            return _sdDocumentManager.getTag(tagName);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getTag: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public List<DvmTagBean> getTagList() {
        try {
            // Null rather than an empty list on failure.
            return _sdDocumentManager.getTagList();
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getTagList: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public List<DvmTagBean> getTagsInFolder(String absPath) {
        try {
            // absPath is passed as a string path, whereas the folder-moving methods take tag
            // lists.
            return _sdDocumentManager.getTagsInFolder(absPath);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getTagsInFolder: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public List<DvmTagBean> getTagsForRenameAtFolder(String absPath) {
        try {
            // Same string-path form as getTagsInFolder. Null on a caught exception.
            return _sdDocumentManager.getTagsForRenameAtFolder(absPath);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getTagsForRenameAtFolder: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public List<DvmFolderBean> getSubFolderList(String parentPath) {
        try {
            // Null on a caught exception, so callers walking the folder tree must check for it.
            return _sdDocumentManager.getSubFolderList(parentPath);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getSubFolderList: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public List<Object> getAbsPathMatchTags(List<Object> tags) {
        try {
            // Raw casts are applied in both directions, so neither the input nor the returned
            // elements are type-checked here.
            return (List) _sdDocumentManager.getAbsPathMatchTags((List) tags);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR getAbsPathMatchTags: %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public DvmDocumentManagerResult createFolder(DvmFolderBean bean) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Standard callback pattern. The folder bean is forwarded as is.
            _sdDocumentManager.createFolder(bean,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR createFolder: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult deleteFolder(String absPath) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Identifies the folder by absolute path. reorderFolderIn, copyFolderFrom,
            // moveFolderFrom and renameFolder identify folders by tag lists instead.
            _sdDocumentManager.deleteFolder(absPath,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR deleteFolder: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult reorderFolderIn(List<Object> parentTags, List<Object> childrenOrder) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Backed by the delegate's reOrderFolderIn. Both lists are raw-cast and forwarded
            // without checks.
            _sdDocumentManager.reOrderFolderIn((List) parentTags, (List) childrenOrder,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR reorderFolderIn: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult copyFolderFrom(List<Object> fromTags, List<Object> toParentTags, List<Object> toParentChildrenOrder, boolean withCopyDocuments) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // All three tag lists are raw-cast. withCopyDocuments is forwarded unchanged, so the
            // delegate decides whether documents travel with the folder.
            _sdDocumentManager.copyFolderFrom((List) fromTags, (List) toParentTags, (List) toParentChildrenOrder, withCopyDocuments,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR copyFolderFrom: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult moveFolderFrom(List<Object> fromTags, List<Object> toParentTags, List<Object> toParentChildrenOrder, boolean withMoveDocuments) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // Same shape as copyFolderFrom, with withMoveDocuments forwarded unchanged.
            _sdDocumentManager.moveFolderFrom((List) fromTags, (List) toParentTags, (List) toParentChildrenOrder, withMoveDocuments,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR moveFolderFrom: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult renameFolder(List<Object> fromTags, String name) {
        final DvmDocumentManagerResult result = new DvmDocumentManagerResult();
        try {
            // The new name is passed as given, and fromTags identifies the folder.
            _sdDocumentManager.renameFolder((List) fromTags, name,  new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithDictionary((Map<String, Object>) arg);
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    Object arg = getArgument();
                    result.initWithErrorInfo( arg );
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR renameFolder: %s",
                    e.getMessage());
        }
        return result;
    }

    @Override
    public DvmDocumentManagerResult migration() {
        return null;
    }

    @Override
    public boolean needSyncFlag(boolean withoutSending) {
        try {
            // The guarded form of the check that isCloudServiceSyncNeeded makes with false. Here a
            // delegate exception yields false instead of propagating.
            return _sdDocumentManager.needSyncFlag(withoutSending);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR needSyncFlag: %s",
                    e.getMessage());
            return false;
        }
    }

    @Override
    public void clearNeedSyncFlag() {
        // No try/catch here, so a delegate exception, or a NullPointerException before
        // initialization, reaches the caller.
        _sdDocumentManager.clearNeedSyncFlag();
    }

    @Override
    public boolean checkUpdate() {

        try {
            // False on a caught exception, the same as no update being found.
            return _sdDocumentManager.checkUpdate();
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR checkUpdate: %s",
                    e.getMessage());
            return false;
        }
    }

    /**************************************************************************/
    /* Member Methods */
    /**************************************************************************/


    /*! メンバーをクリアします。
      サインアウトしたあとにこのメソッドを呼び出すことで、ワークスペースに登録してあるメンバーをクリアすることができます。
    */
    @Override
    public void clearMembers(){

        try {
            // A failure is only logged, so the caller cannot tell whether the members were
            // cleared.
            _sdDocumentManager.clearMembers();
        } catch (Exception e){
            CmLog.error("[DvmDocumentManager] :: ERROR clearMembers: %s",
                    e.getMessage());
        }
    }


    /*! メンバーを取得します。
      @return ワークスペースに登録してあるメンバーをMapのリストで返します。
      Mapはデータベースカラム名をキーに持ちます。
    */
    @Override
    public List<Map<String, Object>> memberList(){

        try {
            // Null on a caught exception rather than an empty list.
            return _sdDocumentManager.memberList();
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR memberList: %s",
                    e.getMessage());
            return null;
        }
    }


    /*! メンバーを取得します。
      @return ワークスペースに登録してあるメンバーをMapの辞書で返します。
      キーはuser_idです。Mapはデータベースカラム名をキーに持ちます。
    */
    @Override
    public Map<String, Object> memberMap(){

        try {
            // Null on a caught exception rather than an empty map.
            return _sdDocumentManager.memberMap();
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR memberMap: %s",
                    e.getMessage());
            return null;
        }
    }

    /*! 正規化されたメンバー名辞書を返します。
      ログイン済み組織メンバーのみの辞書となります。
      存在しない場合は作成します。
    */
    @Override
    public Map<String, Object> normalizedMemberNameMapCache(){

        try {
            // Null on a caught exception. Any build-on-demand happens inside the delegate.
            return _sdDocumentManager.normalizedMemberNameMapCache();
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR normalizedMemberNameMapCache: %s",
                    e.getMessage());
            return null;
        }

    }

    /*! 正規化されたメンバー名辞書を作成します。
   */
    @Override
    public  Map<String, Object> updateNormalizedMemberNameMapCache(){

        try {
            // Returns the map the delegate produces, or null on a caught exception.
            return _sdDocumentManager.updateNormalizedMemberNameMapCache();
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR updateNormalizedMemberNameMapCache: %s",
                    e.getMessage());
            return null;
        }
    }

    /*! 正規化された非ログイン済み組織メンバー名辞書を返します。
	  非ログイン済み組織メンバーを含んだ辞書となります。
	  存在しない場合は作成します。
	 */

    @Override
    public Map<String, Object> nonMemberNameMapCache() {
        try {
            // Null on a caught exception. Any build-on-demand happens inside the delegate.
            return _sdDocumentManager.nonMemberNameMapCache();
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR nonMemberNameMapCache: %s",
                    e.getMessage());
            return null;
        }
   }

    /*! 非ログイン済み組織メンバー辞書を作成します。
     */
    @Override
    public  Map<String, Object> updateNonMemberNameMapCache(List<String> addingNonMembers){

        try {
            // addingNonMembers is forwarded unchanged. Null comes back on a caught exception.
            return _sdDocumentManager.updateNonMemberNameMapCache(addingNonMembers);
        } catch (Exception e) {
            CmLog.error("[DvmDocumentManager] :: ERROR updateNonMemberNameMapCache: %s",
                    e.getMessage());
            return null;
        }
    }

}
