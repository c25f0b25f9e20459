package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.ISerializable;

/**
 * Ink of a stroke: a type and its colours (one for PLAIN, two for GRADIATION and CUBIC2SURFACE).
 */
public interface IStrokeInk extends ISerializable {

	StrokeInkType getType();

	int getColor();

	int getGradationStartColor();

	int getGradationEndColor();

	int getCubic2SurfaceMainColor();

	int getCubic2SurfaceSubColor();

	int getMainColor();

	int getCountOfColor();

	int getColorAt( int index );

	int[] getColors();
}
