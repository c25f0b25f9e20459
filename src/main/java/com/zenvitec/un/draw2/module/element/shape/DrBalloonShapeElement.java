/*
 * Draws a speech balloon: a circle of radius 50 centred on the origin, in a base space mapped onto
 * the element's segment bounds, plus a tail that runs from the circle's edge out to a tip point.
 * The tip (m_tailBasePosition) and the half-width of the tail opening (m_tailWidthBaseAngle, in
 * degrees) are kept in base units. m_transform and its inverse m_invert convert between base units
 * and bounds coordinates, so they must be recomputed whenever the bounds change, before any handle
 * point is converted. Up to two extra handles (tail width and tail position) change these values.
 * Every change goes through updateTail* to write the model and then through applyTailBasePosition,
 * which rebuilds the four segments and copies them into the existing ones.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Segment layout built by createSegmentsWithBalloonType and relied on by index elsewhere: 0 is a
 * hidden diagonal across the base square, 1 runs from the arc end to the tail tip, 2 is built from
 * the arc start and gives the tail width handle, and 3 is the balloon arc.
 */
public class DrBalloonShapeElement
extends DrSegmentalShapeElement {
	// ==============================
	// private definitions
	// ==============================

	private static final float BASE_SHAPE_RADIUS = 50.0f;
	/**
	 * The base square is 100 by 100, centred on the origin, so getTransformToBounds scales by
	 * bounds width / 100 and bounds height / 100. A bounds rectangle 200 wide therefore doubles
	 * every base x offset.
	 */
	private static final RectEx BASE_SHAPE_BOUNDS = new RectEx( -BASE_SHAPE_RADIUS, -BASE_SHAPE_RADIUS, BASE_SHAPE_RADIUS * 2.0f, BASE_SHAPE_RADIUS * 2.0f );
	private static final PointF BASE_SHAPE_CENTER = new PointF( 0.0f, 0.0f );
	/**
	 * initWithTranslate_ reads back values stored under these one-letter model keys, so renaming a
	 * key loses the values already saved under it. The save* helpers write a key only when its
	 * value differs from the default.
	 */
	private static final String MODEL_PROPERTY_BALLOON_TYPE = "b";
	private static final String MODEL_PROPERTY_TAIL_BASE_POSITION_X = "x";
	private static final String MODEL_PROPERTY_TAIL_BASE_POSITION_Y = "y";
	private static final String MODEL_PROPERTY_TAIL_WIDTH_BASE_ANGLE = "a";
	private static final String MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT = "o";
	private static final String MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT = "w";
	private static final String MODEL_PROPERTY_PRESERVE_PROPERTIES = "r";
	/**
	 * Each prefix is joined with the element's uid string to give per-element extra-data names in
	 * the command manager, for example "Ex!" followed by the uid text.
	 */
	private static final String EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_X = "Ex!";
	private static final String EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_Y = "Ey!";
	private static final String EXTRA_DATA_NAME_PREFIX_TAIL_WIDTH_BASE_ANGLE = "Ea!";
	/**
	 * Keys of the variation maps built by variationFromTailBasePosition. A key that is missing is
	 * read back as zero.
	 */
	private static final String VARIATION_KEY_TAIL_BASE_POSITION_X = "x";
	private static final String VARIATION_KEY_TAIL_BASE_POSITION_Y = "y";
	private static final String VARIATION_KEY_TAIL_WIDTH_BASE_ANGLE = "a";

	/**
	 * The result of handleTypeFromHandleIndex. NONE means the index matches no enabled handle.
	 */
	private enum DrBalloonShapeHandleType {
		NONE,
		TAIL_POSITION,
		TAIL_WIDTH
	}

	// ==============================
	// private variables
	// ==============================

	private final float MAX_TAIL_WIDTH_BASE_ANGLE = 22.5f;

	/**
	 * Loaded from model key "b" in initWithTranslate_, where ELLIPSE and RECTANGLE are both
	 * accepted. The segment and containment helpers handle only ELLIPSE.
	 */
	private DrBalloonType m_balloonType;
	private boolean m_tailPositionHandleEnablement;
	private boolean m_tailWidthHandleEnablement;
	private boolean m_preserveProperties;

	/**
	 * The tail tip in base units, where the circle edge lies at distance 50 from the origin. A tip
	 * within that distance counts as inside, and the tail then collapses onto the circle.
	 */
	private final PointF m_tailBasePosition = new PointF();
	/**
	 * Half of the tail opening in degrees: the arc is left open from tail angle minus this value
	 * to tail angle plus this value. Handle edits and resizing cap it at MAX_TAIL_WIDTH_BASE_ANGLE
	 * (22.5), so the opening is at most 45 degrees.
	 */
	private float m_tailWidthBaseAngle;
	/**
	 * Maps base units to segment-bounds coordinates; m_invert is its inverse. Both are refreshed
	 * together in initWithTranslate_, applySegmentBounds_ and constructWithBaseBounds.
	 */
	private final Matrix m_transform = new Matrix();
	private final Matrix m_invert = new Matrix();
	/**
	 * Cached extra-data names. setUid sets or clears them, and the lazy getters rebuild them when
	 * needed.
	 */
	private String m_extraDataNameForTailBasePositionX;
	private String m_extraDataNameForTailBasePositionY;
	private String m_extraDataNameForTailWidthBaseAngle;

	// ==============================
	// public methods
	// ==============================

	// --------------------------------
	// properties
	// --------------------------------

	public DrBalloonType balloonType() {
		return m_balloonType;
	}

	public boolean tailPositionHandleEnablement() {
		return m_tailPositionHandleEnablement;
	}

	public boolean tailWidthHandleEnablement() {
		return m_tailWidthHandleEnablement;
	}

	public boolean preserveProperties() {
		return m_preserveProperties;
	}

	/**
	 * Rebuilds all three extra-data names from the new uid, so the names always follow the current
	 * id. If the uid is null, or its string form is null, all three are cleared instead.
	 */
	@Override
	public void setUid( final DrUtId uid ) {
		super.setUid( uid );
		
		if ( uid() != null ) {
			final String uidString = DrUtIdGenerator.stringFromId( uid() );
			if ( uidString != null ) {
				m_extraDataNameForTailBasePositionX = EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_X + uidString;
				m_extraDataNameForTailBasePositionY = EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_Y + uidString;
				m_extraDataNameForTailWidthBaseAngle = EXTRA_DATA_NAME_PREFIX_TAIL_WIDTH_BASE_ANGLE + uidString;
				return;
			}
			else {
				// error
				DrUtLogger.error( 0, null );
			}
		}
		// Reached when there is no uid or no id string. The early return above skips this clearing
		// once the names have been built.
		m_extraDataNameForTailBasePositionX = null;
		m_extraDataNameForTailBasePositionY = null;
		m_extraDataNameForTailWidthBaseAngle = null;
	}

	// --------------------------------
	// override methods
	// --------------------------------

	@Override
	protected boolean initWithTranslate_(
			final float translateX, final float translateY, final float scaleWidth, final float scaleHeight, final boolean reverseX, final boolean reverseY,
			final float contentScale ) {
		// Initialize member variables
		m_balloonType = DrBalloonType.ELLIPSE;
		// Defaults match the values the save* helpers leave out of the model: ELLIPSE, tip and
		// angle zero, both handles enabled, properties preserved. A model with no keys therefore
		// reproduces them.
		m_tailPositionHandleEnablement = true;
		m_tailWidthHandleEnablement = true;
		m_preserveProperties = true;
		m_tailBasePosition.set( IOSUtil.CGPointZero );
		m_tailWidthBaseAngle = 0.0f;
		m_transform.reset();
		m_invert.reset();
		// Check segment count
		if ( segmentCount() == 0 ) {
			return false;
		}
		// Load properties from model
		if ( model() != null ) {
			// Balloon type
			final DrBalloonType balloonType = DrAcModel.intPropertyForName( MODEL_PROPERTY_BALLOON_TYPE, DrBalloonType.ELLIPSE, model() );
			// A stored type that is neither ELLIPSE nor RECTANGLE is logged and ignored, leaving
			// the ELLIPSE default.
			switch ( balloonType ) {
				case ELLIPSE:
				case RECTANGLE:
					m_balloonType = balloonType;
					break;
				default:
					DrUtLogger.error( 0, null );
					break;
			}
			// Tail base position
			m_tailBasePosition.x = DrAcModel.floatPropertyForName( MODEL_PROPERTY_TAIL_BASE_POSITION_X, m_tailBasePosition.x, model() );
			// Each read passes the current default as its fallback, so a key missing from the
			// model keeps the default set above.
			m_tailBasePosition.y = DrAcModel.floatPropertyForName( MODEL_PROPERTY_TAIL_BASE_POSITION_Y, m_tailBasePosition.y, model() );
			// Tail width base angle
			m_tailWidthBaseAngle = DrAcModel.floatPropertyForName( MODEL_PROPERTY_TAIL_WIDTH_BASE_ANGLE, m_tailWidthBaseAngle, model() );
			// Tail position handle enablement
			m_tailPositionHandleEnablement = DrAcModel.boolPropertyForName( MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT, m_tailPositionHandleEnablement, model() );
			// Tail width handle enablement
			m_tailWidthHandleEnablement = DrAcModel.boolPropertyForName( MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT, m_tailWidthHandleEnablement, model() );
			// Preserve properties
			m_preserveProperties = DrAcModel.boolPropertyForName( MODEL_PROPERTY_PRESERVE_PROPERTIES, m_preserveProperties, model() );
		}
		// Prepare to convert base unit maintained by this class into current value
		getTransformToBounds( segmentBounds(), m_transform );
		// Depends on segmentBounds() from the loaded segments. A bounds of zero width or height
		// gives a scale that cannot be inverted, and then m_invert is not a true inverse.
		m_transform.invert( m_invert );
		return false;
	}

	@Override
	protected DrShapeType shapeType_() {
		return DrShapeType.BALLOON_SHAPE;
	}

	@Override
	protected boolean editOriginally_() {
		// Returns the preserve flag, the same flag that decides whether applySegmentBounds_ and
		// highlightPathWithSegmentBounds_ keep the tail geometry or fall back to the superclass.
		return m_preserveProperties;
	}

	@Override
	protected boolean isAbleToFill_() {
		return true;
	}

	/**
	 * Resizes while keeping the tail's shape. Stored extra data wins when all three values exist.
	 * Otherwise, for an unscaled resize that changes the size, checkTailBasePosition maps the tip
	 * through the edit's mirroring and recomputes the width. The segments are then rebuilt for the
	 * new bounds.
	 */
	@Override
	protected void applySegmentBounds_( final RectEx segmentBounds, final float contentScale ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return;
		}
		// Check properties must be preserved or not
		if ( !m_preserveProperties ) {
			// Without preservation the superclass applies the bounds, and the tail values stay as
			// they are.
			super.applySegmentBounds_( segmentBounds, contentScale );
			return;
		}
		// Save variation of extra data
		final DrCommandManager commandManager = context().commandManager();
		// Records the pre-change tail values with the flag true. The matching call after the
		// update records the new values with false, so the pair brackets this change.
		if ( commandManager.extraDataAcceptability() ) {
			commandManager.setExtraDataPropertyForName( extraDataNameForTailBasePositionX(), m_tailBasePosition.x, true, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForTailBasePositionY(), m_tailBasePosition.y, true, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, true, false );
		}
		// Registers the same bracket as model-property replacements: true before the update, false
		// after it.
		if ( canRegisterReplacementsOfModel() ) {
			registerReplacementOfModelPropertyForName( extraDataNameForTailBasePositionX(), m_tailBasePosition.x, true );
			registerReplacementOfModelPropertyForName( extraDataNameForTailBasePositionY(), m_tailBasePosition.y, true );
			registerReplacementOfModelPropertyForName( extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, true );
		}
		// Get extra data
		final Number newX = CmUtils.as( commandManager.getExtraDataPropertyForName( extraDataNameForTailBasePositionX(), false ), Number.class );
		// A missing value, or one that is not a Number, becomes null through CmUtils.as. All three
		// must be present for the stored values to be used.
		final Number newY = CmUtils.as( commandManager.getExtraDataPropertyForName( extraDataNameForTailBasePositionY(), false ), Number.class );
		final Number newAngle = CmUtils.as( commandManager.getExtraDataPropertyForName( extraDataNameForTailWidthBaseAngle(), false ), Number.class );
		// Calculate new tail position
		final PointF newTailBasePosition = IOSUtil.copy( m_tailBasePosition );
		// Starts from a copy of the current values, so if neither branch below applies (stored
		// data missing, or a scaled or same-size change) the tail is kept unchanged in base units.
		float newTailAngle = m_tailWidthBaseAngle;
		// Check there is extra data
		if ( ( newX != null ) && ( newY != null ) && ( newAngle != null ) ) {
			// Get new tail position from extra data
			newTailBasePosition.set( newX.floatValue(), newY.floatValue() );
			// Adjust angle of tail from extra data
			newTailAngle = newAngle.floatValue();
		}
		else {
			// Check scale is 1.0 and size has changed
			if ( ( contentScale == 1.0f )
					&& ( !DrUtMathUtility.checkEquality( segmentBounds().width, segmentBounds.width, 5 ) || !DrUtMathUtility.checkEquality( segmentBounds().height, segmentBounds.height, 5 ) ) ) {
				// Use own editing context, otherwise editing context of interaction
				DrEditContext editContext = this.editContext();
				// Prefers the element's own edit context. Otherwise it borrows the interaction's
				// context and first updates that context's variation for this element's rect and
				// angle, so the mirroring flags and fixed point match this element.
				if ( editContext == null ) {
					editContext = this.context().editContextOfInteraction();
					if ( editContext != null ) {
						editContext.updateVariationForRectInDegrees( this.rect(), this.angleInDegrees() );
					}
				}
				// Default values
				boolean rectIsReversingX = false;
				// Fallbacks used when no edit context exists (the error is logged): no mirroring,
				// and a fixed point at the origin.
				boolean rectIsReversingY = false;
				PointF rectFixedPoint = IOSUtil.CGPointZero;
				// Get details of editing from context
				if ( editContext != null ) {
					// These mirroring flags and the fixed point decide in checkTailBasePosition
					// how the tip is reflected.
					rectIsReversingX = editContext.rectIsReversingX();
					rectIsReversingY = editContext.rectIsReversingY();
					rectFixedPoint = editContext.fixedPoint();
				} else {
					DrUtLogger.error( 0, null );
				}
				// Check tail position and angle
				newTailAngle = this.checkTailBasePosition( newTailBasePosition, segmentBounds, this.isReversingX(), this.isReversingY(), rectIsReversingX, rectIsReversingY, rectFixedPoint );
			}
		}
		// Update tail for model
		updateTailBasePosition( newTailBasePosition );
		// The model is written before the transform is recomputed. Both update helpers compare
		// exactly, so unchanged values cause no model writes.
		updateTailWidthBaseAngle( newTailAngle );
		// Prepare to convert base unit maintained by this class into current value
		getTransformToBounds( segmentBounds, m_transform );
		// Must run before applyTailBasePosition, which builds the segments through m_transform for
		// the new bounds. The stale transform would place them in the old bounds.
		m_transform.invert( m_invert );
		// Update segments
		this.applyTailBasePosition( m_tailBasePosition, m_tailWidthBaseAngle, m_balloonType, segmentBounds, false, false );
		// Save variation of extra data again
		if ( commandManager.extraDataAcceptability() ) {
			// The post-change half of the bracket opened above, recorded with the flag false.
			commandManager.setExtraDataPropertyForName( extraDataNameForTailBasePositionX(), m_tailBasePosition.x, false, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForTailBasePositionY(), m_tailBasePosition.y, false, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, false, false );
		}
		if ( canRegisterReplacementsOfModel() ) {
			this.registerReplacementOfModelPropertyForName( this.extraDataNameForTailBasePositionX(), m_tailBasePosition.x, false );
			this.registerReplacementOfModelPropertyForName( this.extraDataNameForTailBasePositionY(), m_tailBasePosition.y, false );
			this.registerReplacementOfModelPropertyForName( this.extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, false );
		}
	}

	/**
	 * Only the empty-segment guard runs here. Segment geometry is rebuilt in applyTailBasePosition
	 * instead.
	 */
	@Override
	protected void applySegments_() {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return;
		}
	}

	/**
	 * Counts 0, 1 or 2 handles, matching the indexes handleTypeFromHandleIndex can resolve. With
	 * both handles enabled the count is 2, and indexes 0 and 1 are valid.
	 */
	@Override
	protected int extraHandleCount_() {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return 0;
		}
		// Calculate number of enabled extra handles
		int number = 0;
		if ( m_tailPositionHandleEnablement ) {
			number++;
		}
		if ( m_tailWidthHandleEnablement ) {
			number++;
		}
		// Return number of enabled extra handles
		return number;
	}

	@Override
	protected PointF extraHandlePointAtIndex_( final int handleIndex ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			// A point at Float.MAX_VALUE in both coordinates means no handle point. The same
			// marker is used for the error case below.
			return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
		}
		// For each type of handle
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement ) ) {
			case TAIL_POSITION:
				return this.tailPositionHandlePoint();
			case TAIL_WIDTH:
				return this.tailWidthHandlePoint();
			default:
				// error
				DrUtLogger.error( 0, null );
				return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
		}
	}

	/**
	 * Gives the handle position a variation would produce, for showing where a stored edit puts
	 * the handle. The position handle reads the tip from the variation. The width handle uses the
	 * current tip with the variation's angle.
	 */
	@Override
	protected PointF extraHandlePointAtIndex_( final int handleIndex, final Map<String, Number> variation ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
		}
		// For each type of handle
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement ) ) {
			case TAIL_POSITION:
				// The variation holds base units, so it is mapped through m_transform into bounds
				// coordinates.
				return IOSUtil.CGPointApplyAffineTransform( tailBasePositionFromVariation( variation ), m_transform );
			case TAIL_WIDTH:
				// Calculate new tail width base angle
				switch ( m_balloonType ) {
					case ELLIPSE: {
						// Exception processing for degenerate case
						if ( DrUtMathUtility.checkEquality( m_tailBasePosition, BASE_SHAPE_CENTER, 5 ) ) {
							// A tip at the centre has no direction, so the current handle point is
							// returned.
							return this.tailWidthHandlePoint();
						}
						// Direction of the tip in degrees, in the range 0 to 360, measured from
						// the circle's angle-zero point at (50,0).
						final float tailAngle = tailAngleFromBasePosition( m_tailBasePosition );
						// Check tail base position is inside of balloon
						if ( checkInnerTailBasePosition( m_tailBasePosition, m_balloonType ) ) {
							// Return point at tail angle
							return IOSUtil.CGPointApplyAffineTransform(
									DrUtMathUtility.pointOnCircleWithCenterInDegrees( BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, tailAngle ),
									m_transform );
						}
						else {
							// Fit tail width base angle to balloon
							final float tailWidthBaseAngle = adjustTailWidthBaseAngleWithBalloonType( m_balloonType, m_tailBasePosition, tailWidthBaseAngleFromVariation( variation ) );
							// Return current visual position
							return IOSUtil.CGPointApplyAffineTransform(
									DrUtMathUtility.pointOnCircleWithCenterInDegrees( BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, tailAngle + tailWidthBaseAngle ),
									m_transform );
						} }
					// Any type other than ELLIPSE is logged and falls through to the shared error
					// return below.
					default:
						// error
						DrUtLogger.error( 0, null );
						break;
				}
				break;
			default:
				break;
		}
		// Unknown handle type
		DrUtLogger.error( 1, null );
		return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
	}

	@Override
	protected boolean extraHandleEnablementAtIndex_( final int handleIndex ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return false;
		}
		// For each type of handle
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement ) ) {
			case TAIL_POSITION:
				return m_tailPositionHandleEnablement;
			case TAIL_WIDTH:
				// With the tip inside the circle the segments ignore the width angle, so the width
				// handle is disabled even when it is enabled.
				return m_tailWidthHandleEnablement && !checkInnerTailBasePosition( m_tailBasePosition, m_balloonType );
			default:
				// error
				DrUtLogger.error( 0, null );
				return false;
		}
	}

	/**
	 * Snapshots the current state of one handle as a variation. Only the value that handle edits
	 * is included, unless collaborating, where both are included. Zero values are left out of the
	 * map.
	 */
	@Override
	protected Map<String, Number> extraHandleVariationAtIndex_( final int handleIndex ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return null;
		}
		// Calculate tail
		PointF tailBasePosition = IOSUtil.CGPointZero;
		float tailWidthBaseAngle = 0.0f;
		// For each type of handle
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement ) ) {
			case TAIL_POSITION:
				// The current tip is passed without a copy; variationFromTailBasePosition only
				// reads its coordinates.
				tailBasePosition = m_tailBasePosition;
				if ( this.context().isCollaborating() ) {
					tailWidthBaseAngle = m_tailWidthBaseAngle;
				}
				break;
			case TAIL_WIDTH:
				tailWidthBaseAngle = m_tailWidthBaseAngle;
				if ( this.context().isCollaborating() ) {
					tailBasePosition = m_tailBasePosition;
				}
				break;
			default:
				// error
				DrUtLogger.error( 0, null );
				return null;
		}
		// Return variation
		return variationFromTailBasePosition( tailBasePosition, tailWidthBaseAngle );
	}

	/**
	 * Builds the variation a handle at centerPoint would produce: the point is converted to a
	 * base-unit tip, or to a clamped width angle, depending on which handle it is.
	 */
	@Override
	protected Map<String, Number> extraHandleVariationAtIndex_(
			final int handleIndex, final PointF centerPoint ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return null;
		}
		// Calculate tail
		PointF tailBasePosition = IOSUtil.CGPointZero();
		// The point above comes from CGPointZero(), a fresh instance, because the TAIL_POSITION
		// case writes into it through the output argument.
		float tailWidthBaseAngle = 0.0f;
		// For each type of handle
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement )
				) {
			case TAIL_POSITION:
				// The inverse transform turns the bounds-coordinate handle point into a base-unit
				// tip.
				IOSUtil.CGPointApplyAffineTransform( centerPoint, m_invert, tailBasePosition );
				if ( this.context().isCollaborating() ) {
					tailWidthBaseAngle = m_tailWidthBaseAngle;
				}
				break;
			case TAIL_WIDTH:
				tailWidthBaseAngle = tailWidthBaseAngleFromTailWidthHandlePoint( centerPoint );
				if ( this.context().isCollaborating() ) {
					tailBasePosition.set( m_tailBasePosition );
				}
				break;
			default:
				// error
				DrUtLogger.error( 0, null );
				return null;
		}
		// Return variation
		return variationFromTailBasePosition( tailBasePosition, tailWidthBaseAngle );
	}

	/**
	 * Applies a variation to one handle. When not collaborating, only the handle's own value is
	 * taken from the variation and the other keeps its current value. A key missing from the
	 * variation is read as zero.
	 */
	@Override
	protected void setExtraHandleVariation_(
			final Map<String, Number> variation, final int handleIndex ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return;
		}
		// Calculate tail
		PointF tailBasePosition = null;
		// Collaborating takes both values from the variation, because the variation snapshot then
		// carries both (see extraHandleVariationAtIndex_).
		float tailWidthBaseAngle = 0.0f;
		// For each type of handle
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement )
				) {
			case TAIL_POSITION:
				tailBasePosition = tailBasePositionFromVariation( variation );
				if ( this.context().isCollaborating() ) {
					tailWidthBaseAngle = tailWidthBaseAngleFromVariation( variation );
				}
				else {
					tailWidthBaseAngle = m_tailWidthBaseAngle;
				}
				break;
			case TAIL_WIDTH:
				tailWidthBaseAngle = tailWidthBaseAngleFromVariation( variation );
				if ( this.context().isCollaborating() ) {
					tailBasePosition = tailBasePositionFromVariation( variation );
				}
				else {
					tailBasePosition = m_tailBasePosition;
				}
				break;
			default:
				// error
				DrUtLogger.error( 0, null );
				return;
		}
		// Save variation of extra data
		if ( canRegisterReplacementsOfModel() ) {
			// Registers the current values, still from before the update, with true. The block
			// after applyTailBasePosition registers the new values with false.
			this.registerReplacementOfModelPropertyForName( this.extraDataNameForTailBasePositionX(), m_tailBasePosition.x, true );
			this.registerReplacementOfModelPropertyForName( this.extraDataNameForTailBasePositionY(), m_tailBasePosition.y, true );
			this.registerReplacementOfModelPropertyForName( this.extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, true );
		}
		// Update tail for model
		updateTailBasePosition( tailBasePosition );
		updateTailWidthBaseAngle( tailWidthBaseAngle );
		// Update shape with new tail
		applyTailBasePosition(
				m_tailBasePosition, m_tailWidthBaseAngle, m_balloonType, segmentBounds(), true, true );
		// Save variation of extra data again
		if ( canRegisterReplacementsOfModel() ) {
			this.registerReplacementOfModelPropertyForName( this.extraDataNameForTailBasePositionX(), m_tailBasePosition.x, false );
			this.registerReplacementOfModelPropertyForName( this.extraDataNameForTailBasePositionY(), m_tailBasePosition.y, false );
			this.registerReplacementOfModelPropertyForName( this.extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, false );
		}
	}

	/**
	 * Compares only the value the indexed handle edits, with checkEquality at precision 5. For
	 * TAIL_WIDTH, two variations with the same angle but different tips count as equal.
	 */
	@Override
	protected boolean checkEqualityOfExtraHandleVariation_(
			final Map<String, Number> variation1, final Map<String, Number> variation2,
			final int handleIndex ) {
		// For each type of handle
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement )
				) {
			case TAIL_POSITION:
				return DrUtMathUtility.checkEquality(
						tailBasePositionFromVariation( variation1 ), tailBasePositionFromVariation( variation2 ),
						5 );
			case TAIL_WIDTH:
				return DrUtMathUtility.checkEquality(
						tailWidthBaseAngleFromVariation( variation1 ), tailWidthBaseAngleFromVariation( variation2 ),
						5 );
			default:
				// error
				DrUtLogger.error( 0, null );
				return false;
		}
	}

	/**
	 * A drag counts as movement only when the new and old centre points differ beyond
	 * checkEquality at precision 5.
	 */
	@Override
	protected boolean checkMovementOfExtraHandleAtIndex_(
			final int handleIndex, final PointF newCenterPoint, final PointF oldCenterPoint ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return false;
		}
		// Check position of touch
		return !DrUtMathUtility.checkEquality( newCenterPoint, oldCenterPoint, 5 );
	}

	/**
	 * Gives the point where the handle is drawn while dragging. The position handle follows the
	 * touch unchanged. The width handle snaps onto the circle at its clamped angle.
	 */
	@Override
	protected PointF evaluateExtraHandlePoint_(
			final PointF centerPoint, final int handleIndex ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return centerPoint;
		}
		// For each type of handle
		PointF evaluatedPoint = null;
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement ) ) {
			case TAIL_POSITION:
				// No processing
				evaluatedPoint = centerPoint;
				break;
			// For example, with the tip at angle 0 and a touch whose angle gives 40 degrees, the
			// angle clamps to 22.5 and the handle is drawn on the circle at 22.5 degrees.
			case TAIL_WIDTH:
				// Snap point to the circle through its tail width angle
				evaluatedPoint = this.tailWidthHandlePointFromTailWidthBaseAngle(
						this.tailWidthBaseAngleFromTailWidthHandlePoint( centerPoint ) );
				break;
			default:
				// error
				DrUtLogger.error( 0, null );
				return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );

		}
		return evaluatedPoint;
	}

	@Override
	protected void cancelEvaluationOfExtraHandleAtIndex_( final int handleIndex ) {
		// Cancel evaluation
		super.cancelEvaluationOfExtraHandleAtIndex_( handleIndex );
	}

	/**
	 * Commits a handle drag. The model is updated first, then the segments are rebuilt, and the
	 * segments and handles are refreshed.
	 */
	@Override
	protected boolean applyExtraHandlePoint_( final PointF newCenterPoint, final int handleIndex ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return false;
		}
		// Calculate tail
		PointF tailBasePosition = null;
		float tailWidthBaseAngle = 0.0f;
		// For each type of handle
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement )
				) {
			case TAIL_POSITION:
				// The bounds have not changed during a handle drag, so the current m_invert maps
				// the touch directly to the base-unit tip.
				tailBasePosition = IOSUtil.CGPointApplyAffineTransform( newCenterPoint, m_invert );
				tailWidthBaseAngle = m_tailWidthBaseAngle;
				break;
			case TAIL_WIDTH:
				tailBasePosition = m_tailBasePosition;
				// The width is taken from the touch against the current tip, with the same
				// clamping as the drag preview.
				tailWidthBaseAngle = tailWidthBaseAngleFromTailWidthHandlePoint( newCenterPoint );
				break;
			default:
				DrUtLogger.error( 0, null );
				return false;
		}
		// Update tail for model
		updateTailBasePosition( tailBasePosition );
		updateTailWidthBaseAngle( tailWidthBaseAngle );
		// Update shape with new tail
		applyTailBasePosition(
				m_tailBasePosition, m_tailWidthBaseAngle, m_balloonType, segmentBounds(), true, true );
		// Applied
		return true;
	}

	/**
	 * null means this element has no replacement path.
	 */
	@Override
	protected Path replacementPath_() {
		// No replacements
		return null;
	}

	/**
	 * Builds the preview path during a resize without changing any state. It follows the same rule
	 * as applySegmentBounds_ but reads no extra data, and it uses a fresh transform to the new
	 * bounds instead of m_transform.
	 */
	@Override
	protected Path highlightPathWithSegmentBounds_(
			final RectEx segmentBounds, final float contentScale ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return null;
		}
		// Check properties must be preserved or not
		if ( !m_preserveProperties ) {
			return super.highlightPathWithSegmentBounds_( segmentBounds, contentScale );
		}
		// Calculate new tail position
		final PointF newTailBasePosition = IOSUtil.copy( m_tailBasePosition );
		float newTailAngle = m_tailWidthBaseAngle;
		// Adjust new settings on editing
		final boolean scaleIsOverOne = ( contentScale == 1.0f )
				&& ( !DrUtMathUtility.checkEquality( segmentBounds().width, segmentBounds.width, 5 ) || !DrUtMathUtility.checkEquality( segmentBounds().height, segmentBounds.height, 5 ) );
		// True only for an unscaled change whose width or height differs, the same condition
		// applySegmentBounds_ uses before calling checkTailBasePosition.
		if ( scaleIsOverOne ) {
			final boolean originalIsReversingX = this.isReversingX();
			final boolean originalIsReversingY = this.isReversingY();
			// Read from highlightContext(), not from the element's own edit context.
			final DrEditContext editContext = this.highlightContext().editContext();
			final boolean rectIsReversingX = editContext.rectIsReversingX();
			final boolean rectIsReversingY = editContext.rectIsReversingY();
			// Each original mirroring flag is flipped when the rect is being mirrored on that axis
			// (a reversing rect toggles it), so the new bounds transform reflects the preview's
			// orientation.
			newTailAngle = this.checkTailBasePosition(
					newTailBasePosition, segmentBounds, rectIsReversingX ? !originalIsReversingX : originalIsReversingX, rectIsReversingY ? !originalIsReversingY : originalIsReversingY, rectIsReversingX,
					rectIsReversingY, editContext.fixedPoint() );
		}
		// Return path for highlight
		return createPathWithBalloonType( m_balloonType, newTailBasePosition, newTailAngle, getTransformToBounds( segmentBounds ) );
	}

	/**
	 * The tail edits do not change the bounds, so the highlight rect is the current segment
	 * bounds.
	 */
	@Override
	protected RectEx highlightRectWithExtraHandlePoint_(
			final PointF newCenterPoint, final int handleIndex ) {
		// No changes to highlight
		return segmentBounds();
	}

	/**
	 * Builds the preview path for a handle drag, using the same point conversion as
	 * applyExtraHandlePoint_ but without saving anything.
	 */
	@Override
	protected Path highlightPathWithExtraHandlePoint_(
			final PointF newCenterPoint, final int handleIndex ) {
		// Check segment count
		if ( segmentCount() == 0 ) {
			return null;
		}
		// Calculate new tail position
		PointF newTailBasePosition;
		float newTailAngle;
		// For each type of handle
		switch ( handleTypeFromHandleIndex( handleIndex, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement )
				) {
			case TAIL_POSITION:
				// m_transform stays valid here because a handle drag does not change the bounds,
				// so the path is built with it.
				newTailBasePosition = IOSUtil.CGPointApplyAffineTransform( newCenterPoint, m_invert );
				newTailAngle = m_tailWidthBaseAngle;
				break;
			case TAIL_WIDTH:
				newTailBasePosition = m_tailBasePosition;
				newTailAngle = tailWidthBaseAngleFromTailWidthHandlePoint( newCenterPoint );
				break;
			default:
				DrUtLogger.error( 0, null );
				return null;
		}
		// Return path for highlight
		return createPathWithBalloonType( m_balloonType, newTailBasePosition, newTailAngle, m_transform );
	}

	/**
	 * Hit-tests only the tail triangle formed by the tip and the two arc ends. A tip inside the
	 * circle has no tail area, so it returns false.
	 */
	@Override
	protected boolean containsPoint_( final PointF point ) {
		// Check tail is acceptable
		if ( checkInnerTailBasePosition( m_tailBasePosition, m_balloonType ) ) {
			return false;
		}
		// Check contains position of point
		DrSgSegment lastSegment = segmentAtIndex( 3 );
		// segmentAtIndex(3) is the balloon arc, so its start and end points are the two edges of
		// the tail opening.
		return DrUtMathUtility.checkInnerPoint( point, this.tailPositionHandlePoint(), lastSegment.startPoint(), lastSegment.endPoint() );
	}

	@Override
	protected void destroy_() {
		// The names are dropped before the superclass teardown. A later getter call rebuilds them
		// only if a uid is still present.
		m_extraDataNameForTailBasePositionX = null;
		m_extraDataNameForTailBasePositionY = null;
		m_extraDataNameForTailWidthBaseAngle = null;
		// super
		super.destroy_();
	}

	// ==============================
	// public methods
	// ==============================

	public static IModel newEmptyBalloonShapeElementModelWithFamily( final IModel familyModel ) {
		// Marks the new model as a balloon shape through model property "t". A null model from the
		// family is logged and returned as null.
		final IModel model = newEmptySegmentalShapeElementModelWithFamily( familyModel );
		if ( model != null ) {
			// Set type of shape model
			DrAcModel.setIntPropertyForName( "t", DrShapeType.BALLOON_SHAPE, model );
		}
		else {
			// error
			DrUtLogger.error( 0, null );
		}
		return model;
	}

	/**
	 * Builds an element from bounds given in bounds coordinates. Non-finite or negative-size
	 * bounds, and a non-finite tail point, return null. tailWidthRatio is clamped to the range 0
	 * to 1 and then scaled by 22.5, so 0.5 gives an 11.25 degree half-width.
	 */
	public static DrBalloonShapeElement newBalloonShapeElementWithBaseBounds(
			final RectEx baseBounds, final DrBalloonType balloonType, final PointF tailPosition, final float tailWidthRatio,
			final boolean tailPositionHandleEnablement, final boolean tailWidthHandleEnablement, final boolean preserveProperties,
			final DrStSimplePenStyle penStyle, final IModel familyModel, final DrModuleContext context, final DrEditContext editContext ) {
		// Check parameters
		if ( !DrUtMathUtility.checkFiniteRect( baseBounds ) ) {
			// error
			DrUtLogger.error( 0, null );
			return null;
		}
		// Zero width or height passes this check. Only negative sizes are rejected.
		if ( ( baseBounds.width < 0 ) || ( baseBounds.height < 0 ) ) {
			// error
			DrUtLogger.error( 1, null );
			return null;
		}
		if ( !DrUtMathUtility.checkFinitePoint( tailPosition ) ) {
			// error
			DrUtLogger.error( 2, null );
			return null;
		}
		// Adjust range of parameters
		final float[] adjustedTailWidthRatio = { tailWidthRatio };
		// adjustFloatValue clamps the value in place in the one-element array. A false result is
		// logged, and the adjusted value is still used.
		if ( !DrUtMathUtility.adjustFloatValue( adjustedTailWidthRatio, 0.0f, 1.0f, -1 ) ) {
			// error
			DrUtLogger.error( 3, null );
		}
		// Create model if family model is valid
		IModel model = null;
		// With no family model the element is built with a null model, and every model save is
		// skipped.
		if ( familyModel != null ) {
			// Get new model from family
			model = newEmptyBalloonShapeElementModelWithFamily( familyModel );
		}
		// Create element
		final DrBalloonShapeElement element = (DrBalloonShapeElement) new DrBalloonShapeElement().initWithModel( model, context, null );
		// Set pen style
		element.setPenStyle( penStyle );
		// Construct with parameters
		element.constructWithBaseBounds( baseBounds, balloonType, tailPosition, adjustedTailWidthRatio[ 0 ], tailPositionHandleEnablement, tailWidthHandleEnablement, preserveProperties );
		// Set edit context
		if ( editContext != null ) {
			// The edit context is applied last, after the segments exist.
			element.editWithContext( editContext );
		}
		// Return element
		return element;
	}

	// ==============================
	// private methods
	// ==============================

	private void constructWithBaseBounds(
			final RectEx baseBounds, final DrBalloonType balloonType,
			final PointF tailPosition, final float tailWidthRatio, final boolean tailPositionHandleEnablement,
			final boolean tailWidthHandleEnablement, final boolean preserveProperties ) {
		// Prepare to convert base unit maintained by this class into current value
		getTransformToBounds( baseBounds, m_transform );
		// The transform must be built before the tip is converted. For example, with bounds
		// (0,0,200,100) the centre is (100,50) and the scale is (2,1), so a tail point (250,50)
		// becomes the base tip (75,0), outside the circle.
		m_transform.invert( m_invert );
		// Adjust point for base unit
		IOSUtil.CGPointApplyAffineTransform( tailPosition, m_invert, m_tailBasePosition );
		// Adjust angle for base unit
		m_tailWidthBaseAngle = tailWidthRatio * MAX_TAIL_WIDTH_BASE_ANGLE;
		// Store parameters with unconverted values
		m_balloonType = balloonType;
		// These flags are stored as given. Only the tip and the angle are converted to base units.
		m_tailPositionHandleEnablement = tailPositionHandleEnablement;
		m_tailWidthHandleEnablement = tailWidthHandleEnablement;
		m_preserveProperties = preserveProperties;
		// Save properties to model if acceptable
		if ( model() != null ) {
			// Balloon type
			saveBalloonTypeToModel( model(), m_balloonType );
			// Tail base position
			saveTailBasePositionXToModel( model(), m_tailBasePosition.x );
			// Saved through the same helpers as later edits, so default values are left out of the
			// model.
			saveTailBasePositionYToModel( model(), m_tailBasePosition.y );
			// Tail width base angle
			saveTailWidthBaseAngleToModel( model(), m_tailWidthBaseAngle );
			// Tail position handle enablement
			saveTailPositionHandleEnablementToModel( model(), m_tailPositionHandleEnablement );
			// Tail width handle enablement
			saveTailWidthHandleEnablementToModel( model(), m_tailWidthHandleEnablement );
			// Preserve properties
			savePreservePropertiesToModel( model(), m_preserveProperties );
		}
		// Create segments
		final ArrayList< DrSgSegment > segments =
				createSegmentsWithBalloonType( m_balloonType, m_tailBasePosition, m_tailWidthBaseAngle, m_transform, model() );
		// Add segments to shape
		for ( final DrSgSegment segment: segments ) {
			// These segments are created with model() as their family, unlike the temporary
			// segments in applyTailBasePosition, which are created with null.
			addSegment( segment );
		}
		// Segments and handles are refreshed only after all four segments have been added.
		this.updateSegments();
		this.updateExtraHandles();
	}

	/**
	 * Converts the base-unit tip into bounds coordinates with the current m_transform.
	 */
	private PointF tailPositionHandlePoint() {
		// Unit positions maintained in this class was converted, so we should convert the position from current bounds
		return IOSUtil.CGPointApplyAffineTransform( m_tailBasePosition, m_transform );
	}

	/**
	 * Relies on the segment order: index 2 is built from the arc start, so its end point is where
	 * the width handle sits.
	 */
	private PointF tailWidthHandlePoint() {
		return segmentAtIndex( 2 ).endPoint();
	}

	/**
	 * Writes the resized tip, in base units, into newTailBasePosition and returns the half-width
	 * to use. The tip is taken to the element's outer space, mirrored about fixedPoint for each
	 * reversing axis, and then mapped back through the new bounds' transforms. The width is
	 * recomputed only for a real non-uniform change.
	 */
	private float checkTailBasePosition(
			final PointF newTailBasePosition,
			final RectEx newSegmentBounds, final boolean originalIsReversingX, final boolean originalIsReversingY,
			final boolean rectIsReversingX, final boolean rectIsReversingY,
			final PointF fixedPoint ) {
		// The current tip in bounds coordinates, mapped by transform() into the space where the
		// fixed point is expressed.
		final PointF tailPositionHandlePoint = this.tailPositionHandlePoint();
		final PointF checkPoint = IOSUtil.CGPointApplyAffineTransform( tailPositionHandlePoint, this.transform() );
		// Mirror the point around the fixed point
		PointF reverseTailPositionPoint;
		// Mirroring on X reflects x about fixedPoint.x, or reflects y instead when the angle is in
		// the axis-switching zone. For example, with fixed point (100,0) and check point (130,40),
		// the result is (70,40).
		if ( rectIsReversingX ) {
			if ( DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees( this.angleInDegrees() ) ) {
				reverseTailPositionPoint = new PointF( checkPoint.x, ( fixedPoint.y * 2 ) - checkPoint.y );
			} else {
				reverseTailPositionPoint = new PointF( ( fixedPoint.x * 2 ) - checkPoint.x, checkPoint.y );
			}
		} else {
			reverseTailPositionPoint = checkPoint;
		}
		// Applied to the result of the X step, so reversing both axes reflects about the fixed
		// point on both coordinates.
		if ( rectIsReversingY ) {
			if ( DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees( this.angleInDegrees() ) ) {
				reverseTailPositionPoint = new PointF( ( fixedPoint.x * 2 ) - reverseTailPositionPoint.x,
						reverseTailPositionPoint.y );
			} else {
				reverseTailPositionPoint = new PointF( reverseTailPositionPoint.x, ( fixedPoint.y * 2 ) - reverseTailPositionPoint.y );
			}
		}
		// Undoes the new bounds' element transform (angle and mirroring), giving segment
		// coordinates, and then undoes the base-to-bounds mapping of the new bounds, giving base
		// units.
		Matrix transform = DrSegmentalShapeElement.transformForSegmentBounds( newSegmentBounds, this.angleInRadians(), originalIsReversingX, originalIsReversingY );
		Matrix inverseTransform = IOSUtil.CGAffineTransformInvert( transform );
		final PointF point = IOSUtil.CGPointApplyAffineTransform( reverseTailPositionPoint, inverseTransform );
		transform = IOSUtil.CGAffineTransformInvert( getTransformToBounds( newSegmentBounds ) );
		IOSUtil.CGPointApplyAffineTransform( point, transform, newTailBasePosition );
		// The early returns keep the current angle: zero width, a tip at the centre (no
		// direction), empty old or new bounds (a division by zero would follow), or a scale of
		// about 1 on both axes.
		if ( DrUtMathUtility.checkEquality( m_tailWidthBaseAngle, 0.0f, 5 ) ) {
			return m_tailWidthBaseAngle;
		}
		if ( DrUtMathUtility.checkEquality( m_tailBasePosition, BASE_SHAPE_CENTER, 5 ) ) {
			return m_tailWidthBaseAngle;
		}
		if ( IOSUtil.CGRectIsEmpty( segmentBounds() ) || IOSUtil.CGRectIsEmpty( newSegmentBounds ) ) {
			return m_tailWidthBaseAngle;
		}
		// The ratio of new size to old size. For example, a width that grows from 150 to 300 gives
		// scaleWidth 2.
		final float scaleWidth = newSegmentBounds.width / segmentBounds().width;
		final float scaleHeight = newSegmentBounds.height / segmentBounds().height;
		if ( DrUtMathUtility.checkEquality( scaleWidth, 1.0f, 5 ) && DrUtMathUtility.checkEquality( scaleHeight, 1.0f, 5 ) ) {
			return m_tailWidthBaseAngle;
		}
		// The old tip and the two arc ends are stretched by the resize. The tip's direction is
		// measured in the stretched space, and the arc ends are taken on the stretched ellipse at
		// that direction plus or minus the current half-width.
		final Matrix scaleTransform = IOSUtil.CGAffineTransformMakeScale( scaleWidth, scaleHeight );
		final PointF scaledTailBasePosition = new PointF();
		IOSUtil.CGPointApplyAffineTransform( m_tailBasePosition, scaleTransform, scaledTailBasePosition );
		final float balloonTailAngle = DrUtMathUtility.angleInDegreesMadeByVector( IOSUtil.CGPointMake( BASE_SHAPE_CENTER.x + BASE_SHAPE_RADIUS, BASE_SHAPE_CENTER.y ),
				scaledTailBasePosition );
		final PointF scaledStartPoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees( BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS * scaleWidth, BASE_SHAPE_RADIUS * scaleHeight,
				balloonTailAngle - m_tailWidthBaseAngle );
		final PointF scaledEndPoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees( BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS * scaleWidth, BASE_SHAPE_RADIUS * scaleHeight,
				balloonTailAngle + m_tailWidthBaseAngle );
		scaleTransform.invert( scaleTransform );
		// The stretched arc ends are scaled back to the circle, and half the angle between them at
		// the centre becomes the new half-width, capped at 22.5.
		final float newTailWidthBaseAngle = Math.min(
				Math.abs( DrUtMathUtility.angleInDegreesMadeByPoints( IOSUtil.CGPointApplyAffineTransform( scaledStartPoint, scaleTransform ), BASE_SHAPE_CENTER,
						IOSUtil.CGPointApplyAffineTransform( scaledEndPoint, scaleTransform ) ) / 2.0f ),
				MAX_TAIL_WIDTH_BASE_ANGLE );
		return newTailWidthBaseAngle;
	}

	/**
	 * Builds fresh segments in bounds coordinates through m_transform and copies them into the
	 * existing segments, so the element keeps its own segment objects. Callers must refresh
	 * m_transform first when the bounds change.
	 */
	private void applyTailBasePosition(
			final PointF tailBasePosition, final float tailWidthBaseAngle, final DrBalloonType balloonType,
			final RectEx segmentBounds, final boolean needsToUpdateSegments, final boolean needsToUpdateExtraHandles ) {
		// Create segments
		final ArrayList< DrSgSegment > newSegments =
				createSegmentsWithBalloonType( balloonType, tailBasePosition, tailWidthBaseAngle, m_transform, null );
		// Check count of segments
		if ( newSegments.size() != segmentCount() ) {
			// Failed
			DrUtLogger.error( 0, null );
			// Release
			for ( final DrSgSegment segment: newSegments ) {
				// On a count mismatch the new segments are destroyed and the shape stays
				// unchanged. For ELLIPSE the builder always returns four segments.
				segment.destroy();
			}
			return;
		}
		// Copy to original segments
		for ( int index = 0; index < newSegments.size(); index++ ) {
			final DrSgSegment newSegment = newSegments.get( index );
			// The copies go into the same indexes, keeping the layout that tailWidthHandlePoint
			// and containsPoint_ read by index.
			newSegment.copyToSegment( segmentAtIndex( index ) );
			newSegment.destroy();
		}
		// Update value if required
		if ( needsToUpdateSegments ) {
			// applySegmentBounds_ passes false for both, and the handle-edit paths pass true for
			// both.
			this.updateSegments();
		}
		if ( needsToUpdateExtraHandles ) {
			this.updateExtraHandles();
		}
	}

	/**
	 * Each coordinate is compared exactly and saved only when it changed. A coordinate that
	 * becomes 0 is removed from the model by the save helper.
	 */
	private void updateTailBasePosition( final PointF newTailBasePosition ) {
		if ( m_tailBasePosition.x != newTailBasePosition.x ) {
			m_tailBasePosition.x = newTailBasePosition.x;
			if ( model() != null ) {
				saveTailBasePositionXToModel( model(), m_tailBasePosition.x );
			}
		}
		if ( m_tailBasePosition.y != newTailBasePosition.y ) {
			m_tailBasePosition.y = newTailBasePosition.y;
			if ( model() != null ) {
				saveTailBasePositionYToModel( model(), m_tailBasePosition.y );
			}
		}
	}

	/**
	 * Same rule as the tip: the value is saved only on an exact change, and a 0 value removes the
	 * model key.
	 */
	private void updateTailWidthBaseAngle( final float newTailWidthBaseAngle ) {
		if ( m_tailWidthBaseAngle != newTailWidthBaseAngle ) {
			m_tailWidthBaseAngle = newTailWidthBaseAngle;
			if ( model() != null ) {
				saveTailWidthBaseAngleToModel( model(), m_tailWidthBaseAngle );
			}
		}
	}

	/**
	 * Turns a width-handle touch into a half-width. The touch is converted to base units, and its
	 * angle from the tip direction at the centre is clamped to the range 0 to 22.5. For a tip
	 * outside the circle it is also capped at acos(50 / distance): a tip at (100,0) allows 60
	 * degrees, and one at (52,0) about 15.9.
	 */
	private float tailWidthBaseAngleFromTailWidthHandlePoint( final PointF newCenterPoint ) {
		// Convert point to current bounds
		final PointF convertedPoint = IOSUtil.CGPointApplyAffineTransform( newCenterPoint, m_invert );
		// Return current value if exception processing for degenerate case
		if ( DrUtMathUtility.checkEquality( convertedPoint, BASE_SHAPE_CENTER, 5 ) ) {
			// A touch at the centre has no direction, so the current angle is kept.
			return m_tailWidthBaseAngle;
		}
		// Calculate new angle to
		float tailAngle = DrUtMathUtility.angleInDegreesMadeByPoints( m_tailBasePosition, BASE_SHAPE_CENTER, convertedPoint );
		// Check angle and adjust
		if ( tailAngle < 0.0f ) {
			// Disable tail width if user touches outer balloon
			tailAngle = 0.0f;
		}
		else if ( tailAngle > MAX_TAIL_WIDTH_BASE_ANGLE ) {
			// Limit to max angle if user touches over max angle
			tailAngle = MAX_TAIL_WIDTH_BASE_ANGLE;
		}
		// Check tail base position is inside of balloon
		if ( !checkInnerTailBasePosition( m_tailBasePosition, m_balloonType ) ) {
			// Calculate max angle which do not inside of balloon
			final float excludedMaxAngle =
					DrUtMathUtility.degreeFromRadian( (float) Math.acos( BASE_SHAPE_RADIUS / DrUtPathUtility.getDistanceBetweenPoints( BASE_SHAPE_CENTER, m_tailBasePosition ) ) );
			// Check and adjust by using excluded max angle
			if ( tailAngle > excludedMaxAngle ) {
				// Skipped for a tip inside the circle, where 50 / distance is at least 1 and acos
				// gives no tangent angle.
				tailAngle = excludedMaxAngle;
			}
		}
		// Return tail angle
		return tailAngle;
	}

	/**
	 * Puts the width handle on the circle at the tip direction plus the given angle, in bounds
	 * coordinates. evaluateExtraHandlePoint_ uses it to snap a dragged point.
	 */
	private PointF tailWidthHandlePointFromTailWidthBaseAngle( final float angle ) {
		// Calculate tail base angle
		final float tailBaseAngle = tailAngleFromBasePosition( m_tailBasePosition );
		// Return converted handle point
		return IOSUtil.CGPointApplyAffineTransform(
				DrUtMathUtility.pointOnCircleWithCenterInDegrees( BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, tailBaseAngle + angle ), m_transform );
	}

	/**
	 * Builds the name lazily when a uid exists, and clears a cached name once the uid becomes
	 * null. It returns null while there is no uid or no id string.
	 */
	private String extraDataNameForTailBasePositionX() {
		if ( m_extraDataNameForTailBasePositionX == null ) {
			if ( uid() != null ) {
				// Get id string from id
				final String uidString = DrUtIdGenerator.stringFromId( uid() );
				if ( uidString != null ) {
					m_extraDataNameForTailBasePositionX = EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_X + uidString;
				}
				else {
					// error
					DrUtLogger.error( 0, null );
				}
			}
		}
		else {
			// A cached name is kept while any uid is set; setUid is what rebuilds it for a new
			// uid.
			if ( uid() == null ) {
				m_extraDataNameForTailBasePositionX = null;
			}
		}
		return m_extraDataNameForTailBasePositionX;
	}

	/**
	 * Same lazy pattern as the X name, with the Y prefix.
	 */
	private String extraDataNameForTailBasePositionY() {
		if ( m_extraDataNameForTailBasePositionY == null ) {
			if ( uid() != null ) {
				// Get id string from id
				final String uidString = DrUtIdGenerator.stringFromId( uid() );
				if ( uidString != null ) {
					m_extraDataNameForTailBasePositionY = EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_Y + uidString;
				}
				else {
					// error
					DrUtLogger.error( 0, null );
				}
			}
		}
		else {
			if ( uid() == null ) {
				m_extraDataNameForTailBasePositionY = null;
			}
		}
		return m_extraDataNameForTailBasePositionY;
	}

	/**
	 * Same lazy pattern, with the angle prefix.
	 */
	private String extraDataNameForTailWidthBaseAngle() {
		if ( m_extraDataNameForTailWidthBaseAngle == null ) {
			if ( uid() != null ) {
				// Get id string from id
				final String uidString = DrUtIdGenerator.stringFromId( uid() );
				if ( uidString != null ) {
					m_extraDataNameForTailWidthBaseAngle = EXTRA_DATA_NAME_PREFIX_TAIL_WIDTH_BASE_ANGLE + uidString;
				}
				else {
					// error
					DrUtLogger.error( 0, null );
				}
			}
		}
		else {
			if ( uid() == null ) {
				m_extraDataNameForTailWidthBaseAngle = null;
			}
		}
		return m_extraDataNameForTailWidthBaseAngle;
	}

	// --------------------------------
	// static methods
	// --------------------------------

	private static ArrayList< DrSgSegment > createSegmentsWithBalloonType(
			final DrBalloonType balloonType,
			final PointF tailBasePosition, final float tailWidthBaseAngle, final Matrix transform,
			final IModel segmentFamilyModel ) {
		// Result array
		final ArrayList< DrSgSegment > result = new ArrayList< DrSgSegment >();
		// Create segment for bounds
		final DrSgSegment cornerSegment = DrSgSegment.newSegmentWithFamily( segmentFamilyModel );
		// Hidden, and unlike the others not marked non-boundable. Its diagonal spans the whole
		// base square from (-50,-50) to (50,50).
		cornerSegment.setIsVisible( false );
		cornerSegment.setLine(
				IOSUtil.CGPointMake( -BASE_SHAPE_RADIUS, -BASE_SHAPE_RADIUS ), IOSUtil.CGPointMake( BASE_SHAPE_RADIUS, BASE_SHAPE_RADIUS ) );
		// Added first, so it takes index 0 in the layout the rest of the class reads by index.
		result.add( cornerSegment );
		// Add balloon segments
		switch ( balloonType ) {
			// Builds, in this order, index 1 (tail line into the tip), index 2 (built from the arc
			// start) and index 3 (the arc). The tail segments need the arc's end points, so the
			// arc is created first but added last.
			case ELLIPSE: {
				// Calculate angle of tail base position
				final float tailAngle = tailAngleFromBasePosition( tailBasePosition );
				// Check tail is inside of balloon
				if ( checkInnerTailBasePosition( tailBasePosition, balloonType ) ) {
					// Create segment for balloon
					final DrSgSegment balloonSegment = DrSgSegment.newSegmentWithFamily( segmentFamilyModel );
					balloonSegment.setIsBoundable( false );
					// With the tip inside the circle the arc starts and ends at the tip direction,
					// and the width angle is ignored.
					balloonSegment.setCircleArcInDegrees( BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, tailAngle, tailAngle, true );
					// Create segment for line segments from end point of balloon to tail position as point
					final DrSgSegment tailSegment1 = DrSgSegment.newSegmentWithFamily( segmentFamilyModel );
					tailSegment1.setIsBoundable( false );
					// A zero-length line at the arc end, so the segment count stays the same
					// whether the tail is shown or not.
					tailSegment1.setLine( balloonSegment.endPoint(), balloonSegment.endPoint() );
					result.add( tailSegment1 );
					// Create segment for return line segments from tail position to start point of balloon as point
					final DrSgSegment tailSegment2 = DrSgSegment.newSegmentWithFamily( segmentFamilyModel );
					tailSegment2.setIsBoundable( false );
					// Given only the arc start point. Its end point is the width handle read by
					// tailWidthHandlePoint.
					tailSegment2.setLine( balloonSegment.startPoint() );
					result.add( tailSegment2 );
					// Set segment for balloon to result
					result.add( balloonSegment );
				}
				else {
					// Fit amount of angle of tail width base angle
					final float adjustedTailWidthBaseAngle = adjustTailWidthBaseAngleWithBalloonType( balloonType, tailBasePosition, tailWidthBaseAngle );
					// Create segment for balloon divided by two
					final DrSgSegment balloonSegment = DrSgSegment.newSegmentWithFamily( segmentFamilyModel );
					// The width is first limited so the tail lines stay outside the circle, then
					// the arc is left open by that amount on each side of the tip direction.
					balloonSegment.setIsBoundable( false );
					// Runs from tail angle plus width to tail angle minus width. For example, a
					// tip at 90 degrees with width 10 gives an arc from 100 to 80, leaving a
					// 20-degree opening.
					balloonSegment.setCircleArcInDegrees(
							BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, tailAngle + adjustedTailWidthBaseAngle, tailAngle - adjustedTailWidthBaseAngle,
							true );
					// Create segment for line segments from end point of balloon to tail position as point
					final DrSgSegment tailSegment1 = DrSgSegment.newSegmentWithFamily( segmentFamilyModel );
					tailSegment1.setIsBoundable( false );
					// Line from the arc end to the tip. The tip is still in base units here and is
					// transformed together with the others below.
					tailSegment1.setLine( balloonSegment.endPoint(), tailBasePosition );
					result.add( tailSegment1 );
					// Create segment for return line segments from tail position to start point of balloon as point
					final DrSgSegment tailSegment2 = DrSgSegment.newSegmentWithFamily( segmentFamilyModel );
					tailSegment2.setIsBoundable( false );
					// Built from the arc start point, closing the tail opening back at the arc.
					tailSegment2.setLine( balloonSegment.startPoint() );
					result.add( tailSegment2 );
					// Set segment for balloon to result
					result.add( balloonSegment );
				}
				break;
			}
			// Non-ELLIPSE types are logged and get only the corner segment, so the list has 1
			// element.
			default:
				// error
				DrUtLogger.error( 0, null );
				break;
		}
		// Apply transform to segments
		if ( !IOSUtil.CGAffineTransformIsIdentity( transform ) ) {
			// Apply actual size transform
			for ( final DrSgSegment segment: result ) {
				// Every segment, including the hidden corner, is moved into bounds coordinates. An
				// identity transform skips this loop.
				segment.applyTransform( transform );
			}
		}
		return result;
	}

	/**
	 * Builds a throwaway path: temporary segments with a null family are added to a new Path and
	 * then destroyed.
	 */
	private static Path createPathWithBalloonType(
			final DrBalloonType balloonType, final PointF tailBasePosition, final float tailWidthBaseAngle,
			final Matrix transform ) {
		// Create path from newly created segments
		final ArrayList< DrSgSegment > segments =
				createSegmentsWithBalloonType( balloonType, tailBasePosition, tailWidthBaseAngle, transform, null );
		final Path newPath = new Path();
		// Add segments
		final PointF lastPoint = new PointF( Float.MAX_VALUE, Float.MAX_VALUE );
		for ( final DrSgSegment segment: segments ) {
			// lastPoint starts at Float.MAX_VALUE so the first segment cannot match it. addToPath
			// updates it as segments are appended.
			segment.addToPath( newPath, lastPoint );
			segment.destroy();
		}
		return newPath;
	}

	/**
	 * Returns a new matrix, leaving m_transform untouched. The highlight and check paths use this
	 * for bounds other than the current ones.
	 */
	private static Matrix getTransformToBounds( final RectEx bounds ) {
		final Matrix transform = new Matrix();
		getTransformToBounds( bounds, transform );
		return transform;
	}

	private static void getTransformToBounds( final RectEx bounds, final Matrix transform ) {
		// Calculate transform matrix
		transform.setTranslate( IOSUtil.CGRectGetMidX( bounds ), IOSUtil.CGRectGetMidY( bounds ) );
		// The scale is applied before the translation: a base point is scaled first and then moved
		// to the bounds centre. For bounds (10,20,200,100), the base point (50,0) maps to
		// (210,70).
		transform.preScale( bounds.width / BASE_SHAPE_BOUNDS.width, bounds.height / BASE_SHAPE_BOUNDS.height );
	}

	/**
	 * The tip direction in degrees, measured from (50,0), the circle's angle-zero point. For
	 * example, a negative result of -90 becomes 270.
	 */
	private static float tailAngleFromBasePosition( final PointF tailBasePosition ) {
		// Calculate angle from origin(0) of side of circle to base position
		float tailAngle = DrUtMathUtility.angleInDegreesMadeByVector(
				IOSUtil.CGPointMake( BASE_SHAPE_CENTER.x + BASE_SHAPE_RADIUS, BASE_SHAPE_CENTER.y ), tailBasePosition );
		// Adjust by using 360 degree if result was negative
		if ( tailAngle < 0.0f ) {
			tailAngle += 360.0f;
		}
		// Return adjusted tail angle
		return tailAngle;
	}

	private static boolean checkInnerTailBasePosition( final PointF tailBasePosition, final DrBalloonType balloonType ) {
		switch ( balloonType ) {
			case ELLIPSE: {
				final float distance = DrUtPathUtility.getDistanceBetweenPoints( BASE_SHAPE_CENTER, tailBasePosition );
				// A tip within radius 50, or nearly on it (precision 5), counts as inside. For
				// example, (30,40) at distance 50 is inside, and (60,80) at distance 100 is
				// outside.
				return ( ( distance <= BASE_SHAPE_RADIUS ) || DrUtMathUtility.checkEquality( distance, BASE_SHAPE_RADIUS, 5 ) );
			}
			default:
				break;
		}
		// error
		DrUtLogger.error( 0, null );
		// For a type other than ELLIPSE the error is logged and the tip is treated as outside.
		return false;
	}

	/**
	 * Same test for a point in bounds coordinates, converted to base units with the inverse of a
	 * fresh transform for segmentBounds.
	 */
	private static boolean checkInnerTailPosition( final PointF tailPosition, final DrBalloonType balloonType, final RectEx segmentBounds ) {
		// Return result of checking tail base position
		return checkInnerTailBasePosition( IOSUtil.CGPointApplyAffineTransform( tailPosition, IOSUtil.CGAffineTransformInvert( getTransformToBounds( segmentBounds ) ) ), balloonType );
	}

	/**
	 * Limits a half-width for a tip outside the circle. Tangent points from the tip lie acos(50 /
	 * distance) either side of its direction, so a wider opening would send the tail lines across
	 * the circle.
	 */
	private static float adjustTailWidthBaseAngleWithBalloonType(
			final DrBalloonType balloonType, final PointF tailBasePosition, final float tailWidthBaseAngle ) {
		// Return as is if tail is inside of balloon
		if ( checkInnerTailBasePosition( tailBasePosition, balloonType ) ) {
			return tailWidthBaseAngle;
		}
		// Return as zero if to angle and from angle are same, checks angle is 0.0 or 360.0
		final float adjustedTailWidthBaseAngle = DrUtMathUtility.adjustDegree( tailWidthBaseAngle );
		// A width that normalizes to about 0 degrees (0 or 360) collapses to 0, so the arc is not
		// left open.
		if ( DrUtMathUtility.checkEquality( adjustedTailWidthBaseAngle, 0.0f, 5 ) ) {
			return 0.0f;
		}
		// Limit tail width base angle so that tail does not go inside of balloon
		switch ( balloonType ) {
			// For example, a tip at distance 100 allows 60 degrees, so 22.5 passes unchanged; a
			// tip at distance 52 allows about 15.9, so 22.5 becomes 15.9.
			case ELLIPSE: {
				// Calculate max angle which do not inside of balloon
				final float excludedMaxAngle =
						DrUtMathUtility.degreeFromRadian( (float) Math.acos( BASE_SHAPE_RADIUS / DrUtPathUtility.getDistanceBetweenPoints( BASE_SHAPE_CENTER, tailBasePosition ) ) );
				// Check and adjust by using excluded max angle
				return ( excludedMaxAngle < tailWidthBaseAngle ) ? excludedMaxAngle : tailWidthBaseAngle;
			}
			default:
				break;
		}
		// error
		DrUtLogger.error( 0, null );
		return tailWidthBaseAngle;
	}

	/**
	 * Maps an index to a handle type with the width handle first. Both enabled: 0 is width and 1
	 * is position. Only position enabled: 0 is position. Neither enabled, or any other index:
	 * NONE.
	 */
	private static DrBalloonShapeHandleType handleTypeFromHandleIndex(
			final int handleIndex, final boolean tailPositionHandleEnablement, final boolean tailWidthHandleEnablement ) {
		switch ( handleIndex ) {
			// With only position enabled, index 0 goes to the position handle, matching the count
			// of 1 from extraHandleCount_.
			case 0:
				if ( tailWidthHandleEnablement ) {
					return DrBalloonShapeHandleType.TAIL_WIDTH;
				}
				else if ( tailPositionHandleEnablement ) {
					return DrBalloonShapeHandleType.TAIL_POSITION;
				}
				break;
			// Index 1 exists only when both handles are enabled.
			case 1:
				if ( tailWidthHandleEnablement && tailPositionHandleEnablement ) {
					return DrBalloonShapeHandleType.TAIL_POSITION;
				}
				break;
			default:
				break;
		}
		return DrBalloonShapeHandleType.NONE;
	}

	/**
	 * Zero values are left out, and readers treat a missing key as 0. For example, a tip (0,30)
	 * with angle 0 gives just {"y": 30}.
	 */
	private static HashMap< String, Number > variationFromTailBasePosition(
			final PointF tailBasePosition, final float tailWidthBaseAngle ) {
		// Create variation
		final HashMap< String, Number > variation = new HashMap< String, Number >();
		// Add coordinates of position if it is not zero
		if ( tailBasePosition.x != 0.0f ) {
			// Stored as boxed Float values.
			variation.put( VARIATION_KEY_TAIL_BASE_POSITION_X, tailBasePosition.x );
		}
		if ( tailBasePosition.y != 0.0f ) {
			variation.put( VARIATION_KEY_TAIL_BASE_POSITION_Y, tailBasePosition.y );
		}
		// Add angle if it is not zero
		if ( tailWidthBaseAngle != 0.0f ) {
			variation.put( VARIATION_KEY_TAIL_WIDTH_BASE_ANGLE, tailWidthBaseAngle );
		}
		return variation;
	}

	/**
	 * Returns a fresh point. A missing coordinate stays 0, matching the omission rule of
	 * variationFromTailBasePosition.
	 */
	private static PointF tailBasePositionFromVariation( final Map< String, Number > variation ) {
		// Create position
		final PointF tailBasePosition = IOSUtil.CGPointZero();
		// Check variation for tail base position
		Number value = variation.get( VARIATION_KEY_TAIL_BASE_POSITION_X );
		// A null variation map is not checked here; callers must pass a map.
		if ( value != null ) {
			tailBasePosition.x = value.floatValue();
		}
		value = variation.get( VARIATION_KEY_TAIL_BASE_POSITION_Y );
		if ( value != null ) {
			tailBasePosition.y = value.floatValue();
		}
		// Return base position
		return tailBasePosition;
	}

	private static float tailWidthBaseAngleFromVariation( final Map< String, Number > variation ) {
		final Number value = variation.get( VARIATION_KEY_TAIL_WIDTH_BASE_ANGLE );
		// A missing key means angle 0, which is the value that was omitted when the map was built.
		return ( value != null ) ? value.floatValue() : 0.0f;
	}

	/**
	 * ELLIPSE is the default, so it is removed from the model rather than written;
	 * initWithTranslate_ restores it from the fallback.
	 */
	private static void saveBalloonTypeToModel( final IModel model, final DrBalloonType balloonType ) {
		if ( model == null ) {
			return;
		}
		// Set property if it is not default value
		if ( balloonType != DrBalloonType.ELLIPSE ) {
			// The enum is passed as an int property, mirroring intPropertyForName in
			// initWithTranslate_.
			DrAcModel.setIntPropertyForName( MODEL_PROPERTY_BALLOON_TYPE, balloonType, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_BALLOON_TYPE, model );
		}
	}

	/**
	 * 0 is the default read back in initWithTranslate_, so only non-zero coordinates are written.
	 * The Y and angle helpers below follow the same rule.
	 */
	private static void saveTailBasePositionXToModel( final IModel model, final float tailBasePositionX ) {
		if ( model == null ) {
			return;
		}
		// Delete property if it is default value
		if ( tailBasePositionX != 0.0f ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_TAIL_BASE_POSITION_X, tailBasePositionX, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_BASE_POSITION_X, model );
		}
	}

	private static void saveTailBasePositionYToModel( final IModel model, final float tailBasePositionY ) {
		if ( model == null ) {
			return;
		}
		// Delete property if it is default value
		if ( tailBasePositionY != 0.0f ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_TAIL_BASE_POSITION_Y, tailBasePositionY, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_BASE_POSITION_Y, model );
		}
	}

	private static void saveTailWidthBaseAngleToModel( final IModel model, final float tailWidthBaseAngle ) {
		if ( model == null ) {
			return;
		}
		// Delete property if it is default value
		if ( tailWidthBaseAngle != 0.0f ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_TAIL_WIDTH_BASE_ANGLE, tailWidthBaseAngle, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_WIDTH_BASE_ANGLE, model );
		}
	}

	/**
	 * These flags default to true, so only false is written and true removes the key. The
	 * width-handle and preserve helpers follow the same rule.
	 */
	private static void saveTailPositionHandleEnablementToModel( final IModel model, final boolean tailPositionHandleEnablement ) {
		if ( model == null ) {
			return;
		}
		// Delete property if it is default value
		if ( !tailPositionHandleEnablement ) {
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT, tailPositionHandleEnablement, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT, model );
		}
	}

	private static void saveTailWidthHandleEnablementToModel( final IModel model, final boolean tailWidthHandleEnablement ) {
		if ( model == null ) {
			return;
		}
		// Delete property if it is default value
		if ( !tailWidthHandleEnablement ) {
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT, tailWidthHandleEnablement, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT, model );
		}
	}

	private static void savePreservePropertiesToModel( final IModel model, final boolean preserveProperties ) {
		if ( model == null ) {
			return;
		}
		// Delete property if it is default value
		if ( !preserveProperties ) {
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_PRESERVE_PROPERTIES, preserveProperties, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_PRESERVE_PROPERTIES, model );
		}
	}

	@Override
	protected boolean editExtraHandleWithVariationAlways_() {
		return true;
	}

	/**
	 * Persisted through model key "b". ELLIPSE is the default and is never written.
	 */
	public enum DrBalloonType {
		ELLIPSE,
		RECTANGLE
	}

} // end of class DrBalloonShapeElement
