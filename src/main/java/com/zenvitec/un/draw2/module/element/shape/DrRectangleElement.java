/*
 * Models an editable rectangle whose outline is a chain of segments. Walking clockwise from the
 * upper side, each straight side is followed by a corner, and the left-top corner comes last;
 * square corners add two segments, while round and slant corners add one. Corners named in the
 * flexibleCornerPosition bit set take a flexible size, and the other corners take a fixed size. A
 * single extra handle at the left-top corner resizes the flexible size, and
 * constructWithBaseBounds adds left-top to the set whenever the set is non-empty. Settings and
 * preserved absolute corner sizes are mirrored into the model so initWithTranslate_ can restore
 * them. When width or height preservation is on, resizing keeps corner sizes absolute instead of
 * scaling them, and handle state round-trips through a small variation map.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrRectangleElement extends DrSegmentalShapeElement {
	// property from model
	private static final  String MODEL_PROPERTY__PREFIX = "";
	/**
	 * Model property names. The save helpers below remove a property whenever its value equals the
	 * default that initWithTranslate_ assumes, so the model only ever holds non-default values.
	 */
	private static final  String MODEL_PROPERTY_LEFT_TOP_CORNER_TYPE = MODEL_PROPERTY__PREFIX + "0";
	private static final  String MODEL_PROPERTY_RIGHT_TOP_CORNER_TYPE = MODEL_PROPERTY__PREFIX + "1";
	private static final  String MODEL_PROPERTY_LEFT_BOTTOM_CORNER_TYPE = MODEL_PROPERTY__PREFIX + "2";
	private static final  String MODEL_PROPERTY_RIGHT_BOTTOM_CORNER_TYPE = MODEL_PROPERTY__PREFIX + "3";
	private static final String MODEL_PROPERTY_FLEXIBLE_CORNER_POSITION = MODEL_PROPERTY__PREFIX + "f";
	private static final String MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO = MODEL_PROPERTY__PREFIX + "a";
	private static final String MODEL_PROPERTY_EXTRA_HANDLE_HORIZONTAL_MOVABILITY = MODEL_PROPERTY__PREFIX + "z";
	private static final String MODEL_PROPERTY_EXTRA_HANDLE_VERTICAL_MOVABILITY = MODEL_PROPERTY__PREFIX + "c";

	private static final String MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_WIDTH = MODEL_PROPERTY__PREFIX + "w";
	private static final String MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_HEIGHT = MODEL_PROPERTY__PREFIX + "h";
	private static final String MODEL_PROPERTY_PRESERVED_FIXED_CORNER_WIDTH = MODEL_PROPERTY__PREFIX + "d";
	private static final String MODEL_PROPERTY_PRESERVED_FIXED_CORNER_HEIGHT = MODEL_PROPERTY__PREFIX + "g";
	private static final String MODEL_PROPERTY_PRESERVED_CORNER_SIZE_RATIO = MODEL_PROPERTY__PREFIX + "r";
	
	
	// variation key
	private static final String VARIATION_KEY_CORNER_WIDTH_RATIO = "i";
	/**
	 * Keys of the handle variation map built by variationFromCornerSizeRatio. An entry is left out
	 * when its value is invalid or default, and the readers below then fall back to -1 for sizes
	 * and ratios or to 1 for the content scale.
	 */
	private static final String VARIATION_KEY_CORNER_HEIGHT_RATIO = "e";
	private static final String VARIATION_KEY_PRESERVED_CORNER_WIDTH = "w";
	private static final String VARIATION_KEY_PRESERVED_CORNER_HEIGHT = "h";
	private static final String VARIATION_KEY_CONTENT_SCALE = "c";
	
	//============================================================
	//
	// DrRectangleCornerPosition
	//
	//============================================================
	public static final int DrRectangleCornerPosition_NONE = 0x0;
	/**
	 * Corner positions are bit flags, one bit per corner, so a set of corners is their OR. For
	 * example, LEFT_SIDE is 1 | 4 = 5 and ALL is 15, which is why code below compares positions
	 * against the literals 0 and 15.
	 */
	public static final int DrRectangleCornerPosition_LEFT_TOP = 0x1 << 0;
	public static final int DrRectangleCornerPosition_RIGHT_TOP = 0x1 << 1;
	public static final int DrRectangleCornerPosition_UPPER_SIDE = DrRectangleCornerPosition_LEFT_TOP | DrRectangleCornerPosition_RIGHT_TOP;
	public static final int DrRectangleCornerPosition_LEFT_BOTTOM = 0x1 << 2;
	public static final int DrRectangleCornerPosition_LEFT_SIDE = DrRectangleCornerPosition_LEFT_TOP | DrRectangleCornerPosition_LEFT_BOTTOM;
	public static final int DrRectangleCornerPosition_LEFT_SLANT = DrRectangleCornerPosition_RIGHT_TOP | DrRectangleCornerPosition_LEFT_BOTTOM;
	public static final int DrRectangleCornerPosition_OTHER_THAN_RIGHT_BOTTOM = DrRectangleCornerPosition_LEFT_TOP | DrRectangleCornerPosition_RIGHT_TOP | DrRectangleCornerPosition_LEFT_BOTTOM;
	public static final int DrRectangleCornerPosition_RIGHT_BOTTOM = 0x1 << 3;
	public static final int DrRectangleCornerPosition_RIGHT_SIDE = DrRectangleCornerPosition_RIGHT_TOP | DrRectangleCornerPosition_RIGHT_BOTTOM;
	public static final int DrRectangleCornerPosition_RIGHT_SLANT = DrRectangleCornerPosition_LEFT_TOP | DrRectangleCornerPosition_RIGHT_BOTTOM;
	public static final int DrRectangleCornerPosition_OTHER_THAN_LEFT_BOTTOM = DrRectangleCornerPosition_LEFT_TOP | DrRectangleCornerPosition_RIGHT_TOP | DrRectangleCornerPosition_RIGHT_BOTTOM;
	public static final int DrRectangleCornerPosition_LOWER_SIDE = DrRectangleCornerPosition_LEFT_BOTTOM | DrRectangleCornerPosition_RIGHT_BOTTOM;
	public static final int DrRectangleCornerPosition_OTHER_THAN_LEFT_TOP = DrRectangleCornerPosition_RIGHT_TOP | DrRectangleCornerPosition_LEFT_BOTTOM | DrRectangleCornerPosition_RIGHT_BOTTOM;
	public static final int DrRectangleCornerPosition_OTHER_THAN_RIGHT_TOP = DrRectangleCornerPosition_LEFT_TOP | DrRectangleCornerPosition_LEFT_BOTTOM | DrRectangleCornerPosition_RIGHT_BOTTOM;
	public static final int DrRectangleCornerPosition_ALL = DrRectangleCornerPosition_LEFT_TOP | DrRectangleCornerPosition_RIGHT_TOP | DrRectangleCornerPosition_LEFT_BOTTOM | DrRectangleCornerPosition_RIGHT_BOTTOM;
	
	/**
	 * The type decides how many segments a corner adds to the outline: two for the square types
	 * and one for round and slant. Every index lookup into the segment list depends on this count.
	 */
	public enum DrRectangleCornerType {
		CONVEX_SQUARE,
		CONCAVE_SQUARE,
		CONVEX_ROUND,
		CONCAVE_ROUND,
		SLANT;
	}
	
	//============================================================
	//
	// fields
	//
	//============================================================
	private DrRectangleCornerType m_leftTopCornerType;
	private DrRectangleCornerType m_rightTopCornerType;
	private DrRectangleCornerType m_leftBottomCornerType;
	private DrRectangleCornerType m_rightBottomCornerType;
	/**
	 * Bit set of DrRectangleCornerPosition flags naming the corners that take the flexible size.
	 * The left-top bit decides whether the handle's corner is read by flexibleCornerSize or by
	 * fixedCornerSize.
	 */
	private int m_flexibleCornerPosition;
	/**
	 * True when corner sizes on that axis stay absolute across resizes. initWithTranslate_ does
	 * not store these flags; it derives each one from whether a stored preserved size on that axis
	 * is non-negative.
	 */
	private boolean m_preserveCornerWidth;
	private boolean m_preserveCornerHeight;
	private boolean m_preserveCornerAspectRatio;
	/**
	 * Axes the extra handle may move along. A non-movable axis pins the handle to the outer edge
	 * of the left-top corner bounds.
	 */
	private boolean m_handleHorizontalMovability;
	private boolean m_handleVerticalMovability;
	/**
	 * Height-to-width ratio of the flexible corner, used to keep its proportions while dragging. A
	 * value of 0 means no ratio is kept, and that value is removed from the model rather than
	 * stored.
	 */
	private float m_preservedCornerSizeRatio;	
	private float m_fixedCornerSizeRatio;																///< preserved aspect ratio of fixed corner
	/**
	 * A value of -1 in a dimension marks that dimension as not preserved. Any other value is the
	 * absolute size to restore, and the check methods cap it at half the bounds when it is used.
	 */
	private final SizeF m_preservedFlexibleCornerSize = new SizeF(); 		///< preserved flexible corner size
	private final SizeF m_preservedFixedCornerSize = new SizeF();    		///< preserved fixed corner size
	
	//============================================================
	//
	// property
	//
	//============================================================
	public DrRectangleCornerType leftTopCornerType() {
		return m_leftTopCornerType;
	}
	
	public DrRectangleCornerType rightTopCornerType() {
		return m_rightTopCornerType;
	}
	
	public DrRectangleCornerType leftBottomCornerType() {
		return m_leftBottomCornerType;
	}
	
	public DrRectangleCornerType rightBottomCornerType() {
		return m_rightBottomCornerType;
	}
	
	public int flexibleCornerPosition() {
		if (this.isDestroyed()) 
			{ DrUtLogger.error(0, null); return 0; }
		return m_flexibleCornerPosition;
	}

	public boolean preserveCornerWidth() {
		// A destroyed element logs and reports true from the preservation getters, while the
		// movability getters below report false.
		if (this.isDestroyed()) 
			{ DrUtLogger.error(0, null); return true; }
		return m_preserveCornerWidth;
	}
	
	public boolean preserveCornerHeight() {
		if (this.isDestroyed()) 
			{ DrUtLogger.error(0, null); return true; }
		return m_preserveCornerHeight;
	}

	public boolean preserveCornerAspectRatio() {
		if (this.isDestroyed()) 
			{ DrUtLogger.error(0, null); return true; }
		return m_preserveCornerAspectRatio;
	}
	
	public boolean extraHandleHorizontalMovability(){
		if (this.isDestroyed())
			{ DrUtLogger.error(0, null); return false; }
		return m_handleHorizontalMovability;
	}
	
	public boolean extraHandleVerticalMovability(){
		if (this.isDestroyed())
			{ DrUtLogger.error(0, null); return false; }
		return m_handleVerticalMovability;
	}
	
	//============================================================
	//
	// public methods
	//
	//============================================================
	public void setFlexibleCornerSizeRatio(SizeF flexibleCornerSizeRatio, SizeF fixedCornerSizeRatio) {
		// Requires a live element that already has segments. Corner sizes are derived from
		// segmentBounds and applied by rewriting the existing segments in place.
		if (this.isDestroyed()) 
			{ DrUtLogger.error(0, null); return; }
		if (this.segmentCount() == 0) 
			{ DrUtLogger.error(1, null); return; }
		
		// Reassigning the parameters to new SizeF instances makes the clamping and -1 markers
		// below write into those instances instead of the caller's objects.
		flexibleCornerSizeRatio = new SizeF(flexibleCornerSizeRatio);
		fixedCornerSizeRatio = new SizeF(fixedCornerSizeRatio);
		{ // check parameters
			// Each ratio goes through adjustFloatValue with the range 0 to 1 and is written back.
			// A false result is logged, but the adjusted value is still used.
			float []tmp_value = DrUtMathUtility.tempFloatArray();
			tmp_value[0] = flexibleCornerSizeRatio.width;
			if (! DrUtMathUtility.adjustFloatValue(tmp_value, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(2, null); 
			}
			flexibleCornerSizeRatio.width = tmp_value[0];
			tmp_value[0] = flexibleCornerSizeRatio.height;
			if (! DrUtMathUtility.adjustFloatValue(tmp_value, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(3, null);
			}
			flexibleCornerSizeRatio.height = tmp_value[0];
			tmp_value[0] = fixedCornerSizeRatio.width;
			if (! DrUtMathUtility.adjustFloatValue(tmp_value, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(4, null); 
			}
			fixedCornerSizeRatio.width = tmp_value[0];
			tmp_value[0] = fixedCornerSizeRatio.height;
			if (! DrUtMathUtility.adjustFloatValue(tmp_value, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(5, null); 
			}
			fixedCornerSizeRatio.height = tmp_value[0];
		}
		
		// With no flexible corner, the flexible ratio becomes -1, which
		// cornerSizeFromCornerSizeRatio turns into a -1 size. With all four corners flexible (15)
		// there is no fixed corner, so the fixed ratio is marked the same way.
		if (m_flexibleCornerPosition == 0/* => NONE */) {
			flexibleCornerSizeRatio.set(-1, -1);
		}
		if (m_flexibleCornerPosition == 15/* => ALL */) {
			fixedCornerSizeRatio.set(-1, -1);
		}
		
		// adjust MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO
		if (m_preserveCornerAspectRatio && (flexibleCornerSizeRatio.width == 0 || flexibleCornerSizeRatio.height == 0)) {
			// A zero ratio on either axis cannot define a height-to-width ratio, so when the
			// aspect is kept the corner collapses to zero on both axes. For example, (0.5, 0)
			// becomes (0, 0).
			flexibleCornerSizeRatio.set(IOSUtil.CGSizeZero);
		}
		
		{ // apply changes to model
			// Converts the ratios to absolute sizes against half the current segment bounds and
			// rebuilds the segments. It then records the sizes as preserved (the apply helpers
			// drop axes that are not preserved) and refreshes the kept aspect ratio.
			RectEx baseBounds = this.segmentBounds();
			SizeF baseSize = DrRectangleElement.size(baseBounds);
			SizeF flexibleCornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(flexibleCornerSizeRatio, baseSize);
			SizeF fixedCornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(fixedCornerSizeRatio, baseSize);
			this.applyFlexibleCornerSize(flexibleCornerSize, fixedCornerSize, baseBounds, true, true);
			this.applyPreservedFlexibleCornerSize(flexibleCornerSize);
			this.applyPreservedFixedCornerSize(fixedCornerSize);
			this.updatePreservedCornerSizeRatioWithCornerSize(flexibleCornerSize);
		}
	}
	
	//============================================================
	//
	// protected methods
	//
	//============================================================	
	@Override
	protected boolean initWithTranslate_(float translateX, float translateY, float scaleWidth, float scaleHeight, boolean reverseX, boolean reverseY, float contentScale) {
		{ // initialize members
			// These defaults mirror what the save helpers treat as absent: convex square corners,
			// no flexible corner, -1 preserved sizes, aspect kept and both handle axes movable.
			m_leftTopCornerType = DrRectangleCornerType.CONVEX_SQUARE;
			m_rightTopCornerType = DrRectangleCornerType.CONVEX_SQUARE;
			m_leftBottomCornerType = DrRectangleCornerType.CONVEX_SQUARE;
			m_rightBottomCornerType = DrRectangleCornerType.CONVEX_SQUARE;
			m_flexibleCornerPosition = 0/* => NONE */;
			m_preservedFlexibleCornerSize.set(-1, -1);
			m_preservedFixedCornerSize.set(-1, -1);
			m_preserveCornerWidth = false;
			m_preserveCornerHeight = false;
			m_preserveCornerAspectRatio = true;
			m_handleHorizontalMovability = true;
			m_handleVerticalMovability = true;
			m_preservedCornerSizeRatio = 0;
			m_fixedCornerSizeRatio = 0;
		}
		
		// Without segments nothing is read from the model. Both this path and the end of the
		// method return false.
		if (this.segmentCount() == 0) 
			{ return false; }
		// get attributes from model
		if (this.model() != null) {
			{
				// A corner type missing from the model reads back as CONVEX_SQUARE, because
				// saveCornerTypesToModel removes the property for that type.
				DrRectangleElement.DrRectangleCornerType value = DrAcModel.intPropertyForName(MODEL_PROPERTY_LEFT_TOP_CORNER_TYPE, DrRectangleCornerType.CONVEX_SQUARE, this.model());
				switch (value) {
				case CONVEX_SQUARE:
				case CONCAVE_SQUARE:
				case CONVEX_ROUND:
				case CONCAVE_ROUND:
				case SLANT:
					m_leftTopCornerType = value;
					break;
				default:
					DrUtLogger.error(0, null); break;
				}
			}
			{
				DrRectangleElement.DrRectangleCornerType value = DrAcModel.intPropertyForName(MODEL_PROPERTY_RIGHT_TOP_CORNER_TYPE, DrRectangleCornerType.CONVEX_SQUARE, this.model());
				switch (value) {
				case CONVEX_SQUARE:
				case CONCAVE_SQUARE:
				case CONVEX_ROUND:
				case CONCAVE_ROUND:
				case SLANT:
					m_rightTopCornerType = value;
					break;
				default:
					DrUtLogger.error(1, null); break;
				}
			}
			{
				DrRectangleElement.DrRectangleCornerType value = DrAcModel.intPropertyForName(MODEL_PROPERTY_LEFT_BOTTOM_CORNER_TYPE, DrRectangleCornerType.CONVEX_SQUARE, this.model());
				switch (value) {
				case CONVEX_SQUARE:
				case CONCAVE_SQUARE:
				case CONVEX_ROUND:
				case CONCAVE_ROUND:
				case SLANT:
					m_leftBottomCornerType = value;
					break;
				default:
					DrUtLogger.error(2, null); break;
				}
			}
			{
				DrRectangleElement.DrRectangleCornerType value = DrAcModel.intPropertyForName(MODEL_PROPERTY_RIGHT_BOTTOM_CORNER_TYPE, DrRectangleCornerType.CONVEX_SQUARE, this.model());
				switch (value) {
				case CONVEX_SQUARE:
				case CONCAVE_SQUARE:
				case CONVEX_ROUND:
				case CONCAVE_ROUND:
				case SLANT:
					m_rightBottomCornerType = value;
					break;
				default:
					DrUtLogger.error(3, null); break;
				}
			}
			{
				// A negative stored position is logged and ignored, leaving NONE. Any other value
				// is taken as the bit set without further checks.
				int value = DrAcModel.intPropertyForName(MODEL_PROPERTY_FLEXIBLE_CORNER_POSITION, 0/* => NONE */, this.model());
				if (value >= 0) {
					m_flexibleCornerPosition = value;
				} else {
					DrUtLogger.error(4, null);
				}
			}
			// Each boolean and float falls back to the default set above when the model lacks the
			// property, which matches the save helpers removing default values.
			m_preserveCornerAspectRatio = DrAcModel.boolPropertyForName(MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO, m_preserveCornerAspectRatio, this.model());
			m_handleHorizontalMovability = DrAcModel.boolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLE_HORIZONTAL_MOVABILITY, m_handleHorizontalMovability, this.model());
			m_handleVerticalMovability = DrAcModel.boolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLE_VERTICAL_MOVABILITY, m_handleVerticalMovability, this.model());
			m_preservedFlexibleCornerSize.width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_WIDTH, m_preservedFlexibleCornerSize.width, this.model());
			m_preservedFlexibleCornerSize.height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_HEIGHT, m_preservedFlexibleCornerSize.height, this.model());
			m_preservedFixedCornerSize.width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_FIXED_CORNER_WIDTH, m_preservedFixedCornerSize.width, this.model());
			m_preservedFixedCornerSize.height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_FIXED_CORNER_HEIGHT, m_preservedFixedCornerSize.height, this.model());
			m_preservedCornerSizeRatio = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_CORNER_SIZE_RATIO, m_preservedCornerSizeRatio, this.model());
		}
		// An axis counts as preserved when either stored preserved size on it is non-negative.
		// updatePreservedCornerSizesWithBaseBounds then reconciles the stored sizes with the
		// segments as loaded.
		m_preserveCornerWidth = (m_preservedFlexibleCornerSize.width >= 0 || m_preservedFixedCornerSize.width >= 0);
		m_preserveCornerHeight = (m_preservedFlexibleCornerSize.height >= 0 || m_preservedFixedCornerSize.height >= 0);
		// preserve corner sizes if possible
		this.updatePreservedCornerSizesWithBaseBounds(this.segmentBounds());
		// restore fixed corner aspect ratio
		{
			// The fixed-corner ratio is not kept in the model, so it is recomputed from the
			// current fixed corner when both sides are positive. For example, a 20 by 10 fixed
			// corner gives 0.5.
			SizeF fixedCornerSize = this.fixedCornerSize();
			if (fixedCornerSize.width > 0 && fixedCornerSize.height > 0) {
				m_fixedCornerSizeRatio = fixedCornerSize.height / fixedCornerSize.width;
			}
		}
		return false;
	}
	
	@Override
	protected DrShapeType shapeType_() {
		return DrShapeType.RECTANGLE;
	}
	
	@Override
	protected boolean containsPoint_(PointF point) {
		return false;
	}
	
	@Override
	protected boolean editOriginally_() {
		// True whenever either axis is preserved. This is the same condition under which
		// applySegmentBounds_ and highlightPathWithSegmentBounds_ stop delegating to the
		// superclass.
		return(m_preserveCornerWidth || m_preserveCornerHeight);
	}
	
	@Override
	protected boolean isAbleToFill_() {
		return true;
	}
	
	@Override
	protected void applySegmentBounds_(RectEx segmentBounds, float contentScale) {
		if ((this.segmentCount() == 0)) {
			return;
		}
		// Without preservation, corner sizes simply scale with the bounds, so the superclass
		// handles the resize.
		if ((! m_preserveCornerWidth) && (! m_preserveCornerHeight)) {
			super.applySegmentBounds_(segmentBounds, contentScale);
			return;
		}
		// The current sizes and copies of the preserved sizes feed the check methods. Those
		// methods rewrite the sizes for the new bounds and may change the copies, for example by
		// multiplying them by contentScale. The copies then become the stored preserved values
		// before the segments are rebuilt.
		SizeF flexibleCornerSize = this.flexibleCornerSize();
		SizeF fixedCornerSize = this.fixedCornerSize();
		SizeF preservedFlexibleCornerSize = new SizeF(m_preservedFlexibleCornerSize);
		SizeF preservedFixedCornerSize = new SizeF(m_preservedFixedCornerSize);
		this.checkFlexibleCornerSizesForBaseBounds(segmentBounds, contentScale, flexibleCornerSize, preservedFlexibleCornerSize);
		this.checkFixedCornerSizesForBaseBounds(segmentBounds, contentScale, fixedCornerSize, preservedFixedCornerSize);
		this.applyPreservedFlexibleCornerSize(preservedFlexibleCornerSize);
		this.applyPreservedFixedCornerSize(preservedFixedCornerSize);
		// The segments are rewritten in place, with updateSegments and updateExtraHandles both
		// false.
		this.applyFlexibleCornerSize(flexibleCornerSize, fixedCornerSize, segmentBounds, false, false);
	}
	
	@Override
	protected void applySegments_() {
		if ((this.segmentCount() == 0)) {
			return;
		}
		// After the segments change, the stored preserved sizes are reconciled with the new corner
		// bounds.
		this.updatePreservedCornerSizesWithBaseBounds(this.segmentBounds());
	}
	
	@Override
	protected int extraHandleCount_() {
		if ((this.segmentCount() == 0)) {
			return(0);
		}
		// One handle when either axis can move, otherwise none.
		return((m_handleHorizontalMovability || m_handleVerticalMovability) ? 1 : 0);
	}
	
	@Override
	protected PointF extraHandlePointAtIndex_(int handleIndex) {
		if ((this.segmentCount() == 0)) {
			return(IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE));
		}
		// On each movable axis the handle sits at the inner edge of the left-top corner bounds,
		// and on a fixed axis at the outer edge. For example, corner bounds (0, 0, 20, 10) with
		// only horizontal movement give (20, 0).
		RectEx leftTopCornerBounds = this.leftTopCornerBounds();
		return(IOSUtil.CGPointMake((m_handleHorizontalMovability ? IOSUtil.CGRectGetMaxX(leftTopCornerBounds) : IOSUtil.CGRectGetMinX(leftTopCornerBounds)), (m_handleVerticalMovability ? IOSUtil.CGRectGetMaxY(leftTopCornerBounds) : IOSUtil.CGRectGetMinY(leftTopCornerBounds))));
	}
	
	@Override
	protected PointF extraHandlePointAtIndex_(int handleIndex, Map<String, Number> handleVariation) {
		if ((this.segmentCount() == 0)) {
			return(IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE));
		}
		// A variation missing either ratio reads as -1, and the handle then falls back to the
		// bounds origin.
		SizeF cornerSizeRatio = DrRectangleElement.cornerSizeRatioFromVariation(handleVariation);
		if ((cornerSizeRatio.width < 0) || (cornerSizeRatio.height < 0)) {
			DrUtLogger.error(0, null);
			return(DrRectangleElement.origin(this.segmentBounds()));
		}
		RectEx baseBounds = this.segmentBounds();
		SizeF cornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(cornerSizeRatio, DrRectangleElement.size(baseBounds));
		// With preservation, the stored absolute size takes precedence over the ratio. The scale
		// passed is the current content scale divided by the one recorded in the variation, so a
		// variation saved at scale 2 and read at scale 4 doubles the preserved size.
		if (m_preserveCornerWidth || m_preserveCornerHeight) {
			SizeF preservedCornerSize = DrRectangleElement.preservedCornerSizeFromVariation(handleVariation);
			float originalContentScale = DrRectangleElement.contentScaleFromVariation(handleVariation);
			this.checkFlexibleCornerSizesForBaseBounds(baseBounds, this.contentScale() / originalContentScale, cornerSize, preservedCornerSize);
		}
		// Only the movable axes move the handle away from the origin, matching
		// extraHandlePointAtIndex_(int).
		PointF origin = DrRectangleElement.origin(baseBounds);
		origin.x += (m_handleHorizontalMovability ? cornerSize.width : 0);
		origin.y += (m_handleVerticalMovability ? cornerSize.height : 0);
		return(origin);
	}

	
	@Override
	protected boolean extraHandleEnablementAtIndex_(int handleIndex) {
		// Enabled under the same condition that extraHandleCount_ uses, and never when there are
		// no segments.
		return(((this.segmentCount() != 0) && (m_handleHorizontalMovability || m_handleVerticalMovability)));
	}
	
	@Override
	protected Map<String, Number> extraHandleVariationAtIndex_(int handleIndex) {
		if ((this.segmentCount() == 0)) {
			return(null);
		}
		// The content scale is recorded only when preserving. Otherwise 1 is passed, which
		// variationFromCornerSizeRatio leaves out of the map.
		float originalContentScale = ((m_preserveCornerWidth || m_preserveCornerHeight) ? this.contentScale() : 1);
		return(DrRectangleElement.variationFromCornerSizeRatio(DrRectangleElement.cornerSizeRatioFromCornerSize(this.flexibleCornerSize(), DrRectangleElement.size(this.segmentBounds())), m_preservedFlexibleCornerSize, originalContentScale));
	}


	
	@Override
	protected Map<String, Number> extraHandleVariationAtIndex_(int handleIndex, PointF handlePoint) {
		if ((this.segmentCount() == 0)) {
			return(null);
		}
		// The candidate point is clamped to the top-left quarter and converted to a corner size,
		// then to ratios of the half bounds. For example, a 50 by 10 corner in 200 by 100 bounds
		// gives (0.5, 0.2).
		handlePoint = this.adjustHandlePoint(handlePoint, true);
		SizeF cornerSize = this.cornerSizeFromHandlePoint(handlePoint);
		SizeF cornerSizeRatio = DrRectangleElement.cornerSizeRatioFromCornerSize(cornerSize, DrRectangleElement.size(this.segmentBounds()));
		// Non-preserved axes are set to -1 so that variationFromCornerSizeRatio leaves out their
		// preserved entries. This happens after the ratio was computed, so the ratio still
		// reflects the real size.
		if (! m_preserveCornerWidth){
			cornerSize.width = -1;
		}
		if (! m_preserveCornerHeight){
			cornerSize.height = -1;
		} 
		float originalContentScale = ((m_preserveCornerWidth || m_preserveCornerHeight) ? this.contentScale() : 1);
		return(DrRectangleElement.variationFromCornerSizeRatio(cornerSizeRatio, cornerSize, originalContentScale));	
	}


	@Override
	protected void setExtraHandleVariation_(Map<String, Number> handleVariation, int handleIndex) {
		if ((this.segmentCount() == 0)) {
			return;
		}
		// Reads the ratios the same way extraHandlePointAtIndex_ does, and an incomplete variation
		// is logged and ignored.
		SizeF cornerSizeRatio = DrRectangleElement.cornerSizeRatioFromVariation(handleVariation);
		if ((cornerSizeRatio.width < 0) || (cornerSizeRatio.height < 0)) {
			DrUtLogger.error(0, null);
			return;
		}
		RectEx baseBounds = this.segmentBounds();
		SizeF cornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(cornerSizeRatio, DrRectangleElement.size(baseBounds));
		// Preserved sizes from the variation are rescaled and capped as in
		// extraHandlePointAtIndex_, then stored before the corner geometry changes.
		if (m_preserveCornerWidth || m_preserveCornerHeight) {
			SizeF preservedCornerSize = DrRectangleElement.preservedCornerSizeFromVariation(handleVariation);
			float originalContentScale = DrRectangleElement.contentScaleFromVariation(handleVariation);
			this.checkFlexibleCornerSizesForBaseBounds(baseBounds, this.contentScale() / originalContentScale, cornerSize, preservedCornerSize);
			this.applyPreservedFlexibleCornerSize(preservedCornerSize);
		}
		// The segments are rebuilt only when the size differs from the current flexible corner,
		// and the kept aspect ratio then follows the new size.
		if (! IOSUtil.CGSizeEqualToSize(cornerSize, this.flexibleCornerSize())) {
			this.applyFlexibleCornerSize(cornerSize, this.fixedCornerSize(), baseBounds, true, true);
			this.updatePreservedCornerSizeRatioWithCornerSize(cornerSize);			
		}
	}
	
	@Override
	protected boolean checkEqualityOfExtraHandleVariation_(Map<String, Number> handleVariation1, Map<String, Number> handleVariation2, int handleIndex) {
		// A variation lacking either ratio never compares equal. Otherwise the ratios, preserved
		// sizes and content scales must all match at precision 5; absent preserved entries read as
		// -1 and an absent scale as 1 on both sides.
		SizeF cornerSizeRatio1 = DrRectangleElement.cornerSizeRatioFromVariation(handleVariation1);
		if (cornerSizeRatio1.width < 0) { 
			DrUtLogger.error(0, null);
			return(false);
		}
		if (cornerSizeRatio1.height < 0) { 
			DrUtLogger.error(1, null);
			return(false);
		}
		SizeF cornerSizeRatio2 = DrRectangleElement.cornerSizeRatioFromVariation(handleVariation2);
		if (cornerSizeRatio2.width < 0) { 
			DrUtLogger.error(2, null);
			return(false);
		}
		if (cornerSizeRatio2.height < 0) { 
			DrUtLogger.error(3, null);
			return(false);
		}
		SizeF preservedSize1 = DrRectangleElement.preservedCornerSizeFromVariation(handleVariation1);
		SizeF preservedSize2 = DrRectangleElement.preservedCornerSizeFromVariation(handleVariation2);
		float contentScale1 = DrRectangleElement.contentScaleFromVariation(handleVariation1);
		float contentScale2 = DrRectangleElement.contentScaleFromVariation(handleVariation2);
		return(DrUtMathUtility.checkEquality(cornerSizeRatio1, cornerSizeRatio2, 5) && DrUtMathUtility.checkEquality(preservedSize1, preservedSize2, 5) && DrUtMathUtility.checkEquality(contentScale1, contentScale2, 5));
	}


	
	@Override
	protected boolean checkMovementOfExtraHandleAtIndex_(int handleIndex, PointF newCenterPoint, PointF oldCenterPoint) {
		if ((this.segmentCount() == 0)) {
			return(false);
		}
		// The handle counts as moved only when the two centers differ at precision 5.
		return(!DrUtMathUtility.checkEquality(newCenterPoint, oldCenterPoint, 5));
	}

	@Override
	protected PointF evaluateExtraHandlePoint_(PointF handlePoint, int handleIndex) {
		if ((this.segmentCount() == 0)) {
			return(handlePoint);
		}
		float evaluatedX = handlePoint.x;
		float evaluatedY = handlePoint.y;
		
		RectEx baseBounds = this.segmentBounds();
		float minX = IOSUtil.CGRectGetMinX(baseBounds);
		float midX = IOSUtil.CGRectGetMidX(baseBounds);
		float minY = IOSUtil.CGRectGetMinY(baseBounds);
		float midY = IOSUtil.CGRectGetMidY(baseBounds);

		// Each axis is confined between the bounds' minimum and its midpoint. A fixed axis, or a
		// value below the minimum, snaps to the minimum.
		if (m_handleHorizontalMovability && !(evaluatedX < minX)) {
			if (evaluatedX > midX) {
				evaluatedX = midX;
			}
		} else {
			evaluatedX = minX;
		}
		if (m_handleVerticalMovability && !(evaluatedY < minY)) {
			if (evaluatedY > midY) {
				evaluatedY = midY;
			}
		} else {
			evaluatedY = minY;
		}
		// Without aspect preservation, the clamped point is the answer.
		if (! m_preserveCornerAspectRatio) {
			return(IOSUtil.CGPointMake(evaluatedX, evaluatedY));
		}
		
		RectEx tmpCornerBounds = new RectEx(this.leftTopCornerBounds());
		// Corner extents smaller than 1e-5 of the absolute corner origin count as zero, so a
		// nearly collapsed corner takes the preserved-ratio path. For example, an x of 1000 makes
		// any width under 0.01 count as 0.
		if (tmpCornerBounds.width < Math.abs(tmpCornerBounds.x) * 0.00001) {
			tmpCornerBounds.width = 0;
		}
		if (tmpCornerBounds.height < Math.abs(tmpCornerBounds.y) * 0.00001) {
			tmpCornerBounds.height = 0;
		}
		// Half width and half height of the bounds: the room a corner has inside the top-left
		// quarter.
		float tmpDeltaX = midX - minX;
		float tmpDeltaY = midY - minY;
		
		// farthest corner point along the preserved aspect ratio
		float cornerX;
		float cornerY;
		// For a collapsed corner, the far point follows m_preservedCornerSizeRatio. If the quarter
		// is relatively taller than the ratio, the line meets midX; otherwise it meets midY. For
		// example, a 100 by 50 quarter with ratio 1 gives 0.5 > 1 false, so the point is (minX +
		// 50, midY).
		if (tmpCornerBounds.width == 0 && tmpCornerBounds.height == 0) {
			float preservedRatio = m_preservedCornerSizeRatio;
			if (tmpDeltaY / tmpDeltaX > preservedRatio) {
				cornerX = midX;
				cornerY = minY + preservedRatio * tmpDeltaX;
			} else {
				cornerX = minX + tmpDeltaY / preservedRatio;
				cornerY = midY;
			}
		} else {
			// Otherwise the current corner is scaled evenly by the smaller gain until it touches
			// the quarter. For example, a 10 by 10 corner in a 100 by 50 quarter gives gains 10
			// and 5, so the point is (minX + 50, midY).
			float gainX = (tmpCornerBounds.width != 0 ? tmpDeltaX / tmpCornerBounds.width : 1);
			float gainY = (tmpCornerBounds.height != 0 ? tmpDeltaY / tmpCornerBounds.height : 1);
			if (gainX > gainY) {
				cornerX = minX + tmpCornerBounds.width * gainY;
				cornerY = midY;
			} else {
				cornerX = midX;
				cornerY = minY + tmpCornerBounds.height * gainX;
			}
		}
		
		// The far point is adjusted into the quarter with adjustFloatValue at precision 5, and a
		// false result is logged.
		float []tmp_valX = DrUtMathUtility.tempFloatArray();
		tmp_valX[0] = cornerX;
		if (! DrUtMathUtility.adjustFloatValue(tmp_valX, minX, midX, 5)) {
			DrUtLogger.error(0, null); 
		}
		float evaluatedStartPointX = tmp_valX[0];
		float []tmp_valY = DrUtMathUtility.tempFloatArray();
		tmp_valY[0] = cornerY;
		if (! DrUtMathUtility.adjustFloatValue(tmp_valY, minY, midY, 5)) {
			DrUtLogger.error(1, null); 
		}
		float evaluatedStartPointY = tmp_valY[0];
		
		// With both axes movable, the result is the point that
		// DrUtPathUtility.getNearestPointToSegment returns for the raw handlePoint and the segment
		// from the bounds' top-left to the far point.
		if (m_handleHorizontalMovability && m_handleVerticalMovability) {
			PointF startPoint = IOSUtil.CGPointMake(minX, minY);
			PointF thisPoint = IOSUtil.CGPointMake(evaluatedStartPointX, evaluatedStartPointY);
			PointF refPoint = handlePoint;
			PointF temp = DrUtPathUtility.getNearestPointToSegment(startPoint, thisPoint, refPoint);
			evaluatedStartPointX = temp.x;
			evaluatedStartPointY = temp.y;
		} else {
			// With one axis fixed, each coordinate takes the smaller of the clamped value and the
			// far point, so the handle stops at the aspect limit.
			if (evaluatedX > evaluatedStartPointX) {
				// do nothing
			} else {
				evaluatedStartPointX = evaluatedX;
			}
			if (evaluatedY > evaluatedStartPointY) {
				// do nothing
			} else {
				evaluatedStartPointY = evaluatedY;
			}
		}
		return(IOSUtil.CGPointMake(evaluatedStartPointX, evaluatedStartPointY));
	}
	
	@Override
	protected void cancelEvaluationOfExtraHandleAtIndex_(int handleIndex) {
		super.cancelEvaluationOfExtraHandleAtIndex_(handleIndex);
	}
	
	@Override
	protected boolean editExtraHandleWithVariationAlways_() {
		// Same condition as editOriginally_: true whenever either axis is preserved.
		return(m_preserveCornerWidth || m_preserveCornerHeight);
	}
	
	@Override
	protected boolean applyExtraHandlePoint_(PointF targetPoint, int targetIndex) {
		if ((this.segmentCount() == 0)) {
			return(false);
		}
		// The point is clamped and turned into a corner size, which is recorded as preserved first
		// (only on preserved axes). The return value tells whether the geometry changed.
		targetPoint = this.adjustHandlePoint(targetPoint, true);
		SizeF targetSize = this.cornerSizeFromHandlePoint(targetPoint);
		this.applyPreservedFlexibleCornerSize(targetSize);
		if (! IOSUtil.CGSizeEqualToSize(targetSize, this.flexibleCornerSize())) {
			this.applyFlexibleCornerSize(targetSize, this.fixedCornerSize(), this.segmentBounds(), true, true);
			this.updatePreservedCornerSizeRatioWithCornerSize(targetSize);
			return(true);
		}
		return(false);
	}
	
	@Override
	protected Path highlightPathWithSegmentBounds_(RectEx segmentBounds, float contentScale) {
		if ((this.segmentCount() == 0)) {
			return(null);
		}
		if ((! m_preserveCornerWidth) && (! m_preserveCornerHeight)) {
			return(super.highlightPathWithSegmentBounds_(segmentBounds, contentScale));
		}
		// Uses the same corner-size computation as applySegmentBounds_, but only on copies, so the
		// preserved state and segments stay untouched and the result is a new path.
		SizeF flexibleCornerSize = this.flexibleCornerSize();
		SizeF fixedCornerSize = this.fixedCornerSize();
		SizeF preservedFlexibleCornerSize = new SizeF(m_preservedFlexibleCornerSize);
		SizeF preservedFixedCornerSize = new SizeF(m_preservedFixedCornerSize);
		this.checkFlexibleCornerSizesForBaseBounds(segmentBounds, contentScale, flexibleCornerSize, preservedFlexibleCornerSize);
		this.checkFixedCornerSizesForBaseBounds(segmentBounds, contentScale, fixedCornerSize, preservedFixedCornerSize);
		return(DrRectangleElement.createPathWithBaseBounds(segmentBounds, m_leftTopCornerType, m_rightTopCornerType, m_leftBottomCornerType, m_rightBottomCornerType, m_flexibleCornerPosition, flexibleCornerSize, fixedCornerSize));
	}
	
	@Override
	protected RectEx highlightRectWithExtraHandlePoint_(PointF targetPoint, int targetIndex) {
		return(this.segmentBounds());
	}

	@Override
	protected Path highlightPathWithExtraHandlePoint_(PointF targetPoint, int targetIndex) {
		if ((this.segmentCount() == 0)) {
			return(null);
		}
		// Previews the outline for a dragged handle using the same clamping and size derivation as
		// applyExtraHandlePoint_, without changing the element.
		return(DrRectangleElement.createPathWithBaseBounds(this.segmentBounds(), m_leftTopCornerType, m_rightTopCornerType, m_leftBottomCornerType, m_rightBottomCornerType, m_flexibleCornerPosition, this.cornerSizeFromHandlePoint(this.adjustHandlePoint(targetPoint, true)), this.fixedCornerSize()));
	}

	@Override
	protected Path replacementPath_() {
		return(null);
	}
	
	
	@Override
	protected void destroy_() {
		super.destroy_();
	}

	//============================================================
	//
	// [utilities]
	//
	//============================================================
	//------------------------------------------------------------
	// model
	//------------------------------------------------------------
	public static IModel newEmptyRectangleElementModelWithFamily(IModel family) {
		// Starts from the segmental shape model and tags it with the rectangle shape type under
		// property "t". A null base model is logged and returned as null.
		IModel model = DrSegmentalShapeElement.newEmptySegmentalShapeElementModelWithFamily(family);
		if ((model != null)) {
			{
				// set shapeType
				DrAcModel.setIntPropertyForName("t", DrShapeType.RECTANGLE, model);
			}
		} else {
			DrUtLogger.error(0, null);
		}
		return(model);
	}
	

	public static DrRectangleElement newRectangleElementWithBaseBounds(RectEx baseBounds,
	                                                                   DrRectangleCornerType leftTopCornerType,
	                                                                   DrRectangleCornerType rightTopCornerType,
	                                                                   DrRectangleCornerType leftBottomCornerType,
	                                                                   DrRectangleCornerType rightBottomCornerType,
	                                                                   int flexibleCornerPosition,
	                                                                   SizeF flexibleCornerSizeRatio,
	                                                                   SizeF fixedCornerSizeRatio,
	                                                                   boolean preserveCornerWidth,
	                                                                   boolean preserveCornerHeight,
	                                                                   boolean preserveCornerAspectRatio,
	                                                                   boolean extraHandleHorizontalMovability,
	                                                                   boolean extraHandleVerticalMovability,
	                                                                   DrStSimplePenStyle simplePenStyle,
	                                                                   IModel family, DrModuleContext context,
	                                                                   DrEditContext editContext) {
		{ // check base bounds
			// The bounds must be finite with positive width and height; otherwise null is returned
			// before anything is created.
			if (! DrUtMathUtility.checkFiniteRect(baseBounds)) {
				DrUtLogger.error(0, null); return(null);
			}
			if (baseBounds.width <= 0 || baseBounds.height <= 0) {
				DrUtLogger.error(1, null); return(null);
			}
		}
		{ // check parameters
			// Unlike setFlexibleCornerSizeRatio, this writes the adjusted ratios back into the
			// caller's SizeF arguments.
			float []tmp_value = DrUtMathUtility.tempFloatArray();
			tmp_value[0] = flexibleCornerSizeRatio.width;
			if (! DrUtMathUtility.adjustFloatValue(tmp_value, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(2, null); 
			}
			flexibleCornerSizeRatio.width = tmp_value[0];
			tmp_value[0] = flexibleCornerSizeRatio.height;
			if (! DrUtMathUtility.adjustFloatValue(tmp_value, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(3, null);
			}
			flexibleCornerSizeRatio.height = tmp_value[0];
			tmp_value[0] = fixedCornerSizeRatio.width;
			if (! DrUtMathUtility.adjustFloatValue(tmp_value, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(4, null); 
			}
			fixedCornerSizeRatio.width = tmp_value[0];
			tmp_value[0] = fixedCornerSizeRatio.height;
			if (! DrUtMathUtility.adjustFloatValue(tmp_value, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(5, null); 
			}
			fixedCornerSizeRatio.height = tmp_value[0];
		}
		// The element is backed by a model only when a family is given. Without one, every
		// model-saving step in constructWithBaseBounds is skipped.
		IModel model = null;
		if (family != null) {
			model = DrRectangleElement.newEmptyRectangleElementModelWithFamily(family);   
		}
		// The element is initialised, given its pen style, built by constructWithBaseBounds, and
		// only then handed the edit context, if one is given.
		DrRectangleElement element = (DrRectangleElement)(new DrRectangleElement()).initWithModel(model, context, null);
		element.setPenStyle(simplePenStyle);
		element.constructWithBaseBounds(baseBounds, leftTopCornerType, rightTopCornerType, leftBottomCornerType, rightBottomCornerType, flexibleCornerPosition, flexibleCornerSizeRatio, fixedCornerSizeRatio, preserveCornerWidth, preserveCornerHeight, preserveCornerAspectRatio, extraHandleHorizontalMovability, extraHandleVerticalMovability);
			if ((editContext != null)) { element.editWithContext(editContext); }
		return(element);
	}
	
	private void constructWithBaseBounds(RectEx baseBounds,
	                                     DrRectangleCornerType leftTopCornerType,
	                                     DrRectangleCornerType rightTopCornerType,
	                                     DrRectangleCornerType leftBottomCornerType,
	                                     DrRectangleCornerType rightBottomCornerType,
	                                     int flexibleCornerPosition,
	                                     SizeF flexibleCornerSizeRatio,
	                                     SizeF fixedCornerSizeRatio,
	                                     boolean preserveCornerWidth,
	                                     boolean preserveCornerHeight,
	                                     boolean preserveCornerAspectRatio,
	                                     boolean handleHorizontalMovability,
	                                     boolean handleVerticalMovability)
	{
		// The handle corner is dropped when left-top is a convex square, no position is given, or
		// the handle could not move. In that case the flexible ratio becomes -1 and aspect and
		// movability are turned off. Otherwise left-top is added to the set, so for example
		// position 8 (RIGHT_BOTTOM) becomes 9.
		if ((leftTopCornerType == DrRectangleCornerType.CONVEX_SQUARE) || (flexibleCornerPosition == 0/* => NONE */) || (! handleHorizontalMovability && ! handleVerticalMovability)) {
			flexibleCornerPosition = 0/* => NONE */;
			flexibleCornerSizeRatio= IOSUtil.CGSizeMake(-1, -1);
			preserveCornerAspectRatio= false;
			handleHorizontalMovability = false;
			handleVerticalMovability = false; 
		} else {
			// m_flexibleCornerPosition must contain LEFT_TOP
			flexibleCornerPosition = (flexibleCornerPosition | DrRectangleCornerPosition_LEFT_TOP);
		}
		if ((flexibleCornerPosition == 15/* => ALL */)) { // ALL flexible -> no fixed corner
			fixedCornerSizeRatio = IOSUtil.CGSizeMake(-1, -1);
		}
		// adjust MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO
		if (preserveCornerAspectRatio && (flexibleCornerSizeRatio.width == 0 || flexibleCornerSizeRatio.height == 0)) {
			flexibleCornerSizeRatio= new SizeF(0.0f, 0.0f);
		}
		// Ratios become absolute sizes against half the bounds. For example, ratio (0.5, 0.2) on
		// 200 by 100 bounds gives (50, 10), while a -1 ratio gives -1.
		SizeF flexibleCornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(flexibleCornerSizeRatio, DrRectangleElement.size(baseBounds));
		SizeF fixedCornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(fixedCornerSizeRatio, DrRectangleElement.size(baseBounds));

		// prepare attributes
		m_leftTopCornerType = leftTopCornerType;
		m_rightTopCornerType = rightTopCornerType;
		m_leftBottomCornerType = leftBottomCornerType;
		m_rightBottomCornerType = rightBottomCornerType;
		m_flexibleCornerPosition = flexibleCornerPosition;
		// Preserved sizes start as the initial corner sizes on preserved axes and as -1 on the
		// others.
		if ((preserveCornerWidth))
			{ m_preservedFlexibleCornerSize.width = flexibleCornerSize.width;
			m_preservedFixedCornerSize.width = fixedCornerSize.width; }
		else
			{ m_preservedFlexibleCornerSize.width = -1;
			m_preservedFixedCornerSize.width = -1; }
		if ((preserveCornerHeight))
			{ m_preservedFlexibleCornerSize.height = flexibleCornerSize.height;
			m_preservedFixedCornerSize.height = fixedCornerSize.height; }
		else
			{ m_preservedFlexibleCornerSize.height = -1;
			m_preservedFixedCornerSize.height = -1; }
		m_preserveCornerWidth = preserveCornerWidth;
		m_preserveCornerHeight = preserveCornerHeight;
		m_preserveCornerAspectRatio = preserveCornerAspectRatio;
		m_handleHorizontalMovability = handleHorizontalMovability;
		m_handleVerticalMovability = handleVerticalMovability;
		// The kept aspect ratio is taken from the height ratio over the width ratio, falling back
		// to 1 when either is zero. A value of 0 means the aspect is not kept.
		if (preserveCornerAspectRatio) {
			if (flexibleCornerSizeRatio.width != 0 && flexibleCornerSizeRatio.height != 0) {
				m_preservedCornerSizeRatio = flexibleCornerSizeRatio.height / flexibleCornerSizeRatio.width;
			} else {
				m_preservedCornerSizeRatio = 1;
			}
		} else {
			m_preservedCornerSizeRatio = 0;
		}
		// The fixed-corner ratio is set only for a corner with positive sides, so otherwise it
		// keeps its previous value.
		if ((fixedCornerSize.width > 0 && fixedCornerSize.height > 0)) {
			m_fixedCornerSizeRatio = fixedCornerSize.height / fixedCornerSize.width;
		}
		// Settings reach the model through the save helpers, which drop default values.
		if ((this.model() != null)) {
			DrRectangleElement.saveCornerTypesToModel(this.model(), m_leftTopCornerType, m_rightTopCornerType, m_leftBottomCornerType, m_rightBottomCornerType);
			DrRectangleElement.saveFlexibleCornerPositionToModel(this.model(), m_flexibleCornerPosition);
			DrRectangleElement.savePreserveCornerAspectRatioToModel(this.model(), m_preserveCornerAspectRatio);
			DrRectangleElement.saveExtraHandleHorizontalMovabilityToModel(this.model(), m_handleHorizontalMovability);
			DrRectangleElement.saveExtraHandleVerticalMovabilityToModel(this.model(), m_handleVerticalMovability);
			DrRectangleElement.savePreservedFlexibleCornerWidthToModel(this.model(), m_preservedFlexibleCornerSize.width);
			DrRectangleElement.savePreservedFlexibleCornerHeightToModel(this.model(), m_preservedFlexibleCornerSize.height);
			DrRectangleElement.savePreservedFixedCornerWidthToModel(this.model(), m_preservedFixedCornerSize.width);
			DrRectangleElement.savePreservedFixedCornerHeightToModel(this.model(), m_preservedFixedCornerSize.height);
			DrRectangleElement.savePreservedCornerSizeRatioToModel(this.model(), m_preservedCornerSizeRatio);
		}

		// create segments
		ArrayList<DrSgSegment> segments = DrRectangleElement.createSegmentsWithBaseBounds(baseBounds, leftTopCornerType, rightTopCornerType, leftBottomCornerType, rightBottomCornerType, flexibleCornerPosition, flexibleCornerSize, fixedCornerSize, this.model());
		// Segments are created with the model as their family and added in outline order, which
		// the corner-bounds lookups below depend on. updateSegments and updateExtraHandles run
		// afterwards.
		for (DrSgSegment segment : segments) {
			this.addSegment(segment);
		}
		this.updateSegments();
		this.updateExtraHandles();
	}
	
	private RectEx leftTopCornerBounds() {
		// Left-top is the last piece of the outline: the last two segments for square types, or
		// the last one for round and slant. Their bounds give the corner rect.
		switch (m_leftTopCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
		{
			DrSgSegment lastSegment = this.lastSegment();
			DrSgSegment prevSegment = lastSegment.prevSegment();
			return(IOSUtil.CGRectUnion(lastSegment.bounds(), prevSegment.bounds()));
		}
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			return(this.lastSegment().bounds());
		}
		// Reached only for a type not handled above; returns an empty rect at the bounds'
		// top-left.
		DrUtLogger.error(0, null);
		RectEx segmentBounds = this.segmentBounds();
		return(IOSUtil.CGRectMake(IOSUtil.CGRectGetMinX(segmentBounds), IOSUtil.CGRectGetMinY(segmentBounds), 0, 0));
	}
	
	private RectEx rightTopCornerBounds() {
		// Right-top follows the upper side at index 0, so it occupies index 1, plus index 2 for
		// square types.
		switch (m_rightTopCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
		{
			DrSgSegment secondSegment = this.segmentAtIndex(2);
			DrSgSegment firstSegment = secondSegment.prevSegment();
			return(IOSUtil.CGRectUnion(secondSegment.bounds(), firstSegment.bounds()));
		}
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			return(this.segmentAtIndex(1).bounds());
		}
		DrUtLogger.error(0, null);
		RectEx segmentBounds = this.segmentBounds();
		return(IOSUtil.CGRectMake(IOSUtil.CGRectGetMaxX(segmentBounds), IOSUtil.CGRectGetMinY(segmentBounds), 0, 0));
	}
	
	private RectEx leftBottomCornerBounds() {
		int cornerLineIndex = 0;
		// Left-bottom is counted from the end, since the left side and the left-top corner follow
		// it. Its last segment is at count - 4 when left-top is square and count - 3 otherwise;
		// for example, 12 all-square segments put it at indices 7 and 8.
		switch (m_leftTopCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
			cornerLineIndex = (this.segmentCount() - 4);
			break;
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			cornerLineIndex = (this.segmentCount() - 3);
			break;
		default:
			DrUtLogger.error(0, null);
			RectEx segmentBounds = this.segmentBounds();
			return(IOSUtil.CGRectMake(IOSUtil.CGRectGetMinX(segmentBounds), IOSUtil.CGRectGetMaxY(segmentBounds), 0, 0));
		}
		switch (m_leftBottomCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
		{
			DrSgSegment segment2 = this.segmentAtIndex(cornerLineIndex);
			DrSgSegment segment1 = segment2.prevSegment();
			return(IOSUtil.CGRectUnion(segment2.bounds(), segment1.bounds()));
		}
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			return(this.segmentAtIndex(cornerLineIndex).bounds());
		}
		DrUtLogger.error(1, null);
		RectEx segmentBounds = this.segmentBounds();
		return(IOSUtil.CGRectMake(IOSUtil.CGRectGetMinX(segmentBounds), IOSUtil.CGRectGetMaxY(segmentBounds), 0, 0));
	}
			
	private RectEx rightBottomCornerBounds() {
		int cornerLineIndex = 0;
		// Right-bottom starts after the right side: at index 4 when right-top is square (corner at
		// 1 and 2, side at 3) and at 3 otherwise. A square right-bottom also takes the following
		// segment.
		switch (m_rightTopCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
			cornerLineIndex = 4;
			break;
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			cornerLineIndex = 3;
			break;
		default:
			DrUtLogger.error(0, null);
			RectEx segmentBounds = this.segmentBounds();
			return(IOSUtil.CGRectMake(IOSUtil.CGRectGetMaxX(segmentBounds), IOSUtil.CGRectGetMaxY(segmentBounds), 0, 0));
		}
		switch (m_rightBottomCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
		{
			DrSgSegment segment2 = this.segmentAtIndex((cornerLineIndex + 1));
			DrSgSegment segment1 = segment2.prevSegment();
			return(IOSUtil.CGRectUnion(segment2.bounds(), segment1.bounds()));
		}
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			return(this.segmentAtIndex(cornerLineIndex).bounds());
		}
		DrUtLogger.error(1, null);
		RectEx segmentBounds = this.segmentBounds();
		return(IOSUtil.CGRectMake(IOSUtil.CGRectGetMaxX(segmentBounds), IOSUtil.CGRectGetMaxY(segmentBounds), 0, 0));
	}
	
	private float upperSideLength() {
		// The upper side is the first segment that createSegmentsWithBaseBounds adds.
		return(this.segmentAtIndex(0).bounds().width);
	}
	
	private float lowerSideLength() {
		int cornerLineIndex = 0;
		// Lower side index: 5 after a square right-top and 4 otherwise, plus one when right-bottom
		// is square. For example, all square corners give 6.
		switch (m_rightTopCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
			cornerLineIndex = 5;
			break;
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			cornerLineIndex = 4;
			break;
		default:
			DrUtLogger.error(0, null);
			return(this.segmentBounds().width);
		}
		switch (m_rightBottomCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
			cornerLineIndex++;
			break;
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			break;
		default:
			DrUtLogger.error(1, null);
			return(this.segmentBounds().width);
		}
		return(this.segmentAtIndex(cornerLineIndex).bounds().width);
	}
	
	private float leftSideLength() {
		int cornerLineIndex = 0;
		// The left side sits just before the left-top corner: count - 3 when that corner is
		// square, count - 2 otherwise.
		switch (m_leftTopCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
			cornerLineIndex = (this.segmentCount() - 3);
			break;
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			cornerLineIndex = (this.segmentCount() - 2);
			break;
		default:
			DrUtLogger.error(0, null);
			return(this.segmentBounds().height);
		}
		return(this.segmentAtIndex(cornerLineIndex).bounds().height);
	}
	
	private float rightSideLength() {
		int cornerLineIndex = 0;
		// The right side follows the right-top corner: index 3 after a square one, 2 otherwise.
		switch (m_rightTopCornerType) {
		case CONVEX_SQUARE:
		case CONCAVE_SQUARE:
			cornerLineIndex = 3;
			break;
		case CONVEX_ROUND:
		case CONCAVE_ROUND:
		case SLANT:
			cornerLineIndex = 2;
			break;
		default:
			DrUtLogger.error(0, null);
			return(this.segmentBounds().height);
		}
		return(this.segmentAtIndex(cornerLineIndex).bounds().height);
	}
	
	private SizeF flexibleCornerSize() {
		// The handle edits the left-top corner, so the flexible size is read from it only when
		// left-top is in the flexible set. Otherwise -1 marks the flexible size absent.
		if (((m_flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_LEFT_TOP) != 0)) { // LEFT_TOP?
			return(DrRectangleElement.size(this.leftTopCornerBounds()));
		}
		return(IOSUtil.CGSizeMake(-1, -1));
	}
	
	private SizeF fixedCornerSize() {
		// When left-top is flexible, the first corner outside the set, in the order right-top,
		// left-bottom, right-bottom, supplies the fixed size; with all four flexible the result is
		// -1. When left-top is fixed, it is the fixed corner itself.
		if (((m_flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_LEFT_TOP) != 0)) { // LEFT_TOP?
			if (((m_flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_RIGHT_TOP) == 0)) { // RIGHT_TOP?
				return(DrRectangleElement.size(this.rightTopCornerBounds()));
			} else if (((m_flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_LEFT_BOTTOM) == 0)) { // LEFT_BOTTOM?
				return(DrRectangleElement.size(this.leftBottomCornerBounds()));
			} else if (((m_flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_RIGHT_BOTTOM) == 0)) { // RIGHT_BOTTOM?
				return(DrRectangleElement.size(this.rightBottomCornerBounds()));
			} else {
				return(IOSUtil.CGSizeMake(-1, -1));
			}
		} else {
			return(DrRectangleElement.size(this.leftTopCornerBounds()));
		}
	}
	
	private void applyFlexibleCornerSize(SizeF flexibleCornerSize, SizeF fixedCornerSize, RectEx baseBounds, boolean updateSegments, boolean updateExtraHandles) {
		// Temporary segments are built without a family, and their geometry is copied by index
		// into the element's own segments. This relies on the corner types being unchanged so both
		// lists have the same length.
		ArrayList<DrSgSegment> segments = DrRectangleElement.createSegmentsWithBaseBounds(baseBounds, m_leftTopCornerType, m_rightTopCornerType, m_leftBottomCornerType, m_rightBottomCornerType, m_flexibleCornerPosition, flexibleCornerSize, fixedCornerSize, null);
		// A length mismatch is logged, and the temporaries are destroyed without touching the
		// element.
		if (segments.size() != this.segmentCount()) {
			DrUtLogger.error(0, null);
			for (DrSgSegment segment : segments) {
				segment.destroy();
			}
			return;
		}
		for (int i = 0; i < segments.size(); i++) {
			DrSgSegment segment = segments.get(i);
			segment.copyToSegment(this.segmentAtIndex(i));
			segment.destroy();
		}
		// applySegmentBounds_ passes false for both flags, while the editing paths pass true.
		if (updateSegments) {
			this.updateSegments();
		}
		if (updateExtraHandles) {
			this.updateExtraHandles();
		}
	}
	
	private void applyPreservedFlexibleCornerSize(SizeF preservedFlexibleCornerSize) {
		float preservedFlexibleCornerSizeWidth = preservedFlexibleCornerSize.width;
		float preservedFlexibleCornerSizeHeight = preservedFlexibleCornerSize.height;
		// Axes that are not preserved are forced to -1. The model is written only when a value
		// actually changes, and a value of -1 removes the property.
		if (! m_preserveCornerWidth) {
			preservedFlexibleCornerSizeWidth = -1;
		}
		if (! m_preserveCornerHeight) {
			preservedFlexibleCornerSizeHeight = -1;
		}
		if (m_preservedFlexibleCornerSize.width != preservedFlexibleCornerSizeWidth) {
			m_preservedFlexibleCornerSize.width = preservedFlexibleCornerSizeWidth;
			if (this.model() != null) {
				DrRectangleElement.savePreservedFlexibleCornerWidthToModel(this.model(), m_preservedFlexibleCornerSize.width);
			}
		}
		if (m_preservedFlexibleCornerSize.height != preservedFlexibleCornerSizeHeight) {
			m_preservedFlexibleCornerSize.height = preservedFlexibleCornerSizeHeight;
			if (this.model() != null) {
				DrRectangleElement.savePreservedFlexibleCornerHeightToModel(this.model(), m_preservedFlexibleCornerSize.height);
			}
		}
	}
	
	private void applyPreservedFixedCornerSize(SizeF preservedFixedCornerSize) {
		float preservedFixedCornerSizeWidth = preservedFixedCornerSize.width;
		float preservedFixedCornerSizeHeight = preservedFixedCornerSize.height;
		// Same rule as applyPreservedFlexibleCornerSize, applied to the fixed corner.
		if (! m_preserveCornerWidth) {
			preservedFixedCornerSizeWidth = -1;
		}
		if (! m_preserveCornerHeight) {
			preservedFixedCornerSizeHeight = -1;
		}
		if (m_preservedFixedCornerSize.width != preservedFixedCornerSizeWidth) {
			m_preservedFixedCornerSize.width = preservedFixedCornerSizeWidth;
			if (this.model() != null) {
				DrRectangleElement.savePreservedFixedCornerWidthToModel(this.model(), m_preservedFixedCornerSize.width);
			}
		}
		if (m_preservedFixedCornerSize.height != preservedFixedCornerSizeHeight) {
			m_preservedFixedCornerSize.height = preservedFixedCornerSizeHeight;
			if (this.model() != null) {
				DrRectangleElement.savePreservedFixedCornerHeightToModel(this.model(), m_preservedFixedCornerSize.height);
			}
		}
	}
	
	private void updatePreservedCornerSizesWithBaseBounds(RectEx baseBounds) {
		// There is nothing to reconcile when neither axis is preserved.
		if ((! m_preserveCornerWidth) && (! m_preserveCornerHeight)) {
			{ // already kept
				return;
			}
		}
		RectEx flexibleCornerBounds = new RectEx();
		RectEx fixedCornerBounds = new RectEx();
		// flags: 0/1 = flexible corner width/height shrank, 4/5 = fixed corner width/height shrank
		boolean []flags = new boolean[8];
		float baseMidX = IOSUtil.CGRectGetMidX(baseBounds);
		float baseMidY = IOSUtil.CGRectGetMidY(baseBounds);
		// Flags record, per axis, whether a corner ends before the bounds' midline, measured from
		// the side the corner sits on. For a left-top corner, that means its maxX < midX and its
		// maxY < midY.
		if (((m_flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_LEFT_TOP) != 0)) { // LEFT_TOP?
																																// flexible left-top corner
			flexibleCornerBounds.set(this.leftTopCornerBounds());
			flags[0] = (IOSUtil.CGRectGetMaxX(flexibleCornerBounds) < baseMidX);
			flags[1] = (IOSUtil.CGRectGetMaxY(flexibleCornerBounds) < baseMidY);
			
			if (((m_flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_RIGHT_TOP) == 0)) { // RIGHT_TOP?
																																	// fixed right-top corner
				fixedCornerBounds.set(this.rightTopCornerBounds());
				// For a corner on the right, the inner edge is its minX, so ending before the
				// midline means minX > midX; bottom corners use minY > midY in the same way.
				flags[4] = (IOSUtil.CGRectGetMinX(fixedCornerBounds) > baseMidX);
				flags[5] = (IOSUtil.CGRectGetMaxY(fixedCornerBounds) < baseMidY);
			} else if (((m_flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_LEFT_BOTTOM) == 0)) { // LEFT_BOTTOM?
																																									// fixed left-bottom corner
				fixedCornerBounds.set(this.leftBottomCornerBounds());
				flags[4] = (IOSUtil.CGRectGetMaxX(fixedCornerBounds) < baseMidX);
				flags[5] = (IOSUtil.CGRectGetMinY(fixedCornerBounds) > baseMidY);
			} else if (((m_flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_RIGHT_BOTTOM) == 0)) { // RIGHT_BOTTOM?
																																									// fixed right-bottom corner
				fixedCornerBounds.set(this.rightBottomCornerBounds());
				flags[4] = (IOSUtil.CGRectGetMinX(fixedCornerBounds) > baseMidX);
				flags[5] = (IOSUtil.CGRectGetMinY(fixedCornerBounds) > baseMidY);
			} else { 																																												// ALL flexible -> no fixed corner
			}
		} else { 																																												// no flexible corner
			// With no flexible corner, the left-top corner is the fixed one.
			fixedCornerBounds.set(this.leftTopCornerBounds());
			flags[4] = (IOSUtil.CGRectGetMaxX(fixedCornerBounds) < baseMidX);
			flags[5] = (IOSUtil.CGRectGetMaxY(fixedCornerBounds) < baseMidY);
		}
		SizeF preservedFlexibleCornerSize = new SizeF(m_preservedFlexibleCornerSize);
		SizeF preservedFixedCornerSize = new SizeF(m_preservedFixedCornerSize);
		// A current size larger than the preserved one always replaces it. A smaller one replaces
		// it only when the corner ends before the midline. For example, with preserved width 40
		// and a corner now 30 wide that reaches midX, 40 is kept; a 30-wide corner ending before
		// midX stores 30.
		if ((! IOSUtil.CGRectIsNull(flexibleCornerBounds))) {
		if (m_preserveCornerWidth) {
			if (preservedFlexibleCornerSize.width < flexibleCornerBounds.width || (preservedFlexibleCornerSize.width > flexibleCornerBounds.width && flags[0])) {
				preservedFlexibleCornerSize.width = flexibleCornerBounds.width;
			}
		}
		if (m_preserveCornerHeight) {
			if (preservedFlexibleCornerSize.height < flexibleCornerBounds.height || (preservedFlexibleCornerSize.height > flexibleCornerBounds.height && flags[1])) {
				preservedFlexibleCornerSize.height = flexibleCornerBounds.height;
			}
		}
		}
		if ((! IOSUtil.CGRectIsNull(fixedCornerBounds))) {
		if (m_preserveCornerWidth) {
			if (preservedFixedCornerSize.width < fixedCornerBounds.width || (preservedFixedCornerSize.width > fixedCornerBounds.width && flags[4])) {
				preservedFixedCornerSize.width = fixedCornerBounds.width;
			}
		}
		if (m_preserveCornerHeight) {
			if (preservedFixedCornerSize.height < fixedCornerBounds.height || (preservedFixedCornerSize.height > fixedCornerBounds.height && flags[5])) {
				preservedFixedCornerSize.height = fixedCornerBounds.height;
			}
		}
		}
		// The results go through the apply helpers, which mask non-preserved axes and save any
		// changes.
		this.applyPreservedFlexibleCornerSize(preservedFlexibleCornerSize);
		this.applyPreservedFixedCornerSize(preservedFixedCornerSize);
	}
	
	private void updatePreservedCornerSizeRatioWithCornerSize(SizeF cornerSize) {
		// Runs only when the aspect is kept and the size has no zero side. For example, 40 by 20
		// gives 0.5, which is stored only when it differs from the current ratio at precision 5.
		if (m_preserveCornerAspectRatio && ! (cornerSize.width == 0) && ! (cornerSize.height == 0)) {
			float cornerSizeRatio = cornerSize.height / cornerSize.width;
			if (! DrUtMathUtility.checkEquality(m_preservedCornerSizeRatio, cornerSizeRatio, 5)) {
				m_preservedCornerSizeRatio = cornerSizeRatio;
				if ((this.model() != null)) {
					DrRectangleElement.savePreservedCornerSizeRatioToModel(this.model(), m_preservedCornerSizeRatio);
				}
			}
		}
	}
	
	private void checkFlexibleCornerSizesForBaseBounds(RectEx baseBounds, float contentScale, SizeF flexibleCornerSize, SizeF preservedFlexibleCornerSize) {
		// Both SizeF arguments are changed in place. Preserved sizes on preserved axes are first
		// multiplied by contentScale, so 10 at scale 2 becomes 20.
		if ((contentScale != 1.0f)) {
			if ((m_preserveCornerWidth)) {
				preservedFlexibleCornerSize.width *= contentScale;
			}
			if ((m_preserveCornerHeight)) {
				preservedFlexibleCornerSize.height *= contentScale;
			}
		}
		if (m_preserveCornerWidth){
			// A preserved width is never used beyond half the new width. Without a usable aspect
			// ratio, the smaller of the two is taken directly.
			if (! m_preserveCornerAspectRatio || m_preservedCornerSizeRatio == 0) {
				flexibleCornerSize.width = Math.min(preservedFlexibleCornerSize.width, baseBounds.width / 2.0f);
			} else {
				flexibleCornerSize.width = preservedFlexibleCornerSize.width;
				// With the aspect kept, an over-wide corner is cut to half the width and its
				// height follows the ratio. For example, width 100, preserved 80 and ratio 0.5
				// give 50 by 25.
				if (flexibleCornerSize.width > baseBounds.width / 2) {
					flexibleCornerSize.width = baseBounds.width / 2;
					flexibleCornerSize.height = flexibleCornerSize.width * m_preservedCornerSizeRatio;
					preservedFlexibleCornerSize = flexibleCornerSize;
				}
			} 
		} else{
			// A non-preserved width keeps its share of the current segment width. For example, 20
			// out of 200, resized to 100, gives 10; a zero current width yields 0.
			flexibleCornerSize.width *= (this.segmentBounds().width != 0.0 ? baseBounds.width / this.segmentBounds().width : 0);
		}
		if (m_preserveCornerHeight){
			if (! m_preserveCornerAspectRatio || m_preservedCornerSizeRatio == 0) {
				// Height follows the same rules. In the aspect branch, an over-tall corner gets
				// half the height and a width of height divided by the ratio.
				flexibleCornerSize.height = Math.min(preservedFlexibleCornerSize.height, baseBounds.height / 2.0f);
			} else {
				flexibleCornerSize.height = preservedFlexibleCornerSize.height;				
				if (flexibleCornerSize.height > baseBounds.height / 2) {
					flexibleCornerSize.height = baseBounds.height / 2;
					flexibleCornerSize.width = flexibleCornerSize.height / m_preservedCornerSizeRatio;
				}
				
			}
		} else {
			flexibleCornerSize.height *= (this.segmentBounds().height != 0.0 ? baseBounds.height / this.segmentBounds().height : 0);
		}
	}
	
	private void checkFixedCornerSizesForBaseBounds(RectEx baseBounds, float contentScale, SizeF fixedCornerSize, SizeF preservedFixedCornerSize) {
		// Same rules as checkFlexibleCornerSizesForBaseBounds, but using m_fixedCornerSizeRatio as
		// the aspect ratio.
		if ((contentScale != 1.0f)) {
			if ((m_preserveCornerWidth)) {
				preservedFixedCornerSize.width *= contentScale;
			}
			if ((m_preserveCornerHeight)) {
				preservedFixedCornerSize.height *= contentScale;
			}
		}
		if (m_preserveCornerWidth) {
			if (! m_preserveCornerAspectRatio || m_fixedCornerSizeRatio == 0) {
				fixedCornerSize.width = Math.min(preservedFixedCornerSize.width, baseBounds.width / 2.0f);
			} else {
				fixedCornerSize.width = preservedFixedCornerSize.width;
				if (fixedCornerSize.width > baseBounds.width / 2) {
					fixedCornerSize.width = baseBounds.width / 2;
					fixedCornerSize.height = fixedCornerSize.width * m_fixedCornerSizeRatio;
					preservedFixedCornerSize = fixedCornerSize;
				}
			}
		} else {
			fixedCornerSize.width *= (this.segmentBounds().width != 0 ? baseBounds.width / this.segmentBounds().width : 0);
		}
		if (m_preserveCornerHeight) {
			if (! m_preserveCornerAspectRatio || m_fixedCornerSizeRatio == 0) {
				fixedCornerSize.height = Math.min(preservedFixedCornerSize.height, baseBounds.height / 2.0f);
			} else {
				fixedCornerSize.height = preservedFixedCornerSize.height;
				if (fixedCornerSize.height > baseBounds.height / 2) {
					fixedCornerSize.height = baseBounds.height / 2;
					fixedCornerSize.width =fixedCornerSize.height / m_fixedCornerSizeRatio;
				}
			}
		} else {
			fixedCornerSize.height *= (this.segmentBounds().height != 0 ? baseBounds.height / this.segmentBounds().height : 0);
		}
	}
	
	private PointF adjustHandlePoint(PointF handlePoint, boolean reportLog) {
		// Works on a new point, so the caller's point is untouched. The valid area is the top-left
		// quarter of the bounds; for example, bounds (0, 0, 200, 100) give (0, 0, 100, 50). A
		// false result from adjustPoint is logged only when reportLog is set.
		PointF adjustedPoint = new PointF(handlePoint.x, handlePoint.y);
		RectEx baseBounds = this.segmentBounds();
		RectEx validRect = new RectEx(baseBounds.x, baseBounds.y, baseBounds.width / 2, baseBounds.height / 2);
		if (! DrUtMathUtility.adjustPoint(adjustedPoint, validRect, 5) && reportLog) {
			DrUtLogger.error(0, null);
		}
		return(adjustedPoint);
	}

	private SizeF cornerSizeFromHandlePoint(PointF handlePoint) {
		RectEx baseBounds = this.segmentBounds();
		float leftX = IOSUtil.CGRectGetMinX(baseBounds);
		float midX = IOSUtil.CGRectGetMidX(baseBounds);
		float topY = IOSUtil.CGRectGetMinY(baseBounds);
		float midY = IOSUtil.CGRectGetMidY(baseBounds);
		float halfWidth = midX - leftX;
		float halfHeight = midY - topY;
		// Distances from the bounds' top-left are the starting corner size.
		float deltaX = handlePoint.x - leftX;
		float deltaY = handlePoint.y - topY;
		SizeF tmpCornerSize = DrRectangleElement.size(this.leftTopCornerBounds());
		float tmpCornerSizeWidth = tmpCornerSize.width;           //width
		float tmpCornerSizeHeight = tmpCornerSize.height;         //height
		if (m_preserveCornerAspectRatio) {												// preserve aspect ratio?
			// With the aspect kept and the handle beyond the top-left on some axis, a single
			// movable axis drives the other through the current corner's proportions. For example,
			// a 20 by 10 corner and deltaX 30 give deltaY 15. With both axes movable, the deltas
			// pass through unchanged here.
			if (deltaX > 0 || deltaY > 0) { // X or Y is valid?
				if (m_handleHorizontalMovability) {
					if (! m_handleVerticalMovability) {
						// horizontal movable
						if (tmpCornerSizeWidth == 0) { //X is 0 , Y is 0
							// A zero-width corner has no proportions, so the preserved ratio is
							// used instead.
							deltaY = m_preservedCornerSizeRatio * deltaX;// needed. if start with x=0, y won't move. 
						} else {
							deltaY = tmpCornerSizeHeight * (deltaX / tmpCornerSizeWidth);
						}
					}
				} else {
					if (m_handleVerticalMovability) {
						// vertical movable
						if (tmpCornerSizeHeight == 0) { //X is 0 , Y is 0
							deltaX = deltaY / m_preservedCornerSizeRatio;// needed. if start with y=0, x won't move. 
						} else {
							deltaX = tmpCornerSizeWidth * (deltaY / tmpCornerSizeHeight);
						}
					} else {
						// immovable
						DrUtLogger.error(0, null);
						deltaX = 0;
						deltaY = 0;
					}
				}
			} else { // X and Y is invalid?
				// A handle at or beyond the top-left on both axes collapses the corner to zero.
				deltaX = 0;
				deltaY = 0;
			}
		} else { // Don't care cornerSize(X,Y) 
			// Without the aspect kept, a fixed axis keeps the current corner size.
			if (! m_handleHorizontalMovability) { // Don't move x ?
				deltaX = tmpCornerSizeWidth;        
			}
			if (! m_handleVerticalMovability) { // Don't move y ?
				deltaY = tmpCornerSizeHeight;      
			}
		}
		// adjust range
		float []tmp_valX = DrUtMathUtility.tempFloatArray();
		// Each axis is then adjusted into the range from 0 to half the bounds at precision 5.
		tmp_valX[0] = deltaX;
		if (! DrUtMathUtility.adjustFloatValue(tmp_valX, 0.0f, halfWidth, 5)) {
			DrUtLogger.error(1, null); 
		}
		float evaluatedCornerSizeX = tmp_valX[0];
		float []tmp_valY = DrUtMathUtility.tempFloatArray();
		tmp_valY[0] = deltaY;
		if (! DrUtMathUtility.adjustFloatValue(tmp_valY, 0.0f, halfHeight, 5)) {
			DrUtLogger.error(2, null); 
		}
		float evaluatedCornerSizeY = tmp_valY[0];
		
		return(IOSUtil.CGSizeMake(evaluatedCornerSizeX, evaluatedCornerSizeY));
	}

	
	private static ArrayList<DrSgSegment> createSegmentsWithBaseBounds(RectEx baseBounds, DrRectangleCornerType leftTopCornerType, DrRectangleCornerType rightTopCornerType, DrRectangleCornerType leftBottomCornerType, DrRectangleCornerType rightBottomCornerType, int flexibleCornerPosition, SizeF flexibleCornerSize, SizeF fixedCornerSize, IModel family) {
		float flexibleCornerSizeWidth = flexibleCornerSize.width;
		float flexibleCornerSizeHeight = flexibleCornerSize.height;
		float fixedCornerSizeWidth = fixedCornerSize.width;
		float fixedCornerSizeHeight = fixedCornerSize.height;
		// Builds the outline as new segments with the given family, each corner getting a rect of
		// its size placed in its corner of the bounds. For example, bounds (0, 0, 200, 100) with a
		// 20 by 10 fixed size give a right-bottom rect of (180, 90, 20, 10).
		float leftX = IOSUtil.CGRectGetMinX(baseBounds);
		float rightX = IOSUtil.CGRectGetMaxX(baseBounds);
		float topY = IOSUtil.CGRectGetMinY(baseBounds);
		float bottomY = IOSUtil.CGRectGetMaxY(baseBounds);
		float leftTopCornerRect_width, leftTopCornerRect_height;
		float rightTopCornerRect_x, rightTopCornerRect_width, rightTopCornerRect_height;
		float leftBottomCornerRect_y, leftBottomCornerRect_width, leftBottomCornerRect_height;
		float rightBottomCornerRect_x, rightBottomCornerRect_y, rightBottomCornerRect_width, rightBottomCornerRect_height;
		// each corner takes the flexible size if its position flag is set, otherwise the fixed size
		if (((flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_LEFT_TOP) != 0)) { // LEFT_TOP?
			leftTopCornerRect_width = flexibleCornerSizeWidth;
			leftTopCornerRect_height = flexibleCornerSizeHeight;
		} else {
			leftTopCornerRect_width = fixedCornerSizeWidth;
			leftTopCornerRect_height = fixedCornerSizeHeight;
		}
		if (((flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_RIGHT_TOP) != 0)) { // RIGHT_TOP?
			rightTopCornerRect_x = rightX - flexibleCornerSizeWidth;
			rightTopCornerRect_width = flexibleCornerSizeWidth;
			rightTopCornerRect_height = flexibleCornerSizeHeight;
		} else {
			rightTopCornerRect_x = rightX - fixedCornerSizeWidth;
			rightTopCornerRect_width = fixedCornerSizeWidth;
			rightTopCornerRect_height = fixedCornerSizeHeight;
		}
		if (((flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_LEFT_BOTTOM) != 0)) { // LEFT_BOTTOM?
			leftBottomCornerRect_y = bottomY - flexibleCornerSizeHeight;
			leftBottomCornerRect_width = flexibleCornerSizeWidth;
			leftBottomCornerRect_height = flexibleCornerSizeHeight;
		} else {
			leftBottomCornerRect_y = bottomY - fixedCornerSizeHeight;
			leftBottomCornerRect_width = fixedCornerSizeWidth;
			leftBottomCornerRect_height = fixedCornerSizeHeight;
		}
		if (((flexibleCornerPosition & DrRectangleElement.DrRectangleCornerPosition_RIGHT_BOTTOM) != 0)) { // RIGHT_BOTTOM?
			rightBottomCornerRect_x = rightX - flexibleCornerSizeWidth;
			rightBottomCornerRect_y = bottomY - flexibleCornerSizeHeight;
			rightBottomCornerRect_width = flexibleCornerSizeWidth;
			rightBottomCornerRect_height = flexibleCornerSizeHeight;
		} else {
			rightBottomCornerRect_x = rightX - fixedCornerSizeWidth;
			rightBottomCornerRect_y = bottomY - fixedCornerSizeHeight;
			rightBottomCornerRect_width = fixedCornerSizeWidth;
			rightBottomCornerRect_height = fixedCornerSizeHeight;
		}
		{
			ArrayList<DrSgSegment> segments = new ArrayList<DrSgSegment>();
			// upper side, then clockwise
			{
				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(family);
				// Each straight side runs between the two corner rects it joins. For example, the
				// upper side spans from leftX plus the left-top width to the right-top rect's x.
				segment.setLine(IOSUtil.CGPointMake(leftX + leftTopCornerRect_width, topY), IOSUtil.CGPointMake(rightTopCornerRect_x, topY));
				segments.add(segment);
			}
			segments.addAll(DrRectangleElement.createCornerSegmentsWithCornerType(rightTopCornerType, DrRectangleCornerPosition_RIGHT_TOP, new RectEx(rightTopCornerRect_x, topY, rightTopCornerRect_width, rightTopCornerRect_height), family));
			{
				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(family);
				segment.setLine(IOSUtil.CGPointMake(rightX, topY + rightTopCornerRect_height), IOSUtil.CGPointMake(rightX, rightBottomCornerRect_y));
				segments.add(segment);
			}
			segments.addAll(DrRectangleElement.createCornerSegmentsWithCornerType(rightBottomCornerType, DrRectangleCornerPosition_RIGHT_BOTTOM, new RectEx(rightBottomCornerRect_x, rightBottomCornerRect_y, rightBottomCornerRect_width, rightBottomCornerRect_height), family));
			{
				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(family);
				segment.setLine(IOSUtil.CGPointMake(rightBottomCornerRect_x, bottomY), IOSUtil.CGPointMake(leftX + leftBottomCornerRect_width, bottomY));
				segments.add(segment);
			}
			segments.addAll(DrRectangleElement.createCornerSegmentsWithCornerType(leftBottomCornerType, DrRectangleCornerPosition_LEFT_BOTTOM, new RectEx(leftX, leftBottomCornerRect_y, leftBottomCornerRect_width, leftBottomCornerRect_height), family));
			{
				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(family);
				segment.setLine(IOSUtil.CGPointMake(leftX, leftBottomCornerRect_y), IOSUtil.CGPointMake(leftX, topY + leftTopCornerRect_height));
				segments.add(segment);
			}
			// Left-top is appended last, which is why the corner lookups read its bounds from the
			// end of the list.
			segments.addAll(DrRectangleElement.createCornerSegmentsWithCornerType(leftTopCornerType, DrRectangleCornerPosition_LEFT_TOP, new RectEx(leftX, topY, leftTopCornerRect_width, leftTopCornerRect_height), family));
			return(segments);
		}
	}
	
	private static Path createPathWithBaseBounds(RectEx baseBounds, DrRectangleCornerType leftTopCornerType, DrRectangleCornerType rightTopCornerType, DrRectangleCornerType leftBottomCornerType, DrRectangleCornerType rightBottomCornerType, int flexibleCornerPosition, SizeF flexibleCornerSize, SizeF fixedCornerSize) {
		// Builds throwaway segments without a family, appends each to the path and destroys it.
		// lastPathPoint starts as NaN and is handed to every addToPath call.
		ArrayList<DrSgSegment> segments = DrRectangleElement.createSegmentsWithBaseBounds(baseBounds, leftTopCornerType, rightTopCornerType, leftBottomCornerType, rightBottomCornerType, flexibleCornerPosition, flexibleCornerSize, fixedCornerSize, null);
		Path path = new Path();
		PointF lastPathPoint = new PointF(Float.NaN, Float.NaN);
		for (DrSgSegment segment : segments) {
			segment.addToPath(path, lastPathPoint);
			segment.destroy();
		}
		return(path);
	}
	
	private static ArrayList<DrSgSegment> createCornerSegmentsWithCornerType(DrRectangleCornerType cornerType, int cornerPosition, RectEx cornerRect, IModel family) {
		ArrayList<DrSgSegment> segments = new ArrayList<DrSgSegment>();
		PointF refPoint = null;
		PointF nextRefPoint = null;
		float rectLeftX = IOSUtil.CGRectGetMinX(cornerRect);
		float rectRightX = IOSUtil.CGRectGetMaxX(cornerRect);
		float rectTopY = IOSUtil.CGRectGetMinY(cornerRect);
		float rectBottomY = IOSUtil.CGRectGetMaxY(cornerRect);
		
		// Square corners yield two single-point segments, and round and slant yield one. An
		// unknown position is logged and returns an empty list.
		switch (cornerType) {
		case CONVEX_SQUARE:                           // convex square
		{
			switch (cornerPosition) {
			case DrRectangleCornerPosition_LEFT_TOP:  // left-top -> square convex
				// Convex square: first the outer corner of the rect, then the point where the next
				// side starts.
				refPoint = IOSUtil.CGPointMake(rectLeftX, rectTopY);
				nextRefPoint = IOSUtil.CGPointMake(rectRightX, rectTopY);
				break;
			case DrRectangleCornerPosition_RIGHT_TOP: // right-top -> square convex
				refPoint = IOSUtil.CGPointMake(rectRightX, rectTopY);
				nextRefPoint = IOSUtil.CGPointMake(rectRightX, rectBottomY);
				break;
			case DrRectangleCornerPosition_LEFT_BOTTOM: // left-bottom -> square convex
				refPoint = IOSUtil.CGPointMake(rectLeftX, rectBottomY);
				nextRefPoint = IOSUtil.CGPointMake(rectLeftX, rectTopY);
				break;
			case DrRectangleCornerPosition_RIGHT_BOTTOM: // right-bottom -> square convex
				refPoint = IOSUtil.CGPointMake(rectRightX, rectBottomY);
				nextRefPoint = IOSUtil.CGPointMake(rectLeftX, rectBottomY);
				break;
			default:
				DrUtLogger.error(0, null);
				return(segments);
			}
			
			DrSgSegment segment = DrSgSegment.newSegmentWithFamily(family);
			DrSgSegment nextSegment = DrSgSegment.newSegmentWithFamily(family);
			segment.setLine(refPoint);
			nextSegment.setLine(nextRefPoint);
			segments.add(segment);
			segments.add(nextSegment);
			break;
		}
		case CONCAVE_SQUARE:                          // concave square
		{
			switch (cornerPosition) {
			case DrRectangleCornerPosition_LEFT_TOP:  // left-top -> square concave
				// Concave square: first the inner corner of the rect, then the point where the
				// next side starts.
				refPoint = IOSUtil.CGPointMake(rectRightX, rectBottomY);
				nextRefPoint = IOSUtil.CGPointMake(rectRightX, rectTopY);
				break;
			case DrRectangleCornerPosition_RIGHT_TOP: // right-top -> square concave
				refPoint = IOSUtil.CGPointMake(rectLeftX, rectBottomY);
				nextRefPoint = IOSUtil.CGPointMake(rectRightX, rectBottomY);
				break;
			case DrRectangleCornerPosition_LEFT_BOTTOM: // left-bottom -> square concave
				refPoint = IOSUtil.CGPointMake(rectRightX, rectTopY);
				nextRefPoint = IOSUtil.CGPointMake(rectLeftX, rectTopY);
				break;
			case DrRectangleCornerPosition_RIGHT_BOTTOM: // right-bottom -> square concave
				refPoint = IOSUtil.CGPointMake(rectLeftX, rectTopY);
				nextRefPoint = IOSUtil.CGPointMake(rectLeftX, rectBottomY);
				break;
			default:
				DrUtLogger.error(1, null);
				return(segments);
			}
			DrSgSegment segment = DrSgSegment.newSegmentWithFamily(family);
			DrSgSegment nextSegment = DrSgSegment.newSegmentWithFamily(family);
			segment.setLine(refPoint);
			nextSegment.setLine(nextRefPoint);
			segments.add(segment);
			segments.add(nextSegment);
			break;
		}
		case CONVEX_ROUND:                           // convex round
		{
			DrSgSegment segment;
			
			switch (cornerPosition) {
			case DrRectangleCornerPosition_LEFT_TOP:  // left-top -> round convex
				segment = DrSgSegment.newSegmentWithFamily(family);
				// A rect with zero width or height cannot hold an arc, so the corner becomes a
				// straight segment ending where the next side starts.
				if (rectLeftX == rectRightX || rectTopY == rectBottomY) {
					segment.setLine(IOSUtil.CGPointMake(rectRightX, rectTopY));
				} else {
					// A convex arc is given the inner corner of the rect together with the rect's
					// width and height, with angles ascending and the last flag true.
					segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(rectRightX, rectBottomY), rectRightX - rectLeftX, rectBottomY - rectTopY, 180, 270, true);
				}
				break;
			case DrRectangleCornerPosition_RIGHT_TOP: // right-top -> round convex
				segment = DrSgSegment.newSegmentWithFamily(family);
				if (rectLeftX == rectRightX || rectTopY == rectBottomY) {
					segment.setLine(IOSUtil.CGPointMake(rectRightX, rectBottomY));
				} else {
					segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(rectLeftX, rectBottomY), rectRightX - rectLeftX, rectBottomY - rectTopY, 270, 360, true);
				}
				break;
			case DrRectangleCornerPosition_LEFT_BOTTOM: // left-bottom -> round convex
				segment = DrSgSegment.newSegmentWithFamily(family);
				if (rectLeftX == rectRightX || rectTopY == rectBottomY) {
					segment.setLine(IOSUtil.CGPointMake(rectLeftX, rectTopY));
				} else {
					segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(rectRightX, rectTopY), rectRightX - rectLeftX, rectBottomY - rectTopY, 90, 180, true);
				}
				break;
			case DrRectangleCornerPosition_RIGHT_BOTTOM: // right-bottom -> round convex
				segment = DrSgSegment.newSegmentWithFamily(family);
				if (rectLeftX == rectRightX || rectTopY == rectBottomY) {
					segment.setLine(IOSUtil.CGPointMake(rectLeftX, rectBottomY));
				} else {
					segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(rectLeftX, rectTopY), rectRightX - rectLeftX, rectBottomY - rectTopY, 0, 90, true);
				}
				break;
			default:
				DrUtLogger.error(2, null);
				return(segments);
			}
			segments.add(segment);
			break;
		}
		case CONCAVE_ROUND:                          // concave round
		{
			DrSgSegment segment;
			
			switch (cornerPosition) {
			case DrRectangleCornerPosition_LEFT_TOP: {// left-top -> round concave
				segment = DrSgSegment.newSegmentWithFamily(family);
				if (rectLeftX == rectRightX || rectTopY == rectBottomY) {
					segment.setLine(IOSUtil.CGPointMake(rectRightX, rectTopY));
				} else {
					// A concave arc is given the outer corner of the rect instead, with angles
					// descending and the last flag false.
					segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(rectLeftX, rectTopY), rectRightX - rectLeftX, rectBottomY - rectTopY, 90, 0, false);
				}
				break;
			}
			case DrRectangleCornerPosition_RIGHT_TOP: {// right-top -> round concave
				segment = DrSgSegment.newSegmentWithFamily(family);
				if (rectLeftX == rectRightX || rectTopY == rectBottomY) {
					segment.setLine(IOSUtil.CGPointMake(rectRightX, rectBottomY));
				} else {
					segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(rectRightX, rectTopY), rectRightX - rectLeftX, rectBottomY - rectTopY, 180, 90, false);
				}
				break;
			}
			case DrRectangleCornerPosition_LEFT_BOTTOM: {// left-bottom -> round concave
				segment = DrSgSegment.newSegmentWithFamily(family);
				if (rectLeftX == rectRightX || rectTopY == rectBottomY) {
					segment.setLine(IOSUtil.CGPointMake(rectLeftX, rectTopY));
				} else {
					segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(rectLeftX, rectBottomY), rectRightX - rectLeftX, rectBottomY - rectTopY, 360, 270, false);
				}
				break;
			}
			case DrRectangleCornerPosition_RIGHT_BOTTOM: {// right-bottom -> round concave
				segment = DrSgSegment.newSegmentWithFamily(family);
				if (rectLeftX == rectRightX || rectTopY == rectBottomY) {
					segment.setLine(IOSUtil.CGPointMake(rectLeftX, rectBottomY));
				} else {
					segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(rectRightX, rectBottomY), rectRightX - rectLeftX, rectBottomY - rectTopY, 270, 180, false);
				}
				break;
			}
			default:
				DrUtLogger.error(3, null);
				return(segments);
			}
			segments.add(segment);
			break;
		}
		case SLANT: {                                // slant
			PointF refPoint1;
			switch (cornerPosition) {
			case DrRectangleCornerPosition_LEFT_TOP:  // left-top -> slant
				// Slant: one segment goes straight to where the next side starts, cutting the
				// corner diagonally.
				refPoint1 = IOSUtil.CGPointMake(rectRightX, rectTopY);
				break;
			case DrRectangleCornerPosition_RIGHT_TOP: // right-top -> slant
				refPoint1 = IOSUtil.CGPointMake(rectRightX, rectBottomY);
				break;
			case DrRectangleCornerPosition_LEFT_BOTTOM: // left-bottom -> slant
				refPoint1 = IOSUtil.CGPointMake(rectLeftX, rectTopY);
				break;
			case DrRectangleCornerPosition_RIGHT_BOTTOM: // right-bottom -> slant
				refPoint1 = IOSUtil.CGPointMake(rectLeftX, rectBottomY);
				break;
			default:
				DrUtLogger.error(4, null);
				return(segments);
			}
			{
				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(family);
				segment.setLine(refPoint1);
				segments.add(segment);
			}
			break;
		}
		default:
			DrUtLogger.error(5, null);
			return(segments);
		}
		return(segments);
	}

	//------------------------------------------------------------
	// corner size / ratio / variation
	//------------------------------------------------------------
	private static SizeF cornerSizeFromCornerSizeRatio(SizeF cornerSizeRatio, SizeF baseSize) {
		// A ratio scales half the base side, and a negative ratio yields -1 to mark the axis
		// absent. For example, ratio 0.5 of width 200 gives 50.
		return(IOSUtil.CGSizeMake((cornerSizeRatio.width >= 0 ? baseSize.width / 2 * cornerSizeRatio.width : -1), (cornerSizeRatio.height >= 0 ? baseSize.height / 2 * cornerSizeRatio.height : -1)));
	}
	
	
	private static SizeF cornerSizeRatioFromCornerSize(SizeF cornerSize, SizeF baseSize) {
		// The inverse of cornerSizeFromCornerSizeRatio: size over half the base side, or 0 for an
		// empty base, then adjusted into 0 to 1 at precision 5. For example, 50 of width 200 gives
		// 0.5.
		float cornerSizeRatioX = (baseSize.width != 0 ? cornerSize.width / (baseSize.width / 2) : 0);
		float cornerSizeRatioY = (baseSize.height != 0 ? cornerSize.height / (baseSize.height / 2) : 0);
		float []tmp_valX = DrUtMathUtility.tempFloatArray();
		tmp_valX[0] = cornerSizeRatioX;
		if (! DrUtMathUtility.adjustFloatValue(tmp_valX, 0.0f, 1.0f, 5)) {
			DrUtLogger.error(0, null); 
		}
		float adjustedCornerSizeRatioX = tmp_valX[0];
		float []tmp_valY = DrUtMathUtility.tempFloatArray();
		tmp_valY[0] = cornerSizeRatioY;
		if (! DrUtMathUtility.adjustFloatValue(tmp_valY, 0.0f, 1.0f, 5)) {
			DrUtLogger.error(1, null); 
		}
		float adjustedCornerSizeRatioY = tmp_valY[0];
		return(IOSUtil.CGSizeMake(adjustedCornerSizeRatioX, adjustedCornerSizeRatioY));
	}
	
	private static HashMap<String, Number> variationFromCornerSizeRatio(SizeF cornerSizeRatio, SizeF preservedCornerSize, float originalContentScale) {
		HashMap<String, Number> variation = new HashMap<String, Number>();
		
		// Only meaningful values are stored: ratios within 0 to 1, non-negative preserved sizes
		// and a content scale other than 1. The readers below supply -1 or 1 for whatever is
		// absent.
		if (0 <= cornerSizeRatio.width && cornerSizeRatio.width <= 1) { // valid?
			variation.put(VARIATION_KEY_CORNER_WIDTH_RATIO, (cornerSizeRatio.width));
		}
		if (0 <= cornerSizeRatio.height && cornerSizeRatio.height <= 1) { // valid?
			variation.put(VARIATION_KEY_CORNER_HEIGHT_RATIO, (cornerSizeRatio.height));
		}
		if (preservedCornerSize.width >= 0) { // valid?
			variation.put(VARIATION_KEY_PRESERVED_CORNER_WIDTH, (preservedCornerSize.width));
		}
		if (preservedCornerSize.height >= 0) { // valid?
			variation.put(VARIATION_KEY_PRESERVED_CORNER_HEIGHT, (preservedCornerSize.height));
		}
		if (originalContentScale != 1.0f) {																 
			variation.put(VARIATION_KEY_CONTENT_SCALE, (originalContentScale));
		}
		return(variation);
	}
	
	private static SizeF cornerSizeRatioFromVariation(Map<String, Number> variation) {
		// Missing ratios come back as -1, which callers treat as an invalid variation, and present
		// ones are adjusted into 0 to 1. One temp array serves both axes because each value is
		// copied out before the array is reused.
		Number valueX = variation.get(VARIATION_KEY_CORNER_WIDTH_RATIO);
		float resultX = -1.0f;
		float []tmp_valX = DrUtMathUtility.tempFloatArray();
		if (valueX != null) {
			tmp_valX[0] = valueX.floatValue();
			if (! DrUtMathUtility.adjustFloatValue(tmp_valX, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(0, null); 
			}
			resultX = tmp_valX[0];
		}
		Number valueY = variation.get(VARIATION_KEY_CORNER_HEIGHT_RATIO);
		float resultY = -1.0f;
		if (valueY != null) {
			tmp_valX[0] = valueY.floatValue();
			if (! DrUtMathUtility.adjustFloatValue(tmp_valX, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(1, null); 
			}
			resultY = tmp_valX[0];
		}
		return(IOSUtil.CGSizeMake(resultX, resultY));
	}
	
	private static SizeF preservedCornerSizeFromVariation(Map<String, Number> variation) {
		Number valueX = variation.get(VARIATION_KEY_PRESERVED_CORNER_WIDTH);
		float resultX = -1.0f;
		if (valueX != null) {
			resultX = valueX.floatValue();
			// A stored negative size is logged but still returned.
			if (resultX < 0) {
				DrUtLogger.error(0, null);
			}
		}
		Number valueY = variation.get(VARIATION_KEY_PRESERVED_CORNER_HEIGHT);
		float resultY = -1.0f;
		if (valueY != null) {
			resultY = valueY.floatValue();
			if (resultY < 0) { 
				DrUtLogger.error(1, null);
			}
		}
		return(IOSUtil.CGSizeMake(resultX, resultY));
	}

	private static float contentScaleFromVariation(Map<String, Number> variation) {
		Number value = variation.get(VARIATION_KEY_CONTENT_SCALE);
		float result = 1.0f;
		if (value != null) {
			result = value.floatValue();
			// A zero scale is logged and replaced by 1, since callers divide the current content
			// scale by this value.
			if (result == 0) {
				DrUtLogger.error(0, null);
				result = 1.0f;
			}
		}
		return(result);
	}
	
	//------------------------------------------------------------
	// attributes -> model
	//------------------------------------------------------------
	private static void saveCornerTypesToModel(IModel model, DrRectangleCornerType leftTopCornerType, DrRectangleCornerType rightTopCornerType, DrRectangleCornerType leftBottomCornerType, DrRectangleCornerType rightBottomCornerType) {
		if ((model == null)) {
			return;
		}
		// Only non-default types are stored. CONVEX_SQUARE removes the key, which matches the
		// default initWithTranslate_ reads back.
		if ((leftTopCornerType != DrRectangleCornerType.CONVEX_SQUARE)) {
			DrAcModel.setIntPropertyForName(DrRectangleElement.MODEL_PROPERTY_LEFT_TOP_CORNER_TYPE, leftTopCornerType, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_LEFT_TOP_CORNER_TYPE, model);
		}
		if ((rightTopCornerType != DrRectangleCornerType.CONVEX_SQUARE)) {
			DrAcModel.setIntPropertyForName(DrRectangleElement.MODEL_PROPERTY_RIGHT_TOP_CORNER_TYPE, rightTopCornerType, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_RIGHT_TOP_CORNER_TYPE, model);
		}
		if ((leftBottomCornerType != DrRectangleCornerType.CONVEX_SQUARE)) {
			DrAcModel.setIntPropertyForName(DrRectangleElement.MODEL_PROPERTY_LEFT_BOTTOM_CORNER_TYPE, leftBottomCornerType, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_LEFT_BOTTOM_CORNER_TYPE, model);
		}
		if ((rightBottomCornerType != DrRectangleCornerType.CONVEX_SQUARE)) {
			DrAcModel.setIntPropertyForName(DrRectangleElement.MODEL_PROPERTY_RIGHT_BOTTOM_CORNER_TYPE, rightBottomCornerType, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_RIGHT_BOTTOM_CORNER_TYPE, model);
		}
	}
	
	private static void saveFlexibleCornerPositionToModel(IModel model, int flexibleCornerPosition) {
		if ((model == null)) {
			return;
		}
		// NONE (0) is stored by removing the key.
		if ((flexibleCornerPosition != 0/* => NONE */)) {
			DrAcModel.setIntPropertyForName(DrRectangleElement.MODEL_PROPERTY_FLEXIBLE_CORNER_POSITION, flexibleCornerPosition, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_FLEXIBLE_CORNER_POSITION, model);
		}
	}
	
	private static void savePreserveCornerAspectRatioToModel(IModel model, boolean preserveCornerAspectRatio) {
		if ((model == null)) {
			return;
		}
		// Only false is stored, because a missing key reads back as true.
		if (!(preserveCornerAspectRatio)) {
			DrAcModel.setBoolPropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO, false, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO, model);
		}
	}
	private static void saveExtraHandleHorizontalMovabilityToModel(IModel model, boolean horizontalMovability) {
		if ((model == null)) {
			return;
		}
		// Only false is stored, because a missing key reads back as true.
		if (!(horizontalMovability)) {
			DrAcModel.setBoolPropertyForName(DrRectangleElement.MODEL_PROPERTY_EXTRA_HANDLE_HORIZONTAL_MOVABILITY, false, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_EXTRA_HANDLE_HORIZONTAL_MOVABILITY, model);
		}
	}
	private static void saveExtraHandleVerticalMovabilityToModel(IModel model, boolean verticalMovability) {
		if ((model == null)) {
			return;
		}
		// Only false is stored, because a missing key reads back as true.
		if (!(verticalMovability)) {
			DrAcModel.setBoolPropertyForName(DrRectangleElement.MODEL_PROPERTY_EXTRA_HANDLE_VERTICAL_MOVABILITY, false, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_EXTRA_HANDLE_VERTICAL_MOVABILITY, model);
		}
	}
	private static void savePreservedFlexibleCornerWidthToModel(IModel model, float preservedFlexibleCornerWidth) {
		if ((model == null)) {
			return;
		}
		// A negative size means not preserved and removes the key, which initWithTranslate_ reads
		// back as -1.
		if ((preservedFlexibleCornerWidth >= 0)) {
			DrAcModel.setFloatPropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_WIDTH, preservedFlexibleCornerWidth, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_WIDTH, model);
		}
	}
	
	private static void savePreservedFlexibleCornerHeightToModel(IModel model, float preservedFlexibleCornerHeight) {
		if ((model == null)) {
			return;
		}
		if ((preservedFlexibleCornerHeight >= 0)) {
			DrAcModel.setFloatPropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_HEIGHT, preservedFlexibleCornerHeight, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_HEIGHT, model);
		}
	}
	
	private static void savePreservedFixedCornerWidthToModel(IModel model, float preservedFixedCornerWidth) {
		if ((model == null)) {
			return;
		}
		if ((preservedFixedCornerWidth >= 0)) {
			DrAcModel.setFloatPropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_FIXED_CORNER_WIDTH, preservedFixedCornerWidth, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_FIXED_CORNER_WIDTH, model);
		}
	}
	
	private static void savePreservedFixedCornerHeightToModel(IModel model, float preservedFixedCornerHeight) {
		if ((model == null)) {
			return;
		}
		if ((preservedFixedCornerHeight >= 0)) {
			DrAcModel.setFloatPropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_FIXED_CORNER_HEIGHT, preservedFixedCornerHeight, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_FIXED_CORNER_HEIGHT, model);
		}
	}
	
	private static void savePreservedCornerSizeRatioToModel(IModel model, float preservedCornerSizeRatio) {
		if ((model == null)) {
			return;
		}
		// A zero ratio is the default and removes the key.
		if ((preservedCornerSizeRatio != 0)) {
			DrAcModel.setFloatPropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_CORNER_SIZE_RATIO, preservedCornerSizeRatio, model);
		} else {
			DrAcModel.removePropertyForName(DrRectangleElement.MODEL_PROPERTY_PRESERVED_CORNER_SIZE_RATIO, model);
		}
	}

	//------------------------------------------------------------
	// convert struct to struct
	//------------------------------------------------------------
	private static PointF origin(RectEx rect) {
		return(new PointF(rect.x, rect.y));
	}
	
	/**
	 * Returns a new SizeF on each call, so callers such as the check methods can change it in
	 * place without touching the rect.
	 */
	private static SizeF size(RectEx rect) {
		return(new SizeF(rect.width, rect.height));
	}

}
