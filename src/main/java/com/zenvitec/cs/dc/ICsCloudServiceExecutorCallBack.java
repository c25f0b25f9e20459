package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

/**
 * CloudService 呼び出しの結果を受け取るコールバック
 */
public interface ICsCloudServiceExecutorCallBack {
	/**
	 * 実行結果を通知します
	 * @param response 最後に実行された Executor の結果 (null のこともある)
	 */
	void callBack(CsResponseBaseAbstract response);
}
