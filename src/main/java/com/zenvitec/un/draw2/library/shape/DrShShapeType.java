/*
 * Lists the shape kinds a recognition result can carry. Each kind has a fixed integer code,
 * exposed through intValue and independent of declaration order; NONE is -1 and the rest run from
 * 0 to 16.
 */
package com.zenvitec.un.draw2.library.shape;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

//====================================================
public enum DrShShapeType implements EnumUtil.UnordinalEnum{
    /**
     * 不明
     */
	NONE(-1),

    /**
     * 線
     */
	LINE(0),

    /**
     * 複数線
     */
	MULTI_LINE(1),

    /**
     * 曲線
     */
	CURVE(2),
	
    /**
     * 複数曲線
     */
	MULTI_CURVE(3),
	
    /**
     * 円
     */
	CIRCLE(4),

    /**
     * 円弧
     */
	CIRCLE_ARC(5),

    /**
     * 楕円
     */
	ELLIPSE(6),

    /**
     * 楕円弧
     */
	ELLIPSE_ARC(7),

    /**
     * 三角形
     */
	TRIANGLE(8),


    /**
     * 四角形
     */
	RECTANGLE(9),

    /**
     * 五角形
     */
	PENTAGON(10),

    /**
     * 六角形
     */
	HEXAGON(11),

    /**
     * 七角形
     */
	HEPTAGON(12),

    /**
     * 八角形
     */
	OCTAGON(13),

    /**
     * 九角形
     */
	ENNEAGON(14),

    /**
     * 十角形
     */
	DECAGON(15),

    /**
     * 多角形
     */
	POLYGON(16);

	private final int _value;
	
	private DrShShapeType(int value) {
		_value = value;
	}
	
	/**
	 * Returns the explicit code, not the ordinal, so NONE yields -1 even though its ordinal is 0.
	 */
	@Override
	public int intValue() {
		return _value;
	}
}
