/*
 * Draws a mask that fills the viewport everywhere except a clipping rectangle, using a pen style.
 * Changing the bounds, style or zoom option, and each internalUpdate, calls updateContent, which
 * clears the sprite and redraws from the current state. It derives a scaled style, builds a
 * two-rectangle path, fills it with the winding rule and records whether anything was drawn.
 */
package com.zenvitec.un.draw2.library.overlay.mask;

import android.graphics.Path;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.FillRule;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.un.draw2.library.overlay.DrOvLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvSpriteLayer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

public class DrOvMaskLayer extends DrOvSpriteLayer implements DrOvLayer {
	//================================================================
	// Properties
	//----------------------------------------------------------------
	public RectEx clippingBounds() {
		return m_clippingBounds;
	}
	public void setClippingBounds(RectEx clippingBounds) {
		// An empty rectangle is stored as the null rectangle, so updateContent treats it as having
		// no bounds and hides the mask.
		RectEx rc = IOSUtil.CGRectIsEmpty(clippingBounds) ? IOSUtil.CGRectNull : clippingBounds;
		m_clippingBounds.set(rc);
		updateContent();
	}
	private final RectEx m_clippingBounds = new RectEx();
	
	public DrStSimplePenStyle style() {
		return m_style;
	}
	public void setStyle(DrStSimplePenStyle style) {
		if (style != m_style) {
			m_style = style;
			updateContent();
		}
	}
	private DrStSimplePenStyle m_style;
	private DrStSimplePenStyle m_scaledStyle;
	
	public boolean optimizeStyleForZoom() {
		return m_optimizeStyleForZoom;
	}
	public void setOptimizeStyleForZoom(boolean optimizeStyleForZoom) {
		if (optimizeStyleForZoom != m_optimizeStyleForZoom) {
			m_optimizeStyleForZoom = optimizeStyleForZoom;
			updateContent();
		}
	}
	private boolean m_optimizeStyleForZoom;
	
	@Override
	public DrOvLayerType type() {
		return DrOvLayerType.MASK;
	}

	//================================================================
	// Public methods
	//----------------------------------------------------------------
	@Override
	public void clear() {
		// Resetting the bounds to null keeps the mask hidden on any later updateContent until new
		// bounds are set.
		m_clippingBounds.set(IOSUtil.CGRectNull);
		super.setHasVisibleContents(false);
		super.clear();
	}  // DrOvSpriteLayer.clear
	
	@Override
	public void destroy() {
		m_style = null;
		m_scaledStyle = null;
		m_clippingBounds.set(IOSUtil.CGRectNull);
		super.destroy();
	}  // DrOvSpriteLayer.destroy
	
	
	//================================================================
	// Content update
	//----------------------------------------------------------------
	@Override
	public void internalUpdate() {
		super.internalUpdate();
		updateContent();
	}
	
	private void updateContent() {
		if (m_style == null || m_overlay == null) {
			m_scaledStyle = null;
		}
		else {
			// At zoom 2 the style is cloned with scale 1/2 = 0.5; when the option is off or
			// coordinates are ignored, the unscaled style is used.
			if (m_optimizeStyleForZoom && !m_ignoreCoordinates) {
				float zoom = m_overlay.zoom();
				m_scaledStyle = (DrStSimplePenStyle)m_style.cloneWithScale(1/zoom, null);
			}
			else
				m_scaledStyle = m_style;
		}

		// Clearing comes before the early returns, so each call replaces the previous drawing
		// instead of adding to it.
		super.clear();
		
		// With no bounds or no style, nothing is drawn and the layer reports no visible contents.
		if (IOSUtil.CGRectIsNull(m_clippingBounds) || m_scaledStyle == null) {
			super.setHasVisibleContents(false);
			return;
		}
		
		Viewport viewport = m_overlay.getViewport();
		if (viewport == null)
			return;
		
		// The viewport rectangle is wound opposite to the clipping rectangle,
		// so the fill covers everything outside the clipping bounds.
		Path path = new Path();
		path.addRect(m_clippingBounds.getRectF(), Path.Direction.CW);
		
		RectF rcViewport = new RectF(0, 0, viewport.getWidth(), viewport.getHeight());
		if (!m_ignoreCoordinates) {
			m_overlay.matrixFromOverlayToCanvas().mapRect(rcViewport);
		}
		path.addRect(rcViewport, Path.Direction.CCW);
		
		Graphics graphics = super.sprite().getGraphics();
		m_scaledStyle.applyTo(graphics);
		// Under nonzero winding, a point inside both rectangles sums +1 and -1 to zero and stays
		// unfilled, while a point only in the viewport rectangle has winding -1 and is filled.
		graphics.setFillRule(FillRule.WINDING);
		graphics.drawBezierPath(path);
		
		super.setHasVisibleContents(true);
	}
}
