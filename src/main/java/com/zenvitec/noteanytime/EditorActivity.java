package com.zenvitec.noteanytime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditModeInfoView;
import com.zenvitec.forSchool.ui.ScDeadlineInfoView;
import com.zenvitec.forSchool.ui.ScEditLayerInfoView;
import com.zenvitec.forSchool.ui.ScPersonalModeInfoView;
import com.zenvitec.forSchool.ui.ScScoreInfoView;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.INtOwnerView;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.TextCursors;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public final class EditorActivity extends AppCompatActivity implements
		MenuEventListener,
		ActionBarButton.IActionBarContainer,
		INtEditor,
		HistoryBarDriver.OnHistoryBarHeightChangeListener {
    /**
     * Values of Key_Command that choose how the editor opens a document.
     */
    public static final String CMD_NewNote = "newNote";
	public static final String CMD_EditNote = "editNote";
	public static final String CMD_EditImportedNote = "editImportedNote";
	public static final String CMD_EditImportedNoteForAudio = "editImportedNoteForAudio";
    public static final String CMD_CopyNote = "copyNote";
    public static final String CMD_InsertNote = "insertNote";
    public static final String CMD_StartGuide = "startGuide";
    public static final String CMD_Restore = "restore";
    public static final String CMD_DeliverCollaborize = "deliverCollaborize";
    /** 废弃编辑 */
    public static final String CMD_DiscardActivity = "discardActivity";
    public static final String CMD_CopyFromTemplateAsNew = "copyFromTemplateAsNew";
    public static final String CMD_CopyFromTemplate = "copyFromTemplate";


    /**
     * Intent extra names. Some string values match the KEY_ saved-state names below, such as
     * "docid" and "IsReadOnly".
     */
    public static final String Key_Command = "command";
    public static final String Key_OrgCommand = "orgCommand";
    public static final String Key_Tags = "tags";
    public static final String Key_GiveTags = "giveTags";
    public static final String Key_ContentsFile = "contentsFile";
    public static final String Key_EditorExternalCommand = "editorExternalCommand";
	public static final String Key_DocID = "docid";
	public static final String Key_DriveID = "driveid";
	public static final String Key_CopiedDocID = "copiedDocId";
	public static final String Key_PageID = "pageid";
	public static final String Key_IsReadOnly = "IsReadOnly";
	public static final String Key_PBE = "pbe";
	public static final String Key_FolderPath = "folderPath";
	public static final String Key_NoteTemplateDocID = "noteTemplateDocId";
	public static final String Key_NoteTemplateDriveID = "noteTemplateDriveId";
	public static final String Key_SrcInfo = "srcInfo";

    private static final float MENU_TOP_MARGIN = 8.0f;
    private static final float MENU_BUTTON_WIDTH = 42.0f;
	private static final boolean S_RETURN_TO_CABINET_ON_FINISHING_PAUSE = false;

	private static final String TAG_COMMAND_FLOATER = "CommandFloater";
	private static final String TAG_PLAYLIST = "Playlist";
	private static final String TAG_PLAYERBAR = "PlayerBar";
	private static final String TAG_ZOOMBAR = "ZoomBar";
	private static final String TAG_DWINDOW = "DetailWindow";

    boolean m_onEditAreaView;
    private static EditorActivity _instance;
    String _documentID = null, _driveID = null, _copiedDocID = null, _pageID = null;
    boolean _isReadOnly = false;
    NtEditorWindowController _editorWindow;
    EditorActivityModeBarController _modeBarController;
	
	//バインドにより実装庁イメージの動的変更を実現するオブジェクト
	FxManager _fxmanager;

    // 編集画面関連UI部品
    FrameLayoutDetectableSoftInput _detectableSI;
    VcPlayerBar _playerBar;
    VcPlaylist _playlist;
    NtSearchTextBar _searchTextBar;
    NtSetTextLocation _textUnitLocation;
    HistoryBarDriver _historyBarDriver;
	ScrollButtonManager _scrollButtonManager;
    private View _viewForSoftInput;
    private TextCursors _textCursors;
	
	UiDungeonMapView _dungeonMap;
    GestureDetector _titleGestureDetector;

    NtPageList<?> _pageList;
    NtJumpList<?> _jumpList;

    DetailWindow _detailWindow;
	ScPersonalModeInfoView _personalModeInfoView;
	ScOfflineEditModeInfoView _offlineEditModeInfoView;
	ScEditLayerInfoView _editLayerInfoView;
	ScScoreInfoView _scoreInfoView;
	ScDeadlineInfoView _deadlineInfoView;

    NtDocumentEditor _documentEditor;
    MainViewport _rootView;
    /**
     * Initial defaults for the page and jump list shown states, saved and restored under the
     * KEY_PageListShown and KEY_JumpListShown keys.
     */
    int _pageListShown = 4;
    int _jumpListShown = 8;
    int _jumpListPosition = 0;
    boolean _stopUpdateListLabel = false;
	BroadcastReceiver m_connectivityActionReceiver;

	boolean _actionBarShown = true;

    CustomMenuView _menu = null;
    CustomHoverSelectorView _hover = null;

    FatalErrorListener _errorListener = new FatalErrorListener();
    private OnViewportSizeChangedHandler _onViewportSizeChangedHandler = null; 
     
    int _showError = 0;
    String _errorMessage = null;

    boolean _fullScreen = true;

    boolean _fragmentSaved = false;
    /**
     * Two maps keep separate records for fragments looked up by tag and by id.
     */
    HashMap<String, Integer> _fragmentStateRequestByTag = new HashMap<>();
    HashMap<Integer, Integer> _fragmentStateRequestById = new HashMap<>();
    private boolean mClosing = false;
    FirstJob _firstJob = new FirstJob();
    private NtFeatureManager.FeatureChangedEventHandler _featureChangedEventHandler = null;
    private PaintResponseChangedEventListener _paintResponseChangedListener = new PaintResponseChangedEventListener();

    // Hides or shows the bottom bar command alignment area depending on the "CommandButtons" setting
    private ICmEventHandler<NtUserDefaults> _onCommandButtonAlignmentChanged = new ICmEventHandler<NtUserDefaults>() {
        @Override
        public void invoke(NtUserDefaults defaults) {
            // Missing "CommandButtons" counts as 1. Only 0 removes the alignment area from layout
            // with GONE; any other value keeps its space with INVISIBLE.
            int alignment = defaults.getIntValue("CommandButtons", 1);
            findViewById(R.id.editor_bottombar_commands_align).setVisibility(alignment == 0 ? View.GONE : View.INVISIBLE);
        }
    };

    // Creates the scroll button manager lazily and binds it to the main sheet
    private ICmEventHandler<NtUserDefaults> _onShowScrollButtonsChanged = new ICmEventHandler<NtUserDefaults>() {
        @Override
        public void invoke(NtUserDefaults defaults) {
            // Built only on the first notification; later changes reuse the same manager and do
            // not rebind it to a newer main sheet.
            if (_scrollButtonManager == null) {
                _scrollButtonManager = new ScrollButtonManager((RelativeLayout) findViewById(R.id.main));
                _scrollButtonManager.bind(getMainSheet());
            }
        }
    };
    
    public EditorActivityModeBarController getModeBarController() {
		return _modeBarController;
	}

    @Override
    public INtOwnerView getOwnerView() {
        return ownerView;
    }

    public NtDocument getDocument() {
    	return _editorWindow != null ? _editorWindow.getDocument() : null;
    }
    
    /**
     * Null when there is no window controller or it has no document yet; callers must check for
     * null.
     */
    public NtNoteController getMainSheet() {
    	if (_editorWindow == null) {
			return null;
		} else {
			NtDocument doc = _editorWindow.getDocument();
			return doc != null ? doc.getMainSheet() : null;
		}
    }

	@Override
	public CustomMenuView getMenu() {
		return _menu;
	}

	@Override
	public CustomHoverSelectorView getHover() {
		return _hover;
	}
    
    /**
     * Returns false and shows a non-cancelable dialog once the current date reaches the fixed
     * limit; the dialog's OK button opens MainActivity and finishes this activity. Month is
     * zero-based in Calendar, so 6 - 1 selects June.
     */
    private boolean checkExpirationDate() {
    	/* beta only */
    	Calendar expirationDate = Calendar.getInstance();
    	expirationDate.set(2013, 6 - 1, 1, 0, 0, 0);
    	Calendar todayDate = Calendar.getInstance();
    	// compareTo includes equality, so the exact limit instant already counts as expired.
    	if (todayDate.compareTo(expirationDate) >= 0) {
    		AlertDialog.Builder builder = CmUtils.createAlertDialog(this);
    		Resources resources = this.getResources();
    		builder.setMessage(resources.getString(R.string.Msg_Error_Expired_Beta));
    		builder.setPositiveButton(resources.getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Uses the static _instance rather than this, so the intent's context is
    				// whichever editor is current when the button is pressed.
    				Intent intent = new Intent(_instance, MainActivity.class);
    				startActivity(intent);
    				finish();
    			}
    		});
    		builder.setCancelable(false);
    		builder.create().show();
    		return false;
    	}
    	return true;
    }     

    /**
     * Bundle keys for saved instance state. Renaming one means state saved under the old name is
     * no longer read back.
     */
    static final String KEY_DocumentId = "docid";
	static final String KEY_DriveId = "driveid";
	static final String KEY_PageId = "pageid";
	static final String KEY_CopiedDocId = "copiedDocId";
	static final String KEY_IsReadOnly = "IsReadOnly";

	static final String KEY_FullScreen = "FullScreen";
	static final String KEY_ActionBarShown = "ActionBarShown";

	static final String KEY_HistoryTabSelection = "HistoryBarSelection";

	static final String KEY_PageListShown = "PageListShown";
	static final String KEY_JumpListShown = "JumpListShown";
	static final String KEY_JumpListPosition = "JumpListPosition";


	static final String KEY_ShowError = "ShowError";

    static final String KEY_UnTextEditUserInfoViewShown = "UnTextEditUserInfoViewShown";
    static final String KEY_UnitEditUserInfoViewShown = "UnitEditUserInfoViewShown";
    static final String KEY_TextUnitInputStyleBarShown = "TextUnitInputStyleBarShown";
    static final String KEY_SetTextUnitLocationShown = "SetTextUnitLocationShown";
    static final String KEY_SearchTextBarShown = "SearchTextBarShown";
    static final String KEY_BottomBarShown = "BottomBarShown";
    /**
     * The string value differs from the constant name ("Hit" rather than "Hint"); the string value
     * is what gets stored, so keep it unchanged.
     */
    static final String KEY_HintHelpVisibleList = "HitHelpVisibleList";
	static final String KEY_DirectionVelocityViewShown = "DirectionVelocityViewShown";
    static final String KEY_VoicePalletShown = "VoicePalletShown";

    static final String KEY_ListMultiSelectionMode = "ListMultiSelectionMode";
    static final String KEY_ListMultiSelections = "ListMultiSelections";

    static final String KEY_HoverData = "HoverData";

    static final String KEY_PersonalModeInfo = "PersonalModeInfo";
    static final String KEY_OfflineEditModeInfo = "OfflineEditModeInfo";
    static final String KEY_EditLayerInfo = "EditLayerInfo";

    /**
     * The key's string value does not match its constant name; the stored string is what matters,
     * so it must stay as is.
     */
    static final String KEY_Resumed = "IWillBeBack";
    
	static final boolean SHOW_STATUSBAR_ALWAYS = true;
	static final boolean SUPPRESS_ROTATION_ON_LOADING = false;
    /**
     * Cached copy of the enum values so a menu id can be turned into a PopupCommand by array
     * index; this depends on the enum declaration order.
     */
    static final PopupCommand[] MENU_ID_MAP = PopupCommand.values();
    
    static boolean s_saveToGallery = false;
    static File s_photoFile = null;
    static File s_videoFile = null;
    
    static boolean _hasGuidanceShown = false;

	/**
	 * Direction-velocity colors parsed once from ARGB hex strings with full alpha.
	 */
	private static int directionVelocityBlackColor = Color.parseColor("#ff000000");
	private static int directionVelocityBrownColor = Color.parseColor("#ff661a00");
	private static int directionVelocityOrangeColor = Color.parseColor("#ffcc1a00");
	private static int directionVelocityRedColor = Color.parseColor("#ffff1a00");

    private static final INtOwnerView ownerView = new OwnerView();

    /**
     * Records in NtUserDefaults whether a fatal error happened while the editor was in the
     * foreground. The flag is only set while mAlive is true, which onCreate and onResume turn on
     * and onPause turns off.
     */
    static class FatalErrorListener implements NoteAnytimeApplication.IFatalErrorListener {
    	boolean mAlive = false;
    	
		@Override
		public boolean onFatalError(Thread t, Throwable e) {
			try {
				if (mAlive) {
					NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", true);
				}
				return false;
			}
			catch (Throwable ee) {
				CmLog.error(ee);
				return false;
			}
		}
    	
    	/**
    	 * Clears the flag left by an earlier session before registering, so a stale true value is
    	 * never read as belonging to this editor. onDestroy must be paired with this call to
    	 * unregister.
    	 */
    	void onCreate() {
    		mAlive = true;
			NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", false);
    		NoteAnytimeApplication.FatalErrorEvent.getInstance().add(this);
    	}
    	
    	void onDestroy() {
    		NoteAnytimeApplication.FatalErrorEvent.getInstance().remove(this);
    	}

    	void onResume() {
    		mAlive = true;
    	}
    	
    	void onPause() {
    		mAlive = false;
    	}
    }

    // Forwards owner-view requests to the current editor instance
    static final class OwnerView implements INtOwnerView {
        @Override
        public void addMainView(DfNoteController rootController) {
            // addMainView is skipped when no editor exists, but getViewport has no such check and
            // dereferences _instance directly. getAndroidContext and getEditor return null in that
            // state.
            if (_instance != null) {
                _instance.addMainView(rootController);
            }
        }

        @Override
        public Context getAndroidContext() {
            return _instance;
        }

        @Override
        public Viewport getViewport() {
            return _instance.getViewport();
        }

        @Override
        public INtEditor getEditor() {
            return _instance;
        }
    }

    private class PaintResponseChangedEventListener implements ICmEventHandler<NtUserDefaults> {
        @Override
        public void invoke(NtUserDefaults arg) {
            setMinPaintInterval(arg, _rootView);
        }
    }

    private class OnViewportSizeChangedHandler implements ICmEventHandler<CmContext> {
        @Override
        public void invoke(CmContext arg) {
            onViewportSizeChangedHandler();
        }
    }

    /**
     * Holds the editor strongly until dispose clears it. After dispose, a task already queued by
     * sizeChanged would dereference null, so dispose should follow unregistration from the link
     * jump manager.
     */
    static class LinkJumpChangeListener implements NtLinkJumpManager.NtLinkJumpManagerChangeListener {
        EditorActivity mOwner;
        LinkJumpChangeListener(EditorActivity owner) {
            mOwner = owner;
        }
        @Override
        public void sizeChanged() {
            // Size changes may be reported off the UI thread, so the label update is posted to the
            // UI thread.
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    mOwner.updateJumpLabel();
                }
            });
        }
        public void dispose() {
            mOwner = null;
        }
    }
    private LinkJumpChangeListener _linkJumpChangeListener = null;

    @Deprecated
    static public abstract class OnActivityResult {
		protected void execCommand(NtCommand c, CmContext args){
			NtEditorWindowController.getInstance().getCommandManager().execCommand(c, args);
		}
		abstract public void onActivityResult(RequestCode requestCode, int resultCode, Intent data);
	}
    private OnActivityResult _onActivityResults = null;

    private NsCollaboModeViewBase mCollaboModeBar = null;
    private final int SPACE_BETWEEN_COLLABOBAR_AND_DETAILWINBTN=20;
    private NsCollaboModeViewBase.ICollaboModeBarWidthChanged mCollaboModeBarWidthChanged = null;

    private Runnable _historyBarHeightChangedRunnable = null;
}
