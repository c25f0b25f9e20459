package com.zenvitec.ns;

import java.util.Map;

/** NsShareViewCommand 実行完了通知インターフェース */
public interface INsShareViewCommandCompletionAction {
	/** 処理終了の通知
	 * @param result 処理結果
	 * @param userinfo ユーザ定義の持ち値
	 ****************************************/
	public void onCompleted( boolean result, Map<String,Object> userinfo );
}
