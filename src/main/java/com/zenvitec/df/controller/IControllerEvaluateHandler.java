package com.zenvitec.df.controller;

/**
 * コントローラーツリーを巡回し、各コントローラーを評価する関数オブジェクト。
 * null 以外を返すと巡回を停止する。
 * @see DfController#traverse(IControllerEvaluateHandler)
 */
public interface IControllerEvaluateHandler
{
	/** コントローラーを評価する。
	 * @param controller 対象のコントローラー
	 * @return 巡回を止める場合はその結果、続ける場合は null
	 */
	public Object Evaluate(DfController controller);
}
