/*
 * Turns a list of input points into a filled calligraphic outline and keeps it in step with moves,
 * resizes, rotations and pen-style changes. DrUtCalligrapher reduces the points and builds a chain
 * of quadratic curve control points, the closed path filled on screen, per-segment rectangles used
 * as hit covers, and overall bounds. The reducer delta, reducer zoom and segment data are mirrored
 * into the model, when one exists, so that a reload can rebuild the same curves without reducing
 * the points again. Most overridden hooks call updatePath, then updateIndexes where needed, then
 * updateBounds, because both the covers and the bounds are derived from the rebuilt path.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.calligrapher.DrUtCalligrapher;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;

import java.util.List;

/**
 * Element state depends on m_bezierPoints holding chained quadratic segments: segment n uses
 * control points 2n, 2n+1 and 2n+2, and segment n-1 ends at point 2n, where segment n begins.
 * Cover index 0 is the whole bounds, and cover index k (k ≥ 1) is the rectangle of segment k-1.
 * For example, cover 3 maps to segment 2 and control points 4, 5 and 6.
 */
public class DrCalligraphicStrokeElement extends DrStrokeElement {

	/*
	 * consts
	 */
	
	private static final String MODEL_PROPERTY_OLD_INTERNAL_ANGLE = "oi";
	/**
	 * These short names are the keys this class reads and writes on the model for reducer delta,
	 * reducer zoom and the binary segment data.
	 */
	private static final String MODEL_PROPERTY_REDUCER_DELTA = "d";
	private static final String MODEL_PROPERTY_REDUCER_ZOOM = "z";
	private static final String MODEL_PROPERTY_SEGMENT_DATA = "g";
	/**
	 * The segment data is stored as a generic binary blob under key "g" and is read back with the
	 * same MIME type in getSegmentDataFromModel.
	 */
	private static final String MIME_TYPE_OF_SEGMENT_DATA = "application/octet-stream";
	
	/*
	 * private properties
	 */
	
	private final RectEx					m_bounds = new RectEx();	// CGRect
	/**
	 * This is the reduction tolerance passed to the calligrapher. On init it starts as the
	 * settings delta divided by the display zoom, so a stroke drawn at zoom 2 with a settings
	 * delta of 4 gets 2 in canvas units. It is later scaled by resizes and transforms.
	 */
	private float							m_reducerDelta;				// CGFloat
	/**
	 * This zoom is handed to the calligrapher together with the delta. When a model is present it
	 * is read back with a default of 1.0, not the current display zoom.
	 */
	private float							m_reducerZoom;				// CGFloat
	/**
	 * This is the calligrapher's per-segment data. It is reused as is while initializing, and it
	 * is replaced and saved to the model after every fresh reduction.
	 */
	private List<Byte>						m_segmentData;				// List<Byte>
	/**
	 * These are the quadratic control points built by the calligrapher. Their segment layout is
	 * what distanceToSegment_, the erase code and the sub-stroke code index into.
	 */
	private PointArray						m_bezierPoints;				// NSMutableArray (NSValue(CGPoint))
	/**
	 * This is the closed outline that is filled when drawing. It is null or empty when there are
	 * no points or no pen style, and every drawing and hit method checks for that.
	 */
	private Path							m_bezierPath;				// CGMutablePathRef
	/**
	 * This holds one rectangle per quadratic segment, derived from m_bezierPoints. It is typed
	 * Object and is only accessed through DrAcRectArray.
	 */
	private Object							m_pathRects;				// NSMutableArray (NSValue(CGRect))
	/**
	 * This is a typed copy of penStyle(). It is refreshed in init, applyPenStyle_ and
	 * updateCalligraphicPenStyleWithTransform, so that the drawing code does not need to cast.
	 */
	private DrStCalligraphicPenStyle		m_calligraphicPenStyle;		// DrStCalligraphicPenStyle
	
	/*
	 * properties
	 */
	
	// float reducerDelta
	public float reducerDelta() {
		// A destroyed element reports -1 rather than its last delta, so callers can tell it apart
		// from a real tolerance.
		if( isDestroyed() ) { DrUtLogger.error( 0, null ); return -1.0f; }
		return m_reducerDelta;
	}
	public void setReducerDelta( float reducerDelta ) {
		if( isDestroyed() ) { DrUtLogger.error( 0, null ); return; }
		// Changes are refused while the element is active, so the curves built from the current
		// delta are not put out of step mid-edit. Accepted values are also written to the model.
		if( isActive() ) { DrUtLogger.error( 1, null ); return; }
		m_reducerDelta = reducerDelta;
		if( model() != null ) { DrCalligraphicStrokeElement.saveReducerDeltaToModel( model(), m_reducerDelta ); }
	}
	
	// float reducerZoom
	public float reducerZoom() {
		// A destroyed element reports 1.0, the same value that init treats as the neutral zoom.
		if( isDestroyed() ) { DrUtLogger.error( 0, null ); return 1.0f; }
		return m_reducerZoom;
	}
	public void setReducerZoom( float reducerZoom ) {
		if( isDestroyed() ) { DrUtLogger.error( 0, null ); return; }
		if( isActive() ) { DrUtLogger.error( 1, null ); return; }
		m_reducerZoom = reducerZoom;
		if( model() != null ) { DrCalligraphicStrokeElement.saveReducerZoomToModel( model(), m_reducerZoom ); }
	}
	
	// DrStCalligraphicPenStyle calligraphicPenStyle
	public DrStCalligraphicPenStyle calligraphicPenStyle() {
		if( isDestroyed() ) { DrUtLogger.error( 0, null ); return null; }
		return m_calligraphicPenStyle;
	}
	
	// List<Byte> segmentData
	public List<Byte> segmentData() {
		if( isDestroyed() ) { DrUtLogger.error( 0, null ); return null; }
		return m_segmentData;
	}
	
	/*
	 * override methods (DrStrokeElement)
	 */
	
	@Override
	protected void updateBounds() {
		// bounds
		if( m_bezierPath == null || m_bezierPath.isEmpty() ) {
			// An empty path gives the null rectangle, which translatePathWithTransform then leaves
			// untouched.
			m_bounds.set( IOSUtil.CGRectNull );
		}
		else {
			IOSUtil.CGPathGetPathBoundingBox( m_bezierPath, m_bounds );
		}
		
		// The base class runs only after m_bounds is refreshed, so it sees the new bounds.
		super.updateBounds();
	}
	
	/**
	 * Initialization order matters here. The reducer values must be settled before super init,
	 * because the base class may load points. The pen style must exist before the legacy angle fix
	 * and updatePath. Indexes and bounds come last, because they read the rebuilt path.
	 */
	@Override
	protected boolean initWithTransform_( Matrix transform, float angleInDegrees, float contentScale ) {
		boolean result;
		
		// initialize properties
		m_reducerZoom = context().displayZoom();
		// This is the default for a new stroke: settings delta 4 at display zoom 2 gives 2. A
		// model value, if present, overrides it on the next step.
		m_reducerDelta = context().settings().reducerDelta / m_reducerZoom;
		m_bezierPoints = DrAcPointArray.newPointArray();
		m_bezierPath = new Path();
		m_pathRects = DrAcRectArray.newRectArray();
		m_bounds.set( IOSUtil.CGRectNull );
		
		// model specific initialization
		if( model() != null ) {
			// update with model
			m_reducerDelta = DrCalligraphicStrokeElement.checkReducerDeltaFromModel( model(), m_reducerDelta );
			// The zoom from the model defaults to 1.0, not to the display zoom computed above.
			// saveReducerZoomToModel drops the property when the value is 1.0, so a missing key
			// means 1.0.
			m_reducerZoom = DrCalligraphicStrokeElement.checkReducerZoomFromModel( model(), 1.0f );
			m_segmentData = DrCalligraphicStrokeElement.getSegmentDataFromModel( model() );
		}
		
		// update with transform
		if( !IOSUtil.CGAffineTransformIsIdentity( transform ) ) {
			// update reducerDelta
			this.updateReducerDeltaWithTransform( transform );
		}
		
		// base class
		result = super.initWithTransform_( transform, angleInDegrees, contentScale );
		if( !result ) { DrUtLogger.error( 0, null ); return false; }
		
		// The typed style is taken only after super init has assigned penStyle().
		m_calligraphicPenStyle = penStyle() != null ? (DrStCalligraphicPenStyle)penStyle() : null;
		
		// handle old data (angle in model)
		if( model() != null && m_calligraphicPenStyle != null ) {
			// get internal angle
			Number n = DrAcModel.floatPropertyForName( DrCalligraphicStrokeElement.MODEL_PROPERTY_OLD_INTERNAL_ANGLE, model() );
			// Older models stored an extra pen angle under "oi". It is folded into angleInDegrees
			// once and then deleted, so later loads do not apply it twice.
			if( n != null ) {
				// apply to angle in degrees
				angleInDegrees -= n.floatValue();
				
				// remove from model
				DrAcModel.removePropertyForName( DrCalligraphicStrokeElement.MODEL_PROPERTY_OLD_INTERNAL_ANGLE, model() );
			}
		}
		
		// update calligraphic pen style with transform
		this.updateCalligraphicPenStyleWithTransform( transform, angleInDegrees, contentScale );
		
		// update path
		this.updatePath();
		
		// update indexes and rects
		this.updateIndexes();
		// updateBounds runs after updatePath, because the bounds come from the new m_bezierPath.
		this.updateBounds();
		
		// return
		return true;
	}
	
	@Override
	protected DrStrokeType strokeType_() {
		return DrStrokeType.CALLIGRAPHIC;
	}
	
	@Override
	protected RectEx bounds_() {
		return m_bounds;
	}
	
	@Override
	protected int coverCount_() {
		// The first cover is the whole bounds and the rest are the segment rectangles, so a stroke
		// with 5 segments has 6 covers.
		return DrAcRectArray.count( m_pathRects ) + 1;
	}
	
	@Override
	protected RectEx coverAtIndex_( int index ) {
		// Cover indices are shifted by one, because index 0 is reserved for m_bounds.
		return index == 0 ? m_bounds : DrAcRectArray.rectAtIndex( index - 1, m_pathRects );
	}
	
	/**
	 * The base class handles the shared edit first. With no input points nothing is redrawn and
	 * false is returned. The pen style is updated for every edit type before the switch, so the
	 * pen angle follows rotations and flips even when the path itself only moves.
	 */
	@Override
	protected boolean editWithContext_( DrEditContext editContext ) {
		// base class
		super.editWithContext_( editContext );
		
		// check point count
		if( DrAcPointArray.count( points() ) == 0 ) { return false; }
		
		// update calligraphic pen style with transform
		this.updateCalligraphicPenStyleWithTransform(
			editContext.transform(),
			editContext.angleInDegrees(),
			editContext.contentScale() );
		
		// do edit
		switch( editContext.editType() ) {
		case TRANSLATE:
			return this.translatePathWithTransform( editContext.transform(), editContext.translateX(), editContext.translateY() );
		case RESIZE:
			return this.resizePathWithTransform( editContext.transform(), editContext.resizeX(), editContext.resizeY(), editContext.fixedPoint() );
		case SCALE:
			return this.scalePathWithTransform( editContext.transform(), editContext.scale(), editContext.fixedPoint() );
		case ROTATE:
			return this.rotatePathWithTransform( editContext.transform(), editContext.angleInDegrees(), editContext.fixedPoint() );
		// Editing an extra handle changes nothing here and reports false, so no redraw is
		// requested.
		case EDIT_EXTRA_HANDLE:
			break;
		default:
			// error
			DrUtLogger.error( 0, null );
			break;
		}
		
		return false;
	}
	
	/**
	 * This draws a shadowed copy of the stroke into the highlight snapshot for ADD and REPAINT,
	 * then marks m_bounds as dirty. REMOVE and EDIT draw nothing.
	 */
	@Override
	protected void highlightWithContext_( DrHighlightContext highlightContext ) {
		// check pen style
		if( m_calligraphicPenStyle == null ) { return; }
		
		// check path
		if( m_bezierPath == null || m_bezierPath.isEmpty() ) { return; }
		
		// process
		switch( highlightContext.process() ) {
		case ADD:
		case REPAINT:
			{
				// check snapshot
				if( highlightContext.snapShot() == null ) { return; }
				
				// new sprite
				Sprite spr = DrAcSprite.newSprite();
				
				// drop shadow
				{
					DrModuleSettings settings = context().settings();
	        		// Shadow offset and blur are divided by the display zoom, so they look the
	        		// same size on screen. At zoom 2, a settings offset of 4 becomes 2 canvas
	        		// units.
	        		float invZoom = 1.0f / context().displayZoom();
					DrAcSprite.setDropShadowWithColor(
						this.highlightBaseColor(),
						1.0f,
						settings.highlightDropShadowOffset.x * invZoom,
						settings.highlightDropShadowOffset.y * invZoom,
						settings.highlightDropShadowBlur * invZoom,
						spr );
				}
				
				// draw
				switch( m_calligraphicPenStyle.inkType() ) {
				// A line width of 0 with the fill set to the pen colour fills the closed outline
				// in one flat colour.
				case STANDARD:
					DrAcSprite.setLineWidth( 0.0f, spr );
					DrAcSprite.setLineColor( m_calligraphicPenStyle.lineColor(), spr );
					DrAcSprite.setLineAlpha( m_calligraphicPenStyle.lineAlpha(), spr );
					
					DrAcSprite.setFillColor( m_calligraphicPenStyle.lineColor(), spr );
					DrAcSprite.setFillAlpha( m_calligraphicPenStyle.lineAlpha(), spr );
					
					DrAcSprite.drawPath( m_bezierPath, spr );
					break;
				// The highlight fills the path in the line colour first and then overlays the
				// gradient, unlike repaint_, which draws only the gradient.
				case GRADATION:
					DrAcSprite.setLineWidth( 0.0f, spr );
					DrAcSprite.setLineColor( m_calligraphicPenStyle.lineColor(), spr );
					DrAcSprite.setLineAlpha( m_calligraphicPenStyle.lineAlpha(), spr );
					
					DrAcSprite.setFillColor( m_calligraphicPenStyle.lineColor(), spr );
					DrAcSprite.setFillAlpha( m_calligraphicPenStyle.lineAlpha(), spr );
					
					DrAcSprite.drawPath( m_bezierPath, spr );
					
					{
						// arguments
						PointF											pt0;											// CGPoint
						Integer											argb0;											// UInt
						float											alpha0;											// CGFloat
						PointF											pt1;											// CGPoint
						Integer											argb1;											// UInt
						float											alpha1;											// CGFloat
						
						// points
						pt0 = new PointF( m_bounds.x, m_bounds.y );
						// The gradient runs diagonally across the bounds, from the top-left corner
						// to the opposite corner.
						pt1 = new PointF( m_bounds.x + m_bounds.width, m_bounds.y + m_bounds.height );
						
						// colors and alphas
						if( m_calligraphicPenStyle.inkColors() == null ) {
							argb0 = argb1 = m_calligraphicPenStyle.lineColor();
							alpha0 = alpha1 = m_calligraphicPenStyle.lineAlpha();
						}
						else {
							// Colour choice: a null list or an empty list uses the line colour at
							// both ends, one colour is used at both ends, and two or more use the
							// first two. Alpha is always the line alpha.
							switch( m_calligraphicPenStyle.inkColors().size() )	{
							case 0:
								argb0 = argb1 = m_calligraphicPenStyle.lineColor();
								break;
							case 1:
								argb0 = argb1 = m_calligraphicPenStyle.inkColors().get( 0 );
								break;
							// The default case falls into case 2, so lists longer than two still
							// use only their first two entries.
							default:
							case 2:
								argb0 = m_calligraphicPenStyle.inkColors().get( 0 );
								argb1 = m_calligraphicPenStyle.inkColors().get( 1 );
								break;
							}
							alpha0 = alpha1 = m_calligraphicPenStyle.lineAlpha();
						}
						
						DrAcSprite.drawLinearGradientPath(
							m_bezierPath,
							pt0, argb0, alpha0, pt1, argb1, alpha1,
							spr );
					}
					break;
				}
				
				// add sprite to highlight snapshot
				DrAcSprite.addChild( spr, highlightContext.snapShot() );
				
				// add dirty rect
				highlightContext.addSnapShotBounds( m_bounds );
			}
			break;
		case REMOVE:
			break;
		case EDIT:
			break;
		default:
			DrUtLogger.error( 0, null );
			break;
		}
		return;
	}
	
	@Override
	protected float distanceToPoint_( PointF point, int coverIndex ) {
		// The hit test uses the filled outline, so a point counts only when it lies inside the
		// ink. It returns 0 inside and Float.MAX_VALUE outside, whatever the cover index is.
		if( IOSUtil.CGPathContainsPoint( m_bezierPath, null, point, false ) ) {
			return 0.0f;
		}
		else {
			return Float.MAX_VALUE;
		}
	}
	
	@Override
	protected float distanceToSegment_( PointF pt0, PointF pt1, int coverIndex ) {
		// Cover 0 is the whole bounds, so it never counts as a segment hit. Only the per-segment
		// covers are measured.
		if( coverIndex == 0 ) {
			return Float.MAX_VALUE;
		}
		else {
			// arguments
			int index;															// NSInteger
			PointF pt0_1, pt0_2, pt0_3;											// CGPoint
			
			// check point and path
			if( IOSUtil.CGPathContainsPoint( m_bezierPath, null, pt0, false ) ) { return 0.0f; }
			if( IOSUtil.CGPathContainsPoint( m_bezierPath, null, pt1, false ) ) { return 0.0f; }
			
			// index
			index = ( coverIndex - 1 ) * 2;
			
			// get points
			pt0_1 = DrAcPointArray.pointAtIndex( index, m_bezierPoints );
			// For cover k, the three control points of segment k-1 start at index 2(k-1). For
			// example, cover 2 uses points 2, 3 and 4.
			pt0_2 = DrAcPointArray.pointAtIndex( index + 1, m_bezierPoints );
			pt0_3 = DrAcPointArray.pointAtIndex( index + 2, m_bezierPoints );
			
			// get distance between quad curve and segment
			return DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(
				pt0_1, pt0_2, pt0_3, pt0, pt1 );
		}
	}
	
	/**
	 * Drawing data is dropped before the base class tears down. Later getters return their
	 * destroyed sentinels.
	 */
	@Override
	protected void destroy_() {
		// objects
		m_segmentData = null;
		m_bezierPoints = null;
		m_bezierPath = null;
		m_pathRects = null;
		m_calligraphicPenStyle = null;
		
		// super
		super.destroy_();
	}
	
	/**
	 * The sprite is cleared first, so an element with no style, an empty path or bounds that fail
	 * the displayable-boundary check shows nothing, rather than stale ink.
	 */
	@Override
	protected void repaint_() {
		// sprite
		DrAcSprite.clear( sprite() );
		
		// check pen style
		if( m_calligraphicPenStyle == null ) { return; }
		
		// check path
		if( m_bezierPath == null || m_bezierPath.isEmpty() ) { return; }
		
		// check bounds
		if( !DrUtMathUtility.checkBoundaryOfRect( m_bounds, context().settings().displayableCanvasBoundaryLimit ) ) { return; }
		
		// draw
		switch( m_calligraphicPenStyle.inkType() ) {
		case STANDARD:
			DrAcSprite.setLineWidth( 0.0f, sprite() );
			DrAcSprite.setLineColor( m_calligraphicPenStyle.lineColor(), sprite() );
			DrAcSprite.setLineAlpha( m_calligraphicPenStyle.lineAlpha(), sprite() );
			
			DrAcSprite.setFillColor( m_calligraphicPenStyle.lineColor(), sprite() );
			DrAcSprite.setFillAlpha( m_calligraphicPenStyle.lineAlpha(), sprite() );
			
			DrAcSprite.drawPath( m_bezierPath, sprite() );
			break;
		// The gradient fill replaces the flat fill here. Its endpoints and colours follow the same
		// rules as in highlightWithContext_.
		case GRADATION:
			{
				// arguments
				PointF											pt0;											// CGPoint
				Integer											argb0;											// UInt
				float											alpha0;											// CGFloat
				PointF											pt1;											// CGPoint
				Integer											argb1;											// UInt
				float											alpha1;											// CGFloat
				
				// points
				pt0 = new PointF( m_bounds.x, m_bounds.y );
				pt1 = new PointF( m_bounds.x + m_bounds.width, m_bounds.y + m_bounds.height );
				
				// colors and alphas
				if( m_calligraphicPenStyle.inkColors() == null ) {
					argb0 = argb1 = m_calligraphicPenStyle.lineColor();
					alpha0 = alpha1 = m_calligraphicPenStyle.lineAlpha();
				}
				else {
					switch( m_calligraphicPenStyle.inkColors().size() )	{
					case 0:
						argb0 = argb1 = m_calligraphicPenStyle.lineColor();
						break;
					case 1:
						argb0 = argb1 = m_calligraphicPenStyle.inkColors().get( 0 );
						break;
					default:
					case 2:
						argb0 = m_calligraphicPenStyle.inkColors().get( 0 );
						argb1 = m_calligraphicPenStyle.inkColors().get( 1 );
						break;
					}
					alpha0 = alpha1 = m_calligraphicPenStyle.lineAlpha();
				}
				
				DrAcSprite.drawLinearGradientPath(
					m_bezierPath,
					pt0, argb0, alpha0, pt1, argb1, alpha1,
					sprite() );
			}
			break;
		}
		return;
	}
	
	/**
	 * This is called after the base class replaces the input points. It rebuilds the curves, then
	 * the indexes, then the bounds, in the same order as init.
	 */
	@Override
	protected boolean applyPoints_() {
		// update path
		{
			this.updatePath();
		}
		
		// update indexes and rects
		{
			this.updateIndexes();
			this.updateBounds();
		}
		
		// return
		return true;
	}
	
	/**
	 * A variation rescales the pen style and the reducer delta by the transform and then rebuilds
	 * the path from the points, instead of moving the old outline.
	 */
	@Override
	protected boolean applyVariationWithTransform_( Matrix transform, float angleInDegrees, float contentScale ) {
		// base class
		super.applyVariationWithTransform_( transform, angleInDegrees, contentScale );
		
		// update calligraphic pen style with transform
		this.updateCalligraphicPenStyleWithTransform( transform, angleInDegrees, contentScale );
		
		// update reducerDelta
		this.updateReducerDeltaWithTransform( transform );
		
		// update path
		this.updatePath();
		
		// update rects
		this.updateBounds();
		
		// return
		return true;
	}
	
	/**
	 * Only calligraphic pen styles are accepted, and null is rejected.
	 */
	@Override
	protected boolean checkPenStyle_( DrStPenStyle penStyle ) {
		// check class conformance
		return penStyle != null && ( penStyle instanceof DrStCalligraphicPenStyle );
	}
	
	/**
	 * The typed style is stored even when nothing else changes. The method returns false only when
	 * the new style equals the old one.
	 */
	@Override
	protected boolean applyPenStyle_( DrStPenStyle penStyle, DrStPenStyle oldPenStyle ) {
		// properties
		m_calligraphicPenStyle = penStyle != null ? (DrStCalligraphicPenStyle)penStyle : null;
		
		// check equality
		if( penStyle != null ) {
			if( penStyle.isEqualToPenStyle( oldPenStyle ) ) { return false; }
		}
		
		// need to update check
		boolean needToUpdate = false;
		// The outline is rebuilt only when width, angle or rate differ, or when a style appears or
		// disappears. A colour-only change keeps the existing path.
		if( m_calligraphicPenStyle != null ) {
			if( oldPenStyle != null ) {
				DrStCalligraphicPenStyle oldCalligraphicPenStyle;				// DrStCalligraphicPenStyle
				oldCalligraphicPenStyle = (DrStCalligraphicPenStyle)oldPenStyle;
				if( m_calligraphicPenStyle.lineWidth() != oldCalligraphicPenStyle.lineWidth()
				 || m_calligraphicPenStyle.penAngle() != oldCalligraphicPenStyle.penAngle()
				 || m_calligraphicPenStyle.penRate() != oldCalligraphicPenStyle.penRate() ) {
					needToUpdate = true;
				}
			}
			else {
				needToUpdate = true;
			}
		}
		else {
			if( oldPenStyle != null ) {
				needToUpdate = true;
			}
		}
		
		// update path
		if( needToUpdate ) {
			// bezier path
			this.updatePath();
			
			// update rects
			this.updateBounds();
		}
		
		// return
		return true;
	}
	
	/**
	 * This converts the eraser segment into one or two parameter intervals on this stroke's curve.
	 * A segment that is already fully covered by an erase interval is skipped, and cover 0 is
	 * ignored.
	 */
	@Override
	protected void checkEraseIntervalsBySegmentWithPoints_(
		PointF sPt0, PointF sPt1, float sWidth,
		DrEraseContext eraseContext, int coverIndex ) {
		// check cover index
		if( coverIndex == 0 ) { return; }
		
		// arguments
		int n;																	// NSInteger
		// The parameter is measured along the whole stroke: its integer part is the segment number
		// and its fraction is the position within that segment.
		float param, param0, param1;											// float
		float[]	params;															// float[4]
		int	ret;																// NSInteger
		int control0;															// NSInteger
		int control1;															// NSInteger
		int control2;															// NSInteger
		
		// current cover index
		n = coverIndex - 1;
		
		// check interval
		param = n;
		// When the whole range [n, n+1] of this segment is already in the erase context, no
		// intersection test is run.
		if( eraseContext.containsInterval(
			indexFromParameter( param, m_bezierPoints ),
			indexFromParameter( ( param + 1 ), m_bezierPoints ),
			this.uid() ) ) {
			return;
		}
		
		// init arguments
		param0 = 0.0f;
		param1 = 0.0f;
		
		// control point indexes
		control0 = n * 2;
		// The segment's control points are 2n, 2n+1 and 2n+2, the same layout that
		// distanceToSegment_ uses.
		control1 = control0 + 1;
		control2 = control0 + 2;
		
		// find intersections
		params = new float[]{ param0, param1, param0, param1 };
		// The return value counts the intervals that were found. The params array receives the
		// start and end of up to two intervals local to this segment.
		ret = DrUtPathUtility.checkIntersectionParametersOfQuadCurve(
			DrAcPointArray.pointAtIndex( control0, m_bezierPoints ),
			DrAcPointArray.pointAtIndex( control1, m_bezierPoints ),
			DrAcPointArray.pointAtIndex( control2, m_bezierPoints ),
			0.0f, sPt0, sPt1, sWidth,
			params );
		param0 = params[ 0 ];
		param1 = params[ 1 ];
		float param2 = params[ 2 ];
		float param3 = params[ 3 ];
		
		// evaluation
		switch( ret ) {
		// The local parameters are offset by the segment number. For segment 3 with local 0.2 to
		// 0.6, the interval added is 3.2 to 3.6, converted to indices.
		case 1:
			// add interval
			eraseContext.addEraseInterval(
				indexFromParameter( ( param + param0 ), m_bezierPoints ),
				indexFromParameter( ( param + param1 ), m_bezierPoints ),
				this.uid() );
			break;
		// Two disjoint intervals are added. Any other return value adds nothing.
		case 2:
			// add interval1
			eraseContext.addEraseInterval(
				indexFromParameter( ( param + param0 ), m_bezierPoints ),
				indexFromParameter( ( param + param1 ), m_bezierPoints ),
				this.uid() );
			
			// add interval2
			eraseContext.addEraseInterval(
				indexFromParameter( ( param + param2 ), m_bezierPoints ),
				indexFromParameter( ( param + param3 ), m_bezierPoints ),
				this.uid() );
			break;
		}
	}
	
	/**
	 * This cuts the curves between two stroke indices and wraps the resulting control points in a
	 * new element with the same pen style. It returns null if cutting fails.
	 */
	@Override
	protected DrStrokeElement createSubStrokeWithIndices_( double idx0, double idx1 ) {
		// arguments
		double param0, param1;													// double
		PointArray subPoints;													// NSMutableArray (NSValue(CGPoint))
		DrCalligraphicStrokeElement newElement;									// DrCalligraphicStrokeElement
		
		// get sub points
		param0 = parameterFromIndex( idx0, m_bezierPoints );
		// Indices are turned into curve parameters, so the cut can fall partway through a segment.
		param1 = parameterFromIndex( idx1, m_bezierPoints );
		subPoints = DrUtPathUtility.getSubPointArrayOfQuadCurvesWithPointArray(
			m_bezierPoints, (float)param0, (float)param1, true );
		if( subPoints == null ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		
		// make sub stroke element
		newElement = DrCalligraphicStrokeElement.newCalligraphicStrokeElementWithFamily( this.model(), this.context(), null );
		newElement.setPenStyle( m_calligraphicPenStyle );
		newElement.setReducerZoom( this.context().displayZoom() );
		// The delta is set after the zoom, because it is computed from newElement.reducerZoom().
		newElement.setReducerDelta( this.context().settings().reducerDelta / newElement.reducerZoom() );
		newElement.setPoints( subPoints );
		
		// return
		return newElement;
	}
	
	/*
	 * public static methods
	 */
	
	public static boolean checkCalligraphicStrokeElementModel( IModel model ) {
		return( DrStrokeElement.checkStrokeElementModel( model ) &&
			DrStrokeElement.getStrokeTypeFromModel( model ) == DrStrokeType.CALLIGRAPHIC );
	}
	
	/**
	 * With no model the caller's default is returned. The model lookup is also given the default
	 * for a missing key.
	 */
	public static float checkReducerDeltaFromModel( IModel model, float defaultValue ) {
		// check model
		if( model == null ) { return defaultValue; }
		
		// get value
		return DrAcModel.floatPropertyForName( MODEL_PROPERTY_REDUCER_DELTA, defaultValue, model );
	}
	
	public static float checkReducerZoomFromModel( IModel model, float defaultValue ) {
		// check model
		if( model == null ) { return defaultValue; }
		
		// get value
		return DrAcModel.floatPropertyForName( MODEL_PROPERTY_REDUCER_ZOOM, defaultValue, model );
	}
	
	/**
	 * Returns null when there is no model. Otherwise the model's binary segment data is read under
	 * key "g".
	 */
	public static List<Byte> getSegmentDataFromModel( IModel model ) {
		// check model
		if( model == null ) { return null; }
		
		// get value
		return DrAcModel.mutableDataPropertyForName( MODEL_PROPERTY_SEGMENT_DATA, MIME_TYPE_OF_SEGMENT_DATA, model );
	}
	
	/**
	 * Builds a base stroke model under the family and tags it as calligraphic through property
	 * "t". A failure is logged and null is returned.
	 */
	public static IModel newEmptyCalligraphicStrokeElementModelWithFamily( IModel family ) {
		IModel model;														// IModel
		
		// new stroke element model
		model = DrStrokeElement.newEmptyStrokeElementModelWithFamily( family );
		
		// type
		if( model != null ) {
			// t
			DrAcModel.setIntPropertyForName( "t", DrStrokeType.CALLIGRAPHIC, model );
		}
		else {
			DrUtLogger.error( 0, null );
		}
		
		// return
		return model;
	}
	
	/**
	 * A null family gives an element with no model, so none of the save helpers write anything for
	 * it.
	 */
	public static DrCalligraphicStrokeElement newCalligraphicStrokeElementWithFamily( IModel family, DrModuleContext context, DrEditContext ec ) {
		IModel model;														// IModel
		
		// new model
		model = family != null ? DrCalligraphicStrokeElement.newEmptyCalligraphicStrokeElementModelWithFamily( family ) : null;
		
		// new element
		return (DrCalligraphicStrokeElement)new DrCalligraphicStrokeElement().initWithModel( model, context, ec );
	}
	
	/*
	 * private methods
	 */
	
	private void updatePath() {
		// remove all points and rects
		DrAcPointArray.removeAllPoints( m_bezierPoints );
		// Old curve data is cleared first, so early returns for no points or no style leave an
		// empty, null path.
		DrAcRectArray.removeAllRects( m_pathRects );
		m_bezierPath = null;
		// A null m_bezierPath after these returns makes repaint, highlight and updateBounds treat
		// the stroke as empty.
		if( DrAcPointArray.count( points() ) == 0 ) { return; }
		if( m_calligraphicPenStyle == null ) { return; }
		
		// calligrapher
		DrUtCalligrapher calligrapher = new DrUtCalligrapher();
		
		// initialize calligrapher
		calligrapher.setDelta( m_reducerDelta );
		calligrapher.setZoom( m_reducerZoom );
		// The pen width is raised to the settings minimum, so very thin styles still produce a
		// visible outline.
		if( m_calligraphicPenStyle.lineWidth() < context().settings().minPenSize ) {
			calligrapher.setPenWidth( context().settings().minPenSize );
		}
		else {
			calligrapher.setPenWidth( m_calligraphicPenStyle.lineWidth() );
		}
		
		calligrapher.setPenAngle( m_calligraphicPenStyle.penAngle() );
		calligrapher.setPenRate( m_calligraphicPenStyle.penRate() );
		
		// make bezier points
		if( isInitializing() ) {
			// set points
			calligrapher.setReducedPoints( points() );
			
			// set segment data
			calligrapher.setSegmentData( m_segmentData );
			
			// set bezier points
			calligrapher.setBezierPoints( m_bezierPoints );
			
			// update bezier paths
			{
				// update bezier paths
				if( !calligrapher.updateBezierPaths() ) { DrUtLogger.error( 0, null ); return; }
				
				// bezier path
				m_bezierPath = calligrapher.bezierPaths().get( 0 ).getPath();
			}
		}
		else {
			// reduce points
			{
				// Outside initialization, the raw points are reduced first. The reduced points
				// then replace the element's points, and the new segment data is saved to the
				// model.
				calligrapher.setPoints( points() );
				if( !calligrapher.reducePoints() ) { DrUtLogger.error( 1, null );	return; }
			}
			
			// set bezier points
			calligrapher.setBezierPoints( m_bezierPoints );
			
			// update bezier paths
			{
				// update bezier paths
				if( !calligrapher.updateBezierPaths() ) { DrUtLogger.error( 2, null ); return; }
				
				// bezier path
				m_bezierPath = calligrapher.bezierPaths().get( 0 ).getPath();
				
				// set points
				this.updatePoints( calligrapher.reducedPoints() );
				
				// segment data
				m_segmentData = calligrapher.segmentData();
				
				// update model
				if( model() != null ) {
					DrCalligraphicStrokeElement.saveSegmentDataToModel( model(), m_segmentData );
				}
			}
		}
		
		// path rects
		m_pathRects = DrUtPathUtility.getPathRectsFromBezierPoints( m_bezierPoints, 0.0f );
		
		// update path lengths
		this.updatePathLengthsWithBezierPoints( m_bezierPoints );
	}
	
	/**
	 * A flip is detected from a negative determinant. The pen angle is counter-rotated by the edit
	 * angle and then mirrored on a flip, so the nib keeps its look after the transform. For
	 * example, angle 30 with a flip becomes 330.
	 */
	private void updateCalligraphicPenStyleWithTransform( Matrix transform, float angleInDegrees, float contentScale ) {
		// arguments
		boolean flip;															// boolean
		float detOfTransform;													// float
		DrStCalligraphicPenStyle newPenStyle;									// DrStCalligraphicPenStyle
		
		// is flip
		detOfTransform = DrUtMathUtility.determinantOfTransform( transform );
		// A negative determinant means the transform mirrors the plane, as scaling x by -1 does.
		flip = detOfTransform < 0.0f;
		
		// update pen style
		if( m_calligraphicPenStyle != null && ( flip || angleInDegrees != 0.0f || contentScale != 1.0f ) ) {
			// new pen style
			newPenStyle = (DrStCalligraphicPenStyle)m_calligraphicPenStyle.cloneWithScale( contentScale, m_calligraphicPenStyle.model() );
			
			// angle
			if( angleInDegrees != 0.0f ) {
				// The edit rotation is subtracted from the pen angle: pen 30 rotated by 10 gives
				// 20 before adjustDegree normalises it.
				newPenStyle.setPenAngle( DrUtMathUtility.adjustDegree( newPenStyle.penAngle() - angleInDegrees ) );
			}
			
			// flip
			if( flip ) {
				// A mirror reflects the nib angle: 30 becomes 330.
				newPenStyle.setPenAngle( 360.0f - newPenStyle.penAngle() );
			}
			
			// update pen style
			if( this.updatePenStyle( newPenStyle ) ) {
				m_calligraphicPenStyle = (DrStCalligraphicPenStyle)penStyle();
			}
		}
	}
	
	/**
	 * The delta is scaled by the resize factor that differs most from 1, using magnitudes, so a
	 * mirrored resize still scales. For example, resiX -0.5 and resiY 1 give 0.5, which halves the
	 * delta.
	 */
	private void updateReducerDeltaWithResizeX( float resiX, float resiY ) {
		// arguments
		float f0, f1, f0_1, f1_1;												// float
		
		// f0 f1
		f0 = Math.abs( resiX );
		f1 = Math.abs( resiY );
		
		// f0_1 f1_1
		f0_1 = Math.abs( f0 - 1.0f );
		f1_1 = Math.abs( f1 - 1.0f );
		// Factors within 0.001 of 1 leave the delta and the model untouched.
		if( Math.max( f0_1, f1_1 ) <= 0.001f ) { return; }
		
		// resi
		if( f0_1 > f1_1 ) {
			m_reducerDelta *= f0; 
		}
		else {
			m_reducerDelta *= f1;
		}
		
		// update model
		if( model() != null ) {
			DrCalligraphicStrokeElement.saveReducerDeltaToModel( model(), m_reducerDelta );
		}
	}
	
	/**
	 * This measures how far the transform stretches the unit x and unit y vectors, then scales the
	 * delta by the stretch farthest from 1. A pure rotation or translation keeps both lengths at
	 * 1, so nothing changes. Scaling by (2, 1) doubles the delta.
	 */
	private void updateReducerDeltaWithTransform( Matrix transform ) {
		// arguments
		PointF pt0, pt0_1, pt0_2;												// CGPoint
		float f0, f1, f0_1, f1_1;												// float
		
		// pt0 pt0_1 pt0_2
		pt0 = IOSUtil.CGPointApplyAffineTransform( IOSUtil.CGPointZero, transform );
		// Mapping the origin as well as the unit points removes the translation, so only scale and
		// rotation affect the lengths.
		pt0_1 = IOSUtil.CGPointApplyAffineTransform( IOSUtil.CGPointMake( 1.0f, 0.0f ), transform );
		pt0_2 = IOSUtil.CGPointApplyAffineTransform( IOSUtil.CGPointMake( 0.0f, 1.0f ), transform );
		
		// f0 f1
		f0 = DrUtPathUtility.getDistanceBetweenPoints( pt0, pt0_1 );
		f1 = DrUtPathUtility.getDistanceBetweenPoints( pt0, pt0_2 );
		
		// f0_1 f1_1
		f0_1 = Math.abs( f0 - 1.0f );
		f1_1 = Math.abs( f1 - 1.0f );
		if( Math.max( f0_1, f1_1 ) <= 0.001f ) { return; }
		
		// resi
		if( f0_1 > f1_1 ) {
			m_reducerDelta *= f0;
		}
		else {
			m_reducerDelta *= f1;
		}
		
		// update model
		if( model() != null ) {
			DrCalligraphicStrokeElement.saveReducerDeltaToModel( model(), m_reducerDelta );
		}
	}
	
	private void updateIndexes() {
		// A stroke with no base stroke covers its full range, 0 to 1. Indexes above 1 are logged
		// and reset to that range.
		if( baseStrokeId() == null ) {
			this.setIndexesWithBaseStrokeId( null, 0.0, 1.0 );
		}
		else if( startIndex() > 1.0 || endIndex() > 1.0 ) {
			DrUtLogger.error( 0, null );
			this.setIndexesWithBaseStrokeId( null, 0.0, 1.0 );
		}
	}
	
	/**
	 * This moves the existing curves in place rather than rebuilding them. Control points, path,
	 * segment rectangles and bounds are all offset, and a zero translation returns false without
	 * changing anything.
	 */
	private boolean translatePathWithTransform( Matrix transform, float tx, float ty ) {
		// arguments
		int i;																	// NSInteger
		int count;																// NSInteger
		PointF pt;																// CGPoint
		RectEx rect;															// CGRect
		
		// translate points
		if( tx != 0.0f || ty != 0.0f ) {
			// The control points are shifted by tx and ty directly, while the path uses the edit
			// transform.
			for( i = 0; i < DrAcPointArray.count( m_bezierPoints ); i++ ) {
				pt = DrAcPointArray.pointAtIndex( i, m_bezierPoints );
				DrAcPointArray.replacePointAtIndex( i, pt.x + tx, pt.y + ty, m_bezierPoints );
			}
		}
		else {
			return false;
		}
		
		// path
		m_bezierPath.transform( transform );
		
		// path rects
		{
			count = DrAcRectArray.count( m_pathRects );
			for( i = 0; i < count; i++ ) {
				// get rect
				rect = DrAcRectArray.rectAtIndex( i, m_pathRects );
				
				// translate
				rect.offset( tx, ty );
				
				// replace rect
				DrAcRectArray.replaceRectAtIndex( i, rect, m_pathRects );
			}
		}
		
		// bounds
		if( !IOSUtil.CGRectIsNull( m_bounds ) ) {
			// A null bounds stays null instead of being offset.
			m_bounds.offset( tx, ty );
		}
		
		// return
		return true;
	}
	
	/**
	 * An exact factor of 1 on both axes means nothing changed, so false is returned. Otherwise the
	 * delta is rescaled and the outline is rebuilt from the points, not stretched.
	 */
	private boolean resizePathWithTransform( Matrix transform, float resiX, float resiY, PointF fixedPoint ) {
		// check resi
		if( resiX == 1.0f && resiY == 1.0f ) { return false; }
		
		// update reducer delta
		{
			this.updateReducerDeltaWithResizeX( resiX, resiY );
		}
		
		// update path and rects
		{
			this.updatePath();
			this.updateBounds();
		}
		
		return true;
	}
	
	/**
	 * A uniform scale reuses the resize path with the same factor on both axes: scale 2 doubles
	 * the delta before the rebuild.
	 */
	private boolean scalePathWithTransform( Matrix transform, float scale, PointF fixedPoint ) {
		// check scale
		if( scale == 1.0f ) { return false; }
		
		// update reducer delta
		{
			this.updateReducerDeltaWithResizeX( scale, scale );
		}
		
		// update path and rects
		{
			this.updatePath();
			this.updateBounds();
		}
		
		return true;
	}
	
	/**
	 * This rotates the existing control points and path by the edit transform rather than
	 * rebuilding them. The segment rectangles are then derived again, because rotated boxes are
	 * not the boxes of the rotated curves.
	 */
	private boolean rotatePathWithTransform( Matrix transform, float angle, PointF fixedPoint ) {
		// arguments
		int i;																	// NSInteger
		
		// check angle
		if( angle == 0.0f ) { return false; }
		
		// update points
		for( i = 0; i < DrAcPointArray.count( m_bezierPoints ); i++ ) {
			DrAcPointArray.replacePointAtIndex(
				i,
				IOSUtil.CGPointApplyAffineTransform(
					DrAcPointArray.pointAtIndex( i, m_bezierPoints ),
					transform ),
				m_bezierPoints );
		}
		
		// apply path
		{
			m_bezierPath.transform( transform );
		}
		
		// update rects
		{
			// The rectangles are rebuilt before updateBounds, so the covers match the rotated
			// points.
			m_pathRects = DrUtPathUtility.getPathRectsFromBezierPoints( m_bezierPoints, 0.0f );
			this.updateBounds();
		}
		
		// return
		return true;
	}
	
	/**
	 * The delta is always written, with no default-value special case, unlike the zoom.
	 */
	private static void saveReducerDeltaToModel( IModel model, float reducerDelta ) {
		if( model == null ) { return; }
		
		// delta
		DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_REDUCER_DELTA, reducerDelta, model );
	}
	
	/**
	 * A zoom of exactly 1.0 is stored by removing the property, because a missing zoom is read
	 * back as the caller's default. That default is 1.0 on init, so a stroke saved at zoom 1.0
	 * keeps that zoom when loaded at another zoom.
	 */
	private static void saveReducerZoomToModel( IModel model, float reducerZoom ) {
		if( model == null ) { return; }
		
		// zoom
		if( reducerZoom != 1.0f ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_REDUCER_ZOOM, reducerZoom, model );
		}
		else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_REDUCER_ZOOM, model );
		}
	}
	
	/**
	 * Null segment data removes the key, so getSegmentDataFromModel later returns whatever the
	 * model gives for a missing key, not stale bytes.
	 */
	private static void saveSegmentDataToModel( IModel model, List<Byte>segmentData ) {
		if( model == null ) { return; }
		
		// segment data
		if( segmentData != null ) {
			DrAcModel.setDataPropertyForName( MODEL_PROPERTY_SEGMENT_DATA, segmentData, MIME_TYPE_OF_SEGMENT_DATA, model );
		}
		else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_SEGMENT_DATA, model );
		}
	}
}
