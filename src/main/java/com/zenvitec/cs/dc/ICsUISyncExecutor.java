package com.zenvitec.cs.dc;

/**
 * UI スレッドに画面を出し、その応答を待って終わる Executor
 */
public interface ICsUISyncExecutor extends ICsExecutor {
	/** 表示した画面 (ダイアログなど)、表示していなければ null */
	Object getCreatedView();
}
