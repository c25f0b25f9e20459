/*
 * Holds four mutable float side widths, all zero by default, with no checks on sign or range.
 */
package com.zenvitec.cm;

/**
 * The widths of the four sides of a frame, in floats.
 */
public class ThicknessF {
	public float left;
	public float top;
	public float right;
	public float bottom;

	public ThicknessF() {
		this(0f, 0f, 0f, 0f);
	}

	public ThicknessF(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
