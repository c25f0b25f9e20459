/*
 * Geometry helpers for text line bounds given as four corner points. addBaseLine picks the edge
 * that serves as the base line, getTextLineRotateInfo turns it into a rotation angle about the box
 * centre, and rotateBound, rotatePoint and boundToRect measure the box after undoing that angle.
 * toUseableFontSize rounds a size down to a fixed list.
 */
package com.zenvitec.tle;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TextLineExtractUtil {

	// 受け入れ可能な文字サイズのリスト
	private final static List<Integer> _useableFontSizeList = Collections.unmodifiableList(Arrays.asList(
			4, 5, 6, 7, 8, 9, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 32, 36, 40, 44, 48, 56, 64, 72, 96));

	public static void addBaseLine(List<PointF> boundPointList, List<PointF> baseLineList){
		// Fewer than four points adds nothing to baseLineList.
		if(boundPointList.size() < 4){
			return ;
		}
		List<PointF> pl = new ArrayList<PointF>(boundPointList);
		// Sorted by y descending, then x descending, so pl.get(0) is the point with the largest y,
		// and the two candidate edges join it to the next two points.
		Collections.sort(pl, new Comparator<PointF>() {
			@Override
			public int compare(final PointF lhs, final PointF rhs) {
				if (lhs.y < rhs.y)
				{
					return 1;
				}
				else if (lhs.y > rhs.y)
				{
					return -1;
				}
				else if (lhs.x < rhs.x)
				{
					return 1;
				}
				else if (lhs.x > rhs.x)
				{
					return -1;
				}
				return 0;
			}
		});
		// 2辺それぞれの始点に画面左側(x座標小側)を設定
		PointF base0Start = pl.get(0);
		PointF base0End = pl.get(1);
		if(base0Start.x > base0End.x){
			PointF w = base0Start;
			base0Start = base0End;
			base0End = w;
		}
		PointF base1Start = pl.get(0);
		PointF base1End = pl.get(2);
		if(base1Start.x > base1End.x){
			PointF w = base1Start;
			base1Start = base1End;
			base1End = w;
		}
		// 2辺の幅と高さ
		double base0Wigth = Math.abs(base0End.x-base0Start.x);
		double base0Height= Math.abs(base0End.y-base0Start.y);
		double base1Wigth = Math.abs(base1End.x-base1Start.x);
		double base1Height= Math.abs(base1End.y-base1Start.y);
		// x軸に対する角度(ラジアン)
		double base0Rad = Math.atan2(base0Height, base0Wigth);
		double base1Rad = Math.atan2(base1Height, base1Wigth);
		// 2辺のラジアン値の差が近い場合は長さを比較。近くなければx軸に近い角度の辺を選ぶ
		boolean isBase0 = false;
		// Edges whose angles differ by less than the threshold (about 0.349 rad) are compared by
		// squared length and the longer one wins; otherwise the flatter edge wins.
		if(Math.abs(base0Rad - base1Rad) < 0.3490658503988659){
			double base0L = Math.pow(base0Start.x-base0End.x,2) + Math.pow(base0Start.y-base0End.y,2);
			double base1L = Math.pow(base1Start.x-base1End.x,2) + Math.pow(base1Start.y-base1End.y,2);
			isBase0 = base0L > base1L;
		}else{
			isBase0 = base0Rad < base1Rad;
		}
		if(isBase0){
			baseLineList.add(new PointF(base0Start.x, base0Start.y));
			baseLineList.add(new PointF(base0End.x, base0End.y));
		}else{
			baseLineList.add(new PointF(base1Start.x, base1Start.y));
			baseLineList.add(new PointF(base1End.x, base1End.y));
		}
	}

	public static TextLineRotateInfo getTextLineRotateInfo(List<PointF> boundPointList,List<PointF> baseLineList){
		TextLineRotateInfo textLineRotateInfo = new TextLineRotateInfo();
		textLineRotateInfo.cx = 0.0f;
		textLineRotateInfo.cy = 0.0f;
		textLineRotateInfo.radian = 0.0;
		// Any bad input returns centre (0,0) and angle 0.
		if(boundPointList == null || baseLineList == null || 4 != boundPointList.size() || 2 != baseLineList.size()){
			return textLineRotateInfo;
		}
		// 矩形中心の取得。
		PointF[] srcPTArray = new PointF[]{boundPointList.get(0),boundPointList.get(1),boundPointList.get(2),boundPointList.get(3) };
		textLineRotateInfo.cx = (srcPTArray[0].x + srcPTArray[1].x + srcPTArray[2].x + srcPTArray[3].x) / 4.0f;
		textLineRotateInfo.cy = (srcPTArray[0].y + srcPTArray[1].y + srcPTArray[2].y + srcPTArray[3].y) / 4.0f;
		// 矩形回転角の取得。
		PointF meacLine0 = baseLineList.get(0);
		PointF meacLine1 = baseLineList.get(1);
		// The angle runs from the first base line point to the second; addBaseLine orders these by
		// x.
		textLineRotateInfo.radian = Math.atan2(meacLine1.y-meacLine0.y, meacLine1.x-meacLine0.x);
		// 回転しても横長にならない場合、0
		RectF rotateBoundRect = boundToRect(rotateBound(boundPointList,textLineRotateInfo.radian,textLineRotateInfo.cx,textLineRotateInfo.cy));
		double ratio = rotateBoundRect.width()/rotateBoundRect.height();
		// The box is rotated back by the angle and measured. A width-to-height ratio from 0.7 up
		// to 1.3, such as 100 by 90 (1.11), means the box is close to square, so the angle is
		// reset to 0. A zero height gives an infinite or NaN ratio, which keeps the angle.
		if(0.7 <=ratio && ratio < 1.30){
			textLineRotateInfo.radian = 0.0;
		}
		return textLineRotateInfo;
	}
	public static RectF boundToRect(List<PointF> boundPointList){
		RectF rect = new RectF();
		// Any size other than four points returns an empty RectF.
		if(4 == boundPointList.size()){
			float l = boundPointList.get(0).x;
			float t = boundPointList.get(0).y;
			float r = boundPointList.get(0).x;
			float b = boundPointList.get(0).y;
			for(int i = 1; i < 4 ;i++){
				PointF p = boundPointList.get(i);
				l = Math.min(l,p.x);
				t = Math.min(t,p.y);
				r = Math.max(r,p.x);
				b = Math.max(b,p.y);
			}
			rect = new RectF(l,t,r,b);
		}
		return rect;
	}
	public static List<PointF> rotateBound(List<PointF> boundPointList,double radian,float cx, float cy){
		List<PointF> result = new ArrayList<PointF>();
		for(PointF pt : boundPointList){
			result.add(rotatePoint(pt, radian, cx, cy));
		}
		return result;
	}
	public static PointF rotatePoint(PointF pt,double radian,float cx, float cy){
		// Rotates by minus radian about (cx, cy): with radian π/2 the point (cx+1, cy) maps to
		// (cx, cy-1).
		double angle = -radian;
		return new PointF(
				(float)( (pt.x-cx) * Math.cos(angle) - (pt.y-cy) * Math.sin(angle) + cx),
				(float)( (pt.x-cx) * Math.sin(angle) + (pt.y-cy) * Math.cos(angle) + cy)
		);
	}
	public static float toUseableFontSize(float fontSize){
		float result = _useableFontSizeList.get(0);
		// The list is ascending, so the loop stops at the first larger entry and returns the
		// largest listed size not above fontSize: 13 gives 12 and 100 gives 96, and anything below
		// 4 still gives 4.
		for(int i = 1 ; i < _useableFontSizeList.size(); i++){
			if(_useableFontSizeList.get(i) <= fontSize){
				result = _useableFontSizeList.get(i);
			}else{
				break;
			}
		}
		return result;
	}
}
