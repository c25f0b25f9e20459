/*
 * Builds an outline path step by step and redraws it into the sprite's graphics as each segment is
 * added. begin empties the path, applies the pen style and draws it. moveToPoint starts a subpath
 * and records the start and last points. Line and curve calls extend the path and redraw it. close
 * joins back to the start. setStyle must be called before begin or repaint, because m_style starts
 * null.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import android.graphics.PointF;

import com.zenvitec.df.sprite.FillRule;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

public class DrOvSimpleStrokeDrawer extends DrOvSpriteDrawer {
    private final Graphics      	m_graphics;
    private final Path			m_path;
    private DrStSimplePenStyle	m_style;
    private final PointF		m_start;
    private final PointF		m_last;

    public DrStSimplePenStyle style() { return m_style; }
    public void setStyle(DrStSimplePenStyle style) { m_style = style; }

    /** constructor */
    public DrOvSimpleStrokeDrawer() {
	super();
	m_graphics = m_sprite.getGraphics();
	m_path = new Path();
	m_start = new PointF();
	m_last = new PointF();
    }

    // == overrides ==
    @Override
    public void begin() {
	m_path.clear();
	// The style is applied to the path itself, so it has to happen after clear and before any
	// segment is drawn.
	m_style.applyTo(m_path);
	m_graphics.drawPath(m_path);
    }

    @Override
    public void moveToPoint(PointF point) {
	m_path.moveTo(point.x, point.y);
	m_start.set(point);
	m_last.set(point);
    }

    @Override
    public void addLineToPoint(PointF point) {
	m_path.lineTo(point.x, point.y);
	
	// After each segment the graphics are cleared and the complete path is drawn again, rather
	// than drawing only the new segment.
	m_graphics.clear();
	m_graphics.drawPath(m_path);
	
	m_last.set(point);
    }

    @Override
    public void addTemporaryLineToPoint(PointF point) {
	
    }

    @Override
    public void addQuadCurveToPoint(PointF endPoint, PointF controlPoint) {
	m_path.quadTo(endPoint.x, endPoint.y, controlPoint.x, controlPoint.y);
	m_graphics.clear();
	m_graphics.drawPath(m_path);
	// m_last tracks the current pen position, so it takes the curve's end point, not the control
	// point.
	m_last.set(endPoint);
    }

    @Override
    public void addTemporaryQuadCurveToPoint(PointF endPoint, PointF controlPoint) {
    }

    @Override
    public void cancel() {
	m_graphics.clear();
    }

    public void close() {
	m_path.close();
	// Sets even-odd filling on the closed path, so a self-crossing outline leaves its overlapping
	// areas unfilled.
	m_path.setFillRule(FillRule.EVEN_ODD);
	m_graphics.clear();
	m_graphics.drawPath(m_path);
	// Closing returns the pen to where the subpath began, so the last point becomes the start
	// point again.
	m_last.set(m_start);
    }

    @Override
    public void repaint() {
	m_style.applyTo(m_path);
    }
    
}
