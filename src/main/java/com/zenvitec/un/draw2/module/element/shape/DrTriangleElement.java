/*
 * Models a triangle drawing element whose base is the bottom edge of its segment bounds and whose
 * top vertex slides along the top edge as a single extra handle. The handle is stored as a 0-to-1
 * fraction of the bounds width. The geometry lives in three segments that constructWithBaseBounds
 * builds and applyHandlePosition rewrites. Segment 0 starts at the top vertex, so the current
 * fraction is always read back from that point. Handle drags pass through adjustHandlePoint,
 * handlePositionFromHandlePoint and applyHandlePosition, while the framework's variation maps
 * carry the fraction under one key. One factory builds an element from bounds plus a fraction; the
 * other takes three arbitrary points, picks a base side, derives an upright rectangle, fraction
 * and rotation, and hands them to the first.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 三角形の図形要素
 * 上の頂点をエクストラハンドルとして左右に動かせる
 **/
public class DrTriangleElement extends DrSegmentalShapeElement {

    //
    // 定数
    //

    /**
     * バリエーションキー／エクストラハンドル位置を表す。
     */
    private static final String VARIATION_KEY_EXTRA_HANDLE_POSITION = "p";


    //
    // 公開メソッド
    //

    /**
     * エクストラハンドル（唯一の頂点）の位置を設定する。
     *
     * @param extraHandlePosition 0から1のエクストラハンドル位置
     */
    public void setExtraHandlePosition(float extraHandlePosition) {
        // A destroyed element or one with no segments yet is left unchanged, and each case is
        // logged with its own code.
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (segmentCount() == 0) {
            DrUtLogger.error(1, null);
            return;
        }
        // The value goes through the shared temporary array so adjustFloatValue can check it
        // against 0..1, and the result is read back from array[0]. A false result is only logged,
        // and the triangle is still rebuilt from the current segment bounds with segment and
        // handle updates.
        float[] array = DrUtMathUtility.tempFloatArray();
        array[0] = extraHandlePosition;
        if (!DrUtMathUtility.adjustFloatValue(array, 0.0f, 1.0f, -1)) {
            DrUtLogger.error(2, null);
        }
        applyHandlePosition(array[0], segmentBounds(), true, true);
    }


    //
    // 図形タイプを返す
    //
    @Override
    protected DrShapeType shapeType_() {
        return DrShapeType.TRIANGLE;
    }


    /**
     * Keeps the base implementation from applying bounds before constructWithBaseBounds has added
     * the segments.
     */
    @Override
    protected void applySegmentBounds_(RectEx segmentBounds, float contentScale) {
        if (segmentCount() == 0) {
            return;
        }
        super.applySegmentBounds_(segmentBounds, contentScale);
    }

    @Override
    protected void applySegments_() {
        
    }

    //
    // エクストラハンドルの処理をする
    // エクストラハンドルは三角形の上の頂点
    //
    @Override
    protected int extraHandleCount_() {
        // A handle exists only once segments are present; most extra-handle overrides below repeat
        // the same empty check.
        if (segmentCount() == 0) {
            return 0;
        }
        // エクストラハンドルは１つ
        return 1;
    }


    //
    // エクストラハンドルのポイント座標を返す
    //
    @Override
    protected PointF extraHandlePointAtIndex_(int index) {
        // The index is ignored because there is only one handle. With no segments, a point at
        // Float.MAX_VALUE on both axes is returned instead of a vertex.
        if (segmentCount() == 0) {
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        return handlePoint();
    }

    @Override
    protected PointF extraHandlePointAtIndex_(int index, Map<String, Number> extraHandleVariation) {
        if (segmentCount() == 0) {
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        // Reads the fraction stored under the variation key and maps it onto the top edge of the
        // current bounds. A missing key yields -1, which is logged and answered with the top-left
        // corner of the bounds. Example: bounds x 10 and width 100 with fraction 0.25 give x 35 at
        // the bounds' top y.
        float handlePosition = handlePositionFromVariation(extraHandleVariation);
        if (handlePosition < 0.0f) {
            DrUtLogger.error(0, null);
            RectEx bounds = segmentBounds();
            return IOSUtil.CGPointMake(bounds.x, bounds.y);
        }
        return handlePointFromHandlePosition(handlePosition, segmentBounds());
    }


    //
    // セグメントがあればエクストラハンドルは有効
    //
    @Override
    protected boolean extraHandleEnablementAtIndex_(int index) {
        return (segmentCount() != 0);
    }

    //
    // エクストラハンドルのバリエーションを返す
    //
    @Override
    protected Map<String, Number> extraHandleVariationAtIndex_(int index) {
        if (segmentCount() == 0) {
            return null;
        }
        // Reports the current state as a one-entry map holding the fraction recovered from segment
        // 0's start point.
        return variationFromHandlePosition(handlePosition());
    }

    @Override
    protected Map<String, Number> extraHandleVariationAtIndex_(int index, PointF point) {
        if (segmentCount() == 0) {
            return null;
        }
        // Converts a candidate point without changing the element. The point is pinned to the top
        // edge, logging if adjustPoint reports failure, and then turned into a fraction of the
        // bounds width.
        return variationFromHandlePosition(handlePositionFromHandlePoint(adjustHandlePoint(point, true),
                                                                         segmentBounds()));
    }

    @Override
    protected void setExtraHandleVariation_(Map<String, Number> extraHandleVariation, int index) {
        if (segmentCount() == 0) {
            return;
        }
        // A variation without the key is rejected. An equal fraction is skipped, so segments and
        // handles are rebuilt only on a real change.
        float handlePosition = handlePositionFromVariation(extraHandleVariation);
        if (handlePosition < 0.0f) {
            DrUtLogger.error(0, null);
            return;
        }
        if (handlePosition() != handlePosition) {
            applyHandlePosition(handlePosition, segmentBounds(), true, true);
        }
    }
    
    @Override
    protected boolean checkEqualityOfExtraHandleVariation_(Map<String, Number> extraHandleVariation1, Map<String, Number> extraHandleVariation2, int index) {
        // Both maps must carry the key; otherwise the failing side is logged with its own code and
        // the maps are reported unequal. Present fractions are compared with checkEquality's
        // tolerance rather than exact ==.
        float handlePosition1 = handlePositionFromVariation(extraHandleVariation1);
        if (handlePosition1 < 0.0f) {
            DrUtLogger.error(0, null);
            return false;
        }
        float handlePosition2 = handlePositionFromVariation(extraHandleVariation2);
        if (handlePosition2 < 0.0f) {
            DrUtLogger.error(1, null);
            return false;
        }
        return DrUtMathUtility.checkEquality(handlePosition1, handlePosition2, 5);
    }


    //
    // エクストラハンドルが移動したかを判定
    //
    @Override
    protected boolean checkMovementOfExtraHandleAtIndex_(int index, PointF movedCenterPointOfExtraHandle, PointF fixedCenterPointOfExtraHandle) {
        if (segmentCount() == 0) {
            return false;
        }
        // Differences within checkEquality's tolerance count as no movement.
        return (!DrUtMathUtility.checkEquality(movedCenterPointOfExtraHandle, fixedCenterPointOfExtraHandle, 5));
    }


    //
    // エクストラハンドルの中心ポイントをセグメント範囲の上辺に合わせる
    //
    @Override
    protected PointF evaluateExtraHandlePoint_(PointF extraHandleCenterPoint, int index) {
        if (segmentCount() == 0) {
            return extraHandleCenterPoint;
        }
        // Uses the same pinning to the top edge as a real drag, but with error logging turned off.
        return adjustHandlePoint(extraHandleCenterPoint, false);
    }


    //
    // キャンセル処理
    //
    @Override
    protected void cancelEvaluationOfExtraHandleAtIndex_(int index) {
        super.cancelEvaluationOfExtraHandleAtIndex_(index);
    }


    //
    // エクストラハンドルの中心ポイントを適用する
    //
    @Override
    protected boolean applyExtraHandlePoint_(PointF extraHandleCenterPoint, int index) {
        if (segmentCount() == 0) {
            return false;
        }
        // The dragged centre is pinned to the top edge, converted to a fraction and compared
        // exactly with the current one. True tells the caller the segments were rebuilt; false
        // means nothing changed.
        float newHandlePosition = handlePositionFromHandlePoint(adjustHandlePoint(extraHandleCenterPoint, true),
                                                                segmentBounds());
        if (handlePosition() != newHandlePosition) {
            applyHandlePosition(newHandlePosition, segmentBounds(), true, true);
            return true;
        }
        return false;
    }

    /**
     * These overrides give fixed answers: no hit at any point, no always-by-variation editing, no
     * original editing, no translate initialisation, filling allowed and no replacement path.
     */
    @Override
    protected boolean containsPoint_(PointF point) {
        return false;
    }

    @Override
    protected boolean editExtraHandleWithVariationAlways_() {
        return false;
    }

    @Override
    protected boolean editOriginally_() {
        return false;
    }

    @Override
    protected boolean initWithTranslate_(float translateX, float translateY, float scaleWidth, float scaleHeight,
                                         boolean reverseX, boolean reverseY, float contentScale) {
        return false;
    }

    @Override
    protected boolean isAbleToFill_() {
        return true;
    }

    @Override
    protected Path replacementPath_() {
        return null;
    }


    //
    // ハイライトパスの作成
    //
    @Override
    protected Path highlightPathWithSegmentBounds_(RectEx segmentBounds, float contentScale) {
        // Without segments there is no outline to highlight, so null is returned instead of
        // calling the base implementation.
        if (segmentCount() == 0) {
            return null;
        }
        return super.highlightPathWithSegmentBounds_(segmentBounds, contentScale);
    }

    @Override
    protected RectEx highlightRectWithExtraHandlePoint_(PointF extraHandlePointOfMoving, int index) {
        // The preview area during a drag stays the current segment bounds, because
        // adjustHandlePoint keeps the handle on their top edge.
        return segmentBounds();
    }

    //
    // 移動中のエクストラハンドル位置で三角形のパスを作る
    //
    @Override
    protected Path highlightPathWithExtraHandlePoint_(PointF extraHandlePointOfMoving, int index) {
        if (segmentCount() == 0) {
            return null;
        }
        // Builds a preview outline for a handle being dragged without touching the segments. The
        // point is pinned to the top edge and converted to a fraction, and the three vertices are
        // computed from the current bounds.
        PointF handlePoint = adjustHandlePoint(extraHandlePointOfMoving, true);
        PointF point1 = new PointF();
        PointF point2 = new PointF();
        PointF point3 = new PointF();
        checkSegmentPointsWithBaseBounds(segmentBounds(),
                                         handlePositionFromHandlePoint(handlePoint, segmentBounds()),
                                         point1,
                                         point2,
                                         point3);
        // The outline runs top, bottom-left, bottom-right and back to the top with an explicit
        // lineTo rather than close(). This is the same vertex order constructWithBaseBounds gives
        // the segments.
        Path path = new Path();
        path.moveTo(point1.x, point1.y);
        path.lineTo(point2.x, point2.y);
        path.lineTo(point3.x, point3.y);
        path.lineTo(point1.x, point1.y);
        return path;
    }

    @Override
    protected void destroy_() {
        super.destroy_();
    }


    //
    // 三角形要素のモデルを生成
    //
    static public IModel newEmptyTriangleElementModelWithFamily(IModel family) {
        // 空のセグメンタルシェイプエレメントモデルを生成する
        IModel model = newEmptySegmentalShapeElementModelWithFamily(family);
        // When the base model cannot be created, null is returned after logging, so callers must
        // expect a null model.
        if (model != null) {
            // 図形タイプを設定する
            DrAcModel.setIntPropertyForName("t",
                                            DrShapeType.TRIANGLE,
                                            model);
        } else {
            DrUtLogger.error(0, null);
        }
        return model;
    }


    /**
     * Creates a triangle whose base is the bottom edge of baseBounds and whose top vertex sits at
     * the given fraction of the top edge. Returns null for non-finite bounds or a negative width
     * or height; zero width or height is accepted.
     */
    static public DrTriangleElement newTriangleElementWithBaseBounds(RectEx baseBounds,
                                      float extraHandlePosition,
                                      DrStSimplePenStyle penStyle,
                                      IModel eleFamily,
                                      DrModuleContext moduleContext,
                                      DrEditContext eContext)
    {
        if (!DrUtMathUtility.checkFiniteRect(baseBounds)) {
            DrUtLogger.error(0, null);
            // インスタンス化しない
            return null;
        }

        if ((baseBounds.width < 0.0f) ||
            (baseBounds.height < 0.0f) ){
            DrUtLogger.error(1, null);
            // インスタンス化しない
            return null;
        }
        
        // An out-of-range fraction is only logged; array[0] is the value passed on to
        // constructWithBaseBounds.
        float[] array = DrUtMathUtility.tempFloatArray();
        array[0] = extraHandlePosition;
        if (!DrUtMathUtility.adjustFloatValue(array,
                                              0.0f,
                                              1.0f,
                                              -1)) {
            DrUtLogger.error(2, null);
        }

        IModel model = null;
        if (eleFamily != null) {
            model = newEmptyTriangleElementModelWithFamily(eleFamily);
        }
        
        // Without a family, initWithModel receives a null model. The pen style is set before
        // constructWithBaseBounds adds and updates the segments, and the edit context is applied
        // last, once the segments exist.
        DrTriangleElement element = (DrTriangleElement) new DrTriangleElement().initWithModel(model,
                                                                                              moduleContext,
                                                                                              null);
        element.setPenStyle(penStyle);
        element.constructWithBaseBounds(baseBounds, array[0]);
        if (eContext != null) {
            element.editWithContext(eContext);
        }
        
        return element;
    }

    /**
     * Builds a triangle from three arbitrary vertices. One side is chosen as the base, an
     * unrotated rectangle is found with that base on its bottom edge and the apex on its top edge,
     * and any tilt becomes a rotation edit context about the rectangle's centre. The caller's
     * PointF objects are changed in place by the snapping and offset steps. Returns null for
     * non-finite or degenerate input.
     */
    static public DrTriangleElement newTriangleElementWithPoints(PointF point1,
                                                                 PointF point2,
                                                                 PointF point3,
                                                                 DrStSimplePenStyle penStyle,
                                                                 IModel eleFamily,
                                                                 DrModuleContext moduleContext)
    {
        if ((!DrUtMathUtility.checkFinitePoint(point1)) ||
            (!DrUtMathUtility.checkFinitePoint(point2)) ||
            (!DrUtMathUtility.checkFinitePoint(point3)) ) {
            DrUtLogger.error(0, null);
            // インスタンス化しない
            return null;
        }
        
        // ほぼ等しい座標は揃える
        if (DrUtMathUtility.checkEquality(point1.x, point2.x, 5)) {
            // Pairs are snapped in the order 1-2, 2-3, 3-1, first for x and then for y. The exact
            // == tests that follow then see identical values for near-equal coordinates.
            point2.x = point1.x;
        }
        if (DrUtMathUtility.checkEquality(point2.x, point3.x, 5)) {
            point3.x = point2.x;
        }
        if (DrUtMathUtility.checkEquality(point3.x, point1.x, 5)) {
            point1.x = point3.x;
        }
        if (DrUtMathUtility.checkEquality(point1.y, point2.y, 5)) {
            point2.y = point1.y;
        }
        if (DrUtMathUtility.checkEquality(point2.y, point3.y, 5)) {
            point3.y = point2.y;
        }
        if (DrUtMathUtility.checkEquality(point3.y, point1.y, 5)) {
            point1.y = point3.y;
        }
        
        // 同じ点や縦横一直線に並ぶ点では三角形にならない
        if (IOSUtil.CGPointEqualToPoint(point1,point2) ||
            IOSUtil.CGPointEqualToPoint(point2,point3) ||
            IOSUtil.CGPointEqualToPoint(point3,point1) ||
            (point1.x == point2.x && point2.x == point3.x) ||
            (point1.y == point2.y && point2.y == point3.y) ) {
            DrUtLogger.error(1, null);
            // インスタンス化しない
            return null;
        }
        
        // 3頂点を上、左、右に振り分ける
        float sideLength1 = DrUtPathUtility.getDistanceBetweenPoints(point1, point2);
        float sideLength2 = DrUtPathUtility.getDistanceBetweenPoints(point2, point3);
        float sideLength3 = DrUtPathUtility.getDistanceBetweenPoints(point3, point1);

        // 底辺 1: point1-point2, 2: point2-point3, 3: point3-point1
        int baseSide = 0;
        // Side n runs from point n to the next point, so the apex is the vertex not on the base:
        // side 1 leaves point3, side 2 leaves point1 and side 3 leaves point2. When two sides are
        // equal, the vertex they share becomes the apex. When all three are equal, the vertex with
        // the smallest y becomes the apex.
        if (DrUtMathUtility.checkEquality(sideLength1, sideLength2, 5)) {
            if (!DrUtMathUtility.checkEquality(sideLength2, sideLength3, 5)) {
                baseSide = 3;
            } else if (point1.y > point2.y) {
                // 正三角形はyが最小の頂点を上にする
                baseSide = (point2.y <= point3.y) ? 3 : 1;
            } else if (point1.y > point3.y) {
                baseSide = 1;
            } else {
                baseSide = 2;
            }
        } else if (DrUtMathUtility.checkEquality(sideLength2, sideLength3, 5)) {
            baseSide = 1;
        } else if (DrUtMathUtility.checkEquality(sideLength3, sideLength1, 5)) {
            baseSide = 2;
        } else {
            // 縦または横に平行な辺があれば、向かい側の頂点が辺の範囲内にある場合その辺を底辺にする
            if (point1.x == point2.x) {
                // For a scalene triangle an axis-parallel side is tried first. Alongside a
                // vertical side, a horizontal side is preferred as the base; the vertical side is
                // used only when the opposite vertex lies strictly between its end y values.
                if (point2.y == point3.y) {
                    baseSide = 2;
                } else if (point3.y == point1.y) {
                    baseSide = 3;
                } else if ((point3.y > point1.y && point3.y < point2.y) ||
                           (point3.y > point2.y && point3.y < point1.y)) {
                    baseSide = 1;
                }
            } else if (point2.x == point3.x) {
                if (point1.y == point2.y) {
                    baseSide = 1;
                } else if (point3.y == point1.y) {
                    baseSide = 3;
                } else if ((point1.y > point2.y && point1.y < point3.y) ||
                           (point1.y > point3.y && point1.y < point2.y)) {
                    baseSide = 2;
                }
            } else if (point3.x == point1.x) {
                if (point1.y == point2.y) {
                    baseSide = 1;
                } else if (point2.y == point3.y) {
                    baseSide = 2;
                } else if ((point2.y > point1.y && point2.y < point3.y) ||
                           (point2.y > point3.y && point2.y < point1.y)) {
                    baseSide = 3;
                }
            } else if (point1.y == point2.y) {
                // Example: (0,0), (4,0), (1,3) has no equal sides. Side 1 is horizontal and
                // point3's x of 1 lies inside 0..4, so side 1 becomes the base and point3 the
                // apex.
                if ((point3.x > point1.x && point3.x < point2.x) ||
                    (point3.x > point2.x && point3.x < point1.x)) {
                    baseSide = 1;
                }
            } else if (point2.y == point3.y) {
                if ((point1.x > point2.x && point1.x < point3.x) ||
                    (point1.x > point3.x && point1.x < point2.x)) {
                    baseSide = 2;
                }
            } else if (point3.y == point1.y) {
                if ((point2.x > point1.x && point2.x < point3.x) ||
                    (point2.x > point3.x && point2.x < point1.x)) {
                    baseSide = 3;
                }
            }

            // 一番上の頂点から下ろした垂線の足が向かいの辺上にあればその辺を底辺にする
            if (baseSide == 0) {
                // Otherwise the vertex with the smallest y is taken as the apex, with ties going
                // to the lower-numbered point. Its opposite side becomes the base only if the
                // perpendicular foot's parameter along that side is within 0..1, meaning the apex
                // sits over the side.
                if (point1.y <= point2.y) {
                    if (point1.y <= point3.y) {
                        double pointParameterOfLine = DrUtPathUtility.getPointParameterOfLine(point2,
                                point3,
                                DrUtPathUtility.getFootOfPerpendicularLine(point2, point3, point1));
                        if (pointParameterOfLine >= 0.0 && pointParameterOfLine <= 1.0) {
                            baseSide = 2;
                        }
                    } else {
                        double pointParameterOfLine = DrUtPathUtility.getPointParameterOfLine(point1,
                                point2,
                                DrUtPathUtility.getFootOfPerpendicularLine(point1, point2, point3));
                        if (pointParameterOfLine >= 0.0 && pointParameterOfLine <= 1.0) {
                            baseSide = 1;
                        }
                    }
                } else if (point2.y <= point3.y) {
                    double pointParameterOfLine = DrUtPathUtility.getPointParameterOfLine(point3,
                            point1,
                            DrUtPathUtility.getFootOfPerpendicularLine(point3, point1, point2));
                    if (pointParameterOfLine >= 0.0 && pointParameterOfLine <= 1.0) {
                        baseSide = 3;
                    }
                } else {
                    double pointParameterOfLine = DrUtPathUtility.getPointParameterOfLine(point1,
                            point2,
                            DrUtPathUtility.getFootOfPerpendicularLine(point1, point2, point3));
                    if (pointParameterOfLine >= 0.0 && pointParameterOfLine <= 1.0) {
                        baseSide = 1;
                    }
                }
            }

            // 3辺で1番長い辺を底辺にする
            if (baseSide == 0) {
                // The last resort is the longest side.
                if (sideLength1 >= sideLength2) {
                    baseSide = (sideLength1 >= sideLength3) ? 1 : 3;
                } else {
                    baseSide = (sideLength2 >= sideLength3) ? 2 : 3;
                }
            }
        }

        PointF top;
        PointF left;
        PointF right;
        float baseLength;
        // left and right are the two base vertices ordered by x; with equal x the earlier point of
        // the pair becomes left.
        if (baseSide == 1) {
            top = point3;
            if (point1.x <= point2.x) {
                left = point1;
                right = point2;
            } else {
                left = point2;
                right = point1;
            }
            baseLength = sideLength1;
        } else if (baseSide == 2) {
            top = point1;
            if (point2.x <= point3.x) {
                left = point2;
                right = point3;
            } else {
                left = point3;
                right = point2;
            }
            baseLength = sideLength2;
        } else {
            top = point2;
            if (point1.x <= point3.x) {
                left = point1;
                right = point3;
            } else {
                left = point3;
                right = point1;
            }
            baseLength = sideLength3;
        }
            
        // rotation starts at 180, so the horizontal-base case with the apex below, which never
        // sets it, yields a rectangle turned upside down.
        RectEx rect = new RectEx(IOSUtil.CGRectNull);
        float rotation = 180.0f;
        float topPercent;
        // 底辺が水平である
        if (left.y == right.y) {
            // With the apex above the base, the rectangle spans from the apex's y down to the base
            // and the fraction is measured from the left. With the apex below, the rectangle hangs
            // under the base and the fraction is measured from the right, because the 180-degree
            // turn mirrors it. Example: (0,0), (4,0), (1,3) gives rect 0,0,4,3, fraction (4-1)/4 =
            // 0.75 and rotation 180; turning the upright apex (3,0) about the centre (2,1.5) lands
            // on (1,3).
            if (top.y < left.y) {
                rect.x = left.x;
                rect.y = top.y;
                rect.width = right.x - left.x;
                rect.height = left.y - top.y;
                topPercent = (top.x - left.x) / rect.width;
                rotation = 0.0f;
            } else {
                rect.x = left.x;
                rect.y = left.y;
                rect.width = right.x - left.x;
                rect.height = top.y - left.y;
                topPercent = (right.x - top.x) / rect.width;
            }
        } else if (left.x == right.x) {
            // 底辺が垂直である
            if (top.x < left.x) {
                // With a vertical base, the rectangle's width is the base length along y and its
                // height is the apex's x distance. An apex to the right gives 90 degrees and one
                // to the left gives 270. The fraction is measured from the smaller-y end for 90
                // and from the larger-y end for 270.
                rect.height = left.x - top.x;
                rotation = 270.0f;
            } else {
                rect.height = top.x - left.x;
                rotation = 90.0f;
            }
            
            if (left.y < right.y) {
                rect.width = right.y - left.y;
                if (rotation == 90.0f) {
                    topPercent = (top.y - left.y) / rect.width;
                } else {
                    topPercent = (right.y - top.y) / rect.width;
                }
            } else {
                rect.width = left.y - right.y;
                if (rotation == 90.0f) {
                    topPercent = (top.y - right.y) / rect.width;
                } else {
                    topPercent = (left.y - top.y) / rect.width;
                }
            }
            // The rectangle is centred halfway between the apex and the base in x, and at the
            // base's midpoint in y.
            rect.x = (top.x + left.x - rect.width) / 2.0f;
            rect.y = (left.y + right.y - rect.height) / 2.0f;
        } else {
            // 底辺の長さ
            rect.width = baseLength;
            // 上の頂点から底辺への垂線の長さ
            PointF footOfPerpendicularLine = DrUtPathUtility.getFootOfPerpendicularLine(left,
                                                                                        right,
                                                                                        top);
            rect.height = DrUtPathUtility.getDistanceBetweenPoints(top, footOfPerpendicularLine);
            
            // The centre is the base midpoint moved half the perpendicular toward the apex, that
            // is (left + right)/2 + (top - foot)/2, folded into one expression.
            PointF centerPoint = IOSUtil.CGPointMake((left.x + right.x + top.x - footOfPerpendicularLine.x) / 2.0f,
                                                     (left.y + right.y + top.y - footOfPerpendicularLine.y) / 2.0f);
            rect.x = centerPoint.x - rect.width / 2.0f;
            rect.y = centerPoint.y - rect.height / 2.0f;
            
            // From here top, right and the foot are shifted so that left is the origin. top and
            // right are the caller's points, so this changes them.
            top.x -= left.x;
            top.y -= left.y;
            
            right.x -= left.x;
            right.y -= left.y;
            
            footOfPerpendicularLine.x -= left.x;
            footOfPerpendicularLine.y -= left.y;
            
            // 垂線の足の位置を底辺に対する割合にする
            topPercent = (float) Math.sqrt(footOfPerpendicularLine.x * footOfPerpendicularLine.x
                    + footOfPerpendicularLine.y * footOfPerpendicularLine.y) / rect.width;
            // The angle of the base direction against the +x reference (10,0) becomes the
            // rotation. Rotating the shifted apex back by that angle shows which side of the base
            // it lies on. A positive y means it is below, so the triangle is turned a further 180
            // degrees and the foot's fraction is mirrored.
            rotation = DrUtMathUtility.angleInDegreesMadeByPoints(IOSUtil.CGPointMake(10.0f, 0.0f),
                                                                  IOSUtil.CGPointZero,
                                                                  right);
            if (IOSUtil.CGPointApplyAffineTransform(top,
                    IOSUtil.CGAffineTransformMakeRotation(-DrUtMathUtility.radianFromDegree(rotation))).y > 0.0f) {
                // 上の頂点が底辺の下側にあるときは反転させる
                rotation = 180.0f + rotation;
                topPercent = 1.0f - topPercent;
            }
        }
        
        float[] eleTopPercent = {topPercent};
        // The fraction is checked against 0..1, and the adjusted array value replaces topPercent
        // only in the branch where a false result is logged.
        if (!DrUtMathUtility.adjustFloatValue(eleTopPercent, 0.0f, 1.0f, 5)) {
            topPercent = eleTopPercent[0];
            DrUtLogger.error(2, null);
        }
        
        DrEditContext eContext;
        // An edit context is created only for a rotation not near zero, turning about the
        // rectangle's centre; an upright triangle gets none.
        if (!DrUtMathUtility.checkEquality(rotation, 0.0f, 5)) {
            eContext = new DrEditContext();
            eContext.setRotateContextWithAngleInDegrees(rotation, IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(rect), IOSUtil.CGRectGetMidY(rect)));
        } else {
            eContext = null;
        }
        
        return newTriangleElementWithBaseBounds(rect, topPercent, penStyle, eleFamily, moduleContext, eContext);
    }


    //
    // private functions
    //

    private void constructWithBaseBounds(RectEx baseBounds, float extraHandlePosition) {
        // Segment 0 runs from the apex to the bottom-left corner, segment 1 receives the
        // bottom-right corner and segment 2 the apex again, so handlePoint can read the apex as
        // segment 0's start point. Each segment is created from this element's model(), and
        // segments and handles are refreshed once all three have been added.
        PointF point1 = new PointF();
        PointF point2 = new PointF();
        PointF point3 = new PointF();
        checkSegmentPointsWithBaseBounds(baseBounds,
                                         extraHandlePosition,
                                         point1,
                                         point2,
                                         point3);

        DrSgSegment segment = DrSgSegment.newSegmentWithFamily(model());
        segment.setLine(point1, point2);
        addSegment(segment);

        
        segment = DrSgSegment.newSegmentWithFamily(model());
        segment.setLine(point3);
        addSegment(segment);
        
        segment = DrSgSegment.newSegmentWithFamily(model());
        segment.setLine(point1);
        addSegment(segment);
        
        updateSegments();
        updateExtraHandles();

    }

    /**
     * Needs segment 0 to exist; each caller checks segmentCount beforehand.
     */
    private PointF handlePoint() {
        DrSgSegment segment = segmentAtIndex(0);
        return segment.startPoint();
    }

    /**
     * Recovers the fraction from the geometry itself; no separate field holds it.
     */
    private float handlePosition() {
        return handlePositionFromHandlePoint(handlePoint(),
                                             segmentBounds());
    }

    /**
     * Rewrites the three existing segments in place, in the same vertex order as
     * constructWithBaseBounds, then optionally refreshes segments and handles. All three segments
     * must already exist.
     */
    private void applyHandlePosition(float handlePosition,
                                     RectEx baseBounds,
                                     boolean isUpdateSegments,
                                     boolean isUpdateExtraHandles)
    {
        PointF point1 = new PointF();
        PointF point2 = new PointF();
        PointF point3 = new PointF();
        checkSegmentPointsWithBaseBounds(baseBounds,
                                         handlePosition,
                                         point1,
                                         point2,
                                         point3);
        segmentAtIndex(0).setLine(point1, point2);
        segmentAtIndex(1).setLine(point3);
        segmentAtIndex(2).setLine(point1);
        if (isUpdateSegments) {
            updateSegments();
        }
        if (isUpdateExtraHandles) {
            updateExtraHandles();
        }
    }

    // ハンドル位置をセグメント範囲の上辺に収める
    private PointF adjustHandlePoint(PointF handlePoint, boolean isLogError) {
        // Works on a copy so the caller's point stays as it is. The zero-height rectangle is the
        // top edge of the segment bounds, the only place the apex may sit.
        PointF newHandlePoint = new PointF(handlePoint.x, handlePoint.y);
        RectEx baseBounds = segmentBounds();
        boolean result = DrUtMathUtility.adjustPoint(newHandlePoint,
                                                     new RectEx(baseBounds.x, baseBounds.y, baseBounds.width, 0.0f),
                                                     5);
        if (!result && isLogError) {
            DrUtLogger.error(0, null);
        }
        return newHandlePoint;
    }


    //
    // 上、左下、右下の頂点を求める
    //
    private static void checkSegmentPointsWithBaseBounds(RectEx baseBounds,
                                                         float extraHandlePosition,                   
                                                         PointF point1,
                                                         PointF point2,
                                                         PointF point3)
    {
        // point1 is the apex on the top edge, point2 the bottom-left corner and point3 the
        // bottom-right corner of baseBounds. The outputs are filled into the given points rather
        // than returned.
        point1.set(handlePointFromHandlePosition(extraHandlePosition, baseBounds));
        point2.set(IOSUtil.CGRectGetMinX(baseBounds),
                   IOSUtil.CGRectGetMaxY(baseBounds));
        point3.set(IOSUtil.CGRectGetMaxX(baseBounds),
                   IOSUtil.CGRectGetMaxY(baseBounds));
    }

    private static PointF handlePointFromHandlePosition(float handlePosition, RectEx baseBounds) {
        // A fraction of 0 puts the apex at the left edge and 1 at the right; the y is always the
        // top of the bounds.
        return new PointF(baseBounds.x + baseBounds.width * handlePosition, baseBounds.y);
    }

    private static float handlePositionFromHandlePoint(PointF handlePoint, RectEx baseBounds) {
        // The x is first brought into minX..maxX and written back into handlePoint, then taken as
        // a fraction of the width. Example: bounds from 10 to 110 and x 60 give 0.5. A zero-width
        // rectangle yields 0 instead of dividing by zero.
        float minX = IOSUtil.CGRectGetMinX(baseBounds);
        float maxX = IOSUtil.CGRectGetMaxX(baseBounds);
        float[] array = DrUtMathUtility.tempFloatArray();
        array[0] = handlePoint.x;
        if (!DrUtMathUtility.adjustFloatValue(array, minX, maxX, 5)) {
            DrUtLogger.error(0, null);
        }
        handlePoint.x = array[0];
        float handlePosition = 0.0f;
        if (minX != maxX) {
            array[0] = (handlePoint.x - minX) / (maxX - minX);
            if (!DrUtMathUtility.adjustFloatValue(array, 0.0f, 1.0f, 5)) {
                DrUtLogger.error(1, null);
            }
            handlePosition = array[0];
        }
        return handlePosition;
    }

    private static HashMap<String,Number> variationFromHandlePosition(float handlePosition) {
        // Returns an empty map, not null, for a fraction outside 0..1, so readers find the key
        // missing.
        HashMap<String,Number> variation = new HashMap<>(); 
        if (handlePosition >= 0.0f && handlePosition <= 1.0f) {
            variation.put(VARIATION_KEY_EXTRA_HANDLE_POSITION, handlePosition);
        }
        return variation;
    }

    private static float handlePositionFromVariation(Map<String,Number> variation) {
        // A missing key gives -1, which callers test with < 0 as the invalid marker.
        Number handlePosition = variation.get(VARIATION_KEY_EXTRA_HANDLE_POSITION);
        float floatValue;
        if (handlePosition != null) {
            float[] array = DrUtMathUtility.tempFloatArray();
            array[0] = handlePosition.floatValue();
            if (!DrUtMathUtility.adjustFloatValue(array, 0.0f, 1.0f, -1)) {
                DrUtLogger.error(0, null);
            }
            floatValue = array[0];
        } else {
            floatValue = -1.0f;
        }
        return floatValue;
    }
    
}
