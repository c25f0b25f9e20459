package com.zenvitec.nt;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtFactory;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

    /**
     * Only version 1 of each listed undo type is accepted. Unknown types are logged and rejected.
     */
    private static class NoteUndoPerformer extends NtControllerUndoPerformer {
        @Override
        public boolean checkUndoModelVersion(IModel inUndoDataModel) {
            String modelType = inUndoDataModel.getModelType();
            int modelVersion = inUndoDataModel.getVersion();

            if (modelType.equals("pageundo")) {
                return (1 == modelVersion);
            } else if (modelType.equals("addpagesundo")) {
                return (1 == modelVersion);
            } else if (modelType.equals("removepagesundo")) {
                return (1 == modelVersion);
            } else if (modelType.equals("movepageundo")) {
                return (1 == modelVersion);
            } else if (modelType.equals("applytemplateundo")) {
                return (1 == modelVersion);
            } else if (modelType.equals("schoolpagetypeundo")) {
                return (1 == modelVersion);
            } else {
                CmLog.info("[" + modelType +"] unsupported version : " + modelVersion);
            }

            return false;
        }
    }
    private class NoteNoNeedUpdatePageThumbnailUndo implements INoNeedCurrentPageUndo {
    }

    // Stands in for a page when collecting pasteboard extras per page.
    public class NtBogusTaggableObject implements CtTaggableObject {
        String _pageId;
        public NtBogusTaggableObject(String pageId) {
            _pageId = pageId;
        }

        @Override
        public CtObjectType getObjectType() { return CtObjectType.CT_OBJTYPE_PAGE; }
        @Override
        public String getObjectId() { return _pageId; }

        @Override
        public RectEx getObjectBounds() { return new RectEx(); }
        @Override
        public Sprite getObjectSprite() { return null; }
        @Override
        public CtTaggableObject getOwnerUnit() { return null; }

        @Override
        public CtTaggableObject getParentObject() { return null; }
    }

    /**
     * A negative or missing "pageIndex" does nothing, and an index at or past the page count also
     * does nothing. The "rect" key takes precedence over "zoom" and "offset". When none of them is
     * given, the view scrolls to the left-top corner.
     */
    private void handlePageJump(CmContext context) {
        final CmContext _context = context;

        int pageIndex = context.getExtData("pageIndex", -1).intValue();
        if (pageIndex < 0)
            return;

        if (pageIndex < this.getNumberOfPages()) {
            if (this.getCurrentPageIndex() != pageIndex) {
                this.setCurrentPageIndex(pageIndex, DfPageController.WaType.UNDEFINED, null, new IAction1<Boolean>() {
                    @Override
                    public void perform(Boolean arg) {
                        // A true result marks the context cancelled, so the viewport steps below
                        // are skipped. A false result posts any Runnable found under
                        // "completionBlock" to the viewport.
                        if (arg)
                            _context.setExtData("cancel", true);

                        if (!arg) {
                            Object obj = _context.getExtData("completionBlock");
                            if (obj != null && obj instanceof Runnable)
                                NtNoteController.this.getViewport().post((Runnable)obj);
                        }
                    }
                });
                if (context.getExtData("cancel") != null)
                    return;
            }
            NtPageController page = this.getCurrentPage();
            boolean performed = false;
            if (null != context.getExtData("rect")) {
                RectF rect = (RectF)context.getExtData("rect");
                page.fitToRect(rect);
                performed = true;
            } else {
                if (null != context.getExtData("zoom")) {
                    float zoom = CmUtils.toFloat(context.getExtData("zoom"));
                    page.setZoom(zoom, true);
                    performed = true;
                }
                if (null != context.getExtData("offset")) {
                    PointF offset = (PointF)context.getExtData("offset");
                    page.setViewportOffset(offset, false);
                    performed = true;
                }
            }
            if (!performed)
                this.scrollWhenPageChange("leftTop");
        }
    }
    public void closeDetailWindowAndEnsurePenMode() {
        NtEditorWindowController windowCtl = NtEditorWindowController.getInstance();
        if (null != windowCtl) {
            windowCtl.closeDetailWindowAndEnsurePenMode();
        }
    }

    /**
     * A missing or negative "page" falls back to the current page. The new page is built from that
     * page's model and goes right after it. A page with no school page type gets the default from
     * user defaults, which is 1 if unset.
     */
    private void handleNewPage(CmContext context) {
        this.closeDetailWindowAndEnsurePenMode();

        int pageIndex = -1;
        String scrollTo = null;
        if (null != context) {
            pageIndex = context.getExtData("page", -1).intValue();
            scrollTo = context.getExtData("scrollTo", null);
        }

        if (pageIndex < 0)
            pageIndex = this.getCurrentPageIndex();

        NtPageController page = getPage(pageIndex);
        if (null == page) {
            CmLog.error("NtNoteController::handleNewPge invalid page index.");
            return;
        }

        IModel pageModel = page.getModel();
        IModel newPageModel = NtDocumentTemplate.newPageFromModel(this.getModelManager(), pageModel);
        newPageModel.setProperty("forSchoolPageType", pageModel.getPropertyAsInt("forSchoolPageType",
                NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1)) );
        List<IModel> addedModels = new ArrayList<IModel>();
        addedModels.add(newPageModel);
        addPagesCore(addedModels, pageIndex, scrollTo, true, false, null);

        // When no scroll target is given, the view goes to the left-top corner.
        if (null == scrollTo)
            this.scrollWhenPageChange("leftTop");
    }

    private void handlePastePage(CmContext context) {
        this.closeDetailWindowAndEnsurePenMode();

        File clipboardFile = NtNoteDataProvider.getClipboard(CmUtils.getApplicationContext(), 1);
        if (clipboardFile == null)
            return;

        insertPagesCore(clipboardFile, context);
    }

    private void insertPagesCore(File fromFile, CmContext context) {

        Map<String, Object> extras = new HashMap<String, Object>();
        List<IModel> addedModels = null;
        try {
            addedModels = NtPasteDataUtil.importModelsFromFile(fromFile, this.getDocument(), new NtPasteDataUtil.IPreChecker() {
                @Override
                public void preCheck(IModel inRootModel) {
                    // Only a "pbpage" root of version 1 is accepted. Anything else aborts the
                    // paste with only a log entry.
                    if(!inRootModel.getModelType().equals("pbpage")) {
                        throw new CmException("AP0013", "unsupported data in handlePastePage");
                    }
                    if(1 != inRootModel.getVersion()) {
                        throw new CmException("AP0014", "unsupported versionin handlePastePage");
                    }
                }
            }, extras);
        } catch (Exception e) {
            CmLog.error(e, "failed to retrieve page data in pasteboard.");
            return;
        }
        if (null != addedModels) {
            // A missing context or a negative "pageIndex" inserts after the current page.
            int pageIndex = (null != context) ? context.getExtData("pageIndex", -1).intValue() : -1;
            if (pageIndex < 0)
                pageIndex = this.getCurrentPageIndex();
            addPagesCore(addedModels, pageIndex, null, true, true, extras);
        }
    }
    /**
     * Runs on a background task and returns before any page is inserted. Pages go in after index
     * inNthToInsert, so the first new page lands at inNthToInsert + 1. inCurrentToLast selects the
     * last inserted page as current, otherwise the first. When inExtras is non-null, its keys must
     * carry the source page id as a suffix.
     */
    public void addPagesCore(final List<IModel> inAddedModels, final int inNthToInsert, final String inScrollToPlace, final boolean inCurrentToLast, final boolean inComeFromPasteboard, final Map<String, Object> inExtras) {
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            public void run() {
                EditContext editContext = null;
                boolean undoable = !NtNoteController.this.isCollabo();
                if (undoable)
                    editContext = NtNoteController.this.beginEdit(new NoteNoNeedUpdatePageThumbnailUndo());
                NtNoteController.this.readyCanonicalPageList();

                IModel undoDataModel = null;

                if (undoable) {
                    undoDataModel = NoteUndoPerformer.makeNewUndoModelForController(NtNoteController.this, "addpagesundo", 1);
                    undoDataModel.setProperty("a", inAddedModels);
                    undoDataModel.setProperty("i", inNthToInsert);
                    int currentPageIndex = NtNoteController.this.getCurrentPageIndex();
                    // The saved current index is shifted when the insertion point lies before it.
                    // For example, current page 5 with 3 pages inserted after index 2 is stored as
                    // 8, so undo can restore the same page.
                    if (inNthToInsert < currentPageIndex)
                        currentPageIndex = currentPageIndex + inAddedModels.size();
                    undoDataModel.setProperty("p", currentPageIndex);
                }
                int pageIndex = inNthToInsert;
                INtEditor editor = NtNoteController.this.getEditorDelegate();
                editor.setStopUpdateListLabel(true);
                try {
                    for (IModel pageModel : inAddedModels) {
                        // Increment first because insertion is after inNthToInsert. For example,
                        // inNthToInsert 2 with two models inserts at 3 and 4, and pageIndex ends
                        // at the last inserted index.
                        ++pageIndex;
                        NtNoteController.this.insertPageAt(pageIndex, pageModel);
                        NtPageController pageController = CmUtils.as(NtNoteController.this._document.getControllerOf(pageModel), NtPageController.class);
                        if (null != pageController)
                            pageController.updateThumbnail(inComeFromPasteboard);
                    }
                    // Note-level extras are applied first. Then each new page gets only the extras
                    // whose key ends with its old page id, with that suffix removed.
                    if (null != inExtras) {
                        NtNoteController.this.applyPasteboardExtras(inExtras, inNthToInsert);
                        Map<String, String> unitIdTransTable = (Map<String, String>) inExtras.get("conv_unit");
                        for (IModel pageModel : inAddedModels) {
                            NtPageController pageController = (NtPageController) NtNoteController.this._document.getControllerOf(pageModel);
                            // Pasted pages get new ids, so the old id is recovered through the
                            // "conv_unit" table to match the suffix set when the extras were made.
                            String oldPageId = NtPasteboardExtrasUtil.oldPageIdFromNewPageId(pageController.getPageId(), unitIdTransTable);
                            pageController.applyPasteboardExtras(NtPasteboardExtrasUtil.convertKey(inExtras,
                                    NtPasteboardExtrasUtil.extraKeySelectorWithSuffix(oldPageId),
                                    NtPasteboardExtrasUtil.extraKeyConverterRemoveSuffix(oldPageId)));
                        }
                    }

                    // The undo record is added before the current page changes, and it holds the
                    // current index computed earlier.
                    if (undoable)
                        editContext.addUndo(undoDataModel, true);
                    if (inCurrentToLast) {
                        NtNoteController.this.setCurrentPageIndex(pageIndex);
                    } else {
                        NtNoteController.this.setCurrentPageIndex(inNthToInsert + 1);
                    }

                    if (null != inScrollToPlace) {
                        NtNoteController.this.scrollWhenPageChange(inScrollToPlace);
                    }
                } finally {
                    if (undoable)
                        NtNoteController.this.endEdit(editContext);
                    else
                        ((NtDocument) NtNoteController.this._document).setSaveOnEnd(true);
                    editor.setStopUpdateListLabel(false);
                    editor.updatePageLabel();
                }

                NtNoteController.this.processAfterCurrentPageChanged(true);

                if (NtNoteController.this.isDirectable()) {
                    NtInsertPagesDirectionData insertPagesDirectionData = NtInsertPagesDirectionData.newDirectionDataWithModelManager(NtNoteController.this.getModelManager());
                    // The direction is sent with the id of the page that precedes the inserted
                    // pages.
                    insertPagesDirectionData.insertPageModels(inAddedModels, NtNoteController.this.getPage(inNthToInsert).getPageId());
                    NtNoteController.this.sendInsertPagesDirection(insertPagesDirectionData);
                }
            }
        });
    }
    /**
     * If called off the background thread, this re-posts itself there and returns at once. On a
     * not-logged-in error it retries the whole call after login. Other errors are reported on the
     * UI thread, except cancellation, which is silent.
     */
    public void addPageWithDoc(final String docID,final String driveID){

        CmTaskManager tm = CmTaskManager.getInstance();
        if(!tm.isBackgroundThread()) {
            tm.runOnBackground(new Runnable(){
                @Override
                public void run(){
                    addPageWithDoc(docID,driveID);
                }
            });
            return;
        }

        final SdDriveDocumentManager sddmgr = DvmUtil.sdDocumentManager(driveID);

        final Mutable<IDvmDocumentEditor> editor = new Mutable<IDvmDocumentEditor>(null);
        sddmgr.getDocumentContents(docID, new SdRequestCanceller(), new SdSuccessBlock(){
            @Override
            public Void call() throws Exception {
                sddmgr.quickViewDocument(docID,new SdSuccessBlock() {
                    @Override
                    public Void call() throws Exception {
                        Map<String, Object> doc = (Map<String, Object>)getArgument();
                        editor.setValue((IDvmDocumentEditor) doc.get("editor"));
                        return null;
                    }
                },null);
                return null;
            }
        },new SdFailureBlock(){
            @Override
            public Void call() throws Exception {
                final SdError error = (SdError)getArgument();

                if( error.getErrCode() == DvmErrCode.NotLoginError ){
                    tryUserLogin(new Runnable() {
                        @Override
                        public void run() {
                            CmTaskManager tm = CmTaskManager.getInstance();
                            tm.safeRunOnUIThread(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    addPageWithDoc(docID, driveID);
                                    return null;
                                }
                            });
                        }
                    });
                } else if(error.getErrCode() != DvmErrCode.RequestCancelError) {
                    CmTaskManager tm = CmTaskManager.getInstance();
                    tm.safeRunOnUIThread(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            FragmentActivity rootActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                            if(rootActivity != null)
                                CabinetUtils.sdErrorAnalize(rootActivity,error);
                            return null;
                        }
                    });
                }
                return null;
            }

        });


        // The editor is read right after the request returns. If the success callbacks did not set
        // it by then, nothing is pasted.
        final IDvmDocumentEditor editor2 = editor.getValue();
        if(editor2 == null)
            return;

        int localpageIndex = getCurrentPageIndex();
        try{

            IModelManager modelMgr = editor2.getModelManager();
            IModel rootModel = modelMgr.getRootModel();
            String password = rootModel.getPropertyAsString("password");
            // For a password-protected document, the paste stops unless the password check passes.
            if( password != null ){
                if( UiPasswordDialog.checkPassword(password) == null )
                    return;
            }

            pastePageFromModelManager(editor2.getModelManager(),localpageIndex,false,false);
        }catch(Throwable e){
            CmLog.error(e,"NtNoteController.addPageWithDoc");
        }finally {
            DvmUtil.closeDocument(editor2, DmDocumentManagerCloseMode.Discard);
        }
    }
    /**
     * Closes the given editor with Discard even though the paste runs on a background task started
     * inside pastePageFromModelManager.
     */
    public void insertToCurrentPage( IDvmDocumentEditor editor ) {
        try{
            pastePageFromModelManager(editor.getModelManager(), getCurrentPageIndex(), true, false);
        } catch(Throwable e) {
            CmLog.error(e, "NtNoteController.insertToCurrentPage");
        } finally {
            DvmUtil.closeDocument(editor, DmDocumentManagerCloseMode.Discard);
        }
    }
    private void handleInsertDocument(final CmContext context) {
        // The insert is refused, with a dialog, only when both new-page and import-document are
        // unavailable.
        if (!this.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_NEW_PAGE) &&
                !this.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_IMPORT_DOCUMENT)) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    CmUtils.confirmDialog(NtNoteController.this.getEditorDelegate().getActivity(), R.string.Msg_OperationCouldntBeCompleted, 0, null);
                }
            });
            return;
        }

        IDvmDocumentEditor insertedDoc = context.getExtData("insDoc", null);
        if (null != insertedDoc) {
            this.insertToCurrentPage(insertedDoc);
        }
    }

    private void handleChangeNoteSettingsVerticalWriting(final CmContext context) {
        // Toggles the current vertical-writing setting. Note templates store it in the template
        // settings, and other documents store it in the document settings.
        this.setNoteSettingsVerticalWriting(!this.getTextUnitSettings().getTextUnitVerticalWriting());
        NtEditorWindowController.getInstance().hover_refresh();
    }
    public void setNoteSettingsVerticalWriting(boolean vertical) {
        NtDocument document = this.getDocument();
        if (CabinetUtils.isNoteTemplate(document.getDocumentEditor().getDriveID(), document.getDocumentEditor().getDocumentID())) {
            NtNoteTemplateSettings settings = new NtNoteTemplateSettings();
            settings.applyFromModelMgr(document.getDocumentEditor().getModelManager());
            settings.textUnitStyles.verticalWriting = vertical;
            settings.applyToModelMgr(document.getDocumentEditor().getModelManager());
        } else {
            NtDocumentSettings docSettings = (NtDocumentSettings)document.getDocumentSettingsForType("MMJNtDocumentSettings");
            docSettings.setTextUnitVerticalWriting(vertical);
        }
        document.setSaveOnEnd(true);
    }

    protected void tryUserLogin(final Runnable callback) throws Exception{
        FragmentActivity topLevelActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if(topLevelActivity != null){
            CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {
                @Override
                public void callBack(CsResponseBaseAbstract result) {
                    // The callback runs only for a non-null result with error code 0. With no
                    // current activity, nothing happens and the callback never runs.
                    if(result == null)
                        return;
                    if(result.errorCode == 0) {
                        callback.run();
                    }
                }
            },CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD,topLevelActivity);
        }
    }

    /**
     * Pages are copied by exporting them to a temporary file and re-importing it, so they get new
     * ids in this document. The file is deleted afterward. An incompatible source document shows a
     * dialog and adds nothing.
     */
    private void pastePageFromModelManager(final IModelManager inDocModelManager, final int inNthToInsert, final boolean inImmediatelyWait,final boolean updateThumbnail) {
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            public void run() {
                try {
                    ModelCompatibility modelCompatibility = NtFactoryMaps.createModelCompatibility();
                    ModelTraverser traverser = NtFactoryMaps.createModelCompatibilityTraverser();
                    ModelCompatibility.Result ret = modelCompatibility.checkCompatibility(inDocModelManager,traverser).result;
                    // A source that needs conversion must end up Compatible. Any other result is
                    // treated as unsupported.
                    if (ret == ModelCompatibility.Result.NeedConvert) {
                        ret = modelCompatibility.convert(inDocModelManager,traverser).result;
                        if (ret != ModelCompatibility.Result.Compatible)
                            throw new CmException("AP0074", "converting version was failed.");
                    } else if (ret == ModelCompatibility.Result.CantRead) {
                        throw new CmException("AP0075", "MMJDfModelCompatibility checkCompatibility:traverser: returns CANTREAD.");
                    }
                } catch (Exception e) {
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            CmUtils.confirmDialog( NtNoteController.this.getEditorDelegate().getActivity(),
                                                   R.string.Msg_PastePageFromDoc_FailedToLoadDocument_UnsupportedVersion,
                                                   R.string.MsgTitle_ImportToCurrentNote_Failed, null );
                        }
                    });
                    return;
                }

                File allDataFile = null;
                try {

                    List<IModel> addedModels = new ArrayList<IModel>();
                    IModel rootModel = inDocModelManager.getRootModel();
                    // Every direct child of the root model is taken as one page, in document
                    // order.
                    for( IModel model = rootModel.getFirstChild(); null != model; model = model.getNextSibling() ) {
                        addedModels.add(model);
                    }

                    Map<String, Object> extras = NtNoteController.this.makePasteboardExtras(rootModel, addedModels, inDocModelManager);

                    allDataFile = NtPasteDataUtil.exportModelsAsFile(addedModels, NtNoteController.this.getDocument(), new NtPasteDataUtil.IRootModelCreator() {
                        @Override
                        public IModel create(IModelManager modelManager) {
                            IModel rootModel = modelManager.newModel("pbpage");
                            rootModel.setProperty("!version", 1);
                            return rootModel;
                        }
                    }, extras);

                    List<IModel> pagesToAdd = null;
                    Map<String, Object> extrasOfPagesToAdd = new HashMap<String, Object>();
                    try {
                        pagesToAdd = NtPasteDataUtil.importModelsFromFile(allDataFile, NtNoteController.this.getDocument(), new NtPasteDataUtil.IPreChecker() {
                            // The pre-check is empty because the file was just written here with a
                            // "pbpage" root.
                            @Override
                            public void preCheck(IModel inRootModel) {
                            }
                        }, extrasOfPagesToAdd);
                    } catch (Exception e) {
                        CmLog.error(e, "failed to retrieve page data in pasteboard.");
                        return;
                    }
                    // Recordings extras are added into the map after the import, so addPagesCore
                    // sees both sets.
                    NtNoteController.this.makePasteboardExtras(extrasOfPagesToAdd, inDocModelManager, addedModels);
                    addPagesCore(pagesToAdd, inNthToInsert, null, false, updateThumbnail, extrasOfPagesToAdd);
                }finally {
                    CmUtils.deleteDirOrFile(allDataFile);
                }
            }
        });
    }

    /**
     * A fresh random doc-tag id is made on each call. Keys from each page get that page's source
     * id as a suffix, so pages with equal keys don't overwrite each other in the merged map.
     */
    public Map<String, Object> makePasteboardExtras(IModel inPageModelToCopy, List<IModel> pasteModels, IModelManager inSrcDocModelManager) {
        String docTagId = CmLocalIdManager.generateRandomId();
        CtDocTagManager docTagManager = CtFactory.instance().createDocTagManager(inPageModelToCopy, docTagId);

        VcRecordingsManager recordingsManager = new VcRecordingsManager(inPageModelToCopy, NtEditorWindowController.EditOperation.Copy);
        Map<String, Object> extras = new HashMap<String, Object>();
        {
            NtPasteboardExtrasMakeManager manager = NtFactoryMaps.createPasteboardExtrasMakeManager();
            NtPasteboardExtrasMakeHandlerContext handlerContext = new NtPasteboardExtrasMakeHandlerContext(inSrcDocModelManager, docTagManager, recordingsManager);
            for (IModel pageModelToCopy : pasteModels) {
                String srcPageId = pageModelToCopy.getPropertyAsString("pageId");
                Map<String, Object> pageExtras = manager.makePasteboardExtras(Arrays.asList((CtTaggableObject)new NtBogusTaggableObject(srcPageId)), handlerContext);
                // each key gets the source page id as suffix
                pageExtras = NtPasteboardExtrasUtil.convertKey(pageExtras, NtPasteboardExtrasUtil.trueSelector(), NtPasteboardExtrasUtil.extraKeyConverterAppendSuffix(srcPageId));
                extras.putAll(pageExtras);
            }

        }

        return extras;
    }
    void makePasteboardExtras(Map<String, Object> outExtras, IModelManager inSrcDocModelManager, List<IModel> addedModels) {

        this.getRecordingsController().makePasteboardExtras(outExtras, this.getModelManager(), inSrcDocModelManager, addedModels);
    }
}
