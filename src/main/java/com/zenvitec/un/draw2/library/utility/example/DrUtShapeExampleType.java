/*
 * Shape examples with fixed codes 1 to 19 for the basic shapes, then LINE_ARROW at 100, so arrow
 * lines take codes 100 to 199.
 */
package com.zenvitec.un.draw2.library.utility.example;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Shape examples offered in the shape list; line arrows are LINE_ARROW plus the arrow style index (0 to 99).
 * Each constant carries an explicit int code, which is what models store.
 */
public enum DrUtShapeExampleType implements EnumUtil.UnordinalEnum {

	/**
	 * Codes start at 1, not 0, so up to LINE_4 each code is one above its ordinal (LINE_4 has
	 * ordinal 18 and code 19).
	 */
	TRIANGLE_1(1),
	TRIANGLE_2(2),
	RECTANGLE_1(3),
	RECTANGLE_2(4),
	RECTANGLE_3(5),
	CIRCLE_1(6),
	CIRCLE_2(7),
	CIRCLE_3(8),
	BLOCK_ARROW_1(9),
	BLOCK_ARROW_2(10),
	BLOCK_ARROW_3(11),
	STAR_1(12),
	STAR_2(13),
	BALLOON_1(14),
	BALLOON_2(15),
	LINE_1(16),
	LINE_2(17),
	LINE_3(18),
	LINE_4(19),

	/** 矢線（LINE_ARROW + 矢印スタイル番号） */
	LINE_ARROW(100);

	private final int _value;

	private DrUtShapeExampleType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		return _value;
	}
}
