/*
 * Static geometry helpers for a drawing library: finiteness and range checks, equality within a
 * tolerance, degeneracy tests on point arrays, bounding boxes, angle conversion and folding,
 * helpers built on android.graphics.Matrix, snap-driven scale factors, polynomial root solvers and
 * bulk resizing of rects. Several methods write into outputs the caller supplies (PointF, RectEx,
 * one-element float or double arrays) instead of allocating. A per-thread 16-float scratch buffer,
 * reached through tempFloatArray or TLSFloatArray, is shared by the matrix helpers, adjustPoint,
 * the corner helper and the bound conversions, so a value left in it is valid only until the next
 * call on that thread that uses it. Comparisons with a tolerance go through checkEquality with a
 * count of significant digits. The root solvers fall back from quartic to cubic to quadratic when
 * the leading coefficient is near zero.
 */
package com.zenvitec.un.draw2.library.utility.math;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.HashMap;
import java.util.Map;

/***********************************************************************//**
 * @ingroup Library Utility
 * @defgroup Utility_Math Math Utility
 * Classes of utilities for math.
 **************************************************************************/
/***********************************************************************//**
 * @ingroup Utility_Math
 * @class DrUtMathUtility
 * This class contains various functions relating to math.
 **************************************************************************/
public class DrUtMathUtility {

	static final float M_PI = (float)Math.PI;														///< 円周率
	static final float M_PI_2 = (float)(Math.PI / 2.0);												///< 半円周率
	/**
	 * Used by checkAcutenessOfAngle: an angle counts as sharp when the cosine at its middle vertex
	 * is greater than this value, that is, when the angle is smaller than about 5 degrees.
	 */
	static final float CURVE_COSINE_CRITERION = 0.9961947f;											///< 曲線のテストで使用する角度の鋭さの基準値(約5度)

	/**
	 * Tolerance table indexed by the number of significant digits: index n holds 10^(1−n), so 1
	 * digit gives 1.0 and 6 digits give 0.00001. checkEquality reads it only for counts 1 through
	 * 9, so index 0 is never used; other counts compute the same formula with Math.pow.
	 */
	private static final float DECIMAL_DIGIT_10[] = {
		Float.MAX_VALUE,
		1.0f,
		0.1f,
		0.01f,
		0.001f,
		0.0001f,
		0.00001f,
		0.000001f,
		0.0000001f,
		0.00000001f
	};
	
	// スレッドローカルストレージ
	public static final int TEMP_FLOAT_ARRAY_SIZE = 16;																					///< テンポラリfloat配列数
	/**
	 * Each thread gets its own 16-float array, created on first access, so threads never share the
	 * buffer. Within one thread every caller receives the same array, and whatever one call leaves
	 * in it can be overwritten by the next.
	 */
	private static ThreadLocal<float[]> TLSFloatArray = new ThreadLocal<float[]>() {													///< スレッドローカルテンポラリfloat配列
		@Override protected float[] initialValue() { return new float[TEMP_FLOAT_ARRAY_SIZE]; }
	};
	
	// ---------------------------------------------------------------------
	// 浮動小数点値チェック
	// ---------------------------------------------------------------------
	/** 
	 * 値が有効な値か否か。
	 */
	public static boolean checkFinitePoint(PointF point)
	{
		// Each component is tested only for finiteness. Unlike checkValidPoint, there is no limit
		// on magnitude.
		return IOSUtil.isfinite(point.x) && IOSUtil.isfinite(point.y);
	}

	/** 
	 * 値が有効な値か否か。
	 */
	public static boolean checkFiniteSize(SizeF size)
	{
		return IOSUtil.isfinite(size.width) && IOSUtil.isfinite(size.height);
	}

	/** 
	 * 値が有効な値か否か。
	 */
	public static boolean checkFiniteRect(RectF rect)
	{
		// The RectF overload tests the four edge coordinates. The RectEx overload below tests the
		// origin and the size.
		return IOSUtil.isfinite(rect.left) && IOSUtil.isfinite(rect.top) && IOSUtil.isfinite(rect.right) && IOSUtil.isfinite(rect.bottom);
	}

	/** 
	 * 値が有効な値か否か。
	 */
	public static boolean checkFiniteRect(RectEx rect)
	{
		return IOSUtil.isfinite(rect.x) && IOSUtil.isfinite(rect.y) && IOSUtil.isfinite(rect.width) && IOSUtil.isfinite(rect.height);
	}

	/**
	 * 値が有効な数値か否か。Infinity, NaN , 有効範囲外の場合に異常と判定する。有効範囲外の場合も異常値として除外する。
	 */
	public static boolean checkValidFloat(float floatValue)
	{
		// Adds a magnitude limit to the finiteness test. A value such as 3.0e9f passes isfinite
		// but fails here, because its absolute value is not below 2147483648.
		return IOSUtil.isfinite(floatValue) && Math.abs(floatValue) < 2147483648.0;
	}

	/**
	 * 値が有効な数値か否か。Infinity, NaN , 有効範囲外の場合に異常と判定する。有効範囲外の場合も異常値として除外する。
	 */
	public static boolean checkValidPoint(PointF point)
	{
		return checkValidFloat(point.x) && checkValidFloat(point.y);
	}

	/**
	 * 値が有効な数値か否か。Infinity, NaN , 有効範囲外の場合に異常と判定する。有効範囲外の場合も異常値として除外する。
	 */
	public static boolean checkValidSize(SizeF size)
	{
		return checkValidFloat(size.width) && checkValidFloat(size.height);
	}

	/**
	 * 値が有効な数値か否か。Infinity, NaN , 有効範囲外の場合に異常と判定する。有効範囲外の場合も異常値として除外する。
	 */
	public static boolean checkValidRect(RectEx rect)
	{
		// Only the four stored fields are bounded. Derived values such as x + width are not
		// checked.
		return checkValidFloat(rect.x) && checkValidFloat(rect.y) && checkValidFloat(rect.width) && checkValidFloat(rect.height);
	}
	
	/**
	 * 指定の座標値群が有効なワールド座標をとっているか否か。
	 */
	public static boolean checkBoundaryOfRect(RectEx worldRect, float boundary) {
		// 負の値は絶対値にする。
		if (boundary < 0.0f) {
			// A negative boundary is made positive, so −100 behaves like 100. With a boundary of
			// zero, only a rect whose four extremes are all 0 passes.
			boundary = Math.abs(boundary);
		}
		// The extreme coordinates are tested, not the origin and size. For example, if the max X
		// is 110 and the boundary is 100, the method returns false.
		float minX = IOSUtil.CGRectGetMinX( worldRect );
		float minY = IOSUtil.CGRectGetMinY( worldRect );
		float maxX = IOSUtil.CGRectGetMaxX( worldRect );
		float maxY = IOSUtil.CGRectGetMaxY( worldRect );

		// 座標値群のどれかが、有効かどうかの基準値の範囲外ならば不正値とみなす。
		if (Math.abs(minX) > boundary || 
			Math.abs(minY) > boundary ||
			Math.abs(maxX) > boundary ||
			Math.abs(maxY) > boundary){
			return false;
		} else {
			return true;
		}
	}

	// ---------------------------------------------------------------------
	// 等価性チェック
	// ---------------------------------------------------------------------
	/**
	 * 値が等しいか否か。指定の有効桁数を基準とする。
	 */
	public static boolean checkEquality(float f1, float f2, int significantDigit)
	{
		// 同じ値は等号
		if (f1 == f2) {
			// Returning early on an exact match also makes two equal infinities compare as equal.
			return true;
		}
		
		// 無限大は比較しない
		if (!IOSUtil.isfinite(f1) || !IOSUtil.isfinite(f2)) {
			// This line is reached only when f1 != f2, so it always returns false. NaN never
			// equals anything, itself included.
			return f1 == f2;
		}
		
		// 限界値
		float limit;
		// Digit counts 1 through 9 read the table. A count of 0, a negative count or a count of 10
		// or more computes 10^(1−n) directly, so 0 digits give a tolerance of 10 and 12 digits
		// give 1e-11.
		if (1 <= significantDigit && significantDigit < DECIMAL_DIGIT_10.length) {
			limit = DECIMAL_DIGIT_10[significantDigit];
		} else {
			limit = (float)Math.pow(10, 1 - significantDigit);
		}
		
		// 比較
		float max = Math.max(Math.abs(f1), Math.abs(f2));
		// Above magnitude 1 the tolerance is relative. With 6 digits (limit 0.00001), 1000.0 and
		// 1000.005 differ by 0.005, which is below 0.00001 × 1000.005 ≈ 0.01, so they are equal.
		// At magnitude 1 or less the limit is absolute: 0.5 and 0.500009 are equal, but 0.5 and
		// 0.50002 are not.
		if (max > 1.0f) {
			return Math.abs(f1 - f2) < limit * max;
		} else {
			return Math.abs(f1 - f2) < limit;
		}
	}

	/**
	 * 値が等しいか否か。指定の有効桁数を基準とする。
	 */
	public static boolean checkEquality(double f1, double f2, int significantDigit)
	{
		
		// 同じ値は等号
		if (f1 == f2) {
			return true;
		}
		
		// 無限大は比較しない
		if (!IOSUtil.isfinite(f1) || !IOSUtil.isfinite(f2)) {
			// As in the float overload, this line is reached only for unequal values, so the
			// result is false.
			return f1 == f2;
		}
		
		// 限界値
		double limit;
		// The limit is chosen as in the float overload, but the double version applies it as an
		// absolute bound at every magnitude. With 6 digits, 1000.0 and 1000.005 compare as unequal
		// here.
		if (1 <= significantDigit && significantDigit < DECIMAL_DIGIT_10.length) {
			limit = DECIMAL_DIGIT_10[significantDigit];
		} else {
			limit = Math.pow(10, 1 - significantDigit);
		}
		
		// 比較
		return Math.abs(f1 - f2) < limit;
	}

	/**
	 * 値が等しいか否か。指定の有効桁数を基準とする。
	 */
	public static boolean checkEquality(PointF point1, PointF point2, int significantDigit)
	{
		// Each coordinate must pass the test for one component. There is no Euclidean distance
		// check, so each axis gets its own relative or absolute tolerance.
		return checkEquality(point1.x, point2.x, significantDigit) && checkEquality(point1.y, point2.y, significantDigit);
	}

	/**
	 * 値が等しいか否か。指定の有効桁数を基準とする。
	 */
	public static boolean checkEquality(SizeF size1, SizeF size2, int significantDigit)
	{
		return checkEquality(size1.width, size2.width, significantDigit) && checkEquality(size1.height, size2.height, significantDigit);
	}

	/**
	 * 値が等しいか否か。指定の有効桁数を基準とする。
	 */
	public static boolean checkEquality(RectF rect1, RectF rect2, int significantDigit)
	{
		// The four edges are compared, not the origin and size.
		return checkEquality(rect1.left, rect2.left, significantDigit) &&
			checkEquality(rect1.top, rect2.top, significantDigit) &&
			checkEquality(rect1.right, rect2.right, significantDigit) &&
			checkEquality(rect1.bottom, rect2.bottom, significantDigit);
	}

	/**
	 * 値が等しいか否か。指定の有効桁数を基準とする。
	 */
	public static boolean checkEquality(RectEx rect1, RectEx rect2, int significantDigit)
	{
		return checkEquality(rect1.x, rect2.x, significantDigit) &&
			checkEquality(rect1.y, rect2.y, significantDigit) &&
			checkEquality(rect1.width, rect2.width, significantDigit) &&
			checkEquality(rect1.height, rect2.height, significantDigit);
	}

	/**
	 * 値が等しいか否か。指定の有効桁数を基準とする。
	 */
	public static boolean checkEquality(Matrix transform1, Matrix transform2, int signifcantDigit)
	{
		// 同じなら等号
		if (transform1 == transform2) {
			// Reference equality also covers the case where both matrices are null.
			return true;
		}
		
		// 変換要素を取得する
		float a1, c1, b1, d1, tx1, ty1;
		// The defaults are the identity components, so a null matrix compares as the identity. For
		// example, null against a matrix that only translates by (0.0000001, 0) is equal at 6
		// digits.
		a1 = 1.0f;
		c1 = 0.0f;
		b1 = 0.0f;
		d1 = 1.0f;
		tx1 = 0.0f;
		ty1 = 0.0f;
		float a2, c2, b2, d2, tx2, ty2;
		a2 = 1.0f;
		c2 = 0.0f;
		b2 = 0.0f;
		d2 = 1.0f;
		tx2 = 0.0f;
		ty2 = 0.0f;
		
		// Both getValues calls fill the same thread-local scratch buffer. transform2's values
		// overwrite transform1's, so transform1's six components are copied into locals first.
		// getValues needs nine slots, and the buffer has sixteen.
		float values[] = DrUtMathUtility.tempFloatArray();
		if (transform1 != null) {
			transform1.getValues(values);
			// The locals follow the a, b, c, d, tx, ty naming: c is the x skew (MSKEW_X) and b is
			// the y skew (MSKEW_Y). The perspective entries are never compared.
			a1 = values[Matrix.MSCALE_X];
			c1 = values[Matrix.MSKEW_X];
			b1 = values[Matrix.MSKEW_Y];
			d1 = values[Matrix.MSCALE_Y];
			tx1 = values[Matrix.MTRANS_X];
			ty1 = values[Matrix.MTRANS_Y];
		}
		if (transform2 != null) {
			transform2.getValues(values);
			a2 = values[Matrix.MSCALE_X];
			c2 = values[Matrix.MSKEW_X];
			b2 = values[Matrix.MSKEW_Y];
			d2 = values[Matrix.MSCALE_Y];
			tx2 = values[Matrix.MTRANS_X];
			ty2 = values[Matrix.MTRANS_Y];
		}
		
		// 等価検証
		return	checkEquality(a1, a2, signifcantDigit) &&
				checkEquality(b1, b2, signifcantDigit) &&
				checkEquality(c1, c2, signifcantDigit) &&
				checkEquality(d1, d2, signifcantDigit) &&
				checkEquality(tx1, tx2, signifcantDigit) &&
				checkEquality(ty1, ty2, signifcantDigit);
	}

	/**
	 * 二つの頂点群が等しいか否か。座標値群の個数も判定する。
	 */
	public static boolean checkEquality(PointArray points1, PointArray points2)
	{
		// nilチェック
		if (points1 == null || points2 == null) {
			// Unlike the Matrix overload, a null on either side makes the arrays unequal, even
			// when both are null.
			return false;
		}
		
		// 有効チェック
		if (!DrAcPointArray.checkPointArray(points1) || !DrAcPointArray.checkPointArray(points2)) {
			// If either array fails DrAcPointArray.checkPointArray, the pair is reported as
			// unequal.
			return false;
		}
		
		// 個数が異なる
		if (DrAcPointArray.count(points1) != DrAcPointArray.count(points2)) {
			// A difference in count fails before any point is read, so the index loop cannot run
			// past the shorter array. After that, points are compared exactly with
			// CGPointEqualToPoint, one index at a time.
			return false;
		}
		
		// それぞれの座標値を比較
		for (int i = 0; i < DrAcPointArray.count(points1); i++) {
			// 一つが等しくない場合、false を返す。
			if (!IOSUtil.CGPointEqualToPoint(DrAcPointArray.pointAtIndex(i,points1), DrAcPointArray.pointAtIndex(i,points2))) {
				return false;
			}
		}
		
		// 全ての要素が等しいので、true を返す。
		return true;
	}

	/**
	 * 二つの頂点群が等しいか否か。座標値群の個数も判定する。
	 */
	public static boolean checkEquality(PointArray points1, PointArray points2, int significantDigit)
	{
		if (points1 == null || points2 == null) {
			return false;
		}
		
		// 有効チェック
		if (!DrAcPointArray.checkPointArray(points1) || !DrAcPointArray.checkPointArray(points2)) {
			return false;
		}
		
		// 個数が異なる
		if (DrAcPointArray.count(points1) != DrAcPointArray.count(points2)) {
			// Same structure as the overload above, but each pair of points is compared with the
			// tolerance-based checkEquality for the given digit count, so tiny float noise does
			// not break equality.
			return false;
		}
		
		// それぞれの座標値を比較
		for (int i = 0; i < DrAcPointArray.count(points1); i++) {
			// 一つが等しくない場合、false を返す。
			if (!DrUtMathUtility.checkEquality(DrAcPointArray.pointAtIndex(i,points1), DrAcPointArray.pointAtIndex(i,points2), significantDigit)) {
				return false;
			}
		}
		
		// 全ての要素が等しいので、true を返す。
		return true;
	}

	// ---------------------------------------------------------------------
	// 縮退チェック
	// ---------------------------------------------------------------------
	/**
	 * 縮退しているか否か。
	 */
	public static boolean checkDegeneracyOfPointArray(PointArray points)
	{
		// Null or invalid input is reported as not degenerate, the same as an empty array. A
		// non-empty array counts as degenerate only when every point matches the first.
		if (points == null || !DrAcPointArray.checkPointArray(points)) {
			return false;
		}
		
		// 縮退を検出する
		int count = DrAcPointArray.count(points);
		if (count == 0) {
			return false;
		}
		else if (count == 1) {
			// A single point always counts as degenerate.
			return true;
		}
		
		// Every point is compared exactly against the first one, not against its neighbour. For
		// example, (1,1),(1,1),(1,1.0001) returns false.
		PointF point1 = DrAcPointArray.pointAtIndex(0, points);
		for (int i = 1; i < count; i++) {
			PointF point2 = DrAcPointArray.pointAtIndex(i, points);
			if (!IOSUtil.CGPointEqualToPoint(point1, point2)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * 縮退しているか否か。
	 */
	public static boolean checkDegeneracyOfPointArray(PointArray points, int significantDigit)
	{
		// Points are compared with the tolerance against the first point, not against their
		// neighbours, so small differences cannot add up. With 6 digits,
		// (0,0),(0.000006,0),(0.000012,0) passes the second point but fails at the third.
		if (points == null || !DrAcPointArray.checkPointArray(points)) {
			return false;
		}
		
		// 縮退を検出する
		int count = DrAcPointArray.count(points);
		if (count == 0) {
			return false;
		}
		else if (count == 1) {
			return true;
		}
		
		PointF point1 = DrAcPointArray.pointAtIndex( 0, points );
		for (int i = 1; i < count; i++) {
			PointF point2 = DrAcPointArray.pointAtIndex( i, points );
			if (!DrUtMathUtility.checkEquality( point1, point2, significantDigit ) ) {
				return false;
			}
		}

		return true;

	}

	/**
	 * 軸ごとに縮退しているか否か。
	 */
	public static boolean[] checkDegeneracyOfPointArrayInAxes(PointArray points)
	{
		// Index 0 holds the X-axis flag and index 1 the Y-axis flag. Each call returns a new
		// two-element array.
		boolean degenerated[] = { false, false };
		
		if (points == null || !DrAcPointArray.checkPointArray(points)) {
			return degenerated;
		}
		
		// 縮退を検出する
		int count = DrAcPointArray.count(points);
		if (count == 0) {
			return degenerated;
		}
		else if (count == 1) {
			// A single point collapses both axes.
			degenerated[0] = degenerated[1] = true;
			return degenerated;
		}
		
		PointF point1 = DrAcPointArray.pointAtIndex(0, points);
		// Both flags start as true. A flag is cleared the first time a point's coordinate on that
		// axis differs exactly from the first point's. For example, (0,0),(0,5),(0,9) yields
		// {true, false}, a vertical line.
		degenerated[0] = true;
		degenerated[1] = true;
		for (int i = 1; i < count; i++) {
			PointF point2 = DrAcPointArray.pointAtIndex(i, points);
			// X軸
			if (degenerated[0] && point1.x != point2.x) {
				degenerated[0] = false;
			}
			// Y軸
			if (degenerated[1] && point1.y != point2.y) {
				degenerated[1] = false;
			}
			// どちらもFalseになっている、縮退なしなので、スキャン中止
			if (!degenerated[0] && !degenerated[1]) {
				// Once both flags are false, no later point can set them back, so the scan stops
				// early.
				break;
			}
		}
		
		return degenerated;
	}

	/**
	 * 軸ごとに縮退しているか否か。
	 */
	public static boolean[] checkDegeneracyOfPointArrayInAxes(PointArray points, int significantDigit)
	{
		// Returns a new two-element array, index 0 for X and index 1 for Y, with both flags false
		// for null, invalid or empty input.
		boolean degenerated[] = { false, false };

		// 有効性チェック
		if (points == null || !DrAcPointArray.checkPointArray(points)) {
			return degenerated;
		}
		
		// 縮退を検出する
		int count = DrAcPointArray.count(points);
		if (count == 0) {
			return degenerated;
		}
		else if (count == 1) {
			degenerated[0] = degenerated[1] = true;
			return degenerated;
		}

		// 縮退を検出する
		PointF point1 = DrAcPointArray.pointAtIndex(0, points);
		// Same scan as the exact overload, but a coordinate counts as unchanged when checkEquality
		// with the given digit count accepts it against the first point's coordinate.
		degenerated[0] = true;
		degenerated[1] = true;
		for (int i = 1; i < count; i++) {
			PointF point2 = DrAcPointArray.pointAtIndex(i, points);
			// X軸
			if (degenerated[0] && !DrUtMathUtility.checkEquality(point1.x, point2.x, significantDigit)) {
				degenerated[0] = false;
			}
			// Y軸
			if (degenerated[1] && !DrUtMathUtility.checkEquality(point1.y, point2.y, significantDigit)) {
				degenerated[1] = false;
			}
			// どちらもFalseになっている、縮退なしなので、スキャン中止
			if (!degenerated[0] && !degenerated[1]) {
				break;
			}
		}
		
		return degenerated;
	}

	// ---------------------------------------------------------------------
	// 長方形
	// ---------------------------------------------------------------------
	/**
	 * 指定して点群に対応した外接矩形を求める。
	 */
	public static RectEx boundsOfPoints(PointArray points)
	{
		// 異常値チェック
		if (!DrAcPointArray.checkPointArray(points)) {
			// Invalid input is logged through DrUtLogger and yields null. An empty array, checked
			// next, also yields null but without logging, so callers must handle null in both
			// cases.
			DrUtLogger.error(0, null);
			return null;
		}
		
		// 空の場合
		int count = DrAcPointArray.count(points);
		if (count == 0) {
			return null;
		}
		
		// 最初の頂点の矩形
		PointF point = DrAcPointArray.pointAtIndex(0, points);
		float minX, maxX;
		float minY, maxY;
		// The first point seeds both the minimum and the maximum, so minX ≤ maxX always holds.
		// That lets the else-if below skip the max test after a new minimum, since such a point
		// cannot also exceed maxX.
		minX = maxX = point.x;
		minY = maxY = point.y;
		
		// 残りの頂点に応じて拡大
		for (int i = 1; i < count; i++) {
			// For (3,1),(−2,4),(5,0) the loop ends with x from −2 to 5 and y from 0 to 4, so the
			// result has origin (−2,0) and size 7×4.
			point = DrAcPointArray.pointAtIndex(i, points);
			if (point.x < minX) {
				minX = point.x;
			} else if (point.x > maxX) {
				maxX = point.x;
			}
			if (point.y < minY) {
				minY = point.y;
			} else if (point.y > maxY) {
				maxY = point.y;
			}
		}
		
		// 矩形を求めて返す
		return IOSUtil.CGRectMake(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * 指定して２点に対応した外接矩形を求める。
	 */
	public static RectEx boundsOfPoints(PointF point1, PointF point2)
	{
		// Allocating convenience form. Use the overload that takes a RectEx to reuse an existing
		// object.
		RectEx rect = new RectEx();
		return boundsOfPoints( point1, point2, rect );
	}

	/**
	 * 指定して２点に対応した外接矩形を求める。
	 */
	public static RectEx boundsOfPoints(PointF point1, PointF point2, RectEx rect)
	{
		// 2つの頂点相当の矩形
		float minX, maxX;
		float minY, maxY;
		// Only the four RectEx fields are written. The rect passed in is changed and then
		// returned, so the result is the same object as the argument. For example, (4,7) and (1,2)
		// give x 1, width 3, y 2 and height 5.
		if (point2.x < point1.x) {
			minX = point2.x;
			maxX = point1.x;
		}
		else {
			minX = point1.x;
			// Reached when point2.x ≥ point1.x. The ternary then picks the larger value, so equal
			// x coordinates give a width of 0.
			maxX = (point2.x > point1.x ? point2.x : point1.x);
		}
		rect.x = minX;
		rect.width = maxX - minX;
		if (point2.y < point1.y) {
			minY = point2.y;
			maxY = point1.y;
		}
		else {
			minY = point1.y;
			maxY = (point2.y > point1.y ? point2.y : point1.y);
		}
		rect.y = minY;
		rect.height = maxY - minY;

		return rect;
	}

	/*
	 * 指定して３点に対応した外接矩形を求める。
	 */
	public static RectEx boundsOfPoints(PointF point1, PointF point2, PointF point3)
	{
		// Allocating form of the three-point bounds. It delegates to the overload that fills a
		// caller's RectEx.
		RectEx rect = new RectEx();
		return boundsOfPoints( point1, point2, point3, rect );

	}
	/**
	 * 指定して３点に対応した外接矩形を求める。
	 */
	public static RectEx boundsOfPoints(PointF point1, PointF point2, PointF point3, RectEx rect)
	{
		// 2つの頂点相当の矩形
		float minX, maxX;
		float minY, maxY;
		if (point2.x < point1.x) {
			minX = point2.x;
			maxX = point1.x;
		}
		else {
			minX = point1.x;
			maxX = (point2.x > point1.x ? point2.x : point1.x);
		}
		// The third point widens the two-point box. For (0,0),(2,1),(−1,3), x becomes −1 with
		// width 3, and y becomes 0 with height 3.
		minX = (point3.x < minX ? point3.x : minX);
		maxX = (point3.x > maxX ? point3.x : maxX);
		rect.x = minX;
		rect.width = maxX - minX;
		if (point2.y < point1.y) {
			minY = point2.y;
			maxY = point1.y;
		}
		else {
			minY = point1.y;
			maxY = (point2.y > point1.y ? point2.y : point1.y);
		}
		minY = (point3.y < minY ? point3.y : minY);
		maxY = (point3.y > maxY ? point3.y : maxY);
		rect.y = minY;
		rect.height = maxY - minY;

		return rect;
	}

	/** 指定して４点に対応した外接矩形を求める。
	 */
	public static RectEx boundsOfPoints(PointF point1, PointF point2, PointF point3, PointF point4)
	{
		// Allocating form of the four-point bounds.
		RectEx rect = new RectEx();
		return boundsOfPoints( point1, point2, point3, point4, rect );
	}

	/**
	 * 指定して４点に対応した外接矩形を求める。
	 */
	public static RectEx boundsOfPoints(PointF point1, PointF point2, PointF point3, PointF point4, RectEx rect)
	{
		// 2つの頂点相当の矩形
		float minX, maxX;
		float minY, maxY;
		if (point2.x < point1.x) {
			minX = point2.x;
			maxX = point1.x;
		}
		else {
			minX = point1.x;
			maxX = (point2.x > point1.x ? point2.x : point1.x);
		}
		minX = (point3.x < minX ? point3.x : minX);
		maxX = (point3.x > maxX ? point3.x : maxX);
		// The fourth point is folded in the same way: one minimum and one maximum comparison per
		// axis. The rect argument is changed and returned.
		minX = (point4.x < minX ? point4.x : minX);
		maxX = (point4.x > maxX ? point4.x : maxX);
		rect.x = minX;
		rect.width = maxX - minX;
		if (point2.y < point1.y) {
			minY = point2.y;
			maxY = point1.y;
		}
		else {
			minY = point1.y;
			maxY = (point2.y > point1.y ? point2.y : point1.y);
		}
		minY = (point3.y < minY ? point3.y : minY);
		maxY = (point3.y > maxY ? point3.y : maxY);
		minY = (point4.y < minY ? point4.y : minY);
		maxY = (point4.y > maxY ? point4.y : maxY);
		rect.y = minY;
		rect.height = maxY - minY;

		return rect;
	}

	/**
	 * 中心点を求める。
	 */
	public static PointF centerOfRect(RectF rect)
	{
		// RectF supplies its own centerX and centerY.
		return new PointF( rect.centerX(), rect.centerY() );
	}

	/**
	 * 中心点を求める。
	 */
	public static PointF centerOfRect(RectEx rect)
	{
		// RectEx stores an origin and a size, so the centre is the origin plus half the size. A
		// negative width puts the centre to the left of x.
		float midX = rect.x + rect.width/2;
		float midY = rect.y + rect.height/2;
		return new PointF( midX, midY );
	}

	/**
	 * 矩形の指定角にあたる座標値群を求める。ラジアン単位。
	 */
	public static void checkCornerOfRectInRadians(RectEx rect, float radian, PointF resultLeftTop, PointF resultRightTop, PointF resultLeftBottom, PointF resultRightBottom)
	{
		// The corner names describe the rect before rotation: LeftTop is (minX, minY) and
		// RightBottom is (maxX, maxY). The four output PointF objects are written in place and
		// must be distinct and non-null.
		float minX = IOSUtil.CGRectGetMinX( rect );
		float maxX = IOSUtil.CGRectGetMaxX( rect );
		float minY = IOSUtil.CGRectGetMinY( rect );
		float maxY = IOSUtil.CGRectGetMaxY( rect );
		// Only an exact zero skips the matrix. Any other value goes through a rotation about the
		// rect's centre.
		if ( radian != 0.0f ){
			// 矩形の中心点
			PointF centerPoint = DrUtMathUtility.centerOfRect( rect );
			// 回転のための変換行列を得る。
			Matrix transform = DrUtMathUtility.rotationWithAngleInRadians( radian, centerPoint );
			// 変換
			float values[] = TLSFloatArray.get();
			values[0] = minX; values[1] = minY;
			values[2] = maxX; values[3] = minY;
			values[4] = minX; values[5] = maxY;
			values[6] = maxX; values[7] = maxY;
			transform.mapPoints(values, 0, values, 0, 4);
			resultLeftTop.set( values[0], values[1] );
			resultRightTop.set( values[2], values[3] );
			resultLeftBottom.set( values[4], values[5] );
			resultRightBottom.set( values[6], values[7] );
		} else {
			// With no rotation, each output is set directly from the edges.
			resultLeftTop.set( minX, minY );
			resultRightTop.set( maxX, minY );
			resultLeftBottom.set( minX, maxY );
			resultRightBottom.set( maxX, maxY );
		}
	}
	
	/**
	 * 矩形を中心で回転した後の外接矩形を求める。
	 */
	public static RectF boundsOfRect(RectF rect, float angleInRadians)
	{
		// A copy is mapped, so the argument is left untouched. Matrix.mapRect replaces the rect
		// with the axis-aligned bounds of its rotated corners. For example, a 10×2 rect at the
		// origin turned by π/2 about (5,1) becomes 2×10, spanning x 4–6 and y −4–6.
		RectF newRect = new RectF( rect );

		Matrix transform = DrUtMathUtility.rotationWithAngleInRadians( angleInRadians, centerOfRect( rect ) );

		transform.mapRect(newRect);

		return newRect;
	}
	
	// ---------------------------------------------------------------------
	// 角度・ラジアン
	// ---------------------------------------------------------------------
	/**
	 * 度数法をラジアンに変換する。
	 */
	public static float radianFromDegree(float degree)
	{
		// The input is folded into [0, 360) first, so −90 and 270 both give about 4.712 radians.
		degree = DrUtMathUtility.adjustDegree(degree);
		return (float) Math.toRadians(degree);
	}

	/**
	 * ラジアンを度数法に変換する。
	 */
	public static float degreeFromRadian(float radian)
	{
		// The result is folded into [0, 360), so −π/2 comes out as 270.
		float degree = (float) Math.toDegrees(radian);
		return DrUtMathUtility.adjustDegree(degree);
	}

	/**
	 * 度数法の値を切り捨て
	 */
	public static float degreeFromRadian(float radian, int decimalPlace) {
		// Digit counts 0–5 use fixed powers of ten. Any other count, including a negative one,
		// uses Math.pow, so −1 gives 0.1 and the result is rounded down to a multiple of ten.
		float power = 1;
		switch ( decimalPlace ) {
			case 0:
				power = 1;
				break;
			case 1:
				power = 10;
				break;
			case 2:
				power = 100;
				break;
			case 3:
				power = 1000;
				break;
			case 4:
				power = 10000;
				break;
			case 5:
				power = 100000;
				break;
			default:
				power = (float) Math.pow( 10, decimalPlace );
				break;
		}
		// 角度をdegreeに戻しつつ、decimalPlaceで指定した桁以降を切り捨てる。
		double floorValue = Math.floor((radian*180)/M_PI*power) / power;
		// Math.floor rounds toward negative infinity before folding. With 2 places, −0.5 radians
		// is about −28.6479 degrees, which floors to −28.65; adjustDegree then returns about
		// 331.35.
		return DrUtMathUtility.adjustDegree((float)floorValue);
	}

	// ---------------------------------------------------------------------
	// サイズ
	// ---------------------------------------------------------------------
	/**
	 * サイズを最小値に合わせる。
	 */
	public static SizeF adjustSize(SizeF size, SizeF minSize, boolean saveRate)
	{
		// Limits size to minSize per axis. Negative widths and heights, in both the size and the
		// limit, are treated as 0 before any comparison.
		float width = size.width;
		float height = size.height;
		float limitWidth = 0.0f;	// 最小値
		float limitHeight = 0.0f;	// 最小値
		width = width < 0.0f ? 0.0f : width;
		height =  height < 0.0f ? 0.0f : height;
		limitWidth = minSize.width < 0.0f ? 0.0f : minSize.width;
		limitHeight = minSize.height < 0.0f ? 0.0f : minSize.height;
		// The branch that keeps the proportions divides by width and height, so it needs all four
		// values non-zero. When any is zero, each axis is simply capped at its limit, as in the
		// branch that does not keep proportions.
		if ( width != 0.0f && limitWidth != 0.0f && height != 0.0f  && limitHeight != 0.0f){
			if (saveRate) {
				// rate and rateAnchor are the factors that would bring width and height exactly
				// onto their limits.
				float rate = limitWidth/width;
				float rateAnchor = limitHeight/height;
				// Equal factors put both axes exactly on the limits, even when that enlarges the
				// size: 50×100 against 100×200 becomes 100×200. When both factors are at least 1,
				// the input object itself is returned; every other path allocates a new SizeF.
				if ( rate == rateAnchor ){
					width = limitWidth;
					height = limitHeight;
				}
				// 揃える必要なし
				else if ( rate >= 1.0f && rateAnchor >= 1.0f ){
					// 元のサイズをそのまま返す
					return size;
				}
				// 幅を揃える。
				else if ( rate < rateAnchor ) {
					// The smaller factor wins, so the result fits both limits. For 200×100 against
					// 100×100, rate is 0.5 and rateAnchor is 1.0, so width becomes 100 and height
					// becomes 50.
					width = limitWidth;
					height *= rate;
					if ( height > limitHeight ) {
						height = limitHeight;
					}
				}
				// 高さを揃える。
				else {
					// Height is the tighter axis here: width is scaled by rateAnchor and then
					// capped at limitWidth.
					width *= rateAnchor;
					if ( width > limitWidth ) {
						width = limitWidth;
					}
					height = limitHeight;
				}
			}
			else {
				// Without keeping proportions, each axis is capped on its own: 200×50 against
				// 100×100 gives 100×50.
				width  = Math.min( width, limitWidth );
				height = Math.min( height, limitHeight );
			}
		} else {
			// A zero value forces that axis down to 0 when it is the limit. For example, 30×40
			// against 0×100 gives 0×40.
			width  = Math.min( width, limitWidth );
			height = Math.min( height, limitHeight );

		}
		
		return new SizeF(width, height);
	}

	// ---------------------------------------------------------------------
	// 変換
	// ---------------------------------------------------------------------
	/**
	 * 値を範囲内に調整する。
	 */
	public static boolean adjustFloatValue(float[] value, float min, float max, int significantDigit)
	{
		// value is a one-element in/out array: the adjusted number is written back to value[0].
		// The return is false only when a value outside the range was clamped; it stays true when
		// the value was already inside or was only snapped within the tolerance.
		boolean result = true;
		
		// A value exactly on either bound returns at once as in range.
		if (value[0] == min || value[0] == max) {
			return result;
		}
		
		// A negative digit count turns off snapping, so the value is only clamped.
		if (significantDigit < 0) {
			// 有効桁の判定しない
			if (value[0] < min) {
				value[0] = min;
				result = false;
			} else if (value[0] > max) {
				value[0] = max;
				result = false;
			}
		} else {
			// 有効桁下位と等しい場合は端に寄せる
			if (value[0] != min && DrUtMathUtility.checkEquality(value[0], min, significantDigit)) {
				value[0] = min;
			} else if (value[0] != max && DrUtMathUtility.checkEquality(value[0], max, significantDigit)) {
				value[0] = max;
			} else if (value[0] < min) {
				value[0] = min;
				result = false;
			} else if (value[0] > max) {
				value[0] = max;
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * 座標を範囲内に調整する。
	 */
	public static boolean adjustPoint(PointF point, RectEx rect, int significantDigit)
	{
		// Each axis goes through adjustFloatValue using the thread-local scratch array, whose
		// element 0 is overwritten here.
		float tempFloat[] = tempFloatArray();
		
		boolean result = true;
		tempFloat[0] = point.x;
		// The call comes before && result so that it always runs: the Y axis is still adjusted
		// after the X axis reports a clamp, and either report makes the method return false.
		result = adjustFloatValue(tempFloat, IOSUtil.CGRectGetMinX(rect), IOSUtil.CGRectGetMaxX(rect), significantDigit) && result;
		point.x = tempFloat[0];
		tempFloat[0] = point.y;
		result = adjustFloatValue(tempFloat, IOSUtil.CGRectGetMinY(rect), IOSUtil.CGRectGetMaxY(rect), significantDigit) && result;
		point.y = tempFloat[0];
		
		return result;
	}

	/**
	 * 角度による切り替え領域かどうかのチェック
	 */
	public static boolean checkAxisSwitchingZoneForAngleInRadians(float radian)
	{
		// The angle is folded into [0, 360) degrees before the test, so −π/2 is tested as 270,
		// which is inside the 225–315 zone.
		float degree = DrUtMathUtility.degreeFromRadian(radian);
		return DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees(degree);
	}

	/**
	 * 指定の座標が三角形の内側にあるか否か。
	 */
	public static boolean checkInnerPoint(PointF point, PointF vertex1, PointF vertex2, PointF vertex3)
	{
		// 一筆書きの三角形のため、単純に左右の判定
		float cross1 = DrUtMathUtility.crossProductOfVector(
				vertex2.x - vertex1.x,
				vertex2.y - vertex1.y,
				point.x - vertex2.x,
				point.y - vertex2.y
				);
		// Each cross product tells which side of one directed edge the point lies on. The edges
		// run v1→v2→v3→v1, and the point's offset is taken from each edge's end vertex. For a side
		// test this gives the same sign as taking it from the start vertex.
		float cross2 = DrUtMathUtility.crossProductOfVector(
				vertex3.x - vertex2.x,
				vertex3.y - vertex2.y,
				point.x - vertex3.x,
				point.y - vertex3.y
				);
		// The point is inside when all three signs agree, so either winding works, and a point on
		// an edge or vertex counts as inside because zero passes both tests. For the triangle
		// (0,0),(4,0),(0,4) and the point (1,1), the three products are 4, 8 and 4.
		float cross3 = DrUtMathUtility.crossProductOfVector(
				vertex1.x - vertex3.x,
				vertex1.y - vertex3.y,
				point.x - vertex1.x,
				point.y - vertex1.y
				);
		
		// 左にあるか、右にあるか、一直線上か
		return (cross1 >= 0.0f && cross2 >= 0.0f && cross3 >= 0.0f) || (cross1 <= 0.0f && cross2 <= 0.0f && cross3 <= 0.0f);
	}

	/**
	 * 指定の座標が矩形の内側にあるか否か。
	 */
	public static boolean checkInnerPointWithAngleInDegrees(PointF point, RectEx rect, float degree)
	{
		// The degree value is folded into [0, 360) and converted to radians.
		float radian = DrUtMathUtility.radianFromDegree(degree);
		
		if (radian != 0.0f) {
			// 回転のための変換行列を得る。
			PointF rectCenter = DrUtMathUtility.centerOfRect(rect);
			// The point is rotated by the negative angle about the rect's centre. This brings it
			// into the rect's unrotated frame, where a plain containment test applies.
			Matrix transform = DrUtMathUtility.rotationWithAngleInRadians(-radian, rectCenter);
			point = IOSUtil.CGPointApplyAffineTransform(point, transform);
		}
		
		return IOSUtil.CGRectContainsPoint(rect, point);
	}

	/**
	 * 指定の座標が矩形の内側にあるか否か。
	 */
	public static boolean checkInnerPointWithAngleInRadians(PointF point, RectEx rect, float radian)
	{
		// Radians are folded into [0, 2π), so −π/2 gives the same rotation as 3π/2.
		radian = DrUtMathUtility.adjustRadian(radian);
	
		if (radian != 0.0f) {
			// 回転のための変換行列を得る。
			PointF rectCenter = DrUtMathUtility.centerOfRect(rect);
			Matrix transform = DrUtMathUtility.rotationWithAngleInRadians(-radian, rectCenter);
			point = IOSUtil.CGPointApplyAffineTransform(point, transform);
		}
		
		return IOSUtil.CGRectContainsPoint(rect, point);
	}

	/**
	 * 指定した角が鋭角(約5度未満)か否か。
	 */
	public static boolean checkAcutenessOfAngle(PointF point1, PointF point2, PointF point3)
	{
		// 重複
		if ( checkEquality( point1, point2, 5 ) ||
			 checkEquality( point2, point3, 5 ) ){
			// Neighbours that coincide at 5 digits leave no angle at point2, so the answer is
			// false.
			return false;
		}
		
		// 縮退
		if ( checkEquality( point1, point3, 5 ) ){
			// Ends that meet while the middle point differs form a fold-back of zero degrees,
			// which counts as sharp.
			return true;
		}
		
		// 角度の余弦を求めて、5度未満であれば true と判定する
		float angle = cosineOfAngle( point1, point2, point3 );
		
		// A cosine above the criterion means the angle at point2 is below about 5 degrees. A NaN
		// cosine compares as false.
		return  angle > CURVE_COSINE_CRITERION;
	}
	
	/**
	 * 指定した角の余弦。
	 */
	private static float cosineOfAngle(PointF point1, PointF point2, PointF point3)
	{
		// 二つのベクトルの角度に相当するコサイン値を得る
		double vector1x = point1.x - point2.x;
		double vector1y = point1.y - point2.y;
		double vector2x = point3.x - point2.x;
		double vector2y = point3.y - point2.y;
		// The product of the two arm lengths is computed in double with Math.hypot. A zero product
		// returns NaN, which checkAcutenessOfAngle treats as not sharp.
		double length = Math.hypot( vector1x, vector1y ) * Math.hypot( vector2x, vector2y );
		if ( length == 0.0 )
			return Float.NaN;
		// The dot product divided by the lengths is the cosine. For example, arms (1,0) and
		// (1,0.08) give about 0.99681, an angle of about 4.6 degrees, which is above the
		// criterion.
		double angle = (vector1x * vector2x + vector1y * vector2y) / length;
		return (float) angle;
	}
	
	// ---------------------------------------------------------------------
	// CGAffineTransform
	// ---------------------------------------------------------------------
	/**
	 * 変換行列の要素を a, b, c, d, tx, ty の順でfloat配列に置き変える。
	 */
	public static void checkTransform(Matrix transform, float[] compornents)
	{
		// The components are written in a, b, c, d, tx, ty order, so index 1 is MSKEW_Y and index
		// 2 is MSKEW_X. compornents must hold at least six elements, and the thread-local scratch
		// buffer is overwritten.
		float values[] = DrUtMathUtility.tempFloatArray();
		transform.getValues(values);
		
		compornents[0] = values[Matrix.MSCALE_X];
		compornents[1] = values[Matrix.MSKEW_Y];
		compornents[2] = values[Matrix.MSKEW_X];
		compornents[3] = values[Matrix.MSCALE_Y];
		compornents[4] = values[Matrix.MTRANS_X];
		compornents[5] = values[Matrix.MTRANS_Y];
	}

	/**
	 * 行列式
	 */
	public static float determinantOfTransform(Matrix transform)
	{
		// Only the 2×2 linear part enters the determinant; translation and perspective are
		// ignored. A scale of (2, 3) gives 6, and a mirror gives a negative value.
		float values[] = DrUtMathUtility.tempFloatArray();
		transform.getValues(values);
		
		float a = values[Matrix.MSCALE_X];
		float c = values[Matrix.MSKEW_X];
		float b = values[Matrix.MSKEW_Y];
		float d = values[Matrix.MSCALE_Y];
		
		return a * d - b * c;
	}
	
	/**
	 * 逆行列
	 */
	public static Matrix inversionOfTransform(Matrix transform)
	{
		float determinant = DrUtMathUtility.determinantOfTransform(transform);
		// Only an exact zero determinant counts as singular. In that case
		// IOSUtil.CGAffineTransformIdentity is returned instead of an inverse.
		if (determinant != 0.0f) {
			return IOSUtil.CGAffineTransformInvert(transform);
		} else {
			return IOSUtil.CGAffineTransformIdentity;
		}
	}

	/**
	 * 拡大・縮小のための変換行列を得る。
	 */
	public static Matrix scale(float sx, float sy, PointF pivotPoint)
	{
		Matrix matrix = new Matrix();
		// setScale with a pivot keeps pivotPoint fixed: scaling by 2 about (10,10) maps (11,10) to
		// (12,10).
		matrix.setScale(sx, sy, pivotPoint.x, pivotPoint.y);
		return matrix;
	}

	/**
	 * 回転のための変換行列を得る。
	 */
	public static Matrix rotationWithAngleInDegrees(float angleInDegrees, PointF pivotPoint)
	{
		Matrix matrix = new Matrix();
		// Matrix.setRotate takes degrees and rotates about the given pivot.
		matrix.setRotate(angleInDegrees, pivotPoint.x, pivotPoint.y);
		return matrix;
	}

	/**
	 * 回転のための変換行列を得る。
	 */
	public static Matrix rotationWithAngleInRadians(float angleInRadians, PointF pivotPoint)
	{
		// Radians are converted without folding, so angles beyond 2π pass through unchanged.
		float angleInDegrees = (float) Math.toDegrees(angleInRadians);
		return DrUtMathUtility.rotationWithAngleInDegrees(angleInDegrees, pivotPoint);
	}

	/**
	 * 拡大・縮小の後の矩形を得る。
	 */
	public static RectEx applyScaleToRect(RectEx rect, float scaleX, float scaleY, PointF anchor)
	{
		// The origin is scaled about the anchor and the size is scaled directly. For example, rect
		// (10,10,20,20) scaled 2× about (0,0) gives (20,20,40,40), while about (10,10) the origin
		// stays where it is. Negative factors give a negative width or height, which is not
		// normalised.
		RectEx scaledRect = new RectEx();
		
		// 比率に従って矩形を計算
		scaledRect.x = (rect.x - anchor.x) * scaleX + anchor.x;
		scaledRect.y = (rect.y - anchor.y) * scaleY + anchor.y;
		scaledRect.width = rect.width * scaleX;
		scaledRect.height = rect.height * scaleY;
	
		return scaledRect;
	}

	/**
	 * 回転に応じた点の移動量を求める。
	 */
	public static PointF pointOffsetByRotationWithAngleInDegrees(double angleInDegrees, PointF pivotPoint, PointF targetPoint)
	{
		// 角度をラジアンに変換
		double radian = Math.toRadians(angleInDegrees);
		// Degrees go through Math.toRadians without folding.
		return DrUtMathUtility.pointOffsetByRotationWithAngleInRadians(radian, pivotPoint, targetPoint);
	}

	/**
	 * 回転に応じた点の移動量を求める。
	 */
	public static PointF pointOffsetByRotationWithAngleInRadians(double angleInRadians, PointF pivotPoint, PointF targetPoint)
	{
		// ターゲットと中心点間の座標差を求める。
		double deltaX = targetPoint.x - pivotPoint.x;
		double deltaY = targetPoint.y - pivotPoint.y;
		
		// 弦の長さを求める。
		double radian = angleInRadians / 2;
		// The chord for turning a point at distance r by angle θ has length 2r·sin(θ/2). base is
		// 2·sin(θ/2), and arc multiplies it by r.
		double base = Math.sin( radian ) * 2;
		double hypotenuse = Math.hypot( deltaX, deltaY );
		double arc = base * hypotenuse;
		
		// 2点間の角度に回転角の半分を加える。
		double angle = Math.atan2( deltaY, deltaX ) + radian;
		
		// 角度を使用して座標を修正
		double targetX = -1 * Math.sin( angle ) * arc;
		// The chord is perpendicular to the bisector of the start and end radii, so (−sin, cos) of
		// the start angle plus θ/2 gives its direction. The result is an offset, not a position.
		// For example, pivot (0,0), target (1,0) and θ = π/2 give base √2, angle π/4 and offset
		// (−1, 1), which moves the target to (0,1).
		double targetY = Math.cos( angle ) * arc;
		
		return new PointF((float)targetX, (float)targetY);
	}

	/**
	 * 四角の左上座標を基準にした座標データを、
	 * 四角の中心軸を基点にしたデータに変更する。
	 * 座標系は変わらない。
	 * @param		rect			矩形
	 * @return		中心軸を基準にした領域
	 */
	public static RectEx centerBaseBoundsFromOriginBaseBoundsInDegrees(RectEx rect, float angle, float scale)
	{
		// A rect that IOSUtil.CGRectIsNull accepts returns null, and a zero angle returns the same
		// rect object, not a copy.
		if (IOSUtil.CGRectIsNull(rect)) {
			return null;
		}
		
		if (angle == 0.0f) {
			return rect;
		}

		// 矩形の幅と高さの半分に相当する座標値群。
		float halfWidth, halfHeight;
		// The pivot is the rect's scaled centre, measured from its own origin: (w·s/2, h·s/2).
		halfWidth = rect.width * scale/2.0f;
		halfHeight = rect.height * scale/2.0f;
		          
		// 回転のための変換行列を取得
		Matrix transform = new Matrix();
		// Rotating the local origin (0,0) about that pivot shows where the rect's origin corner
		// moves. For a 10×10 rect at scale 1 and 90 degrees, the pivot (5,5) maps (0,0) to (10,0).
		transform.setRotate(angle, halfWidth, halfHeight);

		// 次に、回転後の矩形の原点を計算する。
		final PointF point = new PointF(0f, 0f);
		// The thread-local scratch buffer holds the single mapped point. The point local only
		// supplies the starting (0,0).
		float points[] = DrUtMathUtility.tempFloatArray();
		points[0] = point.x;
		points[1] = point.y;
		transform.mapPoints(points, 0, points, 0, 1);

		// 原点の移動量だけ矩形をずらす。
		RectEx newRect = new RectEx( rect );
		// Subtracting the corner's shift moves the stored origin against the rotation; in the
		// example above, x decreases by 10. Width and height are copied unchanged.
		newRect.x = newRect.x - points[0];
		newRect.y = newRect.y - points[1];
		
		// 位置を移動し、四角の中心座標を基準にした領域に変更。
		return newRect;
	}

	/**
	 * 四角の左上座標を基準にした座標データを、
	 * 四角の中心軸を基点にしたデータに変更する。
	 * 座標系は変わらない。
	 * @param		rect			矩形
	 * @return		中心軸を基準にした領域
	 */
	public static RectEx centerBaseBoundsFromOriginBaseBoundsInRadians(RectEx rect, float angle, float scale)
	{
		// Radians are folded into [0, 360) degrees first, so a tiny negative angle becomes just
		// under 360 and does not take the zero shortcut.
		float angleInDegrees = degreeFromRadian(angle);
		return centerBaseBoundsFromOriginBaseBoundsInDegrees(rect, angleInDegrees, scale);
	}

	/**
	 * 四角の中心軸を基点にしたデータを、
	 * 四角の左上座標を基準にした座標データに変更する。
	 * 座標系は変わらない。
	 * @param		rect			矩形
	 * @return		左上座標を基準にした領域
	 */
	public static RectEx originBaseBoundsFromCenterBaseBoundsInDegrees(RectEx rect, float angle, float scale)
	{
		if (IOSUtil.CGRectIsNull(rect)) {
			return null;
		}
		// As in the centre-based conversion, a null rect gives null and a zero angle returns the
		// same object.
		if (angle == 0.0f) {
			return rect;
		}
		
		// 矩形の幅と高さの半分に相当する座標値群。
		float halfWidth, halfHeight;
		halfWidth = rect.width * scale/2.0f;
		halfHeight = rect.height * scale/2.0f;

		// 回転のための変換行列を取得
		Matrix transform = new Matrix();
		transform.setRotate(angle, halfWidth, halfHeight);
		
		// 次に、回転後の矩形の原点を計算する。
		final PointF point = new PointF(0f, 0f);
		float points[] = DrUtMathUtility.tempFloatArray();
		points[0] = point.x;
		points[1] = point.y;
		transform.mapPoints(points, 0, points, 0, 1);
		
		// 原点の移動量だけ矩形をずらす。
		RectEx newRect = new RectEx( rect );
		// This is the inverse of the centre-based conversion: the same corner shift is added back.
		// Applying both with the same angle and scale restores the original origin.
		newRect.x = newRect.x + points[0];
		newRect.y = newRect.y + points[1];
		
 		// 位置を移動し、四角の左上座標を基準にした領域に変更。
		return newRect;
	}

	/**
	 * 四角の中心軸を基点にしたデータを、
	 * 四角の左上座標を基準にした座標データに変更する。
	 * 座標系は変わらない。
	 * @param		rect			矩形
	 * @return		左上座標を基準にした領域
	 */
	public static RectEx originBaseBoundsFromCenterBaseBoundsInRadians(RectEx rect, float angle, float scale)
	{
		// The angle is folded into [0, 360) degrees before delegating.
		float angleInDegrees = degreeFromRadian(angle);
		return originBaseBoundsFromCenterBaseBoundsInDegrees(rect, angleInDegrees, scale);
	}

	// ---------------------------------------------------------------------
	// 変換行列
	// ---------------------------------------------------------------------
	/**
	 * 変形補助のための変換行列を求める。
	 */
	public static Matrix transformFromRect(RectEx rect1, RectEx rect2)
	{
		// A null rect on either side returns IOSUtil's identity.
		if (IOSUtil.CGRectIsNull(rect1) || IOSUtil.CGRectIsNull(rect2)) {
			return IOSUtil.CGAffineTransformIdentity;
		}
		
		// 矩形の中心点を得る。
		float cx1 = IOSUtil.CGRectGetMidX(rect1);
		float cy1 = IOSUtil.CGRectGetMidY(rect1);
		float cx2 = IOSUtil.CGRectGetMidX(rect2);
		float cy2 = IOSUtil.CGRectGetMidY(rect2);
		
		// 拡大縮小の比較
		float xZoomed = 1.0f;
		// A zero source width or height leaves that axis unscaled, which avoids dividing by zero.
		if (rect1.width != 0.0f) {
			xZoomed = rect2.width / rect1.width;
		}
		float yZoomed = 1.0f;
		if (rect1.height != 0.0f) {
			yZoomed = rect2.height / rect1.height;
		}
		
		// 変換を取得
		Matrix transform = new Matrix();
		// When neither axis is scaled, only the centres are aligned. Identical centres leave a
		// fresh identity matrix.
		if (xZoomed == 1.0f && yZoomed == 1.0f) {
			// スケールが等しい場合、平行移動のみ対応
			if (cx1 != cx2 || cy1 != cy2) {
				// 位置が異なる場合、位置合わせを行う
				transform.setTranslate(cx2 - cx1, cy2 - cy1);
			}
		} else {
			// Points are shifted by −centre1, then scaled, then moved to centre2, because
			// preTranslate and preScale apply before the outer translate. Mapping (0,0,10,10) to
			// (20,20,40,20) gives scales 4 and 2 and maps (0,0) to (20,20).
			transform.setTranslate(cx2, cy2);
			transform.preScale(xZoomed, yZoomed);
			transform.preTranslate(-cx1, -cy1);
		}
		
		return transform;
	}

	// ---------------------------------------------------------------------
	// 座標系
	// ---------------------------------------------------------------------
	/**
	 * 矩形の幅と高さをスワップする
	 */
	public static RectEx switchWidthAndHeightOfRect(RectEx rect)
	{
		// 出力判定
		if (IOSUtil.CGRectIsNull(rect)) {
			// Null input returns IOSUtil.CGRectNull.
			return IOSUtil.CGRectNull;
		}
		
		// 高さと幅と中心点の取得
		float offsetWidthForResize = rect.width/2.0f;
		float offsetHeightForResize = rect.height/2.0f;
		// The origin moves by (w−h)/2 in x and (h−w)/2 in y, so the centre stays fixed. For
		// example, (0,0,10,4) becomes (3,−3,4,10), still centred at (5,2).
		float offsetXForResize = rect.x + offsetWidthForResize - offsetHeightForResize;
		float offsetYForResize = rect.y + offsetHeightForResize - offsetWidthForResize;
		
		// 中心点を基準にして、幅と高さを入れ替え。
		return IOSUtil.CGRectMake(offsetXForResize, offsetYForResize, rect.height, rect.width);
	}

	// ---------------------------------------------------------------------
	// ベクトル計算
	// ---------------------------------------------------------------------
	/**
	 * ベクトルの内積を求める。
	 */
	public static float dotProductOfVector(PointF vector1, PointF vector2)
	{
		return vector1.x * vector2.x + vector1.y * vector2.y;
	}

	/**
	 * ベクトルの外積を求める。
	 */
	public static float crossProductOfVector(PointF vector1, PointF vector2)
	{
		// Positive when vector2 lies counterclockwise from vector1 with y pointing up. For
		// example, (1,0)×(0,1) = 1.
		return vector1.x * vector2.y - vector1.y * vector2.x;
	}

	/**
	 * ベクトルの角度を求める。
	 */
	public static float angleInDegreesMadeByVector(PointF vector1, PointF vector2)
	{
		// ベクトルのなす角をラジアンで求める
		float radian = angleInRadiansMadeByVector(vector1, vector2);
		
		// 度数法に変換
		if (radian >= 0) {
			// The sign is handled outside the folding: degreeFromRadian alone would map −π/4 to
			// 315. Instead, the magnitude is converted and negated, giving −45.
			return degreeFromRadian(radian);
		} else {
			return - degreeFromRadian(-radian);
		}
	}

	/**
	 * ベクトルの角度を求める。
	 */
	public static float angleInRadiansMadeByVector(PointF vector1, PointF vector2)
	{
		// ２つのベクトルの外積と内積を求める
		float cross = crossProductOfVector(vector1, vector2);
		// Parallel and perpendicular vectors return exact constants. Otherwise atan2(cross, dot)
		// gives the signed angle in (−π, π]: (1,0) to (1,−1) gives −π/4. A zero-length vector
		// makes both products 0 and returns 0.
		float dot = dotProductOfVector(vector1, vector2);
	
		// ベクトルのなす角を求める
		if (cross == 0.0f) {
			// ベクトルが平行である場合
			return dot >= 0.0f ? 0.0f : M_PI;
		} else if (dot == 0.0) {
			// ベクトルが直交している場合
			return cross >= 0.0f ? M_PI / 2.0f : - M_PI / 2.0f;
		} else {
			// ベクトルの角度を求める。
			return (float)Math.atan2(cross, dot);
		}
	}

	/**
	 * ベクトルの角度を求める。
	 */
	public static float angleInDegreesMadeByPoints(PointF point1, PointF point2, PointF point3)
	{
		// Both vectors start at point2, the vertex. The angle is signed from the point1 arm toward
		// the point3 arm, in degrees within (−180, 180].
		PointF vector1 = IOSUtil.CGPointMake(point1.x - point2.x, point1.y - point2.y);
		PointF vector2 = IOSUtil.CGPointMake(point3.x - point2.x, point3.y - point2.y);
		return angleInDegreesMadeByVector( vector1, vector2 );
	}

	/**
	 * ベクトルの角度を求める。
	 */
	public static float angleInRadiansMadeByPoints(PointF point1, PointF point2, PointF point3)
	{
		// Radian form of the vertex angle, using the same vectors based at point2.
		PointF vector1 = IOSUtil.CGPointMake(point1.x - point2.x, point1.y - point2.y);
		PointF vector2 = IOSUtil.CGPointMake(point3.x - point2.x, point3.y - point2.y);
		return angleInRadiansMadeByVector( vector1, vector2 );
	}

	/**
	 * 円周上の角度に対応する点を求める
	 */
	public static PointF pointOnCircleWithCenterInDegrees(PointF center, float radius, double degree)
	{
		double radian = Math.toRadians(degree);
		return pointOnCircleWithCenterInRadians(center, radius, radian);
	}

	/**
	 * 円周上の角度に対応する点を求める
	 */
	public static PointF pointOnCircleWithCenterInRadians(PointF center, float radius, double radian)
	{
		// The angle is measured from +x toward +y. Radius 2 at 90 degrees about (1,1) gives about
		// (1,3).
		float cx = (float) Math.cos(radian);
		float cy = (float) Math.sin(radian);
	
		float x = center.x + radius * cx;
		float y = center.y + radius * cy;
	
		return IOSUtil.CGPointMake(x, y);
	}

	// ---------------------------------------------------------------------
	// 楕円
	// ---------------------------------------------------------------------
	/**
	 * 楕円の円周上の角度に対応する点を求める
	 */
	public static PointF pointOnEllipseWithCenterInDegrees(PointF center, float radiusA, float radiusB, double degree)
	{
		double radian = Math.toRadians(degree);
		return pointOnEllipseWithCenterInRadians(center, radiusA, radiusB, radian);
	}

	/**
	 * 楕円の円周上の角度に対応する点を求める
	 */
	public static PointF pointOnEllipseWithCenterInRadians(PointF center, float radiusA, float radiusB, double radian)
	{
		// The requested angle is turned into the parametric angle that puts the returned point on
		// the ray at that angle from the centre: tan t = (a/b)·tan θ, built as atan2(a·sin θ,
		// b·cos θ). Products that are exactly zero take fixed axis angles instead of atan2.
		double bs = radiusA * Math.sin(radian);
		double as = radiusB * Math.cos(radian);
		double newRadian = 0;
		if ( bs == 0.0 ){
			if ( as >= 0.0 ){
				newRadian = 0;
			} else {
				newRadian = M_PI;
			}
		} else if ( as == 0.0 ){
			if ( bs >= 0.0 ){
				newRadian = M_PI/2;
			} else {
				newRadian = -M_PI/2;
			}
		} else {
			newRadian = Math.atan2( bs, as );
		}
	
		// ラジアン考慮して、点を得る。
		float as2 = radiusA * (float) Math.cos(newRadian);
		float bs2 = radiusB * (float) Math.sin(newRadian);
	
		float x = center.x + as2;
		float y = center.y + bs2;
	
		return IOSUtil.CGPointMake(x, y);
	}

	/**
	 * 楕円の特定の点座標をもとに3次方程式で楕円の半径の値を求める。
	 * 半径の変化量が0の軸がある場合は別途計算する。
	 * @param centerPoint			楕円の中心
	 * @param arcPoint				楕円が通る任意の点の座標
	 * @param originalRadiusA		元の楕円のX軸方向の半径
	 * @param originalRadiusB		元の楕円のY軸方向の半径
	 * @param modifiedRadiusA		変形後の楕円のX軸方向の半径
	 * @param modifiedRadiusB		変形後の楕円のY軸方向の半径
	 * @return						arcPointを通る楕円の新しい半径を表すPointFを返す。(x:X軸方向の半径、y:Y軸方向の半径)
	 */
	public static PointF checkMorphedEllipseRadiuses(PointF centerPoint, PointF arcPoint, float originalRadiusA, float originalRadiusB, float modifiedRadiusA, float modifiedRadiusB)
	{
		// 楕円の特定の点arcPointの座標(centerPointからの相対座標)
		float arcX = arcPoint.x - centerPoint.x;
		float arcY = arcPoint.y - centerPoint.y;
		
		// 変形前後の半径の差
		float deltaRadiusA = modifiedRadiusA - originalRadiusA;
		float deltaRadiusB = modifiedRadiusB - originalRadiusB;
		
		// When both radii change, the new radii are written as modifiedRadius − delta·t, so t = 0
		// keeps the modified radii and t = 1 restores the originals. The coefficients b, q and c
		// of a quartic in t − mid are built from w = arcX/ΔA, z = arcY/ΔB, h = mA/ΔA and k =
		// mB/ΔB.
		if ( deltaRadiusA != 0.0f && deltaRadiusB != 0.0f ){
			double w = arcX / deltaRadiusA;
			double sqrOfW = w * w;
			double h = modifiedRadiusA / deltaRadiusA;
			double z = arcY / deltaRadiusB;
			double sqrOfZ = z * z;
			double k = modifiedRadiusB / deltaRadiusB;
			double hk = h - k;
			double sqrOfHk = hk * hk;
			double sum = sqrOfW + sqrOfZ;
			double b = sum + sqrOfHk / 2.0;
			double q = (sqrOfW - sqrOfZ) * hk;
			double c = (sum - sqrOfHk / 4.0) * sqrOfHk;
			double mid = (h + k) / 2.0;
			
			// 3次の分解方程式の解を求める
			double root = -b / 3.0;
			double p = root * root - c / 3.0;
			double r = (((root + b) * root + c) * root + b * c - q * q) / 2.0;
			if ( r != 0.0 ){
				double disc = r * r - p * p * p;
				if ( disc > 0.0 ){
					double cubeRoot = Math.copySign( Math.cbrt( Math.abs( r ) + Math.sqrt( disc )), r );
					root -= cubeRoot + p / cubeRoot;
				} else {
					double sqrtP = Math.sqrt( p );
					root += sqrtP * 2.0 * Math.cos( Math.acos( -Math.copySign( Math.min( Math.abs( r / ( p * sqrtP )), 1.0 ), r )) / 3.0 );
				}
			}
			
			// 4次方程式の解から半径の比率を求める
			double u = b + root;
			double v;
			double sqrtU;
			// A u near zero would make 2q/√u blow up. Below 1e-14, v is taken as 2·√(root² + c)
			// and √u is treated as 0.
			if ( u < 1e-14 ){
				v = Math.sqrt( root * root + c ) * 2.0;
				sqrtU = 0.0;
			} else {
				sqrtU = Math.sqrt( u );
				v = q * 2.0 / sqrtU;
			}
			double base = b - root;
			double plus = base + v;
			double minus = base - v;
			double t;
			// Each of plus and minus that is not negative gives a candidate. When both qualify,
			// the larger bracket is kept, which means the smaller t. When both are negative, t
			// falls back to mid − √u/2.
			if ( plus < 0.0 && minus < 0.0 ){
				t = mid - sqrtU / 2.0;
			} else {
				t = mid - ( plus < 0.0 ? Math.sqrt( minus ) + sqrtU
						: minus < 0.0 ? Math.sqrt( plus ) - sqrtU : Math.max( Math.sqrt( plus ) - sqrtU, Math.sqrt( minus ) + sqrtU )) / 2.0;
			}
			// The returned radii are mA − ΔA·t and mB − ΔB·t, with x for the X radius and y for
			// the Y radius.
			return new PointF( (float) ( modifiedRadiusA - deltaRadiusA * t ), (float) ( modifiedRadiusB - t * deltaRadiusB ));
		}
		// When at least one radius is unchanged, an unchanged radius keeps its original value and
		// a changed one is solved from x²/A² + y²/B² = 1. For example, original A 10, arcX 6 and
		// arcY 4 give B = 4/√(1 − 0.36) = 5. A point at or beyond the kept radius gives an
		// infinite or NaN result.
		float radiusA = deltaRadiusA == 0.0f ? originalRadiusA : Math.abs( arcX ) / ( float ) Math.sqrt( 1.0 - Math.pow( arcY / originalRadiusB, 2.0 ));
		float radiusB = deltaRadiusB == 0.0f ? originalRadiusB : Math.abs( arcY ) / ( float ) Math.sqrt( 1.0 - Math.pow( arcX / originalRadiusA, 2.0 ));
		return new PointF( radiusA, radiusB );
	}

	// ---------------------------------------------------------------------
	// リソース変更
	// ---------------------------------------------------------------------
	/**
	 * 矩形配列をリサイズする。
	 */
	public static Object resizeRectArray(Object rectArray, float width, float height)
	{
		// 弾く
		if (rectArray == null) {
			return null;	// はじく
		}
		
		// 判定の必要なし
		if (width <= -3.0f && height <= -3.0f) {
			// Width and height both −3 or less mean keep both axes, so the input object itself
			// comes back unchanged.
			return rectArray;
		}
		
		// チェック
		if (!DrAcRectArray.checkRectArray(rectArray)) {
			// Failing DrAcRectArray.checkRectArray is logged and returns null.
			DrUtLogger.error(0, null);
			return null;
		}
		
		// 個数判定
		int count = DrAcRectArray.count(rectArray);
		if (count == 0) {
			// An empty array returns a new empty rect array, not the input.
			return DrAcRectArray.newRectArray();
		}
		
		// 新しい矩形配列を作成する。
		Object resizedRectArray = DrAcRectArray.newRectArrayWithCapacity(count);
		// When both sizes are positive, each rect is replaced by one of exactly that size, centred
		// on the old rect's centre. For example, (0,0,10,10) with 4×6 becomes (3,2,4,6).
		if (width > 0.0f && height > 0.0f) {
			float halfWidth = width/2.0f;
			float halfHeight = height/2.0f;
			
			for (int i = 0; i < count; i++) {
				RectEx rect = DrAcRectArray.rectAtIndex(i, rectArray);
				float midX = IOSUtil.CGRectGetMidX(rect);
				float midY = IOSUtil.CGRectGetMidY(rect);
				rect = IOSUtil.CGRectMake(midX - halfWidth, midY - halfHeight, width, height);
				DrAcRectArray.addRect(rect, resizedRectArray);
			}
		} else {
			// Otherwise each axis is read by range: −3 or less keeps each rect's own edge; (−3,
			// −2] takes the smallest size; (−2, −1] the mean; (−1, 0] the largest; a positive
			// value on one axis is used as given. The accumulator starts at +MAX, 0 or −MAX to
			// match.
			boolean width_keep = false;
			boolean width_min = false;
			boolean width_sum = false;
			boolean width_max = false;
			boolean height_keep = false;
			boolean height_min = false;
			boolean height_sum = false;
			boolean height_max = false;
			
			// 幅
			if (width <= -3.0f) {
				width_keep = true;
			} else if (width <= -2.0f) {
				width_min = true;
				width = Float.MAX_VALUE;
			} else if (width <= -1.0f) {
				width_sum = true;
				width = 0.0f;
			} else if (width <= 0.0f) {
				width_max = true;
				width = -Float.MAX_VALUE;
			}
			
			// 高さ
			if (height <= -3.0f) {
				height_keep = true;
			} else if (height <= -2.0f) {
				height_min = true;
				height = Float.MAX_VALUE;
			} else if (height <= -1.0f) {
				height_sum = true;
				height = 0.0f;
			} else if (height <= 0.0f) {
				height_max = true;
				height = -Float.MAX_VALUE;
			}
			
			// 元の矩形を使うか否か
			boolean capture = width_keep || height_keep;
			// Centres are saved in index order during the first pass, so the second pass can place
			// each new rect around its own centre.
			PointArray centerPoints = DrAcPointArray.newPointArrayWithCapacity(count);
			
			// 条件を満たす値を抽出
			for (int i = 0; i < count; i++) {
				RectEx rect = DrAcRectArray.rectAtIndex(i, rectArray);
				PointF point = IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(rect), IOSUtil.CGRectGetMidY(rect));
				DrAcPointArray.addPoint(point, centerPoints);
				if (width_min) {
					if (width > rect.width) {
						width = rect.width;
					}
				} else if (width_sum) {
					width += rect.width;
				} else if (width_max) {
					if (width < rect.width) {
						width = rect.width;
					}
				}
				if (height_min) {
					if (height > rect.height) {
						height = rect.height;
					}
				} else if (height_sum) {
					height += rect.height;
				} else if (height_max) {
					if (height < rect.height) {
						height = rect.height;
					}
				}
			}
			
			// 個数で割る
			if (width_sum) {
				// The sum divided by count is the mean; count is non-zero because the empty case
				// returned earlier.
				width /= count;
			}
			if (height_sum) {
				height /= count;
			}
			
			// 矩形の範囲を決定
			float halfWidth = width/2.0f;
			float halfHeight = height/2.0f;
			// Each new rect is centred on its old centre. For example, rects of 10×4 and 20×8,
			// with width −2 (smallest) and height −0.5 (largest), both become 10×8.
			for (int i = 0; i < count; i++) {
				RectEx rect;
				if (capture) {
					rect = DrAcRectArray.rectAtIndex(i, rectArray);
				} else {
					// When no axis is kept, rect is only a placeholder. Its fields are read only
					// under width_keep or height_keep, and either one sets capture.
					rect = IOSUtil.CGRectNull;
				}
				PointF point = DrAcPointArray.pointAtIndex(i, centerPoints);
				
				float rectX = point.x - halfWidth;
				float rectY = point.y - halfHeight;
				float rectWidth = width;
				float rectHeight = height;
				// A kept axis copies the old origin and size on that axis, replacing the centred
				// values computed above.
				if (width_keep) {
					rectX = rect.x;
					rectWidth = rect.width;
				}
				if (height_keep) {
					rectY = rect.y;
					rectHeight = rect.height;
				}
				rect = IOSUtil.CGRectMake(rectX, rectY, rectWidth, rectHeight);
				DrAcRectArray.addRect(rect, resizedRectArray);
			}
		}
		
		return resizedRectArray;
	}

	/**
	 * 矩形群をリサイズする。
	 */
	public static <T>Map<T,RectEx> resizeRects(Map<T,RectEx> rects, float width, float height)
	{
		// 弾く
		if (rects == null) {
			return null;
		}
		
		// 判定の必要なし
		if (width <= -3.0f && height <= -3.0f) {
			// When both values are −3 or less, the input map itself is returned; from here on the
			// result is a new HashMap.
			return rects;
		}
		
		// 個数判定
		int count = rects.size();
		if (count == 0) {
			// An empty map gives a new, empty HashMap.
			return new HashMap<T,RectEx>();
		}
		
		// 新しい矩形群を作成する。
		Map<T,RectEx> resizedRects = new HashMap<T,RectEx>();
		if (width > 0.0f && height > 0.0f) {
			float halfWidth = width/2.0f;
			float halfHeight = height/2.0f;
			
			for (T t : rects.keySet()) {
				Object target = rects.get(t);
				// The instanceof test skips null values, so those keys are absent from the result.
				if (target instanceof RectEx) {
					RectEx rect = (RectEx)target;
					float midX = IOSUtil.CGRectGetMidX(rect);
					float midY = IOSUtil.CGRectGetMidY(rect);
					rect = IOSUtil.CGRectMake(midX - halfWidth, midY - halfHeight, width, height);
					resizedRects.put(t, rect);
				}
			}
		} else {
			boolean width_keep = false;
			boolean width_min = false;
			boolean width_sum = false;
			boolean width_max = false;
			boolean height_keep = false;
			boolean height_min = false;
			boolean height_sum = false;
			boolean height_max = false;
			
			// 幅
			if (width <= -3.0f) {
				width_keep = true;
			} else if (width <= -2.0f) {
				width_min = true;
				width = Float.MAX_VALUE;
			} else if (width <= -1.0f) {
				width_sum = true;
				width = 0.0f;
			} else if (width <= 0.0f) {
				width_max = true;
				width = -Float.MAX_VALUE;
			}
			
			// 高さ
			if (height <= -3.0f) {
				height_keep = true;
			} else if (height <= -2.0f) {
				height_min = true;
				height = Float.MAX_VALUE;
			} else if (height <= -1.0f) {
				height_sum = true;
				height = 0.0f;
			} else if (height <= 0.0f) {
				height_max = true;
				height = -Float.MAX_VALUE;
			}
			
			// 元の矩形を使うか否か
			boolean capture = width_keep || height_keep;
			Map<T,PointF> centerPoints = new HashMap<T,PointF>();
			
			// 条件を満たす値を抽出
			int valid_count = 0;
			for (T t : rects.keySet()) {
				Object target = rects.get(t);
				if (target instanceof RectEx) {
					RectEx rect = (RectEx)target;
					PointF point = IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(rect), IOSUtil.CGRectGetMidY(rect));
					centerPoints.put(t, point);
					if (width_min) {
						if (width > rect.width) {
							width = rect.width;
						}
					} else if (width_sum) {
						width += rect.width;
					} else if (width_max) {
						if (width < rect.width) {
							width = rect.width;
						}
					}
					if (height_min) {
						if (height > rect.height) {
							height = rect.height;
						}
					} else if (height_sum) {
						height += rect.height;
					} else if (height_max) {
						if (height < rect.height) {
							height = rect.height;
						}
					}
					valid_count ++;
				}
			}
			
			// 個数で割る
			if (width_sum && valid_count > 0) {
				width /= valid_count;
			}
			if (height_sum && valid_count > 0) {
				height /= valid_count;
			}
			
			// 矩形の範囲を決定
			float halfWidth = width/2.0f;
			float halfHeight = height/2.0f;
			// Iterating centerPoints instead of rects keeps keys with null values out of this
			// pass, so rects.get(t) under capture always yields a rect.
			for (T t : centerPoints.keySet()) {
				RectEx rect;
				if (capture) {
					rect = rects.get(t);
				} else {
					rect = IOSUtil.CGRectNull;
				}
				PointF point = centerPoints.get(t);
				
				float rectX = point.x - halfWidth;
				float rectY = point.y - halfHeight;
				float rectWidth = width;
				float rectHeight = height;
				if (width_keep) {
					rectX = rect.x;
					rectWidth = rect.width;
				}
				if (height_keep) {
					rectY = rect.y;
					rectHeight = rect.height;
				}
				rect = IOSUtil.CGRectMake(rectX, rectY, rectWidth, rectHeight);
				resizedRects.put(t, rect);
			}
		}
		
		return resizedRects;
	}

	// ---------------------------------------------------------------------
	// スケール値
	// ---------------------------------------------------------------------
	/**
	 * スナップ位置の座標値からスケール値を求める。
	 * @param snapPositionValue		スナップ位置の座標値
	 * @param positonValue			現在の座標値
	 * @param pivotPositonValue		基点の座標値
	 * @return						スケール値。求められない場合はNaN
	 */
	public static double scaleValueForSnapPositionValue(double snapPositionValue, double positonValue, double pivotPositonValue)
	{
		// A current value within 6-digit tolerance of the pivot would make the divisor near zero,
		// so NaN is logged and returned. Otherwise the scale is the ratio of distances from the
		// pivot: snap 30, current 20 and pivot 10 give 2.
		if (DrUtMathUtility.checkEquality(positonValue, pivotPositonValue, 6)) {
			DrUtLogger.error(0, null);
			return Double.NaN;
		} else {
			return (snapPositionValue - pivotPositonValue) / (positonValue - pivotPositonValue);
		}
	}

	/**
	 * 指定した割り振りに従って、リサイズの倍率を求める。
	 * @param rect					目標とする外接矩形
	 * @param angle					目標とする外接矩形の角度(単位:deg)
	 * @param snapPosition			指定位置
	 * @param snapPositionValue		スナップにおける座標値
	 * @param pivotPositonValue		基点(xなら基点x座標値、yなら基点y座標値)
	 * @param isXAxisSwitchedwithYAxis	X軸とY軸を入れ替えるかどうか。
	 * @return						リサイズの倍率を返す。求められない場合はNaN。
	 */
	public static double resizeValueForRect(RectEx rect, double angle, int snapPosition, double snapPositionValue, double pivotPositonValue, boolean isXAxisSwitchedwithYAxis)
	{
		// Positions above 5 are logged and give NaN. Positions 0 and 1 use x through a rotated
		// corner, 2 uses the centre x, 3 and 4 use y through a corner, and 5 reaches the defaults.
		if (snapPosition > 5) {
			DrUtLogger.error(0, null);
			return Double.NaN;
		}
		
		// 変数
		double rotate = Math.toRadians(angle);
		int quartile;
		// The angle in degrees is sorted into eight 45-degree bands whose edges switch between
		// inclusive and exclusive: 45 falls in band 0 and 225 in band 4. Anything negative, or 315
		// and above, lands in band 7.
		if (angle >= 0.0 && angle <= 45.0) {
			// 0度 ~ 45度
			quartile = 0;
		} else if (angle > 45.0 && angle < 90.0) {
			// 45度 ~ 90度
			quartile = 1;
		} else if (angle >= 90.0 && angle < 135.0) {
			// 90度 ~ 135度
			quartile = 2;
		} else if (angle >= 135.0 && angle < 180.0) {
			// 135度 ~ 180度
			quartile = 3;
		} else if (angle >= 180.0 && angle <= 225.0) {
			// 180度 ~ 225度
			quartile = 4;
		} else if (angle > 225.0 && angle < 270.0) {
			// 225度 ~ 270度
			quartile = 5;
		} else if (angle >= 270.0 && angle < 315.0) {
			// 270度 ~ 315度
			quartile = 6;
		} else {
			// それ以外
			quartile = 7;
		}
		double cx  = IOSUtil.CGRectGetMidX(rect);
		double cy  = IOSUtil.CGRectGetMidY(rect);
		double halfWidth = rect.width / 2.0;
		double halfHeight = rect.height / 2.0;
		
		// Sine and cosine come from the exact angle. The band only chooses which corner and which
		// correction terms are used.
		double sinTheta = Math.sin(rotate);
		double cosTheta = Math.cos(rotate);
		
		// 回転後のスナップ位置の座標値を求める
		double snapPoint;
		double offset;
		float edge;
		switch (snapPosition) {
		// Positions 0 and 1 take the rotated x of one corner: x' = (cornerX − cx)·cos − (cornerY −
		// cy)·sin + cx. The band picks the corner; for example, position 0 in bands 0–1 uses
		// (minX, maxY).
		case 0:
			switch (quartile) {
			case 0:
			case 1:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			case 2:
			case 3:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			case 4:
			case 5:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			default:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			}
			snapPoint = offset - (edge - cy) * sinTheta + cx;
			break;
		case 1:
			switch (quartile) {
			case 0:
			case 1:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			case 2:
			case 3:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			case 4:
			case 5:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			default:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			}
			snapPoint = offset - (edge - cy) * sinTheta + cx;
			break;
		case 2:
			snapPoint = cx;
			break;
		// Positions 3 and 4 take the rotated y of one corner: y' = (cornerX − cx)·sin + (cornerY −
		// cy)·cos + cy.
		case 3:
			switch (quartile) {
			case 0:
			case 1:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			case 2:
			case 3:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			case 4:
			case 5:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			default:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			}
			snapPoint = offset + (edge - cy) * cosTheta + cy;
			break;
		case 4:
			switch (quartile) {
			case 0:
			case 1:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			case 2:
			case 3:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			case 4:
			case 5:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			default:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			}
			snapPoint = offset + (edge - cy) * cosTheta + cy;
			break;
		default:
			snapPoint = cy;
			break;
		}
		
		// 値が等しい場合、レートは計算しない。
		if (DrUtMathUtility.checkEquality(snapPoint, pivotPositonValue, 6)) {
			return Double.NaN;
		}
		
		// 基点を挟んで反対側にある場合、値を反転する。
		boolean isPivotInversion = false;
		// When the pivot lies between the rotated snap point and the requested value, the two
		// differences have opposite signs. The requested value is then mirrored through the pivot,
		// and the sign is restored at the end. For example, pivot 10, snap point 20 and requested
		// 4 become 16.
		if ( ( pivotPositonValue - snapPoint ) * ( pivotPositonValue - snapPositionValue ) < 0 ){
			isPivotInversion = true;
			snapPositionValue = (pivotPositonValue * 2) - snapPositionValue;
		}
		
		// 分子を得る。
		double numerator = snapPositionValue - pivotPositonValue;
		
		// 分母を得る。
		double denominator = snapPosition <= 2 ? ( cx - pivotPositonValue ) : ( cy - pivotPositonValue );
		
		// スナップ位置に応じて、分子と分母を補正
		switch (snapPosition) {
		// The numerator starts as the requested distance from the pivot, and the denominator as
		// the centre's distance from the pivot on the chosen axis. Each band then adds or
		// subtracts half-extent terms weighted by sin and cos. In bands 1, 2, 5 and 6,
		// isXAxisSwitchedwithYAxis changes which half extent goes with which trig term.
		case 0:
			switch (quartile) {
			case 0:
				numerator += sinTheta * halfHeight;
				denominator -= cosTheta * halfWidth;
				break;
			case 1:
				// With the flag set, the width term moves into the numerator with cos and the
				// height term into the denominator with sin, the reverse of the pairing without
				// the flag.
				if ( isXAxisSwitchedwithYAxis ){
					numerator += cosTheta * halfWidth;
					denominator -= sinTheta * halfHeight;
				} else {
					numerator += sinTheta * halfHeight;
					denominator -= cosTheta * halfWidth;
				}
				break;
			case 2:
				if ( isXAxisSwitchedwithYAxis ){
					numerator -= cosTheta * halfWidth;
					denominator -= sinTheta * halfHeight;
				} else {
					numerator += sinTheta * halfHeight;
					denominator += cosTheta * halfWidth;
				}
				break;
			case 3:
				numerator += sinTheta * halfHeight;
				denominator += cosTheta * halfWidth;
				break;
			case 4:
				numerator -= sinTheta * halfHeight;
				denominator += cosTheta * halfWidth;
				break;
			case 5:
				if ( isXAxisSwitchedwithYAxis ){
					numerator -= cosTheta * halfWidth;
					denominator += sinTheta * halfHeight;
				} else {
					numerator -= sinTheta * halfHeight;
					denominator += cosTheta * halfWidth;
				}
				break;
			case 6:
				if ( isXAxisSwitchedwithYAxis ){
					numerator += cosTheta * halfWidth;
					denominator += sinTheta * halfHeight;
				} else {
					numerator -= sinTheta * halfHeight;
					denominator -= cosTheta * halfWidth;
				}
				break;
			default:
				numerator -= sinTheta * halfHeight;
				denominator -= cosTheta * halfWidth;
				break;
			}
			break;
		// Position 1 uses the same terms as position 0 in each band, but with every sign reversed.
		case 1:
			switch (quartile) {
			case 0:
				numerator -= sinTheta * halfHeight;
				denominator += cosTheta * halfWidth;
				break;
			case 1:
				if ( isXAxisSwitchedwithYAxis ){
					numerator -= cosTheta * halfWidth;
					denominator += sinTheta * halfHeight;
				} else {
					numerator -= sinTheta * halfHeight;
					denominator += cosTheta * halfWidth;
				}
				break;
			case 2:
				if ( isXAxisSwitchedwithYAxis ){
					numerator += cosTheta * halfWidth;
					denominator += sinTheta * halfHeight;
				} else {
					numerator -= sinTheta * halfHeight;
					denominator -= cosTheta * halfWidth;
				}
				break;
			case 3:
				numerator -= sinTheta * halfHeight;
				denominator -= cosTheta * halfWidth;
				break;
			case 4:
				numerator += sinTheta * halfHeight;
				denominator -= cosTheta * halfWidth;
				break;
			case 5:
				if ( isXAxisSwitchedwithYAxis ){
					numerator += cosTheta * halfWidth;
					denominator -= sinTheta * halfHeight;
				} else {
					numerator += sinTheta * halfHeight;
					denominator -= cosTheta * halfWidth;
				}
				break;
			case 6:
				if ( isXAxisSwitchedwithYAxis ){
					numerator -= cosTheta * halfWidth;
					denominator -= sinTheta * halfHeight;
				} else {
					numerator += sinTheta * halfHeight;
					denominator += cosTheta * halfWidth;
				}
				break;
			default:
				numerator += sinTheta * halfHeight;
				denominator += cosTheta * halfWidth;
				break;
			}
			break;
		// Position 3 repeats position 0's pattern with halfWidth and halfHeight swapped, because
		// it works on the y axis.
		case 3:
			switch (quartile) {
			case 0:
				numerator += sinTheta * halfWidth;
				denominator -= cosTheta * halfHeight;
				break;
			case 1:
				if ( isXAxisSwitchedwithYAxis ){
					numerator += cosTheta * halfHeight;
					denominator -= sinTheta * halfWidth;
				} else {
					numerator += sinTheta * halfWidth;
					denominator -= cosTheta * halfHeight;
				}
				break;
			case 2:
				if ( isXAxisSwitchedwithYAxis ){
					numerator -= cosTheta * halfHeight;
					denominator -= sinTheta * halfWidth;
				} else {
					numerator += sinTheta * halfWidth;
					denominator += cosTheta * halfHeight;
				}
				break;
			case 3:
				numerator += sinTheta * halfWidth;
				denominator += cosTheta * halfHeight;
				break;
			case 4:
				numerator -= sinTheta * halfWidth;
				denominator += cosTheta * halfHeight;
				break;
			case 5:
				if ( isXAxisSwitchedwithYAxis ){
					numerator -= cosTheta * halfHeight;
					denominator += sinTheta * halfWidth;
				} else {
					numerator -= sinTheta * halfWidth;
					denominator += cosTheta * halfHeight;
				}
				break;
			case 6:
				if ( isXAxisSwitchedwithYAxis ){
					numerator += cosTheta * halfHeight;
					denominator += sinTheta * halfWidth;
				} else {
					numerator -= sinTheta * halfWidth;
					denominator -= cosTheta * halfHeight;
				}
				break;
			default:
				numerator -= sinTheta * halfWidth;
				denominator -= cosTheta * halfHeight;
				break;
			}
			break;
		// Position 4 uses position 3's terms with every sign reversed, as position 1 does for
		// position 0.
		case 4:
			switch (quartile) {
			case 0:
				numerator -= sinTheta * halfWidth;
				denominator += cosTheta * halfHeight;
				break;
			case 1:
				if ( isXAxisSwitchedwithYAxis ){
					numerator -= cosTheta * halfHeight;
					denominator += sinTheta * halfWidth;
				} else {
					numerator -= sinTheta * halfWidth;
					denominator += cosTheta * halfHeight;
				}
				break;
			case 2:
				if ( isXAxisSwitchedwithYAxis ){
					numerator += cosTheta * halfHeight;
					denominator += sinTheta * halfWidth;
				} else {
					numerator -= sinTheta * halfWidth;
					denominator -= cosTheta * halfHeight;
				}
				break;
			case 3:
				numerator -= sinTheta * halfWidth;
				denominator -= cosTheta * halfHeight;
				break;
			case 4:
				numerator += sinTheta * halfWidth;
				denominator -= cosTheta * halfHeight;
				break;
			case 5:
				if ( isXAxisSwitchedwithYAxis ){
					numerator += cosTheta * halfHeight;
					denominator -= sinTheta * halfWidth;
				} else {
					numerator += sinTheta * halfWidth;
					denominator -= cosTheta * halfHeight;
				}
				break;
			case 6:
				if ( isXAxisSwitchedwithYAxis ){
					numerator -= cosTheta * halfHeight;
					denominator -= sinTheta * halfWidth;
				} else {
					numerator += sinTheta * halfWidth;
					denominator += cosTheta * halfHeight;
				}
				break;
			default:
				numerator += sinTheta * halfWidth;
				denominator += cosTheta * halfHeight;
				break;
			}
			break;
		// Positions 2 and 5 get no correction, which leaves the plain ratio based on the centre.
		default:	// それ以外
			break;
		}
		
		// 分母に0が設定された場合、計算しない。
		if ( checkEquality( denominator, 0, 6 ) ){
			return Double.NaN;
		}
		
		// 符号の付け直し
		if ( isPivotInversion ){
			// Reversing the sign undoes the mirroring applied to the requested value above.
			numerator = numerator * -1;
		}
		
		// レートを出力
		double result = numerator / denominator;
	
		return result;
	}

	/**
	 * 矩形の角度とスナップ位置からスケール値を求める。
	 * @param rect					目標とする外接矩形
	 * @param angle					目標とする矩形の角度(単位:deg)
	 * @param snapPosition			指定位置
	 * @param snapPositionValue		スナップにおける座標値
	 * @param pivotPositonValue		基点の座標値
	 * @return						スケール値。求められない場合はNaN。
	 */
	public static double scaleValueForRect(RectEx rect, double angle, int snapPosition, double snapPositionValue, double pivotPositonValue)
	{
		// Same position scheme as resizeValueForRect, but with a single correction that depends
		// only on the band and no axis-switch flag.
		if (snapPosition > 5) {
			DrUtLogger.error(0, null);
			return Double.NaN;
		}
		
		// 変数
		double rotate = Math.toRadians(angle);
		
		int quartile;
		// Four 90-degree bands, each including its lower edge. Negative angles and those of 270
		// and above fall into band 3.
		if (angle >= 0.0 && angle < 90.0) {
			// 0度 ~ 90度
			quartile = 0;
		} else if (angle >= 90.0 && angle < 180.0) {
			// 90度 ~ 180度
			quartile = 1;
		} else if (angle >= 180.0 && angle < 270) {
			// 180度 ~ 270度
			quartile = 2;
		} else {
			// それ以外
			quartile = 3;
		}
		double cx =  IOSUtil.CGRectGetMidX(rect);
		double cy =  IOSUtil.CGRectGetMidY(rect);
		double halfWidth = rect.width / 2.0;
		double halfHeight = rect.height / 2.0;
		
		double sinTheta = Math.sin(rotate);
		double cosTheta = Math.cos(rotate);
		
		// 回転後のスナップ位置の座標値を求める
		double snapPoint;
		double offset;
		float edge;
		switch (snapPosition) {
		case 0:
			switch (quartile) {
			case 0:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			case 1:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			case 2:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			default:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			}
			snapPoint = offset - (edge - cy) * sinTheta + cx;
			break;
		case 1:
			switch (quartile) {
			case 0:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			case 1:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			case 2:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			default:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * cosTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			}
			snapPoint = offset - (edge - cy) * sinTheta + cx;
			break;
		case 2:
			snapPoint = cx;
			break;
		case 3:
			switch (quartile) {
			case 0:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			case 1:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			case 2:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			default:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			}
			snapPoint = offset + (edge - cy) * cosTheta + cy;
			break;
		case 4:
			switch (quartile) {
			case 0:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			case 1:
				offset = (IOSUtil.CGRectGetMaxX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			case 2:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMinY(rect);
				break;
			default:
				offset = (IOSUtil.CGRectGetMinX(rect) - cx) * sinTheta;
				edge = IOSUtil.CGRectGetMaxY(rect);
				break;
			}
			snapPoint = offset + (edge - cy) * cosTheta + cy;
			break;
		default:
			snapPoint = cy;
			break;
		}
		
		// 値が等しい場合、レートは計算しない。
		if (DrUtMathUtility.checkEquality(snapPoint, pivotPositonValue, 6)) {
			return Double.NaN;
		}
		
		// 基点を挟んで反対側にある場合、値を反転する。
		boolean isPivotInversion = false;
		if ( ( pivotPositonValue - snapPoint ) * ( pivotPositonValue - snapPositionValue ) < 0 ){
			isPivotInversion = true;
			snapPositionValue = (pivotPositonValue * 2) - snapPositionValue;
		}
		
		// 分子を得る。
		double numerator = snapPositionValue - pivotPositonValue;
		
		// 分母を得る。
		double denominator = snapPosition <= 2 ? ( cx - pivotPositonValue ) : ( cy - pivotPositonValue );
		
		// スナップ位置に応じて、分母を補正
		switch (snapPosition) {
		// Only the denominator is corrected here; the numerator stays the raw distance from the
		// pivot.
		case 0:
			switch (quartile) {
			case 0:
				// With a rect spanning x 0–10, angle 0 and the pivot at 10: a requested value of
				// −10 gives a snap point of 0, a numerator of −20 and a denominator of 5 − 10 − 5
				// = −10, so the scale is 2.
				denominator = denominator - cosTheta * halfWidth - sinTheta * halfHeight;
				break;
			case 1:
				denominator = denominator + cosTheta * halfWidth - sinTheta * halfHeight;
				break;
			case 2:
				denominator = denominator + cosTheta * halfWidth + sinTheta * halfHeight;
				break;
			default:
				denominator = denominator - cosTheta * halfWidth + sinTheta * halfHeight;
				break;
			}
			break;
		case 1:
			switch (quartile) {
			case 0:
				denominator = denominator + cosTheta * halfWidth + sinTheta * halfHeight;
				break;
			case 1:
				denominator = denominator - cosTheta * halfWidth + sinTheta * halfHeight;
				break;
			case 2:
				denominator = denominator - cosTheta * halfWidth - sinTheta * halfHeight;
				break;
			default:
				denominator = denominator + cosTheta * halfWidth - sinTheta * halfHeight;
				break;
			}
			break;
		case 3:
			switch (quartile) {
			case 0:
				denominator = denominator - cosTheta * halfHeight - sinTheta * halfWidth;
				break;
			case 1:
				denominator = denominator + cosTheta * halfHeight - sinTheta * halfWidth;
				break;
			case 2:
				denominator = denominator + cosTheta * halfHeight + sinTheta * halfWidth;
				break;
			default:
				denominator = denominator - cosTheta * halfHeight + sinTheta * halfWidth;
				break;
			}
			break;
		case 4:
			switch (quartile) {
			case 0:
				denominator = denominator + cosTheta * halfHeight + sinTheta * halfWidth;
				break;
			case 1:
				denominator = denominator - cosTheta * halfHeight + sinTheta * halfWidth;
				break;
			case 2:
				denominator = denominator - cosTheta * halfHeight - sinTheta * halfWidth;
				break;
			default:
				denominator = denominator + cosTheta * halfHeight - sinTheta * halfWidth;
				break;
			}
			break;
		default:	// それ以外
			break;
		}
		
		// 分母が０の場合、計算しない。
		if ( checkEquality( denominator, 0, 6 ) ){
			return Double.NaN;
		}
		
		// 符号の付け直し
		if ( isPivotInversion ){
			numerator = numerator * -1;
		}
		
		// レートを出力
		double result = numerator / denominator;
	
		return result;
	}

	/**
	 * 解の近似値を使って、ニュートンラプソン法による４次関数の解を求める
	 * @param initialGuess			解の初期値
	 * @param maxLoopCount			計算の回数
	 * @param eps					解の許容誤差
	 * @param a						ax^4+bx^3+cx^2+dx+eの項aの係数
	 * @param b						ax^4+bx^3+cx^2+dx+eの項bの係数
	 * @param c						ax^4+bx^3+cx^2+dx+eの項cの係数
	 * @param d						ax^4+bx^3+cx^2+dx+eの項dの係数
	 * @param e						ax^4+bx^3+cx^2+dx+eの項eの係数
	 * @param result				解
	 * @return						収束したか否か
	 */
	public static boolean approximateToSolutionOfQuarticEquationByNewtonRaphsonMethodFromValue(double initialGuess, int maxLoopCount, double eps, double a, double b, double c, double d, double e, double[] result) {
		// Plain Newton iteration, x ← x − f(x)/f′(x), for f = ax⁴ + bx³ + cx² + dx + e. It stops
		// once a single step moves x by eps or less.
		double xn = initialGuess;	// 変数
		
		// The derivative's coefficients 4a, 3b and 2c are computed once, outside the loop.
		double aC = 4*a;	// 導関数の3次の項の係数
		double bC = 3*b;	// 導関数の2次の項の係数
		double cC = 2*c;	// 導関数の1次の項の係数
		
		boolean isSolved = false;
		for (int i = 0; i < maxLoopCount; i++) {
			// These locals hold plain powers of xn; the coefficients are multiplied in by the sums
			// below.
			double ax3 = xn * xn * xn;	// x^3
			double bx2 = xn * xn;		// x^2
			
			double ax4 = xn * ax3;		// x^4
			double bx3 = xn * bx2;		// x^3
			double cx2 = bx2;			// x^2
			double dx1 = d * xn;
			
			// ゼロで除算せず
			double fPrimeNumerator = aC * ax3 + bC * bx2 + cC * xn + d;
			// A derivative of exactly zero stops the iteration without success, leaving the
			// current xn in result[0].
			if (fPrimeNumerator == 0) {
				break;
			}
			
			// 4次関数の値
			double numerator = a * ax4 + b * bx3 + c * cx2 + dx1 + e;
			
			double grad = numerator / fPrimeNumerator;
			double init  = xn;
			// For example, x⁴ − 16 from a guess of 3 gives f = 65 and f′ = 108, so the next x is
			// about 2.398; the iteration then converges toward 2.
			xn  = xn  - grad;
			
			// 解が見つけた
			if (Math.abs(init - xn) <= eps) {
				result[0] = xn;
				isSolved = true;
				break;
			}
		}
		
		// 解
		result[0] = xn;
		
		// result[0] is written whether or not the loop converged. On false it holds the last
		// iterate, or initialGuess when maxLoopCount is 0 or less.
		return isSolved;
	}

	/**
	 * ２次方程式を解く
	 * @param a						２次方程式の二乗の係数
	 * @param b						２次方程式の係数
	 * @param c						２次方程式の定数
	 * @param result				解
	 * @return						解の個数
	 */
	public static int solveQuadraticEquationWithCoefficients (double a, double b, double c, double[] result) {
		// 係数なし
		if (DrUtMathUtility.checkEquality(a, 0, 6)) {
			// A leading coefficient within 6-digit tolerance of zero drops to the linear case.
			// When b is near zero too, no root is reported.
			if (DrUtMathUtility.checkEquality(b, 0, 6)) {
				return 0;
			}
			
			// Linear root: 2x + 6 = 0 gives −3.
			result[0] = -c/b;
			return 1;
		}
		
		// 判別式
		double d = b*b - 4*a*c;
		
		// 一つの解
		if (DrUtMathUtility.checkEquality(d, 0, 6)) {
			// A discriminant near zero, measured as an absolute tolerance, reports the double root
			// once. With very small coefficients, two close roots can therefore come back as one.
			result[0] = -b/(2*a);
			return 1;
		}
		
		//２つの解
		if (d > 0) {
			// x² − 5x + 6 has discriminant 1, which puts 3 in result[0] and 2 in result[1]; result
			// must hold two elements. A negative discriminant reports no real roots.
			double sd = Math.sqrt(d);
			result[0] = (-b + sd)/(2*a);
			result[1] = (-b - sd)/(2*a);
			return 2;
		}
		
		// 虚数解
		return 0;
	}

	/**
	 * 3次方程式を解く
	 * @param a						3次方程式の3乗の係数
	 * @param b						3次方程式の2乗の係数
	 * @param c						3次方程式の係数
	 * @param d						3次方程式の定数
	 * @param result				解
	 * @return						解の個数
	 */
	public static int solveCubicEquationWithCoefficients (double a, double b, double c, double d, double[] result) {
		// 係数なし
		if (DrUtMathUtility.checkEquality(a, 0, 6)) {
			// A near-zero a falls back to the quadratic solver with the remaining coefficients.
			return DrUtMathUtility.solveQuadraticEquationWithCoefficients(b, c, d, result);
		}
		
		// カルダノの公式
		double p = c/a;
		double q = b/a;
		double qP = q*q;
		double A = d/a - p*q/3.0 + qP*q*2.0/27.0;
		double B = p - qP/3.0;
		double halfA = A/2.0;
		double thirdB = B/3.0;
		double delta = halfA*halfA + thirdB*thirdB*thirdB;
		double z = -q/3.0;
		
		// With delta near zero: a triple root z when A and B also vanish; otherwise a simple root
		// 2·∛(−A/2) + z and a double root z − ∛(−A/2), the double one listed once.
		if (DrUtMathUtility.checkEquality(delta, 0, 6)) {
			// 三つの解が等しい場合
			if (DrUtMathUtility.checkEquality(A, 0, 6) && DrUtMathUtility.checkEquality(B, 0, 6)) {
				result[0] = z;
				return 1;
			}
			
			// 重解
			double cbrtA = Math.cbrt(-halfA);
			result[0] = 2*cbrtA + z;
			result[1] = z - cbrtA;
			return 2;
		}
		else if (delta < 0) {
			// 三つの実数解を三角関数で求める。
			double r = 2*Math.sqrt(-thirdB);
			double cosValue = A/(thirdB*r);
			if (cosValue > 1.0) {
				cosValue = 1.0;
			} else if (cosValue < -1.0) {
				cosValue = -1.0;
			}
			double theta = Math.acos(cosValue)/3;
			
			// 解を求める。
			result[0] = r*Math.cos(theta) + z;
			result[1] = r*Math.cos(theta + 2*DrUtMathUtility.M_PI/3) + z;
			result[2] = z + r*Math.cos(theta + 4*DrUtMathUtility.M_PI/3);
			
			return 3;
		} else {
			// カルダノの公式
			double alpha = -halfA;
			// A positive delta gives one real root by Cardano's formula; Math.cbrt accepts
			// negative arguments.
			double delta2 = Math.sqrt(delta);
			
			result[0] = z + Math.cbrt(alpha + delta2) + Math.cbrt(alpha - delta2);
			return 1;
		}
	}

	/**
	 * ４次方程式を解く
	 * @param a						４次方程式の４乗の係数
	 * @param b						４次方程式の3乗の係数
	 * @param c						４次方程式の2乗の係数
	 * @param d						４次方程式の係数
	 * @param e						４次方程式の定数
	 * @param result				解
	 * @return						解の個数
	 */
	public static int solveQuarticEquationWithCoefficients (double a, double b, double c, double d, double e, double[] result) {
		// 係数なし
		if (DrUtMathUtility.checkEquality(a, 0, 6)) {
			// A near-zero a falls back to the cubic solver.
			return solveCubicEquationWithCoefficients(b, c, d, e, result);
		}
		
		// フェラーリの方法
		double q = d/a;
		double p = c/a;
		double bA = b/a;
		double bA2 = bA*bA;
		double bA3 = bA2*bA;
		
		// 3次の項を消去した y^4 + Py^2 + Qy + R = 0 の係数
		double coefQ = q - p*bA/2.0 + bA3/8.0;
		double coefP = p - bA2*3.0/8.0;
		double coefR = e/a - q*bA/4.0 + p*bA2/16.0 - bA3*bA*3.0/256.0;
		double twoP = coefP*2.0;
		
		// 分解方程式 u^3 + 2Pu^2 + (P^2 - 4R)u - Q^2 = 0 の解
		double iv[] = new double[3];
		// The resolvent cubic's root u chooses how the depressed quartic is factored. iv has three
		// slots to match the cubic solver's largest root count.
		int roots = DrUtMathUtility.solveCubicEquationWithCoefficients(1.0, twoP, coefP*coefP - coefR*4.0, -coefQ*coefQ, iv);
		
		// 正の解を選択する
		double root;
		// If any root is within tolerance of zero, root becomes 0. Otherwise the first positive
		// root in result order is taken. When there is no positive root, an error with a code
		// number is logged and 0 solutions are reported.
		if (roots == 1) {
			if (DrUtMathUtility.checkEquality(iv[0], 0, 6)) {
				root = 0;
			} else if (iv[0] > 0) {
				root = iv[0];
			} else {
				DrUtLogger.error(0, null);
				return 0;
			}
		} else if (roots == 2) {
			if (DrUtMathUtility.checkEquality(iv[0], 0, 6) || DrUtMathUtility.checkEquality(iv[1], 0, 6)) {
				root = 0;
			} else if (iv[0] > 0) {
				root = iv[0];
			} else if (iv[1] > 0) {
				root = iv[1];
			} else {
				DrUtLogger.error(1, null);
				return 0;
			}
		} else if (roots == 3) {
			if (DrUtMathUtility.checkEquality(iv[0], 0, 6) || DrUtMathUtility.checkEquality(iv[1], 0, 6) || DrUtMathUtility.checkEquality(iv[2], 0, 6)) {
				root = 0;
			} else if (iv[0] > 0) {
				root = iv[0];
			} else if (iv[1] > 0) {
				root = iv[1];
			} else if (iv[2] > 0) {
				root = iv[2];
			} else {
				DrUtLogger.error(2, null);
				return 0;
			}
		} else {
			// 解がない
			return 0;
		}
		
		double z = -bA/4.0;
		
		// 複二次式の場合
		if (root == 0.0) {
			if (DrUtMathUtility.checkEquality(coefP, 0, 6)) {
				result[0] = z;
				return 1;
			}
			if (coefP < 0) {
				double sqrtP = Math.sqrt(-coefP/2.0);
				result[0] = z + sqrtP;
				result[1] = z - sqrtP;
				return 2;
			}
			return 0;
		}
		
		// 二つの２次方程式に分解して解く
		double sqrtRoot = Math.sqrt(root);
		double base = -root - twoP;
		double term = coefQ*2.0/sqrtRoot;
		double s1 = base + term;
		double s2 = base - term;
		
		int count = 0;
		if (DrUtMathUtility.checkEquality(s1, 0, 6)) {
			result[0] = z - sqrtRoot/2.0;
			count = 1;
		} else if (s1 > 0) {
			double sqrtS = Math.sqrt(s1);
			result[0] = (-sqrtRoot + sqrtS)/2.0 + z;
			result[1] = (-sqrtRoot - sqrtS)/2.0 + z;
			count = 2;
		}
		
		if (DrUtMathUtility.checkEquality(s2, 0, 6)) {
			result[count] = z + sqrtRoot/2.0;
			count++;
		} else if (s2 > 0) {
			double sqrtS = Math.sqrt(s2);
			result[count] = (sqrtRoot + sqrtS)/2.0 + z;
			result[count + 1] = z + (sqrtRoot - sqrtS)/2.0;
			count += 2;
		}
		
		return count;
	}

	/**
	 * テンポラリfloat配列領域の取得
	 * @return						テンポラリ用float配列
	 */
	public static float[] tempFloatArray() {
		// Returns this thread's 16-float buffer. Every caller on the thread gets the same array,
		// so its contents last only until the next user overwrites them.
		return TLSFloatArray.get();
	}

	// ---------------------------------------------------------------------
	// 補助Method
	// ---------------------------------------------------------------------
	/**
	 * 角度を0〜360度の範囲に合わせる。
	 */
	public static float adjustDegree(float degree)
	{
		// Java's % keeps the sign of the dividend, so −90 % 360 is −90, which is then raised to
		// 270; 720 becomes 0.
		degree = degree % 360.0f;
		if (degree < 0.0f) {
			degree = degree + 360.0f;
		}
		
		return degree;
	}

	/**
	 * ラジアンを0〜2πの範囲に合わせる。
	 */
	public static float adjustRadian(float radian)
	{
		// The same folding for radians, using 2π in double and then narrowing the result to float.
		radian = (float)(radian % (2.0f * Math.PI));
		if (radian < 0.0f) {
			radian = (float)(radian + 2.0f * Math.PI);
		}
		
		return radian;
	}

	/*
	 * 角度による切り替え領域かどうかのチェック
	 */
	public static boolean checkAxisSwitchingZoneForAngleInDegrees(float degree)
	{
		// The intervals are open, so exactly 45, 135, 225 and 315 are outside the zones. The input
		// is expected to be folded into [0, 360) already; −90, for example, is not in any zone.
		if (degree > 45.0f && degree < 135.0f) {
			return true;
		}
		if (degree > 225.0f && degree < 315.0f) {
			return true;
		}
		
		return false;
	}

	/**
	 * ベクトルの外積を求める。
	 */
	public static float crossProductOfVector(float v1x, float v1y, float v2x, float v2y)
	{
		// Component form of the 2D cross product, used by checkInnerPoint for its edge-side tests.
		return v1x * v2y - v1y * v2x;
	}
}
