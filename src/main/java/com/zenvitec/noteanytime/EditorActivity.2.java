package com.zenvitec.noteanytime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.PBE;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditModeInfoView;
import com.zenvitec.forSchool.ui.ScDeadlineInfoView;
import com.zenvitec.forSchool.ui.ScEditLayerInfoView;
import com.zenvitec.forSchool.ui.ScPersonalModeInfoView;
import com.zenvitec.forSchool.ui.ScScoreInfoView;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.text.TextCursors;
import java.util.ArrayList;
import java.util.Map;

public final class EditorActivity extends AppCompatActivity implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor, HistoryBarDriver.OnHistoryBarHeightChangeListener
{
	static private EditorActivity _instance;

	//==========
	// メンバー
	//==========
	String _documentID = null;
	String _driveID = null;
	String _copiedDocID = null;
	String _pageID = null;
	boolean _isReadOnly = false;
	NtDocumentEditor _documentEditor;
	NtEditorWindowController _editorWindow;
	FxManager _fxmanager;
	MainViewport _rootView;
	BroadcastReceiver m_connectivityActionReceiver;
	boolean m_onEditAreaView;

	UiDungeonMapView _dungeonMap;
	NtSearchTextBar _searchTextBar;
	int _pageListShown = 4;

	//JumpList
	int _jumpListShown = 8;
	int _jumpListPosition = 0;

	//Menu
	CustomMenuView _menu = null;
	CustomHoverSelectorView _hover = null;

	//FatalError
	EditorActivity.FatalErrorListener _errorListener = new EditorActivity.FatalErrorListener();

	boolean _fullScreen = true;
	EditorActivityModeBarController _modeBarController;
	HistoryBarDriver _historyBarDriver;

	FirstJob _firstJob = new FirstJob();
	private TextCursors _textCursors;
	private View _viewForSoftInput;
	private NtFeatureManager.FeatureChangedEventHandler _featureChangedEventHandler = null;

	ScDeadlineInfoView _deadlineInfoView;//Deadline
	ScScoreInfoView _scoreInfoView;//Score
	ScEditLayerInfoView _editLayerInfoView;//EditLayer
	ScPersonalModeInfoView _personalModeInfoView;//PersonalMode
	ScOfflineEditModeInfoView _offlineEditModeInfoView;
	FrameLayoutDetectableSoftInput _detectableSI;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CmLog.debug("EditorActivity.onCreate");

		NtStartup.initialize(this);

		// Only one editor activity is kept live: if a previous instance was never destroyed, it is
		// torn down here before this one takes over the static reference.
		if (_instance != null && this != _instance)
		{
			// 2nd EditorActivity が生成される場合には先に1st EditorActivityをDestroyする
			CmLog.info("2nd EditorActivity is created before destroying 1st EditorActivity.");
			_instance.execDestroy();
		}

		_instance = this;

		Intent intent = getIntent();
		// Extras default to an empty bundle, so the later getString calls on extras return null
		// rather than throwing when the intent carries nothing.
		Bundle extras = intent != null ? intent.getExtras() : new Bundle();
		if(extras == null)
		{
			extras = new Bundle();
		}

		String command;
		NtDocumentEditor retainedDocEditor = null;

		// A fresh launch takes its command from the intent. A recreation after state loss always
		// becomes "restore", whatever the intent said.
		if (savedInstanceState == null)
		{
			if (extras != null)
			{
				command = extras.getString("command");
				CmLog.debug("EditorActivity.onCreate: savedInstanceState=null, command=%s", command != null ? command : "(null)");
			}
			else
			{
				CmLog.debug("EditorActivity.onCreate: savedInstanceState=null, no extras");
				command = null;
			}

			// With no command, a fresh launch resumes the saved editing session if restore data
			// exists, and otherwise opens a new note.
			if (command == null)
			{
				if (NtDocumentEditor.isExistRestoreData())
				{
					command = "restore";
				}
				else
				{
					command = "newNote";
				}
			}

			// An editor kept from a previous instance is taken here and the stored copy is cleared
			// at once. It is used later only by the restore path, as the editor to reuse.
			retainedDocEditor = RetainData.getDocumentEditor();
			if (retainedDocEditor != null)
			{
				CmLog.debug("EditorActivity: has RetainData with valid document editor, maybe it is chromebook.");
			}
			RetainData.clearData();//保存されているのでデータをクリアしておく.
		}
		else
		{
			CmLog.debug("EditorActivity.onCreate: savedInstanceState!=null, set CMD_Restore");
			command = "restore";
		}

		_errorListener.onCreate();

		//current Activity登録.
		UiCurrentActivityManager.getInstance().registerActivity(this);

		setContentView(R.layout.activity_editor_kindle);

		_historyBarDriver = new HistoryBarDriver(this, this);

		_fxmanager = new FxManager(this);

		_detectableSI=(FrameLayoutDetectableSoftInput)findViewById(R.id.detectable_soft_input);


		_editorWindow = NtEditorWindowController.createInstance(this);

		NtMazecImsManager.getInstance().onCreateEditorActivity(this);

		//Deadline
		_deadlineInfoView = new ScDeadlineInfoView(this);
		m_onEditAreaView = true;

		//Score
		_scoreInfoView = new ScScoreInfoView(this);

		//EditLayer
		_editLayerInfoView = new ScEditLayerInfoView(this);

		//PersonalMode
		_personalModeInfoView = new ScPersonalModeInfoView(this);

		//OfflineEditMode
		_offlineEditModeInfoView = new ScOfflineEditModeInfoView(this);

		_dungeonMap = new UiDungeonMapView(this);

		_searchTextBar = new NtSearchTextBar(this);

		getTopAppBar().onStatusChangedListener.add(this, new ICmEventHandler<ActionBar.StatusChangedEventArg>()
		{
			@Override
			public void invoke(ActionBar.StatusChangedEventArg arg)
			{
				EditorActivity.this.onTopAppBarHeightChanged(arg);
			}
		});

		_menu = (CustomMenuView)findViewById(R.id.CustomMenuView);
		_hover = (CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView);

		_fxmanager.setHelpItem(FxManagerDef.FxId.FXUIID_FULLSCREEN_MENU,_hover.getShowBarBtn(),null, FxManager.FxAnchorState.TOP);

		boolean hoverSelectorEnable = NtUserDefaults.getInstance().getBoolValue("HoverSelectorEnable",false);
		if(CmUtils.isTabletSize(this) == false || hoverSelectorEnable == false)
		{
			_hover.hide();
		}
				
		_modeBarController = new EditorActivityModeBarController(this);

		processFragmentStateRequests();

		reflectDetailWindowMode();

		if (_featureChangedEventHandler == null)
		{
			_featureChangedEventHandler = new NtFeatureManager.FeatureChangedEventHandler()
			{
				@Override
				public void invoke(NtFeatureManager arg)
				{
					onFeatureConditionChanged(arg);
				}
			};

			NtFeatureManager.getInstance().addFeatureChangedEventListener(_featureChangedEventHandler);
		}

		try
		{
			int showErr = 0;
			if (savedInstanceState != null)
			{
				showErr = savedInstanceState.getInt("ShowError");
			}
			// The retained-data branch runs when RetainData still holds an editor, or when the
			// saved state recorded an error code. After the clear above, that editor can only have
			// come from a retained instance.
			if (RetainData.getDocumentEditor() != null || showErr != 0)
			{
				//前回実行時にRetainDataが保存されているときは,そのデータを使用する.
				_documentEditor = RetainData.getDocumentEditor();
				if (_documentEditor != null)
				{
					_documentID = _documentEditor.getDocumentID();
					_driveID = _documentEditor.getDriveID();
				}
				_rootView = RetainData.getViewport();
				_textCursors = RetainData.getTextCursors();
				_firstJob = RetainData.getFirstJob();
				_viewForSoftInput = RetainData.getViewForSoftInput();

				if (savedInstanceState != null)
				{
					_pageListShown = savedInstanceState.getInt("PageListShown");
					_jumpListShown = savedInstanceState.getInt("JumpListShown");
					_jumpListPosition = savedInstanceState.getInt("JumpListPosition");
				}
				// Full screen comes back from the saved state. Without saved state it is false,
				// not the field's default of true.
				_fullScreen = savedInstanceState != null ? savedInstanceState.getBoolean("FullScreen") : false;

				// The views are rebuilt only when a viewport was retained. Otherwise the document
				// binding below runs against whatever getMainSheet returns.
				if (_rootView != null)
				{
					initViewport();
					initTextCursorView();
					initViewForSoftInput();
					initControls(savedInstanceState);
				}

				NtNoteController mainSheet = getMainSheet();
				if (mainSheet != null)
				{
					bindUIToDocument(mainSheet, savedInstanceState);
					NtNoteController.NoteMode noteMode = mainSheet.getNoteMode();
					// The note mode is pushed to both the hover selector and the help manager, so
					// their selection matches the restored sheet.
					_hover.notifySelectCommand(NtCommand.CMD_SET_NOTEMODE, noteMode.intValue());
					FxManager fxmanager = _fxmanager;
					if (fxmanager != null)
					{
						fxmanager.notifySelectCommand(NtCommand.CMD_SET_NOTEMODE, noteMode.intValue());
					}
				}
				restoreControlStates();

				NtDocument document = getDocument();
				// In a collaborative document, the edit area is hidden when the school manager
				// does not allow it to be shown.
				if (document != null && document.isCollabo() && !ScSchoolManager.sharedInstance().canShowEditAreaView())
				{
					setEditAreaVisibility(false);
				}
				_deadlineInfoView.updateStatus();
				_scoreInfoView.updateStatus();

				// A saved nonzero error code ends onCreate in the error view. The retain step, the
				// share paste, the connectivity receiver and the info view positioning below are
				// all skipped.
				if (showErr != 0)
				{
					transitionToErrorView(showErr);
					return;
				}
			}
			else if (command.equals("restore") || command.equals("discardActivity")
					|| command.equals("insertNote")
					)
			{
				//Restore起動の場合は、Restoreする
				CmLog.info("EditorActivity#onCreate: CMD_Restore (%s)", retainedDocEditor != null ? "reusing DocEditor" : "normal flow");

				// The retained editor is passed on so the restore can reuse it instead of reading
				// the saved editing state again.
				restoreEditingNote(retainedDocEditor);

				// 破棄起動の場合は、最初のジョブとしてドキュメントを閉じる
				if ("discardActivity".equals(command))
				{
					// A discard launch restores first and then closes the document as the first
					// job, so the close runs only after the restore has finished.
					_firstJob.addOrExecute(NtCommand.CMD_CLOSE_DOCUMENT, null);
				}
				else if ("insertNote".equals(command))
				{
					setInsertImportedDocJob(intent);
				}

			}
			else
			{
				_documentID = extras.getString("docid");
				_driveID = extras.getString("driveid");
				_pageID = extras.getString("pageid");
				_isReadOnly = extras.getBoolean("IsReadOnly");

				NtEditorWindowController.EditOperation op = NtEditorWindowController.EditOperation.Edit;

				if (command.equals("newNote"))
				{
					ArrayList<Object> tags = getTags(extras);
					DvmDMResultWithEditor result = DvmDriveManager.getInstance().getDvmDocumentManager(null).copyDocumentFromSheetTemplate("com.zenvitec.noteanytime.sheet.system001.001", tags);

					// A null result passes this check, but then GetErrorInfo is called on that
					// null result inside the block.
					if (result == null || result.succeeded() == false)
					{
						onDriveDocumentManagerError(result.GetErrorInfo());
						return;
					}
					_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
					op = NtEditorWindowController.EditOperation.Template;
				}
				else if (command.equals("copyNote"))
				{
					DvmDMResultWithEditor result = DvmDriveManager.getInstance().getDvmDocumentManager(_driveID).editCopiedDocument(_documentID);

					if (result.succeeded() == false)
					{
						onDriveDocumentManagerError(result.GetErrorInfo());
						return;
					}
					_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
					op = NtEditorWindowController.EditOperation.Copy;
				}
				else if (command.equals("copyFromTemplate"))
				{
					String driveid = extras.getString("driveid");
					String templateDriveId = extras.getString("noteTemplateDriveId");
					String templateDocId = extras.getString("noteTemplateDocId");
					ArrayList<Object> tags = getTags(extras);
					NtCommand orgCommand = (NtCommand)extras.get("orgCommand");
					DvmDMResultWithEditor result;
					// With no template document id, the current document id is used as the sheet
					// template. Otherwise the template document is copied from its own drive into
					// the target drive.
					if (templateDocId == null)
					{
						result = DvmDriveManager.getInstance().getDvmDocumentManager(_driveID).copyDocumentFromSheetTemplate(_documentID, tags);
						op = NtEditorWindowController.EditOperation.Template;
						// Delivering a blank paper picks the BlankPaper variant of the operation.
						// The template path and the copy path each have their own variant.
						if (orgCommand != null && orgCommand == NtCommand.CMD_DELIVER_BLANK_PAPER)
						{
							op = NtEditorWindowController.EditOperation.TemplateForBlankPaper;
						}
					}
					else
					{
						result = DvmDriveManager.getInstance().getDvmDocumentManager(templateDriveId).copyDocumentAsNew(templateDocId, tags, DvmDriveManager.getInstance().getDvmDocumentManager(driveid));
						op = NtEditorWindowController.EditOperation.Copy;
						if (orgCommand != null && orgCommand == NtCommand.CMD_DELIVER_BLANK_PAPER)
						{
							op = NtEditorWindowController.EditOperation.CopyForBlankPaper;
						}
					}
					if (result == null || result.succeeded() == false)
					{
						onDriveDocumentManagerError(result.GetErrorInfo());
						return;
					}
					_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
				}
				else if (command.equals("copyFromTemplateAsNew"))
				{
					boolean giveTags = extras.getBoolean("giveTags");
					DvmDMResultWithEditor result = DvmDriveManager.getInstance().getDvmDocumentManager(_driveID).copyDocumentAsNew(_documentID, giveTags);
					if (result.succeeded() == false)
					{
						onDriveDocumentManagerError(result.GetErrorInfo());
						return;
					}

					_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
					op = NtEditorWindowController.EditOperation.Copy;
				}
				else
				{
					if (command.equals("editNote"))
					{
						op = NtEditorWindowController.EditOperation.Edit;
					}
					else if (command.equals("startGuide"))
					{
						op = NtEditorWindowController.EditOperation.StartGuide;
					}
					else if (command.equals("editImportedNote"))
					{
						op = NtEditorWindowController.EditOperation.Import;
					}
					else if (command.equals("deliverCollaborize"))
					{
						op = NtEditorWindowController.EditOperation.DeliverCollaborize;
					}
					else if (command.equals("editImportedNoteForAudio"))
					{
						op = NtEditorWindowController.EditOperation.ImportAudioNew;
					}
					else
					{
						// An unrecognised command throws. The catch below routes it to
						// onNoteLoadError.
						throw new CmException("EA003", "unknown command.");
					}

					String copiedDocid = extras.getString("copiedDocId");
					// An empty copiedDocId is treated the same as a missing one.
					boolean isCopyDocid = copiedDocid != null && copiedDocid.isEmpty() == false;
					if (isCopyDocid)
					{
						_copiedDocID = copiedDocid;
					}

					// 一時リソースフォルダが残っている場合には優先して使用する.
					if (isCopyDocid)
					{
						_documentEditor = NtDocument.popTemporaryDocument(_copiedDocID);
					}
					else
					{
						_documentEditor = NtDocument.popTemporaryDocument(_documentID);
					}

					if (_documentEditor == null)
					{
						// A copied document is opened through the manager for a null drive id, not
						// through the drive named in the intent.
						String driveid = isCopyDocid ? null : _driveID;
						String editDocid = isCopyDocid ? _copiedDocID : _documentID;

						DvmDMResultWithEditor result = DvmDriveManager.getInstance().getDvmDocumentManager(driveid).editDocument(editDocid, _isReadOnly);

						if (result.succeeded() == false)
						{
							onDriveDocumentManagerError(result.GetErrorInfo());
							return;
						}
						_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
					}

					PBE pbe = extras.getParcelable("pbe");
					if (pbe != null)
					{
						// The encryptor is attached only when the intent carries one. Without it,
						// the editor is left as it came from the drive.
						_documentEditor.setEncryptor(pbe);
					}

					Map<String, Object> srcInfo = (Map<String, Object>)extras.getSerializable("srcInfo");
					if (srcInfo != null)
					{
						this.setSrcInfo(_documentEditor, srcInfo);
					}
				}

				createViewport(op);
				createTextCursorView();
				_viewForSoftInput = null;
				initControls(null);

				// インポート起動の場合のみ外部コマンド処理を実行する。
				Bundle externalCommandBundle = extras.getBundle("editorExternalCommand");
				// External commands are honoured only for editImportedNote launches. They are
				// ignored for every other command, even when present.
				if(externalCommandBundle != null && "editImportedNote".equals(command)){
					EditorExternalCommand editorExternalCommand = new EditorExternalCommand(externalCommandBundle);
					_firstJob.addOrExecute(editorExternalCommand.getCommand(), editorExternalCommand.getContext());
				}
			}
		}
		catch (Throwable e)
		{
			CmLog.error(e);
			onNoteLoadError(e);
			return;
		}

		// The editor, viewport, text cursors and first-job queue are stored so that a recreated
		// activity can take the retained-data branch above.
		RetainData.setDocumentEditor(_documentEditor);
		RetainData.setViewport(_rootView);
		RetainData.setTextCursors(_textCursors);

		RetainData.setFirstJob(_firstJob);

		// Pasting from a share or view intent is best-effort. A bad parameter is logged and does
		// not stop the launch.
		try
		{
			// Android Share からの貼り付け
			String action = intent.getAction();
			if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action))
			{
				setPasteObjectJob(intent);
			}
		}
		catch (Exception e)
		{
			//起動時の失敗は無視し、エラーログ出力のみを行う。(パラメタが不正な場合など)
			CmLog.error(e);
		}

		m_connectivityActionReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Connectivity changes are forwarded only while a collaboration manager exists.
				// The media uploader is told only if it exists as well.
				if (NsCollaboManager.getInstance() == null)
				{
					return;
				}

				ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				boolean networkConn = (networkInfo != null && networkInfo.isConnected());
				NsCollaboManager.getInstance().didChangeConnectionMode(networkConn);
				MediaUploadManager manager = MediaUploadManager.SharedInstance();
				if (manager != null)
				{
					manager.didChangeConnectionMode(networkConn);
				}
			}
		};

		registerReceiver(m_connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		if (NsCollaboManager.getInstance() != null)
		{
			NsCollaboManager.getInstance().updateIdleTimerDisabled();
		}

		// Base help is launched only for commands that open a note directly, not for restore,
		// discard or insert launches.
		if (command.equals("newNote")
				|| command.equals("editNote")
				|| command.equals("copyNote")
				|| command.equals("copyFromTemplateAsNew")
				|| command.equals("copyFromTemplate")
				|| command.equals("startGuide")
				|| command.equals("editImportedNote")
				|| command.equals("editImportedNoteForAudio")
				)
		{
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_BASE);
		}

		updateEditLayerInfoPosition();
		updatePersonalModeInfoPosition();
		updateScoreInfoViewPosition();
		updateOfflineEditModeInfoPosition();
	}



	/**
	 * A placeholder viewport and the controls are built on the UI thread first. The editing state
	 * is then loaded in the background, and the viewport is told it is ready only after that load
	 * succeeds.
	 */
	private void restoreEditingNote(final NtDocumentEditor restoringDocEditor)
	{
		CmLog.debug("restoring editing note...");
		if (restoringDocEditor != null)
		{
			_documentEditor = restoringDocEditor;
		}
		else
		{
			_documentEditor = new NtDocumentEditor();
		}
		createEmptyViewport();
		createTextCursorView();
		_viewForSoftInput = null;
		initControls(null);

		final NtDocumentEditor editor = _documentEditor;
		final MainViewport viewport = _rootView;
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable()
		{
			@Override
			public void run() {
				// A reused editor is already loaded, so the background read is skipped and
				// completion follows straight away. A fresh editor must load the saved editing
				// state, and a null result is raised as EA0002.
				if (editor != restoringDocEditor) {
					NtDocumentEditor result = NtDocumentEditor.restoreCurrentEditing(NtEditorWindowController.getCurrentActivity(), editor);
					if (result == null) {
						CmLog.debug("EA0002:cannot restore editing state.");
						throw new CmException("EA0002", "cannot restore editing state.");
					}
				}
			}
		}, null, new CmTaskManager.IOnCompleted()
		{
			@Override
			public void onCompleted(final Throwable e)
			{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Completion runs on the UI thread. Success marks the viewport prepared
						// for Restore, and any failure returns to the cabinet.
						if (e == null)
						{
							viewport.documentEditorPrepared(NtEditorWindowController.EditOperation.Restore);
						}
						else
						{
							CmLog.error(e, "Restore Failed");
							EditorActivity.this.returnToCabinet();
						}
					}
				});
			}
		});
	}

	@Override
	public void updateDocumentEditor(NtDocumentEditor documentEditor)
	{
		// Only a different editor updates the IDs and the retained copy. Passing the same instance
		// changes nothing, and a null editor would throw on getDocumentID.
		if (_documentEditor != documentEditor)
		{
			_documentEditor = documentEditor;
			RetainData.setDocumentEditor(_documentEditor);
			_documentID = documentEditor.getDocumentID();
			_driveID = documentEditor.getDriveID();
		}
	}

}
