package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * モデルツリーを再編成する際に使用するモデルビジター実装。
 * モデルの種類ごとに振る舞いを変えるために、別のビジター内からこのビジターを使用して
 * 対象モデルに対する振る舞いを変更する。
 *
 */
public class DelegatedModelVisitor implements IModelVisitor
{
	/**
	 * 通常モデルビジターに対してモデルの種類ごとに振る舞いを変えるためのデリゲート
	 */
	public interface IDelegate
	{
		/** デリゲートに処理を委譲する
		 * @param model	モデル
		 * @param context 訪問コンテキスト
		 */
		public void invoke(IModel model, ModelVisitContext context);
	}

	
	private IDelegate _func;
	
	/**
	 * @param func モデルタイプ毎の振る舞いを記述したデリゲート
	 */
	public DelegatedModelVisitor(IDelegate func)
	{
		_func = func;
	}

	/**
	 * All behaviour is delegated, so the delegate passed in must not be null.
	 */
	@Override
	public void visit(IModel model, ModelVisitContext context)
	{
		_func.invoke(model, context);
	}
}
