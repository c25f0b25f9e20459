/*
 * Border styles with int codes and a code-to-constant lookup that returns null for unknown codes.
 */
package com.zenvitec.un.text.model;

/**
 * Unit枠線スタイル定義
 *
 */
public enum UnitBorderStyle {

	/** 枠線なし */
	None(0),
	Style1(1),
	Style2(2),
	Style3(3),
	Style4(4),
	Style5(5),
	Style6(6),
	Style7(7),

	/**
	 * "ぼにゃり"タイプの枠線
	 */
	StyleBonyari(1000);

	/**
	 * Enum constants are shared singletons, so setting this flag affects every user of that
	 * constant.
	 */
	public boolean _plusBonyari;

	private int value = 0;

	private UnitBorderStyle(int intValue) {
		this.value = intValue;
		this._plusBonyari = false;
	}

	public int getIntValue() {
		return value;
	}

	public static UnitBorderStyle valueOf(int intValue) {

		for (UnitBorderStyle e : values()) {
			if (e.getIntValue() == intValue) {
				return e;
			}
		}
		return null;
	}

}
