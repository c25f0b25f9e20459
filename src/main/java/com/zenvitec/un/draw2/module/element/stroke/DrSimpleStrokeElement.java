/*
 * Models a freehand stroke as a chain of quadratic Bézier segments stored in the point array as
 * start, control, end, control, end and so on, so each segment shares its end point with the next.
 * It caches a Path, one rect per segment and the overall bounds, and rebuilds or transforms them
 * on creation, point changes, pen-style changes and edits. After any geometry change, path
 * lengths, then bounds, then an estimated drawing cost are refreshed in that order, because the
 * cost reads the bounds. Repainting uses that cost to rasterize expensive strokes into a bitmap
 * instead of drawing vectors. Hit testing and erasing work per segment, with distances reduced by
 * half the line width.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;

public class DrSimpleStrokeElement extends DrStrokeElement
{
	// EXTERNAL ACCESSORS
	public DrStSimplePenStyle simplePenStyle() { if(isDestroyed()) { DrUtLogger.error(0, null); return null; } return m_simplePenStyle; }
	/**
	 * These accessors log and return null once the element is destroyed, since destroy_ clears the
	 * fields they return.
	 */
	public Path bezierPath() { if(isDestroyed()) { DrUtLogger.error(0, null); return null; } return m_bezierPath; }
	public Object pathRects() { if(isDestroyed()) { DrUtLogger.error(0, null); return null; } return m_pathRects; }
	protected double totalBendAngle() { return m_totalBendAngle; }
	protected void setTotalBendAngle(double _totalBendAngle) { m_totalBendAngle = _totalBendAngle; }
	protected double complexity() { return m_complexity; }
	protected void setComplexity(double _complexity) { m_complexity = _complexity; }
	/**
	 * Holds NaN when rasterizing high-cost strokes is turned off in the context, and -1 until a
	 * cost has been computed.
	 */
	protected double drawingCost() { return m_drawingCost; }

	// SUBCLASS METHODS
	protected void updatePath()
	{
		m_bezierPath.reset();
		DrAcRectArray.removeAllRects(m_pathRects);

		// An empty point array leaves the path and rects cleared, which later makes bounds null
		// and repaint draw nothing.
		if(DrAcPointArray.count(this.points()) <= 0) return;

		// Bend angle and complexity are gathered only when the cost is a number and not negative;
		// a NaN or -1 cost uses the cheaper overload and leaves both values unchanged.
		if(!IOSUtil.isnan(m_drawingCost) && m_drawingCost >= 0.0)
		{
			double[] vals = new double[] { 0.0, 0.0 };
			DrUtPathUtility.constructPathFromBezierPoints(this.points(), m_bezierPath, m_pathRects, vals, false);
			m_totalBendAngle = vals[0];
			m_complexity = vals[1];
		}
		else
		{
			DrUtPathUtility.constructPathFromBezierPoints(this.points(), m_bezierPath, m_pathRects, false);
		}

		// Lengths are recomputed from the points on every rebuild, so strokeLength stays in step
		// with the new path.
		updatePathLengthsWithBezierPoints(this.points());
	}

	/**
	 * Subclasses may override this to weigh the cost on a different point count; by default it
	 * uses every point.
	 */
	protected int basePointCountForDrawingCost() { return DrAcPointArray.count(this.points()); }

	protected void updateDrawingCost()
	{
		// Each guard below sets the cost to 0 rather than leaving it negative, so a stroke with
		// degenerate geometry never crosses the rasterization threshold.
		if(IOSUtil.isnan(m_drawingCost) || m_drawingCost < 0.0) return;
		if(m_totalBendAngle <= 0.0 || !(IOSUtil.isfinite(m_totalBendAngle))) { m_drawingCost = 0.0; return; }
		if(m_complexity <= 0.0 || !(IOSUtil.isfinite(m_complexity))) { m_drawingCost = 0.0; return; }

		double strokeLength_ = strokeLength();
		if(strokeLength_ <= 0.0 || !(IOSUtil.isfinite(strokeLength_))) { m_drawingCost = 0.0; return; }

		int basePointCountForDrawingCost_ = basePointCountForDrawingCost();
		// At least two points are needed because the divisions below use count - 1.
		if(basePointCountForDrawingCost_ <= 1) { m_drawingCost = 0.0; return; }

		double lineWidth_ = m_simplePenStyle.lineWidth();
		if(lineWidth_ <= 0.0) { m_drawingCost = 0.0; return; }

		double bounds_ = m_bounds.width; if(bounds_ <= 0.0 || !(IOSUtil.isfinite(bounds_))) { m_drawingCost = 0.0; return; }
		double bounds_1 = m_bounds.height; if(bounds_1 <= 0.0 || !(IOSUtil.isfinite(bounds_1))) { m_drawingCost = 0.0; return; }

		// Worked example: 11 points, width 2, bounds 100 by 50, length 300, bend 10, complexity 5
		// give 2.363, then 2.613, 3.010, 3.642 after the factors below, and about 1.9 after the
		// square root, far under the 1000 threshold.
		m_drawingCost = (double) basePointCountForDrawingCost_ * Math.pow(((double) basePointCountForDrawingCost_ * lineWidth_ * lineWidth_) / (bounds_ * bounds_1), 0.325);
		m_drawingCost *= Math.pow((lineWidth_ * 100.0) / (bounds_ + bounds_1), 0.35);
		m_drawingCost *= Math.pow(strokeLength_ / (bounds_ + bounds_1 - lineWidth_), 0.20);

		m_drawingCost *= Math.pow(m_totalBendAngle / (0.5 * (basePointCountForDrawingCost_ - 1)), 0.275);
		m_drawingCost *= Math.pow(m_complexity / (0.5 * (basePointCountForDrawingCost_ - 1)), 0.625);

		// The square root compresses the product so that only very dense, wide or heavily bent
		// strokes exceed the threshold used in repaint_.
		m_drawingCost = Math.sqrt(m_drawingCost);

		// Extreme ratios can still overflow to infinity or NaN, so the cost falls back to 0 and
		// vector drawing.
		if(!(IOSUtil.isfinite(m_drawingCost)))
		{
			DrUtLogger.error(0, null);
			m_drawingCost = 0.0;
		}
	}

	protected boolean translatePathWithTransform(Matrix transform, float translateX, float translateY)
	{
		// Returns false for a zero move so editWithContext_ reports that nothing changed.
		if(translateX == 0.0f && translateY == 0.0f) return false;

		// The whole path is transformed, but rects and bounds are only offset by the translation,
		// which is enough because a pure move keeps their sizes.
		m_bezierPath.transform(transform);

		for(int i = 0; i < DrAcRectArray.count(m_pathRects); ++i)
		{
			RectEx pathRect = DrAcRectArray.rectAtIndex(i, m_pathRects);
			pathRect.offset(translateX, translateY);
			DrAcRectArray.replaceRectAtIndex(i, pathRect, m_pathRects);
		}
		// A null bounds rect means the path is empty and must not be offset into a real rect.
		if(!IOSUtil.CGRectIsNull(m_bounds))
		{
			m_bounds.offset(translateX, translateY);
		}

		updateDrawingCost();

		return true;
	}

	protected boolean resizePathWithTransform(Matrix transform, float resizeX, float resizeY, PointF fixedPoint)
	{
		if(resizeX == 1.0f && resizeY == 1.0f) return false;

		// Shrinking on either axis, or resizing a stroke whose points all coincide, rebuilds the
		// path from the points; for example, resizeX 0.5 takes the rebuild branch, while 2 by 3
		// transforms the cached path and rects.
		if(!(Math.abs(resizeX) >= 1 && Math.abs(resizeY) >= 1 && !isPoint()))
		{
			m_bezierPath.reset();
			DrAcRectArray.removeAllRects(m_pathRects);

			if(!IOSUtil.isnan(m_drawingCost) && m_drawingCost >= 0.0)
			{
				double[] vals = new double[] { 0.0, 0.0 };
				DrUtPathUtility.constructPathFromBezierPoints(this.points(), m_bezierPath, m_pathRects, vals, false);
				m_totalBendAngle = vals[0];
				m_complexity = vals[1];
			}
			else
			{
				DrUtPathUtility.constructPathFromBezierPoints(this.points(), m_bezierPath, m_pathRects, false);
			}
		}
		else
		{
			m_bezierPath.transform(transform);

			for(int i = 0; i < DrAcRectArray.count(m_pathRects); ++i)
			{
				RectEx pathRect = DrAcRectArray.rectAtIndex(i, m_pathRects);
				pathRect = IOSUtil.CGRectApplyAffineTransform(pathRect, transform);
				DrAcRectArray.replaceRectAtIndex(i, pathRect, m_pathRects);
			}
		}

		// Runs in both branches because the lengths come from the points, not from the cached
		// path.
		updatePathLengthsWithBezierPoints(this.points());
		updateBounds();
		updateDrawingCost();

		return true;
	}

	protected boolean scalePathWithTransform(Matrix transform, float scale, PointF fixedPoint)
	{
		if(scale == 1.0f) return false;

		// Same split as resizing: a scale of 0.8 rebuilds from the points, while 1.5 transforms
		// the cached path and rects.
		if(!(Math.abs(scale) > 1 && !isPoint()))
		{
			m_bezierPath.reset();
			DrAcRectArray.removeAllRects(m_pathRects);

			if(!IOSUtil.isnan(m_drawingCost) && m_drawingCost >= 0.0)
			{
				double[] vals = new double[] { 0.0, 0.0 };
				DrUtPathUtility.constructPathFromBezierPoints(this.points(), m_bezierPath, m_pathRects, vals, false);
				m_totalBendAngle = vals[0];
				m_complexity = vals[1];
			}
			else
			{
				DrUtPathUtility.constructPathFromBezierPoints(this.points(), m_bezierPath, m_pathRects, false);
			}
		}
		else
		{
			m_bezierPath.transform(transform);

			for(int i = 0; i < DrAcRectArray.count(m_pathRects); ++i)
			{
				RectEx pathRect = DrAcRectArray.rectAtIndex(i, m_pathRects);
				pathRect = IOSUtil.CGRectApplyAffineTransform(pathRect, transform);
				DrAcRectArray.replaceRectAtIndex(i, pathRect, m_pathRects);
			}
		}

		updatePathLengthsWithBezierPoints(this.points());
		updateBounds();
		updateDrawingCost();

		return true;
	}

	protected boolean rotatePathWithTransform(Matrix transform, float angleInDegrees, PointF fixedPoint)
	{
		if(angleInDegrees == 0.0f) return false;

		// Rotated rects would be loose axis-aligned boxes, so the rects are rebuilt from the
		// points instead of being transformed.
		m_bezierPath.transform(transform);

		// Kept to check that the rebuild produces the same number of segments as before.
		int coverCount = DrAcRectArray.count(m_pathRects);

		DrAcRectArray.removeAllRects(m_pathRects);

		PointF previousPoint = DrAcPointArray.pointAtIndex(0, this.points());
		// Steps two points at a time, so each loop reads a control point and an end point; with 5
		// points it builds rects for segments 0-1-2 and 2-3-4.
		for(int i = 1; i < DrAcPointArray.count(this.points()); i += 2)
		{
			PointF controlPoint = DrAcPointArray.pointAtIndex(i, this.points());
			PointF nextPoint = DrAcPointArray.pointAtIndex(i+1, this.points());

			RectEx bounds = DrUtPathUtility.getQuadCurveBounds(previousPoint, controlPoint, nextPoint, 0.0f);
			DrAcRectArray.addRect(bounds, m_pathRects);

			previousPoint = nextPoint;
		}

		if(DrAcRectArray.count(m_pathRects) != coverCount)
		{
			DrUtLogger.error(0, null);
		}

		// Bounds come from the transformed path, and the cost needs the new bounds.
		updateBounds();
		updateDrawingCost();

		return true;
	}

	protected void updateBounds()
	{
		if(!m_bezierPath.isEmpty())
		{
			float boundsInset = 0;
			if(m_simplePenStyle != null)
			{
				// A negative inset grows the rect, so the bounds include half the line width on
				// each side; a 10 by 10 path box with width 4 becomes 14 by 14.
				boundsInset = - (m_simplePenStyle.lineWidth() / 2.0f);
			}

			RectEx pathBounds = IOSUtil.CGPathGetPathBoundingBox(m_bezierPath, m_bounds);
			IOSUtil.CGRectInset(pathBounds, boundsInset, boundsInset, m_bounds);
		}
		else
		{
			// An empty path gives null bounds, which translatePathWithTransform and repaint_ treat
			// as nothing to move or draw.
			m_bounds.set(IOSUtil.CGRectNull);
		}

		super.updateBounds();
	}

	protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale)
	{
		// Path, rect array and bounds are set before the base initializer runs, so they exist for
		// the steps that follow it.
		m_bezierPath = new Path();
		m_pathRects = DrAcRectArray.newRectArray();

		m_bounds.set(IOSUtil.CGRectNull);

		m_totalBendAngle = -1.0;
		m_complexity = -1.0;
		// NaN switches cost tracking off for the element's lifetime; -1 marks it as not yet
		// computed.
		m_drawingCost = (! this.context().rasterizeHighDrawingCostStrokesEnabled() ? Double.NaN : -1.0);

		if(! super.initWithTransform_(transform, angleInDegrees, contentScale))
		{
			DrUtLogger.error(0, null);
			return false;
		}

		m_simplePenStyle = ( ( this.penStyle()!=null ) ? ((DrStSimplePenStyle)this.penStyle()) : null );

		updateSimplePenStyleWithTransform(transform, angleInDegrees, contentScale);

		// Above the mass-points limit (500 unless overridden), all three values start at 0, which
		// lets updatePath gather bend angle and complexity for the cost.
		if(!IOSUtil.isnan(m_drawingCost) && DrAcPointArray.count(this.points()) > massPointsThreshold())
		{
			m_totalBendAngle = 0.0;
			m_complexity = 0.0;
			m_drawingCost = 0.0;
		}

		// Order matters: the path and rects come first, bounds depend on the path, and the cost
		// depends on bounds and lengths.
		updatePath();
		updateIndexes();
		updateBounds();
		updateDrawingCost();

		return true;
	}

	/* abstract */ protected DrStrokeType strokeType_() { return DrStrokeType.SIMPLE; }
	/* abstract */ protected RectEx bounds_() { return m_bounds; }
	/* abstract */ protected int coverCount_() { return DrAcRectArray.count(m_pathRects); }
	/* abstract */ protected RectEx coverAtIndex_(int index)
	{
		// Each segment's cover is its curve rect grown by half the line width, matching how
		// updateBounds widens the whole stroke.
		float coverInset = 0;
		if(m_simplePenStyle != null)
		{
			coverInset = - (m_simplePenStyle.lineWidth() / 2.0f);
		}
		return IOSUtil.CGRectInset(DrAcRectArray.rectAtIndex(index, m_pathRects), coverInset, coverInset);
	}

	protected boolean editWithContext_(DrEditContext editContext)
	{
		super.editWithContext_(editContext);

		if(DrAcPointArray.count(this.points()) == 0) return false;

		// The pen style is rescaled before the edit so bounds and cost use the new line width.
		updateSimplePenStyleWithTransform(editContext.transform(), editContext.angleInDegrees(), editContext.contentScale());

		switch (editContext.editType())
		{
		case TRANSLATE:
			return translatePathWithTransform(editContext.transform(), editContext.translateX(), editContext.translateY());
		case RESIZE:
			return resizePathWithTransform(editContext.transform(), editContext.resizeX(), editContext.resizeY(), editContext.fixedPoint());
		case SCALE:
			return scalePathWithTransform(editContext.transform(), editContext.scale(), editContext.fixedPoint());
		case ROTATE:
			return rotatePathWithTransform(editContext.transform(), editContext.angleInDegrees(), editContext.fixedPoint());
		// Extra-handle edits leave the geometry unchanged and report no change.
		case EDIT_EXTRA_HANDLE:
			break;
		default:
			DrUtLogger.error(0, null);
			break;
		}

		return false;
	}

	/* abstract*/ protected void highlightWithContext_(DrHighlightContext highlightContext)
	{
		if(m_simplePenStyle == null || m_bezierPath.isEmpty()) return;

		switch(highlightContext.process())
		{
		case ADD:
		case REPAINT:
			{
				// Without a snapshot sprite there is nowhere to put the highlight copy.
				if(highlightContext.snapShot() == null) return;

				Sprite snapShotSprite = DrAcSprite.newSprite();

				// Drawn in highlight mode, so the snapshot holds both the glow line and the
				// stroke.
				this.repaintToSprite(snapShotSprite, true);

				DrAcSprite.addChild(snapShotSprite, highlightContext.snapShot());

				// The recorded bounds include half the line width but not the wider highlight
				// line.
				highlightContext.addSnapShotBounds(m_bounds);
			}

			return;

		case REMOVE:
		case EDIT:
			break;
		default:
			DrUtLogger.error(0, null);
			break;
		}
	}

	/* abstract */ protected float distanceToPoint_(PointF point, int coverIndex)
	{
		// Cover c uses points 2c, 2c+1 and 2c+2, so cover 3 needs at least 9 points; out-of-range
		// covers return MAX_VALUE so they never count as hits.
		if(2 * coverIndex + 2 >= DrAcPointArray.count(this.points()))
		{
			DrUtLogger.error(0, null);
			return Float.MAX_VALUE;
		}

		float distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(DrAcPointArray.pointAtIndex(2 * coverIndex, this.points()),
				DrAcPointArray.pointAtIndex(2 * coverIndex + 1, this.points()),
				DrAcPointArray.pointAtIndex(2 * coverIndex + 2, this.points()),
				point);

		float distanceWithLineWidth = distance;

		if(m_simplePenStyle != null)
		{
			distanceWithLineWidth -= m_simplePenStyle.lineWidth() / 2.0f;
			// A point inside the painted width counts as distance 0 rather than a negative value.
			if(!(distanceWithLineWidth > 0))
			{
				distanceWithLineWidth = 0.0f;
			}
		}

		return distanceWithLineWidth;
	}

	/* abstract */ protected float distanceToSegment_(PointF eraseSegmentStartPoint, PointF eraseWidthStartPoint, int coverIndex)
	{
		// Same cover-to-point mapping and range check as distanceToPoint_.
		if(2 * coverIndex + 2 >= DrAcPointArray.count(this.points()))
		{
			DrUtLogger.error(0, null);
			return Float.MAX_VALUE;
		}

		float distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(DrAcPointArray.pointAtIndex(2 * coverIndex, this.points()),
				DrAcPointArray.pointAtIndex(2 * coverIndex + 1, this.points()),
				DrAcPointArray.pointAtIndex(2 * coverIndex + 2, this.points()),
				eraseSegmentStartPoint,
				eraseWidthStartPoint);

		float distanceWithLineWidth = distance;

		if(m_simplePenStyle != null)
		{
			distanceWithLineWidth -= m_simplePenStyle.lineWidth() / 2.0f;
			// Clamped to 0 when the erase segment overlaps the painted line.
			if(!(distanceWithLineWidth > 0))
			{
				distanceWithLineWidth = 0.0f;
			}
		}

		return distanceWithLineWidth;
	}

	protected void destroy_()
	{
		// Fields are cleared before the base teardown; from here on the public accessors log and
		// return null.
		m_bezierPath = null;
		m_pathRects = null;

		m_simplePenStyle = null;

		super.destroy_();
	}

	/* abstract*/ protected void repaint_()
	{
		// Cleared first so every early return below leaves an empty sprite rather than stale
		// drawing.
		DrAcSprite.clear(this.sprite());

		if(m_simplePenStyle == null || m_bezierPath.isEmpty()) return;

		// Strokes whose bounds fall outside the displayable canvas limit are not drawn at all.
		if(!DrUtMathUtility.checkBoundaryOfRect(m_bounds, this.context().settings().displayableCanvasBoundaryLimit)) return;

		if(!IOSUtil.isnan(m_drawingCost) && m_drawingCost > HIGH_DRAWING_COST_THRESHOLD)
		{
			Sprite drawingSprite = DrAcSprite.newSprite();
			this.repaintToSprite(drawingSprite, false);

			float displayZoom = this.context().displayZoom();
			// The margin is divided by the zoom so it stays one unit at display scale; at zoom 2
			// it is 0.5 canvas units.
			float rasterizationMargin = RASTERIZATION_SIZE_MARGIN / displayZoom;
			RectEx rasterizationBounds = null;

			if(m_simplePenStyle.lineCap() == LineCap.SQUARE)
			{
				// Square caps can extend past the path bounds, so the raster area is widened by a
				// fraction of the width and height on each side.
				rasterizationBounds = IOSUtil.CGRectInset(m_bounds, -(rasterizationMargin + m_bounds.width * 0.207106781186548f), -(rasterizationMargin + m_bounds.height * 0.207106781186548f));
			}
			else
			{
				rasterizationBounds = IOSUtil.CGRectInset(m_bounds, -rasterizationMargin, -rasterizationMargin);
			}

			// At zoom 2 the bitmap is rendered at scale 3 and drawn back at 1/3, so it is sharper
			// than the screen needs.
			float rasterizationScale = displayZoom * RASTERIZATION_SCALE_REGULATION_VALUE;
			float drawingScale = 1.0f / rasterizationScale;

			Bitmap bitmap = DrAcSprite.rasterizeWithBounds(rasterizationBounds, rasterizationScale, rasterizationScale, drawingSprite);
			if(bitmap != null)
			{
				DrAcSprite.drawImage(bitmap, IOSUtil.originOf(rasterizationBounds), drawingScale, drawingScale, this.sprite());
				return;
			}
			else
			{
				// If rasterization fails, the code falls through to the vector drawing below.
				DrUtLogger.error(0, null);
			}

		}

		this.repaintToSprite(this.sprite(), false);
	}

	/* abstract */ protected boolean applyPoints_()
	{
		// A NaN cost means tracking is off, so it is left untouched; otherwise the values are
		// reset for the new point count, using the same rule as initWithTransform_.
		if(!IOSUtil.isnan(m_drawingCost))
		{
			if(DrAcPointArray.count(this.points()) > massPointsThreshold())
			{
				m_totalBendAngle = 0.0;
				m_complexity = 0.0;
				m_drawingCost = 0.0;
			}
			else
			{
				m_totalBendAngle = -1.0;
				m_complexity = -1.0;
				m_drawingCost = -1.0;
			}
		}

		// Points changed, so the path, indexes, bounds and cost are rebuilt in the same order as
		// at creation.
		updatePath();
		updateIndexes();
		updateBounds();
		updateDrawingCost();

		return true;
	}

	protected boolean applyVariationWithTransform_(Matrix transform, float angleInDegrees, float contentScale)
	{
		super.applyVariationWithTransform_(transform, angleInDegrees, contentScale);

		// Rescales the line width by contentScale before the path and bounds are rebuilt.
		updateSimplePenStyleWithTransform(transform, angleInDegrees, contentScale);

		updatePath();
		updateBounds();
		updateDrawingCost();

		return true;
	}

	/* abstract */ protected boolean checkPenStyle_(DrStPenStyle penStyle)
	{
		// Only simple pen styles are accepted; null is rejected.
		return (penStyle!=null) ? (penStyle instanceof DrStSimplePenStyle) : false;
	}

	/* abstract */ protected boolean applyPenStyle_(DrStPenStyle penStyle, DrStPenStyle oldPenStyle)
	{
		// The new style is stored even when it equals the old one, so the field always points at
		// the current object.
		m_simplePenStyle = ((penStyle!=null) ? ((DrStSimplePenStyle)penStyle) : null);

		// Returning false signals that nothing visible changed.
		if(penStyle != null && penStyle.isEqualToPenStyle(oldPenStyle)) return false;

		// Bounds and cost depend only on line width; for example, going from width 2 to 3 updates
		// them, while a colour-only change skips that work. Removing a style with a non-zero width
		// also triggers the update.
		boolean applyLineWidth = ((penStyle != null) ? (oldPenStyle == null || penStyle.lineWidth() != oldPenStyle.lineWidth()) : (oldPenStyle != null && oldPenStyle.lineWidth() != 0.0f));

		if(applyLineWidth)
		{
			updateBounds();
			updateDrawingCost();
		}

		return true;
	}

	/* abstract */ protected void checkEraseIntervalsBySegmentWithPoints_(PointF eraseSegmentStartPoint, PointF eraseWidthStartPoint, float eraseWidth, DrEraseContext eraseContext, int coverIndex)
	{
		// Skips the segment if the erase context already holds the whole range from cover c to c+1
		// for this stroke.
		if(eraseContext.containsInterval(this.indexFromParameter(coverIndex, this.points()), this.indexFromParameter(coverIndex + 1, this.points()), this.uid())) return;

		int reducedIndex = 2 * coverIndex;

		float strokeLineWidth = 0.0f;
		if(m_simplePenStyle != null)
		{
			strokeLineWidth = m_simplePenStyle.lineWidth();
		}

		float x0 = 0.0f;
		float x1 = 0.0f;
		float y0 = 0.0f;
		float y1 = 0.0f;
		float[] v = new float[] { x0, x1, y0, y1 };
		// The returned count says how many intervals were filled: x0 to x1 is the first and y0 to
		// y1 the second.
		int numberOfRoots = DrUtPathUtility.checkIntersectionParametersOfQuadCurve(DrAcPointArray.pointAtIndex(reducedIndex, this.points()), DrAcPointArray.pointAtIndex(reducedIndex+1, this.points()), DrAcPointArray.pointAtIndex(reducedIndex+2, this.points()), strokeLineWidth, eraseSegmentStartPoint, eraseWidthStartPoint, eraseWidth, v);
		x0 = v[0]; x1 = v[1];
		y0 = v[2]; y1 = v[3];
		switch (numberOfRoots) {
		case 1:
			// Roots are added to the cover index to get stroke-wide parameters, so 0.25 to 0.75 on
			// cover 2 becomes 2.25 to 2.75 before conversion to indexes.
			eraseContext.addEraseInterval(this.indexFromParameter(x0 + coverIndex, this.points()), this.indexFromParameter(x1 + coverIndex, this.points()), this.uid());
			break;
		case 2:
			eraseContext.addEraseInterval(this.indexFromParameter(x0 + coverIndex, this.points()), this.indexFromParameter(x1 + coverIndex, this.points()), this.uid());
			eraseContext.addEraseInterval(this.indexFromParameter(y0 + coverIndex, this.points()), this.indexFromParameter(y1 + coverIndex, this.points()), this.uid());
			break;
		default:
			break;
		}
	}

	/* abstract */ protected DrStrokeElement createSubStrokeWithIndices_(double startIndex, double endIndex)
	{
		float startParameter = this.parameterFromIndex(startIndex, this.points());
		float endParameter = this.parameterFromIndex(endIndex, this.points());
		// The sub-array is cut by curve parameter, so partial segments are split rather than
		// rounded to whole points.
		PointArray points = DrUtPathUtility.getSubPointArrayOfQuadCurvesWithPointArray(this.points(), startParameter, endParameter, false);
		if(points == null) { DrUtLogger.error(0, null); return null; }
		// A null family creates the element without a model; the pen style must be set before the
		// points so their application sees the style.
		DrSimpleStrokeElement subStroke = newSimpleStrokeElementWithFamily(this.model(), this.context(), null);
		subStroke.setPenStyle(m_simplePenStyle);
		subStroke.setPoints(points);
		return subStroke;
	}

	// INTERNALS
	public static boolean checkSimpleStrokeElementModel(IModel model)
	{
		// A model passes only if it is a valid stroke model whose stroke type is SIMPLE.
		if(!DrStrokeElement.checkStrokeElementModel(model)) return false;

		if(DrStrokeElement.getStrokeTypeFromModel(model) != DrStrokeType.SIMPLE) return false;

		return true;
	}

	public static IModel newEmptySimpleStrokeElementModelWithFamily(IModel family)
	{
		IModel model = DrStrokeElement.newEmptyStrokeElementModelWithFamily(family);

		if(model != null)
		{
			// The model is tagged with the SIMPLE type under "t", the property
			// checkSimpleStrokeElementModel reads back through getStrokeTypeFromModel.
			DrAcModel.setIntPropertyForName("t", DrStrokeType.SIMPLE, model);
		}
		else
		{
			DrUtLogger.error(0, null);
		}

		return model;
	}

	public static DrSimpleStrokeElement newSimpleStrokeElementWithFamily(IModel family, DrModuleContext context, DrEditContext editContext)
	{
		IModel model = null;
		// Without a family, initWithModel receives a null model.
		if(family != null) model = newEmptySimpleStrokeElementModelWithFamily(family);
		return (DrSimpleStrokeElement) new DrSimpleStrokeElement().initWithModel(model, context, editContext);
	}

	// INTERNAL METHODS
	private void updateSimplePenStyleWithTransform(Matrix transform, float angleInDegrees, float contentScale)
	{
		// A scale of 1 keeps the current style; otherwise a clone gets the scaled width, so width
		// 2 at scale 1.5 becomes 3.
		if(m_simplePenStyle != null && contentScale != 1.0f)
		{
			float transformedLineWidth = m_simplePenStyle.lineWidth() * contentScale;

			DrStSimplePenStyle transformedSimplePenStyle = (DrStSimplePenStyle) m_simplePenStyle.cloneWithFamily(m_simplePenStyle.model());

			// The dash pattern is adjusted to the new width before the width itself is set.
			transformedSimplePenStyle.updateLineDashWithLineWidth(transformedLineWidth);

			transformedSimplePenStyle.setLineWidth(transformedLineWidth);

			// The field is refreshed from penStyle() only when the update is accepted, so a
			// rejected update keeps the old style.
			if(updatePenStyle(transformedSimplePenStyle))
			{
				m_simplePenStyle = (DrStSimplePenStyle)this.penStyle();
			}
		}

	}

	private void updateIndexes()
	{
		// A stroke not derived from another covers the full index range 0 to 1.
		if(this.baseStrokeId() == null)
		{
			this.setIndexesWithBaseStrokeId(null, 0.0, 1.0);
		}
		else
		{
			// For a derived stroke, indexes above 1 are out of range; they are logged, and the
			// stroke is detached from its base.
			if(this.startIndex() > 1.0 || this.endIndex() > 1.0)
			{
				DrUtLogger.error(0, null);
				this.setIndexesWithBaseStrokeId(null, 0.0, 1.0);
			}
		}
	}

	private void repaintToSprite(Sprite sprite, boolean highlightSprite)
	{
		// a stroke of three identical points is drawn as a dot
		PointF dropPoint = null;
		if(DrAcPointArray.count(points()) == 3)
		{
			dropPoint = DrAcPointArray.pointAtIndex(0, points());
			PointF point1 = DrAcPointArray.pointAtIndex(1, points());
			PointF point2 = DrAcPointArray.pointAtIndex(2, points());
			if(IOSUtil.CGPointEqualToPoint(dropPoint, point1) && IOSUtil.CGPointEqualToPoint(point1, point2)) {
			} else {
				dropPoint = null;
			}
		}
		
		DrModuleSettings settings = this.context().settings();

		float lineWidth = m_simplePenStyle.lineWidth();
		// Very thin lines are drawn at least at minPenSize so they stay visible, while bounds and
		// hit tests still use the real width.
		if(lineWidth < settings.minPenSize) lineWidth = settings.minPenSize;

		DrAcSprite.setLineDash(m_simplePenStyle.lineDashAsArray(), sprite);
		DrAcSprite.setLineCap(m_simplePenStyle.lineCap(), sprite);
		DrAcSprite.setLineJoin(m_simplePenStyle.lineJoin(), sprite);
		// The miter limit only applies to miter joins.
		if(m_simplePenStyle.lineJoin() == LineJoin.MITER)
		{
			DrAcSprite.setMiterLimit(m_simplePenStyle.miterLimit(), sprite);
		}

		if(highlightSprite)
		{
			float inverseZoom = 1.0f / this.context().displayZoom();
			// The highlight line is drawn first and wider, so the normal stroke sits on top of it;
			// blur 8, zoom 2 and width 3 give 6.
			float highLineWidth = settings.highlightDropShadowBlur * 0.75f * inverseZoom + lineWidth;
			DrAcSprite.setLineWidth(highLineWidth, sprite);
			DrAcSprite.setLineColor(this.highlightBaseColor(), sprite);
			DrAcSprite.setLineAlpha((settings.highlightEditAlpha * 0.5f), sprite);
			if (dropPoint != null) {
				DrAcSprite.drawCircleAtPoint(dropPoint, sprite);
			} else {
				DrAcSprite.drawPath(m_bezierPath, sprite);
			}
		}

		// The normal pass always runs, so the highlight mode adds a halo and does not replace the
		// stroke.
		DrAcSprite.setLineWidth(lineWidth, sprite);
		DrAcSprite.setLineColor(m_simplePenStyle.lineColor(), sprite);
		DrAcSprite.setLineAlpha(m_simplePenStyle.lineAlpha(), sprite);

		if (dropPoint != null) {
			DrAcSprite.drawCircleAtPoint(dropPoint, sprite);
		} else {
			DrAcSprite.drawPath(m_bezierPath, sprite);
		}
	}
	/**
	 * True when every point equals the first, which makes resize and scale rebuild the path
	 * instead of transforming it; a null array logs and returns false.
	 */
	protected boolean isPoint()
	{
		PointArray points = this.points();
		if(points == null) { DrUtLogger.error(0, null); return false; }

		PointF initialPoint = points.get(0);
		int pointsCount = points.size();
		for(int i = 1; i < pointsCount; ++i)
		{
			if(!(initialPoint.equals(points.get(i))))
			{
				return false;
			}
		}
		return true;
	}

	// MEMORY CONSTANTS
	private static final float HIGH_DRAWING_COST_THRESHOLD = 1000.0f;
	/**
	 * Strokes with more points than this take the cost path where bend angle and complexity are
	 * gathered.
	 */
	private static final int MASS_POINTS_THRESHOLD = 500;
	/**
	 * Subclasses can override this to move the mass-points limit.
	 */
	protected int massPointsThreshold() { return MASS_POINTS_THRESHOLD; }

	private static final float RASTERIZATION_SIZE_MARGIN = 1.0f;
	/**
	 * Multiplies the display zoom to set the bitmap resolution for rasterized strokes.
	 */
	private static final float RASTERIZATION_SCALE_REGULATION_VALUE = 1.5f;

	// MEMORY
	private Path m_bezierPath;
	/**
	 * One rect per quadratic segment, indexed the same way as covers.
	 */
	private Object m_pathRects;
	/**
	 * Final and updated in place; it holds the null rect while the path is empty.
	 */
	private final RectEx m_bounds = new RectEx();

	/**
	 * Negative values mean not computed; they are filled by updatePath only when the cost is not
	 * negative, and all three are reset together.
	 */
	double m_totalBendAngle;
	double m_complexity;
	double m_drawingCost;

	private DrStSimplePenStyle m_simplePenStyle;

}
