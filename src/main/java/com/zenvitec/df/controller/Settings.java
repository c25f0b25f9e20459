/*
 * Base settings accessor holding a settings model, its type and the manager it belongs to; the
 * factory uses it when no accessor factory is registered for a type.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

public class Settings implements ISettings {

	protected SettingsManager _manager = null;
	protected IModel _model = null;
	protected String _type = null;
	
	public Settings(SettingsManager manager, String type, IModel model) {
		_manager = manager;
		_model = model;
		_type = type;
	}
	
	
	@Override
	public void init() {
		// 初期化の必要はない。
	}

	/**
	 * Drops the manager, model and type references, after which getModel and getType return null.
	 */
	@Override
	public void destroy() {
		_manager = null;
		_model = null;
		_type = null;
	}
	

	/**
	 * 設定モデルを現在の定義に合わせて更新する。既定の実装では何もしない。
	 */
	public void updateModel() {
	}

	@Override
	public IModel getModel() {
		return _model;
	}

	@Override
	public String getType() {
		return _type;
	}

	
}
