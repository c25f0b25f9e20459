/*
 * Holds only constant fields: format and version numbers, default styles for the four pen kinds
 * (simple, calligraphic, fountain, arrow), line and fill styles for overlays such as the lasso,
 * eraser, frames, mask and long-press effect, and touch-gesture thresholds. It also holds layer
 * and overlay ids, and the position, function and image name of each rubber-band handle. There are
 * no methods and no state beyond these fields. Primitive and String constants here are
 * compile-time constants that javac copies into each class using them, so changing one needs those
 * classes rebuilt. The PointF, SizeF and enum fields are ordinary object references and are not
 * copied.
 */
package com.zenvitec.un.draw2.unit;

import android.graphics.PointF;

import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

import java.util.ArrayList;

/**
 * Any interface field is implicitly public, static and final, so the modifiers repeated below
 * change nothing. A class implementing this interface can use every name unqualified.
 */
public interface DrUnUnitDefinitions {
	// VERSION
	public static final int VERSION = 5;
    /**
     * PARTS_VERSION, DIRECTION_VERSION and REVISION are separate from VERSION, so each numbering
     * can move on its own.
     */
    public static final int PARTS_VERSION = 3;

    /**
     * The old pasteboard version is exactly one below the current one (2 and 3), which leaves one
     * earlier format to tell apart from the present one.
     */
    public static final int PASTEBOARD_DATA_OLD_VERSION = 2;
    public static final int PASTEBOARD_DATA_VERSION = 3;

	public static final int DIRECTION_VERSION = 2;

	public static final int REVISION = 0;

	// LOGGER
	public static final boolean ENABLE_LOGGER = true;

	// MOUSE 入力の可否
	public static final boolean RECOGNIZE_MOUSE = false;
	
    // REDUCER, etc...
    public static final boolean AUTO_CLIPPING = true;
    /**
     * The realtime reducer delta is 2500 times smaller than the plain one (0.25 / 0.0001 = 2500).
     */
    public static final float REDUCER_DELTA = 0.25f;
    public static final float REDUCER_REALTIME_DELTA = 0.0001f;
    public static final float PARTS_OPTIMIZATION_RATIO = 0.7f;
    public static final float CALLIGRAPHIC_STROKE_PEN_RATE = 0.03f;
    /**
     * All four pen kinds share the same default line width of 2.0, but each has its own constant,
     * so one can change without the others.
     */
    public static final float SIMPLE_STROKE_LINE_WIDTH = 2.0f;
    public static final float CALLIGRAPHIC_STROKE_LINE_WIDTH = 2.0f;
    public static final float FOUNTAIN_STROKE_LINE_WIDTH = 2.0f;
    public static final float ARROW_STROKE_LINE_WIDTH = 2.0f;
    /**
     * Smoothness falls from 4 (simple) to 3 (calligraphic) to 1 (fountain). The eraser and lasso
     * below also use 1.
     */
    public static final int SIMPLE_STROKE_SMOOTHNESS = 4;
    public static final int CALLIGRAPHIC_STROKE_SMOOTHNESS = 3;
    public static final int FOUNTAIN_STROKE_SMOOTHNESS = 1;
    public static final float HIGHLIGHT_MIN_LINE_WIDTH = 0.3f;

    public static final float CALLIGRAPHER_INFERENCE_RATIO = 5.0f;
    
    /**
     * The two middle-point ratios are distinct constants (2.0 and 2.3) and are not derived from
     * each other.
     */
    public static final float MIDDLE_POINT_SMOOTHER_INFERENCE_RATIO_1 = 2.0f;
    public static final float MIDDLE_POINT_SMOOTHER_INFERENCE_RATIO_2 = 2.3f;

	// RUBBER BAND
    public static final int ROTATION_STEP = 15;
	
	/**
	 * At 17.0, the rubber-band frame padding is the largest of the frame paddings; group, unit and
	 * shape frames below use 9.0, 3.0 and 3.5.
	 */
	public static final float RUBBER_BAND_FRAME_PADDING = 17.0f;
	/**
	 * This is one PointF instance shared by every reference to the constant. PointF exposes public
	 * x and y fields, so a write through any reference is seen by all of them.
	 */
	public static final PointF DUPLICATION_SHIFT = new PointF(30.0f, 30.0f);

    /**
     * The hit-test margin (15.0) is twice the focus margin (7.5).
     */
    public static final float HIT_TEST_MARGIN = 15.0f;

	
	/**
	 * Both durations are doubles rather than floats. The long-press effect duration (0.4) is half
	 * the long-press duration (0.8).
	 */
	public static final double LONG_PRESS_DURATION = 0.8;
	public static final double LONG_PRESS_EFFECT_DURATION = 0.4;
	/**
	 * Every movement and tap threshold here is 10.0. The uncancel threshold is the exception at
	 * 20.0, twice the others.
	 */
	public static final float RUBBER_BAND_MOVEMENT_THRESHOLD = 10.0f;
	public static final float LASSO_MOVEMENT_THRESHOLD = 10.0f;
	public static final float LONG_PRESS_MOVEMENT = 10.0f;
    public static final float ERASER_MOVEMENT_THRESHOLD = 10.0f;
    public static final float FOCUS_MARGIN = 7.5f;
	public static final float TAP_THRESHOLD = 10.0f;
    public static final float UNCANCEL_THRESHOLD = 20.0f;

    public static final int ERASER_SMOOTHNESS = 1;
    public static final int LASSO_SMOOTHNESS = 1;
    /**
     * Floats of this size are 128 apart, so adding a small offset to this limit leaves the stored
     * value unchanged; for example, the limit plus 10.0f still equals the limit.
     */
    public static final float DISPLAYABLE_CANVAS_BOUNDARY_LIMIT = 2.1474836E9f;
    /**
     * With MAX_PEN_SIZE at Float.MAX_VALUE there is no practical upper bound. Multiplying it by
     * any factor above 1 in float arithmetic gives Infinity, while the lower bound is a small
     * positive 0.02.
     */
    public static final float MAX_PEN_SIZE = Float.MAX_VALUE;
    public static final float MIN_PEN_SIZE = 0.02f;
	/**
	 * The minimum rubber-band size is 40 by 40, and the extra-handleable minimum is twice that on
	 * each side, 80 by 80. Both are single shared SizeF instances.
	 */
	public static final SizeF MIN_RUBBER_BAND_SIZE = new SizeF(40.0f, 40.0f);

	public static final SizeF MIN_EXTRA_HANDLEABLE_SIZE = new SizeF(80, 80);

    /**
     * The frame paddings are ordered rubber band (17.0) above group (9.0) above shape (3.5) above
     * unit (3.0).
     */
    public static final float GROUP_FRAME_PADDING = 9.0f;
    public static final float UNIT_FRAME_PADDING = 3.0f;
    public static final float SHAPE_FRAME_PADDING = 3.5f;
    public static final float FOUNTAIN_STROKE_TRANS = 0.33f;

    /**
     * Alpha constants here lie in the range 0.0 to 1.0. The simple and arrow fill alpha of 0.0
     * matches their fill type NONE further down.
     */
    public static final float SIMPLE_STROKE_LINE_ALPHA = 1.0f;
    public static final float SIMPLE_STROKE_FILL_ALPHA = 0.0f;
    public static final float ARROW_STROKE_LINE_ALPHA = 1.0f;
    public static final float ARROW_STROKE_FILL_ALPHA = 0.0f;
    public static final float CALLIGRAPHIC_STROKE_LINE_ALPHA = 1.0f;
    /**
     * The system pen's two base dash intervals stand in a 2:1 ratio (10.0 and 5.0).
     */
    public static final float SYSTEM_PEN_LINE_DASH_BASE_INTERVAL_1 = 10.0f;
    public static final float SYSTEM_PEN_LINE_DASH_BASE_INTERVAL_2 = 5.0f;
    public static final float FOUNTAIN_STROKE_LINE_ALPHA = 1.0f;
    public static final float LASSO_LINE_ALPHA = 0.5f;
    public static final float LASSO_FILL_ALPHA = 0.5f;
    public static final float RUBBER_BAND_FRAME_LINE_ALPHA = 0.8f;
    public static final float GROUP_FRAME_LINE_ALPHA = 0.75f;
    public static final float UNIT_FRAME_LINE_ALPHA = 0.5f;
    public static final float SHAPE_FRAME_LINE_ALPHA = 0.5f;
    public static final float ERASER_LINE_ALPHA = 0.5f;
    public static final float UNIT_FRAME_FILL_ALPHA = 0.1f;
    public static final float LASSO_LINE_WIDTH = 3.0f;
    public static final float RUBBER_BAND_FRAME_LINE_WIDTH = 3.0f;
    public static final float GROUP_FRAME_LINE_WIDTH = 2.0f;
    public static final float UNIT_FRAME_LINE_WIDTH = 2.0f;
    public static final float SHAPE_FRAME_LINE_WIDTH = 1.0f;
    public static final float ERASER_LINE_WIDTH = 25.0f;
    public static final float LONG_PRESS_EFFECT_LINE_WIDTH = 3.0f;
    public static final float LONG_PRESS_EFFECT_FILL_ALPHA = 0.5f;
    public static final float LONG_PRESS_EFFECT_LINE_ALPHA = 0.5f;
    public static final float LONG_PRESS_EFFECT_CIRCLE_RADIUS = 25.0f;
    public static final float MASK_FILL_ALPHA = 0.2f;
    public static final float MASK_LINE_ALPHA = 0.4f;
    public static final float MASK_LINE_WIDTH = 1.0f;
	
    public static final float RASTERIZED_IMAGE_BASE_SIZE = 94.0f;
    public static final float RASTERIZED_IMAGE_MAX_SCALE = 1.5f;
    public static final float RASTERIZED_IMAGE_MIN_SCALE = 3.5f;
    public static final float RASTERIZED_IMAGE_MARGIN = 3.0f;

    /**
     * Base highlight alpha is full (1.0) and the edit alpha is half of it (0.5).
     */
    public static final float HIGHLIGHT_BASE_ALPHA = 1.0f;
    public static final float HIGHLIGHT_EDIT_ALPHA = 0.5f;
    public static final float HIGHLIGHT_IMAGE_UPDATE_THRESHOLD = 1.0f;
    public static final float HIGHLIGHT_IMAGE_SURPLUS_RATIO = 0.25f;
	public static final float HIGHLIGHT_BASE_MARGIN = 3.0f;
    public static final float HIGHLIGHT_DROP_SHADOW_BLUR = 6.0f;
	/**
	 * The drop-shadow offset is zero on both axes, and like DUPLICATION_SHIFT it is one shared
	 * PointF.
	 */
	public static final PointF HIGHLIGHT_DROP_SHADOW_OFFSET = new PointF(0.0f, 0.0f);

	public static final LineCap SIMPLE_STROKE_LINE_CAP = LineCap.ROUND;
	public static final LineJoin SIMPLE_STROKE_LINE_JOIN = LineJoin.ROUND;
	/**
	 * Dash lists and fill-color lists hold null rather than an empty list, so any code reading
	 * them gets a null reference, not a list to iterate.
	 */
	public static final ArrayList<Number> SIMPLE_STROKE_LINE_DASH = null;
	public static final DrStSimplePenStyle.FillType SIMPLE_STROKE_FILL_TYPE = DrStSimplePenStyle.FillType.NONE;
	public static final ArrayList<Integer> SIMPLE_STROKE_FILL_COLORS = null;

    /**
     * The calligraphic pen angle is 225.0, and no constant here adjusts it.
     */
    public static final float CALLIGRAPHIC_STROKE_PEN_ANGLE = 225.0f;

	public static final DrStCalligraphicInkType CALLIGRAPHIC_STROKE_INK_TYPE = DrStCalligraphicInkType.STANDARD;

    /**
     * The fountain pen settings form six groups (tail, begin and end, each with a stay and a run
     * part). Each group has a base value, a DELTA of 35.0 and a RATE of 0.2, and only the base
     * values differ between groups.
     */
    public static final float FOUNTAIN_STROKE_TAIL_STAY = 0.9f;
    public static final float FOUNTAIN_STROKE_TAIL_STAY_DELTA = 35.0f;
    public static final float FOUNTAIN_STROKE_TAIL_STAY_RATE = 0.2f;
    public static final float FOUNTAIN_STROKE_TAIL_RUN = 0.9f;
    public static final float FOUNTAIN_STROKE_TAIL_RUN_DELTA = 35.0f;
    public static final float FOUNTAIN_STROKE_TAIL_RUN_RATE = 0.2f;
    /**
     * Begin-stay has the largest base at 1.5. End-stay and end-run use 1.2, and the other groups
     * use 0.9.
     */
    public static final float FOUNTAIN_STROKE_BEGIN_STAY = 1.5f;
    public static final float FOUNTAIN_STROKE_BEGIN_STAY_DELTA = 35.0f;
    public static final float FOUNTAIN_STROKE_BEGIN_STAY_RATE = 0.2f;
    public static final float FOUNTAIN_STROKE_BEGIN_RUN = 0.9f;
    public static final float FOUNTAIN_STROKE_BEGIN_RUN_DELTA = 35.0f;
    public static final float FOUNTAIN_STROKE_BEGIN_RUN_RATE = 0.2f;
    public static final float FOUNTAIN_STROKE_END_STAY = 1.2f;
    public static final float FOUNTAIN_STROKE_END_STAY_DELTA = 35.0f;
    public static final float FOUNTAIN_STROKE_END_STAY_RATE = 0.2f;
    public static final float FOUNTAIN_STROKE_END_RUN = 1.2f;
    public static final float FOUNTAIN_STROKE_END_RUN_DELTA = 35.0f;
    public static final float FOUNTAIN_STROKE_END_RUN_RATE = 0.2f;

    /**
     * The WC distance (20.0) is four times the SC distance (5.0).
     */
    public static final float FOUNTAINER_SC_DISTANCE = 5.0f;
    public static final float FOUNTAINER_WC_DISTANCE = 20.0f;

	public static final DrStFountainInkType FOUNTAIN_STROKE_INK_TYPE = DrStFountainInkType.STANDARD;

    /**
     * The arrow pen uses BUTT caps while the simple pen uses ROUND. Both use ROUND joins, null
     * dash and fill type NONE.
     */
    public static final LineCap ARROW_STROKE_LINE_CAP = LineCap.BUTT;
    public static final LineJoin ARROW_STROKE_LINE_JOIN = LineJoin.ROUND;
    public static final ArrayList<Number> ARROW_STROKE_LINE_DASH = null;
    public static final DrStSimplePenStyle.FillType ARROW_STROKE_FILL_TYPE = DrStSimplePenStyle.FillType.NONE;
    public static final ArrayList<Integer> ARROW_STROKE_FILL_COLORS = null;
    public static final DrStArrowPenStyle.DrStArrowHeadType ARROW_STROKE_HEAD_TYPE = DrStArrowPenStyle.DrStArrowHeadType.NONE;
    public static final DrStArrowPenStyle.DrStArrowHeadPosition ARROW_STROKE_HEAD_POSITION = DrStArrowPenStyle.DrStArrowHeadPosition.NONE;

	/**
	 * The lasso, rubber-band frame, group frame, unit frame, shape frame, long-press effect and
	 * mask all share BUTT caps, MITER joins and a null dash list.
	 */
	public static final LineCap LASSO_LINE_CAP = LineCap.BUTT;
	public static final LineJoin LASSO_LINE_JOIN = LineJoin.MITER;
	public static final ArrayList<Number> LASSO_LINE_DASH = null;

	public static final LineCap RUBBER_BAND_FRAME_LINE_CAP = LineCap.BUTT;
	public static final LineJoin RUBBER_BAND_FRAME_LINE_JOIN = LineJoin.MITER;
	public static final ArrayList<Number> RUBBER_BAND_FRAME_LINE_DASH = null;

	public static final LineCap GROUP_FRAME_LINE_CAP = LineCap.BUTT;
	public static final LineJoin GROUP_FRAME_LINE_JOIN = LineJoin.MITER;
	public static final ArrayList<Number> GROUP_FRAME_LINE_DASH = null;

	public static final LineCap UNIT_FRAME_LINE_CAP = LineCap.BUTT;
	public static final LineJoin UNIT_FRAME_LINE_JOIN = LineJoin.MITER;
	public static final ArrayList<Number> UNIT_FRAME_LINE_DASH = null;

    public static final LineCap SHAPE_FRAME_LINE_CAP = LineCap.BUTT;
    public static final LineJoin SHAPE_FRAME_LINE_JOIN = LineJoin.MITER;
    public static final ArrayList<Number> SHAPE_FRAME_LINE_DASH = null;

    /**
     * The eraser is the only overlay style here with ROUND caps and joins, matching the simple
     * pen.
     */
    public static final LineCap ERASER_LINE_CAP = LineCap.ROUND;
    public static final LineJoin ERASER_LINE_JOIN = LineJoin.ROUND;
    public static final ArrayList<Number> ERASER_LINE_DASH = null;

	public static final LineCap LONG_PRESS_EFFECT_LINE_CAP = LineCap.BUTT;
	public static final LineJoin LONG_PRESS_EFFECT_LINE_JOIN = LineJoin.MITER;
	public static final ArrayList<Number> LONG_PRESS_EFFECT_LINE_DASH = null;

	public static final LineCap MASK_LINE_CAP = LineCap.BUTT;
	public static final LineJoin MASK_LINE_JOIN = LineJoin.MITER;
	public static final ArrayList<Number> MASK_LINE_DASH = null;

    /**
     * The external overlay id is negative (-1) and the default is 1, so the two cannot collide.
     */
    public static final int OVERLAY_ID_EXTERNAL = -1;
    public static final int OVERLAY_ID_DEFAULT = 1;

    /**
     * Layer ids run 1 through 8 and then jump to 11, so 9 and 10 are not taken by any layer listed
     * here.
     */
    public static final int LAYER_ID_STROKE = 1; 
    public static final int LAYER_ID_LASSO = 2;
    public static final int LAYER_ID_ERASER = 3;
    public static final int LAYER_ID_RUBBER_BAND = 4;
    public static final int LAYER_ID_HIGHLIGHT = 5;
    public static final int LAYER_ID_HIGHLIGHT_IMAGE = 6;
    public static final int LAYER_ID_EFFECT = 7;
    public static final int LAYER_ID_MASK = 8;
    public static final int LAYER_ID_INFORMATION = 11;

    /**
     * External finger numbers start at 100000, well above the single permitted finger count.
     */
    public static final int PERMITTED_FINGER_COUNT = 1;
    public static final int MIN_EXTERNAL_FINGER_NUMBER = 100000;
	public static final boolean RESTRICT_PEN_TO_REGISTERED_ID = true;
	
	public static final float MESH_SIZE_MAGNIFICATION_RATE = 10.0f;
	
    public static final float RUBBER_BAND_ADSORPTION_MARGIN = 10.0f;
    /**
     * Dash interval pairs sum to 4.0 for the unit frame, 5.0 for the group frame, 6.0 for the
     * lasso and long-press effect, and 10.0 for the rubber-band frame.
     */
    public static final float UNIT_FRAME_LINE_DASH_INTERVAL_1 = 3.0f;
    public static final float UNIT_FRAME_LINE_DASH_INTERVAL_2 = 1.0f;

    public static final float GROUP_FRAME_LINE_DASH_INTERVAL_1 = 3.0f;
    public static final float GROUP_FRAME_LINE_DASH_INTERVAL_2 = 2.0f;

    public static final float LASSO_LINE_DASH_INTERVAL_1 = 3.0f;
    public static final float LASSO_LINE_DASH_INTERVAL_2 = 3.0f;

    public static final float RUBBER_BAND_FRAME_LINE_DASH_INTERVAL_1 = 6.0f;
    public static final float RUBBER_BAND_FRAME_LINE_DASH_INTERVAL_2 = 4.0f;

    public static final float LONG_PRESS_EFFECT_LINE_DASH_INTERVAL_1 = 3.0f;
    public static final float LONG_PRESS_EFFECT_LINE_DASH_INTERVAL_2 = 3.0f;

    /**
     * Color channels are given as 0x00 to 0xff. For example, the group frame is red 153, green 51,
     * blue 255.
     */
    public static final int GROUP_FRAME_LINE_COLOR_RED = 0x99;
    public static final int GROUP_FRAME_LINE_COLOR_GREEN = 0x33;
    public static final int GROUP_FRAME_LINE_COLOR_BLUE = 0xff;

    
    /**
     * All four pen kinds default to black, with every channel at 0x00.
     */
    public static final int ARROW_STROKE_LINE_COLOR_RED = 0x00;
    public static final int ARROW_STROKE_LINE_COLOR_GREEN = 0x00;
    public static final int ARROW_STROKE_LINE_COLOR_BLUE = 0x00;
    public static final int SIMPLE_STROKE_LINE_COLOR_RED = 0x00;
    public static final int SIMPLE_STROKE_LINE_COLOR_GREEN = 0x00;
    public static final int SIMPLE_STROKE_LINE_COLOR_BLUE = 0x00;
    public static final int CALLIGRAPHIC_STROKE_LINE_COLOR_RED = 0x00;
    public static final int CALLIGRAPHIC_STROKE_LINE_COLOR_GREEN = 0x00;
    public static final int CALLIGRAPHIC_STROKE_LINE_COLOR_BLUE = 0x00;
    public static final int FOUNTAIN_STROKE_LINE_COLOR_RED = 0x00;
    public static final int FOUNTAIN_STROKE_LINE_COLOR_GREEN = 0x00;
    public static final int FOUNTAIN_STROKE_LINE_COLOR_BLUE = 0x00;
    /**
     * Highlight colors one and two are the same (255, 0, 0); color three is 90, 230, 90.
     */
    public static final int HIGHLIGHT_BASE_COLOR_RED = 0xff;
    public static final int HIGHLIGHT_BASE_COLOR_GREEN = 0x00;
    public static final int HIGHLIGHT_BASE_COLOR_BLUE = 0x00;
    public static final int HIGHLIGHT_BASE_COLOR_2_RED = 0xff;
    public static final int HIGHLIGHT_BASE_COLOR_2_GREEN = 0x00;
    public static final int HIGHLIGHT_BASE_COLOR_2_BLUE = 0x00;
    public static final int HIGHLIGHT_BASE_COLOR_3_RED = 0x5a;
    public static final int HIGHLIGHT_BASE_COLOR_3_GREEN = 0xe6;
    public static final int HIGHLIGHT_BASE_COLOR_3_BLUE = 0x5a;
    public static final int LASSO_LINE_COLOR_RED = 0x66;
    public static final int LASSO_LINE_COLOR_GREEN = 0x66;
    public static final int LASSO_LINE_COLOR_BLUE = 0xff;
    public static final int LASSO_FILL_COLOR_RED = 0xdd;
    public static final int LASSO_FILL_COLOR_GREEN = 0xf7;
    public static final int LASSO_FILL_COLOR_BLUE = 0xff;
    public static final int SHAPE_FRAME_LINE_COLOR_RED = 0xff;
    public static final int SHAPE_FRAME_LINE_COLOR_GREEN = 0x96;
    public static final int SHAPE_FRAME_LINE_COLOR_BLUE = 0x00;
    public static final int RUBBER_BAND_FRAME_LINE_COLOR_RED = 0x99;
    public static final int RUBBER_BAND_FRAME_LINE_COLOR_GREEN = 0xaa;
    public static final int RUBBER_BAND_FRAME_LINE_COLOR_BLUE = 0xff;

    public static final int UNIT_FRAME_LINE_COLOR_RED = 0x33;
    public static final int UNIT_FRAME_LINE_COLOR_GREEN = 0x33;
    public static final int UNIT_FRAME_LINE_COLOR_BLUE = 0xff;
    /**
     * The shape extra-handle color equals the shape frame line color, 255, 150, 0.
     */
    public static final int SHAPE_EXTRA_HANDLE_COLOR_RED = 0xff;
    public static final int SHAPE_EXTRA_HANDLE_COLOR_GREEN = 0x96;
    public static final int SHAPE_EXTRA_HANDLE_COLOR_BLUE = 0x00;
    public static final int ERASER_LINE_COLOR_RED = 0xbb;
    public static final int ERASER_LINE_COLOR_GREEN = 0xbb;
    public static final int ERASER_LINE_COLOR_BLUE = 0xc4;
    public static final int UNIT_FRAME_FILL_COLOR_RED = 0xff;
    public static final int UNIT_FRAME_FILL_COLOR_GREEN = 0x00;
    public static final int UNIT_FRAME_FILL_COLOR_BLUE = 0x00;
    /**
     * The long-press effect line and fill colors equal the lasso line and fill colors.
     */
    public static final int LONG_PRESS_EFFECT_LINE_COLOR_RED = 0x66;
    public static final int LONG_PRESS_EFFECT_LINE_COLOR_GREEN = 0x66;
    public static final int LONG_PRESS_EFFECT_LINE_COLOR_BLUE = 0xff;
    public static final int LONG_PRESS_EFFECT_FILL_COLOR_RED = 0xdd;
    public static final int LONG_PRESS_EFFECT_FILL_COLOR_GREEN = 0xf7;
    public static final int LONG_PRESS_EFFECT_FILL_COLOR_BLUE = 0xff;
    /**
     * Both the mask line and fill are the same grey, 51 on every channel; they differ only in the
     * alpha and width set above.
     */
    public static final int MASK_LINE_COLOR_RED = 0x33;
    public static final int MASK_LINE_COLOR_GREEN = 0x33;
    public static final int MASK_LINE_COLOR_BLUE = 0x33;
    public static final int MASK_FILL_COLOR_RED = 0x33;
    public static final int MASK_FILL_COLOR_GREEN = 0x33;
    public static final int MASK_FILL_COLOR_BLUE = 0x33;

	/**
	 * X-resize handles sit at the left and right frame edges, and Y-resize handles at the top and
	 * bottom. The XY-resize handles sit at all four frame corners and use RESIZE rather than
	 * RESIZE_X or RESIZE_Y.
	 */
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_X_RESIZE_HANDLE_POSITION_0 = DrOvRubberBandHandle.Position.FRAME_LEFT;
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_X_RESIZE_HANDLE_POSITION_1 = DrOvRubberBandHandle.Position.FRAME_RIGHT;
	public static final DrOvRubberBandHandle.FunctionType RUBBER_BAND_X_RESIZE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.RESIZE_X;
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_Y_RESIZE_HANDLE_POSITION_0 = DrOvRubberBandHandle.Position.FRAME_TOP;
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_Y_RESIZE_HANDLE_POSITION_1 = DrOvRubberBandHandle.Position.FRAME_BOTTOM;
	public static final DrOvRubberBandHandle.FunctionType RUBBER_BAND_Y_RESIZE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.RESIZE_Y;
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_0 = DrOvRubberBandHandle.Position.FRAME_LEFT_TOP;
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_1 = DrOvRubberBandHandle.Position.FRAME_LEFT_BOTTOM;
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_2 = DrOvRubberBandHandle.Position.FRAME_RIGHT_TOP;
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_3 = DrOvRubberBandHandle.Position.FRAME_RIGHT_BOTTOM;
	public static final DrOvRubberBandHandle.FunctionType RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.RESIZE;
	/**
	 * The two scale handles sit outside opposite corners (left-top and right-bottom) and share the
	 * SCALE function.
	 */
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_UPPER_SCALE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_LEFT_TOP;
	public static final DrOvRubberBandHandle.FunctionType RUBBER_BAND_UPPER_SCALE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.SCALE;

	public static final DrOvRubberBandHandle.Position RUBBER_BAND_LOWER_SCALE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_RIGHT_BOTTOM;
	public static final DrOvRubberBandHandle.FunctionType RUBBER_BAND_LOWER_SCALE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.SCALE;

	public static final DrOvRubberBandHandle.Position RUBBER_BAND_LEFT_ROTATE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_LEFT;
	public static final DrOvRubberBandHandle.FunctionType RUBBER_BAND_LEFT_ROTATE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.ROTATE;

	public static final DrOvRubberBandHandle.Position RUBBER_BAND_RIGHT_ROTATE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_RIGHT;
	public static final DrOvRubberBandHandle.FunctionType RUBBER_BAND_RIGHT_ROTATE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.ROTATE;

	/**
	 * Step-rotate handles use the OUTSIDE_2 positions, separate from the OUTSIDE positions of the
	 * plain rotate handles.
	 */
	public static final DrOvRubberBandHandle.Position RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_2_LEFT;
	public static final DrOvRubberBandHandle.FunctionType RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.STEP_ROTATE;

	public static final DrOvRubberBandHandle.Position RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_2_RIGHT;
	public static final DrOvRubberBandHandle.FunctionType RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.STEP_ROTATE;
	
	public static final String RUBBER_BAND_UPPER_SCALE_HANDLE_IMAGE_NAME = "scale_upper_left";
	public static final String RUBBER_BAND_LOWER_SCALE_HANDLE_IMAGE_NAME = "scale_lower_right";
	public static final String RUBBER_BAND_LEFT_ROTATE_HANDLE_IMAGE_NAME = "rotate_left";
	public static final String RUBBER_BAND_RIGHT_ROTATE_HANDLE_IMAGE_NAME = "rotate_right";
	public static final String RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_IMAGE_NAME = "step_rotate_left";
	public static final String RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_IMAGE_NAME = "step_rotate_right";
	public static final String RUBBER_BAND_EXTRA_HANDLE_IMAGE_NAME = "rubberband_extra_handle";
	
	/**
	 * The X and Y resize handles share one image name, while the corner handles use their own.
	 */
	public static final String RUBBER_BAND_X_RESIZE_HANDLE_IMAGE_NAME = "resize_midpoint";
	public static final String RUBBER_BAND_Y_RESIZE_HANDLE_IMAGE_NAME = "resize_midpoint";
	public static final String RUBBER_BAND_XY_RESIZE_HANDLE_IMAGE_NAME = "resize_corner";
}
