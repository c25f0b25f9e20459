/*
 * Enumerates ruled-line kinds with fixed int codes 0 to 10 and maps a code back to its constant.
 */
package com.zenvitec.un.text.model;

/**
 * Unit罫線種別
 *
 */
public enum RuledLineStyle {
	None(0),	// 罫線なし
	L10(1),
	L11(2),
	L12(3),
	L13(4),
	L14(5),
	L15(6),
	L16(7),
	L17(8),
	L20(9),
	L22(10);

	private int value;

	RuledLineStyle(int intValue) {
		this.value = intValue;
	}

	public int getIntValue(){
		return value;
	}

	/**
	 * Linear scan of the constants; an unknown code returns null.
	 */
	public static RuledLineStyle valueOf(int intValue) {

		for (RuledLineStyle e : values()) {
			if (e.getIntValue() == intValue) {
				return e;
			}
		}
		return null;
	}

};
