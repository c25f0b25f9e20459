package com.zenvitec.df.controller;

/**
 * コントローラーツリーを巡回し、各コントローラーに対して処理を行う関数オブジェクト。
 * @see DfController#accessControllerTree(IControllerAccessHandler)
 */
public interface IControllerAccessHandler
{
	/** コントローラーに対して処理を行う。
	 * @param controller 対象のコントローラー
	 */
	public void Access(DfController controller);
}
