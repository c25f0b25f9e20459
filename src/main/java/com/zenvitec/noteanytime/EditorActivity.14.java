package com.zenvitec.noteanytime;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditModeInfoView;
import com.zenvitec.forSchool.ui.ScDeadlineInfoView;
import com.zenvitec.forSchool.ui.ScPersonalModeInfoView;
import com.zenvitec.forSchool.ui.ScScoreInfoView;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.INtOwnerView;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.un.text.TextCursors;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.video.UnVideoPlayerLayer;
import java.util.ArrayList;

public final class EditorActivity extends AppCompatActivity
		implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor,
				   HistoryBarDriver.OnHistoryBarHeightChangeListener {

	/**
	 * Holds commands that arrive while a note is still loading and runs them in arrival order once
	 * loading completes.
	 */
	static class FirstJob
	{
		private ArrayList<Runnable> _jobs = null;
		private boolean _isLoading = false;

		public void startLoading()
		{
			synchronized (this) {
				_isLoading = true;
			}
		}

		public boolean isLoading()
		{
			synchronized (this) {
				return _isLoading;
			}
		}

		/**
		 * Does nothing when the editor controller or its command manager is not available, so a
		 * queued command is dropped silently in that case.
		 */
		private void exec(final NtCommand command, final CmContext context)
		{
			final NtEditorWindowController editor = NtEditorWindowController.getInstance();
			if (editor==null)	return;
			final NtCommandManager cmdMng = editor.getCommandManager();
			if (cmdMng==null)	return;
			cmdMng.execCommand(command, context);
		}

		private void addInternal(final NtCommand command, final CmContext context)
		{
			if (_jobs==null)	_jobs = new ArrayList<>();
			_jobs.add(new Runnable()
			{
				@Override
				public void run()
				{
					exec(command, context);
				}
			});
		}

		/**
		 * Queues the command unconditionally, even after loading has finished, and it runs only at
		 * the next noteLoaded call.
		 */
		public void add(final NtCommand command, final CmContext context)
		{
			synchronized (this) {
				addInternal(command, context);
			}
		}

		/**
		 * While a note is loading the command is only queued, to be run by noteLoaded; otherwise
		 * it is run on a background thread at once.
		 */
		public void addOrExecute(final NtCommand command, final CmContext context)
		{
			synchronized (this) {
				if (_isLoading) {
					addInternal(command, context);
					return;
				}
			}
			CmTaskManager.getInstance().ensureRunOnBackground(new Runnable()
			{
				@Override
				public void run()
				{
					exec(command, context);
				}
			}, null, null);
		}

		public void noteLoaded()
		{
			synchronized (this) {
				// The list is detached and _jobs is nulled under the lock before the background
				// task starts, so jobs added after this point go into a fresh list and never into
				// the batch being drained.
				final ArrayList<Runnable> jobs = _jobs;
				if (jobs != null) {
					_jobs = null;
					CmTaskManager.getInstance().ensureRunOnBackground(new Runnable()
					{
						@Override
						public void run()
						{
							// Holding the FirstJob lock while the queued jobs run blocks add and
							// addOrExecute on other threads until the whole batch finishes, so
							// commands queued during loading keep their order ahead of any later
							// ones.
							synchronized (FirstJob.this) {
								for (final Runnable job : jobs)
									job.run();
								jobs.clear();
							}
						}
					}, null, null);
				}
				// Clearing the loading flag inside the same lock that detaches the queue means
				// addOrExecute sees either a loading state with the old queue or a loaded state
				// that runs the command directly, never a state in between.
				_isLoading = false;
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// ViewSizeChangedArg class
	// /////////////////////////////////////////////////////////////////////////////
	static class ViewSizeChangedArg
	{
		public int	w, h, oldw, oldh;

		public ViewSizeChangedArg(int w, int h, int oldw, int oldh)
		{
			this.w		= w;
			this.h		= h;
			this.oldw	= oldw;
			this.oldh	= oldh;
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// LinkJumpChangeListener class
	// /////////////////////////////////////////////////////////////////////////////
	static class LinkJumpChangeListener implements NtLinkJumpManager.NtLinkJumpManagerChangeListener
	{
		EditorActivity mOwner;

		LinkJumpChangeListener(EditorActivity owner)
		{
			mOwner = owner;
		}

		@Override
		public void sizeChanged()
		{
			// ジャンプラベルの更新はUIスレッドで非同期に行う
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(
					new Runnable()
					{
						@Override
						public void run()
						{
							mOwner.updateJumpLabel();
						}
					});
		}

		public void dispose()
		{
			mOwner = null;
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// RetainData class
	// /////////////////////////////////////////////////////////////////////////////
	private static class RetainData
	{
		private static final String KEY_MAINVIEWPORT = "mainViewport";
		private static final String KEY_VIEWFORSOFTINPUT = "viewForSoftInput";
		private static final String KEY_FIRSTJOB = "firstJob";

		private static NtRetainData getRetainData()
		{
			final NtEditorWindowController editor = NtEditorWindowController.getInstance();
			return editor!=null ? editor.getRetainData() : null;
		}

		private static NtRetainData createRetainData()
		{
			final NtEditorWindowController editor = NtEditorWindowController.getInstance();
			return editor!=null ? editor.createRetainData() : null;
		}

		/**
		 * Writes go through createRetainData while reads use getRetainData, so reads return null
		 * until something has been stored.
		 */
		private static void setData(String key, Object value)
		{
			NtRetainData retainData = createRetainData();
			if (retainData!=null)
				retainData.set(key, value);
		}

		private static Object getData(String key)
		{
			NtRetainData retainData = getRetainData();
			return retainData!=null ? retainData.get(key) : null;
		}

		public static void clearData()
		{
			NtRetainData retainData = getRetainData();
			if (retainData!=null)	retainData.clear();
		}

		// ノートエディタの取得/設定
		public static void setDocumentEditor(NtDocumentEditor documentEditor)
		{
			setData("documentEditor", documentEditor);
		}

		public static NtDocumentEditor getDocumentEditor()
		{
			return (NtDocumentEditor)getData("documentEditor");
		}

		public static void setViewport(MainViewport viewport)
		{
			setData(KEY_MAINVIEWPORT, viewport);
		}

		public static MainViewport getViewport()
		{
			return (MainViewport)getData(KEY_MAINVIEWPORT);
		}

		// 現在選択状態のカーソルを取得/保存
		public static void setTextCursors(TextCursors textCursors)
		{
			setData("textCursors", textCursors);
		}

		public static TextCursors getTextCursors()
		{
			return (TextCursors)getData("textCursors");
		}

		public static void setViewForSoftInput(View viewForSoftInput)
		{
			setData(KEY_VIEWFORSOFTINPUT, viewForSoftInput);
		}

		public static View getViewForSoftInput()
		{
			return (View) getData(KEY_VIEWFORSOFTINPUT);
		}

		public static void setFirstJob(FirstJob firstJob)
		{
			setData(KEY_FIRSTJOB, firstJob);
		}

		public static FirstJob getFirstJob()
		{
			return (FirstJob)getData(KEY_FIRSTJOB);
		}
	};

	private class OnViewportSizeChangedHandler implements ICmEventHandler<CmContext>
	{
		@Override
		public void invoke(CmContext context)
		{
			onViewportSizeChangedHandler();
		}
	}

	private class PaintResponseChangedEventListener implements ICmEventHandler<NtUserDefaults>
	{
		@Override
		public void invoke(NtUserDefaults ud)
		{
			setMinPaintInterval(ud, _rootView);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// MainViewport class
	// Viewportのサイズが最初に取得できる状況の後に処理を行うので、その時点まで遅延させるためのクラス
	// /////////////////////////////////////////////////////////////////////////////
	private static class MainViewport extends Viewport
	{
		private boolean _initialized = false;
		private CmEventListener<ViewSizeChangedArg> onSizeChangedListener;
		private ICmEventHandler<ViewSizeChangedArg> _handler;
		public MainViewport(Context context)
		{
			super(context);
			_handler = null;
		}

		public MainViewport(Context context, final NtEditorWindowController.EditOperation mode)
		{
			super(context);
			initOpenDocumentHandler(mode);
		}

		private void initOpenDocumentHandler(final NtEditorWindowController.EditOperation mode)
		{
			_handler = new ICmEventHandler<ViewSizeChangedArg>()
			{
				@Override
				public void invoke(ViewSizeChangedArg arg)
				{
					editDocument(mode);
				}
			};
			onSizeChangedListener = new CmEventListener<>();
			onSizeChangedListener.add(_handler);
		}

		private void editDocument(final NtEditorWindowController.EditOperation mode) {
			// 編集開始処理
			NtEditorWindowController controller = NtEditorWindowController.getInstance();
			if (controller == null) {
				return;
			}

			// Reads the static activity instance at the time of the call, so it takes it for
			// granted that an EditorActivity is alive when the viewport is sized.
			final EditorActivity activity = _instance;
			try {
				NtMRUDocList.MinItem docMinItem = null;
				// A read-only or copied document passes a MinItem built from the drive, document
				// and read-only values; every other case passes null.
				if (_instance._copiedDocID != null && !_instance._copiedDocID.isEmpty()) {//コピーされたドキュメントの場合
					docMinItem = new NtMRUDocList.MinItem(_instance._driveID, _instance._documentID, _instance._isReadOnly);
				} else if (_instance._isReadOnly) {
					docMinItem = new NtMRUDocList.MinItem(_instance._driveID, _instance._documentID, _instance._isReadOnly);
				}
				controller.editDocument(ownerView, activity._documentEditor, activity.getDisplaySize(), mode, _instance._pageID, docMinItem,
						new NtEditorWindowController.ILoadCompleted() {
							@Override
							public void onDocumentCompleted(boolean result, Throwable e) {
								if (e == null) {
									final NtUserDefaults ud = NtUserDefaults.getInstance();
									// The restoring count is reset only when loading succeeds
									// without an exception.
									ud.setValue("DocumentEditorRestoringCount", 0);
									activity.doAtFirst();
								} else {
									// パスワード認証がキャンセルされた場合はキャビネットに戻る
									if (e instanceof CmException && ((CmException) e).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
										activity.returnToCabinet();
									} else {
										activity.onNoteLoadError(e);
									}
								}
							}
						});
			} catch (Throwable e) {
				activity.onNoteLoadError(e);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Only the first size change opens the document, because that is the first point at
			// which the viewport size is known; the handler is removed and dropped so later
			// resizes do nothing here.
			if (!_initialized) {
				_initialized = true;
				if (onSizeChangedListener != null) {
					onSizeChangedListener.fire(new ViewSizeChangedArg(w, h, oldw, oldh));
					onSizeChangedListener.remove(_handler);
				}
				_handler = null;
			}
		}

		/**
		 * Always continues on the UI thread. Before the first size change it only arms the
		 * handler, and onSizeChanged then opens the document; after it the document is opened at
		 * once.
		 */
		public void documentEditorPrepared(final NtEditorWindowController.EditOperation mode)
		{
			final CmTaskManager taskManager = CmTaskManager.getInstance();
			if (!taskManager.isUIThread()) {
				taskManager.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						documentEditorPrepared(mode);
					}
				});
				return;
			}

			if (!_initialized) {
				initOpenDocumentHandler(mode);
			} else {
				editDocument(mode);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if( event.getAction() == MotionEvent.ACTION_UP )
			{
				// ビューがフォーカスを持ってない場合はフォーカスを持てるようにする.
				if( this.isFocusable() && this.isFocusableInTouchMode() && !this.isFocused() ) 
				{
					UnTextUnit unTextUnit = UnTextUnit.getFocusedTextUnit();
					if( unTextUnit != null )
					{
						unTextUnit.focusToViewForSoftInputAndShowSoftInput( true );
					}
					else
					{
						requestFocus();
					}
				}
			}
			return super.onTouchEvent( event );
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// OwnerView class
	// INtOwnerView の実装
	// /////////////////////////////////////////////////////////////////////////////
	static final class OwnerView implements INtOwnerView
	{
		@Override
		public void addMainView(final DfNoteController rootController) { if (_instance!=null) _instance.addMainView(rootController); }
		@Override
		public Context getAndroidContext() { return _instance; }
		@Override
		public Viewport getViewport() { return _instance.getViewport(); }
		@Override
		public INtEditor getEditor() { return _instance; }
	}

	@Deprecated
	public static abstract class OnActivityResult
	{
		public abstract void onActivityResult(RequestCode requestCode, int resultCode, Intent data);

		protected void	execCommand(NtCommand cmd, CmContext ctx)
		{
			NtEditorWindowController.getInstance().getCommandManager().execCommand(cmd, ctx);
		}
	};

	public static interface Completion
	{
		public void	action(Object result);
	};

	// /////////////////////////////////////////////////////////////////////////////
	// FatalErrorListener
	// 致命的エラーが発生したことを示すコンフィグ値を設定しますが、処理はしません。
	// /////////////////////////////////////////////////////////////////////////////
	static class FatalErrorListener implements NoteAnytimeApplication.IFatalErrorListener
	{
		boolean		mAlive = false;

		@Override
		public boolean onFatalError(Thread thread, Throwable throwable)
		{
			try {
				// The flag is written only while the activity is between resume and pause.
				// Returning false leaves the error to be handled elsewhere.
				if (mAlive) {
					NtUserDefaults ud = NtUserDefaults.getInstance();
					ud.setValue("FatalErrorOnEditing", true);
				}
			} catch (Throwable th) {
				CmLog.error(th);
			}
			return false;
		}

		/**
		 * Resets the flag for each new editing session before registering, so a value left from an
		 * earlier crash is cleared.
		 */
		void	onCreate()
		{
			mAlive = true;
			NtUserDefaults ud = NtUserDefaults.getInstance();
			ud.setValue("FatalErrorOnEditing", false);
			NoteAnytimeApplication.FatalErrorEvent.getInstance().add(this);
		}
		void	onDestroy()
		{
			NoteAnytimeApplication.FatalErrorEvent.getInstance().remove(this);
		}
		void	onResume()
		{
			mAlive = true;
		}
		void	onPause()
		{
			mAlive = false;
		}
	}

	// =============================================================================
	// 定数
	// =============================================================================
	public static enum RequestCode
	{
		AddImageUnit					(1),
		EditImage						(2),
		AddByCamera						(4),
		GetImage						(5),
		InAppPurchase					(6),
		AddWebPage						(7),
		UpdateWebPage					(8),
		DocThumbnailImage				(9),
		ExtensionKit					(10),
		ExtensionKitCallGooglePlay		(11),
		AddFromAlbum					(12),
		AddVideoUnit					(13),
		AddVideoByCamera						(14),
		Unknown							(-1);

		private int _intValue;
		private RequestCode(int i) { _intValue = i; }
		public int intValue() { return _intValue; }

		/**
		 * Maps a raw result code back to its constant; any code not listed, including 3, gives
		 * Unknown.
		 */
		public static RequestCode valueOf(int value)
		{
			RequestCode[] values = values();
			for ( RequestCode v : values ) {
				if ( v.intValue() == value )
					return v;
			}
			return Unknown;
		}
	};

	// =============================================================================
	// 静的メンバ変数
	// =============================================================================
	private static EditorActivity _instance;
	private static final INtOwnerView ownerView = new OwnerView();

	// =============================================================================
	// メンバ変数
	// =============================================================================
	EditorActivityModeBarController _modeBarController;

	NtDocumentEditor			_documentEditor;
	String						_documentID = null;
	String						_driveID = null;
	String						_copiedDocID = null;
	String						_pageID = null;
	boolean						_isReadOnly = false;

	MainViewport				_rootView;
	NtPageList<?>				_pageList;

	ScPersonalModeInfoView _personalModeInfoView;	// 個人モード
	ScDeadlineInfoView _deadlineInfoView;			// 期限内
	ScScoreInfoView _scoreInfoView;					// 採点した得点
	ScOfflineEditModeInfoView _offlineEditModeInfoView; // オフライン編集モード

	boolean						m_onEditAreaView;				// 描画エリア上にあるかどうか。true:描画エリア上.


	private static int directionVelocityBlackColor = Color.parseColor("#ff000000");
	private static int directionVelocityBrownColor = Color.parseColor("#ff661a00");
	private static int directionVelocityOrangeColor = Color.parseColor("#ffcc1a00");
	private static int directionVelocityRedColor = Color.parseColor("#ffff1a00");

	public void updatePersonalModeInfoPosition()
	{
		final int margin = (int)CmUtils.dipToPx(10.0f);
		// With the editor bars hidden, the right margin widens to 206 dp; otherwise it is 10 dp.
		final int rightMargin = !isShowEditorBars() ? (int)CmUtils.dipToPx(206.0f) : margin;
		_personalModeInfoView.setRightMargin(rightMargin);
		personalModeInfoResetMargin();
	}

	@Override
	public void personalModeInfoResetMargin()
	{
		if (_personalModeInfoView.getTopMargin()!=0)
			_personalModeInfoView.setTopMargin(0);
	}

	@Override
	public void hideOfflineEditModeInfo()
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				_offlineEditModeInfoView.hide();
			}
		});
	}

	@Override
	public void showOfflineEditModeInfo(final String text)
	{
		final EditorActivityModeBarController modeBarController = _modeBarController;
		// The controller is captured on the calling thread, so the runnable uses the value current
		// at the time of the call.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateOfflineEditModeInfoPosition();
				_offlineEditModeInfoView.show(text);
				modeBarController.collaboModeChanged();
			}
		});
	}

	public void updateOfflineEditModeInfoPosition()
	{
		final int margin = (int)CmUtils.dipToPx(10.0f);
		// Same rule as the personal-mode view, but with 222 dp when the bars are hidden.
		final int rightMargin = !isShowEditorBars() ? (int)CmUtils.dipToPx(222.0f) : margin;
		_offlineEditModeInfoView.setRightMargin(rightMargin);
		offlineEditModeInfoResetMargin();
	}

	@Override
	public void offlineEditModeInfoResetMargin()
	{
		if (_offlineEditModeInfoView.getTopMargin()!=0)
			_offlineEditModeInfoView.setTopMargin(0);
	}

	// Viewportのサイズ変更時に各情報ビューの位置を調整する
	private void onViewportSizeChangedHandler()
	{
		editLayerInfoResetMargin();
		personalModeInfoResetMargin();
		updateScoreInfoViewPosition();
		offlineEditModeInfoResetMargin();
	}

	@Override
	public void updatePageListSchoolPageTypeIcon()
	{
		updatePageListSchoolPageTypeIcon(null);
	}

	@Override
	public void updatePageListSchoolPageTypeIcon(String pageId)
	{
		final NtPageList<?> pageList = _pageList;
		if (pageList!=null)
			pageList.updateSchoolPageTypeIcon(pageId);
	}

	@Override
	public UnVideoPlayerLayer getVideoPlayerLayer()
	{
		return (UnVideoPlayerLayer)findViewById(R.id.videoPlayerLayer);
	}

	public void	setDirectionVelocityEnabled(final boolean enabled)
	{
		final View velocityView = findViewById(R.id.direction_velocity_view);
		if (velocityView!=null)
			velocityView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
	public void	setDirectionVelocity(final double velocity)
	{
		final TextView velocityTextView = (TextView)findViewById(R.id.direction_velocity_text);
		if (velocityTextView!=null) {
			// The format uses the default locale, so the decimal separator can be a comma.
			velocityTextView.setText(String.format("%.1f", velocity));
			// Thresholds, with the lower bound inclusive: below 10 is black, 10 to below 20 is
			// brown, 20 to below 40 is orange, and 40 or more is red; 19.9 gives brown and 20.0
			// gives orange.
			final int color = velocity<10.0 ? directionVelocityBlackColor :
							  velocity<20.0 ? directionVelocityBrownColor :
							  velocity<40.0 ? directionVelocityOrangeColor :
											  directionVelocityRedColor;
			velocityTextView.setTextColor(color);
		}
	}

	public ScDeadlineInfoView getDeadlineInfoView() { return _deadlineInfoView; }
	public ScScoreInfoView getScoreInfoView() { return _scoreInfoView; }

	public void moveDeadlineInfoView(final boolean overlap, final boolean forceLayout)
	{
		if (_deadlineInfoView==null)
			return;

		// Reparents the deadline view between its own area and the main layout only when the
		// position changes. m_onEditAreaView records which parent currently holds it, and it is
		// not updated if either layout cannot be found.
		if (overlap) {
			if (!m_onEditAreaView) {
				final RelativeLayout deadlineView = (RelativeLayout)findViewById(R.id.deadlineInfoArea);
				final RelativeLayout mainView = (RelativeLayout)findViewById(R.id.main);
				if (deadlineView!=null && mainView!=null) {
					deadlineView.removeView(_deadlineInfoView);
					mainView.addView(_deadlineInfoView);
					deadlineView.setVisibility(View.GONE);

					m_onEditAreaView = true;
					_deadlineInfoView.setLayoutParams(overlap, EditorActivity.this);
				}
			} else {
				// When the view is already in place, layout params are reapplied only when
				// forceLayout is set.
				if (forceLayout)
					_deadlineInfoView.setLayoutParams(overlap, EditorActivity.this);
			}
		} else {
			if (m_onEditAreaView) {
				final RelativeLayout mainView = (RelativeLayout) findViewById(R.id.main);
				final RelativeLayout deadlineView = (RelativeLayout) findViewById(R.id.deadlineInfoArea);
				if (deadlineView != null && mainView != null) {
					mainView.removeView(_deadlineInfoView);
					deadlineView.addView(_deadlineInfoView);
					deadlineView.setVisibility(View.VISIBLE);

					m_onEditAreaView = false;
					_deadlineInfoView.setLayoutParams(overlap, EditorActivity.this);
				}
			} else {
				if (forceLayout)
					_deadlineInfoView.setLayoutParams(overlap, EditorActivity.this);
			}
		}
	}

	@Override public FragmentActivity getActivity() { return this; }

	public void hideStatusBar() {}
	@Override public void showStatusBar() {}
	@Override public boolean onCreateOptionsMenu(Menu menu) { return false; }

	public void	showZoomBar(final boolean show) {}

	// 未実装
	private void	openDebugMenu() {}
	private void	openDebugMenu2() {}
	void	appendDebugMenu(ArrayList<UiMenuItem> menuItemList) {}
}
