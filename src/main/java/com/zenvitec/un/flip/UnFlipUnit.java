/*
 * Controller for a flip unit: a rectangle with a cut top-left corner and a triangular knob, drawn
 * filled when its flip state is visible and as a dashed outline when hidden, and toggled by a tap
 * inside its bounds. Background color and flip state are properties on the controller's model.
 * Each setter records an undo model when given an edit context, writes the property, optionally
 * sends a collaboration direction, and redraws through updateSprite. Received directions come back
 * through handleDirections and call the same setters with sending turned off, so they are not sent
 * out again. The nested undo performer checks undo model versions, and performUndoOrRedo
 * dispatches by undo model type. The unit joins the direction manager and the flip unit manager in
 * init and pageActivated, leaves them in preDestroyController and pageDeactivating, and animation_
 * holds one flip animation shared by prepareToAnimation, startAnimation and animationEnded.
 */
package com.zenvitec.un.flip;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.flip.direction.UnFlipUnitBackgroundColorDirectionData;
import com.zenvitec.un.flip.direction.UnFlipUnitFlipStateDirectionData;
import com.zenvitec.un.flip.ui.IUnFlipUnitAnimationDelegate;
import com.zenvitec.un.flip.ui.UnFlipUnitAnimation;
import com.zenvitec.un.util.UnGeoPropUndoSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles incoming directions for itself and acts as the delegate of its own UnFlipUnitAnimation,
 * which reports back through animationEnded.
 */
public class UnFlipUnit extends NtUnitController
	implements INsDirectionHandler, IUnFlipUnitAnimationDelegate {
	/**
	 * Property keys on the unit's model: BACKGROUND_COLOR holds the raw color string read back by
	 * getBackgroundColorAsRaw, and FLIP_STATE holds one of the MMJ_FLIP_UNIT_FLIP_STATE values as
	 * an int.
	 */
	public static class ModelDef extends NtUnitController.ModelDef{
		public static final String BACKGROUND_COLOR			= "backgroundColor";
		public static final String FLIP_STATE				= "flipState";

		/**
		 * Written by createFlipUnitModel as the version of each new flip unit model.
		 */
		public static final int VERSION_1					= 1;
	}
	/**
	 * Model type passed to newModel when a flip unit model is created.
	 */
	public static final String MODELTYPE					= "$flipunit";
	/**
	 * Delay passed to safeRunOnUIThreadAsync before the toggle in handleTap and before the
	 * follow-up step in handleFlipStateDirection.
	 */
	public static final long ANIMATION_DELAY				= 100;

	/**
	 * Flip state values stored under FLIP_STATE; VISIBLE is also the fallback when the model or
	 * the property is missing, so a new model is drawn filled.
	 */
	public final static int MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE	= 0;
	public final static int MMJ_FLIP_UNIT_FLIP_STATE_HIDDEN		= 1;

    /**
     * Read here only by updateSprite: with media type NONE, a selected unit is drawn at 0.95 alpha
     * instead of 1.0.
     */
    public boolean  isSelected;

	public UnFlipUnit(ControllerContext context, IModel model, String tag) {
		super(context, model, tag);
	}
	/**
	 * Builds a model of MODELTYPE at VERSION_1 and stores a generated sub id of type "unit" under
	 * "unitId"; background color and flip state are left unset, so the unit starts visible.
	 */
	public static IModel createFlipUnitModel(IModelManager manager) {
		IModel model = manager.newModel(MODELTYPE);
		model.setVersion(ModelDef.VERSION_1);
		//set unit id
		String unitId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
		model.setProperty("unitId", unitId);
		return model;
	}
	/**
	 * initialize flip unit.
	 */
	protected void init(ControllerContext context) {
		// Order matters: base init, then collaboration registration, then the first draw, with the
		// manager enlist last and only for the current page; other pages enlist later through
		// pageActivated.
		super.init(context);
		// Clearing the flag first lets registerCollaboHandler get past its already-registered
		// guard.
		registerCollabo_    =  false;
		registerCollaboHandler ();
		updateSprite();

		if(pageController().isCurrentPage()){
			getUnitManager().enlistFlipUnit(this);
		}
	}
	/*========================================================================
	 * override from NtUnitController
	 *========================================================================
	 */

	/**
	 * nt_page_controllerからの自分の削除処理
	 * @param context
	 */
	public void preDestroyController(ControllerContext context){
		// Leaves the direction manager and the flip unit manager before the base teardown runs,
		// the reverse of what init did.
		unregisterCollaboHandler();
		getUnitManager().delistFlipUnit(this);
		super.preDestroyController(context);
	}
	/**
	 * 自分が所属するフリップユニットマネージャを返す
	 * @return フリップ・ユニット・マネージャ
	 */
	private UnFlipUnitManager getUnitManager(){
		// The manager is looked up through the note controller on every call rather than kept in a
		// field.
		return getNoteController().getFlipUnitManager();
	}
	/**
	 * undo or redoを開始する
	 */
	public void performUndoOrRedo(boolean isUndo, IModel undo_model) {
		// Dispatches on the undo model type; the four handled types are the ones registered in
		// registerPerformer, and any other type is only logged at debug level.
		String  modelType = undo_model.getModelType();
		if(modelType.equals(UndoModelDef.MODELTYPE_FLIP_UNIT)){
			performFlipUnitUndoUndoOrRedo(isUndo, undo_model);
		}else if(modelType.equals(UndoModelDef.MODELTYPE_GEOPROP)){
			performGeopropUndoOrRedo(isUndo, undo_model);
		}else if(modelType.equals(UndoModelDef.MODELTYPE_BACKGROUND_COLOR)){
			performBackgroundColorUndoOrRedo(isUndo, undo_model);
		}else if(modelType.equals(UndoModelDef.MODELTYPE_FLIP_STATE)){
			performFlipStateUndoOrRedo(isUndo, undo_model);
		}else{
			CmLog.debug("unkown undo model type (%s)", modelType);
		}
	}
	/**
	 * フリップ・ユニットのundo or redoを実行する
	 * @param isUndo
	 * @param undo_model
	 */
	void performFlipUnitUndoUndoOrRedo(boolean isUndo, IModel   undo_model){
		String  backgroundColor;
		int     flipState;

		// Undo reads the old values and redo reads the new ones. A missing color key yields null
		// and leaves the current color as is, while a missing state key falls back to VISIBLE.
		if(isUndo){
			backgroundColor = undo_model.getPropertyAsString(UndoModelDef.OLD_BACKGROUND_COLOR);
			flipState       = undo_model.getPropertyAsInt(UndoModelDef.OLD_FLIP_STATE, MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE);
		}else{
			backgroundColor = undo_model.getPropertyAsString(UndoModelDef.NEW_BACKGROUND_COLOR);
			flipState       = undo_model.getPropertyAsInt(UndoModelDef.NEW_FLIP_STATE, MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE);
		}
		if(backgroundColor     != null){
			_model.setProperty(UnFlipUnit.ModelDef.BACKGROUND_COLOR, backgroundColor);
		}
		// The model is written directly, so unlike the setters this records no undo entry and
		// sends no direction.
		_model.setProperty(UnFlipUnit.ModelDef.FLIP_STATE, flipState);
		updateSprite();
	}
	/**
	 * unit_flip_unitのundoメソッドを登録する
	 * @param target_model_manager
	 */
	public	static	void	registerPerformer(IModelManager target_model_manager){
		// One performer instance serves all four undo model types; its checkUndoModelVersion tells
		// them apart by type.
		UnFlipUnitUndoPerformer performer = new UnFlipUnitUndoPerformer();
		target_model_manager.registerUndoPerformer(UnFlipUnit.UndoModelDef.MODELTYPE_FLIP_UNIT ,        performer);
		target_model_manager.registerUndoPerformer(UnFlipUnit.UndoModelDef.MODELTYPE_GEOPROP     ,        performer);
		target_model_manager.registerUndoPerformer(UnFlipUnit.UndoModelDef.MODELTYPE_BACKGROUND_COLOR,	  performer);
		target_model_manager.registerUndoPerformer(UnFlipUnit.UndoModelDef.MODELTYPE_FLIP_STATE     ,	  performer);
	}
	/**
	 * フリップ・ユニットのundoメソッドを登録解除する
	 * @param target_model_manager
	 */
	public	static	void	unregisterPerformer(IModelManager target_model_manager){
		// Each type registered in registerPerformer is registered again with null as the
		// performer.
		target_model_manager.registerUndoPerformer(UnFlipUnit.UndoModelDef.MODELTYPE_FLIP_UNIT ,        null);
		target_model_manager.registerUndoPerformer(UnFlipUnit.UndoModelDef.MODELTYPE_GEOPROP     ,        null);
		target_model_manager.registerUndoPerformer(UnFlipUnit.UndoModelDef.MODELTYPE_BACKGROUND_COLOR,	  null);
		target_model_manager.registerUndoPerformer(UnFlipUnit.UndoModelDef.MODELTYPE_FLIP_STATE     ,	  null);
	}
	/**
	 * [private method]
	 * geopropのundo/redoをする
	 * @param  undo_model [in]対処するundoモデル
	 */
	private	void	performGeopropUndoOrRedo(boolean is_undo, IModel undo_model){
		// UnGeoPropUndoSupport restores the geometry from the undo model. The sprite geometry is
		// then set from a newly constructed GeometricProps, and the sprite is redrawn.
		UnGeoPropUndoSupport.performUndo(this, undo_model, is_undo);
		setSpriteGeometry(new GeometricProps());
		updateSprite();
	}
	/**
	 * [private method]
	 * 背景色のundo/redoをする
	 */
	void performBackgroundColorUndoOrRedo(boolean isUndo, IModel model){
		String  backgroundColor;

		// Replays through setBackgroundColor with no edit context, so no new undo entry is added,
		// but with sending on, so collaborators also get the restored color.
		if(isUndo){
			backgroundColor = model.getPropertyAsString(UnFlipUnit.UndoModelDef.OLD_BACKGROUND_COLOR);
		}else{
			backgroundColor = model.getPropertyAsString(UnFlipUnit.UndoModelDef.NEW_BACKGROUND_COLOR);
		}
		setBackgroundColor(backgroundColor,null,true);
	}
	/**
	 * [private method]
	 * 表示状態のundo/redoをする
	 */
	void performFlipStateUndoOrRedo(boolean isUndo, IModel model){
		int	 flipState;

		if(isUndo){
			flipState = model.getPropertyAsInt(UnFlipUnit.UndoModelDef.OLD_FLIP_STATE, UnFlipUnit.MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE);
		}else{
			flipState = model.getPropertyAsInt(UnFlipUnit.UndoModelDef.NEW_FLIP_STATE, UnFlipUnit.MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE);
		}
		// Same pattern as the color: the sprite is redrawn, no edit context means no undo entry,
		// and a direction is sent.
		setFlipState(flipState, true,null , true);
	}
	/**
	 * 用紙サイズが変わった時の処理
	 * @param  page [in]page
	 */
	public void paperSizeChanged(DfPageController page){
		// Redraws because the sprite's size and outline are rebuilt from the unit's width and
		// height.
		updateSprite();
	}
	/**
	 * pageがアクティブになった時の処理
	 */
	@Override
	public void pageActivated(DfPageController page) {
		// The base handler runs first, then the sprite is redrawn and the unit joins the flip unit
		// manager; pageDeactivating removes it again.
		super.pageActivated(page);
		updateSprite();
		getUnitManager().enlistFlipUnit(this);
	}
	/*
	 * pageが非アクティブになった時の処理
	 */
	@Override
	public void pageDeactivating(DfPageController page){
		super.pageDeactivating(page);
		getUnitManager().delistFlipUnit(this);
	}
	/**
	 * ジオメトリックプロパティをセットする
	 * @param  geometricProps [in]指定するジオメトリック・プロプロパティ
	 * @param  editContext    [in]編集コンテキスト
	 * @param  flags          [in]オプション
	 */
	public void setGeometricProps(GeometricProps geometricProps, EditContext editContext, GeometricPropsOption flags) {
		//指定された値をセットする
		if(setGeometricPropsNoUpdate(geometricProps, editContext)){
	   		// A redraw happens only when setGeometricPropsNoUpdate reports a change, and it
	   		// reports one only when a size was given; a move or rotation alone does not redraw
	   		// here.
	   		this.updateSprite();
		}
	}
	/**
	 * [private method]
	 * ジオメトリック・プロプロパティを指定する
	 * @param  geometricProps  [in] セットするGeomericProps
	 * @param  editContext     [in] 編集コンテキスト
	 */
	private boolean setGeometricPropsNoUpdate(GeometricProps geometricProps, EditContext editContext){
		//指定された値をセットする
		boolean   isChanged = true;
		// With an edit context, a geoprop undo model is filled and added before any setter runs,
		// so at that point the controller still holds its previous geometry.
		if(editContext != null){
	   		IModel undo_model = UnFlipUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_GEOPROP, UndoModelDef.VERSION_LATEST_GEOPROP);
			UnGeoPropUndoSupport.pushUndoInfo(this, undo_model, geometricProps);
	   		editContext.addUndo(undo_model, true);
		}
		// isChanged ends up true only when size is set; its initial value is always overwritten by
		// one of the two branches.
		if(geometricProps.size != null){
			setHeight(geometricProps.size.height);
			setWidth(geometricProps.size.width);
			isChanged = true;
		} else {
			isChanged = false;
		}
		// Origin, rotation and content scale are each applied only when present, so a null part
		// leaves that value unchanged; setSpriteGeometry then receives the props as given.
		if(geometricProps.origin != null){
			setX(geometricProps.origin.x);
			setY(geometricProps.origin.y);
		}
		if(geometricProps.rotation != null){
			setRotation(geometricProps.rotation.floatValue());
		}
		if(geometricProps.contentScale != null){
			setContentScale(geometricProps.contentScale.floatValue());
		}
		//保存しているジオメトリックプロパティの更新
		setSpriteGeometry(geometricProps);
		return isChanged;
	}
	/**
	 * 背景色を返す(色データを変換して)
	 * @return int 背景色
	 */
	public int getBackgroundColor() {
        // Converts the raw stored string with UnFlipUnitUtil.colorFromString; the raw value is
        // null when no color was ever set or the color was cleared.
        return UnFlipUnitUtil.colorFromString(getBackgroundColorAsRaw());
    }
	/**
	 * 背景色を返す
	 * @return String  背景色
	 */
	public String getBackgroundColorAsRaw() {
		return _model.getPropertyAsString(ModelDef.BACKGROUND_COLOR);
	}
	/**
	 * 背景色を設定する
	 * @param backgroundColor  [in] セットする背景色
	 * @param edit_context     [in] 編集コンテキスト
	 */
	public void setBackgroundColor(String backgroundColor, EditContext edit_context) {
		setBackgroundColor(backgroundColor, edit_context, true);
	}
	/**
	 * 背景色を設定する
	 * @param backgroundColor  [in] セットする背景色
	 * @param edit_context     [in] 編集コンテキスト
	 * @param sendDirection    [in]指示送信をするかどうかを決める
	 */
	public boolean setBackgroundColor(String backgroundColor, EditContext edit_context, boolean sendDirection) {
		boolean isChanged = false;
		// The update runs when the old or new value is null, the new value is empty, or the two
		// strings differ. For example, old "x1" and new "x1" skips everything and returns false,
		// while a null new value always proceeds, clears the property and returns true, even when
		// nothing was stored.
		String old_backgroundColor = getBackgroundColorAsRaw();

		//データの変更が発生している場合のみ設定を行う
		if((old_backgroundColor == null ) || (backgroundColor == null ) || (backgroundColor.length() == 0) ||(old_backgroundColor.equals(backgroundColor)==false)){
			//undoモデルを作成
			if(edit_context != null){
				// The undo model stores the old and new raw strings, either of which may be null;
				// performBackgroundColorUndoOrRedo later feeds them back through this method.
				IModel undo_model = createBackgroundColorUndoModel();
				undo_model.setProperty(UndoModelDef.OLD_BACKGROUND_COLOR, old_backgroundColor);
				undo_model.setProperty(UndoModelDef.NEW_BACKGROUND_COLOR, backgroundColor);
				edit_context.addUndo(undo_model, true);
			}

			//背景色を設定
			if((null!=backgroundColor)&&(backgroundColor.length()>0)){
				// A null or empty color deletes the property rather than storing an empty string.
				_model.setProperty(ModelDef.BACKGROUND_COLOR,backgroundColor);
			}
			else{
				_model.deleteProperty(ModelDef.BACKGROUND_COLOR);
			}

			// The direction carries the requested string, which can be null or empty when the
			// color is being cleared.
			if(sendDirection && isDirectable()){
				UnFlipUnitBackgroundColorDirectionData directionData = UnFlipUnitBackgroundColorDirectionData.newDirectionDataWithModelManager(getModelManager());
				directionData.setBackgroundColor(backgroundColor);
				sendBackgroundColorDirection(directionData);
			}

	   	   	updateSprite();
	   	   	isChanged = true;
		}
		return isChanged;
	}
	/**
	 * フリップ状態を返す
	 * @return int フリップ状態
	 */
	public int getFlipState() {
		// A null model reads as VISIBLE, and so does a model without the property.
		if(_model ==null){
			return MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE;
		}
		return _model.getPropertyAsInt(ModelDef.FLIP_STATE,MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE);
	}
	/**
	 * フリップ状態を設定する
	 * @param  flipState    [in] フリップ状態
	 * @param  edit_context [in] 編集コンテキスト
	 */
	public void setFlipState(int flipState, EditContext edit_context) {
		// Public entry point: it always redraws and always sends a direction.
		setFlipState(flipState,true, edit_context,true);
	}
	/**
	 * フリップ状態を設定する
	 * @param  flipState       [in] フリップ状態
	 * @param  is_update_sprite[in]スプライトの更新をするかどうかを決める
	 * @param  editContext     [in] 編集コンテキスト
	 * @param  sendDirection   [in]指示送信をするかどうか
	 */
	public boolean setFlipState(int flipState, boolean is_update_sprite, EditContext editContext,boolean sendDirection) {

		boolean	is_changed = false;
		// When the state is unchanged nothing happens and false is returned, so setting the same
		// value twice adds no undo entry and sends no direction.
		int     old_flipState = getFlipState();

		//データの変更が発生している場合のみ設定を行う
		if(old_flipState != flipState){
			//undoモデルを作成
			if(editContext != null){
				// The old and new ints go into the undo model that performFlipStateUndoOrRedo
				// reads.
				IModel undo_model = createFlipStateUndoModel();
				undo_model.setProperty(UndoModelDef.OLD_FLIP_STATE, old_flipState);
				undo_model.setProperty(UndoModelDef.NEW_FLIP_STATE, flipState);
				editContext.addUndo(undo_model, true);
			}

			//フリップ状態を設定
			_model.setProperty(ModelDef.FLIP_STATE,flipState);

			// The direction is sent before the optional redraw; callers that animate pass false
			// for is_update_sprite and draw later themselves.
			if(sendDirection && isDirectable()){
				UnFlipUnitFlipStateDirectionData directionData = UnFlipUnitFlipStateDirectionData.newDirectionDataWithModelManager(getModelManager());
				directionData.setFlipState(flipState);
				sendFlipStateDirection(directionData);
			}
			if( is_update_sprite ) {
	   	   		updateSprite();
			}
   	   		is_changed = true;
		}
		return is_changed;
	}
	/**
	 * 背景色変更時のundoモデルを作成する
	 * @return IModel undoモデル
	 */
	IModel createBackgroundColorUndoModel() {
        // Both undo model factories go through the nested performer, passing the latest version
        // constant for their type, which checkUndoModelVersion later requires.
        return UnFlipUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_BACKGROUND_COLOR, UndoModelDef.VERSION_LATEST_BACKGROUND_COLOR);
	}
	/**
	 * フリップ状態変更時のundoモデルを作成する
	 * @return IModel undoモデル
	 */
	IModel createFlipStateUndoModel() {
		return UnFlipUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_FLIP_STATE, UndoModelDef.VERSION_LATEST_FLIP_STATE);
	}
	/**
	 *  ブロードキャストを受け取る
	 */
	public boolean listenBroadcast(BroadcastContext eventContext) {
		// The base result is returned unchanged. Tool mode changes go to the flip unit manager,
		// and media changes trigger a redraw, since the media type affects alpha and the knob in
		// updateSprite.
		boolean listenFlg = super.listenBroadcast(eventContext);

		if(eventContext instanceof NtToolModeChangedContext){

			NtToolModeChangedContext toolModeChangedContext = (NtToolModeChangedContext)eventContext;

			getUnitManager().handleToolModeChangeEvent(toolModeChangedContext);

		}else if(eventContext instanceof MediaChangedBroadcastContext){
			 updateSprite();
		}

		return listenFlg;
	}
	/**
	 * スプライトの再描画を依頼する
	 */
	private void invalidateRect(){
		// The invalidate call is posted through CmTaskManager.safeRunOnUIThread instead of being
		// made on the calling thread.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				_sprite.invalidate();
			}
		});
	}

	/**
	 * タップされた位置がユニット内ならフリップ状態を切り替える
	 */
	public void handleTap(PointF posGlobal) {
		// The tap is converted into the base sprite's local space and tested against 0..width by
		// 0..height of the sprite; a tap outside that box is ignored.
		PointF  posLocal = getBaseSprite().globalToLocal(posGlobal);

		RectF	activeRect = new RectF(0,0,_sprite.getWidth(), _sprite.getHeight());
		if(!activeRect.contains(posLocal.x, posLocal.y)){
				return;
		}
		// Preparation is requested before the toggle is queued; the toggle and, if preparation was
		// accepted, startAnimation then run together after ANIMATION_DELAY.
		final boolean prepared = prepareToAnimation();
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            public void run() {
         		UnFlipUnit.this.toggleFlipState();
				if(prepared){
					UnFlipUnit.this.startAnimation();
				}
            }
        }, ANIMATION_DELAY);
	}
	/**
	 * フリップ状態をトグルする
	 */
	public void toggleFlipState() {
		// Any state other than HIDDEN or VISIBLE falls through with nextSt still HIDDEN. For
		// example, VISIBLE (0) gives HIDDEN (1), HIDDEN (1) gives VISIBLE (0), and 2 gives HIDDEN
		// (1).
		int  state   = getFlipState();
		int  nextSt = MMJ_FLIP_UNIT_FLIP_STATE_HIDDEN;

		switch(state){
		case  MMJ_FLIP_UNIT_FLIP_STATE_HIDDEN:
			nextSt = MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE;
			break;
		case  MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE:
			nextSt = MMJ_FLIP_UNIT_FLIP_STATE_HIDDEN;
			break;
		}
		// The change runs between beginEdit and endEdit, so setFlipState records its undo entry in
		// that context, and the finally ends the edit even if setFlipState throws.
		EditContext context = beginEdit(null);
		try{
			setFlipState(nextSt, false /*notUpdateSprite*/, context, true);
		}finally{
			endEdit(context);
		}
		// Only hiding redraws here; the filled visible shape is drawn later by updateSprite, for
		// example from animationEnded.
		if(nextSt == MMJ_FLIP_UNIT_FLIP_STATE_HIDDEN){
			updateSprite();
		}
	}

	/**
	 * アニメーションの準備をする
	 */
	UnFlipUnitAnimation animation_;
	/**
	 * Returns false without doing anything when an animation object already exists. Otherwise it
	 * posts a block to the UI thread and returns true, whatever that block then does. The block
	 * checks animation_ again, creates it for this single unit with this unit as its delegate, and
	 * calls its prepareToAnimation.
	 */
	boolean	prepareToAnimation(){
		if(animation_ != null){
			return false;
		}

		final UnFlipUnit  unitSelf = this;
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				if(animation_ == null){
					List<UnFlipUnit>  units =new ArrayList<UnFlipUnit>();
					units.add(unitSelf);
					animation_ = new UnFlipUnitAnimation(units);
					animation_.setAnimationDelegate(unitSelf);
				}
				animation_.prepareToAnimation();
			}
	     });
		return true;
	}
	/**
	 * アニメーションを開始する
	 */
	void  startAnimation(){
		// Uses animation_ as set by prepareToAnimation; within this class it is called only after
		// that call returned true.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				animation_.startAnimation();
			}
	     });
	}
	/**
	 * スプライトの内容を更新する
	 */
	static final float	FLIP_UNIT_KNOB_WIDTH = 10.0f;
	/**
	 * Redraws from scratch. It returns early when the controller is not valid, resizes the sprite
	 * to the unit and clears the graphics, then draws the body and possibly the knob.
	 * FLIP_UNIT_KNOB_WIDTH is the knob leg length used here and by getKnobRectToView.
	 */
	public void updateSprite() {

		if (!isValid()) return;

        float   width  = getWidth  ();
    	float   height = getHeight ();

		_sprite.setWidth(width);
	    _sprite.setHeight(height);

		Graphics   g = _sprite.getGraphics();

		g.clear();

		int    backgroundColor  = getBackgroundColor();
		String backgroundColorStr  = getBackgroundColorAsRaw();

		if(isSelected && _mediaType == ControllerContext.MediaType.MEDIATYPE_NONE){
			_sprite.setAlpha(0.95f);
		} else {
			_sprite.setAlpha(1.0f);
		}

		int    flipState        = getFlipState();
		float  knobWidth   	    = FLIP_UNIT_KNOB_WIDTH;
		// The knob leg is 10 unless the width is under 2, in which case it is a quarter of the
		// width: width 1.6 gives 0.4.
		if(width < 2.0f){
			knobWidth  = width/4.0f;
		}

		// Both states trace the same outline, a rectangle whose top-left corner is cut by a
		// diagonal from (knobWidth,0) to (0,knobWidth). VISIBLE fills it with the background
		// color, and HIDDEN strokes it with a 0.2-wide dashed line of that color. Any other state
		// value draws no body.
		switch(flipState){
		case MMJ_FLIP_UNIT_FLIP_STATE_VISIBLE:{
			    g.setLineWidth(0.0f);

			    g.setFillPaint(new PaintSolid(backgroundColor));
			    g.moveTo(knobWidth, 0.0f);
			    g.lineTo(width, 0.0f);
			    g.lineTo(width, height);
			    g.lineTo(0.0f,  height);
			    g.lineTo(0.0f,  knobWidth);
			    g.lineTo(knobWidth, 0.0f);
			    g.closePath();
	    	}
		    break;
		case MMJ_FLIP_UNIT_FLIP_STATE_HIDDEN:{
			    g.setLineWidth(0.2f);

			    g.setLinePaint(new PaintSolid(backgroundColor));
			    float  []  dashStyle = new float []{ 0.6f, 0.6f };
			    g.setLineDash(dashStyle);
			    g.moveTo(knobWidth, 0.0f);
			    g.lineTo(width, 0.0f);
			    g.lineTo(width, height);
			    g.lineTo(0.0f,  height);
			    g.lineTo(0.0f,  knobWidth);
			    g.lineTo(knobWidth, 0.0f);
			    g.closePath();
	    	}
		    break;
		}
		//draw knob
		int knobColor;
		// Only the exact raw string "ff000000" gets a lighter knob; every other color gets a
		// darker one. A missing raw string gets a darker one too.
		if("ff000000".equals(backgroundColorStr)){
			knobColor = UnFlipUnitUtil.lighterColorForColor(backgroundColor);
		}else{
			knobColor = UnFlipUnitUtil.darkerColorForColor(backgroundColor);
		}
		//find out whether knob should be drawn
		NtPageController page_controller = getPageController();
		// A purged page stops here, after the body has been drawn but before the knob.
		if  (page_controller.isPurged()                                                                ) {return ;}
		// The knob, the triangle left by the cut corner, is drawn when the manager rates the unit
		// flippable or when the media type is not NONE.
		if  (UnFlipUnitManager.isFlippableUnit(this, page_controller.getNoteController(), page_controller) ||
			 _mediaType  != ControllerContext.MediaType.MEDIATYPE_NONE							   ){
			g.setFillPaint(new PaintSolid(knobColor));
		    g.setLineWidth(0.0f);
		    g.moveTo(knobWidth, 0.0f);
		    g.lineTo(knobWidth, knobWidth);
		    g.lineTo(0.0f,		knobWidth);
		    g.lineTo(knobWidth, 0.0f);
		    g.closePath();
		}
	}

	//IUnFlipAnimationDelegateの実装
	/**
	 * アニメーション終了時の処理
	 */
	public void animationEnded(List<UnFlipUnit> units) {
		// Runs on the UI thread. It detaches this unit as delegate and clears animation_, so the
		// next prepareToAnimation can create a fresh one, then redraws the final visible or hidden
		// shape.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                if(animation_ != null){
                    animation_.setAnimationDelegate(null);
                    animation_ = null;
                }
                UnFlipUnit.this.updateSprite();
            }
        });
	}
	/**
	 * フリップユニットの実座標を返す
	 */
	public RectF	getFlipUnitBaseLocalBounds(){
		// The local bounds come from the sprite's current size, which updateSprite sets from the
		// unit.
		return new RectF(0, 0, _sprite.getWidth(), _sprite.getHeight());
	}
	/**
	 * フリップユニット実座標をビューへのpoint形式で返す
	 */
	public RectF	getFlipUnitRectToView(View view){
		// A null view yields an empty RectF; otherwise the top-left and bottom-right local corners
		// are mapped separately with localToViewPoint.
		if(view==null) return new RectF();
		RectF	 localRect  = getFlipUnitBaseLocalBounds();
		PointF   topLeft    = localToViewPoint(new PointF(localRect.left, localRect.top), view);
        PointF   bottomRight= localToViewPoint(new PointF(localRect.right, localRect.bottom), view);
		return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
	}
	/**
	 * ノブの座標をビューのポイント形式で返す
	 * @param  view[in]ビュー
	 * @return RectF  ビュー座標系におけるノブの位置
	 */
	public RectF	getKnobRectToView(View view){
		if(view==null) return new RectF();
		// The knob square is 10 on a side unless the sprite is narrower than 20, in which case it
		// is a quarter of the width: width 12 gives 3.
		float   knobRate   = FLIP_UNIT_KNOB_WIDTH;
		if(_sprite.getWidth() < knobRate*2.0f){
			knobRate = _sprite.getWidth()/4.0f;
		}
	    RectF			 rect 		   = new RectF(0, 0, knobRate, knobRate);
 		PointF           topLeft       = localToViewPoint(new PointF(rect.left, rect.top), view);
        PointF           bottomRight   = localToViewPoint(new PointF(rect.right, rect.bottom), view);

		rect = new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);

		return rect;
	}
	/***************************************************************************
	 *  INsDirectionHandlerの実装
	 ***************************************************************************
	 */
	boolean    registerCollabo_;
	/**
	 * dircetion transason で使用するID
	 */
	@Override
	public String getDirectionHandlerID(){
		// The unit id is the handler id, used both when this unit registers as a handler and when
		// it sends directions.
		return getUnitId();
	}
	/**
	 * direction受信時の処理
	 */
	@Override
	public void handleDirections(List<NsReceivedDirection> directions, INsDirectionObserver observer, Runnable onCompleted){
	    // Stage work for the whole batch is queued on a StageQueueingDisposer. The finally
	    // disposes it and runs onCompleted even when handling one direction throws, in which case
	    // the remaining directions are skipped.
	    StageQueueingDisposer disposer = new StageQueueingDisposer(this.getStage());
	    try {
	        for(NsReceivedDirection receivedDirection : directions) {
	            this.handleOneDirection(receivedDirection, observer);
	        }
	    }finally{
	        disposer.dispose();
	        onCompleted.run();
	    }
	}
	/**
	 * 個々のdirection受信時の処理
	 */
	protected void handleOneDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer){
	    // Each direction is matched by asking the two direction data classes in turn; a direction
	    // that matches neither is only logged.
	    Object nativeDirection = receivedDirection.direction();
	    if(UnFlipUnitBackgroundColorDirectionData.isTargetDirection(nativeDirection)){
	        // 背景色指示
	        this.handleBackgroundColorDirection(receivedDirection, observer);
	    } else if(UnFlipUnitFlipStateDirectionData.isTargetDirection(nativeDirection)){
	        // フリップ状態の指示
	        this.handleFlipStateDirection(receivedDirection, observer);
	    } else {
	        CmLog.warn("flip unit received unknown direction.");
	    }
	}
	/**
	 * direction送信処理　Background Color
	 */
	private void sendBackgroundColorDirection(UnFlipUnitBackgroundColorDirectionData directionData){
		// Once past the isDirectable check, directionData is destroyed whether or not a direction
		// manager exists. The direction is sent as non-preview and reliable.
		if(isDirectable() == false){
			return;
		}
		NsDirectionManager directionManager = getAppFrame().getDirectionManager();
		if(directionManager != null){
			Object  direction = directionData.getDirection();
			directionManager.sendDirection(direction, getDirectionHandlerID(), /*isPreview*/false, /*needReliableDirection*/true, getPageController(), layerController());
		}
		directionData.destroy();
	}
	/**
	 * directionの着信処理 BackgroundColor
	 */
	private void handleBackgroundColorDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer){
	    Object nativeDirection = receivedDirection.direction();
	    UnFlipUnitBackgroundColorDirectionData data = new UnFlipUnitBackgroundColorDirectionData(nativeDirection);
	    String  backgroundColor = data.getBackgroundColor();

	    // Sending is off, so the received color is not sent back out; the observer is told only
	    // when setBackgroundColor reports a change.
	    boolean needMark = this.setBackgroundColor(backgroundColor, null, /*don't resend*/false);
	    if(needMark){
	    	observer.documentModified();
	    	observer.pageContentsChanged(this.getPageController());
	    }
	}
	/**
	 * ditection の送信 FlipState
	 */
	private void sendFlipStateDirection(UnFlipUnitFlipStateDirectionData directionData){
		if(isDirectable() == false){
			return;
		}
		NsDirectionManager directionManager = getAppFrame().getDirectionManager();
		if(directionManager != null){
			Object  direction = directionData.getDirection();
			directionManager.sendDirection(direction, getDirectionHandlerID(), /*isPreview*/false, /*needReliableDirection*/true, getPageController(), layerController());
		}
		directionData.destroy();
	}
	/**
	 * directionの受信と処理　FlipState
	 */
	private void handleFlipStateDirection(NsReceivedDirection receivedDirection, final INsDirectionObserver observer){
	    Object nativeDirection 			= receivedDirection.direction();
	    UnFlipUnitFlipStateDirectionData data = new UnFlipUnitFlipStateDirectionData(nativeDirection);
	    final int    flipState    	 	= data.getFlipState();

		// Animation is wanted only for a real change, while no collaboration progress view is
		// shown, log mode progress is not disabled and this unit's layer is visible; without
		// animation, the sprite is redrawn directly instead.
		final boolean doAnimation = (this.getFlipState() != flipState) && ! NsCollaboManager.getInstance().isVisibleProgressView() && !NsCollaboManager.getInstance().isLogModeProgressDisabled() && layerController().getVisible(); // リアルタイム通信時にアニメーションするレイヤーかどうか
		final boolean needUpdateSprite = !doAnimation;
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
	            @Override
	            public void run()
	            {
					// Prepares the animation if wanted, then sets the state with no redraw, no
					// undo entry and no resend.
					final boolean prepared = doAnimation ? prepareToAnimation() : false;
		        	UnFlipUnit.this.setFlipState(flipState, false /*needUpdateSprite*/, null, false);
		        	CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			            @Override
			            public void run()
			            {
		            		// Runs after ANIMATION_DELAY. Example: local VISIBLE, received HIDDEN,
		            		// animation wanted gives no plain redraw, then observer notification,
		            		// a redraw for the dashed outline, and startAnimation if prepared.
		            		// When the received state equals the local one, setFlipState changes
		            		// nothing, but the sprite is still redrawn and the observer still
		            		// notified.
		            		if(needUpdateSprite){
		        	     		UnFlipUnit.this.updateSprite();
			            	}
		            		observer.documentModified();
		            		observer.pageContentsChanged(UnFlipUnit.this.getPageController());
		            		if(doAnimation) {
		            			if( flipState == UnFlipUnit.MMJ_FLIP_UNIT_FLIP_STATE_HIDDEN ) {
		            				UnFlipUnit.this.updateSprite();
		            			}
		            			if( prepared ) {
		            				startAnimation();
		            			}
		            		}
			            }
		            }, ANIMATION_DELAY);

	        	}
	     });
	}
	/**
	 * 指示送信用ハンドラーの登録
	 */
	void registerCollaboHandler () {
		// registerCollabo_ keeps the handler from being registered twice. It is set only when a
		// direction manager existed to take the handler, so a later call tries again.
		if(registerCollabo_       == true ){ return ; }
	    if(isDirectable() == false) {return;}

	    NsDirectionManager directionManager = getAppFrame().getDirectionManager();
	    if(directionManager != null) {
	    	directionManager.registerHandler (this);
		    registerCollabo_  = true;
		}
	}
	/**
	 * 指示送信用ハンドラーの登録解除
	 */
	void unregisterCollaboHandler() {
	    // Unregisters only when registered, directable and a manager exists; otherwise the flag
	    // stays as it was.
	    if(registerCollabo_       == false){ return ; }
	    if(isDirectable() == false) {return;}

	    NsDirectionManager directionManager = getAppFrame().getDirectionManager();
	    if(directionManager != null) {
		    directionManager.unregisterHandler(this);
		    registerCollabo_   =  false;
	    }
	}
	@Override
	public boolean canFocus() {
		// canFocus false, isContainer true and noRotating true are fixed answers given to the base
		// class.
		return false;
	}
	/**
	 * このコントローラがコンテナとして振る舞うかどうか
	 */
	@Override
    public boolean isContainer(){
        return true;
    }
    @Override
    public boolean noRotating(){
    	return true;
    }
    /**
	 * フリップ・ユニットのundo.redo処理
	 */
    private static class UnFlipUnitUndoPerformer extends NtControllerUndoPerformer {
    	public UnFlipUnitUndoPerformer() {
			super();
		}
    	@Override
        public boolean checkUndoModelVersion(IModel undoModel)
        {
    		// Accepts an undo model only when its version equals the latest constant for its type,
    		// currently 1 for each; unknown types are logged at info level and rejected.
    		String modelType = undoModel.getModelType();
    		int    modelVersion = undoModel.getVersion();
    		if(modelType.equals(UndoModelDef.MODELTYPE_FLIP_UNIT)){
    			return (UndoModelDef.VERSION_LATEST_FLIP_UNIT == modelVersion);
    		} else if(modelType.equals(UndoModelDef.MODELTYPE_GEOPROP)){
    			return (UndoModelDef.VERSION_LATEST_GEOPROP == modelVersion);
    		} else if(modelType.equals(UndoModelDef.MODELTYPE_BACKGROUND_COLOR)){
    			return (UndoModelDef.VERSION_LATEST_BACKGROUND_COLOR == modelVersion);
    		} else if(modelType.equals(UndoModelDef.MODELTYPE_FLIP_STATE)){
    			return (UndoModelDef.VERSION_LATEST_FLIP_STATE == modelVersion);
    		} else{
    			CmLog.info("unknown undo model type (%s)", modelType);
    			return false;
    		}
		}
	}
	/**
	 * フリップ・ユニットのundo, redo用のモデル定義
	 */
	class UndoModelDef{
		public static final String		MODELTYPE_FLIP_UNIT		        = "flipUnitUndo";
		public static final int         VERSION_LATEST_FLIP_UNIT        = 1;

		public static final String		MODELTYPE_GEOPROP		        = "flipUnitGeopropUndo";
		public static final int         VERSION_LATEST_GEOPROP          = 1;

		public static final String		MODELTYPE_BACKGROUND_COLOR		= "flipUnitBackgroundColor";
		/**
		 * Each NEW_/OLD_ name and its _NEW_VALUE/_OLD_VALUE counterpart share one key string, so
		 * either name reads the same property.
		 */
		public static final String		NEW_BACKGROUND_COLOR   	        = "nb";
		public static final String		OLD_BACKGROUND_COLOR        	= "ob";
		public static final String		BACKGROUND_COLOR_NEW_VALUE      = "nb";
		public static final String		BACKGROUND_COLOR_OLD_VALUE      = "ob";
		public static final int         VERSION_LATEST_BACKGROUND_COLOR = 1;

		public static final String		MODELTYPE_FLIP_STATE		    = "flipUnitFlipState";
		public static final String		NEW_FLIP_STATE   	            = "ns";
		public static final String		OLD_FLIP_STATE        	        = "os";
		public static final String		FLIP_STATE_NEW_VALUE            = "ns";
		public static final String		FLIP_STATE_OLD_VALUE            = "os";
		public static final int         VERSION_LATEST_FLIP_STATE       = 1;


		/**
		 * Old and new keys for x, y, width, height and rotation in geometry undo entries.
		 */
		public static final String		NEW_X								= "nx" ;
		public static final String		OLD_X								= "ox" ;
		public static final String		NEW_Y								= "ny" ;
		public static final String		OLD_Y								= "oy" ;
		public static final String		NEW_WIDTH							= "nw" ;
		public static final String		OLD_WIDTH							= "ow" ;
		public static final String		NEW_HEIGHT							= "nh" ;
		public static final String		OLD_HEIGHT							= "oh" ;
		public static final String		NEW_ROTATION						= "nr" ;
		public static final String		OLD_ROTATION						= "or" ;
	}
}
