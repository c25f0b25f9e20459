package com.zenvitec.ns;

/**
 * コラボ 招待ファイル(.btshare)の作成が終わったときに呼ばれるアクション．
 ******************************************************************/
public interface INsCreateCollaboFileCompletionAction {
	/**
	 * @param success  作成できた場合 true
	 * @param filePath 作成したファイルのパス（失敗時は null）
	 ************************************************************/
	public void onFileCompleted(boolean success, String filePath);
}
