package com.zenvitec.nt;
import android.content.res.Resources;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.flip.UnFlipUnitManager;
import com.zenvitec.un.sound.UnSoundUnitManager;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitStateManager;
import com.zenvitec.un.video.UnVideoUnitManager;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Note controller: it owns the focus manager, laser layer, recordings controller and unit managers
 * created in init, and releases them in preDestroyController and destroyController.
 */
public class NtNoteController extends DfNoteController
    implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

    private LaserPointerCanvas      _laserLayer;

    VcRecordingsController          _recordingsController;

    private boolean _initialized = false;
    private NtUnitController _prevFocusUnit = null;
    private boolean _prepareTextMode = false;
    private TargetLayerType m_targetLayerType = TargetLayerType.EDIT;
    private boolean m_distributeNoteOnBeginningOfEdit   = false;
    private boolean m_askCollabolizeOnBeginningOfEdit   = false;
    private boolean m_noaskCollabolizeOnBeginningOfEdit = false;
    private boolean m_noaskCollabolizeOnBeginningOfEditForDeliver = false;
    private boolean m_noaskCollabolizeOnBeginningOfEditForBlankPaper = false;

    private UnVideoUnitManager mVideUnitManager = null;
    private UnSoundUnitManager mSoundUnitManager = null;
    private UnFlipUnitManager mFlipUnitManager = null;

    public CmEventListener<NtPageController> onThumbnailChangedEventListener = new CmEventListener<NtPageController>();

    TapListener _tapListener = null;
    TouchListener _touchListener = null;
    LongPressListener _longPressListener = null;
    ViewportListener _viewportListener = null;

    private NoteMode _preModeOfText = NoteMode.NONE;

    public CmEventListener<CmContext> onViewportScrollStartEventListener;
    public CmEventListener<Void> onViewportScrollChangingEventListener;
    public CmEventListener<CmContext> onViewportScrollEndEventListener;
    public CmEventListener<CmContext> onViewportScrollChangedEventListener;
    public CmEventListener<CmContext> onViewportZoomStartEventListener;
    public CmEventListener<Void> onViewportZoomChangingEventListener;
    public CmEventListener<CmContext> onViewportZoomEndEventListener;
    public CmEventListener<CmContext> onViewportZoomChangedEventListener;
    public CmEventListener<CmContext> onViewportSizeChangedEventListener;
    public CmEventListener<CmContext> onOrientationChangeEventListener;
    public CmEventListener<DfPageController> onPaperSizeChangedEventListener;
    public CmEventListener<DfPageController> onWorkareaChangedEventListener;

    private NtLinkJumpManager _linkJumpManager;

    public enum NoteMode {
        NONE, PEN, ERASER, SELECT, TEXT, VIEW, LIVE, LASER, JUMP_SETTING, ARRANGE, UNKNOWN;

        /**
         * The ordinal is used as the integer form, so reordering or inserting constants changes
         * the meaning of values already passed around as ints.
         */
        public int intValue() {
            return ordinal();
        }

        private static final NoteMode[] MAP = values();

        /**
         * Any value outside 0..MAP.length-1, negative included, maps to UNKNOWN rather than
         * throwing.
         */
        public static NoteMode valueOf(int value) {
            if (value < 0 || value >= MAP.length)
                return UNKNOWN;
            else
                return MAP[value];
        }
    }

    /**
     * ノートに対するUNDOの実装
     */
    @SuppressWarnings("unused")
    private static class NoteUndoPerformer extends NtControllerUndoPerformer {
        /**
         * Accepts undo models only at version 1, and only for the six types registered in
         * registerPerformer. Any other type is logged and rejected, so a type added there must
         * also be added here.
         */
        @Override
        public boolean checkUndoModelVersion(IModel modelUndo) {
            String type = modelUndo.getModelType();
            int versionUndo = modelUndo.getVersion();
            if (type.equals("pageundo")) {
                if (1 != versionUndo)
                    return false;
            }
            else if (type.equals("addpagesundo")) {
                if (1 != versionUndo)
                    return false;
            }
            else if (type.equals("removepagesundo")) {
                if (1 != versionUndo)
                    return false;
            }
            else if (type.equals("movepageundo")) {
                if (1 != versionUndo)
                    return false;
            }
            else if (type.equals("applytemplateundo")) {
                if (1 != versionUndo)
                    return false;
            }
            else if (type.equals("schoolpagetypeundo")) {
                if (1 != versionUndo)
                    return false;
            }
            else {
                CmLog.info("[" + type + "] unsupported version : " + versionUndo);
                return false;
            }
            return true;
        }
    };

    /**
     * The same performer instance handles all six undo types. The names must match the ones
     * checked in checkUndoModelVersion.
     */
    public static void registerPerformer( IModelManager targetModelManager ) {
        NoteUndoPerformer undoPerformer = new NoteUndoPerformer();
        targetModelManager.registerUndoPerformer("pageundo",        undoPerformer);// UNDO対応
        targetModelManager.registerUndoPerformer("addpagesundo",    undoPerformer);// UNDO対応
        targetModelManager.registerUndoPerformer("removepagesundo", undoPerformer);// UNDO対応
        targetModelManager.registerUndoPerformer("movepageundo",    undoPerformer);// UNDO対応
        targetModelManager.registerUndoPerformer("applytemplateundo",    undoPerformer);// UNDO対応
        targetModelManager.registerUndoPerformer("schoolpagetypeundo", undoPerformer);// UNDO対応
    }
    /**
     * Passing null for each type clears the performer registered by registerPerformer, so both
     * lists must stay in step.
     */
    public static void unregisterPerformer( IModelManager targetModelManager ) {
        targetModelManager.registerUndoPerformer("pageundo",        null);// UNDO対応
        targetModelManager.registerUndoPerformer("addpagesundo",    null);// UNDO対応
        targetModelManager.registerUndoPerformer("removepagesundo", null);// UNDO対応
        targetModelManager.registerUndoPerformer("movepageundo",    null);// UNDO対応
        targetModelManager.registerUndoPerformer("applytemplateundo", null);// UNDO対応
        targetModelManager.registerUndoPerformer("schoolpagetypeundo",  null);// UNDO対応
    }

    /**
     * A new note starts at model version 1 (the only version the undo checks accept), on page 0,
     * with the school personal mode type 0 and the student name shown.
     */
    public static IModel createNewNoteModel(IModelManager modelManager) {
        IModel model = modelManager.newModel("$freenote");

        model.setVersion(1);
        model.setProperty("currentPage", 0);
        model.setProperty("forSchoolPersonalModeType", 0);
        model.setProperty("forSchoolHiddenStudentName", false);

        return model;
    }

    @Override
    protected void init(ControllerContext parentContext) {
        // The base class must initialise first, since getModel() and the direction manager lookup
        // below depend on it.
        super.init(parentContext);

        {
            IModel linkjumpsModel = getModel().getPropertyAsModel("linkjumps");
            if (linkjumpsModel != null) {
                _linkJumpManager.loadFromModel(linkjumpsModel);
                // Once the link jumps have been loaded into the manager, the model's memory is
                // purged because the manager now holds the data.
                linkjumpsModel.purgeMemory(true);
            }
        }

        _focusManager = new NtFocusManager(this);
        _focusManager.init();
        // The focus manager reports changes through these callbacks. The "will change" one runs
        // before the switch, while the old focus is still current.
        _focusManager.setFocusOrPageChangedCallback(new ICmEventHandler<NtFocusManager>() {
            @Override
            public void invoke(NtFocusManager arg) {
                onChangeFocusUnit(arg);
            }

        });
        _focusManager.setWillFocusOrPageChangeCallback(new ICmEventHandler<Object[]>() {
            @Override
            public void invoke(Object[] arg) {
                onWillChangeFocusUnit(arg);
            }

        });
        _laserLayer = new LaserPointerCanvas(this);

        _recordingsController = new VcRecordingsController(this);

        NsDirectionManager directionManager = getDirectionManager();
        // Direction handling is registered only when the document has a direction manager.
        // preDestroyController performs the matching unregistration under the same null check.
        if ( ! (directionManager == null) ) {
            directionManager.registerHandler(this);
            attachmentsManager().makeDirectableWithDirectionManager(directionManager, "TheAttachMan");
            directionManager.registerHandler(_laserLayer);
            _recordingsController.makeDirectableWithDirectionManager(directionManager, "TheRecordingsMan");
        }

        mVideUnitManager = new UnVideoUnitManager(this);
         mSoundUnitManager = new UnSoundUnitManager(this);
        mFlipUnitManager = new UnFlipUnitManager(this);
    }

    @Override
    protected void initAfter(ControllerContext parentContext, int index) {
        // The interactive event manager is built on the viewport, so it is created only after the
        // base initAfter has run.
        super.initAfter(parentContext, index);

        _interactiveEventManager = new NtInteractiveEventManager(getViewport());
        _interactiveEventManager.addTapListener(_tapListener);
        _interactiveEventManager.addLongPressListener(_longPressListener);
        _interactiveEventManager.addTouchListener(_touchListener);
        _interactiveEventManager.addViewportListener(_viewportListener);
        NtEditorWindowController instance = NtEditorWindowController.getInstance();
        // These handlers are added to the shared window controller instance. preDestroyController
        // clears those events with removeAll.
        instance.UserDrawingStartEvent.add(mUserDrawingStartHandler);
        instance.UserDrawingEndEvent.add(mUserDrawingEndHandler);
        _laserLayer.init();
    }

    public void initSheet(NtEditorWindowController.EditOperation operation) {
        // Guard so that a second call leaves the sheet unchanged.
        if (_initialized) {
            // 二重初期化を許さない
            return;
        }
        _initialized = true;

        getCommandManager().selectCommand(NtCommand.CMD_CHANGE_LAYER, m_targetLayerType.toInt());

        {
            NtDocument document = getDocument();
            NoteMode prevNoteMode = document.getWindowController().getPrevNoteMode(true);
            // A mode saved from the previous session takes priority over the mode implied by the
            // edit operation.
            if (prevNoteMode != NoteMode.NONE) {
                // 前回値を引き継ぐ
                if ( document.isReadOnly() || NoteMode.VIEW == prevNoteMode ) {
                    changeToViewMode(true);
                    _currentNoteMode = NoteMode.VIEW;
                    _focusManager.initFocusViewmode();
                }
                else if ( NoteMode.LASER == prevNoteMode ) {
                    changeToLaserMode(true);
                    _currentNoteMode = NoteMode.LASER;
                    _focusManager.initFocusViewmode();
                }
                else {
                    NtDocument.ToolMode toolMode;
                    switch (prevNoteMode) {
                    case PEN:
                        toolMode = NtDocument.ToolMode.PEN;
                        break;
                    case ERASER:
                        toolMode = NtDocument.ToolMode.ERASER;
                        break;
                    case SELECT:
                        toolMode = NtDocument.ToolMode.SELECT;
                        break;
                    case TEXT:
                        // テキストモードのことは忘れてもらう
                        toolMode = NtDocument.ToolMode.SELECT;
                        prevNoteMode = NoteMode.SELECT;
                        break;
                        
                   case ARRANGE:
                    	toolMode = NtDocument.ToolMode.ARRANGE;
                    	break;
                    	
                    default:
                        // 保険
                        toolMode = NtDocument.ToolMode.PEN;
                        // Any other saved mode, such as LIVE, JUMP_SETTING or UNKNOWN, falls back
                        // to pen.
                        prevNoteMode = NoteMode.PEN;
                    }

                    // 一旦編集モードに切り替え
                    changeToEditMode(true);
                    // _currentNoteMode is set between entering edit mode and applying the tool.
                    // Keep this order if either step reads the current mode.
                    _currentNoteMode = prevNoteMode;

                    // 切り替え本番
                    changeToolMode(toolMode);
                }
            }
            else {
                if ( isViewmodeOperation(operation, getEditMode()) ) {
                    // 初期状態を閲覧モードにする
                    changeToViewMode(true);
                    _currentNoteMode = NoteMode.VIEW;
                    _focusManager.initFocusViewmode();
                }
                else {
                    // 編集モードにする
                    NoteMode noteMode = NoteMode.PEN;

                    changeToEditMode(true);
                    _currentNoteMode = noteMode;

                    _focusManager.initFocus();
                    changeToolMode(NtDocument.ToolMode.PEN);
                }
            }
        }
        // Each operation sets at most one of the begin-of-edit collaboration flags, and most
        // require the new-collabo-document command to be enabled.
        if ( operation == NtEditorWindowController.EditOperation.Collaborize )
        {
            m_distributeNoteOnBeginningOfEdit = true;
        } 
        else if ( operation == NtEditorWindowController.EditOperation.UncollaborizeForCollaborize )
        {
            if ( getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_NEW_DOCUMENT) ) {
                m_noaskCollabolizeOnBeginningOfEdit = true;
            }
        }
        else if ( operation == NtEditorWindowController.EditOperation.Import )
        {
            if ( getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_NEW_DOCUMENT) ) {
                m_askCollabolizeOnBeginningOfEdit = true;
            }
        }
        else if ( operation == NtEditorWindowController.EditOperation.DeliverCollaborize )
        {
            NtDocument document = getDocument();
            if ( document.isCollabo() || getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_NEW_DOCUMENT) ) {
                m_noaskCollabolizeOnBeginningOfEditForDeliver = true;
            }
        }
        else if (    operation == NtEditorWindowController.EditOperation.TemplateForBlankPaper
                  || operation == NtEditorWindowController.EditOperation.CopyForBlankPaper        )
        {
            NtDocument document = getDocument();
            if ( document.isCollabo() || getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_NEW_DOCUMENT) ) {
                m_noaskCollabolizeOnBeginningOfEditForBlankPaper = true;
            	// For blank-paper operations the school page type is set to 1, but only when the
            	// flag above is also set.
            	this.setSchoolPageType(1);
            }
        }
    }

    public void shutdownViewport() {
        Viewport viewport = getViewport();
        if (viewport != null)
            viewport.stopThread();
    }

    @Override
    public void preDestroyController(ControllerContext context) {
        // Runs before destroyController. Handlers and listeners are detached here while the
        // objects they refer to still exist.
        clearLaserPointer();

        NsDirectionManager dm = getDirectionManager();
        if (null != dm) {
            dm.unregisterHandler(this);
            dm.unregisterHandler(_laserLayer);
        }
        attachmentsManager().unmakeDirectable();
        // The recordings controller is detached from directions before its reference is dropped.
        // It is not usable after this method.
        _recordingsController.unmakeDirectable();
        _recordingsController = null;

        onPageChangedEventListener.removeAll();
        onViewportScrollStartEventListener.removeAll();
        onViewportScrollChangingEventListener.removeAll();
        onViewportScrollEndEventListener.removeAll();
        onViewportScrollChangedEventListener.removeAll();
        onViewportZoomStartEventListener.removeAll();
        onViewportZoomChangingEventListener.removeAll();
        onViewportZoomEndEventListener.removeAll();
        onViewportZoomChangedEventListener.removeAll();
        onViewportSizeChangedEventListener.removeAll();
        onOrientationChangeEventListener.removeAll();
        onPaperSizeChangedEventListener.removeAll();
        onWorkareaChangedEventListener.removeAll();

        _interactiveEventManager.removeTapListener(_tapListener);
        _interactiveEventManager.removeLongPressListener(_longPressListener);
        _interactiveEventManager.removeTouchListener(_touchListener);
        _interactiveEventManager.removeViewportListener(_viewportListener);

        _focusManager.destroy();

        {
            NtEditorWindowController instance = NtEditorWindowController.getInstance();
            instance.UserDrawingStartEvent.removeAll();
            instance.UserDrawingEndEvent.removeAll();
        }

        _laserLayer.destroy();

        mVideUnitManager.dispose();
        mVideUnitManager = null;
        // The base teardown runs last, after this class has released everything it attached.
        super.preDestroyController(context);
    }

    @Override
    public void destroyController(ControllerContext context) {
        _autoScroller = null;
        _focusManager = null;
        // _interactiveEventManager is still needed in preDestroyController for listener removal,
        // so it is disposed here and not earlier.
        _interactiveEventManager.dispose();
        _interactiveEventManager = null;
        _prevFocusUnit = null;
        onThumbnailChangedEventListener.removeAll();

        super.destroyController(context);
    }

    /*
     * フォーカス管理
     */
    private NtFocusManager _focusManager;

    @Override
    public NtUnitController getFocusUnit() {
        // Returns null after destroyController, once the focus manager has been cleared.
        return (_focusManager != null ? _focusManager.getFocusUnit() : null);
    }

    @Override
    public void requestSetFocus(NtUnitController unit) {
        _focusManager.requestSetFocus(unit);
    }

    @Override
    public void requestSetFocus(NtUnitController unit, NtFocusOption option) {
        _focusManager.requestSetFocus(unit, option);
    }

    @Override
    public void requestKillFocus() {
        _focusManager.requestKillFocus();
    }

    @Override
    public void requestKillFocus(NtFocusOption option) {
        NtUnitController focusUnit = _focusManager.getFocusUnit();
        // The work here is done only when changeFocusUnitDuringTextToolMode returns false for this
        // option.
        if ( !changeFocusUnitDuringTextToolMode(option) ) {
            if (null != focusUnit
             && focusUnit instanceof UnTextUnit) {

                // If a non-text mode was in effect before text editing, that mode is restored
                // instead of staying in text mode.
                if (NoteMode.NONE != _preModeOfText	&& NoteMode.TEXT != _preModeOfText) {
                    CmContext ctx = new CmContext();
                	ctx.setExtData("index", _preModeOfText);
                	getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
				}
				else {
	                // _prepareTextMode is raised around the focus kill. It is lowered at once when
	                // the set-location UI is enabled.
	                _prepareTextMode = true;
	                _focusManager.requestKillFocus();
	                if (NtSetTextLocation.isEnableSetLocationUI()) {
	                	_prepareTextMode = false;
	                	enterTextToolModeWithChangingToolMode(true, null, true, true);
	                }
	                else {
	                	CmContext ctx = new CmContext();
	                	ctx.setExtData("index", NoteMode.TEXT);
	                	getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
	                }
				}
            }
            else {
                _focusManager.requestKillFocus();
            }
        }
    }

    private NtAutoScroller _autoScroller;

    private NtInteractiveEventManager _interactiveEventManager;

    UserDrawingStartHandler mUserDrawingStartHandler;
    UserDrawingEndHandler mUserDrawingEndHandler;

    @Override
    public NtInteractiveEventManager getInteractiveEventManager() {
        return _interactiveEventManager;
    }

    @Override
    public NsDirectionManager getDirectionManager(){
        NtDocument document;
        document = ((NtDocument)_document);

        return document.getDirectionManager();
    }

    @Override
    public void shareAttachmentsOnCollabo(List<IModel> models) {
        shareAttachmentsOnCollabo(models, NsCollaboUtils.currentBoothIdForModels(getCurrentPage(),models));
    }
    @Override
    public void shareAttachmentsOnCollabo(List<IModel>models, String boothId) {
        // Collects the attachment tickets referenced by the models, then asks for them to be
        // shared with the booth.
        HashSet<String>ticketSet =
            AttachmentsManager.collectTicket(
                models,
                NtFactoryMaps.createAttachmentsModelTraverser(),
                NtFactoryMaps.createAttachmentsModelVisitor(),
                null);
        attachmentsManager().sendSharingDirectionOfTickets(ticketSet, boothId);
    }

    @Override
    public void shareAttachmentsOnCollaboByTickets (Collection<String>ticketSet) {
        // Here the booth id depends only on the current page, not on any models.
        String boothId = NsCollaboUtils.currentBoothId(getCurrentPage());
        attachmentsManager().sendSharingDirectionOfTickets(ticketSet, boothId);
    }

    /**
     * 閲覧モードでの起動状態かどうかを判定します。
     *
     * @param operation 編集画面表示理由
     * @param initEditMode 編集画面で最後に表示されていたモード
     * @return 閲覧モードで開始する場合は true
     */
    private boolean isViewmodeOperation(NtEditorWindowController.EditOperation operation, NtDocument.EditMode initEditMode) {
        // Restore opens in view mode only if the last saved edit mode was view mode. Edit,
        // Welcome, StartGuide, PDF and Import always open in view mode, and every other operation
        // opens in edit mode.
        boolean bViewMode = false;

        switch (operation) {
        case Restore:
            if (initEditMode == NtDocument.EditMode.VIEWMODE)
                bViewMode = true;
            break;
        case Edit:
        case Welcome:
        case StartGuide:
        case PDF:
        case Import:
            bViewMode = true;
        	break;
        default:
            break;
        }

        return bViewMode;
    }

    @Override
    public int getStageBackgroundColor() {
        Resources res = CmUtils.getApplicationContext().getResources();
        return res.getColor(R.color.main_stage_background);
    }

    public NtUnitController getCurrentRootUnitController() {
        NtPageController currentPage = getCurrentPage();
        // Returns null when the current page is purged, so callers must check for null.
        if (currentPage.isPurged())
            return null;
        return currentPage.getCurrentRootUnitController();
    }

	public String extractText() {
		// Joins the text of all pages with newlines, skipping pages whose text is null or empty.
		// For example, pages "a", "" and "b" give "a\nb".
		PagesIterator pi=getPagesIterator(createControllerContext(null));
		String strTextSum="";
		while(pi.hasNext()){
			NtPageController page=(NtPageController) pi.next();
			String strText=page.extractText();
			if ( ! (strText == null) && strText.length() > 0 ) {
				if (strTextSum.length() > 0) {
					strTextSum += "\n";
				}
				strTextSum += strText;
			}
		}
		// The iterator must be released once iteration is done.
		pi.release();
		return strTextSum;
	}

	private void onWillChangeFocusUnit(Object[] data) {
		// data[0] is the focus manager, which still holds the old focus, and data[1] is the unit
		// about to receive focus.
		NtFocusManager focusMan=(NtFocusManager) data[0];
		NtUnitController oldFocus = focusMan.getFocusUnit();
		NtUnitController newFocus = (NtUnitController) data[1];

		UnTextUnit oldFocusTextUnit = null;
		// The soft keyboard is hidden only in text tool mode, when focus leaves a text unit for
		// nothing or for a unit that is not text.
		if (
			(getToolMode() == NtDocument.ToolMode.TEXT)
			&&
			(
				newFocus == null
				|| !(
					    "$text".equals(newFocus.getModel().getModelType())
				)
			)
		) {
			if(oldFocus instanceof UnTextUnit)
				oldFocusTextUnit = (UnTextUnit) oldFocus;
		}
		if (oldFocusTextUnit != null) {
			NtEditorWindowController.getInstance().hideSoftInput(oldFocusTextUnit.getViewForSoftInput());
		}
	}

	private void onChangeFocusUnit(NtFocusManager focusMan) {
		// The previous focus is tracked here because the focus manager already reports the new
		// unit.
		NtUnitController oldFocus = _prevFocusUnit;
		NtUnitController newFocus = focusMan.getFocusUnit();
		_prevFocusUnit = newFocus;

		if (getToolMode() != NtDocument.ToolMode.TEXT)
		{
			// Focusing a "$text" unit from any other tool mode enters text tool mode.
			if (
				(newFocus != null) && "$text".equals(newFocus.getModel().getModelType())
			)
				enterTextToolModeOnFocusChanged((UnTextUnit) newFocus);
		}
		else if (getToolMode() == NtDocument.ToolMode.TEXT)
		{
			if (
				(newFocus == null)
				|| !"$text".equals(newFocus.getModel().getModelType())
			)
				leaveTextToolModeOnFocusChanged();

			// When focus lands on the same unit again, the empty-text cleanup below does not run.
			if (oldFocus == newFocus)
				return;
			if (oldFocus instanceof UnTextUnit) {
				if (
					(newFocus == null)
					|| !"$text".equals(newFocus.getModel().getModelType())
				)
					leaveTextToolModeOnFocusChanged();

				boolean bDeleteIfEmpty;

				UnTextUnit _oldFocus = (UnTextUnit) oldFocus;
				if (_oldFocus != null) {
					// A text unit that lost focus is removed when it has no content and no
					// background colour, unless another user is editing it.
					bDeleteIfEmpty = _oldFocus.isContentEmpty() && !_oldFocus.hasUnitBackgroundColor();
					if (bDeleteIfEmpty && UnTextUnitStateManager.sharedInstance().isEdittingByOtherUsers(_oldFocus.getUnitId()))
						bDeleteIfEmpty = false;
				}
				else {
					bDeleteIfEmpty = false;
				}

				if (bDeleteIfEmpty && _oldFocus != null) {
					NtUnitController rootUnit = getCurrentRootUnitController();
					if (rootUnit != null) {
						rootUnit.removeUnit(_oldFocus, new CmContext());
						if (rootUnit.isDirectable()) {
							// Undo history is cleared after the removal when the root unit is
							// directable.
							getDocument().clearUndo();
						}
					}
				}
			}
		}
    }

    public boolean requestForEditMode() {
        NtUnitController focus = getFocusUnit();
        // The focused unit decides whether the switch is allowed. With no focus, the switch is
        // always allowed.
        if (focus != null) {
            return focus.requestForEditMode();
        } else {
            // 編集対象がいないので、切り替えは許可する
            return true;
        }
    }

    /**
     * Derived from the stored edit mode and tool mode. This can differ from _currentNoteMode,
     * which initSheet sets.
     */
    public NoteMode getNoteMode() {
        switch (getEditMode()) {
        case VIEWMODE:
            return NoteMode.VIEW;
        case LASERMODE:
            return NoteMode.LASER;
        case EDITMODE:
            switch (getToolMode()) {
            case PEN:
                return NoteMode.PEN;
            case ERASER:
                return NoteMode.ERASER;
            case SELECT:
                return NoteMode.SELECT;
            case TEXT:
                return NoteMode.TEXT;

            case ARRANGE:
                return NoteMode.ARRANGE;
                
            default:
                // not in any valid tool mode.
                return NoteMode.NONE;
            }
        default:
            return NoteMode.NONE;
        }
    }

    private NoteMode _currentNoteMode = NoteMode.NONE;
    public NoteMode getCurrentNoteMode() {
        return _currentNoteMode;
    }

    public NtDocument.EditMode getEditMode() {
        // The edit mode is stored as an int edit value under "editMode".
        return NtDocument.EditMode.valueOf(getEditValue("editMode"));
    }

    public void setEditMode(NtDocument.EditMode value) {
        // The window controller is notified after the value is stored, so listeners read the new
        // mode.
        setEditValue("editMode", value.intValue());
        getWindowController().notifyEditModeChanged(value);
    }

}
