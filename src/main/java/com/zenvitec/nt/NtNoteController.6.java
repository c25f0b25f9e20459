package com.zenvitec.nt;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.PageJumpSpecified;
import com.zenvitec.ui.dialog.UiDialog;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback,
	INsDirectionHandler, INtController
{
	VcRecordingsController _recordingsController;

	UndoOrRedoEventListeners _undoOrRedoListeners;

	private boolean _doingUndoRedoCommand = false;

	// テキストモードへの移行準備中であることを示します。
	private boolean _prepareTextMode = false;

	// ページ切り替え（復元処理）中はfalse、完了するとtrueになります。
	private boolean _isReady = false;

	// TODO: NoteModeを適切な場所に格納する
	// 現在のNoteMode
	public enum NoteMode
	{
		NONE,
		PEN,		// ペンモード
		ERASER,		// 消しゴムモード
		SELECT,		// 範囲選択モード
		TEXT,		// テキストモード
		VIEW,		// Viewモード

		LIVE,		// ライブモード
		LASER,		// レーザーモード

		JUMP_SETTING,	// リンク設定モード
		ARRANGE,

		UNKNOWN;

		/**
		 * {@code NoteMode} 列挙型の全要素.
		 */
		private static final NoteMode MAP[] = values();

		/**
		 * この {@code NoteMode} のインデックス値を返します.
		 */
		public int intValue() { return ordinal(); }

		/**
		 * 指定されたインデックス値に対応する {@code NoteMode} を返します.
		 * @param index インデックス値
		 */
		public static NoteMode valueOf(int index)
		{
			// An out-of-range index maps to UNKNOWN and never throws. Ordinals follow declaration
			// order, so adding or reordering constants changes stored values.
			return index >= 0 && index < MAP.length ? MAP[index] : UNKNOWN;
		}
	}

	// --------------------------------------------------------------------------------
	// フィールド
	// --------------------------------------------------------------------------------

	private NtFocusManager _focusManager;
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
}
