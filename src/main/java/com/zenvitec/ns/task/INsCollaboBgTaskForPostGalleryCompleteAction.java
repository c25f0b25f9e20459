package com.zenvitec.ns.task;

/**
 * コラボ ギャラリーへの投稿が終わったときに呼ばれるアクション．
 ******************************************************************/
public interface INsCollaboBgTaskForPostGalleryCompleteAction {
	/**
	 * @param url 投稿したノートの URL（失敗時は null）
	 ************************************************************/
	public void action(String url);
}
