package com.zenvitec.noteanytime;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.SizeF;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.forSchool.ui.ScDeadlineInfoView;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUnitStateManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.sound.UnSoundUnitRecorder;
import com.zenvitec.un.text.UnTextUnitStateManager;

// ノート描画アクティビティ
// ・ActionBarコントロールのevent処理
// ・PageList/JumpListの対応も行う
//=============================================================================
public final class EditorActivity
	extends AppCompatActivity
	implements MenuEventListener,
		HistoryBarDriver.OnHistoryBarHeightChangeListener, ActionBarButton.IActionBarContainer, INtEditor
{
	ScDeadlineInfoView _deadlineInfoView;
	UiDungeonMapView _dungeonMap;
	NtEditorWindowController _editorWindow;
	FxManager _fxmanager;
	HistoryBarDriver _historyBarDriver;
	NtJumpList<?> _jumpList;
	EditorActivityModeBarController _modeBarController;
	NtPageList<?> _pageList;
	ScrollButtonManager _scrollButtonManager;
	NtSearchTextBar _searchTextBar;
	NtSetTextLocation _textUnitLocation;
	GestureDetector _titleGestureDetector;
	int _pageListShown = 4;
	int _jumpListShown = 8;
	int _jumpListPosition = 0;
	boolean _actionBarShown = true;
	FatalErrorListener _errorListener = new FatalErrorListener();
	private OnViewportSizeChangedHandler _onViewportSizeChangedHandler = null;

	//================================================================
	// コントロールの初期化
	//================================================================
	void initControls(Bundle savedInstanceState)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		NtUserDefaults df = NtUserDefaults.getInstance();

		// 専用ActionBarの表示/非表示を設定
		// アクションバーは初期では表示、以前の状態を復元するだけ
		boolean ActionBarShown;
		{
			if (savedInstanceState != null) {
				ActionBarShown = savedInstanceState.getBoolean("ActionBarShown");
			}else {
				ActionBarShown = true;
			}
			if(!ActionBarShown) {
				hideFragment(fragmentManager.findFragmentById(R.id.actionbar));
				_actionBarShown = false;
			}
		}

		// 下部コントロールバーの表示/非表示を設定
		boolean BottomBarShown;
		{
			// A missing bundle means a first launch, so the bottom bar shows by default. Keys that
			// are absent from a saved bundle read as false.
			BottomBarShown = savedInstanceState != null ? savedInstanceState.getBoolean("BottomBarShown") : true;
			if(!BottomBarShown) {
				hideFragment(fragmentManager.findFragmentById(R.id.bottombar));
			}
		}

        // 編集画面コマンドボタンの左右配置を設定（setting画面で変更した場合も）
        _onCommandButtonAlignmentChanged.invoke(df);
        df.addOnChangeListener("CommandButtons", _onCommandButtonAlignmentChanged);

		//---------------------------------------------
		// PageListの表示/非表示を設定
		//---------------------------------------------

		// BottomBarコントロールの初期化
		_pageList = (NtPageList<?>)fragmentManager.findFragmentById(R.id.pagelist);

		// The values 0, 4 and 8 match View.VISIBLE, View.INVISIBLE and View.GONE, so the switch
		// chooses between a shown list, a hidden list that keeps its space, and a removed list.
		// With the field default of 4 the page list starts hidden, and its scroll buttons are
		// switched off through setScrollButtonsCondition(4, false).
		switch(_pageListShown){
		case 0:
			_pageList.updateListMargin();
			break;

		case 4:
			hideFragment(_pageList);
			setScrollButtonsCondition(4, false);
			break;

		case 8:
			goneFragment(_pageList);
			setScrollButtonsCondition(4, false);
			break;
		}

		//---------------------------------------------
		// JumpListの表示/非表示を設定
		//---------------------------------------------
		_jumpList = (NtJumpList<?>)fragmentManager.findFragmentById(R.id.jumplist);

		// The jump list uses the same 0/4/8 visibility codes, and its field default of 8 starts it
		// as GONE. Even the shown case calls updateListMargin on _pageList, so _pageList has to be
		// looked up before this switch.
		switch(_jumpListShown){
		case 0:
			_pageList.updateListMargin();
			_jumpList.selectItem(_jumpListPosition, true, true);
			break;

		case 4:
			hideFragment(_jumpList);
			setScrollButtonsCondition(8, false);
			break;

		case 8:
			goneFragment(_jumpList);
			setScrollButtonsCondition(8, false);
			break;
		}

		// The page-list tab is hidden together with the action bar, so restoring a hidden action
		// bar also has to hide the tab.
		if(!_actionBarShown)
			setVisiblePageListTab(false);

		//---------------------------------------------
		// SetTextLocationViewの表示状態を復元
		//---------------------------------------------
		boolean setTextUnitLocationShown = savedInstanceState != null ? savedInstanceState.getBoolean("SetTextUnitLocationShown") : false;

		_textUnitLocation = (NtSetTextLocation)fragmentManager.findFragmentById(R.id.setTextUnitLocation);
		// The view starts GONE on every run and is shown again only when it was shown before and a
		// main sheet exists to bind it to.
		setFragmentState(_textUnitLocation, View.GONE);

		if(setTextUnitLocationShown && getMainSheet() != null)
			showSetTextUnitLocationView(getMainSheet());

		//---------------------------------------------
		// UnTextUnitの編集ユーザ表示を復元。
		//---------------------------------------------
		boolean unTextEditUserInfoShown = savedInstanceState != null ? savedInstanceState.getBoolean("UnTextEditUserInfoViewShown") : false;

		// The view is hidden first, and the state manager then decides whether to show it again.
		// This keeps the view from showing edit-user info that is out of date after a recreate.
		setTextEditUserInfoViewVisibility(View.GONE);

		if(unTextEditUserInfoShown && getMainSheet() != null)
			UnTextUnitStateManager.sharedInstance().checkRestoreEditUserInfo();

		//---------------------------------------------
		// NtUnitの編集ユーザ表示を復元
		//---------------------------------------------
		boolean unitEditUserInfoShown = savedInstanceState != null ? savedInstanceState.getBoolean("UnitEditUserInfoViewShown") : false;

		setUnitEditUserInfoViewVisibility(View.GONE);

		if(unitEditUserInfoShown && getMainSheet() != null)
			NtUnitStateManager.sharedInstance().checkRestoreEditUserInfo();

		//---------------------------------------------
		// CollaboモードActionBarの表示状態を復元
		//---------------------------------------------
		if(!checkCollaboModeBar()){
			returnToCabinet();
			return;
		}

		//---------------------------------------------
		// 検索テキストBarの表示状態を復元
		//---------------------------------------------
		boolean searchTextBarShown = savedInstanceState != null ? savedInstanceState.getBoolean("SearchTextBarShown") : false;

		_searchTextBar.setVisibility(searchTextBarShown ? View.VISIBLE : View.INVISIBLE);


		//---------------------------------------------
		// スタイルバーの復元
		//---------------------------------------------
		boolean TextUnitInputStyleBarShown = savedInstanceState != null ? savedInstanceState.getBoolean("TextUnitInputStyleBarShown") : false;
		setTextUnitInputStyleBarVisible(TextUnitInputStyleBarShown);

		//---------------------------------------------
		// VoicePalletの復元
		//---------------------------------------------
		boolean VoicePalletShown = savedInstanceState != null ? savedInstanceState.getBoolean("VoicePalletShown") : false;

		// コントロールバーの操作状態を初期化
		_modeBarController.resumeEtc(ActionBarShown,VoicePalletShown);
		// resumeEtc, collaboModeChanged and updateButtonState run in this order, so the button
		// states are worked out after the bar and collabo mode are restored.
		_modeBarController.collaboModeChanged();
		_modeBarController.updateButtonState();


		// command-bar: 完了(ノートから戻る)
		findViewById(R.id.editor_commandbar_btn_done).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				returnToCabinet();
			}
		});

		findViewById(R.id.editor_commandbar_btn_newdoc).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// A tap that comes before the note is prepared does nothing, and the add menu
				// never opens without a loaded note.
				if(_editorWindow != null && _editorWindow.isNotePrepared()) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_ADD_MENU, v, new Rect(), FxManager.FxAnchorState.TOP);
				}
			}
		});

		LinearLayout navibarleftsep = (LinearLayout) findViewById(R.id.actionbar_left_sep);
		_fxmanager.makeNaviBarRightBtns(navibarleftsep);

		// command-bar: ページリスト表示/非表示
		findViewById(R.id.editor_bottombar_pagelist_tab).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				togglePageList();
			}
		});

		// command-bar: 前のページ へ
		findViewById(R.id.editor_bottombar_pagelist_prev).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAGE_BACKW, null);
			}
		});

		// command-bar: 次のページ へ
		findViewById(R.id.editor_bottombar_pagelist_next).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAGE_FORW, null);
			}
		});

		// command-bar: ページを追加
		findViewById(R.id.editor_bottombar_pagelist_add).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_NEW_PAGE, null);
			}
		});

		{
			// The return value is discarded. This call only makes sure the singleton exists.
			NtUserDefaults.getInstance();
			final View v = findViewById(R.id.editor_bottombar_jumplist_change_tab);
			v.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View __v) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_PAGE_LIST_MENU, v, null, FxManager.FxAnchorState.BOTTOM);
				}
			});
			v.setVisibility(View.VISIBLE);
		}

		// command-bar: ジャンプリスト表示/非表示
		findViewById(R.id.editor_bottombar_jumplist_tab).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				toggleJumpList();
			}
		});

		// command-bar: 前のジャンプ項目へ
		findViewById(R.id.editor_bottombar_jumplist_prev).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				performLinkJumpBackward();
			}
		});

		// command-bar: 次のジャンプ項目へ
		findViewById(R.id.editor_bottombar_jumplist_next).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				performLinkJumpForward();
			}
		});

		{
			final View v = findViewById(R.id.editor_bottombar_pagelist_change_tab);
			v.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View __v) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_PAGE_LIST_MENU, v, null, FxManager.FxAnchorState.BOTTOM);
				}
			});
		}

		// 詳細ウィンドウの開閉ボタン
		final View detailWindowButton = findViewById(R.id.editor_bottombar_dwindow);
		detailWindowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isDetailWindowOpen()) {
					closeDetailWindow();
				}else {
					openDetailWindow();
				}
			}
		});

		// 設定値に応じてボタンの表示を切り替える（既定は非表示）
		if(NtUserDefaults.getInstance().getBoolValue("MMJDetailWindowButtonVisible",false)) {
			detailWindowButton.setVisibility(View.VISIBLE);
		}else {
			detailWindowButton.setVisibility(View.INVISIBLE);
		}

		//==========================
		// ActionBarのタイトルのタップ/フリック操作
		//==========================
		View editor_title = findViewById(R.id.editor_title_text);
		if(editor_title != null){
			_titleGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
	        	@Override
	            public boolean onSingleTapConfirmed(MotionEvent e) {
	                // シングルタップ
	        		if(!NsCollaboManager.isShare()) {
						NtEditorWindowController editorWindow = _editorWindow;
						if(editorWindow != null) {
							NtCommandManager commandManager = editorWindow.getCommandManager();
							if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_DOCUMENT_SETTING2)) {
								commandManager.execCommand(NtCommand.CMD_DOCUMENT_SETTING2, null);
							}
						}
	        		}
	                return true;
	            }

	        	@Override
	        	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        		try{
		        		float diffY = e2.getY() - e1.getY();
		        		float diffX = e2.getX() - e1.getX();
		        		// A fling counts only when one axis is longer than the other by more than
		        		// 50 px. For example, dy=-120 and dx=30 give a difference of 90, which is
		        		// a vertical fling. Each direction also needs a speed above 200 px/s.
		        		if (Math.abs(diffY) - Math.abs(diffX) > 50) {

		        			if (diffY < -50.0D && Math.abs(velocityY) > 200.0D){

		        	            // 上方向へのフリック
		        				if(_historyBarDriver.isHistoryBarVisible()){
		        					_historyBarDriver.setVisibility(false);
		        				}else{
		        					hideEditorBars();
		        				}
		        	            return true;
		        			}

		        			if (diffY > 50.0D && Math.abs(velocityY) > 200.0D){

		        				_historyBarDriver.setVisibility(true);
		        	            return true;
		        			}

		        		}else if(Math.abs(diffX) - Math.abs(diffY) > 50){

		        			// Horizontal flings toggle the mode bar only on tablet-size screens.
		        			// On other screens the fling is not consumed.
		        			if(!CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity())){
		        				return false;
		        			}

		        			// Tablet表示のみ
		        			if (diffX < -50.0D && Math.abs(velocityX) > 200.0D){

		        				_modeBarController.changeModeBarVisible(false);
		        	            return true;
		        			}

		        			if (diffX > 50.0D && Math.abs(velocityX) > 200.0D){

		        				_modeBarController.changeModeBarVisible(true);
		        	            return true;
		        			}
		        		}
	        		}catch(Exception e){
	        			CmLog.error(e);
	        		}

	        		return false;
	        	}

	        	// Returning true from onDown is required, or the GestureDetector never reports the
	        	// later single-tap or fling.
	        	@Override
	        	public boolean onDown(MotionEvent e) {
	        		return true;
	        	}
	    	});

			editor_title.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return _titleGestureDetector.onTouchEvent(event);
				}
			});
		}

		if(savedInstanceState != null){
			int[] HoverData = savedInstanceState.getIntArray("HoverData");
			if(HoverData != null){
				((CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView)).resume_restorData(HoverData);
			}

			int hitHelplist[] = savedInstanceState.getIntArray("HitHelpVisibleList");

			_fxmanager.restoreHintHelpVisibleList(hitHelplist);
		}

		// オートスクロールボタンの状態を復元
		_onShowScrollButtonsChanged.invoke(df);
		df.addOnChangeListener("OneTapScroller", _onShowScrollButtonsChanged);

		// 移動ボタンの表示切替
		updateDetailAndViewModeButton(ActionBarShown);


		// コラボ用ボタンの設定
		setCollaboModeBarListeners();

		// 検索用テキストバーの位置を設定
		_searchTextBar.updatePosition(ActionBarShown,0);


		if(savedInstanceState != null){

			String historybarselection = savedInstanceState.getString("HistoryBarSelection");
			if(historybarselection != null) {
				NtMRUDocList mru = NtMRUDocList.getInstance();
				mru.setCurentSelection(historybarselection);
			}
		}

		// ジャンプ編集中の復元
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
		if(ewc != null){
			NtNoteController sheet = ewc.getMainSheet();
			if(sheet != null){

				if(sheet.getCurrentNoteMode() == NtNoteController.NoteMode.JUMP_SETTING){
					sheet.resumeJumpSettingMode();
				}
			}

			if(savedInstanceState != null){

				if(savedInstanceState.getBoolean("EditLayerInfo")){
					if(sheet != null) {
						sheet.updateEditLayerInfo();
					}
				}
			}

		}

		// インフォメーションビューの表示は毎回updateして復元
		if(savedInstanceState != null){

			if(savedInstanceState.getBoolean("PersonalModeInfo")){
				ScSchoolManager.sharedInstance().updatePersonalModeInfoView();
			}

			if(savedInstanceState.getBoolean("OfflineEditModeInfo")){
				NsCollaboManager colManager = NsCollaboManager.getInstance();
				ScOfflineEditManager.sharedInstance().updateOfflineEditModeInfo(colManager.connectStatus() == NsCollaboManager.ConnectStatus.OFFLINE);
			}
		}

		// 締切情報ビューの位置を更新
		if(_deadlineInfoView != null) {
			_deadlineInfoView.updatePosition(this);
		}

		if(savedInstanceState != null){

			boolean DirectionVelocityViewShown = savedInstanceState.getBoolean("DirectionVelocityViewShown");
			findViewById(R.id.direction_velocity_view).setVisibility(DirectionVelocityViewShown ? View.VISIBLE : View.GONE);
		}
	}

	// オートスクロールボタン (OneTapScroller) の表示設定
	public static boolean isOneTapScrollerEnabled()
	{
		return EditorActivity.isOneTapScrollerEnabled(NtUserDefaults.getInstance());
	}

	/**
	 * This always returns false, whatever the feature flag and the userDefaults argument hold.
	 */
	public static boolean isOneTapScrollerEnabled(NtUserDefaults userDefaults)
	{
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.OneTapScroller))
			return false;
		return false;
	}

	/**
	 * Clearing the listeners drops the anonymous classes that hold a reference to this activity.
	 * Ids missing from the current layout are skipped.
	 */
	void resetBtnOnClickListeners(){
		int[] idList = {
			R.id.editor_commandbar_btn_done,
			R.id.editor_commandbar_btn_newdoc,
			R.id.editor_commandbar_btn_undo,
			R.id.editor_commandbar_btn_redo,
			R.id.editor_commandbar_btn_share,
			R.id.editor_commandbar_btn_anytime,
			R.id.editor_bottombar_pagelist_tab,
			R.id.editor_bottombar_pagelist_prev,
			R.id.editor_bottombar_pagelist_next,
			R.id.editor_bottombar_jumplist_change_tab,
			R.id.editor_bottombar_jumplist_tab,
			R.id.editor_bottombar_jumplist_prev,
			R.id.editor_bottombar_jumplist_next,
			R.id.editor_bottombar_pagelist_change_tab,
			R.id.editor_bottombar_dwindow,
		};
		for(int buttonId:idList){
			View v = findViewById(buttonId);
			if(v == null) {
				continue;
			}
			v.setOnClickListener(null);
		}
	}

	//================================================================
	// 初期化後に、ノートUIをノートに結びつける
	//================================================================
	void bindUIToDocument(final NtNoteController sheet, final Bundle savedInstanceState)
	{
		//---------------------------------------------
		// 各コントロールをシートに結びつける
		//---------------------------------------------
		{
			if (_dungeonMap != null) {
				_dungeonMap.bind(sheet);
			}
		}

		{
			if(_scrollButtonManager != null)
				_scrollButtonManager.bind(sheet);
		}

		{
			initPageList(sheet, savedInstanceState);
		}

		{
			initJumpList(sheet, savedInstanceState);
		}

		{
			// [ editor_title_text ]
			// ドキュメントの表題を設定
			TextView txv = (TextView)findViewById(R.id.editor_title_text);
			if(txv != null){
				// This assumes the sheet always has a document, since the title is read without a
				// null check.
				NtDocument doc = sheet.getDocument();
				txv.setText(doc.getDocumentTitleForUi());
			}
		}

		//---------------------------------------------
		// Viewportサイズ変更時のハンドラを登録する
		//---------------------------------------------
		{
			_onViewportSizeChangedHandler = new OnViewportSizeChangedHandler();
			sheet.onViewportSizeChangedEventListener.add(_onViewportSizeChangedHandler);
		}
	}

	//================================================================
	// コントロールの状態をドキュメントの状態に合わせます
	//================================================================
	void restoreControlStates()
	{
		// 元に戻す/やり直し
		{
			NtDocument doc = getDocument();
			if(doc != null) {
				doc.updateUndoRedoCommandState();
			}
		}


		// 試用モードでは「送る」を無効化する
		if(NtTrialManager.getInstance().isTrialMode()) {
			this._editorWindow.getCommandManager().enableCommand(NtCommand.CMD_SEND, NtCommandManager.Grayout.DISABLE);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public SizeF getDisplaySize() {
		// The size is the default display's full pixel size, not the size of this window.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return new SizeF(metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		CmLog.debug("EditorActivity.onPause");

		//---------------------------------------------
		// 終了処理
		//---------------------------------------------
		if(this.isFinishing()){
			CmLog.info("EditorActivity.onPause ... finishing.");
			NtDocument doc = getDocument();

			if(doc != null){
				NtNoteController sheet = doc.getMainSheet();

				if(sheet != null){
					// 録音の終了処理
					{
						VcRecordingsController recordController = sheet.getRecordingsController();
						if(recordController != null)
							recordController.handleCloseDocument();
					}

					{
						UnSoundUnitRecorder.handleCloseDocument();
					}
				}
			}

			UnTextUnitStateManager textStateManager = UnTextUnitStateManager.sharedInstance();
			if(textStateManager != null)
				textStateManager.requestSuspendProcess();

			// コラボ接続をログアウト

			if(doc != null && doc.isCollabo())
				CmTaskManager.getInstance().ensureRunOnBackground(new Runnable(){
					@Override
					public void run() {
						NsCollaboManager.getInstance().logoutRoomSocket();
					}},null,null);

			UiDialog.dismissAllDialogs();
		}

		{
			// Every pause suspends the document, whether or not the activity is finishing.
			NtDocument doc = getDocument();
			if(doc != null) {
				doc.onSuspend();
			}
		}

		// PAUSE時に表示中であればキャンセルとする
		if(_textUnitLocation != null && _textUnitLocation.isVisible()){

			View view = _textUnitLocation.getView();
			if(view != null && view.isShown()){

				_textUnitLocation.cancel();
			}
		}

		// pauseのたびにActivityの登録を解除する
		UiCurrentActivityManager.getInstance().unregisterActivity(this);

		_errorListener.onPause();
	}

	@Override
	public void onStart(){
		super.onStart();
	}



	/**
	 * An inner, non-static class, so it holds this activity and forwards viewport changes to it.
	 */
	private class OnViewportSizeChangedHandler implements ICmEventHandler<CmContext> {
		@Override
		public void invoke(CmContext arg) {
	    	EditorActivity.this.onViewportSizeChangedHandler();
		}
	}
}
