/*
 * Backs a layer node of the controller tree whose visibility is the model's "visible" property,
 * defaulting to true when the model has none. The setter writes the model and the sprite together
 * so they stay in step, and after construction the layer is bound into its parent's sprite tree.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

public class DfLayerController extends DfController
{
	//========================================
	// constants
	//========================================

	// model define
	public class ModelDef
	{	// property
		public static final String VISIBLE                = "visible";
	}

    //========================================
    // constructor
    //========================================
    public DfLayerController(ControllerContext context, IModel model, String controllerId)
    {	super(context, model, controllerId);

		_sprite.name = "layer";
		// The sprite starts out showing the model's visibility, so a model without the property
		// yields a visible layer.
		_sprite.setVisible(getVisible());
    }
    
    //========================================
    // methods
    //========================================

    //------------------------------------------------------------
    @Override
	protected void init(ControllerContext context)
    {	super.init(context);
    }

    //------------------------------------------------------------
    // 初期化後、つまり、処理子一通り生成後の呼び出し
    //------------------------------------------------------------
    @Override
	protected void initAfter(ControllerContext context, int options)
    {	super.initAfter(context, options);

		// This runs only after the base initAfter, so the layer's sprite joins the parent's tree
		// once the controllers have been created.
		_parent.bindToSpriteTree(this, options);
    }
	
	//------------------------------------------------------------
    @Override
	public boolean geometricPropsChanged(GeometricProps slideMask, DfController sourceController, EditContext editContext)
    {
		// A layer has no geometry handling of its own; without a parent the change is reported as
		// not handled.
		return _parent != null && _parent.geometricPropsChanged(slideMask, sourceController, editContext);
    }

	//------------------------------------------------------------
    @Override
	public DfController getCurrentUnitContainer()
	{	return this;
	}

    //========================================
    // model
    //========================================
    
    //------------------------------------------------------------
    // visible
    //------------------------------------------------------------
    public boolean getVisible()
    {	return _model.getPropertyAsBool(ModelDef.VISIBLE, true);
    }
    
    //------------------------------------------------------------
    public void setVisible(boolean visible)
    {
    	// The model is written first and the sprite second, so a later getVisible matches what is
    	// drawn.
    	_model.setProperty(ModelDef.VISIBLE, visible);
    	_sprite.setVisible(visible);
    }
}
