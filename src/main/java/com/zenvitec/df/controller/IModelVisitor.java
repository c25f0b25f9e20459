package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * ModelTraverser が巡回した各モデルに対して呼び出されるビジター。
 */
public interface IModelVisitor
{
	/** モデルを訪問する。
	 * @param model 訪問したモデル
	 * @param context 訪問コンテキスト（キャンセルするには setCancelled(true)）
	 */
	public void visit(IModel model, ModelVisitContext context);
}
