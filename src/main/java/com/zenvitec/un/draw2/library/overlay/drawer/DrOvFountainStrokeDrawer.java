/*
 * Draws a fountain-pen stroke as one filled path on its sprite's graphics, driven by a
 * DrUtFountainer. begin copies delta, zoom, the two distances, the time list and every
 * stroke-shaping value from the style into the fountainer, then adds the fill-only path. Setters
 * called after begin take effect only at the next begin. addPoint passes each later point with its
 * time offset and appends only the newly produced bezier paths. Every path-building operation
 * throws UnsupportedOperationException, including the temporary ones, so this drawer has no
 * provisional tail.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import android.graphics.PointF;

import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.utility.fountainer.DrUtFountainer;

import java.util.ArrayList;
import java.util.List;

public class DrOvFountainStrokeDrawer extends DrOvSpriteDrawer {
	private DrStFountainPenStyle
		m_style;
	private float
		m_delta;
	private float
		m_zoom;
	private float
		m_scDist;
	private float
		m_wcDist;
	private float
		m_inferenceRatio;
	/**
	 * Passed to the fountainer in begin.
	 */
	private List<Long>
		m_times;
	private final Path
		m_path = new Path();
	private final Path
		m_tmpPath = new Path();
	private final PointF
		m_last = new PointF();
	private final Graphics
		m_graphics;
	private DrUtFountainer
		m_fountainer;
	private boolean
		m_first;

	public DrOvFountainStrokeDrawer() {
		// Create members
		m_graphics = m_sprite.getGraphics();
		m_fountainer = new DrUtFountainer();
	}

	public DrStFountainPenStyle style()
	{ return m_style; }
	public void setStyle(DrStFountainPenStyle value)
	{ m_style = value; }
	public float delta()
	{ return m_delta; }
	public void setDelta(float value)
	{ m_delta = value; }
	public float zoom()
	{ return m_zoom; }
	public void setZoom(float value)
	{ m_zoom = value; }
	public float scDist()
	{ return m_scDist; }
	public void setScDist(float value)
	{ m_scDist = value; }
	public float wcDist()
	{ return m_wcDist; }
	public void setWcDist(float value)
	{ m_wcDist = value; }
	public float inferenceRatio()
	{ return m_inferenceRatio; }
	public void setInferenceRatio(float value)
	{ m_inferenceRatio = value; }
	public List<Long> times()
	{ return m_times; }
	public void setTimes(List<Long> value)
	{ m_times = value; }

	@Override
	public void begin() {
		// Init fountainer
		m_fountainer.setDelta(m_delta);
		m_fountainer.setZoom(m_zoom);
		m_fountainer.setPenWidth(m_style.lineWidth());
		m_fountainer.setScDist(m_scDist);
		m_fountainer.setWcDist(m_wcDist);
		m_fountainer.setTimes(m_times);
		// The style supplies begin, end and tail phases, each with a stay and a run value plus a
		// rate and a delta, all copied one to one.
		m_fountainer.setTrans(m_style.trans());
		m_fountainer.setBeginStay(m_style.beginStay());
		m_fountainer.setBeginStayRate(m_style.beginStayRate());
		m_fountainer.setBeginStayDelta(m_style.beginStayDelta());
		m_fountainer.setBeginRun(m_style.beginRun());
		m_fountainer.setBeginRunRate(m_style.beginRunRate());
		m_fountainer.setBeginRunDelta(m_style.beginRunDelta());
		m_fountainer.setEndStay(m_style.endStay());
		m_fountainer.setEndStayRate(m_style.endStayRate());
		m_fountainer.setEndStayDelta(m_style.endStayDelta());
		m_fountainer.setEndRun(m_style.endRun());
		m_fountainer.setEndRunRate(m_style.endRunRate());
		m_fountainer.setEndRunDelta(m_style.endRunDelta());
		m_fountainer.setTailStay(m_style.tailStay());
		m_fountainer.setTailStayRate(m_style.tailStayRate());
		m_fountainer.setTailStayDelta(m_style.tailStayDelta());
		m_fountainer.setTailRun(m_style.tailRun());
		m_fountainer.setTailRunRate(m_style.tailRunRate());
		m_fountainer.setTailRunDelta(m_style.tailRunDelta());

		// Add bezier path
		m_path.setLineWidth(0);
		m_path.setLineAlpha(0);
		m_path.setLinePaint(null);
		m_path.setFillPaint(new PaintSolid(m_style.lineColor()));
		m_path.setFillAlpha(m_style.lineAlpha());
		m_graphics.addInstruction(m_path);

		// Remember that we're at the beginning
		m_first = true;
	}

	public void addPoint(PointF pt, long offset, boolean end) {
		// Begin fountainer with first point
		if (m_first) {
			// The first point only starts the fountainer, with null as the second argument; this
			// call's offset is not used.
			m_fountainer.beginFountainerAtPoint(pt, null);
			m_first = false;
			return;
		}

		// Add point to fountainer
		m_fountainer.addPoint(pt, offset, end);

        m_last.set(pt);

		// Add added bezier paths
		int addedCount = m_fountainer.addedBezierPathCount();
		if (addedCount != 0) {
			// m_path is taken out of the graphics while new segments are appended, then added
			// back.
			m_graphics.removeInstruction(m_path);
			ArrayList<Path> paths = m_fountainer.bezierPaths();
			int count = paths.size();
			// Appends only the newest paths: with 5 paths and addedCount 1, only index 4 is added.
			for (int i = count - addedCount; i < count; ++i) {
				m_path.addPath(paths.get(i));
			}
			m_graphics.addInstruction(m_path);
		}
	}

	@Override
	public void cancel() {
		// Removes the single path from the graphics and empties its geometry; the fountainer is
		// reconfigured by the next begin.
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

	/**
	 * Throws, so callers cannot request a provisional stroke tail from this drawer.
	 */
	@Override
	public void addTemporaryQuadCurveToPoint(PointF pt, PointF cp)
	{ throw new UnsupportedOperationException(); }
}
