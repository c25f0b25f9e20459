/*
 * Stroke element whose input points are thinned by a reducer and drawn as a chain of quadratic
 * Bezier curves in m_bezierPoints, where curve k uses points 2k, 2k+1 and 2k+2. The reducer delta
 * and zoom come from the model at initialisation, are rescaled by transforms, resizes and scales,
 * and are saved back. Stored segment data lets initialisation rebuild curves without reducing
 * again. Path rects, lengths, hit distances, erase intervals and sub-strokes all derive from the
 * array that updatePath fills.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.reducer.DrUtReducer;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrEraseContext;

import java.util.List;

public class DrReducedStrokeElement extends DrSimpleStrokeElement{

	/**
	 * Keys under which the reducer delta, reducer zoom and segment data are read from and written
	 * to the model.
	 */
	private static final String MODEL_PROPERTY_REDUCER_DELTA = "d"; // reducerDelta
	private static final String MODEL_PROPERTY_REDUCER_ZOOM = "z"; // reducerZoom
	private static final String MODEL_PROPERTY_SEGMENT_DATA = "g"; // segmentData
	
	private static final String MIME_TYPE_OF_SEGMENT_DATA = "application/octet-stream";


	
	/** 間引き量　編集している拡大率の変化を吸収する値 */
	private float m_reducerDelta; // average of delta for each dimension: don't know weather it is x or y
	
	/** 作画した時の拡大率。これも考慮して座標を間引く */
	private float m_reducerZoom;
	
	/** セグメントデータを元にパスを再構成するためのデータ */
	private List<Byte> m_segmentData;
	
	/** 全ベジェ点座標(始点・制御点・終点を交互に含む) */
	private PointArray m_bezierPoints;
	
	
	/** 間引き量　編集している拡大率の変化を吸収する値 を返す */
	public float reducerDelta(){
		// After destruction the error is logged and -1 is returned instead of the field.
		if(isDestroyed()){
			DrUtLogger.error(0, null);
			return -1.0f;
		}
		return m_reducerDelta;
	}
	
	public void setReducerDelta(float reducerDelta){
		if(isDestroyed()){
			DrUtLogger.error(0, null);
			return;
		}
		// Active elements refuse the change, so the field and the model keep their old value until
		// the element is no longer active.
		if(isActive()){
			DrUtLogger.error(1, null);
			return;
		}
		
		m_reducerDelta = reducerDelta;
		
		// Elements built without a family have no model, and then the value lives only in the
		// field.
		if(model() != null){
			saveReducerDeltaToModel(model(), m_reducerDelta);
		}
	}
	
	/** 作画した時の拡大率を返す */
	public float reducerZoom(){
		if(isDestroyed()){
			DrUtLogger.error(0, null);
			return 1.0f;
		}
		return m_reducerZoom;
	}
	
	public void setReducerZoom(float reducerZoom){
		if(isDestroyed()){
			DrUtLogger.error(0, null);
			return;
		}
		if(isActive()){
			DrUtLogger.error(1, null);
			return;
		}
		
		m_reducerZoom = reducerZoom;
		
		// saveReducerZoomToModel drops the property when the zoom is exactly 1.0, and reading it
		// back then falls to the default of 1.0.
		if(model() != null){
			saveReducerZoomToModel(model(), m_reducerZoom);
		}
	}
	
	/** セグメントデータを元にパスを再構成するためのデータ を返す */
	public List<Byte> segmentData(){
		if(isDestroyed()){
			DrUtLogger.error(0, null);
			return null;
		}
		return m_segmentData;
	}

	// コンストラクタ・初期化
	//------------------------------------------------------------//

	@Override
	protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
		// Defaults are taken from the display: a settings delta of 2.0 at display zoom 4.0 gives a
		// delta of 0.5.
		m_reducerZoom = context().displayZoom();
		m_reducerDelta = context().settings().reducerDelta / m_reducerZoom;
		
		// Created empty here and refilled in place by updatePath, which hands this same array to
		// the reducer.
		m_bezierPoints = DrAcPointArray.newPointArray();
		
		if(model() != null){
			// A stored delta overrides the computed default, while a missing zoom reads as 1.0
			// rather than the display zoom.
			m_reducerDelta = checkReducerDeltaFromModel(model(), m_reducerDelta);
			m_reducerZoom = checkReducerZoomFromModel(model(), 1.0f);
			
			m_segmentData = getSegmentDataFromModel(model());
		}
		
		// A non-identity initial transform rescales the delta before super.initWithTransform_
		// runs, so the superclass initialisation sees the adjusted value.
		if(!IOSUtil.CGAffineTransformIsIdentity(transform)){
			updateReducerDeltaWithTransform(transform);
		}
		
		if(!super.initWithTransform_(transform, angleInDegrees, contentScale)){
			DrUtLogger.error(0, null);
			return false;
		}
		
		return true;
	}
	
	// プロパティ
	//------------------------------------------------------------//
	
	@Override
	protected DrStrokeType strokeType_() {
		return DrStrokeType.REDUCED;
	}
	
	// メソッド
	//------------------------------------------------------------//
	
	@Override
	protected boolean editWithContext_(DrEditContext editContext){
		// Geometric edits move the cached Bezier points by the same transform, keeping them in
		// step without reducing again; other edit types leave them alone.
		switch (editContext.editType()){
			case TRANSLATE:
			case RESIZE:
			case SCALE:
			case ROTATE:
			{
				DrAcPointArray.applyTransform(editContext.transform(), m_bezierPoints);
			}break;
			default:
				break;
		}

		return super.editWithContext_(editContext);
	}

	@Override
	protected float distanceToPoint_(PointF point, int lastBeginBezierIndex) {
		// Curve k starts at point 2k with its control point at 2k+1 and its end at 2k+2; for k = 3
		// these are points 6, 7 and 8, so at least 9 points are needed.
		int baseIndex = lastBeginBezierIndex * 2;
		
		if((baseIndex + 2) >= DrAcPointArray.count(m_bezierPoints)){
			DrUtLogger.error(0, null);
			// Float.MAX_VALUE marks an out-of-range curve as infinitely far away.
			return Float.MAX_VALUE;
		}
		
		PointF beginPoint = DrAcPointArray.pointAtIndex(baseIndex, m_bezierPoints);
		PointF controlPoint = DrAcPointArray.pointAtIndex(baseIndex + 1, m_bezierPoints);
		PointF endPoint = DrAcPointArray.pointAtIndex(baseIndex + 2, m_bezierPoints);
				
		float distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(beginPoint, controlPoint, endPoint, point);
		
		// Half the line width is subtracted so the distance is measured to the stroke edge: centre
		// distance 3 with width 4 gives 1, and 1.5 gives 0. The negated test also turns NaN into
		// 0.
		if(simplePenStyle() != null){
			distance -= simplePenStyle().lineWidth() / 2.0f;
			if(!(distance > 0.0f)){
				distance = 0.0f;
			}
		}

		return distance;
	}

	@Override
	protected float distanceToSegment_(PointF segmentStartPoint, PointF segmentEndPoint, int lastBeginBezierIndex) {
		// Uses the same indexing, range guard and half-width clamp as distanceToPoint_, but
		// measures against a line segment.
		int baseIndex = lastBeginBezierIndex * 2;
		
		if((baseIndex + 2) >= DrAcPointArray.count(m_bezierPoints)){
			DrUtLogger.error(0, null);
			return Float.MAX_VALUE;
		}
		
		PointF beginPoint = DrAcPointArray.pointAtIndex(baseIndex, m_bezierPoints);
		PointF controlPoint = DrAcPointArray.pointAtIndex(baseIndex + 1, m_bezierPoints);
		PointF endPoint = DrAcPointArray.pointAtIndex(baseIndex + 2, m_bezierPoints);
		
		float distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(beginPoint, controlPoint, endPoint, segmentStartPoint, segmentEndPoint);
		
		if(simplePenStyle() != null){
			distance -= simplePenStyle().lineWidth() / 2.0f;
			if(!(distance > 0.0f)){
				distance = 0.0f;
			}
		}

		return distance;
	}
	
	@Override
	protected void destroy_() {
		m_segmentData = null;
		m_bezierPoints = null;
		super.destroy_();
	}
	
	// ドラフト
	//------------------------------------------------------------//
	
	@Override
	protected boolean applyVariationWithTransform_(Matrix variationTransform, float angleInDegrees, float contentScale) {

		updateReducerDeltaWithTransform(variationTransform);
		
		return super.applyVariationWithTransform_(variationTransform, angleInDegrees, contentScale);
	}
	
	@Override
	protected void checkEraseIntervalsBySegmentWithPoints_(PointF startPoint, PointF endPoint, float adjustedWidth, DrEraseContext eraseContext, int lastBeginBezierIndex) {

		// Chain positions are the curve number plus a local parameter, so curve k spans k to k+1.
		// If that span is already recorded for this uid, nothing more is checked.
		float lastBeginBezierParameter = lastBeginBezierIndex;
		if(eraseContext.containsInterval(indexFromParameter(lastBeginBezierParameter, m_bezierPoints),
										 indexFromParameter(lastBeginBezierIndex + 1, m_bezierPoints),
										 uid())){
			return;
		}
		
		int baseIndex = lastBeginBezierIndex * 2;
		
		// Without a pen style the curve is treated as having zero width.
		float actualWidth = 0.0f;
		if(simplePenStyle() != null){
			actualWidth = simplePenStyle().lineWidth();
		}
		
		// Room for two intervals: the returned count decides whether the first pair, both pairs,
		// or, for any other count such as 0, neither is added.
		float[] segmentParameters = new float[4];
		int numberOfSegments = DrUtPathUtility.checkIntersectionParametersOfQuadCurve(DrAcPointArray.pointAtIndex(baseIndex, m_bezierPoints),
				DrAcPointArray.pointAtIndex(baseIndex+1, m_bezierPoints),
				DrAcPointArray.pointAtIndex(baseIndex+2, m_bezierPoints),
				actualWidth, startPoint, endPoint, adjustedWidth, segmentParameters);
		
		float segmentParameter1 = segmentParameters[0];
		float segmentParameter2 = segmentParameters[1];
		float segmentParameter3 = segmentParameters[2];
		float segmentParameter4 = segmentParameters[3];
				
		// Each local parameter is offset by the curve number before conversion, so a hit from 0.25
		// to 0.5 on curve 2 is added as the range 2.25 to 2.5.
		switch(numberOfSegments){
		case 1:
		{
			eraseContext.addEraseInterval(indexFromParameter(lastBeginBezierParameter + segmentParameter1, m_bezierPoints),
										  indexFromParameter(lastBeginBezierParameter + segmentParameter2, m_bezierPoints),
										  uid());
		}break;
		case 2:
		{
			eraseContext.addEraseInterval(indexFromParameter(lastBeginBezierParameter + segmentParameter1, m_bezierPoints),
										indexFromParameter(lastBeginBezierParameter + segmentParameter2, m_bezierPoints),
										uid());
			eraseContext.addEraseInterval(indexFromParameter(lastBeginBezierParameter + segmentParameter3, m_bezierPoints),
										indexFromParameter(lastBeginBezierParameter + segmentParameter4, m_bezierPoints),
										uid());
		}break;
		default:
			break;
		}
	}
	
	@Override
	protected DrStrokeElement createSubStrokeWithIndices_(double startIndex, double endIndex) {
		
		// Indices are turned into chain parameters, and the matching piece of the curves is cut
		// out to become the new element's points.
		double startParameter = parameterFromIndex(startIndex, m_bezierPoints);
		double endParameter = parameterFromIndex(endIndex, m_bezierPoints);
		
		PointArray boundedPointArray = DrUtPathUtility.getSubPointArrayOfQuadCurvesWithPointArray(m_bezierPoints, (float)startParameter, (float)endParameter, true);
		if(boundedPointArray == null){
			DrUtLogger.error(0, null);
			return null;
		}
		
		// The new element takes this model as its family and copies the pen style, but its zoom
		// and delta are reset from the display and settings.
		DrReducedStrokeElement element = newReducedStrokeElementWithFamily(model(), context(), null);
		element.setPenStyle(simplePenStyle());
		element.setReducerZoom(context().displayZoom());
		element.setReducerDelta(context().settings().reducerDelta / element.reducerZoom());
		element.setPoints(boundedPointArray);
		return element;
	}

	@Override
	protected void updatePath() {
		
		// remove to rebuild
		DrAcPointArray.removeAllPoints(m_bezierPoints);
		bezierPath().reset();
		DrAcRectArray.removeAllRects(pathRects());
		
		// Because the curves, path and rects were just cleared, empty points, or any failure
		// below, leave an empty path and no rects.
		if(DrAcPointArray.count(points()) == 0){
			return;
		}
		
		DrUtReducer reducer = new DrUtReducer();
		
		reducer.setDelta(m_reducerDelta);
		reducer.setZoom(m_reducerZoom);
		
		// While initialising, the points are already reduced and the segment data came from the
		// model, so reducePoints is skipped.
		if(isInitializing()){
			
			reducer.setReducedPoints(points());
			reducer.setSegmentData(m_segmentData);
			// 制御点をセットしておくことで制御点を計算しない
			reducer.setBezierPoints(m_bezierPoints);
			
			if(!reducer.updateBezierPoints()){
				DrUtLogger.error(0, null);
				return;
			}
		}else{
			// Otherwise the raw points are reduced and the curves computed. The reduced points
			// then replace the element's points, and the new segment data is saved for later
			// initialisation.
			reducer.setPoints(points());
			
			if(!reducer.reducePoints()){
				DrUtLogger.error(1, null);
				return;
			}
			
			reducer.setBezierPoints(m_bezierPoints);
			
			if(!reducer.updateBezierPoints()){
				DrUtLogger.error(2, null);
				return;
			}
			
			updatePoints(reducer.reducedPoints());
			m_segmentData = reducer.segmentData();
			
			if(model() != null){
				saveSegmentDataToModel(model(), m_segmentData);
			}
		}
		
		// With a valid, non-negative drawing cost, the path build also collects total bend angle
		// and complexity; otherwise it builds only the path and rects.
		if(!IOSUtil.isnan(drawingCost()) && drawingCost() >= 0.0){
			double[] totalBendAngleAndComplexity = new double[] {0.0, 0.0}; // 変形角、視覚複雑度
			DrUtPathUtility.constructPathFromBezierPoints(m_bezierPoints, bezierPath(), pathRects(), totalBendAngleAndComplexity, false);
			setTotalBendAngle(totalBendAngleAndComplexity[0]);
			setComplexity(totalBendAngleAndComplexity[1]);
		}else{
			DrUtPathUtility.constructPathFromBezierPoints(m_bezierPoints, bezierPath(), pathRects(), false);
		}
				
		updatePathLengthsWithBezierPoints(m_bezierPoints);
	}

	@Override
	protected int basePointCountForDrawingCost() {
		// Counts Bezier points rather than input points, and returns 0 after destroy_ has nulled
		// the array.
		return m_bezierPoints != null ? DrAcPointArray.count(m_bezierPoints) : 0;
	}

	@Override
	protected int massPointsThreshold() {
		return 300;
	}
	
	@Override
	protected boolean resizePathWithTransform(Matrix resizeTransform, float resizeX, float resizeY, PointF anchorPoint) {

		// A resize of exactly 1 on both axes changes nothing and reports false.
		if(resizeX == 1.0f && resizeY == 1.0f){
			return false;
		}

		// generate restore path and rects
		resizeX = Math.abs(resizeX);
		resizeY = Math.abs(resizeY);

		// 表示スケールを調整
		updateReducerDeltaWithResizeX(resizeX, resizeY);

		// 縮小時はベジェ点からパスを作り直す
		if((!(resizeX >= 1.0f) && !(resizeY >= 1.0f)) || isPoint()){
			bezierPath().reset();
			DrAcRectArray.removeAllRects(pathRects());
			if(!IOSUtil.isnan(drawingCost()) && drawingCost() >= 0.0){
				double[] totalBendAngleAndComplexity = new double[] {0.0, 0.0}; // 変形角、視覚複雑度
				DrUtPathUtility.constructPathFromBezierPoints(m_bezierPoints, bezierPath(), pathRects(), totalBendAngleAndComplexity, false);
				setTotalBendAngle(totalBendAngleAndComplexity[0]);
				setComplexity(totalBendAngleAndComplexity[1]);
			}else{
				DrUtPathUtility.constructPathFromBezierPoints(m_bezierPoints, bezierPath(), pathRects(), false);
			}
		}else{

			bezierPath().transform(resizeTransform);
			
			for(int i=0; i<DrAcRectArray.count(pathRects()); i++){
				DrAcRectArray.replaceRectAtIndex(i, IOSUtil.CGRectApplyAffineTransform(DrAcRectArray.rectAtIndex(i, pathRects()), resizeTransform), pathRects());
			}
		}

		updatePathLengthsWithBezierPoints(m_bezierPoints);

		updateBounds();
		updateDrawingCost();
		
		return true;
	}
	
	@Override
	protected boolean scalePathWithTransform(Matrix scaleTransform, float scale, PointF anchorPoint) {

		// Same flow as resizePathWithTransform with one uniform factor: only enlarging a non-point
		// stroke transforms the path, and anything else rebuilds it.
		if(scale == 1.0f){
			return false;
		}

		scale = Math.abs(scale);
		// 表示スケールを調整
		updateReducerDeltaWithResizeX(scale, scale);

		if((scale > 1.0f) && !isPoint()){
			bezierPath().transform(scaleTransform);

			for(int i=0; i<DrAcRectArray.count(pathRects()); i++){
				DrAcRectArray.replaceRectAtIndex(i, IOSUtil.CGRectApplyAffineTransform(DrAcRectArray.rectAtIndex(i, pathRects()), scaleTransform), pathRects());
			}
		}else{
			bezierPath().reset();
			DrAcRectArray.removeAllRects(pathRects());

			DrUtPathUtility.constructPathFromBezierPoints(m_bezierPoints, bezierPath(), pathRects(), false);
		}

		updatePathLengthsWithBezierPoints(m_bezierPoints);

		updateBounds();
		updateDrawingCost();

		return true;
	}

	@Override
	protected boolean rotatePathWithTransform(Matrix rotateTransform, float angleInDegrees, PointF anchorPoint) {

		if(angleInDegrees == 0.0f){
			return false;
		}
		
		bezierPath().transform(rotateTransform);
		int prevRectCount = DrAcRectArray.count(pathRects()); // for debug
		// Rects are rebuilt per curve rather than transformed, because rotating an axis-aligned
		// rect can only give a looser rect.
		DrAcRectArray.removeAllRects(pathRects());

		PointF beginPoint = DrAcPointArray.pointAtIndex(0, m_bezierPoints);
		// The loop steps two points per pass: with 5 points it bounds curves 0-1-2 and 2-3-4,
		// giving 2 rects, and each end point becomes the next begin point.
		for(int i=1; i<DrAcPointArray.count(m_bezierPoints); i++){
			PointF controlPoint = DrAcPointArray.pointAtIndex(i++, m_bezierPoints);
			PointF endPoint = DrAcPointArray.pointAtIndex(i, m_bezierPoints);
			DrAcRectArray.addRect(DrUtPathUtility.getQuadCurveBounds(beginPoint, controlPoint, endPoint, 0.0f), pathRects());
			beginPoint = endPoint;
		}

		if(DrAcRectArray.count(pathRects()) != prevRectCount){
			DrUtLogger.error(0, null);
		}
		

		updateBounds();
		updateDrawingCost();

		return true;
	}

	/**
	 * True only when the base stroke check passes and the stored stroke type is REDUCED.
	 */
	static boolean checkReducedStrokeElementModel(IModel model){

		// baseクラスチェック
		if(checkStrokeElementModel(model)){
			// 種類チェック
			if(getStrokeTypeFromModel(model) == DrStrokeType.REDUCED){
				return true;
			}
		}
	return false;
	}

	static float checkReducerDeltaFromModel(IModel model, float defaultreducerDelta){
		
		if(model == null){
			return defaultreducerDelta;
		}

		float reducerDelta = DrAcModel.floatPropertyForName(
				MODEL_PROPERTY_REDUCER_DELTA,
				defaultreducerDelta,
				model);
		
		return reducerDelta;
	}
	
	static float checkReducerZoomFromModel(IModel model, float defaultReducerZoom){
		
		if(model == null){
			return defaultReducerZoom;
		}
		
		float reducerZoom = DrAcModel.floatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, defaultReducerZoom, model);
		
		return reducerZoom;
	}

	static List<Byte> getSegmentDataFromModel(IModel model){
		
		if(model == null){
			return null;
		}
		
		List<Byte> segmentData = DrAcModel.mutableDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, MIME_TYPE_OF_SEGMENT_DATA, model);
		
		return segmentData;
	}
	
	//--------------------------------------------------//
	// 生成

	static IModel newEmptyReducedStrokeElementModelWithFamily(IModel familiyElement){

		IModel model = newEmptyStrokeElementModelWithFamily(familiyElement);

		if(model != null){
			// 型情報を書き込む
			DrAcModel.setIntPropertyForName("t", DrStrokeType.REDUCED, model);
		}
		else{
			DrUtLogger.error(0, null);
		}
		return model;
	}
	
	public static DrReducedStrokeElement newReducedStrokeElementWithFamily(IModel familyElement, DrModuleContext context, DrEditContext editContext){
		
		IModel model = null;
		
		// A null family leaves the element without a model, so none of its values are persisted.
		if(familyElement != null){
			model = newEmptyReducedStrokeElementModelWithFamily(familyElement);
		}
		
		DrReducedStrokeElement element = (DrReducedStrokeElement)(new DrReducedStrokeElement()).initWithModel(model, context, editContext);

		return element;
	}
	
	//--------------------------------------------------//
	// ドラフト用	
	
	private void updateReducerDeltaWithResizeX(float resizeX, float resizeY){

		// This is each axis's deviation from 1, and changes of 0.001 or less are ignored. For 0.5
		// by 1.1 the deviations are 0.5 and 0.1, so the delta is multiplied by 0.5, for example
		// from 2.0 to 1.0.
		float sizeVaryX = Math.abs(Math.abs(resizeX) - 1.0f);
		float sizeVaryY = Math.abs(Math.abs(resizeY) - 1.0f);

		if(Math.max(sizeVaryX, sizeVaryY) <= 0.001f){
			return;
		}

		// 大きい方の値をみて調整する（if文で横縦を判別するより、縦横比についてそれっぽい値になる）
		if(sizeVaryX > sizeVaryY){
			m_reducerDelta = m_reducerDelta * resizeX;
		}else{
			m_reducerDelta = m_reducerDelta * resizeY;
		}

		if(model() != null){
			saveReducerDeltaToModel(model(), m_reducerDelta);
		}

	}

	private void updateReducerDeltaWithTransform(Matrix transform){

		// The images of the origin and the unit points give each axis's scale as a length,
		// whatever the rotation or translation. A pure move gives 1 and 1 and returns early; a
		// uniform scale by 2 takes the Y branch and doubles the delta.
		PointF initPoint = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointZero, transform);

		PointF x1Point = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(1.0f, 0.0f), transform);
		PointF y1Point = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(0.0f, 1.0f), transform);

		float diffScaleX = DrUtPathUtility.getDistanceBetweenPoints(initPoint, x1Point);
		float diffScaleY = DrUtPathUtility.getDistanceBetweenPoints(initPoint, y1Point);

		float sizeVaryX = Math.abs(diffScaleX - 1.0f);
		float sizeVaryY = Math.abs(diffScaleY - 1.0f);

		if(Math.max(sizeVaryX, sizeVaryY) <= 0.001f){
			return;
		}

		// 大きい方の値をみて調整する（if文で横縦を判別するより、縦横比についてそれっぽい値になる）
		if(sizeVaryX > sizeVaryY){
			m_reducerDelta = m_reducerDelta * diffScaleX;
		}else{
			m_reducerDelta = m_reducerDelta * diffScaleY;
		}

		if(model() != null){
			saveReducerDeltaToModel(model(), m_reducerDelta);
		}

	}

	
	//--------------------------------------------------//
	// モデルへの保存
	
	private static void saveReducerDeltaToModel(IModel model, float reducerDelta){

		if( model == null){
			return;
		}
		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_DELTA, reducerDelta, model);
	}
	
	private static void saveReducerZoomToModel(IModel model, float reducerZoom){
		
		if( model == null){
			return;
		}
		
		// A zoom of exactly 1.0 is stored as no property, since reading falls back to 1.0.
		if(reducerZoom != 1.0f){
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, reducerZoom, model);
		}else{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, model);
		}

	}
	
	private static void saveSegmentDataToModel(IModel model, List<Byte> segmentData){
		if(model == null){
			return;
		}
		
		if(segmentData != null){
			DrAcModel.setDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, segmentData, MIME_TYPE_OF_SEGMENT_DATA, model);
		}else{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_SEGMENT_DATA, model);
		}
	}
}
