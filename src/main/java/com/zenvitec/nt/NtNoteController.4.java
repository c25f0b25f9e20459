package com.zenvitec.nt;
import android.graphics.PointF;
import android.net.Uri;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.IUnTextSettings;
import com.zenvitec.un.text.UnTextSettingsForceVerticalWriting;
import com.zenvitec.un.text.UnTextUnit;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Note最上位のルートコントローラ
 * Pageの集合と現在ページを持つ
 *
 **/
public class NtNoteController extends DfNoteController implements ICommandProcessor,INtAppFrame,UiDialog.Callback,INsDirectionHandler,INtController
{
	/* ====================================================================================================
	 *
	 * Class
	 *
	 * ==================================================================================================== */

	/**
	 * NotoVeco用動作モード
	 */
	public enum NoteMode
	{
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
		 * The values are cached once, so mapping from an int is not allocating each time.
		 */
		private static final NoteMode[] MAP = values();

		public int intValue()
		{
			return ordinal();
		}
		public static NoteMode valueOf(int value)
		{
			// Values outside the range, including negative ones, map to UNKNOWN instead of
			// throwing. This keeps intValue and valueOf consistent as long as the order of the
			// constants does not change.
			return (0<=value && value<MAP.length)?MAP[value]:UNKNOWN;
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
	/**
	 * 詳細画面モードかの設定
	 */
	private boolean _isDetailWindowMode = false;
	/**
	 * テキストモード準備中かの設定
	 */
	private boolean _prepareTextMode = false;

	/**
	 * 対象の個人レイヤー情報
	 */
	private Map<String,Object> m_targetPersonalLayerInfo = null;

	/**
	 * 編集レイヤーが編集可能かの判定
	 */
	private boolean m_isEditLayerEditable = false;

	/**
	 * 対象レイヤーの種別
	 */
	private TargetLayerType m_targetLayerType = TargetLayerType.EDIT; // レイヤー種別（デフォルトで編集とする

	/**
	 * 現在のテキストモード以前のモード.
	 */
	private NoteMode _preModeOfText = NoteMode.NONE;
	/**
	 * When true, the selection after leaving text mode is delayed until after the viewport post
	 * plus 50 ms.
	 */
	boolean _delaySelectTextUnit;

	/**
	 * ノート内のフォーカス管理クラス
	 */
	private NtFocusManager _focusManager;
}
