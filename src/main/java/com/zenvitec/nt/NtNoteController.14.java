package com.zenvitec.nt;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.ns.task.NsCollaboBgTaskForJoinClassNote;
import com.zenvitec.nt.direction.note.NtCheckIfJoinClassNoteDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolHiddenStudentNameChangeDirectionData;
import com.zenvitec.nt.direction.note.NtGroupListAppendUserDirectionData;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnitStateManager;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController
{
	public static class ContextDef
	{
		public static final String	INSERT_TEXT					= "insText";
		public static final String	INSERT_PAGE					= "insPage";
		public static final String	INSERT_DOCUMENT				= "insDoc";
		
	};
	
	class SearchTextContext
	{
		public IModel				searchFromModel;

		public boolean				findModel;
		public NtTextSearchPosition	resultRange;				// 前回検索した位置の範囲
		public IModel				resultModel;
		
		public boolean				cancelEnd;
	}
	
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

			// When either name is null the result is -1 for both argument orders, so the order of
			// such users is not consistent.
			if( xName != null && yName != null ){
				// Collator uses the default locale, so the name order follows the device language.
				Collator objCollator = Collator.getInstance();
				return objCollator.compare(xName, yName);
			}

			return -1;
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
	
	WeakReference<IModel>		_searchCurrentModel;
	NtTextSearchPosition		_searchCurrentPosition;
	boolean						_delaySelectTextUnit;

	private class UserDrawingStartHandler implements ICmEventHandler<Void>
	{
		@Override
		public void invoke(Void arg0)
		{
			onUserDrawingStart();
		}
	}
	private class UserDrawingEndHandler implements ICmEventHandler<Void>
	{
		@Override
		public void invoke(Void arg0)
		{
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
	 * A stand-alone page object: its id is the given page id, its bounds are an empty rectangle,
	 * and it has no parent, sprite or owner unit.
	 */
	public class NtBogusTaggableObject implements CtTaggableObject
	{
		String		_pageId;
		
		public NtBogusTaggableObject(String pageId)
		{
			_pageId = pageId;
		}
		
		@Override
		public CtObjectType getObjectType() {
			return CtObjectType.CT_OBJTYPE_PAGE;
		}

		@Override
		public CtTaggableObject getParentObject() {
			return null;
		}

		@Override
		public String getObjectId() {
			return _pageId;
		}

		@Override
		public RectEx getObjectBounds() {
			return new RectEx();
		}

		@Override
		public Sprite getObjectSprite() {
			return null;
		}
		
		@Override
		public CtTaggableObject getOwnerUnit() {
			return null;
		}
	}

	private class NoteNoNeedUpdatePageThumbnailUndo implements  INoNeedCurrentPageUndo
	{
	}
	private class NoNeedCurrentPageUndo implements INoNeedUpdatePageThumbnailUndo
	{
	}
	private static class NoteUndoPerformer extends NtControllerUndoPerformer
	{
		@Override
		public boolean checkUndoModelVersion(IModel undoModel)
		{			
			String modelType = undoModel.getModelType();
			int version = undoModel.getVersion();
			
			// Only version 1 of each known page undo type is accepted; any other version, or an
			// unknown type, is rejected, and only unknown types are logged.
			if(modelType.equals("pageundo")){
				return 1 == version;
			}else if(modelType.equals("addpagesundo")){
				return 1 == version;
			}else if(modelType.equals("removepagesundo")){
				return 1 == version;
			}else if(modelType.equals("movepageundo")){
				return 1 == version;
			}else if(modelType.equals("applytemplateundo")){
				return 1 == version;
			}else if(modelType.equals("schoolpagetypeundo")){
				return 1 == version;
			}else{
				CmLog.info("[" + modelType + "] unsupported version : "+version);
			}
			
			return false;
		}
	}
	
	private class UndoOrRedoEventListeners implements IUndoOrRedoEventHandler
	{
		List<IUndoOrRedoEventHandler>	_listeners;
		
		public UndoOrRedoEventListeners() {
			_listeners = new ArrayList<IUndoOrRedoEventHandler>();
		}

		void add(IUndoOrRedoEventHandler listener) {
			_listeners.add(listener);
		}
		void remove(IUndoOrRedoEventHandler listener) {
			_listeners.remove(listener);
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
			for(IUndoOrRedoEventHandler listener : _listeners) {
				listener.didUndoOrRedo(isUndo);
			}
		}
	}
	
	public static enum NoteMode
	{
		NONE,
		PEN, ERASER, SELECT, TEXT, VIEW, LIVE, LASER,
		JUMP_SETTING, ARRANGE,
		UNKNOWN;

		/**
		 * Values are cached once so valueOf(int) does not copy the array on each call.
		 */
		private static final NoteMode[] MAP = values();

		public int intValue()
		{
			return (int) ordinal();
		}

		static public NoteMode valueOf(int value)
		{
			// Out-of-range values, negatives included, map to UNKNOWN and never throw, e.g.
			// valueOf(99) gives UNKNOWN.
			NoteMode ret =
				(0 <= value) && (value < MAP.length) ? MAP[value] : UNKNOWN;
			return ret;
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

}
