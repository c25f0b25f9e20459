/*
 * Plain mutable record for one participant. clone makes a shallow field copy, which is a full copy
 * here because every field is a primitive or an immutable String.
 */
package com.zenvitec.ns;

/**
 * コラボ ルームに参加しているユーザ一人分の情報．
 * NsCollaboManager がサーバから受け取ったユーザ情報で更新する。
 ******************************************************************/
public class NsCollaboUserInfo implements Cloneable {
	/** 自分自身なら true */
	public boolean isMyself;
	/** ルーム内のユーザ ID */
	public String userId;
	/** ユーザモード（NsCollaboManager.CollaboUserMode のビットの組み合わせ） */
	public int userMode;
	/** ニックネーム */
	public String nickName;
	/** プライベートレイヤーで作業中なら true */
	public boolean isPrivateLayer;
	/** 最後に情報が更新された日時（サーバの文字列のまま） */
	public String timestamp;
	/** キャビネットのユーザ ID */
	public String dcUserId;
	/** 授業での個人の状態（"notyet" など） */
	public String schoolPersonalStatus;

	public NsCollaboUserInfo() {
		// A new entry starts in visitor mode until a caller sets userMode.
		userMode = NsCollaboManager.CollaboUserMode.MODE_VISITOR;
	}

	@Override
	public NsCollaboUserInfo clone() {
		try {
			return (NsCollaboUserInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable because the class implements Cloneable, so the checked exception is
			// turned into an error.
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return String.format("[NsCollaboUserInfo] userId=%s, dcUserId=%s, nickName=%s, userMode=%d, myself=%s", userId, dcUserId, nickName, userMode, isMyself);
	}
}
