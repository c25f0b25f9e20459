/*
 * Builds and maintains a fountain-pen stroke, whose drawn shape is a filled bezier outline that
 * DrUtFountainer computes from the stroke's points, the pen style, the reducer delta and zoom, and
 * the SC and WC distances. Initialization reads the saved values from the model and then runs
 * super init, the style update, the path rebuild, the index update and the bounds update, in that
 * order. Later edits either move the stored bezier points, path and rects directly or rebuild the
 * path from the current points. Segment data and per-point attribute bytes are kept in step with
 * the model whenever a model exists. Hit testing and erasing treat each cover index above 0 as one
 * quadratic curve of three bezier points.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.ci.StrokeCutter;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.fountainer.DrUtFountainer;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;

import java.util.List;

public class DrFountainStrokeElement extends DrStrokeElement
{
	// XXX: -----------------------------------------------------
	/// @name Properties
	// XXX: -----------------------------------------------------

	
	/// 適用される万年筆の縮小係数。
	public float reducerDelta()
	{
		// On a destroyed element this logs, asserts and returns -1 instead of the stored delta.
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return -1;
		}
		return m_reducerDelta;
	}
	public void setReducerDelta(float lhv)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return;
		}
		// Persisted values may only change while the element is not active. When a model exists,
		// the new value is written to it right after the field, so the two hold the same value.
		if (this.isActive()) {
			DrUtLogger.error(1, (String)null);	assert false;
			return;
		}
		m_reducerDelta = lhv;

		// モデルへ設定する。
		if (this.model() != null) {
			saveReducerDeltaToModel(this.model(), m_reducerDelta);
		}
	}
	
	/// 適用される万年筆の縮小係数がこの値のときの画面ズーム値。
	public float reducerZoom()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			// On a destroyed element this returns the neutral zoom 1.0.
			return 1.0f;
		}
		return m_reducerZoom;
	}
	public void setReducerZoom(float lhv)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, (String)null);	assert false;
			return;
		}
		m_reducerZoom = lhv;

		// モデルへ設定する。
		if (this.model() != null) {
			saveReducerZoomToModel(this.model(), m_reducerZoom);
		}
	}
	
	/// 万年筆の SC 距離を取得する。
	public double scDist()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			// On a destroyed element this returns the fixed fallback 5 instead of the field.
			return 5;
		}
		return m_scDist;
	}
	public void setSCDist(double lhv)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, (String)null);	assert false;
			return;
		}
		m_scDist = lhv;
		
		// モデルへ設定する。
		if (this.model() != null) {
			saveSCDistToModel(this.model(), m_scDist);
		}
	}
	
	/// 万年筆の WC 距離を取得する。
	public double wcDist()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			// On a destroyed element this returns the fixed fallback 20 instead of the field.
			return 20;
		}
		return m_wcDist;
	}
	public void setWCDist(double lhv)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, (String)null);	assert false;
			return;
		}
		m_wcDist = lhv;
		
		// モデルへ設定する。
		if (this.model() != null) {
			saveWCDistToModel(this.model(), m_wcDist);
		}
	}
	
	// 各点の描画時刻列を取得する。
	public List<Long> times()
	{
		// Unlike the other getters, this has no destroyed check and returns the stored list
		// itself. The times are read only when the path is rebuilt with re-reduction.
		return m_times;
	}
	public void setTimes(List<Long> lhv)
	{
		m_times = lhv;
	}
	
	// 万年筆スタイルを取得する。
	public DrStFountainPenStyle fountainPenStyle()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return null;
		}
		// The field is a cast of penStyle(), set during init and applyPenStyle_ and re-read after
		// content scaling, so it can be null when no style is set.
		return m_fountainPenStyle;
	}

	/// 線分型予約情報のバイト配列を取得する。
	public List<Byte> segmentData()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return null;
		}
		// The list is either the one loaded from the model or the one produced by the last
		// re-reducing rebuild. The returned list is the live field.
		return m_segmentData;
	}
	
	/// 各点の文字列属性のバイト配列を取得する。
	public List<Byte> penAttrData()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return null;
		}
		return m_penAttrData;
	}


	
	// XXX: -----------------------------------------------------
	/// @name Optional override
	// XXX: -----------------------------------------------------

	@Override
	protected void updateBounds()
	{
		// m_bezierPath が無いときは null にする。
		if (m_bezierPath == null || m_bezierPath.isEmpty()) {
			// An empty or missing path gives a null rect. translatePathWithTransform checks for
			// that rect and leaves it unmoved, and super.updateBounds still runs in both branches.
			m_bounds.set(IOSUtil.CGRectNull);
		}
		// m_bezierPath が有るときは得る。
		else {
			IOSUtil.CGPathGetPathBoundingBox(m_bezierPath, m_bounds);
		}
		
		// Call super.
		super.updateBounds();
	}

	@Override
	protected boolean initWithTransform_(Matrix transform, float scale, float contentScale)
	{
		// Instantiate
		m_reducerZoom = context().displayZoom();
		// The delta is stored relative to the current display zoom. For example, a settings delta
		// of 2.0 at display zoom 4 gives 0.5.
		m_reducerDelta = context().settings().reducerDelta / m_reducerZoom;
		m_bezierPoints = DrAcPointArray.newPointArray();
		m_bezierPath = new Path();
		m_pathRects = DrAcRectArray.newRectArray();
		m_bounds.set(IOSUtil.CGRectNull);
		m_applyPointsAndUpdatePathWithReRedution = true;
		m_scDist = context().settings().fountainerSCDistance;
		m_wcDist = context().settings().fountainerWCDistance;
		
		// Set model.
		if (this.model() != null) {
			// Probing with NaN tells whether the model holds a saved delta at all. If it does, a
			// missing zoom key means zoom 1, because saveReducerZoomToModel removes that key at 1.
			// Only a model with no saved delta falls back to the live display zoom.
			boolean savedDelta = ! Float.isNaN(checkReducerDeltaFromModel(this.model(), Float.NaN));
			m_reducerDelta = checkReducerDeltaFromModel(this.model(), m_reducerDelta);
			m_reducerZoom = checkReducerZoomFromModel(this.model(), savedDelta ? 1.0f : m_reducerZoom);
			m_segmentData = getSegmentDataFromModel(this.model());
			m_penAttrData = getPenAttrDataFromModel(this.model());
			m_scDist = checkSCDistFromModel(this.model(), m_scDist);
			m_wcDist = checkWCDistFromModel(this.model(), m_wcDist);
		}
		
		// 位置指定があるときに更新する。
		if (! IOSUtil.CGAffineTransformIsIdentity(transform)) {
			
			// 各点の文字列属性を更新する。
			StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
			
			// モデルへ設定する。
			if (this.model() != null) {
				// Pen attribute bytes change only under a non-identity transform, so only then are
				// they written back to the model.
				savePenAttrDataToModel(this.model(), m_penAttrData);
			}
		}
		
		// Call super.
		if (! super.initWithTransform_(transform, scale, contentScale)) {
			// If base init fails, the method returns before the style, path, indexes and bounds
			// are set up.
			DrUtLogger.error(0, (String)null);	assert false;
			return false;
		}
	
		// Set property.
		m_fountainPenStyle = this.penStyle()!=null ? (DrStFountainPenStyle)this.penStyle() : null;

		// 万年筆スタイルを更新する。
		this.updateFountainPenStyleWithTransform(transform, scale, contentScale);
		
		// パスを再構築する。
		this.updatePathWithReRedution(false);
		
		// Call updateIndexes.
		this.updateIndexes();
		
		// Call updateBounds.
		this.updateBounds();
	
		// The path was rebuilt without re-reduction, so the points, segment data and pen
		// attributes loaded from the model are used as they are. Indexes and bounds come after it
		// because both depend on that path.
		return true;
	}
	
	@Override
	protected DrStrokeType strokeType_()
	{
		return DrStrokeType.FOUNTAIN;
	}
	
	@Override
	protected RectEx bounds_()
	{
		return m_bounds;
	}
	
	@Override
	protected int coverCount_()
	{
		// The count is one cover per path rect plus one for the whole bounds. For example, 3 rects
		// give 4 covers, with index 0 as the bounds.
		return DrAcRectArray.count(m_pathRects) + 1;
	}
	
	@Override
	protected RectEx coverAtIndex_(int index)
	{
		// Index 0 is the overall bounds, and higher indices are shifted down by one, so cover
		// index 2 returns path rect 1.
		if (index == 0) {
			return m_bounds;
		}

		// m_pathRects に対する index は -1 する。
		return DrAcRectArray.rectAtIndex(index-1, m_pathRects);
	}

	@Override
	protected boolean editWithContext_(DrEditContext context)
	{
		// Call super.
		super.editWithContext_(context);
		
		// 0 件のときは処理しない。
		if (DrAcPointArray.count(this.points()) == 0) {
			// With no points, the method returns false before touching the style or the geometry.
			return false;
		}
	
		// 万年筆スタイルを更新する。
		this.updateFountainPenStyleWithTransform(context.transform(), context.angleInDegrees(), context.contentScale());
		
		// Call edit routine.
		switch (context.editType()) {
		case TRANSLATE:
			// Translate and rotate move the stored bezier points, path and rects directly. Resize
			// and scale instead rebuild the path from the current points.
			return this.translatePathWithTransform(context.transform(), context.translateX(), context.translateY());
		case RESIZE:
			return this.resizePathWithTransform(context.transform(), context.resizeX(), context.resizeY(), context.fixedPoint());
		case SCALE:
			return this.scalePathWithTransform(context.transform(), context.scale(), context.fixedPoint());
		case ROTATE:
			return this.rotatePathWithTransform(context.transform(), context.angleInDegrees(), context.fixedPoint());
		case EDIT_EXTRA_HANDLE:
			// An extra-handle edit changes nothing here and falls through to return false.
			break;
		default:
			DrUtLogger.error(0, (String)null);	assert false;
			break;
		}
		return false;
	}
		
	@Override
	protected void highlightWithContext_(DrHighlightContext context)
	{
		// 万年筆のスタイルがないときは処理しない。
		if (m_fountainPenStyle == null) {
			return;
		}
		
		// あるいはパスが無いときは処理しない。
		if (m_bezierPath == null || m_bezierPath.isEmpty()) {
			return;
		}
		
		// Switch by process.
		switch (context.process()) {
		case ADD:
		case REPAINT:
			
			// スナップショットが無いときは処理しない。
			if (context.snapShot() == null) {
				// Without a snapshot there is nowhere to draw, so no sprite is created.
				return;
			}
			
			// スプライトを得る。
			Sprite sprite = DrAcSprite.newSprite();
			
			// スプライトをパスに設定する。
			// パスの線幅は 0 とする。
			DrModuleSettings s = this.context().settings();
			Integer shadowColor = this.highlightBaseColor();
			// Multiplying by the inverse display zoom keeps the shadow the same size on screen.
			// For example, at zoom 2 a settings offset of 4 becomes 2 canvas units.
			float zoom = 1 / this.context().displayZoom();
			DrAcSprite.setDropShadowWithColor(shadowColor, 1, s.highlightDropShadowOffset.x * zoom, s.highlightDropShadowOffset.y * zoom, s.highlightDropShadowBlur * zoom, sprite);
			switch (m_fountainPenStyle.inkType()) {
			case STANDARD:
				// The line width is 0 because the outline is filled, so the stroke's varying
				// thickness comes entirely from the fill shape.
				DrAcSprite.setLineWidth(0, sprite);
				DrAcSprite.setLineColor(m_fountainPenStyle.lineColor(), sprite);
				DrAcSprite.setLineAlpha(m_fountainPenStyle.lineAlpha(), sprite);
				DrAcSprite.setFillColor(m_fountainPenStyle.lineColor(), sprite);
				DrAcSprite.setFillAlpha(m_fountainPenStyle.lineAlpha(), sprite);
				DrAcSprite.drawPath(m_bezierPath, sprite);
				break;
			case GRADATION:
				DrAcSprite.setLineWidth(0, sprite);
				DrAcSprite.setLineColor(m_fountainPenStyle.lineColor(), sprite);
				DrAcSprite.setLineAlpha(m_fountainPenStyle.lineAlpha(), sprite);
				DrAcSprite.setFillColor(m_fountainPenStyle.lineColor(), sprite);
				DrAcSprite.setFillAlpha(m_fountainPenStyle.lineAlpha(), sprite);
				DrAcSprite.drawPath(m_bezierPath, sprite);
				// The gradient runs diagonally from the top-left to the bottom-right corner of the
				// bounds.
				PointF start = new PointF(m_bounds.x, m_bounds.y);
				PointF end = new PointF(m_bounds.x + m_bounds.width, m_bounds.y + m_bounds.height);
				Integer startColor, endColor;
				if (m_fountainPenStyle.inkColors() != null) {
					switch (m_fountainPenStyle.inkColors().size()) {
					// The colors are chosen as follows: a null or empty list uses the line color
					// at both ends, one color gives a flat fill, and two or more use the first
					// two, ignoring the rest.
					case 0: startColor = endColor = m_fountainPenStyle.lineColor(); break;
					case 1: startColor = endColor = m_fountainPenStyle.inkColors().get(0); break;
					default: startColor = m_fountainPenStyle.inkColors().get(0); endColor = m_fountainPenStyle.inkColors().get(1); break;
					}
				} else {
					startColor = endColor = m_fountainPenStyle.lineColor();
				}
				DrAcSprite.drawLinearGradientPath(m_bezierPath, start, startColor, m_fountainPenStyle.lineAlpha(), end, endColor, m_fountainPenStyle.lineAlpha(), sprite);
				break;
			default:
				break;
			}
			
			// スプライトをスナップショットに追加する。
			DrAcSprite.addChild(sprite, context.snapShot());
			
			// スナップショットの枠を追加する。
			context.addSnapShotBounds(m_bounds);
			
			break;
		// Remove and edit passes draw nothing for this element.
		case REMOVE:
			
			// Do nothing.
			break;
			
		case EDIT:
			
			// Do nothing.
			break;
			
		default:
			DrUtLogger.error(0, (String)null);	assert false;
			break;
		}
	}
	
	/**
	 * Gives 0 only when the point lies inside the filled outline and Float.MAX_VALUE otherwise, so
	 * a point near but outside the stroke never counts as a hit. The index is not used.
	 */
	@Override
	protected float distanceToPoint_(PointF ptCanvas, int index)
	{
		// 線が通るときは
		if (IOSUtil.CGPathContainsPoint(m_bezierPath, null, ptCanvas, false)) {
			return 0;
		}
		
		// 線が通らないときは、
		
		// 距離を無限大とする。
		return Float.MAX_VALUE;
	}
	
	@Override
	protected float distanceToSegment_(PointF firstCanvas, PointF lastCanvas, int index)
	{
		// Cover index 0 is the whole bounds rather than a curve, so it is never a hit here.
		if (index == 0) {
			return Float.MAX_VALUE;
		}
		
		// 両端点で当たるときは、
		if (IOSUtil.CGPathContainsPoint(m_bezierPath, null, firstCanvas, false)
		||  IOSUtil.CGPathContainsPoint(m_bezierPath, null, lastCanvas, false)) {
			return 0;
		}
		
		// ベジェ点のインデックス位置を求める。
		int pointIndex = (index-1) * 2;
		
		// ベジェ曲線と、線分との最短距離を求める。
		PointF cp0 = DrAcPointArray.pointAtIndex(pointIndex+0, m_bezierPoints);
		PointF cp1 = DrAcPointArray.pointAtIndex(pointIndex+1, m_bezierPoints);
		PointF cp2 = DrAcPointArray.pointAtIndex(pointIndex+2, m_bezierPoints);
		float d = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(cp0, cp1, cp2, firstCanvas, lastCanvas);
		
		return d;
	}
	
	/**
	 * Drops every reference this element holds before the base class tears down its own state. A
	 * destroyed element then fails the isDestroyed checks in the accessors.
	 */
	@Override
	protected void destroy_()
	{
		// Destroy.
		m_segmentData = null;
		m_penAttrData = null;
		m_bezierPoints = null;
		m_bezierPath = null;
		m_pathRects = null;
		m_fountainPenStyle = null;
		m_times = null;
		
		// Call super.
		super.destroy_();
	}
	
	/**
	 * The sprite is cleared first, so every early return below leaves the element drawn as nothing
	 * rather than showing stale content.
	 */
	@Override
	protected void repaint_()
	{
		// 描画範囲をクリアする。
		DrAcSprite.clear(this.sprite());
		
		// 万年筆のスタイルがないときは処理しない。
		if (m_fountainPenStyle == null) {
			return;
		}
		
		// あるいはパスが無いときは処理しない。
		if (m_bezierPath == null || m_bezierPath.isEmpty()) {
			return;
		}
		
		// 表示境界の外側にあるときは処理しない。
		if (! DrUtMathUtility.checkBoundaryOfRect(m_bounds, this.context().settings().displayableCanvasBoundaryLimit)) {
			// Bounds beyond the displayable canvas limit leave the sprite empty.
			return;
		}
		
		// スタイルを設定する。
		// パスの線幅は 0 とする。
		switch (m_fountainPenStyle.inkType()) {
		case STANDARD:
			DrAcSprite.setLineWidth(0, this.sprite());
			DrAcSprite.setLineColor(m_fountainPenStyle.lineColor(), this.sprite());
			DrAcSprite.setLineAlpha(m_fountainPenStyle.lineAlpha(), this.sprite());
			DrAcSprite.setFillColor(m_fountainPenStyle.lineColor(), this.sprite());
			DrAcSprite.setFillAlpha(m_fountainPenStyle.lineAlpha(), this.sprite());
			DrAcSprite.drawPath(m_bezierPath, this.sprite());
			break;
		case GRADATION:
			// In this gradient branch only the gradient path is drawn, with no line or fill setup
			// before it.
			PointF start = new PointF(m_bounds.x, m_bounds.y);
			PointF end = new PointF(m_bounds.x + m_bounds.width, m_bounds.y + m_bounds.height);
			Integer startColor, endColor;
			if (m_fountainPenStyle.inkColors() != null) {
				switch (m_fountainPenStyle.inkColors().size()) {
				case 0: startColor = endColor = m_fountainPenStyle.lineColor(); break;
				case 1: startColor = endColor = m_fountainPenStyle.inkColors().get(0); break;
				default: startColor = m_fountainPenStyle.inkColors().get(0); endColor = m_fountainPenStyle.inkColors().get(1); break;
				}
			} else {
				startColor = endColor = m_fountainPenStyle.lineColor();
			}
			DrAcSprite.drawLinearGradientPath(m_bezierPath, start, startColor, m_fountainPenStyle.lineAlpha(), end, endColor, m_fountainPenStyle.lineAlpha(), this.sprite());
			break;
		default:
			break;
		}
	}

	/**
	 * The flag is normally true, so newly applied raw points are reduced again.
	 * createSubStrokeWithIndices_ clears it so that already-cut points keep their cut segment
	 * data.
	 */
	@Override
	protected boolean applyPoints_()
	{
		// パスを再構築する。
		this.updatePathWithReRedution(m_applyPointsAndUpdatePathWithReRedution);
		
		// インデックスを更新する。
		this.updateIndexes();
		
		// 境界を更新する。
		this.updateBounds();
		
		return true;
	}

	/**
	 * Pen attributes are transformed and saved before the rebuild because the non-reducing rebuild
	 * passes m_penAttrData to the fountainer.
	 */
	@Override
	protected boolean applyVariationWithTransform_(Matrix transform, float scale, float contentScale)
	{
		// Call super.
		super.applyVariationWithTransform_(transform, scale, contentScale);
		
		// 万年筆スタイルを更新する。
		this.updateFountainPenStyleWithTransform(transform, scale, contentScale);
	
		// 各点の文字列属性を更新する。
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		
		// モデルへ設定する。
		if (this.model() != null) {
			savePenAttrDataToModel(this.model(), m_penAttrData);
		}
		
		// パスを再構築する。
		this.updatePathWithReRedution(false);
		
		// 境界を更新する。
		this.updateBounds();
		
		return true;
	}

	/**
	 * Only fountain pen styles are accepted. instanceof is already false for null, so null also
	 * returns false.
	 */
	@Override
	protected boolean checkPenStyle_(DrStPenStyle penStyle)
	{
		// nil or 間違ったクラスのときは処理しない。
		if (penStyle == null || !(penStyle instanceof DrStFountainPenStyle)) {
			return false;
		}
		return true;
	}

	/**
	 * The field takes the new style before the equality test, so even an equal style object
	 * replaces the stored reference. The method returns false only for an equal style. Otherwise
	 * it returns true, but it rebuilds only when a shape parameter differs, so a change of color
	 * or alpha alone rebuilds nothing.
	 */
	@Override
	protected boolean applyPenStyle_(DrStPenStyle nu, DrStPenStyle old)
	{
		// プロパティをセットする。
		m_fountainPenStyle = nu!=null ? (DrStFountainPenStyle)nu : null;
		
		// 値が同じときは処理しない。
		if (nu != null && nu.isEqualToPenStyle(old)) {
			return false;
		}
		
		// 値が異なる状態かを求める。
		boolean changed = false;
		{
			if (m_fountainPenStyle != null) {
				// Going from no style to a style, or from a style to none, counts as a change. In
				// the second case the rebuild finds no style and leaves an empty path.
				if (old == null) {
					changed = true;
				}
				else {
					// The old style is cast to the fountain type, the same type that
					// checkPenStyle_ requires of a new style.
					DrStFountainPenStyle o = (DrStFountainPenStyle)old;
					if (m_fountainPenStyle.lineWidth() != o.lineWidth()
					||  m_fountainPenStyle.trans() != o.trans()
					||  m_fountainPenStyle.beginStay() != o.beginStay()
					||  m_fountainPenStyle.beginStayRate() != o.beginStayRate()
					||  m_fountainPenStyle.beginStayDelta() != o.beginStayDelta()
					||  m_fountainPenStyle.beginRun() != o.beginRun()
					||  m_fountainPenStyle.beginRunRate() != o.beginRunRate()
					||  m_fountainPenStyle.beginRunDelta() != o.beginRunDelta()
					||  m_fountainPenStyle.endStay() != o.endStay()
					||  m_fountainPenStyle.endStayRate() != o.endStayRate()
					||  m_fountainPenStyle.endStayDelta() != o.endStayDelta()
					||  m_fountainPenStyle.endRun() != o.endRun()
					||  m_fountainPenStyle.endRunRate() != o.endRunRate()
					||  m_fountainPenStyle.endRunDelta() != o.endRunDelta()
					||  m_fountainPenStyle.tailStay() != o.tailStay()
					||  m_fountainPenStyle.tailStayRate() != o.tailStayRate()
					||  m_fountainPenStyle.tailStayDelta() != o.tailStayDelta()
					||  m_fountainPenStyle.tailRun() != o.tailRun()
					||  m_fountainPenStyle.tailRunRate() != o.tailRunRate()
					||  m_fountainPenStyle.tailRunDelta() != o.tailRunDelta()) {

						changed = true;
					}
				}
			}
			else if (old != null) {
				changed = true;
			}
		}
		
		// 変更があったとき。
		if (changed) {
			
			// パスを再構築する。
			this.updatePathWithReRedution(false);
		
			// 境界を更新する。
			this.updateBounds();
		}
		
		return true;
	}
	
	@Override
	protected void checkEraseIntervalsBySegmentWithPoints_(PointF firstCanvas, PointF lastCanvas, float thickness, DrEraseContext context, int index)
	{
		// Cover index 0 is the bounds, not a curve, so there is nothing to erase for it.
		if (index == 0) {
			return;
		}
		
		// インターバルですでに間引かれているときは処理しない。
		float segmentIndex = index-1;
		// A parameter's integer part selects the curve and its fraction the position along it, so
		// segment 2 spans parameters 2 to 3. If this element already has that whole span as an
		// erase interval, the work is skipped.
		float eachBeginPoint = segmentIndex;
		float eachEndPoint = eachBeginPoint + 1;
		if (context.containsInterval(this.indexFromParameter(eachBeginPoint, m_bezierPoints), this.indexFromParameter(eachEndPoint, m_bezierPoints), this.uid())) {
			return;
		}
		
		// 線との交点数を求める。
		int pointIndex = (index-1) * 2;
		float[] tp = new float[]{0, 0, 0, 0};
		PointF cp0 = DrAcPointArray.pointAtIndex(pointIndex+0, m_bezierPoints);
		PointF cp1 = DrAcPointArray.pointAtIndex(pointIndex+1, m_bezierPoints);
		PointF cp2 = DrAcPointArray.pointAtIndex(pointIndex+2, m_bezierPoints);
		float w = 0;
		// The return value is the number of begin/end parameter pairs written into tp, with values
		// local to this curve. For example, 0.25 on segment 2 becomes parameter 2.25 before
		// conversion to an index. Zero pairs erases nothing.
		int numPoints = DrUtPathUtility.checkIntersectionParametersOfQuadCurve(cp0, cp1, cp2, w, firstCanvas, lastCanvas, thickness, tp);
		float tbp1 = tp[0];
		float tep1 = tp[1];
		float tbp2 = tp[2];
		float tep2 = tp[3];
		
		// 交点１組のとき、
		if (numPoints == 1) {

			// まとめて消しフラグを設定する。
			context.addEraseInterval(this.indexFromParameter(tbp1 + segmentIndex, m_bezierPoints), this.indexFromParameter(tep1 + segmentIndex, m_bezierPoints), this.uid());
		}
		// 交点２組のとき、
		else if (numPoints == 2) {

			// 各パラメータ -> インデックス -> 各インターバルの消しフラグを設定する。
			context.addEraseInterval(this.indexFromParameter(tbp1 + segmentIndex, m_bezierPoints), this.indexFromParameter(tep1 + segmentIndex, m_bezierPoints), this.uid());
			context.addEraseInterval(this.indexFromParameter(tbp2 + segmentIndex, m_bezierPoints), this.indexFromParameter(tep2 + segmentIndex, m_bezierPoints), this.uid());
		}
	}
	

	
	// XXX: -----------------------------------------------------
	/// @name Instance method override
	// XXX: -----------------------------------------------------

	@Override
	protected DrStrokeElement createSubStrokeWithIndices_(final double beginIndex, final double endIndex)
	{
		// インデックス値からパラメータ値を求める。
		double f = parameterFromIndex(beginIndex, m_bezierPoints);
		// The cut runs in parameter space, so the index range is converted first using the bezier
		// points.
		double t = parameterFromIndex(endIndex, m_bezierPoints);
		
		// ストローク要素を得る。
		StrokeCutter sc = new StrokeCutter();
		// The cutter works on the current reduced points together with their segment and pen
		// attribute bytes, so all three stay aligned in the cut result.
		sc.reducedPoints = this.points().getBackingStoreList();
		sc.segmentAttr = m_segmentData;
		sc.penAttr = m_penAttrData;
		sc.cut((float)f, (float)t);
		List<PointF> pts = sc.cuttedReducedPoints;
		// A failed cut logs and returns null instead of a stroke.
		if (pts == null) { DrUtLogger.error(0, (String)null);	assert false; return null; }
		
		// A non-null family gives the new stroke its own fresh model, so the setters below also
		// write to that model.
		DrFountainStrokeElement newStroke = DrFountainStrokeElement.newFountainStrokeElementWithFamily(this.model(), this.context(), null);
		{
			// Set properties.
			newStroke.setPenStyle(m_fountainPenStyle);
			// The reducer zoom and delta are taken from the current display zoom and settings, not
			// copied from this stroke, so the delta equals the settings delta divided by the
			// display zoom.
			newStroke.setReducerZoom(this.context().displayZoom());
			newStroke.setReducerDelta(this.context().settings().reducerDelta / newStroke.reducerZoom());
			// The segment and pen attribute data are set before the points, so they are in place
			// when the points arrive.
			newStroke.setSegmentData(sc.cuttedSegmentAttr);
			newStroke.setPenAttrData(sc.cuttedPenAttr);
			
			// 最終整形を保留する。
			newStroke.m_applyPointsAndUpdatePathWithReRedution = false;
			
			// Set points.
			PointArray pa = new PointArray(pts);
			// The flag is false across setPoints, so a rebuild through applyPoints_ during that
			// call keeps the cut points and their data instead of reducing again. The flag is true
			// again afterwards.
			newStroke.setPoints(pa);
			
			// 最終整形を許可する。
			newStroke.m_applyPointsAndUpdatePathWithReRedution = true;
		}
		return newStroke;
	}
	
	
	
	// XXX: -----------------------------------------------------
	/// @name Static method
	// XXX: -----------------------------------------------------
	
	// Mime type
	public static final String MIME_TYPE_OF_SEGMENT_DATA = "application/octet-stream";
	public static final String MIME_TYPE_OF_PENATTR_DATA = "application/octet-stream";
	
	// Model property key.
	public static final String MODEL_PROPERTY_REDUCER_DELTA = "d";
	/**
	 * A missing key means a default: the zoom key is removed at 1, sc and wc are removed at 0, and
	 * segment and pen attribute data are removed when null.
	 */
	public static final String MODEL_PROPERTY_REDUCER_ZOOM = "z";
	public static final String MODEL_PROPERTY_SEGMENT_DATA = "g";
	public static final String MODEL_PROPERTY_PENATTR_DATA = "q";
	public static final String MODEL_PROPERTY_SCDIST = "sc";
	public static final String MODEL_PROPERTY_WCDIST = "wc";
	
	/**
	 * A model qualifies only if it passes the generic stroke check and its stroke type is
	 * FOUNTAIN.
	 */
	public static boolean checkFountainStrokeElementModel(IModel model)
	{
		if (! DrStrokeElement.checkStrokeElementModel(model)) {
			return false;
		}
		if (DrStrokeElement.getStrokeTypeFromModel(model) != DrStrokeType.FOUNTAIN) {
			return false;
		}
		return true;
	}
	/**
	 * A null model, or a model without the key, yields the caller's default.
	 */
	public static float checkReducerDeltaFromModel(IModel model, float defalt)
	{
		if (model == null) {
			return defalt;
		}
		return DrAcModel.floatPropertyForName(MODEL_PROPERTY_REDUCER_DELTA, defalt, model);
	}
	public static float checkReducerZoomFromModel(IModel model, float defalt)
	{
		if (model == null) {
			return defalt;
		}
		return DrAcModel.floatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, defalt, model);
	}
	/**
	 * Returns null for a null model, otherwise the model's data property for this key.
	 */
	public static List<Byte> getSegmentDataFromModel(IModel model)
	{
		if (model == null) {
			return null;
		}
		return DrAcModel.mutableDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, MIME_TYPE_OF_SEGMENT_DATA, model);
	}
	public static List<Byte> getPenAttrDataFromModel(IModel model)
	{
		if (model == null) {
			return null;
		}
		return DrAcModel.mutableDataPropertyForName(MODEL_PROPERTY_PENATTR_DATA, MIME_TYPE_OF_PENATTR_DATA, model);
	}
	public static double checkSCDistFromModel(IModel model, double defalt)
	{
		if (model == null) {
			return defalt;
		}
		return DrAcModel.doublePropertyForName(MODEL_PROPERTY_SCDIST, defalt, model);
	}
	public static double checkWCDistFromModel(IModel model, double defalt)
	{
		if (model == null) {
			return defalt;
		}
		return DrAcModel.doublePropertyForName(MODEL_PROPERTY_WCDIST, defalt, model);
	}
	public static IModel newEmptyFountainStrokeElementModelWithFamily(IModel family)
	{
		IModel model = DrStrokeElement.newEmptyStrokeElementModelWithFamily(family);
		if (model != null) {
			// Setting the stroke type to FOUNTAIN here is what lets
			// checkFountainStrokeElementModel accept the new model.
			DrAcModel.setIntPropertyForName("t", DrStrokeType.FOUNTAIN, model);
		} else {
			DrUtLogger.error(0, (String)null);	assert false;
		}
		return model;
	}
	public static DrFountainStrokeElement newFountainStrokeElementWithFamily(IModel family, DrModuleContext context, DrEditContext editContext)
	{
		// With a null family the element has no model, and every save to the model is then
		// skipped.
		IModel model = family != null ? DrFountainStrokeElement.newEmptyFountainStrokeElementModelWithFamily(family) : null;
		return (DrFountainStrokeElement)new DrFountainStrokeElement().initWithModel(model, context, editContext);
	}
	
	
	
	// XXX: -----------------------------------------------------
	/// @name Private interfaces
	// XXX: -----------------------------------------------------

	/// @name Modifier
	
	private void setSegmentData(List<Byte> lhv)
	{
		// Has the same guards as the public setters, and a null value removes the key from the
		// model.
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, (String)null);	assert false;
			return;
		}
		m_segmentData = lhv;
		
		// モデルへ設定する。
		if (this.model() != null) {
			saveSegmentDataToModel(this.model(), m_segmentData);
		}
	}
	
	private void setPenAttrData(List<Byte> lhv)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, (String)null);	assert false;
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, (String)null);	assert false;
			return;
		}
		m_penAttrData = lhv;
		
		// モデルへ設定する。
		if (this.model() != null) {
			savePenAttrDataToModel(this.model(), m_penAttrData);
		}
	}
	
	
	/// @name Internal routine
	
	/// パスを再構築する。
	private void updatePathWithReRedution(boolean reRedution)
	{
		// 中身を破棄する。
		DrAcPointArray.removeAllPoints(m_bezierPoints);
		// The old points, rects and path are discarded first, so any early return leaves an empty
		// path. updateBounds then turns that into null bounds, and repaint_ draws nothing.
		DrAcRectArray.removeAllRects(m_pathRects);
		m_bezierPath = null;
		
		// ０件のときは処理しない。
		switch (DrAcPointArray.count(this.points())) {
		case 0:
			return;
		}
		// Without a style there are no shape parameters to build from, so the path stays empty.
		if (m_fountainPenStyle == null) {
			return;
		}
		
		// Instantiate
		DrUtFountainer fr = new DrUtFountainer();

		// Set properties.
		fr.setDelta(m_reducerDelta);
		fr.setZoom(m_reducerZoom);
		fr.setScDist(m_scDist);
		fr.setWcDist(m_wcDist);
		// The pen width is clamped up to the settings minimum. For example, a width of 0.5 with a
		// minimum of 1 builds with 1.
		if (m_fountainPenStyle.lineWidth() < this.context().settings().minPenSize) {
			fr.setPenWidth(this.context().settings().minPenSize);
		}else {
			fr.setPenWidth(m_fountainPenStyle.lineWidth());
		}
		fr.setTrans(m_fountainPenStyle.trans());
		fr.setBeginStay(m_fountainPenStyle.beginStay());
		fr.setBeginStayRate(m_fountainPenStyle.beginStayRate());
		fr.setBeginStayDelta(m_fountainPenStyle.beginStayDelta());
		fr.setBeginRun(m_fountainPenStyle.beginRun());
		fr.setBeginRunRate(m_fountainPenStyle.beginRunRate());
		fr.setBeginRunDelta(m_fountainPenStyle.beginRunDelta());
		fr.setEndStay(m_fountainPenStyle.endStay());
		fr.setEndStayRate(m_fountainPenStyle.endStayRate());
		fr.setEndStayDelta(m_fountainPenStyle.endStayDelta());
		fr.setEndRun(m_fountainPenStyle.endRun());
		fr.setEndRunRate(m_fountainPenStyle.endRunRate());
		fr.setEndRunDelta(m_fountainPenStyle.endRunDelta());
		fr.setTailStay(m_fountainPenStyle.tailStay());
		fr.setTailStayRate(m_fountainPenStyle.tailStayRate());
		fr.setTailStayDelta(m_fountainPenStyle.tailStayDelta());
		fr.setTailRun(m_fountainPenStyle.tailRun());
		fr.setTailRunRate(m_fountainPenStyle.tailRunRate());
		fr.setTailRunDelta(m_fountainPenStyle.tailRunDelta());
		
		// 直接キャンバス座標列を使用するときは、
		if (reRedution) {

			// 直接キャンバス座標列を設定する。
			fr.setPoints(this.points());
			// In the reducing branch the raw points and their draw times go to the fountainer.
			// After reducePoints, the reduced points replace this stroke's points and new segment
			// and pen attribute data replace the stored ones.
			fr.setTimes(m_times);
			
			// 座標列を再整形する。
			if (! fr.reducePoints()) {
				DrUtLogger.error(0, (String)null);	assert false;
				return;
			}
			
			// 線分型予約情報配列を設定する。
			fr.setBezierPoints(m_bezierPoints);
			
			// ベジェパス列を更新する。
			if (! fr.updateBezierPaths()) {
				DrUtLogger.error(1, (String)null);	assert false;
				return;
			}
			// Only the first path the fountainer returns becomes this stroke's outline.
			m_bezierPath = fr.bezierPaths().get(0).getPath();
			
			// 再整形後のキャンバス座標列を取得する。
			this.updatePoints(fr.reducedPoints());
			
			// 線分型予約情報配列を取得する。
			m_segmentData = fr.segmentData();
			
			// 文字列属性配列を取得する。
			m_penAttrData = fr.penAttrData();
			
			// モデルへ設定する。
			if (this.model() != null) {
				// Reduction replaced both byte lists, so both are saved so that the model matches
				// the new points.
				saveSegmentDataToModel(this.model(), m_segmentData);
				savePenAttrDataToModel(this.model(), m_penAttrData);
			}
		}
		// 再整形後のキャンバス座標列を使用するとき。
		else {

			// 再整形後のキャンバス座標列を設定する。
			fr.setReducedPoints(this.points());
			// Here the current points are taken as already reduced, and the stored segment and pen
			// attribute data are reused unchanged.
			fr.setSegmentData(m_segmentData);
			
			// 線分型予約情報配列を設定する。
			fr.setBezierPoints(m_bezierPoints);
			
			// 各点の文字列属性を設定する。
			fr.setPenAttrData(m_penAttrData);
			
			// ベジェパス列を更新する。
			if (! fr.updateBezierPaths()) {
				DrUtLogger.error(2, (String)null);	assert false;
				return;
			}
			m_bezierPath = fr.bezierPaths().get(0).getPath();
		}
		
		// 矩形列を取得する。
		m_pathRects = DrUtPathUtility.getPathRectsFromBezierPoints(m_bezierPoints, 0);
		
		// パス長列を取得する。
		this.updatePathLengthsWithBezierPoints(m_bezierPoints);
	}

	/**
	 * A content scale of 1 means nothing to scale. Otherwise the style is cloned with the scale
	 * and applied through updatePenStyle, and the field is re-read from penStyle() only when that
	 * call succeeds.
	 */
	private void updateFountainPenStyleWithTransform(Matrix transform, float scale, float contentScale)
	{
		// 万年筆スタイルがないとき。
		// あるいはコンテンツスケールが 1 のとき。
		// 処理しない。
		if (m_fountainPenStyle == null || contentScale == 1) {
			return;
		}
		
		// コンテンツスケールを適用した万年筆スタイルを取得する。
		DrStFountainPenStyle m1 = m_fountainPenStyle;
		DrStFountainPenStyle m2 = (DrStFountainPenStyle)m1.cloneWithScale(contentScale, m1.model());
		
		// 更新を確定させ、再取得する。
		boolean ret = this.updatePenStyle(m2);
		if (ret) {
			m_fountainPenStyle = (DrStFountainPenStyle)this.penStyle();
		}
	}
	
	/**
	 * Picks the axis whose scale moves further from 1. For example, x 1.5 and y 0.9 give
	 * differences 0.5 and 0.1, so the delta is multiplied by 1.5. Ties go to y, and changes up to
	 * 0.001 are ignored and return false.
	 */
	private boolean updateReducerDeltaWithResizeX(float x, float y)
	{
		float ax = Math.abs(x);
		float ay = Math.abs(y);
		float dx = Math.abs(ax - 1.0f);
		float dy = Math.abs(ay - 1.0f);
		
		// 値がほとんどないときは処理しない。
		float maxd = Math.max(dx, dy);
		if (maxd <= 1e-3f) {
			return false;
		}
		
		// 縮小係数を更新する。
		if (dx > dy) {
			m_reducerDelta = m_reducerDelta * ax;
		}
		else {
			m_reducerDelta = m_reducerDelta * ay;
		}
		
		// 縮小係数をモデルへ設定する。
		if (this.model() != null) {
			saveReducerDeltaToModel(this.model(), m_reducerDelta);
		}
		
		return true;
	}
	
	/**
	 * Each axis scale is measured by mapping the unit vectors through the transform and taking
	 * their lengths. A pure 90-degree rotation gives 1 on both axes and changes nothing, while a
	 * doubling in x gives rx 2.
	 */
	private boolean updateReducerDeltaWithTransform(Matrix transform)
	{
		// 直交座標系を得る。
		PointF p0 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointZero, transform);
		PointF p1 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(1, 0), transform);
		PointF p2 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(0, 1), transform);
		
		// 各軸における拡大縮小比率を得る。
		float rx = DrUtPathUtility.getDistanceBetweenPoints(p0, p1);
		float ry = DrUtPathUtility.getDistanceBetweenPoints(p0, p2);
		
		float dx = Math.abs(rx - 1.0f);
		float dy = Math.abs(ry - 1.0f);
		
		// 値がほとんどないときは処理しない。
		float maxd = Math.max(dx, dy);
		if (maxd <= 1e-3f) {
			return false;
		}
		
		// 縮小係数を更新する。
		if (dx > dy) {
			m_reducerDelta = m_reducerDelta * rx;
		}
		else {
			m_reducerDelta = m_reducerDelta * ry;
		}
		
		// 縮小係数をモデルへ設定する。
		if (this.model() != null) {
			saveReducerDeltaToModel(this.model(), m_reducerDelta);
		}
		
		return true;
	}
	
	/**
	 * A stroke that was never split spans indices 0 to 1. A split stroke keeps its range unless an
	 * index exceeds 1, in which case it is reset to the full unsplit range.
	 */
	private void updateIndexes()
	{
		// インデックスを更新する。
		// スプリットされたものではないとき。
		if (this.baseStrokeId() == null) {
			this.setIndexesWithBaseStrokeId(null, 0, 1);
		}
		// スプリットされたものであるとき。
		else {
			
			// インデックスの範囲チェックをする。
			if (this.startIndex() > 1 || this.endIndex() > 1) {
				DrUtLogger.error(0, (String)null);	assert false;
				this.setIndexesWithBaseStrokeId(null, 0, 1);
			}
		}
	}
	
	
	/// @name private instance method to override
	
	private boolean translatePathWithTransform(Matrix transform, float x, float y)
	{
		// 移動量が無いときは処理しない。
		float ax = Math.abs(x);
		float ay = Math.abs(y);
		// With no movement the method returns false, so the caller sees that nothing changed.
		if (ax == 0 && ay == 0) {
			return false;
		}
		
		// 線分型予約情報配列を平行移動する。
		int count = DrAcPointArray.count(m_bezierPoints);
		// The bezier points, rects and bounds are shifted by x and y, while the path moves by
		// transform, so both must describe the same translation to stay aligned.
		for (int i=0; i < count; i++) {
			PointF p = DrAcPointArray.pointAtIndex(i, m_bezierPoints);
			p.x += x;
			p.y += y;
			DrAcPointArray.replacePointAtIndex(i, p.x, p.y, m_bezierPoints);
		}
		
		// 各点の文字列属性を更新する。
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		
		// モデルへ設定する。
		if (this.model() != null) {
			savePenAttrDataToModel(this.model(), m_penAttrData);
		}
		
		// ベジェ線を平行移動する。
		m_bezierPath.transform(transform);
		
		// 矩形配列を平行移動する。
		count = DrAcRectArray.count(m_pathRects);
		for (int i=0; i < count; i++) {
			RectEx r = DrAcRectArray.rectAtIndex(i, m_pathRects);
			r.offset(x, y);
			DrAcRectArray.replaceRectAtIndex(i, r, m_pathRects);
		}
		
		// 境界矩形を平行移動する。
		if (! IOSUtil.CGRectIsNull(m_bounds)) {
			// Null bounds are left as they are, so an empty stroke keeps its null rect.
			m_bounds.offset(x, y);
		}
		
		return true;
	}
	
	private boolean resizePathWithTransform(Matrix transform, float x, float y, PointF point)
	{
		// 変化が無いときは処理しない。
		if (x == 1 && y == 1) {
			// Only an exact 1 on both axes counts as no change.
			return false;
		}
		
		// 各点の文字列属性を更新する。
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		
		// モデルへ設定する。
		if (this.model() != null) {
			savePenAttrDataToModel(this.model(), m_penAttrData);
		}
		
		// 座標列を更新する。
		this.updatePathWithReRedution(false);
		
		// 境界矩形を更新する。
		this.updateBounds();
		
		return true;
	}

	private boolean scalePathWithTransform(Matrix transform, float scale, PointF point)
	{
		// 変化が無いときは処理しない。
		if (scale == 1) {
			// Only an exact scale of 1 is skipped.
			return false;
		}
		
		// 各点の文字列属性を更新する。
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		
		// モデルへ設定する。
		if (this.model() != null) {
			savePenAttrDataToModel(this.model(), m_penAttrData);
		}
		
		// 座標列を更新する。
		this.updatePathWithReRedution(false);
		
		// 境界矩形を更新する。
		this.updateBounds();
	
		return true;
	}
	
	private boolean rotatePathWithTransform(Matrix transform, float angle, PointF point)
	{
		// 回転が無いときは処理しない。
		if (angle == 0) {
			// Only an exact angle of 0 is skipped.
			return false;
		}
		
		// 線分型予約情報を affine transform する。
		int count = DrAcPointArray.count(m_bezierPoints);
		for (int i=0; i < count; i++) {
			PointF p = DrAcPointArray.pointAtIndex(i, m_bezierPoints);
			p = IOSUtil.CGPointApplyAffineTransform(p, transform);
			DrAcPointArray.replacePointAtIndex(i, p, m_bezierPoints);
		}
		
		// 各点の文字列属性を更新する。
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		
		// モデルへ設定する。
		if (this.model() != null) {
			savePenAttrDataToModel(this.model(), m_penAttrData);
		}
		
		// ベジェ曲線を affine transform する。
		m_bezierPath.transform(transform);
		
		// 矩形領域を更新する。
		m_pathRects = DrUtPathUtility.getPathRectsFromBezierPoints(m_bezierPoints, 0);
		
		// 境界矩形を更新する。
		this.updateBounds();
		
		return true;
	}


	/// @name private class method

	private static void saveReducerDeltaToModel(IModel model, float lhv)
	{
		if (model == null) {
			return;
		}
		
		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_DELTA, lhv, model);
	}
	
	private static void saveReducerZoomToModel(IModel model, float lhv)
	{
		if (model == null) {
			return;
		}
		
		// A zoom of 1 is stored by removing the key. initWithTransform_ reads a missing key back
		// as 1 whenever a delta was saved.
		if (lhv != 1) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, lhv, model);
		} else {
			// 既定値のときはプロパティを削除する。
			DrAcModel.removePropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, model);
		}
	}
	
	private static void saveSegmentDataToModel(IModel model, List<Byte> segmentData)
	{
		if (model == null) {
			return;
		}
		
		// A null list removes the key, so getSegmentDataFromModel then finds no stored data for
		// it.
		if (segmentData != null) {
			DrAcModel.setDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, segmentData, MIME_TYPE_OF_SEGMENT_DATA, model);
		} else {
			// null を許可する。
			DrAcModel.removePropertyForName(MODEL_PROPERTY_SEGMENT_DATA, model);
		}
	}
	
	private static void savePenAttrDataToModel(IModel model, List<Byte> penAttrData)
	{
		if (model == null) {
			return;
		}
		
		if (penAttrData != null) {
			DrAcModel.setDataPropertyForName(MODEL_PROPERTY_PENATTR_DATA, penAttrData, MIME_TYPE_OF_PENATTR_DATA, model);
		} else {
			// null を許可する。
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PENATTR_DATA, model);
		}
	}
	
	private static void saveSCDistToModel(IModel model, double scdist)
	{
		if (model == null) {
			return;
		}
		
		// A distance of 0 is stored by removing the key, so on reload it reads back as the
		// settings default rather than 0.
		if (scdist != 0) {
			DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_SCDIST, scdist, model);
		} else {
			// 0 のときはプロパティを削除する。
			DrAcModel.removePropertyForName(MODEL_PROPERTY_SCDIST, model);
		}
	}
	
	private static void saveWCDistToModel(IModel model, double wcdist)
	{
		if (model == null) {
			return;
		}
		
		if (wcdist != 0) {
			DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_WCDIST, wcdist, model);
		} else {
			// 0 のときはプロパティを削除する。
			DrAcModel.removePropertyForName(MODEL_PROPERTY_WCDIST, model);
		}
	}
	
	
	// XXX: -----------------------------------------------------
	/// @name Private fields
	// XXX: -----------------------------------------------------
	
	/// @name Properties
	
	/// 縮小係数。
	private float m_reducerDelta;
	
	/// 縮小係数がこの値のときの画面ズーム値。
	private float m_reducerZoom;
	
	/**
	 * The SC distance starts from the settings, can be overridden by the model, and is passed to
	 * the fountainer on every rebuild.
	 */
	private double m_scDist;
	
	private double m_wcDist;
	
	/**
	 * Draw times are set only through setTimes and read only by the reducing rebuild.
	 */
	private List<Long> m_times;
	
	/**
	 * Segment bytes are aligned with the reduced points. Both the cutter and the non-reducing
	 * rebuild rely on that alignment.
	 */
	private List<Byte> m_segmentData;
	
	private List<Byte> m_penAttrData;
	
	/**
	 * The style is null when no style has been applied, and then the path stays empty and nothing
	 * is drawn.
	 */
	private DrStFountainPenStyle m_fountainPenStyle;
	
	/**
	 * This rect object is mutated in place and never replaced, and bounds_ and coverAtIndex_
	 * return this same instance.
	 */
	private final RectEx m_bounds = new RectEx();
	
	/// 線分型予約情報配列。
	private PointArray m_bezierPoints;
	
	/// ベジェパス。
	private Path m_bezierPath;
	
	/// ベジェ曲線列の矩形列。
	private Object      m_pathRects;
	
	/**
	 * Chooses whether applyPoints_ reduces the points again. It is true after init and false only
	 * while a sub-stroke receives its cut points.
	 */
	private boolean m_applyPointsAndUpdatePathWithReRedution;
}
