package com.zenvitec.nt;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtFactory;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.forSchool.qrcode.ScQRCodeUtils;
import com.zenvitec.forSchool.ui.ScMonitorList;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.ns.task.NsCollaboBgTaskForJoinClassNote;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.direction.note.NtCheckIfJoinClassNoteDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolGroupListChangeDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolHiddenStudentNameChangeDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolPageTypeChangeDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolPersonalModeTypeChangeDirectionData;
import com.zenvitec.nt.direction.note.NtGroupListAppendUserDirectionData;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.nt.direction.note.NtLaserPointerDirectionData;
import com.zenvitec.nt.direction.note.NtMovePagesDirectionData;
import com.zenvitec.nt.direction.note.NtRemovePagesDirectionData;
import com.zenvitec.nt.itemlist.NtJumpLocationSettingSupport;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.PageJumpSpecified;
import com.zenvitec.ui.dialog.PenSettings2;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.flip.UnFlipUnitManager;
import com.zenvitec.un.sound.UnSoundUnit;
import com.zenvitec.un.sound.UnSoundUnitManager;
import com.zenvitec.un.text.IUnTextSettings;
import com.zenvitec.un.text.MazecAction;
import com.zenvitec.un.text.SearchWordUtil;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.un.text.UnTextSettingsForceVerticalWriting;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitStateManager;
import com.zenvitec.un.video.UnVideoUnitManager;
import com.zenvitec.un.web.UnWebUnit;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Note controller: it owns the focus manager, laser layer, recordings controller and unit managers
 * created in init, and releases them in preDestroyController and destroyController.
 */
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
	/* ====================================================================================================
	 *
	 * Variables
	 *
	 * ==================================================================================================== */

	/**
	 * trueの間はmazecDidClosedで処理を行わない
	 */
	private boolean _ignoreMazecClosed = false;
	/**
	 * テキストユニットのフォーカス変更を無視するか
	 */
	private boolean _ignoreTextUnitFocus = false;
    private NtUnitController _prevFocusUnit = null;
	/**
	 * 詳細画面モードかの設定
	 */
	private boolean _isDetailWindowMode = false;

	// テキストモードへの移行準備中であることを示します。
	private boolean _prepareTextMode = false;

	/**
	 * 対象の個人レイヤー情報
	 */
	private Map<String,Object> m_targetPersonalLayerInfo = null;

    /** メモリ位置指定・情報機能: ラバーバンドサポート. */
    private NtJumpLocationSettingSupport _rubberBand;

//---------------------------------------------------------------------------
// ラバーバンド、メモリ座標位置指定・情報表示 関連
//---------------------------------------------------------------------------

    /** メモリ位置指定・情報機能のモード開始.
      */
    void jumpSettingModeStart() {
        // コマンド有効・無効表示状態更新＆ラバーバンド生成
        updateCommandStateForJumpSettingMode();
        NtEditorWindowController.getInstance();

        // 未生成であれば生成する
        if (_rubberBand == null) {
            // Created once and reused, so later starts begin from the same support object.
            _rubberBand = new NtJumpLocationSettingSupport(this);
        }

        // ビューポートのパン操作は2本指とする。
        getViewport().setNumberOfTouchesPanGesture(2);

        // ラバーバンド操作開始
        _rubberBand.begin(_saveNoteMode);

	}

    /** メモリ位置指定・情報機能のモード一時休止状態からの復帰。
      */
    public void resumeJumpSettingMode() {
    	// Does nothing if the mode has never been started.
    	if (_rubberBand != null) {
    		_rubberBand.contextShowDelay();
    	}

    }

    /** メモリ位置指定・情報機能のモードにおけるコマンドの有効/無効化の実行.
      */
    void updateCommandStateForJumpSettingMode() {

        NtCommandManager commandManager = getCommandManager();
        if (commandManager != null) {
            // ノートモード／詳細表示ウィンドウ／メモリ位置指定のコマンド状態を更新
            commandManager.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_MEMORY_LOCATION, NtCommandManager.Grayout.AUTO);
        }
    }

//---------------------------------------------------------------------------
// ペン、消しゴム種類選択関連
//---------------------------------------------------------------------------

    /**
     * ペン選択処理
     * @param context イベントオブジェクト
     */
    void handleSetPen(CmContext context) {
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");

        // ペン選択
        int index = ((Integer)context.getExtData("index")).intValue();
        // Selecting the pen that is already current opens its attribute dialog instead of
        // reselecting it.
        if (index == penSettings.getCurrentIndex()) {

            // すでに選択されているペンと同じペンが選択された場合は属性画面を表示する
            handleSetPen2(context);
        } else {

            // 新しいペンが選択された場合
            penSettings.setCurrentIndex(index);
            broadcastPenChangedWithIndex(index);

            // コマンド状態更新
            getCommandManager().selectCommand(NtCommand.CMD_SELECTPEN, index);
        }
    }

    /**
     * ペン変更処理
     * @param context イベントオブジェクト
     */
    void handleSetPen2(CmContext context) {
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");

        // ペン選択
        int index = ((Integer)context.getExtData("index")).intValue();
        // Unlike handleSetPen, this always opens the dialog, switching to the pen first if needed.
        if (index != penSettings.getCurrentIndex()) {

            // 新しいペンが選択された場合
            penSettings.setCurrentIndex(index);
            broadcastPenChangedWithIndex(index);

            // コマンド状態更新
            getCommandManager().selectCommand(NtCommand.CMD_SELECTPEN, index);
        }

        // ペンの属性を変更する画面を表示する
        showPenAttr(index, false);
    }

    /**
     * レーザーポインターの色変更処理
     * @param context イベントオブジェクト
     */
    void handleChangeLaserPointerColor(CmContext context) {

        // コマンド状態更新
        getCommandManager().selectCommand(NtCommand.CMD_LASER_POINTER_COLOR_CHANGED, 0);
    }

    /**
     * ペンの属性を変更する画面を表示する処理
     * @param context イベントオブジェクト
     */
    void handleShowPenAttr(CmContext context) {
        int index = ((Integer)context.getExtData("index")).intValue();
        boolean fromMazec = ((Boolean)context.getExtData("fromMazec")).booleanValue();

        // ペンの属性を変更する画面を表示する
        showPenAttr(index, fromMazec);
    }

    /**
     * ペンの属性を変更する画面を表示する
     * @param index ペンのインデックス
     */
    void showPenAttr(final int index, boolean fromMazec) {
        FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		if (fm == null) {
			return;
		}
		// Only one pen dialog at a time. This tag must stay the same as the one passed to show
		// below.
		if (fm.findFragmentByTag("PenSettings") != null) {
			return;
		}

        // ペンの属性を変更する画面を表示する
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        penSettings.getPenAt(index);
        
        NtPenSettings masterPenSettings = NtShapePenSettings.getMasterPenSettings();
        // The dialog edits the master set's style at this index, not the regular one.
        NtPenStyle penStyle = masterPenSettings.getPenAt(index);
        
        final PenSettings2 dlg = new PenSettings2(penStyle, false, fromMazec);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean withOk) {
				// Cancelling the dialog changes nothing. OK applies the style even if no attribute
				// was edited.
				if (withOk) {
		            // 新しいペンスタイルを適用する
		        	// ペンの属性が変更された場合とされていない場合がある
		            changePenSettings(dlg.getPenStyle(), index);
				}
			}
        });
        dlg.show(fm, "PenSettings");
    }

    /**
     * 新しいペンスタイルを適用する
     * 現在選択されているインデックスのペンを新しいペンスタイルで置き換える
     */
    public void changePenSettings(NtPenStyle newPenStyle) {
        int index = -1;
        // In text mode the pen index comes from the stored Mazec palette tab, not from the current
        // pen selection.
        if (getToolMode() == NtDocument.ToolMode.TEXT) {
            index = NtUserDefaults.getInstance().getIntValue("MazecPenPaletteCurrentTab", -1);
        } 
        changePenSettings(newPenStyle, index);
    }

    /**
     * 新しいペンスタイルを適用する
     * 指定されたインデックスのペンを新しいペンスタイルで置き換える
     */
    public void changePenSettings(NtPenStyle newPenStyle, int index) {

        // インデックス未指定の場合は現在選択されているインデックスのペンを新しいペンスタイルで置き換える
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        // A negative index (for example -1 from the overload outside text mode, or when no Mazec
        // tab is stored) means the currently selected pen.
        if (index < 0) {
            index = penSettings.getCurrentIndex();
        }

        NtPenSettings masterPenSettings = NtShapePenSettings.getMasterPenSettings();
        NtPenSettings shapePenSettings = NtShapePenSettings.getShapePenSettings();

        // The master set is updated before newPenStyle.type is overwritten below. Note that the
        // caller's style object is changed in place.
        masterPenSettings.updatePen(newPenStyle, index);

		// In school mode the regular pen set also receives the shape type ("markerpen" becomes
		// "shapemarkerpen", anything else becomes "shapepen"), so both sets end up holding the
		// shape style.
		boolean schoolMode = NtUserDefaults.getInstance().getBoolValue("forSchoolShapePenMode", false);
		if (schoolMode) {
		    if (newPenStyle.type.equals("markerpen")) {
		        newPenStyle.type = "shapemarkerpen";
		    } else {
		        newPenStyle.type = "shapepen";
		    }
		    shapePenSettings.updatePen(newPenStyle, index);
		    penSettings.updatePen(newPenStyle, index);

		} else {
		    // Outside school mode the regular set is updated before the type is rewritten, so it
		    // keeps the style's own type, and only the shape set gets the shape type.
		    penSettings.updatePen(newPenStyle, index);

		    if (newPenStyle.type.equals("markerpen")) {
		        newPenStyle.type = "shapemarkerpen";
		    } else {
		    	newPenStyle.type = "shapepen";
		    }
		    shapePenSettings.updatePen(newPenStyle, index);
		}

        // ビューにブロードキャストする
        broadcastPenChangedWithIndex(index);

        // 必要なコマンドの状態を更新する
        getCommandManager().selectCommand(NtCommand.CMD_PEN_UPDATE, index);
        MazecAction.sendPenInfo(getViewport());
    }

    /**
     * インデックスを指定しペンが切り替えられたことをページ以下の全ビューに通知する
     */
    void broadcastPenChangedWithIndex(int index) {
        NtPageController page = getCurrentPage();
        page.broadcastEventToDescendent(new NtToolChangedContext(NtToolChangedContext.Kind.PenIndex, index), true);
    }

    /**
     * 消しゴム変更処理
     * @param context イベントオブジェクト
     */
    void handleSetEraser(CmContext context) {
        NtEraserSettings eraserSettings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");

        // 消しゴム選択
        int index = ((Integer)context.getExtData("index")).intValue();
        eraserSettings.setCurrentIndex(index);
        broadcastEraserChangedWithIndex(index);

        // コマンド状態更新
        getCommandManager().selectCommand(NtCommand.CMD_SELECTERASER, index);
    }

    /**
     * なげなわ-ぬきなげなわ切り替え処理
     * @param context イベントオブジェクト
     */
    void handleSetSelectType(CmContext context) {
    	
        // なげなわのタイプ選択
        int index = ((Integer)context.getExtData("index")).intValue();
        // The lasso kind is persisted, so it is kept across sessions.
        NtUserDefaults.getInstance().setValue("RubberBandKindIndex", index);
        broadcastSelectChanged(index);

        // コマンド状態更新
        getCommandManager().selectCommand(NtCommand.CMD_SELECTRUBBERBANDKIND, index);
    }

    /**
     * インデックスを指定し消しゴムが切り替えられたことをページ以下の全ビューに通知する
     */
    void broadcastEraserChangedWithIndex(int index) {
        NtPageController page = getCurrentPage();
        page.broadcastEventToDescendent(new NtToolChangedContext(NtToolChangedContext.Kind.EraserIndex, index), true);
    }

//---------------------------------------------------------------------------
// テキストメイン、サブ画面表示・非表示 関連
//---------------------------------------------------------------------------

    /**
     * テキストモードでフォーカス中のテキストUnitのソフト入力の表示・非表示を切り替える.
     */
    void handleTextShowHideMazec() {
        // text-modeかどうかを判定
        if (getToolMode() != NtDocument.ToolMode.TEXT) return;

        // 編集中Unitを取得
        if (getFocusUnit() instanceof UnTextUnit) {
            UnTextUnit activeUnit = (UnTextUnit)getFocusUnit();
            
            // The instanceof check above already excludes null.
            if (activeUnit != null) {            
                // NtEditorWindowControllerを取得
                NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                
                // ソフトキーボード表示非表示トグル
                editorWindowController.toggleSoftInput(activeUnit.getViewForSoftInput());
            }
        }
    }
	public static class ContextDef
	{
		public static final String	INSERT_TEXT					= "insText";
		public static final String	INSERT_PAGE					= "insPage";
		public static final String	INSERT_DOCUMENT				= "insDoc";
		
	};

//---------------------------------------------------------------------------
// テキスト検索 関連
//---------------------------------------------------------------------------

	class SearchTextContext {
		public boolean cancelEnd;
		public boolean findModel;
		public IModel resultModel;
		public NtTextSearchPosition	resultRange;				// 前回検索した位置の範囲
		public IModel searchFromModel;
	};

	// パージ時の復元は行わない
	@Override
	protected boolean canRestoreOnPurge() {
		return false;
	}

	public INtAppFrame getAppFrame(){
		return this;
	}

	/*
	INsDirectionHandler	implements
	*/
	@Override
	public String 	getDirectionHandlerID(){
		return "TheNote";
	}

	/*
	class	internal	methods
	*/
	//	ポップオーバーメニューでアイテムが選択された場合(単にメニューが閉じられた場合を含む)
	private void handleCloseMenu(){
	}
	//	ペン色が設定された場合
	private void handleTextPenSet(){
	}
	//	テキスト編集案内に対するユーザ編集開始通知
	private void handleTextUnitPenEdit(){
	}
	//	モード、ツールを変更する
	private void _changeUnitbarAndToolMode( NtDocument.ToolMode toolMode, CmContext context ){
	}

	// for INsDirectionObserver
	void handleForSchoolHiddenStudentNameChangeDirection(final NsReceivedDirection receivedDirection, INsDirectionObserver sender) {
		CmLog.debug("received ForSchoolHiddenStudentNameChangeDirectionDirection bySendBack=%s", receivedDirection.receiveInfo().bySendBack ? "YES" : "NO");
		NtForSchoolHiddenStudentNameChangeDirectionData direction = new NtForSchoolHiddenStudentNameChangeDirectionData(receivedDirection.direction());
		
		CmLog.debug("ForSchoolHiddenStudentNameChangeDirection: %s", direction);
		boolean hiddenStudentName = direction.hiddenStudentName();
		
		// The property is set before the UI refresh is queued, so the refresh reads the new value.
		_model.setProperty("forSchoolHiddenStudentName", hiddenStudentName);

		// 再描画
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
				if(editorWindowController.getCollaboModeBar() != null){
					editorWindowController.getCollaboModeBar().updateSchoolUserList();
				}
				NsDirectionManager directionManager = getDirectionManager();
				if (directionManager != null) {
					directionManager.updateViewLocationRelatedCommandStatus();
					directionManager.updateNoteModeRelatedCommandStatus();
				}
				updateEditLayerInfo();
				
				ScSchoolManager schoolMgr = ScSchoolManager.sharedInstance();
				if (schoolMgr.isPersonalMode() || schoolMgr.isFeaturedPersonalMode()) {
					schoolMgr.updatePersonalModeInfoView();
				}
				UnTextUnitStateManager.sharedInstance().updateEditUserInfos();
				NtUnitStateManager.sharedInstance().updateEditUserInfos();
			}
		};
		
		// All view updates are posted to the UI thread, because this handler may be called from a
		// network thread.
		CmTaskManager.getInstance().safeRunOnUIThread(run);
	}

	/**
	 * オフライン編集の状態を返す
	 */
	public boolean isOfflineEditMode(){
		return _model.getPropertyAsBool("isOfflineEditMode", false);
	}

	/**
	 * オフライン編集状態を設定する
	 * @param isOfflineEditMode
	 */
	public void setIsOfflineEditMode(final boolean isOfflineEditMode){
		// The mode is stored in the model first, so the collaboration change below and the UI
		// refresh both see the new value.
		_model.setProperty("isOfflineEditMode", isOfflineEditMode);
		
		// 後で設定を保存
		getDocument().setSaveOnEnd(true);
		
		// コラボレーション機能への通知
		if (isOfflineEditMode) {
			NsCollaboCommand.handleCollaboModeChange(NsCollaboManager.CollaboMode.OFFLINE_EDIT);
		} else {
			NsCollaboCommand.changeCollaboMode();
		}

		// 表示の更新
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable(){
			public void run() {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					public void run() {
						NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
						if(editorWindowController.getCollaboModeBar() != null){
							editorWindowController.getCollaboModeBar().updateSchoolUserList();
						}
						NsDirectionManager directionManager = getDirectionManager();
						if (directionManager != null) {
							directionManager.updateViewLocationRelatedCommandStatus();
							directionManager.updateNoteModeRelatedCommandStatus();
						}
						updateEditLayerInfo();
						
						ScSchoolManager schoolMgr = ScSchoolManager.sharedInstance();
						if (schoolMgr.isPersonalMode() || schoolMgr.isFeaturedPersonalMode()) {
							schoolMgr.updatePersonalModeInfoView();
						}
						
						ScOfflineEditManager.sharedInstance().updateOfflineEditModeInfo(isOfflineEditMode);
					}
				});
			}
		}, null, null);
	}

	public boolean isExistSchoolPageTypeUser() {
		// Returns true as soon as any page has school page type 1; a note with no pages gives
		// false.
		for (int i = 0, count = getNumberOfPages(); i < count; i++) {
			NtPageController pageCtrl = (NtPageController)getPage(i);
			
			if (pageCtrl.getSchoolPageType() == 1) {
				return true;
			}
		}
		
		return false;
	}

	public void appendUserToGroupList(Map<String, Object> userDic)
	{
		// ノートがコラボのメンバーでデータを共有している場合
		if (isCollabo())
		{
			// Only a directable note sends the change; a collaborative note that is not directable
			// does nothing here, and the change is left to arrive from another member.
			if (isDirectable())	// アクティブなターン
			{
				// 変更点

				NtGroupListAppendUserDirectionData direction = NtGroupListAppendUserDirectionData.newDirectionDataWithModelManager(getModelManager());
				direction.setUserDic(userDic);
				
				// メンバーに変更を送信
				NsDirectionManager directionManager = getDirectionManager();
				if (directionManager!=null)
				{
					// The change goes to the room and is not applied locally here; local members
					// are updated through the same direction as everyone else.
					directionManager.sendDirection(direction.getDirection(),"TheNote",false, true, "ROOM");
					CmLog.debug("sent NtGroupListAppendUserDirectionData %s", direction);
				}
				// The direction data is destroyed on every path once sent, even when no direction
				// manager exists.
				direction.destroy();
			}
		}
		// ノートがコラボのメンバーでデータを共有していない場合
		else
		{
			appendUserToGroupListInner(userDic);
		}
	}
	void appendUserToGroupListInner(Map<String, Object> userDic)
	{
		// ユーザがすでにグループに所属しているかをチェック
		String userId = (String)NsCollaboUtils.GetValue(userDic, "user-id");
		Map<String, Object> belongGroup = getBelongGroupDic(userId);
		// A user who already belongs to any group is left where they are, so calling this twice
		// with the same user adds them only once.
		if (belongGroup != null) 
		{
			return;
		}
		
		// ユーザを未所属のグループにいれる
		List<Map<String, Object>> groupList = getGroupList();
		// The group list is locked while a member list is changed, so other code that takes the
		// same lock sees either the old list or the fully re-sorted one.
		synchronized (groupList) {
			for (Map<String, Object> group : groupList) 
			{		
				String groupId = (String)NsCollaboUtils.GetValue(group, "group-id");
				// Only the group whose "group-id" is exactly the empty string takes the user; a
				// null id or any non-empty id is skipped, so a user lands in at most one group.
				if(groupId == null || !groupId.equals("")){
					continue;
				}
				
				List<Map<String, Object>> userList = (List<Map<String, Object>>) NsCollaboUtils.GetValue(group, "user-list");
				// When the ungrouped entry has no "user-list", the loop goes on and the user may
				// be added nowhere, but the group list is still written back below.
				if (userList != null) {
					userList.add(userDic);
					// ソート
					sortUserArray(userList);

					// The sorted list is put back under "user-list" even though it is the same
					// object, so the map entry always holds the sorted list.
					group.put("user-list", userList);
					break;
				}
			}
		}
		setGroupListInner(groupList);
	}

	//ユーザーの配列をソートする
	void sortUserArray(List<Map<String, Object>> userArray)
	{
		List<Map<String, Object>> numericClass = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> alphabetClass = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> notClass = new ArrayList<Map<String,Object>>();
		//
		for (Map<String, Object> userDic : userArray) 
		{
			String classNumber = (String)NsCollaboUtils.GetValue(userDic, "class-number");
			if( classNumber == null || classNumber.length() == 0 ){
				notClass.add(userDic);
			}
			else if( ScSchoolUtils.isDecimal(classNumber) ){
				numericClass.add(userDic);
			}
			else{
				alphabetClass.add(userDic);
			}
		}
		
		//
		Collections.sort(numericClass, new NumClassNumberComparator() );
		Collections.sort(alphabetClass, new StrClassNumberComparator() );
		Collections.sort(notClass, new UserNameComparator());
		
		//
		userArray.clear();
		userArray.addAll(numericClass);
		userArray.addAll(alphabetClass);
		userArray.addAll(notClass);
	}

	//ユーザ名の順にソートする
	class UserNameComparator implements Comparator<Map<String, Object>>{
		@Override
		public int compare(Map<String, Object> x, Map<String, Object> y) 
		{
			String xName = (String)x.get("user-name");
			String yName = (String)y.get("user-name");

			// Users without a name sort before named ones.
			if( xName != null && yName != null ){
				// Collator uses the default locale, so the name order follows the device language.
				Collator objCollator = Collator.getInstance();
				return objCollator.compare(xName, yName);
			}

			return xName == null ? (yName == null ? 0 : -1) : 1;
		}
	}

	//クラスナンバーの数値順にソートする
	class NumClassNumberComparator implements Comparator<Map<String, Object>>
	{
		@Override
		public int compare(Map<String, Object> x, Map<String, Object> y) 
		{
			Integer iX = null;
			Integer iY = null;
			// Numeric compare: "2" sorts before "10", unlike a plain string compare. A value too
			// large for int throws NumberFormatException and gives -1.
			try{
				String strX = (String) x.get("class-number");
				String strY = (String) y.get("class-number");
				iX = Integer.parseInt(strX);
				iY = Integer.parseInt(strY);
			}
			catch(NumberFormatException e){
				return -1;
			}
			
			if( iX!=null && iY!=null ){
				return iX.compareTo(iY);
			}
			
			return -1;
		}
	}

	//クラスナンバーの文字順にソートする
	class StrClassNumberComparator implements Comparator<Map<String, Object>>
	{
		@Override
		public int compare(Map<String, Object> x, Map<String, Object> y) 
		{
			String xStrNum = (String) x.get("class-number");
			String yStrNum = (String) y.get("class-number");

			// Class numbers that are not decimal are compared as text in locale order, e.g. "A"
			// before "B".
			if( xStrNum != null && yStrNum != null ){
				Collator objCollator = Collator.getInstance();
				return objCollator.compare(xStrNum, yStrNum);
			}

			return -1;
		}
	}

    /**
     * 検索語句検索バーを表示する.
     * @param context 関連情報
     */
    void handleShowSearchTextBar(CmContext context) {

    	// 変更通知(すでにテキスト検索中のときは位置更新してハイライトを更新)
        NtPageController page = getCurrentPage();
        page.broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);

        // コマンド状態更新
		NtCommandManager commandManager = getCommandManager();
    	if (null != commandManager) {
	    	commandManager.enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
	    	commandManager.enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);
    	}

        // INtEditorを取得
        INtEditor editorDelegate = getEditorDelegate();
        if (editorDelegate != null) {

	    	// ツールバー位置調整
    		editorDelegate.updateSearchTextBarPosition();

    		// ツールバー画面表示
	    	editorDelegate.getSearchTextBar().show();
        }
    }

    /**
     * 検索語句検索バーを非表示にする.
     * @param context 関連情報
     */
    void handleHideSearchTextBar(CmContext context) {

        // ハイライト解除の画面更新
    	NtTextSearchUtil.processAfterSearchTextWithResult(null, null, null, false, null);

    	// INtEditorを取得
        INtEditor editorDelegate = getEditorDelegate();
        if (editorDelegate != null) {

        	// ツールバーを非表示にする
	    	editorDelegate.getSearchTextBar().hide();
        }

    	// 変更通知(ハイライトをクリア)
        NtPageController page = getCurrentPage();
        page.broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
    }

    /**
     * テキスト検索 (next)
     * @param context 関連情報
     */
    void handleSearchTextNext(CmContext context) {
    	handleSearchText(context, true, true);
    }

    /**
     * テキスト検索 (prev)
     * @param context 関連情報
     */
    void handleSearchTextPrev(CmContext context) {
    	handleSearchText(context, true, false);
    }

    /**
     * テキスト検索 (next/prev)
     * 検索対象が見つからなかった場合、開始モデルまで周回し、
     * 開始モデルの先頭/末尾から検索し直すものとする。
     * @param context 関連情報
     * @param showNotFoundMessage 見つからなかった時のメッセージ表示制御(false:非表示)
     * @param directionNext 【IN】 nextサーチ:true, prevサーチ:false
     */
    void handleSearchText(CmContext context, final boolean showNotFoundMessage, final boolean directionNext) {

    	//--------------------------------------------------------------------------------
        // 有効なNtTextSearchInUnitModelFactoryの取得
        //--------------------------------------------------------------------------------

    	// 検索バーからテキスト検索のFactoryを取得
    	final NtTextSearchInUnitModelFactory textSearchFactory;
        final INtEditor editorDelegate = getEditorDelegate();
        if (editorDelegate != null) {
        	textSearchFactory = editorDelegate.getSearchTextBar().getTextSearchFactory();
        } else {
        	textSearchFactory = null;
        }

        // Factoryが存在してれば検索を実行
        if (textSearchFactory == null)
        	return;

        //--------------------------------------------------------------------------------
        // 検索コンテキストの設定
        //--------------------------------------------------------------------------------

        // 検索キーワードとオプションを取得
        Object searchWord = context.getExtData("searchWord");
    	// A searchWord that is not a String becomes null. A missing or non-Boolean ignoreCase
    	// means case-sensitive.
    	final String  keyword = (searchWord instanceof String) ? (String) searchWord : null;
        Object ignoreCase = context.getExtData("ignoreCase");
    	final boolean compareNoCase = (ignoreCase instanceof Boolean) ? ((Boolean) ignoreCase).booleanValue() : false;


        CmLog.info("search text {0} : keyword : ({1})", directionNext ? "next" : "prev", keyword);
        for (int i = 0; i < keyword.toCharArray().length; i++) {
        	CmLog.info("search text {0} : keyword code : {1,0:X5}", directionNext ? "next" : "prev", (int)keyword.toCharArray()[i]);
        }

        // コンテキスト初期化
        // 検索処理の途中でユーザーが画面を切り替えキャンセルさせるフラグ
        final NtTextSearchUtil.NtTextSearchContext searchContext = new NtTextSearchUtil.NtTextSearchContext();
        // 指定Unitが検索対象Unitかどうかを判定するハンドラー
        final NtTextSearchUtil.INtTextSearchUtilHandler checkModelHandler = new NtTextSearchUtil.INtTextSearchUtilHandler() {
			@Override
			public NtTextSearchUtil.TextSearchCheckResult textSearchCheckModel(IModel model) {
				NtTextSearchUtil.TextSearchCheckResult result = new NtTextSearchUtil.TextSearchCheckResult(false, false);
				// 検索中のキャンセル判定
				if (searchContext.isSearchCancelled()) {
					return result;
				}
				if (textSearchFactory.canSearchModel(model)) {
					// キャッシュからのページ復元を行う
			        IModel pageModel = NtTextSearchUtil.getPageModelFromPageInnerModel(model);
			        // The page holding the model may have been purged from the cache. It is
			        // restored before its units are examined, and the returned map gives the
			        // visibility of the restored layers.
			        Map<String, Boolean> layerVisibleMap = searchContext.checkPurgedAndRestorePage(pageModel);
			        result.checkRestorePage = true;
			        
			        // 表示中または復元されたレイヤーのみ検索対象とする.
	            	DfController controller = getDocument().getControllerOf(model);
	            	NtUnitController unitController = null;
	            	// instanceof is false for null, and any other controller type leaves
	            	// unitController null.
	            	if (controller != null && controller instanceof NtUnitController) {
	            		unitController = (NtUnitController) controller;
	            	}
	            	// A unit is searchable only if its layer is visible, or if the restore map
	            	// marks that layer as visible. A unit without a NtUnitController is never
	            	// searchable.
	            	if (unitController != null) {
	            	    if (unitController.layerController().getVisible()) {
			    			result.hasSearchModel = true;
	        	        } else if (layerVisibleMap != null && layerVisibleMap.containsKey(unitController.layerController().getLayerId())
	        	        		&& layerVisibleMap.get(unitController.layerController().getLayerId())) {
	        	        	result.hasSearchModel = true;
	        	        }
	            	}
				}
				return result;
			}
		};

		//--------------------------------------------------------------------------------
        // 次/前のテキスト検索の実行(ui-thread)
        //--------------------------------------------------------------------------------

		// 検索処理から結果を受け渡す受け皿(コンテキスト)
        final SearchTextContext handleSearchContext = new SearchTextContext();
        // 結果の初期化
        handleSearchContext.cancelEnd = false;
        handleSearchContext.findModel = false;
        handleSearchContext.resultModel = null;
        handleSearchContext.resultRange = null;
        handleSearchContext.searchFromModel = null;

        // 次/前のテキスト検索オペレーションを生成する
        final boolean  compareNoCase2 = compareNoCase;
        final String keyword2 = keyword;
        Runnable searchTask = new Runnable() {
            @Override
            public void run() {

            	// Every exit from this task, including the early returns, passes through the
            	// finally block, so endSearchContext runs exactly once per search.
            	try {
					if (!searchContext.isSearchCancelled()) {

					    // 大文字小文字の区別の指定
						SearchWordUtil.CompareOptionType compareOption = SearchWordUtil.CompareOptionType.None;
						if (compareNoCase2) {
							compareOption = SearchWordUtil.CompareOptionType.NoCase;
						}

	            		IModel foundModel = null;
	            		NtTextSearchPosition foundResultRange = null;

	            		// 範囲拡張タイプ
	            		INtTextSearchInUnitModelProvider.NtTextSearchType searchRangeType = (getEditMode() == NtDocument.EditMode.EDITMODE)
	            				? INtTextSearchInUnitModelProvider.NtTextSearchType.NtTextSearchType_EditMode
	            				: INtTextSearchInUnitModelProvider.NtTextSearchType.NtTextSearchType_ViewMode;

	            		//--------------------------------------------------------------------------------
	            		// 検索開始位置の決定
	            		//--------------------------------------------------------------------------------

	            		// Viewモード、Laserモードではページの前後から検索を始める
	            		if (getEditMode() == NtDocument.EditMode.VIEWMODE || getEditMode() == NtDocument.EditMode.LASERMODE) {
	            			// ページ以下にハイライト表示があるか判定する
	            			if (NtTextSearchUtil.hasHighlightTextInChildModels(getCurrentPage().getModel(), textSearchFactory)) {
	            				if (directionNext) {
	            					// ページの最後のUnitの次から処理する
	            					foundModel = NtTextSearchUtil.getNextModel(NtTextSearchUtil.getLastChildModel(getCurrentPage().getModel()), checkModelHandler, searchContext);
	            					if (foundModel != null) {
	            						INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            						if (provider != null) {
	            							foundResultRange = provider.searchBeginPosition(foundModel);
	            						}
	            					}
	            				} else {
	            					// ページの前から処理する
	            					foundModel = NtTextSearchUtil.getPrevModel(getCurrentPage().getModel(), checkModelHandler, searchContext);
	            					if (foundModel != null) {
	            						INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            						if (provider != null) {
	            							foundResultRange = provider.searchEndPosition(foundModel);
	            						}
	            					}
	            				}
	            			} else if (directionNext) {
	            				foundModel = NtTextSearchUtil.getNextModel(getCurrentPage().getModel(), checkModelHandler, searchContext);
	            				if (foundModel != null) {
	            					INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            					if (provider != null) {
	            						foundResultRange = provider.searchBeginPosition(foundModel);
	            					}
	            				}
	            			} else {
	            				foundModel = NtTextSearchUtil.getPrevModel(NtTextSearchUtil.getLastChildModel(getCurrentPage().getModel()), checkModelHandler, searchContext);
	            				if (foundModel != null) {
	            					INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            					if (provider != null) {
	            						foundResultRange = provider.searchEndPosition(foundModel);
	            					}
	            				}
	            			}
	            		}
	            		// Editモードでは検索可能なFocusUnitがあればその現在位置から検索を始める
	            		else if (getFocusUnit() != null && textSearchFactory.canSearchModel(getFocusUnit().getModel())) {
	            			IModel searchFromEditModel = getFocusUnit().getModel();
	            			foundModel = searchFromEditModel;
	            			INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(searchFromEditModel);
	            			if (provider != null) {
	            				foundResultRange = provider.searchCurrentPosition(searchFromEditModel, directionNext);
	            			}
	            			handleSearchContext.searchFromModel = searchFromEditModel;
	            		}
	            		else {
	            			// 前回の検索結果のModelから検索を始める
	            			IModel searchFromEditModel = NtTextSearchUtil.getNextSearchResultModel(getCurrentPage().getModel(), getCurrentPage().getModel(), textSearchFactory, searchContext);
	            			if (searchFromEditModel != null) {
	            				handleSearchContext.searchFromModel = searchFromEditModel;
	            				foundModel = searchFromEditModel;
	            				final INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(searchFromEditModel);
	            				if (provider != null) {
	            					NtTextSearchPosition tempResultRange = null;
	            					NtTextSearchPosition hightLightTextRange = provider.lastHighlightTextRange(searchFromEditModel);
	            					if (hightLightTextRange != null) {
	            						tempResultRange = provider.positionInRange(hightLightTextRange, directionNext);
	            					}
	            					// The old highlight is cleared on the UI thread only when a
	            					// resume position was derived from it. If no range was found,
	            					// foundResultRange is left null.
	            					if (tempResultRange != null) {
	            						// ハイライトを解除する
	            						final IModel highlightRangeModel = searchFromEditModel;
	            						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	            							@Override
	            							public void run() {
	            								provider.setHighlightTextRange(highlightRangeModel, null);
	            							}
	            						});
	            					}
	            					foundResultRange = tempResultRange;
	            				}
	            			}

	            			// Fallback when no resume model exists: the search starts from the
	            			// page's neighbouring models. This step is skipped if the search was
	            			// already cancelled.
	            			if (foundModel == null && !searchContext.isSearchCancelled()) {
	            				if (directionNext) {
	            					// 現在ページの次のModelの先頭から検索する
	            					foundModel = NtTextSearchUtil.getNextModel(getCurrentPage().getModel(), checkModelHandler, searchContext);
	            					if (foundModel != null) {
	            						INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            						if (provider != null) {
	            							foundResultRange = provider.searchBeginPosition(foundModel);
	            						}
	            					}
	            				} else {
	            					// 現在ページの前のModelの末尾から検索する
	            					foundModel = NtTextSearchUtil.getPrevModel(getCurrentPage().getModel(), checkModelHandler, searchContext);
	            					if (foundModel != null) {
	            						INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	            						if (provider != null) {
	            							foundResultRange = provider.searchEndPosition(foundModel);
	            						}
	            					}
	            				}
	            			}
	            		}

						// cancelEnd is recorded before the early return below, so finishTask can
						// tell a cancelled start-model lookup from one that found nothing. Only in
						// the first case is the not-found message suppressed.
						handleSearchContext.cancelEnd = searchContext.isSearchCancelled();
            			// 検索開始モデルがなければ終了する
                        if (foundModel == null)
	                	{
                        	return;
        	            }

						// From here on finishTask treats the search as having had a start model. A
						// missing match then means "not found", not "nothing to search".
						handleSearchContext.findModel = true;

        	            INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(foundModel);
	                    NtTextSearchPosition rangeMatch = null;
                    	IModel targetModel = foundModel;
                    	NtTextSearchPosition targetResultRange = foundResultRange;
                    	// Counts returns to the start model. The loop below stops at the first
                    	// one.
                    	int searchOnece = 0;
	            		// Visits models one at a time in the search direction. Each pass searches
	            		// the current model from targetResultRange, and the pass ends on a match,
	            		// on cancellation, or after one full round back to foundModel.
	            		while (!searchContext.isSearchCancelled()) {
		                    	if (provider == null) {
		                    		rangeMatch = null;
		                    	} else if (directionNext) {
	                                rangeMatch = provider.searchNext(targetModel, keyword2, compareOption, targetResultRange, searchRangeType);
		                    	}
		                    	else {
		                    		rangeMatch = provider.searchPrev(targetModel, keyword2, compareOption, targetResultRange, searchRangeType);
	        	            	}

		                    	if (rangeMatch != null) {
		                            handleSearchContext.resultModel = targetModel;
		                            handleSearchContext.resultRange = rangeMatch;
		                			break;
		                    	}

			                    if (directionNext) {
		            		        targetModel = NtTextSearchUtil.getNextModel(targetModel, checkModelHandler, searchContext);
			                    }
			                    else {
		            		        targetModel = NtTextSearchUtil.getPrevModel(targetModel, checkModelHandler, searchContext);
			                    }

	                            // 次開始位置のモデルがある場合、テキスト以外のモデルかもしれないのでハンドラーを取得し直す
	                            provider = textSearchFactory.getProvider(targetModel);

						        if (provider != null) {
							        if (directionNext) {
 								        targetResultRange = provider.searchBeginPosition(targetModel);
								    }
								    else {
										targetResultRange = provider.searchEndPosition(targetModel);
						            }
					            }
							    // The walk stops as soon as it wraps back round to the model it
							    // started from. The part of that start model before the start
							    // position (or after it, for prev) is searched separately below,
							    // so no model is scanned twice.
							    if (targetModel.equalsToModel(foundModel)) {
				        			searchOnece++;
                                }

					            // 2Loop目は探さない
								if (searchOnece >= 1) {
									break;
	                		    }
	                    	}

	            		    // Only after a full round without a match does the start model get a
	            		    // second, partial search, beginning from its begin (next) or end
	            		    // (prev) position.
	            		    if (!searchContext.isSearchCancelled()) {
	            				// 見つからなかった場合は開始モデルの先頭/末尾から検索し直す
	        		            if (handleSearchContext.resultModel == null || handleSearchContext.resultRange == null) {
	        			            provider = textSearchFactory.getProvider(foundModel);
	        			            if (provider != null) {
	        			                if (directionNext) {
										    targetResultRange = provider.searchBeginPosition(foundModel);
	            							// If the start position already equals the model's
	            							// begin position, the whole start model was covered by
	            							// the first pass. Returning here leaves findModel true
	            							// and resultModel null, so finishTask shows the
	            							// not-found result. The finally block still ends the
	            							// search context.
	            							if (provider.isEqualToPosition(foundResultRange, targetResultRange)) {
	            								return;
	            					        }
	        					            rangeMatch = provider.searchNext(foundModel, keyword2, compareOption, targetResultRange, searchRangeType);
	        					            if (rangeMatch != null) {
	        					            	handleSearchContext.resultModel = foundModel;
	        					            	handleSearchContext.resultRange = rangeMatch;
	        				                }
	        			                }
	        			                else {
									        targetResultRange = provider.searchEndPosition(foundModel);
	            							// Same check for prev: a start at the model's end
	            							// position means nothing is left to search.
	            							if (provider.isEqualToPosition(foundResultRange, targetResultRange)) {
	            								return;
	            							}
	        					            rangeMatch = provider.searchPrev(foundModel, keyword2, compareOption, targetResultRange, searchRangeType);
	        					            if (rangeMatch != null) {
	                                            handleSearchContext.resultModel = foundModel;
	                                            handleSearchContext.resultRange = rangeMatch;
	        				                }
	        			                }
	        			            }
	        		            }
	    			    	} else {
	    			    		// Marks the run as cancelled, so finishTask skips both the
	    			    		// not-found result and the focus change.
	    			    		handleSearchContext.cancelEnd = true;
	    			    	}
	            	}
            	} finally {
                	// SearchText唯一の終了点
            		searchContext.endSearchContext();
            	}
            }
        };
    	
        // 次/前のテキスト検索の結果画面更新(ui-thread)
        Runnable finishTask = new Runnable() {
            @Override
            public void run() {
    			// A result is shown only when a start model was found and the search was not
    			// cancelled. A cancelled search with a start model updates nothing.
    			if (handleSearchContext.findModel) {
    				if (!handleSearchContext.cancelEnd) {
	    	            if (handleSearchContext.resultModel == null || handleSearchContext.resultRange == null) {
				        	NtTextSearchUtil.processAfterSearchTextWithResult(null, null, handleSearchContext.searchFromModel, showNotFoundMessage, textSearchFactory);
	    	            } else {
		                    // アクティブページの変更
		                	// 選択Unitの変更
	        	        	NtTextSearchUtil.changeCurrentPageAndSetFocusWithNoteController(
	        	        			NtNoteController.this,
	        	        			handleSearchContext.resultModel,
	        	        			handleSearchContext.resultRange,
	        	        			handleSearchContext.searchFromModel,
	        	        			textSearchFactory);
	    	            }
    				}
    			}
    			else {
	            	// 検索開始モデルが見つからなかった場合
		        	NtTextSearchUtil.processAfterSearchTextWithResult(null, null, handleSearchContext.searchFromModel, !handleSearchContext.cancelEnd, textSearchFactory);
	            }
			}
        };

        // 検索キャンセル処理
    	Runnable cancelHandler = new Runnable() {
    		@Override
    		public void run() {
    		    searchContext.setSearchCancelled(true);
    		}
    	};

        // Both tasks go through safeRunOnUIThread, searchTask first, then finishTask. finishTask
        // reads handleSearchContext only after searchTask has filled it in.
        CmTaskManager.getInstance().safeRunOnUIThread(searchTask);
        CmTaskManager.getInstance().safeRunOnUIThread(finishTask);
    }

//---------------------------------------------------------------------------
// インスタンス変数
//---------------------------------------------------------------------------

	/** メモリ位置指定・情報の表示のモードの保存 */
	private NoteMode _saveNoteMode;

    /**
     * Kept only for pages in the tiny page restricted case, per the existing note.
     */
    private IModel _tempLinkJumpsModel = null;		// pageForTinyPageRestrictedの場合はこのモデルを保持する

    /**
     * The link list is written into the "linkjumps" model only when it has changed. The model is
     * created if it is missing, and the model is kept so onStateDataSaved can purge it afterwards.
     */
    public void onStateDataSaving() {
        if (_linkJumpManager.isModified()) {
            _tempLinkJumpsModel = getModel().getPropertyAsModel("linkjumps");
            if (_tempLinkJumpsModel == null) {
                _tempLinkJumpsModel = getModelManager().newModel("linkjumps");
                getModel().setProperty("linkjumps", _tempLinkJumpsModel);
            }
            _linkJumpManager.saveToModel(_tempLinkJumpsModel);
            _linkJumpManager.setModified(false);
        }
    }

    /**
     * Runs only after a save that actually wrote link data, and clears the kept model so it is
     * purged once.
     */
    public void onStateDataSaved() {

        if (_tempLinkJumpsModel != null) {
            getLinkJumpManager().purgeModel(_tempLinkJumpsModel);
            _tempLinkJumpsModel = null;
        }
    }

    public NtUnitController findUnitById(String unitId) {
        return findUnitById(this, unitId);
    }

    /**
     * Depth-first search in child order that returns the first unit whose id matches. Null
     * children are skipped.
     */
    private static NtUnitController findUnitById(DfController parent, String unitId) {
        List<DfController> children = parent.getChildren();
        int childrenSize = children.size();
        for (int i = 0; i < childrenSize; ++i) {
            DfController c = children.get(i);
            if (c == null) {
                continue;
            }

            if (c instanceof NtUnitController) {
                NtUnitController uc = (NtUnitController) c;
                if (uc.getUnitId().equals(unitId)) {
                    return uc;
                }
            }
            NtUnitController result = findUnitById(c, unitId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public NtPageController getPage(int index){
        return (NtPageController) getChild(index);
    }

    /*
     * $param	pageID
     * $param	boundsInPixels	bounds in pixel coordinates
     */
    public boolean followPresenterWithPage(String pageID, RectF boundsInPixels, double zoom) {
        // Any pending delayed jump is dropped, because following the presenter takes over.
        NsCollaboManager.getInstance().setDelayJumpPageId(null);

        // Switching pages goes through the page-jump command with the target rect. On the same
        // page, only the view is refitted.
        if (!getCurrentPage().getPageId().equals(pageID)) {
            int pageIndex = pageIndexFromPageId(pageID);
            if (-1 == pageIndex) {
                return false;
            }
            CmContext ctx = new CmContext();
            ctx.setExtData("pageIndex", pageIndex);
            ctx.setExtData("rect", boundsInPixels);
            performCommand(NtCommand.CMD_PAGE_JUMP, ctx);

            if (_recordingsController != null) {
                _recordingsController.handlePagesStatusDidChange();
            }
        } else {
            getCurrentPage().fitToRect(boundsInPixels);
        }

        return true;
    }

    /**
     * Records the current page order as the canonical list, but only for a directable note, and
     * never over an existing list. Calling it twice leaves the first snapshot in place.
     */
    void readyCanonicalPageList() {
        if (!isDirectable()) {
            return;
        }

        List<?> canonicalPageList = _model.getPropertyAsList("canonicalPageList");
        if (canonicalPageList != null) {
            // ALREADY INITIALIZED
            return;
        }
        int len = getNumberOfPages();
        List<Object> rawList = new ArrayList<Object>(len);
        for (int i=0; i<len; ++i) {
            rawList.add(getPage(i).getPageId());
        }
        _model.setProperty("canonicalPageList", rawList);
    }

    /**
     * Walks the canonical page-id list (ci) and the live pages (ai) side by side, pulling each
     * canonical page into position ai. Returns true only if at least one page was moved.
     */
    boolean reflectCanonicalPageList() {
        List<?> canonicalPageList = _model.getPropertyAsList("canonicalPageList");
        if (canonicalPageList == null) {
            return false;
        }
        int clen = canonicalPageList.size();
        int len = getNumberOfPages();
        int ci = 0;
        int ai = 0;
        boolean didAdjustPageArrangement = false;
        boolean completelyReflected = true;
        // Each pass either advances both cursors after a match or move, or advances only ci for an
        // id no page has, so the loop always ends.
        while (ci < clen && ai < len) {
            String pageId = (String) canonicalPageList.get(ci);
            if (pageId.equals(getPage(ai).getPageId())) {
                ++ci;
                ++ai;
                continue;
            }
            int nextCandidatePageIndex = pageIndexFromPageId(pageId);
            if (-1 == nextCandidatePageIndex) {
                // unknown page id: skip it and compare the same page again
                ++ci;
                completelyReflected = false;
                continue;
            }
            // Pages before ai already match the canonical order, and the found page cannot be one
            // of them, so it lies at or after ai and moving it to ai keeps the settled prefix
            // intact.
            movePage(nextCandidatePageIndex, ai);
            didAdjustPageArrangement = true;
            ++ci;
            ++ai;
        }
        // Leftover canonical ids name pages that no longer exist. They are only logged, and the
        // list is kept for a later pass.
        if (ci < clen) {
            while (ci < clen) {
                CmLog.debug("reflectCanonicalPageList skipped %s [B]", (String) canonicalPageList.get(ci));
                ++ci;
            }
            completelyReflected = false;
        }
        // Leftover live pages are not in the canonical list. Their order is left as it is, and the
        // list is likewise kept.
        if (ai < len) {
            while (ai < len) {
                CmLog.debug("reflectCanonicalPageList skipped %s [C]", getPage(ai).getPageId());
                ++ai;
            }
            completelyReflected = false;
        }
        CmLog.debug("reflectCanonicalPageList completelyReflected : %b", completelyReflected);
        // The list is deleted only when every entry matched and nothing was left over on either
        // side. Otherwise it stays in the model for the next attempt.
        if (completelyReflected) {
            _model.deleteProperty("canonicalPageList");
        }
        return didAdjustPageArrangement;
    }

    /**
     * Returns a fresh copy, so callers can edit it without touching the model. Returns null when
     * no canonical list exists.
     */
    List<Object> getMutableCanonicalPageList() {
        List<?> canonicalPageList = _model.getPropertyAsList("canonicalPageList");
        if (canonicalPageList == null) {
            return null;
        }
        return new ArrayList<Object>(canonicalPageList);
    }

    void sendInsertPagesDirection(NtInsertPagesDirectionData data) {
        NsDirectionManager dmgr = getDirectionManager();
        if (dmgr == null) {
            return;
        }
        // Private layers are hidden while the pages are shared and sent. The finally block
        // restores them and destroys the data even if sending throws.
        data.hidePrivateLayers();
        try {
            List<IModel> rawAttachments = new ArrayList<IModel>();
            for (int i=0,len = data.insertionCount(); i<len; ++i) {
                List<IModel> tmodels = data.pageModelsAtIndex(i);
                rawAttachments.addAll(tmodels);
            }
            // Page attachments are shared with the room before the direction that refers to them
            // is sent.
            shareAttachmentsOnCollabo(rawAttachments, "ROOM");
            Object direction = data.getDirection();
            dmgr.sendDirection(direction, "TheNote", false, true, "ROOM");
        } finally {
            data.restoreHiddenPrivateLayers();
            CmLog.debug("sent InsertPagesDirection %s", data.toString());
            data.destroy();
        }
    }

    void sendRemovePagesDirection(NtRemovePagesDirectionData data) {
        NsDirectionManager dmgr = getDirectionManager();
        if (dmgr == null) {
            return;
        }
        Object direction = data.getDirection();
        dmgr.sendDirection(direction, "TheNote", false, true, "ROOM");
        data.destroy();
    }

    void sendMovePagesDirection(NtMovePagesDirectionData data) {
        NsDirectionManager dmgr = getDirectionManager();
        if (dmgr == null) {
            return;
        }
        Object direction = data.getDirection();
        dmgr.sendDirection(direction, "TheNote", false, true, "ROOM");
        data.destroy();
    }

    public void sendLaserPointerDirection(NtLaserPointerDirectionData data) {
        NsDirectionManager dmgr = getDirectionManager();
        if (dmgr == null) {
            return;
        }
        Object direction = data.getDirection();
        // Unlike the page directions, this goes out without a room argument and with the two flags
        // reversed.
        dmgr.sendDirection(direction, "TheNoteLaserP", true, false);
        data.destroy();
    }

    @Override
    public void handleDirections(final List<NsReceivedDirection> directions, final INsDirectionObserver observer, final Runnable onComplete) {
        // Used only as a flag that an insert-pages direction was seen. Elements are added on the
        // background thread and read in the completion callback.
        final List<Object> bInsertPagesDirectionData = new ArrayList<Object>();
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                // run on background thread
                for (NsReceivedDirection dd : directions) {
                    // Once the observer has met an unknown direction, the rest of the batch is not
                    // processed.
                    if (observer.isUnknownDataFound()) break;
                    Object direction = dd.direction();
                    if (NtInsertPagesDirectionData.isTargetDirection(direction)) {
                        bInsertPagesDirectionData.add(new Object());
                        handleInsertPagesDirection(dd, observer);
                    } else if (NtRemovePagesDirectionData.isTargetDirection(direction)) {
                        handleRemovePagesDirection(dd, observer);
                    } else if (NtMovePagesDirectionData.isTargetDirection(direction)) {
                        handleMovePagesDirection(dd, observer);
                    } else if (NtForSchoolGroupListChangeDirectionData.isTargetDirection(direction)) {
                        handleForSchoolGroupListChangeDirection(dd, observer);
                    } else if (NtForSchoolPageTypeChangeDirectionData.isTargetDirection(direction)) {
                        handleForSchoolPageTypeChangeDirection(dd, observer);
                    } else if (NtForSchoolPersonalModeTypeChangeDirectionData.isTargetDirection(direction)) {
                        handleForSchoolPersonalModeTypeChangeDirection(dd, observer);
                    } else if (NtForSchoolHiddenStudentNameChangeDirectionData.isTargetDirection(direction)) {
                        handleForSchoolHiddenStudentNameChangeDirection(dd, observer);
                    } else if (NtGroupListAppendUserDirectionData.isTargetDirection(direction)) {
                        handleGroupListAppendUserDirection(dd, observer);
                    } else if (NtCheckIfJoinClassNoteDirectionData.isTargetDirection(direction)) {
                        handleCheckIfJoinClassNoteDirection(dd, observer);
                    } else {
                        CmLog.warn("received unknown direction");
                        observer.unknownDataFound(dd);
                    }
                }
            }
        }, null, new CmTaskManager.IOnCompleted() {
            @Override
            public void onCompleted(Throwable error) {
                // The caller's completion runs before the delayed page jump. The jump does not
                // depend on whether the background run threw.
                onComplete.run();

                // The delayed page can only appear after an insertion. Without any insert
                // direction, the pending id is left for later.
                if(bInsertPagesDirectionData.size()>0){

                    String targetPageId = NsCollaboManager.getInstance().getDelayJumpPageId();
                    if(targetPageId != null){
                        int pageIndex = pageIndexFromPageId(targetPageId);
                        // jump to the delayed page once it has been inserted
                        if(pageIndex != -1){
                            NsCollaboManager.getInstance().setDelayJumpPageId(null);
                            final CmContext context = new CmContext();
                            context.setExtData("pageIndex", pageIndex);
                            NtCommandManager cmgr = getCommandManager();
                            if (cmgr != null) {
                                cmgr.execCommand(NtCommand.CMD_PAGE_JUMP, context);
                            }
                        }
                    }

                }
            }
        });
    }

	// ページ切り替え（復元処理）中はfalse、完了するとtrueになります。
	private boolean _isReady = false;

    private boolean m_isEditLayerEditable = false;	// コラボで自分が編集中の画面に編集レイヤーが無ければ、編集レイヤーが無いことを判断するためのフラグ
    /**
     * Defaults to EDIT. The constructor sets it again from the collaboration state.
     */
    private TargetLayerType m_targetLayerType = TargetLayerType.EDIT;

    // NtGroupListAppendUserDirection を処理する
    void handleGroupListAppendUserDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received NtGroupListAppendUserDirectionData bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtGroupListAppendUserDirectionData direction = new NtGroupListAppendUserDirectionData(recievedDirection.direction());
        CmLog.debug("NtGroupListAppendUserDirectionData: %s", direction);

        Map<String, Object> userDic = direction.userDic();
        // A direction with no user dictionary is ignored.
        if (userDic != null) {            
            appendUserToGroupListInner(userDic);
        }
    }

    // NtCheckIfJoinClassNoteDirection を処理する
    void handleCheckIfJoinClassNoteDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received NtCheckIfJoinClassNoteDirectionData bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtCheckIfJoinClassNoteDirectionData direction = new NtCheckIfJoinClassNoteDirectionData(recievedDirection.direction());
        CmLog.debug("NtCheckIfJoinClassNoteDirectionData: %s", direction);

        final String userId = direction.userId();
        if (userId != null) {
            // The alert is shown only on the device whose signed-in user id equals the id in the
            // direction; every other device ignores it.
            CsDCUserInfo ui = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
            if (ui != null && userId.equals(ui.userId)) {
                // 自分が対象
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    public void run() {
                        showJoinClassNoteAlert(userId);
                    }
                });
            }
        }
    }

    // ForSchool ページの属性を変更する。
    public void handleForSchoolPageTypeChangeDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received ForSchoolPageTypeChangeDirectionDirection bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtForSchoolPageTypeChangeDirectionData direction = new NtForSchoolPageTypeChangeDirectionData(recievedDirection.direction());
        CmLog.debug("ForSchoolPageTypeChangeDirection: %s", direction);

        List<Object> pageIds = direction.pageIds();
        int schoolPageType = direction.schoolPageType();
        if (pageIds != null) {
            // The list holds page id strings; the double cast only changes the static type, and
            // each element is cast to String as it is read.
            for (String pageId : (List<String>)(List)pageIds) {
                int pageIdx = pageIndexFromPageId(pageId);
                // Page ids that are not in this note give a negative index and are skipped.
                if (pageIdx >= 0) {
                    NtPageController pageCtrl = getPage(pageIdx);
                    pageCtrl.setSchoolPageType(schoolPageType);
                }
            }
        }
    }

	// スクールページ属性の Undo / Redo
	public void performSchoolPageTypeUndoOrRedo(boolean isUndo, IModel undoDic) {
		List<Map<String, Object>> pList = undoDic.getPropertyAsList("fpil");
		int schoolPageType = undoDic.getPropertyAsInt("tspt", -1);
		if (pList == null || pList.size() == 0) {
			return;
		}

		// -1 is the default from getPropertyAsInt when "tspt" is missing. With no target type
		// there is nothing to redo, so undo is skipped as well, even though undo reads each page's
		// own "schoolPageType".
		if (schoolPageType == -1) {
			return;
		}

		for (Map<String, Object> editPInfoDic : pList) {
			String pageId = (String) NsCollaboUtils.GetValue(editPInfoDic, "pageId");

			// Undo restores each page's own saved type from its entry; redo applies the single
			// "tspt" value to every page. For undo, an entry with no saved type is skipped.
			if (isUndo) {
				Integer effectiveType = (Integer) NsCollaboUtils.GetValue(editPInfoDic, "schoolPageType");
				if (effectiveType == null) {
					continue;
				}
				schoolPageType = effectiveType.intValue();
			}

			// Unlike the direction handler, there is no check for a negative index here; a page id
			// that is not found relies on getPage returning null for it.
			int pageIdx = pageIndexFromPageId(pageId);
			NtPageController pageCtrl = getPage(pageIdx);
			if (pageCtrl != null) {
				pageCtrl.setSchoolPageType(schoolPageType);
			}
		}
	}

    // グループリスト (Map<String, Object)のListを取得する
    // 以下のフォーマットの dic
    // { 
    //     "group-id":   String,
    //     "group-name": String,
    //     "user-list":  List<Dic<String, String>>  // ユーザーの dic list  user-id
    // }
    // グループリストが無い場合は null が返る
    public List<Map<String, Object>> getGroupList() {
        IModel m = _model.getPropertyAsModel("forSchoolGroupList");
        if (m == null) {
            return null;
        }
        return m.getPropertyAsList("forSchoolGroupList");
    }

    // グループリスト (Map<String, Object>のList)をセットする
    // 以下のフォーマットの dic
    // { 
    //     "group-id":   String,
    //     "group-name": String,
    //     "user-list":  List<Dic<String, String>>  // ユーザーの dic list  user-id
    // }
    public void setGroupList(List<Map<String, Object>> groupList) {
        // Outside collaboration the list is stored at once. In collaboration it is only sent to
        // the room, and the local copy is written when the direction comes back through
        // handleForSchoolGroupListChangeDirection. If isDirectable() is false, or there is no
        // direction manager, the change is dropped.
        if (!isCollabo()) {
            // コラボ中ではない場合
            setGroupListInner(groupList);
        } else {
            // コラボ中
            if (isDirectable()) {
                NtForSchoolGroupListChangeDirectionData directionData = NtForSchoolGroupListChangeDirectionData.newDirectionDataWithModelManager(getModelManager());

                // directionData 組み立て
                directionData.setGroupList(groupList);
                
                // directionManager に渡して送信
                NsDirectionManager ndm = getDirectionManager();
                if (ndm != null) {
                    ndm.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                    CmLog.debug("sent ForSchoolGroupListChangeDirection %s", directionData);
                }
                // Destroyed whether or not a direction manager was found to send it.
                directionData.destroy();
            }
        }
    }

    // グループリストをセットする実装
    private void setGroupListInner(List<Map<String, Object>> groupList) {
        // The list is kept one level down, inside a "map" model that is itself stored under the
        // same key "forSchoolGroupList". getGroupList reads the same two levels.
        IModel m = _model.getPropertyAsModel("forSchoolGroupList");
        if (m == null) {
            m = _model.getModelManager().newModel("map");
            _model.setProperty("forSchoolGroupList", m);
        }
        m.setProperty("forSchoolGroupList", groupList);
        
        // boothView のリロード
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                // 個人ブースのリロードフラグを Clear
                ScSchoolManager.sharedInstance().clearUpdatedPersonalBoothIdSet(null);
                // ページ情報アイコンのアップデート
                NsCollaboCommand.updatePageInfoIcon();
            }
        });

        
        // 属性スクールページ表示状態更新
        updatePageStatusForSchool();

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                  // Captures the outer controller so the Runnable can pass it to
                  // addNotifyBoothUpdated, which takes the note controller as its first argument.
                  final NtNoteController noteController = NtNoteController.this;
            public void run() {
                NtPageController pageCtrl = NtNoteController.this.getCurrentPage();
                String pageId = pageCtrl.getPageId();
                NsDirectionManager dm = NtNoteController.this.getDirectionManager();
                if (dm != null) {
                    // booth全更新
                    dm.addNotifyBoothUpdated(noteController, null, pageId, true);
                }
            }
        });
    }

    // ForSchoolGroupListChangeDirection を処理する
    private void handleForSchoolGroupListChangeDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received ForSchoolGroupListChangeDirectionDirection bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtForSchoolGroupListChangeDirectionData direction = new NtForSchoolGroupListChangeDirectionData(recievedDirection.direction());
        CmLog.debug("ForSchoolGroupListChangeDirection: %s", direction);

        // グループリストを保存
        if (direction.groupList() != null) {
            setGroupListInner(direction.groupList());
        }
    }

    // グループ ID からグループ名を取得する
    public String getGroupName(String groupId) {
        // "TEACHER" and the empty id stand for no student group, so no name is ever looked up for
        // them.
        if (groupId == null || "TEACHER".equals(groupId) || "".equals(groupId)) {
            return null;
        }
        
        List<Map<String, Object>> groupList = getGroupList();
        if (groupList != null) {
            for (Map<String, Object> group : groupList) {
                String v = (String)NsCollaboUtils.GetValue(group, "group-id");
                if (v != null && v.equals(groupId)) {
                    return (String)NsCollaboUtils.GetValue(group, "group-name");
                }
            }
        }
        return null;
    }

    /**
     * 指定したユーザが所属しているグループの Map を取得する
     * @param userId ユーザー ID
     * @return 所属グループの Map. 見つからない場合は null
     */
    public Map<String, Object> getBelongGroupDic(String userId) {
        List<Map<String, Object>> groupList = getGroupList();
        if (groupList != null) {
            for (Map<String, Object> group : groupList) {
                // The teacher group is skipped, so a user who is in it gets null here, the same as
                // a user in no group.
                if ("TEACHER".equals((String)NsCollaboUtils.GetValue(group, "group-id"))) {
                    continue;
                }
                List<Map<String, Object>> userList = (List<Map<String, Object>>)NsCollaboUtils.GetValue(group, "user-list");
                if (userList != null) {
                    // Locks on the user list itself while iterating, so any code that changes the
                    // list concurrently must lock on that same list object.
                    synchronized(userList) {
                        for (Map<String, Object> user : userList) {
                            String v = (String)NsCollaboUtils.GetValue(user, "user-id");
                            if (v != null && v.equals(userId)) {
                                return group;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public Map<String, Object>  getTargetPersonalLayerInfo() {
        return m_targetPersonalLayerInfo;
    }

    // スクールページ表示状態更新.
    public void updatePageStatusForSchool() {
        // Cleared before the posted UI work runs, so the changeTargetLayer call below gets null
        // unless something sets the field again before then.
        m_targetPersonalLayerInfo = null;
        
        // 現在ページのレイヤーを更新
        final NtPageController currentPage = getCurrentPage();
        // Layer rebuilding is skipped for a purged page, but the direction-manager steps below
        // still run.
        if (!currentPage.isPurged()) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
        		public void run() {
        			currentPage.makeLayersForSchool();
        			NtEditorWindowController editor = NtEditorWindowController.getInstance();
        			if (editor != null && ! ScSchoolManager.sharedInstance().isPersonalMode() && ! ScSchoolManager.sharedInstance().isFeaturedPersonalMode()) {
						// ユーザーリストも更新
						editor.getCollaboModeBar().resetSchoolUserList();
        			}

                    // 無効なレイヤーを選択している場合にはレイヤーを修正する。
                    NtNoteController.this.correctCurrentPageLayer();

                    // 個人モードの補正
                    ScSchoolManager.sharedInstance().correctPersonalMode();
                }
            });
        }

        NsDirectionManager dm = getDirectionManager();
        if (dm != null) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                public void run() {
                    // ユーザーモードの補正
                    NsCollaboManager.getInstance().updateSchoolUserMode();
                    // ターゲットレイヤーを補正
                    NtNoteController.this.changeTargetLayer(m_targetLayerType, m_targetPersonalLayerInfo);
                    // スクール用ブースを接続
                    dm.attachBoothForSchool(currentPage);
                    // モニターリストを更新
                    ScMonitorList.targetPageChanged(true);
                    // スコア情報表示の更新
                    ScSchoolManager.sharedInstance().updateScoreInfoViewStatus();
                }
            });
        }
    }

	// スクール用EDITレイヤーラベルの更新
	public void updateEditLayerInfo() {
		switch (m_targetLayerType) {
		case TEACHER_PERSONAL:
			// The featured student's name is shown only when hiddenStudentName() is off; otherwise
			// the label stays "***".
			if (ScSchoolManager.sharedInstance().isFeaturedPersonalMode() == true) {
				// 注目個人モード
				String label = "***";
				Map<String, Object> modeDic = ScSchoolManager.sharedInstance().featuredPersonalModeInfoDic();
				String name = (String)NsCollaboUtils.GetValue(modeDic, "personalName");
				if (hiddenStudentName() != true) {
                    label = name;
                }
                updateEditLayerInfo(label, R.color.school_layerinfo_color_personal);
			}
			else {
				// 注目個人モード以外
				CsDCUserInfo ui = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
				if (ui != null) {
					updateEditLayerInfo(ui.nickname, R.color.school_layerinfo_color_personal);
				}
			}
			break;
			
		case PERSONAL:
		case PERSONAL_OFFLINE_EDIT:
			String label = "***";
			ScSchoolManager scMgr = ScSchoolManager.sharedInstance();

            // In personal mode, or as presenter in featured personal mode, the label is hidden
            // instead.
            if (scMgr.isPersonalMode() || (scMgr.isFeaturedPersonalMode() && NsCollaboManager.getInstance().isPresenter())) {
				hideEditLayerInfo();
			}
			else {
				label = (String)NsCollaboUtils.GetValue(m_targetPersonalLayerInfo, "layerName");

                // 伏せるかどうか
                String userId = NtPageController.getUserOrGroupIdFromPersonalLayerId((String)NsCollaboUtils.GetValue(m_targetPersonalLayerInfo, "layerId"));

                CsDCUserInfo ui = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
                if (ui != null) {
                    Map<String, Object> groupDic = getBelongGroupDic(ui.userId);
                    // The name of the targeted personal layer is shown when that layer is the
                    // viewer's own, belongs to the viewer's group, or the current page has school
                    // page type 3. Otherwise, with hiding on, it is masked as "***".
                    boolean mine = ui.userId.equals(userId);
                    boolean belongGroup = false;
                    // A personal layer id can carry either a user id or a group id, so it is
                    // compared against both the viewer's id and the viewer's group id.
                    if (userId != null && groupDic != null && groupDic.containsKey("group-id")) {
                        if (userId.equals((String)NsCollaboUtils.GetValue(groupDic, "group-id"))) {
                            belongGroup = true;
                        }
                    }

                    boolean isPublicPage = (getCurrentPage().getSchoolPageType() == 3);

                    if (hiddenStudentName() == true && !mine && !belongGroup && !isPublicPage) {
                        // 名前隠す
                        label = "***";
                    }
                }

                updateEditLayerInfo(label, R.color.school_layerinfo_color_personal);
			}
			break;

        case EDIT:
            if (isCollabo()) {
                updateEditLayerInfo(CmUtils.loadString(R.string.MMJNT_LSTR_BASIC_LAYER), R.color.school_layerinfo_color_edit);
            }
            else {
                hideEditLayerInfo();
            }
            break;
			
		case PERSONAL_TEMPLATE:
			String personalLabel = ScSchoolUtils.getEditLayerPersonalLabel();

            updateEditLayerInfo(personalLabel, R.color.school_layerinfo_color_personal);
			break;
			
			default:
				hideEditLayerInfo();
				break;
		}
	}

	private void hideEditLayerInfo() {
		// A null title hides the label; the transparent colour is passed along only so the
		// argument is filled.
		int transparentColorId= com.zenvitec.video.R.color.transparent;
		updateEditLayerInfo(null, transparentColorId);
	}

	private void updateEditLayerInfo(String title, int colorId) {
		// レイヤー情報ラベルの表示 / 非表示
        NtEditorWindowController editorWindowCtrl =	NtEditorWindowController.getInstance();
        // With no editor delegate the label is left as it is, but the collabo mode bar is still
        // refreshed below.
        if (editorWindowCtrl.getEditorDelegate() != null) {
            if (title != null) {
                editorWindowCtrl.getEditorDelegate().showEditLayerInfo(title, colorId);
            } else {
                editorWindowCtrl.getEditorDelegate().hideEditLayerInfo();
            }
        }

		// ユーザリストも更新
        NsCollaboModeViewBase collaboModeBar = editorWindowCtrl.getCollaboModeBar();
		if (collaboModeBar != null) {
			collaboModeBar.updateSchoolBtn();
			// The user list is left alone in personal and featured personal modes, matching the
			// check in updatePageStatusForSchool.
			if (!ScSchoolManager.sharedInstance().isPersonalMode() && ! ScSchoolManager.sharedInstance().isFeaturedPersonalMode()) {
				collaboModeBar.updateSchoolUserList();
			}
		}
	}

	// indexからbooth使用データ生成
	Map<String, Long> makeNotifyBoothIdDic(NtNoteController noteController, NtInsertPagesDirectionData insertPagesDd) {
        // Builds a set of booth ids for every page in the insertion. -1 is stored as the time for
        // each id, and when several pages share an id it appears only once.
        int pageCount = insertPagesDd.insertionCount();
        String currentUserId = ScSchoolUtils.getUserId();
        Map<String, Long> boothIdDic = new HashMap<String, Long>();
        for (int pidx = 0; pidx < pageCount; pidx++) {
            List<IModel> pageModels = insertPagesDd.pageModelsAtIndex(pidx);
            for (IModel pageModel : pageModels) {
                List<String> arry = boothIdArrayOnPage(noteController, pageModel, currentUserId);
                for (String itemBoothId : arry) {
                    // 時刻は-1とする.
                    boothIdDic.put(itemBoothId, -1L);
                }
            }
        }
        // boothIdDic完成
        return boothIdDic;
    }

	// pageModelで使うbooth id一覧を取得.
    List<String> boothIdArrayOnPage(NtNoteController noteController, IModel pageModel, String userId) {
    	List<String> itemBoothIdArray = new ArrayList<String>();
        
        String pageId	= pageModel.getPropertyAsString("pageId");
        itemBoothIdArray.add(pageId);
        
        // Each page gives its own page id and its common layer id, plus a personal layer id when
        // getPersonalLayerId returns one for this user.
        String commonBoothId = NtPageController.getCommonLayerId(pageId);
        itemBoothIdArray.add(commonBoothId);

        String personalBoothId = NtPageController.getPersonalLayerId(noteController,
        		pageId, pageModel.getPropertyAsInt("forSchoolPageType", NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1)), userId);
        if (personalBoothId != null) {
            itemBoothIdArray.add(personalBoothId);
        }

        return itemBoothIdArray;
    }

    private void onViewModeTapInnerForSchool(boolean dolinkJump, PointF globalSpritePt) {
		NtPageController pageCtrl = getCurrentPage();
        if (pageCtrl != null) {
			if (pageCtrl.isPurged() != true) {
                // 現在のレイヤーから共通・編集レイヤーへと順に処理対象を探す

                NtLayerController lyCtrl = pageCtrl.getCurrentLayer();
                if (lyCtrl != null) {
                    List<String> userLayerInfoList = new ArrayList<String>();
                    userLayerInfoList.add("system:common");
                    userLayerInfoList.add("system:edit");
                    
                    // Start index into userLayerInfoList. A personal layer falls back to common,
                    // then edit (start 0). Common falls back only to edit (start 1). Any other
                    // layer, edit included, has no fallback (start 2 equals the list size).
                    int nextIdx = 2;
                    if ("system:personal".equals(lyCtrl.getLayerType()) ||
                        "system:offline_personal".equals(lyCtrl.getLayerType()) ||
                        "system:teacher_personal".equals(lyCtrl.getLayerType())) {

                        // 個人レイヤーの場合は idx = 0 のエントリーから
                        nextIdx = 0;
                    } else if ("system:common".equals(lyCtrl.getLayerType())) {
                        // 共通描画の場合 idx = 1 のエントリーから
                        nextIdx = 1;
                    }

                    // Walks the fallback chain: each pass handles the first child unit of one
                    // layer, then moves to the next entry of userLayerInfoList only when nothing
                    // was handled. lyCtrl is cleared first, so the loop ends once an action is
                    // handled, the list is used up, the layer has no unit at child 0, or the next
                    // layer is hidden.
                    while (lyCtrl != null && lyCtrl.getVisible()) {
                        NtUnitController uCtrl = (NtUnitController)lyCtrl.getChild(0);
                        lyCtrl = null;
                        
                        if (uCtrl != null) {
                            boolean handled;
                            if (dolinkJump) {
                                handled = this.linkJump(uCtrl, globalSpritePt);
                            } else {
                                handled = this.playFromVoiceTag(uCtrl, globalSpritePt);
                            }

                            // リンクジャンプ・音声再生されなかった場合は次のレイヤーへ
                            if (! handled && nextIdx < userLayerInfoList.size()) {
                                // layerIndexForType may not find the type; whatever getLayer
                                // returns then becomes lyCtrl, and a null ends the loop.
                                lyCtrl = pageCtrl.getLayer(pageCtrl.layerIndexForType(userLayerInfoList.get(nextIdx)));
                                // idx++
                                nextIdx++;
                            }
                        }
                    }
                }
            }
        }
    }

    public int personalModeType() {
        // 0 is the default and means personal mode is off; receivers end a student's personal mode
        // when it is 0.
        return _model.getPropertyAsInt("forSchoolPersonalModeType", 0);
    }

    public void setPersonalModeType(final int personalModeType) {
        // Unlike the group list, this is written locally first and then sent to the room, so the
        // sender updates at once.
        _model.setProperty("forSchoolPersonalModeType", personalModeType);
        // Note の属性として自動保存される.
        getDocument().setSaveOnEnd(true);

        // collabo中の場合は送信
        if (getDocument().isCollabo()) {
            NsDirectionManager dm = getDirectionManager();
            if (dm != null) {
                NtForSchoolPersonalModeTypeChangeDirectionData directionData =
                    NtForSchoolPersonalModeTypeChangeDirectionData.newDirectionDataWithModelManager(getModelManager());

                // directionData 組み立て
                directionData.setPersonalModeType(personalModeType);
                
                // directionManager に渡して送信
                dm.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                CmLog.debug("sent ForSchoolPersonalModeTypeChangeDirection: %s", directionData);
                directionData.destroy();
            }
        }
        
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                // ボタンの表示変更
                NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
                collaboModeBar.updateSchoolPersonalModeTypeBtn();

                NsDirectionManager dm = getDirectionManager();
                if (dm != null) {
                    dm.updateViewLocationRelatedCommandStatus();
                    dm.updateNoteModeRelatedCommandStatus();
                }
            }
        });
    }

    void handleForSchoolPersonalModeTypeChangeDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received ForSchoolPersonalModeTypeChangeDirectionDirection bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtForSchoolPersonalModeTypeChangeDirectionData direction = new NtForSchoolPersonalModeTypeChangeDirectionData(recievedDirection.direction());
        CmLog.debug("ForSchoolPersonalModeTypeChangeDirection: %s", direction);

        int personalModeType = direction.personalModeType();
        // Stored without setSaveOnEnd, so this received value is persisted only if some other
        // change marks the document for saving.
        _model.setProperty("forSchoolPersonalModeType", personalModeType);

        if (!ScSchoolManager.sharedInstance().isTeacher()) {
            // 学生の場合
            final ScSchoolManager scMgr = ScSchoolManager.sharedInstance();
            if (scMgr.personalModeInfoDic() != null) {
                // A student already in personal mode leaves it when the type becomes 0; any other
                // value only refreshes the user mode.
                if (personalModeType == 0) {
                    scMgr.endPersonalMode();
                } else {
                    NsCollaboManager.getInstance().updateSchoolUserMode();
                }
            } else {
                NsCollaboManager.getInstance().updateSchoolUserMode();
            }
        }

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                // ボタンの表示変更
                NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
                collaboModeBar.updateSchoolPersonalModeTypeBtn();

                NsDirectionManager dm = getDirectionManager();
                if (dm != null) {
                    dm.updateViewLocationRelatedCommandStatus();
                    dm.updateNoteModeRelatedCommandStatus();
                }
                
                // 音声レコード中、または再生中は停止する.
                Collection<NtUnitController> unitList = NtUnitStateManager.sharedInstance().getUnitsInPage();
                for (NtUnitController unitController : unitList) {
                    if (! unitController.getType().equals("$soundunit")) {
                        continue;
                    }
                    UnSoundUnit soundUnit = (UnSoundUnit)unitController;
                    if (soundUnit.isRecording()) {
                        soundUnit.closeRecorder();
                        // Only the first sound unit found recording or playing is stopped; the
                        // loop breaks right after, so any later units are left running.
                        break;
                    }
                    if (soundUnit.isPlaying()) {
                        soundUnit.closePlayer();
                        break;
                    }
                }
            }
        });
    }

    public boolean hiddenStudentName() {
        return _model.getPropertyAsBool("forSchoolHiddenStudentName", false);
    }

    public void setHiddenStudentName(final boolean hiddenName) {
        // Written locally and marked to save, then sent to the room when in collaboration;
        // receivers update their own model through a separate handler.
        _model.setProperty("forSchoolHiddenStudentName", hiddenName);
        // Note の属性として自動保存される.
        getDocument().setSaveOnEnd(true);
        
        // collabo中の場合は送信
        if (getDocument().isCollabo()) {
            NsDirectionManager dm = getDirectionManager();
            if (dm != null) {
                NtForSchoolHiddenStudentNameChangeDirectionData directionData =
                    NtForSchoolHiddenStudentNameChangeDirectionData.newDirectionDataWithModelManager(getModelManager());

                // directionData 組み立て
                directionData.setHiddenStudentName(hiddenName);
                
                // directionManager に渡して送信
                dm.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                CmLog.debug("sent ForSchoolHiddenStudentNameChangeDirection: %s", directionData);
                directionData.destroy();
            }
        }
        
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                // ユーザーリストの表示変更
                NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
                collaboModeBar.updateSchoolUserList();
                
                NsDirectionManager dm = getDirectionManager();
                if (dm != null) {
                    dm.updateViewLocationRelatedCommandStatus();
                    dm.updateNoteModeRelatedCommandStatus();
                }

                // Refreshes the layer label so that names are masked or unmasked at once.
                updateEditLayerInfo();

                // Monitorのリロード
                ScSchoolManager scMgr = ScSchoolManager.sharedInstance();
                if (scMgr.isPersonalMode() || scMgr.isFeaturedPersonalMode()) {
                    // 個人モード情報表示の更新
                    scMgr.updatePersonalModeInfoView();
                }
            }
        });
    }

	public	TargetLayerType		getTargetLayerType()		{ return	m_targetLayerType; }

	public void	changeTargetLayer(TargetLayerType layerType)
	{
		this.changeTargetLayer(layerType, null);
	}

	public void changeTargetLayer(TargetLayerType layerType, Map<String, Object> personalLayerInfo) {
		this.changeTargetLayer(layerType, personalLayerInfo, false);
	}

	public void	changeTargetLayer(TargetLayerType layerType, Map<String, Object> personalLayerInfo, boolean force)
	{
		NtPageController	pageController = this.getCurrentPage();
		Map<String, Object> tmpPersonalLayerInfo = null;

		if (!force) {
			// 現在の表示レイヤーに合わせてプロパティを変更する
			ScSchoolManager sharedInstance = ScSchoolManager.sharedInstance();
			// The chain stops at the first true term. When isPersonalMode or
			// isFeaturedPersonalMode alone is true, tmpPersonalLayerInfo holds the null of the
			// last lookup tried, so personalLayerInfo becomes null.
			if (
					( null != ( tmpPersonalLayerInfo = sharedInstance.presenterPersonalLayerInfo()) ) ||
					( null != ( tmpPersonalLayerInfo = sharedInstance.personalModePersonalLayerInfo()) ) ||
					( sharedInstance.isPersonalMode() ) ||
					( null != ( tmpPersonalLayerInfo = sharedInstance.featuredPersonalModePersonalLayerInfo()) ) ||
					( sharedInstance.isFeaturedPersonalMode())) {
				personalLayerInfo = tmpPersonalLayerInfo;
			} else {
				personalLayerInfo = pageController.getPersonalLayerInfo();
			}
			// School-page rules apply only when a non-PRIVATE layer is requested on a page whose
			// school page type is not 0; force skips all of this and uses the caller's layer and
			// info as given.
			if (layerType != TargetLayerType.PRIVATE && (pageController.getSchoolPageType()) != 0) {
				if (personalLayerInfo != null) {
					// 次に遷移する個人レイヤーが先生個人レイヤーか判定
					if (NtPageController.isTeacherPlersonalLayer((String) NsCollaboUtils.GetValue(personalLayerInfo, "layerId"))) {
						// 先生個人レイヤ
						layerType = TargetLayerType.TEACHER_PERSONAL;
					} else {
						// 個人レイヤ
						layerType = TargetLayerType.PERSONAL;
						
						// オフライン編集のページかどうか
						ScOfflineEditManager sharedInstance_ = ScOfflineEditManager.sharedInstance();
						if (this.isOfflineEditMode() && sharedInstance_.isOfflineEditEnabledPage(pageController)) {
							// オフライン編集
							layerType = TargetLayerType.PERSONAL_OFFLINE_EDIT;
						}
					}
				} else if (layerType == TargetLayerType.TEACHER_PERSONAL && this.getCurrentPage().getSchoolPageType() != 3) {
					if (NsCollaboManager.getInstance().isPresenter()) {
							if (ScSchoolUtils.isTeacherPersonalLayer() && sharedInstance.isScreenLock()) {
								layerType = TargetLayerType.TEACHER_PERSONAL;
							} else {
								layerType = TargetLayerType.COMMON;
							}
					}
				} else {
					// 通常モード
					layerType = TargetLayerType.PERSONAL;
					
					// オフライン編集のページかどうか
					ScOfflineEditManager sharedInstance_ = ScOfflineEditManager.sharedInstance();
					if (this.isOfflineEditMode() && sharedInstance_.isOfflineEditEnabledPage(pageController)) {
						// オフライン編集
						layerType = TargetLayerType.PERSONAL_OFFLINE_EDIT;
					}
				}
			}
			else
			{
				if (pageController.getSchoolPageType() == 0
							&& personalLayerInfo != null
							&& NtPageController.isTeacherPlersonalLayer((String) NsCollaboUtils.GetValue(personalLayerInfo, "layerId")))
				{
					layerType = TargetLayerType.TEACHER_PERSONAL;
				}
			}
		}
		// A PERSONAL layer cannot exist without its layer info, so it falls back to COMMON; this
		// also covers PERSONAL picked by the school rules above.
		if (layerType == TargetLayerType.PERSONAL && personalLayerInfo == null)
			layerType = TargetLayerType.COMMON;

		// Layer info is compared by reference, so an equal but distinct map still counts as a
		// change and runs the full switch below.
		if(m_targetLayerType == layerType && m_targetPersonalLayerInfo == personalLayerInfo){
			return;
		}

		m_targetLayerType = layerType;
		m_targetPersonalLayerInfo = personalLayerInfo;
		this.getCommandManager().selectCommand(NtCommand.CMD_CHANGE_LAYER, layerType.toInt());

		// ページが破棄されていない場合のみレイヤーを補正する
		if (!pageController.isPurged())
			correctCurrentPageLayer();
		// Focus is adjusted even when the page is purged; only the layer correction and the
		// notifications depend on the page still being live.
		adjustFocusUnitOnCurrentLayerChanged();
		if (!pageController.isPurged()) {
			// カレントレイヤが変更されたことを全ユニットに通知
			NtLayerController currentLayer = pageController.getCurrentLayer();
			if (null != currentLayer) {
				NtLayerChangedEventContext context = new NtLayerChangedEventContext();
				context.layerId = currentLayer.getLayerId();
				pageController.broadcastEventToDescendent(context, false);
			}

			// ユーザーラベルの配置を更新
			UnTextEditUserInfoView view1 = UnTextEditUserInfoView.getUnTextEditUserInfoView();
			if( view1 != null )view1.layoutLabels();

			NtUnitEditUserInfoView view2 = NtUnitEditUserInfoView.getUnitEditUserInfoView();
			if( view2 != null )view2.layoutLabels();
		}

		// 検索ハイライトをリセット
		broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
		// The reset event is sent twice.
		broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
		// In collaboration the undo history is cleared on every layer change, so undo never
		// crosses layers.
		if(isCollabo())((NtDocument)_document).clearUndo();

	}

	public	boolean	isEditLayerEditable()										{ return	m_isEditLayerEditable; }
	public void setEditLayerEditable(final boolean isEditLayerEditable)
		{
			CmTaskManager.getInstance().requestRunOnBackground(
					new Runnable() { @Override public void run() {
						// The check runs on the background task, so repeated calls with the same
						// value queued before it runs only apply once the first has taken effect.
						if (m_isEditLayerEditable == isEditLayerEditable) return;
						internalSetEditLayerEditable(isEditLayerEditable);
					} });
		}
    private boolean m_distributeNoteOnBeginningOfEdit = false;	// 編集開始時に、コラボファイルDeliver中でない場合はDeliverする
    private boolean m_askCollabolizeOnBeginningOfEdit = false;	// 相手を指定しコラボ化確認
    private boolean m_noaskCollabolizeOnBeginningOfEdit = false;	// 紙を共有した(相手を指定)コラボ化
    private boolean m_noaskCollabolizeOnBeginningOfEditForDeliver = false;	// deliverOnlyのコラボ化
    private boolean m_noaskCollabolizeOnBeginningOfEditForBlankPaper = false;	// 自分の配信のみコラボ化
    private boolean m_showJoinClassNoteAlert = false;

	boolean isShowedJoinClassNoteAlert(){
		return this.m_showJoinClassNoteAlert ;
	}
	void setShowJoinClassNoteAlert(boolean value){
		this.m_showJoinClassNoteAlert = value ;
	}

	public void checkJoinedClassNote()
	{
		// ノートがコラボのメンバーでデータを共有している場合
		if (isDirectable())
		{
			// 変更点
			NtCheckIfJoinClassNoteDirectionData direction = NtCheckIfJoinClassNoteDirectionData.newDirectionDataWithModelManager(getModelManager());
			
			// Without a signed-in user id nothing is sent, and the direction built above is not
			// destroyed on this path.
			CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
			if(userInfo == null || userInfo.userId == null){
				return;
			}
			direction.setUserId(userInfo.userId);
			
			// メンバーに変更を送信
			NsDirectionManager directionManager = getDirectionManager();
			if (directionManager!=null)
			{
				// Unlike the group-list change, this direction is sent with the third flag set to
				// true.
				directionManager.sendDirection(direction.getDirection(),"TheNote",true, true, "ROOM");
				CmLog.debug("sent NtCheckIfJoinClassNoteDirectionData %s", direction);
			}
			direction.destroy();
		}
	}

	void showJoinClassNoteAlert(String userId){
		// Each of these checks ends the method, so the join task starts only once per flag, when
		// the feature is on and the user has not yet joined.
		if( this.isShowedJoinClassNoteAlert() ){
			return ;
		}
		if (!NtFeatureManager.getInstance().isAvailable(NtFeature.EditClassBoxMember)) {
			return;
		}

		if( ScSchoolUtils.alreadyJoinedClassNote(userId) ){
			return ;
		}
		
		NsCollaboBgTaskForJoinClassNote joinClassNoteTask = new NsCollaboBgTaskForJoinClassNote(null);
		joinClassNoteTask.roomId = NsCollaboManager.getInstance().roomId();
		// doInBackground is called directly, so the join task runs on the calling thread.
		joinClassNoteTask.doInBackground();
	}

	// コラボ関連
	void onUserDrawingStart(){
	}
	void onUserDrawingEnd(){
	}

	/**
	 * The model is held weakly, so this returns null once it is collected, even after a set.
	 */
	public IModel getSearchCurrentModel() {
		if (_searchCurrentModel == null)
			return null;
		return _searchCurrentModel.get();
	}
	public void setSearchCurrentModel(IModel model) {
		if (_searchCurrentModel != null) {
			_searchCurrentModel.clear();
		}
		// The old reference is cleared before it is replaced; a null model still yields a non-null
		// reference whose get returns null.
		_searchCurrentModel = new WeakReference<IModel>(model);
	}
	public NtTextSearchPosition getSearchCurrentPosition() {
		return _searchCurrentPosition;
	}
	public void setSearchCurrentPosition(NtTextSearchPosition range) {
		_searchCurrentPosition = range;
	}
	public void setDelaySelectTextUnit(boolean delaySelectTextUnit) {
		_delaySelectTextUnit = delaySelectTextUnit;
	}
	// TODO: NoteModeを適切な場所に格納する
	// 現在のNoteMode
	public enum NoteMode
	{
		NONE,	// モードなし
		PEN, // ペンモード
		ERASER, // 消しゴムモード
		SELECT, // 選択モード
		TEXT, // テキストモード
		VIEW, // 閲覧モード
		LIVE, // ライブモード
		LASER, // レーザーモード
		JUMP_SETTING, // ジャンプ設定モード
		ARRANGE, // ページ順入れ替えモード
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
	}

	/**
	 * TargetLayerType値のデータstatic
	 */
	public static enum TargetLayerType
	{
		EDIT, PRIVATE, COMMON, PERSONAL, PERSONAL_TEMPLATE, TEACHER_PERSONAL, PERSONAL_OFFLINE_EDIT;

		public int toInt()
		{
			// The codes are fixed and stored, so a new constant needs a case here and in valueOf;
			// reordering the constants does not change the codes.
			int ret = 0;
			switch(this){
				case EDIT:
				{
					ret = 0;
					break;
				}
				case PRIVATE:
				{
					ret = 1;
					break;
				}
				case COMMON:
				{
					ret = 2;
					break;
				}
				case PERSONAL:
				{
					ret = 3;
					break;
				}
				case PERSONAL_TEMPLATE:
				{
					ret = 4;
					break;
				}
				case TEACHER_PERSONAL:
				{
					ret = 5;
					break;
				}
				case PERSONAL_OFFLINE_EDIT:
				{
					ret = 6;
					break;
				}
				
				default:{
					throw new IllegalArgumentException();
				}
			}
			return ret;
		}

		/**
		 * This is an instance method, so it is reached through a constant, and it throws on codes
		 * outside 0 to 6.
		 */
		public TargetLayerType valueOf(int nLayerType)
		{
			TargetLayerType ret = EDIT;
			
			switch(nLayerType){
				
				case 0:
				{
					ret = EDIT;
					break;
				}
				case 1:
				{
					ret = PRIVATE;
					break;
				}
				case 2:
				{
					ret = COMMON;
					break;
				}
				case 3:
				{
					ret = PERSONAL;
					break;
				}
				case 4:
				{
					ret = PERSONAL_TEMPLATE;
					break;
				}
				case 5:
				{
					ret = TEACHER_PERSONAL;
					break;
				}
				case 6:
				{
					ret = PERSONAL_OFFLINE_EDIT;
					break;
				}
	
				default:{
					throw new IllegalArgumentException();
				}
			}

			return ret;
		}
		
	}
	/**
	 * SchoolPersonalModeTypeValue値のデータstatic
	 */
	public class SchoolPersonalModeTypeValue {
		public static final int TEACHER_ONLY					= 0;
		public static final int TEACHER_AND_STUDENT				= 1;
		public static final int TEACHER_AND_READ_ONLY_STUDENT	= 2;
	}

    private void createTextUnitWithTapPoint(final PointF pos) {

        final NtUnitController rootUnitController = getCurrentRootUnitController();
        if (rootUnitController == null) return;

        final INtEditor editor = getEditorDelegate();
        // A list view with status 0 is switched to status 4 before text input begins.
        if (editor.getPageListViewStatus() == 0) {
            editor.setPageListViewStatus(4);
        }
        if (editor.getJumpListViewStatus() == 0) {
            editor.setJumpListViewStatus(4);
        }

        // The tap is converted from viewport to stage to global sprite coordinates, then into the
        // root unit's local space for hit testing.
        final PointF globalSpritePt = getStage().stageToSprite(getViewport().viewportToStage(pos));
        final PointF localPos = rootUnitController.getBaseSprite().globalToLocal(globalSpritePt);

        final NtUnitController tapPointUnitController = rootUnitController.unitHitTest(localPos);
        UnTextUnit textUnit = null;
        if (tapPointUnitController != null && tapPointUnitController instanceof UnTextUnit) {
            UnTextUnit candidate = (UnTextUnit) tapPointUnitController;
            if (candidate == null || (candidate.isEditableTextUnit() && candidate.isSelectableTextUnit())) {
                textUnit = candidate;
            }
        }

        // Tapping an existing editable, selectable text unit focuses it instead of creating a new
        // one. The work is posted to the UI thread.
        if (textUnit != null) {
            final UnTextUnit tempTextUnit = textUnit;
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    /* dispatch on UIThread */
                    NoteMode restoreToType = _preModeOfText;
                    if (_focusManager.getFocusUnit() == null) {
                        _focusManager.setFocusToRootUnit();
                    }
                    changeToolMode(NtDocument.ToolMode.TEXT);
                    _preModeOfText = restoreToType;
                    endTextSelectMode();
                    PointF localPos = tempTextUnit.getBaseSprite().globalToLocal(globalSpritePt);
                    NtFocusOption option = new NtFocusOption();
                    option.setTapPos(localPos);
                    requestSetFocus(tempTextUnit, option);
                    NtEditorWindowController.getInstance().showSoftInput(tempTextUnit.getViewForSoftInput());
                    editor.setTextUnitInputStyleBarVisible(true);
                    if (!NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(editor.getActivity())) {
                        NtEditorWindowController.getInstance().hover_refresh();
                    }
                }
            });
            return;
        }

        // Focus handling is suppressed while the new unit is added, and the previous flag is
        // restored even if creation throws, so nested calls keep their state.
        boolean push = _ignoreTextUnitFocus;
        IModel model;
        try {
            _ignoreTextUnitFocus = true;
            changeToolMode(NtDocument.ToolMode.TEXT);
            endTextSelectMode();
            model = UnTextUnit.createNewTextModel(getModelManager(), getTextUnitSettings());
            CmContext aContext = new CmContext();
            // The tap location is the new unit's left-top corner, and the unit is focused but not
            // selected.
            aContext.setExtData("tapPos", NtUnitController.AddUnitPosition.LEFTTOP);
            aContext.setExtData("location", localPos);
            aContext.setExtData("toFocus", true);
            aContext.setExtData("toSelect", false);
            rootUnitController.addUnit(model, aContext);
        } finally {
            _ignoreTextUnitFocus = push;
        }
        // The controller is looked up after adding. If none exists, the soft keyboard is not
        // shown, but the style bar still is.
        UnTextUnit unit = (UnTextUnit) getDocument().getControllerOf(model);
        if (unit != null) {
            NtEditorWindowController.getInstance().showSoftInput(unit.getViewForSoftInput());
        }
        editor.setTextUnitInputStyleBarVisible(true);
        if (!NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(editor.getActivity())) {
            NtEditorWindowController.getInstance().hover_refresh();
        }
    }

    private void startTextSelectMode() {
        // One finger pans in text-select mode. Leaving the mode restores two-finger panning.
        setNumberOfTouchesPanGesture(1);
    }

    private void endTextSelectMode() {
        // The location view is cancelled on the UI thread, while the pan gesture count is reset at
        // once on the calling thread.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                INtEditor vi = getEditorDelegate();
                if (vi != null && vi.isShowTextUnitLocationView()) {
                    vi.cancelSetTextUnitLocationView();
                }
            }
        });

        setNumberOfTouchesPanGesture(2);
    }

    /**
     * Ends text selection only in TEXT mode with nothing focused.
     */
    public void endTextSelectModeIfNeeded() {
        NtDocument.ToolMode mode = getToolMode();
        if ((NtDocument.ToolMode.TEXT == mode) && (getFocusUnit() == null)) {
            endTextSelectMode();
        }
    }

    @Override
    public void onDialogClosed(int viewTag, String tag, Bundle args, boolean isOk) {
        if (isOk) {
            Toast.makeText(((FragmentActivity) getViewport().getContext()).getApplication(), "Done tag = " + tag, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(((FragmentActivity) getViewport().getContext()).getApplication(), "Cancel tag = " + tag, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Size type 2 gives 60, 3 gives 80, 4 gives 45, and any other value gives 80. For example, an
     * 80-wide thumbnail of a 400-wide rect uses zoom 0.2. A zero-width rect gives an infinite zoom
     * and ratio.
     */
    public NtJumpLocation getLocation(int insertIndex, int thumbnailSizeType, RectF locationInfo, NtLinkJump.Type linkJumpType) {
        NtPageController pc = getCurrentPage();
        if (pc == null) return null;
        float maxThumbnailSize = 80;
        switch (thumbnailSizeType) {
            default:
                break;
            case 2:
                maxThumbnailSize = 60;
                break;
            case 3:
                maxThumbnailSize = 80;
                break;
            case 4:
                maxThumbnailSize = 45;
                break;
        }
        float x = locationInfo.left;
        float y = locationInfo.top;
        float width = locationInfo.width();
        float height = locationInfo.height();
        float zoom = maxThumbnailSize / locationInfo.width();
        NtJumpLocation link = new NtJumpLocation(null, pc.getPageId(), linkJumpType
                ,pc.getViewport().getWidth() / width,x, y,width, height);
        PointF bo = new PointF(x, y);
        SizeF rectSize = new SizeF(width, height);

        int color = getStageBackgroundColor();
        Bitmap snapshot = pc.takeSnapshotForSchool(zoom, bo, rectSize, new PaintSolid(color), getDocument().isPrivate());
        if (snapshot != null) {
            link.setThumbnail(ImageUtils.createBlobFromBitmap(snapshot));
            snapshot.recycle();
        }

        // An index at or past the end appends the link, so out-of-range indices never fail here.
        if (insertIndex < _linkJumpManager.getLinks().size()) {
            _linkJumpManager.insertBackLink(link, insertIndex);
        } else {
            _linkJumpManager.addLink(link);
        }
        return link;
    }

    public Blob makeThumbnail(String pageId, float offsetX, float offsetY, float sizeX, float sizeY, float thumbscale) {
        int pageIndex = pageIndexFromPageId(pageId);

        // An unknown page id yields null, and so does a missing snapshot.
        if (pageIndex < 0) return null;
        NtPageController pc = getPage(pageIndex);
        int color = getStageBackgroundColor();
        Bitmap snapshot = pc.takeSnapshotForSchool(thumbscale, new PointF(offsetX, offsetY), new SizeF(sizeX, sizeY), new PaintSolid(color), getDocument().isPrivate());
        if (snapshot != null) {
            Blob thumbnail = ImageUtils.createBlobFromBitmap(snapshot);
            snapshot.recycle();
            return thumbnail;
        }
        return null;
    }

    void handleLinkJumpAdd(CmContext aContext) {
        NtPageController cc = getCurrentPage();
        if (null == cc) {
            CmLog.warn("Failed to create PageLinkJump");
            return;
        }
        NtLinkJump pageLinkJump = new NtPageLinkJump(cc);
        SizeF viewportSize = new SizeF(cc.getViewportWidth(), cc.getViewportHeight());
        // A square of the viewport's shorter edge is captured at the current offset, scaled so it
        // becomes 120 pixels. For example, a 600-pixel edge uses scale 0.2.
        float smallEdge = Math.min(viewportSize.width, viewportSize.height);
        PointF boundsOffset = cc.getViewportOffset();
        SizeF rectSize = new SizeF(smallEdge, smallEdge);
        int color = getStageBackgroundColor();
        Bitmap snapshot = cc.takeSnapshot(120f/smallEdge, boundsOffset, rectSize, new PaintSolid(color), getDocument().isPrivate());
        if (snapshot != null) {
            pageLinkJump.setThumbnail(ImageUtils.createBlobFromBitmap(snapshot));
            snapshot.recycle();
        }
        // A missing insertIndex defaults to 0, which puts the new link at the front.
        int insertIndex = (Integer) aContext.getExtData("insertIndex", Integer.valueOf(0));
        if (insertIndex < _linkJumpManager.getLinks().size()) {
            _linkJumpManager.insertBackLink((NtJumpLocation) pageLinkJump, insertIndex);
        } else {
            _linkJumpManager.addLink((NtJumpLocation) pageLinkJump);
        }
        // The inserted link is passed back to the caller through the context.
        aContext.setExtData("insertedLinkJumpObj", pageLinkJump);
    }

    void handleLinkJumpDelete(CmContext aContext) {
        List<Integer> linkjumps = (List<Integer>) aContext.getExtData("linkjumps", null);
        _linkJumpManager.removeLinks(linkjumps);
    }

    void handleLinkJumpMove(CmContext aContext) {
        // Despite the key names, these values are cast to link objects, not indices.
        NtJumpLocation fromObj = (NtJumpLocation) aContext.getExtData("fromLinkJumpIndex", null);
        NtJumpLocation toObj = (NtJumpLocation) aContext.getExtData("toLinkJumpIndex", null);
        _linkJumpManager.moveTo(toObj, fromObj);
    }

    void handleLinkJumpJump(CmContext aContext) {
        handlePageJump(aContext);
    }

    void handleLinkJumpBack(CmContext aContext) {
        String backLink = getJumpBackLink();
        if (backLink != null) {
            NtLinkJump link = NtLinkJump.linkJumpWithURLString(backLink);
            if (link != null) {
                link.performJump(this, getCommandManager());
            }
        }
    }

	/*********************************************************************
	 * private メソッド
	 *********************************************************************/

	/**
	 * 編集レイヤーのEDIT 状態を内部設定する.
	 * @param editable true=可能 false=不可能
	 */
	private void internalSetEditLayerEditable(boolean editable)
	{
		m_isEditLayerEditable = editable;
		// 編集可能の状態を設定
		TargetLayerType type = getTargetLayerType();
		// Only these layer types count as editable answer layers. PRIVATE is not in this list, so
		// its focus is never changed here.
		boolean offset = (type == TargetLayerType.EDIT ||
				type == TargetLayerType.COMMON ||
				type == TargetLayerType.PERSONAL_TEMPLATE ||
				type == TargetLayerType.TEACHER_PERSONAL ||
				type == TargetLayerType.PERSONAL_OFFLINE_EDIT ||
				type == TargetLayerType.PERSONAL);
		// 回答編集にフォーカスのセット処理
		if( offset && getEditMode() == NtDocument.EditMode.EDITMODE){
			if(editable){
				// レイヤー編集状態
				if(_isDetailWindowMode){
					// 背面ウィンドウモードの場合追加をしない。
				}else{
					NtUnitController root = getCurrentRootUnitController();
					if(root != null){
						_focusManager.requestSetFocus(root);
					}
				}
			}else{
				// 編集レイヤーのドキュメントモード.
				// テキストモードの場合でかつロックされているのでペンモードに切り替える
				if(getToolMode() == NtDocument.ToolMode.TEXT){
					changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode.PEN);	// テキストモードを考慮してモード変更
				}
				// In detail window mode focus is already null, so the detail window is hidden
				// instead of clearing focus.
				if(_isDetailWindowMode){
					NtEditorWindowController.getInstance().hideDetailWindow( true );
				}else{
					_focusManager.requestSetFocus(null);
				}
			}
		}
	}

	/**
	 * 詳細画面モード(テキストユニッ編集モードのもの)に変更する.
	 * 必要に応じてペンモードへ切り替え、フォーカスとパンジェスチャーの指数を設定する.
	 * @param detailWindowMode true=詳細画面モードにする false=詳細画面モードを解除する.
	 */
	public void setDetailWindowMode( boolean detailWindowMode )
	{
		// Repeating the current mode returns early. This avoids forcing PEN mode and resetting
		// focus or the pan gesture again.
		if( _isDetailWindowMode == detailWindowMode){
			// 何もしない。
			return;
		}
		if(detailWindowMode){
			// ペンモードに
			boolean isChangePen = true;
			// Outside EDITMODE, PEN is always forced. Inside EDITMODE, PEN and ERASER are kept as
			// they are.
			if(getEditMode() == NtDocument.EditMode.EDITMODE){
				NtDocument.ToolMode mode = getToolMode();
				if(mode == NtDocument.ToolMode.PEN || mode == NtDocument.ToolMode.ERASER){
					isChangePen = false;
				}
			}
			if(isChangePen){
				changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode.PEN);	// テキストモードを考慮してモード変更
			}
		}
		// The flag is set only after the tool mode change, so
		// changeToolModeInConsiderationOfTextMode still sees the previous detail window state.
		_isDetailWindowMode = detailWindowMode;
		if(_isDetailWindowMode)
		{
			// 詳細画面モードの場合編集は行わない
			_focusManager.requestSetFocus(null);

			//画面スクロールパンジェスチャーを１指に戻す
			getViewport().setNumberOfTouchesPanGesture(1);
		}
		else
		{
			// 画面スクロールパンジェスチャーを２指に設定
			getViewport().setNumberOfTouchesPanGesture(2);

			boolean isSetfocus = false;
			NtUnitController root = getCurrentRootUnitController();
			if(root != null){
				// 編集状態にする条件
				// PRIVATE、または編集対象のレイヤーかつ編集可能
				TargetLayerType type = m_targetLayerType;
				// Unlike internalSetEditLayerEditable, PRIVATE gets focus regardless of
				// m_isEditLayerEditable. The other editable types need the edit layer to be
				// editable.
				if(type == TargetLayerType.PRIVATE ||
						(type == TargetLayerType.EDIT ||
						type == TargetLayerType.COMMON ||
						type == TargetLayerType.PERSONAL_TEMPLATE ||
						type == TargetLayerType.TEACHER_PERSONAL ||
						type == TargetLayerType.PERSONAL_OFFLINE_EDIT ||
						type == TargetLayerType.PERSONAL) && m_isEditLayerEditable){
					isSetfocus = true;
				}
			}
			if(isSetfocus){
				_focusManager.requestSetFocus(root);
			}
		}
	}

	/**
	 * 詳細画面モードかを返す
	 * @return true=詳細画面モード false=詳細画面モードではない
	 */
	public boolean isDetailWindowMode()
	{
		return _isDetailWindowMode;
	}

	/**
	 * モデルに持たせたchatDataを返す
	 * @return chatdata 未設定の場合null
	 */
	public List<Object> getChatData(){
		// Null is returned when no chat data was ever set.
		IModel map = _model.getPropertyAsModel("chatdata");
		if (map == null){
			return null;
		}
		return map.getPropertyAsList("chatdata");
	}

	/**
	 * モデルにchatDataをセット
	 * @param value chatdata
	 */
	public void setChatData(List<Object> value){
		// The chat list is stored inside a nested "map" model under the "chatdata" key. The nested
		// model is created on first use.
		IModel map = _model.getPropertyAsModel("chatdata");
		if (map == null) {
			map = _model.getModelManager().newModel("map");
			_model.setProperty("chatdata", map);
		}
		map.setProperty("chatdata", value);
	}

	/**
	 * テキストユニットの配置設定を行うためのViewを表示する.
	 * @param setTextLocation 配置設定を行うモデルのアダプタ
	 */
	public void setSetTextLocationViewSettings(final NtSetTextLocation setTextLocation)
	{
		if(NtSetTextLocation.isEnableSetLocationUI() )
		{
			final NtEditorWindowController controller = NtEditorWindowController.getInstance();
			// ページ一覧とジャンプ一覧の表示状態を変更
			INtEditor editor = controller.getEditorDelegate();
			// A status of 0 is changed to 4. Any other status is left unchanged.
			if(editor.getPageListViewStatus() == 0){
				editor.setPageListViewStatus( 4);
			}
			if(editor.getJumpListViewStatus() == 0){
				editor.setJumpListViewStatus( 4);
			}
		}
		// テキストユニット配置処理の表示
		setTextLocation.show(this,_focusManager);

		// テキストモードへ切り替え
		getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.TEXT.intValue());
	}

	/**
	 * テキスト用ツールモードに切替えます.
	 * @param toSwitch ツールモード切替が必要なのか否か
	 * @param newtextUnit 対象のテキストユニット.nullの場合、このメソッド内で生成します.
	 * @param refSetTextLocationIsActive SetTextLocation(配置設定用のUI)を考慮するか
	 * @param refShowMazec マゼックを表示するか
	 * @param location 新規作成の場合の新規作成をする座標
	 */
	void enterTextToolModeWithChangingToolMode( boolean toSwitch, final UnTextUnit newtextUnit, boolean refSetTextLocationIsActive ,final boolean refShowMazec, PointF location)
	{
		// The location picker is shown only when the UI supports it, the caller asks for it, and
		// no existing unit is given. Otherwise a unit is created or used at once.
		if( NtSetTextLocation.isEnableSetLocationUI() && refSetTextLocationIsActive && newtextUnit ==null)
		{
			final INtEditor editor = getEditorDelegate();
			editor.showSetTextUnitLocationView(this, new NtSetTextLocation.NtSetTextLocationListener() {

				@Override
				public void tapped(boolean isConfirm) {
					editor.closeSetTextUnitLocationView();
				}

				@Override
				public void createTextUnit(PointF point) {
					// The location view is not offered again here (third argument false), so this
					// recursive call takes the else branch and creates a new text unit at the
					// tapped point.
					enterTextToolModeWithChangingToolMode( toSwitch, null, false, refShowMazec,point );
				}

				@Override
				public void tappedInTextUnit(NtUnitController unit, NtFocusOption option) {
					NtUnitController currentFucus = _focusManager.getFocusUnit();
					if( currentFucus == null){
						_focusManager.setFocusToRootUnit();
					}
					if( toSwitch ){
						changeToolMode(NtDocument.ToolMode.TEXT);
					}
					boolean ignoreTextUnitFocus = _ignoreTextUnitFocus;
					try{
						// The flag is raised so that the focus change made here does not re-enter
						// the text tool mode through enterTextToolModeOnFocusChanged. The previous
						// value is restored in finally, so nested callers keep their own setting
						// even if requestSetFocus throws.
						_ignoreTextUnitFocus = true;	//テキストユニットのフォーカスは無視
						_focusManager.requestSetFocus(unit,option);
					}finally{
						_ignoreTextUnitFocus = ignoreTextUnitFocus;
					}

					// toSwitch is passed as false because the tool mode was already changed above
					// when it was needed. The unit is passed directly, so no new text unit is
					// created.
					enterTextToolModeWithChangingToolMode( false, (UnTextUnit)unit, false, refShowMazec, null);
				}
			});
		}else{
			INtEditor editorDelegate = getEditorDelegate();
			editorDelegate.showStatusBar();
			// ページ一覧とジャンプ一覧の表示状態を変更
			if(editorDelegate.getPageListViewStatus() == 0){
				editorDelegate.setPageListViewStatus( 4);
			}
			if(editorDelegate.getJumpListViewStatus() == 0){
				editorDelegate.setJumpListViewStatus( 4);
			}

			if( toSwitch ){
				changeToolMode(NtDocument.ToolMode.TEXT);
			}
			UnTextUnit targetForSoftInput = newtextUnit;
			if(newtextUnit == null){
				// The new model takes its settings from getTextUnitSettings, so page, system or
				// document text settings apply in that order of priority.
				IModel textModel = UnTextUnit.createNewTextModel(getModelManager(),getTextUnitSettings());
				// 配置位置はLEFTTOP
				CmContext context = new CmContext();
				context.setExtData("tapPos", NtUnitController.AddUnitPosition.LEFTTOP );
				context.setExtData( "toFocus", true );
				context.setExtData( "toSelect", false );

				if(location!=null){
					context.setExtData("location",location);
				}

				NtUnitController targetForUnit = getCurrentRootUnitController();
				if(targetForUnit!=null){
					boolean ignoreTextUnitFocus = _ignoreTextUnitFocus;
					try{
						_ignoreTextUnitFocus = true;	//テキストユニットのフォーカスは無視
						targetForUnit.addUnit( textModel, context );
					}finally{
						_ignoreTextUnitFocus = ignoreTextUnitFocus;
					}

				}
				// The controller is looked up from the model after it is added. If there was no
				// root unit the model was never added, so this may be null, and the soft input is
				// then skipped.
				targetForSoftInput = (UnTextUnit)getDocument().getControllerOf( textModel);
			}

			// マゼックを表示する場合.
			if(refShowMazec && targetForSoftInput != null) {
				NtEditorWindowController.getInstance().showSoftInput( targetForSoftInput.getViewForSoftInput() );
			}

			NtEditorWindowController.editorDelegate().setTextUnitInputStyleBarVisible(true);
		}
	}
	/**
	 * テキスト用ツールモードに切替えます.
	 * @param toSwitch ツールモード切替が必要なのか否か
	 * @param newtextUnit 対象のテキストユニット.nullの場合、新規作成します.
	 * @param SetTextLocationIsActive SetTextLocation(配置設定用のUI)を考慮するか
	 * @param refShowMazec マゼックを表示するか
	 */
	void enterTextToolModeWithChangingToolMode( boolean toSwitch, UnTextUnit newtextUnit, boolean SetTextLocationIsActive ,boolean refShowMazec)
	{
		enterTextToolModeWithChangingToolMode(toSwitch, newtextUnit, SetTextLocationIsActive ,refShowMazec, null);
	}

	/**
	 * テキスト用ツールモードに切替える際に実行します.
	 * テキストユニットが1つだけ選択されている場合はそのユニットを編集対象にします.
	 */
	void enterTextToolModeOnModeChanging()
	{
		NtUnitController root = getCurrentRootUnitController();
		if(root != null){
			List<NtUnitController> selected = root.getSelectedUnitControllers();
			//１つのユニットを選択してる場合
			if( selected != null &&  1 == selected.size()){
				NtUnitController unit = selected.get(0);
				if("$text".equals(unit.getModel().getModelType())){
					boolean ignoreTextUnitFocus = _ignoreTextUnitFocus;
					try{
						_ignoreTextUnitFocus = true;	//テキストユニットのフォーカスは無視
						_focusManager.requestSetFocus(unit);
						enterTextToolModeWithChangingToolMode(false,(UnTextUnit)unit,true,true);
					}finally{
						_ignoreTextUnitFocus = ignoreTextUnitFocus;
					}
					return;
				}
			}
		}
		enterTextToolModeWithChangingToolMode( false, null, true, true);
	}

	/**
	 * テキストユニットがフォーカスがされた場合テキスト入力モードに変更する
	 * @param newUnit フォーカスされたテキストユニット
	 */
	void enterTextToolModeOnFocusChanged(final UnTextUnit newUnit)
	{
		// Focus changes caused by this controller itself set _ignoreTextUnitFocus, so only outside
		// focus changes enter text mode.
		if( !_ignoreTextUnitFocus)
		{
			enterTextToolModeWithChangingToolMode( true, newUnit, false,true);
		}
	}

	/**
	 * マゼック非表示処理を含むテキスト用ツールモードから離れる処理（メソッド内部ではIgnoreフラグON）
	 * @param hideMazec 編集中だったテキストユニット(nullでなければマゼックを隠す)
	 * @param reset フォーカスをクリアするか（クリア時はtrue）
	 * @param changeTool ツールモードを変更するか
	 * @param toSelectUnit 離れたテキストユニットを選択するか
	 * @param nextToolNode 変更後のツール状態
	 */
	void leaveTextToolModeWithHidingMazec(UnTextUnit hideMazec, boolean reset, boolean changeTool, boolean toSelectUnit,NtDocument.ToolMode nextToolNode){
		boolean ignoreTextUnitFocus = _ignoreTextUnitFocus;
		try{
			_ignoreTextUnitFocus = true;	//テキストユニットのフォーカスは無視
			if ( hideMazec !=  null ) {
				// マゼックを表示している場合
				_ignoreMazecClosed = true;
				try{
					NtEditorWindowController.getInstance().hideSoftInput( hideMazec.getViewForSoftInput());
				}finally{
					_ignoreMazecClosed = false;
				}
			}
			// This runs with the focus-ignore flag set. Focus changes made while leaving therefore
			// do not call leaveTextToolModeOnFocusChanged or enterTextToolModeOnFocusChanged
			// again.
			leaveTextToolMode(reset,changeTool,toSelectUnit,nextToolNode);
		}finally{
			_ignoreTextUnitFocus = ignoreTextUnitFocus;
		}
	}

	/**
	 * ▼テキスト用ツールモードから外れる際に実行します.
	 * テキストユニットをフォーカスを外す
	 * @param reset フォーカスをクリアするか（クリア時はtrue）
	 * @param changeTool ツールモードで変更するか
	 * @param toSelectUnit 離れたテキストユニットを選択するか
	 * @param nextToolNode changeToolNode後のツール状態
	 */
	void leaveTextToolMode(boolean reset, boolean changeTool,boolean toSelectUnit,NtDocument.ToolMode nextToolNode)
	{
		boolean ignoreTextUnitFocus = _ignoreTextUnitFocus;
		try{
			_ignoreTextUnitFocus = true;	//テキストユニットのフォーカスは無視

			// StyleBar非表示
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
				@Override
				public void run() {
					INtEditor editor = getEditorDelegate();
					if (editor != null) {
						editor.setTextUnitInputStyleBarVisible(false);
					}
				}
			});

			NtUnitController unit = null;
			if(reset){
				//既存の文字ユニットにフォーカスがある場合
				unit = _focusManager.getFocusUnit();
				if(unit != null ){
					if("$text".equals( unit.getModel().getModelType())){
						_focusManager.requestSetFocus(null);
						// After focus is cleared, a text unit with no parent is treated as deleted
						// (for example an empty unit removed on losing focus). It is dropped so
						// that it is never selected later.
						if( unit.getParent() == null){
							// 削除されたユニットなのでnullに
							unit = null;
						}
					}else{
						unit = null;
					}
				}
			}

			boolean isRunAction = false;
			// While _prepareTextMode is true, the note mode is left unchanged even when changeTool
			// is requested.
			if(changeTool && !_prepareTextMode){
				NoteMode type = NoteMode.SELECT;
				// 前回モードがNONE、TEXT以外の場合は前回モードに戻す
				if( NoteMode.NONE != _preModeOfText && NoteMode.TEXT != _preModeOfText){
					type = _preModeOfText;//前回モードの設定
				}
				// For any mode other than PEN, SELECT or ERASER, the mode command is treated as an
				// action that takes over. Reselecting the text unit is then skipped.
				if(!(type == NoteMode.PEN || type == NoteMode.SELECT ||
						type == NoteMode.ERASER)){
					isRunAction = true;
				}
				if( nextToolNode != null && _focusManager.getFocusUnit() == null){
					// フォーカスユニットがない場合はルートにFocusをセットする
					_focusManager.requestSetFocus(getCurrentRootUnitController());
				}
				CmContext context = new CmContext();
				context.setExtData("index",type);	//モード
				getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
			}
			if ( !isRunAction){
				if( toSelectUnit && unit != null){
					final NtUnitController selectTextUnit = unit;
					NtUnitController focusUnit = _focusManager.getFocusUnit();
					if(focusUnit != null){
						if ( _delaySelectTextUnit ) {
							// Viewのpost後に遅延して選択する
							getViewport().post(new Runnable() {
								@Override
								public void run() {
									CmTaskManager.getInstance().safeRunOnUIThreadAsync( new Runnable() {
										@Override
										public void run() {
											focusUnit.selectUnit(selectTextUnit);
										}
									},50);
								}
							});
						}else{
							// UIスレッドで非同期に選択する
							CmTaskManager.getInstance().safeRunOnUIThreadAsync( new Runnable() {
								@Override
								public void run() {
									focusUnit.selectUnit(selectTextUnit);
								}
							});
						}

					}
				}
			}
		}finally{
			_ignoreTextUnitFocus = ignoreTextUnitFocus;
		}
	}

	/**
	 * モード変更時にマゼックを隠してテキスト用ツールモードから離れる
	 * @param hideMazec 編集中だったテキストユニット
	 * @param nextToolNode 変更後のツール状態
	 */
	void leaveTextToolModeOnModeChanging(UnTextUnit hideMazec,NtDocument.ToolMode nextToolNode)
	{
		leaveTextToolModeWithHidingMazec(hideMazec,true,false,false,nextToolNode);
	}

	void leaveTextToolModeOnMazecClosing()
	{
		leaveTextToolMode(true,true,true,NtDocument.ToolMode.SELECT);
	}
	/**
	 * ▼閲覧モードへ切替える際に実行されます.
	 */
	void leaveTextToolModeOnTransitingToViewMode()
	{
		NtUnitController currentFreeFideldUnit = null;
		NtUnitController unit = _focusManager.getFocusUnit();
		if(unit instanceof UnTextUnit){
			currentFreeFideldUnit = unit;
		}

		// The cast is safe from a class cast error because the value is either null or an
		// UnTextUnit.
		leaveTextToolModeWithHidingMazec((UnTextUnit)currentFreeFideldUnit,true,true,false,null);
		if( !NtSetTextLocation.isEnableSetLocationUI() ){
			//自由なテキスト配置の機能がない場合
			endTextSelectMode();
		}
	}

	/**
	 * テキストユニットからフォーカスがはずれた際に実行されます.
	 */
	void leaveTextToolModeOnFocusChanged()
	{
		// ▼フォーカスチェック.
		if(!_ignoreTextUnitFocus){
			NtUnitController unit = _focusManager.getFocusUnit();
			leaveTextToolModeWithHidingMazec( unit instanceof UnTextUnit ? (UnTextUnit)unit : null, false,true,false,null);
		}
	}

	/**
	 * テキスト用ツールモードから別のテキストユニットがタップされた際に実行されます.
	 * @param option フォーカス
	 * @return true=発動した。false=発動なし
	 */
	boolean changeFocusUnitDuringTextToolMode(NtFocusOption option)
	{
		boolean result = false;
		// ▼テキストユニットがタップされたときだけ処理を実行させる
		if(getToolMode() == NtDocument.ToolMode.TEXT){
			NtUnitController fucusUnit = _focusManager.getFocusUnit();

			if ( fucusUnit != null )
			{
				NtUnitController root = getCurrentRootUnitController();
				if( root != null ) {
					PointF screenPoint = option.getTapPos();
					NtUnitController tUnit = root.unitHitTest( root.getBaseSprite().globalToLocal( screenPoint ) );
					// Text units that cannot be edited or selected are ignored, so tapping one
					// does not move the focus.
					if( tUnit != null &&tUnit instanceof UnTextUnit ){
						UnTextUnit textUnit = (UnTextUnit)tUnit;
						// 編集または選択ができないテキストユニットは対象外
						if(!textUnit.isEditableTextUnit() || !textUnit.isSelectableTextUnit() ){
							tUnit = null;
						}
					}
					if ( tUnit != null && "$text".equals( tUnit.getModel().getModelType()))
					{
						// The tap position is converted again into the hit unit's own coordinates,
						// because the focus option expects a position local to that unit.
						PointF tapPos = tUnit.getBaseSprite().globalToLocal(screenPoint);
						NtFocusOption focusOption = new NtFocusOption();
						focusOption.setTapPos(tapPos);
						_focusManager.requestSetFocus(tUnit,focusOption);
						if( ModelInfo.isTextVerticalWritingEnabled)
						{
							NtEditorWindowController.getInstance().hover_refresh();
						}
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * マゼックが閉じる際の処理
	 */
	public void mazecDidClosed() {
		if( !_ignoreMazecClosed){
			leaveTextToolModeOnMazecClosing();
		}
	}

	/**
	 * 内部ファイルからのPage追加
	 */
	public void handleInternalAddPage(CmContext context){
		// A missing URI or an unresolved import source ends the call quietly without inserting
		// anything.
		Uri uri = context.getExtData("insPage", null);	// ドキュメントのuri
		if (uri == null) {
			return;
		}
		File localFile = NtNoteDataProvider.getImportSource(CmUtils.getApplicationContext(), uri);
		if(localFile == null) {
			return;
		}
		insertPagesCore(localFile, context);
	}

	/**
	 * テキスト追加
	 */
	public void handleInternalAddTextUnit(CmContext context){
		//挿入されたテキストをユニットとして作成
		String text = context.getExtData("insText", null);
		if (text != null){
			createTextUnitFromPlainText(text, null);
		}
	}

	/**
	 * 文字列追加
	 */
	public void createTextUnitFromPlainText(final String text,final CmContext extData ){
		NtUnitController root = getCurrentRootUnitController();
		// Null root means there is no page to add to, and the text is discarded.
		if(root == null) return;
		IModel model = UnTextUnit.createNewTextModelFromPlainText(text, getModelManager(),getTextUnitSettings(),true);
		//コンテキスト作成
		CmContext context = new CmContext();
		context.setExtData( "toFocus", false );
		context.setExtData( "toSelect", true ); // テキストユニット追加時選択も行うようにする.
		if(extData!=null){
			PointF point = extData.getExtData("location",null);
			if(point!=null){
				context.setExtData("location",point);
			}
		}

		if(root!=null){
			NtDocument doc = getDocument();
			// The add is wrapped in one edit so it is recorded as a single document change.
			EditContext ectx = doc.beginEdit(null);
			root.addUnit( model, context );
			doc.endEdit(ectx);
		}
	}

	/**
	 * テキストユニット用の設定を返す.
	 * @return テキストユニットの設定
	 */
	public IUnTextSettings getTextUnitSettings(){
		NtDocument doc = getDocument();
		NtDocumentSettings documentSettings = (NtDocumentSettings)doc.getDocumentSettingsForType( "MMJNtDocumentSettings" );
		// ｎｔページコントローラを取得
		NtPageController page = getCurrentPage();
		// ページコントローラがtextUnitSettingsを持っている場合
		if( page.hasTextUnitSettings() ) {
			return new UnTextSettingsForceVerticalWriting( page, documentSettings.getTextUnitVerticalWriting() );
		}
		if(documentSettings.getUseSystemTextSettings()) {
			// システム設定を返す
			NtTextUnitSettings settings = (NtTextUnitSettings)NtSystemSettings.getInstance().getSettings("MMJNtTextSettings");
			return new UnTextSettingsForceVerticalWriting(settings,documentSettings.getTextUnitVerticalWriting());
		}
		return documentSettings;
	}

	/**
	 * レーザーポインタのページIDもクリアする
	 * @override
	 */
	@Override
	protected void beforeChangingCurrentPage()
	{
		super.beforeChangingCurrentPage();
		// This runs after the base class step, so the laser pointer is cleared for every page
		// change.
		clearLaserPointer();
	}
	/**
	 * ページ表示前に呼ばれる仮想メソッド
	 *
	 * @method prepareCurrentPage
	 * @param {Boolean} bindToWindow
	 * @override
	 *
	 */
	@Override
	protected void prepareCurrentPage(boolean bindToWindow){
		// フォーカスクリア
		if(_focusManager.getFocusUnit() != null ){
			_focusManager.requestSetFocus(null);
		}
		// The personal layer target is tied to the page, so it is reset before the new page is
		// shown.
		m_targetPersonalLayerInfo = null;

		final NtPageController currentPageController = getCurrentPage();
		// purge中の場合、ここでレイヤーを整える処理を行わない
		if(!currentPageController.isPurged()) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					currentPageController.makeLayersForSchool();
					correctCurrentPageLayer();
				}
			});
		}
		super.prepareCurrentPage(bindToWindow);
	}

	public NoteMode getNoteModeForSchool() {
		int value = getEditValue("noteModeForSchool");
		// -1 のときは閲覧モード
		if (value == -1)
			return NoteMode.VIEW;
		NoteMode mode = NoteMode.valueOf(value);
		// A stored TEXT mode is reported only while a text unit has focus; otherwise the saved
		// mode is returned, with TEXT turned into SELECT.
		if (mode == NoteMode.TEXT) {
			NtUnitController focusUnit = getFocusUnit();
			UnTextUnit textUnit = (focusUnit instanceof UnTextUnit) ? (UnTextUnit)focusUnit : null;
			if (textUnit == null)
				mode = (_saveNoteMode == NoteMode.TEXT ) ? NoteMode.SELECT: _saveNoteMode;
		}
		return mode;
	}

	public void setNoteModeForSchool(NoteMode mode) {
		if (mode != null)
			setEditValue("noteModeForSchool", mode.intValue());
	}
	public NtDocument.ToolMode getToolMode() {
		NtDocument.ToolMode mode = NtDocument.ToolMode.valueOf(getEditValue("toolMode"));
		// A stored NONE, such as an unset value, reads back as PEN.
		return (mode != NtDocument.ToolMode.NONE)?mode: NtDocument.ToolMode.PEN;
	}
	public void setToolMode(NtDocument.ToolMode mode) {
		setEditValue("toolMode", mode.intValue());
	}

	private	void	changeEditMode(NtDocument.EditMode nextEditMode, boolean force)
	{
		// Edit-type modes put focus on the root unit of an editable layer; view and laser modes
		// drop focus, only when the mode actually changes or force is set.
		if (nextEditMode != NtDocument.EditMode.VIEWMODE && nextEditMode != NtDocument.EditMode.LASERMODE) {
			boolean needSetFocus;
			if (NtSetTextLocation.isEnableSetLocationUI()) {
				needSetFocus = !(!force && getEditMode() == NtDocument.EditMode.EDITMODE);
			} else {
				// Without the location UI, staying in EDITMODE keeps the current focus while a
				// text mode is being prepared, a unit has focus, or the saved mode is not TEXT.
				needSetFocus = !(!force && getEditMode() == NtDocument.EditMode.EDITMODE
						&& (_prepareTextMode || _focusManager.getFocusUnit() != null || NoteMode.TEXT != _saveNoteMode));
			}
			if (needSetFocus) {
				boolean isEditableLayer = m_targetLayerType == TargetLayerType.PRIVATE
						|| ((m_targetLayerType == TargetLayerType.EDIT
						|| m_targetLayerType == TargetLayerType.COMMON
						|| m_targetLayerType == TargetLayerType.PERSONAL_TEMPLATE
						|| m_targetLayerType == TargetLayerType.TEACHER_PERSONAL
						|| m_targetLayerType == TargetLayerType.PERSONAL_OFFLINE_EDIT
						|| m_targetLayerType == TargetLayerType.PERSONAL) && isEditLayerEditable());
				if (isEditableLayer) {
					// ルートユニットにフォーカスを設定
					NtUnitController rootUnitController = getCurrentRootUnitController();
					if (rootUnitController != null)
						_focusManager.requestSetFocus(rootUnitController);
				}
			}
		} else if (force || getEditMode() != nextEditMode) {
			_focusManager.requestSetFocus(null);
		}

		setEditMode(nextEditMode);

		if (nextEditMode == NtDocument.EditMode.VIEWMODE || nextEditMode == NtDocument.EditMode.LASERMODE) {
			setSearchCurrentModel(null);
			setSearchCurrentPosition(null);
			broadcastToolModeChanged(nextEditMode, getToolMode());
			getDocument().updateUndoRedoCommandState();
			getCommandManager().enableCommand(NtCommand.CMD_TOOLS_AND_LIBRARY, NtCommandManager.Grayout.DISABLE);
		}
		// Any laser trail is cleared on every mode change, including re-entering LASERMODE.
		clearLaserPointer();
	}

	private	void	changeToEditMode(boolean force)
	{
		setNumberOfTouchesPanGesture(2);
		changeEditMode(NtDocument.EditMode.EDITMODE, force);
		getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.PEN.intValue());
		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);
	}

	private	void	changeToViewMode(boolean force)
	{
		NtEditorWindowController.getInstance().hideDetailWindow(true);
		
		changeEditMode(NtDocument.EditMode.VIEWMODE, force);
		setNumberOfTouchesPanGesture(1);
		getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.VIEW.intValue());
		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);
		_selectToolModeCommand(NtDocument.ToolMode.NONE);
	}

	private	void	changeToLaserMode(boolean force)
	{
		NtEditorWindowController.getInstance().hideDetailWindow(true);

		changeEditMode(NtDocument.EditMode.LASERMODE, force);
		setNumberOfTouchesPanGesture(2);
		getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.LASER.intValue());
		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);
		_laserLayer.enable();
	}

	/**
	 * VIEWMODE always gives VIEW. Otherwise only the five tool modes listed map; any other tool
	 * mode, LASERMODE included, yields NONE.
	 */
	static	NoteMode	convMode(NtDocument.EditMode editMode, NtDocument.ToolMode toolMode)
	{
		NoteMode mode = NoteMode.NONE;
		if (editMode == NtDocument.EditMode.VIEWMODE)
			mode = NoteMode.VIEW;
		else {
			switch (toolMode) {
				case PEN:		mode = NoteMode.PEN;	break;
				case ERASER:	mode = NoteMode.ERASER;	break;
				case SELECT:	mode = NoteMode.SELECT;	break;
				case TEXT:		mode = NoteMode.TEXT;	break;
				case ARRANGE:	mode = NoteMode.ARRANGE;	break;
			}
		}
		return mode;
	}

	private void changeToolMode(NtDocument.ToolMode toolMode ) {
		if( NtDocument.ToolMode.TEXT == toolMode ){
			// The mode before TEXT is remembered so it can be restored when leaving text mode.
			_preModeOfText = _currentNoteMode;
		}
		if (toolMode != NtDocument.ToolMode.PEN && toolMode != NtDocument.ToolMode.ERASER)
			NtEditorWindowController.getInstance().hideDetailWindow(true);

		boolean forceChangeToEditMode;
		NtDocument.EditMode editMode = getEditMode();

		if (NtSetTextLocation.isEnableSetLocationUI()) {
			forceChangeToEditMode = (editMode == NtDocument.EditMode.EDITMODE) ? false : true;
		} else {
			endTextSelectMode();
			forceChangeToEditMode = (editMode == NtDocument.EditMode.EDITMODE
					&&
					(_prepareTextMode || _focusManager.getFocusUnit() != null || NoteMode.TEXT != _saveNoteMode)) ? false : true;
		}
		
		// Any other edit mode is switched to EDITMODE first, so the note mode below is computed
		// from the updated edit mode.
		if (forceChangeToEditMode) {
			changeToEditMode(false);
			editMode = getEditMode();
		}
		
		NoteMode noteMode = convMode(editMode, toolMode);
		if (_currentNoteMode != noteMode)
			_currentNoteMode = noteMode;

		getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, noteMode.intValue());
		_selectToolModeCommand(toolMode);
		setToolMode(toolMode);

		// ツールモードが変更されたことを通知
		broadcastToolModeChanged(editMode, toolMode);

		getDocument().updateUndoRedoCommandState();
		clearLaserPointer();
	}

	// テキストモードを考慮してツールモードを変更する
	public void changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode toolMode ) {

		boolean isPersonalMode = (m_targetLayerType == TargetLayerType.EDIT ||
				m_targetLayerType == TargetLayerType.COMMON ||
				m_targetLayerType == TargetLayerType.PERSONAL_TEMPLATE ||
				m_targetLayerType == TargetLayerType.TEACHER_PERSONAL ||
				m_targetLayerType == TargetLayerType.PERSONAL_OFFLINE_EDIT ||
				m_targetLayerType == TargetLayerType.PERSONAL );

		// 編集レイヤーが編集不可の場合は Textを指定したらこれ以下を実行しない
		if( (toolMode == NtDocument.ToolMode.TEXT) & (isPersonalMode && !m_isEditLayerEditable)) return;
		
		NtDocument.ToolMode currentToolMode = getToolMode();

		boolean setFocusUnit;
		NtUnitController focusUnit;
		NtDocument.EditMode editMode = getEditMode();
		
		if( ( editMode == NtDocument.EditMode.EDITMODE) && (currentToolMode == NtDocument.ToolMode.TEXT ) && (toolMode != NtDocument.ToolMode.TEXT)){
			// 現在テキストモードで別のモードに遷移しようとしている
			focusUnit = _focusManager.getFocusUnit();
			
			// Text mode is left before the mode changes; the focused unit is then reselected under
			// the new tool, unless it has no parent or the new tool is ARRANGE.
			leaveTextToolModeOnModeChanging((focusUnit instanceof UnTextUnit)?(UnTextUnit)focusUnit:null, toolMode);
			
			if((focusUnit != null) && (focusUnit.getParent() == null)){
				// 親のないユニットは選択しない
				focusUnit = null;
			}

			if((focusUnit != null) && (toolMode == NtDocument.ToolMode.ARRANGE) ){
				// 整列モードでは選択しない
				focusUnit = null;
			}

			setFocusUnit = true;
		}
		else{
			// && binds tighter than ||, so this branch is taken whenever the requested mode is not
			// TEXT, or when already in TEXT on EDITMODE; only a fresh switch into TEXT falls to
			// the branches below.
			if ((editMode == NtDocument.EditMode.EDITMODE) && (currentToolMode == NtDocument.ToolMode.TEXT) || (toolMode != NtDocument.ToolMode.TEXT)) {
				if (!_prepareTextMode ||  NtSetTextLocation.isEnableSetLocationUI() )
				{
					setFocusUnit = true;
				}
				else{
					setFocusUnit = false;
				}
			} else if( !NtSetTextLocation.isEnableSetLocationUI() ) {
				// 選択中のユニットが1つで 編集可能なテキストかテキスト以外のユニットの場合のみ
				UnitListControllerHolder:
				{
				}
				NtUnitController currentRootUnitController_ = getCurrentRootUnitController();
				List<NtUnitController> selectedChildUnitControllers = (currentRootUnitController_ != null) ? currentRootUnitController_.getSelectedUnitControllers() : null;
				boolean hasTextunit_ = false;
				if ((selectedChildUnitControllers != null && 1 == selectedChildUnitControllers.size())) {
					NtUnitController controller_ = selectedChildUnitControllers.get(0);
					// A single selected non-text unit also allows focus; a text unit must be both
					// editable and selectable.
					if (controller_ != null && controller_ instanceof UnTextUnit) {
						final UnTextUnit unTextUnit = (UnTextUnit) controller_;
						if (unTextUnit.isEditableTextUnit() && unTextUnit.isSelectableTextUnit()) {
							hasTextunit_ = true;
						}
					} else if (controller_ != null) {
						hasTextunit_ = true;
					}
				}
				setFocusUnit = hasTextunit_;
			}
			else // テキスト位置指定UIが有効
			{
				NtUnitController currentRootUnitController_ = getCurrentRootUnitController();
				List<NtUnitController> selectedChildUnitControllers = (currentRootUnitController_ != null)? currentRootUnitController_.getSelectedUnitControllers(): null;
				boolean hasTextunit_ = false;
				if((selectedChildUnitControllers != null) && 1 == selectedChildUnitControllers.size()){
					NtUnitController controller_ = selectedChildUnitControllers.get(0);
					if((controller_ != null) && (controller_ instanceof UnTextUnit) ){
						hasTextunit_ = true;
					}
				}
	
				if( false == hasTextunit_ ){
					// テキスト未選択の場合ここに入る
					enterTextToolModeWithChangingToolMode(true, null, true, true);
					return;
				}
				else{
					// 単一のTextUnitが既に選択されている
					setFocusUnit = true;
				}
			}
			focusUnit = null;
		}
		changeToolMode(toolMode);

		// Focus goes straight to text only when switching into TEXT from another tool.
		if (setFocusUnit && (currentToolMode != NtDocument.ToolMode.TEXT) && (toolMode == NtDocument.ToolMode.TEXT)) {
			// テキストモードに入る
			enterTextToolModeOnModeChanging();
		} else if (!setFocusUnit) {// テキスト選択モードに入る
			startTextSelectMode();
			// Focus is cleared with text-unit focus handling suppressed; the finally block
			// restores the previous flag even if the request throws.
			boolean oldIgnoreFlag = _ignoreTextUnitFocus;
			try {
				_ignoreTextUnitFocus = true;
				_focusManager.requestSetFocus(null);
			} finally {
				_ignoreTextUnitFocus = (oldIgnoreFlag);
			}
			getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.TEXT.intValue());
			broadcastToolModeChanged(NtDocument.EditMode.EDITMODE, NtDocument.ToolMode.TEXT);
			
			// The location view is shown only when a text mode is not already being prepared.
			if( ! _prepareTextMode ) {
				CmTaskManager.getInstance().safeRunOnUIThread(
						new Runnable() { @Override public void run() {
							INtEditor e = getEditorDelegate();
							if (e != null) e.showSetTextUnitLocationView(NtNoteController.this, null);
						} });
			}
		}

		if (focusUnit != null) {
			final NtUnitController currentFocus = _focusManager.getFocusUnit();
			// Reselection runs later on the UI thread through the unit that had focus when this
			// ran, after the mode change has settled.
			if (currentFocus != null) {
				// The delayed path waits for the viewport's next post and then another 50 ms
				// before selecting.
				if (_delaySelectTextUnit) {
					final NtUnitController elem = focusUnit;
					this.getViewport().post(new Runnable() {
						@Override
						public void run() {
							CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
								@Override
								public void run() {
									currentFocus.selectUnit(elem);
								}
							}, 50L);
						}
					});
				} else {
					final NtUnitController elem = focusUnit;
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							currentFocus.selectUnit(elem);
						}
					});
				}
			}
		}
		getCommandManager().enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
		getCommandManager().enableCommand(NtCommand.CMD_SHOW_WRIST_GUARD, NtCommandManager.Grayout.AUTO);
	}

	// ツールモードが変更されたことを通知
	private void broadcastToolModeChanged(NtDocument.EditMode editMode, NtDocument.ToolMode toolMode) {
		// Failures while notifying descendants are logged and swallowed so a mode change is never
		// aborted by one listener.
		try {
			NtToolModeChangedContext context = new NtToolModeChangedContext(editMode, toolMode);
			broadcastEventToDescendent(context, true);
		} catch (Exception e) {
			CmLog.error(e, "broadcastToolModeChanged");
		}
	}

	// 選択モードが変更されたことを通知
	private void broadcastSelectChanged(int selectMode) {
		try {
			NtSelectModeChangedContext context = new NtSelectModeChangedContext(selectMode);
			broadcastEventToDescendent(context, true);
		} catch (Exception e) {
			CmLog.error(e, "NtNoteController.broadcastSelectChanged");
		}
	}

    /**
     * Every undo model type this performer knows is accepted only at version 1. Unknown types and
     * other versions are logged and rejected.
     */
    private static class NoteUndoPerformer extends NtControllerUndoPerformer {

        // [サポートバージョン]
        // pageundo 1
        // addpagesundo 1
        // removepagesundo 1
        // movepageundo 1
        // applytemplateundo 1
        // schoolpagetypeundo 1
        @Override
        public boolean checkUndoModelVersion(IModel model) {
            // Each undo type supports only version 1. Any other type or version is logged and
            // rejected.
            String type = model.getModelType();
            int version = model.getVersion();
            if (type.equals("pageundo")) {
                return (1 == version);
            }
            if (type.equals("addpagesundo")) {
                return (1 == version);
            }
            if (type.equals("removepagesundo")) {
                return (1 == version);
            }
            if (type.equals("movepageundo")) {
                return (1 == version);
            }
            if (type.equals("applytemplateundo")) {
                return (1 == version);
            }
            if (type.equals("schoolpagetypeundo")) {
                return (1 == version);
            }
            CmLog.info("[" + type + "] unsupported version : " + version);
            return false;
        }
    }

	public boolean applyFormTemplate(IModelManager srcModelManager, LibrarySheetViewDialog.SheetChangeType sheetChangeType){
		// undo is recorded unless a page is added in a collaboration
		final boolean unnecessaryCurrentPageUndo = sheetChangeType==LibrarySheetViewDialog.SheetChangeType.AddPage ? !(isCollabo()) : true;
		// When no undo is recorded, ec stays null and is passed through to the page controllers as
		// null.
		EditContext ec = unnecessaryCurrentPageUndo ? beginEdit(new NoNeedCurrentPageUndo()) : null;
		try{
			HashMap<String, Object> pageUndoDic = new HashMap(1);
			IModel addTemplateUndoModel = null;
			if(unnecessaryCurrentPageUndo)
			{
				addTemplateUndoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "applytemplateundo");
				addTemplateUndoModel.setVersion(1);
			}
			IModel tplNtRootPageModel = srcModelManager.getRootModel().getFirstChild();
			switch(sheetChangeType){
				case ChangeCover:
					applyFormTemplateFrom(tplNtRootPageModel, 0, ec, pageUndoDic);
					break;
				case AddCover:
				case AddPage:
					int insertAt = 0;
					{
						readyCanonicalPageList();
						int current = getCurrentPageIndex();
						
						// The school page type defaults to 1 when no user default is stored;
						// AddPage overrides it with the current page's own type so the new page
						// matches its neighbour.
						int defaultSchoolPageType = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);
						int schoolPageTypeForAddPage = defaultSchoolPageType;
						if (sheetChangeType == LibrarySheetViewDialog.SheetChangeType.AddPage)
						{
							// Read before insertion, while getCurrentPage() still refers to the
							// page the user was on.
							schoolPageTypeForAddPage = getCurrentPage().getModel().getPropertyAsInt("forSchoolPageType", defaultSchoolPageType);
						}

						if(sheetChangeType == LibrarySheetViewDialog.SheetChangeType.AddCover)
						{
							NtDocument document = NtEditorWindowController.getInstance().getDocument();
							ISettings documentSettings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
							if(documentSettings!=null && documentSettings instanceof NtDocumentSettings){
								NtDocumentSettings ntDoc = (NtDocumentSettings)documentSettings;
								boolean ofc = ntDoc.hasFrontCover();
								if(unnecessaryCurrentPageUndo)addTemplateUndoModel.setProperty("ofc", ofc);
								ntDoc.setFrontCover(true);
								if(unnecessaryCurrentPageUndo)addTemplateUndoModel.setProperty("nfc", true);
							}
							// With a front cover the new page goes in at index 0, so the page that
							// was current moves one index later; current is bumped so the undo
							// model records where it now sits.
							current++;
						}
						else insertAt = current + 1;
						
						IModel ntPageModelInserted = NtDocumentTemplate.newPage(getModelManager());
						if (sheetChangeType == LibrarySheetViewDialog.SheetChangeType.AddPage)
						{
							ntPageModelInserted.setProperty("forSchoolPageType", schoolPageTypeForAddPage);
						}
						
						insertPageAt(insertAt, ntPageModelInserted);
						
						applyFormTemplateFrom(tplNtRootPageModel, insertAt, ec, pageUndoDic);
						
						setCurrentPageIndex(insertAt);
						scrollWhenPageChange("leftTop");

						List<IModel> ntPageModelInsertedList = new ArrayList();
						ntPageModelInsertedList.add(ntPageModelInserted);
						
						if(unnecessaryCurrentPageUndo){
												
							addTemplateUndoModel.setProperty("a", ntPageModelInsertedList);
							// "i" holds insertAt - 1, so for AddCover this is -1, meaning "before
							// the first page".
							addTemplateUndoModel.setProperty("i", insertAt-1);
							addTemplateUndoModel.setProperty("p", current);
							
						}
						if(isDirectable()){
							NtInsertPagesDirectionData iData = NtInsertPagesDirectionData.newDirectionDataWithModelManager(this.getModelManager());
							// For AddPage the direction names the page the new one follows (index
							// insertAt - 1); for AddCover no anchor page is given because the page
							// goes first.
							iData.insertPageModels(ntPageModelInsertedList, (sheetChangeType == LibrarySheetViewDialog.SheetChangeType.AddPage) ? this.getPage(insertAt-1).getPageId() : null );
							sendInsertPagesDirection(iData);
						}
					};	
					break;
				case AllPages:
					{
						int totalPages = getNumberOfPages();
						for(int i = 0, n = totalPages;i < n; i++){
							applyFormTemplateFrom(tplNtRootPageModel, i, ec, pageUndoDic);
						}
					};
					break;
				case CurrentPage:
					{
						int i = getCurrentPageIndex();
						applyFormTemplateFrom(tplNtRootPageModel, i, ec, pageUndoDic);
					};
					break;
				case CurrentPageAndAfter:
					{
						int totalPages = getNumberOfPages();
						for(int i = getCurrentPageIndex(), n = totalPages;i < n; i++){
							applyFormTemplateFrom(tplNtRootPageModel, i, ec, pageUndoDic);
						}
					};
					break;
			}
			if (unnecessaryCurrentPageUndo) {
				addTemplateUndoModel.setProperty("pd", pageUndoDic);
				ec.addUndo(addTemplateUndoModel, true);
			}
		}finally{
			
			// Without an edit context the document is only marked to be saved when editing ends,
			// so the change is still persisted.
			if (unnecessaryCurrentPageUndo) endEdit(ec);
			else ((NtDocument)_document).setSaveOnEnd(true); 
		}
		return true;
	}
	private void applyFormTemplateFrom(IModel tplNtRootPageModel, int pageIndex, EditContext ec, Map<String, Object> pageUndoDic){
		IModel pageUndoModelToPut =  getModelManager().newModel("pu");
		NtPageController pageController = (NtPageController)getChild(pageIndex);
		pageController.applyFormTemplateFrom(tplNtRootPageModel, ec , pageUndoModelToPut);
		// Entries are keyed by the page index as a decimal string; performApplyTemplateUndoOrRedo
		// parses these keys back with Integer.parseInt, so the indices must still be valid when
		// undo runs.
		pageUndoDic.put(Integer.toString(pageIndex), pageUndoModelToPut);
	}

	/**
	 * ダミーページ戻す実行クラス
	 */
    private class NoNeedCurrentPageUndo implements INoNeedUpdatePageThumbnailUndo {

	}

	void handleInsertPagesDirection(NsReceivedDirection recvDirection, INsDirectionObserver observer) {
		boolean bySendBack = recvDirection.receiveInfo().bySendBack;
		CmLog.debug("received InsertPagesDirection bySendBack=%b", bySendBack);

		NtInsertPagesDirectionData directionData =  new NtInsertPagesDirectionData(CmUtils.as(recvDirection.direction(), IModel.class));
		CmLog.debug("InsertPagesDirection: %s", directionData.toString());

        boolean needsUpdatePageThumbnail = false;

		if ( !directionData.resolvePageModelCompatibility() ) {
			observer.unknownDataFound(recvDirection);
			return;
		}

		// 自身からの送信の場合は、変化なし
		if ( !bySendBack ) {
			int insertSectionCount = directionData.insertionCount();
			String refPageId;
			int insertIndex;
			List<IModel> pageModels;
			for ( int i = 0; i < insertSectionCount; ++i ) {
				refPageId = directionData.refPageIDAtIndex(i);
				if ( refPageId != null ) {
					insertIndex = pageIndexFromPageId(refPageId);
					// If the reference page is not found, the insertion starts after the last
					// page, which appends the new pages.
					if ( -1 == insertIndex ) {
						insertIndex = getNumberOfPages() - 1;
					}
				}
				else {
					insertIndex = -1;
				}

				pageModels = directionData.pageModelsAtIndex(i);
				// Pages whose pageId already exists are skipped, but insertIndex still advances
				// for them. A duplicate therefore leaves a gap in the intended order rather than
				// shifting the later pages forward.
				for ( IModel model : pageModels ) {
					insertIndex++;
					if ( -1 == pageIndexFromPageId(model.getPropertyAsString("pageId")) ) {
						insertPageAt(insertIndex, model);
						needsUpdatePageThumbnail = true;
					}
				}
			}
		}

		// The canonical order is kept as a list of pageIds, separate from the loaded pages. It is
		// updated with the same reference-page rules, and pageIds already present are not added
		// again.
		List<Object> orgCanonicalPageList = getMutableCanonicalPageList();
		if ( orgCanonicalPageList != null ) {
			int insertSectionCount = directionData.insertionCount();
			String refPageId;
			String pageId;
			int insertIndex;
			List<IModel> pageModels;
			for ( int i = 0; i < insertSectionCount; ++i ) {
				refPageId = directionData.refPageIDAtIndex(i);
				if ( refPageId != null ) {
					insertIndex = orgCanonicalPageList.indexOf(refPageId);
					if ( insertIndex < 0 ) {
						insertIndex = orgCanonicalPageList.size() - 1;
					}
				}
				else {
					insertIndex = -1;
				}

				pageModels = directionData.pageModelsAtIndex(i);
				for ( IModel model : pageModels ) {
					insertIndex++;
					pageId = model.getPropertyAsString("pageId");
					if ( orgCanonicalPageList.indexOf(pageId) < 0 ) {
						orgCanonicalPageList.add(insertIndex, pageId);
					}
				}
			}
			_model.setProperty("canonicalPageList", orgCanonicalPageList);
			// reflectCanonicalPageList reports whether the live page order changed, and only such
			// a change marks the document as modified.
			if ( reflectCanonicalPageList() ) {
				needsUpdatePageThumbnail = true;
			}
		}

        NtNoteController mainSheet = getDocument().getMainSheet();
        Map<String, Long> boothIdDic = makeNotifyBoothIdDic(mainSheet, directionData);
        if ( boothIdDic.size() > 0 ) {
            NsCollaboManager.getInstance().addNotifyBoothUpdated(boothIdDic);
        }

		// 変更があった
		if ( needsUpdatePageThumbnail ) {
			observer.documentModified();
		}
		return;
	}

	void handleRemovePagesDirection(NsReceivedDirection recvDirection, INsDirectionObserver observer) {

		boolean updatePageThumbnails = false;
		boolean bySendBack = recvDirection.receiveInfo().bySendBack;
		CmLog.debug("received RemovePagesDirection bySendBack=%b", bySendBack);

		// The current page model is captured before anything is removed, so the check at the end
		// can tell whether removal moved the current page.
		NtPageController currentPage = this.getPage(getCurrentPageIndex());
		IModel currentPageModel = currentPage.getModel();

		// Direction情報から除去ページ一覧を取得
		@SuppressWarnings("unchecked")
		NtRemovePagesDirectionData directionData = new NtRemovePagesDirectionData(CmUtils.as(recvDirection.direction(), Map.class));
		CmLog.debug("RemovePagesDirection: %s", directionData.toString());
		List<String> removePageIds = directionData.removePageIDs();

		// ページ除去後に0ページになる場合はページ削除をキャンセル
		List canonicalPageList = _model.getPropertyAsList("canonicalPageList");
		List<String> newCanonicalPageList = null;
		if ( canonicalPageList != null ) {
			newCanonicalPageList = new ArrayList<String>(canonicalPageList);
		}
		else {
			int pages = this.getNumberOfPages();
			newCanonicalPageList = new ArrayList<String>(pages);
			for ( int i = 0; i < pages; ++i ) {
				newCanonicalPageList.add(this.getPage(i).getPageId());
			}
		}
		// The result is computed on a copy so the removal can be refused before anything changes.
		// A direction that would leave the note with no pages is ignored entirely, including its
		// canonical list and booth updates.
		newCanonicalPageList.removeAll(removePageIds);

		if ( newCanonicalPageList.size() <= 0 ) {
			CmLog.debug("ignore remove pages direction...");
			return;
		}

		// PageId指定のものをIndex指定に変換
		List<Integer> removePageIndices = new ArrayList<Integer>(removePageIds.size());
		int pageIndex;
		// Ids of pages that are not loaded map to -1 and are dropped. The canonical list is still
		// cleaned of them further down.
		for ( String pageId : removePageIds ) {
			pageIndex = pageIndexFromPageId(pageId);
			if ( pageIndex >= 0 ) {
				removePageIndices.add(pageIndex);
			}
		}

		// ページ除去
		if ( removePageIndices.size() > 0 ) {
			NtPageController page;

			// 通知
			CtObjectListener objListener;
			// Listeners are told before removePages runs, while the index-to-page mapping is still
			// valid.
			for ( Integer pageIdx : removePageIndices ) {
				page = getPage(pageIdx);
				if(page != null) {
					objListener = page.getObjectListener();
					if ( objListener != null ) {
						objListener.notifyObjectRemoving(page);
					}
				}
			}

			this.removePages(removePageIndices);

			updatePageThumbnails = true;
		}

		List<Object> orgCanonicalPageList = getMutableCanonicalPageList();
		if ( orgCanonicalPageList != null ) {
			orgCanonicalPageList.removeAll(removePageIds);
			_model.setProperty("canonicalPageList", orgCanonicalPageList);
			if ( reflectCanonicalPageList() ) {
				updatePageThumbnails = true;
			}
		}

		// booth情報を除去
		NsCollaboSettings schoolSettings = (NsCollaboSettings)getDocument().getDocumentSettingsForType("MMJNsShareSettings");
        boolean shouldIconUpdate = false;
		for ( String pageId : removePageIds ) {
			if (ScSchoolManager.sharedInstance().removeUpdatedBoothIdFromPageId(pageId, schoolSettings)) {
                shouldIconUpdate = true;
            }
		}
        if ( shouldIconUpdate ) {
            // The icon update touches UI, so it is posted to the UI thread. It runs only if at
            // least one booth entry was actually removed.
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NsCollaboCommand.updatePageInfoIcon();
                }
            });
        }

		// 変更があった
		if ( updatePageThumbnails ) {
			observer.documentModified();
		}

		// ページが変わっていたら、その旨を通知
		if ( !currentPageModel.equalsToModel(getCurrentPage().getModel()) ) {
			CmLog.debug("current page changed when handleing RemovePagesDirection");

			// 協調モードの場合にUndoデータをクリア
			NtDocument document = this.getDocument();
			if ( document.isCollabo() ) {
				document.clearUndo();
			}
			this.processAfterCurrentPageChanged(true);
		}
		return;
	}

	void handleMovePagesDirection(NsReceivedDirection recvDirection, INsDirectionObserver observer) {
		boolean needsUpdatePageThumbnail = false;
		boolean bySendBack = recvDirection.receiveInfo().bySendBack;
		CmLog.debug("received MovePagesDirection bySendBack=%b", bySendBack);

		// Direction情報から移動データを取得
		@SuppressWarnings("unchecked")
		NtMovePagesDirectionData directionData = new NtMovePagesDirectionData(CmUtils.as(recvDirection.direction(), Map.class));
		CmLog.debug("MovePagesDirection: %s", directionData.toString());

		int moveCount = directionData.moveCount();
		int insertIndex;
		List<String> pageIds;
		String refPageId;

		// When a canonical list exists, only that list is reordered, and reflectCanonicalPageList
		// applies the order to the pages. Otherwise the loaded pages are moved one by one with
		// movePage.
		List<Object> orgCanonicalPageList = getMutableCanonicalPageList();
		if ( orgCanonicalPageList != null ) {
			int currentIndex;
			for ( int i = 0; i < moveCount; ++i ) {
				refPageId = directionData.refPageIDAtIndex(i);
				if ( refPageId != null ) {
					insertIndex = orgCanonicalPageList.indexOf(refPageId);
					if ( insertIndex < 0 ) {
						insertIndex = orgCanonicalPageList.size() - 1;
					}
				}
				else {
					insertIndex = -1;
				}

				pageIds = directionData.pageIDsAtIndex(i);
				// Each listed page is placed right after the previous one, so the running index
				// advances before each placement. A null reference page starts at -1, giving slot
				// 0; an unknown reference starts at the last slot, so the pages go to the end.
				for ( String thisPageId : pageIds ) {
					insertIndex++;
					currentIndex = orgCanonicalPageList.indexOf(thisPageId);
					// A page that is absent from the list, or already at its slot, is skipped, so
					// repeating the same direction changes nothing.
					if ( currentIndex >= 0 && insertIndex != currentIndex ) {
						// Removing the page first shifts every later entry down by one. When the
						// page sat before the target, the target slot also moves down by one.
						// Example: [A,B,C,D], moving A to index 3 removes A to give [B,C,D],
						// lowers the index to 2, and yields [B,C,A,D].
						orgCanonicalPageList.remove(currentIndex);
						if (currentIndex < insertIndex)
							insertIndex--;
						orgCanonicalPageList.add(insertIndex, thisPageId);
					}
				}
			}
			_model.setProperty("canonicalPageList", orgCanonicalPageList);
			needsUpdatePageThumbnail = reflectCanonicalPageList();
		}
		else {
			int pageIndex;
			for ( int i = 0; i < moveCount; ++i ) {
				refPageId = directionData.refPageIDAtIndex(i);
				if ( refPageId != null ) {
					insertIndex = pageIndexFromPageId(refPageId);
					if ( -1 == insertIndex ) {
						insertIndex = getNumberOfPages() - 1;
					}
				}
				else {
					insertIndex = -1;
				}

				pageIds = directionData.pageIDsAtIndex(i);
				for ( String pageId : pageIds ) {
					insertIndex++;
					pageIndex = pageIndexFromPageId(pageId);
					// Unlike the canonical branch, insertIndex is not adjusted here after a page
					// is taken out ahead of it. This branch relies on movePage's own index rules.
					if ( -1 != pageIndex &&  insertIndex != pageIndex ) {
						movePage(pageIndex, insertIndex);
						needsUpdatePageThumbnail = true;
					}
				}
			}
		}

		// 変更があった
		if ( needsUpdatePageThumbnail ) {
			observer.documentModified();
		}

		return;
	}

    @Override
    protected void onPageStateChanged(PageEventContext ctx) {
		NtCommandManager cmdMgr = getCommandManager();
		if ( cmdMgr != null ) {
			cmdMgr.enableCommand(NtCommand.CMD_PAGE_BACKW, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_PAGE_FORW, NtCommandManager.Grayout.AUTO);
		}

		// ページ状況に応じて、録音メーターの状態を変更
		if ( ctx != null && ctx.getKind() == PageEventContext.Kind.CurrentPageChanged ) {
			if ( _recordingsController != null ) {
				_recordingsController.handlePagesStatusDidChange();

			}
		}

        // ScMonitorList is UI, and this callback may not arrive on the UI thread.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                ScMonitorList.updatePageJumpState();
            }
        });

		super.onPageStateChanged(ctx);
	}

    public VcRecordingsController getRecordingsController() {
		return _recordingsController;
	}

	public VcRecordingsManager getRecordingsManager() {
		return getDocument().getRecordingsManager();
	}

	void onViewModeLongPress(PointF screenPos) {
		// Jump frames are highlighted only in view and laser modes.
		if ( (getCurrentNoteMode() != NoteMode.VIEW) && (getCurrentNoteMode() != NoteMode.LASER))	return;//閲覧モード、レーザーモード以外は対象外

		NtPageController pc = getCurrentPage();
		String pageId = pc.getPageId();
		INtEditor editor = NtEditorWindowController.getInstance().getEditorDelegate();
		ArrayList<NtJumpLocation> jumps = editor.getJumpList().GetJumpItems(pageId);

		if (jumps.size() <= 0)	return;//無ければ何もしない

		final RelativeLayout layout = editor.GetJumpLocationView();
		if (layout == null)	return;//UIが無ければ非対応
		// Highlights left from an earlier long press are cleared before new ones are built.
		layout.removeAllViews();//一度消す

		PointF pageOffset = pc.getViewportOffset();
		Viewport vp = getViewport();
		SizeF pageSize = new SizeF(vp.getWidth(), vp.getHeight());
		float scale = vp.getZoomScale();
		// The page offset is in page units. Multiplying it by the zoom scale converts it to screen
		// pixels so the rectangles line up with the visible area.
		float offx = pageOffset.x * scale;
		float offy = pageOffset.y * scale;

		for (int i = 0; i < jumps.size(); i++) {
			NtJumpLocation jump = jumps.get(i);
			RectF rc = jump.calcTargetRect(scale, pageSize);
			rc.offset(-offx, -offy);
			final View view = new View(layout.getContext());
			view.setBackgroundColor(Color.argb(40, 13, 153, 191));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)rc.width(),(int)rc.height());
			params.leftMargin = (int)rc.left;
			params.topMargin = (int)rc.top;
			layout.addView(view, params);//追加
		}
		//レイアウトを見せて4秒後に消す
		layout.setVisibility(View.VISIBLE);
		// The highlight hides itself after 4000 ms. Any touch hides it sooner, and because the
		// listener returns false, the touch still reaches the views underneath.
		layout.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
            		layout.setVisibility(View.INVISIBLE);
            }
        }, 4000);
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				layout.setVisibility(View.INVISIBLE);
				return false;
			}
		});

	}

	void onViewModeDoubleTap(PointF screenPos) {

		if ( (getCurrentNoteMode() != NoteMode.VIEW) && (getCurrentNoteMode() != NoteMode.LASER))	return;//閲覧モード、レーザーモード以外は対象外

		NtPageController pc = getCurrentPage();
		String pageId = pc.getPageId();
		INtEditor editor = NtEditorWindowController.getInstance().getEditorDelegate();
		ArrayList<NtJumpLocation> jumps = editor.getJumpList().GetJumpItems(pageId);

		if (jumps.size() <= 0)	return;//無ければ何もしない

		//座標の網羅
		PointF pageOffset = pc.getViewportOffset();
		float scale = getViewport().getZoomScale();
		// Converts the screen tap into page coordinates, the reverse of the long-press mapping.
		float x = pageOffset.x + (screenPos.x / scale);
		float y = pageOffset.y + (screenPos.y / scale);
		PointF touchPoint = new PointF(x,y);

		//一致JumpLocationを探索
		boolean isContain = false;
		int index = 0;
		int endIdx = 0;
		//現在の位置に一致しているものを探し、次探索するindexを算出
		for (NtJumpLocation location : jumps) {
			if (IsSameJump(location)){
				endIdx = index + 1;
				if(endIdx >= jumps.size()){//JumpListを一周
					endIdx = 0;
				}
				break;
			}
			index++;
		}
		//算出したindexから一周探索
		index = endIdx;
		// The do-while visits each jump exactly once, wrapping past the end and stopping back at
		// endIdx.
		do {
			NtJumpLocation location = jumps.get(index);
			isContain = IsContainFrame(location, touchPoint);
			if(isContain == true){
				break;
			}
			index++;
			if (index >= jumps.size()) {
				index = 0;
			}
		} while (index != endIdx);
		if (isContain) {//一致箇所を発見
			NtJumpLocation targetLocation = jumps.get(index);
			targetLocation.performJump(this,getCommandManager());
			editor.getJumpList().EnableJumpBackButton();
		} else {
			//範囲内に一致なければ行き戻り
			goJumpHis();
		}

	}

	private boolean IsSameJump(NtJumpLocation location) {
		NtPageController page = getCurrentPage();
		float exScale = getZoom();
		PointF exOffset = new PointF(page.getViewportOffsetX(),page.getViewportOffsetY());
		int targetPageNo = page.getPageIndex();
		float [] scale = new float [1];
		scale[0] = 1.0f;
		PointF offset = new PointF(0,0);
		location.calc(this, targetPageNo, scale, offset, true);//ページ送り無し

		// The view counts as matching when both offsets are within 2 units and the zoom differs by
		// less than 1 percent of the target scale.
		if ( Math.abs(offset.x - exOffset.x) <= 2.0f && Math.abs(offset.y - exOffset.y) <= 2.0f && Math.abs(scale[0] - exScale) < (scale[0]*0.01) ){
			return true;
		}
		return false;
	}

	private boolean IsContainFrame(NtJumpLocation location,PointF pos) {
		NtPageController page = getCurrentPage();
		float exScale = getZoom();
		PointF exOffset = new PointF(page.getViewportOffsetX(),page.getViewportOffsetY());
		int targetPageNo = page.getPageIndex();
		float [] scale = new float [1];
		scale[0] = 1.0f;
		PointF offset = new PointF(0,0);
		location.calc(this, targetPageNo, scale, offset, true);//ページ送り無し

		// A jump whose target is the view already shown is never chosen, so a tap cannot jump to
		// where it already is.
		if ( Math.abs(offset.x - exOffset.x) <= 2.0f && Math.abs(offset.y - exOffset.y) <= 2.0f && Math.abs(scale[0] - exScale) < (scale[0]*0.01) ){
			return false;
		}

		Viewport vp = getViewport();
		SizeF pageSize = new SizeF(vp.getWidth(), vp.getHeight());
		RectF frame = location.getTargetRect(pageSize);
		if (frame.contains(pos.x, pos.y)) {
			return true;
		}
		return false;
	}

	public void performApplyTemplateUndoOrRedo(boolean isUndo, IModel applytemplateundoModel){
		// Only the half of the undo model that matters for this direction is consulted: "ofc"
		// holds the front-cover flag before the change (restored on undo), "nfc" the flag after it
		// (reapplied on redo).
		if((applytemplateundoModel.hasProperty("ofc") && isUndo) || (applytemplateundoModel.hasProperty("nfc") && !isUndo))
		{
			boolean toChangeFC = applytemplateundoModel.getPropertyAsBool(isUndo?"ofc":"nfc", false);
			NtDocument document = NtEditorWindowController.getInstance().getDocument();
			ISettings documentSettings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
			if(documentSettings!=null && documentSettings instanceof NtDocumentSettings){
				((NtDocumentSettings)documentSettings).setFrontCover(toChangeFC);
			}
		}
		List pagesToPerformUndo = applytemplateundoModel.getPropertyAsList("a");
		// On redo the inserted pages must exist again before the per-page template undo entries,
		// which are keyed by page index, are replayed against them.
		if(pagesToPerformUndo!=null && isUndo==false){
			performAddPagesUndoOrRedo(isUndo, applytemplateundoModel);
		}
		Map pageUndoModelDic = applytemplateundoModel.getPropertyAsDictionary("pd");
		if(pageUndoModelDic!=null){
			Set<Map.Entry<String, IModel>> set = pageUndoModelDic.entrySet();
			for( Map.Entry<String, IModel> entry : set){
				IModel oneUndoModel = entry.getValue();
				int pageIndex = Integer.parseInt(entry.getKey());
				NtPageController pageController = (NtPageController)getPage(pageIndex);
				pageController.performPageApplyTemplateUndoOrRedo(isUndo, oneUndoModel);
			}
		}
		// On undo the per-page template changes are reverted first, while the inserted pages are
		// still present at the recorded indices, and only then are the pages removed.
		if(pagesToPerformUndo!=null && isUndo==true){
			performAddPagesUndoOrRedo(isUndo, applytemplateundoModel);
		}
	};

	/**
	 * Without a front cover the UI numbering starts one higher, e.g. internal index 0 is shown as
	 * 1.
	 */
	public int getCurrentPageIndexForUI(){
		int current = this.getCurrentPageIndex();
		ISettings documentSettings = this.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
		if(documentSettings!=null && documentSettings instanceof NtDocumentSettings ){
			NtDocumentSettings ntDoc = (NtDocumentSettings)documentSettings;
			if(ntDoc.hasFrontCover()==false) current++;
		}
		return current;
	}
	/**
	 * A front cover is not counted as a page in the UI, so the shown total is one less than the
	 * internal page count.
	 */
	public int getNumberOfPagesForUI(){
		int current = this.getNumberOfPages();
		ISettings documentSettings = this.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
		if(documentSettings!=null && documentSettings instanceof NtDocumentSettings ){
			NtDocumentSettings ntDoc = (NtDocumentSettings)documentSettings;
			if(ntDoc.hasFrontCover()) current--;
		}
		return current;
	}

	/**
	 * Start events notify listeners before the base class handles them, while end and changed
	 * events notify after, so listeners see the start state and the final state.
	 */
	@Override
	public void onViewportScrollStart(CmContext ev){
		this.onViewportScrollStartEventListener.fire(ev);
		super.onViewportScrollStart(ev);
	}
	private void onViewportScrollChanging(){
		this.onViewportScrollChangingEventListener.fire(null);
	}

	@Override
	public void onViewportScrollEnd(CmContext ev){
		super.onViewportScrollEnd(ev);
		this.onViewportScrollEndEventListener.fire(ev);
	};

	@Override
	public void onViewportScrollChanged(CmContext ev){
		super.onViewportScrollChanged(ev);
		this.onViewportScrollChangedEventListener.fire(ev);
	}

	@Override
	public void onViewportZoomStart(CmContext ev){
		this.onViewportZoomStartEventListener.fire(ev);
		super.onViewportZoomStart(ev);
	}

	public void onViewportZoomChanging(){
		this.onViewportZoomChangingEventListener.fire(null);
	}

	@Override
	public void onViewportZoomEnd(CmContext ev){
		super.onViewportZoomEnd(ev);
		this.onViewportZoomEndEventListener.fire(ev);
	};

	@Override
	public void onViewportZoomChanged(CmContext ev){
		super.onViewportZoomChanged(ev);
		this.onViewportZoomChangedEventListener.fire(ev);
	}

	@Override
	public void onViewportSizeChanged(CmContext ev){
		super.onViewportSizeChanged(ev);
		this.onViewportSizeChangedEventListener.fire(ev);
	}

	@Override
	public void onOrientationChange(CmContext ev){
		super.onOrientationChange(ev);
		this.onOrientationChangeEventListener.fire(ev);
	}

	@Override
	public void paperSizeChanged(DfPageController pageController) {
		super.paperSizeChanged(pageController);
		this.onPaperSizeChangedEventListener.fire(pageController);
	}

	@Override
	public void workareaChanged(DfPageController pageController) {
		super.workareaChanged(pageController);
		this.onWorkareaChangedEventListener.fire(pageController);
	}

	public boolean canGoBackPage()
	{
		return this.getCurrentPageIndex() > 0;
	}

	public boolean canGoForwardPage()
	{
		// Checked as index + 1 < count so the last page, index count - 1, cannot move forward.
		return this.getCurrentPageIndex() + 1 < this.getNumberOfPages();
	}

	@Override
	public void bindToWindow(){
		super.bindToWindow();
	}

	/**
	 * Any focused unit loses focus before the page changes, so no unit keeps focus on a page that
	 * is going away.
	 */
	private void handlePageChanging(CmContext ev){
		if(_focusManager.getFocusUnit() != null){
			_focusManager.requestSetFocus(null, null);
		}
	}

	private void handlePageChanged(CmContext ev){

		_focusManager.changeFocus( this);

		// In view mode focus goes back to the root unit after a page change, so taps reach
		// view-mode handling rather than an edit target.
		if (NtDocument.EditMode.VIEWMODE.equals(this.getEditMode())){
			_focusManager.setFocusToRootUnit();
		}
		
		this.broadcastToolModeChanged(this.getEditMode(), this.getToolMode());
	}

	private void handleChangePagecount(CmContext ev) {
		
		_focusManager.changeFocus( this);
		
	}

	private void handleEndEditMode(){
		if(!_focusManager.isFocusUnitRoot()){
			_focusManager.requestKillFocus();
		}
	}

	private void handleSelectTool(){
		if(this.getToolMode() != NtDocument.ToolMode.SELECT){
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null );
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.SELECT,null);
	}
	private void handlePenEraserTool(){
		if(	this.getEditMode() == NtDocument.EditMode.VIEWMODE ||
				(this.getToolMode() != NtDocument.ToolMode.PEN && this.getToolMode() != NtDocument.ToolMode.ERASER) ){
			this.handlePenTool(null);
		}
	}

	private void chgPenToolIfViewmode(){
		if(this.getEditMode() == NtDocument.EditMode.VIEWMODE){
			this.handlePenTool(null);
		}
	}

	private void handlePenTool(CmContext options){
		if(this.getToolMode() != NtDocument.ToolMode.PEN ){
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.PEN,options);	
	}

	private void handleEraserTool(CmContext options){
		if(this.getToolMode() != NtDocument.ToolMode.ERASER ){
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.ERASER,options);	
	}

	private void _selectToolModeCommand(NtDocument.ToolMode toolMode){
		NtCommandManager commandManager =  this.getCommandManager();
		commandManager.selectCommand(NtCommand.CMD_NAV_SELECTTOOL , toolMode == NtDocument.ToolMode.SELECT);
		commandManager.selectCommand(NtCommand.CMD_NAV_PENTOOL , toolMode == NtDocument.ToolMode.PEN);
		commandManager.selectCommand(NtCommand.CMD_NAV_ERASERTOOL , toolMode == NtDocument.ToolMode.ERASER);	
	}

	/**
	 * Logged as an error, but the gesture touch count is still set.
	 */
	private void setNumberOfTouchesPanGesture(int touchCount){
		if( _focusManager.isFocusUnitRoot() ){
			CmLog.error("setNumberOfTouchesPanGesture called when rootUnit has been focused");
		}
		this.getViewport().setNumberOfTouchesPanGesture( touchCount );
	}

	public void setSaveOnEnd(){
		NtDocument.setSaveOnEnd(this.getModelManager(), true);
	}

	void onViewModeTap(PointF pos){
		if(this.getEditMode() != NtDocument.EditMode.VIEWMODE) return;
		if(this.getCurrentRootUnitController() == null) return;
		
		PointF stagePt = this.getViewport().viewportToStage(pos);
		PointF globalSpritePt = this.getStage().stageToSprite(stagePt);
		
		
		// Both variants are called with the same point, the true one first.
		onViewModeTapInnerForSchool(true, globalSpritePt);
		onViewModeTapInnerForSchool(false, globalSpritePt);
	}

	private boolean linkJump(NtUnitController rootUnitController, PointF globalSpritePt) {
		if(rootUnitController != null) {
			PointF baseSpritePt = rootUnitController.getBaseSprite().globalToLocal(globalSpritePt);
			NtUnitController unitCon = rootUnitController.unitHitTest(baseSpritePt);
			String link = null;
			if(unitCon != null) {
				link =  unitCon.linkHitTest( unitCon.getBaseSprite().parentToLocal(baseSpritePt));					
			}	
			
			// With the web unit disabled the link opens in an external activity and returns true
			// only if an activity was available; otherwise the page is shown internally, and an
			// editable $web unit is passed by id so it can be edited.
			if(link != null){
				if (ScQRCodeUtils.isWebUnitEnabled() == false) {
					Uri uri = Uri.parse(link);
					Intent it = new Intent(Intent.ACTION_VIEW,uri);
					FragmentActivity currentActivity  = UiCurrentActivityManager.getInstance().getCurrentActivity();
					if(currentActivity != null) {
						currentActivity.startActivity(it);
						return true;
					}
				} else {
					UnWebUnit unWebUnit = null;
					boolean canEdit = false;
					boolean readOnly = true;
					
					if (unitCon != null && "$web".equals(unitCon.getModel().getModelType())) {
						NtPageController pageController = this.getCurrentPage();
						unWebUnit = (UnWebUnit)unitCon;
						if (UnWebUnit.isEditableUnit(unWebUnit,this,pageController)) {
							canEdit = true;
							readOnly = false;
						} else {
							// A $web unit that may not be edited is dropped, so the page opens
							// read-only without a unit id.
							unWebUnit = null;
						}
					}
					
					String unitId = null;
					if (unWebUnit != null) {
						unitId = unWebUnit.getUnitId();
					}
					
					NtDocument doc = (NtDocument) this.getDocument();
					doc.getEditorDelegate().prepareWebPage(unitId, link, canEdit, readOnly);
				}
			}
		}
		return false;
	}

	private boolean playFromVoiceTag(NtUnitController rootUnitController, PointF globalSpritePt){
		CtTaggableObject taggingTagObject = null;
		PointF sprtePt = rootUnitController.getBaseSprite().globalToLocal(globalSpritePt);
		taggingTagObject = rootUnitController.tagHitTest(sprtePt);
		// A tag hit under the point takes precedence; a taggable unit under the point is used only
		// when no tag is hit.
		if(taggingTagObject == null){
			NtUnitController unitCon = rootUnitController.unitHitTest(sprtePt);
			if(unitCon != null && unitCon instanceof CtTaggableObject){
				taggingTagObject = (CtTaggableObject)unitCon;
			}
		}
		if(taggingTagObject != null){
			CtDocTagManager docTagManager = rootUnitController.getDocTagManager();
			if(docTagManager != null){
				List<CtTagInstance> taggingTagInstances = docTagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, Collections.singletonList(taggingTagObject),false);
				// Returns true only when at least one voice tag instance was found and playback
				// was started.
				if(taggingTagInstances != null && taggingTagInstances.size()>0){
					VcUtil.playFromVoiceTagInstances(taggingTagInstances);
					return true;
				}				
			}
		}
		return false;
	}

	private void onTextSelectModeTap(PointF pos) {
		// The pending flag is cleared on every tap, so a tap that arrives while a text mode is
		// being prepared is consumed once without creating a text unit.
		boolean prepareTextMode = _prepareTextMode;
		_prepareTextMode = false;
		// A new text unit is created only in edit mode, text note mode, and with nothing focused.
		if (getEditMode() == NtDocument.EditMode.EDITMODE && _currentNoteMode == NoteMode.TEXT && _focusManager.getFocusUnit() == null) {
			if (prepareTextMode == false) {
				createTextUnitWithTapPoint(pos);
			}
		}
	}

    void applyPasteboardExtras(Map<String, Object> dict, int pageIndex) {
        getRecordingsController().applyPasteboardExtras(dict, this, pageIndex);
    }

    /**
     * ページ追加の元に戻すまたはやり直しを行うメソッド
     * @param isUndo true:アンドゥ, false:リドゥ
     * @param model undoModel
     */
    void performAddPagesUndoOrRedo(boolean isUndo, IModel model) {
        // "i" defaults to "p" when absent. Added pages occupy insert+1 onward.
        int page = model.getPropertyAsInt("p", 0);
        int insert = model.getPropertyAsInt("i", page);
        List<IModel> a_models = (List<IModel>)model.getPropertyAsList("a");
        int saveCurrentIndex = getCurrentPageIndex();

        readyCanonicalPageList();

        boolean currentModified = false;
        if (isUndo) {
            List<String> ids = null;
            // Page ids are collected before removal, because the controllers can no longer be
            // looked up once their pages are gone.
            if (isDirectable()) {
                ids = new ArrayList<String>(a_models.size());
                for(IModel model2 : a_models) {
                    NtPageController pageController = CmUtils.as(getControllerOf(CmUtils.as(model2, IModel.class)), NtPageController.class);
                    if (pageController != null) {
                        ids.add(pageController.getPageId());
                    }
                }
            }
            // 元に戻す
            for(IModel model2 : a_models) {
                NtPageController controller = (NtPageController) getControllerOf(model2);
                if (controller != null) {
                    CtObjectListener oiListener = controller.getObjectListener();
                    if (oiListener != null) {
                        oiListener.notifyObjectRemoving(controller);
                    }
                }
            }

            // The current page is moved to "p" before removing, so the current page is not one of
            // the pages being deleted.
            if (saveCurrentIndex != page) {
                super.setCurrentPageIndex(page);

                currentModified = true;
            }
            // This rebuilds the indices the pages were added at. For example, insert=3 with two
            // models removes pages 4 and 5.
            int count = a_models.size();
            List<Integer> arr = new ArrayList<Integer>(count);
            for (int i = 0; i < count; ++i) {
                arr.add(Integer.valueOf(insert + 1 + i));
            }

            removePages(arr);


            if (isDirectable()) {
                NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                directionData.setRemovePageIDs(ids);
                sendRemovePagesDirection(directionData);
            }
        } else {
            // やりなおし
            int index = insert;
            // Pre-increment puts the first model at insert+1, and the last inserted page becomes
            // current. For example, insert=3 with two models gives indices 4 and 5, with current
            // 5.
            for (IModel m : a_models) {
                ++index;
                insertPageAt(index, m);
            }
            super.setCurrentPageIndex(index);
            currentModified = true;

            // ディレクション
            if (isDirectable()) {
                NtInsertPagesDirectionData data = NtInsertPagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                // Receivers anchor the inserted pages after the page at "insert", which must
                // exist.
                NtPageController pageAfter = getPage(insert);

                data.insertPageModels(a_models, pageAfter.getPageId());
                sendInsertPagesDirection(data);
            }
        }
        if (currentModified) {
            processAfterCurrentPageChanged(true);
        }
    }

    private void handleCopyPage(CmContext option) {
        final List<Integer> pages;
        if (option != null){
            pages = option.getExtData("pages", null);
        } else {
            pages = new ArrayList<Integer>();
            pages.add(getCurrentPageIndex());
        }

        if (pages == null || pages.size() == 0) {
            return;
        }
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
                @Override public void run() {
                    // Pages are sorted so the clipboard holds them in note order, whatever order
                    // they were selected in.
                    if (pages.size() > 1) {
                        Collections.sort(pages);
                    }
                    copyPagesCore(pages);
                }
        });
    }

    private void handleCutPage(CmContext option) {
        // In shared-note mode a cut is deliberately ignored. Delete goes through
        // handleDeletePageOnCollabo instead.
        if (isCollabo()) {
            // 共有ノートモードの場合の cut は故意に無視する
            return;
        }

        // 普通の実装
        handleCutOrDeletePage(option, true);
    }

    private void handleDeletePage(CmContext option) {
        handleCutOrDeletePage(option, false);
    }

    /*package*/ void handleDeletePageOnCollabo(final CmContext option) {
        // In shared-note mode this only sends a remove direction after the user confirms. No local
        // removal happens here.
        if( ! isCollabo() ) {
            // 共有ノートモードの場合のみ考慮する
            return;
        }

        final List<Integer> pages = option.getExtData("pages", null);
        if (pages == null || pages.size() == 0) {
            return;
        }

        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override public void run() {
                // Ids are read before the modal confirmation, while the indices still refer to the
                // pages the user picked.
                Collections.sort(pages);
                List<String> ids = new ArrayList<String>(pages.size());
                for( int pageIdx : pages ) {
                    ids.add(getPage(pageIdx).getPageId());
                }

                // 削除前にユーザーへ確認する
                if( ! confirmBeforeDeletePage(R.string.Title_DeletePage) ) {
                    return;
                }

                if( isDirectable() ) {
                    NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                    directionData.setRemovePageIDs(ids);
                    sendRemovePagesDirection(directionData);
                }
            }
        });
    }

    private boolean confirmBeforeDeletePage(int titleid) {
        // Any failure showing the dialog counts as "No", so no deletion is sent.
        boolean result = false;
        try {
            result = CmUtils.modalYesNoDialog(getEditorDelegate().getActivity(), R.string.Msg_ConfirmDeletePageInShareNote, titleid);
        } catch (Exception e) {
            CmLog.error(e);
        }
        return result;
    }

    private void handleCutOrDeletePage(CmContext option, final boolean copy) {
        if (option == null) {
            return;
        }

        // A note always keeps at least one page. With a single page, cut and delete do nothing.
        if (getNumberOfPages() <= 1) {
            return;
        }

        final List<Integer> pages = option.getExtData("pages", null);
        if (pages == null || pages.size() == 0) {
            return;
        }

        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override public void run() {
                Collections.sort(pages);
                // The current page is compared by model, not by index, because removal shifts
                // indices.
                IModel savePageModel = getCurrentPage().getModel();
                if (copy) {
                    copyPagesCore(pages);
                }
                removePagesCore(pages);

                if (! savePageModel.equalsToModel(getCurrentPage().getModel())) {
                    // セットカレントページ必須の処理
                    processAfterCurrentPageChanged(true);
                }
            }
        });
    }

    void makeCopyingData(List<Integer> pages, List<IModel> a_outModels, Map<String, Object> a_outExtMap) {
        NtPageController currentPage = getCurrentPage();
        for (Integer index : pages) {
            NtPageController page = getPage(index);

            if (page == currentPage) {
                currentPage.updateThumbnail(false);

            }

            a_outModels.add(page.getModel());
            Map<String, Object> extras1 = page.makePasteboardExtras();

            // ext1 の extra key name に page id を付加して、複数ページ分のをつなげてもキーがかぶらないようにする。
            Map<String, Object> ext1converted = NtPasteboardExtrasUtil.convertKey(extras1,
                                                                                  NtPasteboardExtrasUtil.trueSelector(),
                                                                                  NtPasteboardExtrasUtil.extraKeyConverterAppendSuffix(page.getPageId()));
            a_outExtMap.putAll(ext1converted);
        }
    }

    private void copyPagesCore(List<Integer> pages) {
        Map<String, Object> extMap = new HashMap<String, Object>();

        getCurrentPage();

        List<IModel> models = new ArrayList<IModel>(pages.size());
        makeCopyingData(pages, models, extMap);

        Object rv = NtPasteDataUtil.exportModelsAsFile(models, getDocument(),
                                                                 new NtPasteDataUtil.IRootModelCreator() {
                                                                     @Override
                                                                     public IModel create(IModelManager modelManager) {
                                                                         IModel model = modelManager.newModel("pbpage");
                                                                         model.setVersion(1);
                                                                         return model;
                                                                     }
                                                                 }, extMap);

        if (rv == null) {
            CmLog.error("copyPageCore: exportModels returns null.");
            return;
        }

        // The clipboard is only updated after the export succeeded. A null export leaves it
        // unchanged.
        NtNoteDataProvider.putClipboard(CmUtils.getApplicationContext(), 1);
    }

    private void removePagesCore(List<Integer> pages) {
        // Shared notes get no undo record for page removal, so earlier history is cleared rather
        // than left pointing at pages that no longer match.
        boolean toMakeUndo = !isCollabo();
        if (!toMakeUndo) {
            // 共有ノートモードではページ削除の undo を作らないので Undo 履歴をクリアしておく
            getDocument().clearUndo();
        }

        IModel undoModel = null;
        EditContext editContext = null;
        if (toMakeUndo) {
            editContext = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo());
        }
        try {
            readyCanonicalPageList();

            List<String> removingPageIds = null;
            if (isDirectable()) {
                removingPageIds = new ArrayList<String>(pages.size());
            }

            // Models and ids are gathered in a separate pass before any removal, while the indices
            // still match the pages.
            List<IModel> removing_models = new ArrayList<IModel>( pages.size() );
            for (Integer i : pages) {
                NtPageController page = getPage(i);
                removing_models.add(page.getModel());
                if (removingPageIds != null) {
                    removingPageIds.add(page.getPageId());
                }
            }

            for (Integer i : pages) {
                NtPageController page = getPage(i);
                if (page != null) {
                    CtObjectListener oiListener = page.getObjectListener();
                    if (oiListener != null) {
                        oiListener.notifyObjectRemoving(page);
                    }
                }
            }


            // The undo records "r" as the removed models and "i" as their sorted indices, plus "p"
            // as the current page before the removal and "n" as the current page after it.
            if (toMakeUndo) {
                // Undo.前
                undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "removepagesundo", 1);
                undoModel.setProperty("r", removing_models);
                undoModel.setProperty("i", pages);
                NtPageController page = getCurrentPage();
                undoModel.setProperty("p", page.getModel());
            }

            // Remove
            removePages(pages);


            if (toMakeUndo) {
                // Undo.後
                undoModel.setProperty("n", getCurrentPage().getModel());

                // 登録
                editContext.addUndo(undoModel, true);
            }

            // ディレクション
            if (isDirectable()) {
                NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                directionData.setRemovePageIDs(removingPageIds);
                sendRemovePagesDirection(directionData);
            }

        } finally {
            // Without an edit context (shared-note mode), the document is still flagged to save
            // when the edit ends.
            if (editContext != null) {
                this.endEdit(editContext);
            } else {
                ((NtDocument)_document).setSaveOnEnd(true);
            }
        }

    }

    /**
     * ページ削除の元に戻すまたはやり直しを行うメソッド
     * @param isUndo true:アンドゥ, false:リドゥ
     * @param model undoModel
     */
    void performRemovePagesUndoOrRedo(boolean isUndo, IModel model) {
        boolean currentModified = false;
        IModel savePageModel = getCurrentPage().getModel();

        readyCanonicalPageList();

        if (isUndo) {
            NtInsertPagesDirectionData dirData = null;
            String pageAfterIdImg = null;
            List<IModel> imgBuff = null;

            boolean toSend = isDirectable();
            if (toSend) {
                dirData = NtInsertPagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                imgBuff = new ArrayList<IModel>();
            }

            // 削除を元に戻す
            List<Integer> a_index = model.getPropertyAsList("i");
            List<IModel> a_models = model.getPropertyAsList("r");
            int lastPage = -1;
            // Indices are ascending, so re-inserting in this order puts each page back at its
            // original index.
            for ( int i = 0; i < a_index.size(); ++i ) {
                int page = a_index.get(i);
                IModel removedPageModel = a_models.get(i);
                insertPageAt(page, removedPageModel);

                if (isDirectable()) {
                    // Consecutive indices are batched into one insert direction. For example,
                    // 2,3,7 sends [2,3] after page 1 and [7] after page 6.
                    if (page != lastPage + 1) {
                        // 非連続指定 --> 直前(page-1)のページidを直前ページとする(PageAfterIdImgとする)
                        if (toSend) {
                            if (imgBuff.size() > 0) {
                                dirData.insertPageModels(imgBuff, pageAfterIdImg);
                                imgBuff.clear();
                            }
                        }
                        NtPageController pageAfter2 = getPage(page - 1);
                        pageAfterIdImg = pageAfter2.getPageId();
                    }

                    // ディレクションModelImgバッファに追加
                    if (toSend) {
                        imgBuff.add(removedPageModel);
                    }
                }
                lastPage = page;
            }

            // ディレクション
            if (toSend) {
                if (imgBuff.size() > 0) {
                    dirData.insertPageModels(imgBuff, pageAfterIdImg);
                    imgBuff.clear();
                }
            }

            // "p" holds the page that was current before the removal, and it is restored as
            // current.
            IModel savePageModel_undo = model.getPropertyAsModel("p");
            if (! savePageModel.equalsToModel(savePageModel_undo)) {
                DfPageController controller = (DfPageController)getControllerOf(savePageModel_undo);
                setCurrentPageIndex(getPageIndex(controller));
                currentModified = true;
            }


            // ディレクション
            if (isDirectable()) {
                sendInsertPagesDirection(dirData);
            }
        } else {
            // やりなおし
            List<Integer> pageIndicies = model.getPropertyAsList("i");

            List<String> removIds = null;
            if (isDirectable()) {
                removIds = new ArrayList<String>(pageIndicies.size());
                for (int page : pageIndicies) {
                    NtPageController pageController = getPage(page);
                    if (pageController != null) {
                        removIds.add(pageController.getPageId());
                    }
                }
            }

            for (int page : pageIndicies) {
                NtPageController pageController = getPage(page);
                if (pageController != null) {
                    CtObjectListener objectListener = pageController.getObjectListener();
                    if (objectListener != null) {
                        objectListener.notifyObjectRemoving(pageController);
                    }
                }
            }

            // Redo makes "n" current before removing, since the old current page may be among the
            // removed ones.
            IModel savePageModel_redo = model.getPropertyAsModel("n");
            if (! savePageModel.equalsToModel(savePageModel_redo)) {
                DfPageController controller = (DfPageController)getControllerOf(savePageModel_redo);
                setCurrentPageIndex(getPageIndex(controller));
                currentModified = true;
            }

            removePages(pageIndicies);


            // ディレクション
            if (isDirectable()) {
                NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                directionData.setRemovePageIDs(removIds);
                sendRemovePagesDirection(directionData);
            }
        }
        if (currentModified) {
            processAfterCurrentPageChanged(true);
        }
    }

    /**
     * ページを移動するメソッド
     * @param option fromPageIndex:移動元 toPageIndex:移動先
     */
    private void handleMovePage(CmContext option) {
        int fromPage = (Integer) option.getExtData("fromPageIndex");
        int toPage = (Integer) option.getExtData("toPageIndex");

        if (toPage == fromPage) {
            return;
        }

        // Callers pass "insert before toPage". When moving forward, removing the source shifts
        // later pages down, so the target is bumped by one. For example, from 1 to 4 becomes 5.
        if (fromPage < toPage) {
            // 「toPageの前に移動」を「toPageの後ろに移動」に変換
            toPage++;
        }

        if (toPage < 0 || fromPage < 0) {
            return;
        }

        NtMovePagesDirectionData directionData = null;
        String pageAfterId = null;

        EditContext editContext = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo());
        try {
            DfPageController fromPageController = getPage(fromPage);
            // The page after the source is captured before the move. After the move, its new index
            // is the slot the moved page must return to.
            DfPageController nextMove = getPage(fromPage + 1);
            readyCanonicalPageList();


            // ディレクション
            if (isDirectable()) {
                directionData = NtMovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());

                // pageAfterId stays null when the target is the front of the note, which tells
                // receivers "insert first".
                if (toPage > 0) {
                    NtPageController pageAfter = getPage(toPage - 1);
                    pageAfterId = pageAfter.getPageId();
                }

                // 移動前にディレクションデータへ保持しておく
                directionData.movePage(((NtPageController) fromPageController).getPageId(), pageAfterId);
            }

            // from→to へ移動
            movePage(fromPage, toPage);

            // Undo
            int toundo_fromPage = fromPageController.getPageIndex();
            // The undo records f as the moved page's new index and t as the index of its former
            // successor. If the moved page was last, t is the page count, meaning "append at the
            // end". For example, moving page 0 of 5 to after page 3 stores f=3 and t=0.
            int toundo_toPage = nextMove != null ? nextMove.getPageIndex() : getNumberOfPages();
            IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "movepageundo", 1);
            undoModel.setProperty("f", toundo_fromPage);
            undoModel.setProperty("t", toundo_toPage);
            editContext.addUndo(undoModel, true);

            // ディレクション
            if (directionData != null) {
                sendMovePagesDirection(directionData);
            }
        } finally {
            endEdit(editContext);
        }
    }

    /**
     * ページ移動の元に戻すまたはやり直しを行うメソッド
     * @param isUndo true:アンドゥ, false:リドゥ
     * @param model undoModel
     */
    private void performMovePageUndoOrRedo(boolean isUndo, IModel model) {

        // Undoのpropertyからページを取得
        int fromPage = model.getPropertyAsInt("f", -1);
        int toPage = model.getPropertyAsInt("t", -1);

        DfPageController from = getPage(fromPage);
        DfPageController to = getPage(fromPage + 1);
        readyCanonicalPageList();

        NtMovePagesDirectionData directionData = null;
        String pageAfterId = null;

        // ディレクション
        if (isDirectable()) {
            directionData = NtMovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());

            if (toPage > 0) {
                NtPageController pageAfter = getPage(toPage - 1);
                pageAfterId = pageAfter.getPageId();
            }

            // 移動前にディレクションデータへ保持しておく
            directionData.movePage(((NtPageController) from).getPageId(), pageAfterId);
        }

        // from→to へ移動
        movePage(fromPage, toPage);

        // 逆操作用に移動後の状態を保存
        int toundo_fromPage = from.getPageIndex();
        int toundo_toPage = to != null ? to.getPageIndex() : getNumberOfPages();

        // The same undo model is rewritten in place with the post-move positions, so applying it
        // again reverses this move. Undo and redo alternate on one model.
        model.setProperty("f", toundo_fromPage);
        model.setProperty("t", toundo_toPage);

        // ディレクション
        if (directionData != null) {
            sendMovePagesDirection(directionData);
        }
    }

    /**
     * viewモードに遷移する.
     */
    public void changeToViewMode() {
        // The change is posted to the UI thread with a 1 ms delay instead of running inline, so
        // callers on any thread can use it.
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                CmContext context = new CmContext();
                context.setExtData("index", NoteMode.VIEW);
                handleSetNoteMode(context);
            }
        }, 1L);
    }

    /**
     * ノートモードに遷移する.
     */
    public void changeToNoteMode(final NoteMode noteMode) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                CmContext context = new CmContext();
                context.setExtData("index", noteMode);
                handleSetNoteMode(context);
            }
        }, 1L);
    }

//--------------------------------------------------------------------------------
// #ノートモード制御

    /*package*/void handleExitJumpSettingMode() {
        NoteMode newNoteMode = _saveNoteMode;
        // Leaving jump-setting must never re-enter jump-setting. If that was the previous mode,
        // fall back to VIEW.
        if( newNoteMode == NoteMode.JUMP_SETTING ) { newNoteMode = NoteMode.VIEW; }
        CmContext c = new CmContext();
        c.setExtData("index", newNoteMode);
        handleSetNoteMode(c);
    }

    /**
     * ノートモードをセットする.
     */
    private void handleSetNoteMode(CmContext option) {

        // Re-entrancy guard: a mode change that triggers another mode change while running is
        // dropped. The early returns below happen before the flag is set, so they never leave it
        // stuck at true.
        if (whileNoteModeChang) { return; }

        // 現在の編集モードを取得
        NtDocument.EditMode editMode = getEditMode();
        // 引数からノートモードを取得
        NoteMode noteMode = (NoteMode) option.getExtData("index");
        if (noteMode == null) return;
        if( noteMode == NoteMode.VIEW       && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_VIEW)) return;
        if( noteMode == NoteMode.LASER      && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_LASER)) return;
        if( noteMode == NoteMode.ARRANGE    && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_ARRANGE)) return;
        if( noteMode == NoteMode.PEN        && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_PEN)) return;
        if( noteMode == NoteMode.ERASER     && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_ERASER)) return;
        if( noteMode == NoteMode.SELECT     && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_SELECT)) return;
        if( noteMode == NoteMode.TEXT       && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_TEXT)) return;

        // Everything from here to the end runs with the guard set. An exception thrown below would
        // leave the flag true and block later mode changes.
        whileNoteModeChang = true;

        // savePageMode
        NoteMode saveNoteMode = _currentNoteMode;
        // The outgoing mode is kept so handleExitJumpSettingMode can return to it and so the
        // JUMP_SETTING and LASER teardown below can tell what is being left.
        _saveNoteMode = saveNoteMode;
        boolean bChage = false;
        if( saveNoteMode != noteMode ) bChage = true;

        // schoolPageType 取得
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        ScSchoolManager.sharedInstance();
        NtPageController currentPage = getCurrentPage();
        int schoolPageType = currentPage.getSchoolPageType();

        // School handling applies only for a presenter or for a page whose school type is
        // non-zero. Type 0 pages skip it.
        if (collaboManager.isPresenter() || schoolPageType != 0) {
            setNoteModeForSchool(noteMode);
        }
        // The new mode is committed before the teardown of the old one, so code called below sees
        // the new mode.
        _currentNoteMode = noteMode;

        if( _saveNoteMode == NoteMode.JUMP_SETTING )
        {
            if( _rubberBand != null ) {
                _rubberBand.end();
            }

            NtEditorWindowController.getInstance();
            updateCommandStateForJumpSettingMode();
        }

        // _laserLayer is dereferenced without a null check. It must have been created before a
        // LASER mode could have been entered.
        if( _saveNoteMode == NoteMode.LASER )
        {
            // レーザーレイヤーを無効にする
            _laserLayer.disable();
        }

        // ツールモードの設定
        NtDocument.ToolMode toolMode = NtDocument.ToolMode.NONE;

        // VIEW, LIVE, LASER and JUMP_SETTING have no case here, so they keep ToolMode.NONE. Only
        // the five drawing modes map to a tool.
        switch (noteMode)
        {
        case PEN: toolMode = NtDocument.ToolMode.PEN; break;
        case ERASER: toolMode = NtDocument.ToolMode.ERASER; break;
        case SELECT: toolMode = NtDocument.ToolMode.SELECT; break;
        case TEXT: toolMode = NtDocument.ToolMode.TEXT; break;
        case ARRANGE: toolMode = NtDocument.ToolMode.ARRANGE; break;
        }

        switch (noteMode)
        {
        case PEN:
        case ERASER:
        case SELECT:
        case TEXT:
        case ARRANGE:

            // ボタン指定がある場合はテキストユニットの選択を遅延させる
            {
                // -1 is both the default and the "no button" marker, so any supplied button value,
                // even 0, turns on the delay.
                int button = option.getExtData("button", Integer.valueOf(-1));
                if (-1 != button) {
                    setDelaySelectTextUnit(true);
                }
                // The finally block always clears the delay flag, even when changing the tool
                // throws, so later selections are not delayed.
                try {
                    changeToolModeInConsiderationOfTextMode(toolMode);
                } finally {
                    setDelaySelectTextUnit(false);
                }
            }
            break;

        case VIEW:
        case LIVE:
        case JUMP_SETTING:

            // テキストツールモードの場合は抜けておく
            if (getToolMode() == NtDocument.ToolMode.TEXT) {
                leaveTextToolModeOnTransitingToViewMode();
            }

            // View mode is re-applied when the document is not already in view mode, or when the
            // note mode changed. For example, switching from VIEW to JUMP_SETTING still re-applies
            // it.
            if( editMode != NtDocument.EditMode.VIEWMODE || bChage ) {
                changeToViewMode(false);
            }

            if( noteMode == NoteMode.JUMP_SETTING )
                jumpSettingModeStart();
            break;

        case LASER:

            // テキストツールモードの場合は抜けておく
            if (getToolMode() == NtDocument.ToolMode.TEXT) {
                leaveTextToolModeOnTransitingToViewMode();
            }

            changeToLaserMode(false);
        }

        whileNoteModeChang = false;
    }

//--------------------------------------------------------------------------------
    private class NoteNoNeedUpdatePageThumbnailUndo implements INoNeedCurrentPageUndo {
        ;
    }

	/**
	 * A stand-alone page object: its id is the given page id, its bounds are an empty rectangle,
	 * and it has no parent, sprite or owner unit.
	 */
	public class NtBogusTaggableObject implements CtTaggableObject
	{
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

    // Video unit manager
    private UnVideoUnitManager mVideUnitManager = null;
    // Sound unit manager
    private UnSoundUnitManager mSoundUnitManager = null;

    private UnFlipUnitManager mFlipUnitManager = null;

    // レーザーポインタをレイヤーで表現するキャンバス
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

    // 切替中はtrueが入る
    private boolean whileNoteModeChang = false;

    // 現在のノートモード
    private NoteMode _currentNoteMode = NoteMode.NONE;

	private void performPageUndoOrRedo(final boolean undo, IModel model)
	{
		// undo/redo のどっちの場合か
		final boolean opIsUndo = model.getPropertyAsBool("u", false);

		// Acts only when the recorded operation's direction matches the request, so an undo entry
		// is not replayed during redo and the reverse. Missing "u" counts as redo.
		if ((undo && opIsUndo) || (!undo && !opIsUndo)) {
			// 変更ページのindexを調べる
			if (!isCollabo()) {
				final int modelSrcPageIndex = model.getPropertyAsInt("p", 0);
				if (modelSrcPageIndex != getCurrentPageIndex()) {
					// 調べたindexのページへ一旦移動
					setCurrentPageIndex(modelSrcPageIndex);
					// Passes false so this restore cannot be cancelled by a later page switch
					// while the undo or redo is being applied. A missing "p" is read as page 0.
					processAfterCurrentPageChanged(false);
				}
			}

			// サムネイルの更新が必要なら更新フラグを立てる
			if (model.getPropertyAsBool("t", true)) {
				getCurrentPage().setNeedsUpdateThumbnail();
			}
		}
	}

	// --------------------------------------------------------------------------------
	// ICommandProcessor
	// --------------------------------------------------------------------------------

	/**
	 * コマンドを実行する
	 * @param cmd 実行するコマンド
	 * @param option 分岐情報など
	 * @return コマンドの処理を行ったらYES、処理を行わなかったらNO
	 */
	@Override
	public boolean performCommand(final NtCommand cmd, CmContext option)
	{
		boolean rc = true;
		switch (cmd) {
			case CMD_PAGE_FORW:
				handlePageForward(option);
				break;
			case CMD_PAGE_BACKW:
				handlePageBackward(option);
				break;
			case CMD_UNDO:
				// Undo
				handleUndo();
				break;
			case CMD_REDO:
				// Redo
				handleRedo();
				break;
			case CMD_PAGE_JUMP_HEAD:
				handlePageJumpHead(option);
				break;
			case CMD_PAGE_JUMP_TAIL:
				handlePageJumpTail(option);
				break;
			case CMD_PAGE_JUMP_SPECIFIED:
				handlePageJumpSpecified(option);
				break;
			case CMD_PAGE_JUMP:
				handlePageJump(option);
				break;
			case CMD_JUMP_BACKW:
				handleLinkJumpBackward();
				break;
			case CMD_JUMP_FORW:
				handleLinkJumpForward();
				break;
			case CMD_JUMP_JUMP:
				handleLinkJumpJump(option);
				break;
			case CMD_DELETE_JUMP:
				handleLinkJumpDelete(option);
				break;
			case CMD_MOVE_JUMP:
				handleLinkJumpMove(option);
				break;
			case CMD_JUMP_BACK:
				handleLinkJumpBack(null);
				break;

			case CMD_NEW_PAGE:
				// 新規ページ
				handleNewPage(option);
				break;
			case CMD_PAGE_COPY:
				handleCopyPage(option);
				break;
			case CMD_PAGE_CUT:
				handleCutPage(option);
				break;
			case CMD_PAGE_PASTE:
				handlePastePage(option);
				break;
			case CMD_PAGE_DELETE:
				// ページの削除
				if(isCollabo())
					handleDeletePageOnCollabo(option);
				else
					handleDeletePage(option);
				break;
			case CMD_PAGE_MOVE:
				// ページの移動
				handleMovePage(option);
				break;
			case CMD_SET_NOTEMODE:
				handleSetNoteMode(option);
				break;

			// [リンク] 設定モードを終える
			case CMD_EXIT_JUMP_SETTING_MODE:
				handleExitJumpSettingMode();
				break;
			case CMD_SELECTPEN:
				//Penボタン
				handleSetPen(option);
				break;
			case CMD_SELECTPEN2:
				// ペンボタン2本目
				handleSetPen2(option);
				break;
			case CMD_SELECTERASER:
				handleSetEraser(option);
				break;
			case CMD_SELECTRUBBERBANDKIND:
				handleSetSelectType(option);
				break;
			case CMD_SHOW_PEN_ATTR:
				//Penボタン２度押し
				handleShowPenAttr(option);
				break;
			case CMD_LASER_POINTER_COLOR_CHANGED:
				handleChangeLaserPointerColor(option);
				break;
			case CMD_SHOW_CONTEXT_MENU:
				// こちらでは処理せずに終わる。
				break;
			case CMD_CLOSEMENU:
				handleCloseMenu();
				break;

			case CMD_END_EDIT:
				// 編集モードを終える
				handleEndEditMode();
				break;

			case CMD_NAV_SELECTTOOL:
				// [操作]範囲選択ツール選択
				handleSelectTool();
				break;

			case CMD_NAV_PENTOOL:
				// [操作]ペンツール選択中
				handlePenTool(option);
				break;

			case CMD_NAV_ERASERTOOL:
				// [操作]消しゴムツールを選択中
				handleEraserTool(option);
				break;

			case CMD_TEXT_PEN_EDIT:
				// [Text]Pen Button
				handleTextUnitPenEdit();
				break;

			case CMD_TEXT_PENSET:
				// [Text]Color Picker
				handleTextPenSet();
				break;
			case CMD_TEXT_SHOW_HIDE_MAZEC:
				// [Text]mazecの表示/非表示
				handleTextShowHideMazec();
				break;

			case CMD_SHOW_SEARCH_TEXT_BAR:
				// 検索バーを表示する
				handleShowSearchTextBar(option);
				break;

			case CMD_HIDE_SEARCH_TEXT_BAR:
				// 検索バーを隠す
				handleHideSearchTextBar(option);
				break;

			case CMD_SEARCH_TEXT_NEXT:
				// 次を検索
				handleSearchTextNext(option);
				break;

			case CMD_SEARCH_TEXT_PREV:
				// 前を検索
				handleSearchTextPrev(option);
				break;

			case CMD_INTERNAL_ADD_TEXT_UNIT:
				// テキストユニットの追加
				handleInternalAddTextUnit(option);
				break;

			case CMD_INTERNAL_ADD_PAGE:
				// ページの追加
				handleInternalAddPage(option);
				break;

			case CMD_INTERNAL_INSERT_DOCUMENT:
				// ドキュメントの挿入
				handleInsertDocument(option);
				break;

			case CMD_CHANGE_NOTE_SETTINGS_VERTICAL_WRITING:
				// 縦書きモードの設定の変更
				handleChangeNoteSettingsVerticalWriting(option);
				break;

			default:
				rc = false;
				break;
		}

		// 録音コントローラの処理
		if (!rc)
			rc = _recordingsController.performCommand(cmd, option);

		// ページコントローラの処理
		if (!rc) {
			NtPageController pageController = getCurrentPage();

			if (pageController != null)
				rc = pageController.performCommand(cmd, option);
		}

		return rc;
	}

	/**
	 * 禁止状態を制御する
	 * @param cmd 状態を変更するコマンド
	 * @param enable 実行可能状態
	 * @return 処理を行った場合にYES、処理を行わない場合にNO
	 */
	@Override
	public boolean processEnableCommand(NtCommand cmd, boolean enable)
	{
		// These side effects happen in addition to forwarding. The recordings controller and the
		// page are still asked afterwards, and rc is true if either of them handled the command.
		switch (cmd) {
			// 無効化されたときは、表示中の検索バーを隠す。
			case CMD_SHOW_SEARCH_TEXT_BAR:
				final boolean enable2 = enable;
				if (!enable2) {
					// UI state is touched only on the UI thread, because enable changes may arrive
					// from any thread.
					final Runnable task = new Runnable() { public void run() {
						NtSearchTextBar ui = getEditorDelegate().getSearchTextBar();
						if (ui != null && ui.getVisibility() == View.VISIBLE)
							handleHideSearchTextBar(new CmContext());
					}};

					CmTaskManager.getInstance().safeRunOnUIThread(task);
				}
				break;

			case CMD_CHANGE_VIEW_LOCATION:
				this.getViewport().setPanEnabled(enable);
				this.getViewport().setPinchEnabled(enable);
				break;

			case CMD_CAN_NOTEMODE_TEXT:
				if (!enable) {
					final Runnable task = new Runnable() { public void run() {
						INtEditor ui = getEditorDelegate();
						if (ui != null && ui.isShowTextUnitLocationView())
							ui.cancelSetTextUnitLocationView();
					}};

					CmTaskManager.getInstance().safeRunOnUIThread(task);
				}
				break;
		}

		boolean rc = false;

		if (_recordingsController != null) {
			rc = _recordingsController.processEnableCommand(cmd, enable);
		}

		NtPageController pageController = getCurrentPage();
		if (pageController != null) {
			// Both handlers are always called, so neither is skipped once the other returns true.
			if(pageController.processEnableCommand(cmd, enable) == true)
				rc = true;
		}

		return rc;
	}

	/**
	 * 選択状態を制御する
	 * @param cmd 状態を変更するコマンド
	 * @param status enumの状態を表す値
	 * @return 処理を行った場合にYES、処理を行わない場合にNO
	 */
	@Override
	public boolean processSelectCommand(NtCommand cmd, int status)
	{
		boolean rc = false;
		if (_recordingsController != null) {
			rc = _recordingsController.processSelectCommand(cmd, status);
		}
		NtPageController pageController = getCurrentPage();
		if (pageController != null) {
			// Both handlers are always called, even when the first one already returned true.
			if (pageController.processSelectCommand(cmd, status) == true)
				rc = true;
		}

		return rc;
	}

	/**
	 * 禁止するかの判断を行う
	 * @param cmd 実行しようとしているコマンド
	 * @return 禁止ならYES、そうでないならNO
	 */
	@Override
	public boolean processInhibitCommand(NtCommand cmd)
	{
		boolean returnValue = false;

		switch (cmd) {
			case CMD_PAGE_BACKW:
				// Index 0 blocks backward paging, and the last index blocks forward paging. With
				// zero pages both are inhibited, since the current index is then at least -1.
				if (getCurrentPageIndex() <= 0)
					returnValue = true;
				break;

			case CMD_PAGE_FORW:
				if (getCurrentPageIndex() >= (getNumberOfPages()-1))
					returnValue = true;
				break;

			case CMD_PAGE_COPY:
				// 「オフライン再編集」中はコピーできない
				returnValue = ScOfflineEditManager.sharedInstance().isOfflineEditMode();
				break;

			case CMD_DETAIL_WINDOW:
			case CMD_SHOW_WRIST_GUARD:
				// テキストモードへの移行準備中、またはフォーカスユニットのないテキストモードでは禁止
				{
					NtDocument.EditMode editMode = getEditMode();
					NtUnitController focusUnit = _focusManager.getFocusUnit();
					// Also inhibited in text mode when no unit has focus, because there is no
					// target to apply the command to.
					if (_prepareTextMode || (editMode == NtDocument.EditMode.EDITMODE && _currentNoteMode == NoteMode.TEXT && focusUnit == null))
						returnValue = true;
				}
				break;
		}

		// An inhibit set here is final. The recordings controller and the page are only consulted
		// while nothing has inhibited the command yet.
		if (!returnValue) {
			if (this._recordingsController != null)
				returnValue = this._recordingsController.processInhibitCommand(cmd);
		}

		if (!returnValue) {
			NtPageController pageController = getCurrentPage();
			if (pageController != null)
				returnValue = pageController.processInhibitCommand(cmd);
		}

		return returnValue;
	}

	private void processAfterCurrentPageChanged(final boolean cancellable)
	{
		// setCurrentPageIndex が呼び出された後の
		// 復元処理
		processAfterCurrentPageChanged(cancellable, null);
	}

	private void processAfterCurrentPageChanged(final boolean cancellable,
		final IAction1<Boolean> actionAfterPageJumped)
	{
		// setCurrentPageIndex が呼び出された後の
		// 復元処理
		final DfPageController pageController = getCurrentPage();
		// Only a purged page needs its children restored in the background. A page still in memory
		// just has its focus unit adjusted, and the callback runs at once with false.
		final boolean needRestoring = pageController.isPurged();

		if (needRestoring) {
			final ControllerContext context;
			context = getDocument().createControllerContext(this);

			// Making the context cancellable is what lets a later setCurrentPageIndex cancel this
			// restore through the "RestoringPage" key.
			if (cancellable) {
				context.setCancellable("RestoringPage");
			}

			// バックグラウンドで子要素の復元完了を待ちます。
			Runnable task = new Runnable() { public void run() {
				final NtDocument document = getDocument();
				// Auto-save is held off while children are restored. permitAutoSave sits in
				// finally so a failed restore still re-enables it, here after 2000.
				document.suppressAutoSave();
				try {
					// 子要素の復元を待つ。
					pageController.restoreChildren(context);
					pageController.notifyPageActivated();

					// キャンセルされなければ画面を更新します。
					if (!context.isCancelled()) {
						FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						currentPageRestored(activity);
					}
				}
				finally {
					document.permitAutoSave(2000);
				}
				// Runs outside the try, after auto-save is permitted again, and receives whether
				// the restore was cancelled. If restoreChildren throws, this line is not reached.
				if (actionAfterPageJumped != null) {
					actionAfterPageJumped.perform(context.isCancelled());
				}
			}};

			CmTaskManager.getInstance().runOnBackground(task, context, null);
		}
		else {
			adjustFocusUnitOnPageDisplayed();

			if (actionAfterPageJumped != null) {
				actionAfterPageJumped.perform(false);
			}
		}
	}

	// --------------------------------------------------------------------------------
	// Undo/Redoコマンド処理
	// --------------------------------------------------------------------------------

	void handleUndo()
	{
		// バックグラウンドで実行する

		IModelManager modelManager = getModelManager();
    	// The check runs on the calling thread, before the background task is queued.
    	if (!modelManager.canUndo())
    		return;

    	Runnable task = new Runnable() {
    		public void run()
    		{
    			final boolean isUndo = true;
    			// Raised for the duration of the undo so other code can tell model changes come
    			// from undo. It is cleared in finally even if undo throws.
    			_doingUndoRedoCommand = true;

    			// Wraps the undo so the stage changes made by the model update are held in a queue
    			// until dispose, which runs in finally.
    			StageQueueingDisposer scope = new StageQueueingDisposer(
					getStage());

    			try {
    				if (_undoOrRedoListeners != null)
    					_undoOrRedoListeners.willUndoOrRedo(isUndo);

    				modelManager.undo();

    				if (_undoOrRedoListeners != null)
    					_undoOrRedoListeners.didUndoOrRedo(isUndo);

    				NtEditorWindowController.getInstance().refreshDetailWindow();
    			}
    			finally {
    				_doingUndoRedoCommand = false;

    				scope.dispose();
    			}

    			NtDocument document = NtNoteController.this.getDocument();
    			// Runs after the scope is disposed, and is skipped if the undo threw.
    			document.updateUndoRedoCommandState();
    		}
    	};

    	CmTaskManager.getInstance().runOnBackground(task, null);
	}

	void handleRedo()
	{
		IModelManager modelManager = getModelManager();
    	if (!modelManager.canRedo())
    		return;

		Runnable task = new Runnable() {
    		public void run()
    		{
    			final boolean isUndo = false;
    			// Same protocol as handleUndo, with isUndo false for the listeners.
    			_doingUndoRedoCommand = true;

    			StageQueueingDisposer scope = new StageQueueingDisposer(
					getStage());

    			try {
    				if (_undoOrRedoListeners != null)
    					_undoOrRedoListeners.willUndoOrRedo(isUndo);

    				modelManager.redo();

    				if (_undoOrRedoListeners != null)
    					_undoOrRedoListeners.didUndoOrRedo(isUndo);

    				NtEditorWindowController.getInstance().refreshDetailWindow();
    			}
    			finally {
    				_doingUndoRedoCommand = false;

    				scope.dispose();
    			}

    			NtDocument document = NtNoteController.this.getDocument();
    			document.updateUndoRedoCommandState();
    		}};

    	CmTaskManager.getInstance().runOnBackground(task, null);
	}

	@Override
	public DfPageController.WaType queryWorkareaLayoutOnActivation()
	{
		return _requestWaType;
	}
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

	/**
	 * 現在のテキストモード以前のモード.
	 */
	private NoteMode _preModeOfText = NoteMode.NONE;

    /**
     * UNDEFINED until a work area type is requested.
     */
    DfPageController.WaType _requestWaType = DfPageController.WaType.UNDEFINED;

	// アプリ内呼び出し
	public void setCurrentPageIndex(final int index, final DfPageController.WaType watype, final ICmEventHandler<Integer> pagingAction, final IAction1<Boolean> actionAfterPageJumped)
	{
		boolean isValid = true;
		final int numberOfPages = getNumberOfPages();
		// Valid range is 0 to numberOfPages-1. With zero pages every index is rejected, and the
		// callback still runs with true so callers waiting on it are released.
		if (index < 0 || index >= numberOfPages) isValid = false;
		if (!isValid) {
			CmLog.error("CurrentPageIndex set: invalid page number");

			// 終了処理
			if (actionAfterPageJumped != null) {
				actionAfterPageJumped.perform(true);
			}
			return;
		}

		CmTaskManager taskManager = CmTaskManager.getInstance();
		// バックグラウンドスレッド、またはページ復元処理がアイドル/キャンセル可能な場合のみ切り替える
		if (taskManager.isBackgroundThread() || taskManager.isIdleOrCancellable("RestoringPage")) {
			// Only one page restore runs at a time: any pending "RestoringPage" task is cancelled
			// before this one starts. Fields set here are reset in finally, so an exception still
			// leaves _isReady true and the layout request back at UNDEFINED.
			taskManager.cancelAndRunOnBackground("RestoringPage", new Runnable() { public void run() {
				try {
					_isReady = false;
					// Read back through queryWorkareaLayoutOnActivation while the page activates
					// inside super.setCurrentPageIndex, so it must be set before that call and
					// cleared afterwards.
					_requestWaType = watype;
					NtNoteController.super.setCurrentPageIndex(index);
					if (pagingAction != null) {
						pagingAction.invoke(index);
					}
					processAfterCurrentPageChanged(true, actionAfterPageJumped);
				}
				catch (Throwable ex) {
					CmLog.error(ex, "NtNoteController.setCurrentPageIndex");
				}
				finally {
					_requestWaType = DfPageController.WaType.UNDEFINED;
					_isReady = true;
				}
			}});
		} else {
			// 切り替えられない場合はtrueで戻す
			if (actionAfterPageJumped != null) {
				actionAfterPageJumped.perform(true);
			}
		}
	}

	public void setCurrentPageIndex(int pageIndex, ICmEventHandler<Integer> after)
	{
		setCurrentPageIndex(pageIndex, DfPageController.WaType.UNDEFINED, after, null);
	}

	/**
	 * ページを変更する。
	 * @param index
	 */
	@Override
	public void setCurrentPageIndex(final int index)
	{
		setCurrentPageIndex(index, DfPageController.WaType.UNDEFINED, null, null);
	}

	private void handlePageBackward(CmContext option)
	{
		// setCurrentPageIndex may finish asynchronously, so the scroll below can run before the
		// new page is current. An index out of range is only logged, and the scroll still runs on
		// the current page.
		this.setCurrentPageIndex(this.getCurrentPageIndex()-1);

		String scrollTo = null;
		boolean needsScroll = false;
		if (option != null) {
			scrollTo = (String)option.getExtData("scrollTo");
			if (scrollTo != null) {
				needsScroll = true;
			}
		}
		if (!needsScroll) {
			scrollTo = "leftTop";
		}

		// Scrolls to "leftTop" unless the option carries a "scrollTo" string.
		scrollWhenPageChange(scrollTo);
	}

	private void handlePageJumpHead(CmContext option)
	{
		// Passes an empty callback. It does nothing on success or failure.
		this.setCurrentPageIndex(0, DfPageController.WaType.UNDEFINED, null, new IAction1<Boolean>() {
			@Override
			public void perform(Boolean arg1)
			{

			}
		});

		String scrollTo = null;
		boolean needsScroll = false;
		if (option != null) {
			scrollTo = (String)option.getExtData("scrollTo");
			if (scrollTo != null) {
				needsScroll = true;
			}
		}
		if (!needsScroll) {
			scrollTo = "leftTop";
		}

		scrollWhenPageChange(scrollTo);
	}

	private void handlePageJumpTail(CmContext option)
	{
		this.setCurrentPageIndex((this.getNumberOfPages() - 1));

		String scrollTo = null;
		boolean needsScroll = false;
		if (option != null) {
			scrollTo = (String)option.getExtData("scrollTo");
			if (scrollTo != null) {
				needsScroll = true;
			}
		}
		if (!needsScroll) {
			scrollTo = "leftTop";
		}

		scrollWhenPageChange(scrollTo);
	}

	private void handlePageJumpSpecified(CmContext context)
	{
		final PageJumpSpecified dlg = new PageJumpSpecified();

		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle bundle, boolean result)
			{
				if (!result) {
					return;
				}
				// A negative index from the dialog means there is nothing to jump to, so it is
				// ignored.
				int pageIndex = dlg.getPageIndex();
				if (pageIndex < 0) {
					return;
				}

				CmContext context = new CmContext();
				context.setExtData("pageIndex", pageIndex);
				// Goes through the command manager instead of calling handlePageJump directly, so
				// the jump passes the normal command path.
				getDocument().getCommandManager().execCommand(NtCommand.CMD_PAGE_JUMP, context);
			}
		});

		dlg.safeShow("ScGroupEditDialog");
	}

	private void handlePageForward(CmContext option)
	{
		this.setCurrentPageIndex(this.getCurrentPageIndex()+1);

		String scrollTo = null;
		boolean needsScroll = false;
		if (option != null) {
			scrollTo = (String)option.getExtData("scrollTo");
			if (scrollTo != null) {
				needsScroll = true;
			}
		}
		if (!needsScroll) {
			scrollTo = "leftTop";
		}

		scrollWhenPageChange(scrollTo);
	}

	private void handleLinkJumpBackward() {
		INtEditor editor = getEditorDelegate();
		if (editor != null) {
			editor.performLinkJumpBackward();
		}
	}

	private void handleLinkJumpForward() {
		INtEditor editor = getEditorDelegate();
		if (editor != null) {
			editor.performLinkJumpForward();
		}
	}

	// 調整スクロールメソッド
	// ページ切り替え時に表示位置を調整する
	private void scrollWhenPageChange(final String scrollTo)
	{
		// "nochange" keeps the viewport as it is. Any string not matched below is logged and also
		// leaves the offset alone.
		if ("nochange".equals(scrollTo)) {
			return;
		}

		NtPageController wapage = this.getCurrentPage();

		PointF offsetVec = wapage.getViewportOffset();

		Viewport viewport = this.getViewport();

		RectF viewport_window = new RectF(0,0,viewport.getWidth(),viewport.getHeight());
		RectF stage_rect = viewport.viewportToStage(viewport_window);
		RectF sprite_rect = viewport.getStage().stageToSprite(stage_rect);

		if ("left".equals(scrollTo)) {
			// The offset moves only when the paper's left edge (sprite x=0) is outside the visible
			// range, and it is then placed 15 to the left of that edge. Example: left=40 and
			// right=800 becomes offset.x=-15.
			if (sprite_rect.left > 0 || sprite_rect.right < 0) {
				final float minMargin = 15.0f; // 15pt
				offsetVec.x = -minMargin;
			}
		}else if ("top".equals(scrollTo)) {
			if (sprite_rect.top > 0 || sprite_rect.bottom < 0) {
				final float minMargin = 15.0f; // 15pt
				offsetVec.y = -minMargin;
			}
		}
		else if ("right".equals(scrollTo)) {
			// 余白(右側)が表示されないようにする
			float paperWidth = wapage.getPaperWidth();
			// Aligns the paper's right edge with the viewport's right edge plus 15. Example: paper
			// 600 and viewport 500 give offset.x=115.
			if (sprite_rect.right < paperWidth || sprite_rect.left > paperWidth) {
				final float minMargin = 15.0f; // 15pt
				offsetVec.x = paperWidth - wapage.getViewportWidth() + minMargin;

			}
		}
		else if ("bottom".equals(scrollTo)) {
			// 余白(下側)が表示されないようにする
			float paperHeight = wapage.getPaperHeight();
			if (sprite_rect.bottom < paperHeight || sprite_rect.top > paperHeight) {
				final float minMargin = 15.0f; // 15pt
				offsetVec.y = paperHeight - wapage.getViewportHeight() + minMargin;
			}
		}
		else if ("leftTop".equals(scrollTo)) {
			if (sprite_rect.left > 0 || sprite_rect.right < 0) {
				final float minMargin = 15.0f; // 15pt
				offsetVec.x = -minMargin;
			}

			if (sprite_rect.top > 0 || sprite_rect.bottom < 0) {
				final float minMargin = 15.0f; // 15pt
				offsetVec.y = -minMargin;
			}
		}
		else {
			CmLog.warn("unknown place specified : %s", scrollTo);
			return;
		}

		// Applied once after all adjustments. The branches above only change the axes whose edge
		// is out of view.
		wapage.setViewportOffset(offsetVec, false);
	}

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

	/**行き戻り配列に追加 (最大5件)*/
	void setJmpHis(String jmpUrl){
		int hisCount = _jumpHisCount;
		if (hisCount < 5) {
			if (_jumpHis.size() > hisCount) {
				_jumpHis.set(hisCount, jmpUrl);
			} else {
				_jumpHis.add(jmpUrl);
			}
			_jumpHisCount++;
		} else {
			for (int i = 1; i < 5; i++) {
				String url = _jumpHis.get(i);
				_jumpHis.set(i - 1, url);
			}
			_jumpHis.set(4, jmpUrl);
		}
	}

	/**行き戻り処理*/
	void goJumpHis(){
		// Going back pops the newest entry by lowering the count. The slot stays in the list and
		// is overwritten by the next setJmpHis.
		int hisCount = _jumpHisCount;
		if (hisCount == 0)	return;
		String urlString =  _jumpHis.get(hisCount - 1);
		_jumpHisCount--;
		if (urlString != null) {
			NtJumpLocation location = NtJumpLocation.linkJumpWithURLString(urlString);
			if ( location != null ) {
				location.performJump(this, getCommandManager(), true);
			}
		}
	}

    /** 
     * 指定された現在のページに学校機能用のページタイプを設定します。
     * @param pageType 設定するページタイプ
     */
     public void setSchoolPageType(int pageType) {
        // Outside collaboration the change is applied locally and recorded for undo. Inside
        // collaboration nothing changes locally; a direction is only sent, and then only when
        // isDirectable is true.
        if ( !isCollabo() ) {
            EditContext editCtx = beginEdit(new NoNeedCurrentPageUndo());
            try {
                IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "schoolpagetypeundo");
                undoModel.setVersion(1);

                // Fromの情報を設定
                NtPageController curPage = getCurrentPage();
                Map dat = new HashMap();
                dat.put("pageId", curPage.getPageId());
                // The old page type is read before setSchoolPageType runs, so that undo can
                // restore it.
                dat.put("schoolPageType", curPage.getSchoolPageType());
                List fromList = new ArrayList();
                fromList.add(dat);
                undoModel.setProperty("fpil", fromList);

                // ToのPageTypeを設定
                undoModel.setProperty("tspt", pageType);
                editCtx.addUndo(undoModel, true);

                // ページタイプ変更
                curPage.setSchoolPageType(pageType);
            } finally {
                endEdit(editCtx);
            }
       } else {
            // 協調中の場合
            if ( isDirectable() ) {
                NtForSchoolPageTypeChangeDirectionData directionData = NtForSchoolPageTypeChangeDirectionData.newDirectionDataWithModelManager(getModelManager());
                directionData.setPageId(getCurrentPage().getPageId());
                directionData.setSchoolPageType(pageType);

                NsDirectionManager nsDirectionManager = getDirectionManager();
                if ( nsDirectionManager != null ) {
                    nsDirectionManager.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                    CmLog.debug("sent ForSchoolPageTypeChangeDirection %s", directionData);
                }
                directionData.destroy();
            }
        }
     }

    public void setSchoolPageType(int pageType, List<Integer> pageIndexArray) {
        // 個人モード
        if ( !isCollabo() ) {
            EditContext editCtx = beginEdit(new NoNeedCurrentPageUndo());
            try {
                NtPageController page;
                List fromList = new ArrayList();
                // Indices with no page are skipped. If none resolve, no undo entry is added,
                // although the edit is still opened and then ended.
                for ( Integer idx : pageIndexArray ) {
                    page = getPage(idx);
                    if ( page != null ) {
                        Map map = new HashMap();
                        map.put("pageId", page.getPageId());
                        map.put("schoolPageType", page.getSchoolPageType());
                        fromList.add(map);
                        page.setSchoolPageType(pageType);
                    }
                }
                if ( fromList.size() > 0 ) {
                    IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "schoolpagetypeundo");
                    undoModel.setVersion(1);

                    undoModel.setProperty("fpil", fromList);
                    undoModel.setProperty("tspt", pageType);

                    // 追加
                    editCtx.addUndo(undoModel, true);
                }
            } finally {
                endEdit(editCtx);
            }
        }
        // 協調モード
        else {
            // ディレクション処理
            if ( isDirectable() ) {
                List<Object> arrayData = new ArrayList<Object>();
                NtPageController page;
                for ( Integer pageIndex : pageIndexArray ) {
                    page = getPage(pageIndex);
                    if ( page != null ) {
                        arrayData.add(page.getPageId());
                    }
                }
                // The direction is sent only when at least one index resolved to a page.
                if ( arrayData.size() > 0 ) {
                    
                    // ディレクション送信
                    NtForSchoolPageTypeChangeDirectionData directionData = NtForSchoolPageTypeChangeDirectionData.newDirectionDataWithModelManager(getModelManager());
                    directionData.setPageIds(arrayData);
  
                    directionData.setSchoolPageType(pageType);

                    NsDirectionManager nsDirectionManager = getDirectionManager();
                    if ( nsDirectionManager != null ) {
                        nsDirectionManager.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                        CmLog.debug("sent ForSchoolPageTypeChangeDirection %s", directionData);
                    }
                    directionData.destroy();
                }
            }
        }
    }
    private int _jumpHisCount = 0;
    /**
     * Weak, so holding the current search model does not keep a removed model alive.
     */
    WeakReference<IModel> _searchCurrentModel = null;
    NtTextSearchPosition _searchCurrentPosition = null;
	/**
	 * When true, the selection after leaving text mode is delayed until after the viewport post
	 * plus 50 ms.
	 */
	boolean _delaySelectTextUnit;

	/**
	 * ノート内のフォーカス管理クラス
	 */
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
                return model.getPropertyAsInt(key, -1);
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
        return model.getPropertyAsString(key);
    }
    public IModel getEditValueAsModel(String key)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if (model == null) {
            CmLog.error("can't find freenoteeditstatus");
            return null;
        }
        return model.getPropertyAsModel(key);
    }
    public Map<String,Object> getEditValueAsDictionary(String key)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if (model == null) {
            CmLog.error("can't find freenoteeditstatus");
            return null;
        }
        return model.getPropertyAsDictionary(key);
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
			// Listeners are called in the order they were added; adding or removing one from
			// inside a callback would break the loop with a ConcurrentModificationException.
			for(IUndoOrRedoEventHandler listener : _listeners) {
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
	 * INtController
	 */
	@Override
	public CtObjectListener		getObjectListener()
	{
		return null;
	}
    /**
     * Kept as fields so the same instances can be passed to both registration and removal.
     */
    UserDrawingStartHandler mUserDrawingStartHandler = new UserDrawingStartHandler();
    UserDrawingEndHandler mUserDrawingEndHandler = new UserDrawingEndHandler();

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
}
