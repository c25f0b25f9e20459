/*
 * Controls one sound button on a note page: it draws a record or play icon, opens a recorder when
 * the model has no ticket and a player when it has one, and stores ticket, record id, media id,
 * url and author info in its model. Focus (setFocus) and taps decide between playing and
 * recording, and closePlayer and closeRecorder tear the panel down and clear the active unit in
 * the note's shared sound unit manager. Model changes go through setTicket, setRecordId and
 * setMediaId, which can add an undo model to an EditContext and send a collaboration direction.
 * Undo and redo call them with no EditContext but still send directions; received directions call
 * them with neither. isPlaying and isRecording are null checks on the lazily created player_ and
 * recorder_, which the close methods clear on the UI thread.
 */
package com.zenvitec.un.sound;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.media.MediaUploadedEventContext;
import com.zenvitec.media.MediaUploadingEventContext;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.service.MediaGetMediaFile;
import com.zenvitec.media.ui.UnMediaPlayer;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsRoomSettingChangedEventContext;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.INtAppFrame;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtLayerChangedEventContext;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUnitEditUserInfoView;
import com.zenvitec.nt.NtUnitStateManager;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.un.sound.direction.UnSoundUnitMediaIdDirectionData;
import com.zenvitec.un.sound.direction.UnSoundUnitRecordIdDirectionData;
import com.zenvitec.un.sound.direction.UnSoundUnitTicketDirectionData;
import com.zenvitec.un.util.UnGeoPropUndoSupport;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

public class UnSoundUnit extends NtUnitController implements INsDirectionHandler
{
	boolean				registerCollabo_;		/// コラボのハンドラを登録したか否か
	boolean				pressing_;				///タップしている間だけtrue
	boolean				tapEventListenerAdded_;	///タップイベントリスナ登録してるかどうか
	/**
	 * Read once by setFocus's UI-thread task and then reset to false, so it only affects the next
	 * focus on a unit that already has a ticket.
	 */
	boolean				pauseWhenFocused_;		/// フォーカスを取った時に、一時停止状態で開始するか否か
	
	/**
	 * Non-null from record() until closeRecorder's UI task runs, and isRecording reports exactly
	 * this.
	 */
	UnSoundUnitRecorder				recorder_;
	/**
	 * Created inside play()'s UI task and cleared by closePlayer, so a paused player still makes
	 * isPlaying true.
	 */
	UnMediaPlayer					player_;
	/**
	 * Built lazily by addTapEventListener and set back to null on removal, so every add after a
	 * removal registers a new listener object.
	 */
	TapListener						tapListener_;
	/**
	 * True only while viewportListener_ is registered with the interactive event manager; it keeps
	 * addViewportListener and removeViewportListener from adding or removing twice.
	 */
	boolean							viewportListenerAdded_;
	ViewportListener				viewportListener_;
	
	/**
	 * Model type passed to newModel in createSoundUnitModel.
	 */
	public static final String		MODELTYPE = "$soundunit";
	
	/**
	 * アクセス用スレッドセーフなdefinition定義クラス
	 *
	 */
	public static class ModelDef extends NtUnitController.ModelDef
	{
		/**
		 * Property keys behind getTicket, getRecordId, getMediaId, getUrl and getAuthorInfo;
		 * whether TICKET is present decides between play and record everywhere in this class.
		 */
		public static final String		RECORD_ID = "recordId";
		public static final String		MEDIA_ID = "mediaId";
		public static final String		URL = "url";	
		public static final String		TICKET = "ticket";
		/**
		 * The JSON array holds its elements in the order of the MMJ index constants, with the date
		 * in seconds since the epoch, as written by recordingCompleted.
		 */
		public static final String		AUTHOR_INFO = "authorInfo";		/// 作成ユーザー情報（userId, roomId, date)を保持（JSON文字列）
		public static final int	  		VERSION_1 = 1;
	}
	
	public static class ContextDef extends NtUnitController.ContextDef
	{
		public static final String		TICKET = "ticket";		/// ファイルの識別子
		public static final String		RECT = "rect";
		public static final String		URL = "url";
		public static final String IMPORT_FILE_PATH = "importFilePath";
	}
	
	/**
	 * Positions in the author info JSON array; recordingCompleted writes userId, roomId and date
	 * in this order, and collectSelectedAuthorInfos reads them back by these indexes, so both
	 * sides must change together.
	 */
	static final int MMJ_SOUND_UNIT_AUTHOR_INFO_INDEX_USERID			= 0;
	static final int MMJ_SOUND_UNIT_AUTHOR_INFO_INDEX_ROOMID			= 1;
	static final int MMJ_SOUND_UNIT_AUTHOR_INFO_INDEX_DATE				= 2;

	/**
	 * UnSoundUnitのモデルを生成します。
	 * 
	 */
	public static IModel createSoundUnitModel(IModelManager modelMgr){
		// The model gets version 1, the value of ModelDef.VERSION_1, and a fresh local unit id; no
		// ticket is set, so a new unit starts in record mode.
		IModel model = modelMgr.newModel(UnSoundUnit.MODELTYPE);
		model.setVersion(1);
		String unitId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
		model.setProperty("unitId", unitId);
		return model;
	}
	
	/**
	 * 現在編集中のノートから、選択中のサウンドユニットを取得します
	 */
	public static UnSoundUnit getFocusedSoundUnit(){
		// Returns null as soon as any link in the chain is missing: no editor window, no document,
		// no main sheet, no focus unit, or a focus unit of another type.
		UnSoundUnit unit = null;
		NtEditorWindowController ctlr = NtEditorWindowController.getInstance();
		if(ctlr != null){
			NtDocument document = ctlr.getDocument();
			if(document != null){
				NtNoteController note = document.getMainSheet();
				if(note != null){
					NtUnitController focusUnit = note.getFocusUnit();
					if(focusUnit != null && focusUnit instanceof UnSoundUnit){
						unit = (UnSoundUnit) focusUnit;
					}
				}
			}
		}
		return unit;
	}
	/**
	 * Static and shared by every sound unit; record() stores the unit just before it requests
	 * RECORD_AUDIO, so the most recent caller is the one held.
	 */
	static UnSoundUnit		s_permissionCheckUnit_;
	/**
	 * 権限チェック時に、状態変化をupdateSpriteするためにチェックユニットを退避
	 * 
	 */
	public static void setPermissionCheckUnit(UnSoundUnit unit){ s_permissionCheckUnit_ = unit; }
	public static UnSoundUnit getPermissionCheckUnit(){ return s_permissionCheckUnit_; }
	
	public UnSoundUnit(ControllerContext ctx, IModel model, String name) {
		super(ctx, model, name);
	}


	/**
	 * The flags are cleared first, so the registerCollaboHandler call below and the later listener
	 * adds each do their first registration.
	 */
	@Override
	protected void init(ControllerContext ctx) {
		super.init(ctx);
		
		registerCollabo_ = false;
		pressing_ = false;
		tapEventListenerAdded_ = false;
		pauseWhenFocused_ = false;
		viewportListenerAdded_ = false;
		
		registerCollaboHandler();
		
		updateSprite();
		
		// Only a unit on the current page joins the sound unit manager now; units on other pages
		// join later in pageActivated.
		if (pageController().isCurrentPage()) {
			getUnitManager().enlistSoundUnit(this);
		}
	}
	

	/**
	 * Adding the unit to the state manager is posted to the UI thread here, while pageActivated
	 * makes the same call directly with a null page controller.
	 */
	@Override
	protected void initAfter(ControllerContext ctx, int modelIndex) {
		super.initAfter(ctx, modelIndex);

		Runnable updateStateTask = new Runnable(){
			public void run() {
				NtUnitStateManager unitState = NtUnitStateManager.sharedInstance();
			    unitState.addUnitInPage(UnSoundUnit.this, pageController());
			}};
			
		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(updateStateTask);
	}


	@Override
	public void preDestroyController(ControllerContext ctx) {
		
		// The direction handler is removed first, so this unit stops receiving directions before
		// its player and recorder are closed and it leaves the sound unit manager.
		unregisterCollaboHandler();
		
		if(isPlaying()){ // 再生中なら停止
			closePlayer();
		}
		if(isRecording()) {
			closeRecorder();
		}
		
		getUnitManager().delistSoundUnit(this);
		
		super.preDestroyController(ctx);
	}

	@Override
	public void destroyController(ControllerContext ctx) {
		// Pairs with addUnitInPage from initAfter and pageActivated.
		NtUnitStateManager unitState = NtUnitStateManager.sharedInstance();
	    unitState.removeUnitInPage(this);
		
		super.destroyController(ctx);
	}

	/**
	 * The manager belongs to the note controller, so every sound unit of one note shares it and
	 * its setActiveUnit value.
	 */
	private UnSoundUnitManager getUnitManager(){
		NtNoteController noteCtlr = getNoteController();
		return noteCtlr.getSoundUnitManager();
	}
	
	
	/**
	 * Dispatches by undo model type; these are the five types that registerPerformer binds, and
	 * any other type is only logged.
	 */
	@Override
	public void performUndoOrRedo(boolean isUndo, IModel undoModel) {
		String modelType = undoModel.getModelType();
		if(modelType.equals(UndoModelDef.MODELTYPE_SOUND_UNIT)){
			performSoundUnitUndoUndoOrRedo(isUndo, undoModel);
		}
		else if(modelType.equals(UndoModelDef.MODELTYPE_GEOPROP)){
			performGeopropUndoOrRedo(isUndo, undoModel);
		}
		else if(modelType.equals(UndoModelDef.MODELTYPE_TICKET)) {
			performTicketUndoOrRedo(isUndo, undoModel);
		}
		else if(modelType.equals(UndoModelDef.MODELTYPE_RECORD_ID)){
			performRecordIdUndoOrRedo(isUndo, undoModel);
		}
		else if(modelType.equals(UndoModelDef.MODELTYPE_MEDIA_ID)) {
			performMediaIdUndoOrRedo(isUndo, undoModel);
		}else{
			CmLog.debug("unkown undo model type (%s)", modelType);
		}
	}
	
	/**
	 * Restores all five properties at once by writing the model directly, without an undo entry or
	 * a direction, unlike the per-field handlers below.
	 */
	void performSoundUnitUndoUndoOrRedo(boolean isUndo, IModel undoModel) {
		
		String ticket;
		String recordId;
		String mediaId;
		String url;
		String authorInfo;
		if(isUndo){
			// The values are read from undoModel under the old/new undo keys.
			// A value that comes back null is skipped and the current property is left
			// as it is.
			ticket = undoModel.getPropertyAsString(UndoModelDef.OLD_TICKET);
			recordId = undoModel.getPropertyAsString(UndoModelDef.OLD_RECORD_ID);
			mediaId = undoModel.getPropertyAsString(UndoModelDef.OLD_MEDIA_ID);
			url = undoModel.getPropertyAsString(UndoModelDef.OLD_URL);
			authorInfo = undoModel.getPropertyAsString(UndoModelDef.OLD_AUTHOR_INFO);
		}
		else{
			ticket = undoModel.getPropertyAsString(UndoModelDef.NEW_TICKET);
			recordId = undoModel.getPropertyAsString(UndoModelDef.NEW_RECORD_ID);
			mediaId = undoModel.getPropertyAsString(UndoModelDef.NEW_MEDIA_ID);
			url = undoModel.getPropertyAsString(UndoModelDef.NEW_URL);
			authorInfo = undoModel.getPropertyAsString(UndoModelDef.NEW_AUTHOR_INFO);
		}
		
		// 取り出した値をプロパティ値に設定する
		// String の場合は常に null のチェックが必要（おかしなUndoモデルの場合に対処するため）
		if (ticket != null) {
			_model.setProperty(ModelDef.TICKET, ticket);
		}
		if (recordId != null) {
			_model.setProperty(ModelDef.RECORD_ID, recordId);
		}
		if (mediaId != null) {
			_model.setProperty(ModelDef.MEDIA_ID, mediaId);
		}
		if (url != null) {
			_model.setProperty(ModelDef.URL, url);
		}
		if (authorInfo != null) {
			_model.setProperty(ModelDef.AUTHOR_INFO, authorInfo);
		}
		
		// 表示反映
		updateSprite();
		
		// 再生中の曲の URL が変わる場合に備えて player も update
		updatePlayer();
		updateRecorder();
	}
	
	/**
	 * Geometry is written back first, then the sprite is sized and redrawn, then any open player
	 * or recorder panel is repositioned to follow the unit.
	 */
	private void performGeopropUndoOrRedo(boolean isUndo, IModel undoModel) {
		
		UnGeoPropUndoSupport.performUndo(this, undoModel, isUndo);
		setSpriteGeometry(new GeometricProps());
		updateSprite();
		
		// 再生中の Player の位置を追従させる
		updatePlayer();
		updateRecorder();
	}

	
	void performTicketUndoOrRedo(boolean isUndo, IModel undoModel) {
		// Undo reads the OLD_ keys and redo reads the NEW_ keys; bSendDirection is true, so
		// collaborators receive the restored value too.
		String authorInfoKey = isUndo ? UndoModelDef.OLD_AUTHOR_INFO : UndoModelDef.NEW_AUTHOR_INFO;
		String ticketKey     = isUndo ? UndoModelDef.OLD_TICKET      : UndoModelDef.NEW_TICKET;
		String ticket        = undoModel.getPropertyAsString(ticketKey);
		String authorInfo    = undoModel.getPropertyAsString(authorInfoKey);
		setTicket(ticket, authorInfo, null, true);
		
		updateSprite();
	}
	
	/**
	 * Undo and redo both go through setRecordId, which also rewrites URL and leaves the media id
	 * untouched.
	 */
	void performRecordIdUndoOrRedo(boolean isUndo, IModel undoModel) {
		String recordIdKey = isUndo ? UndoModelDef.OLD_RECORD_ID : UndoModelDef.NEW_RECORD_ID;
		String urlKey      = isUndo ? UndoModelDef.OLD_URL       : UndoModelDef.NEW_URL;
		String recordId = undoModel.getPropertyAsString(recordIdKey);
		String url      = undoModel.getPropertyAsString(urlKey);
		setRecordId(recordId, url, null, true);
		
		updateSprite();
	}

	/**
	 * setMediaId stores OLD_RECORD_ID but never NEW_RECORD_ID. On redo the record id is therefore
	 * null and the media id path runs. On undo of a change that replaced a record id, that id and
	 * its url are restored through setRecordId instead.
	 */
	void performMediaIdUndoOrRedo(boolean isUndo, IModel undoModel) {
		String recordIdKey = isUndo ? UndoModelDef.OLD_RECORD_ID : UndoModelDef.NEW_RECORD_ID;
		String mediaIdKey  = isUndo ? UndoModelDef.OLD_MEDIA_ID  : UndoModelDef.NEW_MEDIA_ID;
		String urlKey      = isUndo ? UndoModelDef.OLD_URL       : UndoModelDef.NEW_URL;
		String recordId = undoModel.getPropertyAsString(recordIdKey);
		String mediaId  = undoModel.getPropertyAsString(mediaIdKey);
		String url      = undoModel.getPropertyAsString(urlKey);
		if (recordId != null) {
			setRecordId(recordId, url, null, true);
		}
		else {
			setMediaId(mediaId, url, null, true);
		}
		
		updateSprite();
	}
	

	/**
	 * Short property keys for undo models, in OLD_/NEW_ pairs; the *_OLD_VALUE and *_NEW_VALUE
	 * names hold the same strings as the matching OLD_/NEW_ keys, so either name reads the same
	 * property.
	 */
	class UndoModelDef{
		public static final String MODELTYPE_SOUND_UNIT = "soundUnitUndo";
		public static final String MODELTYPE_GEOPROP = "soundUnitGeopropUndo";
		public static final String MODELTYPE_TICKET = "soundUnitTicket";		
		public static final String MODELTYPE_RECORD_ID = "soundUnitRecordId";
		public static final String MODELTYPE_MEDIA_ID = "soundUnitMediaId";
		
		
		/**
		 * checkUndoModelVersion accepts only these exact values, so raising one makes undo models
		 * stored under the earlier version be reported as unsupported.
		 */
		public static final int VERSION_LATEST_SOUND_UNIT = 1;
		public static final int VERSION_LATEST_GEOPROP = 1;
		public static final int VERSION_LATEST_TICKET = 1;
		public static final int VERSION_LATEST_RECORD_ID = 1;
		public static final int VERSION_LATEST_MEDIA_ID = 1;
		
		public static final String OLD_TICKET = "ot";
		public static final String NEW_TICKET = "nt";
		public static final String OLD_RECORD_ID = "or";
		public static final String NEW_RECORD_ID = "nr";
		public static final String OLD_MEDIA_ID = "om";
		public static final String NEW_MEDIA_ID = "nm";
		public static final String OLD_URL = "ou";
		public static final String NEW_URL = "nu";
		public static final String OLD_AUTHOR_INFO = "oa";
		public static final String NEW_AUTHOR_INFO = "na";
		
		public static final String OLD_X = "ox";
		public static final String NEW_X = "nx";
		public static final String OLD_Y = "oy";
		public static final String NEW_Y = "ny";
		public static final String OLD_WIDTH = "ow";
		public static final String NEW_WIDTH = "nw";
		public static final String OLD_HEIGHT = "oh";
		public static final String NEW_HEIGHT = "nh";
		public static final String OLD_ROTATION = "or";
		public static final String NEW_ROTATION = "nr";

		public static final String TICKET_OLD_VALUE = "ot";
		public static final String TICKET_NEW_VALUE = "nt";
		public static final String RECORD_ID_OLD_VALUE = "or";
		public static final String RECORD_ID_NEW_VALUE = "nr";
		public static final String MEDIA_ID_OLD_VALUE = "om";
		public static final String MEDIA_ID_NEW_VALUE = "nm";
		public static final String URL_OLD_VALUE = "ou";
		public static final String URL_NEW_VALUE = "nu";
		public static final String AUTHOR_INFO_OLD_VALUE = "oa";
		public static final String AUTHOR_INFO_NEW_VALUE = "na";
	}

	
	
	/** UnSoundUnitUndoPerformer の実装クラス */
	private static class UnSoundUnitUndoPerformer extends NtControllerUndoPerformer{
		
		/**
		 * A single instance serves all five undo model types; it only decides whether a stored
		 * undo model's version is the current one.
		 */
		public UnSoundUnitUndoPerformer(){
			super();
		}
		
		
		@Override
		public boolean checkUndoModelVersion(IModel undoModel) {
			String modelType = undoModel.getModelType();
			int version = undoModel.getVersion();
			
			if(modelType.equals(UndoModelDef.MODELTYPE_SOUND_UNIT)){
				return (version == UndoModelDef.VERSION_LATEST_SOUND_UNIT) ? true : false;
			}
			else if(modelType.equals(UndoModelDef.MODELTYPE_GEOPROP)){
				return (version == UndoModelDef.VERSION_LATEST_GEOPROP) ? true : false;	
			}
			else if(modelType.equals(UndoModelDef.MODELTYPE_TICKET)){
				return (version == UndoModelDef.VERSION_LATEST_TICKET) ? true : false;
			}
			else if(modelType.equals(UndoModelDef.MODELTYPE_RECORD_ID)){
				return (version == UndoModelDef.VERSION_LATEST_RECORD_ID) ? true : false;
			}
			else if(modelType.equals(UndoModelDef.MODELTYPE_MEDIA_ID)){
				return (version == UndoModelDef.VERSION_LATEST_MEDIA_ID) ? true : false;
			}
			else{
				CmLog.info("unknown undo model type (%s)", modelType);
				return false;
			}
		}
	}

	
	/** アンドゥパフォーマーを登録 */
	public static void registerPerformer(IModelManager targetModelMgr){
		// One performer object is bound to every type that performUndoOrRedo handles.
		UnSoundUnit.UnSoundUnitUndoPerformer performer
			= new UnSoundUnit.UnSoundUnitUndoPerformer();
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_SOUND_UNIT, performer);
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_GEOPROP, performer);
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_TICKET, performer);
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_RECORD_ID, performer);
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_MEDIA_ID, performer);
	}

	
	
	/** アンドゥパフォーマーの登録を解除 */
	public static void unregisterPerformer(IModelManager targetModelMgr){
		// Binds null to each type, and must list the same five types as registerPerformer.
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_SOUND_UNIT, null);
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_GEOPROP, null);
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_TICKET, null);
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_RECORD_ID, null);
		targetModelMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_MEDIA_ID, null);
	}

	
	@Override
	public void paperSizeChanged(DfPageController pageController) {
		updateSprite();
	}
	
	/**
	 * Reflects whether a player object exists, not whether audio is actually sounding.
	 */
	public boolean isPlaying(){
		return (player_ != null);
	}
	public boolean isRecording(){
		return (recorder_ != null);
	}
	
	// フォーカスを取った時、チケットがあれば再生、なければ録音を開始する
	@Override
	public void setFocus(NtFocusOption option){
		// The listeners are added at once, and the play-or-record decision runs on the UI thread.
		// With a ticket, the unit plays, paused if pauseWhenFocused_ is set. Without a ticket, and
		// unless another user is editing the unit, it records when isRecordable passes and
		// otherwise gives up focus.
		super.setFocus(option);
		addTapEventListener();
		addViewportListener();
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				String ticket = getTicket();
				if(ticket != null){
					play(pauseWhenFocused_);
					pauseWhenFocused_ = false;
				}
				//　ロックされていたら再生も録音も開かない  
				else if(!NtUnitStateManager.sharedInstance().isEdittingByOtherUsers(getUnitId())) {
					if(isRecordable()){
						record();
					}
					else{
						// Of all the reasons isRecordable can fail, only an ongoing global
						// recording shows a dialog, and focus is dropped after it is confirmed;
						// every other reason drops focus silently.
						if (VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {	
							CmUtils.confirmDialog(NtEditorWindowController.getCurrentActivity(),
									R.string.CANNOT_EXECUTE_IN_RECORDING, 
									0, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
												public void run() {
													getAppFrame().requestKillFocus();
												}});
										}
									});
						}
						else {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
								public void run() {
									getAppFrame().requestKillFocus();
								}});
						}
					}
				}
			}
		});
	}
	
	@Override
	public void killFocus(boolean forDescendant){
		// The listeners are removed before super.killFocus, so no tap or resize reaches this unit
		// after it has lost focus.
		removeTapEventListener();
		removeViewportListener();
		super.killFocus(forDescendant);
		
		// スプライト更新をわずかに遅らせる
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
			public void run() {
				updateSprite();
			}}, 10);
	}

	@Override
	public void pageActivated(DfPageController pageController) {
		super.pageActivated(pageController);
		// Mirrors init and initAfter for a page that becomes current: the unit rejoins the sound
		// unit manager and the state manager, then redraws.
		getUnitManager().enlistSoundUnit(this);
		NtUnitStateManager unitState = NtUnitStateManager.sharedInstance();
	    unitState.addUnitInPage(UnSoundUnit.this, null);
		updateSprite();
	}
	
	@Override
	public void pageDeactivating(DfPageController pageController) {
		// Mirrors preDestroyController apart from the direction handler, which stays registered
		// while the page is inactive.
		super.pageDeactivating(pageController);
		
		NtUnitStateManager unitState = NtUnitStateManager.sharedInstance();
		unitState.removeUnitInPage(this);
		
		if(isPlaying()){ // 再生中なら停止
			closePlayer();
		}
		if(isRecording()){
			closeRecorder();
		}

		
		getUnitManager().delistSoundUnit(this);
	}

	@Override
	public void setGeometricProps(GeometricProps geometricProps, EditContext editContext, GeometricPropsOption geometricPropsOption) {
		// The sprite is redrawn only when the size changed, but the edit-user info view's layout
		// label is refreshed either way.
		boolean updated = setGeometricPropsNoUpdate(geometricProps, editContext);

		if (updated) {
			updateSprite();
		}
		
		NtUnitEditUserInfoView editView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
		if(editView != null){
			editView.updateLayoutLabelWithUnit(this);
		}
	
		return;
	}

	/**
	 * The undo model is filled before any setter runs, while the unit still holds its old
	 * geometry, and pushUndoInfo receives the new props for the other side.
	 */
	private boolean setGeometricPropsNoUpdate(GeometricProps geometricProps, EditContext editContext) {

		boolean updated = true;
		
		// Undo モデルを作成
		if (editContext != null) {
			IModel undoModel = UnSoundUnit.UnSoundUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_GEOPROP, UndoModelDef.VERSION_LATEST_GEOPROP);
			// 現在の情報を登録
			UnGeoPropUndoSupport.pushUndoInfo(this, undoModel, geometricProps);
			editContext.addUndo(undoModel, true);
		}
		
		// Only a size change makes the result true. For example, a pure move with origin set and
		// size null returns false, so setGeometricProps skips updateSprite and only
		// setSpriteGeometry moves the sprite.
		if (geometricProps.size != null) {
			setHeight(geometricProps.size.height);
			setWidth(geometricProps.size.width);
		}
		else {
			// サイズ変更がない場合はスプライトを更新しない
			updated = false;
		}
		if (geometricProps.origin != null) {
			setX(geometricProps.origin.x);
			setY(geometricProps.origin.y);
		}
		if (geometricProps.rotation != null) {
			setRotation(geometricProps.rotation.floatValue());
		}

		if(geometricProps.contentScale != null) {
			setContentScale(geometricProps.contentScale.floatValue());
		}
		
		setSpriteGeometry(geometricProps);
		
		return  updated;
	}
	
	/***
	 * ジオメトリを設定し、親に変更を通知する
	 */
	private boolean setGeometricPropsSelf(GeometricProps geometricProps, EditContext editContext){
			
		// Returns the result of notifyGeometricPropsChangedToParent rather than the local
		// size-change flag.
		boolean updated = setGeometricPropsNoUpdate(geometricProps, editContext);
		
		// 親に情報を送る
		updated = notifyGeometricPropsChangedToParent(geometricProps, editContext);
		
		return updated;
	}
	
	
	
	/**
	 * Reports a change unless the old and new tickets are both non-null, the new one is non-empty
	 * and they are equal. For example, "A" to "A" returns false and writes nothing, while null to
	 * null returns true, deletes TICKET again and sends a direction. An empty ticket or author
	 * info deletes the property instead of storing "".
	 */
	boolean setTicket(String ticket, String authorInfo, EditContext editContext
			, boolean bSendDirection)
    {
		String oldTicket = getTicket();
		String oldAuthorInfo = getAuthorInfo();
		
        boolean stateChanged = true;        
        if (oldTicket != null && ticket != null 
        	&& ticket.length() != 0 && oldTicket.equals(ticket)) {
            stateChanged = false;
        }
        else{
        	if (editContext != null) {
        		IModel undoModel = createTicketUndoModel();
        		undoModel.setProperty(UndoModelDef.OLD_TICKET, oldTicket);
        		undoModel.setProperty(UndoModelDef.NEW_TICKET, ticket);
        		undoModel.setProperty(UndoModelDef.OLD_AUTHOR_INFO, oldAuthorInfo);
        		undoModel.setProperty(UndoModelDef.NEW_AUTHOR_INFO, authorInfo);
        		editContext.addUndo(undoModel, true);
        	}
        	if(ticket != null && ticket.length() > 0) {
	        		_model.setProperty(ModelDef.TICKET, ticket);
	        	}
	        	else {
	        		_model.deleteProperty(ModelDef.TICKET);
	        	}
	        	if(authorInfo != null && authorInfo.length() > 0) {
	        		_model.setProperty(ModelDef.AUTHOR_INFO, authorInfo);
	        	}
	        	else {
	        		_model.deleteProperty(ModelDef.AUTHOR_INFO);
	        	}
	        // Sent only for real changes and only when bSendDirection is true;
	        // handleTicketDirection passes false, so a received direction is not sent back out.
	        if(bSendDirection && isDirectable()) {
	        	
	        	//directionを送信
	            UnSoundUnitTicketDirectionData dirData =
	                UnSoundUnitTicketDirectionData.newDirectionDataWithModelManager(getModelManager());
	            dirData.setTicket(ticket);
	            dirData.setAuthorInfo(authorInfo);
	            this.sendTicketDirection(dirData);
	        }
        	updateSprite();
        }
        
        return stateChanged;
    }

    
	/**
	 * Reports no change only when a record id is present and the media ids are equal and non-null;
	 * with no record id, even an unchanged media id is rewritten. Any change deletes RECORD_ID and
	 * stores MEDIA_ID and URL as given, nulls included. The undo model keeps OLD_RECORD_ID so that
	 * undo can bring the record id back.
	 */
	boolean setMediaId(String mediaId, String url, EditContext editContext, boolean bSendDirection) {
		
		String recordId = getRecordId();
		String oldMediaId = getMediaId();
		String oldURL = getUrl();		
		
		boolean stateChanged = true;
		if (recordId != null && oldMediaId != null && mediaId != null
        	&& oldMediaId.equals(mediaId)) {
            stateChanged = false;
        }
		else{
			if (editContext != null) {
				IModel undoModel = createMediaIdUndoModel();
				undoModel.setProperty(UndoModelDef.OLD_RECORD_ID, recordId);
				undoModel.setProperty(UndoModelDef.OLD_MEDIA_ID, oldMediaId);
				undoModel.setProperty(UndoModelDef.NEW_MEDIA_ID, mediaId);
				undoModel.setProperty(UndoModelDef.OLD_URL, oldURL);
				undoModel.setProperty(UndoModelDef.NEW_URL, url);
				editContext.addUndo(undoModel, true);
			}
			_model.setProperty(ModelDef.MEDIA_ID, mediaId);
			_model.deleteProperty(ModelDef.RECORD_ID);
			_model.setProperty(ModelDef.URL, url);
			
			if(bSendDirection && isDirectable()) {
	            UnSoundUnitMediaIdDirectionData dirData = UnSoundUnitMediaIdDirectionData.newDirectionDataWithModelManager(getModelManager());
	            dirData.setMediaId(mediaId);
	            dirData.setUrl(url);
	            this.sendMediaIdDirection(dirData);
	        }
			updateSprite();
		}

	    return stateChanged;
    }
	
    IModel createMediaIdUndoModel() {
		IModel undoModel = UnSoundUnitUndoPerformer.makeNewUndoModelForController(this,
	                UndoModelDef.MODELTYPE_MEDIA_ID, 
	                UndoModelDef.VERSION_LATEST_MEDIA_ID);
	    
	    return undoModel;
    }

	/**
	 * Writes the record id and url but leaves MEDIA_ID untouched; it is reached from the upload
	 * event in listenBroadcast, from received directions and from undo.
	 */
	boolean setRecordId(String recordId, String url, EditContext editContext, boolean bSendDirection) {
		
		String oldRecordId = getRecordId();
		String oldURL = getUrl();		
		
		boolean stateChanged = true;
		if (oldRecordId != null && recordId != null
        	&& oldRecordId.equals(recordId)) {
            stateChanged = false;
        }
		else{
			if (editContext != null) {
				IModel undoModel = createRecordIdUndoModel();
				undoModel.setProperty(UndoModelDef.OLD_RECORD_ID, oldRecordId);
				undoModel.setProperty(UndoModelDef.NEW_RECORD_ID, recordId);
				undoModel.setProperty(UndoModelDef.OLD_URL, oldURL);
				undoModel.setProperty(UndoModelDef.NEW_URL, url);
				editContext.addUndo(undoModel, true);
			}
			
			_model.setProperty(ModelDef.RECORD_ID, recordId);
			_model.setProperty(ModelDef.URL, url);
			
			if(bSendDirection && isDirectable()) {
	            UnSoundUnitRecordIdDirectionData dirData = UnSoundUnitRecordIdDirectionData.newDirectionDataWithModelManager(getModelManager());
	            dirData.setRecordId(recordId);
	            dirData.setUrl(url);
	            this.sendRecordIdDirection(dirData);
	        }
			updateSprite();
		}

	    return stateChanged;
    }
	
	
	IModel createTicketUndoModel() {
		IModel undoModel = UnSoundUnitUndoPerformer.makeNewUndoModelForController(this,
	                UndoModelDef.MODELTYPE_TICKET, 
	                UndoModelDef.VERSION_LATEST_TICKET);
	    
	    return undoModel;
	}
	IModel createRecordIdUndoModel() {
		IModel undoModel = UnSoundUnitUndoPerformer.makeNewUndoModelForController(this,
	                UndoModelDef.MODELTYPE_RECORD_ID, 
	                UndoModelDef.VERSION_LATEST_RECORD_ID);
	    
	    return undoModel;
	}
	
	/**
	 * Set before focus is requested so that setFocus opens the player paused instead of starting
	 * playback.
	 */
	void setPauseWhenFocused(boolean pauseWhenFocused){
		pauseWhenFocused_ = pauseWhenFocused;
	}
	
	// ブロードキャストイベントをリッスン
	@Override
	public boolean listenBroadcast(BroadcastContext context) {
		// Tool mode changes go to the manager, upload events for this unit's ticket redraw it or
		// store the record id, and layer or room-setting changes close the player and finish any
		// recording. Every event is also passed to super, and the result is the OR of both.
		boolean consumedEvent = false;
		
		if(context instanceof NtToolModeChangedContext) {
			NtToolModeChangedContext nc = (NtToolModeChangedContext) context;
			
			UnSoundUnitManager unitMgr = this.getUnitManager();
			unitMgr.handleToolModeChangeEvent(nc);
		}
		else if (context instanceof MediaUploadedEventContext) {
			MediaUploadedEventContext mediaCtx = (MediaUploadedEventContext) context;
			String ticket = getTicket();
			// Events are matched by ticket, so a unit without a ticket ignores every upload event.
			if (ticket != null && mediaCtx.ticket != null && ticket.equals(mediaCtx.ticket)) {
				updateSprite();
			}
		}
		else if (context instanceof MediaUploadingEventContext) {
			MediaUploadingEventContext mediaCtx = (MediaUploadingEventContext) context;
			String ticket = getTicket();
			if (ticket != null && mediaCtx.ticket != null && ticket.equals(mediaCtx.ticket)) {
				String recordId = mediaCtx.recordId;
				String url = mediaCtx.url;
				// Any exception in this chain is only logged; if setRecordId throws, the save flag
				// and the completion notice to the upload manager are skipped.
				try {
					setRecordId(recordId, url, null, true);
					NtDocument doc = getDocument();
					doc.setSaveOnEnd(true);
					MediaUploadManager.SharedInstance().setRecordIdNotificationCompletedToUploadData(ticket);
				} catch (Exception e) {
					CmLog.debug(e.toString());
				}
				
			}
		}
		else if (context instanceof NtLayerChangedEventContext) {
			if (isPlaying()) {
				closePlayer();
			}
			if (isRecording()) {
				recorder_.recordingCompleteIfNeed();
			}
		}
		else if (context instanceof NsRoomSettingChangedEventContext) {
			if (isPlaying()) {
				closePlayer();
			}
			if (isRecording()) {
				recorder_.recordingCompleteIfNeed();
			}
		}

		
		boolean baseConsumedEvent = super.listenBroadcast(context);
		
		consumedEvent = consumedEvent || baseConsumedEvent;
		
		return consumedEvent;
	}
	
	/**
	 * Null means the unit is in record mode for updateSprite, setFocus and the tap handlers.
	 */
	String getTicket() {
		return _model.getPropertyAsString(ModelDef.TICKET);
	}
	
	String getAuthorInfo() {
		return _model.getPropertyAsString(ModelDef.AUTHOR_INFO);
	}
	
    public String getRecordId() {
        return _model.getPropertyAsString(ModelDef.RECORD_ID);
    }
    
    public String getMediaId() {
        return _model.getPropertyAsString(ModelDef.MEDIA_ID);
    }

    public String getUrl() {
        return _model.getPropertyAsString(ModelDef.URL);
    }
	
	/**
	 * プレイヤーを閉じます。ただし、すでにプレイヤーが開いている場合のみ閉じます。
	 * 
	 */
	public void requestClosePlayer()
	{
		// Only delegates to closePlayer, which posts its work to the UI thread.
		closePlayer();
	}
	
	File getCacheFolder()
	{
		return VcUtil.getCacheDir();
	}

	/**
	 * The name comes from the ticket plus ".m4a", so recordingCompleted writes and play prepares
	 * the same file; without a ticket it is null.
	 */
	String getCacheFileName(){
		String ticket = getTicket();
		if(ticket == null)
			return null;
		return MediaUtil.createCacheFileName(ticket, ".m4a");
	}

	/**
	 * キャッシュファイルが存在すれば削除する
	 */
	void deleteCacheIfExist() {
		// The file name depends on the current ticket, so this must run before the ticket changes
		// if it is meant to remove that ticket's cache.
		String cacheFileName = getCacheFileName();
		File cacheFolder = getCacheFolder();
		
		File cacheFile = new File(cacheFolder, cacheFileName);
        if(cacheFile.exists())
        {
            cacheFile.delete();
        }
	}
	
	
	@Override
	protected Sprite createBaseSprite() {
		Sprite sprite = new Sprite();
		sprite.setClipping(false);
		return sprite;
	}
	
	protected void updateSprite()
	{
		if (!isValid()) // 破棄済みのユニットではスプライトを更新しない
			return;
		
		float w = getWidth();
		float h = getHeight();
		_sprite.setWidth(w);
		_sprite.setHeight(h);
		
		Graphics gfx = _sprite.getGraphics();
		gfx.clear();
		
		String ticket = getTicket();
		
        // Upload state is looked up even when ticket is null, but it is only used in the branches
        // that have a ticket.
        boolean uploaded = MediaUploadManager2.SharedInstance().isUploaded(ticket);
		int icon = 0;
		boolean markUploading = false;
		// Four icons are possible: idle without a ticket shows rec_btn, idle with one shows
		// play_btn, and with a player or recorder open they become rec_btn_push and play_btn_push.
		// The uploading mark is added only when a ticket exists that is not yet uploaded.
		if(!isPlaying() && !isRecording()){
			if(ticket == null){
				icon = R.drawable.rec_btn;
			}
			else{
				icon = R.drawable.play_btn;
				if(uploaded == false){
					markUploading = true;
				}
			}
		}
		else{
			if(ticket == null){
				icon = R.drawable.rec_btn_push;
			}
			else{
				icon = R.drawable.play_btn_push;
				if(uploaded == false){
					markUploading = true;
				}
			}
		}
		Bitmap iconBm = HoverCm.getRealSizeImage(icon);	
		
		if(markUploading){
			iconBm = mergeUploadingImage(iconBm);
		}

		// Each axis is scaled on its own, so the icon stretches to the unit. For example, a 120x60
		// unit with a 60x60 icon gives scales 2.0 and 1.0.
		float scaleWidth = w / iconBm.getWidth();
		float scaleHeight = h / iconBm.getHeight();
		
		gfx.drawImage(0, 0, iconBm, scaleWidth, scaleHeight);
	}
	
	
	/**
	 * Copies the icon into a new ARGB bitmap of the same size, then draws a translucent grey
	 * circle with a white cloud inside at the bottom-right corner.
	 */
	Bitmap mergeUploadingImage(Bitmap bitmap){		
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		Bitmap merged = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(merged);
		Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Rect baseSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect baseDst = new Rect(0, 0, width, height);
		canvas.drawBitmap(bitmap, baseSrc, baseDst, iconPaint);
		
		Paint circlePaint = new Paint();		
		circlePaint.setARGB(0x99, 0x9B, 0x9E, 0xA2);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);
		circlePaint.setAlpha(0x99);
		
	    // Integer division happens before the float conversion. Width 100 gives a margin of 10 and
	    // a circle of 25, so left is 65 and the center lies 12.5 in from there; width 90 gives 9
	    // and 22.
	    int marginSize = width/10;
	    float circleSize = width/4;
	    float left = width - circleSize - marginSize;
	    float top = height - circleSize - marginSize;
		RectF circleDestRec = new RectF(left, top, left + circleSize, top + circleSize);
		
		float cx = circleDestRec.centerX();
		float cy = circleDestRec.centerY();		
		float cr = circleDestRec.width() / 2.f;
		
		canvas.drawCircle(cx, cy, cr, circlePaint);
		
		Bitmap cloud = HoverCm.createHighlightImageWithImage(R.drawable.design1_mnu_icon_cloud, Color.WHITE, new Size());
		Rect cloundSrc = new Rect(0, 0, cloud.getWidth(), cloud.getHeight());
		Paint cloudPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		cloudPaint.setAntiAlias(true);
		cloudPaint.setFilterBitmap(true);
		cloudPaint.setDither(true);
		
		canvas.drawBitmap(cloud, cloundSrc, circleDestRec, cloudPaint);
		
		return merged;
	}
	
	/**
	 * Posted to the UI thread and a no-op when no player is open.
	 */
	void updatePlayer() {
		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(isPlaying()){
					player_.updatePlayer();
				}
			}
		});
	}
	
	
	/**
	 * プレイヤーを閉じます。ただし、すでにプレイヤーが開いている場合のみ閉じます。
	 * 
	 */
	public void closePlayer()
	{
		// The viewport listener and the manager's active unit are cleared even when player_ is
		// already null; only the player teardown depends on it.
		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				removeViewportListener();
				UnSoundUnitManager unitMgr = getUnitManager();

				unitMgr.setActiveUnit(null);

				if(player_ != null) {
					player_.closePlayer();
					// The player is detached from this unit before the reference is dropped.
					player_.setSoundUnit(null);
					player_ = null;
				}
				updateSprite();				
			}
		});	
	}
	
	void updateRecorder() {
		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(isRecording()){
					recorder_.updateRecorder();
				}
			}
		});
	}
	
	/**
	 * Like closePlayer, but it also sets the recordingSoundUnit user property to the URL-encoded
	 * JSON [false, unitId], undoing the [true, unitId] sent by record().
	 */
	public void closeRecorder(){
		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				removeViewportListener();
				UnSoundUnitManager unitMgr = getUnitManager();

				unitMgr.setActiveUnit(null);

				if(recorder_ != null) {
					recorder_.closeRecorder();
					recorder_ = null;
				}
				updateSprite();
				
				if(isDirectable()) {
					NsDirectionManager manager = getDirectionManager();
					if(manager != null) {
						String unitId = getUnitId();
						JSONArray jsonArr = new JSONArray();
						jsonArr.put(false);
						jsonArr.put(unitId);
						manager.changeUserProperty("recordingSoundUnit", CmUtils.safeURLEncode(jsonArr.toString()));
					}
				}
			}
		});	
	}
	
	/**
	 * The checks run in order and the first failure returns false: note mode enabled, no global
	 * recording in progress, authorship unless editing others' writing is allowed, the unit's
	 * layer being the current layer, no lock by another user, and for non-teachers in personal
	 * modes the note's personalModeType() being 1.
	 */
	public boolean isRecordable(){
		
		NtEditorWindowController editorWindowCtlr = NtEditorWindowController.getInstance();
		
		if(!editorWindowCtlr.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SET_NOTEMODE)){
			return false;
		}
		
		if (VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			return false;
		}

		// 他作者が書いたアイテムはRECしてはいけない
		
		boolean editOthersWritings = editorWindowCtlr.allowToEditOthersWritings();
		
		if(!editOthersWritings) {
			NtAuthorInfo authorInfo = ((NtUnitController) getParent()).getAuthorInfoOfChild(this);
			if(!CsDCUserInfoSettings.isAuthorMyself(authorInfo)) {
				return false;
			}
		}
		
		NtLayerController layerCtlr = layerController();
		NtPageController pageCtlr = getPageController();
		NtLayerController currentLayerCtlr = pageCtlr.getCurrentLayer();
		if (!layerCtlr.getLayerId().equals(currentLayerCtlr.getLayerId())) {
			return false;
		}
		
		// ロック状態管理
		if(NtUnitStateManager.sharedInstance().isEdittingByOtherUsers(getUnitId())){
			return false;
		}
		
		ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
		if (!schoolManager.isTeacher() && (schoolManager.isPersonalMode() || schoolManager.isFeaturedPersonalMode())) {
			if (pageCtlr.getNoteController().personalModeType() != 1) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * 録音機能起動
	 */
	public void record() {

		// All work runs on the UI thread. When permission is missing, the request is issued and
		// the second check returns, so recording does not start in this call. The recording flag
		// is announced before the recorder is prepared, and a failed prepare skips the listener,
		// active-unit and sprite updates.
		final UnSoundUnit self = this;
		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				FragmentActivity act = NtEditorWindowController.getCurrentActivity();
				if (!CmUtils.hasPermission(act, Manifest.permission.RECORD_AUDIO)) {
					UnSoundUnit.setPermissionCheckUnit(self);
					act.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 5);
				}
				if (!CmUtils.hasPermission(act, Manifest.permission.RECORD_AUDIO)) {
					return;
				}
				if(isDirectable()) {
					NsDirectionManager manager = getDirectionManager();
					if(manager != null) {
						String unitId = getUnitId();
						JSONArray jsonArr = new JSONArray();
						jsonArr.put(true);
						jsonArr.put(unitId);
						manager.changeUserProperty("recordingSoundUnit", CmUtils.safeURLEncode(jsonArr.toString()));
					}
				}
				
				// An existing recorder is reused instead of being replaced.
				if(recorder_ == null){
					recorder_ = new UnSoundUnitRecorder();
					recorder_.setSoundUnit(self);
				}
				if(!recorder_.prepareToRecord()){
					return;
				}				
				addViewportListener();
				UnSoundUnitManager unitMgr = getUnitManager();
				
				unitMgr.setActiveUnit(self);
				
				updateSprite();
				
				recorder_.updateRecorder();
			}
		});		
	}

    /**
     * 録音した音声ファイルをキャッシュにコピーし、アップロード登録する
     */
	public void recordingCompleted(File importFile, boolean bClosePicker)
    {
        // After a new ticket is made, setTicket and setMediaId add both undo models to one
        // EditContext, and the media id is the ticket itself with its media file url. The recorded
        // file is then copied to the ticket's cache name and registered for upload.
        if(bClosePicker)
        {
            closeRecorder();
        }

    	// ticket 生成 & ticket をモデルに設定
        String ticket = MediaUtil.makeTicket();

    	NtPageController pageController = getPageController();
    	
    	EditContext ctx = beginEdit(null);
    	try
    	{
    		// 作者情報を取得用
        	String authorInfo = null;
        	NsCollaboManager collaboMgr = NsCollaboManager.getInstance();
        	String userId = collaboMgr.userId();
        	String roomId = null;
        	// Author info is built only when the collaboration user id is known; otherwise it
        	// stays null and setTicket deletes AUTHOR_INFO.
        	if(userId != null)
        	{
        		roomId = collaboMgr.roomId();
        		JSONArray jsArray = new JSONArray();
        		jsArray.put(userId);
        		jsArray.put(roomId);
        		// Milliseconds are divided by 1000.0, so 1234567 ms becomes 1234.567 seconds.
        		double date = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime() / 1000.0;
        		try
        		{
        			// JSONArray.put(double) throws for NaN or infinite values, and the fallback
        			// stores 0 in the date slot.
        			jsArray.put(date);
        		}
        		catch(Exception e)
        		{
        			jsArray.put(0);
        		}
        		authorInfo = jsArray.toString();
        	}
    		setTicket(ticket, authorInfo, ctx, true);
    		String url = MediaGetMediaFile.urlForGetMediaFileForMediaId(ticket);
    		setMediaId(ticket, url, ctx, true);
        }
        finally
        {
        	endEdit(ctx);
        	// Placed in finally, so the edit is closed and the thumbnail is flagged even when a
        	// setter throws.
        	pageController.setNeedsUpdateThumbnail();
        }

        // This has to follow setTicket, because the cache name is derived from the ticket just
        // stored.
        String cacheName = getCacheFileName();
    	File cacheFolder = getCacheFolder();
        File cacheFile = new File(cacheFolder, cacheName);
        CmUtils.copyFile(importFile, cacheFile);
        
        MediaUploadManager2.SharedInstance().registFile(cacheFile.getPath(), 
        		ticket, CmUtils.loadString(R.string.SCHOOL_SOUND_BUTTON),
        		getDocument(), true);
        
        updateSprite();
    }

	
	
	
	@Override
	public void collectSelectedAuthorInfos(List<NtAuthorInfo> collectTarget) {
		
		// Any parse error, missing element or wrong element type is logged, and the unit then adds
		// no entry.
		String authorInfo = getAuthorInfo();
		if(authorInfo == null)
		{
			return;
		}
		try
		{
			JSONArray jsArray = new JSONArray(authorInfo);
			NtAuthorInfo authorInfoData = new NtAuthorInfo();
			authorInfoData.setUserId(jsArray.getString(MMJ_SOUND_UNIT_AUTHOR_INFO_INDEX_USERID));
			authorInfoData.setRoomId(jsArray.getString(MMJ_SOUND_UNIT_AUTHOR_INFO_INDEX_ROOMID));
			authorInfoData.setActionTime(jsArray.getDouble(MMJ_SOUND_UNIT_AUTHOR_INFO_INDEX_DATE));
			collectTarget.add(authorInfoData);
		}
		catch(Exception e){
			CmLog.debug(e.toString());
		}
	}
	
    void addViewportListener(){
    	// The flag is set only when a manager exists, so a later call can retry; of all the
    	// callbacks, only sizeChanged does any work.
    	if(viewportListenerAdded_ == true){
    		return;
    	}
    	INtAppFrame ctrl = getAppFrame();
    	NtInteractiveEventManager manager = ctrl.getInteractiveEventManager();
    	
		if(manager != null){
			viewportListenerAdded_ = true;

			if(viewportListener_ == null){
				viewportListener_ = new ViewportListener(){
					@Override
					public void zoomStart() {}
					@Override
					public void zoomChanging() {}
					@Override
					public void zoomEnd(boolean zoomRebound) {}
					@Override
					public void zoomChanged() {}
					@Override
					public void zoomReboundStart() {}
					@Override
					public void zoomReboundEnd(boolean completed) {}

					@Override
					public void scrollStart() {}
					@Override
					public void scrollChanging() {}
					@Override
					public void scrollEnd(boolean scrollInertia) {}
					@Override
					public void scrollChanged() {}
					@Override
					public void scrollInertiaStart() {}
					@Override
					public void scrollInertiaEnd(boolean stopByInteractivity) {}
					
					@Override
					public void sizeChanged(int displayWidth, int displayHeight) {
						// 再生中のプレイヤーの位置を追従させる
						updatePlayer();
						
						// 録音中の録音パネルの位置を追従させる
						updateRecorder();
					}
				};
			}
			manager.addViewportListener(viewportListener_);
		}
    }
    
    void removeViewportListener(){
    	// Removal clears the listener object, so the next add creates a new one; with no manager
    	// the flag stays true.
    	if(viewportListenerAdded_ == false){
    		return;
    	}
    	INtAppFrame ctrl = getAppFrame();
    	NtInteractiveEventManager manager = ctrl.getInteractiveEventManager();
		if(manager != null){
			manager.removeViewportListener(viewportListener_);
			viewportListener_ = null;
			viewportListenerAdded_ = false;
		}
    }
    
	/**
	 * A tap outside the unit closes the open player or recorder. A tap inside plays when there is
	 * a ticket and no open player, or records when recordable and not already recording. These are
	 * the same decisions as onTapped, which starts from viewport coordinates.
	 */
	public void handleTap(PointF point){
		// ドキュメント座標上の位置をユニット座標上位置に変換
		PointF unitPos = getBaseSprite().globalToLocal(point);
		
		// 領域内か否かを判定
		RectF rect = new RectF(0, 0, _sprite.getWidth(), _sprite.getHeight());
		boolean inBounds = rect.contains(unitPos.x, unitPos.y);
		
		if(!inBounds){
			if(isPlaying()){
				closePlayer();
				return;
			}
			else if(isRecording()){
				closeRecorder();
				return;
			}
			return;
		}
		
		String ticket = getTicket();
		
		if(ticket != null){
			if(!isPlaying()){
				play(false);
			}
		}
		else{
			if(isRecordable()){
				if(!isRecording()){
					record();
				}
			}
		}
	}
	

    /**
     * Same add pattern as addViewportListener, with the flag set only when a manager exists.
     */
    void addTapEventListener(){
    	if(tapEventListenerAdded_ == true){
    		return;
    	}
    	INtAppFrame ctrl = getAppFrame();
    	NtInteractiveEventManager manager = ctrl.getInteractiveEventManager();
		if(manager != null){
			if(tapListener_ == null){
				tapListener_ = new TapListener(){@Override
					public void tap(TouchEvent ev) {
							onTapped(ev);
					}};
			}
			tapEventListenerAdded_ = true;
			manager.addTapListener(tapListener_);
		}
    }
    
    void removeTapEventListener(){
    	if(tapEventListenerAdded_ == false){
    		return;
    	}
    	INtAppFrame ctrl = getAppFrame();
    	NtInteractiveEventManager manager = ctrl.getInteractiveEventManager();
		if(manager != null){
			manager.removeTapListener(tapListener_);
			tapListener_ = null;
			tapEventListenerAdded_ = false;
		}
    }
	
	/**
	 * Only single-pointer taps count. On a layer whose id contains "_[layer-forPersonalTemplate]",
	 * only teachers get a response, and hidden layers ignore taps. The point is converted from
	 * viewport to stage, then to sprite, then to unit-local coordinates before the bounds test.
	 */
	void onTapped(TouchEvent ev) {
		if(ev.getPointerCount() == 1) {
			NtLayerController layerCtlr = layerController();
	        if(layerCtlr.getLayerId().indexOf("_[layer-forPersonalTemplate]") >= 0) {
	        	ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
	        	if (!schoolManager.isTeacher()) {
		        	return;
	        	}
	        }
			if(!layerCtlr.getVisible()) {
				return;
			}
			
			PointF pos = ev.getPoint();
			RectF rect;
			PointF stagePos = getViewport().viewportToStage(pos);
			PointF spritePos = getStage().stageToSprite(stagePos);
			PointF unitPos = getBaseSprite().globalToLocal(spritePos);
			rect = new RectF(0, 0, _sprite.getWidth(), _sprite.getHeight());
			boolean inBounds = rect.contains(unitPos.x, unitPos.y);
			
			if(inBounds){
				String ticket = getTicket();
				
				if(ticket != null){
					if(!isPlaying()){
						play(false);
					}
				}
				else{
					if(isRecordable()){
						if(!isRecording()){
							record();
						}
					}
				}
			}
			else{
				// When a player is open, an outside tap closes only the player and returns.
				if(isPlaying()){
					closePlayer();
					return;
				}
				if(isRecording()){
					closeRecorder();
				}
			}
		}
	}
	
	/**
	 * The cache name and folder are captured on the calling thread. The player is created on the
	 * UI thread, prepared on a background thread, and then started on the UI thread unless paused
	 * is set. The viewport listener, active unit, sprite and player position are updated only
	 * after prepare returns.
	 */
	public void play(final boolean paused){
		final UnSoundUnit self = this;
		final String cacheFilename = getCacheFileName();
		final File cacheFolder = getCacheFolder();
		
		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				if(player_ == null){
					player_ = new UnMediaPlayer();
					player_.setSoundUnit(self);
				}
				
				CmTaskManager tm = CmTaskManager.getInstance();
				tm.ensureRunOnBackground(new Runnable(){
					@Override
					public void run() {
						player_.prepare(cacheFolder, cacheFilename);
						
						CmTaskManager tm = CmTaskManager.getInstance();
						tm.safeRunOnUIThread(new Runnable(){
							@Override
							public void run() {
								
								if(paused == false){
									player_.play();
								}
								addViewportListener();
								UnSoundUnitManager unitMgr = getUnitManager();

								unitMgr.setActiveUnit(self);
								
								//スプライトを再生ボタンに切り替え
								updateSprite();				
								
								player_.updatePlayer();
							}
						});
					}
				}, null, null);

			}
		});
	}
	
	public void pause(){
		if(player_ != null){
			player_.pause();
		}
	}
	
	/**
	 * Clearing the ticket and media id (which also deletes RECORD_ID) goes into one edit with
	 * undo. Focus is requested again after 10 ms, so setFocus finds no ticket and starts recording
	 * when isRecordable passes.
	 */
	public void reRecord(){
		NtPageController pageCtlr = getPageController();
		EditContext ctx = beginEdit(null);
		
		final UnSoundUnit self = this;
		
		try {
			setTicket(null, null, ctx, true);
			setMediaId(null, null, ctx, true);
		} 
		catch(Exception e)
		{
			CmLog.debug(e.toString());
		}
		finally {
			endEdit(ctx);
			pageCtlr.setNeedsUpdateThumbnail();
			closePlayer();
			
			CmTaskManager tm = CmTaskManager.getInstance();
			tm.safeRunOnUIThreadAsync(new Runnable(){@Override
			public void run() {
					self.getAppFrame().requestSetFocus(self);
				}}, 10);
		}
	}
	
	/**
	 * Requires an open player; with player_ null this throws NullPointerException.
	 */
	public void seekToTime(double time) {
		player_.seekToTime(time);
	}
	
	// プレイヤーバーが閉じられた時、フォーカスを外す
	public void playerBarClosed(){
		if(hasFocus()){			
			CmTaskManager tm = CmTaskManager.getInstance();
			tm.safeRunOnUIThread(new Runnable(){@Override
			public void run() {
					// フォーカスを外す
					getAppFrame().requestKillFocus();
				}});
		}
	}
	
	public void recordBarClosed(){
		// Same as playerBarClosed for the recording panel; dropping focus runs killFocus, which
		// removes both listeners.
		if(hasFocus()){
			CmTaskManager tm = CmTaskManager.getInstance();
			tm.safeRunOnUIThread(new Runnable(){@Override
			public void run() {
					// フォーカスを外す
					getAppFrame().requestKillFocus();
				}});
		}
	}
	
	public void playerDidPlayToEndTime(){
		// When the unit still has focus, reaching the end leaves the player open.
		if(!hasFocus()){
			stop();
		}
	}
	
	public void stop(){
	}
	
	NtUnitController unitController(){
		return this;
	}
	
	/*
	 * プレイヤーまたは録音パネルが開いている時、ユニットの領域をビュー座標で返す
     */
	public RectF getSoundUnitRect(){

		// Returns an empty rect when neither panel is open or the panel has no guard view.
		// Otherwise the top-left and bottom-right corners of the local bounds are mapped into that
		// view's coordinates.
		if(!isPlaying() && !isRecording()){
			return new RectF();
		}
		
		View target = null;
		if(isPlaying()){
			target = player_.getOverlayGuardView();
		}
		else if(isRecording()){
			target = recorder_.getOverlayGuardView();
		}
		if(target == null){
			return new RectF();
		}
		
		RectF unitRectOnSprite = getUnitBaseLocalBounds();
		
		PointF localLeftTop = new PointF(unitRectOnSprite.left, unitRectOnSprite.top);
		PointF viewLeftTop = localToViewPoint(localLeftTop, target);
		
		PointF localRightBottom= new PointF(unitRectOnSprite.right, unitRectOnSprite.bottom);
		PointF viewRightBottom = localToViewPoint(localRightBottom, target);
		
		RectF unitRectOnView = new RectF(viewLeftTop.x, viewLeftTop.y, viewRightBottom.x, viewRightBottom.y);
		
		return unitRectOnView;
	}
	
	/* 
	 * 自身のベースとなるスプライトのRectF
	 */
	public RectF getUnitBaseLocalBounds(){
		return new RectF(0, 0, _sprite.getWidth(), _sprite.getHeight());
	}
	
	
	/******************************************************
	 * INsDirectionHandler interfaces
	 ******************************************************/

	@Override
	public String getDirectionHandlerID()
	{
		// The unit id is both the registration key and the id sent with outgoing directions, so
		// the same unit on other clients receives them.
		return getUnitId();
	}

	@Override
	public void handleDirections(List<NsReceivedDirection> directions
			, INsDirectionObserver directionObserver, Runnable onComplete)
	{
		// dispose and onComplete run in finally, so completion is reported even when one direction
		// throws partway through the batch.
		StageQueueingDisposer qDisposer = new StageQueueingDisposer(getStage());
		try
		{
			for(NsReceivedDirection direction : directions) {
				handleOneDirection(direction, directionObserver);
			}
		}
		finally
		{
			qDisposer.dispose();
			onComplete.run();
		}
	}

	protected void handleOneDirection(NsReceivedDirection direction
				, INsDirectionObserver directionObserver)
	{
		// Directions are checked as ticket, then record id, then media id; anything else is only
		// logged.
		Object directionData = direction.direction();
		
		if (UnSoundUnitTicketDirectionData.isTargetDirection(directionData))
		{
			handleTicketDirection(direction, directionObserver);
		}
		else if (UnSoundUnitRecordIdDirectionData.isTargetDirection(directionData))
		{
			handleRecordIdDirection(direction, directionObserver);
		}
		else if (UnSoundUnitMediaIdDirectionData.isTargetDirection(directionData)) {
			handleMediaIdDirection(direction, directionObserver);
		}
		else
		{
			CmLog.warn("image unit received unknown direction.");
		}
	}
	private void handleTicketDirection(NsReceivedDirection direction, INsDirectionObserver directionObserver)
	{
	    // A received ticket is applied with no undo and no resend, and the observer is told only
	    // when setTicket reports a change.
	    UnSoundUnitTicketDirectionData dirData = new UnSoundUnitTicketDirectionData(direction.direction());
		boolean changed = setTicket(dirData.getTicket(), dirData.getAuthorInfo(), null, false);
		if (changed)
		{
			directionObserver.documentModified();
			directionObserver.pageContentsChanged(getPageController());
		}
	}
	
	/// Ticketディレクションを送信
	private void sendTicketDirection(UnSoundUnitTicketDirectionData dirData)
	{
		// dirData is destroyed whether or not a direction manager exists, so it must not be used
		// after this call.
		if (!isDirectable())
			return;
		
		NsDirectionManager directionMgr = getAppFrame().getDirectionManager();
		if (directionMgr != null)
		{
			directionMgr.sendDirection(dirData.getDirection(), getDirectionHandlerID(), false, true
					, getPageController(), layerController());
		}
		dirData.destroy();
	}
	
	private void handleRecordIdDirection(NsReceivedDirection direction, INsDirectionObserver directionObserver)
	{
	    UnSoundUnitRecordIdDirectionData dirData = new UnSoundUnitRecordIdDirectionData(direction.direction());
		// A received record id is applied with no undo and no resend, and observers are notified
		// only when setRecordId reports a change.
		boolean changed = setRecordId(dirData.getRecordId(), dirData.getUrl(), null, false);
		if (changed)
		{
			directionObserver.documentModified();
			directionObserver.pageContentsChanged(getPageController());
		}
	}
	
	private void sendRecordIdDirection(UnSoundUnitRecordIdDirectionData dirData)
	{
		if (!isDirectable()) {
			return;
		}
		
		NsDirectionManager directionMgr = getAppFrame().getDirectionManager();
		if (directionMgr != null)
		{
			directionMgr.sendDirection(dirData.getDirection(), getDirectionHandlerID(), false, true
					, getPageController(), layerController());
		}
		dirData.destroy();
	}

	private void handleMediaIdDirection(NsReceivedDirection direction, INsDirectionObserver directionObserver)
	{
	    UnSoundUnitMediaIdDirectionData dirData = new UnSoundUnitMediaIdDirectionData(direction.direction());
		// setMediaId reports a change unless a record id exists and the ids match, so a received
		// media id usually notifies observers.
		boolean changed = setMediaId(dirData.getMediaId(), dirData.getUrl(), null, false);
		if (changed)
		{
			directionObserver.documentModified();
			directionObserver.pageContentsChanged(getPageController());
		}
	}
	
	private void sendMediaIdDirection(UnSoundUnitMediaIdDirectionData dirData)
	{
		if (!isDirectable()) {
			return;
		}
		
		NsDirectionManager directionMgr = getAppFrame().getDirectionManager();
		if (directionMgr != null)
		{
			directionMgr.sendDirection(dirData.getDirection(), getDirectionHandlerID(), false, true
					, getPageController(), layerController());
		}
		dirData.destroy();
	}
	

	/// Collabo handler

	/**
	 * ディレクションハンドラ登録
	 */
    void registerCollaboHandler()
    {
        // Skipped when already registered or not directable; the flag is set only when a direction
        // manager exists, so a later call can retry.
        if(registerCollabo_)
        	return;

        if (!isDirectable())
        {
            return;
        }
        
        NsDirectionManager directionMgr = getAppFrame().getDirectionManager();
        if(directionMgr != null) {
            directionMgr.registerHandler(this);
            registerCollabo_ = true;
        }
    }
    
    /**
     * ディレクションハンドラ登録解除
     */
    void unregisterCollaboHandler()
    {
        // The flag stays true when the unit is not directable or has no manager, so the handler is
        // released only in the state where it could have been registered.
        if(!registerCollabo_)
        	return;

        if (!isDirectable())
        {
            return;
        }
        
        NsDirectionManager directionMgr = getAppFrame().getDirectionManager();
        if(directionMgr != null) {
            directionMgr.unregisterHandler(this);
            registerCollabo_ = false;
        }
    }
    
    
    
	//
	// オーバーライド
	// 
	@Override
	public boolean canFocus(){
		// Always focusable, which lets taps and reRecord's requestSetFocus reach setFocus.
		return true;
	}
	
	@Override
	public boolean ignoreFocusRestrictionsByOthers(){
		return true;
	}
	
	@Override
	public boolean isContainer(){
		return true;
	}
}
