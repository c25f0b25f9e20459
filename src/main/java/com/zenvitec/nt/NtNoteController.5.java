package com.zenvitec.nt;

import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.dialog.UiDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ノートを管理する。
 */
public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController
{
    private boolean _isDetailWindowMode = false;
    private LaserPointerCanvas _laserLayer;
    private Map<String,Object> m_targetPersonalLayerInfo = null;
    private boolean _isReady = false;
    private boolean m_isEditLayerEditable = false;
    private TargetLayerType m_targetLayerType = TargetLayerType.EDIT;

    private boolean m_distributeNoteOnBeginningOfEdit = false;
    private boolean m_askCollabolizeOnBeginningOfEdit = false;
    private boolean m_noaskCollabolizeOnBeginningOfEdit = false;
    private boolean m_noaskCollabolizeOnBeginningOfEditForDeliver = false;
    private boolean m_noaskCollabolizeOnBeginningOfEditForBlankPaper = false;
    private NtFocusManager _focusManager;

    // layerControl

    void correctCurrentPageLayer() {
        NtPageController currentPage = getCurrentPage();

        // Outside a collaboration session only EDIT, PRIVATE, PERSONAL_TEMPLATE, TEACHER_PERSONAL
        // and PERSONAL_OFFLINE_EDIT are kept; any other target (COMMON or PERSONAL) falls back to
        // EDIT and returns at once, so none of the later UI refresh or direction update runs on
        // this pass.
        if (!isCollabo() && m_targetLayerType != TargetLayerType.PRIVATE && m_targetLayerType != TargetLayerType.PERSONAL_TEMPLATE && m_targetLayerType != TargetLayerType.TEACHER_PERSONAL && m_targetLayerType != TargetLayerType.PERSONAL_OFFLINE_EDIT && m_targetLayerType != TargetLayerType.EDIT) {
            changeTargetLayer(TargetLayerType.EDIT);
            return;
        }

        String personalId = null;
        String personalName = null;
        switch( m_targetLayerType ) {
            case EDIT:
                currentPage.makeCurrentLayerToEdit();
                break;

            case PRIVATE:
                currentPage.makeCurrentLayerToPrivate();
                break;

            case COMMON:
                currentPage.makeCurrentLayerToCommon();
                break;

            case PERSONAL: {
                if( currentPage.getSchoolPageType() != 0 && m_targetPersonalLayerInfo != null ) {
                    personalId = (String) NsCollaboUtils.GetValue(m_targetPersonalLayerInfo, "layerId");
                    personalName = (String) NsCollaboUtils.GetValue(m_targetPersonalLayerInfo, "layerName");
                }
                // Both the id and the name must be present; on a page whose school page type is 0,
                // or with no target layer info, they stay null and the target drops to COMMON
                // instead of opening a personal layer.
                if( personalId == null || personalName == null ) {
                    changeTargetLayer(TargetLayerType.COMMON);
                    return;
                }

                // makeCommonLayer is called for its layer id so the common layer exists, and it is
                // made visible before the personal layer becomes current.
                NtLayerController commonLayer = currentPage.getLayer( currentPage.makeCommonLayer());
                if( commonLayer != null && !commonLayer.getVisible() )
                    commonLayer.setVisible(true);
                currentPage.makeCurrentLayerToPersonal(personalId);
                break;
            }

            case PERSONAL_TEMPLATE:
                // A school page type of 0 cannot hold a personal template layer, so the target
                // falls back to COMMON.
                if( currentPage.getSchoolPageType() == 0) {
                    // invalid page (auto comment mode)
                    changeTargetLayer(TargetLayerType.COMMON);
                    return;
                }
                currentPage.makeCurrentLayerToPersonalTemplate();
                break;

            case TEACHER_PERSONAL: {
                ScSchoolManager scm = ScSchoolManager.sharedInstance();
                String userId = null;
                // In featured personal mode the user id comes from the featured teacher personal
                // layer id rather than from the signed-in user, so the teacher edits the featured
                // user's layer.
                if (scm.isFeaturedPersonalMode()) {
                    Map<String, Object> dic = scm.featuredPersonalModePersonalLayerInfo();
                    String featuredTchPersonalLayerId = (String)NsCollaboUtils.GetValue(dic, "layerId");
                    userId = NtPageController.getUserIdFromTeacherPersonalLayerId(featuredTchPersonalLayerId);
                } else {
                    userId = ScSchoolUtils.getUserId();
                }
                // A null user id, either not signed in or an unparsable featured layer id, leaves
                // no teacher layer to target, so COMMON is used.
                if( userId == null ) {
                    changeTargetLayer(TargetLayerType.COMMON);
                    return;
                }
                String layerId = NtPageController.getTeacherPersonalLayerId(currentPage.getPageId(), userId);
                NtLayerController commonLayer = currentPage.getLayer( currentPage.makeCommonLayer());
                if( commonLayer != null && !commonLayer.getVisible() )
                    commonLayer.setVisible(true);
                currentPage.makeCurrentLayerToTeacherPersonal(layerId);
                break;
            }

            case PERSONAL_OFFLINE_EDIT: {
                if( currentPage.getSchoolPageType() != 0 && m_targetPersonalLayerInfo != null ) {
                    personalId = (String) NsCollaboUtils.GetValue(m_targetPersonalLayerInfo, "layerId");
                    personalName = (String) NsCollaboUtils.GetValue(m_targetPersonalLayerInfo, "layerName");
                }
                // Unlike PERSONAL, this fallback also clears the editable flag, so the common
                // layer is not left writable from the offline edit state.
                if( personalId == null || personalName == null ) {
                    changeTargetLayer(TargetLayerType.COMMON);
                    setEditLayerEditable(false);
                    return;
                }

                NtLayerController commonLayer = currentPage.getLayer(currentPage.makeCommonLayer());
                if( commonLayer != null && !commonLayer.getVisible() )
                    commonLayer.setVisible(true);

                // The offline layer id is the personal id plus "_offline", for example "abc" gives
                // "abc_offline". The personal layer is made current first, then the offline layer
                // is set on top of it with the personal id as its base.
                if (isOfflineEditMode() && ScOfflineEditManager.sharedInstance().isOfflineEditEnabledPage(currentPage)) {
                    String offlineLayerId = String.format("%s_offline", personalId);
                    currentPage.makeCurrentLayerToPersonal(personalId);
                    currentPage.makeCurrentLayerToOfflinePersonal(offlineLayerId, personalId);
                    setEditLayerEditable(true);
                }
                else {
                    // When the page is not enabled for offline edit, the personal layer is shown
                    // read only and the note is switched to view mode.
                    currentPage.makeCurrentLayerToPersonal(personalId);
                    setEditLayerEditable(false);
                    changeToViewMode();
                }
                // The editable and view mode changes above alter which commands are allowed, so
                // the direction command status is refreshed on the UI thread.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        NsDirectionManager directionManager = getDirectionManager();
                        if(directionManager != null) {
                            directionManager.updateViewLocationRelatedCommandStatus();
                            directionManager.updateNoteModeRelatedCommandStatus();
                        }
                    }
                };
                CmTaskManager.getInstance().safeRunOnUIThread(runnable);
                break;
            }
        }

        // This refresh is queued async, so it runs after this method returns. Callers must not
        // expect the edit layer info or the offline edit mode info to be updated when the call
        // returns.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateEditLayerInfo();
                ScSchoolManager.sharedInstance().correctPersonalMode();
                ScSchoolManager.sharedInstance().correctFeaturedPersonalMode();
                getFlipUnitManager().updateAllFlipUnit();

                //オフライン編集の更新
                NsCollaboManager cm = NsCollaboManager.getInstance();
                // A login running in the background is not treated as offline, even while the
                // connection status still reads OFFLINE.
                boolean isOfflineMode = !NsCollaboCommand.processingBgTaskForLogin() && cm.connectStatus() == NsCollaboManager.ConnectStatus.OFFLINE;
                ScOfflineEditManager.sharedInstance().updateOfflineEditModeInfo(isOfflineMode);
            }
        };
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(runnable);
        NsDirectionManager directionManager = getDocument().getDirectionManager();
        if(directionManager!=null) {
            Map<String,Object> dic = ScSchoolManager.sharedInstance().featuredPersonalModeInfoDic();
            // Only a teacher with featured personal mode info reports the viewed layer to the
            // direction manager.
            if(dic!=null && ScSchoolManager.sharedInstance().isTeacher()) {
                personalId = (String)NsCollaboUtils.GetValue(dic, "personalId");
                personalName = (String)NsCollaboUtils.GetValue(dic, "personalName");
                Boolean isGroup = (Boolean)NsCollaboUtils.GetValue(dic, "isGroup");
                Boolean isTeacherPersonalLayer = (Boolean)NsCollaboUtils.GetValue(dic, "isTeacherPersonalLayer");
                directionManager.viewingLayerChanged(currentPage, personalId, personalName, isGroup, isTeacherPersonalLayer);
            }
        }
    }

    private void adjustFocusUnitOnPageDisplayed()
    {
        // The layer is corrected first, because the focus check below reads m_targetLayerType and
        // m_isEditLayerEditable, which this call can change.
        correctCurrentPageLayer();

        if( getEditMode() == NtDocument.EditMode.EDITMODE && _isDetailWindowMode == false ) {
            NtUnitController currentRoot = getCurrentRootUnitController();
            // A PRIVATE layer always takes focus. The other listed layer types take focus only
            // when the edit layer is editable.
            if( currentRoot != null && (m_targetLayerType == TargetLayerType.PRIVATE || (
                (m_targetLayerType == TargetLayerType.EDIT ||  m_targetLayerType == TargetLayerType.COMMON || m_targetLayerType == TargetLayerType.PERSONAL_TEMPLATE || m_targetLayerType == TargetLayerType.TEACHER_PERSONAL ||  m_targetLayerType == TargetLayerType.PERSONAL_OFFLINE_EDIT || m_targetLayerType == TargetLayerType.PERSONAL) && m_isEditLayerEditable
                )) ) {
                _focusManager.requestSetFocus(currentRoot);
            }
        }

        // ツールモード
        broadcastToolModeChanged(getEditMode(), getToolMode());

        // ペンとペン色
        NtPenSettings penSettings = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        broadcastPenChangedWithIndex(penSettings.getCurrentIndex());

        // 消しゴム
        NtEraserSettings eraserSettings = (NtEraserSettings) NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
        broadcastEraserChangedWithIndex(eraserSettings.getCurrentIndex());

        // 詳細ウィンドウ
        NtEditorWindowController.getInstance().refreshDetailWindow();

        NsDirectionManager directionManager = getDirectionManager();
        if(directionManager!=null) {
            directionManager.currentPageChangedTo(getCurrentPage());
        }
        // The false argument is passed through to notifyViewingPositionChangedOnCollabo; this call
        // runs on every page display.
        getCurrentPage().notifyViewingPositionChangedOnCollabo(false);
    }

    void adjustFocusUnitOnCurrentLayerChanged()
    {
        // This uses the same focus rule as adjustFocusUnitOnPageDisplayed, but it does not correct
        // the layer first.
        if( getEditMode() == NtDocument.EditMode.EDITMODE && _isDetailWindowMode == false ) {
            NtUnitController currentRoot = getCurrentRootUnitController();
            if( currentRoot != null ) {
                TargetLayerType type = getTargetLayerType();
                if( type == TargetLayerType.PRIVATE || ((type == TargetLayerType.EDIT || type == TargetLayerType.COMMON || type == TargetLayerType.PERSONAL_TEMPLATE || type == TargetLayerType.TEACHER_PERSONAL || type == TargetLayerType.PERSONAL_OFFLINE_EDIT || type == TargetLayerType.PERSONAL) && m_isEditLayerEditable)
                ) {
                    _focusManager.requestSetFocus(currentRoot);
                }
            }
        }
        NtEditorWindowController.getInstance().refreshDetailWindow();
    }

    /**
     * The finally block marks the controller ready even if a step throws. The collaboration steps
     * run after the layer and focus are set up, and each runs at most once, because each clears
     * its own flag.
     */
    public void currentPageRestored(final FragmentActivity activity) {
        try {
            adjustFocusUnitOnPageDisplayed();

            distributeCollaboNoteIfNeeded(activity);
            askCollabolizeIfNeeded();
            collabolizeFromTemplate();
            collabolizeFromShareNote();
            collabolizeFromCabinet(activity);
        } finally {
            _isReady = true;
        }
    }

    void distributeCollaboNoteIfNeeded(final FragmentActivity activity) {
        if (m_distributeNoteOnBeginningOfEdit) {
            // The flag is cleared before the task is posted, so a second restore cannot queue the
            // distribute action twice.
            m_distributeNoteOnBeginningOfEdit = false;
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    NsCollaboCommand.handleCollaboDistribute(true, activity);
                }
            });
        }
    }

    void askCollabolizeIfNeeded() {
        if (m_askCollabolizeOnBeginningOfEdit) {
            m_askCollabolizeOnBeginningOfEdit = false;
            // The modal yes/no dialog blocks its thread, so it runs on a background task. The 10L
            // argument goes to requestRunOnBackgroundEx. Any exception is logged and dropped.
            CmTaskManager.getInstance().requestRunOnBackgroundEx(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean ret = CmUtils.modalYesNoDialog(getEditorDelegate().getActivity(), R.string.Msg_AskNewShareNote, R.string.CreateShareNoteDlg_Title);
                        // The editor window may have closed while the dialog was open; in that
                        // case the note is not made shared.
                        if(!ret || NtEditorWindowController.getInstance()==null) {
                            return;
                        }
                        NsCollaboCommand.handleCollaboNewDocument(true);
                    }catch(Exception e) {
                        CmLog.error(e);
                    }
                }
            },10L, null);
        }
    }

    void collabolizeFromTemplate()
    {
        Map<String,Object> modelDic = null;
        if( getDocument() != null ) {
            // A document marked as a template never starts collaboration from a share template.
            if( !getDocument().getDocumentTemplate() ) {
                NtDocumentSettings docSettings = (NtDocumentSettings) getDocumentSettings("MMJNtDocumentSettings");
                modelDic = docSettings.getShareTemplateDic();
                if( modelDic != null ) {
                    // The stored template dictionary is cleared and saved before the async task
                    // runs, so a later restore does not start collaboration again from it.
                    docSettings.setShareTemplateDic(null);
                    getDocument().saveModels();
                }
            }
        }

        if( modelDic != null ) {
            final Map<String,Object> finalTempPara = modelDic;

            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    NsCollaboCommand.handleCollaboNewDocument(true, finalTempPara);
                }
            });
        }
    }
    void collabolizeFromShareNote()
    {
        if( m_noaskCollabolizeOnBeginningOfEdit ) {
            m_noaskCollabolizeOnBeginningOfEdit = false;
            // The dummy share template dictionary is used here, so the collaboration starts with
            // no question to the user.
            final Map<String, Object> finalTempPara = NsCollaboUtils.createDummyShareTemplateDic();

            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    NsCollaboCommand.handleCollaboNewDocument(true, finalTempPara);
                }
            });
        }
    }
    void collabolizeFromCabinet(final FragmentActivity activity)
    {
        // The deliver branch takes priority. If both flags are set, only the deliver flag is
        // cleared and the blank paper flag stays pending.
        if( m_noaskCollabolizeOnBeginningOfEditForDeliver ) {
            m_noaskCollabolizeOnBeginningOfEditForDeliver = false;
            NtDocumentSettings settings = (NtDocumentSettings) getDocumentSettings("MMJNtDocumentSettings");
            Map<String,Object> modelDic = settings.getShareTemplateDic();
            if (modelDic != null) {
                settings.setShareTemplateDic(null);
                getDocument().saveModels();
            }
            // isCollabo is read now, on the calling thread, so the async task acts on the state as
            // it was at restore time.
            final boolean isCollabo = getDocument().isCollabo();
            final Map<String,Object> finalModelDic = modelDic;

            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if(isCollabo) {
                        NsCollaboCommand.handleCollaboNewNormalDocument( true, activity );
                    } else {
                        // A null template dictionary is passed through when none was stored; here
                        // the first argument is false, while the blank paper branch passes true.
                        NsCollaboCommand.handleCollaboNewDocument(false, finalModelDic);
                    }
                }
            });
        } else if( m_noaskCollabolizeOnBeginningOfEditForBlankPaper ) {
            m_noaskCollabolizeOnBeginningOfEditForBlankPaper = false;
            // create blank paper

            NtDocumentSettings settings = (NtDocumentSettings) getDocumentSettings("MMJNtDocumentSettings");
            Map<String,Object> modelDic = settings.getShareTemplateDic();
            // With no stored template, a dummy one is created. The later null check then only
            // matters if the dummy creation returns null.
            if (modelDic == null) {
                modelDic = NsCollaboUtils.createDummyShareTemplateDic();
            }
            if( modelDic != null ) {
                settings.setShareTemplateDic(null);
                getDocument().saveModels();
            }

            final boolean isCollabo = getDocument().isCollabo();
            final Map<String,Object> finalModelDic = modelDic;

            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if(isCollabo) {
                        NsCollaboCommand.handleCollaboNewNormalDocument( true, activity );
                    } else {
                        NsCollaboCommand.handleCollaboNewDocument(true, finalModelDic);
                    }
                }
            });
        }
    }

    public String getJumpBackLink() {
        return getEditValueAsString("jumpBackLink");
    }
    public void setJumpBackLink(String link) {
        setEditValue("jumpBackLink", link);
        setJmpHis(link);
    }

    /**
     * A stored value of -1, or a missing value, means no collaboration mode and is returned as
     * null.
     */
    public Integer collaboModeNumber()
    {
        int val = getEditValue("collaboMode");
        if( val == -1 )
            return null;
        return val;
    }
    public void setCollaboModeNumber(NsCollaboManager.CollaboMode mode)
    {
        // The mode's ordinal is stored, so changing the order of the CollaboMode enum changes how
        // saved notes are read.
        setEditValue("collaboMode", mode.ordinal());
    }

    public void setEditValue(String key, int val)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if (model == null) {
            CmLog.error("can't find freenoteeditstatus");
            return;
        }
        // Negative values delete the key instead of storing it, because -1 is the "absent" value
        // that getEditValue returns.
        if( val >= 0 )
            model.setProperty(key, val);
        else
            model.deleteProperty(key);
    }
    public void setEditValue(String key, String val)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if (model == null) {
            CmLog.error("can't find freenoteeditstatus");
            return;
        }
        // A null value deletes the key.
        if( val != null )
            model.setProperty(key, val);
        else
            model.deleteProperty(key);
    }
    public void setEditValueWithModel(String key, IModel value)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if (model == null) {
            CmLog.error("can't find freenoteeditstatus");
            return;
        }
        if( value != null )
            model.setProperty(key, value);
        else
            model.deleteProperty(key);
    }
    /**
     * This returns -1 when the model or the edit status is missing, and also for an absent key.
     * Callers cannot tell these cases from a stored negative value, which setEditValue never
     * writes.
     */
    public int getEditValue(String key)
    {
        if (getModel() != null) {
            IModel model = getModel().getPropertyAsModel("?editstatus");
            if (model != null) {
                int val = model.getPropertyAsInt(key, -1);
                return val;
            }
        }
        CmLog.error("model is null or can't find freenoteeditstatus");
        return -1;
    }
    public String getEditValueAsString(String key)
    {
        // Unlike getEditValue, this has no null check on getModel().
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if (model == null) {
            CmLog.error("can't find freenoteeditstatus");
            return null;
        }
        String val = model.getPropertyAsString(key);
        return val;
    }
    public IModel getEditValueAsModel(String key)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if (model == null) {
            CmLog.error("can't find freenoteeditstatus");
            return null;
        }
        IModel val = model.getPropertyAsModel(key);
        return val;
    }
    public Map<String,Object> getEditValueAsDictionary(String key)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if (model == null) {
            CmLog.error("can't find freenoteeditstatus");
            return null;
        }
        Map<String,Object> val = model.getPropertyAsDictionary(key);
        return val;
    }
    public int pageIndexFromPageId(String pageId)
    {
        int nPages = getNumberOfPages();
        for( int i = 0; i < nPages; ++i ) {
            NtPageController page = (NtPageController)getPage(i);
            // This returns the page's own index instead of the loop index, or -1 when no page
            // matches. A null pageId gives -1.
            if( page != null && page.getPageId().equals(pageId) )
                return page.getPageIndex();
        }
        return -1;
    }

    public List<String> pageIds()
    {
        int nPages = getNumberOfPages();
        // Null pages are skipped, so the list can be shorter than getNumberOfPages and its
        // positions may not match page indexes.
        List<String> pids = new ArrayList<>(nPages);
        for( int i = 0; i < nPages; ++i ) {
            NtPageController page = (NtPageController)getPage(i);
            if( page != null )
                pids.add(page.getPageId());
        }
        return pids;
    }

    public String getFocusUnitType()
    {
        NtUnitController unit = _focusManager.getFocusUnit();
        return unit != null ? unit.getModel().getModelType() : null;
    }

    public void clearLaserPointer() {
        if (_laserLayer != null) {
            // _laserLayer is read again inside the task, on the UI thread.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    _laserLayer.clear();
                }
            };
            CmTaskManager.getInstance().safeRunOnUIThread(runnable);
        }
    }

    @Override
    public EditContext beginEdit(Object extraInfo) {
        EditContext editContext = ((NtDocument)_document).beginEdit(extraInfo);
        // A "pageundo" record with u=false stores the current page index at the start of the edit;
        // endEdit adds a matching record with u=true. Both checks use the extra info object, so
        // the pair is always added together or skipped together.
        if(extraInfo == null || !(extraInfo instanceof INoNeedCurrentPageUndo)) {
            // 現在ページの undo 情報を追加する
            IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "pageundo", 1);
            undoModel.setProperty("p", getCurrentPageIndex());
            undoModel.setProperty("u", false);
            // t=false marks that undoing this record should not update the page thumbnail.
            if(extraInfo != null && extraInfo instanceof INoNeedUpdatePageThumbnailUndo) {
                undoModel.setProperty("t", false);
            }

            editContext.addUndo(undoModel, false);
        }
        return editContext;
    }

    @Override
    public void endEdit(EditContext editContext) {
        if(editContext.getExtraInfo() == null || !(editContext.getExtraInfo() instanceof INoNeedCurrentPageUndo)) {
            IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "pageundo", 1);
            undoModel.setProperty("p", getCurrentPageIndex());
            undoModel.setProperty("u", true);
            if(editContext.getExtraInfo() != null && editContext.getExtraInfo() instanceof INoNeedUpdatePageThumbnailUndo) {
                undoModel.setProperty("t", false);
            }

            editContext.addUndo(undoModel, false);

            //サムネイルを更新すべきかの判定
            if( editContext.getExtraInfo() == null || !(editContext.getExtraInfo() instanceof INoNeedUpdatePageThumbnailUndo) ) {
                // The thumbnail is marked stale only when the edit left a significant undo record;
                // edits that only hold page undo records do not trigger it.
                if( editContext.isSignificantUndoExist() )
                    ((NtPageController)getCurrentPage()).setNeedsUpdateThumbnail();
            }
        }

        ((NtDocument)_document).endEdit(editContext);
    }

    /**
     * Every undo model type this performer knows is accepted only at version 1. Unknown types and
     * other versions are logged and rejected.
     */
    private static class NoteUndoPerformer extends NtControllerUndoPerformer {
        @Override
        public boolean checkUndoModelVersion(IModel undoModel) {
            String type = undoModel.getModelType();
            int ver     = undoModel.getVersion();

            if(type.equals("pageundo")) {
                return (1 == ver);
            }
            else if(type.equals("addpagesundo")) {
                return (1 == ver);
            }
            else if(type.equals("removepagesundo")) {
                return (1 == ver);
            }
            else if(type.equals("movepageundo")) {
                return (1 == ver);
            }
            else if(type.equals("applytemplateundo")) {
                return (1 == ver);
            }
            else if(type.equals("schoolpagetypeundo")) {
                return (1 == ver);
            }
            CmLog.info("[" + type + "] unsupported version : " + ver);
            return false;
        }
    }
}
