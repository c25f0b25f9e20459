package com.zenvitec.ns.direction;

import java.util.List;

/**
 * コラボ 指示(direction)を受け取る側のインターフェイス．
 * NsDirectionManager に registerHandler で登録し、ID が一致する指示をまとめて受け取る。
 ******************************************************************/
public interface INsDirectionHandler {
	/**
	 * 指示の宛先を識別する ID を返します．送信側と受信側で同じ値である必要があります。
	 ************************************************************/
	public String getDirectionHandlerID();

	/**
	 * 受信した指示をまとめて処理します．
	 * 処理が終わったら onCompleted を一度だけ呼び出します。呼ばれるまで次の指示の受信は止まります。
	 * @param receivedDirections 受信した指示（同じブース・同じ宛先のもの）
	 * @param observer           ドキュメントの変更などを知らせる先
	 * @param onCompleted        処理完了時に呼ぶ
	 ************************************************************/
	public void handleDirections(List<NsReceivedDirection> receivedDirections, INsDirectionObserver observer, Runnable onCompleted);
}
