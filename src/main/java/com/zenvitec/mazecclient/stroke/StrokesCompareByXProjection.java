/*
 * Orders HandwriteStrokes left to right by their inner bounds: the left edges decide first and the
 * right edges break ties, and top and bottom are never consulted.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.RectF;

import java.util.Comparator;

/**
 *	ストローク群の座標比較（X軸投影）
 */
class StrokesCompareByXProjection implements Comparator<HandwriteStrokes> {

	//------------------------------------------------------------------------
	// baseメソッドのオーバーライド

		/**
		 *	比較する
		 *
		 *	<p>
		 *	X軸に垂直な直線を動かして考えるときに、左から順に来たか、その位置が重なったかを判定する。
		 *	</p>
		 *
		 *	@param	strokesLh	比較対象ストローク群LHS
		 *	@param	strokesRh	比較対象ストローク群RHS
		 *
		 *	@return	strokesLh<strokesRhで-1、strokesLh==strokesRhで0、strokesLh>strokesRhで1を返す。
		 */
		@Override
		public int compare (HandwriteStrokes strokesLh, HandwriteStrokes strokesRh) {

			int cmp = 0;

			// 内接矩形を比較する
			RectF rcInnerLh = strokesLh.getInnerBounds();
			RectF rcInnerRh = strokesRh.getInnerBounds();
			// Example: lefts equal at 10, rights 30 and 25, so the result is 1.
			if (rcInnerLh.left < rcInnerRh.left) {
				cmp = -1;
			} else if (rcInnerRh.left < rcInnerLh.left) {
				cmp = 1;
			} else if (rcInnerLh.right < rcInnerRh.right) {
				cmp = -1;
			} else if (rcInnerRh.right < rcInnerLh.right) {
				cmp = 1;
			}

			// 0 means both edges are equal, even when the vertical extents differ.
			return cmp;
		}
}
