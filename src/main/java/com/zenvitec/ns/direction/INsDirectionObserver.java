package com.zenvitec.ns.direction;

import com.zenvitec.nt.NtPageController;

/**
 * コラボ 指示を処理したハンドラからの通知を受けるインターフェイス．
 ******************************************************************/
public interface INsDirectionObserver {
	/**
	 * 指示によってドキュメントが変更されたことを通知します．
	 ************************************************************/
	public void documentModified();

	/**
	 * 指示によってページの内容が変わったことを通知します．
	 * @param page 変更されたページ
	 ************************************************************/
	public void pageContentsChanged(NtPageController page);

	/**
	 * 処理できない指示を受信したことを通知します．
	 * @param unknownDataDirection 処理できなかった指示
	 ************************************************************/
	public void unknownDataFound(NsReceivedDirection unknownDataDirection);

	/**
	 * 処理できない指示をすでに受信しているかを返します．
	 ************************************************************/
	public boolean isUnknownDataFound();
}
