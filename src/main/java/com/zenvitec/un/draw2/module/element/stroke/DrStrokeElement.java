/*
 * Implements a stroke element on top of a points-based element. It holds a pen style, a normalized
 * sub-range [start, end] of a base stroke, and cached lengths of the quadratic Bezier segments
 * that make up its path. The pen style and the indexes are written into the element model under
 * short keys, and initWithTransform_ reads them back. activate_ registers the pen style with the
 * context style manager, or assigns a default style if there is none, and registers the index
 * interval with the interval manager; deactivate_ releases both. Converting between curve
 * parameters and indexes relies on the length lists filled by updatePathLengthsWithBezierPoints,
 * so those lists must be built from the same Bezier array before any conversion. Subclasses supply
 * the stroke type, pen-style application, erase checks and sub-stroke creation, and the static
 * changePenStyleOfStrokeElement either restyles a stroke in place or builds a stroke of another
 * subclass with the old stroke's properties.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.information.DrUtInformation;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;

import java.util.ArrayList;

public class DrStrokeElement extends DrPointsBaseElement {
    /**
     * Model keys for the pen style, start index, end index, base stroke id and stroke type. In
     * this class the stroke type key is only read, by getStrokeTypeFromModel.
     */
    protected final static String MODEL_PROPERTY_PEN_STYLE = "p";
    protected final static String MODEL_PROPERTY_START_INDEX = "s";
    protected final static String MODEL_PROPERTY_END_INDEX = "e";
    protected final static String MODEL_PROPERTY_BASE_STROKE_ID = "b";
    protected final static String MODEL_PROPERTY_STROKE_TYPE = "t";

    // ペンスタイル変更後のストロークの種類
    private enum DrStrokeNewType {
        /**
         * UNCHANGED keeps the stroke's class and restyles it in place. REDUCED, CALLIGRAPHIC and
         * FOUNTAIN each build a new element of that subclass. ERROR leaves the stroke untouched.
         */
        UNCHANGED,
        REDUCED,
        CALLIGRAPHIC,
        FOUNTAIN,
        ERROR
    }

    // m_startIndex, m_endIndexのnilObjectは0であり、チェック後にm_startIndex <= m_endIndexが保証される
    private double m_startIndex;
    private double m_endIndex;
    /**
     * Id of the stroke this one was cut from. When it is null, activate_ and deactivate_ skip the
     * interval manager entirely.
     */
    private DrUtId m_baseStrokeId;
    /**
     * While the element is active, this style is registered with the style manager through
     * useStyle and released through disuseStyle, either in updatePenStyle or in deactivate_.
     */
    private DrStPenStyle m_penStyle;
    /**
     * Holds the length of each quadratic segment from the last updatePathLengthsWithBezierPoints
     * call. m_pathTotalLengths holds the running sums, so for lengths 3, 4, 5 the totals are 3, 7,
     * 12. Both lists are null after destroy_.
     */
    private ArrayList<Double> m_pathLengths;
    private ArrayList<Double> m_pathTotalLengths;

    /**
     * After destroy_, each public accessor here logs and returns a neutral value (NONE, 0.0 or
     * null) instead of the field.
     */
    public  DrStrokeType strokeType() {
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return DrStrokeType.NONE;
        }
        // Subclasses report their kind by overriding strokeType_; the base class answers NONE.
        return this.strokeType_();
    }

    public  double startIndex() {
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return 0.0;
        }
        return m_startIndex;
    }

    public  double endIndex() {
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return 0.0;
        }
        return m_endIndex;
    }

    public  DrUtId baseStrokeId() {
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_baseStrokeId;
    }

    public  DrStPenStyle penStyle() {
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_penStyle;
    }

    /**
     * Null is accepted and skips the subclass check. A style rejected by checkPenStyle_ is refused
     * without any change.
     */
    public  void setPenStyle(DrStPenStyle penStyle) {
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        // 引数チェック
        if (penStyle != null && !this.checkPenStyle_(penStyle)) {
            DrUtLogger.error(1, null);
            return;
        }

        // Captured before updatePenStyle overwrites the field, so applyPenStyle_ receives both the
        // new and the old style.
        DrStPenStyle oldPenStyle = m_penStyle;
        // Returns false when the argument is the current style, or when the style manager resolves
        // it to the current style; the call then stops here.
        if (!this.updatePenStyle(penStyle)) {
            return;
        }

        // The base applyPenStyle_ always returns false, so covers are refreshed and a repaint
        // happens only for subclasses that override it.
        if (!this.applyPenStyle_(m_penStyle, oldPenStyle)) {
            return;
        }
        if (this.isActive()) {
            this.updateCovers();
            this.repaint_();
        }
    }

    /**
     * Allowed only while the element is inactive. activate_ registers these values with the
     * interval manager, and deactivate_ removes the interval by uid alone, so a change made while
     * active would leave the registered interval out of date. Both indexes must lie in [0, 1] with
     * start <= end, otherwise nothing changes.
     */
    void setIndexesWithBaseStrokeId(DrUtId baseStrokeId, double startIndex, double endIndex) {
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (this.isActive()) {
            DrUtLogger.error(1, null);
            return;
        }
        // 引数チェック
        if ((startIndex < 0.0) || (1.0 < startIndex)
                || (endIndex < 0.0) || (1.0 < endIndex)
                || (endIndex < startIndex)) {
            DrUtLogger.error(2, null);
            return;
        }
        // Passing the same indexes with an equal base id, or null on both sides, does nothing, and
        // the model is not rewritten.
        if ((startIndex == m_startIndex) && (endIndex == m_endIndex)) {
            if (baseStrokeId == null) {
                if (m_baseStrokeId == null) {
                    return;
                }
            } else {
                if (baseStrokeId.isEqualToId(m_baseStrokeId)) {
                    return;
                }
            }
        }

        m_startIndex = startIndex;
        m_endIndex = endIndex;
        m_baseStrokeId = baseStrokeId;

        // モデルがnilではないならば、モデルに保存
        if (this.model() != null) {
            // saveIndexesToModel removes zero indexes and a null id instead of writing them, which
            // matches the 0 and null defaults used when they are read back.
            DrStrokeElement.saveIndexesToModel(this.model(), m_startIndex, m_endIndex, m_baseStrokeId);
        }

    }

    /**
     * Runs the subclass hook once for each cover from 0 to coverCount()-1, so each cover is
     * checked against the eraser segment. The base hook does nothing.
     */
    void checkEraseIntervalsBySegment(PointF startPoint, PointF endPoint, float segmentWidth, DrEraseContext eraseContext) {

        // ASSERT
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!this.isErasable()) {
            DrUtLogger.error(1, null);
            return;
        }
        if (eraseContext == null) {
            DrUtLogger.error(2, null);
            return;
        }

        for (int i=0; i<this.coverCount(); i++) {
            this.checkEraseIntervalsBySegmentWithPoints_(startPoint, endPoint, segmentWidth, eraseContext, i);
        }
    }

    /**
     * Same guards as the all-covers version, but for one cover. An index at or above coverCount()
     * is refused before the hook runs.
     */
    public void checkEraseIntervalsBySegmentWithPoints(PointF startPoint, PointF endPoint, float segmentWidth, DrEraseContext eraseContext, int coverIndex) {

        // ASSERT
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!this.isErasable()) {
            DrUtLogger.error(1, null);
            return;
        }
        if (eraseContext == null) {
            DrUtLogger.error(2, null);
            return;
        }
        if (coverIndex >= this.coverCount()) {
            DrUtLogger.error(3, null);
            return;
        }

        this.checkEraseIntervalsBySegmentWithPoints_(startPoint, endPoint, segmentWidth, eraseContext, coverIndex);
    }

    /**
     * The requested range must lie inside this stroke's own [m_startIndex, m_endIndex] and must
     * not be empty. For a stroke covering 0.2 to 0.8, the range 0.3 to 0.5 is accepted, while 0.1
     * to 0.5 or 0.5 to 0.5 is refused and returns null.
     */
    public DrStrokeElement createSubStrokeWithIndices(double startIndex, double endIndex) {
        if (this.isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }
        if ((startIndex < m_startIndex) || (endIndex > m_endIndex) || (endIndex <= startIndex)) {
            DrUtLogger.error(1, null);
            return null;
        }

        // subStrokeを生成
        DrStrokeElement subStroke = this.createSubStrokeWithIndices_(startIndex, endIndex);
        if (subStroke == null) {
            DrUtLogger.error(2, null);
            return null;
        }

        // プロパティをコピー
        subStroke.updateAngleInDegrees(this.angleInDegrees());
        subStroke.updateContentScale(this.contentScale());
        subStroke.updateIsSelectable(this.isSelectable());
        subStroke.updateIsMovable(this.isMovable());
        subStroke.updateIsResizable(this.isResizable());
        subStroke.updateIsReversible(this.isReversible());
        subStroke.updateIsRotatable(this.isRotatable());
        subStroke.updateIsErasable(this.isErasable());
        DrUtInformation information = (this.information() != null) ? this.information().clone() : null;
        subStroke.setInformation(information);

        // subStrokeのトランスフォームを設定
        subStroke.updateTransform(this.transform());

        // subStrokeのインデクスをセット
        if (m_baseStrokeId != null) {
            // Sub-strokes always refer to the root stroke: a stroke that is itself a sub-stroke
            // passes on its own base id, otherwise its uid becomes the base. The indexes are
            // passed unchanged, so they stay in the root's [0, 1] space.
            subStroke.setIndexesWithBaseStrokeId(m_baseStrokeId, startIndex, endIndex);
        } else {
            subStroke.setIndexesWithBaseStrokeId(this.uid(), startIndex, endIndex);
        }

        return subStroke;
    }

    /**
     * When no pen style is set, this NONE default sends activate_ to its error branch, so no
     * default style is assigned.
     */
    protected DrStrokeType strokeType_() {
        return DrStrokeType.NONE;
    }

    /**
     * Returns true only when m_penStyle was replaced. While active, an equal style already known
     * to the style manager replaces the argument, the old style is released with disuseStyle, and
     * the new one is registered with useStyle. While inactive, the argument is stored as given.
     * The model is updated in both cases.
     */
    protected boolean updatePenStyle(DrStPenStyle penStyle) {
        if (m_penStyle == penStyle) {
            return false;
        }

        if (this.isActive()) {
            // 必要ならスタイルを取り替え
            DrStStyle style = this.context().styleManager().getStyleEqualsToStyle(penStyle);
            if (style != null && style instanceof DrStPenStyle) {
                penStyle = (DrStPenStyle)style;
            }
            // A second identity check is needed because the lookup above may have resolved the
            // argument to the style already in use.
            if (penStyle == m_penStyle) {
                return false;
            }
            if (m_penStyle != null) {
                this.context().styleManager().disuseStyle(m_penStyle);
            }
            if (penStyle != null) {
                this.context().styleManager().useStyle(penStyle);
            }
        }
        m_penStyle = penStyle;
        if (this.model() != null) {
            DrStrokeElement.savePenStyleToModel(this.model(), m_penStyle);
        }
        return true;
    }

    /**
     * Reads the array as a chain of quadratic curves: point 0 is the start, and each following
     * pair of control point and end point forms one segment whose end is the next segment's start.
     * Both lists are cleared first, so an empty array leaves strokeLength() at 0.
     */
    public void updatePathLengthsWithBezierPoints(PointArray bezierPoints) {
        // The running total is summed in float, so the stored totals carry float rounding even
        // though each segment length is a double.
        float endLength;
        m_pathLengths.clear();
        m_pathTotalLengths.clear();

        int bezierCount = DrAcPointArray.count(bezierPoints);
        if (bezierCount == 0) {
            return;
        }

        PointF startPoint, controlPoint, endPoint;
        startPoint = DrAcPointArray.pointAtIndex(0, bezierPoints);
        endLength = 0f;
        // With 5 points, the segments are (0,1,2) and (2,3,4). If their lengths are 3 and 4, the
        // lists become [3, 4] and [3, 7].
        for (int i = 1; i < bezierCount; i += 2) {
            controlPoint = DrAcPointArray.pointAtIndex(i, bezierPoints);
            endPoint = DrAcPointArray.pointAtIndex(i+1, bezierPoints);
            double pathLength = DrUtPathUtility.getQuadCurveLength(startPoint, controlPoint, endPoint, 0.0, 1.0);
            endLength += pathLength;
            m_pathLengths.add(pathLength);
            m_pathTotalLengths.add((double) endLength);
            startPoint = endPoint;
        }
    }

    /**
     * Returns the last running total, which is the summed length of all segments. It is 0 before
     * any lengths are computed or after an empty array.
     */
    public double strokeLength() {
        int pathCount = m_pathLengths.size();
        if (pathCount == 0) {
            return 0.0;
        }
        return m_pathTotalLengths.get(pathCount - 1);
    }

    /**
     * Maps a curve parameter to an index in [m_startIndex, m_endIndex] by arc length. The integer
     * part of the parameter picks a segment and the fraction gives the position inside it. A
     * parameter outside [0, segment count] logs and returns m_startIndex, and the two ends map
     * directly to the two indexes. The length lists must come from the same bezierPoints.
     */
    protected double indexFromParameter(float parameter, PointArray bezierPoints) {
        int pathCount = m_pathLengths.size();
        if ((parameter < 0f) || (pathCount < parameter)) {
            DrUtLogger.error(0, null);
            return m_startIndex;
        }
        if (parameter == 0f) {
            return m_startIndex;
        }
        if (parameter == pathCount) {
            return m_endIndex;
        }
        // For example, parameter 1.25 selects segment 1 with fraction 0.25, and that segment's
        // points start at array index 2.
        int pathIndex = (int)Math.floor(parameter);
        float parameterInQuadPath = parameter - pathIndex;
        int pointIndex = pathIndex*2;
        // Each segment needs points pointIndex through pointIndex+2, so an array shorter than the
        // cached lengths logs and returns the start index.
        if (pointIndex + 2 >= DrAcPointArray.count(bezierPoints)) {
            DrUtLogger.error(1, null);
            return m_startIndex;
        }

        double lengthInQuadPath;
        // At a whole parameter, the length is the total through the previous segment. pathIndex is
        // at least 1 here, because parameter 0 already returned.
        if (parameterInQuadPath == 0f) {
            lengthInQuadPath = m_pathTotalLengths.get(pathIndex - 1);
        } else {
            // Otherwise, the length is the share of this segment's own length at the fraction,
            // plus the total of all earlier segments.
            lengthInQuadPath = DrUtPathUtility.getQuadCurveLengthRatio(
                    DrAcPointArray.pointAtIndex(pointIndex, bezierPoints),
                    DrAcPointArray.pointAtIndex(pointIndex+1, bezierPoints),
                    DrAcPointArray.pointAtIndex(pointIndex+2, bezierPoints), parameterInQuadPath) * m_pathLengths.get(pathIndex);
            if (pathIndex > 0) {
                lengthInQuadPath += m_pathTotalLengths.get(pathIndex -1);
            }
        }

        double pathLength = m_pathTotalLengths.get(m_pathTotalLengths.size() - 1);
        // Maps the length linearly onto the index range. With totals [3, 7], length 5 and a range
        // of 0.2 to 0.6, the index is 0.2 + (5/7)*0.4 ≈ 0.4857.
        double index = m_startIndex + (lengthInQuadPath/pathLength) * (m_endIndex - m_startIndex);
        if ((index < 0.0) || (1.0 < index)) {
            DrUtLogger.error(2, null);
            return m_startIndex;
        }

        // 小数点以下14桁に丸める
        double pow = Math.pow(10.0, 14.0);
        // Because the index is within [0, 1], index*1e14 rounds to a long of at most 1e14, and
        // dividing back snaps the index to a 1e-14 grid.
        return Math.round(index * pow) / pow;
    }

    /**
     * Inverse of indexFromParameter: turns an index back into a segment-plus-fraction parameter.
     * An index outside the range logs and returns 0. A zero-width range or the start index returns
     * 0, and the end index returns the segment count.
     */
    protected float parameterFromIndex(double index, PointArray bezierPoints) {
        if ((index < m_startIndex) || (m_endIndex < index)) {
            DrUtLogger.error(0, null);
            return 0f;
        }
        if (m_startIndex == m_endIndex) {
            return 0f;
        }
        if (index == m_startIndex) {
            return 0f;
        }

        int pathCount = m_pathLengths.size();
        if (pathCount == 0) {
            DrUtLogger.error(1, null);
            return 0f;
        }
        if (index ==  m_endIndex) {
            return pathCount;
        }

        // The target arc length is the index's share of the range. For range 0.2 to 0.6, index 0.4
        // and total 7, the target is 3.5.
        double targetLength = m_pathTotalLengths.get(pathCount - 1) * ((index - m_startIndex)/(m_endIndex - m_startIndex));
        double currentLength = 0.0;
        for (int i=0; i < pathCount; i++) {
            double nextLength = currentLength + m_pathLengths.get(i);
            // The first segment whose cumulative end reaches the target contains it. With lengths
            // [3, 4] and target 3.5, segment 1 receives the share (3.5-3)/4 = 0.125, which is
            // turned into that curve's parameter and added to 1.
            if (nextLength >= targetLength) {
                int pointIndex = i*2;
                float parameterInQuadPath = DrUtPathUtility.getQuadCurveParameter(
                        DrAcPointArray.pointAtIndex(pointIndex, bezierPoints),
                        DrAcPointArray.pointAtIndex(pointIndex+1, bezierPoints),
                        DrAcPointArray.pointAtIndex(pointIndex+2, bezierPoints),
                        (targetLength - currentLength)/(nextLength - currentLength));
                return i + parameterInQuadPath;
            }
            currentLength = nextLength;
        }
        // Fallback for when no cumulative sum reaches the target, which can happen through
        // rounding; it returns the end of the stroke.
        return pathCount;
    }

    @Override
    protected DrElementType type_() {
        return DrElementType.STROKE;
    }

    /**
     * Resets the indexes and creates empty length lists, then restores state from the model if one
     * exists. This must run before the path-length methods, because they use these lists.
     */
    @Override
    protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
        // プロパティの設定
        m_startIndex = 0.0;
        m_endIndex = 0.0;
        m_pathLengths = new ArrayList<Double>();
        m_pathTotalLengths = new ArrayList<Double>();

        // モデルからプロパティを取得
        if (this.model() != null) {
            IModel modelProperty = DrAcModel.modelPropertyForName(DrStrokeElement.MODEL_PROPERTY_PEN_STYLE, this.model());
            if (modelProperty != null) {
                // If the style manager already holds a style for this nested model, that shared
                // instance is used. A non-pen style found here is discarded and its property
                // removed.
                DrStStyle style = this.context().styleManager().getStyleByModel(modelProperty);
                if (style != null) {
                    if (style instanceof DrStPenStyle) {
                        m_penStyle = (DrStPenStyle)style;
                    } else {
                        DrUtLogger.error(0, null);
                        DrStrokeElement.savePenStyleToModel(this.model(), null);
                    }
                } else {
                    // Otherwise the style is rebuilt from the model data and its uid is cleared.
                    // If it cannot be restored as a pen style, the property is removed.
                    style = DrStStyle.restoreStyleFromModel(modelProperty);
                    if (style != null && style instanceof DrStPenStyle) {
                        m_penStyle = (DrStPenStyle)style;
                        // IDは不要
                        m_penStyle.setUid(null);
                    } else {
                        DrUtLogger.error(1, null);
                        DrStrokeElement.savePenStyleToModel(this.model(), null);
                    }
                }
                // A subclass can reject the restored style. The element then has no pen style, and
                // activate_ later assigns a default for its stroke type.
                if (m_penStyle != null && !this.checkPenStyle_(m_penStyle)) {
                    DrUtLogger.error(2, null);
                    m_penStyle = null;
                    DrStrokeElement.savePenStyleToModel(this.model(), null);
                }
            }

            // インデクスを取得
            m_startIndex = DrAcModel.doublePropertyForName(DrStrokeElement.MODEL_PROPERTY_START_INDEX, m_startIndex, this.model());
            // Missing properties fall back to the 0.0 values set above, which matches
            // saveIndexesToModel removing zero values. No range check is applied at this point.
            m_endIndex = DrAcModel.doublePropertyForName(DrStrokeElement.MODEL_PROPERTY_END_INDEX, m_endIndex, this.model());
            m_baseStrokeId = DrAcModel.idForName(DrStrokeElement.MODEL_PROPERTY_BASE_STROKE_ID, this.model());
        }

        return true;
    }

    @Override
    protected RectEx bounds_() {
        return super.bounds_();
    }

    /**
     * Each capability override below returns true, so any stroke reports itself selectable,
     * movable, resizable, reversible, rotatable and erasable.
     */
    @Override
    protected boolean isSelectable_() {
        return true;
    }

    @Override
    protected boolean isMovable_() {
        return true;
    }

    @Override
    protected boolean isResizable_() {
        return true;
    }

    @Override
    protected boolean isReversible_() {
        return true;
    }

    @Override
    protected boolean isRotatable_() {
        return true;
    }

    @Override
    protected boolean isErasable_() {
        return true;
    }

    @Override
    protected float minScale_() {
        return 0f;
    }

    @Override
    protected float minScaleX_() {
        return 0f;
    }

    @Override
    protected float minScaleY_() {
        return 0f;
    }

    @Override
    protected int coverCount_() {
        return super.coverCount_();
    }

    @Override
    protected RectEx coverAtIndex_(int coverIndex) {
        RectEx cover = super.coverAtIndex_(coverIndex);

        return cover;
    }

    @Override
    protected boolean editWithContext_(DrEditContext editContext) {
        if (!super.editWithContext_(editContext)) {
            return false;
        }
        return true;
    }

    @Override
    protected float distanceToPoint_(PointF point, int coverIndex) {
        return super.distanceToPoint_(point, coverIndex);
    }

    @Override
    protected float distanceToSegment_(PointF segmentStartPoint, PointF segmentEndPoint, int coverIndex) {
        return super.distanceToSegment_(segmentStartPoint, segmentEndPoint, coverIndex);
    }

    /**
     * Clears this class's references before the superclass teardown. Afterwards the length lists
     * are null, so the path-length methods, which do not check isDestroyed, must not be called.
     */
    @Override
    protected void destroy_() {
        // プロパティ消去
        m_penStyle = null;
        m_baseStrokeId = null;
        m_pathLengths = null;
        m_pathTotalLengths = null;

        super.destroy_();
    }

    /**
     * The base repaint does nothing; drawing is left to subclasses.
     */
    @Override
    protected void repaint_() {
    }

    @Override
    protected boolean applyVariationWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
        boolean is = super.applyVariationWithTransform_(transform, angleInDegrees, contentScale);

        return is;
    }

    /**
     * Subclass hook. Returning true makes setPenStyle refresh covers and repaint when the element
     * is active; activate_ ignores the result.
     */
    protected boolean applyPenStyle_(DrStPenStyle penStyle, DrStPenStyle oldPenStyle) {
        return false;
    }

    @Override
    protected boolean applyPoints_() {
        return false;
    }

    /**
     * Accepts any style here. setPenStyle, initWithTransform_ and activate_ all consult it, so a
     * subclass override narrows all three paths.
     */
    protected boolean checkPenStyle_(DrStPenStyle penStyle) {
        return true;
    }

    @Override
    protected boolean repaintHighlightAlways_() {
        return false;
    }

    @Override
    protected void highlightWithContext_(DrHighlightContext highlightContext) {

    }

    /**
     * Called once per cover by both erase-check methods; the base version is empty.
     */
    protected void checkEraseIntervalsBySegmentWithPoints_(PointF startPoint, PointF endPoint, float segmentWidth, DrEraseContext eraseContext, int coverIndex) {

    }

    /**
     * Returning null here makes createSubStrokeWithIndices log and fail, so only subclasses can
     * produce sub-strokes.
     */
    protected DrStrokeElement createSubStrokeWithIndices_(double startIndex, double endIndex) {
        return null;
    }

    /**
     * Runs after the superclass activates. A pen style the manager does not recognise is replaced
     * by an equal managed one if the subclass accepts it; the replacement is saved to the model
     * and applied. The resulting style is then registered with useStyle, which deactivate_
     * balances with disuseStyle.
     */
    @Override
    protected void activate_() {
        super.activate_();

        if (m_penStyle != null) {
            if (!this.context().styleManager().checkStyle(m_penStyle)) {
                DrStStyle style = this.context().styleManager().getStyleEqualsToStyle(m_penStyle);
                if (style != null && style instanceof DrStPenStyle) {
                    DrStPenStyle penStyle = (DrStPenStyle)style;
                    if (this.checkPenStyle_(penStyle)) {
                        DrStPenStyle oldPenStyle = m_penStyle;
                        m_penStyle = penStyle;
                        // モデルがnilではないならば、モデルに保存
                        if (this.model() != null) {
                            DrStrokeElement.savePenStyleToModel(this.model(), m_penStyle);
                        }
                        this.applyPenStyle_(m_penStyle, oldPenStyle);
                    }
                }
            }
            this.context().styleManager().useStyle(m_penStyle);
        } else {
            DrUtLogger.error(0, null);
            switch (this.strokeType_()) {
            // SIMPLE and REDUCED strokes share the default simple pen style.
            case SIMPLE:
            case REDUCED:
                this.setPenStyle((DrStPenStyle) this.context().defaultSimplePenStyle().cloneWithFamily(this.model()));
                break;
            case CALLIGRAPHIC:
                this.setPenStyle((DrStPenStyle) this.context().defaultCalligraphicPenStyle().cloneWithFamily(this.model()));
                break;
            case FOUNTAIN:
                this.setPenStyle((DrStPenStyle) this.context().defaultFountainPenStyle().cloneWithFamily(this.model()));
                break;
            default:
                DrUtLogger.error(1, null);
                break;
            }
        }
        // Sub-strokes register their interval under their own uid. An element without a uid skips
        // registration, and deactivate_ skips removal in the same way.
        if (m_baseStrokeId != null) {
            if (this.uid() != null) {
                this.context().intervalManager().addInterval(this.uid(), m_startIndex, m_endIndex, m_baseStrokeId);
            }
        }
    }

    /**
     * Releases the style and the interval acquired in activate_ before the superclass deactivates.
     */
    @Override
    protected void deactivate_() {
        if (m_penStyle != null) {
            this.context().styleManager().disuseStyle(m_penStyle);
        }
        if (m_baseStrokeId != null) {
            if (this.uid() != null) {
                this.context().intervalManager().removeInterval(this.uid());
            }
        }
        super.deactivate_();
    }

    /**
     * Stores the style's own model as a nested property. A null style, or one without a model,
     * removes the property, so a later init restores no style.
     */
    private static void savePenStyleToModel(IModel model, DrStPenStyle penStyle) {
        if (model == null) {
            return;
        }
        if (penStyle != null && penStyle.model() != null) {
            DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PEN_STYLE, penStyle.model(), model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PEN_STYLE, model);
        }
    }

    /**
     * Zero indexes and a null base id are removed rather than written, so a stroke with range 0 to
     * 0 and no base keeps none of these keys. Readers default them back to 0 and null.
     */
    private static void saveIndexesToModel(IModel model, double startIndex, double endIndex, DrUtId baseStrokeId) {
        if (model == null) {
            return;
        }
        if (startIndex != 0.0) {
            DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_START_INDEX, startIndex, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_START_INDEX, model);
        }
        if (endIndex != 0.0) {
            DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_END_INDEX, endIndex, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_END_INDEX, model);
        }
        if (baseStrokeId != null) {
            DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, baseStrokeId, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
        }
    }

    /**
     * A model is valid only if it passes the points-element check and its element type is STROKE.
     */
    public static boolean checkStrokeElementModel(IModel model) {
        if (!DrPointsBaseElement.checkPointsBaseElementModel(model)) {
            return false;
        }
        return DrElement.getTypeFromModel(model) == DrElementType.STROKE;
    }

    /**
    * @~Japanese
    * モデルからDrStrokeTypeを取得
    */
    public static DrStrokeType getStrokeTypeFromModel(IModel model) {
        if (model == null) {
            return DrStrokeType.NONE;
        }
        // A missing stroke-type key yields the NONE default, just as a null model does.
        return DrAcModel.intPropertyForName(MODEL_PROPERTY_STROKE_TYPE, DrStrokeType.NONE, model);
    }

    public static IModel getPenStyleModelFromModel(IModel model) {
        if (model == null) {
            return null;
        }
        return DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE, model);
    }

    /**
     * The caller must pass an array with at least two slots; slots 0 and 1 receive the start and
     * end index. Both are reset to 0 first, so a null model or missing keys leave zeros. Values
     * are read as stored, with no range check.
     */
    public static DrUtId getBaseStrokeIdAndCheckIndexesFromModel(IModel model, double[] indices) {
        indices[0] = 0.0;
    	indices[1] = 0.0;
        if (model == null) {
            return null;
        }
        indices[0] = DrAcModel.doublePropertyForName(MODEL_PROPERTY_START_INDEX, indices[0], model);
        indices[1] = DrAcModel.doublePropertyForName(MODEL_PROPERTY_END_INDEX, indices[1], model);
        return DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
    }

    /**
     * Removes all three interval keys. Reading the model afterwards yields indexes 0 and no base
     * id.
     */
    public static void removeBaseStrokeIdAndIndexesFromModel(IModel model) {
        if (model == null) {
            return;
        }
        DrAcModel.removePropertyForName(MODEL_PROPERTY_START_INDEX, model);
        DrAcModel.removePropertyForName(MODEL_PROPERTY_END_INDEX, model);
        DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
    }

    /**
     * Builds the points-element model and tags it as STROKE under key "T". A null result from the
     * base builder is logged and returned as null.
     */
    public static IModel newEmptyStrokeElementModelWithFamily(IModel family) {
        IModel model = DrPointsBaseElement.newEmptyPointsBaseElementModelWithFamily(family);
        if (model != null) {
            DrAcModel.setIntPropertyForName("T", DrElementType.STROKE, model);
        } else {
            DrUtLogger.error(0, null);
        }
        return model;
    }

    /**
     * Returns the stroke to use after the change: either the same element restyled in place, or a
     * new element of another subclass built on the same model. A null stroke returns null, and a
     * null style returns the stroke unchanged.
     */
    public static DrStrokeElement changePenStyleOfStrokeElement(DrStrokeElement stroke, DrStPenStyle penStyle) {
        if (stroke == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        if (penStyle == null) {
            DrUtLogger.error(1, null);
            return stroke;
        }

        // 矢印ペンはシンプルペンとして扱う
        if (penStyle.penType() == DrStPenType.ARROW) {
            DrStSimplePenStyle simplePenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(penStyle.model());
            penStyle.copyToStyle(simplePenStyle);
            simplePenStyle.setInkId(penStyle.inkId());
            penStyle = simplePenStyle;
        }

        // 変更後のストロークの種類
        DrStrokeNewType strokeNewType;
        float reducerDelta;
        float reducerZoom;
        // Reducer settings come from a reduced, calligraphic or fountain stroke. Other kinds take
        // the context's reducer delta and current display zoom.
        switch (stroke.strokeType()) {
        case REDUCED:
            DrReducedStrokeElement reducedStroke = (DrReducedStrokeElement)stroke;
            reducerDelta = reducedStroke.reducerDelta();
            reducerZoom = reducedStroke.reducerZoom();
            break;
        case CALLIGRAPHIC:
            DrCalligraphicStrokeElement calligraphicStroke = (DrCalligraphicStrokeElement)stroke;
            reducerDelta = calligraphicStroke.reducerDelta();
            reducerZoom = calligraphicStroke.reducerZoom();
            break;
        case FOUNTAIN:
            DrFountainStrokeElement fountainStroke = (DrFountainStrokeElement)stroke;
            reducerDelta = fountainStroke.reducerDelta();
            reducerZoom = fountainStroke.reducerZoom();
            break;
        default:
            reducerDelta = stroke.context().settings().reducerDelta;
            reducerZoom = stroke.context().displayZoom();
            break;
        }
        // Maps the current pen type and the new pen type to an outcome. Each pen type kept as
        // itself stays UNCHANGED. Moving from a fountain or calligraphic pen to a simple pen gives
        // REDUCED. Any unlisted type gives ERROR.
        DrStPenStyle currentPenStyle = stroke.penStyle();
        switch (currentPenStyle.penType()) {
        case SIMPLE:
            switch (penStyle.penType()) {
            case SIMPLE:
                strokeNewType = DrStrokeNewType.UNCHANGED;
                break;
            case FOUNTAIN:
                strokeNewType = DrStrokeNewType.FOUNTAIN;
                break;
            case CALLIGRAPHIC:
                strokeNewType = DrStrokeNewType.CALLIGRAPHIC;
                break;
            default:
                DrUtLogger.error(2, null);
                strokeNewType = DrStrokeNewType.ERROR;
                break;
            }
            break;
        case FOUNTAIN:
            switch (penStyle.penType()) {
            case SIMPLE:
                strokeNewType = DrStrokeNewType.REDUCED;
                break;
            case FOUNTAIN:
                strokeNewType = DrStrokeNewType.UNCHANGED;
                break;
            case CALLIGRAPHIC:
                strokeNewType = DrStrokeNewType.CALLIGRAPHIC;
                break;
            default:
                DrUtLogger.error(4, null);
                strokeNewType = DrStrokeNewType.ERROR;
                break;
            }
            break;
        case CALLIGRAPHIC:
            switch (penStyle.penType()) {
            case SIMPLE:
                strokeNewType = DrStrokeNewType.REDUCED;
                break;
            case FOUNTAIN:
                strokeNewType = DrStrokeNewType.FOUNTAIN;
                break;
            case CALLIGRAPHIC:
                strokeNewType = DrStrokeNewType.UNCHANGED;
                break;
            default:
                DrUtLogger.error(3, null);
                strokeNewType = DrStrokeNewType.ERROR;
                break;
            }
            break;
        default:
            DrUtLogger.error(5, null);
            strokeNewType = DrStrokeNewType.ERROR;
            break;
        }

        DrStrokeElement newStroke = null;
        switch (strokeNewType) {
        // UNCHANGED restyles the given stroke and returns it. ERROR also returns the given stroke,
        // with no change.
        case UNCHANGED:
            stroke.setPenStyle(penStyle);
            break;
        case REDUCED:
            // Each new element is created with the old stroke's model as family and the old
            // stroke's context, and receives the reducer settings gathered above.
            DrReducedStrokeElement reducedElement = DrReducedStrokeElement.newReducedStrokeElementWithFamily(stroke.model(), stroke.context(), null);
            newStroke = reducedElement;
            reducedElement.setReducerDelta(reducerDelta);
            reducedElement.setReducerZoom(reducerZoom);
            break;
        case CALLIGRAPHIC:
            DrCalligraphicStrokeElement calligraphicElement = DrCalligraphicStrokeElement.newCalligraphicStrokeElementWithFamily(stroke.model(), stroke.context(), null);
            newStroke = calligraphicElement;
            calligraphicElement.setReducerDelta(reducerDelta);
            calligraphicElement.setReducerZoom(reducerZoom);
            break;
        case FOUNTAIN:
            DrFountainStrokeElement fountainElement = DrFountainStrokeElement.newFountainStrokeElementWithFamily(stroke.model(), stroke.context(), null);
            newStroke = fountainElement;
            fountainElement.setReducerDelta(reducerDelta);
            fountainElement.setReducerZoom(reducerZoom);
            break;
        default:
            DrUtLogger.error(6, null);
            break;
        }
        // The new element takes over the uid, a clone of the information, the flags, angle, scale,
        // transform, pen style, points and interval range. The old element is not modified here;
        // the caller must put the returned element in its place.
        if (newStroke != null) {
            newStroke.setUid(stroke.uid());
            newStroke.setInformation((stroke.information() != null) ? stroke.information().clone() : null);
            newStroke.updateAngleInDegrees(stroke.angleInDegrees());
            newStroke.updateContentScale(stroke.contentScale());
            newStroke.updateIsSelectable(stroke.isSelectable());
            newStroke.updateIsMovable(stroke.isMovable());
            newStroke.updateIsResizable(stroke.isResizable());
            newStroke.updateIsReversible(stroke.isReversible());
            newStroke.updateIsRotatable(stroke.isRotatable());
            newStroke.updateIsErasable(stroke.isErasable());
            newStroke.updateTransform(stroke.transform());
            newStroke.setPenStyle(penStyle);
            newStroke.setPoints(DrAcPointArray.newPointArrayWithArray(stroke.points()));
            newStroke.setIndexesWithBaseStrokeId(stroke.baseStrokeId(), stroke.startIndex(), stroke.endIndex());
            return newStroke;
        }
        return stroke;
    }

}
