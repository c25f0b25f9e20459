package com.zenvitec.nt;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.itemlist.NtJumpLocationSettingSupport;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.flip.UnFlipUnitManager;
import com.zenvitec.un.sound.UnSoundUnitManager;
import com.zenvitec.un.video.UnVideoUnitManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

    public static final String MODELTYPE = "$freenote";
    public static final int NOTE_VERSION_LATEST = 1;

    public static final String MODELTYPE_COLLABO = "$sharenote";

    public static final String MODELTYPE_NOTE = "$freenote";

    public final static String PBPAGE_TYPEID = "pbpage";//!< ペーストボード用モデルタイプ：ページ
    public final static int PBPAGE_VERSION_CURRENT = 1;        //!< ペーストボードで扱う時のバージョン;

    private final static String MMJNT_MODELTYPE_PAGEUNDO = "pageundo";               ///< undo用モデルタイプ
    private final static String MMJNT_MODELTYPE_ADDPAGESUNDO = "addpagesundo";       ///< ページ追加undo用モデルタイプ
    private final static String MMJNT_MODELTYPE_REMOVEPAGESUNDO = "removepagesundo"; ///< ページ削除undo用モデルタイプ
    private final static String MMJNT_MODELTYPE_MOVEPAGEUNDO = "movepageundo";       ///< ページ移動undo用モデルタイプ
    public final static String MMJNT_MODELTYPE_APPLYTEMPLATEUNDO = "applytemplateundo";   ///< テンプレート適用undo用モデルタイプ
    public final static String MMJNT_MODELTYPE_SCHOOLPAGETYPEUNDO = "schoolpagetypeundo"; ///< スクールページ適用undo用モデルタイプ

    private final static String MMJNT_PASTEBOARDTYPE_PAGE = "http://www.notes.example/tiny.note/page";    ///< ペーストボードで扱う際のタイプ指定

    /**
     * Property keys are one or two letters and reused across undo types, for example "p" and "i".
     * Each applies only inside the model of its own undo type, so a key must stay unique only
     * within one type.
     */
    private final static String MMJNT_MODELPROP_PAGEUNDO_PAGE                               = "p";  ///< undo対象のページ
    private final static String MMJNT_MODELPROP_PAGEUNDO_NEED_UPDATE_THUMBNAIL              = "t";  ///< undo時にサムネイルの更新が必要か
    private final static String MMJNT_MODELPROP_PAGEUNDO_FOR_UNDO                           = "u";  ///< UndoかRedoか
    private final static String MMJNT_MODELPROP_ADDPAGESUNDO_ADDED_PAGES                    = "a";  ///< 追加されたページリスト
    private final static String MMJNT_MODELPROP_ADDPAGESUNDO_INSERT_INDEX                   = "i";  ///< 追加されたページの挿入位置
    private final static String MMJNT_MODELPROP_ADDPAGESUNDO_PREV_CURRENT_PAGE              = "p";  ///< 現在参照しているページ情報
    private final static String MMJNT_MODELPROP_REMOVEPAGESUNDO_REMOVED_PAGES               = "r";  ///< 削除されたページリスト
    private final static String MMJNT_MODELPROP_REMOVEPAGESUNDO_REMOVED_PAGE_INDICES        = "i";  ///< 削除されたページ番号リスト
    private final static String MMJNT_MODELPROP_REMOVEPAGESUNDO_PREV_CURRENT_PAGE_MODEL     = "p";  ///< 削除前に現在参照しているページ
    private final static String MMJNT_MODELPROP_REMOVEPAGESUNDO_NEXT_CURRENT_PAGE_MODEL     = "n";  ///< 削除後に現在参照しているページ
    private final static String MMJNT_MODELPROP_MOVEPAGEUNDO_FROM                           = "f";  ///< 移動の始点ページ
    private final static String MMJNT_MODELPROP_MOVEPAGEUNDO_TO                             = "t";  ///< 移動の終点ページ
    private final static String MMJNT_MODELPROP_APPLYTEMPLATEUNDO_PD                        = "pd"; ///< テンプレート適用undo用pd属性
    private final static String MMJNT_MODELPROP_APPLYTEMPLATEUNDO_OLD_FRONT_COVER           = "ofc";///< テンプレート適用前の表紙
    private final static String MMJNT_MODELPROP_APPLYTEMPLATEUNDO_NEW_FRONT_COVER           = "nfc";///< テンプレート適用後の表紙
    public final static String MMJNT_MODELPROP_SCHOOLPAGETYPEUNDO_TO_SCHOOLPAGETYPE         = "tspt";///< スクールページ記号適用後の用紙種別
    public final static String MMJNT_MODELPROP_SCHOOLPAGETYPEUNDO_FROM_PAGEINFOLIST         = "fpil";///< スクールページ記号適用前のページリスト

    /**
     * Undo versions are written into the undo models. Raise a version only together with code that
     * can still read older models.
     */
    private final static int PAGE_UNDO_VERSION_CURRENT = 1;                                 ///< Undoバージョン
    private final static int ADDPAGE_UNDO_VERSION_CURRENT = 1;                              ///< ページ追加Undoバージョン
    private final static int MMJNT_MODELPROPVALUE_REMOVEPAGESUNDO_VERSION_LATEST = 1;       ///< ページ削除Undoバージョン
    private final static int MMJNT_MODELPROPVALUE_MOVEPAGEUNDO_VERSION_LATEST = 1;          ///< ページ移動Undoバージョン
    private final static int MMJNT_MODELPROPVALUE_APPLYTEMPLATEUNDO_VERSION_LATEST = 1;     ///< テンプレート適用Undoバージョン
    public final static int MMJNT_MODELPROPVALUE_SCHOOLPAGETYPEUNDO_VERSION_LATEST = 1;     ///< スクールページ記号適用Undoバージョン

    // 資料リンクジャンプ履歴
    public final static int MMJNT_MODELPROPVALUE_LINKJUMPS_VERSION_1 = 1;
    /**
     * Used both as a model type and as a note property key. Both constants hold the same string.
     */
    public final static String MMJNT_MODELTYPE_LINKJUMPS = "linkjumps";
    public final static String MMJNT_MODELPROP_NOTE_LINKJUMPS = "linkjumps";
    /**
     * Data is written as version 2, while version 1 remains defined for reading older notes.
     */
    public final static int MMJNT_MODELPROPVALUE_LINKJUMPS_VERSION_LATEST = 2;
    public final static String MMJNT_MODELPROP_NOTE_CHATDATA = "chatdata";
    public final static String MMJNT_MODELPROP_IS_OFFLINE_EDIT_MODE = "isOfflineEditMode"; ///< オフライン編集モード開始フラグ

    public final static String MMJNT_MODELPROP_NOTE_FORSCHOOL_GROUPLIST = "forSchoolGroupList";    // スクールデータ
    public final static String MMJNT_MODELPROP_FORSCHOOL_PERSONAL_MODE_TYPE = "forSchoolPersonalModeType"; // 書込モード開始時に、個別モードか否かを決めるためのフラグ
    public final static String MMJNT_MODELPROP_FORSCHOOL_HIDDEN_STUDENT_NAME = "forSchoolHiddenStudentName";
    /**
     * Put in place of a student name when the name is hidden.
     */
    public final static String FORSCHOOL_HIDDEN_STUDENT_NAME_MASK = "***"; // 生徒名を隠すときのマスク文字列

    /**
     * Delete, cut and copy share the key "pages", so one ext-info map serves all three commands.
     */
    public final static String MMJNT_EXTINFO_PAGE_DELETE_PAGE_INDICES ="pages";
    public final static String MMJNT_EXTINFO_PAGE_CUT_PAGE_INDICES = "pages";
    public final static String MMJNT_EXTINFO_PAGE_COPY_PAGE_INDICES = "pages";
    public final static String MMJNT_EXTINFO_PAGE_PASTE_INDEX = "pageIndex";

    public final static String MMJNT_EXTINFO_MOVE_PAGE_FROM_INDEX = "fromPageIndex";
    public final static String MMJNT_EXTINFO_MOVE_PAGE_TO_INDEX = "toPageIndex";

    /**
     * Same key as the paste index. A jump and a paste carry the page index under one name.
     */
    public final static String MMJNT_EXTINFO_PAGE_JUMP_PAGE_INDEX = "pageIndex";
    public final static String MMJNT_EXTINFO_PAGE_JUMP_VIEWPORT_RECT = "rect";
    public final static String MMJNT_EXTINFO_PAGE_JUMP_ZOOM = "zoom";
    public final static String MMJNT_EXTINFO_PAGE_JUMP_VIEWPORT_OFFSET = "offset";
    public final static String MMJNT_EXTINFO_PAGE_JUMP_COMMAND_EXECUTE_CANCEL = "cancel";
    public final static String MMJNT_EXTINFO_PAGE_JUMP_COMPLETION_BLOCK = "completionBlock";
    public final static String MMJNT_EXTINFO_LINKJUMP_MOVE_FROM_INDEX = "fromLinkJumpIndex";
    public final static String MMJNT_EXTINFO_LINKJUMP_MOVE_TO_INDEX = "toLinkJumpIndex";

    public final static String MMJNT_EXTINFO_PAGE_LEFT_TOP = "leftTop";
    public final static String MMJNT_EXTINFO_PAGE_TOP = "top";
    public final static String MMJNT_EXTINFO_PAGE_BOTTOM = "bottom";
    public final static String MMJNT_EXTINFO_PAGE_LEFT = "left";
    public final static String MMJNT_EXTINFO_PAGE_RIGHT = "right";

    public final static String CMD_CONTEXT_PAGE_SCROLL_TO = "scrollTo";
    public final static String CMD_CONTEXT_PAGE_INDEX = "page";
    public final static String CMD_CONTEXT_PAGES = "pages";

    public final static String MMJNT_EXTINFO_PAGE_SCROLL_TO = "scrollTo";
    public final static String MMJNT_EXTINFO_PAGE_NOCHANGE = "nochange";

    VcRecordingsController _recordingsController;

    private boolean _doingUndoRedoCommand = false;

    private boolean _initialized = false;
    private boolean _ignoreMazecClosed = false;
    private boolean _ignoreTextUnitFocus = false;
    private NtUnitController _prevFocusUnit = null;

    private boolean _isDetailWindowMode = false;

    private boolean _prepareTextMode = false;
    private Map<String, Object> m_targetPersonalLayerInfo = null;
    private NtJumpLocationSettingSupport _rubberBand;
    private NoteMode _saveNoteMode;

    /**
     * Kept only for pages in the tiny page restricted case, per the existing note.
     */
    private IModel _tempLinkJumpsModel = null;		// pageForTinyPageRestrictedの場合はこのモデルを保持する

    private boolean _isReady = false;

    private boolean m_isEditLayerEditable = false;	// コラボで自分が編集中の画面に編集レイヤーが無ければ、編集レイヤーが無いことを判断するためのフラグ
    /**
     * Defaults to EDIT. The constructor sets it again from the collaboration state.
     */
    private TargetLayerType m_targetLayerType = TargetLayerType.EDIT;
    private boolean m_distributeNoteOnBeginningOfEdit = false;	// 編集開始時に、コラボファイルDeliver中でない場合はDeliverする
    private boolean m_askCollabolizeOnBeginningOfEdit = false;	// 相手を指定しコラボ化確認
    private boolean m_noaskCollabolizeOnBeginningOfEdit = false;	// 紙を共有した(相手を指定)コラボ化
    private boolean m_noaskCollabolizeOnBeginningOfEditForDeliver = false;	// deliverOnlyのコラボ化
    private boolean m_noaskCollabolizeOnBeginningOfEditForBlankPaper = false;	// 自分の配信のみコラボ化
    private boolean m_showJoinClassNoteAlert = false;
    public static enum NoteMode {
        NONE,
        PEN,
        ERASER,
        SELECT,
        TEXT,
        VIEW,
        LIVE,
        LASER,
        JUMP_SETTING,
        ARRANGE,
        UNKNOWN;

        /**
         * Cached once because values() returns a fresh array copy on every call.
         */
        private final static NoteMode[] MAP = NoteMode.values();

        public int intValue() {
            return ordinal();
        }

        public static NoteMode valueOf(int value) {
            // Out-of-range ints, negatives included, map to UNKNOWN instead of throwing, so a
            // stored mode value from a newer enum still loads. Reordering or inserting constants
            // changes every persisted int, because intValue() is the ordinal.
            return (0 <= value && value < MAP.length) ? MAP[value] : UNKNOWN;
        }
    };

    // Video unit manager
    private UnVideoUnitManager mVideUnitManager = null;
    // Sound unit manager
    private UnSoundUnitManager mSoundUnitManager = null;

    private UnFlipUnitManager mFlipUnitManager = null;

    private LaserPointerCanvas _laserLayer;

    public CmEventListener<NtPageController> onThumbnailChangedEventListener
        = new CmEventListener<NtPageController>();

    /**
     * Margin used when scrolling on page change, in view units.
     */
    private final float SCROLL_WHEN_PAGE_CHANGE_MARGIN = 15.0f;

    TapListener _tapListener = null;
    TouchListener _touchListener = null;
    LongPressListener _longPressListener = null;
    ViewportListener _viewportListener = null;

    private boolean whileNoteModeChang = false;
    private NoteMode _currentNoteMode = NoteMode.NONE;
    private NoteMode _preModeOfText = NoteMode.NONE;

    /**
     * UNDEFINED until a work area type is requested.
     */
    DfPageController.WaType _requestWaType = DfPageController.WaType.UNDEFINED;

    public CmEventListener<CmContext> onViewportScrollStartEventListener = new CmEventListener<CmContext>();
    public CmEventListener<Void> onViewportScrollChangingEventListener = new CmEventListener<Void>();
    public CmEventListener<CmContext> onViewportScrollEndEventListener = new CmEventListener<CmContext>();
    public CmEventListener<CmContext> onViewportScrollChangedEventListener = new CmEventListener<CmContext>();
    public CmEventListener<CmContext> onViewportZoomStartEventListener = new CmEventListener<CmContext>();
    public CmEventListener<Void> onViewportZoomChangingEventListener = new CmEventListener<Void>();
    public CmEventListener<CmContext> onViewportZoomEndEventListener = new CmEventListener<CmContext>();
    public CmEventListener<CmContext> onViewportZoomChangedEventListener = new CmEventListener<CmContext>();
    public CmEventListener<CmContext> onViewportSizeChangedEventListener = new CmEventListener<CmContext>();
    public CmEventListener<CmContext> onOrientationChangeEventListener = new CmEventListener<CmContext>();
    public CmEventListener<DfPageController> onPaperSizeChangedEventListener = new CmEventListener<DfPageController>();
    public CmEventListener<DfPageController> onWorkareaChangedEventListener = new CmEventListener<DfPageController>();

    /**
     * Jump history entries. _jumpHisCount is tracked separately from the list size.
     */
    private List<String> _jumpHis = new ArrayList<String>();
    private int _jumpHisCount = 0;
    /**
     * Weak, so holding the current search model does not keep a removed model alive.
     */
    WeakReference<IModel> _searchCurrentModel = null;
    NtTextSearchPosition _searchCurrentPosition = null;
    boolean _delaySelectTextUnit = false;
    private NtFocusManager _focusManager = null;
    private NtInteractiveEventManager _interactiveEventManager = null;

    /**
     * _document is read right after super(), so the base constructor must have set it. The cast
     * assumes it is an NtDocument.
     */
    public NtNoteController(ControllerContext context, IModel model, String type) {
        super(context, model, type);
        // Created before the listeners, so they can rely on the link jump manager existing.
        _linkJumpManager = new NtLinkJumpManager(this);
        // Collaboration notes start with the edit layer marked not editable and target the common
        // layer. Other notes edit their own edit layer directly.
        m_isEditLayerEditable = !((NtDocument) _document).isCollabo();
        m_targetLayerType = this.isCollabo() ? TargetLayerType.COMMON : TargetLayerType.EDIT;
        m_targetPersonalLayerInfo = null;
        m_distributeNoteOnBeginningOfEdit = false;

        _tapListener = new TapListener() {
            @Override
            public void tap(TouchEvent e) {
                // A double tap goes only to the view-mode handler. A single tap goes to both the
                // view-mode and text-select handlers, in that order.
                if (e.doubleTapped()) {
                    onViewModeDoubleTap(e.getPoint());
                } else {
                onViewModeTap(e.getPoint());
                onTextSelectModeTap(e.getPoint());
                }
            }
        };
        _longPressListener = new LongPressListener() {
            @Override
            public void longPressStart(TouchEvent e) {
                onViewModeLongPress(e.getPoint());
            }

            @Override
            public void longPressMove(TouchEvent e) {
            }

            @Override
            public void longPressCancel(TouchEvent e) {
            }

            @Override
            public void longPressEnd(TouchEvent e) {
            }
        };

        _viewportListener = new ViewportListener() {
            // One context is shared by every viewport callback. Each handler clears its ext data
            // before firing, so data attached by a listener for one event never reaches the next.
            CmContext context = new CmContext();
            @Override
            public void scrollStart() {
                context.clearExtData();
                onViewportScrollStart(context);
            }
            @Override
            public void scrollInertiaStart() {
            }
            @Override
            public void scrollChanging() {
                onViewportScrollChanging();
            }
            @Override
            public void scrollEnd(boolean expectInertia) {
                // When inertia is expected, the end event is held back until scrollInertiaEnd, so
                // listeners see exactly one scroll end per gesture.
                if (! expectInertia) {
                    context.clearExtData();
                    onViewportScrollEnd(context);
                }
            }
            @Override
            public void scrollInertiaEnd(boolean notExecuted) {
                // Fires even when notExecuted is true, so a scroll whose inertia never ran still
                // gets its end event.
                context.clearExtData();
                onViewportScrollEnd(context);
            }
            @Override
            public void zoomStart() {
                context.clearExtData();
                onViewportZoomStart(context);
            }
            @Override
            public void zoomReboundStart() {
            }
            @Override
            public void zoomChanging() {
                onViewportZoomChanging();
            }
            @Override
            public void zoomEnd(boolean expectRebound) {
                // Same rule as scrolling: with a rebound pending, zoom end is reported from
                // zoomReboundEnd instead.
                if (! expectRebound) {
                    context.clearExtData();
                    onViewportZoomEnd(context);
                }
            }
            @Override
            public void zoomReboundEnd(boolean notExecuted) {
                context.clearExtData();
                onViewportZoomEnd(context);
            }
            @Override
            public void sizeChanged(int width, int height) {
                context.clearExtData();
                onViewportSizeChanged(context);
            }
            @Override
            public void scrollChanged() {
                context.clearExtData();
                onViewportScrollChanged(context);
            }
            @Override
            public void zoomChanged() {
                context.clearExtData();
                onViewportZoomChanged(context);
            }
        };

        // Created last, after all listeners are in place.
        _autoScroller = new NtAutoScroller(NtNoteController.this);
    }

    public boolean isDoingUndoRedoCommand() {
        return _doingUndoRedoCommand;
    }

    public INtEditor getEditorDelegate() {
        // Null when no document is attached.
        return (_document != null) ? ((NtDocument)_document).getEditorDelegate() : null;
    }

    // Undo/Redoのイベントリスナーを管理する

    UndoOrRedoEventListeners _undoOrRedoListeners;

    /**
     * Fans each will/did undo-or-redo notification out to every registered handler in the order
     * they were added. Adding the same handler twice makes it run twice, and remove drops only one
     * copy.
     */
    private class UndoOrRedoEventListeners implements IUndoOrRedoEventHandler {
        List<IUndoOrRedoEventHandler> _listeners = new ArrayList<IUndoOrRedoEventHandler>();

        public UndoOrRedoEventListeners() {
        }

        void add(IUndoOrRedoEventHandler handler) {
            _listeners.add(handler);
        }
        void remove(IUndoOrRedoEventHandler handler) {
            _listeners.remove(handler);
        }
        void removeAll() {
            _listeners.clear();
        }

        @Override
        public void willUndoOrRedo(boolean isUndo) {
            // Handlers must not add or remove listeners during this loop, because modifying the
            // ArrayList while iterating throws ConcurrentModificationException.
            for (IUndoOrRedoEventHandler listener : _listeners) {
                listener.willUndoOrRedo(isUndo);
            }
        }
        @Override
        public void didUndoOrRedo(boolean isUndo) {
            for (IUndoOrRedoEventHandler listener : _listeners) {
                listener.didUndoOrRedo(isUndo);
            }
        }
    }

    @Override
    public void addUndoOrRedoListener(IUndoOrRedoEventHandler handler) {
        // The list is made lazily on the first add, so _undoOrRedoListeners stays null until then.
        // Code that fires events must check for null.
        if (_undoOrRedoListeners == null) {
            _undoOrRedoListeners = new UndoOrRedoEventListeners();
        }
        _undoOrRedoListeners.add(handler);
    }

    @Override
    public void removeUndoOrRedoListener(IUndoOrRedoEventHandler handler) {
        // Removing before any add is a no-op.
        if (_undoOrRedoListeners == null) {
            return;
        }
        _undoOrRedoListeners.remove(handler);
    }

    public boolean isReady() {
        return _isReady;
    }

    private NtLinkJumpManager _linkJumpManager;

    public NtLinkJumpManager getLinkJumpManager() {
        return _linkJumpManager;
    }

    /**
     * Returns false while no document is attached, so it is usable before and after document
     * binding.
     */
    public boolean isCollabo() {
        boolean ret = false;

        if (_document != null) {
            ret = ((NtDocument)_document).isCollabo();
        }
        return ret;
    }

    /**
     * True only when a direction manager exists.
     */
    public boolean isDirectable() {
        return (this.getDirectionManager() != null);
    }

    /// @returns ドキュメントを返します。
    @Override
    public NtDocument getDocument() {
        return (NtDocument)_document;
    }

    /**
     * Null when no document is attached. getCommandManager passes that null on too.
     */
    private NtEditorWindowController getWindowController() {
        NtDocument document = getDocument();
        if (document != null) {
            return document.getWindowController();
        }
        return null;
    }

    public NtCommandManager getCommandManager() {
        NtEditorWindowController c = getWindowController();
        return (c != null) ? c.getCommandManager() : null;
    }

    @Override
    public NtPageController getCurrentPage() {
        // The cast assumes every page controller created for this note is an NtPageController.
        return (NtPageController)super.getCurrentPage();
    }

    private NtAutoScroller _autoScroller;
    public IAutoScrollSupporter getAutoScrollSupporter() {
        return _autoScroller;
    }

    public UnVideoUnitManager getVideoUnitManager() {
        return mVideUnitManager;
    }

    public UnSoundUnitManager getSoundUnitManager() {
        return mSoundUnitManager;
    }

    public UnFlipUnitManager getFlipUnitManager() {
        return mFlipUnitManager;
    }

    /**
     * Notifies thumbnail listeners synchronously on the calling thread.
     */
    public void fireThumbnailChangeEvent(NtPageController sender) {
        onThumbnailChangedEventListener.fire(sender);
    }

    // モデルタイプに応じたUndo/Redo処理へ振り分ける
    @Override
    public void performUndoOrRedo(boolean isUndo, IModel model) {
        // Dispatch is by exact model type string. A model whose type matches none of the undo
        // types is only logged, with no exception. A null model or null type throws.
        String modelType = model.getModelType();
        if (modelType.equals(MMJNT_MODELTYPE_PAGEUNDO)) {
            performPageUndoOrRedo(isUndo, model);
        } else if (modelType.equals(MMJNT_MODELTYPE_ADDPAGESUNDO)) {
            performAddPagesUndoOrRedo(isUndo, model);
        } else if (modelType.equals(MMJNT_MODELTYPE_REMOVEPAGESUNDO)) {
            performRemovePagesUndoOrRedo(isUndo, model);
        } else if (modelType.equals(MMJNT_MODELTYPE_MOVEPAGEUNDO)) {
            performMovePageUndoOrRedo(isUndo, model);
        } else if (modelType.equals(MMJNT_MODELTYPE_APPLYTEMPLATEUNDO)) {
            performApplyTemplateUndoOrRedo(isUndo, model);
        } else if (modelType.equals(MMJNT_MODELTYPE_SCHOOLPAGETYPEUNDO)) {
            performSchoolPageTypeUndoOrRedo(isUndo, model);
        } else {
            // Undo or redo of this entry is skipped, not retried.
            CmLog.error("Unknown undo/redo (" + modelType + ")");
        }
    }

    private final static String EVNAME_EDITMODE = "editMode";
    private final static String EVNAME_NOTE_MODE_FOR_SCHOOL = "noteModeForSchool";
    private final static String EVNAME_TOOLMODE = "toolMode";
    private final static String EVNAME_JUMP_BACK_LINK = "jumpBackLink";

    /**
     * Bridges drawing start events to onUserDrawingStart, with no payload.
     */
    private class UserDrawingStartHandler implements ICmEventHandler<Void> {
        @Override
        public void invoke(Void arg) {
            onUserDrawingStart();
        }
    }
    /**
     * Bridges drawing end events to onUserDrawingEnd.
     */
    private class UserDrawingEndHandler implements ICmEventHandler<Void> {
        @Override
        public void invoke(Void arg) {
            onUserDrawingEnd();
        }
    }
    /**
     * Kept as fields so the same instances can be passed to both registration and removal.
     */
    UserDrawingStartHandler mUserDrawingStartHandler = new UserDrawingStartHandler();
    UserDrawingEndHandler mUserDrawingEndHandler = new UserDrawingEndHandler();

}
