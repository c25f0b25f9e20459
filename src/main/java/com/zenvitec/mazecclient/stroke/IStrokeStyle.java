package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.ISerializable;

import java.util.EnumSet;
import java.util.List;

/**
 * Immutable style of a stroke: pen type, colour, width, dash, ink, and the calligraphy or
 * fountain-pen values that go with its pen type.
 */
public interface IStrokeStyle extends ISerializable {

	StrokePenType getPenType();

	IStrokeInk getInk();

	int getLineColor();

	float getLineWidthRatio();

	/**
	 * Line width to draw with when the writing box is the given height.
	 */
	float getLineWidthForHeight( float heightForStandardLineWidth );

	List<Float> getLineDash();

	float getCalliAngle();

	float getCalliRate();

	CalligraphyPaintType getCalliPaintType();

	IFountainProperties getFountainProperties();

	/**
	 * Properties this style shares with the operand.
	 */
	EnumSet<StrokeStylePropertyFlag> compare( IStrokeStyle operand );

	/**
	 * An immutable style equal to this one (the object itself when it is immutable).
	 */
	IStrokeStyle cloneImmutable();
}
