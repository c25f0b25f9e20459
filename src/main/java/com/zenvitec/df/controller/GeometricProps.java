/*
 * Carries an optional set of geometry values (position, size, rotation and content scale). A
 * caller fills only the fields it wants to apply and leaves the others null.
 */
package com.zenvitec.df.controller;

import android.graphics.PointF;

import com.zenvitec.cm.SizeF;

/**
 * 幾何系プロパティ。null のフィールドは「変更しない」を表す。
 */
public class GeometricProps
{
	/** 位置 */
	public PointF origin;
	/** 大きさ */
	public SizeF size;
	/** 回転（ラジアン） */
	public Float rotation;
	/** コンテンツの拡大率 */
	public Float contentScale;

	public GeometricProps()
	{
		// The no-argument form leaves all four fields null, so applying it changes nothing.
		this(null, null, null, null);
	}

	public GeometricProps(PointF origin, SizeF size, Float rotation, Float contentScale)
	{
		this.origin = origin;
		this.size = size;
		this.rotation = rotation;
		this.contentScale = contentScale;
	}

	@Override
	public String toString()
	{
		return "{GeometricProps origin=" + origin + " size=" + size + " rotation=" + rotation + " contentScale=" + contentScale + "}";
	}
}
