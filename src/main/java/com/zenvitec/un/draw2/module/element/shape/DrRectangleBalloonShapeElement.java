/*
 * Models a rectangular speech balloon as twelve path segments: an invisible diagonal across the
 * bounds, a rounded rectangle traced clockwise on screen, and a triangular tail whose tip is
 * m_tailPosition. The tip, tail width, corner size, handle switches and preserve flag live in
 * fields mirrored to the model under one-letter keys, and keys holding the default value are
 * removed. createSegmentsWithSegmentBounds builds every segment list. applyTailPosition copies a
 * fresh list onto the existing segments, and adoptPropertiesFromSegments reads the properties back
 * from them. Resizing, the up to three extra handles and their variations express positions in a
 * 100 by 100 base box centred on the origin, so a tail keeps its relative place in new bounds.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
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
import java.util.List;
import java.util.Map;

public class DrRectangleBalloonShapeElement extends DrSegmentalShapeElement {
	/**
	 * One-letter keys for the balloon properties in the model. initWithTranslate_ reads them with
	 * zero or true as the default, and the save helpers remove a key whose value equals that
	 * default.
	 */
	static final String MODEL_PROPERTY_TAIL_POSITION_X						= "x"; //$NON-NLS-1$
	static final String MODEL_PROPERTY_TAIL_POSITION_Y						= "y"; //$NON-NLS-1$
	static final String MODEL_PROPERTY_TAIL_WIDTH							= "d"; //$NON-NLS-1$
	static final String MODEL_PROPERTY_CORNER_WIDTH							= "w"; //$NON-NLS-1$
	static final String MODEL_PROPERTY_CORNER_HEIGHT						= "h"; //$NON-NLS-1$
	static final String MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT		= "o"; //$NON-NLS-1$
	static final String MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT			= "i"; //$NON-NLS-1$
	static final String MODEL_PROPERTY_CORNER_RADIUS_HANDLE_ENABLEMENT		= "c"; //$NON-NLS-1$
	static final String MODEL_PROPERTY_PRESERVE_PROPERTIES					= "r"; //$NON-NLS-1$
	
	/**
	 * Prefixes for the command manager's extra data names. Each is joined with the element's id
	 * string, so every balloon keeps its own entries; setUid and the lazy name getters build the
	 * joined names.
	 */
	static final String EXTRA_DATA_NAME_PREFIX_BASE_TAIL_POSITION_X			= "Ex!"; //$NON-NLS-1$
	static final String EXTRA_DATA_NAME_PREFIX_BASE_TAIL_POSITION_Y			= "Ey!"; //$NON-NLS-1$
	static final String EXTRA_DATA_NAME_PREFIX_NORMALIZED_TAIL_WIDTH		= "Ed!"; //$NON-NLS-1$
	static final String EXTRA_DATA_NAME_PREFIX_NORMALIZED_CORNER_WIDTH		= "Ew!"; //$NON-NLS-1$
	static final String EXTRA_DATA_NAME_PREFIX_NORMALIZED_CORNER_HEIGHT		= "Eh!"; //$NON-NLS-1$
	
	/**
	 * Keys of a handle variation map. Positions are stored in base-box coordinates and sizes are
	 * divided by the content scale. Entries whose value is zero are left out, and the readers
	 * treat a missing entry as zero.
	 */
	static final String VARIATION_KEY_BASE_TAIL_POSITION_X					= "x"; //$NON-NLS-1$
	static final String VARIATION_KEY_BASE_TAIL_POSITION_Y					= "y"; //$NON-NLS-1$
	static final String VARIATION_KEY_NORMALIZED_TAIL_WIDTH				= "d"; //$NON-NLS-1$
	static final String VARIATION_KEY_NORMALIZED_CORNER_WIDTH				= "w"; //$NON-NLS-1$
	static final String VARIATION_KEY_NORMALIZED_CORNER_HEIGHT				= "h"; //$NON-NLS-1$
	
	//--------------------------------------------------------------------------------
	// #region private variable
	private PointF						m_tailPosition;
	/**
	 * Tail width along the edge the tail leaves from. constructWithSegmentBounds caps it at 20% of
	 * that edge and sets it to zero for an INSIDE tail.
	 */
	private float						m_tailWidth;
	/**
	 * Edge that carries the tail base, derived from m_tailPosition and the bounds by
	 * getTailAreaForTailPosition. It selects the segment layout and the handle ranges, so it is
	 * recomputed whenever the tip or the bounds change.
	 */
	private DrRectangleBalloonTailArea	m_tailArea;
	/**
	 * Corner radii as width and height. Segment construction scales both down together when either
	 * exceeds 17% of its axis, and treats a zero in either dimension as sharp corners.
	 */
	private SizeF						m_cornerSize;
	/**
	 * Handle switches. Each enabled switch adds one extra handle, ordered corner radius, tail
	 * width, tail position by handleTypeFromHandleIndex.
	 */
	private boolean						m_tailPositionHandleEnablement;
	private boolean						m_tailWidthHandleEnablement;
	private boolean						m_cornerRadiusHandleEnablement;
	/**
	 * Decides whether a resize keeps the tail's absolute position and width (true) or scales them
	 * with the box (false).
	 */
	private boolean						m_preserveProperties;
	
	/**
	 * Maps base-box points to the current segment bounds; the field below holds its inverse.
	 * updateTransformsWidthSegmentBounds keeps the pair in step with the bounds.
	 */
	private Matrix						m_baseBoundsToSegmentBounds;
	private Matrix						m_segmentBoundsToBaseBounds;
	
	/**
	 * Cached extra data names, each a prefix plus the id string. setUid fills or clears them, and
	 * the lazy getters rebuild a name when it is null and an id exists.
	 */
	private String						m_extraDataNameForBaseTailPositionX;
	private String						m_extraDataNameForBaseTailPositionY;
	private String						m_extraDataNameForNormalizedTailWidth;
	private String						m_extraDataNameForNormalizedCornerWidth;
	private String						m_extraDataNameForNormalizedCornerHeight;
	
	// #endregion private variable
	
	//--------------------------------------------------------------------------------
	// #region public property
	public boolean tailPositionHandleEnablement() {
		// Each of these getters logs and returns false once the element is destroyed, instead of
		// reading its field.
		if ( isDestroyed() ) {
			DrUtLogger.error( 0, null );
			
			return false;
		}
		
		return ( m_tailPositionHandleEnablement );
	}
	
	public boolean tailWidthHandleEnablement() {
		if ( isDestroyed() ) {
			DrUtLogger.error( 0, null );
			
			return false;
		}
		
		return ( m_tailWidthHandleEnablement );
	}
	
	public boolean cornerRadiusHandleEnablement() {
		if ( isDestroyed() ) {
			DrUtLogger.error( 0, null );
			
			return false;
		}
		
		return ( m_cornerRadiusHandleEnablement );
	}
	
	public boolean preserveProperties() {
		if ( isDestroyed() ) {
			DrUtLogger.error( 0, null );
			
			return false;
		}
		
		return ( m_preserveProperties );
	}
	
	// #endregion public property
	
	//--------------------------------------------------------------------------------
	// #region public property override
	@Override
	public void setUid( DrUtId uid ) {
		// The base class stores the id first, so uid() below reads the new value. The five names
		// are rebuilt from its string form; a null id, or one with no string form, clears them.
		super.setUid( uid );
		
		if ( uid() != null ) {
			String idString = DrUtIdGenerator.stringFromId( uid() );
			if ( idString != null ) {
				m_extraDataNameForBaseTailPositionX			= EXTRA_DATA_NAME_PREFIX_BASE_TAIL_POSITION_X + idString;
				m_extraDataNameForBaseTailPositionY			= EXTRA_DATA_NAME_PREFIX_BASE_TAIL_POSITION_Y + idString;
				m_extraDataNameForNormalizedTailWidth		= EXTRA_DATA_NAME_PREFIX_NORMALIZED_TAIL_WIDTH + idString;
				m_extraDataNameForNormalizedCornerWidth		= EXTRA_DATA_NAME_PREFIX_NORMALIZED_CORNER_WIDTH + idString;
				m_extraDataNameForNormalizedCornerHeight	= EXTRA_DATA_NAME_PREFIX_NORMALIZED_CORNER_HEIGHT + idString;
			} else {
				DrUtLogger.error( 0, null );
				
				m_extraDataNameForBaseTailPositionX			= null;
				m_extraDataNameForBaseTailPositionY			= null;
				m_extraDataNameForNormalizedTailWidth		= null;
				m_extraDataNameForNormalizedCornerWidth		= null;
				m_extraDataNameForNormalizedCornerHeight	= null;
			}
		} else {
			m_extraDataNameForBaseTailPositionX			= null;
			m_extraDataNameForBaseTailPositionY			= null;
			m_extraDataNameForNormalizedTailWidth		= null;
			m_extraDataNameForNormalizedCornerWidth		= null;
			m_extraDataNameForNormalizedCornerHeight	= null;
		}
	}
	// #endregion public property override
	
	//--------------------------------------------------------------------------------
	// #region public method override
	protected boolean initWithTranslate_( float translateX, float translateY, float scaleWidth, float scaleHeight,
										  boolean reverseX, boolean reverseY, float contentScale ) {
		// Defaults are set before the segment check, so these fields are never left null even when
		// there are no segments. Model values then override them.
		m_tailPosition						= IOSUtil.CGPointZero();
		m_tailWidth							= 0.0f;
		m_tailArea							= DrRectangleBalloonTailArea.INSIDE;
		m_cornerSize						= IOSUtil.CGSizeZero();
		m_tailPositionHandleEnablement		= true;
		m_tailWidthHandleEnablement			= true;
		m_cornerRadiusHandleEnablement		= true;
		m_preserveProperties				= true;
		
		m_baseBoundsToSegmentBounds			= IOSUtil.CGAffineTransformIdentity;
		m_segmentBoundsToBaseBounds			= IOSUtil.CGAffineTransformIdentity;
		
		// With no segments nothing can be derived, so the fields keep their defaults.
		if ( segmentCount() == 0 ) {
			return ( false );
		}
		
		// When a key is absent, each read falls back to the default just assigned. This is how a
		// zero or true value comes back after the save helpers removed its key.
		if ( model() != null ) {
			m_tailPosition.x					= DrAcModel.floatPropertyForName( MODEL_PROPERTY_TAIL_POSITION_X, m_tailPosition.x, model() );
			m_tailPosition.y 					= DrAcModel.floatPropertyForName( MODEL_PROPERTY_TAIL_POSITION_Y, m_tailPosition.y, model() );
			m_tailWidth							= DrAcModel.floatPropertyForName( MODEL_PROPERTY_TAIL_WIDTH, m_tailWidth, model() );
			m_cornerSize.width					= DrAcModel.floatPropertyForName( MODEL_PROPERTY_CORNER_WIDTH, m_cornerSize.width, model() );
			m_cornerSize.height					= DrAcModel.floatPropertyForName( MODEL_PROPERTY_CORNER_HEIGHT, m_cornerSize.height, model() );
			m_tailPositionHandleEnablement		= DrAcModel.boolPropertyForName( MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT, m_tailPositionHandleEnablement, model() );
			m_tailWidthHandleEnablement			= DrAcModel.boolPropertyForName( MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT, m_tailWidthHandleEnablement, model() );
			m_cornerRadiusHandleEnablement		= DrAcModel.boolPropertyForName( MODEL_PROPERTY_CORNER_RADIUS_HANDLE_ENABLEMENT, m_cornerRadiusHandleEnablement, model() );
			m_preserveProperties				= DrAcModel.boolPropertyForName( MODEL_PROPERTY_PRESERVE_PROPERTIES, m_preserveProperties, model() );
		}
		
		// Area and transforms are first derived from the model values. adoptPropertiesFromSegments
		// then reconciles them with the loaded segments.
		m_tailArea = getTailAreaForTailPosition( m_tailPosition, segmentBounds() );
		
		updateTransformsWidthSegmentBounds( segmentBounds() );
		
		// Segment geometry wins over model values that differ beyond checkEquality's precision.
		// The exception is where the segments hold a capped width or corner and the model holds a
		// larger one.
		adoptPropertiesFromSegments();
		
		return ( false );
	}
	// #endregion public method override
	
	//--------------------------------------------------------------------------------
	// #region protected method override
	protected DrShapeType shapeType_() {
		return ( DrShapeType.RECTANGLE_BALLOON_SHAPE );
	}
	
	/**
	 * Moves the balloon into new segment bounds. The state before and after the change is recorded
	 * as extra data and as model replacements. Tail and corner values come either from stored
	 * extra data or from scaling rules chosen by edit type, content scale and size change. The
	 * segments are then rewritten in place.
	 */
	protected void applySegmentBounds_( RectEx segmentBounds, float usingContentScale ) {
		// Check
		if ( segmentCount() == 0 ) {
			return;
		}
		
		DrCommandManager						commandManager;
		PointF									tailPosition;
		float									tailWidth;
		SizeF									cornerSize;
		
		// Extra data is written only when the command manager accepts it. Values recorded here,
		// before the change, pass true as the first flag; those recorded after applyTailPosition
		// pass false.
		commandManager = context().commandManager();
		if ( commandManager.extraDataAcceptability() ) {
			float	extraDataContentScale;
			PointF	extraDataBaseTailPosition;
			
			// Converts the stored sizes to the content scale used for this call. With
			// contentScale() 2 and usingContentScale 1 the factor is 2, so a tail width of 10 is
			// recorded as 5.
			extraDataContentScale = contentScale() / usingContentScale;
			
			// The tip is stored in base-box coordinates, mapped with the transform of the bounds
			// before the change, so it can be placed again in any later bounds.
			extraDataBaseTailPosition = IOSUtil.CGPointApplyAffineTransform( m_tailPosition, m_segmentBoundsToBaseBounds );
			commandManager.setExtraDataPropertyForName( extraDataNameForBaseTailPositionX(), extraDataBaseTailPosition.x, true, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForBaseTailPositionY(), extraDataBaseTailPosition.y, true, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForNormalizedTailWidth(), ( m_tailWidth / extraDataContentScale ), true, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForNormalizedCornerWidth(), ( m_cornerSize.width / extraDataContentScale ), true, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForNormalizedCornerHeight(), ( m_cornerSize.height / extraDataContentScale ), true, false );
		}
		
		// Model replacement values from before the change. The matching calls with false after
		// applyTailPosition register the results.
		if ( canRegisterReplacementsOfModel() ) {
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_POSITION_X, m_tailPosition.x, true );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_POSITION_Y, m_tailPosition.y, true );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_WIDTH, m_tailWidth, true );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_CORNER_WIDTH, m_cornerSize.width, true );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_CORNER_HEIGHT, m_cornerSize.height, true );
		}
		
		// The five stored values are read back whether or not this call wrote any. Each must come
		// back as a Number for the restore path below.
		Number	numberBaseTailPositionX = CmUtils.as( commandManager.getExtraDataPropertyForName( extraDataNameForBaseTailPositionX(), false ), Number.class );
		Number	numberBaseTailPositionY = CmUtils.as( commandManager.getExtraDataPropertyForName( extraDataNameForBaseTailPositionY(), false ), Number.class );
		Number	numberNormalizedTailWidth = CmUtils.as( commandManager.getExtraDataPropertyForName( extraDataNameForNormalizedTailWidth(), false ), Number.class );
		Number	numberNormalizedCornerWidth = CmUtils.as( commandManager.getExtraDataPropertyForName( extraDataNameForNormalizedCornerWidth(), false ), Number.class );
		Number	numberNormalizedCornerHeight = CmUtils.as( commandManager.getExtraDataPropertyForName( extraDataNameForNormalizedCornerHeight(), false ), Number.class );
		
		// Restoring needs all five values. The base tip is mapped through a transform built from
		// the new bounds, not the cached one, so the tip lands at the same relative place. If any
		// value is missing, the tail and corners are recomputed from the current fields instead.
		if ( numberBaseTailPositionX != null && numberBaseTailPositionY != null &&
			 numberNormalizedTailWidth != null && 
			 numberNormalizedCornerWidth != null && numberNormalizedCornerHeight != null ) {
			// 追加データから復元
			tailPosition = IOSUtil.CGPointApplyAffineTransform( IOSUtil.CGPointMake( numberBaseTailPositionX.floatValue(), numberBaseTailPositionY.floatValue() ),
					baseBoundsToSegmentBounds( segmentBounds ) );
			
			// Stored sizes are per unit of content scale, so multiplying by contentScale() gives
			// the current size: a stored 5 at scale 2 gives 10.
			tailWidth = numberNormalizedTailWidth.floatValue() * contentScale();
			
			cornerSize = IOSUtil.CGSizeMake( (numberNormalizedCornerWidth.floatValue() * contentScale()),
											 (numberNormalizedCornerHeight.floatValue() * contentScale()) );
		} else {
			// プロパティー補正
			DrEditContext	editContext;
			PointF			tailPositionDifference;
			SizeF			cornerSizeScale;
			float			tailWidthScale;
			
			// The element's own edit context takes precedence. Otherwise the interaction's context
			// is used, after its variation is refreshed from this element's rect and angle.
			editContext = editContext();
			if ( editContext == null ) {
				editContext = context().editContextOfInteraction();
				if ( editContext != null ) {
					editContext.updateVariationForRectInDegrees( rect(), angleInDegrees() );
				}
			}
			
			// Default offset of the tip from the old bounds centre. Adding it to the new centre at
			// the end moves the tail together with the box, which is what the plain-move case
			// keeps.
			tailPositionDifference = IOSUtil.CGPointMake( ( m_tailPosition.x - IOSUtil.CGRectGetMidX( segmentBounds() ) ),
														  ( m_tailPosition.y - IOSUtil.CGRectGetMidY( segmentBounds() ) ) );
			// Corners keep their size unless a branch below sets a uniform scale.
			cornerSizeScale = IOSUtil.CGSizeMake( 1.0f, 1.0f );
			
			if ( editContext != null ) {
				// The edit context decides the offset, corner scale and tail width scale from its
				// edit type. The reversal flags passed are the element's current ones.
				tailWidthScale = checkPropertyVariationsWithSegmentBounds( segmentBounds, editContext, tailPositionDifference, cornerSizeScale, isReversingX(), isReversingY() );
			} else {
				// Uniform scaling is detected by a content scale other than 1 and an unchanged
				// aspect ratio, compared by cross-multiplication: 100x50 to 200x100 gives 100·100
				// = 50·200. Offset, corners and tail width then all scale by usingContentScale.
				if ( (usingContentScale != 1.0f) &&
					 DrUtMathUtility.checkEquality( (segmentBounds().width * segmentBounds.height), (segmentBounds().height * segmentBounds.width), 5 ) ) {
					// 拡大・縮小
					tailPositionDifference.x = ( (m_tailPosition.x - IOSUtil.CGRectGetMidX( segmentBounds() )) * usingContentScale );
					// Example: a tip offset of (-70, 10) with usingContentScale 2 becomes (-140,
					// 20), and a 12-wide tail becomes 24.
					tailPositionDifference.y = ( (m_tailPosition.y - IOSUtil.CGRectGetMidY( segmentBounds() )) * usingContentScale );
					
					cornerSizeScale.width = usingContentScale;
					cornerSizeScale.height = usingContentScale;
					
					tailWidthScale = usingContentScale;
				} else if ( !DrUtMathUtility.checkEquality( IOSUtil.sizeOf( segmentBounds ), IOSUtil.sizeOf( segmentBounds() ), 5 ) ) {
					// サイズ変更
					if ( m_preserveProperties ) {
						// Preserving keeps the tail width. Without reversal, the offset is
						// measured from the new centre with the unchanged tip, so the tip stays at
						// its absolute position while the box changes around it.
						tailWidthScale = 1.0f;
					
						if ( !isReversingX() && !isReversingY() ) {
							tailPositionDifference.x = ( m_tailPosition.x - IOSUtil.CGRectGetMidX( segmentBounds ) );
							tailPositionDifference.y = ( m_tailPosition.y - IOSUtil.CGRectGetMidY( segmentBounds ) );
						} else {
							PointF tailPositionTmp;
							
							// With reversal, the tip goes out through the element's current
							// transform and comes back through the inverse of the new bounds'
							// transform, so it follows the mirrored frame.
							tailPositionTmp = IOSUtil.CGPointApplyAffineTransform( m_tailPosition, transform() );
							tailPositionTmp = IOSUtil.CGPointApplyAffineTransform( tailPositionTmp,
									IOSUtil.CGAffineTransformInvert( DrSegmentalShapeElement.transformForSegmentBounds( segmentBounds, angleInRadians(), isReversingX(), isReversingY() ) ) );
							
							tailPositionDifference.x = ( tailPositionTmp.x - IOSUtil.CGRectGetMidX( segmentBounds ) );
						    tailPositionDifference.y = ( tailPositionTmp.y - IOSUtil.CGRectGetMidY( segmentBounds ) );
						}
					} else {
						float	tmpScaleX;
						float	tmpScaleY;
						
						// Without preserving, the offset scales per axis. 100x100 to 200x50 gives
						// factors 2 and 0.5, which turn an offset of (-80, 10) into (-160, 5).
						tmpScaleX = ( segmentBounds.width / segmentBounds().width );
						tmpScaleY = ( segmentBounds.height / segmentBounds().height );
					
						tailPositionDifference.x = ( (m_tailPosition.x - IOSUtil.CGRectGetMidX( segmentBounds() )) * tmpScaleX );
						tailPositionDifference.y = ( (m_tailPosition.y - IOSUtil.CGRectGetMidY( segmentBounds() )) * tmpScaleY );
						
						// The tail width scales along the edge it sits on: by height for left and
						// right, by width for upper and lower. An INSIDE tail keeps its width. In
						// the example above, a left tail 20 wide becomes 10.
						switch ( m_tailArea ) {
							case LEFT_SIDE:
							case RIGHT_SIDE :
								tailWidthScale = tmpScaleY;
								break ;
							
							case UPPER_SIDE:
							case LOWER_SIDE :
								tailWidthScale = tmpScaleX;
								break ;
							
							default :
								tailWidthScale = 1.0f;
								break ;
						}
					}
				} else {
					// 移動のみ
					tailWidthScale = 1.0f;
				}
			}
			
			// The new tip is the new centre plus the chosen offset. Widths and corners apply the
			// chosen scales to the values held before the change.
			tailPosition = IOSUtil.CGPointMake( (IOSUtil.CGRectGetMidX( segmentBounds ) + tailPositionDifference.x),
												(IOSUtil.CGRectGetMidY( segmentBounds ) + tailPositionDifference.y) );
			
			tailWidth = ( m_tailWidth * tailWidthScale );
			
			cornerSize = IOSUtil.CGSizeMake( (m_cornerSize.width * cornerSizeScale.width),
											 (m_cornerSize.height * cornerSizeScale.height) );
		}
		
		// Fields and the tail area are updated, and the segments are rewritten in place. Segment
		// and handle refresh are not requested here.
		applyTailPosition(
			tailPosition,
			tailWidth,
			cornerSize,
			segmentBounds,
			false,
			false
		);
		
		// Transforms are renewed before the after-state is recorded, so the base tip below is
		// computed against the new bounds rather than the old ones.
		updateTransformsWidthSegmentBounds( segmentBounds );
		
		// After-state, divided by contentScale() alone. Each value is exactly what the restore
		// path multiplies back by contentScale().
		if ( commandManager.extraDataAcceptability() ) {
			PointF	extraDataBaseTailPosition;
			
			extraDataBaseTailPosition = IOSUtil.CGPointApplyAffineTransform( m_tailPosition, m_segmentBoundsToBaseBounds );
			commandManager.setExtraDataPropertyForName( extraDataNameForBaseTailPositionX(), extraDataBaseTailPosition.x, false, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForBaseTailPositionY(), extraDataBaseTailPosition.y, false, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForNormalizedTailWidth(), (m_tailWidth / contentScale()), false, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForNormalizedCornerWidth(), (m_cornerSize.width / contentScale()), false, false );
			commandManager.setExtraDataPropertyForName( extraDataNameForNormalizedCornerHeight(), (m_cornerSize.height / contentScale()), false, false );
		}
		
		if ( canRegisterReplacementsOfModel() ) {
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_POSITION_X, m_tailPosition.x, false );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_POSITION_Y, m_tailPosition.y, false );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_WIDTH, m_tailWidth, false );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_CORNER_WIDTH, m_cornerSize.width, false );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_CORNER_HEIGHT, m_cornerSize.height, false );
		}
	}
	
	/**
	 * Used after the segments change by other means: fields are re-read from the segments first,
	 * then the transforms follow the bounds.
	 */
	protected void applySegments_() {
		// Check
		if ( segmentCount() == 0 ) {
			return;
		}
		
		adoptPropertiesFromSegments();
		
		updateTransformsWidthSegmentBounds( segmentBounds() );
	}
	
	/**
	 * Number of enabled handle switches, from 0 to 3. It matches the indices
	 * handleTypeFromHandleIndex can resolve.
	 */
	protected int extraHandleCount_() {
		if ( segmentCount() == 0 ) {
			return ( 0 );
		}
		
		int extraHandleCount = ( 0 );
		
		if ( m_tailPositionHandleEnablement )	{ extraHandleCount++; }
		if ( m_tailWidthHandleEnablement )		{ extraHandleCount++; }
		if ( m_cornerRadiusHandleEnablement )	{ extraHandleCount++; }
		
		return ( extraHandleCount );
	}
	
	/**
	 * Current position of each handle. A point with Float.MAX_VALUE coordinates is returned when
	 * there are no segments or the index resolves to no handle.
	 */
	protected PointF extraHandlePointAtIndex_( int index ) {
		if ( segmentCount() == 0 ) {
			return ( IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ) );
		}
		
		DrRectangleBalloonShapeHandleType	handleType;
		
		handleType = handleTypeFromHandleIndex( index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement, m_cornerRadiusHandleEnablement );
		
		switch ( handleType ) {
			case TAIL_POSITION :
				return ( m_tailPosition );
			
			case TAIL_WIDTH :
				return ( tailWidthHandlePoint() );
			
			case CORNER_RADIUS :
				return ( cornerRadiusHandlePoint() );
			
			default :
				break ;
		}
		
		DrUtLogger.error( 0, null );
		
		return ( IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ) );
	}
	
	/**
	 * Predicts where a handle would sit for a variation map without rebuilding any segments.
	 * Values are converted back from base-box coordinates and per-scale sizes into the current
	 * bounds.
	 */
	protected PointF extraHandlePointAtIndex_( int index, Map<String, Number> variation ) {
		if ( segmentCount() == 0 ) {
			return ( IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ) );
		}
		
		DrRectangleBalloonShapeHandleType	handleType;
		
		handleType = handleTypeFromHandleIndex( index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement, m_cornerRadiusHandleEnablement );
		
		switch ( handleType ) {
			case TAIL_POSITION :
				// Uses the cached transform, so the prediction is for the bounds last passed to
				// updateTransformsWidthSegmentBounds.
				return ( tailPositionFromVariation( variation, m_baseBoundsToSegmentBounds ) );
			
			case TAIL_WIDTH :
			{
				float	inputTailWidth;
				float	limitedInputTailWidth;
				
				inputTailWidth = tailWidthFromVariation( variation, contentScale() );
				
				// An unchanged width reuses the live segment point, which already includes any
				// clamping done when the segments were built.
				if ( DrUtMathUtility.checkEquality( inputTailWidth, m_tailWidth, 5 ) ) {
					return ( tailWidthHandlePoint() );
				}
				
				// An INSIDE tail has no width range, so the current point is returned after
				// logging.
				if ( m_tailArea == DrRectangleBalloonTailArea.INSIDE ) {
					DrUtLogger.error( 0, null );
					
					return ( tailWidthHandlePoint() );
				}
				
				// The handle sits half a tail width from the tail centre, and that half width is
				// capped by the range from checkTailWidthHandlePointRangeWithSegmentBounds. For
				// example on the left side with min.y 60 and max.y 50, the cap is 60 - 50 = 10, so
				// a 16-wide input gives a half width of 8 and y = 52.
				limitedInputTailWidth = ( inputTailWidth * 0.5f );
				
				PointF	maxHandlePoint = new PointF();
				PointF	minHandlePoint = new PointF();
				
				// The range runs from the tail base centre (minHandlePoint) to the point half the
				// maximum tail width away along the edge (maxHandlePoint).
				checkTailWidthHandlePointRangeWithSegmentBounds( segmentBounds(), m_tailPosition, m_tailArea, maxHandlePoint, minHandlePoint );
				
				switch ( m_tailArea ) {
					case LEFT_SIDE :
					{
						float	limitedInputTailWidthMax = ( minHandlePoint.y - maxHandlePoint.y );
						if ( limitedInputTailWidth > limitedInputTailWidthMax ) {
							limitedInputTailWidth = limitedInputTailWidthMax;
						}
						
						return ( IOSUtil.CGPointMake( IOSUtil.CGRectGetMinX( segmentBounds() ), (minHandlePoint.y - limitedInputTailWidth) ) );
					}
					
					// The right side mirrors the left: the handle lies below the base centre. This
					// matches the first base point, which createSegmentsWithSegmentBounds places
					// at y plus half the width.
					case RIGHT_SIDE :
					{
						float	limitedInputTailWidthMax = ( maxHandlePoint.y - minHandlePoint.y );
						if ( limitedInputTailWidth > limitedInputTailWidthMax ) {
							limitedInputTailWidth = limitedInputTailWidthMax;
						}
						
						return ( IOSUtil.CGPointMake( IOSUtil.CGRectGetMaxX( segmentBounds() ), (minHandlePoint.y + limitedInputTailWidth) ) );
					}
					
					// On the upper edge the handle lies right of the base centre, and on the lower
					// edge left of it. In each case it is the first base point of the segment
					// list.
					case UPPER_SIDE :
					{
						float	limitedInputTailWidthMax = ( maxHandlePoint.x - minHandlePoint.x );
						if ( limitedInputTailWidth > limitedInputTailWidthMax ) {
							limitedInputTailWidth = limitedInputTailWidthMax;
						}
						
						return ( IOSUtil.CGPointMake( (minHandlePoint.x + limitedInputTailWidth), IOSUtil.CGRectGetMinY( segmentBounds() ) ) );
					}
					
					case LOWER_SIDE :
					{
						float	limitedInputTailWidthMax = ( minHandlePoint.x - maxHandlePoint.x );
						if ( limitedInputTailWidth > limitedInputTailWidthMax ) {
							limitedInputTailWidth = limitedInputTailWidthMax;
						}
						
						return ( IOSUtil.CGPointMake( (minHandlePoint.x - limitedInputTailWidth), IOSUtil.CGRectGetMaxY( segmentBounds() ) ) );
					}
					
					default :
					{
						DrUtLogger.error( 1, null ); } break ;
				}
				
				return ( IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ) );
			}
			
			case CORNER_RADIUS :
			{
				SizeF	inputCornerSize;
				
				// Corner sizes stored in the map are multiplied by the content scale.
				inputCornerSize = cornerSizeFromVariation( variation, contentScale() );
				
				if ( DrUtMathUtility.checkEquality( inputCornerSize, m_cornerSize, 5 ) ) {
					return ( cornerRadiusHandlePoint() );
				}
				
				PointF	maxHandlePoint = new PointF();
				PointF	minHandlePoint = new PointF();
				
				// The range is computed for the requested corner size, so that size's aspect ratio
				// sets how wide the corner may grow.
				checkCornerRadiusHandlePointRangeWithSegmentBounds( segmentBounds(), inputCornerSize, maxHandlePoint, minHandlePoint );
				
				// The handle moves along the top edge from the left side, and its distance from
				// the left edge equals the corner width; a width past the limit pins it to
				// maxHandlePoint. Example: with a limit of 8.5, a width of 6 puts the handle 6
				// right of the left edge.
				float	maxCornerWidth = ( maxHandlePoint.x - minHandlePoint.x );
				
				return ( inputCornerSize.width <= maxCornerWidth ?
						 IOSUtil.CGPointMake( (minHandlePoint.x + inputCornerSize.width), minHandlePoint.y ) :
						 maxHandlePoint );
			}
			
			default :
				break ;
		}
		
		DrUtLogger.error( 2, null );
		
		return ( IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ) );
	}
	
	/**
	 * The tail width handle is offered only when the tip lies outside the bounds, where a tail
	 * exists.
	 */
	protected boolean extraHandleEnablementAtIndex_( int index ) {
		if ( segmentCount() == 0 ) {
			return ( false );
		}
		
		DrRectangleBalloonShapeHandleType	handleType;
		
		handleType = handleTypeFromHandleIndex( index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement, m_cornerRadiusHandleEnablement );
		
		switch ( handleType ) {
			case TAIL_POSITION :
				return ( m_tailPositionHandleEnablement );
				
			case TAIL_WIDTH :
			{
				boolean	tailWidthHandleEnablement;
				
				tailWidthHandleEnablement = ( m_tailWidthHandleEnablement && !IOSUtil.CGRectContainsPoint( segmentBounds(), m_tailPosition ) );
				return ( tailWidthHandleEnablement );
			}
			
			case CORNER_RADIUS :
				return ( m_cornerRadiusHandleEnablement );
			
			default :
				break ;
		}
		
		DrUtLogger.error( 0, null );
		
		return ( false );
	}
	
	/**
	 * Snapshot of the property a handle controls, in variation format. Outside collaboration the
	 * other properties stay zero, and zero widths and corner sizes are left out of the map. When
	 * collaborating, all three properties are included.
	 */
	protected Map<String, Number> extraHandleVariationAtIndex_( int index ) {
		if ( segmentCount() == 0 ) {
			return ( null );
		}
		
		DrRectangleBalloonShapeHandleType	handleType;
		PointF								tailPosition;
		float								tailWidth;
		SizeF								cornerSize;
		
		handleType = handleTypeFromHandleIndex( index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement, m_cornerRadiusHandleEnablement );
		
		tailPosition = IOSUtil.CGPointZero;
		tailWidth = 0.0f;
		cornerSize = IOSUtil.CGSizeZero;
		
		switch ( handleType ) {
			case TAIL_POSITION :
			{
				tailPosition = m_tailPosition;
				
				// Outside collaboration the tail width and corners stay zero, so they do not
				// appear in this handle's variation.
				if ( context().isCollaborating() ) {
					tailWidth = m_tailWidth;
					cornerSize = m_cornerSize;
				}
				
				break ;
			}
			
			case TAIL_WIDTH :
			{
				tailWidth = m_tailWidth;
				
				if ( context().isCollaborating() ) {
					tailPosition = m_tailPosition;
					cornerSize = m_cornerSize;
				}
				
				break ;
			}
				
			case CORNER_RADIUS :
			{
				cornerSize = m_cornerSize;
				
				if ( context().isCollaborating() ) {
					tailPosition = m_tailPosition;
					tailWidth = m_tailWidth;
				}
				
				break ;
			}
				
			default :
			{
				DrUtLogger.error( 0, null );
				return ( null );
			}
		}
		
		// The tip is converted with the cached segment-to-base transform, and sizes are divided by
		// the content scale.
		return ( variationFromTailPosition( tailPosition, tailWidth, cornerSize, m_segmentBoundsToBaseBounds, contentScale() ) );
	}
	
	/**
	 * Variation that a drag to point would produce. checkPropertiesForHandlePoint works on copies,
	 * so the element's fields do not change.
	 */
	protected Map<String, Number> extraHandleVariationAtIndex_( int index, PointF point ) {
		if ( segmentCount() == 0 ) {
			return ( null );
		}
		
		PointF	tailPosition;
		float	tailWidth;
		SizeF	cornerSize;
		
		tailPosition = IOSUtil.copy( m_tailPosition );
		tailWidth = m_tailWidth;
		cornerSize = IOSUtil.copy( m_cornerSize );
		
		float	tmpTailWidth;
		
		// Position and corner size are updated inside the copies; the tail width can come back
		// only as the return value.
		tmpTailWidth = checkPropertiesForHandlePoint( point, index, tailPosition, tailWidth, cornerSize );
		
		return ( variationFromTailPosition( tailPosition, tmpTailWidth, cornerSize, m_segmentBoundsToBaseBounds, contentScale() ) );
	}
	
	/**
	 * Applies a handle variation. Outside collaboration only the handle's own property is taken
	 * from the map, and the others keep their current values; when collaborating, all three are
	 * read.
	 */
	protected void setExtraHandleVariation_( Map<String, Number> variation, int index ) {
		if ( segmentCount() == 0 ) {
			return;
		}
		
		PointF									tailPosition;
		float									tailWidth;
		SizeF									cornerSize;
		DrRectangleBalloonShapeHandleType		handleType;
		
		// These start as the field objects themselves. Each case assigns new objects for what it
		// reads, so the comparison below sees unchanged values for the rest.
		tailPosition = m_tailPosition;
		tailWidth = m_tailWidth;
		cornerSize = m_cornerSize;
		
		handleType = handleTypeFromHandleIndex( index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement, m_cornerRadiusHandleEnablement );
		
		switch ( handleType ) {
			case TAIL_POSITION :
			{
				tailPosition	= tailPositionFromVariation( variation, m_baseBoundsToSegmentBounds );
				
				if ( context().isCollaborating() ) {
					tailWidth	= tailWidthFromVariation( variation, contentScale() );
					cornerSize	= cornerSizeFromVariation( variation, contentScale() );
				}
				
				break ;
			}
				
			case TAIL_WIDTH :
			{
				tailWidth		= tailWidthFromVariation( variation, contentScale() );
				
				if ( context().isCollaborating() ) {
					tailPosition	= tailPositionFromVariation( variation, m_baseBoundsToSegmentBounds );
					cornerSize		= cornerSizeFromVariation( variation, contentScale() );
				}
				
				break ;
			}
				
			case CORNER_RADIUS :
			{
				cornerSize		= cornerSizeFromVariation( variation, contentScale() );
				
				if ( context().isCollaborating() ) {
					tailPosition	= tailPositionFromVariation( variation, m_baseBoundsToSegmentBounds );
					tailWidth		= tailWidthFromVariation( variation, contentScale() );
				}
				
				break ;
			}
				
			default :
			{
				DrUtLogger.error( 0, null );
				return;
			}
		}
		
		// Before-values are registered even when nothing changes. The segments are rebuilt only
		// when some value differs beyond checkEquality's precision.
		if ( canRegisterReplacementsOfModel() ) {
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_POSITION_X, m_tailPosition.x, true );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_POSITION_Y, m_tailPosition.y, true );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_WIDTH, m_tailWidth, true );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_CORNER_WIDTH, m_cornerSize.width, true );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_CORNER_HEIGHT, m_cornerSize.height, true );
		}
		
		if ( !DrUtMathUtility.checkEquality( tailPosition, m_tailPosition, 5 ) ||
			 !DrUtMathUtility.checkEquality( tailWidth, m_tailWidth, 5 ) ||
			 !DrUtMathUtility.checkEquality( cornerSize, m_cornerSize, 5 ) ) {
			// A variation change refreshes segments and handles in the same call.
			applyTailPosition(
				tailPosition,
				tailWidth,
				cornerSize,
				segmentBounds(),
				true,
				true
			);
		}
		
		if ( canRegisterReplacementsOfModel() ) {
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_POSITION_X, m_tailPosition.x, false );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_POSITION_Y, m_tailPosition.y, false );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_TAIL_WIDTH, m_tailWidth, false );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_CORNER_WIDTH, m_cornerSize.width, false );
			registerReplacementOfModelPropertyForName( MODEL_PROPERTY_CORNER_HEIGHT, m_cornerSize.height, false );
		}
	}
	
	/**
	 * A handle counts as moved only when its centre differs from its position at activation,
	 * compared at precision 5.
	 */
	protected boolean checkMovementOfExtraHandleAtIndex_( int index, PointF newCenterPoint, PointF activationCenterPoint ) {
		// Check
		if ( segmentCount() == 0 ) {
			return ( false );
		}
		
		return ( !DrUtMathUtility.checkEquality( newCenterPoint, activationCenterPoint, 5 ) );
	}
	
	/**
	 * Constrains a dragged handle point and returns it; the passed PointF object itself is
	 * modified. Tail position handles move freely, and the other handles are clamped to their
	 * ranges.
	 */
	protected PointF evaluateExtraHandlePoint_( PointF inputHandlePoint, int index ) {
		// Check
		if ( segmentCount() == 0 ) {
			return ( inputHandlePoint );
		}
		
		DrRectangleBalloonShapeHandleType	handleType;
		
		handleType = handleTypeFromHandleIndex( index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement, m_cornerRadiusHandleEnablement );
		
		switch ( handleType ) {
			case TAIL_POSITION :
				// Do nothing
				break ;
			
			case TAIL_WIDTH :
			{
				PointF	maxHandlePoint = new PointF();
				PointF	minHandlePoint = new PointF();
				
				// For each edge, the point is clamped between the base centre and the limit, then
				// pinned to the edge line. Example: bounds 0,0,100,200 with a left tip at y 100
				// give a y range of 80 to 100, so a drag to y 60 becomes 80.
				checkTailWidthHandlePointRangeWithSegmentBounds( segmentBounds(), m_tailPosition, m_tailArea, maxHandlePoint, minHandlePoint );
				
				switch ( m_tailArea ) {
					case LEFT_SIDE :
					{
						if ( inputHandlePoint.y < maxHandlePoint.y ) {
							inputHandlePoint.y = maxHandlePoint.y;
						} else if ( inputHandlePoint.y > minHandlePoint.y ) {
							inputHandlePoint.y = minHandlePoint.y;
						}
						
						// x is taken from maxHandlePoint, which lies on the tail's edge.
						inputHandlePoint.x = maxHandlePoint.x;
						
						break ;
					}
					
					case RIGHT_SIDE :
					{
						if ( inputHandlePoint.y < minHandlePoint.y ) {
							inputHandlePoint.y = minHandlePoint.y;
						} else if ( inputHandlePoint.y > maxHandlePoint.y ) {
							inputHandlePoint.y = maxHandlePoint.y;
						}
						
						inputHandlePoint.x = maxHandlePoint.x;
						
						break ;
					}
					
					case UPPER_SIDE :
					{
						if ( inputHandlePoint.x < minHandlePoint.x ) {
							inputHandlePoint.x = minHandlePoint.x;
						} else if ( inputHandlePoint.x > maxHandlePoint.x ) {
							inputHandlePoint.x = maxHandlePoint.x;
						}
						
						inputHandlePoint.y = maxHandlePoint.y;
						
						break ;
					}
					
					case LOWER_SIDE :
					{
						if ( inputHandlePoint.x < maxHandlePoint.x ) {
							inputHandlePoint.x = maxHandlePoint.x;
						} else if ( inputHandlePoint.x > minHandlePoint.x ) {
							inputHandlePoint.x = minHandlePoint.x;
						}
						
						inputHandlePoint.y = maxHandlePoint.y;
						
						break ;
					}
					
					default :
					{ 
						DrUtLogger.error( 0, null );
						
						return ( IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ) ); 
					}
				}
					
				break ;
			}
			
			case CORNER_RADIUS :
			{
				PointF	maxHandlePoint = new PointF();
				PointF	minHandlePoint = new PointF();
				
				// The corner handle is clamped between the top-left corner of the bounds and the
				// largest allowed corner width, and kept on the top edge.
				checkCornerRadiusHandlePointRangeWithSegmentBounds( segmentBounds(), m_cornerSize, maxHandlePoint, minHandlePoint );
				
				if ( inputHandlePoint.x < minHandlePoint.x ) {
					inputHandlePoint.x = minHandlePoint.x;
				} else if ( inputHandlePoint.x > maxHandlePoint.x ) {
					inputHandlePoint.x = maxHandlePoint.x; 
				}
				
				inputHandlePoint.y = maxHandlePoint.y;
				
				break ;
			}
			
			default :
			{
				DrUtLogger.error( 1, null ); return ( IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ) ); }
		}
		
		return ( inputHandlePoint );
	}
	
	protected void cancelEvaluationOfExtraHandleAtIndex_( int index ) {
		super.cancelEvaluationOfExtraHandleAtIndex_( index );
	}
	
	/**
	 * Commits a handle drag. Properties are computed on copies, and the segments are rebuilt only
	 * if one of them changes beyond precision 5; the return value tells whether anything changed.
	 */
	protected boolean applyExtraHandlePoint_( PointF handlePoint, int index ) {
		// Check
		if ( segmentCount() == 0 ) {
			return ( false );
		}
		
		PointF	tailPosition;
		float	tailWidth;
		SizeF	cornerSize;
		float	tmpTailWidth;
		
		tailPosition = IOSUtil.copy( m_tailPosition );
		tailWidth = m_tailWidth;
		cornerSize = IOSUtil.copy( m_cornerSize );
		
		tmpTailWidth = checkPropertiesForHandlePoint( handlePoint, index, tailPosition, tailWidth, cornerSize );
		
		if ( DrUtMathUtility.checkEquality( tailPosition, m_tailPosition, 5 ) &&
			 DrUtMathUtility.checkEquality( tmpTailWidth, m_tailWidth, 5 ) &&
			 DrUtMathUtility.checkEquality( cornerSize, m_cornerSize, 5 ) ) {
			return ( false );
		}
		
		applyTailPosition(
			tailPosition,
			tmpTailWidth,
			cornerSize,
			segmentBounds(),
			true,
			true
		);
		
		return ( true );
	}
	
	protected boolean editExtraHandleWithVariationAlways_() {
		return ( true );
	}
	
	protected boolean editOriginally_() {
		return ( true );
	}
	
	protected boolean isAbleToFill_() {
		return ( true );
	}
	
	protected Path replacementPath_() {
		return ( null );
	}
	
	/**
	 * Outline used for highlighting at the given bounds. With no edit in progress, the current
	 * properties are drawn in those bounds with the area recomputed for them. During an edit, the
	 * scaling rules of checkPropertyVariationsWithSegmentBounds are applied.
	 */
	protected Path highlightPathWithSegmentBounds_( RectEx segmentBounds, float usingContentScale ) {
		// Check
		if ( segmentCount() == 0 ) {
			return ( null );
		}
		
		DrEditContext	editContext;
		
		editContext = highlightContext().editContext();
		if ( editContext == null ) {
			// 無編集
			return ( createPathWithSegmentBounds( segmentBounds, m_tailPosition, m_tailWidth,
				getTailAreaForTailPosition( m_tailPosition, segmentBounds ), m_cornerSize ) );
		} else {
			// 編集中
			PointF				tailPosition;
			float				tailWidth;
			float				tailScale;
			SizeF				cornerSize;
			SizeF				cornerSizeScale;
			boolean				isReversingX;
			boolean				isReversingY;
			
			isReversingX = isReversingX();
			isReversingY = isReversingY();
			
			// An edit that flips the rect inverts the element's own reversal for this preview.
			isReversingX = ( editContext.rectIsReversingX() ? !isReversingX : isReversingX );
        	isReversingY = ( editContext.rectIsReversingY() ? !isReversingY : isReversingY );
        	
        	// tailPosition first receives the offset from the bounds centre and is then replaced
        	// by the absolute tip.
        	tailPosition = new PointF();
        	cornerSizeScale = new SizeF();
        	
        	// Returns the tail width scale and fills in the offset and the corner scale.
        	tailScale = checkPropertyVariationsWithSegmentBounds( segmentBounds, editContext, tailPosition, cornerSizeScale, isReversingX, isReversingY );
        	
        	tailPosition = IOSUtil.CGPointMake( (IOSUtil.CGRectGetMidX( segmentBounds ) + tailPosition.x),
        										(IOSUtil.CGRectGetMidY( segmentBounds ) + tailPosition.y) );
        	
        	tailWidth =	( m_tailWidth * tailScale );
        	
        	cornerSize = IOSUtil.CGSizeMake( (m_cornerSize.width * cornerSizeScale.width),
        									 (m_cornerSize.height * cornerSizeScale.height) );
        	
        	return ( createPathWithSegmentBounds( segmentBounds, tailPosition, tailWidth, getTailAreaForTailPosition( tailPosition, segmentBounds ), cornerSize ) );
		}
	}
	
	protected RectEx highlightRectWithExtraHandlePoint_( PointF handlePoint, int index ) {
		return ( segmentBounds() );
	}
	
	/**
	 * Outline preview for a handle dragged to handlePoint, built from copies so nothing on the
	 * element changes.
	 */
	protected Path highlightPathWithExtraHandlePoint_( PointF handlePoint, int index ) {
		// Check
		if ( segmentCount() == 0 ) {
			return ( null );
		}
		
		PointF	tailPosition;
		float	tailWidth;
		SizeF	cornerSize;
		float	tmpTailWidth;
		
		tailPosition = IOSUtil.copy( m_tailPosition );
		tailWidth = m_tailWidth;
		cornerSize = IOSUtil.copy( m_cornerSize );
		
		tmpTailWidth = checkPropertiesForHandlePoint( handlePoint, index, tailPosition, tailWidth, cornerSize );
		
		return ( createPathWithSegmentBounds( segmentBounds(), tailPosition, tmpTailWidth, getTailAreaForTailPosition( tailPosition, segmentBounds() ), cornerSize ) );
	}
	
	/**
	 * Only the tail triangle is tested: the tip plus the end points of segments 1 and 10, which
	 * are the tail's two base points in every edge layout. An INSIDE tail has no triangle, so the
	 * result is false.
	 */
	protected boolean containsPoint_( PointF point ) {
		if ( m_tailArea == DrRectangleBalloonTailArea.INSIDE ) {
			return ( false );
		} else {
			return ( DrUtMathUtility.checkInnerPoint( point, m_tailPosition, segmentAtIndex( 1 ).endPoint(), segmentAtIndex( 10 ).endPoint() ) );
		}
	}
	
	/**
	 * Clears the cached extra data names; other fields are left as they are.
	 */
	protected void destroy_() {
		m_extraDataNameForBaseTailPositionX			= null;
		m_extraDataNameForBaseTailPositionY			= null;
		m_extraDataNameForNormalizedTailWidth		= null;
		m_extraDataNameForNormalizedCornerWidth		= null;
		m_extraDataNameForNormalizedCornerHeight	= null;
	}
	// #endregion protected method override
	
	//--------------------------------------------------------------------------------
	// #region static public method
	public static IModel newEmptyRectangleBalloonShapeElementModelWithFamily( IModel family ) {
		// Builds a segmental model with the shape type stored under "t". Returns null if the base
		// model cannot be created.
		IModel	model;
		
		// Create Model
		model = newEmptySegmentalShapeElementModelWithFamily( family );
		if ( model != null ) {
			// Shape Type
			DrAcModel.setIntPropertyForName( "t", DrShapeType.RECTANGLE_BALLOON_SHAPE, model ); //$NON-NLS-1$
		} else {
			DrUtLogger.error( 0, null );
			
			return ( null );
		}
		
		// Return 
		return ( model );
	}
	
	/**
	 * Returns null, after logging, when the bounds or tip are not finite, a size is negative, or
	 * the tail width or radius is non-finite or negative. A model is created only when a family is
	 * given. Pen style and segment construction come first, and editWithContext runs last, after
	 * the segments exist.
	 */
	public static DrRectangleBalloonShapeElement newRectangleBalloonShapeElementWithSegmentBounds(
		RectEx							segmentBounds,
		PointF							tailPosition,
		float							tailWidth,
		float							cornerRadius,
		boolean							tailPositionHandleEnablement,
		boolean							tailWidthHandleEnablement,
		boolean							cornerRadiusHandleEnablement,
		boolean							preserveProperties,
		DrStSimplePenStyle				simplePenStyle,
		IModel							family,
		DrModuleContext					moduleContext,
		DrEditContext					editContext
	) {
		DrRectangleBalloonShapeElement	shapeElement;
		IModel							model;
		
		// Exception
		if ( !DrUtMathUtility.checkFiniteRect( segmentBounds ) ) {
			DrUtLogger.error( 0, null );
			
			return ( null );
		}
		
		// Zero width or height is accepted; only negative sizes are rejected.
		if ( segmentBounds.width < 0.0f || segmentBounds.height < 0.0f ) {
			DrUtLogger.error( 1, null ); return ( null ); }
			
		if ( !DrUtMathUtility.checkFinitePoint( tailPosition ) ) {
			DrUtLogger.error( 2, null ); return ( null ); }
		
		// Tail width and corner radius must be finite and not negative. Values that are too large
		// are capped later by constructWithSegmentBounds.
		if ( !(IOSUtil.isfinite( tailWidth )) || tailWidth < 0.0f ) {
			DrUtLogger.error( 3, null ); return ( null ); }
			
		if ( !(IOSUtil.isfinite( cornerRadius )) || cornerRadius < 0.0f ) {
			DrUtLogger.error( 4, null ); return ( null ); }
		
		// Create Instance
		model = null;
		// Without a family, the element is built with a null model, and the save helpers then
		// write nothing.
		if ( family != null ) {
			model = newEmptyRectangleBalloonShapeElementModelWithFamily( family );
		}
		
		shapeElement = ( DrRectangleBalloonShapeElement )new DrRectangleBalloonShapeElement().initWithModel( model, moduleContext, editContext );
		
		// PenStyle
		shapeElement.setPenStyle( simplePenStyle );
		
		// Setup
		shapeElement.constructWithSegmentBounds(
			segmentBounds,
			tailPosition,
			tailWidth,
			cornerRadius,
			tailPositionHandleEnablement,
			tailWidthHandleEnablement,
			cornerRadiusHandleEnablement,
			preserveProperties
		);
		
		// Edit
		if ( editContext != null ) {
			// The edit starts only after the segments and handles have been created.
			shapeElement.editWithContext( editContext );
		}
		
		// Return
		return ( shapeElement );
	}
	// #endregion static public method
	
	//--------------------------------------------------------------------------------
	// #region private method
	private void constructWithSegmentBounds(
		RectEx							segmentBounds,
		PointF							tailPosition,
		float							tailWidth,
		float							cornerWidth,
		boolean							tailPositionHandleEnablement,
		boolean							tailWidthHandleEnablement,
		boolean							cornerRadiusHandleEnablement,
		boolean							preserveProperties
	) {
		// -- correct inputs
		// Tail Position
		m_tailPosition	= tailPosition;
		// Creates the initial state: caps the inputs, stores them in the fields and the model,
		// then adds a fresh segment list and refreshes segments and handles. m_tailPosition takes
		// the caller's PointF itself, so later updateTailPosition calls write into that object.
		// The area comes from the raw tip and bounds.
		m_tailArea = getTailAreaForTailPosition( tailPosition, segmentBounds );
		
		// Tail Width
		float	maxTailWidth;
		
		// Tail width is capped at 20% of the edge the tail leaves from. With bounds 200 wide and
		// 100 high, a left tail is capped at 20 and an upper tail at 40; an INSIDE tail gets zero.
		switch ( m_tailArea ) {
			case LEFT_SIDE :
			case RIGHT_SIDE :
				maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( segmentBounds ), false );
			
				m_tailWidth	= ( tailWidth <= maxTailWidth ? tailWidth : maxTailWidth );
			break ;
			
			case UPPER_SIDE :
			case LOWER_SIDE :
				maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( segmentBounds ), true );
			
				m_tailWidth	= ( tailWidth <= maxTailWidth ? tailWidth : maxTailWidth );
			break ;
			
			case INSIDE :
				m_tailWidth = 0.0f;
			break ;
			
			default :
			{
				DrUtLogger.error( 0, null );
					
				m_tailWidth = 0.0f;
			}
		}
		
		// Set Value
		// Corner Width
		SizeF	maxCornerSize;
		float	cornerSize;
		
		// A single radius is used for both axes, capped by the smaller of 17% of the width and 17%
		// of the height. Bounds 200x100 with radius 30 give min(30, 34, 17) = 17, so the corners
		// are 17 by 17.
		maxCornerSize	= maxCornerSizeForSegmentSize( IOSUtil.sizeOf( segmentBounds ) );
		cornerSize		= Math.min( cornerWidth, Math.min( maxCornerSize.width, maxCornerSize.height ) );
		m_cornerSize	= IOSUtil.CGSizeMake( cornerSize, cornerSize );
		
		m_tailPositionHandleEnablement		= tailPositionHandleEnablement;
		m_tailWidthHandleEnablement			= tailWidthHandleEnablement;
		m_cornerRadiusHandleEnablement		= cornerRadiusHandleEnablement;
		m_preserveProperties				= preserveProperties;
		
		// -- adjust bounds
		updateTransformsWidthSegmentBounds( segmentBounds );
		
		// -- save to model
		if ( model() != null ) {
			// Model values are written before the segments are made, and the segments use the
			// model as their family.
			saveTailPositionXToModel( model(), m_tailPosition.x );
			saveTailPositionYToModel( model(), m_tailPosition.y );
			saveTailWidthToModel( model(), m_tailWidth );
			saveCornerWidthToModel( model(), m_cornerSize.width );
			saveCornerHeightToModel( model(), m_cornerSize.height );
			saveTailPositionHandleEnablementToModel( model(), m_tailPositionHandleEnablement );
			saveTailWidthHandleEnablementToModel( model(), m_tailWidthHandleEnablement );
			saveCornerRadiusHandleEnablementToModel( model(), m_cornerRadiusHandleEnablement );
			savePreservePropertiesToModel( model(), m_preserveProperties );
		}
		
		// -- create segments from variations
		{
			List<DrSgSegment>		segments;
			
			// These segments belong to the model. applyTailPosition later builds temporary
			// segments with no family and copies them over these.
			segments = createSegmentsWithSegmentBounds( segmentBounds, m_tailPosition, m_tailWidth,
				m_tailArea, m_cornerSize, model() );
			
			for ( DrSgSegment segment : segments ) {
				addSegment( segment );
			}
		}
		
		// -- update segments
		updateSegments();
		updateExtraHandles();
	}
	
	/**
	 * The tail width handle is the end of segment 1, the first tail base point. For an INSIDE
	 * tail, that segment is the collapsed point on the top edge.
	 */
	private PointF tailWidthHandlePoint() {
		switch ( m_tailArea ) {
			case LEFT_SIDE :
			case RIGHT_SIDE :
			case UPPER_SIDE :
			case LOWER_SIDE :
			case INSIDE :
				return ( segmentAtIndex( 1 ).endPoint() );
			
			default :
			{
				DrUtLogger.error( 0, null );
				return ( IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ) );
			}
		}
	}
	
	/**
	 * Each area uses the segment that ends the top-left corner on the top edge, so the handle sits
	 * one corner width right of the left edge. INSIDE uses the start of segment 1, which is the
	 * same place.
	 */
	private PointF cornerRadiusHandlePoint() {
		switch ( m_tailArea ) {
			case LEFT_SIDE :
				return ( segmentAtIndex( 3 ).endPoint() );
			
			case RIGHT_SIDE :
				return ( segmentAtIndex( 7 ).endPoint() );
			
			case UPPER_SIDE :
				return ( segmentAtIndex( 9 ).endPoint() );
			
			case LOWER_SIDE :
				return ( segmentAtIndex( 5 ).endPoint() );
			
			case INSIDE :
				return ( segmentAtIndex( 1 ).startPoint() );
			
			default :
			{
				DrUtLogger.error( 0, null );
				return ( IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ) );
			}
		}
	}
	
	/**
	 * Copies each changed coordinate into m_tailPosition and persists it. A coordinate of zero
	 * removes its model key.
	 */
	private void updateTailPosition( PointF tailPosition ) {
		if ( m_tailPosition.x != tailPosition.x ) {
			m_tailPosition.x = tailPosition.x;
			
			if ( model() != null ) {
				saveTailPositionXToModel( model(), m_tailPosition.x );
			}
		}
		
		if ( m_tailPosition.y != tailPosition.y ) {
			m_tailPosition.y = tailPosition.y;
			
			if ( model() != null ) {
				saveTailPositionYToModel( model(), m_tailPosition.y );
			}
		}
	}
	
	/**
	 * Saves only on change; a width of zero removes the key.
	 */
	private void updateTailWidth( float tailWidth ) {
		if ( m_tailWidth != tailWidth ) {
			m_tailWidth = tailWidth;
			
			if ( model() != null ) {
				saveTailWidthToModel( model(), m_tailWidth );
			}
		}
	}
	
	/**
	 * Width and height are compared and saved separately, so only the changed dimension touches
	 * the model.
	 */
	private void updateCornerSize( SizeF cornerSize ) {
		if ( m_cornerSize.width != cornerSize.width ) {
			m_cornerSize.width = cornerSize.width;
			
			if ( model() != null ) {
				saveCornerWidthToModel( model(), m_cornerSize.width );
			}
		}
		
		if ( m_cornerSize.height != cornerSize.height ) {
			m_cornerSize.height = cornerSize.height;
			
			if ( model() != null ) {
				saveCornerHeightToModel( model(), m_cornerSize.height );
			}
		}
	}
	
	/**
	 * Recomputes the forward transform for the bounds and its inverse. Code that reads or writes
	 * base-box positions relies on both matching the current bounds.
	 */
	private void updateTransformsWidthSegmentBounds( RectEx segmentBounds ) {
		m_baseBoundsToSegmentBounds		= baseBoundsToSegmentBounds( segmentBounds );
		m_segmentBoundsToBaseBounds		= IOSUtil.CGAffineTransformInvert( m_baseBoundsToSegmentBounds );
	}
	
	/**
	 * Sets the fields and the area, then rebuilds the segments without a family and copies them
	 * onto the existing ones by index, destroying the temporaries. The two flags decide whether
	 * segments and handles are refreshed afterwards.
	 */
	private void applyTailPosition(
		PointF							tailPosition,
		float							tailWidth,
		SizeF							cornerSize,
		RectEx							segmentBounds,
		boolean							updateSegments,
		boolean							updateExtraHandles
	) {
		// Setup
		updateTailPosition( tailPosition );
		updateTailWidth( tailWidth );
		updateCornerSize( cornerSize );
		
		m_tailArea = getTailAreaForTailPosition( m_tailPosition, segmentBounds );
		
		// -- create segments from variations
		{
			List<DrSgSegment>	segments;
			
			segments = createSegmentsWithSegmentBounds( segmentBounds, m_tailPosition, m_tailWidth,
				m_tailArea, m_cornerSize, null );
			
			int	segmentCountTmp;
			
			segmentCountTmp = segments.size();
			
			// Copying by index needs the same count. On a mismatch the existing segments are left
			// untouched while the fields set above keep their new values.
			if ( segmentCountTmp != segmentCount() ) {
				DrUtLogger.error( 0, null );
				
				for ( DrSgSegment segment : segments ) {
					segment.destroy();
				}
				
				return;
			}
			
			for ( int i = 0; i < segments.size(); ++i ) {
				DrSgSegment segment;
				
				segment = segments.get( i );
				segment.copyToSegment( segmentAtIndex( i ) );
				segment.destroy();
			}
				
			if ( updateSegments ) {
				updateSegments();
			}
			
			if ( updateExtraHandles ) {
				updateExtraHandles();
			}
		}
	}
	
	/**
	 * Reads the tail position, tail width and corner size back from the segment end points. Stored
	 * values are kept where the segments hold only their clamped or collapsed form.
	 */
	private void adoptPropertiesFromSegments() {
		// Tail Position
		{
			PointF	tailPosition;
			
			// Segment 1 starts at the tip in the four edge layouts; in the INSIDE layout it starts
			// at a point on the top edge.
			tailPosition = segmentAtIndex( 1 ).startPoint();
			
			if ( DrUtMathUtility.checkFinitePoint( tailPosition ) ) {
				// When both the segment point and the stored tip lie within the bounds, the stored
				// tip is kept, because the INSIDE layout does not record where an inside tip is.
				updateTailPosition( (IOSUtil.CGRectContainsPoint( segmentBounds(), tailPosition ) &&
									 IOSUtil.CGRectContainsPoint( segmentBounds(), m_tailPosition ) ) ? m_tailPosition : tailPosition );
				// The area is recomputed from the kept or adopted tip before the width step below
				// uses it.
				m_tailArea = getTailAreaForTailPosition( m_tailPosition, segmentBounds() );
			} else {
				DrUtLogger.error( 0, null );
			}
		}
		
		// Tail Width
		switch ( m_tailArea ) {
			case LEFT_SIDE :
			case RIGHT_SIDE :
			case UPPER_SIDE :
			case LOWER_SIDE :
			{
				float	tailWidth;
				
				// The width is the distance between the two tail base points, which are the ends
				// of segments 1 and 10.
				tailWidth = DrUtPathUtility.getDistanceBetweenPoints( segmentAtIndex( 1 ).endPoint(), segmentAtIndex( 10 ).endPoint() );
				
				// A non-finite or negative distance is logged, and the stored width is kept.
				if ( IOSUtil.isfinite( tailWidth ) && !(tailWidth < 0.0f) ) {
					float	maxTailWidth;
					
					maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( segmentBounds() ),
						(m_tailArea == DrRectangleBalloonTailArea.UPPER_SIDE || m_tailArea == DrRectangleBalloonTailArea.LOWER_SIDE) );
					
					// Segments cap the width at 20% of the edge, so a measured width at the cap
					// keeps a larger stored width. On a height of 100 the cap is 20, and a stored
					// 30 survives a measured 20.
					if ( DrUtMathUtility.checkEquality( tailWidth, maxTailWidth, 5 ) && (m_tailWidth >= maxTailWidth) ) {
						tailWidth = m_tailWidth;
					}
					
					// Only a change beyond precision 5 is written, so small float differences from
					// the segments do not rewrite the model.
					if ( !DrUtMathUtility.checkEquality( tailWidth, m_tailWidth, 5 ) ) {
						updateTailWidth( tailWidth );
					}
				} else {
					DrUtLogger.error( 1, null );
				}
				
				break ;
			}
			
			case INSIDE :
				// Do nothing
				break ;
			
			default :
			{
				DrUtLogger.error( 2, null );
			}
		}
		
		// Corner Size
		{
			RectEx	cornerSizeRect;
			SizeF	cornerSize;
			
			// The ends of segments 2 and 3 span one corner in every layout, so their bounding box
			// gives the corner width and height.
			cornerSizeRect = DrUtMathUtility.boundsOfPoints( segmentAtIndex( 2 ).endPoint(), segmentAtIndex( 3 ).endPoint() );
			cornerSize = IOSUtil.sizeOf( cornerSizeRect );
			
			if ( DrUtMathUtility.checkFiniteSize( cornerSize ) &&
					(cornerSize.width >= 0.0f) && (cornerSize.height >= 0.0f) ) {
				SizeF	maxCornerSize;
				
				maxCornerSize = maxCornerSizeForSegmentSize( IOSUtil.sizeOf( segmentBounds() ) );
				
				// As with the tail width, a corner measured at its cap keeps a larger stored one,
				// provided the stored size has the same aspect ratio, checked by
				// cross-multiplication.
				if ( (DrUtMathUtility.checkEquality( cornerSize.width, maxCornerSize.width, 5 ) ||
					  DrUtMathUtility.checkEquality( cornerSize.height, maxCornerSize.height, 5 ) ) &&
					 (m_cornerSize.width >= maxCornerSize.width || m_cornerSize.height >= maxCornerSize.height) &&
					 DrUtMathUtility.checkEquality( (m_cornerSize.width * cornerSize.height), (m_cornerSize.height * cornerSize.width), 5 ) ) {
					cornerSize = m_cornerSize;
				}
				
				if ( !DrUtMathUtility.checkEquality( cornerSize, m_cornerSize, 5 ) ) {
					updateCornerSize( cornerSize );
				}
			} else {
				DrUtLogger.error( 3, null );
			}
		}
	}
	
	/**
	 * Fills tailPositionDifference with the tip's offset from a centre and cornerSizeScale with a
	 * corner scale, and returns the tail width scale, all according to the edit type. The offset
	 * is later added to the centre of segmentBounds.
	 */
	private float checkPropertyVariationsWithSegmentBounds(
		RectEx							segmentBounds,
		DrEditContext					editContext,
		PointF							tailPositionDifference,
		SizeF							cornerSizeScale,
		boolean							isReversingX,
		boolean							isReversingY
	) {
		// Variation
		tailPositionDifference.set( (m_tailPosition.x - IOSUtil.CGRectGetMidX( segmentBounds )),
									(m_tailPosition.y - IOSUtil.CGRectGetMidY( segmentBounds )) );
		
		// With the default offset from the new centre, set just above, and a scale of 1, the tip
		// keeps its position. ROTATE and the logged cases return these values.
		float	tailWidthScale = 1.0f;
		cornerSizeScale.set( tailWidthScale, tailWidthScale );
		
		switch ( editContext.editType() ) {
			case TRANSLATE :
			{
				// A move keeps the offset from the old centre, so the tip travels with the box.
				tailPositionDifference.set( (m_tailPosition.x - IOSUtil.CGRectGetMidX( segmentBounds() )),
											(m_tailPosition.y - IOSUtil.CGRectGetMidY( segmentBounds() )) );
				
				break ;
			}
			
			case RESIZE :
			{
				float	x = tailPositionDifference.x;
				float	y = tailPositionDifference.y;
				
				if ( m_preserveProperties ) {
					// The tip goes into the element's outer coordinates through transform(), is
					// mirrored there if the edit flips the rect, and comes back through the
					// inverse of the new bounds' transform.
					PointF	tailPositionTmp = IOSUtil.CGPointApplyAffineTransform( m_tailPosition, transform() );
					
					if ( editContext.rectIsReversingX() ) {
						// Mirroring reflects across the edit's fixed point: a fixed x of 100 turns
						// x 130 into 70. Inside the axis switching zone for the angle, the
						// reflection uses the other axis.
						if ( DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees( angleInDegrees() ) ) {
							tailPositionTmp.y = ( editContext.fixedPointY() * 2.0f - tailPositionTmp.y );
						} else {
							tailPositionTmp.x = ( editContext.fixedPointX() * 2.0f - tailPositionTmp.x );
						}
					}
					
					if ( editContext.rectIsReversingY() ) {
						if ( DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees( angleInDegrees() ) ) {
							tailPositionTmp.x = ( editContext.fixedPointX() * 2.0f - tailPositionTmp.x );
						} else {
							tailPositionTmp.y = ( editContext.fixedPointY() * 2.0f - tailPositionTmp.y );
						}
					}
					
					tailPositionTmp = IOSUtil.CGPointApplyAffineTransform( tailPositionTmp,
							IOSUtil.CGAffineTransformInvert( DrSegmentalShapeElement.transformForSegmentBounds( segmentBounds, angleInRadians(), isReversingX, isReversingY ) ) );
										
					x = ( tailPositionTmp.x - IOSUtil.CGRectGetMidX( segmentBounds ) );
					y = ( tailPositionTmp.y - IOSUtil.CGRectGetMidY( segmentBounds ) );
				} else {
					// Without preserving, the offset from the old centre scales by the edit's
					// width and height factors.
					x = ( (m_tailPosition.x - IOSUtil.CGRectGetMidX( segmentBounds() )) * editContext.rectScaleWidth() );
					y = ( (m_tailPosition.y - IOSUtil.CGRectGetMidY( segmentBounds() )) * editContext.rectScaleHeight() );
				}
				
				tailPositionDifference.set( x, y );
				
				// The tail width then follows the factor along its edge; when preserving, the
				// scale stays 1.
				if ( !m_preserveProperties ) {
					switch ( m_tailArea ) {
						case LEFT_SIDE :
						case RIGHT_SIDE :
							tailWidthScale = editContext.rectScaleHeight();
							break ;
					
						case UPPER_SIDE :
						case LOWER_SIDE :
							tailWidthScale = editContext.rectScaleWidth();
							break ;
					
						default :
							break ;
					}
				}
				
				break ;
			}
			
			case SCALE :
			{
				// Uniform scale by the absolute factor, applied to the offset, the tail width and
				// the corners; the sign of the factor is dropped.
				tailWidthScale = Math.abs( editContext.scale() );
				
				tailPositionDifference.set( ((m_tailPosition.x - IOSUtil.CGRectGetMidX( segmentBounds() )) * tailWidthScale),
											((m_tailPosition.y - IOSUtil.CGRectGetMidY( segmentBounds() )) * tailWidthScale) );
				
				cornerSizeScale.set( tailWidthScale, tailWidthScale );
				
				break ;
			}
				
			case ROTATE :
			{
				break ;
			}
				
			case EDIT_EXTRA_HANDLE :
			{
				DrUtLogger.error( 0, null );
				
				break ;
			}
				
			default :
			{
				DrUtLogger.error( 1, null );
				
				break ;
			}
		}
		
		return ( tailWidthScale );
	}
	
	/**
	 * Converts a handle point into properties. tailPosition and cornerSize are set in place, and
	 * the new tail width is returned because a float argument cannot carry it back. Callers pass
	 * copies of the fields.
	 */
	private float checkPropertiesForHandlePoint(
		PointF							handlePoint,
		int								index,
		PointF							tailPosition,
		float							tailWidth,
		SizeF							cornerSize
	) {
		DrRectangleBalloonShapeHandleType	handleType;
		
		handleType = handleTypeFromHandleIndex( index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement, m_cornerRadiusHandleEnablement );
		
		switch ( handleType ) {
			case TAIL_POSITION :
				// The tip follows the point exactly; the area is recomputed later from it.
				tailPosition.set( handlePoint );
			break ;
			
			case TAIL_WIDTH :
			{
				float	tailWidthTmp;
					
				tailWidthTmp = tailWidth;
				
				PointF	maxHandlePoint = new PointF();
				PointF	minHandlePoint = new PointF();
				
				// The ranges come from the current tip and area, not from the new point.
				checkTailWidthHandlePointRangeWithSegmentBounds( segmentBounds(), m_tailPosition, m_tailArea, maxHandlePoint, minHandlePoint );
				
				switch ( m_tailArea ) {
					case LEFT_SIDE :
					{
						// Width is twice the distance from the base centre. With the centre at y
						// 100 and the limit at y 80 on the left edge, a point at y 90 gives 20,
						// one at or above 80 gives the maximum 40, and one below the centre gives
						// 0.
						if ( handlePoint.y <= maxHandlePoint.y ) {
							tailWidthTmp = (minHandlePoint.y - maxHandlePoint.y) * 2.0f;
						} else if ( handlePoint.y <= minHandlePoint.y ) {
							tailWidthTmp = (minHandlePoint.y - handlePoint.y) * 2.0f;
						} else {
							tailWidthTmp = 0.0f;
						}
						
						break ;
					}
					
					case RIGHT_SIDE :
					{
						// The other edges mirror this, each measured in the direction of its first
						// base point.
						if ( handlePoint.y >= maxHandlePoint.y ) {
							tailWidthTmp = (maxHandlePoint.y - minHandlePoint.y) * 2.0f;
						} else if ( handlePoint.y >= minHandlePoint.y ) {
							tailWidthTmp = (handlePoint.y - minHandlePoint.y) * 2.0f;
						} else {
							tailWidthTmp = 0.0f;
						}
						
						break ;
					}
					
					case UPPER_SIDE :
					{
						if ( handlePoint.x >= maxHandlePoint.x ) {
							tailWidthTmp = (maxHandlePoint.x - minHandlePoint.x) * 2.0f;
						} else if ( handlePoint.x >= minHandlePoint.x ) {
							tailWidthTmp = (handlePoint.x - minHandlePoint.x) * 2.0f;
						} else {
							tailWidthTmp = 0.0f;
						}
						
						break ;
					}
					
					case LOWER_SIDE :
					{
						if ( handlePoint.x <= maxHandlePoint.x ) {
							tailWidthTmp = (minHandlePoint.x - maxHandlePoint.x) * 2.0f;
						} else if ( handlePoint.x <= minHandlePoint.x ) {
							tailWidthTmp = (minHandlePoint.x - handlePoint.x) * 2.0f;
						} else {
							tailWidthTmp = 0.0f;
						}
						
						break ;
					}
					
					default :
					{ 
						DrUtLogger.error( 0, null ); return ( tailWidth ); }
				}
				
				tailWidth = tailWidthTmp;
				break ;
			}
			
			case CORNER_RADIUS :
			{
				PointF	maxHandlePoint = new PointF();
				PointF	minHandlePoint = new PointF();
				
				// The point's distance from the left edge becomes the corner width, and the height
				// follows the stored aspect ratio: stored 12 by 6 and a point 8 in give 8 by 4. A
				// stored width of zero gives square corners, and a point at or left of the edge
				// gives none.
				checkCornerRadiusHandlePointRangeWithSegmentBounds( segmentBounds(), m_cornerSize, maxHandlePoint, minHandlePoint );
				
				if ( handlePoint.x <= minHandlePoint.x ) {
					cornerSize.set( IOSUtil.CGSizeZero );
				} else if ( handlePoint.x <= maxHandlePoint.x )	{
					float	cornerSizeTmp = ( handlePoint.x - minHandlePoint.x );
					
					if ( m_cornerSize.width != 0.0f ) {
						cornerSize.set( cornerSizeTmp, ((m_cornerSize.height * cornerSizeTmp) / m_cornerSize.width) );
					} else {
						cornerSize.set( cornerSizeTmp, cornerSizeTmp );
					}
				} else {
					// Past the limit, the corner takes the maximum width, with the height scaled
					// the same way.
					float	cornerSizeTmp = ( maxHandlePoint.x - minHandlePoint.x );
					
					if ( m_cornerSize.width != 0.0f ) {
						cornerSize.set( cornerSizeTmp, ((m_cornerSize.height * cornerSizeTmp) / m_cornerSize.width) );
					} else {
						cornerSize.set( cornerSizeTmp, cornerSizeTmp );
					}
				}
				
				break ;
			}
				
			default :
			{ 
				DrUtLogger.error( 1, null ); break ; }
		}
		
		return ( tailWidth );
	}
	
	/**
	 * Lazily builds the name from the prefix and the id string. The name is cleared once the id is
	 * gone, and stays null if the id has no string form. The four getters below follow the same
	 * pattern.
	 */
	private String extraDataNameForBaseTailPositionX() {
		if ( m_extraDataNameForBaseTailPositionX == null ) {
			if ( uid() != null ) {
				String idString = DrUtIdGenerator.stringFromId( uid() );
				if ( idString != null ) {
					m_extraDataNameForBaseTailPositionX = EXTRA_DATA_NAME_PREFIX_BASE_TAIL_POSITION_X + idString;
				} else {
					DrUtLogger.error( 0, null );
				}
			}
		} else if ( uid() == null ) {
			m_extraDataNameForBaseTailPositionX = null;
		}
		
		return ( m_extraDataNameForBaseTailPositionX );
	}
	
	private String extraDataNameForBaseTailPositionY() {
		if ( m_extraDataNameForBaseTailPositionY == null ) {
			if ( uid() != null ) {
				String idString = DrUtIdGenerator.stringFromId( uid() );
				if ( idString != null ) {
					m_extraDataNameForBaseTailPositionY = EXTRA_DATA_NAME_PREFIX_BASE_TAIL_POSITION_Y + idString;
				} else {
					DrUtLogger.error( 0, null );
				}
			}
		} else if ( uid() == null ) {
			m_extraDataNameForBaseTailPositionY = null;
		}
		
		return ( m_extraDataNameForBaseTailPositionY );
	}
	
	private String extraDataNameForNormalizedTailWidth() {
		if ( m_extraDataNameForNormalizedTailWidth == null ) {
			if ( uid() != null ) {
				String idString = DrUtIdGenerator.stringFromId( uid() );
				if ( idString != null ) {
					m_extraDataNameForNormalizedTailWidth = EXTRA_DATA_NAME_PREFIX_NORMALIZED_TAIL_WIDTH + idString;
				} else {
					DrUtLogger.error( 0, null );
				}
			}
		} else if ( uid() == null ) {
			m_extraDataNameForNormalizedTailWidth = null;
		}
		
		return ( m_extraDataNameForNormalizedTailWidth );
	}
	
	private String extraDataNameForNormalizedCornerWidth() {
		if ( m_extraDataNameForNormalizedCornerWidth == null ) {
			if ( uid() != null ) {
				String idString = DrUtIdGenerator.stringFromId( uid() );
				if ( idString != null ) {
					m_extraDataNameForNormalizedCornerWidth = EXTRA_DATA_NAME_PREFIX_NORMALIZED_CORNER_WIDTH + idString;
				} else {
					DrUtLogger.error( 0, null );
				}
			}
		} else if ( uid() == null ) {
			m_extraDataNameForNormalizedCornerWidth = null;
		}
		
		return ( m_extraDataNameForNormalizedCornerWidth );
	}
	
	private String extraDataNameForNormalizedCornerHeight() {
		if ( m_extraDataNameForNormalizedCornerHeight == null ) {
			if ( uid() != null ) {
				String idString = DrUtIdGenerator.stringFromId( uid() );
				if ( idString != null ) {
					m_extraDataNameForNormalizedCornerHeight = EXTRA_DATA_NAME_PREFIX_NORMALIZED_CORNER_HEIGHT + idString;
				} else {
					DrUtLogger.error( 0, null );
				}
			}
		} else if ( uid() == null ) {
			m_extraDataNameForNormalizedCornerHeight = null;
		}
		
		return ( m_extraDataNameForNormalizedCornerHeight );
	}
	// #endregion private method
	
	//--------------------------------------------------------------------------------
	// #region private method static
	private static final RectEx											BASE_BOUNDS = new RectEx( -50.0f, -50.0f, 100.0f, 100.0f );
	
	/**
	 * The tail base may be at most 20% of the edge it sits on.
	 */
	private static final float											MAX_TAIL_WIDTH_RATIO = 0.2f;
	/**
	 * Corner radii may be at most 17% of the width and 17% of the height.
	 */
	private static final float											MAX_CORNER_RADIUS_RATIO	= 0.17f;
	
	/**
	 * Builds twelve segments in family for the given bounds and properties. Index 0 is an
	 * invisible diagonal across the bounds, 1 runs from the tip to the first base point, 2 to 9
	 * alternate straight edges and corners around the box, 10 goes to the second base point, and
	 * 11 returns to the tip. An unknown area yields only the invisible segment.
	 */
	private static List<DrSgSegment> createSegmentsWithSegmentBounds(
		RectEx							baseBounds,
		PointF							tailPosition,
		float							tailWidth,
		DrRectangleBalloonTailArea		tailArea,
		SizeF							cornerSize,
		IModel							family
	) {
		// -- correct inputs
		{
			SizeF size;
			SizeF maxSize;
			
			size = IOSUtil.copy( cornerSize );
			// A zero in either corner dimension turns all corners into sharp ones.
			if ( size.width == 0.0f || size.height == 0.0f ) {
				size.set( IOSUtil.CGSizeZero );
			}
			
			maxSize = maxCornerSizeForSegmentSize( IOSUtil.sizeOf( baseBounds ) );
			
			// An oversize corner is scaled down by the smaller of the two ratios, keeping its
			// aspect ratio. A maximum of (17, 34) and a corner of (30, 30) give ratios 0.57 and
			// 1.13, so the corner becomes 17 by 17.
			if ( size.width > maxSize.width || size.height > maxSize.height ) {
				float	maxSizeRatioWidth;
				float	maxSizeRatioHeight;
				
				maxSizeRatioWidth = (maxSize.width / size.width);
				maxSizeRatioHeight = (maxSize.height / size.height);
				
				if ( maxSizeRatioWidth <= maxSizeRatioHeight ) {
					size.width = maxSize.width;
					size.height *= maxSizeRatioWidth;
				} else {
					size.height = maxSize.height;
					size.width *= maxSizeRatioHeight;
				}
			}
			
			boolean	cornerExists;
			
			cornerExists = (size.width > 0.0f && size.height > 0.0f);
			// From here cornerSize is the corrected size, not the argument.
			cornerSize = size;
			
			// -- create segments from variations
			float	minX;
			float	maxX;
			float	minY;
			float	maxY;
			float	extendedMinX;
			float	extendedMaxX;
			float	extendedMinY;
			float	extendedMaxY;
			
			minX = IOSUtil.CGRectGetMinX( baseBounds );
			maxX = IOSUtil.CGRectGetMaxX( baseBounds );
			minY = IOSUtil.CGRectGetMinY( baseBounds );
			maxY = IOSUtil.CGRectGetMaxY( baseBounds );

			// The extended coordinates mark where each straight edge meets a corner; without
			// corners they equal the edges of the bounds.
			extendedMinX = ( minX + cornerSize.width );
			extendedMaxX = ( maxX - cornerSize.width );
			extendedMinY = ( minY + cornerSize.height );
			extendedMaxY = ( maxY - cornerSize.height );
			
			List<DrSgSegment>	segments = new ArrayList<DrSgSegment>();
			
			DrSgSegment	segment;
			
			// Invisible segment spanning the bounds
			segment = DrSgSegment.newSegmentWithFamily( family );
			// Index 0 is not visible and runs from the top-left corner of the bounds to the
			// bottom-right.
			segment.setIsVisible( false );
			segment.setLine( IOSUtil.originOf( baseBounds ), IOSUtil.CGPointMake( IOSUtil.CGRectGetMaxX( baseBounds ), IOSUtil.CGRectGetMaxY( baseBounds ) ) );
			segments.add( segment );
			
			switch ( tailArea ) {
				case LEFT_SIDE :
				{
					{
						float	maxTailWidth;
						PointF	upperPoint;
						PointF	lowerPoint;
						
						// On the left edge, the tail width is capped at 20% of the height.
						maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( baseBounds ), false );
						if ( tailWidth > maxTailWidth ) {
							tailWidth = maxTailWidth;
						}
						
						{
							// The base centre keeps the maximum corner height plus half the
							// maximum tail width from each end of the edge, using the maximum
							// corner rather than the actual one. For bounds from y 0 to 200 and
							// 100 wide, the base stays between y 54 and 146, so a tip at y 30 gets
							// its base centred at 54.
							float	minY_ = ( minY + maxSize.height + (maxTailWidth * 0.5f) );
							float	maxY_ = ( maxY - maxSize.height - (maxTailWidth * 0.5f) );
							
							if ( tailPosition.y < minY_ ) {
								upperPoint = IOSUtil.CGPointMake( minX, (minY_ - (tailWidth * 0.5f)) );
								lowerPoint = IOSUtil.CGPointMake( minX, (minY_ + (tailWidth * 0.5f)) );
							} else if ( tailPosition.y > maxY_ ) {
								upperPoint = IOSUtil.CGPointMake( minX, (maxY_ - (tailWidth * 0.5f)) );
								lowerPoint = IOSUtil.CGPointMake( minX, (maxY_ + (tailWidth * 0.5f)) );
							} else {
								upperPoint = IOSUtil.CGPointMake( minX, (tailPosition.y - (tailWidth * 0.5f)) );
								lowerPoint = IOSUtil.CGPointMake( minX, (tailPosition.y + (tailWidth * 0.5f)) );
							}
						}
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						// Segment 1 starts at the tip; its end, the first base point, is where the
						// tail width handle sits.
						segment.setLine( tailPosition /*starting point*/, upperPoint );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( minX, extendedMinY ) );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						// Each corner is a quarter ellipse when corners exist, otherwise a line to
						// the corner of the box.
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMinY ),
															cornerSize.width, cornerSize.height, 180.0f, 270.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( minX, minY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( extendedMaxX, minY ) );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMinY ),
					    									cornerSize.width, cornerSize.height, 270.0f, 360.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( maxX, minY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( maxX, extendedMaxY ) );
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMaxY ),
					    									cornerSize.width, cornerSize.height, 0.0f, 90.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( maxX, maxY ) );
						}
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( extendedMinX, maxY ) );
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMaxY ),
					    									cornerSize.width, cornerSize.height, 90.0f, 180.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( minX, maxY ) );
						}
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						// Segment 10 ends at the second base point, and segment 11 closes back to
						// the tip.
						segment.setLine( lowerPoint );
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( tailPosition /*ending point*/ );
						
						segments.add( segment );
					}
					
					break ;
				}
				
				case RIGHT_SIDE :
				{
					{
						float		maxTailWidth;
						PointF		upperPoint;
						PointF		lowerPoint;
						
						// The right edge mirrors the left, with the outline running down the right
						// edge first; the first base point lies below the base centre.
						maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( baseBounds ), false );
						if ( tailWidth > maxTailWidth ) {
							tailWidth = maxTailWidth;
						}
						
						{
							float	minY_ = ( minY + maxSize.height + (maxTailWidth * 0.5f) );
							float	maxY_ = ( maxY - maxSize.height - (maxTailWidth * 0.5f) );
							
							if ( tailPosition.y < minY_ ) {
								upperPoint = IOSUtil.CGPointMake( maxX, (minY_ + (tailWidth * 0.5f)) );
								lowerPoint = IOSUtil.CGPointMake( maxX, (minY_ - (tailWidth * 0.5f)) );
							} else if ( tailPosition.y > maxY_ ) {
								upperPoint = IOSUtil.CGPointMake( maxX, (maxY_ + (tailWidth * 0.5f)) );
								lowerPoint = IOSUtil.CGPointMake( maxX, (maxY_ - (tailWidth * 0.5f)) );
							} else {
								upperPoint = IOSUtil.CGPointMake( maxX, (tailPosition.y + (tailWidth * 0.5f)) );
								lowerPoint = IOSUtil.CGPointMake( maxX, (tailPosition.y - (tailWidth * 0.5f)) );
							}
						}
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( tailPosition /*starting point*/, upperPoint );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( maxX, extendedMaxY ) );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMaxY ),
															cornerSize.width, cornerSize.height, 0.0f, 90.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( maxX, maxY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( extendedMinX, maxY ) );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMaxY ),
					    									cornerSize.width, cornerSize.height, 90.0f, 180.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( minX, maxY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( minX, extendedMinY ) );
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMinY ),
					    									cornerSize.width, cornerSize.height, 180.0f, 270.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( minX, minY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( extendedMaxX, minY ) );
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMinY ),
					    									cornerSize.width, cornerSize.height, 270.0f, 360.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( maxX, minY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( lowerPoint );
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( tailPosition /*ending point*/ );
						
						segments.add( segment );
					}
					
					break ;
				}
				
				case UPPER_SIDE :
				{
					{
						float	maxTailWidth;
						PointF	upperPoint;
						PointF	lowerPoint;
						
						// Upper and lower tails cap the width at 20% of the width of the bounds
						// and clamp the base along x. On the upper edge, the first base point lies
						// right of centre.
						maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( baseBounds ), true );
						if ( tailWidth > maxTailWidth ) {
							tailWidth = maxTailWidth;
						}
						
						{
							float	minX_ = ( minX + maxSize.width + (maxTailWidth * 0.5f) );
							float	maxX_ = ( maxX - maxSize.width - (maxTailWidth * 0.5f) );
							
							if ( tailPosition.x < minX_ ) {
								upperPoint = IOSUtil.CGPointMake( (minX_ + (tailWidth * 0.5f)), minY );
								lowerPoint = IOSUtil.CGPointMake( (minX_ - (tailWidth * 0.5f)), minY );
							} else if ( tailPosition.x > maxX_ ) {
								upperPoint = IOSUtil.CGPointMake( (maxX_ + (tailWidth * 0.5f)), minY );
								lowerPoint = IOSUtil.CGPointMake( (maxX_ - (tailWidth * 0.5f)), minY );
							} else {
								upperPoint = IOSUtil.CGPointMake( (tailPosition.x + (tailWidth * 0.5f)), minY );
								lowerPoint = IOSUtil.CGPointMake( (tailPosition.x - (tailWidth * 0.5f)), minY );
							}
						}
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( tailPosition /*starting point*/, upperPoint );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( extendedMaxX, minY ) );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMinY ),
															cornerSize.width, cornerSize.height, 270.0f, 360.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( maxX, minY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( maxX, extendedMaxY ) );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMaxY ),
					    									cornerSize.width, cornerSize.height, 0.0f, 90.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( maxX, maxY ) );
						}
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( extendedMinX, maxY ) );
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMaxY ),
					    									cornerSize.width, cornerSize.height, 90.0f, 180.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( minX, maxY ) );
						}
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( minX, extendedMinY ) );
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMinY ),
					    									cornerSize.width, cornerSize.height, 180.0f, 270.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( minX, minY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( lowerPoint );
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( tailPosition /*ending point*/ );
						
						segments.add( segment );
					}
					
					break ;
				}
				
				case LOWER_SIDE :
				{
					{
						float	maxTailWidth;
						PointF	upperPoint;
						PointF	lowerPoint;
						
						// On the lower edge, the first base point lies left of centre, and the
						// outline runs left along the bottom edge first.
						maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( baseBounds ), true );
						if ( tailWidth > maxTailWidth ) {
							tailWidth = maxTailWidth;
						}
						
						{
							float	minX_ = ( minX + maxSize.width + (maxTailWidth * 0.5f) );
							float	maxX_ = ( maxX - maxSize.width - (maxTailWidth * 0.5f) );
							
							if ( tailPosition.x < minX_ ) {
								upperPoint = IOSUtil.CGPointMake( (minX_ - (tailWidth * 0.5f)), maxY );
								lowerPoint = IOSUtil.CGPointMake( (minX_ + (tailWidth * 0.5f)), maxY );
							} else if ( tailPosition.x > maxX_ ) {
								upperPoint = IOSUtil.CGPointMake( (maxX_ - (tailWidth * 0.5f)), maxY );
								lowerPoint = IOSUtil.CGPointMake( (maxX_ + (tailWidth * 0.5f)), maxY );
							} else {
								upperPoint = IOSUtil.CGPointMake( (tailPosition.x - (tailWidth * 0.5f)), maxY );
								lowerPoint = IOSUtil.CGPointMake( (tailPosition.x + (tailWidth * 0.5f)), maxY );
							}
						}
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( tailPosition /*starting point*/, upperPoint );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( extendedMinX, maxY ) );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMaxY ),
															cornerSize.width, cornerSize.height, 90.0f, 180.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( minX, maxY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( minX, extendedMinY ) );
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMinY ),
					    									cornerSize.width, cornerSize.height, 180.0f, 270.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( minX, minY ) );
						}
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( extendedMaxX, minY ) );
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMinY ),
					    									cornerSize.width, cornerSize.height, 270.0f, 360.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( maxX, minY ) );
						}
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( IOSUtil.CGPointMake( maxX, extendedMaxY ) );
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						
						if ( cornerExists ) {
							segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMaxY ),
					    									cornerSize.width, cornerSize.height, 0.0f, 90.0f, true );
						} else {
							segment.setLine( IOSUtil.CGPointMake( maxX, maxY ) );
						}
						
						segments.add( segment );

						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( lowerPoint );
						
						segments.add( segment );
						
						segment = DrSgSegment.newSegmentWithFamily( family );
						segment.setIsBoundable( false );
						segment.setLine( tailPosition /*ending point*/ );
						
						segments.add( segment );
					}
					
					break ;
				}
				
				// With the tip inside, segments 1, 10 and 11 collapse to the point where the
				// top-left corner meets the top edge. This keeps the count at twelve, so
				// applyTailPosition can still copy by index.
				case INSIDE :
				{
					// Tail segments collapse to a single point
					PointF	point = IOSUtil.CGPointMake( extendedMinX, minY );
					
					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					segment.setLine( point, point );
					
					segments.add( segment );
					
					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					segment.setLine( IOSUtil.CGPointMake( extendedMaxX, minY ) );
					segments.add( segment );
					
					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					
					if ( cornerExists ) {
						segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMinY ),
														cornerSize.width, cornerSize.height, 270.0f, 360.0f, true );
					} else {
						segment.setLine( IOSUtil.CGPointMake( maxX, minY ) );
					}
					
					segments.add( segment );
					
					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					segment.setLine( IOSUtil.CGPointMake( maxX, extendedMaxY ) );
					segments.add( segment );
					
					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					
					if ( cornerExists ) {
						segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMaxX, extendedMaxY ),
				    									cornerSize.width, cornerSize.height, 0.0f, 90.0f, true );
					} else {
						segment.setLine( IOSUtil.CGPointMake( maxX, maxY ) );
					}
					
					segments.add( segment );

					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					segment.setLine( IOSUtil.CGPointMake( extendedMinX, maxY ) );
					
					segments.add( segment );

					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					
					if ( cornerExists ) {
						segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMaxY ),
				    									cornerSize.width, cornerSize.height, 90.0f, 180.0f, true );
					} else {
						segment.setLine( IOSUtil.CGPointMake( minX, maxY ) );
					}
					
					segments.add( segment );

					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					segment.setLine( IOSUtil.CGPointMake( minX, extendedMinY ) );
					
					segments.add( segment );

					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					
					if ( cornerExists ) {
						segment.setEllipseArcInDegrees( IOSUtil.CGPointMake( extendedMinX, extendedMinY ),
				    									cornerSize.width, cornerSize.height, 180.0f, 270.0f, true );
					} else {
						segment.setLine( IOSUtil.CGPointMake( minX, minY ) );
					}
					
					segments.add( segment );
					
					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					segment.setLine( point );
					segments.add( segment );
					
					segment = DrSgSegment.newSegmentWithFamily( family );
					segment.setIsBoundable( false );
					segment.setLine( point );
					
					segments.add( segment );
					
					break ;
				}
				
				default :
				{ 
					DrUtLogger.error( 0, null ); break ; }
			}
			
			return ( segments );
		}
	}
	
	private static Path createPathWithSegmentBounds(
		RectEx							baseBounds,
		PointF							tailPosition,
		float							tailWidth,
		DrRectangleBalloonTailArea		tailArea,
		SizeF							cornerSize
	) {
		// Create Segments
		List<DrSgSegment>		segments = createSegmentsWithSegmentBounds( baseBounds, tailPosition, tailWidth, tailArea, cornerSize, null );
		
		// Create Path
		Path					path = new Path();
		// The same previousPoint object is passed to each addToPath call, starting as NaN before
		// the first segment. The temporary segments are destroyed after use.
		PointF					previousPoint = new PointF( Float.NaN, Float.NaN );
		
		for ( DrSgSegment segment : segments ) {
			segment.addToPath( path, previousPoint );
			segment.destroy();
		}
		
		// Return
		return ( path );
	}
	
	/**
	 * Translates to the centre of the bounds, then scales by width/100 and height/100, so base
	 * (-50, -50) lands on the top-left corner. For bounds at x 200, y 100, 400 wide and 200 high,
	 * base (-60, 10) maps to (160, 220).
	 */
	private static Matrix baseBoundsToSegmentBounds( RectEx segmentBounds ) {
		Matrix transform = IOSUtil.CGAffineTransformMakeTranslation( IOSUtil.CGRectGetMidX( segmentBounds ), IOSUtil.CGRectGetMidY( segmentBounds ) );
		transform.preScale( (segmentBounds.width / BASE_BOUNDS.width), (segmentBounds.height / BASE_BOUNDS.height) );
		
		return ( transform );
	}
	
	/**
	 * isHorizontal selects the width for upper and lower tails and the height for left and right
	 * tails.
	 */
	private static float maxTailWidthForSegmentSize( SizeF segmentSize, boolean isHorizontal ) {
		return ( (isHorizontal ? segmentSize.width : segmentSize.height) * MAX_TAIL_WIDTH_RATIO );
	}
	
	/**
	 * Per-axis corner limit; callers that need a single radius take the smaller value.
	 */
	private static SizeF maxCornerSizeForSegmentSize( SizeF segmentSize ) {
		return IOSUtil.CGSizeMake( (segmentSize.width * MAX_CORNER_RADIUS_RATIO), (segmentSize.height * MAX_CORNER_RADIUS_RATIO) );
	}
	
	/**
	 * Edge that carries the tail base. INSIDE means the tip lies within the bounds, edges
	 * included, and no tail is drawn.
	 */
	private enum DrRectangleBalloonTailArea {
		INSIDE,
		LEFT_SIDE,
		RIGHT_SIDE,
		UPPER_SIDE,
		LOWER_SIDE
	}
	
	/**
	 * Classifies the tip against the bounds. A tip straight beside an edge gets that edge. In a
	 * diagonal region, the tip goes to the nearer of the two points where the corner meets the
	 * adjoining edges, with ties going to left or right. Example: bounds 0,0,100,100 and tip (-10,
	 * -30) give distances to (0, 17) and (17, 0) of about 48.1 and 40.4, so UPPER.
	 */
	private static DrRectangleBalloonTailArea getTailAreaForTailPosition( PointF tailPosition, RectEx segmentBounds ) {
		// Initialize
		float						minX;
		float						maxX;
		float						minY;
		float						maxY;
		SizeF						maxCornerSize;
		float						extendedMinX;
		float						extendedMaxX;
		float						extendedMinY;
		float						extendedMaxY;
		
		minX = IOSUtil.CGRectGetMinX( segmentBounds );
		maxX = IOSUtil.CGRectGetMaxX( segmentBounds );
		minY = IOSUtil.CGRectGetMinY( segmentBounds );
		maxY = IOSUtil.CGRectGetMaxY( segmentBounds );
		
		maxCornerSize = maxCornerSizeForSegmentSize( IOSUtil.sizeOf( segmentBounds ) );
		// Both axes take the smaller maximum, so the test points sit the same distance from the
		// corner on each edge.
		if ( maxCornerSize.width > maxCornerSize.height ) {
			maxCornerSize.width	= maxCornerSize.height;
		} else {
			maxCornerSize.height = maxCornerSize.width;
		}
		
		extendedMinX = ( minX + maxCornerSize.width );
		extendedMaxX = ( maxX - maxCornerSize.width );
		extendedMinY = ( minY + maxCornerSize.height );
		extendedMaxY = ( maxY - maxCornerSize.height );
		
		// Check
		if ( tailPosition.x < minX )
		{
			if ( tailPosition.y < minY )
			{
				if ( DrUtPathUtility.getDistanceBetweenPoints( tailPosition, IOSUtil.CGPointMake( minX, extendedMinY ) ) <=
					 DrUtPathUtility.getDistanceBetweenPoints( tailPosition, IOSUtil.CGPointMake( extendedMinX, minY ) ) )
				{
					return ( DrRectangleBalloonTailArea.LEFT_SIDE );
				}
				else
				{
					return ( DrRectangleBalloonTailArea.UPPER_SIDE );
				}
			}
			else if ( tailPosition.y > maxY )
			{
				if ( DrUtPathUtility.getDistanceBetweenPoints( tailPosition, IOSUtil.CGPointMake( minX, extendedMaxY ) ) <=
					 DrUtPathUtility.getDistanceBetweenPoints( tailPosition, IOSUtil.CGPointMake( extendedMinX, maxY ) ) )
				{
					return ( DrRectangleBalloonTailArea.LEFT_SIDE );
				}
				else
				{
					return ( DrRectangleBalloonTailArea.LOWER_SIDE );
				}
			}
			else
			{
				return ( DrRectangleBalloonTailArea.LEFT_SIDE );
			}
		}
		else if ( tailPosition.x > maxX )
		{
			if ( tailPosition.y < minY )
			{
				if ( DrUtPathUtility.getDistanceBetweenPoints( tailPosition, IOSUtil.CGPointMake( maxX, extendedMinY ) ) <=
					 DrUtPathUtility.getDistanceBetweenPoints( tailPosition, IOSUtil.CGPointMake( extendedMaxX, minY ) ) )
				{
					return ( DrRectangleBalloonTailArea.RIGHT_SIDE );
				}
				else
				{
					return ( DrRectangleBalloonTailArea.UPPER_SIDE );
				}
			}
			else if ( tailPosition.y > maxY )
			{
				if ( DrUtPathUtility.getDistanceBetweenPoints( tailPosition, IOSUtil.CGPointMake( maxX, extendedMaxY ) ) <=
					 DrUtPathUtility.getDistanceBetweenPoints( tailPosition, IOSUtil.CGPointMake( extendedMaxX, maxY ) ) )
				{
					return ( DrRectangleBalloonTailArea.RIGHT_SIDE );
				}
				else
				{
					return ( DrRectangleBalloonTailArea.LOWER_SIDE );
				}
			}
			else
			{
				return ( DrRectangleBalloonTailArea.RIGHT_SIDE );
			}
		}
		else
		{
			if ( tailPosition.y < minY )
			{
				return ( DrRectangleBalloonTailArea.UPPER_SIDE );
			}
			else if ( tailPosition.y > maxY )
			{
				return ( DrRectangleBalloonTailArea.LOWER_SIDE );
			}
			else
			{
				return ( DrRectangleBalloonTailArea.INSIDE );
			}
		}
	}
	
	/**
	 * NONE is returned by handleTypeFromHandleIndex for an index beyond the enabled handles; the
	 * callers log it and fall back.
	 */
	private enum DrRectangleBalloonShapeHandleType {
		NONE,
		TAIL_POSITION,
		TAIL_WIDTH,
		CORNER_RADIUS
	}
	
	/**
	 * Maps a handle index to a type among the enabled handles, in the order corner radius, tail
	 * width, tail position, skipping disabled ones. With the corner handle disabled, index 0 is
	 * tail width and 1 is tail position. Any other index gives NONE.
	 */
	private static DrRectangleBalloonShapeHandleType handleTypeFromHandleIndex( int handleIndex,
		boolean tailPositionHandleEnablement, boolean tailWidthHandleEnablement, boolean cornerRadiusHandleEnablement ) {
		switch ( handleIndex ) {
			case 0 :
			{
				if ( cornerRadiusHandleEnablement ) {
					return ( DrRectangleBalloonShapeHandleType.CORNER_RADIUS );
				} else if ( tailWidthHandleEnablement ) {
					return ( DrRectangleBalloonShapeHandleType.TAIL_WIDTH );
				} else if ( tailPositionHandleEnablement ) {
					return ( DrRectangleBalloonShapeHandleType.TAIL_POSITION );
				}
				
				break ;
			}
			
			case 1 :
			{
				if ( cornerRadiusHandleEnablement ) {
					if ( tailWidthHandleEnablement ) {
						return ( DrRectangleBalloonShapeHandleType.TAIL_WIDTH );
					} else if ( tailPositionHandleEnablement ) {
						return ( DrRectangleBalloonShapeHandleType.TAIL_POSITION );
					}
				} else {
					if ( tailWidthHandleEnablement && tailPositionHandleEnablement ) {
						return ( DrRectangleBalloonShapeHandleType.TAIL_POSITION );
					}
				}
				
				break ;
			}
			
			case 2 :
			{
				if ( tailPositionHandleEnablement && tailWidthHandleEnablement && cornerRadiusHandleEnablement ) {
					return ( DrRectangleBalloonShapeHandleType.TAIL_POSITION );
				}
				
				break ;
			}
				
			default :
				break ;
		}
		
		return ( DrRectangleBalloonShapeHandleType.NONE );
	}
	
	/**
	 * Fills the tail width handle range for the tip and area. minHandlePoint is the base centre,
	 * clamped as in createSegmentsWithSegmentBounds. maxHandlePoint lies half the maximum tail
	 * width from it along the edge, toward the first base point. INSIDE has no range and leaves
	 * both points as given.
	 */
	private static void checkTailWidthHandlePointRangeWithSegmentBounds(
		RectEx							segmentBounds,
		PointF							tailPosition,
		DrRectangleBalloonTailArea		tailArea,
		PointF							maxHandlePoint,
		PointF							minHandlePoint
	) {
		// Initialize
		float						minX;
		float						maxX;
		float						minY;
		float						maxY;
		SizeF						maxCornerSize;
		float						extendedMinX;
		float						extendedMaxX;
		float						extendedMinY;
		float						extendedMaxY;
		
		minX = IOSUtil.CGRectGetMinX( segmentBounds );
		maxX = IOSUtil.CGRectGetMaxX( segmentBounds );
		minY = IOSUtil.CGRectGetMinY( segmentBounds );
		maxY = IOSUtil.CGRectGetMaxY( segmentBounds );
		
		maxCornerSize = maxCornerSizeForSegmentSize( IOSUtil.sizeOf( segmentBounds ) );
		
		extendedMinX = ( minX + maxCornerSize.width );
		extendedMaxX = ( maxX - maxCornerSize.width );
		extendedMinY = ( minY + maxCornerSize.height );
		extendedMaxY = ( maxY - maxCornerSize.height );
		
		// Check
		switch ( tailArea ) {
			case LEFT_SIDE :
			{
				float	maxTailWidth;
				
				maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( segmentBounds ), false );
				
				float	minY_ = ( extendedMinY + (maxTailWidth * 0.5f) );
				float	maxY_ = ( extendedMaxY - (maxTailWidth * 0.5f) );
				
				if ( tailPosition.y < minY_ ) {
					// Near the top end, the base centre is held at the clamp, and the limit is
					// where the corner starts on the edge.
					maxHandlePoint.set( minX, extendedMinY );
					minHandlePoint.set( minX, minY_ );
				} else if ( tailPosition.y > maxY_ ) {
					maxHandlePoint.set( minX, (maxY_ - (maxTailWidth * 0.5f)) );
					minHandlePoint.set( minX, maxY_ );
				} else {
					maxHandlePoint.set( minX, (tailPosition.y - (maxTailWidth * 0.5f)) );
					minHandlePoint.set( minX, tailPosition.y );
				}
				
				break ;
			}
			
			case RIGHT_SIDE :
			{
				float	maxTailWidth;
				
				maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( segmentBounds ), false );
				
				float	minY_ = ( extendedMinY + (maxTailWidth * 0.5f) );
				float	maxY_ = ( extendedMaxY - (maxTailWidth * 0.5f) );
				
				if ( tailPosition.y < minY_ ) {
					maxHandlePoint.set( maxX, (minY_ + (maxTailWidth * 0.5f)) );
					minHandlePoint.set( maxX, minY_ );
				} else if ( tailPosition.y > maxY_ ) {
					maxHandlePoint.set( maxX, extendedMaxY );
					minHandlePoint.set( maxX, maxY_ );
				} else {
					maxHandlePoint.set( maxX, (tailPosition.y + (maxTailWidth * 0.5f)) );
					minHandlePoint.set( maxX, tailPosition.y );
				}
				
				break ;
			}
			
			case UPPER_SIDE :
			{
				float	maxTailWidth;
				
				maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( segmentBounds ), true );
				
				float	minX_ = ( extendedMinX + (maxTailWidth * 0.5f) );
				float	maxX_ = ( extendedMaxX - (maxTailWidth * 0.5f) );
				
				if ( tailPosition.x < minX_ ) {
					maxHandlePoint.set( (minX_ + (maxTailWidth * 0.5f)), minY );
					minHandlePoint.set( minX_, minY );
				} else if ( tailPosition.x > maxX_ ) {
					maxHandlePoint.set( extendedMaxX, minY );
					minHandlePoint.set( maxX_, minY );
				} else {
					maxHandlePoint.set( (tailPosition.x + (maxTailWidth * 0.5f)), minY );
					minHandlePoint.set( tailPosition.x, minY );
				}
				
				break ;
			}
			
			case LOWER_SIDE :
			{
				float	maxTailWidth;
				
				maxTailWidth = maxTailWidthForSegmentSize( IOSUtil.sizeOf( segmentBounds ), true );
				
				float	minX_ = ( extendedMinX + (maxTailWidth * 0.5f) );
				float	maxX_ = ( extendedMaxX - (maxTailWidth * 0.5f) );
				
				if ( tailPosition.x < minX_ ) {
					maxHandlePoint.set( extendedMinX, maxY );
					minHandlePoint.set( minX_, maxY );
				} else if ( tailPosition.x > maxX_ ) {
					maxHandlePoint.set( (maxX_ - (maxTailWidth * 0.5f)), maxY );
					minHandlePoint.set( maxX_, maxY );
				} else {
					maxHandlePoint.set( (tailPosition.x - (maxTailWidth * 0.5f)), maxY );
					minHandlePoint.set( tailPosition.x, maxY );
				}
				
				break ;
			}
			
			case INSIDE :
			{ DrUtLogger.error( 0, null ); break ; }
			
			default :
			{ DrUtLogger.error( 1, null ); break ; }
		}
	}
	
	/**
	 * Fills the corner handle range along the top edge. minHandlePoint is the top-left corner of
	 * the bounds, and maxHandlePoint lies the largest allowed corner width to its right. For a
	 * non-zero size, that width is where either dimension reaches its 17% limit at the size's
	 * aspect ratio: bounds 100x50 give limits 17 and 8.5, so a 10 by 10 corner allows width 8.5.
	 */
	private static void checkCornerRadiusHandlePointRangeWithSegmentBounds(
		RectEx							segmentBounds,
		SizeF							cornerSize,
		PointF							maxHandlePoint,
		PointF							minHandlePoint
	) {
		SizeF	maxCornerSize;
		float	maxCornerWidth;
		
		maxCornerSize = maxCornerSizeForSegmentSize( IOSUtil.sizeOf( segmentBounds ) );
		
		if ( cornerSize.width != 0.0f && cornerSize.height != 0.0f ) {
			float	ratioWidth = ( maxCornerSize.width / cornerSize.width );
			float	ratioHeight = ( maxCornerSize.height / cornerSize.height );
			
			maxCornerWidth = ( ratioWidth <= ratioHeight ? maxCornerSize.width : cornerSize.width * ratioHeight );
			
			maxCornerWidth = ( maxCornerWidth > maxCornerSize.width ?
							maxCornerSize.width :
							maxCornerWidth );
		} else {
			// A zero dimension leaves no aspect ratio to keep, so the smaller of the two limits is
			// used.
			maxCornerWidth = Math.min( maxCornerSize.width, maxCornerSize.height );
		}
		
		maxHandlePoint.set( (segmentBounds.x + maxCornerWidth), segmentBounds.y );
		minHandlePoint.set( segmentBounds.x, segmentBounds.y );
	}
	
	/**
	 * Converts properties into a variation map: the tip goes through segmentBoundsToBaseBounds and
	 * the sizes are divided by usingContentScale. A tail width of 10 at scale 2 is stored as 5;
	 * zero entries are omitted.
	 */
	private static Map<String, Number> variationFromTailPosition(
		PointF							tailPosition,
		float							tailWidth,
		SizeF							cornerSize,
		Matrix							segmentBoundsToBaseBounds,
		float							usingContentScale
	) {
		PointF									tailPositionTmp;
		PointF									baseTailPosition;
		float									baseTailWidth;
		SizeF									baseCornerSize;
		Map<String, Number>						variation;
		
		tailPositionTmp	= tailPosition;
		baseTailPosition = IOSUtil.CGPointApplyAffineTransform( tailPositionTmp, segmentBoundsToBaseBounds );
		
		baseTailWidth = (tailWidth / usingContentScale);
		
		baseCornerSize = IOSUtil.copy( cornerSize );
		baseCornerSize.width /= usingContentScale;
		baseCornerSize.height /= usingContentScale;
		
		variation = new HashMap<String, Number>();
		
		if ( baseTailPosition.x != 0.0f ) {
			variation.put( VARIATION_KEY_BASE_TAIL_POSITION_X, baseTailPosition.x );
		}
		
		if ( baseTailPosition.y != 0.0f ) {
			variation.put( VARIATION_KEY_BASE_TAIL_POSITION_Y, baseTailPosition.y );
		}
		
		if ( baseTailWidth != 0.0f ) {
			variation.put( VARIATION_KEY_NORMALIZED_TAIL_WIDTH, baseTailWidth );
		}
		
		if ( baseCornerSize.width != 0.0f ) {
			variation.put( VARIATION_KEY_NORMALIZED_CORNER_WIDTH, baseCornerSize.width );
		}
		
		if ( baseCornerSize.height != 0.0f ) {
			variation.put( VARIATION_KEY_NORMALIZED_CORNER_HEIGHT, baseCornerSize.height );
		}
		
		return ( variation );
	}
	
	/**
	 * Missing coordinates read as zero, which in base-box coordinates is the centre of the bounds.
	 */
	private static PointF tailPositionFromVariation( Map<String, Number> variation, Matrix baseBoundsToSegmentBounds ) {
		PointF tmpPoint = IOSUtil.CGPointZero();
		Number value;
		
		value = variation.get( VARIATION_KEY_BASE_TAIL_POSITION_X );
		if ( value != null ) {
			tmpPoint.x = value.floatValue();
		}
		
		value = variation.get( VARIATION_KEY_BASE_TAIL_POSITION_Y );
		if ( value != null ) {
			tmpPoint.y = value.floatValue();
		}
		
		return ( IOSUtil.CGPointApplyAffineTransform( tmpPoint, baseBoundsToSegmentBounds ) );
	}
	
	/**
	 * Scales the stored width back up by usingContentScale; a missing entry gives 0.
	 */
	private static float tailWidthFromVariation( Map<String, Number> variation, float usingContentScale ) {
		Number value;
		
		// Check
		value = variation.get( VARIATION_KEY_NORMALIZED_TAIL_WIDTH );
		if ( value != null ) {
			return ( value.floatValue() * usingContentScale );
		} else {
			return ( 0.0f );
		}
	}
	
	/**
	 * Each corner dimension is scaled back separately; a missing dimension stays 0.
	 */
	private static SizeF cornerSizeFromVariation( Map<String, Number> variation, float usingContentScale ) {
		SizeF	cornerSize;
		Number	value;
		
		cornerSize = IOSUtil.CGSizeZero();
		
		value = variation.get( VARIATION_KEY_NORMALIZED_CORNER_WIDTH );
		if ( value != null ) {
			cornerSize.width = (value.floatValue() * usingContentScale);
		}
		
		value = variation.get( VARIATION_KEY_NORMALIZED_CORNER_HEIGHT );
		if ( value != null ) {
			cornerSize.height = (value.floatValue() * usingContentScale);
		}
		
		return ( cornerSize );
	}
	
	/**
	 * Zero removes the key, matching the zero default used when initWithTranslate_ reads it.
	 */
	private static void saveTailPositionXToModel( IModel model, float tailPositionX ) {
		// Check
		if ( model == null ) {
			return;
		}
		
		if ( tailPositionX != 0.0f ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_TAIL_POSITION_X, tailPositionX, model );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_POSITION_X, model );
		}
	}
	
	private static void saveTailPositionYToModel( IModel model, float tailPositionY ) {
		// Check
		if ( model == null ) {
			return;
		}
		
		if ( tailPositionY != 0.0f ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_TAIL_POSITION_Y, tailPositionY, model );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_POSITION_Y, model );
		}
	}
	
	private static void saveTailWidthToModel( IModel model, float tailWidth ) {
		// Check
		if ( model == null ) {
			return;
		}
		
		if ( tailWidth != 0.0f ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_TAIL_WIDTH, tailWidth, model );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_WIDTH, model );
		}
	}
	
	private static void saveCornerWidthToModel( IModel model, float cornerWidth ) {
		// Check
		if ( model == null ) {
			return;
		}
		
		if ( cornerWidth != 0.0f ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_CORNER_WIDTH, cornerWidth, model );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_CORNER_WIDTH, model );
		}
	}
	
	private static void saveCornerHeightToModel( IModel model, float cornerHeight ) {
		// Check
		if ( model == null ) {
			return;
		}
		
		if ( cornerHeight != 0.0f ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_CORNER_HEIGHT, cornerHeight, model );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_CORNER_HEIGHT, model );
		}
	}
	
	/**
	 * Only false is stored; true removes the key, matching the true default used when reading. The
	 * three helpers below follow the same rule.
	 */
	private static void saveTailPositionHandleEnablementToModel( IModel model, boolean tailPositionHandleEnablement ) {
		// Check
		if ( model == null ) {
			return;
		}
		
		if ( !tailPositionHandleEnablement ) {
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT, false, model );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT, model );
		}
	}
	
	private static void saveTailWidthHandleEnablementToModel( IModel model, boolean tailWidthHandleEnablement ) {
		// Check
		if ( model == null ) {
			return;
		}
		
		if ( !tailWidthHandleEnablement )
		{
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT, false, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT, model );
		}
	}
	
	private static void saveCornerRadiusHandleEnablementToModel( IModel model, boolean cornerRadiusHandleEnablement )
	{
		// Check
		if ( model == null )
		{
			return;
		}
		
		if ( !cornerRadiusHandleEnablement )
		{
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_CORNER_RADIUS_HANDLE_ENABLEMENT, false, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_CORNER_RADIUS_HANDLE_ENABLEMENT, model );
		}
	}
	
	private static void savePreservePropertiesToModel( IModel model, boolean preserveProperties )
	{
		// Check
		if ( model == null )
		{
			return;
		}
		
		if ( !preserveProperties )
		{
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_PRESERVE_PROPERTIES, false, model );
		}
		else
		{
			DrAcModel.removePropertyForName( MODEL_PROPERTY_PRESERVE_PROPERTIES, model );
		}
	}
	// #endregion private method static
}
