package com.zenvitec.noteanytime;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.cabinet.ShareViewObserver;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.TextCursors;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.video.AmvFullscreenActivity;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class EditorActivity extends AppCompatActivity implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor, HistoryBarDriver.OnHistoryBarHeightChangeListener {
	private static EditorActivity _instance;

	NtEditorWindowController _editorWindow;
	NtDocumentEditor _documentEditor;
	UiDungeonMapView _dungeonMap;
	ScrollButtonManager _scrollButtonManager;
	NtJumpList<?> _jumpList;
	NtPageList<?> _pageList;

	HistoryBarDriver _historyBarDriver;
	CustomMenuView _menu = null;
	CustomHoverSelectorView _hover=null;
	VcPlayerBar _playerBar;
	VcPlaylist _playlist;
	FxManager _fxmanager;
	FatalErrorListener _errorListener = new FatalErrorListener();
	BroadcastReceiver m_connectivityActionReceiver;

	private OnViewportSizeChangedHandler _onViewportSizeChangedHandler = null;

	MainViewport _rootView;
	private boolean mClosing = false;

	private NtFeatureManager.FeatureChangedEventHandler _featureChangedEventHandler = null;

	private PaintResponseChangedEventListener _paintResponseChangedListener = new PaintResponseChangedEventListener();

	private View _viewForSoftInput;

	private LinkJumpChangeListener _linkJumpChangeListener = null;

	/**
	 * Static nested class with an explicit owner, so that dispose can drop the reference to the
	 * activity.
	 */
	static class LinkJumpChangeListener implements NtLinkJumpManager.NtLinkJumpManagerChangeListener {
		EditorActivity mOwner;
		LinkJumpChangeListener(EditorActivity owner) {
			this.mOwner = owner;
		}
		@Override
		public void sizeChanged() {
			// sizeChanged may be called off the UI thread, so the label update is posted to the UI
			// thread.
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

	@Override
	protected void onResume() {
		super.onResume();
		CmLog.debug("EditorActivity.onResume");
		_errorListener.onResume();

		UiCurrentActivityManager.getInstance().registerActivity(this);

		// Without an attached editor window there is no state to refresh.
		if(_editorWindow == null) return;
		_fxmanager.updateNotify();
		updateDetailAndViewModeButton();
		processFragmentStateRequests();
		// ページ描画
		NtNoteController noteController = getMainSheet();
		if (noteController != null) {
			NtPageController pageController = noteController.getCurrentPage();
			if (pageController != null) {
				pageController.updateSprite(ControllerContext.MediaType.MEDIATYPE_NONE);
			}
		}

		// The connection state is read on every resume, so collaboration and media upload learn of
		// changes made while paused. A null NetworkInfo counts as offline.
		if (NsCollaboManager.getInstance() != null) {
			Context context = CmUtils.getApplicationContext();
			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				boolean isOnline = (info != null && info.isConnected());
				NsCollaboManager.getInstance().didChangeConnectionMode(isOnline);

				MediaUploadManager manager = MediaUploadManager.SharedInstance();
				if (manager != null)
					manager.didChangeConnectionMode(isOnline);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		CmLog.debug("EditorActivity.onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		CmLog.debug("EditorActivity.onRestart");
		if (_rootView != null) {
			_rootView.setNeedsDisplay();
		}
	}

	/**
	 * Tears down in order: listeners are removed before the views and controllers they refer to
	 * are detached, and the receiver is unregistered last.
	 */
	private void execDestroy() {
		NtMazecImsManager.getInstance().onNAEditorActivityExecDestory();

		AmvFullscreenActivity.Companion.close();

		final UnTextEditUserInfoView userInfoView = this.getUnTextEditUserInfoView();
		if (null != userInfoView) {
			userInfoView.clearPopupInfos();
		}
		if(_featureChangedEventHandler!=null){
			NtFeatureManager.getInstance().removeFeatureChangedEventListener(_featureChangedEventHandler);
			_featureChangedEventHandler = null;
		}
		final NtNoteController ctrl = this.getMainSheet();
		// The viewport handler can only be removed while the main sheet is still reachable, so
		// this runs before detachEditorWindowController.
		if (null != ctrl) {
			ctrl.onViewportSizeChangedEventListener.remove(_onViewportSizeChangedHandler);
			_onViewportSizeChangedHandler = null;
		}

		_documentEditor = null;
		_menu = null;
		_hover=null;
		_playerBar = null;
		_playlist = null;

		detachEditorWindowController();
		if(_historyBarDriver!=null){
			_historyBarDriver.dispose();
			_historyBarDriver=null;
		}
		if(_dungeonMap!=null){
			_dungeonMap.unbind();
			_dungeonMap=null;
		}

		if (_scrollButtonManager != null) {
			_scrollButtonManager.unbind();
			_scrollButtonManager = null;
		}
		detachViewport();
		detachTextCursorView();
		// The soft-input view is handed to RetainData before it is detached, so it survives this
		// activity instance; saveOnClose clears it again.
		RetainData.setViewForSoftInput( _viewForSoftInput );
		detachViewForSoftInput();

		// mainActivityの状態は残し、自分自身がインスタンスだった場合解除する
		if ( _instance == this ) {
			_instance = null;
		}
		resetBtnOnClickListeners();

		NtUserDefaults uds = NtUserDefaults.getInstance();
		uds.removeOnChangeListener("CommandButtons", _onCommandButtonAlignmentChanged);
		uds.removeOnChangeListener("OneTapScroller", _onShowScrollButtonsChanged);

		_errorListener.onDestroy();
		removeCollaboModeBarListeners();

		if(m_connectivityActionReceiver != null)
		{
			unregisterReceiver(m_connectivityActionReceiver);
			m_connectivityActionReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CmLog.debug("EditorActivity.onDestroy");
		NtMazecImsManager.getInstance().onDestroyEditorActivity(this);
		execDestroy();
	}

	/**
	 * Listener removal needs the main sheet, so it runs before the window detaches the view. The
	 * link-jump listener is disposed even when the sheet is null.
	 */
	void detachEditorWindowController() {
		if(_editorWindow != null) {
			NtNoteController ctrl = this.getMainSheet();
			if ( null != ctrl ) {
				ctrl.onPageChangedEventListener.remove(this);
				if(_linkJumpChangeListener!=null) {
					ctrl.getLinkJumpManager().removeListener(_linkJumpChangeListener);
					_linkJumpChangeListener.dispose();
					_linkJumpChangeListener = null;
				}
			}
			// Covers the case where there was no main sheet, so the listener's back reference to
			// the activity is still released.
			if(_linkJumpChangeListener!=null) {
				_linkJumpChangeListener.dispose();
				_linkJumpChangeListener = null;
			}
			if(_pageList!=null){
				_pageList.destroy();
			}
			if(_jumpList!=null){
				_jumpList.destroy();
			}
			_editorWindow.detachView(this);
			_editorWindow = null;
		}
	}

	void detachViewport() {
		// ビューをルートビューから外す.
		if ( null != _rootView ) {
			NtUserDefaults uds = NtUserDefaults.getInstance();
			uds.removeOnChangeListener("PaintResponse", _paintResponseChangedListener);
			RelativeLayout parent = (RelativeLayout)_rootView.getParent();
			if ( null != parent ) {
				parent.removeView(_rootView);
			}
			_rootView.setTurnOverMediator(null);
			_rootView = null;
		}
	}
	void detachTextCursorView() {
		// All three cursor views are assumed to share the insertion cursor's parent.
		if ( null != _textCursors ) {
			ViewGroup parent = (ViewGroup)_textCursors._ins.getParent();
			parent.removeView(_textCursors._ins);
			parent.removeView(_textCursors._selL);
			parent.removeView(_textCursors._selR);
			_textCursors = null;
		}
	}

	private TextCursors _textCursors;
	private void saveOnClose(final boolean bLogout) {
		Map<String, Object> srcinfo = null;
		NtNoteController mainSheet = this.getMainSheet();
		if (mainSheet != null) {
			mainSheet.shutdownViewport();
			srcinfo = mainSheet.getEditValueAsDictionary("srcInfo");
		}
		// Any running page restore is cancelled before saving. A failure here is only logged, and
		// the save in the finally block still runs.
		try {
			// 頁復元実行中の場合はキャンセルする.
			CmTaskManager.getInstance().cancelAndRunOnBackground("RestoringPage", new Runnable() {
				@Override
				public void run() {
					// run any terminating(cancelling) process here.
				}
			});
		} catch (Exception ex) {
			CmLog.error(ex, "Negligible exception.");
		} finally {

			// The window is captured in a local because detachEditorWindowController sets
			// _editorWindow to null before the background task runs.
			final NtEditorWindowController window = _editorWindow;
			if (window != null) {
				final String docid = window.getDocumentID();
				final String driveId = window.getDriveID();
				CmLog.debug("saving %s", docid);
				// Set before the background save starts and cleared only in the completion
				// callback, so it stays true for the whole close, including when closeDocument
				// fails.
				NtDocumentEditor.CLOSING = true;
				detachEditorWindowController();
				_documentEditor = null;
				// srcinfo is read on the calling thread, after shutdownViewport, while the main
				// sheet is still attached; the background task only sees this copy.
				final Map srcInfoCopy = srcinfo;
				final EditorActivity activity = this;
				CmTaskManager.getInstance().ensureRunOnBackground(
					new Runnable() {
						@Override
						public void run() {
							// The document is sent back to the source app before closeDocument,
							// while the window still holds it.
							if (srcInfoCopy != null) {
								handleSendToSrcApp(window.getDocument(), srcInfoCopy);
							}
							window.closeDocument(NtEditorWindowController.DiscardOption.Auto);
						}
					},
					null,
					new CmTaskManager.IOnCompleted() {
						@Override
						public void onCompleted(final Throwable error) {
							NtDocumentEditor.CLOSING = false;
							CmLog.debug("finished saving %s", docid);
							if (error != null)
								CmLog.error(error, "NoteSaveError");
							// Only the observer for the current mode (share view or note list) is
							// notified to refresh the closed document.
							if (MainActivity._IsShareViewMode) {
								ShareViewObserver.getInstance().notifyRequest(driveId, docid);
							}
							else {
								NoteListObserver.getInstance().notifyRequest(driveId, docid);
							}

							// Logout runs only after the save has completed. Otherwise an
							// automatic sync is started for the drive of the closed note.
							if (bLogout) {
								MainActivity.Logout(activity);
							} else {
								DmDCSyncManager.getInstance().checkAndRunAutoSync(CmUtils.getApplicationContext(), false, driveId);
							}
						}
					});
			}
			// Runs even when no window is attached, so retained soft-input state is always cleared
			// on close.
			_viewForSoftInput = null;
			RetainData.clearData();
		}
	}


	private void handleSendToSrcApp(NtDocument doc, Map<String, Object> srcinfo) {
		this.handleSendToSrcApp(doc,
			CmUtils.toString(srcinfo.get("package")),
			CmUtils.toString(srcinfo.get("class")),
			CmUtils.toString(srcinfo.get("sendbackformat")));
	}
	public void handleSendToSrcApp(NtDocument doc, final String srcPackage, final String srcClass, final String sendbackFormat) {
		NtShare.ISendAction _sendAction = new NtShare.ISendAction() {
			@Override
			public void sendFile(final File file, final String mimeType, String subject, String text, String[] addressArray) {
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
					@Override public void run(){
						FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						// The current activity is looked up when the file is ready, since this
						// editor may already be closed.
						Uri uri = CmUtils.getUriFromFile(file, activity);
						Intent intent = new Intent("com.zenvitec.note.SENDBACK");
						intent.setClassName(srcPackage, srcClass);
						intent.setDataAndType(uri, mimeType);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// If the source app cannot be found, the send-back is silently skipped.
						try {
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				});
			}
			@Override
			public void sendFiles(List<File> listFiles, String mimeType) {
			}
		};

		// Any format other than "atdoc" or "pdf" sends nothing.
		if("atdoc".equals(sendbackFormat)){
			if (doc.isCollabo()) {
				NtShare.shareAsAtshare(doc, null, null, _sendAction);//コラボノートの場合はat-share
			} else {
				NtShare.shareAsAtdoc(doc, VcRecordingsDef.VcConvOption.INCLUDED, null, _sendAction);//通常ノートの場合はat-doc
			}

		}else if("pdf".equals(sendbackFormat)){
			NtShare.shareAsPdf(doc, null, null, _sendAction);
		}
	}

	/**
	 * 廃止すとき用のアクティビティ（動画表示など）を廃止
	 */
	public static void discardActivity(FragmentActivity activityFrom) {
		Intent intent = new Intent(CmUtils.getApplicationContext(), EditorActivity.class);
		intent.putExtra("command", "discardActivity");
		// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above EditorActivity, such as video
		// playback.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP/*EditorActivityを起動すれば上のvideoActivityをfinishしてくれるので*/);
		activityFrom.startActivity(intent);
	}

	/* (非 Javadoc)
	 *
	 * @see com.zenvitec.nt.INtEditor#isClosing()
	 */
	@Override
	public boolean isClosing() {
		// mClosing is read under the activity's lock, like the check in returnToCabinet.
		synchronized (this) {
			return this.mClosing;
		}
	}

	/*
	 * ログアウト.
	 */
	public void Logout() {
		returnToCabinetInternal(true);
	}

	@Override
	public void closeDocument() {
		returnToCabinet();
	}

	/*
	 * カビネットに戻る
	 */
	public void returnToCabinet() {
		// A close already in progress makes repeated requests return without effect.
		synchronized (this) {
			if (this.mClosing)
				return;
		}

		// トライアル機能が有効な場合.
		if ( NtTrialManager.getInstance().isTrialMode() ) {
			CmUtils.yesNoDialog(this, R.string.Trial_Msg_Ask_Finish_Trial_Mode,
				0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						returnToCabinetInternal(false);
					}
				}, false);
		}
		else {
			returnToCabinetInternal(false);
		}
	}
}
