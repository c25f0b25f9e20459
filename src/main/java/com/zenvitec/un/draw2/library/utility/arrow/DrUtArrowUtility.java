package com.zenvitec.un.draw2.library.utility.arrow;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;

public class DrUtArrowUtility {

	// 開始・終了の先端部分の間に残すパス長の、線幅に対する割合
	static final float PRESERVED_PATH_LENGTH_RATIO = 2.0f;

	// Prevent making an instance
	private DrUtArrowUtility() {
	}


	/**
	 * 与えられた開始点・終了点・矢印の先端タイプ・矢印の線幅・頭長のライン幅に対する比率に従い、矢印の先端部分に対する点を配列に加える
	 * @param PointArray pointArray				点を追加する対象の点配列
	 * @param PointF startPoint					矢印の開始点
	 * @param PointF endPoint					矢印の終了点
	 * @param DrStArrowPenStyle.DrStArrowHeadType headType	矢印の先端タイプ
	 * @param float lineWidth					矢印の線幅
	 * @param float headRatio					矢印の頭長と線幅の比率
	 * @return boolean	true：成功 / false：失敗
	 */
	public static boolean addHeadPointsToArray( PointArray pointArray, PointF startPoint, PointF endPoint,
			DrStArrowPenStyle.DrStArrowHeadType headType,  float lineWidth, float headRatio ) {
		return addHeadPointsToArray( pointArray, startPoint, endPoint, headType,  lineWidth,
				headRatio, IOSUtil.CGPointZero() );
	}

	/**
	 * 与えられた開始点・終了点・矢印の先端タイプ・矢印の線幅・頭長のライン幅に対する比率に従い、矢印の先端部分に対する点を配列に加える
	 * @param PointArray pointArray				点を追加する対象の点配列
	 * @param PointF startPoint					矢印の開始点
	 * @param PointF endPoint					矢印の終了点
	 * @param DrStArrowPenStyle.DrStArrowHeadType headType	矢印の先端タイプ
	 * @param float lineWidth					矢印の線幅
	 * @param float headRatio					矢印の頭長と線幅の比率
	 * @param PointF headTip					矢印の先端点を格納
	 * @return boolean	true：成功 / false：失敗
	 */
	public static boolean addHeadPointsToArray( PointArray pointArray, PointF startPoint, PointF endPoint,
			DrStArrowPenStyle.DrStArrowHeadType headType,  float lineWidth, float headRatio,
			PointF headTip ) {
		// Check points array
		if( !DrAcPointArray.checkPointArray(pointArray) ) {
			DrUtLogger.error( 0, null );
			return false;
		}

		// Check points
		if( !(DrUtMathUtility.checkFinitePoint(startPoint) && DrUtMathUtility.checkFinitePoint(endPoint)) ) {
			// Log codes count up per check within each method, so the code alone identifies which
			// precondition failed here.
			DrUtLogger.error( 1, null );
			return false;
		}

		// Check head ratio and line width
		if( headRatio <= 0.f ) {
			DrUtLogger.error( 2, null );
			return false;
		}
		if( !((0.f < lineWidth) && IOSUtil.isfinite(lineWidth)) ) {
			DrUtLogger.error( 3, null );
			return false;
		}

		// Temporarily determine an affine transform for the points array
		final float offsetX = endPoint.x;
		final float offsetY = endPoint.y;
		final PointF baseVectorStart = IOSUtil.CGPointMake( 10.f, 0.f );
		final PointF baseVectorEnd = IOSUtil.CGPointZero;
		PointF rotateVectorEnd = IOSUtil.copy(startPoint);
		rotateVectorEnd.x -= offsetX;
		rotateVectorEnd.y -= offsetY;
		// The tip is built pointing along +x at the origin. Rotating by the angle of (start - end)
		// minus 180 turns +x toward the end point, and translating moves it onto the end point.
		final float rotateAngle = 0.0f + DrUtMathUtility.angleInDegreesMadeByPoints( baseVectorStart, baseVectorEnd, rotateVectorEnd );
		final Matrix toArrowTailPointArrayTransform = IOSUtil.CGAffineTransformMakeTranslation( offsetX, offsetY );
		// Within tolerance of 180 degrees the start lies straight along -x, so translation alone
		// is enough and the rotation is skipped.
		if(!DrUtMathUtility.checkEquality(rotateAngle, 180.0f, 5)) {
			toArrowTailPointArrayTransform.preRotate(rotateAngle - 180.0f);
		}

		// Move points of the arrow head including the tail side based on the relative coordinate arrow tip point
		final float headLength = lineWidth * headRatio;
		PointF headTipPointInRelativeCoordinate = IOSUtil.CGPointZero();
		// Only NONE and HAT are handled; any other head type fails with code 4 and leaves
		// pointArray as the branch left it.
		switch( headType ) {
		case NONE:
			addNonePointsToArray( pointArray, headTipPointInRelativeCoordinate, lineWidth );
			break;
		case HAT:
			addHatPointsToArray( pointArray, headTipPointInRelativeCoordinate, lineWidth, headLength );
			break;
		default:
			DrUtLogger.error( 4, null );
			return false;
		}

		// Move the arrow points to absolute position
		if(!IOSUtil.CGAffineTransformIsIdentity(toArrowTailPointArrayTransform)) {
			DrAcPointArray.applyTransform(toArrowTailPointArrayTransform, pointArray);
			headTipPointInRelativeCoordinate = IOSUtil.CGPointApplyAffineTransform(headTipPointInRelativeCoordinate, toArrowTailPointArrayTransform); // Tip point
		}

		// headTip is written only on success; on every early return it keeps the caller's value.
		headTip.set(headTipPointInRelativeCoordinate);
		return true;
	}

	/**
	 * 開始点から矢印の先端部分の点を取得する
	 * @param PointF startPoint					矢印の開始点
	 * @param PointF endPoint					矢印の終了点
	 * @param DrStArrowPenStyle.DrStArrowHeadType headType	矢印の先端タイプ
	 * @param float lineWidth					矢印の線幅
	 * @param float headRatio					矢印の頭長と線幅の比率
	 * @return PointF							先端の点
	 */
	public static PointF headTipFromStartPoint( PointF startPoint, PointF endPoint,
			DrStArrowPenStyle.DrStArrowHeadType headType, float lineWidth,  float headRatio ) {
		// Check points
		if( !(DrUtMathUtility.checkFinitePoint(startPoint) && DrUtMathUtility.checkFinitePoint(endPoint)) ) {
			DrUtLogger.error( 0, null );
			// Failure is signalled by returning (Float.MAX_VALUE, Float.MAX_VALUE) rather than
			// null, so callers must test for that value.
			return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
		}

		// Check head ratio and line width
		if( headRatio <= 0.f ) {
			DrUtLogger.error( 1, null );
			return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
		}
		if( !((0.f < lineWidth) && IOSUtil.isfinite(lineWidth)) ) {
			DrUtLogger.error( 2, null );
			return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
		}

		// Temporarily determine an affine transform for the points array
		final float offsetX = endPoint.x;
		final float offsetY = endPoint.y;
		final PointF baseVectorStart = IOSUtil.CGPointMake( 10.f, 0.f );
		final PointF baseVectorEnd = IOSUtil.CGPointZero;
		PointF rotateVectorEnd = IOSUtil.copy(startPoint);
		rotateVectorEnd.x -= offsetX;
		rotateVectorEnd.y -= offsetY;
		final float rotateAngle = 0.0f + DrUtMathUtility.angleInDegreesMadeByPoints( baseVectorStart, baseVectorEnd, rotateVectorEnd );
		final Matrix toArrowTailPointArrayTransform = IOSUtil.CGAffineTransformMakeTranslation( offsetX, offsetY );
		if(!DrUtMathUtility.checkEquality(rotateAngle, 180.0f, 5)) {
			toArrowTailPointArrayTransform.preRotate(rotateAngle - 180.0f);
		}

		// This gives the same tip as addHeadPointsToArray with the same inputs, but without
		// building the polygon. headRatio is only validated here and does not move the tip.
		PointF headTip;
		// Tip point of the arrow head in the relative coordinate
		switch( headType ) {
		case NONE:
			headTip = getNoneHeadTipFromLineWidth(lineWidth);
			break;
		case HAT:
			headTip = getHatHeadTipFromLineWidth(lineWidth);
			break;
		default:
			DrUtLogger.error( 3, null );
			return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
		}

		// Move the tip point to absolute position
		if(!IOSUtil.CGAffineTransformIsIdentity(toArrowTailPointArrayTransform)) {
			headTip = IOSUtil.CGPointApplyAffineTransform(headTip, toArrowTailPointArrayTransform); // Tip point
		}
		return headTip;
	}

	/**
	 * 矢印の開始点・終了点の先端から、先端部分を除いた矢印の開始点・終了点を算出
	 * @param PointF				startHeadTip			矢印の開始点の先端
	 * @param DrStArrowHeadType		startHeadType			矢印の開始点の先端タイプ
	 * @param PointF				endHeadTip				矢印の終端点の先端
	 * @param DrStArrowHeadType		endHeadType				矢印の終端点の先端タイプ
	 * @param float					lineWidth				矢印の線幅
	 * @param float					headRatio				矢印の頭長と線幅の比率
	 * @param PointF				startPoint				先端部分までの点を除いた矢印の開始点
	 * @param PointF				endPoint				先端部分までの点を除いた矢印の終端点
	 * @return void
	 */
	public static void checkPointsForStartHeadTip(PointF startHeadTip, DrStArrowPenStyle.DrStArrowHeadType startHeadType,
			PointF endHeadTip, DrStArrowPenStyle.DrStArrowHeadType endHeadType,
			float lineWidth, float headRatio,
			PointF startPoint, PointF endPoint) {
		// Check points
		if( !(DrUtMathUtility.checkFinitePoint(startHeadTip) && DrUtMathUtility.checkFinitePoint(endHeadTip)) ) {
			DrUtLogger.error( 0, null );
			return;
		}

		// Check line width
		if( !((0.f < lineWidth) && IOSUtil.isfinite(lineWidth)) ) {
			DrUtLogger.error( 1, null );
			return;
		}

		if( headRatio <= 0.f ) {
			DrUtLogger.error( 2, null );
			return;
		}

		// Tips that coincide within tolerance define no direction, so the outputs are set to the
		// tips themselves.
		if( DrUtMathUtility.checkEquality(startHeadTip, endHeadTip, 5) ){
			startPoint.set(startHeadTip);
			endPoint.set(endHeadTip);
			return;
		}

		// Temporarily determine an affine transform for the points array
		final float offsetX = startHeadTip.x;
		final float offsetY = startHeadTip.y;
		final PointF baseVectorStart = IOSUtil.CGPointMake( 10.f, 0.f );
		final PointF baseVectorEnd = IOSUtil.CGPointZero;
		PointF rotateVectorEnd = IOSUtil.copy(endHeadTip);
		rotateVectorEnd.x -= offsetX;
		rotateVectorEnd.y -= offsetY;
		final float rotateAngle = 0.0f + DrUtMathUtility.angleInDegreesMadeByPoints( baseVectorStart, baseVectorEnd, rotateVectorEnd );
		final Matrix toArrowTailHeadPointArrayTransform = IOSUtil.CGAffineTransformMakeTranslation( offsetX, offsetY );
		// The frame here is anchored at the start tip with +x pointing at the end tip, which is
		// why the rotation is by the angle itself, not the angle minus 180.
		if(!DrUtMathUtility.checkEquality(rotateAngle, 0.0f, 5)) {
			toArrowTailHeadPointArrayTransform.preRotate(0.0f + rotateAngle);
		}
		// ArrowWidth change for startTip
		final float changeArrowWidth = adjustLineWidthForStartHeadTip(baseVectorEnd, startHeadType, rotateVectorEnd, endHeadType, lineWidth, headRatio);
		if(changeArrowWidth <= 0){
			DrUtLogger.error( 3, null );
			return;
		}
		float startHeadDistanceRatio;
		// Distance ratio of the start head
		switch( startHeadType ) {
		case NONE:
			startHeadDistanceRatio = getNoneHeadTipDistanceRatio() ;
			break;
		case HAT:
			startHeadDistanceRatio = getHatHeadTipDistanceRatio() ;
			break;
		default:
			DrUtLogger.error( 4, null );
			return;
		}
		float startHeadDistance = startHeadDistanceRatio * changeArrowWidth;

		float endHeadDistanceRatio;
		// Distance ratio of the end head
		switch( endHeadType ) {
		case NONE:
			endHeadDistanceRatio = getNoneHeadTipDistanceRatio() ;
			break;
		case HAT:
			endHeadDistanceRatio = getHatHeadTipDistanceRatio() ;
			break;
		default:
			DrUtLogger.error( 5, null );
			return;
		}
		float endHeadDistance = endHeadDistanceRatio * changeArrowWidth;

		// After translation the end tip's distance from the origin is the full length along the
		// local x axis.
		PointF endHeadTipPoint = rotateVectorEnd;

		float width = (float) Math.sqrt(endHeadTipPoint.x * endHeadTipPoint.x + endHeadTipPoint.y * endHeadTipPoint.y);

		float startPointX ;
		float endPointX ;

		// When the two head lengths overlap, the length is split in proportion to them. Example:
		// width 8 with head distances 5 and 5 puts both points at x = 4, so start never passes
		// end.
		if((startHeadDistance + endHeadDistance) > width){
			startPointX = width  * startHeadDistance / (startHeadDistance + endHeadDistance);
			endPointX = startPointX;
		}else{
			startPointX = startHeadDistance;
			endPointX = width  - endHeadDistance;
		}

		// The outputs are written only when the method gets this far; every early return leaves
		// startPoint and endPoint untouched.
		IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(startPointX, 0)  , toArrowTailHeadPointArrayTransform, startPoint);
		IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(endPointX  , 0)  , toArrowTailHeadPointArrayTransform, endPoint);
	}

	/**
	 * 開始点側・終了点側の矢印部分の距離の半分を上限として、線幅を調整して返す
	 * @param PointF startHeadPoint	開始点側の矢印部分
	 * @param PointF endHeadPoint	終了点側の矢印部分
	 * @param float lineWidth		矢印の線幅
	 * @return float				調整後の線幅
	 */
	public static float adjustLineWidthForStartHeadPoint( PointF startHeadPoint, PointF endHeadPoint, float lineWidth ) {

		// Check points
		if( !(DrUtMathUtility.checkFinitePoint(startHeadPoint) && DrUtMathUtility.checkFinitePoint(endHeadPoint)) ) {
			DrUtLogger.error( 0, null );
			return lineWidth;
		}

		// Check line width
		if( !(
				(0.f < lineWidth) &&
				IOSUtil.isfinite(lineWidth)
				)) {
			DrUtLogger.error( 1, null );
			return lineWidth;
		}
		
		// Same points
		if(DrUtMathUtility.checkEquality(startHeadPoint, endHeadPoint, 5)){
			return 0.0f;
		}
		
		
		float distance = DrUtPathUtility.getDistanceBetweenPoints(startHeadPoint, endHeadPoint);
		
		// The result is capped at half the distance between the points. Example: distance 6 and
		// lineWidth 5 give 3; equal points give 0.
		return (distance / 2 > lineWidth)?lineWidth:distance / 2;
	}


	/**
	 * 開始点側・終了点側の先端の間に先端部分と残すパスが収まるよう、線幅を調整して返す
	 * @param PointF startHeadTip						開始点側の先端位置
	 * @param DrStArrowHeadType startHeadType			開始点側の先端の種類
	 * @param PointF endHeadTip							終了点側の先端位置
	 * @param DrStArrowHeadType endHeadType				終了点側の先端の種類
	 * @param float lineWidth							矢印の線幅
	 * @param float headRatio							頭長と線幅の比率
	 * @return float									調整後の線幅
	 */
	public static float adjustLineWidthForStartHeadTip(PointF startHeadTip, DrStArrowPenStyle.DrStArrowHeadType startHeadType,
			PointF endHeadTip,  DrStArrowPenStyle.DrStArrowHeadType endHeadType,
			float lineWidth, float headRatio) {

		// Check points
		if( !(DrUtMathUtility.checkFinitePoint(startHeadTip) && DrUtMathUtility.checkFinitePoint(endHeadTip)) ) {
			DrUtLogger.error( 0, null );
			return lineWidth;
		}

		// Check line width
		if( !(
				(0.f < lineWidth) &&
				IOSUtil.isfinite(lineWidth)
				)) {
			DrUtLogger.error( 1, null );
			return lineWidth;
		}
		
		if( headRatio <= 0.f ) {
			DrUtLogger.error( 2, null );
			return lineWidth;
		}
		
		if( DrUtMathUtility.checkEquality(startHeadTip, endHeadTip, 5) ) {
			return 0.0f;
		}

		float startHeadDistanceRatio;
		// Distance ratio of the start head
		switch( startHeadType ) {
		case NONE:
			startHeadDistanceRatio = getNoneHeadTipDistanceRatio() ;
			break;
		case HAT:
			startHeadDistanceRatio = getHatHeadTipDistanceRatio() ;
			break;
		default:
			DrUtLogger.error( 3, null );
			// An unknown head type yields 0, which checkPointsForStartHeadTip treats as a failure.
			return 0.0f;
		}
		
		float endHeadDistanceRatio;
		// Distance ratio of the end head
		switch( endHeadType ) {
		case NONE:
			endHeadDistanceRatio = getNoneHeadTipDistanceRatio() ;
			break;
		case HAT:
			endHeadDistanceRatio = getHatHeadTipDistanceRatio() ;
			break;
		default:
			DrUtLogger.error( 4, null );
			return 0.0f;
		}
		
		float dist = DrUtPathUtility.getDistanceBetweenPoints(startHeadTip, endHeadTip);
		// The distance must hold both heads plus PRESERVED_PATH_LENGTH_RATIO line widths of path.
		// Example: two HAT ends 100 apart give 100 / (2.866 + 2 + 2.866) ≈ 12.93, so a lineWidth
		// of 20 becomes about 12.93.
		dist = dist / (startHeadDistanceRatio + PRESERVED_PATH_LENGTH_RATIO + endHeadDistanceRatio);
		
		return (dist>lineWidth)?lineWidth:dist;
	}


	/**
	 * 先端なしの矢印の端部分の多角形パス近似を作成して点配列に加える
	 */
	private static void addNonePointsToArray( PointArray pointArray, PointF headTipPointInRelativeCoordinate, float lineWidth ) {
		// The NONE end is a half circle of radius lineWidth/2 around the origin, so its tip lies
		// lineWidth/2 ahead.
		final float halfLineWidth = 0.5f * lineWidth;

		// Tail from circle arc
		{
			final PointF center = IOSUtil.CGPointZero;
			DrUtPathUtility.addCircleArcPointsToArrayInDegrees( pointArray, center, halfLineWidth, -90., 90., true );
		}

		PointF pt = IOSUtil.CGPointMake( 0.f, -halfLineWidth );
		// The point is added twice in a row, as the HAT polygon also does at its corners.
		DrAcPointArray.addPoint(pt, pointArray);

		DrAcPointArray.addPoint(pt, pointArray);

		headTipPointInRelativeCoordinate.set( halfLineWidth, 0.f );
	}

	/**
	 * 山形の矢印の先端部分の多角形パス近似を作成して点配列に加える
	 */
	private static void addHatPointsToArray( PointArray pointArray, PointF headTipPointInRelativeCoordinate
			, float lineWidth, float headLength ) {
		// The HAT tip sits at 2.8660254 × lineWidth, and getHatHeadTipDistanceRatio and
		// getHatHeadTipFromLineWidth use that same factor; all three must change together.
		final float halfHeadWidth = (0.57735026f * headLength);
		final float halfLineWidth = 0.5f * lineWidth;
		final float barbBackX = -headLength + 0.25f * lineWidth;
		final float barbFrontX = barbBackX;
		final float barbBackY = 0.93301270f * lineWidth + halfHeadWidth;
		final float barbFrontY = barbBackY;
		final float endBackX = 2.86602540f * lineWidth;
		final float endFrontX = endBackX;
		final float backX = -headLength + halfLineWidth;
		final float backY = 1.36602540f * lineWidth + halfHeadWidth;
		PointF pt = null;

		// Connection point
		pt = IOSUtil.CGPointZero();
		DrAcPointArray.addPoint(pt, pointArray);

		// Edge of the line
		pt.y = -halfLineWidth;
		DrAcPointArray.addPoint(pt, pointArray);
		// With headLength 0 the barb steps collapse, so the doubled point and the barb offset are
		// skipped.
		if(headLength != 0){
			DrAcPointArray.addPoint(pt, pointArray);
		}

		// Outer end of the barb
		if(headLength != 0){
			pt.x -= headLength;
			pt.y -= halfHeadWidth;
			DrAcPointArray.addPoint(pt, pointArray);
		}

		// Barb end from circle arc
		{
			final float endBackCircleX = barbBackX;
			final float endBackCircleY = -barbBackY;
			pt.x = endBackCircleX;
			pt.y = endBackCircleY;
			DrUtPathUtility.addCircleArcPointsToArrayInDegrees( pointArray, pt, halfLineWidth, 120.0, 300.0, true );
		}

		// Head tip
		pt.x = endFrontX;
		pt.y = 0.f;
		DrAcPointArray.addPoint(pt, pointArray);
		DrAcPointArray.addPoint(pt, pointArray);

		headTipPointInRelativeCoordinate.set(pt);

		// Outer side of the other barb
		pt.x = backX;
		pt.y = backY;
		DrAcPointArray.addPoint(pt, pointArray);

		// Base from circle arc
		{
			final float backCircleX = barbFrontX;
			final float frontCircleY = barbFrontY;
			pt.x = backCircleX;
			pt.y = frontCircleY;
			DrUtPathUtility.addCircleArcPointsToArrayInDegrees( pointArray, pt, halfLineWidth, 60., 240., true );
		}


		// top left end up corner
		if(headLength != 0){
			pt.x = 0.f;
			pt.y = halfLineWidth;
			DrAcPointArray.addPoint(pt, pointArray);

			DrAcPointArray.addPoint(pt, pointArray);
		}

		// Back to the connection point
		pt = IOSUtil.CGPointZero;
		DrAcPointArray.addPoint(pt, pointArray);
		DrAcPointArray.addPoint(pt, pointArray);
	}

	private static float getNoneHeadTipDistanceRatio(){
		return 0.5f;
	}

	private static PointF getNoneHeadTipFromLineWidth(float lineWidth){
		float xPos = 0.5f * lineWidth;
		float yPos = 0;
		return IOSUtil.CGPointMake(xPos, yPos);
	}

	private static float getHatHeadTipDistanceRatio(){
		return 2.8660254f;
	}

	private static PointF getHatHeadTipFromLineWidth(float lineWidth){
		float xPos = 2.8660254f * lineWidth;
		float yPos = 0;
		return IOSUtil.CGPointMake(xPos, yPos);
	}

}
