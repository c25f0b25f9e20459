package com.zenvitec.ns.task;

import java.util.Map;

/**
 * コラボ サーバからニックネームを取得した後に呼ばれるアクション．
 ******************************************************************/
public interface INsGetNickNamesMapFromServerAfterAction {
	/**
	 * @param nickNamesMap "ユーザID@ルームID" をキーにしたニックネームの表
	 ************************************************************/
	public void action(Map<String, String> nickNamesMap);
}
