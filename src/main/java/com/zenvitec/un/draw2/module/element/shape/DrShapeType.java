/*
 * Lists shape kinds with explicit integer codes returned by intValue, so a stored code does not
 * depend on declaration order; the codes run from -2 for UNKNOWN and -1 for NONE up to 7.
 */
package com.zenvitec.un.draw2.module.element.shape;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

public enum DrShapeType implements EnumUtil.UnordinalEnum{

	UNKNOWN(-2),

	/** 手書き線や既存dfsの有形線等、シンプル図形以外 */
	NONE(-1),

	/** 滑らかなデフォルメが可能なパラメータだけの単純図形 */
	SIMPLE_SHAPE(0),

	/** 角点のパラメータだけの三角形 */
	TRIANGLE(1),

	/** 角点のパラメータだけの四角形 */
	RECTANGLE(2),

	/** 単純な円盤である図形 */
	DISK_SHAPE(3),

	/** 矢印図形 */
	ARROW_SHAPE(4),

	/** 吹き出し図形 */
	BALLOON_SHAPE(5),

	/** 四角吹き出し図形 */
	RECTANGLE_BALLOON_SHAPE(6),

	/** 星図形 */
	STAR_SHAPE(7);

	private final int _value;

	private DrShapeType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		return _value;
	}
}
