/*
 * Models an editable block arrow whose outline is a closed chain of line segments, rebuilt from
 * the bounding rectangle, an arrow kind and one extra handle. The handle is the start point of
 * segment 0, stored as a 0–1 position inside a kind-specific handle range;
 * createSegmentPointsWithBaseBounds turns that position into outline points, and
 * applyHandlePosition rewrites the existing segments in place. When head-length preservation is
 * on, the distance from the right edge to the handle x is kept in m_preservedArrowHeadLength and
 * in the model. Every bounds change, drag or variation then recomputes the handle x from that
 * length, so the head keeps its width while the shaft stretches. Handle edits travel as variation
 * maps holding position, length and content scale, which the static helpers write and read.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.HashMap;
import java.util.Map;

public class DrArrowShapeElement extends DrSegmentalShapeElement {
	//////////////////////////////////////////////////
	// 定数
	//////////////////////////////////////////////////
	
	private static final String MODEL_PROPERTY_ARROW_SHAPE_TYPE = "a";
	/**
	 * Model keys. The type is written only when it is not STANDARD_SINGLE, and the length only
	 * when it is zero or more, so a missing key means the default.
	 */
	private static final String MODEL_PROPERTY_PRESERVED_ARROW_HEAD_LENGTH = "l";

	/**
	 * Variation keys. x and y hold the 0–1 handle position, l holds the head length and c the
	 * content scale in effect when the length was taken.
	 */
	private static final String VARIATION_KEY_EXTRA_HANDLE_POSITION_X = "x";
	private static final String VARIATION_KEY_EXTRA_HANDLE_POSITION_Y = "y";
	private static final String VARIATION_KEY_PRESERVED_ARROW_HEAD_LENGTH = "l";
	private static final String VARIATION_KEY_CONTENT_SCALE = "c";
	
	//////////////////////////////////////////////////
	// 型定義
	//////////////////////////////////////////////////
	
	public enum DrArrowShapeType {
		/**
		 * Double kinds mirror the handle x about the horizontal centre to draw a second head. Half
		 * kinds use the bottom edge as the lower side instead of mirroring the handle y about the
		 * vertical centre.
		 */
		STANDARD_SINGLE,
		STANDARD_DOUBLE,
		HALF_SINGLE,
		HALF_DOUBLE
	}
	
	//////////////////////////////////////////////////
	// インスタンス変数
	//////////////////////////////////////////////////
	
	private DrArrowShapeType m_arrowShapeType;
	/**
	 * Head length in scene units, measured as the right edge of the bounds minus the handle x; -1
	 * means no length is kept.
	 */
	private float m_preservedArrowHeadLength;
	/**
	 * Set from m_preservedArrowHeadLength >= 0 at init, or from the factory argument. It switches
	 * every bounds, handle and variation path into length-driven mode.
	 */
	private boolean m_preserveArrowHeadLength;

	//////////////////////////////////////////////////
	// プロパティ
	//////////////////////////////////////////////////

	public DrArrowShapeType arrowShapeType() {
		return m_arrowShapeType;
	}
	
	public boolean preserveArrowHeadLength() {
		// A destroyed element reports true here, not its stored flag.
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return true;
		}
		
		return m_preserveArrowHeadLength;
	}
	
	public void setExtraHandlePosition(PointF extraHandlePosition) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		
		// handlePoint reads segment 0, so nothing can be placed on an empty element.
		if(segmentCount() == 0) {
			DrUtLogger.error(1, null);
			return;
		}

		PointF newHandlePosition = IOSUtil.copy(extraHandlePosition);

		// ハンドル位置(0.0～1.0)を取得.
		{
			float[] aF = DrUtMathUtility.tempFloatArray();
			aF[0] = newHandlePosition.x;
			// adjustFloatValue clamps into 0–1 in place. The adjusted value is written back even
			// when the check fails and only a log entry is made, so the call still goes on.
			if(false == DrUtMathUtility.adjustFloatValue(aF, 0.0f, 1.0f, -1)) {
				// （誤差を除去した値の）範囲チェックエラー
				DrUtLogger.error(2, null);
			}
			newHandlePosition.x = aF[0];
			aF[0] = newHandlePosition.y;
			if(false == DrUtMathUtility.adjustFloatValue(aF, 0.0f, 1.0f, -1)) {
				// （誤差を除去した値の）範囲チェックエラー
				DrUtLogger.error(3, null);
			}
			newHandlePosition.y = aF[0];
		}

		// The bounds stay the same, and only the outline points move to the new handle; segments
		// and extra handles are then refreshed.
		applyHandlePosition(newHandlePosition, segmentBounds(), true, true);
		
		if(m_preserveArrowHeadLength) {
			// The length is measured after the move. For example, bounds x=0, w=100 with the
			// handle at x=70 store 30.
			float preservedArrowHeadLength = IOSUtil.CGRectGetMaxX(segmentBounds()) - handlePoint().x;

			applyPreservedArrowHeadLength(preservedArrowHeadLength);
		}
	}

	//////////////////////////////////////////////////
	// DrSegmentalShapeElement

	@Override
	// 確保済みのインスタンスを初期化します。
	protected boolean initWithTranslate_(float translateX, float translateY,
			float scaleWidth, float scaleHeight, boolean reverseX, boolean reverseY,
			float contentScale) {
		// Defaults are set first, so an empty element or a missing model still ends up with
		// STANDARD_SINGLE and no kept length.
		m_arrowShapeType = DrArrowShapeType.STANDARD_SINGLE;
		m_preservedArrowHeadLength = -1.0f;
		m_preserveArrowHeadLength = false;
		
		do { // breakブロック
			// セグメントが空の場合
			if (segmentCount() == 0) {
				break;
			}

			// モデルから値を読み込む.
			if(model() != null) {
				m_arrowShapeType = 
					DrAcModel.intPropertyForName(MODEL_PROPERTY_ARROW_SHAPE_TYPE, m_arrowShapeType, this.model());
				// Any value outside the four kinds is logged and replaced by STANDARD_SINGLE.
				switch(m_arrowShapeType) {
				case STANDARD_SINGLE:
				case STANDARD_DOUBLE:
				case HALF_SINGLE:
				case HALF_DOUBLE:
					break;
				default:
					DrUtLogger.error(0, null);
					m_arrowShapeType = DrArrowShapeType.STANDARD_SINGLE;
					break;
				}

				m_preservedArrowHeadLength = 
					DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_ARROW_HEAD_LENGTH, m_preservedArrowHeadLength, this.model());
			}

			// No separate flag is stored in the model; a stored length of zero or more is what
			// turns preservation on.
			m_preserveArrowHeadLength = (0.0f <= m_preservedArrowHeadLength);

			// The stored length may no longer match the current segments, so it is reconciled
			// against them once at load.
			updatePreservedArrowHeadLengthWithBaseBounds(segmentBounds());

			return false;
		} while (false);

		return false;
	}
	
	@Override
	// 要素の種類の取得（サブクラスでのオーバーライド用）.
	protected DrShapeType shapeType_() {
		return DrShapeType.ARROW_SHAPE;
	}
	
	@Override
	// 要素を評価・編集中に完全背景表示を要求するか否か.
	protected boolean editOriginally_() {
		// The flag is returned as is, so length-preserving arrows ask for full background display
		// while they are being edited.
		return m_preserveArrowHeadLength;
	}

	@Override
	// 指定されたセグメント単位の外接矩形を適用します。
	protected void applySegmentBounds_(RectEx segmentBounds, float contentScale) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return;
		}

		// 指定された外接矩形に合致するようにセグメントを更新する.
		if(false == m_preserveArrowHeadLength) {
			// Without a kept length the parent class maps the segments to the new bounds.
			super.applySegmentBounds_(segmentBounds, contentScale);
		}
		else {
			// 矢頭の長さが固定されている場合は、その長さからハンドル位置を求める.
			if(contentScale != 1.0f) {
				// The kept length is scaled first, so the handle x below is computed from the
				// scene-unit length at the new scale. For example, 30 at contentScale 2 becomes
				// 60.
				applyPreservedArrowHeadLength(m_preservedArrowHeadLength * contentScale);
			}
			
			// Only x is recomputed from the length; y keeps its current 0–1 position, so the shaft
			// thickness stays proportional to the height.
			PointF handlePosition = handlePosition();
			handlePosition.x = handlePositionXFromArrowHeadLength(m_preservedArrowHeadLength, m_arrowShapeType, segmentBounds);
			// Segments are rewritten without updateSegments or updateExtraHandles; the caller's
			// bounds pipeline handles those.
			applyHandlePosition(handlePosition, segmentBounds, false, false);
		}
	}
	
	/**
	 * After the segments change, the kept length is compared with the new geometry; see
	 * updatePreservedArrowHeadLengthWithBaseBounds.
	 */
	@Override
	// セグメント配列内のセグメントの接続設定やサイズ固定比を考慮します。
	protected void applySegments_() {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return;
		}

		// 必要に応じて固定された矢頭の長さを更新する.
		updatePreservedArrowHeadLengthWithBaseBounds(segmentBounds());
	}
	

	/**
	 * Exactly one extra handle exists while there are segments, and the index argument is ignored.
	 */
	@Override
	// 追加ハンドルの総数を返します。
	protected int extraHandleCount_() {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return 0;
		}

		// 矢頭部分のハンドルが1つ追加される.
		return 1;
	}
	
	@Override
	// 指定インデックスの追加ハンドルのシーン座標を返します。
	protected PointF extraHandlePointAtIndex_(int index) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			// A point at Float.MAX_VALUE on both axes is returned instead of a real location when
			// there is nothing to anchor to.
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		// 先頭セグメントの始点がハンドルポイントとなる.
		return handlePoint();
	}

	@Override
	// 指定されたバリエーションで評価中の追加ハンドルのシーン座標を返します。
	protected PointF extraHandlePointAtIndex_(int index,
			Map<String, Number> variation) {
		
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		// 追加ハンドルの場合、ハンドル位置からハンドルポイントを求めてから変換し、シーン座標で返す.
		PointF handlePosition = handlePositionFromVariation(variation);
		// A missing x or y key makes handlePositionFromVariation return -1, so the top-left of the
		// bounds is used as a fallback point.
		if(handlePosition.x < 0.0f || handlePosition.y < 0.0f) {
			DrUtLogger.error(0, null);
			
			RectEx bounds = segmentBounds();
			return IOSUtil.CGPointMake(bounds.x, bounds.y);
		}
		
		if(m_preserveArrowHeadLength) {
			// The length in the variation was taken at its own content scale. Multiplying by
			// current / former converts it, so for example 30 saved at scale 1 gives 60 at scale
			// 2.
			float preservedArrowHeadLength = preservedArrowHeadLengthFromVariation(variation);
			float formerContentScale = contentScaleFromVariation(variation);

			if(formerContentScale != 0.0f) {
				preservedArrowHeadLength *= contentScale() / formerContentScale;
			}

			// In length mode the variation's x is ignored, and x comes from the rescaled length
			// against the current bounds.
			handlePosition.x = handlePositionXFromArrowHeadLength(preservedArrowHeadLength, m_arrowShapeType, segmentBounds());
		}
		
		return handlePointFromHandlePosition(handlePosition, m_arrowShapeType, segmentBounds());
	}
	
	@Override
	// 指定インデックスの追加ハンドルが有効か否かを返します。
	protected boolean extraHandleEnablementAtIndex_(int index) {
		// セグメントが空でないことをチェックする.
		return (segmentCount() != 0);
	}
	
	/**
	 * The current scale is recorded only in length mode. Otherwise 1 is passed, which
	 * variationFromHandlePosition omits.
	 */
	@Override
	// 指定インデックスの追加ハンドルの現在のバリエーションを返します。
	protected Map<String, Number> extraHandleVariationAtIndex_(int index) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return null;
		}

		// 現在のハンドル位置からバリエーションを生成する.
		return variationFromHandlePosition(
			handlePosition(), 
			m_preservedArrowHeadLength, 
			(m_preserveArrowHeadLength ? this.contentScale() : 1.0f)
		);
	}

	@Override
	// 指定インデックス・ポイントの追加ハンドルのバリエーションを返します。
	protected Map<String, Number> extraHandleVariationAtIndex_(int index, PointF point) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return null;
		}

		// The point is clamped into the handle range before use, so the position and length below
		// always come from a reachable point.
		point = adjustHandlePoint(point, true);

		// ハンドルポイントからハンドル位置を求めてバリエーションを生成する.
		return variationFromHandlePosition(
			handlePositionFromHandlePoint(point, m_arrowShapeType, segmentBounds()),
			(m_preserveArrowHeadLength ? IOSUtil.CGRectGetMaxX(segmentBounds())-point.x : -1.0f),
			(m_preserveArrowHeadLength ? this.contentScale() : 1.0f)
		);
	}
	
	@Override
	// indexにかかわらずシーン座標でのvariationを適用します。
	protected void setExtraHandleVariation_(Map<String, Number> variation, int index) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return;
		}

		// Both keys are required, and a variation without them is rejected with no change.
		PointF handlePosition = handlePositionFromVariation(variation);
		if(handlePosition.x < 0.0f || handlePosition.y < 0.0f) {
			DrUtLogger.error(0, null);
			
			return;
		}

		if(false == m_preserveArrowHeadLength) {
			// do nothing.
		}
		else {
			// 矢頭の長さが固定されている場合は、その長さからハンドル位置を求める.
			float preservedArrowHeadLength = preservedArrowHeadLengthFromVariation(variation);
			float formerContentScale = contentScaleFromVariation(variation);

			if(formerContentScale != 0.0f) {
				preservedArrowHeadLength *= contentScale() / formerContentScale;
			}
		
			// The rescaled length is stored before the position is compared, so the model keeps
			// the converted length even when the outline does not move.
			applyPreservedArrowHeadLength(preservedArrowHeadLength);

			handlePosition.x = handlePositionXFromArrowHeadLength(preservedArrowHeadLength, m_arrowShapeType, segmentBounds());
		}
		
		// Segments are rewritten only when the position actually differs, so redundant updates are
		// avoided.
		if(!IOSUtil.CGPointEqualToPoint(handlePosition(), handlePosition)) {
			applyHandlePosition(handlePosition, segmentBounds(), true, true);
		}
	}
	
	/**
	 * Positions, lengths and scales are all compared with DrUtMathUtility.checkEquality at 5.
	 * Missing lengths read as -1 and missing scales as 1 on both sides, so those compare equal.
	 */
	@Override
	// 指定されたバリエーションのペアについて同値か否かを返します。
	protected boolean checkEqualityOfExtraHandleVariation_(
			Map<String, Number> variation1,
			Map<String, Number> variation2,
			int index) {
		// 先にハンドル位置の情報を取り出しチェックする.
		{
			PointF handlePosition1 = handlePositionFromVariation(variation1);
			// A missing x or y in either map makes the pair unequal at once, before any other
			// field is looked at.
			if(handlePosition1.x < 0.0f) {
				DrUtLogger.error(0, null);
				
				return false;
			}
			if(handlePosition1.y < 0.0f) {
				DrUtLogger.error(1, null);
				
				return false;
			}
			
			PointF handlePosition2 = handlePositionFromVariation(variation2);
			if(handlePosition2.x < 0.0f) {
				DrUtLogger.error(2, null);
				
				return false;
			}
			if(handlePosition2.y < 0.0f) {
				DrUtLogger.error(3, null);
				
				return false;
			}
		
			float preservedArrowHeadLength1 = preservedArrowHeadLengthFromVariation(variation1);
			float preservedArrowHeadLength2 = preservedArrowHeadLengthFromVariation(variation2);
			float formerContentScale1 = contentScaleFromVariation(variation1);
			float formerContentScale2 = contentScaleFromVariation(variation2);

			if(!DrUtMathUtility.checkEquality(handlePosition1, handlePosition2, 5)) {
				return false;
			}
			if(!DrUtMathUtility.checkEquality(preservedArrowHeadLength1, preservedArrowHeadLength2, 5)) {
				return false;
			}
			if(!DrUtMathUtility.checkEquality(formerContentScale1, formerContentScale2, 5)) {
				return false;
			}
			
			return true;
		}
	}

	@Override
	// 追加ハンドルが移動したか否かを返します。
	protected boolean checkMovementOfExtraHandleAtIndex_(int index,
			PointF newCenterPoint, PointF oldCenterPoint) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return false;
		}

		// ハンドルの中心点が移動したかどうかを調べる.
		return !DrUtMathUtility.checkEquality(newCenterPoint, oldCenterPoint, 5);
	}
	
	@Override
	// 現在の評価を続行します。
	protected PointF evaluateExtraHandlePoint_(PointF point,
			int index) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return point;
		}

		// While dragging, the point is clamped into the handle range without logging, because
		// going out of range is normal during a drag.
		return adjustHandlePoint(point, false);
	}

	@Override
	// 現在の評価をキャンセルします。
	protected void cancelEvaluationOfExtraHandleAtIndex_(int index) {
		super.cancelEvaluationOfExtraHandleAtIndex_(index);
	}

	@Override
	// バリエーション経由で編集を行うか否かを返します。
	protected boolean editExtraHandleWithVariationAlways_() {
		// In length mode every handle edit goes through variations, so the content-scale
		// conversion above is always applied.
		return m_preserveArrowHeadLength;
	}
	
	@Override
	// 現在の評価をベースに変更を適用します。変更がなかった場合はfalseを返します。
	protected boolean applyExtraHandlePoint_(PointF point,
			int index) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return false;
		}

		// ハンドル位置を算出してから適用する.
		point = adjustHandlePoint(point, true);

		PointF handlePosition = handlePositionFromHandlePoint(point, m_arrowShapeType, segmentBounds());

		if(m_preserveArrowHeadLength) {
			float preservedArrowHeadLength = IOSUtil.CGRectGetMaxX(segmentBounds()) - point.x;

			// The length is taken from the clamped point, so dragging to x=80 in bounds 0–100
			// keeps 20.
			applyPreservedArrowHeadLength(preservedArrowHeadLength);
		}

		// true is returned only when the position changed; a length-only change still returns
		// false.
		if(!IOSUtil.CGPointEqualToPoint(handlePosition(), handlePosition)) {
			applyHandlePosition(handlePosition, segmentBounds(), true, true);
			
			return true;
		}
		
		return false;
	}
	
	@Override
	// 引数で指定された外接矩形を表すハイライトパスを返します。
	protected Path highlightPathWithSegmentBounds_(RectEx segmentBounds, float contentScale) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return null;
		}
		
		// Without a kept length the parent builds the preview path.
		if(!m_preserveArrowHeadLength) {
			return super.highlightPathWithSegmentBounds_(segmentBounds, contentScale);
		}
		
		PointF handlePosition = handlePosition();
		// The kept length is scaled by the preview contentScale, and the handle x is rebuilt for
		// the preview bounds, so the preview head keeps its scene width.
		handlePosition.x = handlePositionXFromArrowHeadLength(m_preservedArrowHeadLength * contentScale, m_arrowShapeType, segmentBounds);

		return createPathWithBaseBounds(segmentBounds, m_arrowShapeType, handlePosition);
	}
	
	@Override
	// 指定されたハンドルポイントを表す矩形を返します。
	protected RectEx highlightRectWithExtraHandlePoint_(PointF point, int index) {
		// セグメント全体の外接矩形を返す.
		return segmentBounds();
	}

	@Override
	// 指定されたハンドルポイントを表すハイライトパスを返します。
	protected Path highlightPathWithExtraHandlePoint_(PointF point, int index) {
		// セグメントが空の場合
		if (segmentCount() == 0) {
			return null;
		}

		// The preview outline is built for the dragged point after it is clamped into range, with
		// logging on.
		return createPathWithBaseBounds(segmentBounds(), m_arrowShapeType, handlePositionFromHandlePoint(adjustHandlePoint(point, true), m_arrowShapeType, segmentBounds()));
	}
	
	@Override
	// 現在のハンドル位置他の設定をもとに置き換えのPathを取得します。
	protected Path replacementPath_() {
		// createSpecialPathWithBaseBounds returns null, so no replacement path is produced.
		return createSpecialPathWithBaseBounds(segmentBounds(), m_arrowShapeType, handlePosition());
	}
	
	@Override
	// 実際に構成を破棄します。
	protected void destroy_() {
		super.destroy_();
	}

	//////////////////////////////////////////////////
	// Static Method

	// 新しい空のモデルを取得します。エラーが発生した場合nullを返します。
	public static IModel newEmptyArrowShapeElementModelWithFamily(IModel family) {
		// The parent's empty model is reused and only the shape type key "t" is stamped on it.
		IModel model = 
			DrSegmentalShapeElement.newEmptySegmentalShapeElementModelWithFamily(family);
		if(model != null) {
			DrAcModel.setIntPropertyForName("t", DrShapeType.ARROW_SHAPE, model);
		}
		else {
			DrUtLogger.error(0, null);
		}
		
		return model;
	}

	// 新規なArrowShapeElementを生成します。
	public static DrArrowShapeElement newArrowShapeElementWithBaseBounds(RectEx baseBounds, 
																   DrArrowShapeType arrowShapeType,
																   PointF extraHandlePosition, 
																   boolean preserveArrowHeadLength,
																   DrStSimplePenStyle simplePenStyle,
																   IModel family,
																   DrModuleContext context,
																   DrEditContext editContext) {
		// 内容のチェック 
		if (!DrUtMathUtility.checkFiniteRect(baseBounds)) {
			// 無効なサイズ
			DrUtLogger.error(0, null);
			// Bounds that are not finite or that have negative size give null before any element
			// or model is created.
			return null;
		}

		// サイズが負の場合
		else if (baseBounds.width < 0.0f ||
				 baseBounds.height < 0.0f) {
			DrUtLogger.error(1, null);
			return null;
		}
		
		// ハンドル位置(0.0～1.0)を取得.
		PointF newHandlePosition = IOSUtil.copy(extraHandlePosition);
		{
			float[] aF = DrUtMathUtility.tempFloatArray();
			aF[0] = newHandlePosition.x;
			// The handle position is clamped into 0–1 the same way as in setExtraHandlePosition.
			if(false == DrUtMathUtility.adjustFloatValue(aF, 0.0f, 1.0f, -1)) {
				// （誤差を除去した値の）範囲チェックエラー
				DrUtLogger.error(2, null);
			}
			newHandlePosition.x = aF[0];
			aF[0] = newHandlePosition.y;
			if(false == DrUtMathUtility.adjustFloatValue(aF, 0.0f, 1.0f, -1)) {
				// （誤差を除去した値の）範囲チェックエラー
				DrUtLogger.error(3, null);
			}
			newHandlePosition.y = aF[0];
		}

		// モデルの作成
		IModel model = null;		
		// Without a family the element is built with no model, and all later model writes are
		// skipped.
		if(family != null) {
			// モデルの作成
			model = DrArrowShapeElement.newEmptyArrowShapeElementModelWithFamily(family);
		}
			
		// インスタンスの初期化
		DrArrowShapeElement arrowShape = (DrArrowShapeElement)
			(new DrArrowShapeElement().initWithModel(model, 
												   context, 
												   null));

		// ペンスタイルの設定
		arrowShape.setPenStyle(simplePenStyle);
		
		// The segments are built only after the pen style is set, and editing starts after both,
		// so the edit begins on a complete outline.
		arrowShape.constructWithBaseBounds(baseBounds, arrowShapeType, newHandlePosition, preserveArrowHeadLength);

		// 編集の開始
		if(editContext != null) {
			arrowShape.editWithContext(editContext);
		}
		
		return arrowShape;
	}
	
	//////////////////////////////////////////////////
	// Method
	
	private void constructWithBaseBounds(RectEx baseBounds, DrArrowShapeType arrowShapeType, PointF handlePosition, boolean preserveArrowHeadLength) {
		// The flag comes from the caller here. The kept length stays at its current value until
		// the outline exists and can be measured.
		m_arrowShapeType = arrowShapeType;
		m_preserveArrowHeadLength = preserveArrowHeadLength;

		// モデルの値を保存
		if(model() != null) {
			// Only the type is saved now; the length is saved by applyPreservedArrowHeadLength
			// below.
			saveArrowShapeTypeToModel(model(), m_arrowShapeType);
		}
		
		// セグメントを生成
		PointArray pointArray = createSegmentPointsWithBaseBounds(baseBounds, m_arrowShapeType, handlePosition);
		int pointCount = DrAcPointArray.count(pointArray);
		
		if(pointCount > 0) {
			// セグメントを生成
			DrSgSegment segment;
			segment = DrSgSegment.newSegmentWithFamily(model());
			// The first segment gets both ends. Each later one is given only its next point, so
			// the chain follows the point order.
			segment.setLine(
					DrAcPointArray.pointAtIndex(0, pointArray),
					DrAcPointArray.pointAtIndex(1, pointArray));
			
			// セグメントの登録
			addSegment(segment);
			
			// For STANDARD_SINGLE there are 8 points and 7 segments. applyHandlePosition later
			// relies on this count being point count minus one.
			for(int i=2; i<pointCount; i++) {
				// セグメントを生成
				segment = DrSgSegment.newSegmentWithFamily(model());
				segment.setLine(DrAcPointArray.pointAtIndex(i, pointArray));
				
				// セグメントの登録
				addSegment(segment);
			}
			
			// セグメントの調整を行う
			updateSegments();
			
			// 追加ハンドルの更新
			updateExtraHandles();
			
			if(m_preserveArrowHeadLength) {
				// The head length is measured from the built outline against the requested bounds,
				// and it becomes the kept length.
				applyPreservedArrowHeadLength(IOSUtil.CGRectGetMaxX(baseBounds) - handlePoint().x);
			}
		}
		else {
			DrUtLogger.error(0, null);
		}
	}
	
	private PointF handlePoint() {
		// The handle is the start of segment 0, and every point list begins with it.
		return segmentAtIndex(0).startPoint();
	}
	
	private PointF handlePosition() {
		// The live handle point is turned back into a 0–1 position within the current bounds.
		return handlePositionFromHandlePoint(handlePoint(), m_arrowShapeType, segmentBounds());
	}
	
	private void applyHandlePosition(PointF handlePosition, RectEx baseBounds, boolean updateSegments, boolean updateExtraHandles) {
		// セグメントを生成
		PointArray pointArray = createSegmentPointsWithBaseBounds(baseBounds, m_arrowShapeType, handlePosition);
		int pointCount = DrAcPointArray.count(pointArray);
		
		// The segments are updated in place, so the new point list must match the existing chain
		// exactly; otherwise nothing is changed.
		if(pointCount-1 != this.segmentCount()) {
			DrUtLogger.error(0, null);
			return;
		}

		segmentAtIndex(0).setLine(
				DrAcPointArray.pointAtIndex(0, pointArray),
				DrAcPointArray.pointAtIndex(1, pointArray));

		for(int i=2; i<pointCount; i++) {
			// Point i is the end of segment i-1, the same layout used in constructWithBaseBounds.
			segmentAtIndex(i-1).setLine(DrAcPointArray.pointAtIndex(i, pointArray));
		}

		if(updateSegments) {
			// セグメントの調整を行う
			updateSegments();
		}
		
		if(updateExtraHandles) {
			// 追加ハンドルの更新
			updateExtraHandles();
		}
	}
	
	private void applyPreservedArrowHeadLength(float preservedArrowHeadLength) {
		// When preservation is off, any value collapses to -1, so the model key is removed rather
		// than set.
		if(!m_preserveArrowHeadLength) {
			preservedArrowHeadLength = -1.0f;
		}
		
		// The model is written only on an actual change, and -1 removes the key.
		if(m_preservedArrowHeadLength != preservedArrowHeadLength) {
			m_preservedArrowHeadLength = preservedArrowHeadLength;
		
			if(model() != null) {
				savePreservedArrowHeadLengthToModel(model(), m_preservedArrowHeadLength);
			}
		}
	}
	
	private void updatePreservedArrowHeadLengthWithBaseBounds(RectEx baseBounds) {
		if(!m_preserveArrowHeadLength) {
			return;
		}
		
		float maxX = IOSUtil.CGRectGetMaxX(baseBounds);
		float headLength = maxX - handlePoint().x;
		float headBoundsWidth = handleRangeFromArrowShapeType(m_arrowShapeType, baseBounds).width;
		
		float preservedArrowHeadLength = m_preservedArrowHeadLength;
		// The kept length follows the geometry when the head grows, or when it shrinks while still
		// shorter than the handle range. If the head is shorter only because the range is too
		// narrow, the old length is kept. For example, a kept 30 with a range width of 20 and a
		// head of 20 stays 30, so widening the bounds again restores it.
		if((headLength > preservedArrowHeadLength) || (headLength < preservedArrowHeadLength && headLength < headBoundsWidth)) {
			preservedArrowHeadLength = headLength;
		}
		
		applyPreservedArrowHeadLength(preservedArrowHeadLength);
	}

	private PointF adjustHandlePoint(PointF handlePoint, boolean logError) {
		PointF adjustdHandlePoint = IOSUtil.copy(handlePoint);
		
		RectEx handleRange = handleRangeFromArrowShapeType(m_arrowShapeType, segmentBounds());

		// The point is clamped into the kind's handle range with precision 5. The copy is returned
		// either way, and only the log depends on logError.
		if(!DrUtMathUtility.adjustPoint(adjustdHandlePoint, handleRange, 5) && logError) {
			DrUtLogger.error(0, null);
		}
		
		return adjustdHandlePoint;
	}

	private static PointArray createSegmentPointsWithBaseBounds(RectEx baseBounds, DrArrowShapeType arrowShapeType, PointF handlePosition) {
		PointArray pointArray;
		
		PointF handlePoint = handlePointFromHandlePosition(handlePosition, arrowShapeType, baseBounds);
		
		// 領域の境界値を取得
		float left = IOSUtil.CGRectGetMinX(baseBounds);
		float right = IOSUtil.CGRectGetMaxX(baseBounds);
		float top = IOSUtil.CGRectGetMinY(baseBounds);
		float bottom = IOSUtil.CGRectGetMaxY(baseBounds);
		
		// セグメントを生成
		switch (arrowShapeType) {
		case STANDARD_SINGLE:
			{
				// centerY holds top+bottom, twice the midpoint. Halving it gives the head tip's y,
				// and subtracting the handle y mirrors the handle below the centre.
				float centerY = top + bottom;
				float preservedY = centerY - handlePoint.y;

				pointArray = DrAcPointArray.newPointArrayWithCapacity(8);
				// For bounds (0,0,100,40) and handle (70,10) this traces (70,10), (70,0),
				// (100,20), (70,40), (70,30), (0,30), (0,10) and back to (70,10).
				DrAcPointArray.addPoint(handlePoint, pointArray);
				DrAcPointArray.addPoint(handlePoint.x, top, pointArray);
				DrAcPointArray.addPoint(right, centerY/2, pointArray);
				DrAcPointArray.addPoint(handlePoint.x, bottom, pointArray);
				DrAcPointArray.addPoint(handlePoint.x, preservedY, pointArray);
				DrAcPointArray.addPoint(left, preservedY, pointArray);
				DrAcPointArray.addPoint(left, handlePoint.y, pointArray);
				DrAcPointArray.addPoint(handlePoint, pointArray);
			}
			break;
		case STANDARD_DOUBLE:
			{
				float centerY = top + bottom;
				float outCenterY = centerY/2;
				// left+right-hx mirrors the handle x about the horizontal centre for the left
				// head. For example, 0+100-70 gives 30.
				float preservedX = left + right - handlePoint.x;
				float preservedY = centerY - handlePoint.y;

				pointArray = DrAcPointArray.newPointArrayWithCapacity(11);
				DrAcPointArray.addPoint(handlePoint, pointArray);
				DrAcPointArray.addPoint(handlePoint.x, top, pointArray);
				DrAcPointArray.addPoint(right, outCenterY, pointArray);
				DrAcPointArray.addPoint(handlePoint.x, bottom, pointArray);
				DrAcPointArray.addPoint(handlePoint.x, preservedY, pointArray);
				DrAcPointArray.addPoint(preservedX, preservedY, pointArray);
				DrAcPointArray.addPoint(preservedX, bottom, pointArray);
				DrAcPointArray.addPoint(left, outCenterY, pointArray);
				DrAcPointArray.addPoint(preservedX, top, pointArray);
				DrAcPointArray.addPoint(preservedX, handlePoint.y, pointArray);
				DrAcPointArray.addPoint(handlePoint, pointArray);
			}
			break;
		case HALF_SINGLE:
			// The head runs from the handle's top down to the bottom-right corner, and the bottom
			// edge forms the lower side, so there are 6 points.
			pointArray = DrAcPointArray.newPointArrayWithCapacity(6);
			DrAcPointArray.addPoint(handlePoint, pointArray);
			DrAcPointArray.addPoint(handlePoint.x, top, pointArray);
			DrAcPointArray.addPoint(right, bottom, pointArray);
			DrAcPointArray.addPoint(left, bottom, pointArray);
			DrAcPointArray.addPoint(left, handlePoint.y, pointArray);
			DrAcPointArray.addPoint(handlePoint, pointArray);
			break;
		case HALF_DOUBLE:
			{
				float preservedX = left + right - handlePoint.x;

				pointArray = DrAcPointArray.newPointArrayWithCapacity(7);
				DrAcPointArray.addPoint(handlePoint, pointArray);
				DrAcPointArray.addPoint(handlePoint.x, top, pointArray);
				DrAcPointArray.addPoint(right, bottom, pointArray);
				DrAcPointArray.addPoint(left, bottom, pointArray);
				DrAcPointArray.addPoint(preservedX, top, pointArray);
				DrAcPointArray.addPoint(preservedX, handlePoint.y, pointArray);
				DrAcPointArray.addPoint(handlePoint, pointArray);
			}
			break;
		default:
			DrUtLogger.error(0, null);
			// An empty array leads callers to log and skip, because they check the point count.
			pointArray = DrAcPointArray.newPointArray();
			break;
		}
		
		return pointArray;
	}
	
	private static Path createPathWithBaseBounds(RectEx baseBounds, DrArrowShapeType arrowShapeType, PointF handlePosition) {
		Path path;
		
		// The special path is tried first; createSpecialPathWithBaseBounds returns null, so the
		// polyline below is used.
		path = createSpecialPathWithBaseBounds(baseBounds, arrowShapeType, handlePosition);
		if(path != null) {
			return path;
		}

		
		PointArray pointArray = createSegmentPointsWithBaseBounds(baseBounds, arrowShapeType, handlePosition);
		int pointCount = DrAcPointArray.count(pointArray);

		if(pointCount == 0) {
			DrUtLogger.error(0, null);
			return new Path();
		}
				
		// セグメントを生成
		path = new Path();

		PointF point = DrAcPointArray.pointAtIndex(0, pointArray);
		path.moveTo(point.x, point.y);
		// The last point equals the first, so the line path ends where it started without an
		// explicit close.
		for(int i=1; i<pointCount; i++) {
			point = DrAcPointArray.pointAtIndex(i, pointArray);
			path.lineTo(point.x, point.y);
		}
		
		return path;
	}
	
	private static RectEx handleRangeFromArrowShapeType(DrArrowShapeType arrowShapeType, RectEx baseBounds) {
		RectEx range = new RectEx();
		
		switch (arrowShapeType) {
		case STANDARD_SINGLE:
			// For single standard arrows the handle stays in the top half; its y is the upper
			// shaft edge, and the lower edge is mirrored.
			range.set(
					baseBounds.x,
					baseBounds.y,
					baseBounds.width,
					baseBounds.height/2);
			break;
		case STANDARD_DOUBLE:
			// Double kinds limit the handle to the right half, so the mirrored left head can never
			// cross it.
			range.set(
					IOSUtil.CGRectGetMidX(baseBounds),
					baseBounds.y,
					baseBounds.width/2,
					baseBounds.height/2);
			break;
		case HALF_SINGLE:
			// Half single uses the full bounds, because nothing is mirrored.
			range.set(baseBounds);
			break;
		case HALF_DOUBLE:
			range.set(
					IOSUtil.CGRectGetMidX(baseBounds),
					baseBounds.y,
					baseBounds.width/2,
					baseBounds.height);
			break;
		default:
			DrUtLogger.error(0, null);
			range.set(
					IOSUtil.CGRectGetMidX(baseBounds),
					baseBounds.y,
					baseBounds.width/2,
					baseBounds.height/2);
			break;
		}
		
		return range;
	}
	
	private static float handlePositionXFromArrowHeadLength(float headLength, DrArrowShapeType arrowShapeType, RectEx baseBounds) {
		RectEx range = handleRangeFromArrowShapeType(arrowShapeType, baseBounds);
		
		float rangeMinX = IOSUtil.CGRectGetMinX(range);
		float rangeMaxX = IOSUtil.CGRectGetMaxX(range);
		
		float handlePositionX = rangeMaxX;
		
		// A head longer than the range puts the handle at the range's left edge instead of outside
		// it.
		if(headLength > range.width) {
			handlePositionX = rangeMinX;
		}
		else {
			handlePositionX = rangeMaxX - headLength;
		}
		
		float xRate = 0.0f;
		if(rangeMinX != rangeMaxX) {
			// Worked example for STANDARD_DOUBLE in bounds 0–100: the range is 50–100, and a head
			// of 30 puts x at 70, giving (70-50)/50 = 0.4. A zero-width range gives 0.
			xRate = (handlePositionX - rangeMinX)/(rangeMaxX - rangeMinX);
		}
		
		float[] aF = DrUtMathUtility.tempFloatArray();
		aF[0] = xRate;
		if(!DrUtMathUtility.adjustFloatValue(aF, 0.0f, 1.0f, 5)) {
			DrUtLogger.error(0, null);
		}
		xRate = aF[0];

		return xRate;
	}

	private static PointF handlePointFromHandlePosition(PointF handlePosition, DrArrowShapeType arrowShapeType, RectEx baseBounds) {
		RectEx range = handleRangeFromArrowShapeType(arrowShapeType, baseBounds);
		
		// The inverse of handlePositionFromHandlePoint: the range origin plus the range size times
		// the 0–1 rate.
		float x = range.x + range.width*handlePosition.x;
		float y = range.y + range.height*handlePosition.y;
		
		return IOSUtil.CGPointMake(x, y);
	}
	
	private static PointF handlePositionFromHandlePoint(PointF handlePoint, DrArrowShapeType arrowShapeType, RectEx baseBounds) {
		RectEx range = handleRangeFromArrowShapeType(arrowShapeType, baseBounds);
		
		float rangeMinX = IOSUtil.CGRectGetMinX(range);
		float rangeMaxX = IOSUtil.CGRectGetMaxX(range);
		float rangeMinY = IOSUtil.CGRectGetMinY(range);
		float rangeMaxY = IOSUtil.CGRectGetMaxY(range);
	
		float handlePointX = handlePoint.x;
		float handlePointY = handlePoint.y;
		{
			float[] aF = DrUtMathUtility.tempFloatArray();
			aF[0] = handlePoint.x;
			// The point is clamped into the range first, so the rates below stay within 0–1 up to
			// float error.
			if(false == DrUtMathUtility.adjustFloatValue(aF, rangeMinX, rangeMaxX, 5)) {
				DrUtLogger.error(0, null);
			}
			handlePointX = aF[0];
			aF[0] = handlePoint.y;
			if(false == DrUtMathUtility.adjustFloatValue(aF, rangeMinY, rangeMaxY, 5)) {
				DrUtLogger.error(1, null);
			}
			handlePointY = aF[0];
		}
		
		float xRate = 0.0f;
		// A zero-width or zero-height range would divide by zero, so that rate stays 0.
		if(rangeMinX != rangeMaxX) {
			float[] aF = DrUtMathUtility.tempFloatArray();
			aF[0] = (handlePointX - rangeMinX)/(rangeMaxX - rangeMinX);
			if(false == DrUtMathUtility.adjustFloatValue(aF, 0.0f, 1.0f, 5)) {
				DrUtLogger.error(2, null);
			}
			xRate = aF[0];
		}
		
		float yRate = 0.0f;
		if(rangeMinY != rangeMaxY) {
			float[] aF = DrUtMathUtility.tempFloatArray();
			aF[0] = (handlePointY - rangeMinY)/(rangeMaxY - rangeMinY);
			if(false == DrUtMathUtility.adjustFloatValue(aF, 0.0f, 1.0f, 5)) {
				DrUtLogger.error(3, null);
			}
			yRate = aF[0];
		}
		
		return IOSUtil.CGPointMake(xRate, yRate);
	}
	
	private static HashMap<String, Number> variationFromHandlePosition(PointF handlePosition, float preservedHeadLength, float contentScale) {
		HashMap<String, Number> variation = new HashMap<String, Number>();
		
		// Out-of-range values, including the -1 meaning "missing", are left out of the map rather
		// than stored.
		if(handlePosition.x >= 0.0f && handlePosition.x <= 1.0f) {
			variation.put(VARIATION_KEY_EXTRA_HANDLE_POSITION_X, handlePosition.x);
		}

		if(handlePosition.y >= 0.0f && handlePosition.y <= 1.0f) {
			variation.put(VARIATION_KEY_EXTRA_HANDLE_POSITION_Y, handlePosition.y);
		}

		if(preservedHeadLength >= 0.0f) {
			variation.put(VARIATION_KEY_PRESERVED_ARROW_HEAD_LENGTH, preservedHeadLength);
		}

		// A scale of 1 is omitted, and contentScaleFromVariation reads a missing key back as 1.
		if(contentScale != 1.0f) {
			variation.put(VARIATION_KEY_CONTENT_SCALE, contentScale);
		}
		
		return variation;
	}
	
	private static PointF handlePositionFromVariation(Map<String, Number> variation) {
		// -1 marks a missing key; callers check for x or y below 0 to reject the variation.
		float x = -1.0f;
		float y = -1.0f;
		
		float[] aF = DrUtMathUtility.tempFloatArray();
		Number number;
		number = variation.get(VARIATION_KEY_EXTRA_HANDLE_POSITION_X);
		if(number != null) {
			aF[0] = number.floatValue();
			if(!DrUtMathUtility.adjustFloatValue(aF, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(0, null);
			}
			x = aF[0];
		}
		
		number = variation.get(VARIATION_KEY_EXTRA_HANDLE_POSITION_Y);
		if(number != null) {
			aF[0] = number.floatValue();
			if(!DrUtMathUtility.adjustFloatValue(aF, 0.0f, 1.0f, -1)) {
				DrUtLogger.error(1, null);
			}
			y = aF[0];
		}
		
		return IOSUtil.CGPointMake(x, y);
	}

	private static float preservedArrowHeadLengthFromVariation(Map<String, Number> variation) {
		float length = -1.0f;

		Number number;
		number = variation.get(VARIATION_KEY_PRESERVED_ARROW_HEAD_LENGTH);
		if(number != null) {
			length = number.floatValue();
			// A negative stored length is logged and treated as missing.
			if(length < 0.0f) {
				DrUtLogger.error(0, null);
				length = -1.0f;
			}
		}
		
		return length;
	}

	private static float contentScaleFromVariation(Map<String, Number> variation) {
		float contentScale = 1.0f;

		Number number;
		number = variation.get(VARIATION_KEY_CONTENT_SCALE);
		if(number != null) {
			contentScale = number.floatValue();
			// A zero scale would divide by zero when lengths are rescaled, so it is logged and
			// replaced by 1.
			if(contentScale == 0.0f) {
				DrUtLogger.error(0, null);
				contentScale = 1.0f;
			}
		}
		
		return contentScale;
	}

	private static void saveArrowShapeTypeToModel(IModel model, DrArrowShapeType arrowShapeType) {
		if(model == null) {
			return;
		}

		// STANDARD_SINGLE is the value read back when the key is missing, so it is stored by
		// removing the key.
		if(arrowShapeType != DrArrowShapeType.STANDARD_SINGLE) {
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_ARROW_SHAPE_TYPE, arrowShapeType, model);
		}
		else {
			// 省略値
			DrAcModel.removePropertyForName(MODEL_PROPERTY_ARROW_SHAPE_TYPE, model);
		}
	}
		
	private static void savePreservedArrowHeadLengthToModel(IModel model, float preservedHeadLength) {
		if(model == null) {
			return;
		}
		
		// Negative means no kept length; removing the key makes init read -1 and turn preservation
		// off.
		if(preservedHeadLength >= 0.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_ARROW_HEAD_LENGTH, preservedHeadLength, model);
		}
		else {
			// 無効値
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_ARROW_HEAD_LENGTH, model);
		}
	}

	private static Path createSpecialPathWithBaseBounds(RectEx baseBounds, DrArrowShapeType arrowShapeType, PointF handlePosition) {
		// 特殊形状のパスは生成しない.
		return null;
	}

	@Override
	// 指定された点を含むか否かを返します。
	protected boolean containsPoint_(PointF point) {
		// The override returns false for every point.
		return false;
	}

	@Override
	// 塗りつぶし可能か否かを返します。
	protected boolean isAbleToFill_() {
		return true;
	}
	
}
