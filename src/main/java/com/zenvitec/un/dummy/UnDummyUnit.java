/*
 * Runs a container unit that draws a frame at its own size, passes focus among its child units by
 * tap, and records undo entries for child additions and geometry changes. init registers a tap
 * listener on the app frame and preDestroyController removes that same instance, so both must keep
 * using _tapListener. addUnit places a new child from the "location" or "tapPos" hints in the
 * CmContext, adds its model, and pushes an add-unit undo model. performUndoOrRedo routes each of
 * the two undo model types to its handler. registerPerformer installs one shared
 * DummyUndoPerformer, which accepts an undo model only if its version equals the matching
 * latest-version constant.
 */
package com.zenvitec.un.dummy;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.util.UnGeoPropUndoSupport;

/**
 *  Dummy unit.<br>
 *  　ダミーユニット
 */
public class UnDummyUnit extends NtUnitController
{
	/**
	 * アンドゥ用のモデルタイプ、プロパティ、バージョン
	 */
	static private final String MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO             = "dummyaddunitundo";
	/**
	 * Key under which the add-unit undo model holds the added child's model;
	 * performAddUnitUndoOrRedo reads the child back from it.
	 */
	static private final String MMJUN_MODELPROP_DUMMY_ADD_UNIT_UNDO_CHILD       = "c";
	/**
	 * Written into each add-unit undo model and compared by DummyUndoPerformer, which rejects any
	 * other value.
	 */
	static private final int    MMJUN_MODELPROPVALUE_DUMMY_ADD_UNIT_UNDO_VERSION_LATEST = 1;

	static private final String MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO              = "dummygeopropundo";
	/**
	 * Same rule for geometry undo models.
	 */
	static private final int    MMJUN_MODELPROPVALUE_DUMMY_GEOPROP_UNDO__VERSION_LATEST = 1;

	/**
	 * #  ModelType for this unit
	 * # このユニットのモデルタイプ
	 */
	public static final String MODELTYPE = "$dummy";

	// Version 1
	// バージョン1
	private final static int MMJUN_MODELPROPVALUE_DUMMY_VERSION_LATEST = 1;

	public UnDummyUnit(final ControllerContext context, final IModel model, final String type)
	{
		super(context, model, type);
	}

	@Override
	protected void init(final ControllerContext context)
	{
		super.init(context);

		// クリッピングを設定しておく。
		_sprite.setClipping(true);
		_sprite.name = "dummyUnit";
		//タップリスナーを登録する。
		_tapListener = new TapListener() {
			@Override
			public void tap(final TouchEvent ev)
			{
				onTapped(ev);
			}
		};

		// Every tap reported by the app frame's event manager now reaches onTapped until the
		// listener is removed in preDestroyController.
		getAppFrame().getInteractiveEventManager().addTapListener(_tapListener);

		// フォーカス状態に応じて枠を描画する
		updateSprite(hasFocus());
	}

	/**
	 * Converts the tap point along viewport, stage, sprite and then local coordinates before each
	 * hit test. A tap that misses this unit's own frame while it has focus requests a focus kill;
	 * afterwards every focusable child unit is hit-tested in its own coordinates.
	 */
	private void onTapped(final TouchEvent ev)
	{
		// A tap outside the focused frame gives the focus back to its parent, as a text box's
		// rubber band does (UnRubberBandSupport.notifyOutOfBoundsTapped).
		if (hasFocus() && !getBaseSprite().hitTestPoint(getBaseSprite().globalToLocal(this.getStage().stageToSprite(this.getViewport().viewportToStage(ev.getPoint())))))
		{
			getAppFrame().requestKillFocus();
		}
		// The loop runs even after a focus kill request, and every child the tap hits that lacks
		// focus requests focus, so overlapping children each request it in turn.
		for (DfController c : _children) 
		{
			if (c instanceof NtUnitController )
			{
				final NtUnitController uc = (NtUnitController)c;
				if (uc.canFocus()) 
				{
					//子の座標系に変換
					final PointF pos = uc.getBaseSprite().globalToLocal(this.getStage().stageToSprite(this.getViewport().viewportToStage(ev.getPoint())));
					
					if (uc.getBaseSprite().hitTestPoint(pos))
					{
						//フォーカス取得
						if (!uc.hasFocus())
						{
							getAppFrame().requestSetFocus(uc);
						}
					}
					else
					{
						uc.hasFocus();
					}
				}
			}
		}
	}

	@Override
	public void preDestroyController(final ControllerContext context)
	{
		super.preDestroyController(context);

		//タップリスナーを解除する。
		getAppFrame().getInteractiveEventManager().removeTapListener(_tapListener); 
	}

    /**
     * Gets the height of this unit.<br>
     */
	@Override
	public float getHeight() { 
		// A stored height of 0 falls back to the paper height, so with paper 800 high an unsized
		// unit reports 800.
		float h = super.getHeight();

		if (h == 0)
		{
			//ダミー実装なのでページサイズ
			h = this.getPageController().getPaperHeight() ;
		}
		
		return h;
	}

    /**
     * Gets the width of this unit.<br>
     */
	@Override
	public float getWidth() {
		// Same fallback for width, using the paper width.
		float w = super.getWidth();
		if (w == 0)
		{
			//ダミー実装なのでページサイズ
			w = this.getPageController().getPaperWidth();
		}

		return w; 
	}

    /**
     *  Make this unit to get focus.<br>
     *  Redraws the sprite in focused state.
     */
    @Override
	public void setFocus(final NtFocusOption option)
	{
        super.setFocus(option);
        updateSprite(true);	// #  update sprite with focused state
    }

    /**
     * Make this unit to lose focus.<br>
     * Redraws the sprite in unfocused state.
     */
    @Override
	public void killFocus(final boolean isFocusOutFromDescendents)
	{
	    super.killFocus(isFocusOutFromDescendents);
	    updateSprite(false);	// #  update sprite with not focused state
	}

    /**
     * Adds a unit to this unit.<br>
     * 位置は"location"、なければ"tapPos"から決め、アンドゥを登録する。
     */
	@Override
	public void addUnit(final IModel unitModel, final CmContext context)
	{
		// The edit opened here is closed in finally, so it ends even if attaching or placement
		// throws. A "location" point wins; otherwise "tapPos" picks a corner with a 50 margin. For
		// a 600x400 unit and a 120x80 child, RIGHTTOP gives (430,50), RIGHTBOTTOM (430,270),
		// LEFTBOTTOM (50,270), CENTERCENTER (240,160); any other or missing hint gives (50,50).
		final EditContext editContext = beginEdit(null);
		try {
			final NtUnitController child = (NtUnitController) DfUtility.attachChildControllerFromModel(unitModel, this, -1);
			PointF pos = context.getExtData("location", null);
			if (pos == null) 
			{
				final NtUnitController.AddUnitPosition tapPos = context.getExtData("tapPos", null);
				if (tapPos != null) 
				{
					switch (tapPos) 
					{
					case RIGHTTOP:
						pos = new PointF(this.getWidth() - child.getWidth() - 50, 50);
						break;
					case RIGHTBOTTOM:
						// Both coordinates are overwritten on the next two lines, so the result is
						// width minus child width minus 50, height minus child height minus 50.
						pos = new PointF(50, this.getHeight() - child.getHeight() - 50);
						pos.x = this.getWidth() - child.getWidth() - 50;
						pos.y = this.getHeight() - child.getHeight() - 50;
						break;
					case LEFTBOTTOM:
						pos = new PointF(50, this.getHeight() - child.getHeight() - 50);
						break;
					case CENTERCENTER:
						pos = new PointF((this.getWidth() - child.getWidth()) / 2, (this.getHeight() - child.getHeight()) / 2);
						break;
                    default:
						//デフォルトのまま
						pos = new PointF(50,50);
                        break;
						}
					}
					else
					{
						//とりあえずデフォルトで
						pos = new PointF(50,50);
					}
				}
				
				// Only the origin is passed; size, rotation and content scale stay null, so just
				// the position is set.
				child.setGeometricProps(new GeometricProps(new PointF(pos.x, pos.y),null,null,null), editContext, GeometricPropsOption.None);
			// The child model joins this unit's model; undo later removes it from here and
			// detaches its controller.
			this.getModel().add(unitModel);

				// アンドゥを登録する
				final IModel undoModel = DummyUndoPerformer.makeNewUndoModelForController(this, MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO);
				undoModel.setVersion(MMJUN_MODELPROPVALUE_DUMMY_ADD_UNIT_UNDO_VERSION_LATEST);
				// Stores the child model itself, which undo and redo use to remove or re-add that
				// child.
				undoModel.setProperty(MMJUN_MODELPROP_DUMMY_ADD_UNIT_UNDO_CHILD, unitModel);
				editContext.addUndo(undoModel, true);

				//toFocus指定時は追加したユニットにフォーカス
				if (context.getExtData("toFocus", new Boolean(false))) 
				{
					getAppFrame().requestSetFocus(child);
				}
			} 
		finally
			{
				endEdit(editContext);
			}

	}

	@Override
	public boolean geometricPropsChanged(final GeometricProps gp, final DfController originator, final EditContext editContext)
	{
		// Accepts every geometry change reported for any child.
		return true;
	}

	@Override
	public void setGeometricProps(final GeometricProps args, final EditContext ec, final GeometricPropsOption opt)
    {
		if (ec == null)
		{
			// With no edit context nothing is applied and no undo entry is recorded.
			return;	// JUST in case
		}

	    final IModel undoModel = DummyUndoPerformer.makeNewUndoModelForController(this, MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO);
	    undoModel.setVersion(MMJUN_MODELPROPVALUE_DUMMY_GEOPROP_UNDO__VERSION_LATEST);
		// Runs before any setter below, so whatever it reads from this unit is the state prior to
		// the change.
		UnGeoPropUndoSupport.pushUndoInfo(this, undoModel, args);


		// The frame is drawn at the current width and height, so it is redrawn only when the size
		// changed.
		boolean sizeUpdated = false;
		if (args.size != null)
		{
		    this.setHeight(args.size.height);
		    this.setWidth(args.size.width);
		    sizeUpdated = true;
		}

		if (args.origin != null)
		{
		        this.setX(args.origin.x);
		        this.setY(args.origin.y);
		}

		if (args.rotation != null)
		{
		    this.setRotation(args.rotation.floatValue ());		// #  rotation
		}

		if (args.contentScale != null)
		{
			this.setContentScale(args.contentScale.floatValue());
		}
		// Runs after all the fields above are updated.
		this.setSpriteGeometry( args ); 

		if (sizeUpdated)
		{
		    updateSprite(this.hasFocus());
		}
	    // Pushed after the change is applied.
	    ec.addUndo(undoModel, true);
	}

	public static IModel createNewDummyUnitModel(final IModelManager modelManager)
	{
	    final IModel unitModel = modelManager.newModel(MODELTYPE);
	    // Marks a new dummy model with version 1 under "!version".
	    unitModel.setProperty("!version", MMJUN_MODELPROPVALUE_DUMMY_VERSION_LATEST);

	    return unitModel;
	}

	@Override
	public void performUndoOrRedo(final boolean isUndo, final IModel undoModel)
	{
		    // Any other type is only logged, and no state changes.
		    final String type = undoModel.getModelType();
		    if (type.equals( MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO ))
		    {
		        performAddUnitUndoOrRedo( isUndo, undoModel);
		    }
		    else if (type.equals( MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO ))
		    {
		        performGeopropUndoOrRedo( isUndo, undoModel);
		    }
		    else
		    {
		    	CmLog.warn("unknown undo type: %s", type);
		    }
	}

	/**
	 * 子ユニット追加のアンドゥ／リドゥ
	 * @param isUndo
	 * @param undoModel
	 */
	protected void performAddUnitUndoOrRedo(final boolean isUndo, final IModel undoModel)
	{
	    final IModel unitModel   = undoModel.getPropertyAsModel(MMJUN_MODELPROP_DUMMY_ADD_UNIT_UNDO_CHILD);//追加された子モデル取得

		// Undo removes the child model and detaches its controller; redo re-adds the model and
		// attaches a controller at index -1 as addUnit does, but does not set the position again
		// or move focus.
		if (isUndo)
		{
		    this.getModel().remove(unitModel);
		    DfUtility.detachChildController(this.getControllerOf(unitModel));
		}
		else
		{
		    this.getModel().add(unitModel);
		DfUtility.attachChildControllerFromModel(unitModel, this, -1);
		}
	}

	protected void performGeopropUndoOrRedo(final boolean isUndo, final IModel undoModel)
	{
		UnGeoPropUndoSupport.performUndo(this, undoModel, isUndo);

		// An empty GeometricProps then re-applies sprite geometry, and the frame is redrawn, since
		// the undo may have changed the size.
		this.setSpriteGeometry(new GeometricProps());
	    updateSprite(this.hasFocus());
	}

	public static void registerPerformer(final IModelManager targetModelManager)
	{
		// One performer instance serves both undo types; unregisterPerformer clears both by
		// registering null.
		final DummyUndoPerformer performer = new DummyUndoPerformer();
		targetModelManager.registerUndoPerformer(MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO, performer);
		targetModelManager.registerUndoPerformer(MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO, performer);
	}

	public static void unregisterPerformer(final IModelManager targetModelManager)
	{
		targetModelManager.registerUndoPerformer(MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO, null);
		targetModelManager.registerUndoPerformer(MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO, null);
	}

    /**
     * <b> Update sprite of this unit.</b><br>
     * Draws a rectangle frame of the current size; thick blue when focused, thin light blue otherwise.
	 */
	private void updateSprite(final boolean focus)
	{
		final float width = this.getWidth();
		final float height = this.getHeight();
		
		// Graphics are cleared first so each call leaves a single frame instead of stacking
		// strokes.
		_sprite.getGraphics().clear();
		if (focus) {
			_sprite.getGraphics().setLinePaint(new PaintSolid(0xff0000ff));
			_sprite.getGraphics().setLineWidth(3);
		} else {
			_sprite.getGraphics().setLinePaint(new PaintSolid( Color.rgb(0x88,0x88,0xff)));
			_sprite.getGraphics().setLineWidth(1);
		}
		_sprite.getGraphics().drawRect(0, 0, width, height);
	}
	
	private TapListener _tapListener;

    /**
     * Reads "!type" and "!version" from the undo model, with a missing version read as 0. Each
     * known type passes only at its latest version, so version 0 or 2 fails; an unknown type is
     * logged and rejected.
     */
    private static class DummyUndoPerformer extends NtControllerUndoPerformer {

        @Override
        public boolean checkUndoModelVersion(final IModel undoModel)
        {
            final String modelType = undoModel.getPropertyAsString("!type");
            final int version = undoModel.getPropertyAsInt("!version", 0);
            boolean retVal = false;
            
            if (modelType.equals(MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO)){
                if (MMJUN_MODELPROPVALUE_DUMMY_ADD_UNIT_UNDO_VERSION_LATEST == version)
                {
                    retVal = true;
                }
                
            } else if (modelType.equals(MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO)){
                if (MMJUN_MODELPROPVALUE_DUMMY_GEOPROP_UNDO__VERSION_LATEST == version)
                {
                    retVal = true;
                }
            } else {
            	CmLog.warn("unknown undo type: %s", modelType);
            	return false;
            }
            
            return retVal;
        }
        
    }

	@Override
	public boolean isContainer() {
		// Reported as a container, in line with addUnit accepting child units.
		return true;
	}

}
