package com.zenvitec.nt;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.un.text.UnTextUnit;
import java.util.List;
import java.util.Map;

// ノートの振る舞いを司るコンポーネント
public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

	private	LaserPointerCanvas		_laserLayer;		// レーザーポインタ用レイヤ

	private	NoteMode	_saveNoteMode;
	private	boolean	_ignoreTextUnitFocus = false;
	private	boolean	_prepareTextMode = false;
	private	NoteMode	_currentNoteMode = NoteMode.NONE;
	private	NoteMode	_preModeOfText = NoteMode.NONE;
	boolean	_delaySelectTextUnit;
	private	NtFocusManager	_focusManager;

	/**
	 * NoteMode
	 */
	public enum NoteMode {
		NONE,
		PEN, ERASER, SELECT, TEXT, 
		VIEW, LIVE, LASER, JUMP_SETTING, ARRANGE, UNKNOWN;

		/**
		 * The int form is the ordinal, so reordering or inserting constants changes the stored
		 * "noteModeForSchool" values and the CMD_SET_NOTEMODE selections.
		 */
		public final int intValue() { return ordinal(); }
		private final static NoteMode[] MAP = NoteMode.values();
		public static NoteMode valueOf(int value) {
			// Out-of-range ints, including negatives, map to UNKNOWN instead of throwing; NONE is
			// ordinal 0.
			NoteMode mode = (value >= 0 && value < MAP.length)? MAP[value]: NoteMode.UNKNOWN;
			return mode;
		}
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

	private Map<String, Object> m_targetPersonalLayerInfo = null;
	private	boolean									m_isEditLayerEditable = false;
	private TargetLayerType							m_targetLayerType = TargetLayerType.EDIT;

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

}
