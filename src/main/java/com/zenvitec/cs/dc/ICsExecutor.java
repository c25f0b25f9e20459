package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

/**
 * CsCloudServiceStateMachine のスタックに積まれて実行される処理
 */
public interface ICsExecutor {
	/** 処理を同期的に実行します */
	void executeSync() throws Exception;

	/** 上に積まれた Executor が成功した */
	void onSuccessSubExecutor(ICsExecutor executor);

	/** 上に積まれた Executor が失敗した */
	void onFailedSubExecutor(ICsExecutor executor);

	/** 上に積まれた Executor がキャンセルされた */
	void onCancelSubExecutor(ICsExecutor executor);

	/** 直近の実行結果を返します */
	CsResponseBaseAbstract getResponseState();

	/** 保持している状態を消去します */
	void clear();
}
