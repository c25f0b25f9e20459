package com.zenvitec.nt;

import com.zenvitec.cm.PointArray;

/**
 * 選択されたストロークひとつ分の情報 (ID と点列)。行抽出・文字認識に渡す。
 */
public class NtStrokeInfo {
	/** ストロークのID */
	public String strokeId;
	/** ストロークの点列 (ページ座標) */
	public PointArray stroke;

	public NtStrokeInfo() {
	}

	public NtStrokeInfo(String strokeId, PointArray stroke) {
		this.strokeId = strokeId;
		this.stroke = stroke;
	}
}
