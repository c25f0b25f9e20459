package com.zenvitec.ns;

/**
 * コラボ 参加ユーザ一覧の変化を受け取るインターフェイス．
 * NsCollaboManager.addUserInfoHandler で登録する。
 ******************************************************************/
public interface INsCollaboUserInfo {
	/**
	 * 参加ユーザの情報が変わった（またはクリアされた）ことを通知します．
	 ************************************************************/
	public void updateCollaboUserInfo();
}
