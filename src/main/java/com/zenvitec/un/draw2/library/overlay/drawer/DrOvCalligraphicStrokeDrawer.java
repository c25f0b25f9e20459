/*
 * Draws a calligraphic stroke as filled shapes on its sprite's graphics, using a DrUtCalligrapher.
 * begin must run after style, delta, zoom and inferenceRatio are set. It configures the
 * calligrapher and adds two fill-only paths: one for committed segments and one for a provisional
 * tail. addPoint feeds points in and appends only the bezier paths the calligrapher has just
 * produced. addTemporaryQuadCurveToPoint replaces the provisional path with an inferred one. The
 * other path-building operations throw UnsupportedOperationException.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import android.graphics.PointF;

import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.utility.calligrapher.DrUtCalligrapher;

import java.util.ArrayList;

public class DrOvCalligraphicStrokeDrawer extends DrOvSpriteDrawer {
	private DrStCalligraphicPenStyle
		m_style;
	/**
	 * delta, zoom and inferenceRatio are read only in begin, so changing them later has no effect
	 * until the next begin.
	 */
	private float
		m_delta;
	private float
		m_zoom;
	private float
		m_inferenceRatio;
	private final Path
		m_path = new Path();
	private final Path
		m_tmpPath = new Path();
	private final PointF
		m_last = new PointF();
	private final Graphics
		m_graphics;
	private DrUtCalligrapher
		m_calligrapher;
	/**
	 * True from begin until the first addPoint.
	 */
	boolean
		m_first;

	public DrOvCalligraphicStrokeDrawer() {
		// Create members
		m_graphics = m_sprite.getGraphics();
		m_calligrapher = new DrUtCalligrapher();
	}

	public DrStCalligraphicPenStyle style()
	{ return m_style; }
	public void setStyle(DrStCalligraphicPenStyle value)
	{ m_style = value; }

	public float delta()
	{ return m_delta; }
	public void setDelta(float value)
	{ m_delta = value; }

	public float zoom()
	{ return m_zoom; }
	public void setZoom(float value)
	{ m_zoom = value; }

	public float inferenceRatio()
	{ return m_inferenceRatio; }
	public void setInferenceRatio(float value)
	{ m_inferenceRatio = value; }

	@Override
	public void begin() {
		// Init calligrapher
		m_calligrapher.setDelta(m_delta);
		m_calligrapher.setZoom(m_zoom);
		m_calligrapher.setPenWidth(m_style.lineWidth());
		m_calligrapher.setPenAngle(m_style.penAngle());
        m_calligrapher.setPenRate(m_style.penRate());
		m_calligrapher.setInferenceRatio(m_inferenceRatio);

		// Add bezier path
		m_path.setLineWidth(0);
		m_path.setLineAlpha(0);
		m_path.setLinePaint(null);
		m_path.setFillPaint(new PaintSolid(m_style.lineColor()));
		m_path.setFillAlpha(m_style.lineAlpha());
		m_graphics.addInstruction(m_path);

		// Add temporary bezier path
		m_tmpPath.setLineWidth(0);
		m_tmpPath.setLineAlpha(0);
		m_tmpPath.setLinePaint(null);
		m_tmpPath.setFillPaint(new PaintSolid(m_style.lineColor()));
		m_tmpPath.setFillAlpha(m_style.lineAlpha());
		m_graphics.addInstruction(m_tmpPath);

		// Remember that we're at the beginning
		m_first = true;
	}

	public void addPoint(PointF pt, boolean end) {
		// Begin calligrapher with first point
		if (m_first) {
			// The first point only starts the calligrapher and yields no geometry.
			m_calligrapher.beginCalligrapherAtPoint(pt);
			m_first = false;
			return;
		}

		// Add point to calligrapher
		m_calligrapher.addPoint(pt, end);

		m_last.set(pt);

		// Add added bezier paths
		int addedCount = m_calligrapher.addedBezierPathCount();
		if (addedCount != 0) {
			// m_path is taken out of the graphics while the new segments are appended, then added
			// back.
			m_graphics.removeInstruction(m_path);
			ArrayList<Path> paths = m_calligrapher.bezierPaths();
			int count = paths.size();
			// Only the newest paths are appended: with 7 paths and addedCount 2, indices 5 and 6
			// are added.
			for (int i = count - addedCount; i < count; ++i) {
				m_path.addPath(paths.get(i));
			}
			m_graphics.addInstruction(m_path);
		}
	}

	@Override
	public void cancel() {
		// Removes both paths from the graphics and empties m_path. m_tmpPath is not reset here,
		// but it is reset before any later use.
		m_graphics.clear();
		m_path.getPath().reset();
	}

	@Override
	public void moveToPoint(PointF pt)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void addLineToPoint(PointF pt)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void addQuadCurveToPoint(PointF pt, PointF cp)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void addTemporaryLineToPoint(PointF pt)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void addTemporaryQuadCurveToPoint(PointF pt, PointF cp) {
		// Only pt is used; cp is ignored. When the calligrapher returns null, the temporary path
		// stays out of the graphics, so no tail is shown.
		m_graphics.removeInstruction(m_tmpPath);
		m_tmpPath.getPath().reset();
		Path path = m_calligrapher.createInferentialPathToPoint(pt);
		if (path != null) {
			m_tmpPath.addPath(path);
			m_graphics.addInstruction(m_tmpPath);
		}
	}
}
