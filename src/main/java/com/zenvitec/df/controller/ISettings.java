package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * 設定モデルのアクセッサー。
 * @see SettingsManager#getSettings(String)
 */
public interface ISettings
{
	/** 初期化する。 */
	public void init();

	/** 参照を解放する。 */
	public void destroy();

	/** 設定モデル */
	public IModel getModel();

	/** 設定の種別（モデル種別） */
	public String getType();
}
