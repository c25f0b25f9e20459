/*
 * Implements a rectangle-based shape element that holds a pen style and a list of extra
 * rubber-band handles whose number, positions and behaviour come from protected hook methods that
 * subclasses override. Each public handle-owner method rejects a destroyed element, a null
 * argument or a handle uid outside the list, then passes the uid to the matching hook; here the
 * hooks return neutral values. The pen style is read from the element model during init, swapped
 * for an equal style registered in the context's style manager on activation, and written back to
 * the model whenever it changes, with useStyle and disuseStyle paired across activation,
 * deactivation and replacement. updateExtraHandles rebuilds the handle list and mirrors it into
 * the rubber band of a selection that holds this element and is not editing, posting those changes
 * to the main thread. Static helpers read and write the shape-type, pen-style, segmental and
 * handle-enablement model properties.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class DrShapeElement
 extends DrRectBaseElement
 implements DrOvRubberBandHandleOwner
{
	// Protected Class Constants
	protected static final String MODEL_PROPERTY_SHAPE_TYPE = "t";
	/**
	 * Property keys in the element model; the pen style is stored as a nested model under this
	 * key.
	 */
	protected static final String MODEL_PROPERTY_PEN_STYLE = "p";
	/**
	 * A missing key reads as segmental (true), so only false is ever written under this key.
	 */
	protected static final String MODEL_PROPERTY_IS_SEGMENTAL = "s";
	/**
	 * Only false is written under this key; enabling removes it, and reading falls back to true.
	 */
	protected static final String MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT = "e";

	// Instance Variables
	private DrStPenStyle m_penStyle;
	/**
	 * Handles indexed by uid: updateExtraHandles sets each handle's uid to its list position, and
	 * the list is null when the subclass reports zero handles.
	 */
	private ArrayList<DrOvRubberBandHandle> m_extraHandles;
	/**
	 * Set to true at init before the model is read, so a model without the key enables handles.
	 */
	private boolean m_extraHandlesEnablement;

	//////////////////////////////////////////////////////
	// DrOvRubberBandHandleOwner/Public - DrElement only
	/// not overrided - DrOvRubberBandHandleOwner -
	//////////////////////////////////////////////////////

	public DrShapeType shapeType() {
		// Every public entry point begins with this check and, on a destroyed element, logs and
		// returns a neutral value instead of touching released state.
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return DrShapeType.NONE;
		}
		return this.shapeType_();
	}

	public DrStPenStyle penStyle() {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		return m_penStyle;
	}

	/**
	 * A null style is accepted and clears the pen style; a non-null style must pass the subclass's
	 * checkPenStyle_.
	 */
	public void setPenStyle( DrStPenStyle penStyle ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return;
		}
		if ( penStyle != null && !this.checkPenStyle_( penStyle ) ) {
			DrUtLogger.error( 1, null );
			return;
		}
		// The previous style is kept so applyPenStyle_ can compare the new style against it.
		DrStPenStyle oldPenStyle = m_penStyle;
		// updatePenStyle returns false when the effective style is unchanged, and nothing further
		// happens in that case.
		if ( !this.updatePenStyle( penStyle ) ) {
			return;
		}
		// Covers are recomputed and the element repainted only when the subclass reports that
		// applying the style changed something and the element is active.
		if ( this.applyPenStyle_( m_penStyle, oldPenStyle ) ) {
			if ( this.isActive() ) {
				this.updateCovers();
				this.repaint_();
			}
		}
	}

	/**
	 * セグメント図形か(図形の各部分の種類の数が1つのみか)
	 * @return true もしくは false
	 */
	public boolean isSegmental() {
		if (this.isDestroyed()) {
			DrUtLogger.error( 0, null );
			return false;
		}
		return this.isSegmental_();
	}

	/**
	 * 塗りつぶし可否
	 * 
	 * @return true=塗りつぶし可、false=塗りつぶし不可
	 */
	public boolean isFillable() {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return false;
		}
		return this.isFillable_();
	}

	//////////////////////////////////////////////////////
	// Public < DrElement only >
	//  <-> override - DrOvRubberBandHandleOwner -
	//////////////////////////////////////////////////////

	@Override
    public int getHandleCount() {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return 0;
		}
		// Disabled handles report a count of zero even though the list still holds them, so the
		// rubber band sees none.
		return ( m_extraHandlesEnablement && m_extraHandles != null ? m_extraHandles.size() : 0 );
	}

	@Override
    public DrOvRubberBandHandle getHandleAtIndex( int index ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		if ( m_extraHandles == null ) {
			return null;
		}
		// Indexes past the end of the list give null rather than an exception.
		if ( index >= m_extraHandles.size() ) {
			return null;
		}
		return m_extraHandles.get( index );
	}

	@Override
    public int getIndexOfHandle( DrOvRubberBandHandle handle ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return -1;
		}
		if ( handle == null ) {
			DrUtLogger.error( 1, null );
			return -1;
		}
		if ( m_extraHandles == null ) {
			DrUtLogger.error( 2, null );
			return -1;
		}
		// The handle's uid doubles as its index in m_extraHandles.
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 3, null );
			return -1;
		}
		// The identity check rejects a handle from another owner whose uid happens to be in range;
		// for example, uid 1 belonging to a different shape returns -1 here.
		if ( m_extraHandles.get( uid ) != handle ) {
			return -1;
		}
		return uid;
	}

	@Override
    public Map<String, Number> getVariationOfHandle( DrOvRubberBandHandle handle ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		if ( handle == null ) {
			DrUtLogger.error( 1, null );
			return null;
		}
		if ( m_extraHandles == null ) {
			DrUtLogger.error( 2, null );
			return null;
		}
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 3, null );
			return null;
		}
		// The validated uid is handed to the subclass hook, which returns null by default.
		return this.getExtraHandleVariationAtIndex_( uid );
	}

	@Override
    public Map<String, Number> getVariationOfHandle( DrOvRubberBandHandle handle, PointF centerPoint ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		if ( handle == null ) {
			DrUtLogger.error( 1, null );
			return null;
		}
		if ( m_extraHandles == null ) {
			DrUtLogger.error( 2, null );
			return null;
		}
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 3, null );
			return null;
		}
		// The same checks apply as in the one-argument form; the centre point is passed through
		// unchecked.
		return this.getExtraHandleVariationAtIndex_( uid, centerPoint );
	}

	@Override
    public void setVariationOfHandle( DrOvRubberBandHandle handle, Map<String, Number> variation ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return;
		}
		if ( handle == null ) {
			DrUtLogger.error( 1, null );
			return;
		}
		if ( variation == null ) {
			DrUtLogger.error( 2, null );
			return;
		}
		if ( m_extraHandles == null ) {
			DrUtLogger.error( 3, null );
			return;
		}
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 4, null );
			return;
		}
		// The default hook ignores the variation, so nothing changes unless a subclass overrides
		// it.
		this.setExtraHandleVariationAtIndex_( uid, variation );
	}

	@Override
    public boolean applyUnknownVariation( Map<String, Number> variation ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return false;
		}
		if ( variation == null ) {
			DrUtLogger.error( 1, null );
			return false;
		}
		// This variation is not tied to any handle, so no handle or uid check is made before
		// delegating.
		return this.applyUnknownExtraHandleVariation_( variation );
	}

	@Override
    public boolean checkVariationsEqualityOfHandle( DrOvRubberBandHandle handle, Map<String, Number> variation1, Map<String, Number> variation2 ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return false;
		}
		if ( handle == null ) {
			DrUtLogger.error( 1, null );
			return false;
		}
		if ( variation1 == null ) {
			DrUtLogger.error( 2, null );
			return false;
		}
		if ( variation2 == null ) {
			DrUtLogger.error( 3, null );
			return false;
		}
		if ( m_extraHandles == null ) {
			DrUtLogger.error( 3, null );
			return false;
		}
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 4, null );
			return false;
		}
		// Both variations have been checked for null; the default hook returns false, meaning the
		// variations are not treated as equal.
		return this.checkExtraHandleVariationsEqualityAtIndex_( uid, variation1, variation2 );
	}

	@Override
    public boolean checkMovementOfHandle( DrOvRubberBandHandle handle, PointF newCenterPoint, PointF oldCenterPoint ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return false;
		}
		if ( handle == null ) {
			DrUtLogger.error( 1, null );
			return false;
		}
		if ( m_extraHandles == null ) {
			DrUtLogger.error( 2, null );
			return false;
		}
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 3, null );
			return false;
		}
		// The default hook returns false, so handle movement is reported as not accepted unless a
		// subclass decides otherwise.
		return this.checkExtraHandleMovementAtIndex_( uid, newCenterPoint, oldCenterPoint );
	}

	@Override
    public PointF getCenterPointOfHandle( DrOvRubberBandHandle handle, Map<String, Number> variation ) {
		// A point with both coordinates at Float.MAX_VALUE is the "no value" result returned on
		// every failure path.
		final float NO_VALUE = Float.MAX_VALUE;
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return IOSUtil.CGPointMake( NO_VALUE, NO_VALUE );
		}
		if ( handle == null ) {
			DrUtLogger.error( 1, null );
			return IOSUtil.CGPointMake( NO_VALUE, NO_VALUE );
		}
		if ( variation == null ) {
			DrUtLogger.error( 2, null );
			return IOSUtil.CGPointMake( NO_VALUE, NO_VALUE );
		}
		if ( m_extraHandles == null ) {
			DrUtLogger.error( 3, null );
			return IOSUtil.CGPointMake( NO_VALUE, NO_VALUE );
		}
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 4, null );
			return IOSUtil.CGPointMake( NO_VALUE, NO_VALUE );
		}
		// The default hook also returns the no-value point.
		return this.getExtraHandleCenterPointAtIndex_( uid, variation );
	}

	@Override
    public PointF evaluateCenterPointOfHandle( DrOvRubberBandHandle handle, PointF centerPoint ) {
		// On every failure the proposed point is returned unchanged, so the caller keeps the
		// position it asked for.
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return centerPoint;
		}
		if ( m_extraHandles == null || m_extraHandles.size() == 0 ) {
			DrUtLogger.error( 1, null );
			return centerPoint;
		}
		if ( handle == null ) {
			DrUtLogger.error( 2, null );
			return centerPoint;
		}
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 3, null );
			return centerPoint;
		}
		return this.evaluateExtraHandleCenterPointAtIndex_( uid, centerPoint );
	}

	@Override
	public void cancelEvaluationOfHandle( DrOvRubberBandHandle handle ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return;
		}
		if ( m_extraHandles == null || m_extraHandles.size() == 0 ) {
			DrUtLogger.error( 1, null );
			return;
		}
		if ( handle == null ) {
			DrUtLogger.error( 2, null );
			return;
		}
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 3, null );
			return;
		}
		// The default hook does nothing.
		this.cancelExtraHandleEvaluationAtIndex_( uid );
	}

	@Override
    public float getDisplayAngleForHandle( DrOvRubberBandHandle handle, PointF centerPoint ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			// -1 is the "no angle" value, used both on failure and by the default hook.
			return -1.0f;
		}
		if ( m_extraHandles == null || m_extraHandles.size() == 0 ) {
			DrUtLogger.error( 1, null );
			return -1.0f;
		}
		if ( handle == null ) {
			DrUtLogger.error( 2, null );
			return -1.0f;
		}
		int uid = handle.uid();
		if ( uid < 0 || uid >= m_extraHandles.size() ) {
			DrUtLogger.error( 3, null );
			return -1.0f;
		}
		return this.getDisplayAngleForExtraHandleAtIndex_( uid, centerPoint );
	}

	@Override
    public boolean editWithHandleVariationAlways() {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return false;
		}
		// With the default false, handle edits depend on the other checks rather than always
		// applying the variation.
		return this.editWithExtraHandleVariationAlways_();
	}

	//// Enablement

	@Override
    public boolean handlesEnablement() {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return false;
		}
		return m_extraHandlesEnablement;
	}

	@Override
    public void setHandlesEnablement( boolean handlesEnablement ) {
		if ( this.isDestroyed() ) {
			DrUtLogger.error( 0, null );
			return;
		}
		// Returning early on an unchanged value avoids rewriting the model.
		if ( m_extraHandlesEnablement == handlesEnablement ) {
			return;
		}
		m_extraHandlesEnablement = handlesEnablement;
		// The model stores only the disabled state; enabling removes the key.
		if ( this.model() != null ) {
			saveExtraHandlesEnablementToModel( this.model(), m_extraHandlesEnablement );
		}
	}

	//////////////////////////////////////////////////////
	// Protected < DrElement only >
	//  <-> override - DrOvRubberBandHandleOwner -
	//////////////////////////////////////////////////////

	@Override
	protected boolean initWithTranslate_( float translateX, float translateY, float scaleWidth, float scaleHeight, boolean reversingX, boolean reversingY, float angleInDegrees, float contentsScale ) {
		m_extraHandlesEnablement = true;
		if ( this.model() != null ) {
			// Read PenStyle
			{
				// The pen style lives in the model as a nested style model, which may be absent.
				IModel styleModel = DrAcModel.modelPropertyForName( MODEL_PROPERTY_PEN_STYLE, this.model() );
				if ( styleModel != null ) {
					// An already registered style for this model is preferred, so elements share
					// one style instance.
					DrStStyle style = this.context().styleManager().getStyleByModel( styleModel );
					if ( style != null ) {
						if ( style instanceof DrStPenStyle ) {
							m_penStyle = (DrStPenStyle)style;
						}
						else {
							// A registered style that is not a pen style is logged, and the
							// property is removed from the model.
							DrUtLogger.error( 0, null );
							savePenStyleToModel( this.model(), null );
						}
					}
					else {
						// Otherwise the style is rebuilt from its model, and its uid is cleared.
						style = DrStStyle.restoreStyleFromModel( styleModel );
						if ( style != null && ( style instanceof DrStPenStyle ) ) {
							m_penStyle = (DrStPenStyle)style;
							m_penStyle.setUid( null );
						}
						else {
							DrUtLogger.error( 1, null );
							savePenStyleToModel( this.model(), null );
						}
					}
					// A style that fails the subclass check is dropped from both the field and the
					// model, leaving m_penStyle null for activate_ to fill in.
					if ( m_penStyle != null && !this.checkPenStyle_( m_penStyle ) ) {
						DrUtLogger.error( 2, null );
						m_penStyle = null;
						savePenStyleToModel( this.model(), null );
					}
				}
			}
			// The current value, true, is the default when the model has no enablement key.
			m_extraHandlesEnablement = DrAcModel.boolPropertyForName( MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, m_extraHandlesEnablement, this.model() );
		}
		// Init always reports success, even when the pen style could not be read.
		return true;
	}

	@Override
    protected DrElementType type_() {
		return DrElementType.SHAPE;
	}

	@Override
    protected int coverCount_() {
		return super.coverCount_();
	}

	@Override
    protected RectEx coverAtIndex_( int index ) {
		return super.coverAtIndex_( index );
	}

	/**
	 * Shapes can be moved, resized, rotated, reversed and selected, but isErasable_ below returns
	 * false.
	 */
	@Override
    protected boolean isMovable_() {
		return true;
	}

	@Override
    protected boolean isResizable_() {
		return true;
	}

	@Override
    protected boolean isRotatable_() {
		return true;
	}

	@Override
	protected boolean isReversible_() {
		return true;
	}

	@Override
    protected boolean isSelectable_() {
		return true;
	}

	@Override
    protected boolean isErasable_() {
		return false;
	}

	@Override
    protected boolean repaintHighlightAlways_() {
		return super.repaintHighlightAlways_();
	}

	@Override
	protected boolean editWithContext_( DrEditContext context ) {
		// The superclass runs first and its result is ignored; the return value comes only from
		// the switch below.
		super.editWithContext_( context );
		switch ( context.editType() ) {
			case TRANSLATE:
			case RESIZE:
			case SCALE:
			case ROTATE: {
				// All four geometric edit types share a single path through
				// applyVariationWithTranslate_.
				return this.applyVariationWithTranslate_( context.rectTranslateX(), context.rectTranslateY(),
						context.rectScaleWidth(), context.rectScaleHeight(), context.rectIsReversingX(), context.rectIsReversingY(),
						context.angleInDegrees(), context.contentScale() );
			}
			case EDIT_EXTRA_HANDLE:
				// For an extra-handle edit, the dragged handle's uid selects the hook index, and
				// the hook receives the new centre point from the context.
				int uid = context.extraHandle().uid();
				if ( uid < 0 || uid >= m_extraHandles.size() ) {
					DrUtLogger.error( 0, null );
					break;
				}
				return this.applyExtraHandleCenterPointAtIndex_( uid, context.extraHandleCenterPoint() );
			default:
				// Any other edit type is logged and reported as not applied.
				DrUtLogger.error( 1, null );
				break;
		}
		return false;
	}

    @Override
    protected float minScaleWidth_() {
        // A minimum of zero sets no lower bound on the width scale; the height scale below works
        // the same way.
        return 0;
    }

    @Override
    protected float minScaleHeight_() {
        return 0;
    }

    @Override
    protected void highlightWithContext_( DrHighlightContext context ) {
		super.highlightWithContext_( context );
	}

    @Override
    protected float distanceToPoint_( PointF point, int coverIndex ) {
		return super.distanceToPoint_( point, coverIndex );
	}

    @Override
    protected float distanceToSegment_( PointF startPoint, PointF endPoint, int coverIndex ) {
		return super.distanceToSegment_( startPoint, endPoint, coverIndex );
	}

    @Override
    protected int samplePointCount_() {
		return super.samplePointCount_();
	}

    @Override
    protected PointF samplePointAtIndex_( int index ) {
		return super.samplePointAtIndex_( index );
	}

    @Override
    protected void destroy_() {
		// Destroy Pen Style
		m_penStyle = null;
		// Destroy Extra Rubber Band Handles
		if ( m_extraHandles != null ) {
			// Clearing each handle's owner means handles still held elsewhere, such as by a rubber
			// band, no longer call back into this element.
			for ( int i = 0; i < m_extraHandles.size(); i++ ) {
				m_extraHandles.get( i ).setOwner( null );
			}
			m_extraHandles.clear();
			m_extraHandles = null;
		}
		// The superclass teardown runs last, after this class has released its own state.
		super.destroy_();
	}

    @Override
    protected void repaint_() {
		super.repaint_();
	}

	@Override
    protected void activate_() {
		// The superclass activates first so that context and model state are in place before the
		// style work below.
		super.activate_();

		// Pen Style
		if ( m_penStyle != null ) {
			// A style the manager does not recognise is replaced with an equal registered one,
			// provided it passes the subclass check; the replacement is saved to the model and
			// applied against the old style.
			if ( !this.context().styleManager().checkStyle( m_penStyle ) ) {
				DrStStyle style = this.context().styleManager().getStyleEqualsToStyle( m_penStyle );
				if ( style != null && style instanceof DrStPenStyle ) {
					DrStPenStyle penStyle = (DrStPenStyle)style;
					if ( this.checkPenStyle_( penStyle ) ) {
						DrStPenStyle oldStyle = m_penStyle;
						m_penStyle = penStyle;
						if ( this.model() != null ) {
							savePenStyleToModel( this.model(), this.m_penStyle );
						}
						this.applyPenStyle_( m_penStyle, oldStyle );
					}
				}
			}
		    // Registers a use of the final style; deactivate_ balances this with disuseStyle.
		    this.context().styleManager().useStyle( m_penStyle );
		}
		else {
			// When there is no pen style, the listed shape types get a clone of the context's
			// default simple pen in this model's family. setPenStyle goes through updatePenStyle,
			// which calls useStyle only when isActive() is true.
			DrUtLogger.error( 0, null );
			switch ( this.shapeType_() ) {
				case UNKNOWN:
				case SIMPLE_SHAPE:
				case TRIANGLE:
				case RECTANGLE:
				case DISK_SHAPE:
				case ARROW_SHAPE:
				case BALLOON_SHAPE:
				case RECTANGLE_BALLOON_SHAPE: {
					this.setPenStyle( (DrStPenStyle)this.context().defaultSimplePenStyle().cloneWithFamily( this.model() ) );
					break;
				}
				default:
					DrUtLogger.error( 1, null );
					break;
			}
		}
	}

	@Override
    protected void deactivate_() {
		if ( m_penStyle != null ) {
			// Releases the use registered in activate_ or updatePenStyle before the superclass
			// deactivates.
			this.context().styleManager().disuseStyle( m_penStyle );
		}
		super.deactivate_();
	}

	@Override
	protected boolean applyVariationWithTranslate_( float translateX, float translateY, float scaleWidth, float scaleHeight, boolean reverseX, boolean reverseY,
			float angleInDegrees, float contentScale ) {
		return super.applyVariationWithTranslate_( translateX, translateY, scaleWidth, scaleHeight, reverseX, reverseY, angleInDegrees, contentScale );
	}

	@Override
	protected RectEx highlightRectWithContext_( DrHighlightContext context, RectEx rect, float angle ) {
		return super.highlightRectWithContext_( context, rect, angle );
	}

	@Override
	protected DrStSimplePenStyle highlightFrameStyle_() {
		// The highlight frame style and padding below both come from the context, not from the
		// element's own pen.
		return this.context().defaultShapeFrameStyle();
	}

	@Override
	protected float highlightFramePadding_() {
		return this.context().settings().shapeFramePadding;
	}

	/**
	 * The hooks from here on are subclass extension points. Their defaults describe a shape that
	 * is not segmental, has no type, accepts any pen, cannot be filled and has no extra handles.
	 */
	protected boolean isSegmental_() {
		return false;
	}

	protected DrShapeType shapeType_() {
		return DrShapeType.NONE;
	}

	protected boolean checkPenStyle_( DrStPenStyle style ) {
        return true;
    }

	protected boolean applyPenStyle_( DrStPenStyle newStyle, DrStPenStyle oldStyle ) {
        // Returning false tells setPenStyle that no cover update or repaint is needed.
        return false;
    }

	protected boolean isFillable_() {
		return false;
	}

	protected int getExtraHandleCount_() {
		// With a count of zero, updateExtraHandles sets m_extraHandles to null.
		return 0;
	}

	protected PointF getExtraHandleCenterPointAtIndex_( int index ) {
		final float NO_VALUE = Float.MAX_VALUE;
		// Subclasses return real positions; this default gives the no-value point used by
		// getCenterPointOfHandle.
		return IOSUtil.CGPointMake( NO_VALUE, NO_VALUE );
	}

	protected PointF getExtraHandleCenterPointAtIndex_( int index, Map<String, Number> variation ) {
		final float NO_VALUE = Float.MAX_VALUE;
		return IOSUtil.CGPointMake( NO_VALUE, NO_VALUE );
	}

	protected PointF evaluateExtraHandleCenterPointAtIndex_( final int index, PointF centerPoint ) {
		// The default accepts the proposed point as it is.
		return centerPoint;
	}

	protected void cancelExtraHandleEvaluationAtIndex_( int index ) {
	}

	protected float getDisplayAngleForExtraHandleAtIndex_( final int index, PointF centerPoint ) {
		return -1.0f;
	}

	protected Map<String, Number> getExtraHandleVariationAtIndex_( int index ) {
        return null;
    }

	protected Map<String, Number> getExtraHandleVariationAtIndex_( int index, PointF centerPoint ) {
        return null;
    }

	protected void setExtraHandleVariationAtIndex_( int index, Map<String, Number> variation ) {
	}

	protected boolean applyUnknownExtraHandleVariation_( Map<String, Number> variation ) {
        return false;
    }

	protected boolean checkExtraHandleVariationsEqualityAtIndex_( int index, Map<String, Number> variation1, Map<String, Number> variation2 ) {
        return false;
    }

	protected boolean checkExtraHandleMovementAtIndex_( int index, PointF newCenterPoint, PointF oldCenterPoint ) {
        return false;
    }

	protected boolean applyExtraHandleCenterPointAtIndex_( int index, PointF centerPoint ) {
        // Returning false makes editWithContext_ report an extra-handle edit as not applied.
        return false;
    }

	protected boolean getExtraHandleEnablementAtIndex_( int index ) {
		// The default creates every handle disabled.
		return false;
	}

	protected boolean editWithExtraHandleVariationAlways_() {
		return false;
	}

	/**
	 * PenStyle更新
	 * - 内部処理のみ(m_penStyle変数と度合わせ)
	 * 
	 * @param penStyle
	 * 
	 * @return PenStyleが更新された場合はtrue
	 */
	protected boolean updatePenStyle( DrStPenStyle penStyle ) {
		// Styles are compared by identity, so passing the current instance again changes nothing.
		if ( m_penStyle == penStyle ) {
			return false;
		}
		if ( this.isActive() ) {
			// 同等スタイル
			{
				// While active, an equal style already registered with the manager replaces the
				// argument, so shared instances are reused; the identity test is then repeated on
				// the result.
				DrStStyle style = this.context().styleManager().getStyleEqualsToStyle( penStyle );
				if ( style != null && style instanceof DrStPenStyle ) {
					penStyle = (DrStPenStyle)style;
				}
			}
			if ( penStyle == m_penStyle ) {
				return false;
			}
			// The old style is disused before the new one is used, which keeps the manager's use
			// records paired with the field.
			if ( m_penStyle != null ) {
				this.context().styleManager().disuseStyle( m_penStyle );
			}
			if ( penStyle != null ) {
				this.context().styleManager().useStyle( penStyle );
			}
		}
		// The field and model are updated even when inactive; in that case the manager is not
		// touched until activate_.
		m_penStyle = penStyle;
		if ( this.model() != null ) {
			savePenStyleToModel( this.model(), m_penStyle );
		}
		return true;
	}

	protected int getIndexOfExtraHandle( DrOvRubberBandHandle extraHandle ) {
		// Gives subclasses the same checked lookup as the public method, including the destroyed
		// and identity checks.
		return this.getIndexOfHandle( extraHandle );
	}
	
	protected void updateExtraHandleAtIndex( final int index ) {
		// Only the upper bound is checked before reading the handle.
		if ( m_extraHandles == null || index >= m_extraHandles.size() ) {
			DrUtLogger.error( 0, null );
			return;
		}
		final DrOvRubberBandHandle extraHandle = m_extraHandles.get( index );
		// Index and handle are captured here, but the hook values are read when the main-thread
		// action runs, not when it is queued.
		DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
			@Override
			public void run() {
				extraHandle.setCenterPoint( getExtraHandleCenterPointAtIndex_( index ) );
				extraHandle.setIsEnabled( getExtraHandleEnablementAtIndex_( index ) );
			}
		} );
	}

	protected void updateExtraHandles() {
		// 選択オブジェクト
		DrOvRubberBand rubberBand = null;
		// The rubber band is used only when a selection contains this element's uid and that
		// selection is not currently editing.
		if ( this.uid() != null && this.context().selectionManager() != null ) {
			DrSelection selection = this.context().selectionManager().getSelectionContainsElementWithId( this.uid() );
			if ( selection != null && !selection.isEditing() ) {
				rubberBand = selection.rubberBand();
			}
		}
		// 既存ハンドル
		if ( m_extraHandles != null && m_extraHandles.size() > 0 ) {
			// 選択オブジェクトがある場合は、ハンドル削除
			if ( rubberBand != null ) {
				// The copy is made before the clear below, so the queued removal loop still sees
				// the old handles.
				final DrOvRubberBand rubberBand_ = rubberBand;
				final ArrayList<DrOvRubberBandHandle> oldExtraHandles = new ArrayList<DrOvRubberBandHandle>( m_extraHandles );
				// Removal from the rubber band is queued on the main thread, and the loop reads
				// a copy of the handles taken before the list is cleared.
				DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
					@Override
					public void run() {
						for ( DrOvRubberBandHandle extraHandle : oldExtraHandles ) {
							rubberBand_.removeExtraHandle( extraHandle );
						}
					}
				} );
			}
			// ハンドルコンテナ初期化
			m_extraHandles.clear();
		}
		// ハンドル生成
		int extraHandleCount = this.getExtraHandleCount_();
		// With zero handles the list is dropped entirely; getHandleCount and the uid checks treat
		// null as empty.
		if ( extraHandleCount == 0 ) {
			m_extraHandles = null;
		}
		else {
			// ハンドルコンテナ生成
			if ( m_extraHandles == null ) {
				// An existing list is reused after being cleared; a new one is created with the
				// required capacity.
				m_extraHandles = new ArrayList<DrOvRubberBandHandle>( extraHandleCount );
			}
			// ハンドル生成
			Bitmap handleImage = this.context().settings().rubberBandExtraHandleImage;
			// Each new handle gets its centre and enabled state from the hooks, uid i, and this
			// element as owner; for example, a count of 3 gives uids 0, 1 and 2, matching their
			// list positions.
			for ( int i = 0; i < extraHandleCount; i++ ) {
				final DrOvRubberBandHandle extraHandle = new DrOvRubberBandHandle( handleImage );
				extraHandle.setCenterPoint( this.getExtraHandleCenterPointAtIndex_( i ) );
				extraHandle.setIsEnabled( this.getExtraHandleEnablementAtIndex_( i ) );
				extraHandle.setUid( i );
				extraHandle.setOwner( this );
				m_extraHandles.add( extraHandle );
				// 選択オブジェクト更新
				if ( rubberBand != null ) {
					// Adding to the rubber band is queued on the main thread, like the removals
					// above, so removals queued earlier run first.
					final DrOvRubberBand rubberBand_ = rubberBand;
					DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
						@Override
						public void run() {
							rubberBand_.addExtraHandle( extraHandle );
						}
					} );
				}
			}
		}
	}

	//////////////////////////////////////////////////////
	// Class Public
	//////////////////////////////////////////////////////

	public static boolean checkShapeElementModel( IModel model ) {
		// The model must pass the rectangle-base check and carry the SHAPE element type.
		return DrRectBaseElement.checkRectBaseElementModel( model ) &&
				DrElement.getTypeFromModel( model ) == DrElementType.SHAPE;
	}

	public static DrShapeType getShapeTypeFromModel( IModel model ) {
		if ( model == null ) {
			return DrShapeType.UNKNOWN;
		}
		// The stored int is read with UNKNOWN as the default when the key is missing.
		DrShapeType type = DrAcModel.intPropertyForName( MODEL_PROPERTY_SHAPE_TYPE, DrShapeType.UNKNOWN, model );
		// Only the listed shape types pass through; any other stored value, including NONE,
		// becomes UNKNOWN.
		switch ( type ) {
			case SIMPLE_SHAPE:
			case DISK_SHAPE:
			case TRIANGLE:
			case RECTANGLE:
			case ARROW_SHAPE:
			case BALLOON_SHAPE:
			case RECTANGLE_BALLOON_SHAPE:
				break;
			default:
				type = DrShapeType.UNKNOWN;
				break;
		}
		return type;
	}

	public static IModel getPenStyleModelFromModel( IModel model ) {
		if ( model == null ) {
			return null;
		}
		return DrAcModel.modelPropertyForName( MODEL_PROPERTY_PEN_STYLE, model );
	}

	public static boolean getIsSegmentalFromModel( IModel model ) {
		if ( model == null ) {
			return false;
		}
		// A missing key reads as true, matching setIsSegmentalToModel, which removes the key for
		// true.
		return DrAcModel.boolPropertyForName( MODEL_PROPERTY_IS_SEGMENTAL, true, model );
	}

	public static void setPenStyleModelToModel( IModel model, IModel styleModel ) {
		if ( model == null ) {
			return;
		}
		// Only a model that passes the pen-style check is stored; otherwise the error is logged
		// and the existing property is left as it was.
		if ( DrStPenStyle.checkPenStyleModel( styleModel ) ) {
			DrAcModel.setModelPropertyForName( MODEL_PROPERTY_PEN_STYLE, styleModel, model );
		}
		else {
			DrUtLogger.error( 0, null );
		}
	}

	public static void setIsSegmentalToModel( IModel model, boolean isSegmental ) {
		if ( model == null ) {
			return;
		}
		// Writing true removes the key, because absence already reads as segmental.
		if (isSegmental) {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_IS_SEGMENTAL, model );
		} else {
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_IS_SEGMENTAL, false, model );
		}
	}

	public static IModel newEmptyShapeElementModelWithFamily( IModel family ) {
		IModel model = DrRectBaseElement.newEmptyRectBaseElementModelWithFamily( family );
		if ( model != null ) {
			// The element type goes under key "T", and a new shape model starts out non-segmental,
			// so "s" is stored as false.
			DrAcModel.setIntPropertyForName( "T", DrElementType.SHAPE, model );
			setIsSegmentalToModel( model, false );
		}
		else {
			DrUtLogger.error( 0, null );
		}
		return model;
	}

	//////////////////////////////////////////////////////
	// Class Public < General Use Function >
	//////////////////////////////////////////////////////

	public static DrShapeElement changePenStyleOfShapeElement( DrShapeElement element, DrStPenStyle penStyle ){
		// A null element returns null; a null style returns the element unchanged, and both cases
		// are logged.
		if ( element == null ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		else if ( penStyle == null ) {
			DrUtLogger.error( 1, null );
			return element;
		}
		// Arrow -> Simple
		if ( penStyle.penType() == DrStPenType.ARROW ) {
			// An arrow pen becomes a simple pen in the same family that copies the arrow style's
			// values and keeps its ink id.
			DrStSimplePenStyle newPenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily( penStyle.model() );
			penStyle.copyToStyle( newPenStyle );
			newPenStyle.setInkId( penStyle.inkId() );
			penStyle = newPenStyle;
		}
		// 線種別変更
		if ( element.isSegmental() ) {
			// 図形の線種変更
			DrStSimplePenStyle changePenStyle = null;
			// The pen change applies only to segmental shapes, whose current style is read through
			// the DrSegmentalShapeElement cast.
			switch ( penStyle.penType() ) {
				case SIMPLE:
					changePenStyle = (DrStSimplePenStyle)penStyle;
					break;
				
				case FOUNTAIN:
				case CALLIGRAPHIC: {
					DrStPenStyle style = penStyle;
					// A fountain or calligraphic pen is turned into a simple pen: width, colour,
					// alpha and ink come from the new pen, while cap, join, miter, dash and fill
					// come from the element's current simple style.
					changePenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily( style.model() );
					changePenStyle.setLineWidth( style.lineWidth() );
					changePenStyle.setLineColorRGB( style.lineColorRed(), style.lineColorGreen(), style.lineColorBlue() );
					changePenStyle.setLineAlpha( style.lineAlpha() );
					changePenStyle.setInkId( style.inkId() );
					DrStSimplePenStyle oldStyle = ((DrSegmentalShapeElement)element).simplePenStyle();
					changePenStyle.setLineCap( oldStyle.lineCap() );
					changePenStyle.setLineJoin( oldStyle.lineJoin() );
					changePenStyle.setMiterLimit( oldStyle.miterLimit() );
					if ( oldStyle.lineDash() != null ) {
						// The old dash's scale relative to the first base interval is measured,
						// the dash is reset to the two base intervals, and that scale is then
						// reapplied.
						float scale = oldStyle.getLineDashScaleWithBaseDashInterval( element.context().settings().lineDashBaseInterval1, true );
						changePenStyle.setLineDash( Arrays.asList( new Number[] { element.context().settings().lineDashBaseInterval1,
								element.context().settings().lineDashBaseInterval2 } ) );
						changePenStyle.updateLineDashWithScale( scale, true );
					}
					changePenStyle.setFillType( oldStyle.fillType() );
					// The fill colour list is copied so the old and new styles do not share one
					// list.
					changePenStyle.setFillColors( ( oldStyle.fillColors() != null ? new ArrayList<Integer>( oldStyle.fillColors() ) : null ) );
					changePenStyle.setFillAlpha( oldStyle.fillAlpha() );
					break;
				}
				
				default:
					DrUtLogger.error( 2, null );
					// Any other pen type is logged, and the element keeps its current simple
					// style.
					changePenStyle = ((DrSegmentalShapeElement)element).simplePenStyle();
					break;
			}
			element.setPenStyle( changePenStyle );
		}
		// Non-segmental elements come back untouched; segmental ones have had the style applied
		// through setPenStyle.
		return element;
	}

	//////////////////////////////////////////////////////
	// Private Class < General Use Function >
	//////////////////////////////////////////////////////

	private static void savePenStyleToModel( IModel model, DrStPenStyle penStyle ) {
		if ( model == null ) {
			return;
		}
		// A null style, or a style without a model, removes the property instead of storing an
		// empty value.
		if ( penStyle != null && penStyle.model() != null ) {
			DrAcModel.setModelPropertyForName( MODEL_PROPERTY_PEN_STYLE, penStyle.model(), model );
		}
		else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_PEN_STYLE, model );
		}
	}

	private static void saveExtraHandlesEnablementToModel( IModel model, boolean enablement ) {
		if ( model == null ) {
			return;
		}
		// Only the disabled state is written; enabling removes the key so it falls back to the
		// default of true.
		if ( !enablement ) {
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, false, model );
		}
		else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, model );
		}
	}
}
