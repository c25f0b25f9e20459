package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * ユニット（レイヤーに置かれる個々の要素）のコントローラーの基底。
 * 初期化後に親（レイヤー）のスプライトツリーへ自身のスプライトを結合する。
 */
public class DfUnitController extends DfController
{
    //========================================
    // constructor
    //========================================
    public DfUnitController(ControllerContext context, IModel model, String type)
    {	super(context, model, type);
    }

    //========================================
    // methods
    //========================================

    //------------------------------------------------------------
    // 初期化後、つまり、処理子一通り生成後の呼び出し
    //------------------------------------------------------------
    @Override
	protected void initAfter(ControllerContext context, int index)
    {	super.initAfter(context, index);

		// Binding needs the parent, which exists only once the controller tree has been created.
		if (_parent != null)
		{	_parent.bindToSpriteTree(this, index);
		}
    }
}
