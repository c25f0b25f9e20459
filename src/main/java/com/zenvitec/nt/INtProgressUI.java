package com.zenvitec.nt;

/**
 * 時間のかかる処理の進捗表示。どのスレッドからも呼ばれる。
 */
public interface INtProgressUI {
	/** 表示するメッセージ */
	public void setProgressText(String text);

	/** 進捗 (0～1) */
	public void progress(float progress);

	/** 処理の終了 */
	public void finish();
}
