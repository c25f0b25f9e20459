package com.zenvitec.mazecclient.stroke;

import java.util.EnumSet;
import java.util.List;

/**
 * Stroke style whose properties can be changed; {@link #cloneImmutable()} gives the shared
 * immutable style for its current state.
 */
public interface IMutableStrokeStyle extends IStrokeStyle {

	void setPenType( StrokePenType penType );

	void setInk( IStrokeInk ink );

	void setLineColor( int color );

	void setLineWidthRatio( float lineWidthRatio );

	void setLineDash( List<Float> lineDash );

	void setCalliAngle( float calliAngle );

	void setCalliRate( float calliRate );

	void setCalliPaintType( CalligraphyPaintType calliPaintType );

	void setFountainProperties( IFountainProperties fp );

	/**
	 * Takes over from styleHost the properties named in flags.
	 */
	void applyProperties( IStrokeStyle styleHost, EnumSet<StrokeStyleOverwriteFlag> flags );
}
