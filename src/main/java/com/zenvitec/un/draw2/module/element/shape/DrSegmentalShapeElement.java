/*
 * Keeps an ordered list of segments and turns it into a path that is drawn, hit-tested and
 * highlighted. After any change to the segments, the chain updateSegmentBounds, adjustLineWidth,
 * updateRect, updateTransform, updateSegmentPathAndCovers has to run in that order, because each
 * step reads what the step before it wrote. The segments stay in unrotated local coordinates. The
 * matrix m_transform and its inverse m_inversion, both centred on the segment bounds, map between
 * local and display space for paths, covers, sample points, hit tests and extra handle points.
 * During a variation, the command manager's extra data holds segment models, segment bounds and
 * replaced model properties under keys built from the element id, so that elements of known and
 * unknown type can reproduce each other's edits. Subclasses give the concrete shape by overriding
 * the hook methods, which return neutral defaults here.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * セグメントから構成される図形クラスです。
 *
 * @ingroup ModuleElementShape
 */
public class DrSegmentalShapeElement extends DrShapeElement {
	/** @name セグメントアクセス */
	//@{
	/**
	 * セグメント数を返します。
	 */
	public int segmentCount() {
		// destroy_ sets the segment list to null. Each public accessor therefore checks
		// isDestroyed first and logs instead of dereferencing it.
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return 0;
		}
		return m_segments.size();
	}

	/**
	 * セグメント群を囲む矩形を返します。
	 */
	public RectEx segmentBounds() {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		// Returns the live field and not a copy. Changing the returned rect changes the bounds
		// that every later recompute reads.
		return m_segmentBounds;
	}

	/**
	 * 線端を含む図形を示す矩形を返します。
	 */
	@Override
	public RectEx displayBounds() {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return IOSUtil.CGRectNull;
		}
		// Only visible segments make up this rect. Segments that count toward the bounds but are
		// not drawn do not enlarge the display area.
		if (IOSUtil.CGRectIsNull(m_visibleSegmentBounds)) {
			return IOSUtil.CGRectNull;
		}
		// The inset is negative, so CGRectInset grows the rect by half the adjusted line width on
		// each side. For example, a 100x50 visible area with a line width of 4 becomes 104x54,
		// which covers the stroke that straddles the outline.
		float displayInset = - m_adjustedLineWidth / 2.0f;
		return boundsFromRect(IOSUtil.CGRectInset(m_visibleSegmentBounds, displayInset, displayInset));
	}

	/**
	 * 識別子を設定し、拡張データのキーを更新します。
	 */
	@Override
	public void setUid(DrUtId uid) {
		super.setUid(uid);
		// All four extra-data keys are rebuilt together from the same id string, so they never mix
		// ids. If there is no id, or it cannot be turned into a string, all four are cleared, and
		// the lazy getters near the end retry when next asked.
		if (uid() != null) {
			String decimalIdString = DrUtIdGenerator.stringFromId(uid());
			if (decimalIdString != null) {
				m_extraDataNameForEditedByUnknown = EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN.concat(decimalIdString);
				m_extraDataNameForSegmentModels = EXTRA_DATA_NAME_PREFIX_SEGMENT_MODELS.concat(decimalIdString);
				m_extraDataNameForSegmentBounds = EXTRA_DATA_NAME_PREFIX_SEGMENT_BOUNDS.concat(decimalIdString);
				m_extraDataNameForReplacements = EXTRA_DATA_NAME_PREFIX_REPLACEMENTS.concat(decimalIdString);
				return;
			}
			DrUtLogger.error(0, null);
		}
		m_extraDataNameForEditedByUnknown = null;
		m_extraDataNameForSegmentModels = null;
		m_extraDataNameForSegmentBounds = null;
		m_extraDataNameForReplacements = null;
	}

	/**
	 * 簡易ペンスタイルを返します。
	 * @par 簡易ペンスタイルはこのクラスのインスタンスの初期化時に指定される、または
	 * 設定される penStyle が DrStSimplePenStyle のインスタンスだった場合のみ存在します。
	 */
	public DrStSimplePenStyle simplePenStyle() {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		return m_simplePenStyle;
	}

	/**
	 * 指定されたインデックスにあるセグメントを返します。
	 */
	public DrSgSegment segmentAtIndex(int index) {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		// Indexes at or past the end are logged and give null instead of reaching the list.
		if (index >= m_segments.size()) {
			DrUtLogger.error(1, null);
			return null;
		}
		return m_segments.get(index);
	}

	/**
	 * 配置されている最後のセグメントを返します。
	 */
	public DrSgSegment lastSegment() {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		// An empty list has no last segment, so the method logs and returns null.
		if (m_segments.size() == 0) {
			DrUtLogger.error(1, null);
			return null;
		}
		return m_segments.get(m_segments.size() - 1);
	}

	/**
	 * セグメントを反映します。
	 * @par segments のインスタンス数は要素が保持するインスタンス数と同一でなければなりません。
	 * 管理されているセグメントの内容が segments の値を反映した内容に更新されます。
	 */
	public void applySegments(List<DrSgSegment> segments) {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		// The given segments are copied into the existing segment objects instead of replacing the
		// list. The objects with their prev-segment links and models stay in place, which is why
		// the two counts must be equal.
		if (segments == null || segments.size() == 0) {
			DrUtLogger.error(1, null);
			return;
		}
		if (segments.size() != m_segments.size()) {
			DrUtLogger.error(2, null);
			return;
		}
		// A copy failure is only logged. The recompute below still runs, so the derived state
		// always matches whatever the segments now hold.
		if (!copySegments(segments, m_segments)) {
			DrUtLogger.error(3, null);
		}
		// The recompute runs in dependency order: first the bounds, then the line width clamped to
		// them, the rect grown by that width, the matrix centred on the bounds, and finally path,
		// covers and sample points built through that matrix. applySegments_ runs right after the
		// bounds, so a subclass sees the new segment state.
		updateSegmentBounds();
		applySegments_();
		adjustLineWidth();
		updateRect();
		updateTransform();
		updateSegmentPathAndCovers();
		// Extra handles are refreshed only when the subclass reports at least one.
		if (extraHandleCount_() > 0) {
			updateExtraHandles();
		}
		// Covers and the drawing are refreshed only while the element is active. An inactive
		// element picks up the new path when it is next painted.
		if (isActive()) {
			updateCovers();
			repaint_();
		}
	}

	/**
	 * 完全矩形からセグメント矩形を逆算します。
	 */
	private static RectEx calculateSegmentBoundsFromRect(RectEx rect, float lineWidth) {
		// Reverses updateRect, which grows the segment bounds by one line width. A side longer
		// than 1.5 line widths loses the full width: a rect 110 wide with a line of 10 gives 100.
		// Shorter sides are cut to a third, so the result stays positive: 12 wide with a line of
		// 10 gives 4.
		float width = rect.width;
		float height = rect.height;
		if (width > (lineWidth * 1.5f)) {
			width -= lineWidth;
		} else {
			width /= 3.0f;
		}
		if (height > (lineWidth * 1.5f)) {
			height -= lineWidth;
		} else {
			height /= 3.0f;
		}
		// The result is centred on the input rect. For example, (0,0,110,60) with line width 10
		// gives (5,5,100,50).
		float x = IOSUtil.CGRectGetMidX(rect) - (width / 2.0f);
		float y = IOSUtil.CGRectGetMidY(rect) - (height / 2.0f);
		return new RectEx(x, y, width, height);
	}

	/**
	 * セグメントを示す矩形に対する実際の変形を調べます。
	 * @param segmentBounds [in] セグメントを示す矩形です。
	 * @param angleInRadians [in] 反転を含まない角度を示します。
	 * @param isReversingX [in] 左右反転を行うかどうかを指定します。
	 * @param isReversingY [in] 上下反転を行うかどうかを指定します。
	 * @return 回転を含んだ変形を返します。
	 */
	public static Matrix transformForSegmentBounds(RectEx segmentBounds, float angleInRadians, boolean isReversingX, boolean isReversingY) {
		// Convenience form that fills a new Matrix through the overload below.
		Matrix transform = new Matrix();
		transformForSegmentBounds(segmentBounds, angleInRadians, isReversingX, isReversingY, transform);
		return transform;
	}

	/**
	 * セグメントを示す矩形に対する実際の変形を調べ指定されたインスタンスに反映します。
	 *
	 * @param segmentBounds [in] セグメントを示す矩形です。
	 * @param angleInRadians [in] 反転を含まない角度を示します。
	 * @param isReversingX [in] 左右反転を行うかどうかを指定します。
	 * @param isReversingY [in] 上下反転を行うかどうかを指定します。
	 * @param transform [out] 回転を含んだ変形を返します。
	 */
	public static void transformForSegmentBounds(RectEx segmentBounds, float angleInRadians, boolean isReversingX, boolean isReversingY, Matrix transform) {
		// A null rect, or zero angle with no reflection, leaves the identity. Callers can then
		// test CGAffineTransformIsIdentity and skip mapping points.
		if (IOSUtil.CGRectIsNull(segmentBounds)) {
			transform.reset();
			return;
		}
		float scaleX = isReversingX? -1.0f : 1.0f;
		float scaleY = isReversingY? -1.0f : 1.0f;
		if (angleInRadians == 0.0f && scaleX == 1.0f && scaleY == 1.0f) {
			transform.reset();
			return;
		}
		float segmentCenterX = IOSUtil.CGRectGetMidX(segmentBounds);
		float segmentCenterY = IOSUtil.CGRectGetMidY(segmentBounds);
		// Composed as translate(centre) · rotate · scale · translate(-centre), so points turn and
		// mirror about the centre of the segment bounds. The pre calls prepend, so the last one
		// written acts on a point first. Example: bounds (0,0,100,50) at π/2 send (100,25) to
		// (50,75).
		transform.setTranslate(segmentCenterX, segmentCenterY);
		if (angleInRadians != 0.0f) {
			// android.graphics.Matrix rotates in degrees, so the radian angle is converted first.
			transform.preRotate((float) Math.toDegrees(angleInRadians));
		}
		if (scaleX != 1.0f || scaleY != 1.0f) {
			transform.preScale(scaleX, scaleY);
		}
		transform.preTranslate(-segmentCenterX, -segmentCenterY);
	}
	//@}

	/** @name 内部 */
	//@{
	/**
	 * コンストラクタです。
	 */
	public DrSegmentalShapeElement() {
		super();

		// These holders are final and are allocated only once here. The init and update methods
		// reset or overwrite them in place, so references handed out keep pointing at live data.
		m_segmentBounds = new RectEx();
		m_visibleSegmentBounds = new RectEx();
		m_transform = new Matrix();
		m_inversion = new Matrix();
		m_highlightRect = new RectEx();
		m_highlightSegmentBounds = new RectEx();
		m_highlightInvertTransform = new Matrix();
	}

	/**
	 * 初期状態とは異なる矩形と角度が示す変形で、セグメントを初期化します。
	 * @param contentScale [in] 初期化前の本来のスケールが必要な場合の現在のスケールを指定します。
	 */
	@Override
	protected boolean initWithTranslate_(float x, float y, float w, float h, boolean isReversingX, boolean isReversingY, float angleInDegrees, float contentScale) {
		//セグメント配列初期化
		m_segments = new ArrayList<DrSgSegment>();
		// The segment containers and drawing state are reset before the parent init runs, so every
		// later step of this method finds them allocated and empty.
		m_segmentCovers = DrAcRectArray.newRectArray();
		m_segmentBounds.set(IOSUtil.CGRectNull);
		m_visibleSegmentBounds.set(IOSUtil.CGRectNull);
		//描画に必要な準備
		m_segmentPath = new Path();
		m_transform.reset();
		m_inversion.reset();
		m_samplePoints = DrAcPointArray.newPointArray();
		// -1 marks that no highlight object exists on the overlay. deactivate_ and the highlight
		// code test for it before touching the layer.
		m_highlightId = -1;
		m_highlightOverlayId = 0;
		// Decided once at init. The type steers how applyVariationWithTranslate_ and the extra
		// handle methods share edits through extra data.
		m_isUnknown = shapeType_() == DrShapeType.UNKNOWN;
		m_necessityOfForwardCompatibility = DrElement.checkNecessityOfForwardCompatibilityOfElement(this);
		// Replacement registration stays closed until beginRegistrationOfReplacements opens it.
		m_canRegisterReplacementsOfModel = false;
		//親メソッド呼び出し
		if (super.initWithTranslate_(x, y, w, h, isReversingX, isReversingY, angleInDegrees, contentScale) == false) {
			DrUtLogger.error(0, null);
			return false;
		}
		//プロパティ保持
		m_simplePenStyle = penStyle()!=null? (DrStSimplePenStyle) penStyle() : null;
		//移動または拡縮の有無を確認
		boolean hasTranslate = !((x == 0.0f && y == 0.0f) && (w == 1.0f && h == 1.0f));
		if (hasTranslate) {
			// The pen is scaled first, so the line widths used to derive the segment bounds below
			// already include contentScale.
			updateSimplePenStyleWithTranslate(x, y, w, h, contentScale);
		}
		if (model() != null) {
			//セグメント復元
			if (restoreSegmentsFromModel(model(), m_segments, m_segmentBounds, m_visibleSegmentBounds) == false) {
				DrUtLogger.error(1, null);
			}
			//復元されたセグメントから構成される矩形の取得
			if (m_segments.size() > 0) {
				adjustLineWidth();
				// With a pending translate, the rect is recomputed further down from the fitted
				// segments, so it is not set from the restored ones here.
				if (hasTranslate == false) {
					updateRect();
				}
			}
		}
		// The subclass hook returns true when it has already changed its segments for this
		// transform. The derived bounds, width and rect then have to be refreshed from them.
		if (initWithTranslate_(x, y, w, h, isReversingX, isReversingY, contentScale)) {
			//変更された情報からセグメント、矩形更新
			updateSegmentBounds();
			adjustLineWidth();
			updateRect();
		}
		if (hasTranslate) {
			//矩形を元にセグメントを変形
			float lineWidth = m_simplePenStyle != null? m_simplePenStyle.lineWidth() : 0.0f;
			// The current rect is turned back into segment bounds by removing the line width.
			// applySegmentBounds_ then stretches the segments into those bounds before the derived
			// state is rebuilt.
			RectEx segmentBounds = calculateSegmentBoundsFromRect(rect(), lineWidth);
			applySegmentBounds_(segmentBounds, contentScale);
			updateSegmentBounds();
			adjustLineWidth();
			updateRect();
		}
		// The matrix and the path are built last, once the segment bounds are final for this init.
		updateTransform();
		updateSegmentPathAndCovers();
		if (extraHandleCount_() > 0) {
			updateExtraHandles();
		}
		return true;
	}

	/**
	 * カバーの数を返します。
	 */
	@Override
	protected int coverCount_() {
		// There is one cover per segment. A filled shape adds one more cover at index count,
		// standing for the whole bounds, so a tap inside the fill hits the element. Example: 4
		// segments with a fill give 5 covers, the last at index 4.
		int count = DrAcRectArray.count(m_segmentCovers);
		if (count == 0) {
			return 0;
		}
		if (filled()) {
			return count + 1;
		} else {
			return count;
		}
	}

	/**
	 * 指定されたインデックスにあるカバーを返します。
	 * @param index 0 から始まる追番のインデックスを指定します。
	 * @return 指定されたインデックスにあるカバーを示す矩形を返します。
	 */
	@Override
	protected RectEx coverAtIndex_(int index) {
		// The extra fill cover returns the element bounds. Segment covers, already in display
		// space, are grown by half the adjusted line width so the whole stroke can be hit.
		if (index == DrAcRectArray.count(m_segmentCovers) && filled()) {
			return bounds();
		} else {
			float inset = - m_adjustedLineWidth / 2.0f;
			return IOSUtil.CGRectInset(DrAcRectArray.rectAtIndex(index, m_segmentCovers), inset, inset);
		}
	}

	/**
	 * 編集を行います。
	 * @param editContext [in] コンテキストを指定します。
	 * @return 編集を行った場合 true、何も行わなかった場合 false を返します。
	 */
	@Override
	protected boolean editWithContext_(DrEditContext editContext) {
		//編集コンテキスト保持
		m_editContext = editContext;
		//親メソッド呼び出し
		boolean result = super.editWithContext_(editContext);
		//保持しておいたコンテキスト解放
		m_editContext = null;
		return result;
	}

	/**
	 * ハイライトを表示、変更、削除します。
	 * @param highlightContext [in] ハイライトコンテキストを指定します。
	 */
	@Override
	protected void highlightWithContext_(DrHighlightContext highlightContext) {
		// Without an overlay to draw on, or without a simple pen or any segments, the parent's
		// generic highlight is used instead.
		if (highlightContext.layer() == null || highlightContext.layer().overlay() == null) {
			super.highlightWithContext_(highlightContext);
			return;
		}
		if (m_simplePenStyle == null || m_segments.size() == 0) {
			super.highlightWithContext_(highlightContext);
			return;
		}
		// Held so subclass hooks such as highlightPathWithSegmentBounds_ can read it. Each return
		// after this point clears it again.
		m_highlightContext = highlightContext; //サブクラスから参照できるよう保持
		Path pathToDraw = null;
		// The drawn highlight path is rotated and mirrored about the centre of this rect. Each
		// case sets it to the bounds its path was built for.
		RectEx boundsToSelectFirstVisibleHandle = IOSUtil.CGRectNull();
		boolean shouldDraw = true;
		float localAngle = 0.0f;
		boolean isReversingX = false;
		boolean isReversingY = false;
		DrEditContext editContext = highlightContext.editContext();
		DrModuleSettings settings = context().settings();
		switch (highlightContext.process()) {
		case REPAINT:{
			//表示倍率が変わり破線がある場合はパターンを更新する
			float currentDisplayZoom = context().displayZoom();
			boolean hasPatternChangeDesign = false;
			if (currentDisplayZoom != m_highlightDisplayZoom) {
				m_highlightDisplayZoom = currentDisplayZoom;
				if (m_highlightPenStyle.lineDash() != null) {
					hasPatternChangeDesign = true;
				}
			}
			//ライン太さ変更の有無の確認
			float lineWidth = adjustLineWidth(m_highlightLineWidth, m_segmentBounds.width, m_segmentBounds.height) * m_highlightDisplayZoom;
			if (lineWidth != m_highlightPenStyle.lineWidth() || (hasPatternChangeDesign)) {
				m_highlightPenStyle.setLineWidth(lineWidth);
				m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightBaseAlpha);
				if (hasPatternChangeDesign) {
					// The dash is copied again from the element's pen and rescaled, because the
					// highlight copy holds a pattern scaled for the previous zoom.
					m_highlightPenStyle.setLineDash(IOSUtil.copy(m_simplePenStyle.lineDash()));
					m_highlightPenStyle.updateLineDashWithScale(m_highlightDisplayZoom, false);
				}
				boundsToSelectFirstVisibleHandle.set(m_segmentBounds);
				pathToDraw = highlightPathWithSegmentBounds_(m_segmentBounds, 1.0f);
				localAngle = m_highlightAngleInRadians;
				isReversingX = m_highlightIsReversingX;
				isReversingY = m_highlightIsReversingY;
			} else {
				shouldDraw = false;
			}
			// Restores full sprite alpha, which the extra-handle edit lowers.
			if (DrAcSprite.alpha(sprite()) < 1.0f) {
				DrAcSprite.setAlpha(1.0f, sprite());
			}
			break;}
		case ADD:{
			// ADD takes a snapshot at highlight start: width, alpha, rect, segment bounds, angle,
			// reflections and the inverse of the current transform. Every EDIT step measures its
			// change against this snapshot, so ADD must come before any EDIT.
			m_highlightLineWidth = m_simplePenStyle.lineWidth();
			m_highlightLineAlpha = m_simplePenStyle.lineAlpha();
			//編集の準備
			float strokeLineWith = m_highlightLineWidth;
			m_highlightRect.set(rect());
			m_highlightSegmentBounds.set(m_segmentBounds);
			m_highlightAngleInRadians = angleInRadians();
			m_highlightIsReversingX = isReversingX();
			m_highlightIsReversingY = isReversingY();
			m_transform.invert(m_highlightInvertTransform);
			m_highlightDisplayZoom = context().displayZoom();
			//ハイライトペンの調整
			m_highlightPenStyle = (DrStSimplePenStyle) m_simplePenStyle.cloneWithFamily(null);
			strokeLineWith = adjustLineWidth(strokeLineWith, m_segmentBounds.width, m_segmentBounds.height) * m_highlightDisplayZoom;
			m_highlightPenStyle.setLineWidth(strokeLineWith);
			m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightBaseAlpha);
			if (m_highlightPenStyle.lineDash() != null) {
				m_highlightPenStyle.updateLineDashWithScale(m_highlightDisplayZoom, false);
			}
			//塗り除去
			m_highlightPenStyle.setFillAlpha(0.0f);
			//ハイライトパス取得
			boundsToSelectFirstVisibleHandle.set(m_segmentBounds);
			pathToDraw = highlightPathWithSegmentBounds_(m_segmentBounds, 1.0f);
			localAngle = m_highlightAngleInRadians;
			isReversingX = m_highlightIsReversingX;
			isReversingY = m_highlightIsReversingY;
			if (DrAcSprite.alpha(sprite()) < 1.0f) {
				DrAcSprite.setAlpha(1.0f, sprite());
			}
			break;}
		case EDIT:{
			if (editContext == null) {
				DrUtLogger.error(0, null);
				super.highlightWithContext_(highlightContext);
				m_highlightContext = null;
				return;
			}
			switch (editContext.editType()) {
			case TRANSLATE:
			case RESIZE:
			case SCALE:
			case ROTATE:{
				//矩形の取得
				editContext.updateVariationForRectInRadians(m_highlightRect, m_highlightAngleInRadians);
				float lineWidth = m_highlightLineWidth * editContext.contentScale();
				float translateX = m_highlightRect.x + editContext.rectTranslateX();
				float translateY = m_highlightRect.y + editContext.rectTranslateY();
				float scaleWidth = m_highlightRect.width * editContext.rectScaleWidth();
			    float scaleHeight = m_highlightRect.height * editContext.rectScaleHeight();
				RectEx segmentBounds = new RectEx(translateX, translateY, scaleWidth, scaleHeight);
				//セグメントに対応する矩形の取得
				segmentBounds = calculateSegmentBoundsFromRect(segmentBounds, lineWidth);
				boundsToSelectFirstVisibleHandle.set(segmentBounds);
				// Segment bounds with zero width or height must stay flat. That side is set back
				// to zero and the rect is shifted so its centre stays put. Example: (0,10,100,4)
				// with zero original height becomes (0,12,100,0).
				if (m_highlightSegmentBounds.width == 0.0f || m_highlightSegmentBounds.height == 0.0f) {
					//領域の大きさを持たない場合は中心で固定する
					PointF centerPoint2 = IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(boundsToSelectFirstVisibleHandle), IOSUtil.CGRectGetMidY(boundsToSelectFirstVisibleHandle));
					if (m_highlightSegmentBounds.width == 0.0f) {
						boundsToSelectFirstVisibleHandle.width = 0.0f;
					}
					if (m_highlightSegmentBounds.height == 0.0f) {
						boundsToSelectFirstVisibleHandle.height = 0.0f;
					}
				    PointF centerPoint = IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(boundsToSelectFirstVisibleHandle), IOSUtil.CGRectGetMidY(boundsToSelectFirstVisibleHandle));
					boundsToSelectFirstVisibleHandle.x += (centerPoint2.x - centerPoint.x);
					boundsToSelectFirstVisibleHandle.y += (centerPoint2.y - centerPoint.y);
				}
				// The path is mapped from the current segment bounds into the dragged ones. The
				// width is then clamped against the dragged bounds and zoomed; the dash is
				// rescaled only when the content scale is not 1.
				pathToDraw = highlightPathWithSegmentBounds_(boundsToSelectFirstVisibleHandle, editContext.contentScale());
				lineWidth = adjustLineWidth(lineWidth, boundsToSelectFirstVisibleHandle.width, boundsToSelectFirstVisibleHandle.height) * m_highlightDisplayZoom;
				if (editContext.contentScale() != 1.0f && m_highlightPenStyle.lineDash() != null) {
					m_highlightPenStyle.updateLineDashWithLineWidth(lineWidth);
				}
				m_highlightPenStyle.setLineWidth(lineWidth);
				m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightEditAlpha);
				// The edit angle is added to the snapshot angle and normalised. The reflections
				// are combined with XOR, so mirroring an already mirrored shape cancels out.
				localAngle  = DrUtMathUtility.adjustRadian(m_highlightAngleInRadians + editContext.angleInRadians());
				isReversingX = m_highlightIsReversingX ^ editContext.rectIsReversingX();
				isReversingY = m_highlightIsReversingY ^ editContext.rectIsReversingY();
				break;}
			case EDIT_EXTRA_HANDLE:{
				// If the element has no extra handles, or the handle belongs to another element,
				// the parent highlight is used.
				if (extraHandleCount_() == 0) {
					super.highlightWithContext_(highlightContext);
					m_highlightContext = null;
					return;
				}
				int extraHandleIndex = getIndexOfExtraHandle(editContext.extraHandle());
				if (extraHandleIndex < 0) {
					super.highlightWithContext_(highlightContext);
					m_highlightContext = null;
					return;
				}
				PointF extraHandlePoint = editContext.extraHandleCenterPoint();
				boundsToSelectFirstVisibleHandle.set(highlightRectWithExtraHandlePoint_(extraHandlePoint, extraHandleIndex));
				// Subclass hooks work in unrotated local coordinates. With no rotation or
				// reflection the handle point is already local. Otherwise it is mapped back
				// through the inverse saved at ADD and snapped to the edges of the bounds.
				if (m_highlightAngleInRadians == 0.0f && !m_highlightIsReversingX && !m_highlightIsReversingY) {
					pathToDraw = highlightPathWithExtraHandlePoint_(extraHandlePoint, extraHandleIndex);
				} else {
					//回転、反転前の座標系に戻してからパスを取得
					PointF localExtraHandlePoint = adjustExtraHandlePoint(IOSUtil.CGPointApplyAffineTransform(extraHandlePoint, m_highlightInvertTransform));
					pathToDraw = highlightPathWithExtraHandlePoint_(localExtraHandlePoint, extraHandleIndex);
				}
				// Handle edits keep the base line alpha on the highlight and instead lower the
				// element's own sprite to the edit alpha.
				m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha);
				localAngle = m_highlightAngleInRadians;
				isReversingX = m_highlightIsReversingX;
				isReversingY = m_highlightIsReversingY;
				DrAcSprite.setAlpha(settings.highlightEditAlpha, sprite());
				break;}
			default:{
				DrUtLogger.error(1, null);
				super.highlightWithContext_(highlightContext);
				m_highlightContext = null;
				return;
			}
			}
			break;}
		case REMOVE:{
			// The pen is dropped and pathToDraw stays null, so the drawing block below removes the
			// overlay object.
			m_highlightPenStyle = null;
			if (DrAcSprite.alpha(sprite()) < 1.0f) {
				DrAcSprite.setAlpha(1.0f, sprite());
			}
			break;}
		default:{
			DrUtLogger.error(2, null);
			super.highlightWithContext_(highlightContext);
			m_highlightContext = null;
			return;
		}
		}
		if (shouldDraw) {
			if (pathToDraw != null) {
				//回転、反転処理
				if (localAngle != 0.0f || isReversingX || isReversingY) {
					float midX = IOSUtil.CGRectGetMidX(boundsToSelectFirstVisibleHandle);
					float midY = IOSUtil.CGRectGetMidY(boundsToSelectFirstVisibleHandle);
					Matrix affineTransform = new Matrix();
					affineTransform.setTranslate(midX, midY);
					if (localAngle != 0.0f) {
						affineTransform.preRotate((float) Math.toDegrees(localAngle));
					}
					if (isReversingX || isReversingY) {
						affineTransform.preScale(isReversingX? -1.0f : 1.0f, isReversingY? -1.0f : 1.0f);
					}
					affineTransform.preTranslate(-midX, -midY);
					pathToDraw.transform(affineTransform);
				}
				//ハイライトライン最小幅の保証
				float minimumHighlightLineWidth = settings.highlightMinLineWidth;
				if (m_highlightPenStyle.lineWidth() < minimumHighlightLineWidth) {
					m_highlightPenStyle.setLineWidth(minimumHighlightLineWidth);
				}
				//選択状態のパス描画
				if (highlightContext.layer().checkObjectWithId(m_highlightId)) {
					highlightContext.layer().repaintPath(pathToDraw, m_highlightPenStyle, m_highlightId);
				} else {
					m_highlightId = highlightContext.layer().drawPath(pathToDraw, m_highlightPenStyle);
				}
				//選択状態のドロップシャドウ設定
				highlightContext.layer().setDropShadowWithColor(highlightBaseColor(), 1.0f, settings.highlightDropShadowOffset, settings.highlightDropShadowBlur, m_highlightId);
				m_highlightOverlayId = highlightContext.layer().overlay().uid();
			} else { //選択状態の描画を解除
				// With no path left, the overlay object is removed and both ids go back to the
				// values meaning none.
				if (highlightContext.layer().checkObjectWithId(m_highlightId)) {
					highlightContext.layer().removeObjectWithId(m_highlightId);
					m_highlightId = -1;
					m_highlightOverlayId = 0;
				}
			}
		}
		super.highlightWithContext_(highlightContext);
		m_highlightContext = null;
	}

	/**
	 * 指定された座標からの距離を返します。
	 * @param point [in] 距離を求める対象の座標を指定します。
	 * @param coverIndex [in] カバーのインデックスを指定します。
	 * @return 距離を返します。
	 */
	@Override
	protected float distanceToPoint_(PointF point, int coverIndex) {
		// Returns 0 for a hit inside a fill, a distance for a stroke, or Float.MAX_VALUE for no
		// hit. The fill cover is tested against m_segmentPath, which is already in display space,
		// so the point is tested before it is mapped back.
		if (m_segments.size() == 0) {
			return Float.MAX_VALUE;
		}
		if (coverIndex == DrAcRectArray.count(m_segmentCovers) && filled()) {
			if (IOSUtil.CGPathContainsPoint(m_segmentPath, null, point, false)) {
				return 0.0f;
			}
			return Float.MAX_VALUE;
		}
		// Segments and containsPoint_ work in local coordinates, so the point is mapped through
		// m_inversion first.
		if (IOSUtil.CGAffineTransformIsIdentity(m_transform) == false) {
			point = IOSUtil.CGPointApplyAffineTransform(point, m_inversion);
		}
		if (filled() && containsPoint_(point)) {
			return 0.0f;
		}
		//カバーに対応するセグメントを取得
		DrSgSegment segment = m_segments.get(coverIndex);
		//セグメントと指定座標との距離を返す
		return segment.isVisible()? segment.distanceToPoint(point, m_adjustedLineWidth / 2.0f) : Float.MAX_VALUE;
	}

	/**
	 * 2点で構成される線分からの距離を返します。
	 * @param point1 [in] 距離を求める対象線分の一方の座標を指定します。
	 * @param point2 [in] 距離を求める対象線分のもう一方の座標を指定します。
	 * @param coverIndex [in] カバーのインデックスを指定します。
	 * @return 距離を返します。
	 */
	@Override
	protected float distanceToSegment_(PointF point1, PointF point2, int coverIndex) {
		if (m_segments.size() == 0) {
			return Float.MAX_VALUE;
		}
		// Same cover rules as distanceToPoint_. For the fill cover, either endpoint lying inside
		// the path counts as a hit.
		if (coverIndex == DrAcRectArray.count(m_segmentCovers)  && filled()) {
			if (IOSUtil.CGPathContainsPoint(m_segmentPath, null, point1, false) || IOSUtil.CGPathContainsPoint(m_segmentPath, null, point2, false)) {
				return 0.0f;
			}
			return Float.MAX_VALUE;
		}
		if (IOSUtil.CGAffineTransformIsIdentity(m_transform) == false) {
			point1 = IOSUtil.CGPointApplyAffineTransform(point1, m_inversion);
			point2 = IOSUtil.CGPointApplyAffineTransform(point2, m_inversion);
		}
		if (filled() && (containsPoint_(point1) || containsPoint_(point2))) {
			return 0.0f;
		}
		DrSgSegment segment = m_segments.get(coverIndex);
		return segment.isVisible()? segment.distanceToSegment(point1, point2, m_adjustedLineWidth / 2.0f) : Float.MAX_VALUE;
	}

	/**
	 * スナップなどで利用する座標点の数を返します。
	 */
	@Override
	protected int samplePointCount_() {
		// Points are gathered by addSegment and by updateSegmentPathAndCovers, one for each
		// visible segment that has a start point.
		return DrAcPointArray.count(m_samplePoints);
	}

	/**
	 * 指定されたインデックスにある座標点を返します。
	 * @param index 0 から始まる追番のインデックスを指定します。
	 * @return 指定されたインデックスにある座標点を返します。
	 */
	@Override
	protected PointF samplePointAtIndex_(int index) {
		PointF point = DrAcPointArray.pointAtIndex(index, m_samplePoints);
		// Sample points are stored in local coordinates and mapped to display space when read.
		if (IOSUtil.CGAffineTransformIsIdentity(m_transform) == false) {
			point = IOSUtil.CGPointApplyAffineTransform(point, m_transform);
		}
		return point;
	}

	/**
	 * 内部解放作業を行います。
	 */
	@Override
	protected void destroy_() {
		//チルドレン削除
		if (m_segments != null) {
			// Each segment is destroyed before the list is dropped. After this the list is null,
			// which is why the public accessors check isDestroyed.
			for (DrSgSegment segment : m_segments) {
				segment.destroy();
			}
			m_segments.clear();
			m_segments = null;
		}
		m_segmentCovers = null;
		m_segmentPath = null;
		m_simplePenStyle = null;
		m_samplePoints = null;
		m_highlightPenStyle = null;
		//拡張データ文字列破棄
		m_extraDataNameForEditedByUnknown = null;
		m_extraDataNameForSegmentModels = null;
		m_extraDataNameForSegmentBounds = null;
		m_extraDataNameForReplacements = null;
		m_replacements = null;
		m_reverseReplacements = null;
		//コンテキスト保持排除
		m_editContext = null;
		m_highlightContext = null;
		// The parent's teardown runs last, after this class has released everything it holds.
		super.destroy_();
	}

	/**
	 * 再表示を行います。
	 */
	@Override
	protected void repaint_() {
		//古い描画を除去
		DrAcSprite.clear(sprite());
		//ペンスタイルが無い場合は何もしない
		if (m_simplePenStyle == null) {
			return;
		}
		//パスが空なら何もしない
		if (m_segmentPath.isEmpty()) {
			return;
		}
		//表示可能なキャンバス上の矩形か確認
		if (DrUtMathUtility.checkBoundaryOfRect(bounds_(), context().settings().displayableCanvasBoundaryLimit) == false) {
			return;
		}
	    PointF gradientPoint1 = null;
	    PointF gradientPoint2 = null;
	    boolean hasGradient = false;
	    // The gradient endpoints come from the element's corner points. The two edge directions
	    // use the midpoints of opposite edges, and the two diagonal directions use opposite
	    // corners.
	    switch (m_simplePenStyle.fillType()) {
	        case GRADATION_TOP_BOTTOM:{
	            gradientPoint1 = IOSUtil.CGPointMake((leftTop().x + rightTop().x) / 2.0f, (leftTop().y + rightTop().y) / 2.0f);
	            gradientPoint2 = IOSUtil.CGPointMake((leftBottom().x + rightBottom().x) / 2.0f, (leftBottom().y + rightBottom().y) / 2.0f);
	            hasGradient = true;
	            break;}
	        case GRADATION_LEFT_RIGHT:{
	            gradientPoint1 = IOSUtil.CGPointMake((leftTop().x + leftBottom().x) / 2.0f, (leftTop().y + leftBottom().y) / 2.0f);
	            gradientPoint2 = IOSUtil.CGPointMake((rightTop().x + rightBottom().x) / 2.0f, (rightTop().y + rightBottom().y) / 2.0f);
	            hasGradient = true;
	            break;}
	        case GRADATION_LEFTTOP_RIGHTBOTTOM:{
	            gradientPoint1 = leftTop();
	            gradientPoint2 = rightBottom();
	            hasGradient = true;
	            break;}
	        case GRADATION_RIGHTTOP_LEFTBOTTOM:{
	            gradientPoint1 = rightTop();
	            gradientPoint2 = leftBottom();
	            hasGradient = true;
	            break;}
	        default:
	        	break;
	    }
	    // The gradient is drawn first. Fill colour and alpha are set only for STANDARD fill with
	    // no gradient, so a solid fill never covers the gradient.
	    if (hasGradient) {
	        DrAcSprite.drawLinearGradientPath(m_segmentPath, gradientPoint1, m_simplePenStyle.gradientFillStartColor(), m_simplePenStyle.fillAlpha(), gradientPoint2, m_simplePenStyle.gradientFillEndColor(), m_simplePenStyle.fillAlpha(), sprite());
	    }
		// The stroke uses the clamped width and not the pen's raw width, so the line never grows
		// beyond twice the smaller side of the segments.
		DrAcSprite.setLineWidth(m_adjustedLineWidth, sprite());
		DrAcSprite.setLineColor(m_simplePenStyle.lineColor(), sprite());
		DrAcSprite.setLineAlpha(m_simplePenStyle.lineAlpha(), sprite());
		DrAcSprite.setLineDash(m_simplePenStyle.lineDashAsArray(), sprite());
		DrAcSprite.setLineCap(m_simplePenStyle.lineCap(), sprite());
		DrAcSprite.setLineJoin(m_simplePenStyle.lineJoin(), sprite());
		if (m_simplePenStyle.lineJoin() == LineJoin.MITER) {
			DrAcSprite.setMiterLimit(m_simplePenStyle.miterLimit(), sprite());
		}
	    if (hasGradient == false && m_simplePenStyle.fillType() == DrStSimplePenStyle.FillType.STANDARD) {
			DrAcSprite.setFillColor(m_simplePenStyle.fillColor(), sprite());
			DrAcSprite.setFillAlpha(m_simplePenStyle.fillAlpha(), sprite());
	    }
		DrAcSprite.drawPath(m_segmentPath, sprite());
	}

	/**
	 * 非活性化を行います。
	 */
	@Override
	protected void deactivate_() {
		//選択状態を削除
		if (m_highlightId >= 0 && m_highlightOverlayId != 0 && context().selectionManager() != null) {
			context().selectionManager().removeHighlightObjectWithId(m_highlightId, m_highlightOverlayId);
		}
		super.deactivate_();
	}

	/**
	 * 変形を適用します。
	 * @ingroup DrVariationSubclassCommon
	 */
	@Override
    protected boolean applyVariationWithTranslate_(float x, float y, float w, float h, boolean isReversingX, boolean isReversingY, float angleInDegrees, float contentScale) {
		DrCommandManager commandManager = context().commandManager();
		//0: 拡張データなし, 1: 未知タイプによる編集, 2: セグメントモデルを複製
		int extraDataPropertyType = 0;
		ArrayList<DrSgSegment> segments = null;
		Object object= commandManager.getExtraDataPropertyForName(extraDataNameForEditedByUnknown(), false);
		if (object != null) {
			// An element of known type finds the edited-by-unknown mark and becomes type 1. It
			// then moves its own segments into the target bounds instead of reapplying its own
			// edit logic.
			if (m_isUnknown == false && (object instanceof String) && (((String)object).compareTo(EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN) == 0)) {
				extraDataPropertyType = 1;
			}
		} else {
			object = commandManager.getExtraDataPropertyForName(extraDataNameForSegmentModels(), false);
			// An element of unknown type reads the segment models recorded by a known type. They
			// are copied in as type 2 only if the model list rebuilds into the same, non-zero
			// number of segments; on a mismatch the variation is refused.
			if (object != null && m_isUnknown && (object instanceof List<?>)) {
				List<?> modelArray = (List<?>) object;
				ArrayList<DrSgSegment> segments_tmp = segmentsFromSegmentModels(modelArray);
                if (segments_tmp.size() == 0 || (segments_tmp.size() != m_segments.size())) {
                    DrUtLogger.error(0, null);
					return false;
				}
				segments = new ArrayList<DrSgSegment>(segments_tmp);
				extraDataPropertyType = 2;
			}
		}
		if (m_isUnknown) {
			// Unknown types also write back the model properties that the known type recorded as
			// replacements.
			applyReplacements(CmUtils.as(commandManager.getExtraDataPropertyForName(extraDataNameForReplacements(), false), IModel.class));
		}
		//拡張データ保持の要否
		boolean needsToRetain = false;
		boolean needsToBackup = false;
		// Extra data is written only when collaboration data will be sent. Unknown types mark that
		// they edited the segments; known types that edit their segments themselves keep their
		// segment models when forward compatibility is needed.
		if (commandManager.willSendCollaborationData() || commandManager.willSendCollaborationDataIndirectly()) {
			if (m_isUnknown) {
				needsToBackup = true;
			} else if (editOriginally_()) {
				if (m_necessityOfForwardCompatibility && model() != null) {
					needsToRetain = true;
				}
			}
		}
		//拡張データ保持の実行
		if (needsToBackup) {
			// The mark is written for both values of the third argument.
			commandManager.setExtraDataPropertyForName(extraDataNameForEditedByUnknown(), EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN, false, true);
			commandManager.setExtraDataPropertyForName(extraDataNameForEditedByUnknown(), EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN, true, true);
		}
		if (needsToRetain) {
			// Segment models are written with flag true before the segments change and with false
			// afterwards. The old and new segment bounds below use the same pairing.
			commandManager.setExtraDataPropertyForName(extraDataNameForSegmentModels(), segmentModelsFromSegments(m_segments, model()), true, true);
		}
		//自身が管理しない拡張データの確認用
		HashSet<String> unmanagedExtraDataPropertyNames = new HashSet<String>(commandManager.allExtraDataPropertyNamesForReverse(false));
		if (unmanagedExtraDataPropertyNames.size() > 0) {
			unmanagedExtraDataPropertyNames.remove(extraDataNameForEditedByUnknown());
			unmanagedExtraDataPropertyNames.remove(extraDataNameForReplacements());
			unmanagedExtraDataPropertyNames.remove(extraDataNameForSegmentModels());
		}
		//変更の有無の確認とシンプルペンスタイルの更新
		boolean hasTranslate = !((x == 0.0f && y == 0.0f) && (w == 1.0f && h == 1.0f) && (isReversingX == false) && (isReversingY == false) && (angleInDegrees == 0.0f) && (contentScale == 1.0f));
		if ((extraDataPropertyType == 0) && (hasTranslate == false) && (unmanagedExtraDataPropertyNames.size()==0)) {
			if (needsToRetain) {
				commandManager.setExtraDataPropertyForName(extraDataNameForSegmentModels(), segmentModelsFromSegments(m_segments, model()), false, true);
			}
			// With no extra data to follow, no transform and no foreign extra data, nothing
			// changes, apart from writing the after-copy of the segment models when they are being
			// retained.
			return true;
		}
		updateSimplePenStyleWithTranslate(x, y, w, h, contentScale);
		//変形前のセグメント矩形
		RectEx segmentBounds = new RectEx(m_segmentBounds);
		object = commandManager.getExtraDataPropertyForName(extraDataNameForSegmentBounds(), false);
		if (object != null) {
			// Recorded segment bounds are used only when they form a rect array of exactly one
			// rect. Anything else is logged and ignored.
			if ((DrAcRectArray.checkRectArray(object) == false) || DrAcRectArray.count(object) != 1) {
				DrUtLogger.error(1, null);
				object = null;
			}
		}
		if (extraDataPropertyType < 2) {
			RectEx targetSegmentBounds;
			// Recorded bounds take priority. Otherwise the target is derived from the rect by
			// removing the line width.
			if (object != null) {
				targetSegmentBounds = DrAcRectArray.rectAtIndex(0, object);
			} else {
				float lineWidth = m_simplePenStyle != null? m_simplePenStyle.lineWidth() : 0.0f;
				targetSegmentBounds = calculateSegmentBoundsFromRect(rect(), lineWidth);
			}
			if (extraDataPropertyType != 0) {
				if (extraDataPropertyType == 1) {
					// Type 1 moves the segments straight from the old bounds to the target bounds
					// without calling the subclass.
					Matrix affineTransform = DrUtMathUtility.transformFromRect(m_segmentBounds, targetSegmentBounds);
					if (IOSUtil.CGAffineTransformIsIdentity(affineTransform) == false) {
						for (DrSgSegment segment : m_segments) {
							segment.applyTransform(affineTransform);
						}
					}
				}
			} else {
				// Type 0 goes through the overridable applySegmentBounds_. Replacement
				// registration is open around it, so the subclass can record the model properties
				// it pushes out.
				beginRegistrationOfReplacements();
				applySegmentBounds_(targetSegmentBounds, contentScale);
				endRegistrationOfReplacements();
			}
		} else {
			// Type 2 takes the recorded segments as they are.
			if (copySegments(segments, m_segments) == false) {
				DrUtLogger.error(2, null);
			}
		}
		updateSegmentBounds();
		float inset = - m_adjustedLineWidth / 2.0f;
		if (extraDataPropertyType < 2) {
			//セグメント矩形が変化していたら拡張データに保存しておく
			if (commandManager.extraDataAcceptability() && (object != null || !DrUtMathUtility.checkEquality(IOSUtil.CGRectInset(m_segmentBounds, inset, inset), rect(), 5))) {
				object = DrAcRectArray.newRectArrayWithCapacity(1);
				DrAcRectArray.addRect(segmentBounds, object);
				commandManager.setExtraDataPropertyForName(extraDataNameForSegmentBounds(), object, true, false);
				object = DrAcRectArray.newRectArrayWithCapacity(1);
				DrAcRectArray.addRect(m_segmentBounds, object);
				commandManager.setExtraDataPropertyForName(extraDataNameForSegmentBounds(), object, false, false);
			}
		}
		// Types 1 and 2 changed the segments without the subclass, so applySegments_ lets it take
		// up the new state.
		if (extraDataPropertyType == 1 || extraDataPropertyType == 2) {
			//オブジェクト側のセグメント再適用
			applySegments_();
		}
		adjustLineWidth();
		updateRect();
		updateTransform();
		updateSegmentPathAndCovers();
		if (extraHandleCount_() > 0) {
			updateExtraHandles();
		}
		// Writes the after-copy of the segment models to pair with the before-copy written above.
		if (needsToRetain) {
			commandManager.setExtraDataPropertyForName(extraDataNameForSegmentModels(), segmentModelsFromSegments(m_segments, model()), false, true);
		}
        return true;
	}

	/**
	 * ハイライトを表示するための矩形を返します。
	 * @param highlightContext [in] ハイライトコンテキストを指定します。
	 * @param originalRect [in] 開始時の矩形を指定します。
	 * @param originalAngle [in] 開始時の回転角度を指定します。
	 * @return ハイライトを表示するための矩形を返します。
	 */
	@Override
	protected RectEx highlightRectWithContext_(DrHighlightContext highlightContext, RectEx originalRect, float originalAngle) {
		RectEx highlightRect = null;
		switch (highlightContext.process()) {
		case EDIT:{
			DrEditContext editContext = highlightContext.editContext();
			if (editContext == null) {
				DrUtLogger.error(0, null);
				return null;
			}
			switch (editContext.editType()) {
			case TRANSLATE:
			case SCALE:
			case ROTATE: {
			    highlightRect = super.highlightRectWithContext_(highlightContext, originalRect, originalAngle);
				break;
			}
			case RESIZE: {
				// Resizing flat segments keeps the flat side at the element's current rect size
				// and moves the rect so its centre stays fixed. The same centring applies as in
				// the edit highlight.
				if (m_segmentBounds.width == 0.0f || m_segmentBounds.height == 0.0f) {
					//領域の大きさを持たない場合は中心で固定する
					highlightRect = super.highlightRectWithContext_(highlightContext, originalRect, originalAngle);
				    PointF centerPoint = IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(highlightRect), IOSUtil.CGRectGetMidY(highlightRect));
					if (m_segmentBounds.width == 0.0f) {
						highlightRect.width = rectWidth();
					}
					if (m_segmentBounds.height == 0.0f) {
						highlightRect.height = rectHeight();
					}
				    PointF centerPoint2 = IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(highlightRect), IOSUtil.CGRectGetMidY(highlightRect));
					highlightRect.x += (centerPoint.x - centerPoint2.x);
					highlightRect.y += (centerPoint.y - centerPoint2.y);
				} else {
					highlightRect = super.highlightRectWithContext_(highlightContext, originalRect, originalAngle);
				}
				break;
			}
			case EDIT_EXTRA_HANDLE: {
				int extraHandleIndex = getIndexOfExtraHandle(editContext.extraHandle());
				if (extraHandleIndex < 0) {
				    return super.highlightRectWithContext_(highlightContext, originalRect, originalAngle);
				}
				PointF extraHandlePoint = editContext.extraHandleCenterPoint();
				// The handle rect is computed in local coordinates, so the display point is mapped
				// back and snapped to the edges first.
				if (IOSUtil.CGAffineTransformIsIdentity(m_transform) == false) {
				    PointF invertPoint = IOSUtil.CGPointApplyAffineTransform(extraHandlePoint, m_inversion);
					invertPoint = adjustExtraHandlePoint(invertPoint);
					highlightRect = highlightRectWithExtraHandlePoint_(invertPoint, extraHandleIndex);
				} else {
					highlightRect = highlightRectWithExtraHandlePoint_(extraHandlePoint, extraHandleIndex);
				}
				// The subclass rect is grown by half the line width so it covers the stroke. A
				// null rect falls back to the parent.
				if (IOSUtil.CGRectIsNull(highlightRect) == false) {
					float inset = - m_adjustedLineWidth / 2.0f;
					highlightRect = IOSUtil.CGRectInset(highlightRect, inset, inset); //線を考慮するように矩形拡張
				} else {
					highlightRect = super.highlightRectWithContext_(highlightContext, originalRect, originalAngle);
				}
			    break;
			}
			default: {
				DrUtLogger.error(1, null);
				highlightRect = super.highlightRectWithContext_(highlightContext, originalRect, originalAngle);
				break;
			}
			}
			break;
		}
		default: {
			highlightRect = super.highlightRectWithContext_(highlightContext, originalRect, originalAngle);
			break;
		}
		}
		return highlightRect;
	}

	/**
	 * 形状タイプを返します。
	 */
	@Override
	protected DrShapeType shapeType_() {
		return super.shapeType_();
	}

	/**
	 * @protectedsection
	 * 塗りつぶし可能かどうかを調べます。
	 */
	@Override
	protected boolean isFillable_() {
		return isAbleToFill_();
	}

	/**
	 * @protectedsection
	 * セグメント群を指定された矩形に合わせて変形します。
	 * @par サブクラスでオーバーライドできます。
	 * @param segmentBounds 変形後のセグメントの矩形を指定します。
	 * @param contentScale 図形の元のサイズに関する情報を指定します。
	 */
	protected void applySegmentBounds_(RectEx segmentBounds, float contentScale) {
		// A null target does nothing. Otherwise every segment gets the transform that maps the
		// current bounds onto the target. An identity transform is skipped.
		if (IOSUtil.CGRectIsNull(segmentBounds)) {
			return;
		}
		Matrix affineTransform = DrUtMathUtility.transformFromRect(m_segmentBounds, segmentBounds);
		if (IOSUtil.CGAffineTransformIsIdentity(affineTransform) == false) {
			for (DrSgSegment segment : m_segments) {
				segment.applyTransform(affineTransform);
			}
		}
	}

	/**
	 * @protectedsection
	 * 塗りつぶしが可能かどうかを返します。サブクラスでオーバーライドします。
	 */
	protected boolean isAbleToFill_() {
		// Default is no fill. Subclasses that can be filled override this, and isFillable_ reports
		// its result.
		return false;
	}

	/**
	 * @protectedsection
	 * 簡易ペンスタイルのみが許可されます。
	 * @param penStyle [in] ペンスタイルを指定します。
	 * @return ペンスタイルを適用可能な場合は true, そうでない場合は false を返します。
	 */
	@Override
	protected boolean checkPenStyle_(DrStPenStyle penStyle) {
		// Only simple pen styles pass, which makes the casts elsewhere in this class hold.
		return penStyle != null && penStyle instanceof DrStSimplePenStyle;
	}

	/**
	 * @protectedsection
	 * ペンスタイルを適用します。
	 * @param penStyle [in] ペンスタイルを指定します。
	 * @param oldPenStyle [in] 現在のペンスタイルを指定します。
	 * @return ペンスタイルに変更がない場合は false、それ以外は true を返します。
	 */
	@Override
	protected boolean applyPenStyle_(DrStPenStyle penStyle, DrStPenStyle oldPenStyle) {
		// The field is updated before the equality test, so it always points at the style just
		// applied, even when the method reports no change.
		m_simplePenStyle = penStyle!=null? (DrStSimplePenStyle) penStyle : null;
		if (penStyle != null && penStyle.isEqualToPenStyle(oldPenStyle)) {
			return false;
		}
        float oldLineWidth = m_adjustedLineWidth;
		adjustLineWidth();
        // The rect is recomputed only when the clamped width actually changed.
        if (m_adjustedLineWidth != oldLineWidth) {
			updateRect();
        }
		return true;
	}

	/**
	 * @protectedsection
	 * ExtraHandle の数を返します。
	 */
	@Override
	protected int getExtraHandleCount_() {
		return extraHandleCount_();
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスにある ExtraHandle の中心座標点を返します。
	 * @param index [in] 中心座標点を取得したい extraHandle のインデックスを指定します。
	 */
	@Override
	protected PointF getExtraHandleCenterPointAtIndex_(int index) {
		// Subclasses report handle points in local coordinates. They are mapped to display space
		// here, and the methods below map display points back.
		PointF centerPoint = extraHandlePointAtIndex_(index);
		if (IOSUtil.CGAffineTransformIsIdentity(m_transform) == false) {
			centerPoint = IOSUtil.CGPointApplyAffineTransform(centerPoint, m_transform);
		}
		return centerPoint;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックス、可変値で位置決定される ExtraHandle の中心座標点を返します。
	 * @param index [in] 中心座標点を取得したい extraHandle のインデックスを指定します。
	 * @param variation [in] 可変値を指定します。
	 */
	@Override
	protected PointF getExtraHandleCenterPointAtIndex_(int index, Map<String, Number> variation) {
		PointF centerPoint = extraHandlePointAtIndex_(index, variation);
		if (IOSUtil.CGAffineTransformIsIdentity(m_transform) == false) {
			centerPoint = IOSUtil.CGPointApplyAffineTransform(centerPoint, m_transform);
		}
		return centerPoint;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle の有効度を返します。
	 * @param index [in] 判定したい extraHandle のインデックスを指定します。
	 */
	@Override
	protected boolean getExtraHandleEnablementAtIndex_(int index) {
		return extraHandleEnablementAtIndex_(index);
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle の可変値を返します。
	 * @param index [in] 可変値を取得したい extraHandle のインデックスを指定します。
	 */
	@Override
	protected Map<String, Number> getExtraHandleVariationAtIndex_(int index) {
		return extraHandleVariationAtIndex_(index);
	}

	/**
	 * @protectedsection
	 * 指定された ExtraHandle の中心座標点に基づいた ExtraHandle の可変値を返します。
	 * @param index [in] 判定したい extraHandle のインデックスを指定します。
	 * @param centerPoint [in] 指定の基準になる中心座標点を指定します。
	 */
	@Override
	protected Map<String, Number> getExtraHandleVariationAtIndex_(int index, PointF centerPoint) {
		// Display points are mapped back and snapped to the bounds edges before the subclass turns
		// them into a variation.
		if (IOSUtil.CGAffineTransformIsIdentity(m_transform) == false) {
			PointF invertPoint = IOSUtil.CGPointApplyAffineTransform(centerPoint, m_inversion);
			invertPoint = adjustExtraHandlePoint(invertPoint);
			return extraHandleVariationAtIndex_(index, invertPoint);
		}
		return extraHandleVariationAtIndex_(index, centerPoint);
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle に可変値を設定します。
	 * @param index [in] 可変値を設定したい extraHandle のインデックスを指定します。
	 * @param variation [in] 可変値を指定します。
	 */
	@Override
	protected void setExtraHandleVariationAtIndex_(int index, Map<String, Number> variation) {
		DrCommandManager commandManager = context().commandManager();
		boolean needsToRetain = false;
		// Segment models are retained only by known types that need forward compatibility, have a
		// model and will send collaboration data.
		if (m_isUnknown == false && m_necessityOfForwardCompatibility) {
			if ((commandManager.willSendCollaborationData() || commandManager.willSendCollaborationDataIndirectly()) && model() != null) {
				needsToRetain = true;
			}
		}
		if (needsToRetain) {
			commandManager.setExtraDataPropertyForName(extraDataNameForSegmentModels(), segmentModelsFromSegments(m_segments, model()), true, true);
		}
		// The subclass change runs with replacement registration open, so the properties it pushes
		// out can be saved for unknown types.
		beginRegistrationOfReplacements();
		setExtraHandleVariation_(variation, index);
		endRegistrationOfReplacements();
		if (needsToRetain) {
			commandManager.setExtraDataPropertyForName(extraDataNameForSegmentModels(), segmentModelsFromSegments(m_segments, model()), false, true);
		}
	}

	/**
	 * @protectedsection
	 * 拡張データから ExtraHandle の可変値を適用します。
	 */
	@Override
	protected boolean applyUnknownExtraHandleVariation_(Map<String, Number> variation) {
		// Only elements of unknown type rebuild from recorded data. Known types report false.
		if (m_isUnknown == false) {
			return false;
		}
		//拡張データのセグメントモデルから全セグメント再生成
		DrCommandManager commandManager = context().commandManager();
		Object object = commandManager.getExtraDataPropertyForName(extraDataNameForSegmentModels(), false);
		if (object != null && (object instanceof List<?>)) {
			List<?> modelArray = (List<?>)object;
			RectEx segmentBounds = IOSUtil.CGRectNull();
			// The segments rebuilt from the recorded models must match the current count, and
			// their bounds must not be null. Otherwise nothing is applied.
			ArrayList<DrSgSegment> segments = segmentsFromSegmentModels(modelArray, segmentBounds);
			if (segments.size() == 0 || segments.size() != m_segments.size() || IOSUtil.CGRectIsNull(segmentBounds)) {
				DrUtLogger.error(1, null);
				return false;
			}
			// Fits the recorded segments from their own bounds into the current bounds. The
			// transform is skipped when it equals the identity at precision 5.
			Matrix affineTransform = DrUtMathUtility.transformFromRect(segmentBounds, m_segmentBounds);
			if (DrUtMathUtility.checkEquality(affineTransform, IOSUtil.CGAffineTransformIdentity, 5) == false) {
				for (DrSgSegment segment : segments) {
					segment.applyTransform(affineTransform);
				}
			}
			// applySegments copies into the existing segments and runs the full recompute. The
			// replaced model properties are applied after it.
			applySegments(segments);
			//押し出したプロパティの再適用
			IModel reverseModel = CmUtils.as(commandManager.getExtraDataPropertyForName(extraDataNameForReplacements(), false), IModel.class);
			applyReplacements(reverseModel);
		} else {
			DrUtLogger.error(0, null);
			return false;
		}
		return true;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle の可変値を比較します。
	 * @param index [in] 可変値を比較したい extraHandle のインデックスを指定します。
	 * @param variation1 [in] 比較する値の一方を指定します。
	 * @param variation2 [in] 比較する値のもう一方を指定します。
	 */
	@Override
	protected boolean checkExtraHandleVariationsEqualityAtIndex_(int index, Map<String, Number> variation1, Map<String, Number> variation2) {
		return checkEqualityOfExtraHandleVariation_(variation1, variation2, index);
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle 座標が移動したかどうかを判定します。
	 */
	@Override
	protected boolean checkExtraHandleMovementAtIndex_(int index, PointF newCenterPoint, PointF oldCenterPoint) {
		// Both points are compared in local coordinates after the same mapping and snapping, so
		// rounding from the matrix does not count as movement.
		if (IOSUtil.CGAffineTransformIsIdentity(m_transform) == false) {
			newCenterPoint = IOSUtil.CGPointApplyAffineTransform(newCenterPoint, m_inversion);
			newCenterPoint = adjustExtraHandlePoint(newCenterPoint);
			oldCenterPoint = IOSUtil.CGPointApplyAffineTransform(oldCenterPoint, m_inversion);
			oldCenterPoint = adjustExtraHandlePoint(oldCenterPoint);
		}
		return checkMovementOfExtraHandleAtIndex_(index, newCenterPoint, oldCenterPoint);
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle 中心座標点を評価して評価後の座標点を返します。
	 * @param index [in] 評価したい extraHandle のインデックスを指定します。
	 * @param centerPoint [in] 評価したい extraHandle の中心座標点を指定します。
	 */
	@Override
	protected PointF evaluateExtraHandleCenterPointAtIndex_(int index, PointF centerPoint) {
		// Round trip: the point is taken to local space, evaluated by the subclass, and mapped
		// back only if it was mapped in.
		boolean isTransformed = IOSUtil.CGAffineTransformIsIdentity(m_transform) == false;
		if (isTransformed) {
			centerPoint = IOSUtil.CGPointApplyAffineTransform(centerPoint, m_inversion);
			centerPoint = adjustExtraHandlePoint(centerPoint);
		}
		centerPoint = evaluateExtraHandlePoint_(centerPoint, index);
		if (isTransformed) {
			centerPoint = IOSUtil.CGPointApplyAffineTransform(centerPoint, m_transform);
		}
		return centerPoint;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle の評価をキャンセルします。
	 */
	@Override
	protected void cancelExtraHandleEvaluationAtIndex_(int index) {
		cancelEvaluationOfExtraHandleAtIndex_(index);
	}

	/**
	 * 編集アクションで extraHandleVariation を常に変更し続けるかどうかを返します。
	 */
	@Override
	protected boolean editWithExtraHandleVariationAlways_() {
		return editExtraHandleWithVariationAlways_();
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle 中心座標点から ExtraHandle の表示角度を返します。
	 */
	@Override
	protected float getDisplayAngleForExtraHandleAtIndex_(int index, PointF centerPoint) {
		return displayAngleForExtraHandlePoint_(centerPoint, index);
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle 中心座標点を適用します。
	 */
	@Override
	protected boolean applyExtraHandleCenterPointAtIndex_(int index, PointF centerPoint) {
		// The subclass applies the point in local coordinates. Its result tells whether anything
		// changed.
		if (IOSUtil.CGAffineTransformIsIdentity(m_transform) == false) {
			centerPoint = IOSUtil.CGPointApplyAffineTransform(centerPoint, m_inversion);
			centerPoint = adjustExtraHandlePoint(centerPoint);
		}
		return applyExtraHandlePoint_(centerPoint, index);
	}

	/**
	 * @protectedsection
	 * ExtraHandle の数を返します。
	 */
	protected int extraHandleCount_() {
		// Default of zero extra handles. Every extra-handle step in this class is then skipped.
		return 0;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle 有効度を返します。
	 * @param index [in] 判定したい extraHandle のインデックスを指定します。
	 */
	protected boolean extraHandleEnablementAtIndex_(int index) {
		return false;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle 中心座標点を返します。
	 */
	protected PointF extraHandlePointAtIndex_(int index) {
		// Float.MAX_VALUE in both coordinates is the default meaning that there is no handle
		// point.
		return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
	}

	/**
	 * @protectedsection
	 * 指定されたインデックス, 可変値で位置決定される ExtraHandle 中心座標点を返します。
	 */
	protected PointF extraHandlePointAtIndex_(int index, Map<String, Number> variation) {
		return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle の可変値を返します。
	 */
	protected Map<String, Number> extraHandleVariationAtIndex_(int index) {
		return null;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックス, ExtraHandle 中心座標点から ExtraHandle の可変値を返します。
	 */
	protected Map<String, Number> extraHandleVariationAtIndex_(int index, PointF centerPoint) {
		return null;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックス, ExtraHandle 可変値を設定します。
	 */
	protected void setExtraHandleVariation_(Map<String, Number> variation, int index) {
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle 可変値が等しいかどうかを返します。
	 */
	protected boolean checkEqualityOfExtraHandleVariation_(Map<String, Number> variation1, Map<String, Number> variation2, int index) {
		return false;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックス, ExtraHandle 中心座標点の移動状態を判定します。
	 */
	protected boolean checkMovementOfExtraHandleAtIndex_(int index, PointF newCenterPoint, PointF oldCenterPoint) {
		return false;
	}

	/**
	 * @protectedsection
	 * 指定された ExtraHandle 中心座標点を index をもとに評価して評価後の座標点を返します。
	 */
	protected PointF evaluateExtraHandlePoint_(PointF centerPoint, int index) {
		return centerPoint;
	}

	/**
	 * @protectedsection
	 * 指定されたインデックスの ExtraHandle の評価をキャンセルします。
	 */
	protected void cancelEvaluationOfExtraHandleAtIndex_(int index) {
	}

	/**
	 * @protectedsection
	 * 指定された中心座標点から index をもとに編集を適用します。
	 */
	protected boolean applyExtraHandlePoint_(PointF centerPoint, int index) {
		return false;
	}

	/**
	 * @protectedsection
	 * 指定された座標点での ExtraHandle の表示角度を返します。
	 */
	protected float displayAngleForExtraHandlePoint_(PointF point, int index) {
		// -1 is the default display angle when a subclass gives none.
		return -1.0f;
	}

	/**
	 * @protectedsection
	 * 編集アクションで ExtraHandle の可変値を常に変更し続けるかどうかを返します。
	 */
	protected boolean editExtraHandleWithVariationAlways_() {
		return false;
	}

	/**
	 * @protectedsection
	 * サブクラスで変形を反映して初期化します。反映した場合は true を返します。
	 */
	protected boolean initWithTranslate_(float x, float y, float w, float h, boolean isReversingX, boolean isReversingY, float contentScale) {
		// Default false: the subclass did nothing, so the general init fits the segments itself.
		return false;
	}

	/**
	 * @protectedsection
	 * セグメントを適用します。
	 * @par このメソッドはサブクラスが実装します。
	 * @note セグメントアクセスメソッドを利用して作業してください。
	 */
	protected void applySegments_() {
	}

	/**
	 * @protectedsection
	 * セグメントから構成される図形であることを示すため true を返します。
	 */
	@Override
	protected boolean isSegmental_() {
		return true;
	}

	/**
	 * @protectedsection
	 * ハイライトを常に再描画するかどうかを返します。
	 */
	@Override
	protected boolean repaintHighlightAlways_() {
		return true;
	}

	/**
	 * @protectedsection
	 * セグメントの代わりに使うパスを返します。
	 */
	protected Path replacementPath_() {
		// A non-null result is drawn in place of the segment path, while covers and sample points
		// still come from the segments.
		return null;
	}

	/**
	 * @protectedsection
	 * 指定された座標点を含むかどうかを返します。
	 * @note 座標点は逆変形されています。
	 */
	protected boolean containsPoint_(PointF point) {
		// Receives points already mapped into local coordinates. The default false leaves fill
		// hits to the path test on the fill cover.
		return false;
	}


	/**
	 * @protectedsection
	 * 変形時に元の編集を行うかどうかを返します。
	 */
	protected boolean editOriginally_() {
		return false;
	}
	//@}

	/** @name ハイライト内部 */
	//@{
    /**
	 * @protectedsection
	 * セグメントの矩形とセグメントの関係からパスを返します。
     * @return ハイライト描画時に使うパスを返します。
	 */
	protected Path highlightPathWithSegmentBounds_(RectEx segmentBounds, float editScale) {
		// A null rect gives no path. Otherwise each visible segment is added through the transform
		// from the current bounds into the given ones. One shared point, starting as NaN, is
		// passed through every addToPath call.
		if (IOSUtil.CGRectIsNull(segmentBounds)) {
			return null;
		}
		Matrix affineTransform = DrUtMathUtility.transformFromRect(m_segmentBounds, segmentBounds);
		Path pathToStroke = new Path();
		PointF nextStartPoint = new PointF(Float.NaN, Float.NaN);
		for (DrSgSegment _segment : m_segments) {
			if (_segment.isVisible()) {
				_segment.addToPath(pathToStroke, affineTransform, nextStartPoint);
		    }
		}
		return pathToStroke;
	}

    /**
	 * @protectedsection
	 * 指定された座標点に基づいてハイライト表示する矩形を返します。
     * @param point [in] 初期座標です。
     * @param index [in] ExtraHandle のインデックスです。
     * @return ハイライト描画時に使う矩形を返します。
	 */
	protected RectEx highlightRectWithExtraHandlePoint_(PointF point, int index) {
		// Default returns the live segment bounds, so a subclass needs to override this to follow
		// the handle.
		return m_segmentBounds;
	}

    /**
	 * @protectedsection
	 * 指定された座標点に基づいてハイライト表示するパスを返します。
     * @param point [in] 初期座標です。
     * @param index [in] ExtraHandle のインデックスです。
     * @return ハイライト描画時に使うパスを返します。
	 */
	protected Path highlightPathWithExtraHandlePoint_(PointF point, int index) {
		// Default returns the live segment path, which is already in display coordinates.
		return m_segmentPath;
	}

	/**
	 * @protectedsection
	 * セグメントを追加します。
	 */
	protected void addSegment(DrSgSegment segment) {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		// Segments may be added only while the element is inactive.
		if (isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		if (segment == null) {
			DrUtLogger.error(2, null);
			return;
		}
		if (m_segments.size() > 0) {
			// Links each new segment to the one before it, in the same way
			// restoreSegmentsFromModel does on load.
			segment.setPrevSegment(m_segments.get(m_segments.size() - 1));
		}
		m_segments.add(segment);
		if (segment.isBoundable()) {
			// The bounds grow incrementally here. The path, rect and matrix are not rebuilt;
			// updateSegments does that once all segments are added.
			IOSUtil.CGRectUnion(m_segmentBounds, segment.bounds(), m_segmentBounds);
		}
		if (segment.isVisible() && segment.hasStartPoint()) {
			DrAcPointArray.addPoint(segment.startPoint(), m_samplePoints);
		}
		if (model() != null && segment.model() != null) {
			// The segment's model becomes a child of the element's model, which is where
			// restoreSegmentsFromModel looks on load.
			DrAcModel.addChild(segment.model(), model());
		}
	}

	/**
	 * @protectedsection
	 * すべてのセグメントを削除します。
	 */
	protected void removeAllSegments() {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		if (m_segments.size() == 0) {
			return;
		}
		// The child links are removed from the element's model before each segment's own model and
		// the segment itself are destroyed.
		if (model() != null) {
			DrAcModel.removeChildren(model());
		}
		for (DrSgSegment segment : m_segments) {
			DrAcModel.destroy(segment.model());
			segment.destroy();
		}
		m_segments.clear();
		// The bounds become null, the matrix becomes the identity, and the path, covers and sample
		// points become empty.
		updateSegmentBounds();
		updateTransform();
		updateSegmentPathAndCovers();
	}

	/**
	 * @protectedsection
	 * セグメントの変更を反映します。
	 */
	protected void updateSegments() {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		// An empty segment list leaves everything as it is.
		if (m_segments.size() == 0) {
			return;
		}
		updateSegmentBounds();
		adjustLineWidth();
		updateRect();
		updateTransform();
		updateSegmentPathAndCovers();
		if (isActive()) {
			updateCovers();
			repaint_();
		}
	}

	/**
	 * @protectedsection
	 * セグメント群を囲む矩形を更新します。
	 */
	protected void updateSegmentBounds() {
		// Both rects start null, and the union with a null rect yields the other rect. Boundable
		// segments set the bounds, and visible ones set the visible bounds; a segment may add to
		// either, both or neither.
		m_segmentBounds.set(IOSUtil.CGRectNull);
		m_visibleSegmentBounds.set(IOSUtil.CGRectNull);
		for (DrSgSegment segment : m_segments) {
			if (segment.isBoundable()) {
				IOSUtil.CGRectUnion(segment.bounds(), m_segmentBounds, m_segmentBounds);
			}
			if (segment.isVisible()) {
				IOSUtil.CGRectUnion(segment.bounds(), m_visibleSegmentBounds, m_visibleSegmentBounds);
			}
		}
	}

    /**
	 * シンプルペンスタイルにスケールを適用します。
	 * @param contentScale [in] 初期化前の本来のスケールが必要な場合の現在のスケールを指定します。
	 */
	private void updateSimplePenStyleWithTranslate(float x, float y, float w, float h, float contentScale) {
		if (m_simplePenStyle == null) {
			return;
		}
		// A content scale of 1 changes nothing. Otherwise the width is multiplied, for example 2
		// at scale 1.5 gives 3.
		if (contentScale == 1.0f) {
			return;
		}
		float lineWidth = m_simplePenStyle.lineWidth() * contentScale;
		//ペンスタイルの clone を作る
		DrStSimplePenStyle soFarPenStyle = (DrStSimplePenStyle) m_simplePenStyle.cloneWithFamily(m_simplePenStyle.model());
		//スケールを適用
		soFarPenStyle.updateLineDashWithLineWidth(lineWidth);
		soFarPenStyle.setLineWidth(lineWidth);
		if (updatePenStyle(soFarPenStyle)) {
			// The field is refreshed from penStyle() only when the update succeeded.
			m_simplePenStyle = (DrStSimplePenStyle) penStyle();
		}
	}

    /**
	 * 押し出しプロパティの登録を開始します。
	 */
	private void beginRegistrationOfReplacements() {
		// Registration opens only when extra data is accepted, the type is known, forward
		// compatibility is needed and there is a model. In that case two empty models collect the
		// forward and reverse properties.
		m_canRegisterReplacementsOfModel = context().commandManager().extraDataAcceptability() && m_isUnknown == false && m_necessityOfForwardCompatibility && model() != null;
		if (m_canRegisterReplacementsOfModel) {
			m_replacements = DrAcModel.newModelWithType(EXTRA_DATA_MODEL_TYPE_REPLACEMENTS, model());
			m_reverseReplacements = DrAcModel.newModelWithType(EXTRA_DATA_MODEL_TYPE_REPLACEMENTS, model());
		}
	}

    /**
	 * @protectedsection
     * 押し出したモデルプロパティを登録します。
	 */
    protected void registerReplacementOfModelPropertyForName(String propertyName, Object object, boolean forReverse) {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
	    if (propertyName == null) {
			DrUtLogger.error(1, null);
			return;
	    }
		// Properties can be recorded only between beginRegistrationOfReplacements and
		// endRegistrationOfReplacements. A null value removes the name from the chosen model.
		if (m_canRegisterReplacementsOfModel == false) {
			DrUtLogger.error(2, null);
			return;
	    }
	    if (forReverse) {
			if (object != null) {
				DrAcModel.setPropertyForName(propertyName, object, m_reverseReplacements);
			} else {
				DrAcModel.removePropertyForName(propertyName, m_reverseReplacements);
			}
		} else {
			if (object != null) {
				DrAcModel.setPropertyForName(propertyName, object, m_replacements);
			} else {
				DrAcModel.removePropertyForName(propertyName, m_replacements);
			}
		}
	}

    /**
	 * @protectedsection
     * 押し出し登録作業の有効性を返します。
	 */
	protected boolean canRegisterReplacementsOfModel() {
		return m_canRegisterReplacementsOfModel;
	}

    /**
	 * @protectedsection
     * アフィン変換パラメータを返します。
	 */
	protected Matrix transform() {
		return m_transform;
	}

    /**
	 * @protectedsection
     * 編集コンテキストを返します。
	 */
	protected DrEditContext editContext() {
		return m_editContext;
	}

    /**
	 * @protectedsection
     * ハイライトコンテキストを返します。
	 */
	protected DrHighlightContext highlightContext() {
		return m_highlightContext;
	}

	/**
	 * このクラス用のモデルを生成します。
	 */
	public static IModel newEmptySegmentalShapeElementModelWithFamily(IModel family) {
		IModel model = DrShapeElement.newEmptyShapeElementModelWithFamily(family);
		if (model != null) {
			DrShapeElement.setIsSegmentalToModel(model, true);
		} else {
			DrUtLogger.error(0, null);
		}
		return model;
	}
	/**
	 * 塗りがあるかどうかを調べます。
	 */
	private boolean filled() {
		// A fill needs a fill type other than NONE, at least one fill colour and a fill alpha
		// above zero. Cover counts and hit tests depend on this.
		return m_simplePenStyle != null && m_simplePenStyle.fillType() != DrStSimplePenStyle.FillType.NONE && m_simplePenStyle.fillColors() != null && m_simplePenStyle.fillColors().size() > 0 && m_simplePenStyle.fillAlpha() > 0.0f;
	}

	/**
	 * 描画ライン幅を調整します。
	 */
	private void adjustLineWidth() {
		if (m_simplePenStyle != null) {
			// Without a pen the width is 0, so the rect equals the segment bounds.
			m_adjustedLineWidth = adjustLineWidth(m_simplePenStyle.lineWidth(), m_segmentBounds.width, m_segmentBounds.height);
		} else {
			m_adjustedLineWidth = 0.0f;
		}
	}

    /**
     * 指定された拡張座標を適正に補正します。
	 */
	private PointF adjustExtraHandlePoint(PointF point) {
		float x = point.x;
		float y = point.y;
		float minX = IOSUtil.CGRectGetMinX(m_segmentBounds);
		float maxX = IOSUtil.CGRectGetMaxX(m_segmentBounds);
		float minY  = IOSUtil.CGRectGetMinY(m_segmentBounds);
		float maxY  = IOSUtil.CGRectGetMaxY(m_segmentBounds);
	    //端に近い点については端の値に調整
	    if (x != minX && DrUtMathUtility.checkEquality(x, minX, 5)) {
			x = minX;
	    } else if (x != maxX && DrUtMathUtility.checkEquality(x, maxX, 5)) {
			x = maxX;
	    }
	    if (y != minY && DrUtMathUtility.checkEquality(y, minY, 5)) {
			y = minY;
	    } else if (y != maxY && DrUtMathUtility.checkEquality(y, maxY, 5)) {
			y = maxY;
	    }
		return IOSUtil.CGPointMake(x, y);
	}

	/**
	 * オブジェクトを囲む矩形を更新します。
	 */
	private void updateRect() {
		// Null bounds, such as after removing all segments, leave the rect unchanged.
		if (IOSUtil.CGRectIsNull(m_segmentBounds)) {
			return;
		}
		float inset = - m_adjustedLineWidth / 2.0f;
		updateRect(IOSUtil.CGRectInset(m_segmentBounds, inset, inset));
	}

	/**
	 * アフィン変換を設定します。
	 */
	private void updateTransform() {
		transformForSegmentBounds(m_segmentBounds, angleInRadians(), isReversingX(), isReversingY(), m_transform);
		// The inverse is recomputed with every transform, so the two matrices always describe the
		// same mapping.
		m_transform.invert(m_inversion);
	}

	/**
	 * セグメントから構成されるパスとカバーを更新します。
	 */
	private void updateSegmentPathAndCovers() {
		//パスのリセット
		m_segmentPath.reset();
		DrAcRectArray.removeAllRects(m_segmentCovers);
		DrAcPointArray.removeAllPoints(m_samplePoints);
		// A subclass replacement path replaces the segment path and is transformed in place into
		// display space.
		Path mainPath = replacementPath_();
		if (mainPath != null) {
			m_segmentPath = mainPath;
			//パスの更新
			m_segmentPath.transform(m_transform);
			//カバーとスナップ用座標値を更新
			for (DrSgSegment _segment : m_segments) {
				if (_segment.isVisible()) {
					if (_segment.hasStartPoint()) {
						//スナップ用座標値を蓄積
						DrAcPointArray.addPoint(_segment.startPoint(), m_samplePoints);
					}
				}
				//カバーを蓄積
				DrAcRectArray.addRect(_segment.getBoundsWithTransform(m_transform), m_segmentCovers);
			}
		} else {
			PointF nextStartPoint = new PointF(Float.NaN, Float.NaN);
			RectEx bounds = new RectEx();
			for (DrSgSegment _segment : m_segments) {
				if (_segment.isVisible()) {
					//パスの更新
					_segment.addToPath(m_segmentPath, m_transform, nextStartPoint);
					if (_segment.hasStartPoint()) {
						//スナップ用座標値を蓄積
						DrAcPointArray.addPoint(_segment.startPoint(), m_samplePoints);
					}
				}
				//カバーを蓄積
				DrAcRectArray.addRect(_segment.getBoundsWithTransform(m_transform, bounds), m_segmentCovers);
			}
		}
	}

	/**
	 * 押し出したプロパティを保存します。
	 */
	private void endRegistrationOfReplacements() {
		if (m_canRegisterReplacementsOfModel == false) {
			return;
		}
		// Models that got properties are stored as extra data. Empty ones are cleared and
		// destroyed. In either case registration closes at the end.
		if (DrAcModel.checkPropertiesOfModel(m_replacements, true)) {
			DrCommandManager commandManager = context().commandManager();
			commandManager.setExtraDataPropertyForName(extraDataNameForReplacements(), m_replacements, false, false);
		} else {
			DrAcModel.removeAllProperties(m_replacements);
			DrAcModel.destroy(m_replacements);
		}
		if (DrAcModel.checkPropertiesOfModel(m_reverseReplacements, true)) {
			DrCommandManager commandManager = context().commandManager();
			commandManager.setExtraDataPropertyForName(extraDataNameForReplacements(), m_reverseReplacements, true, false);
		} else {
			DrAcModel.removeAllProperties(m_reverseReplacements);
			DrAcModel.destroy(m_reverseReplacements);
		}
		m_replacements = null;
		m_reverseReplacements = null;
		m_canRegisterReplacementsOfModel = false;
	}

	/**
	 * 押し出したプロパティをモデルに適用します。
	 */
	private void applyReplacements(IModel replacements) {
	    // Copies every property of the replacement model onto the element's model. A null value is
	    // logged and skipped.
	    if (replacements != null && model() != null) {
	    	for (String propertyName : DrAcModel.allPropertyNames(replacements, true)) {
				Object object = DrAcModel.propertyForName(propertyName, replacements);
				if (object != null) {
					DrAcModel.setPropertyForName(propertyName, object, model());
				} else {
					DrUtLogger.error(0, null);
				}
	    	}
	    }
	}

    //未知タイプによる編集を示す拡張データのキーを生成と取得
	private String extraDataNameForEditedByUnknown() {
        // Key built lazily when setUid could not build it. It is cleared again if the id has gone,
        // so a key never outlives its id.
        if (m_extraDataNameForEditedByUnknown == null) {
			if (uid() != null) {
				String decimalIdString = DrUtIdGenerator.stringFromId(uid());
				if (decimalIdString != null) {
					m_extraDataNameForEditedByUnknown = EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN.concat(decimalIdString);
				} else {
					DrUtLogger.error(0, null);
				}
	        }
		} else {
			if (uid() == null) {
				m_extraDataNameForEditedByUnknown = null;
			}
		}
		return m_extraDataNameForEditedByUnknown;
	}

    //セグメントモデルを保持する拡張データのキーを生成と取得
	private String extraDataNameForSegmentModels() {
        if (m_extraDataNameForSegmentModels == null) {
			if (uid() != null) {
				String decimalIdString = DrUtIdGenerator.stringFromId(uid());
				if (decimalIdString != null) {
					m_extraDataNameForSegmentModels = EXTRA_DATA_NAME_PREFIX_SEGMENT_MODELS.concat(decimalIdString);
				} else {
					DrUtLogger.error(0, null);
				}
	        }
		} else {
			if (uid() == null) {
				m_extraDataNameForSegmentModels = null;
			}
		}
		return m_extraDataNameForSegmentModels;
	}

    //セグメント矩形を保持する拡張データのキーを生成と取得
	private String extraDataNameForSegmentBounds() {
        if (m_extraDataNameForSegmentBounds == null) {
			if (uid() != null) {
				String decimalIdString = DrUtIdGenerator.stringFromId(uid());
				if (decimalIdString != null) {
					m_extraDataNameForSegmentBounds = EXTRA_DATA_NAME_PREFIX_SEGMENT_BOUNDS.concat(decimalIdString);
				} else {
					DrUtLogger.error(0, null);
				}
	        }
		} else {
			if (uid() == null) {
				m_extraDataNameForSegmentBounds = null;
			}
		}
		return m_extraDataNameForSegmentBounds;
	}

    //押し出したプロパティを保持する拡張データのキーを生成と取得
	private String extraDataNameForReplacements() {
        if (m_extraDataNameForReplacements == null) {
			if (uid() != null) {
				String decimalIdString = DrUtIdGenerator.stringFromId(uid());
				if (decimalIdString != null) {
					m_extraDataNameForReplacements = EXTRA_DATA_NAME_PREFIX_REPLACEMENTS.concat(decimalIdString);
				} else {
					DrUtLogger.error(0, null);
				}
	        }
		} else {
			if (uid() == null) {
				m_extraDataNameForReplacements = null;
			}
		}
		return m_extraDataNameForReplacements;
	}

	private static boolean restoreSegmentsFromModel(IModel model, ArrayList<DrSgSegment> segments, RectEx segmentBounds, RectEx visibleSegmentBounds) {
		boolean result = true;
		// Walks the model's children in order, linking each valid segment to the one before it.
		// Invalid models are skipped and make the result false.
		IModel segmentModel = DrAcModel.firstChild(model);
		DrSgSegment previousSegment = null;
		RectEx localSegmentBounds = IOSUtil.CGRectNull();
		RectEx localVisibleSegmentBounds = IOSUtil.CGRectNull();
		while (segmentModel != null) {
            if (DrSgSegment.checkSegmentModel(segmentModel)) { //万が一のモデルのチェック
				DrSgSegment segment = new DrSgSegment(segmentModel);
				if (previousSegment != null) {
					segment.setPrevSegment(previousSegment);
				}
				segments.add(segment);
                //bounds の矩形更新
				if (segment.isBoundable()) {
					IOSUtil.CGRectUnion(segment.bounds(), localSegmentBounds, localSegmentBounds);
				}
				if (segment.isVisible()) {
					IOSUtil.CGRectUnion(segment.bounds(), localVisibleSegmentBounds, localVisibleSegmentBounds);
				}
				//次のセグメント取得に備える
				previousSegment = segment;
			} else {
                result = false;
			}
			//次のセグメントモデル取得
			segmentModel = DrAcModel.nextSibling(segmentModel);
		}
		// The caller's rects are written once at the end from locally built unions. If there is no
		// valid segment, both stay null.
		segmentBounds.set(localSegmentBounds);
		visibleSegmentBounds.set(localVisibleSegmentBounds);
		return result;
	}

	/**
	 * 描画ライン幅を調整します。
	 */
	private static float adjustLineWidth(float lineWidth, float segmentWidth, float segmentHeight) {
		// The line may be at most twice the smaller side of the segments. For example, bounds
		// 100x3 allow 6, so a width of 10 is drawn as 6. A zero side leaves the width unchanged.
		float overThick = Math.min(segmentWidth, segmentHeight) * 2.0f; //線の耐える幅
		if (overThick == 0.0f) { //幅または高さが 0 の場合
			return lineWidth;
		}
        return lineWidth > overThick? overThick : lineWidth;
    }

	/**
	 * sourceSegmentsの内容をtargetSegmentsにコピーします。
	 */
	private static boolean copySegments(List<DrSgSegment> sourceSegments, List<DrSgSegment> targetSegments) {
		// Copies pairwise by index. Different sizes copy nothing and return false, and a null
		// entry on either side skips that pair and makes the result false.
		if (sourceSegments.size() != targetSegments.size()) {
			return false;
		}
		boolean result = true;
		for (int i = 0; i < sourceSegments.size(); i++) {
			DrSgSegment sourceSegment = sourceSegments.get(i);
			DrSgSegment targetSegment = targetSegments.get(i);
			if (sourceSegment != null && targetSegment != null) {
				sourceSegment.copyToSegment(targetSegment);
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 指定されたセグメントからモデルの配列を生成します。
	 */
	private static ArrayList<IModel> segmentModelsFromSegments(ArrayList<DrSgSegment> segments, IModel family) {
		if (segments == null) {
			return null;
		}
		// Models are created under the given family, or else under the segment's own model.
		// Segments with neither are skipped, so the list may be shorter than the segment list.
		ArrayList<IModel> modelArray = new ArrayList<IModel>(segments.size());
		for (DrSgSegment segment : segments) {
			IModel segmentModel = null;
			if (family != null) {
				segmentModel = DrSgSegment.newEmptySegmentModelWithFamily(family);
			} else if (segment.model() != null) {
				segmentModel = DrSgSegment.newEmptySegmentModelWithFamily(segment.model());
			} else {
				continue;
			}
			segment.saveToModel(segmentModel);
			modelArray.add(segmentModel);
		}
		return modelArray;
	}

	/**
	 * セグメントモデルの配列からセグメントの配列を生成します。
	 */
	private static ArrayList<DrSgSegment> segmentsFromSegmentModels(List<?> modelArray) {
		// Entries that are not valid segment models are dropped. The result can therefore be
		// shorter than the input, which callers detect by comparing counts.
		if (modelArray == null) {
			return null;
		}
		ArrayList<DrSgSegment> segments = new ArrayList<DrSgSegment>(modelArray.size());
		for (Object object : modelArray) {
			IModel segmentModel = CmUtils.as(object, IModel.class);
			if (DrAcModel.checkModel(segmentModel) && DrSgSegment.checkSegmentModel(segmentModel)) {
				DrSgSegment segment = new DrSgSegment(segmentModel);
				segments.add(segment);
			}
		}
		return segments;
	}

	/**
	 * セグメントモデルの配列からセグメントの配列を生成します。
	 */
	private static ArrayList<DrSgSegment> segmentsFromSegmentModels(List<?> modelArray, RectEx segmentBounds) {
		// Same as the overload above, and also unions the bounds of boundable segments into the
		// caller's rect.
		if (modelArray == null) {
			return null;
		}
		ArrayList<DrSgSegment> segments = new ArrayList<DrSgSegment>(modelArray.size());
		for (Object object : modelArray) {
			IModel segmentModel = CmUtils.as(object, IModel.class);
			if (DrAcModel.checkModel(segmentModel) && DrSgSegment.checkSegmentModel(segmentModel)) {
				DrSgSegment segment = new DrSgSegment(segmentModel);
				segments.add(segment);
				//bounds の矩形更新
				if (segment.isBoundable()) {
					IOSUtil.CGRectUnion(segment.bounds(), segmentBounds, segmentBounds);
				}
			}
		}
		return segments;
	}
	//@}

	/** @name 内部インスタンス変数 */
	//@{
	/// @privatesection
	/** 押し出しモデルのタイプ */
	private static final String EXTRA_DATA_MODEL_TYPE_REPLACEMENTS = "R";
	/** 拡張データ名の接頭辞 */
	private static final String EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN = "EU!";
	/**
	 * Each key prefix is joined to the element's decimal id string, giving one key per element for
	 * each kind of extra data.
	 */
	private static final String EXTRA_DATA_NAME_PREFIX_REPLACEMENTS = "ER!";
	private static final String EXTRA_DATA_NAME_PREFIX_SEGMENT_BOUNDS = "EB!";
	private static final String EXTRA_DATA_NAME_PREFIX_SEGMENT_MODELS = "ES!";
	/** 未知タイプによる編集を示す拡張データの値 */
	private static final String EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN = "U";

	/** セグメント群 */
	private ArrayList<DrSgSegment> m_segments;

	/** セグメント群を囲む矩形 */
	private final RectEx m_segmentBounds;
	/** 可視セグメント群を囲む矩形 */
	private final RectEx m_visibleSegmentBounds;

	/** 簡易ペンスタイル */
	private DrStSimplePenStyle m_simplePenStyle;

	/** セグメント分布に基づいたカバーリング用矩形群 */
	private Object m_segmentCovers; //DrAcRectArray

	/** セグメント群から構成されるパス */
	private Path m_segmentPath;

	/** パスに対する変形 */
	private final Matrix m_transform;

	/** パスに対する変形逆変換 */
	private final Matrix m_inversion;

	/** 調整した描画ライン幅 */
	private float m_adjustedLineWidth;

	/** 座標点群 */
	private PointArray m_samplePoints;

	// ハイライト描画関連
	/** 選択状態のライン幅 */
    private float m_highlightLineWidth;
	/** 選択状態のライン描画透過度 */
	private float m_highlightLineAlpha;
	/** 選択状態の描画矩形復旧用 */
    private final RectEx m_highlightRect;
	/** 選択状態の描画セグメント復旧用 */
    private final RectEx m_highlightSegmentBounds;
	/** 選択状態の描画角度復旧用 */
    private float m_highlightAngleInRadians;
	/** 選択状態の左右反転 */
    private boolean m_highlightIsReversingX;
	/** 選択状態の上下反転 */
    private boolean m_highlightIsReversingY;
	/** 選択状態の描画変形復旧用 */
    private final Matrix m_highlightInvertTransform;
	/** ハイライトペンスタイル */
	private DrStSimplePenStyle m_highlightPenStyle;
	/** ハイライト描画時の表示倍率 */
    private float m_highlightDisplayZoom;
	/** ハイライト描画オブジェクト ID */
	private int m_highlightId;
	/** ハイライト描画親のオーバーレイID */
	private int m_highlightOverlayId;

	/** 未知のタイプ */
	private boolean m_isUnknown;

	/** 前方互換をサポートするためのフラグ */
	private boolean m_necessityOfForwardCompatibility;

	/** 押し出しプロパティを登録できるかどうか */
	private boolean m_canRegisterReplacementsOfModel;

	/** 拡張データのキー */
	private String m_extraDataNameForEditedByUnknown;
	/**
	 * Cached keys, rebuilt by setUid and the lazy getters. They are null while the element has no
	 * id.
	 */
	private String m_extraDataNameForSegmentModels;
	private String m_extraDataNameForSegmentBounds;
	private String m_extraDataNameForReplacements;

	/** 押し出しプロパティ登録用モデル */
	private IModel m_replacements;
	/**
	 * Models that collect replaced properties, alive only between begin and end of registration.
	 */
	private IModel m_reverseReplacements;

	/**
	 * Set only for the length of one edit or highlight call, and cleared afterwards and in
	 * destroy_.
	 */
	private DrEditContext m_editContext;
	private DrHighlightContext m_highlightContext;
	//@}
}
