/*
 * Mutable holder with public fields: the empty constructor leaves them all null for the caller to
 * fill, and the other stores the four given references without copying them.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.PointArray;
import com.zenvitec.nt.share.NtPenStyle;

/**
 * 選択されたストロークひとつ分の情報 (ID、点列、ペンスタイル、書いた人)。行抽出・文字認識に渡す。
 */
public class NtStrokeInfo {
	/** ストロークのID */
	public String strokeId;
	/** ストロークの点列 (ページ座標) */
	public PointArray stroke;
	/** ストロークのペンスタイル */
	public NtPenStyle strokePenStyle;
	/** 書いた人と日時 (無ければ null) */
	public NtAuthorInfo authorInfo;

	public NtStrokeInfo() {
	}

	public NtStrokeInfo(String strokeId, PointArray stroke, NtPenStyle strokePenStyle, NtAuthorInfo authorInfo) {
		this.strokeId = strokeId;
		this.stroke = stroke;
		this.strokePenStyle = strokePenStyle;
		this.authorInfo = authorInfo;
	}
}
