package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * モデルの種類ごとに、次に巡回するモデルを決める経路。
 * @see ModelTraverser#installTraverseRouter(IModelTraverseRouter, String)
 */
public interface IModelTraverseRouter
{
	/** model から辿るモデルを traverser.traverse() に渡す。
	 * @param model 訪問済みのモデル
	 * @param traverser トラバーサー
	 * @param context 訪問コンテキスト
	 */
	public void route(IModel model, ModelTraverser traverser, ModelVisitContext context);
}
