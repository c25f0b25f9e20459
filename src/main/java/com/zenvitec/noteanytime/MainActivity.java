/*
 * Runs the cabinet screen and serves as the shared entry point for cabinet operations that other
 * screens call statically. Sync events from the sync manager reach the syncEventHandler_ methods,
 * which update static sync state (_startSyncFlg, _syncInfoString, _docIdToSyncWay) and then the
 * visible fragments; onResume reapplies that state, because it may have changed while the screen
 * was away. Operations on drives, class boxes and the cloud run through runCloudCall, which calls
 * the server on a worker thread and answers on the UI thread. Folder and note changes go through
 * the drive's document manager and end in onFoldersChanged, which updates the tree, the list and
 * the drive's sync. Rebuild requests are kept per view class in _remakeTargets, and each view
 * clears its own entry.
 */
package com.zenvitec.noteanytime;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsCreateClassBoxParam;
import com.zenvitec.cs.dc.params.CsCreateDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteMemberToDriveParam;
import com.zenvitec.cs.dc.params.CsGetClassCodeParam;
import com.zenvitec.cs.dc.params.CsGetStorageUsageParam;
import com.zenvitec.cs.dc.params.CsJoinClassBoxParam;
import com.zenvitec.cs.dc.params.CsRenameDriveParam;
import com.zenvitec.cs.dc.params.CsReplyToDriveParam;
import com.zenvitec.cs.dc.params.CsUpdateClassBoxParam;
import com.zenvitec.cs.dc.response.CsCreateClassBoxResponse;
import com.zenvitec.cs.dc.response.CsCreateDriveResponse;
import com.zenvitec.cs.dc.response.CsGetClassCodeResponse;
import com.zenvitec.cs.dc.response.CsGetStorageUsageResponse;
import com.zenvitec.cs.dc.response.CsJoinClassBoxResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.ex.webdav.WebDAVInfo;
import com.zenvitec.ex.webdav.WebDAVManager;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtPermissionRequestCode;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.sd.SdConstants;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.ui.BulkImportActivity;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.InvitedSharedDriveFragment;
import com.zenvitec.ui.cabinet.NoteItemInfo;
import com.zenvitec.ui.cabinet.NoteItemsInfo;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.cabinet.ShareViewActivity;
import com.zenvitec.ui.cabinet.ShareViewFragment;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.cabinet.user.management.ClassBoxNameDialog;
import com.zenvitec.ui.cabinet.user.management.DriveMemberAdminDialog;
import com.zenvitec.ui.cabinet.user.management.DriveMemberDialog;
import com.zenvitec.ui.cabinet.user.management.DriveNameDialog;
import com.zenvitec.ui.dialog.CabinetBoxParticipationCodeDialog;
import com.zenvitec.ui.dialog.CreateFolder;
import com.zenvitec.ui.dialog.SearchString;
import com.zenvitec.ui.dialog.SearchTagList;
import com.zenvitec.ui.dialog.ShareDriveDisplaySettings;
import com.zenvitec.ui.dialog.SortList;
import com.zenvitec.ui.dialog.SystemOption;
import com.zenvitec.ui.dialog.TagList;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.dialog.WebDavListView;
import com.zenvitec.ui.dialog.WebDavSelectDoc;
import com.zenvitec.ui.dialog.WebDavSelectServer;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cabinet screen: the folder tree (FolderTreeViewFragment) beside the note list
 * (NoteListViewFragment), with the cabinet's action bar. Its static helpers carry the cabinet
 * state that other screens share (sort and search settings, sync status, requests to rebuild the
 * views) and start the cabinet operations on folders, drives, class boxes, imports and exports;
 * each hands the work on to the dialogs and managers that do it.
 */
public class MainActivity extends AppCompatActivity implements CabinetActivityInterface, MenuEventListener,
		ActionBarButton.IActionBarContainer, FolderTreeViewFragment.OnFolderClickListener, FolderTreeChangeEventListener {

	/** Which cabinet screen is shown: this one, or ShareViewActivity. Stored as an ordinal under "MMJNtCabinetViewMode". */
	public enum CabinetViewMode {
		/**
		 * The stored value is the ordinal, so Normal is 0 and ShareView is 1; reordering these
		 * constants would change what saved settings mean.
		 */
		Normal,
		ShareView
	}

	/** Told when a sync that a caller waited for has ended. */
	public interface IAutoSyncCallBackBlock {
		/**
		 * The boolean returned is not read by runSyncEndBlocks.
		 */
		public boolean syncEnd(boolean bSuccess);
	}

	/** Told whether the drive could be synced before a change to it. */
	public interface IDoAutoSyncDriveBlock {
		public void completion(boolean bSuccess);
	}

	/** Told the class box's participation code once the cache of the box is up to date (null when unknown). */
	public interface IUpdateDriveAllowToParticipateBoxCacheCompletionAction {
		public void onCompletion(String participationCode);
	}

	/** Told whether students may join the class box. */
	public interface IAllowedToParticipateBoxCompletionAction {
		public void onCompletion(boolean enable);
	}

	/** Told whether the invite button of the note list is to be shown. */
	public interface IEnableInvideButtonCompletionAction {
		public void onCompletion(boolean result);
	}

	/**
	 * Remembers, per file extension, the folder in which the user last picked or saved a file.
	 */
	public static class FileSelectionAssistant {
		/**
		 * The settings key is this prefix followed by the extensions in array order.
		 */
		static final String KEY_PREFIX = "FileSelectionInitialDir";

		private final String[] _extensions;

		public FileSelectionAssistant(String extension) {
			// A single extension is wrapped in a one-element array, so both constructors build
			// keys the same way.
			this(new String[] { extension });
		}

		public FileSelectionAssistant(String[] extensions) {
			// The array is cloned, so later changes to the caller's array do not change the
			// settings key; null gives no extensions, and the key is then the bare prefix.
			_extensions = (extensions != null) ? extensions.clone() : new String[0];
		}

		/**
		 * For the files of a MIME type: the app's notes, or the extension that Android knows for
		 * the type (none when it knows none).
		 */
		public static FileSelectionAssistant fromMimeType(String mimeType) {
			if (mimeType == null) {
				return new FileSelectionAssistant(new String[0]);
			}
			// Lowercasing with Locale.ROOT lets "Audio/X-M4A" match "audio/x-m4a" and so give
			// ".m4a", whatever the device locale.
			String type = mimeType.toLowerCase(java.util.Locale.ROOT);
			// Any type ending in "atdoc" or "btshare" gets the app's own extensions, so both kinds
			// of note share one remembered folder.
			if (type.endsWith("atdoc") || type.endsWith("btshare")) {
				return new FileSelectionAssistant(getHayabusaDocExt());
			}
			// JPEG and the m4a variants get a fixed extension here rather than whatever the system
			// map returns, so the remembered folder stays under one key.
			if (type.equals("image/jpeg")) {
				return new FileSelectionAssistant(".jpeg");
			}
			if (type.equals("audio/mp4") || type.equals("audio/m4a") || type.equals("audio/x-m4a")) {
				return new FileSelectionAssistant(".m4a");
			}
			String ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
			// When the system map knows no extension, the assistant has none, and its key is the
			// bare prefix.
			return new FileSelectionAssistant((ext != null) ? new String[] { "." + ext } : new String[0]);
		}

		public String[] getExtensions() {
			// A clone is returned, so callers cannot alter the extensions that make up the key.
			return _extensions.clone();
		}

		/**
		 * The folder to start in: the last one used for these extensions while it still exists,
		 * otherwise the shared documents folder.
		 */
		public String getInitialDir() {
			String saved = NtUserDefaults.getInstance().getStringValue(getKey(), null);
			// A saved folder that was deleted or moved since is skipped, falling through to the
			// documents folder.
			if (saved != null && new File(saved).isDirectory()) {
				return saved;
			}
			File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			if (documents != null && documents.isDirectory()) {
				return documents.getAbsolutePath();
			}
			// This is the last fallback, when the public documents folder is missing or is not a
			// directory.
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		public void saveInitialDir(File dir) {
			if (dir == null) {
				return;
			}
			// A directory is stored as it is, anything else as its parent folder. A path that does
			// not exist is not a directory, so its parent is stored.
			File folder = dir.isDirectory() ? dir : dir.getParentFile();
			if (folder != null) {
				NtUserDefaults.getInstance().setValue(getKey(), folder.getAbsolutePath());
			}
		}

		private String getKey() {
			// Example: the extensions {".atdoc", ".btshare"} give the key
			// "FileSelectionInitialDir.atdoc.btshare"; the same extensions in the other order give
			// a different key.
			StringBuilder sb = new StringBuilder(KEY_PREFIX);
			for (String ext : _extensions) {
				sb.append(ext);
			}
			return sb.toString();
		}
	}

	// ############################################################################ static state

	/** Set by StartupActivity and changeCabinetViewMode: whether the share view is the cabinet screen. */
	public static boolean _IsShareViewMode = false;

	/** Notes being synced now: true while uploading or downloading, false while waiting. */
	public static final Map<String, Boolean> _docIdToSyncWay = new ConcurrentHashMap<String, Boolean>();

	/**
	 * These keys name entries in NtUserDefaults, except KEY_HINT_HELP_VISIBLE_LIST, which is used
	 * only in the saved instance state.
	 */
	static final String KEY_SORT_KEY = "CabinetSortKey";
	static final String KEY_SORT_ASCENDING = "CabinetAscending";
	static final String KEY_VIEW_MODE = "MMJNtCabinetViewMode";
	static final String KEY_HINT_HELP_VISIBLE_LIST = "HitHelpVisibleList";

	/**
	 * Distinct request codes let onActivityResult tell which picker answered.
	 */
	static final int REQUEST_IMPORT_DOCUMENT = 2101;
	static final int REQUEST_IMPORT_CAMERA = 2102;
	static final int REQUEST_IMPORT_ALBUM = 2103;

	/** Delay before the drive just opened is checked for updates, so that quick folder changes sync once. */
	static final long CHANGED_DRIVE_SYNC_DELAY_MS = 1000L;

	/**
	 * Sort settings used until a setter changes them: by "update", newest first.
	 */
	private static String _noteListSortKey = "update";
	private static boolean _noteListAscending = false;

	/**
	 * Each search criterion is null (or false) when not in use; isSearching is true as soon as any
	 * one is set.
	 */
	private static ArrayList<Object> _searchTags = null;
	private static String _searchTitleString = null;
	private static String _searchTextString = null;
	private static boolean _searchNothings = false;

	/**
	 * True from the ProcessStart sync event to the ProcessEnd one; refreshSyncButton and the
	 * LibraryItemsEnd handler read it.
	 */
	private static boolean _startSyncFlg = false;
	/**
	 * Kept statically so that onResume can show the status again after the screen was away while
	 * the sync went on.
	 */
	private static String _syncInfoString = null;
	/**
	 * Guarded by its own monitor, because blocks are added from callers and drained at the end of
	 * a sync.
	 */
	private static final List<IAutoSyncCallBackBlock> _syncEndBlocks = new ArrayList<IAutoSyncCallBackBlock>();

	/** Classes of the views (fragments and activities) that must be rebuilt at their next resume. */
	private static final Set<Class<?>> _remakeTargets = Collections.synchronizedSet(new HashSet<Class<?>>());

	/**
	 * Join-enabled flag per class box driveId. getClassCode fills it on a successful answer, and
	 * setAllowToParticipateBox fills it after a successful change.
	 */
	private static final Map<String, Boolean> _driveAllowToParticipateBoxCache = new ConcurrentHashMap<String, Boolean>();
	/**
	 * DriveIds whose invitation answer is on its way or whose sync has not yet run; the ProcessEnd
	 * event clears them all.
	 */
	private static final Set<String> _syncWaitingInvitedDrives = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Only one timer is kept: each new call cancels the one before, so only the last scheduled
	 * check runs.
	 */
	private static UiTimer _changedDriveSyncTimer = null;
	/**
	 * Being static, the photo path survives a recreation of this activity while the camera app is
	 * in front, as long as the process lives.
	 */
	private static File _cameraOutputFile = null;
	/**
	 * Set when the camera permission is requested, and read and cleared by
	 * onRequestPermissionsResult so that an unrelated grant does not start the camera.
	 */
	private static boolean _pendingCameraImport = false;

	// ############################################################################ instance state

	private NtCommandManager _commandManager;
	/**
	 * Command handling is layered: NtCommandManager is built on this cabinet command manager, and
	 * onSelect routes menu commands through it.
	 */
	private CabinetCommandManager _cabinetCommandManager;
	private FxManager _fxmanager;
	private Parcelable _objectForPermissionRequest;
	/**
	 * Taken from each intent's "Logout" extra; while it is true, onResume starts no auto sync.
	 */
	private boolean _isLoggingOut = false;

	// ############################################################################ Activity

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the layout is inflated: the fragments read the drives and settings.
		NtStartup.initialize(this);

		// This screen is the normal cabinet, so the flag is reset even if a share view set it
		// before.
		_IsShareViewMode = false;
		_cabinetCommandManager = new CabinetCommandManager(this);
		_commandManager = new NtCommandManager(_cabinetCommandManager);

		setContentView(R.layout.activity_main);

		// Registered here and again in onResume, because onPause unregisters it.
		UiCurrentActivityManager.getInstance().registerActivity(this);

		// Built after the layout so that it finds the action bar buttons for its help anchors.
		_fxmanager = new FxManager(this);

		prepareActionBar();

		// Only the hint and help visibility is restored; the folder shown comes from
		// FolderTreeViewFragment's current folder.
		if (savedInstanceState != null) {
			int[] visible = savedInstanceState.getIntArray(KEY_HINT_HELP_VISIBLE_LIST);
			if (visible != null) {
				_fxmanager.restoreHintHelpVisibleList(visible);
			}
		}

		// The first folder shown is the current one, which StartupActivity may have set.
		final CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		// Posting runs showFolder after onCreate returns, when the fragments of the layout have
		// their views; showFolder skips any fragment whose view is still null.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				showFolder(current);
			}
		});

		// The first intent goes through the same path as later ones sent to onNewIntent.
		processIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent from now on, not the one that created
		// the activity.
		setIntent(intent);
		processIntent(intent);
	}

	/**
	 * The extras that the editor and the share view send when they return here: the note last
	 * worked on ("driveId", "docId"), "fromEditorActivity" and "Logout".
	 */
	private void processIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Overwritten by every intent, so an intent without "Logout" turns auto sync on again at
		// the next resume.
		_isLoggingOut = intent.getBooleanExtra("Logout", false);
		final String fromEditor = intent.getStringExtra("fromEditorActivity");
		final String driveId = intent.getStringExtra("driveId");
		final String docId = intent.getStringExtra("docId");

		if (fromEditor != null) {
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					// The clipboard held notes of the note that was open; it does not outlive editing.
					NtCabinetClipboard.clearData();
					// Posted like the clipboard reset, so the dialog appears after the screen has
					// come back.
					PromotionDialogManager.Instance().mayShowPromotionDialog(0.0, MainActivity.this);
				}
			});
		}
		if (fromEditor != null || intent.hasExtra("fromShareViewActivity")) {
			// driveId and docId may be null, for example when the extras were not set; they are
			// passed on as they are.
			NoteListObserver.getInstance().notifyRequest(driveId, docId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiCurrentActivityManager.getInstance().registerActivity(this);

		// The anytime button refreshes its own notice state each time the screen comes back.
		View anytime = findViewById(R.id.cabinet_anytime_button);
		if (anytime instanceof NtAnytimeNotifyButton) {
			NtSysInfoManager.updateStateAsync((NtAnytimeNotifyButton) anytime);
		}

		updateUserName(this);
		refreshSyncButton(this);
		// The status text comes from the static string that the sync events keep, since events may
		// have arrived while another screen was in front.
		if (_syncInfoString == null) {
			hideSyncStatusView();
		} else {
			showSyncStatusView(_syncInfoString);
		}
		// A rebuild requested while the screen was away, for example by a login, is carried out
		// here.
		remakeIfNeeded(this);

		if (!_isLoggingOut) {
			DmDCSyncManager.getInstance().checkAndRunAutoSync(CmUtils.getApplicationContext(), true, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// All dialogs are dismissed only when the screen is going away for good, not on a plain
		// pause.
		if (isFinishing()) {
			UiDialog.dismissAllDialogs();
		}
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_fxmanager != null) {
			outState.putIntArray(KEY_HINT_HELP_VISIBLE_LIST, _fxmanager.getHintHelpVisibleList());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An open menu takes any key first, so Back closes the menu rather than the screen.
		if (CloseContextMenu()) {
			return true;
		}
		// The menu key is consumed even when the layout has no system button, so it never reaches
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View systemButton = findViewById(R.id.cabinet_system_button);
			if (systemButton != null) {
				showSystemOption(getSupportFragmentManager(), this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_IMPORT_DOCUMENT:
			case REQUEST_IMPORT_ALBUM:
				// Only a successful pick that carries a Uri is imported; a cancelled picker does
				// nothing.
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					startImport(this, data.getData());
				}
				break;
			case REQUEST_IMPORT_CAMERA:
				// The photo is imported only if the file the camera was told to write really
				// exists.
				if (resultCode == Activity.RESULT_OK && _cameraOutputFile != null && _cameraOutputFile.exists()) {
					startImport(this, CmUtils.getUriFromFileForImport(_cameraOutputFile, this));
				}
				// Cleared on every camera result, success or not, so the next capture starts
				// without a stale path.
				_cameraOutputFile = null;
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a camera grant asked for by importFromCamera leads on to a capture.
		if (requestCode == NtPermissionRequestCode.CAMERA && _pendingCameraImport) {
			_pendingCameraImport = false;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Passing false means a later denial cannot trigger another permission request
				// from here.
				importFromCamera(this, false);
			}
		}
	}

	// ############################################################################ action bar

	private void prepareActionBar() {
		// Each button is looked up and wired only if the layout has it.
		View refresh = findViewById(R.id.cabinet_refresh_button);
		if (refresh != null) {
			refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickSyncBtn(MainActivity.this);
				}
			});
			// The refresh button is also registered as the anchor of its help item, which is why
			// FxManager must exist before this runs.
			_fxmanager.setHelpItem(FxManagerDef.FxId.FXUIID_CABINET_SYNC_BTN, refresh, new Rect(), FxManager.FxAnchorState.TOP);
		}

		View syncCancel = findViewById(R.id.cabinet_synccancel_button);
		if (syncCancel != null) {
			syncCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After asking the sync to stop, the buttons are refreshed at once instead of
					// waiting for a sync event.
					DmDCSyncManager.getInstance().stopSync();
					refreshSyncButton(MainActivity.this);
				}
			});
		}

		View system = findViewById(R.id.cabinet_system_button);
		if (system != null) {
			system.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSystemOption(getSupportFragmentManager(), MainActivity.this);
				}
			});
		}

		View anytime = findViewById(R.id.cabinet_anytime_button);
		if (anytime != null) {
			anytime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_CABINET_COMMAND_MENU, view, null, FxManager.FxAnchorState.TOP);
				}
			});
		}

		final View addMenu = findViewById(R.id.cabinet_commandbar_btn_addmenu);
		if (addMenu != null) {
			addMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_CABINET_ADD_MENU, addMenu, null, FxManager.FxAnchorState.TOP);
				}
			});
		}

		final View about = findViewById(R.id.cabinet_commandbar_btn_about);
		if (about != null) {
			about.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_ABOUT_MENU, about, null, FxManager.FxAnchorState.TOP);
				}
			});
		}

		View help = findViewById(R.id.cabinet_commandbar_btn_help);
		if (help != null) {
			help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
				}
			});
		}

		View shareView = findViewById(R.id.cabinet_shareview_button);
		if (shareView != null) {
			shareView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openShareView();
				}
			});
			_fxmanager.setHelpItem(FxManagerDef.FxId.FXUIID_CABINET_VIEW_CHANGE, shareView, new Rect(), FxManager.FxAnchorState.TOP);
		}
	}

	/** Switches the cabinet to the share view, which the next start opens as well. */
	private void openShareView() {
		// The mode is stored first, so the next start of the app opens the share view too.
		changeCabinetViewMode(true);
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		Intent intent = new Intent(this, ShareViewActivity.class);
		intent.putExtra("fromMainActivity", "MainActivity");
		// The drive of the current folder goes along; it is null for a private folder or when
		// nothing is current.
		intent.putExtra("driveId", current != null ? current.getDriveId() : null);
		startActivity(intent);
	}

	@Override
	public void setActionBarButtonPressed(View button, PointF point, boolean highlighted) {
		if (highlighted) {
			// Pressed shows the push background; released removes the background entirely.
			button.setBackgroundResource(R.drawable.bar_btn_base_push);
		} else {
			button.setBackgroundDrawable(null);
		}
	}

	@Override
	public ViewGroup getActionBarButtonsLayer() {
		return (ViewGroup) findViewById(R.id.actionbar_button_layer);
	}

	// ############################################################################ instance API

	public FxManager getFxManager() {
		return _fxmanager;
	}

	public NtCommandManager getCommandManager() {
		return _commandManager;
	}

	public void ShowContextMenu(ArrayList<UiMenuItem> list, MenuEventListener listener, Rect bound) {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		if (menu != null) {
			menu.ShowContextMenu(list, listener, bound);
		}
	}

	/** Closes the open context or action menu; true when one was open. */
	public boolean CloseContextMenu() {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		// False when the layout has no menu view.
		return menu != null && menu.CloseMenu();
	}

	/** Opens the search menu (by title, by tag, notes without tags, lift the search) at the anchor. */
	public void openSearchMenu(View anchor) {
		_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_CABINET_SEARCH_MENU, anchor, null, FxManager.FxAnchorState.TOP);
	}

	/** Shows the folder tree pane (the tree fragment keeps its handles visible either way). */
	public void openFolderTree() {
		View tree = findViewById(R.id.cabinet_folder_tree_h_scroll_view);
		if (tree != null) {
			tree.setVisibility(View.VISIBLE);
		}
	}

	public void closeFolderTree() {
		View tree = findViewById(R.id.cabinet_folder_tree_h_scroll_view);
		if (tree != null) {
			tree.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSelect(View view, Object command, Object options) {
		if (command instanceof NtCommand) {
			// Anything other than an NtCommand is ignored, and the options are not passed on.
			_commandManager.execCommand((NtCommand) command, null);
		}
	}

	@Override
	public void setObjectForPermissionRequest(Parcelable object) {
		_objectForPermissionRequest = object;
	}

	public Parcelable getObjectForPermissionRequest() {
		return _objectForPermissionRequest;
	}

	@Override
	public void reloadAllView() {
		NoteListViewFragment noteList = getNoteListViewFragment(this);
		if (noteList != null) {
			// The note list tells this activity afterwards, which rebuilds the tree.
			noteList.reloadAllView();
		} else {
			onFolderChanged();
		}
	}

	@Override
	public void setDeletedNoteCount(int count) {
		setDeletedNoteCount(this, count);
	}

	@Override
	public void showSyncStatusView(String message) {
		showSyncStatusView(this, message);
	}

	@Override
	public void hideSyncStatusView() {
		hideSyncStatusView(this);
	}

	@Override
	public void showNoteListSyncInfo(String docId, boolean isInit) {
		showNoteListSyncInfo(this, docId, isInit);
	}

	@Override
	public void hideNoteListSyncInfo(String docId) {
		hideNoteListSyncInfo(this, docId);
	}

	@Override
	public void showNoteListSyncInfo(ArrayList<String> docIds, boolean isInit) {
		showNoteListSyncInfo(this, docIds, isInit);
	}

	@Override
	public void hideNoteListSyncInfo(ArrayList<String> docIds) {
		hideNoteListSyncInfo(this, docIds);
	}

	// ############################################################################ folder events

	/** A folder was picked (tree, path bar, list): it becomes current and the list shows it. */
	@Override
	public void onFolderItemClick(CabinetTreeItem folderItem) {
		if (folderItem == null) {
			return;
		}
		// The folder is made current before it is shown, so the list and later readers of
		// getCurrentFolder agree.
		FolderTreeViewFragment.setCurrentFolder(this, folderItem);
		showFolder(folderItem);
	}

	/** The tree opens its branches down to the folder and selects it. */
	@Override
	public void onFolderOpened(CabinetTreeItem folder) {
		FolderTreeViewFragment tree = getFolderTreeViewFragment(this);
		// The tree is only touched once its view exists.
		if (tree != null && folder != null && tree.getView() != null) {
			tree.updateSelectedFolder(folder, true);
		}
	}

	/** Folders were made, renamed, moved or deleted: the tree is rebuilt as needed. */
	@Override
	public void onFolderChanged() {
		FolderTreeViewFragment tree = getFolderTreeViewFragment(this);
		if (tree != null && tree.getView() != null) {
			tree.reinitalize();
		}
	}

	/** Shows the folder in the note list, or the invitation of an invited drive. */
	private void showFolder(CabinetTreeItem folder) {
		if (folder == null) {
			return;
		}
		// Example: a folder of type SHARED_DRIVE_INVITED hides the note list (INVISIBLE keeps its
		// space) and leaves it unchanged; any other type makes the list visible and shows that
		// folder in it.
		boolean invited = folder.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED;
		Fragment invitedFragment = getSupportFragmentManager().findFragmentById(R.id.cabinet_invited_drive_view);
		// The invited-drive view is updated for every folder, not only invited ones.
		if (invitedFragment instanceof InvitedSharedDriveFragment && invitedFragment.getView() != null) {
			((InvitedSharedDriveFragment) invitedFragment).update(folder, true);
		}
		NoteListViewFragment noteList = getNoteListViewFragment(this);
		if (noteList != null && noteList.getView() != null) {
			noteList.getView().setVisibility(invited ? View.INVISIBLE : View.VISIBLE);
			if (!invited) {
				noteList.update(folder, true);
			}
		}
	}

	// ############################################################################ fragments

	public static NoteListViewFragment getNoteListViewFragment(FragmentActivity activity) {
		if (activity == null) {
			return null;
		}
		// Each getter returns null when there is no activity or when the container does not hold a
		// fragment of the expected type.
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.cabinet_node_view);
		return (fragment instanceof NoteListViewFragment) ? (NoteListViewFragment) fragment : null;
	}

	static FolderTreeViewFragment getFolderTreeViewFragment(FragmentActivity activity) {
		if (activity == null) {
			return null;
		}
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
		return (fragment instanceof FolderTreeViewFragment) ? (FolderTreeViewFragment) fragment : null;
	}

	static ShareViewFragment getShareViewFragment(FragmentActivity activity) {
		if (activity == null) {
			return null;
		}
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.share_view_fragment);
		return (fragment instanceof ShareViewFragment) ? (ShareViewFragment) fragment : null;
	}

	private static FragmentActivity asFragmentActivity(Activity activity) {
		return (activity instanceof FragmentActivity) ? (FragmentActivity) activity : null;
	}

	private static FragmentActivity currentActivity() {
		// May be null when no activity is registered; callers such as refreshNoteList check for
		// that.
		return UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	}

	// ############################################################################ view mode

	/** Stores which cabinet screen opens from now on. */
	public static void changeCabinetViewMode(boolean shareView) {
		_IsShareViewMode = shareView;
		CabinetViewMode mode = shareView ? CabinetViewMode.ShareView : CabinetViewMode.Normal;
		// The mode is stored by ordinal; see CabinetViewMode.
		NtUserDefaults.getInstance().setValue(KEY_VIEW_MODE, mode.ordinal());
	}

	// ############################################################################ rebuild requests

	/**
	 * Asks every cabinet view to rebuild itself at its next resume (after a login changed the
	 * user, drives and settings); the current activity rebuilds at once.
	 */
	public static void requestRemake(Activity activity) {
		// Every cabinet view class is marked. Each view clears only its own class through
		// finishRemake, so every one of them rebuilds once.
		_remakeTargets.add(NoteListViewFragment.class);
		_remakeTargets.add(FolderTreeViewFragment.class);
		_remakeTargets.add(ShareViewFragment.class);
		_remakeTargets.add(MainActivity.class);
		_remakeTargets.add(ShareViewActivity.class);
		final FragmentActivity fa = asFragmentActivity(activity);
		// Only the two cabinet activities rebuild right away; the fragments wait for their own
		// next resume.
		if (fa != null && (fa instanceof MainActivity || fa instanceof ShareViewActivity)) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					remakeIfNeeded(fa);
				}
			});
		}
	}

	public static boolean isNeedRemake(Object target) {
		// The test uses the exact runtime class, so an instance of a subclass does not match a
		// marked class.
		return target != null && _remakeTargets.contains(target.getClass());
	}

	public static void finishRemake(Object target) {
		if (target != null) {
			_remakeTargets.remove(target.getClass());
		}
	}

	/** Rebuilds the activity's own parts (user name, sync button, views) when a rebuild is pending. */
	public static void remakeIfNeeded(FragmentActivity activity) {
		if (!isNeedRemake(activity)) {
			return;
		}
		// The mark is cleared before the work, so a request that arrives during the reload marks
		// the class again and is not lost.
		finishRemake(activity);
		updateUserName(activity);
		refreshSyncButton(activity);
		CabinetUtils.reloadAllView(activity);
	}

	// ############################################################################ sort and search

	public static String getNoteListSortKey() {
		return _noteListSortKey;
	}

	/** "title", "update" or "create"; kept in the settings so the next start sorts the same way. */
	public static void setNoteListSortKey(String sortKey) {
		if (sortKey == null) {
			return;
		}
		_noteListSortKey = sortKey;
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// The setting is written only when it differs from the stored one; a null key is ignored
		// altogether.
		if (defaults != null && !sortKey.equals(defaults.getStringValue(KEY_SORT_KEY, null))) {
			defaults.setValue(KEY_SORT_KEY, sortKey);
		}
	}

	public static boolean getNoteListAscending() {
		return _noteListAscending;
	}

	public static void setNoteListAscending(boolean ascending) {
		_noteListAscending = ascending;
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// The default is the opposite of the new value, so a missing entry counts as different and
		// gets written. Example: ascending true with nothing stored reads false, and true is
		// stored.
		if (defaults != null && defaults.getBoolValue(KEY_SORT_ASCENDING, !ascending) != ascending) {
			defaults.setValue(KEY_SORT_ASCENDING, ascending);
		}
	}

	public static ArrayList<Object> getSearchTags() {
		return _searchTags;
	}

	public static String getSearchTitleString() {
		return _searchTitleString;
	}

	public static String getSearchTextString() {
		return _searchTextString;
	}

	public static boolean getSearchNothings() {
		return _searchNothings;
	}

	private static boolean isSearching() {
		return _searchTags != null || _searchTitleString != null || _searchTextString != null || _searchNothings;
	}

	/**
	 * Sets the search of the note list: by tags, by a string in the title or the text, or the
	 * notes without tags. An empty string or tag list counts as none. The list shows the result.
	 */
	public static void setSearchCondition(ArrayList<Object> tags, String title, String text, boolean nothings) {
		// Example: an empty tag list, title "" and text "abc" leave only the text search. A
		// non-empty tag list is copied, so later changes by the caller do not alter the search.
		_searchTags = (tags != null && !tags.isEmpty()) ? new ArrayList<Object>(tags) : null;
		_searchTitleString = (title != null && !title.isEmpty()) ? title : null;
		_searchTextString = (text != null && !text.isEmpty()) ? text : null;
		_searchNothings = nothings;
		// With no current activity, refreshNoteList finds no fragment and returns; the list picks
		// up the search at its next update.
		refreshNoteList(currentActivity());
	}

	/** Ends the search; the list shows the whole folder again. */
	public static void liftSearchCondition(FragmentActivity activity) {
		// With no search active this returns at once, so the list is not rebuilt for nothing.
		if (!isSearching()) {
			return;
		}
		_searchTags = null;
		_searchTitleString = null;
		_searchTextString = null;
		_searchNothings = false;
		refreshNoteList(activity);
	}

	public static void searchNothingTag(FragmentActivity activity) {
		// Searching for notes without tags drops any tag, title or text criterion.
		setSearchCondition(null, null, null, true);
	}

	/** Asks for the string to search the titles for. */
	public static void refinementString(FragmentActivity activity) {
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		// The flag passed is whether the current folder belongs to a drive, that is, whether its
		// driveId is non-null.
		SearchString dialog = new SearchString(current != null && current.getDriveId() != null);
		dialog.show(activity.getSupportFragmentManager(), "SearchString");
	}

	/** Asks for the tags to search for among the tags of the current drive. */
	public static void showSearchTagListDialog(FragmentActivity activity) {
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		String driveId = (current != null) ? current.getDriveId() : null;
		ArrayList<Object> tags = new ArrayList<Object>();
		SdDriveDocumentManager documentManager = DvmUtil.sdDocumentManager(driveId);
		// Without a document manager for the drive, the dialog opens with an empty tag list.
		if (documentManager != null) {
			tags.addAll(documentManager.getTagList());
		}
		SearchTagList dialog = new SearchTagList(tags);
		dialog.show(activity.getSupportFragmentManager(), "SearchTagList");
	}

	public static void showSortListDialog(FragmentManager fm, final FragmentActivity activity, final FolderTreeChangeEventListener listener) {
		SortList dialog = new SortList();
		dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				// The list is rebuilt only when the dialog closed as done, not when it was
				// cancelled.
				if (done) {
					refreshNoteList(activity);
				}
			}
		});
		dialog.show(fm, "SortList");
	}

	/** The tag editor for the current drive. */
	public static void showTagListDialog(FragmentManager fm, FragmentActivity activity, FolderTreeChangeEventListener listener) {
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		String driveId = (current != null) ? current.getDriveId() : null;
		TagList dialog = new TagList(driveId, getNoteListViewFragment(activity), listener);
		dialog.show(fm, "TagList");
	}

	public static void showSystemOption(FragmentManager fm, final FragmentActivity activity) {
		SystemOption dialog = new SystemOption();
		dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				// Whatever way the dialog closed, the user name, sync buttons and views are
				// refreshed, since the options may have changed any of them.
				updateUserName(activity);
				refreshSyncButton(activity);
				CabinetUtils.reloadAllView(activity);
			}
		});
		dialog.show(fm, "SystemOption");
	}

	/** Shows the action menu anchored at the view, with its margins. */
	public static void showActionMenu(FragmentActivity activity, ArrayList<UiMenuItem> items, MenuEventListener listener, View anchorView) {
		if (activity == null || anchorView == null) {
			return;
		}
		CustomMenuView menu = (CustomMenuView) activity.findViewById(R.id.CustomMenuView);
		if (menu == null) {
			return;
		}
		// The anchor's bounds start in its own coordinates and are mapped out of the view by
		// transformRect before the margins are added.
		Rect bounds = new Rect(0, 0, anchorView.getWidth(), anchorView.getHeight());
		Rect anchor = CmUtils.transformRect(bounds, anchorView, null);
		ViewGroup.LayoutParams lp = anchorView.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			// The rect grows by the margins. Example: a mapped rect of (10,20,110,60) with margins
			// of 4 all round gives (6,16,114,64).
			anchor.left -= mlp.leftMargin;
			anchor.top -= mlp.topMargin;
			anchor.right += mlp.rightMargin;
			anchor.bottom += mlp.bottomMargin;
		}
		menu.ShowActionMenu(items, listener, anchor);
	}

	/** Rebuilds the note list of the activity for the current folder. */
	private static void refreshNoteList(FragmentActivity activity) {
		final NoteListViewFragment noteList = getNoteListViewFragment(activity);
		// Nothing happens when the list fragment is absent or has no view yet.
		if (noteList == null || noteList.getView() == null) {
			return;
		}
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// The current folder is read when the task runs, not when the refresh was asked
				// for.
				noteList.update(FolderTreeViewFragment.getCurrentFolder(), true);
			}
		});
	}

	// ############################################################################ user

	/** Shows the signed-in user's name in the action bar. */
	public static void updateUserName(FragmentActivity activity) {
		if (activity == null) {
			return;
		}
		View view = activity.findViewById(R.id.cabinet_user_name);
		if (!(view instanceof TextView)) {
			return;
		}
		CsDCUserInfo info = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		String name = null;
		if (info != null) {
			// The nickname is shown when set and non-empty, otherwise the login name; the text is
			// empty when there is no user info at all.
			name = (info.nickname != null && !info.nickname.isEmpty()) ? info.nickname : info.loginName;
		}
		((TextView) view).setText(name != null ? name : "");
	}

	/**
	 * Signs the user out after asking; with changes not yet synced the user may sync first.
	 */
	public static void handleLogout(final FragmentActivity activity) {
		DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
		// Logging out during a running sync is refused with a message.
		if (syncManager.isProcessing()) {
			CmUtils.confirmDialog(activity, R.string.Cabinet_Msg_Error_Sync_Stop, 0, null);
			return;
		}
		// With unsynced changes there are three answers: log out anyway (which goes on to
		// confirmLogout's own question), sync now without logging out, or cancel.
		if (CabinetUtils.toDoSync(false)) {
			Resources res = activity.getResources();
			AlertDialog.Builder builder = CmUtils.createAlertDialog(activity);
			builder.setMessage(res.getString(R.string.Cabinet_Will_Lost_Change_For_Logout));
			builder.setPositiveButton(res.getString(R.string.Cabinet_Alert_Logout), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmLogout(activity);
				}
			});
			builder.setNeutralButton(res.getString(R.string.Cabinet_Alert_Sync), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					simpleAutoChangeSync(activity);
				}
			});
			builder.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
			// The dialog cannot be dismissed without pressing one of its buttons.
			builder.setCancelable(false);
			CabinetUtils.showCabinetAlertDialog(activity, builder);
		} else {
			confirmLogout(activity);
		}
	}

	private static void confirmLogout(FragmentActivity activity) {
		CmUtils.yesNoDialog(activity, R.string.ForBiz_Msg_Logout, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The sync is stopped before the logout, so no sync runs for a user who is
					// gone.
					DmDCSyncManager.getInstance().stopSync();
					LoginPageActivity.logoutWithClearPasscode(true);
				}
			}
		}, false);
	}

	/** The editor closed its note for a logout the user asked for there. */
	public static void Logout(FragmentActivity activity) {
		handleLogout(activity);
	}

	// ############################################################################ sync

	public static boolean getStartSyncFlg() {
		return _startSyncFlg;
	}

	/** The sync status shown now, or null when no sync runs. */
	public static String getSyncInfoString() {
		return _syncInfoString;
	}

	/**
	 * Shows the refresh button, or the cancel button while a sync runs; both are hidden for a
	 * user who does not sync.
	 */
	public static void refreshSyncButton(final Activity activity) {
		if (activity == null) {
			return;
		}
		// The sync manager calls this from its worker thread; the buttons are touched on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshSyncButton(activity);
				}
			});
			return;
		}
		View refresh = activity.findViewById(R.id.cabinet_refresh_button);
		View cancel = activity.findViewById(R.id.cabinet_synccancel_button);
		boolean useSync = CabinetUserUtils.isUseSync();
		// Asking the manager as well covers the time between a sync's start and its ProcessStart
		// event, before the flag is set.
		boolean syncing = _startSyncFlg || DmDCSyncManager.getInstance().isProcessing();
		if (refresh != null) {
			// Example: a sync user while a sync runs sees the cancel button and no refresh; a user
			// who does not sync sees neither.
			refresh.setVisibility(useSync && !syncing ? View.VISIBLE : View.GONE);
			refresh.setEnabled(useSync);
		}
		if (cancel != null) {
			cancel.setVisibility(useSync && syncing ? View.VISIBLE : View.GONE);
		}
	}

	/** The refresh button: a full sync, or a message when none can start now. */
	public static void clickSyncBtn(FragmentActivity activity) {
		if (!CabinetUserUtils.isUseSync()) {
			return;
		}
		DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
		// The checks run in order: sync turned on for the user, no sync already running, a network
		// the user may sync on; the first that fails stops here, with a message for the last two.
		if (syncManager.isProcessing()) {
			CmUtils.confirmDialog(activity, R.string.Cabinet_Msg_Confrict_SyncProcess, 0, null);
			return;
		}
		if (!DmDCSyncManager.isPermittedNetwork(CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo())) {
			CmUtils.confirmDialog(activity, R.string.Cabinet_User_Msg_Network_Error, 0, null);
			return;
		}
		syncManager.startFullSync(activity);
		// The buttons are refreshed at once, so cancel replaces refresh before the first sync
		// event arrives.
		refreshSyncButton(activity);
	}

	/** Turns sync on for the user (after the promotion of the digital cabinet) and syncs everything. */
	public static void startDCSync(FragmentActivity activity) {
		// Sync is turned on first, so that clickSyncBtn's isUseSync check passes.
		CabinetUserUtils.updateUserInfoUseSync(true);
		clickSyncBtn(activity);
	}

	/** Syncs whatever was changed, if a sync may start now. */
	public static void simpleAutoChangeSync() {
		simpleAutoChangeSync(currentActivity());
	}

	public static void simpleAutoChangeSync(FragmentActivity activity) {
		if (!CabinetUserUtils.isUseSync()) {
			return;
		}
		DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
		if (syncManager.canSync()) {
			// Without an activity, the application context starts the sync.
			syncManager.startAutoSyncForChanges(activity != null ? activity : CmUtils.getApplicationContext());
		}
	}

	/** Syncs one shared drive automatically (after a share into it). */
	public static void simpleDriveAutoSync(FragmentActivity activity, String driveId) {
		if (driveId == null || !CabinetUserUtils.isUseSync()) {
			return;
		}
		DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
		if (syncManager.canSync()) {
			syncManager.startSharedDriveAutoSync(activity != null ? activity : CmUtils.getApplicationContext(), driveId);
		}
	}

	/** After the note list changed folder: syncs the drive shown, once the user stays on it. */
	public static synchronized void simpleChangedDriveAutoSyncWithDelay() {
		// Synchronized on the class, so concurrent calls cannot both keep a timer. Example: three
		// folder changes within 1000 ms cancel the first two timers, and one check runs 1000 ms
		// after the last change.
		if (_changedDriveSyncTimer != null) {
			_changedDriveSyncTimer.cancel();
		}
		_changedDriveSyncTimer = new UiTimer();
		_changedDriveSyncTimer.schedule(new Runnable() {
			@Override
			public void run() {
				// The folder is read when the timer fires, so the check is for the drive the user
				// ended up on.
				CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
				if (current != null && current.getDriveId() != null) {
					checkCurrentDriveUpdate(current.getDriveId());
				}
			}
		}, CHANGED_DRIVE_SYNC_DELAY_MS);
	}

	/** Syncs the drive when the server has changes for it. */
	public static void checkCurrentDriveUpdate(final String driveId) {
		if (driveId == null || !CabinetUserUtils.isUseSync()) {
			return;
		}
		// The update check runs as a background task; canSync is asked again there, since the
		// state may have changed while it waited.
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				DvmDocumentManager manager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
				if (manager != null && manager.checkUpdate()) {
					DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
					if (syncManager.canSync()) {
						syncManager.startSharedDriveAutoSync(CmUtils.getApplicationContext(), driveId);
					}
				}
			}
		}, null, null);
	}

	/** Syncs the shared drives that are set to be shown (after the display settings changed). */
	public static void sharedDriveSyncStartWithToDisplayOnlyOption(FragmentActivity activity) {
		DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
		if (syncManager.canSync()) {
			syncManager.startAllSharedDriveSyncWithToDisplayOnlyOption(activity);
		}
	}

	/**
	 * Before a change to a shared drive: syncs the drive when it has changes on the server, then
	 * tells the block whether the change may go on. A private folder (no drive) needs no sync.
	 */
	public static void doAutoSyncDrive(final String driveId, final IDoAutoSyncDriveBlock block) {
		// block must not be null: it is called on every path. Private folders and users who do not
		// sync go on at once.
		if (driveId == null || !CabinetUserUtils.isUseSync()) {
			block.completion(true);
			return;
		}
		if (!DmDCSyncManager.isPermittedNetwork(CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo())) {
			// Without a permitted network the user is told, and the change is refused.
			CmUtils.confirmDialog(currentActivity(), R.string.Cabinet_User_Msg_Network_Error, 0, null);
			block.completion(false);
			return;
		}
		DvmDocumentManager manager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		// With no document manager, or no changes on the server, the change goes on without a
		// sync.
		if (manager == null || !manager.checkUpdate()) {
			block.completion(true);
			return;
		}
		// The block is answered only when the sync ends, from runSyncEndBlocks, so the change
		// waits for it.
		autoSyncWithDriveId(driveId, new IAutoSyncCallBackBlock() {
			@Override
			public boolean syncEnd(boolean bSuccess) {
				block.completion(bSuccess);
				return true;
			}
		});
	}

	/** Syncs one drive and tells the block when the sync has ended. */
	public static void autoSyncWithDriveId(String driveId, IAutoSyncCallBackBlock block) {
		startSyncAndWait(block, driveId, false);
	}

	/** Fetches the drives added on the server and tells the block when that sync has ended. */
	public static void autoSyncAdditionalDrive(IAutoSyncCallBackBlock block) {
		startSyncAndWait(block, null, true);
	}

	private static void startSyncAndWait(IAutoSyncCallBackBlock block, String driveId, boolean additionalDrives) {
		DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
		FragmentActivity activity = currentActivity();
		// If a sync is already running, the block waits for that sync's end and no new sync is
		// started.
		if (syncManager.isProcessing()) {
			// The running sync's end answers the block.
			addSyncEndBlock(block);
			return;
		}
		// The additionalDrives flag picks the sync: all shared drives limited to newly added ones,
		// or the one drive.
		boolean started = additionalDrives
				? syncManager.startAllSharedDriveSyncWithAdditionOnlyOption(activity != null ? activity : CmUtils.getApplicationContext())
				: syncManager.startSharedDriveAutoSync(activity != null ? activity : CmUtils.getApplicationContext(), driveId);
		if (started) {
			addSyncEndBlock(block);
		} else if (block != null) {
			// If the sync did not start, the block hears false at once, before this method
			// returns.
			block.syncEnd(false);
		}
	}

	private static void addSyncEndBlock(IAutoSyncCallBackBlock block) {
		// A null block is dropped, so callers may pass null when they do not wait.
		if (block == null) {
			return;
		}
		synchronized (_syncEndBlocks) {
			_syncEndBlocks.add(block);
		}
	}

	private static void runSyncEndBlocks(boolean success) {
		List<IAutoSyncCallBackBlock> blocks;
		synchronized (_syncEndBlocks) {
			// The blocks are copied and cleared under the lock and run outside it, so a block that
			// waits for another sync adds itself for the next end rather than running in this
			// pass.
			blocks = new ArrayList<IAutoSyncCallBackBlock>(_syncEndBlocks);
			_syncEndBlocks.clear();
		}
		for (IAutoSyncCallBackBlock block : blocks) {
			try {
				block.syncEnd(success);
			} catch (Exception e) {
				// An exception in one block is logged, and the remaining blocks still run.
				CmLog.error(e);
			}
		}
	}

	public static void showSyncStatusView(Activity activity, String message) {
		// The text is kept even without an activity, so the next onResume shows it.
		_syncInfoString = message;
		if (activity == null) {
			return;
		}
		View view = activity.findViewById(R.id.cabinet_sync_status_view);
		if (view instanceof TextView) {
			((TextView) view).setText(message);
			view.setVisibility(View.VISIBLE);
		}
	}

	public static void hideSyncStatusView(Activity activity) {
		// Clearing the string makes onResume hide the view as well.
		_syncInfoString = null;
		if (activity == null) {
			return;
		}
		View view = activity.findViewById(R.id.cabinet_sync_status_view);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/** The count of notes deleted by the last sync, shown on the trash of the tree. */
	public static void setDeletedNoteCount(Activity activity, int count) {
		// The count is stored statically in the tree fragment class, and the tree list is redrawn
		// to show it.
		FolderTreeViewFragment.setDeletedNoteCount(count);
		FolderTreeViewFragment tree = getFolderTreeViewFragment(asFragmentActivity(activity));
		if (tree != null && tree._treeView != null) {
			tree._treeView.invalidateViews();
		}
	}

	public static void showNoteListSyncInfo(Activity activity, String docId, boolean isUpload) {
		if (docId == null) {
			return;
		}
		// The value stored is the direction passed in, true for upload. The entry stays until the
		// note's end event, or until the end of the whole sync clears the map.
		_docIdToSyncWay.put(docId, isUpload);
		NoteListViewFragment noteList = getNoteListViewFragment(asFragmentActivity(activity));
		if (noteList != null && noteList.getView() != null) {
			noteList.showNoteListSyncInfo(docId, isUpload);
		}
	}

	public static void showNoteListSyncInfo(Activity activity, ArrayList<String> docIds, boolean isUpload) {
		if (docIds == null) {
			return;
		}
		// Each id goes through the single-note version, so null ids are skipped one by one.
		for (String docId : docIds) {
			showNoteListSyncInfo(activity, docId, isUpload);
		}
	}

	public static void hideNoteListSyncInfo(Activity activity, String docId) {
		if (docId == null) {
			return;
		}
		// The entry is removed even when no list is shown.
		_docIdToSyncWay.remove(docId);
		NoteListViewFragment noteList = getNoteListViewFragment(asFragmentActivity(activity));
		if (noteList != null && noteList.getView() != null) {
			noteList.hideNoteListSyncInfo(docId);
		}
	}

	public static void hideNoteListSyncInfo(Activity activity, ArrayList<String> docIds) {
		if (docIds == null) {
			return;
		}
		for (String docId : docIds) {
			hideNoteListSyncInfo(activity, docId);
		}
	}

	// ---------------------------------------------------------------- sync events (UI thread)

	private static String exParam(DmIntentServiceEventParams arg, String key) {
		// A missing map or key gives null; any other value is turned into text with toString().
		if (arg == null || arg.getExParams() == null) {
			return null;
		}
		Object value = arg.getExParams().get(key);
		return (value != null) ? value.toString() : null;
	}

	public static void syncEventHandler_BeforeProcess(FragmentActivity activity, DmIntentServiceEventParams arg) {
		refreshSyncButton(activity);
	}

	public static void syncEventHandler_ProcessStart(FragmentActivity activity, DmIntentServiceEventParams arg) {
		// The flag is set before the buttons are refreshed, so the cancel button shows.
		_startSyncFlg = true;
		showSyncStatusView(activity, CmUtils.loadString(R.string.Cabinet_Sync_Status_Syncing));
		refreshSyncButton(activity);
	}

	public static void syncEventHandler_ProcessEnd(FragmentActivity activity, DmIntentServiceEventParams arg) {
		// Everything is reset before the views reload, and the waiting blocks run last, so they
		// see the reloaded views. Every waiting block is told true.
		_startSyncFlg = false;
		_docIdToSyncWay.clear();
		_syncWaitingInvitedDrives.clear();
		hideSyncStatusView(activity);
		refreshSyncButton(activity);
		CabinetUtils.reloadAllView(activity);
		runSyncEndBlocks(true);
	}

	public static void syncEventHandler_LibraryItemsStart(FragmentActivity activity, DmIntentServiceEventParams arg) {
		showSyncStatusView(activity, CmUtils.loadString(R.string.Cabinet_Sync_Status_LibraryItems));
	}

	public static void syncEventHandler_LibraryItemsEnd(FragmentActivity activity, DmIntentServiceEventParams arg) {
		// After library items, the status goes back to the general syncing text if the sync is
		// still running, or is hidden otherwise.
		if (_startSyncFlg) {
			showSyncStatusView(activity, CmUtils.loadString(R.string.Cabinet_Sync_Status_Syncing));
		} else {
			hideSyncStatusView(activity);
		}
	}

	public static void syncEventHandler_Sd_OneDriveStart(FragmentActivity activity, DmIntentServiceEventParams arg) {
		String driveName = exParam(arg, "driveName");
		// An empty or missing name falls back to the drive's name looked up by its id; with
		// neither, the status is left as it was.
		if (driveName == null || driveName.isEmpty()) {
			driveName = CabinetUtils.getDriveName(exParam(arg, "driveId"));
		}
		if (driveName != null) {
			showSyncStatusView(activity, String.format(CmUtils.loadString(R.string.Cabinet_Sync_Status_Drive), driveName));
		}
	}

	public static void syncEventHandler_Sd_OneDriveEnd(FragmentActivity activity, DmIntentServiceEventParams arg) {
		showSyncStatusView(activity, CmUtils.loadString(R.string.Cabinet_Sync_Status_Syncing));
		// The list is rebuilt only when the drive just synced is the drive of the current folder.
		String driveId = exParam(arg, "driveId");
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		// The list shows the new state of the drive that was just synced.
		if (current != null && driveId != null && driveId.equals(current.getDriveId())) {
			refreshNoteList(activity);
		}
	}

	/** The list of shared drives changed: the tree is rebuilt. */
	public static void syncEventHandler_Sd_DrivesEnd(FragmentActivity activity, DmIntentServiceEventParams arg) {
		// Only an activity that listens to folder changes rebuilds its tree.
		if (activity instanceof FolderTreeChangeEventListener) {
			((FolderTreeChangeEventListener) activity).onFolderChanged();
		}
	}

	public static void syncEventHandler_Sd_NotesStart(FragmentActivity activity, DmIntentServiceEventParams arg) {
		showSyncStatusView(activity, CmUtils.loadString(R.string.Cabinet_Sync_Status_Notes));
	}

	public static void syncEventHandler_Sd_NotesEnd(FragmentActivity activity, DmIntentServiceEventParams arg) {
		showSyncStatusView(activity, CmUtils.loadString(R.string.Cabinet_Sync_Status_Syncing));
	}

	/** A note starts to sync: its row shows the direction ("isUpload"). */
	public static void syncEventHandler_Sd_OneNoteStart(FragmentActivity activity, DmIntentServiceEventParams arg) {
		String docId = exParam(arg, "docId");
		// Boolean.parseBoolean gives true only for "true" in any case; a missing value gives
		// false.
		boolean upload = Boolean.parseBoolean(exParam(arg, "isUpload"));
		showNoteListSyncInfo(activity, docId, upload);
	}

	public static void syncEventHandler_Sd_OneNoteEnd(FragmentActivity activity, DmIntentServiceEventParams arg) {
		hideNoteListSyncInfo(activity, exParam(arg, "docId"));
	}

	// ############################################################################ folders

	/**
	 * Whether a folder may be made now: not while a search result is shown, nor deeper than the
	 * drives allow.
	 */
	public static boolean canMakeFolder() {
		// No folder is made in the share view or while a search result is shown.
		if (_IsShareViewMode || isSearching()) {
			return false;
		}
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		// A folder's depth is its number of tags. Example: were the limit 3, a folder with tags
		// [A, B] could get a subfolder, while one with [A, B, C] could not. No current folder
		// allows it.
		return current == null || current.getTags().size() < SdConstants.FOLDER_DEPTH_MAX;
	}

	public static void createNewFolder(FragmentActivity activity, CabinetTreeItem parentFolder, FolderTreeChangeEventListener listener) {
		if (parentFolder == null) {
			return;
		}
		// The only difference from renameFolder is the third argument, false here.
		CreateFolder dialog = new CreateFolder(parentFolder.getTags(), parentFolder, false);
		dialog.show(activity.getSupportFragmentManager(), "CreateFolder");
	}

	public static void renameFolder(FragmentActivity activity, CabinetTreeItem folder, FolderTreeChangeEventListener listener) {
		// A folder without tags, the root, cannot be renamed.
		if (folder == null || folder.getTags().isEmpty()) {
			return;
		}
		CreateFolder dialog = new CreateFolder(folder.getTags(), folder, true);
		dialog.show(activity.getSupportFragmentManager(), "CreateFolder");
	}

	/** Deletes the folder and its notes after asking; its parent becomes current. */
	public static void deleteFolder(final FragmentActivity activity, final CabinetTreeItem folder, final FolderTreeChangeEventListener listener) {
		if (folder == null) {
			return;
		}
		String message = String.format(CmUtils.loadString(R.string.Cabinet_DeleteFolder_Confirm_Msg), folder.getLabelName());
		CmUtils.yesNoDialog(activity, message, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					return;
				}
				doAutoSyncDrive(folder.getDriveId(), new IDoAutoSyncDriveBlock() {
					@Override
					public void completion(boolean bSuccess) {
						if (!bSuccess) {
							return;
						}
						// The drive is synced first; after a failed sync nothing is deleted.
						SdDriveDocumentManager documentManager = DvmUtil.sdDocumentManager(folder.getDriveId());
						if (documentManager == null) {
							return;
						}
						// The note ids are gathered while the folder still lists them, and the
						// notes go to the trash before the folder is deleted.
						DvmUtil.moveDocumentsToTrash(folder.getDriveId(), getDocumentIdsUnder(documentManager, folder.getAbsPath()));
						documentManager.deleteFolder(folder.getAbsPath(), new SdSuccessBlock() {
							@Override
							public Void call() throws Exception {
								CabinetTreeItem parent = folder.getParent();
								// The parent becomes current, since the deleted folder no longer
								// exists.
								onFoldersChanged(activity, listener, parent, folder.getDriveId());
								return null;
							}
						}, sdFailure(activity));
					}
				});
			}
		}, false);
	}

	/** The notes of the folder at path and of its subfolders, each folder's listed as the cabinet lists them. */
	private static List<String> getDocumentIdsUnder(SdDriveDocumentManager documentManager, String path) {
		List<String> ids = new ArrayList<String>();
		// Depth first: subfolder ids come before the folder's own. Example: /A with note 1 and a
		// subfolder /A/B with note 2 gives [2, 1].
		for (DvmFolderBean sub : documentManager.getSubFolderList(path)) {
			ids.addAll(getDocumentIdsUnder(documentManager, sub.getAbsPath()));
		}
		DvmDocumentSearchConditions conditions = new DvmDocumentSearchConditions();
		conditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.Folders);
		// Only the notes filed directly in this folder are taken here, since the recursion above
		// covers the subfolders; system files are included.
		conditions.setOnlyFolderTag(true);
		conditions.setIncludeSystemFile(true);
		ids.addAll(documentManager.getDocumentIds(SdUtils.tagsFromPath(path), conditions, 0, 0));
		return ids;
	}

	/** Puts the folder on the cabinet clipboard, to be moved by the next paste. */
	public static void moveFolderForContextmenu(CabinetTreeItem folder) {
		if (folder == null) {
			return;
		}
		// A folder can only be put on the clipboard for moving, never for copying.
		NtCabinetClipboard.setData(NtCabinetClipboard.Type_Folder, NtCabinetClipboard.Mode_Move,
				folder.getTagId(), folder.getAbsPath(), folder.getDriveId());
	}

	/**
	 * Pastes what the cabinet clipboard holds into the folder `to`: a folder is moved there (same
	 * drive only); notes are copied or moved there, into another drive as copies. `from` is the
	 * folder the notes are listed in.
	 */
	public static void pasteForContextmenu(final FragmentActivity activity, final CabinetTreeItem to, final CabinetTreeItem from, final FolderTreeChangeEventListener listener) {
		if (to == null || !NtCabinetClipboard.hasData()) {
			return;
		}
		final NtCabinetClipboard.Data data = NtCabinetClipboard.getData();
		final int type = data._type;
		final int mode = data._mode;
		// The clipboard's contents are copied before the asynchronous sync, so later clipboard
		// changes do not affect this paste.
		final List<String> objectIds = (data._objectIDs != null) ? new ArrayList<String>(data._objectIDs) : new ArrayList<String>();
		final String srcPath = data._absPath;
		final String srcDriveId = data._driveID;
		final String toDriveId = to.getDriveId();

		doAutoSyncDrive(toDriveId, new IDoAutoSyncDriveBlock() {
			@Override
			public void completion(boolean bSuccess) {
				if (!bSuccess) {
					return;
				}
				final SdDriveDocumentManager srcManager = DvmUtil.sdDocumentManager(srcDriveId);
				final SdDriveDocumentManager toManager = DvmUtil.sdDocumentManager(toDriveId);
				if (srcManager == null || toManager == null) {
					return;
				}
				final List<String> srcTags = SdUtils.tagsFromPath(srcPath);
				final List<String> toTags = to.getTags();

				if (type == NtCabinetClipboard.Type_Folder) {
					// A folder never moves between drives; such a paste does nothing.
					if (!SdUtils.isSameDrive(srcDriveId, toDriveId)) {
						return;
					}
					List<String> order = new ArrayList<String>();
					try {
						// The order is the target's current child names with the moved folder's
						// name appended last. Example: children [X, Y] and source tags [A, B] give
						// [X, Y, B]. If reading the children fails, the names gathered so far are
						// kept.
						for (CabinetTreeItem child : to.getChildren()) {
							order.add(child.getLabelName());
						}
					} catch (Exception e) {
						CmLog.error(e);
					}
					if (!srcTags.isEmpty()) {
						order.add(srcTags.get(srcTags.size() - 1));
					}
					srcManager.moveFolderFrom(srcTags, toTags, order, true, new SdSuccessBlock() {
						@Override
						public Void call() throws Exception {
							// Once moved, the folder leaves the clipboard and cannot be pasted
							// twice.
							NtCabinetClipboard.clearData();
							onFoldersChanged(activity, listener, FolderTreeViewFragment.getCurrentFolder(), toDriveId);
							return null;
						}
					}, sdFailure(activity));
					return;
				}

				if (type != NtCabinetClipboard.Type_Note) {
					return;
				}
				SdSuccessBlock done = new SdSuccessBlock() {
					@Override
					public Void call() throws Exception {
						// Only a move empties the clipboard; copied notes can be pasted again.
						if (mode == NtCabinetClipboard.Mode_Move) {
							NtCabinetClipboard.clearData();
						}
						onFoldersChanged(activity, listener, from, toDriveId);
						return null;
					}
				};
				// Only a move within one drive is a real move; every other case copies, and a move
				// between drives then trashes each original.
				if (SdUtils.isSameDrive(srcDriveId, toDriveId) && mode == NtCabinetClipboard.Mode_Move) {
					srcManager.moveDocument(objectIds, srcTags, toTags, done, sdFailure(activity));
				} else {
					// A copy is a new note, in the same drive or another; between drives a move removes the original afterwards.
					copyDocumentsToDrive(activity, srcManager, toManager, objectIds, toTags, mode == NtCabinetClipboard.Mode_Move, srcDriveId, done);
				}
			}
		});
	}

	private static void copyDocumentsToDrive(final FragmentActivity activity, final SdDriveDocumentManager srcManager, final SdDriveDocumentManager toManager,
			final List<String> docIds, final List<String> toTags, final boolean removeSource, final String srcDriveId, final SdSuccessBlock done) {
		// An empty list finishes the chain and calls done, also when there was nothing to copy at
		// all.
		if (docIds.isEmpty()) {
			try {
				done.call();
			} catch (Exception e) {
				CmLog.error(e);
			}
			return;
		}
		final String docId = docIds.get(0);
		final List<String> rest = docIds.subList(1, docIds.size());
		// Copies run one at a time: the next starts from the success callback of the one before. A
		// failure goes to sdFailure and ends the chain; done is not called, and the copies made so
		// far stay.
		srcManager.copyDocument(docId, toManager, toTags, new SdSuccessBlock() {
			@Override
			public Void call() throws Exception {
				// With removeSource, each original goes to the trash right after its own copy
				// succeeded. Example: [d1, d2] copies d1, trashes d1, copies d2, trashes d2, then
				// calls done.
				if (removeSource) {
					ArrayList<String> moved = new ArrayList<String>();
					moved.add(docId);
					DvmUtil.moveDocumentsToTrash(srcDriveId, moved);
				}
				// subList is a view of the list it came from, so the rest is copied before being
				// handed on.
				copyDocumentsToDrive(activity, srcManager, toManager, new ArrayList<String>(rest), toTags, removeSource, srcDriveId, done);
				return null;
			}
		}, sdFailure(activity));
	}

	/** Puts the subfolders of the parent in the given order. */
	public static void reOrderFolder(final CabinetTreeItem folder, ArrayList<Object> parentTags, ArrayList<Object> orderList,
			final FragmentActivity activity, final FolderTreeChangeEventListener listener) {
		if (folder == null) {
			return;
		}
		SdDriveDocumentManager documentManager = DvmUtil.sdDocumentManager(folder.getDriveId());
		if (documentManager == null) {
			return;
		}
		// Both lists are turned into string lists before the document manager receives them.
		documentManager.reOrderFolderIn(CabinetUtils.ObjectListToStringList(parentTags), CabinetUtils.ObjectListToStringList(orderList),
				new SdSuccessBlock() {
					@Override
					public Void call() throws Exception {
						NtCabinetClipboard.clearData();
						onFoldersChanged(activity, listener, FolderTreeViewFragment.getCurrentFolder(), folder.getDriveId());
						return null;
					}
				}, sdFailure(activity));
	}

	/** After a change of folders: the tree and the list follow, the drive syncs. */
	private static void onFoldersChanged(final FragmentActivity activity, final FolderTreeChangeEventListener listener,
			final CabinetTreeItem openFolder, final String driveId) {
		// Success callbacks may come from another thread, so the views are updated on the UI
		// thread.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// The folder is made current before the views reload, so they open it. A null
				// folder keeps the current one, and a null driveId starts no sync.
				if (openFolder != null) {
					FolderTreeViewFragment.setCurrentFolder(activity, openFolder);
				}
				CabinetUtils.reloadAllView(activity);
				if (listener != null) {
					listener.onFolderChanged();
					if (openFolder != null) {
						listener.onFolderOpened(openFolder);
					}
				}
				simpleDriveAutoSync(activity, driveId);
			}
		});
	}

	private static SdFailureBlock sdFailure(final FragmentActivity activity) {
		return new SdFailureBlock() {
			@Override
			public Void call() throws Exception {
				// The error is taken here, in the callback, and handed to the UI thread to be
				// reported.
				final SdError error = getArgument();
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						CabinetUtils.sdErrorAnalize(activity, error);
					}
				});
				return null;
			}
		};
	}

	// ############################################################################ import and export

	/** The extensions of the app's own notes. */
	public static String[] getHayabusaDocExt() {
		// A new array each call, so a caller changing it cannot affect other callers.
		return new String[] { ".atdoc", ".btshare" };
	}

	/** Imports the file (or content) as a new note through ImportActivity, which opens it. */
	static void startImport(FragmentActivity activity, Uri uri) {
		if (uri == null) {
			return;
		}
		Intent intent = new Intent(activity, ImportActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		// The read grant lets ImportActivity open a content Uri that this activity received.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}

	/**
	 * Lets the user pick a file with one of the extensions and imports it; useFileSelectDialog
	 * picks with the app's file dialog, otherwise with the system's document picker.
	 */
	private static void importFile(final FragmentActivity activity, String[] extensions, String mimeType, boolean useFileSelectDialog) {
		if (!useFileSelectDialog) {
			// The system picker filters by MIME type; the app's dialog below filters by extensions
			// instead.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(mimeType);
			try {
				// If no activity can handle the picker, the exception is logged and the app's
				// dialog is used.
				activity.startActivityForResult(intent, REQUEST_IMPORT_DOCUMENT);
				return;
			} catch (Exception e) {
				// No picker on this device: the app's dialog is used instead.
				CmLog.warn("MainActivity.importFile: " + e);
			}
		}
		final FileSelectionAssistant fsa = new FileSelectionAssistant(extensions);
		UiFileSelectDialog.selectFile(fsa.getInitialDir(), fsa.getExtensions(), true, 0, activity.getSupportFragmentManager(), new UiFileSelectDialog.IFileSelectionResult() {
			@Override
			public void fileSelected(File file, File initialDir) {
				// The folder is remembered even when no file comes back; saveInitialDir ignores a
				// null folder.
				fsa.saveInitialDir(initialDir);
				if (file != null) {
					startImport(activity, CmUtils.getUriFromFileForImport(file, activity));
				}
			}
		});
	}

	public static void importHayabusaDoc(FragmentActivity activity, boolean useFileSelectDialog) {
		importFile(activity, getHayabusaDocExt(), "application/*", useFileSelectDialog);
	}

	public static void importPdfFile(FragmentActivity activity, boolean useFileSelectDialog) {
		importFile(activity, new String[] { ".pdf" }, "application/pdf", useFileSelectDialog);
	}

	public static void importAudioFile(FragmentActivity activity, boolean useFileSelectDialog) {
		importFile(activity, new String[] { ".m4a" }, "audio/*", useFileSelectDialog);
	}

	/** Takes a photo and imports it as a new note; asks for the camera permission first when needed. */
	public static void importFromCamera(FragmentActivity activity, boolean requestPermission) {
		// Without the camera permission, it is requested only when requestPermission is true;
		// either way no photo is taken until a later call finds it granted.
		if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (requestPermission) {
				_pendingCameraImport = true;
				activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, NtPermissionRequestCode.CAMERA);
			}
			return;
		}
		try {
			File dir = CmUtils.getTemporaryDataDirectory();
			// A time-stamped name in the temporary folder, so each capture gets a fresh file.
			_cameraOutputFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpeg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app writes the photo through the app's file provider.
			Uri output = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", _cameraOutputFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			// The write grant lets the camera app write into the Uri.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivityForResult(intent, REQUEST_IMPORT_CAMERA);
		} catch (Exception e) {
			CmLog.error(e);
			// The path is cleared, so a later camera result cannot import a file from this failed
			// attempt.
			_cameraOutputFile = null;
			CmUtils.confirmDialog(activity, R.string.Cabinet_Msg_Camera_Unavailable, 0, null);
		}
	}

	/** Picks an image from the album and imports it as a new note. */
	public static void importFromAlbum(FragmentActivity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			activity.startActivityForResult(intent, REQUEST_IMPORT_ALBUM);
		} catch (Exception e) {
			CmLog.error(e);
			// Without an album picker, the app's file dialog opens with common image extensions.
			importFile(activity, new String[] { ".png", ".jpeg", ".jpg", ".gif" }, "image/*", true);
		}
	}

	/** Picks a server and a note on it, downloads the note and imports it. */
	public static void importWebDAV(final FragmentActivity activity) {
		final WebDavSelectServer serverDialog = new WebDavSelectServer();
		serverDialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				final WebDAVInfo server = serverDialog.getSelectServer();
				// Without a chosen server nothing follows, however the dialog was closed.
				if (server == null) {
					return;
				}
				ArrayList<String> extensions = ImportActivity.availableFileExtensions();
				final WebDavSelectDoc docDialog = new WebDavSelectDoc(server, WebDavListView.Type.FILE,
						extensions.toArray(new String[0]), R.string.Import_WebDAV);
				docDialog.setOnClosedListener(new UiDialog.OnClosedListener() {
					@Override
					public void onDialogClosed(String tag, Bundle params, boolean done) {
						if (!done) {
							return;
						}
						final String path = docDialog.getPath();
						// The wait screen covers the download and is taken down on the worker
						// thread before the result is shown.
						CmTaskManager.getInstance().invokeWaitScreenNow();
						CmTaskManager.getInstance().runOnBackground(new Runnable() {
							@Override
							public void run() {
								final File file = WebDAVManager.download(server, path);
								CmTaskManager.getInstance().revokeWaitScreenNow();
								CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
									@Override
									public void run() {
										if (file != null) {
											startImport(activity, CmUtils.getUriFromFileForImport(file, activity));
										} else {
											// A failed download returns null and leads to an error
											// message.
											CmUtils.confirmDialog(activity, R.string.Msg_ImportNoteError, R.string.Import_WebDAV, null);
										}
									}
								});
							}
						}, null, null);
					}
				});
				docDialog.show(activity.getSupportFragmentManager(), "WebDavSelectDoc");
			}
		});
		serverDialog.show(activity.getSupportFragmentManager(), "WebDavSelectServer");
	}

	/** Imports all notes of a device folder into the cabinet folder. */
	public static void importNotes(FragmentActivity activity, CabinetTreeItem folder) {
		BulkImportActivity.doImport(activity, folder);
	}

	/** Exports all notes of the cabinet folder to a device folder. */
	public static void exportNotes(FragmentActivity activity, CabinetTreeItem folder) {
		BulkImportActivity.doExport(activity, folder);
	}

	public static void exportNotes(FragmentActivity activity, NoteItemsInfo notes) {
		BulkImportActivity.doExport(activity, notes.getDocIds(), notes.getDriveId());
	}

	/** Writes one note to a file of the app's format. */
	public static void exportAtDoc(FragmentActivity activity, NoteItemInfo note) {
		NoteListViewFragment noteList = getNoteListViewFragment(activity);
		if (noteList != null) {
			noteList.exportNote(note.getDriveId(), note.getDocId(), note.getDocTitle());
		}
	}

	public static void dumpNoteForDebug(FragmentActivity activity, NoteItemInfo note) {
		NoteListViewFragment noteList = getNoteListViewFragment(activity);
		if (noteList != null) {
			noteList.dumpNoteForDebug(note.getDriveId(), note.getDocId(), note.getDocTitle());
		}
	}

	// ############################################################################ drives

	/** Opens the drive (or its root folder) in the cabinet. */
	public static void changeCurrentDrive(FragmentActivity activity, String driveId) {
		// A null driveId opens the cabinet root; an unknown drive gives no root, and nothing
		// happens.
		CabinetTreeItem item = (driveId != null) ? FolderTreeViewFragment.getShareDriveRoot(driveId) : FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO;
		if (item == null) {
			return;
		}
		// The click makes the item current and shows it; the open call selects it in the tree.
		if (activity instanceof FolderTreeViewFragment.OnFolderClickListener) {
			((FolderTreeViewFragment.OnFolderClickListener) activity).onFolderItemClick(item);
		}
		if (activity instanceof FolderTreeChangeEventListener) {
			((FolderTreeChangeEventListener) activity).onFolderOpened(item);
		}
	}

	/** The members of the drive: the owner may invite and remove, the others only see the list. */
	public static void showDriveMember(FragmentActivity activity, String driveId, String groupId) {
		if (driveId == null) {
			return;
		}
		DvmDriveBean bean = DvmDriveManager.getInstance().getDriveById(driveId);
		// The admin dialog is used only when the drive is known and its bean says admin.
		UiDialog dialog = (bean != null && bean.isAdmin())
				? new DriveMemberAdminDialog(driveId, groupId)
				: new DriveMemberDialog(driveId, groupId);
		dialog.show(activity.getSupportFragmentManager(), "DriveMember");
	}

	/** Which drives of the group (class boxes) are shown in the cabinet. */
	public static void driveDisplaySettings(FragmentActivity activity, String groupId) {
		ShareDriveDisplaySettings dialog = new ShareDriveDisplaySettings(groupId, CabinetUtils.getDriveList(groupId));
		dialog.show(activity.getSupportFragmentManager(), "ShareDriveDisplaySettings");
	}

	/** Shows how much of the user's storage is used. */
	public static void checkDriveUsage(final FragmentActivity activity, String driveId) {
		runCloudCall(activity, new CloudCall() {
			@Override
			public CsResponseBaseAbstract call() {
				return CsCloudService.executeWithAutoLoginFor("executeGetStorageUsageWithParams", new CsGetStorageUsageParam());
			}

			@Override
			public void done(CsResponseBaseAbstract response) {
				// The usage text from the server is put into the message as it is; a missing value
				// shows as empty.
				String usage = ((CsGetStorageUsageResponse) response).amountUsage;
				CmUtils.confirmDialog(activity, String.format(CmUtils.loadString(R.string.CabinetSd_DriveUsage_Msg), usage != null ? usage : ""),
						CmUtils.loadString(R.string.CabinetSd_DriveUsage_Title), null);
			}
		});
	}

	/** Asks for a name and makes a shared drive; it appears after the drives are synced. */
	public static void createDrive(final FragmentActivity activity) {
		final DriveNameDialog dialog = new DriveNameDialog("");
		dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				final String name = dialog.getDriveName();
				if (!done || name == null || name.isEmpty()) {
					return;
				}
				runCloudCall(activity, new CloudCall() {
					@Override
					public CsResponseBaseAbstract call() {
						CsCreateDriveParam param = new CsCreateDriveParam();
						param.driveName = name;
						return CsCloudService.executeWithAutoLoginFor("executeCreateDriveWithParam", param);
					}

					@Override
					public void done(CsResponseBaseAbstract response) {
						// The new drive is marked to be selected after the next sync, and a sync
						// of newly added shared drives fetches it.
						FolderTreeViewFragment.setItemActivatingAfterSync(((CsCreateDriveResponse) response).driveId);
						DmDCSyncManager.getInstance().startAllSharedDriveSyncWithAdditionOnlyOption(activity);
					}
				});
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "DriveNameDialog");
	}

	/** Asks for a name and makes a class box for the teacher's class. */
	public static void makeClassBox(final FragmentActivity activity) {
		final ClassBoxNameDialog dialog = new ClassBoxNameDialog("");
		dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				final String name = dialog.getDriveName();
				if (!done || name == null || name.isEmpty()) {
					return;
				}
				runCloudCall(activity, new CloudCall() {
					@Override
					public CsResponseBaseAbstract call() {
						CsCreateClassBoxParam param = new CsCreateClassBoxParam();
						// A class box is made from a group name, with the same follow-up as
						// createDrive.
						param.groupName = name;
						return CsCloudService.executeWithAutoLoginFor("executeCreateClassBoxWithParams", param);
					}

					@Override
					public void done(CsResponseBaseAbstract response) {
						FolderTreeViewFragment.setItemActivatingAfterSync(((CsCreateClassBoxResponse) response).driveId);
						DmDCSyncManager.getInstance().startAllSharedDriveSyncWithAdditionOnlyOption(activity);
					}
				});
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "ClassBoxNameDialog");
	}

	public static void renameDrive(final FragmentActivity activity, final String driveId, final FolderTreeChangeEventListener listener) {
		final DriveNameDialog dialog = new DriveNameDialog(CabinetUtils.getDriveName(driveId));
		dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				final String name = dialog.getDriveName();
				if (!done || name == null || name.isEmpty()) {
					return;
				}
				runCloudCall(activity, new CloudCall() {
					@Override
					public CsResponseBaseAbstract call() {
						CsRenameDriveParam param = new CsRenameDriveParam();
						param.driveId = driveId;
						param.driveName = name;
						// The server renames first; only after success is the local name changed.
						return CsCloudService.executeWithAutoLoginFor("executeRenameDriveWithParam", param);
					}

					@Override
					public void done(CsResponseBaseAbstract response) {
						updateLocalDriveName(activity, driveId, name, listener);
					}
				});
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "DriveNameDialog");
	}

	public static void renameClassBox(final FragmentActivity activity, final String driveId, final FolderTreeChangeEventListener listener) {
		final ClassBoxNameDialog dialog = new ClassBoxNameDialog(CabinetUtils.getDriveName(driveId));
		dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				final String name = dialog.getDriveName();
				if (!done || name == null || name.isEmpty()) {
					return;
				}
				runCloudCall(activity, new CloudCall() {
					@Override
					public CsResponseBaseAbstract call() {
						CsUpdateClassBoxParam param = new CsUpdateClassBoxParam();
						param.driveId = driveId;
						param.name = name;
						// A class box is renamed through its update call, not the drive rename
						// call.
						return CsCloudService.executeWithAutoLoginFor("executeUpdateClassBoxInfoWithParams", param);
					}

					@Override
					public void done(CsResponseBaseAbstract response) {
						updateLocalDriveName(activity, driveId, name, listener);
					}
				});
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "ClassBoxNameDialog");
	}

	private static void updateLocalDriveName(final FragmentActivity activity, final String driveId, String name, final FolderTreeChangeEventListener listener) {
		DvmDriveManager.getInstance().updateDriveName(driveId, name, new SdSuccessBlock() {
			@Override
			public Void call() throws Exception {
				// Neither a folder to open nor a drive to sync: only the views follow.
				onFoldersChanged(activity, listener, null, null);
				return null;
			}
		}, sdFailure(activity));
	}

	/** Deletes the drive for every member after asking; its local copy is removed. */
	public static void deleteDrive(final FragmentActivity activity, final String driveId, final FolderTreeChangeEventListener listener) {
		String message = String.format(CmUtils.loadString(R.string.CabinetSd_DeleteDrive_Confirm_Msg), CabinetUtils.getDriveName(driveId));
		CmUtils.yesNoDialog(activity, message, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					return;
				}
				runCloudCall(activity, new CloudCall() {
					@Override
					public CsResponseBaseAbstract call() {
						CsDeleteDriveParam param = new CsDeleteDriveParam();
						param.driveId = driveId;
						// Deleting removes the drive on the server, while leaving only takes this
						// user off it; both then clear the local copy.
						return CsCloudService.executeWithAutoLoginFor("executeDeleteDriveWithParam", param);
					}

					@Override
					public void done(CsResponseBaseAbstract response) {
						clearLocalDrive(activity, driveId, listener);
					}
				});
			}
		}, false);
	}

	/** Leaves the drive after asking; its local copy is removed. */
	public static void leaveDrive(final FragmentActivity activity, final String driveId, final FolderTreeChangeEventListener listener) {
		String message = String.format(CmUtils.loadString(R.string.CabinetSd_LeaveDrive_Confirm_Msg), CabinetUtils.getDriveName(driveId));
		CmUtils.yesNoDialog(activity, message, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					return;
				}
				runCloudCall(activity, new CloudCall() {
					@Override
					public CsResponseBaseAbstract call() {
						CsDeleteMemberToDriveParam param = new CsDeleteMemberToDriveParam();
						param.driveId = driveId;
						return CsCloudService.executeWithAutoLoginFor("executeUnreferenceDriveWithParam", param);
					}

					@Override
					public void done(CsResponseBaseAbstract response) {
						clearLocalDrive(activity, driveId, listener);
					}
				});
			}
		}, false);
	}

	private static void clearLocalDrive(final FragmentActivity activity, final String driveId, final FolderTreeChangeEventListener listener) {
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		// driveId must not be null here, as it is the receiver of equals. If the current folder
		// lies in the drive, the shared-drive parent becomes current, decided before the drive is
		// cleared.
		final CabinetTreeItem open = (current != null && driveId.equals(current.getDriveId()))
				? FolderTreeViewFragment.SHARED_DRIVE_PARENT_FOLDER_INFO : null;
		DvmDriveManager.getInstance().clearDrive(driveId, true, new SdSuccessBlock() {
			@Override
			public Void call() throws Exception {
				onFoldersChanged(activity, listener, open, null);
				return null;
			}
		}, sdFailure(activity));
	}

	/** Whether the invitation to the drive was answered and its sync not yet done. */
	public static boolean isSyncWaitingInvitedDrive(String driveId) {
		return driveId != null && _syncWaitingInvitedDrives.contains(driveId);
	}

	/** Accepts the invitation to the drive; the drive arrives with the next sync. Returns whether the answer was sent. */
	public static boolean participateSharedDrive(FragmentActivity activity, String driveId) {
		return replyToDrive(activity, driveId, true);
	}

	/** Declines the invitation to the drive. Returns whether the answer was sent. */
	public static boolean rejectSharedDrive(FragmentActivity activity, String driveId) {
		return replyToDrive(activity, driveId, false);
	}

	private static boolean replyToDrive(final FragmentActivity activity, final String driveId, final boolean accept) {
		if (driveId == null || driveId.isEmpty()) {
			return false;
		}
		// The drive counts as waiting from before the request; ProcessEnd, a declined answer or a
		// failure removes it.
		_syncWaitingInvitedDrives.add(driveId);
		runCloudCall(activity, new CloudCall() {
			@Override
			public CsResponseBaseAbstract call() {
				CsReplyToDriveParam param = new CsReplyToDriveParam();
				param.driveId = driveId;
				param.accept = accept;
				CsResponseBaseAbstract response = CsCloudService.executeWithAutoLoginFor("executeReplyToDriveWithParams", param);
				// On a successful answer the invited list is refreshed still on the worker thread,
				// before done runs.
				if (response != null && response.errorCode == 0) {
					DvmDriveManager.getInstance().updateInvitedDriveList();
				}
				return response;
			}

			@Override
			public void done(CsResponseBaseAbstract response) {
				if (accept) {
					// An accepted drive stays in the waiting set until the sync's end clears it.
					FolderTreeViewFragment.setItemActivatingAfterSync(driveId);
					DmDCSyncManager.getInstance().startAllSharedDriveSyncWithAdditionOnlyOption(activity);
				} else {
					_syncWaitingInvitedDrives.remove(driveId);
					// After declining, the view moves to the shared-drive parent.
					onFoldersChanged(activity, asListener(activity), FolderTreeViewFragment.SHARED_DRIVE_PARENT_FOLDER_INFO, null);
				}
			}

			@Override
			public void failed() {
				_syncWaitingInvitedDrives.remove(driveId);
			}
		});
		// True means only that the answer was sent, not that the server accepted it.
		return true;
	}

	private static FolderTreeChangeEventListener asListener(FragmentActivity activity) {
		return (activity instanceof FolderTreeChangeEventListener) ? (FolderTreeChangeEventListener) activity : null;
	}

	// ############################################################################ class boxes

	/** The invite button shows for a teacher who administers the class box shown. */
	public static void isEnableInviteButton(final IEnableInvideButtonCompletionAction action) {
		final CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		// The action is called from within this Runnable, so a caller that touches views posts to
		// the UI thread itself.
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				boolean enable = false;
				// All must hold: a class box is current, it has a drive, the user is a teacher and
				// the drive's bean says admin.
				if (current != null && current.getType() == CabinetTreeItem.Type.CRBOX_CLASS && current.getDriveId() != null
						&& ScSchoolManager.sharedInstance().isTeacher()) {
					DvmDriveBean bean = DvmDriveManager.getInstance().getDriveById(current.getDriveId());
					enable = bean != null && bean.isAdmin();
				}
				action.onCompletion(enable);
			}
		}, null, null);
	}

	/** Whether students may join the class box now (from the cache, else asked of the server). */
	public static void isAllowedToParticipateBox(final String driveId, final IAllowedToParticipateBoxCompletionAction action) {
		Boolean cached = (driveId != null) ? _driveAllowToParticipateBoxCache.get(driveId) : null;
		if (cached != null) {
			// A cached value answers at once on the caller's thread; otherwise the server is asked
			// on a background task, and the action is called there.
			action.onCompletion(cached);
			return;
		}
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				CsGetClassCodeResponse response = getClassCode(driveId);
				// A failed or missing answer gives false and is not cached, so the next call asks
				// the server again.
				action.onCompletion(response != null && response.joinEnabled);
			}
		}, null, null);
	}

	/**
	 * Refreshes what the cache knows of the class box; with allowToParticipate the box is first
	 * opened for joining, which gives it a code. The action gets the participation code.
	 */
	public static void updateDriveAllowToParticipateBoxCache(final FragmentActivity activity, final String driveId, final boolean allowToParticipate,
			final IUpdateDriveAllowToParticipateBoxCacheCompletionAction action) {
		// A null driveId calls the action with null at once, without any server call.
		if (driveId == null) {
			if (action != null) {
				action.onCompletion(null);
			}
			return;
		}
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				if (allowToParticipate) {
					CsUpdateClassBoxParam param = new CsUpdateClassBoxParam();
					param.driveId = driveId;
					param.joinEnabled = CsUpdateClassBoxParam.ClassBoxJoinStatus.ENABLED;
					// The update's answer is not checked; the class code is fetched either way,
					// and the action gets null if that fails.
					CsCloudService.executeWithAutoLoginFor("executeUpdateClassBoxInfoWithParams", param);
				}
				CsGetClassCodeResponse response = getClassCode(driveId);
				if (action != null) {
					action.onCompletion(response != null ? response.joinCode : null);
				}
			}
		}, null, null);
	}

	private static CsGetClassCodeResponse getClassCode(String driveId) {
		if (driveId == null) {
			return null;
		}
		CsGetClassCodeParam param = new CsGetClassCodeParam();
		param.driveId = driveId;
		CsGetClassCodeResponse response = (CsGetClassCodeResponse) CsCloudService.executeWithAutoLoginFor("executeGetClassCodeWithParams", param);
		// Only a successful answer fills the cache; any other answer gives null.
		if (response != null && response.errorCode == 0) {
			_driveAllowToParticipateBoxCache.put(driveId, response.joinEnabled);
			return response;
		}
		return null;
	}

	/** Opens or closes the class box for joining by code. */
	public static void setAllowToParticipateBox(final FragmentActivity activity, final String driveId, final boolean allow) {
		if (driveId == null) {
			return;
		}
		runCloudCall(activity, new CloudCall() {
			@Override
			public CsResponseBaseAbstract call() {
				CsUpdateClassBoxParam param = new CsUpdateClassBoxParam();
				param.driveId = driveId;
				param.joinEnabled = allow ? CsUpdateClassBoxParam.ClassBoxJoinStatus.ENABLED : CsUpdateClassBoxParam.ClassBoxJoinStatus.DISABLED;
				return CsCloudService.executeWithAutoLoginFor("executeUpdateClassBoxInfoWithParams", param);
			}

			@Override
			public void done(CsResponseBaseAbstract response) {
				// The cache changes only after the server accepted the change.
				_driveAllowToParticipateBoxCache.put(driveId, allow);
				refreshNoteList(activity);
			}
		});
	}

	/** Shows the code with which students join the class box (opening the box for joining). */
	public static void displayParticipationCode(final FragmentActivity activity, final String driveId) {
		updateDriveAllowToParticipateBoxCache(activity, driveId, true, new IUpdateDriveAllowToParticipateBoxCacheCompletionAction() {
			@Override
			public void onCompletion(final String participationCode) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// A null code, from a failed fetch, shows an error instead of the dialog.
						if (participationCode == null) {
							CmUtils.confirmDialog(activity, R.string.MMJNT_LSTR_CLASSROOM_PARTICIPATION_CODE_ERROR_MESSAGE, 0, null);
							return;
						}
						CabinetBoxParticipationCodeDialog dialog = new CabinetBoxParticipationCodeDialog();
						dialog.driveId = driveId;
						dialog.participationCode = participationCode;
						dialog.driveName = CabinetUtils.getDriveName(driveId);
						dialog.show(activity.getSupportFragmentManager(), "CabinetBoxParticipationCodeDialog");
					}
				});
			}
		});
	}

	/** Asks the student for a participation code and joins the class box it names. */
	public static void handleInputParticipationCode(final FragmentActivity activity) {
		final EditText codeText = new EditText(activity);
		// Numbers only, on one line; the code is trimmed and an empty one ignored.
		codeText.setInputType(InputType.TYPE_CLASS_NUMBER);
		codeText.setSingleLine(true);
		Resources res = activity.getResources();
		AlertDialog.Builder builder = CmUtils.createAlertDialog(activity);
		builder.setTitle(res.getString(R.string.MMJNT_LSTR_CLASSROOM_INPUT_PARTICIPATION_CODE));
		builder.setView(codeText);
		builder.setPositiveButton(res.getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String code = codeText.getText().toString().trim();
				if (code.isEmpty()) {
					return;
				}
				runCloudCall(activity, new CloudCall() {
					@Override
					public CsResponseBaseAbstract call() {
						CsJoinClassBoxParam param = new CsJoinClassBoxParam();
						param.joinCode = code;
						return CsCloudService.executeWithAutoLoginFor("executeJoinClassBoxWithParams", param);
					}

					@Override
					public void done(CsResponseBaseAbstract response) {
						FolderTreeViewFragment.setItemActivatingAfterSync(((CsJoinClassBoxResponse) response).driveId);
						DmDCSyncManager.getInstance().startAllSharedDriveSyncWithAdditionOnlyOption(activity);
					}

					@Override
					public boolean showError(CsResponseBaseAbstract response) {
						// Returning true replaces the generic error analysis with this message.
						CmUtils.confirmDialog(activity, R.string.MMJNT_LSTR_CLASSROOM_PARTICIPATION_CODE_ERROR_MESSAGE, 0, null);
						return true;
					}
				});
			}
		});
		builder.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
		CabinetUtils.showCabinetAlertDialog(activity, builder);
	}

	// ############################################################################ cloud calls

	/** One request to the cloud service: made on a worker thread, answered on the UI thread. */
	abstract static class CloudCall {
		/**
		 * Runs on a worker thread; an exception thrown here is logged and counts as a null
		 * response.
		 */
		abstract CsResponseBaseAbstract call();

		/**
		 * Called on the UI thread, only for a non-null response whose errorCode is 0.
		 */
		abstract void done(CsResponseBaseAbstract response);

		/** After an error answer; returns true when it has told the user itself. */
		boolean showError(CsResponseBaseAbstract response) {
			return false;
		}

		/**
		 * Called on the UI thread for a null or error response, before showError.
		 */
		void failed() {
		}
	}

	private static void runCloudCall(final FragmentActivity activity, final CloudCall call) {
		final CmTaskManager taskManager = CmTaskManager.getInstance();
		// The wait screen goes up before the background task and comes down on the worker thread
		// after the call, also when it threw.
		taskManager.invokeWaitScreenNow();
		taskManager.runOnBackground(new Runnable() {
			@Override
			public void run() {
				CsResponseBaseAbstract response = null;
				try {
					response = call.call();
				} catch (Exception e) {
					CmLog.error(e);
				}
				taskManager.revokeWaitScreenNow();
				final CsResponseBaseAbstract result = response;
				taskManager.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// A null response, from an exception or from the service, takes the
						// failure path like an error code.
						if (result != null && result.errorCode == 0) {
							call.done(result);
						} else {
							call.failed();
							// Unless showError handled it, the generic analysis is given the
							// response, which may be null.
							if (!call.showError(result)) {
								CabinetUserUtils.analiseCabinetUserError(activity, result);
							}
						}
					}
				});
			}
		}, null, null);
	}
}
