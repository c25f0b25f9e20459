/*
 * Repositions a group of RectEx rectangles in place. It either puts one edge or centre of every
 * rectangle on a point of a base rectangle, or spreads them along one axis with equal gaps. The
 * List and DrAcRectArray overloads both reduce to the array overload. That overload computes the
 * group's bounding box, uses it when no base rectangle is given, picks anchor points with
 * positionOfRect, and dispatches on the order type to halign, valign, hspace, vspace or lattice.
 * The helpers change the RectEx objects they receive rather than returning new ones.
 */
package com.zenvitec.un.draw2.library.utility.order;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DrUtOrderUtility {

	// ==============================================================================
	// MARK: - APIs
	/**
	 * 複数の矩形を整列します<br>
	 * 
	 * @param array 矩形の配列（RectEx）
	 * @param orderType 整列タイプ
	 * @param distance 間隔
	 * @param baseRect 基準矩形(CGRectNullで無視します）
	 * @param basePosition 基準位置
	 * @param prohibitDistortion 間隔を最小値として使う場合はtrue
	 * @return 整列できた場合はtrue
	 */
	public static boolean orderRects(List<RectEx> array, DrUtOrderType orderType, float distance, RectEx baseRect,
			DrUtBasePosition basePosition, boolean prohibitDistortion) {
		// toArray copies only references, so the helpers move the very RectEx objects held by the
		// list and nothing is written back.
		return orderRects(array.toArray(new RectEx[array.size()]), orderType, distance, baseRect, basePosition,
				prohibitDistortion);
	}

	/**
	 * 複数の矩形を整列します<br>
	 * 
	 * @param array 矩形の配列（DrAcRectArray）
	 * @param orderType 整列タイプ
	 * @param distance 間隔
	 * @param baseRect 基準矩形(CGRectNullで無視します）
	 * @param basePosition 基準位置
	 * @param prohibitDistortion 間隔を最小値として使う場合はtrue
	 * @return 整列できた場合はtrue
	 */
	public static boolean orderRects(Object array, DrUtOrderType orderType, float distance, RectEx baseRect,
			DrUtBasePosition basePosition, boolean prohibitDistortion) {

		if (!DrAcRectArray.checkRectArray(array)) {
			DrUtLogger.error("invalid argument");
			return false;
		}

		// The rectangles are gathered into a plain array because the helpers work on RectEx[]. The
		// write-back below runs only when ordering reports success.
		int count = DrAcRectArray.count(array);
		RectEx[] rectArray = new RectEx[count];
		for (int i = 0; i < count; i++) {
			rectArray[i] = DrAcRectArray.rectAtIndex(i, array);
		}
		boolean ret = orderRects(rectArray, orderType, distance, baseRect, basePosition, prohibitDistortion);
		if (ret) {
			// 整列結果を元の配列へ書き戻す
			for (int i = 0; i < count; i++) {
				DrAcRectArray.replaceRectAtIndex(i, rectArray[i], array);
			}
		}
		return ret;
	}

	/**
	 * 複数の矩形を整列します<br>
	 * 
	 * @param rectArray 矩形の配列（ RectEx ）
	 * @param orderType 整列タイプ
	 * @param distance 間隔
	 * @param baseRect 基準矩形(CGRectNullで無視します）
	 * @param basePosition 基準位置
	 * @param prohibitDistortion 間隔を最小値として使う場合はtrue
	 * @return 整列できた場合はtrue
	 */
	public static boolean orderRects(RectEx[] rectArray, DrUtOrderType orderType, float distance, RectEx baseRect,
			DrUtBasePosition basePosition, boolean prohibitDistortion) {
		int count = rectArray.length;

		// Accumulates the bounding box of the whole group, which serves both as the default base
		// and as the group's own anchor source.
		RectEx objectsBounds = IOSUtil.CGRectNull();
		for (RectEx rect : rectArray) {
			IOSUtil.CGRectUnion(objectsBounds, rect, objectsBounds);
		}

		// A null base rect orders the group relative to its own bounding box.
		if (IOSUtil.CGRectIsNull(baseRect))
			baseRect = objectsBounds;

		PointF basePoint = positionOfRect(baseRect, basePosition);
		PointF objectsPoint = positionOfRect(objectsBounds, basePosition);

		// distance acts as a minimum gap only when distortion is prohibited. Otherwise, or when it
		// is not finite, it becomes negative infinity, so hspace and vspace never take their
		// minimum-gap branch and always fill the base span exactly.
		if (!prohibitDistortion || !IOSUtil.isfinite(distance))
			distance = Float.NEGATIVE_INFINITY;

		switch (orderType) {
		case ALIGNMENT_LEFT:
		case ALIGNMENT_HORIZONTAL_CENTER:
		case ALIGNMENT_RIGHT:
			// basePoint comes from basePosition, not from the order type. The y shift is the gap
			// between the base anchor and the group anchor, so the group moves as one and keeps
			// its internal vertical layout.
			halign(rectArray, basePoint.x, basePoint.y - objectsPoint.y, orderType);
			break;

		case ALIGNMENT_TOP:
		case ALIGNMENT_VERTICAL_CENTER:
		case ALIGNMENT_BOTTOM:
			// Vertical counterpart: tops, centres or bottoms go to basePoint.y, and the group
			// moves horizontally by basePoint.x - objectsPoint.x.
			valign(rectArray, basePoint.y, basePoint.x - objectsPoint.x, orderType);
			break;

		case JUSTIFICATION_HORIZONTAL_DISTANCE:
			hspace(rectArray, count, IOSUtil.CGRectGetMinX(baseRect), IOSUtil.CGRectGetWidth(baseRect), distance,
					basePosition);
			break;

		case JUSTIFICATION_VERTICAL_DISTANCE:
			vspace(rectArray, count, IOSUtil.CGRectGetMinY(baseRect), IOSUtil.CGRectGetHeight(baseRect), distance,
					basePosition);
			break;

		case LATTICE:
			return lattice(rectArray, count, baseRect, distance, basePosition);

		default:
			DrUtLogger.error(0, "invalid argument");
			return false;
		}

		return true;
	}

	// ==============================================================================
	// MARK: - PRIVATE

	/**
	 * 配置タイプに応じた係数を返す<br>
	 * 
	 * @param alignment 配置タイプ
	 * @return 配置タイプに応じた値(0...1)を返す<br>
	 */
	private static float alignmentConstant(DrUtOrderType alignment) {
		// The factor is the share of a rect's size between its origin and its aligned edge.
		// Non-alignment types log an error and fall back to 0.5.
		switch (alignment) {
		case ALIGNMENT_LEFT:
		case ALIGNMENT_TOP:
			return 0.0f;
		case ALIGNMENT_HORIZONTAL_CENTER:
		case ALIGNMENT_VERTICAL_CENTER:
			return 0.5f;
		case ALIGNMENT_RIGHT:
		case ALIGNMENT_BOTTOM:
			return 1.0f;
		default:
			DrUtLogger.error("invalid argument in alignmentConstant()");
			return 0.5f;
		}
	}

	/**
	 * 矩形から指定の基準位置を返す<br>
	 * 
	 * @param rect 矩形
	 * @param position 位置
	 * @return 基準位置の座標
	 */
	private static PointF positionOfRect(RectEx rect, DrUtBasePosition position) {
		// Unknown positions fall back to the centre after logging.
		switch (position) {
		case LEFT_TOP:
			return IOSUtil.CGPointMake(IOSUtil.CGRectGetMinX(rect), IOSUtil.CGRectGetMinY(rect));
		case RIGHT_TOP:
			return IOSUtil.CGPointMake(IOSUtil.CGRectGetMaxX(rect), IOSUtil.CGRectGetMinY(rect));
		case LEFT_BOTTOM:
			return IOSUtil.CGPointMake(IOSUtil.CGRectGetMinX(rect), IOSUtil.CGRectGetMaxY(rect));
		case RIGHT_BOTTOM:
			return IOSUtil.CGPointMake(IOSUtil.CGRectGetMaxX(rect), IOSUtil.CGRectGetMaxY(rect));
		case CENTER:
			return IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(rect), IOSUtil.CGRectGetMidY(rect));
		default:
			DrUtLogger.error("invalid argument in positionOfRect()");
			return IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(rect), IOSUtil.CGRectGetMidY(rect));
		}
	}

	/**
	 * 水平方向に配置します<br>
	 * 
	 */
	private static void halign(RectEx[] rectArray, float x, float deltaY, DrUtOrderType alignment) {
		float constant = alignmentConstant(alignment);
		for (RectEx rect : rectArray) {
			// Subtracting width * constant puts the chosen edge on x. Example: ALIGNMENT_RIGHT
			// with x 100 puts a rect of width 30 at x 70.
			rect.x = x - rect.width * constant;
			rect.y += deltaY;
		}
	}

	/**
	 * 垂直方向に配置します<br>
	 * 
	 */
	private static void valign(RectEx[] rectArray, float y, float deltaX, DrUtOrderType alignment) {
		float constant = alignmentConstant(alignment);
		for (RectEx rect : rectArray) {
			rect.y = y - rect.height * constant;
			rect.x += deltaX;
		}
	}

	/**
	 * 水平間隔を均等分配します<br>
	 * 
	 */
	private static void hspace(RectEx[] rectArray, int count, float x, float width, float distance,
			DrUtBasePosition basePosition) {
		// The total width is needed so the leftover span can be divided equally among the count -
		// 1 gaps.
		float totalWidth = 0.0f;
		for (RectEx rect : rectArray) {
			totalWidth += IOSUtil.CGRectGetWidth(rect);
		}

		// Sorting a copied array of the same references orders placement by centre x without
		// reordering the caller's array. The rects themselves are still moved.
		RectEx[] sortedItems = rectArray.clone();
		Arrays.sort(sortedItems, new Comparator<RectEx>() {
			@Override
			public int compare(RectEx lhs, RectEx rhs) {
				return Float.compare(IOSUtil.CGRectGetMidX(lhs), IOSUtil.CGRectGetMidX(rhs));
			}
		});

		// Example: base width 200 and three rects of width 40 give (200 - 120) / 2 = 40, placing
		// them at x, x + 80 and x + 160. With a single rect the divisor is 0, so spacing is
		// infinite or NaN, but it is only added after that one rect has been placed.
		float spacing = (width - totalWidth) / (count - 1.0f);
		// When the even gap would be narrower than distance, the gap becomes exactly distance and
		// the row overflows the base width. The row start moves left by the basePosition anchor x
		// of a fresh rect whose width is that overflow. Example: base width 100, widths totalling
		// 120, three rects and distance 10 give an overflow of 120 + 20 - 100 = 40.
		if (spacing < distance) {
			RectEx r = new RectEx();
			r.width = totalWidth + (count - 1.0f) * distance - width;
			PointF p = positionOfRect(r, basePosition);
			x -= p.x;
			spacing = distance;
		}

		// Rects are laid out in centre order, each one starting after the previous rect's width
		// plus the gap.
		for (RectEx rect : sortedItems) {
			rect.x = x;
			x += rect.width + spacing;
		}
	}

	/**
	 * 垂直間隔を均等分配します<br>
	 * 
	 */
	private static void vspace(RectEx[] rectArray, int count, float y, float height, float distance,
			DrUtBasePosition basePosition) {
		// Same steps as hspace along y: sort by centre y, divide the leftover height over count -
		// 1 gaps, and handle the minimum-distance overflow by basePosition.
		float totalHeight = 0.0f;
		for (RectEx rect : rectArray) {
			totalHeight += IOSUtil.CGRectGetHeight(rect);
		}

		RectEx[] sortedItems = rectArray.clone();
		Arrays.sort(sortedItems, new Comparator<RectEx>() {
			@Override
			public int compare(RectEx lhs, RectEx rhs) {
				return Float.compare(IOSUtil.CGRectGetMidY(lhs), IOSUtil.CGRectGetMidY(rhs));
			}
		});

		float spacing = (height - totalHeight) / (count - 1.0f);
		if (spacing < distance) {
			RectEx r = new RectEx();
			r.height = totalHeight + (count - 1.0f) * distance - height;
			PointF p = positionOfRect(r, basePosition);
			y -= p.y;
			spacing = distance;
		}

		for (RectEx rect : sortedItems) {
			rect.y = y;
			y += rect.height + spacing;
		}
	}

	/**
	 * 行列状に整列します<br>
	 * 
	 * @return true - 整列できた場合 false - 整列できない場合
	 */
	private static boolean lattice(RectEx[] rectArray, int count, RectEx baseRect, float distance,
			DrUtBasePosition basePosition) {
		float[] xs = new float[count];
		float[] ys = new float[count];
		float[] widths = new float[count];
		float[] heights = new float[count];
		float[] xdeltas = new float[count];
		float[] ydeltas = new float[count];

		// Anchor fractions of each rect's size by basePosition: LEFT_TOP, like any unlisted value,
		// reaches default and gives (0, 0). CENTER gives (0.5, 0.5), RIGHT_BOTTOM (1, 1),
		// LEFT_BOTTOM (0, 1) and RIGHT_TOP (1, 0).
		float xc = 0.5f;
		float yc = 0.0f;
		switch (basePosition) {
		default:
			xc = 0.0f;
			break;
		case CENTER:
			yc = xc = 0.5f;
			break;
		case RIGHT_BOTTOM:
			yc = xc = 1.0f;
			break;
		case LEFT_BOTTOM:
			xc = 0.0f;
			yc = 1.0f;
			break;
		case RIGHT_TOP:
			xc = 1.0f;
			yc = 0.0f;
			break;
		}

		// xs and ys hold each rect's anchor point under those fractions. Example: a rect at x 10
		// of width 20 with CENTER gets xs 20.
		for (int i = 0; i < count; i++) {
			RectEx rect = rectArray[i];
			widths[i] = IOSUtil.CGRectGetWidth(rectArray[i]);
			heights[i] = IOSUtil.CGRectGetHeight(rectArray[i]);
			xs[i] = IOSUtil.CGRectGetMinX(rect) + widths[i] * xc;
			ys[i] = IOSUtil.CGRectGetMinY(rect) + heights[i] * yc;
		}

		DrUtLogger.error("整列失敗");
		return false;

	}

	// ==============================================================================
	// MARK: - 定数
	// ------------------------------------------------------------------------------
	// MARK: - 列挙型
	/**
	 * 整列タイプを表す列挙型
	 */
	public enum DrUtOrderType {
		/**
		 * 左揃え
		 */
		ALIGNMENT_LEFT,
		/**
		 * 右揃え
		 */
		ALIGNMENT_RIGHT,
		/**
		 * 上揃え
		 */
		ALIGNMENT_TOP,
		/**
		 * 下揃え
		 */
		ALIGNMENT_BOTTOM,
		/**
		 * 水平センター
		 */
		ALIGNMENT_HORIZONTAL_CENTER,
		/**
		 * 垂直センター
		 */
		ALIGNMENT_VERTICAL_CENTER,
		/**
		 * 水平間隔
		 */
		JUSTIFICATION_HORIZONTAL_DISTANCE,
		/**
		 * 垂直間隔
		 */
		JUSTIFICATION_VERTICAL_DISTANCE,
		/**
		 * 格子状
		 */
		LATTICE,
	}

	/**
	 * 基準位置を表す列挙型
	 */
	public enum DrUtBasePosition {
		/**
		 * Chooses which corner, or the centre, of a rectangle positionOfRect and lattice use as
		 * the anchor.
		 */
		LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, CENTER
	}

}
