package com.zenvitec.mazecclient.stroke;

/**
 * Properties of a stroke style, as reported by {@link IStrokeStyle#compare(IStrokeStyle)}.
 */
public enum StrokeStylePropertyFlag {
	PenType,
	LineColor,
	LineWidthRatio,
	LineDash,
	LineCalliAngle,
	LineCalliRate,
	LineCalliPaintType,
	Ink,
	FountainProps
}
