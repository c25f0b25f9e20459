/*
 * Mutable record filled field by field. toString renders bySendBack as YES or NO, for example
 * "booth=p1, seq=5, sendBack=NO, date=null".
 */
package com.zenvitec.ns.direction;

/**
 * コラボ 受信した指示に付随する情報（ブース ID、シーケンス番号、自分が送ったものか、受信日時）．
 ******************************************************************/
public class NsDirectionReceiveInfo {
	/** 指示が届いたブースの ID */
	public String boothId;
	/** ブース内のシーケンス番号 */
	public long sequenceNo;
	/** 自分が送信したデータが送り返されたものなら true */
	public boolean bySendBack;
	/** サーバが記録した日時（文字列のまま） */
	public String timestamp;

	@Override
	public String toString() {
		return String.format("booth=%s, seq=%d, sendBack=%s, date=%s", boothId, sequenceNo, bySendBack ? "YES" : "NO", timestamp);
	}
}
