package com.zenvitec.ns;

/**
 * コラボ 処理の後で呼ぶアクション．
 ******************************************************************/
public interface INsCollaboAction {
	/**
	 * @param isCancelled 処理がキャンセルされた（または失敗した）場合 true
	 ************************************************************/
	public void action(boolean isCancelled);
}
