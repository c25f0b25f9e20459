/*
 * Base controller for one note unit. It keeps per-unit state (read-only flag, whether its layer is
 * directable, the current media type) and, in initAfter, adds a child "CTAG" sprite that draws a
 * voice-tag marker while the note is in view mode. Commands are handled locally when possible;
 * otherwise a container unit passes them to the statically registered container extenders, which
 * also supply the context menu for selected sub-units. A tag-changed listener is subscribed when a
 * view-mode broadcast arrives and unsubscribed on leaving view mode or in preDestroyController.
 * The class also renews or collects unit ids during model visits, converts touch points to view
 * coordinates, builds and applies pasteboard extras, and refreshes search highlighting.
 */
package com.zenvitec.nt;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtEventTagChanged;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.CtTaggedObjectFilter;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfUnitController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.PenSettings2;
import com.zenvitec.ui.dialog.ShapeSettings;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.SearchWordUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

///////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Note Anytime unit コントローラ
//
///////////////////////////////////////////////////////////////////////////////////////////////////////
public class NtUnitController extends DfUnitController implements CtTaggableObject, INtController  {
	//
	// static constant items
	//
	public static class ContextDef {
		public static final String TAP_POS = "tapPos";
		public static final String LOCATION = "location";
		/**
		 * Key for the opaque selection object that handleChangeStrokeStyle and
		 * handleChangeShapeStyle read from the command context and later pass back unchanged to
		 * applyPenStyle or applyShapeStyle.
		 */
		public static final String SELECT_INFO = "selectInfo";
		//
		// ユニットのフォーカス
		//
		public static final String FOCUS = "toFocus";
		//
		// ユニットの選択
		//
		public static final String SELECT = "toSelect";
	}
	
	/**
	 * Extends the base model keys with the unit-id property name and the sub-id type that
	 * CmLocalIdManager uses when generating fresh unit ids.
	 */
	public static class ModelDef extends DfController.ModelDef {
		// ユニット ID
		public static final String UNITID = "unitId";
		public static final String SUBIDTYPE_UNIT = "unit";
	};

	/**
	 * Passed through setGeometricProps; the two-argument overload always uses None.
	 */
	public enum GeometricPropsOption {
		None,
		Scaling,
	}

	/**
	 * Per-instance copy of ModelDef.SUBIDTYPE_UNIT.
	 */
	public final String SUBID_TYPE = ModelDef.SUBIDTYPE_UNIT;
	
	/**
	 * Placement codes 0 to 4, each held explicitly so that valueOf(int) maps a stored number back
	 * to its constant.
	 */
	public enum AddUnitPosition {
		LEFTTOP(0),
		LEFTBOTTOM(1),
		RIGHTTOP(2),
		RIGHTBOTTOM(3),
		CENTERCENTER(4),
		;
		
		AddUnitPosition(int value)
		{
			_intValue = value;
		}
		public int intValue() { return _intValue; };
		private int _intValue;

		/**
		 * Overloads the enum's built-in valueOf(String) with a linear search over values(). For
		 * example, 3 returns RIGHTBOTTOM. Any number outside 0 to 4 throws
		 * IncompatibleClassChangeError, which is an Error and not an Exception, so a catch
		 * (Exception) block will not intercept it.
		 */
		public static AddUnitPosition valueOf(int intValue)
		{
			for (AddUnitPosition position : values()) {
				if (position.intValue() == intValue) {
					return position;
				}
			}
			throw new IncompatibleClassChangeError("cannot cast int to AddUnitPosition");
		}
	};
	
	//
	// variable items
	//
	protected ControllerContext.MediaType  _mediaType;
	/**
	 * Static, so one list is shared by every unit controller. It stays null until the first
	 * registerUnitContainerExtender call.
	 */
	protected static List<INtUnitContainerExtender> _unitContainerExtenders;
	/**
	 * Child of the base sprite, created in initAfter. It is null before that, which
	 * updateTagSprite and setSpriteGeometry both check.
	 */
	protected Sprite _tagSprite;
	/**
	 * True only while the last tool-mode broadcast was VIEWMODE; updateTagSprite draws the marker
	 * only when this is set.
	 */
	protected boolean _displayTag;
	
	/**
	 * Subscribed to the document tag manager on entering view mode, and removed on leaving it and
	 * in preDestroyController.
	 */
	protected ICmEventHandler<List<CtEventTagChanged>> _tagSpriteUpdateListener;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// コンストラクタ & ライフサイクル管理メソッド
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 *	コンストラクタ
	 */
	public NtUnitController(ControllerContext context, IModel model, String logicalName)
	{
		super(context, model, logicalName);
		// The default command processor answers the enable, select and inhibit queries delegated
		// below.
		cp_default = new NtCommandProcessor();
		
		_readOnly = false;
		_isDirectable = false;
		
		// Starting media type; listenBroadcast replaces it when a MediaChangedBroadcastContext
		// carries a different type.
		_mediaType = context.mediaType;
	}
	

	//
	// model を取得する
	//
	public NtDocument getDocument()
	{
		return (NtDocument)super.getDocument();
	}
	public NtNoteController getNoteController()
	{
		NtDocument document = getDocument();
		// The note controller is the document's main sheet. Without a document this returns null,
		// and getAppFrame, getInteractiveEventManager and getDirectionManager return null with it.
		return (document != null) ? document.getMainSheet() : null;
	}
	public NtPageController getPageController()
	{
		return (NtPageController)pageController();
	}
	public INtAppFrame getAppFrame()
	{
		// The app frame is the note controller itself, so focus queries work only once a document
		// with a main sheet exists.
		return getNoteController();
	}
	protected NtInteractiveEventManager getInteractiveEventManager()
	{
		INtAppFrame appFrame = getAppFrame();
		return (appFrame != null) ? appFrame.getInteractiveEventManager() : null;
	}
	public NtCommandManager getCommandManager()
	{
		NtDocument document = getDocument();
		return (document != null) ? document.getCommandManager() : null;
	}
	public NsDirectionManager getDirectionManager()
	{
		INtAppFrame pAppFrame = getAppFrame();
		return (pAppFrame != null) ? pAppFrame.getDirectionManager() : null;
	}
	public boolean isDirectable()
	{
		return _isDirectable;
	}
	
	/**
	 * Starts false and changes only through setReadOnly.
	 */
	private boolean _readOnly;
	/**
	 * Set once in init from the direction manager.
	 */
	private boolean _isDirectable;
	
	//
	// 初期化
	//
	@Override
	protected void init(ControllerContext context)
	{
		super.init(context);
		
		NsDirectionManager pDirectionManager = getDirectionManager();
		// Asks the direction manager whether this unit's layer is directable; with no manager the
		// unit is treated as not directable.
		_isDirectable = (pDirectionManager != null) ? pDirectionManager.directableLayer(this.layerController()) : false;
	}
	
	//
	// init 後の初期化(一般的な初期化の終了)
	//
	@Override
	protected void initAfter(ControllerContext context, int index)
	{
		// super.initAfter runs first so the base sprite exists before the tag sprite is sized from
		// it and attached to it.
		super.initAfter(context, index);
		
		//
		// Mark UX UnitController の為の特化処理
		//
		Sprite baseSprite = this.getBaseSprite();
		// The tag sprite matches the base sprite's width and height and takes the negative of its
		// rotation, so it is counter-rotated against its parent. setSpriteGeometry repeats the
		// same three settings whenever the geometry changes.
		_tagSprite = new Sprite();
		// Clipping is turned off because updateTagSprite draws the marker starting at negative
		// coordinates, outside the sprite's own width and height.
		_tagSprite.setClipping(false);
		_tagSprite.setName("CTAG");
		_tagSprite.setWidth(baseSprite.getWidth());
		_tagSprite.setHeight(baseSprite.getHeight());
		_tagSprite.setRotation(-baseSprite.getRotation());
		baseSprite.addChild(_tagSprite);
		_displayTag = false;
		// Redraws the marker when an event is about this unit (a unit-type event whose object id
		// is this unit id) or about an element owned by it (an element-type event whose owner id
		// is this unit id). Each matching event in the list triggers its own updateTagSprite call,
		// and each call posts a separate UI-thread redraw.
		_tagSpriteUpdateListener = new ICmEventHandler<List<CtEventTagChanged>>() {
			@Override
			public void invoke(List<CtEventTagChanged> tagEvents)
			{
				if( tagEvents != null) {
					for (CtEventTagChanged tagEvent : tagEvents) {
						if ((tagEvent.getObjectType() == CtObjectType.CT_OBJTYPE_UNIT
									&& NtUnitController.this.getUnitId().equals(tagEvent.getObjectId()))
								||
							(tagEvent.getObjectType() == CtObjectType.CT_OBJTYPE_ELEM
								&& NtUnitController.this.getUnitId().equals(tagEvent.getOwnerId()))
						) {
							NtUnitController.this.updateTagSprite(_mediaType);
						}
					}
				}
			}
		};
	}
	
	/**
	 * このコントローラが属する layer を返す。
	 */
	public NtLayerController layerController()
	{
		// The current unit container is cast to the layer type, so it must be an
		// NtLayerController.
		return (NtLayerController)getCurrentUnitContainer();
	}
	
	/**
	 * UnitControllerを拡張したControllerを登録する
	 * 
	 * @param extender
	 */
	public static void registerUnitContainerExtender(INtUnitContainerExtender extender) {
		// Creates the list on first use. Duplicates are not filtered, so registering the same
		// extender twice makes it run twice in every loop over the list.
		if (_unitContainerExtenders == null) {
			_unitContainerExtenders = new ArrayList<INtUnitContainerExtender>();
		}
		_unitContainerExtenders.add(extender);
	}

	//
	// 破棄
	//
	@Override public void preDestroyController(ControllerContext context)
	{
		// Listenerのクリア
		CtDocTagManager docTagManager = getDocTagManager();
		// The listener is removed before base teardown so tag events stop reaching a controller
		// that is being destroyed.
		if (docTagManager != null) {
			docTagManager.removeTagChangedEventHandler(_tagSpriteUpdateListener);
		}
		super.preDestroyController(context);
		
		// フォーカスを失う
		if (hasFocus() && !context.isClosed()) {
			// Focus is released through the app frame only while this unit holds it and the
			// context is not closing.
			CmLog.info("preDestroyController");
			getAppFrame().requestKillFocus();
		}
	}
	
	@Override public void destroyController(ControllerContext context)
	{
		super.destroyController(context);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// Mark UX Specific 
	//
	//////////////////////////////////////////////////////////////////////////////////////////


	//////////////////////////////////////////////////////////////////////////////////////////
	///	 commandsForSelectedUnits()
	///  選択状態で表示コマンドを返す
	//////////////////////////////////////////////////////////////////////////////////////////
	public List<NtUnitCommandInfo> commandsForSelectedUnits() 
	{
		// 選択状態で有効なmenuは、ユニットのタイプに依存する。
		if( this.isContainer() == false ){
			// Only container units have sub-units to build a menu from; other units return null.
			return null;
		}
		
		// 全ての選択されたSubUnitsがmenuを返す場合のみ、
		// [Intersection]のSetを返す。
		List<NtUnitController> subUnits = getSelectedUnitControllers(); 
		// The selection count decides whether commands marked valid only on single selection stay
		// in the lists.
		int countOfSelectedSubUnits = getSelectedCount();
		boolean isValidOnSingleSelection = (countOfSelectedSubUnits == 1);
	
		// Holds the running intersection over every sub-unit and every extender that returns a
		// non-null list; null lists are skipped. For example, if one unit yields {A, B} and
		// another yields {A}, the result is {A}.
		SortedSet<NtUnitCommandInfo> intersections = null;
		boolean exhausted = false;
		for( NtUnitController subUnit : subUnits ){
			
			for (INtUnitContainerExtender extender : _unitContainerExtenders) {
				List<NtUnitCommandInfo> commandInfoList = extender.commandsForChildUnit(subUnit);
				
				if (commandInfoList != null ){
					//
					// singleSelection の場合のみ有効な command をここで除去する。
					//
					if( isValidOnSingleSelection == false ) {
						
						// Removes in place, from the list the extender returned, every entry that
						// is valid only on single selection. With 2 or more units selected, such
						// commands never reach the intersection.
						CmUtils.removeAll(commandInfoList, new CmUtils.ICmPredicator<NtUnitCommandInfo>()
						{
							@Override
							public boolean predicate(NtUnitCommandInfo value)
							{
								return value.isValidOnSingleSelection();
							}
						});
					}
					
					if( intersections == null ){
						// The first non-null list seeds the set. The TreeSet orders entries by
						// their natural ordering, so NtUnitCommandInfo must be comparable.
						intersections = new TreeSet<NtUnitCommandInfo>();
						intersections.addAll(commandInfoList);
					} else {
						intersections.retainAll(commandInfoList);
						if (intersections.size() == 0) {
							//
							// もうこれ以上、条件が絞れないので、集合を求める必要はない
							//
							exhausted = true;
							// This break leaves only the extender loop; the exhausted flag then
							// ends the outer loop too, because an empty intersection can only stay
							// empty.
							break;
						}
					}
				}
			}
			
			if (exhausted) {
				//
				// もうこれ以上、条件が絞れないので、集合を求める必要はない
				//
				break;
			}
		}
		// An empty or null set is reported as a null list, not as an empty list.
		final ArrayList<NtUnitCommandInfo> empty = null;
		
		// Voice のspecial handling
		intersections = addVoiceSubMenu(intersections);
		return  (intersections == null || intersections.size() == 0) ? empty : new ArrayList<NtUnitCommandInfo>(intersections);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	///	 addVoiceSubMenu()
	///  voice 関係の submenu を返す
	//////////////////////////////////////////////////////////////////////////////////////////
	SortedSet<NtUnitCommandInfo> addVoiceSubMenu(SortedSet<NtUnitCommandInfo> intersections)
	{
		// Voice commands are collected into their own set and merged only when at least one is
		// available.
		SortedSet<NtUnitCommandInfo> subMenu = new TreeSet<NtUnitCommandInfo>(); 
		
		ArrayList<NtAuthorInfo> authorInfos = new ArrayList<NtAuthorInfo>();
		// The base collectSelectedAuthorInfos adds nothing, so the play-from-author-info item
		// appears only when a subclass fills the list.
		collectSelectedAuthorInfos(authorInfos);
		if( canPerformPlayFromAuthorInfo( authorInfos ) == true ) {
			HashMap<String, Object> extData = new HashMap<String, Object>();
			// The author infos travel to the command under the "authorInfos" key of the item's
			// extra data.
			extData.put("authorInfos", authorInfos);
			subMenu.add( new NtUnitCommandInfo(NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO, 
				CmUtils.getApplicationContext().getString(R.string.Voice_PlayFromCreateTime), extData, false));
		}
		if( canPerformPlayFromVoiceTag() == true ) {
			subMenu.add( new NtUnitCommandInfo( NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG, 
				CmUtils.getApplicationContext().getString(R.string.Voice_PlayTag), null, false));
		}
		if( canPerformDetachVoiceTagSelectedObjects() == true ) {
			subMenu.add( new NtUnitCommandInfo( NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, 
				CmUtils.getApplicationContext().getString(R.string.Voice_DetachLink), null, false));
		}
		if( subMenu.isEmpty() == false ){
			// Creates the set when no sub-unit command survived, so the voice items alone can form
			// the menu.
			if( intersections == null ) intersections = new TreeSet<NtUnitCommandInfo>();
			intersections.addAll(subMenu);
		}
		return intersections;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// visitModelForUnitID()
	// 
	//   unitID を含む unit model の 操作を集約
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public static void visitModelForUnitID(IModel me, ModelVisitContext _context)
	{
	    // me から、ID の取得をしてみる。
		NtIdentifiersModelVisitContext context = ((NtIdentifiersModelVisitContext)_context);
		
		// Renewing gives the unit a fresh sub-id and records old to new in the id table so that
		// references to the old id can be remapped. A model without a unit id is left untouched.
		if( NtIdentifiersModelVisitContext.Command.RenewID == context.getCommand() )
		{
			String label = me.getPropertyAsString(ModelDef.UNITID);
			// ID の再設定をする
			if( label != null ){
				String newName = CmLocalIdManager.getInstance().generateSubIdWithType(ModelDef.SUBIDTYPE_UNIT);
				me.setProperty(ModelDef.UNITID, newName);
				context.getIdTable().put( label, newName );
			}
	    }
		else if( NtIdentifiersModelVisitContext.Command.CollectModel == context.getCommand() )
		{
			String label = me.getPropertyAsString(ModelDef.UNITID);
			// ID と　model の tableの作成
			context.getIdTable().put( label,  me );
				
		}else if( NtIdentifiersModelVisitContext.Command.RenewIDForSchool == context.getCommand() ){
			String label = me.getPropertyAsString(ModelDef.UNITID);
			// ID の再設定をする
			if( label != null  ){
				// Derives a per-user id from the old one; for example, label "u1" with userId "42"
				// becomes "u1_[unit-forUser]_42". The old-to-new pair is recorded as in RenewID.
				String newName = String.format("%s%s%s", label, "_[unit-forUser]_", context.userId);
				me.setProperty(ModelDef.UNITID, newName);
				context.getIdTable().put( label,  newName );
			}
			
		} else if( NtIdentifiersModelVisitContext.Command.SearchModel == context.getCommand() ) {
		
		}
	}
	
	//
	// CtCommand 関係
	//
	ICommandProcessor cp_default;
	/**
	 * The four commands in the switch are handled here and count as done. Any other command is
	 * offered, for container units only, to each registered extender in order until one returns
	 * true; otherwise the result is false.
	 */
	public boolean performCommand( NtCommand command, CmContext context)
	{
		CmLog.info("performCommand( " + command + ")");
		boolean result;
		boolean did = true;
		switch( command ){
			case CMD_CHANGE_STYLE:
				handleChangeStrokeStyle(context);
				break;
			case CMD_CHANGE_SHAPE_STYLE:
				handleChangeShapeStyle(context);
				break;
			case CMD_VC_PLAY_FROM_VOICE_TAG:
				handlePlayFromVoiceTagWithContext(context);
				break;
			case CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS:
				handleDetachVoiceTagOfSelectedObjects(context);
				break;
			default: 
				did = false;
				break;
		}
		// result already holds true when a local handler ran; the extender loop can only change it
		// when nothing local matched.
		result = did;

		if( !did ){
			// A non-container unit that did not handle the command returns false.
			if (this.isContainer()) {
				if (_unitContainerExtenders != null) {
					for (INtUnitContainerExtender extender : _unitContainerExtenders) {
						result = extender.performCommand(command, context, this);
						if (result) {
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	public boolean processEnableCommand(NtCommand commandId, boolean toChange)
	{
		// The enable, select and inhibit queries all go to the default command processor created
		// in the constructor.
		return cp_default.processEnableCommand(commandId, toChange);
	}
	
	public boolean processSelectCommand(NtCommand command, int count)
	{ 
		return cp_default.processSelectCommand(command, count);
	}
	
	public boolean processInhibitCommand(NtCommand commandId)
	{
		return cp_default.processInhibitCommand(commandId);
	}

	//
	// StrokeStyle に関する menu の呼び出し
	//
	void handleChangeStrokeStyle(CmContext context)
	{
		// With no selection info, or when penStyleFromSelection yields no style (the base version
		// always returns null), no dialog is shown.
		final Object applyVal = context.getExtData(ContextDef.SELECT_INFO);
		if( applyVal == null ) return;
		final NtPenStyle style = penStyleFromSelection(applyVal);
		if( style == null ) return;
		
		// ペン設定ダイアログの表示
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		// Returns without showing anything when there is no fragment manager.
		if (fm == null) {
			return;
		}
		// The same "PenSettings" tag is used to look up and to show the dialog, so a second
		// request while it is open is ignored.
		if (fm.findFragmentByTag("PenSettings") != null) {
			// すでにダイアログ表示中の場合は処理しない
			return;
		}
		final PenSettings2 dlg = new PenSettings2(style, true);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener()
		{
			@Override
			public void onDialogClosed(String tag, Bundle resultData, boolean isOK)
			{
				// Applies the edited style only on OK, to the selection captured when the dialog
				// opened.
				if(isOK) {
					applyPenStyle(dlg.getPenStyle(), applyVal);
				}
			}
		});
		dlg.show(fm, "PenSettings");
		return;
	}
	
	//
	// ShapeStyle に関する menu の呼び出し
	//
	void handleChangeShapeStyle(CmContext context)
	{
		// Same flow as handleChangeStrokeStyle but with the shape style and the "ShapeSettings"
		// dialog tag.
		final Object applyVal = context.getExtData(ContextDef.SELECT_INFO);
		if( applyVal == null ) return;
		final NtPenStyle style = shapeStyleFromSelection(applyVal);
		if( style == null ) return;
		
		// シェイプ設定ダイアログの表示
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		if (fm == null) {
			return;
		}
		if (fm.findFragmentByTag("ShapeSettings") != null) {
			// すでにダイアログ表示中の場合は処理しない
			return;
		}
		// The dialog is given an empty Bundle as its arguments.
		Bundle params = new Bundle();
		final ShapeSettings dlg = new ShapeSettings(style, true);
		dlg.setArguments(params);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener()
		{
			@Override
			public void onDialogClosed(String tag, Bundle resultData, boolean isOK)
			{
				if(isOK) {
					applyShapeStyle(dlg.getPenStyle(), applyVal);
				}
			}
		});
		dlg.show(fm, "ShapeSettings");
		return;
	}
	
	/**
	 * Default no-op hooks; a unit that supports style changes overrides both the "from selection"
	 * and the "apply" method so the dialogs above can open and take effect.
	 */
	public void applyPenStyle(NtPenStyle pStyle, Object pSelectable) {}
	public NtPenStyle penStyleFromSelection(Object pSelectable) { return null; }
	
	public void applyShapeStyle(NtPenStyle pStyle, Object pSelectable) {}
	public NtPenStyle shapeStyleFromSelection(Object pSelectable) { return null; }
	
	public boolean hasFocus()
	{
		// True only when the app frame's focus unit is this exact instance.
		return getAppFrame().getFocusUnit() == this;
	}
	
	public boolean hasSelect() { return false; }
	
	/**
	 *  読み取り専用プロパティ
	 */
	public boolean isReadonly()
	{
		return _readOnly;
	}
	public void setReadOnly(boolean readOnly)
	{
		_readOnly = readOnly;
	}

	//
	// 選択状態の unit ControllerList  を返す
	//
	public List<NtUnitController> getSelectedUnitControllers()
	{
		// Returns a new empty list, so commandsForSelectedUnits has nothing to intersect unless a
		// subclass overrides it.
		return new ArrayList<NtUnitController>();
	}
	
	/** 回転、リサイズを禁ずるか */
	public boolean noRotating()		{ return false; }
	public boolean noResizing()		{ return false; }
	public boolean noResizingX()	{ return false; }
	public boolean noResizingY()	{ return false; }
	/** 親、兄のフォーカス、選択、編集モード移行を禁ずるか? */
	public boolean ignoreRemoveRestrictionsByOthers()    { return false; }
	public boolean ignoreSelectRestrictionsByOthers()   { return false; }
	public boolean ignoreFocusRestrictionsByOthers()    { return false; }

	///------------------------------------------------------
	///	killFocus(boolean)
	///------------------------------------------------------
	public void killFocus(boolean force)
	{
	}
	
	/**
	 * Zero selected by default, so single-selection-only commands are always stripped unless
	 * overridden.
	 */
	public int getSelectedCount()
	{
		return 0;
	}
	public void deselect() {}
	public void selectUnit(NtUnitController unitController) {}

	public boolean isContainer()
	{
		return false;
	}
	
	public boolean isBusy() { return false; }

	public boolean noFocusing() { return false; }
	
	//
	// Accessors for UnitControllers
	//
	public SizeF getMinSize()
	{
		// A zero size by default; getScalingMinSize falls back to this value.
		return new SizeF(0, 0);
	}

	//
	// ノートのコンテンツ取得
	//
	public String extractText()
	{
		// An empty string for units with no text.
		return new String();
	}
	public Set<NtPenStyle> extractPenStyles()
	{
		return null;
	}
	/**
	 * Leaves the list unchanged in this class.
	 */
	public void collectSelectedAuthorInfos(List<NtAuthorInfo> result){
		return;
	}

	public NtAuthorInfo getAuthorInfoOfChild(NtUnitController unit)
	{
		return null;
	}

	/**
	 * フォーカスを取れるか
	 * @return canFocus
	 */
	public boolean canFocus()
	{
		// Focusable by default. updateViewModeHighlightText consults this together with noFocusing
		// when deciding whether to highlight.
		return true;
	}

	/**
	 * 編集モードへの切り替えを許可するか。フォーカス中のユニットに問い合わせる。
	 * @return 許可するなら true
	 */
	public boolean requestForEditMode()
	{
		return true;
	}
	
	public SizeF getScalingMinSize()
	{
		// Scaling uses the plain minimum size unless a subclass overrides it.
		return getMinSize();
	}
	
	//
	// UnitController の処理を実装する
	//

	public void setGeometricProps(GeometricProps absolute, EditContext editContext)
	{
		// Convenience overload that always passes GeometricPropsOption.None.
		setGeometricProps(absolute, editContext, GeometricPropsOption.None);
	}

	//
	// 絶対位置で移動、サイズを変更する。
	//
	public void setGeometricProps(GeometricProps absolute, EditContext editContext, GeometricPropsOption option)
	{
	}
	
	@Override
	protected void setSpriteGeometry(GeometricProps props)
	{
		// After the base sprite is repositioned, the tag sprite is resized and counter-rotated to
		// match and then redrawn. The null check covers calls made before initAfter creates it.
		super.setSpriteGeometry(props);
		
		if (_tagSprite != null) {
			Sprite baseSprite = this.getBaseSprite();
			_tagSprite.setWidth(baseSprite.getWidth());
			_tagSprite.setHeight(baseSprite.getHeight());
			_tagSprite.setRotation(-baseSprite.getRotation());
			
			updateTagSprite(_mediaType);
		}
	}

	///------------------------------------------------------
	///	unitIdの返却
	///------------------------------------------------------
	public String getUnitId()
	{
		// Read from the model each time, so it reflects id renewals done by visitModelForUnitID.
		return getModel().getPropertyAsString(ModelDef.UNITID);
	}



	//
	// タッチ位置にある unit を返す。
	//
	public NtUnitController unitHitTest(PointF loc)
	{
		return null;
	}

	//
	// タッチ位置がlinkの上の場合、そのurlを返す。
	//
	public String linkHitTest(PointF loc)
	{
		return null;
	}

	//
	// タッチ位置に TaggableObject を返す。
	//
	public CtTaggableObject tagHitTest(PointF loc)
	{
		return null;
	}
	
	//
	// ユニットを追加する
	//
	public void addUnit(IModel unitModel, CmContext options)
	{
	}
	///-----------------------------------------------------------------------
	///	removeUnit()
	//
	//　unitController を layer からはずす
	//
	///-----------------------------------------------------------------------
	public void removeUnit( NtUnitController unitController, CmContext options)
	{
	}
	
	//
	// フォーカスの設定
	// このUnitControllerのフォーカスを設定する。
	//
	public void setFocus(NtFocusOption option) {}

	//
	// Accessor
	//

	///------------------------------------------------------
	///	getObjectId()
	///
	///	CtTaggableObject 用 4
	///
	///------------------------------------------------------
	public String getObjectId()
	{
		// The taggable object id is the unit id, which is the same value the tag listener compares
		// event ids against.
		return getUnitId();
	}

	///------------------------------------------------------
	///	getObjectType()
	///
	///	CtTaggableObject 用 1
	///------------------------------------------------------
	public CtObjectType getObjectType()
	{
		return CtObjectType.CT_OBJTYPE_UNIT;
	}

	///------------------------------------------------------
	///	getObjectBounds()
	///
	///	CtTaggableObject 用 3
	///------------------------------------------------------
	public RectEx getObjectBounds()
	{
		// Bounds come from the controller's current x, y, width and height.
		return new RectEx(getX(), getY(), getWidth(), getHeight());
	}

	///------------------------------------------------------
	///	getParentObject()
	///
	///	CtTaggableObject 用 5
	///------------------------------------------------------
	public CtTaggableObject getParentObject()
	{
		return null;
	}
	
	public CtDocTagManager getDocTagManager()
	{
		return getDocument().getDocTagManager();
	}

	public CtTaggableObject getTaggableObject(String elementId)
	{
		return null;
	}

	///------------------------------------------------------
	///	getOwnerUnit()
	///
	///	CtTaggableObject 用 6
	///------------------------------------------------------
	public CtTaggableObject getOwnerUnit()
	{
		return null;
	}

	///------------------------------------------------------
	///	getObjectSprite()
	///
	///	CtTaggableObject 用 7
	///------------------------------------------------------
	public Sprite getObjectSprite()
	{
		return null;
	}
	
	protected void notifyObjectAdded(CtTaggableObject object)
	{
		// Single-object notifications are wrapped in one-element lists and go through the list
		// versions.
		notifyObjectsAdded(Collections.singletonList(object));
	}

	protected void notifyObjectsAdded(List<CtTaggableObject> objectList)
	{
	}


	protected void notifyObjectRemoving(CtTaggableObject object)
	{
		notifyObjectsRemoving(Collections.singletonList(object));
	}

	protected void notifyObjectsRemoving(List<CtTaggableObject> objectList)
	{
		// 削除予定の通知
		if (getObjectListener() != null) {
			// Removal and geometric changes are forwarded to the listener found up the parent
			// chain; with no listener they are dropped.
			getObjectListener().notifyObjectsRemoving(objectList);
		}
	}
	
	protected void notifyObjectContentChanged(CtTaggableObject object)
	{
	}

	protected void notifyObjectsContentChanged(List<CtTaggableObject> objectList)
	{
		// インスタンスの内容が変更された
	}

	protected void notifyObjectGeometricChanged(CtTaggableObject object)
	{
		notifyObjectsGeometricChanged(Collections.singletonList(object));
	}

	protected void notifyObjectsGeometricChanged(List<CtTaggableObject> objectList)
	{
		// 内容は変わらず、場所が変化した
		if (getObjectListener() != null) {
			getObjectListener().notifyObjectsGeometricChanged(objectList);
		}
	}

	
	@Override
	public CtObjectListener getObjectListener()
	{
		if (getParent() != null) {
			// Each parent is cast to INtController and asked in turn, so the search climbs until
			// some ancestor supplies a listener. A parentless controller returns null.
			return  ((INtController)getParent()).getObjectListener();
		}
		return null;
	}
	
	public boolean handleStyleChanged()
	{
		return false;
	}

	public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter) { return 0; }
	public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter filter) { return null; }
	
	public CtTaggedObjectFilter getObjectFilterForTag()
	{
		// The same voice-tag filter that the voice command checks below use.
		return VcUtil.createTaggedObjectFilterForPlayVoiceTag(getDocTagManager());
	}

	public void addTagEventHandler(ICmEventHandler<List<CtEventTagChanged>> listener)
	{
		CtDocTagManager docTagManager = getDocTagManager();
		if (docTagManager != null) {
			// Does nothing when the document has no tag manager.
			docTagManager.addTagChangedEventHandler(listener);
		}
	}
	
	public void removeTagEventHandler(ICmEventHandler<List<CtEventTagChanged>> listener)
	{
		CtDocTagManager docTagManager = getDocTagManager();
		if (docTagManager != null) {
			docTagManager.removeTagChangedEventHandler(listener);
		}
	}

	public void updateTagSprite(final ControllerContext.MediaType mediatype)
	{
		// Before initAfter there is no sprite to draw on.
		if (_tagSprite == null) {
			return;
		}
		// Drawing is posted to the UI thread. The graphics are always cleared first, so the marker
		// disappears once view mode ends or a media type other than NONE is set.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run()
			{
				NtUnitController.this._tagSprite.getGraphics().clear();
				if (NtUnitController.this._displayTag && mediatype == ControllerContext.MediaType.MEDIATYPE_NONE) {
					try {
						// Asks the tag manager for voice tag instances attached to this unit
						// alone.
						List<CtTagInstance> tagInstances = NtUnitController.this.getDocTagManager()
								.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE,
								Collections.singletonList(NtUnitController.this), true);
						if (tagInstances != null && tagInstances.size() > 0) {
							// 回転を考慮した左上位置にタグを描画する
							Matrix matrix = new Matrix();
							// Matrix.setRotate takes degrees, so the rotation is multiplied by
							// 180/π. The point (0, 0) is rotated about the origin and stays at (0,
							// 0), which gives x = y = -8: a 16 by 16 box centred on the sprite
							// origin.
							matrix.setRotate((float) (NtUnitController.this.getRotation() * 57.29577951308232));
							float[] pts = {0.0F, 0.0F};
							matrix.mapPoints(pts);
							double x = pts[0] - 8.0;
							double y = pts[1] - 8.0;
							// Only the first voice tag instance is drawn, even when several are
							// attached.
							Iterator<CtTagInstance> iterator = tagInstances.iterator();
							if (iterator.hasNext()) {
								CtTagInstance tagInstance = iterator.next();
								float size = (float) 16.0;
								RectEx rect = new RectEx((float) x, (float) y, size, size);
								tagInstance.drawForSprite(NtUnitController.this._tagSprite, rect);
							}
						}
					} catch (Throwable e) {}
				}
			}
		});
	}

	public boolean canPerformPlayFromVoiceTag()
	{
		// The command manager must report the command as enabled, and at least one selected
		// taggable object must pass the voice-tag filter.
		if( getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG) == false ){
			return false;
		}
		return (getSelectedTaggableObjectCount(VcUtil.createTaggedObjectFilterForPlayVoiceTag(getDocTagManager())) == 0) ? false : true;
	}
	
	public boolean canPerformPlayFromAuthorInfo(List<NtAuthorInfo> authorInfos)
	{
		if( getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO) == false ){
			return false;
		}
		
		// Without author infos there is no time to play from.
		if (authorInfos.isEmpty()) {
			return false;
		}
		// Starts from the current time and keeps the earliest action time. For two infos at t1 <
		// t2, the result is t1; an action time later than now never replaces the starting value.
		Date minActionTime = new Date();
 		for (NtAuthorInfo authorInfo : authorInfos) {
			Date actionTime = authorInfo.getActionTime();
			if (minActionTime.compareTo(actionTime) > 0) {
				minActionTime = actionTime;
			}
		}
		// Recordings are looked up through the global editor window's main sheet, and any missing
		// link in that chain gives false.
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		if (editorController == null) {
			return false;
		}
		NtNoteController noteController = editorController.getMainSheet();
		if (noteController == null) {
			return false;
		}
		VcRecordingsManager rm = noteController.getRecordingsManager();
		if (rm == null) {
			return false;
		}
		// True only if the recordings manager has a recording at the earliest action time.
		return (rm.isExistTicketAt(minActionTime) == false) ? false : true;
	}
	
	public boolean canPerformDetachVoiceTagSelectedObjects()
	{
		// Same two checks as canPerformPlayFromVoiceTag, but for the detach command.
		if( getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS) == false ) {
			return false;
		}
		return (getSelectedTaggableObjectCount(VcUtil.createTaggedObjectFilterForPlayVoiceTag(getDocTagManager())) == 0) ? false : true;
	}
	
	void handlePlayFromVoiceTagWithContext(CmContext context)
	{
		CtDocTagManager docTagManager = getDocTagManager();
		List<CtTaggableObject> selectedTaggableObjects = getSelectedTaggableObjects(VcUtil.createTaggedObjectFilterForPlayVoiceTag(docTagManager));
		if( (selectedTaggableObjects == null ) || (selectedTaggableObjects.isEmpty()) ) {
			return;
		}
		// Gathers the voice tag instances of all selected objects and plays them together.
		List<CtTagInstance> tagInstances = docTagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, selectedTaggableObjects, true, false);
		VcUtil.playFromVoiceTagInstances(tagInstances);
	}
	
	void handleDetachVoiceTagOfSelectedObjects(CmContext context)
	{
		List<CtTaggableObject> selectedTaggableObjects = getSelectedTaggableObjects(VcUtil.createTaggedObjectFilterForPlayVoiceTag(getDocTagManager()));
		if( (selectedTaggableObjects == null ) || (selectedTaggableObjects.isEmpty()) ) {
			return;
		}
		NtNoteController noteController = getNoteController();
		CtDocTagManager docTagManager = getDocTagManager();
		List<CtTagInstance> tagInstances = docTagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, selectedTaggableObjects, true, false);
		// Detaches each voice tag through the note controller, then reports the detach command to
		// the command manager with a count of 0.
		for (CtTagInstance tagInstance : tagInstances) {
			VcUtil.detachVoiceTag(tagInstance, noteController, null);
		}
		getCommandManager().selectCommand(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, 0);
	}
	
	//-------------------------------------------------------
	//
	// listenBroadcast()
	//
	//-------------------------------------------------------
	@Override
	public boolean listenBroadcast(final BroadcastContext eventContext)
	{
		boolean result;
		// The base result is computed first and returned unchanged; the handling below only adds
		// side effects.
		result = super.listenBroadcast(eventContext);
		
		if( eventContext instanceof NtToolModeChangedContext ){
			NtToolModeChangedContext actionContext = (NtToolModeChangedContext)eventContext;
			// View mode shows tags and subscribes the listener; any other mode hides them and
			// unsubscribes it. The sprite is redrawn in both cases.
			if( actionContext.getEditMode() ==  NtDocument.EditMode.VIEWMODE ){
				_displayTag = true;
				CtDocTagManager docTagManager = getDocTagManager();
				if (docTagManager != null) {
					docTagManager.addTagChangedEventHandler(_tagSpriteUpdateListener);
				}
			}else{
				_displayTag = false;
				CtDocTagManager docTagManager = getDocTagManager();
				if (docTagManager != null) {
					docTagManager.removeTagChangedEventHandler(_tagSpriteUpdateListener);
				}
			}
			updateTagSprite(_mediaType);

			// Highlights are refreshed on a mode change only if the search text bar is already
			// visible.
			if( NtEditorWindowController.getInstance().isVisibleSearchTextBar() ){
				// text bar はすでに開いている
				callUpdateViewModeHighlightText();
			}

		} else if(eventContext instanceof MediaChangedBroadcastContext) {
			ControllerContext.MediaType mediaType = ((MediaChangedBroadcastContext)eventContext).getMediaType();
			// Redraws only when the media type actually changes.
			if (mediaType != _mediaType) {
				_mediaType = mediaType;
				updateTagSprite(mediaType);
			}
		} else if (eventContext instanceof NtSearchTextWordChangeEventContext ) {
			// A new search word always triggers a highlight refresh.
			callUpdateViewModeHighlightText();
		}
		
		return result;
	}

	///----------------------------------------------------------------------
	///	// タッチ位置を CtXXXXViewport に変換
	///----------------------------------------------------------------------
	public PointF localToViewPoint(PointF point, View attachingTo) {
		// Converts in four steps, in this order: local to global sprite space, then to stage
		// space, then to viewport space, then to the coordinates of the given view.
		Sprite sprite = this.getBaseSprite();
		PointF pt = sprite.localToGlobal(point);
		
		pt = this.getStage().spriteToStage(pt);
		
		Viewport viewport = this.getViewport();
		pt = viewport.stageToViewport(pt);
		
		// view 座標に変換
		return CmUtils.transformPoint(pt, viewport, attachingTo);
	}
	
	
	///----------------------------------------------------------------------
	///	makePasteboardExtras()
	///  コピー時の追加データを作成する
	///----------------------------------------------------------------------
	public Map<String,Object> makePasteboardExtras(List<CtTaggableObject> taggableObjects)
	{
		// Uses a default context built from this unit's document.
		NtPasteboardExtrasMakeHandlerContext context = new NtPasteboardExtrasMakeHandlerContext(getDocument());
		return makePasteboardExtras(taggableObjects, context);
	}
	
	public  Map<String,Object> makePasteboardExtras(List<CtTaggableObject> taggableObjects, NtPasteboardExtrasMakeHandlerContext context)
	{
		// A fresh manager is created by the factory on every call.
		return NtFactoryMaps.createPasteboardExtrasMakeManager().makePasteboardExtras(taggableObjects, context);
	}
	
	///----------------------------------------------------------------------
	///	public applyPasteboardExtras(Map<String,Object> extras)
	///  貼り付け時の extras からの追加データを適用する
	///----------------------------------------------------------------------
	public void applyPasteboardExtras(Map<String,Object> extras)
	{
		NtDocument document = getDocument();
		NtPageController page = getPageController();
		// Extras are applied against this unit's document and page.
		NtFactoryMaps.createPasteboardExtrasApplyManager().applyPasteboardExtras(extras, document, page);
	}
	
	///----------------------------------------------------------------------
	///	protected void callUpdateViewModeHighlightText()
	//  delay して動作させる
	///----------------------------------------------------------------------
	protected void callUpdateViewModeHighlightText()
	{
		// 一度、延期して実行する
		View attachingView = getViewport();
		// post defers the work until after the current UI message. The inner call then runs it on
		// the UI thread, and it is skipped if the controller no longer has a model by then.
		attachingView.post(new Runnable() {
			@Override
			public void run()
			{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){

					@Override
					public void run()
					{
						// タスクを実行できる場所は mainThread である
						if (NtUnitController.this.getModel() != null) {
							NtUnitController.this.updateViewModeHighlightText();
						}
					}
				});
			}
		});
	}

	protected void updateViewModeHighlightText()
	{
		// Case-sensitive by default; switched to NoCase when the search bar asks for it.
		SearchWordUtil.CompareOptionType compareOptionForUI = SearchWordUtil.CompareOptionType.None;
		// Both locals are final so the runnables can capture them, and every branch below assigns
		// each one exactly once.
		final NtTextSearchInUnitModelFactory factory;
		final String searchWordText;
		
		NtEditorWindowController editorwController = NtEditorWindowController.getInstance();
		if( editorwController != null ){
			NtNoteController pSheetController = editorwController.getMainSheet();
			if( pSheetController != null ){
				INtEditor pditorDelegate = pSheetController.getEditorDelegate();
				if( pditorDelegate != null ){
					NtSearchTextBar pTextBar = pditorDelegate.getSearchTextBar();
					if( pTextBar != null ){
						factory = NtFactoryMaps.createTextSearchInUnitModelFactory();
						boolean isShowTextBar = (pTextBar.getVisibility() == View.VISIBLE) ? true : false;
						// A hidden text bar or a missing factory leaves the word null, which
						// clears any highlight.
						if( (factory != null) && isShowTextBar ){
							if (pTextBar.isCompareNoCase() == true) {
								compareOptionForUI = SearchWordUtil.CompareOptionType.NoCase;
							}
							{
								NtNoteController.NoteMode mode =  pSheetController.getNoteMode();
								// In view or laser mode the search word is highlighted across the
								// unit, but only if the model belongs to the current edit state.
								// An empty word becomes null and clears the highlight.
								if( NtNoteController.NoteMode.VIEW == mode || NtNoteController.NoteMode.LASER == mode ) {
									// View Mode には、入れる
									if( NtTextSearchUtil.belongCurrentEditState(getModel()) ){
										String searchWord = pTextBar.getSearchWord();
										if( (searchWord != null) && searchWord.length() <= 0 ){
											searchWord = null;
										}
										searchWordText = searchWord;
									}else{
										searchWordText = null;
									}
								}else{
									// Outside view modes, highlighting starts as allowed only if
									// the edit layer is editable. It is then turned off for a
									// focusable unit that reports noFocusing, for a focusable unit
									// on a visible layer other than the current page's current
									// layer, and when the provider reports always-highlight-only
									// or highlightNotCanFocus for this unit.
									boolean canhighlight = (pSheetController.isEditLayerEditable()) ? true : false;
									if( canhighlight == true ){
										if( canFocus() == true  ){
											if( noFocusing() == true ){
												canhighlight = false;
											}
		
										}
									}
									if( canhighlight == true ){
										if( canFocus() == true  ){ 
											if( this.layerController() != pSheetController.getCurrentPage().getCurrentLayer() ){
												// レイヤーの可視性
												if( this.layerController().getVisible() == true ){
													canhighlight = false;
												}
											}
										}
									}
									if( canhighlight == true ){
										INtTextSearchInUnitModelProvider provider = factory.getProvider(getModel());
										if( provider != null ){
											if( provider.alwaysHightlightOnly() == true ){
												// alway highlight only 
												canhighlight = false;
											}
											if( canhighlight == true ){
												if( provider.highlightNotCanFocus(this) == true ){
													canhighlight = false;
												}
											}
										}
									}
									// 編集で扱えない場合は、検索位置の範囲をここで highlight する
									if( canhighlight == false ){
										IModel fpos = pSheetController.getSearchCurrentModel();
										if( fpos != null && getModel() == fpos ){
											// 検索の対象唯一の model であること
											final NtTextSearchPosition searchPosition = pSheetController.getSearchCurrentPosition();
											if( searchPosition != null ){
												CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
													@Override
													public void run()
													{
														INtTextSearchInUnitModelProvider provider = factory.getProvider(NtUnitController.this.getModel());
														if( provider != null ){
															provider.setHighlightTextRange(NtUnitController.this.getModel(), searchPosition);
														}
													}});
												return;
											}
		
										}
									}
									// In every other edit-mode case the word is cleared.
									searchWordText = null;
								}
							}
						}else{
							searchWordText = null;
						}
					}else{
						factory = null;
						searchWordText = null;
					}
				}else{
					factory = null;
					searchWordText = null;
				}
			}else{
				factory = null;
				searchWordText = null;
			}
		}else{
			factory = null;
			searchWordText = null;
		}

		// Without a factory, for example when no editor, sheet, delegate or text bar exists,
		// nothing is changed.
		if( factory == null ){
			return;				
		}
		
		// Copied into a final local so the runnable can capture it.
		final SearchWordUtil.CompareOptionType compareOption = compareOptionForUI;
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run()
			{
				// The provider is looked up again on the UI thread. A null word clears the
				// highlight range; otherwise the word is highlighted with the chosen compare
				// option as a view-mode search.
				INtTextSearchInUnitModelProvider provider = factory.getProvider(NtUnitController.this.getModel());
				if( provider != null ){
					if( searchWordText == null  ){
						provider.setHighlightTextRange(NtUnitController.this.getModel(), (NtTextSearchPosition)null);
					}else{
						provider.highlightText(NtUnitController.this.getModel(), searchWordText, compareOption, INtTextSearchInUnitModelProvider.NtTextSearchType.NtTextSearchType_ViewMode);
					}
				}
		}});
	}
}
