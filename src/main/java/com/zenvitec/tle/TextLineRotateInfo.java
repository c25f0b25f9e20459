/*
 * Plain mutable holder for a rotation centre and angle, with no checks on the values.
 */
package com.zenvitec.tle;

/**
 * Rotation of a text line: the centre of its bound and its angle to the x axis in radians.
 */
public class TextLineRotateInfo {
	public float cx;
	public float cy;
	public double radian;
}
