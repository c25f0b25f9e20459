/*
 * Holds what one traversal shares: the visitor, the set of models already seen, and a cancel flag
 * a visitor may raise. A new context starts empty and uncancelled, so reusing one carries over the
 * visited models and the cancellation.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.HashSet;
import java.util.Set;

/**
 * ModelTraverser による一回の巡回の状態。ビジター、訪問済みモデル、キャンセルフラグを持つ。
 */
public class ModelVisitContext
{
	private IModelVisitor _visitor;
	private Set<IModel> _visitedModelSet;
	private boolean _cancelled;

	public ModelVisitContext(IModelVisitor visitor)
	{
		_visitor = visitor;
		_visitedModelSet = new HashSet<IModel>();
		_cancelled = false;
	}

	public IModelVisitor getVisitor()
	{
		return _visitor;
	}

	/** 訪問済みのモデル（同じモデルを二度訪問しないために使う） */
	public Set<IModel> getVisitedModelSet()
	{
		return _visitedModelSet;
	}

	public boolean isCancelled()
	{
		return _cancelled;
	}

	/** true にすると、以降の巡回を止める。 */
	public void setCancelled(boolean cancelled)
	{
		_cancelled = cancelled;
	}
}
