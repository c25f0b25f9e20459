/*
 * Holds the drawing module's tuning values as public fields, plus per-position rubber band handle
 * settings kept in two EnumMaps. setRubberBandHandleSettingsForPosition writes both maps, and the
 * clear methods remove from both. Function-type lookups fall back to NONE, while image lookups
 * return null. destroy clears and nulls both maps, so the handle methods must not be called after
 * it.
 */
package com.zenvitec.un.draw2.module;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.SizeF;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.EnumMap;
import java.util.Set;

/** DrModuleSettings stores settings held by the module. */
public class DrModuleSettings {
	
	public int permittedFingerCount;
	
	public double	longPressDuration;
	public float	longPressMovement;
	public float	longPressEffectCircleRadius;
	public double	longPressEffectDuration;
	public float	tapThreshold;
	public float	uncancelThreshold;
	public int		rotationStep;
	
	public float	hitTestMargin;
	public float	rubberBandFramePadding;
	public float	groupFramePadding;
	public float	unitFramePadding;
	public float	shapeFramePadding;
	public float	middlePointSmootherInferenceRatio1;
	public float	middlePointSmootherInferenceRatio2;
	public float	calligrapherInferenceRatio;
	public float	fountainerWCDistance;
	public float	fountainerSCDistance;
	public float	focusMargin;
	public float	minPenSize;
	public float	maxPenSize;
	
	public float	eraserMovementThreshold;
	public int		eraserSmoothness;
	
	public float	lassoMovementThreshold;
	public int		lassoSmoothness;
	
	public SizeF	minExtraHandleableSize;
	public SizeF	minRubberBandSize;
	public PointF	duplicationShift;
	
	public Bitmap	rubberBandExtraHandleImage;
	
	/**
	 * These two smoothness values start at 0 explicitly. Every other numeric field starts at
	 * Java's default of 0 until the caller assigns it.
	 */
	public int	calligraphicStrokeSmoothness = 0;
	public int fountainStrokeSmoothness = 0;
	public int simpleStrokeSmoothness;
	
	/**
	 * Mouse input starts out unrecognized until this is set to true.
	 */
	public boolean	recognizeMouse = false;
	
	public float	reducerDelta;
	public float	reducerRealtimeDelta;
	public boolean	restrictPenToRegisteredId;
	
	public float	rubberBandAdsorptionMargin;
	public float	rubberBandMovementThreshold;
	
	public float	lineDashBaseInterval1;
	public float	lineDashBaseInterval2;

	public float 	highlightBaseMargin;
	/**
	 * The highlight colours are boxed Integer fields, so they stay null until assigned, and
	 * destroy resets them to null.
	 */
	public Integer	highlightBaseColor;
	public Integer	highlightBaseColor2;
	public Integer	highlightBaseColor3;
	public float	highlightMinLineWidth;
	public float	highlightBaseAlpha;
	public float	highlightEditAlpha;
	public float	highlightImageSurplusRatio;
	public float	highlightImageUpdateThreshold;
	public PointF	highlightDropShadowOffset;
	public float	highlightDropShadowBlur;
	
	public float	displayableCanvasBoundaryLimit;

	/**
	 * Only this map's keys define the configured positions reported by
	 * getAllRubberBandHandlePositions.
	 */
	private EnumMap<DrOvRubberBandHandle.Position, DrOvRubberBandHandle.FunctionType>	m_rubberBandHandleFunctionTypeMap;
	private EnumMap<DrOvRubberBandHandle.Position, Bitmap>	m_rubberBandHandleImageMap;
	
//////////////////////////////////////////////////////////////////////////////
//	Creators/Destructors
//////////////////////////////////////////////////////////////////////////////
public DrModuleSettings() {
	// EnumMap needs the enum class, and it iterates keys in the declaration order of Position.
	m_rubberBandHandleFunctionTypeMap = new EnumMap<DrOvRubberBandHandle.Position, DrOvRubberBandHandle.FunctionType>(DrOvRubberBandHandle.Position.class);	
	m_rubberBandHandleImageMap = new EnumMap<DrOvRubberBandHandle.Position, Bitmap>(DrOvRubberBandHandle.Position.class);
}

public void destroy()  {
	m_rubberBandHandleFunctionTypeMap.clear();
	m_rubberBandHandleImageMap.clear();
	// Once the maps are nulled, every handle setting method would throw NullPointerException.
	m_rubberBandHandleFunctionTypeMap = null;
	m_rubberBandHandleImageMap = null;
	rubberBandExtraHandleImage = null;
	highlightBaseColor = null;
	highlightBaseColor2 = null;
	highlightBaseColor3 = null;
}

public void setRubberBandHandleSettingsForPosition(DrOvRubberBandHandle.Position position, DrOvRubberBandHandle.FunctionType functionType, Bitmap image) {
	// A null image is rejected before either map is written, so this method never leaves a
	// position in one map but not the other. A null functionType is still stored.
	if (image == null) {
		DrUtLogger.error(0, null);
		return ;
	}
	m_rubberBandHandleFunctionTypeMap.put(position, functionType);
	m_rubberBandHandleImageMap.put(position, image);
}

public Set<DrOvRubberBandHandle.Position> getAllRubberBandHandlePositions() {
	// The returned set is a live view backed by the map. Removing a position from it also removes
	// the function type, but not the image.
	return m_rubberBandHandleFunctionTypeMap.keySet();
}

public DrOvRubberBandHandle.FunctionType getRubberBandHandleFunctionTypeForPosition(DrOvRubberBandHandle.Position position) {
	DrOvRubberBandHandle.FunctionType functionType = m_rubberBandHandleFunctionTypeMap.get(position);
	// This covers both a position that was never set and one stored with a null function type.
	if (functionType == null) {
		return DrOvRubberBandHandle.FunctionType.NONE;
	}
	return functionType;
}

public Bitmap getRubberBandHandleImageForPosition(DrOvRubberBandHandle.Position position) {
	// Returns null for a position with no stored image.
	return m_rubberBandHandleImageMap.get(position);
}

public void clearRubberBandHandleSettingsForPosition(DrOvRubberBandHandle.Position position) {
	m_rubberBandHandleFunctionTypeMap.remove(position);
	m_rubberBandHandleImageMap.remove(position);
}

public void clearAllRubberBandHandleSettings() {
	m_rubberBandHandleFunctionTypeMap.clear();
	m_rubberBandHandleImageMap.clear();
}

}
