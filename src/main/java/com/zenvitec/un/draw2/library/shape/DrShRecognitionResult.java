package com.zenvitec.un.draw2.library.shape;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

//====================================================
public class DrShRecognitionResult {

    /**
     * 図形タイプ
     */
    DrShShapeType m_shapeType = DrShShapeType.NONE;

    /**
     * 座標、半径、角度、矩形、点配列などの図形パラメータ
     */
    PointF m_point1;
    /**
     * Which of these fields hold data depends on m_shapeType; the getters check the type first so
     * stale fields from another shape are not read.
     */
    PointF m_point2;
    PointF m_point3;
    float m_radius1;
    float m_radius2;
    float m_angle1;
    float m_angle2;
    float m_angle3;
    RectEx m_rect;
    PointArray m_points;

    /**
     * 図形タイプを返す。
     * 
     * @return 図形タイプ
     */
    public DrShShapeType shapeType() {
        return m_shapeType;
    }

    /**
     * Setting only the type leaves the earlier shape parameters in place.
     */
    public void setShapeType(DrShShapeType shapeType) {
        m_shapeType = shapeType;
    }

    /**
     * 直線の始点位置を設定する。
     * 
     * @param start 始点
     * @param end 終点
     */
    public void setLineStartPoint(PointF start, PointF end) {
        m_shapeType = DrShShapeType.LINE;
        // Points are stored by reference, not copied; later changes by the caller show up here.
        m_point1 = start;
        m_point2 = end;
    }

    /**
     * 直線の始点位置を取得する。
     * 
     * @param start 始点を受け取る
     * @param end 終点を受け取る
     * 
     * @return 正常なら true 、異常なら false 　を返す。
     */
    public boolean checkLineStartPoint(PointF start, PointF end) {
        // 直線以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.LINE) {
            // On a type mismatch the output arguments are left untouched.
            DrUtLogger.error(0, null);
            return false;
        }

        // Values are copied into caller-owned objects, so the caller must pass non-null instances.
        start.set(m_point1);
        end.set(m_point2);

        return true;
    }

    /**
     * 複数直線の点位置を設定する。
     * 
     * @param points 点配列（3点以上）
     */
    public void setMultiLinePoints(PointArray points) {

        // Invalid input is logged and ignored, so the previous type and points stay in effect.
        if (!DrAcPointArray.checkPointArray(points)) {
            DrUtLogger.error(0, null);
            return;
        }

        if (DrAcPointArray.count(points) < 3) {
            DrUtLogger.error(1, null);
            return;
        }

        m_shapeType = DrShShapeType.MULTI_LINE;
        m_points = points;
    }

    /**
     * 複数直線の点位置を取得する。
     * 
     * @return 正常なら 点配列、異常なら null　を返す。
     */
    public PointArray getMultiLinePoints() {
        // 複数直線以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.MULTI_LINE) {
            DrUtLogger.error(0, null);
            return null;
        }

        return m_points;
    }

    /**
     * 曲線の始点位置を設定する。
     * 
     * @param start 始点
     * @param step 制御点
     * @param end 終点
     */
    public void setCurveStartPoint(PointF start, PointF step, PointF end) {
        m_shapeType = DrShShapeType.CURVE;
        m_point1 = start;
        m_point2 = step;
        m_point3 = end;
    }

    /**
     * 曲線の始点位置を取得する。
     * 
     * @param start 始点を受け取る
     * @param step 制御点を受け取る
     * @param end 終点を受け取る
     * 
     * @return 正常なら true 、異常なら false 　を返す。
     */
    public boolean checkCurveStartPoint(PointF start, PointF step, PointF end) {
        // 曲線以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.CURVE) {
            DrUtLogger.error(0, null);
            return false;
        }

        start.set(m_point1);
        step.set(m_point2);
        end.set(m_point3);

        return true;
    }

    /**
     * 複数曲線の点位置を設定する。
     * 
     * @param points 点配列（5点以上の奇数個）
     */
    public void setMultiCurvePoints(PointArray points) {

        if (!DrAcPointArray.checkPointArray(points)) {
            DrUtLogger.error(0, null);
            return;
        }

        final int count = DrAcPointArray.count(points);
        // Needs an odd count of at least 5, for example 5 points: start, control, joint, control,
        // end.
        if (count < 5 || count % 2 == 0) {
            DrUtLogger.error(1, null);
            return;
        }

        m_shapeType = DrShShapeType.MULTI_CURVE;
        m_points = points;
    }

    /**
     * 複数曲線の点位置を取得する。
     * 
     * @return 正常なら 点配列、異常なら null　を返す。
     */
    public PointArray getMultiCurvePoints() {
        // 複数曲線以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.MULTI_CURVE) {
            DrUtLogger.error(0, null);
            return null;
        }

        return m_points;
    }

    /**
     * 円の中心位置を設定する。
     * 
     * @param center 中心
     * @param radius 半径
     */
    public void setCircleCenter(PointF center, float radius) {
        m_shapeType = DrShShapeType.CIRCLE;
        m_point1 = center;
        m_radius1 = radius;
    }

    /**
     * 円の中心位置を取得する。
     * 
     * @param center 中心を受け取る
     * @param radius 半径を受け取る配列
     * 
     * @return 正常なら true 、異常なら false 　を返す。
     */
    public boolean checkCircleCenter(PointF center, float[] radius) {
        // 円以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.CIRCLE) {
            DrUtLogger.error(0, null);
            return false;
        }

        center.set(m_point1);
        // Caller supplies an array of at least one element to receive the radius.
        radius[0] = m_radius1;

        return true;
    }

    /**
     * 円弧の中心位置を設定する。
     * 
     * @param center 中心
     * @param radius 半径
     * @param start 開始角度
     * @param end 終了角度
     */
    public void setCircleArcCenter(PointF center, float radius, float start, float end) {
        m_shapeType = DrShShapeType.CIRCLE_ARC;
        m_point1 = center;
        m_radius1 = radius;
        m_angle1 = start;
        m_angle2 = end;
    }

    /**
     * 円弧の中心位置を取得する。
     * 
     * @param center 中心を受け取る
     * @param posradiusState 半径、開始角度、終了角度を受け取る配列
     * 
     * @return 正常なら true 、異常なら false 　を返す。
     */
    public boolean checkCircleArcCenter(PointF center, float[] posradiusState) {
        // 円弧以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.CIRCLE_ARC) {
            DrUtLogger.error(0, null);
            return false;
        }

        center.set(m_point1);
        posradiusState[0] = m_radius1;
        posradiusState[1] = m_angle1;
        // The array must hold at least 3 values: radius, start angle, end angle.
        posradiusState[2] = m_angle2;

        return true;
    }

    /**
     * 楕円の中心位置を設定する。
     * 
     * @param center 中心
     * @param h_radius 横半径
     * @param v_radius 縦半径
     * @param angle 図形の角度
     */
    public void setEllipseCenter(PointF center, float h_radius, float v_radius, float angle) {
        m_shapeType = DrShShapeType.ELLIPSE;
        m_point1 = center;
        m_radius1 = h_radius;
        m_radius2 = v_radius;
        m_angle1 = angle;
    }

    /**
     * 楕円の中心位置を取得する。
     * 
     * @param center 中心を受け取る
     * @param rhoAngele 横半径、縦半径、図形の角度を受け取る配列
     * 
     * @return 正常なら true 、異常なら false 　を返す。
     */
    public boolean checkEllipseCenter(PointF center, float[] rhoAngele) {
        // 楕円以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.ELLIPSE) {
            DrUtLogger.error(0, null);
            return false;
        }

        center.set(m_point1);
        rhoAngele[0] = m_radius1;
        rhoAngele[1] = m_radius2;
        // The array must hold at least 3 values: horizontal radius, vertical radius, shape angle.
        rhoAngele[2] = m_angle1;

        return true;
    }

    /**
     * 楕円弧の中心位置を設定する。
     * 
     * @param center 中心
     * @param h_radius 横半径
     * @param v_radius 縦半径
     * @param start 開始角度
     * @param end 終了角度
     * @param angle 図形の角度
     */
    public void setEllipseArcCenter(PointF center, float h_radius, float v_radius, float start, float end, float angle) {
        m_shapeType = DrShShapeType.ELLIPSE_ARC;
        m_point1 = center;
        m_radius1 = h_radius;
        m_radius2 = v_radius;
        m_angle1 = start;
        m_angle2 = end;
        m_angle3 = angle;
    }

    /**
     * 楕円弧の中心位置を取得する。
     * 
     * @param center 中心を受け取る
     * @param rhoStartEndAngle 横半径、縦半径、開始角度、終了角度、図形の角度を受け取る配列
     * 
     * @return 正常なら true 、異常なら false 　を返す。
     */
    public boolean checkEllipseArcCenter(PointF center, final float[] rhoStartEndAngle) {
        // 楕円弧以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.ELLIPSE_ARC) {
            DrUtLogger.error(0, null);
            return false;
        }

        center.set(m_point1);
        rhoStartEndAngle[0] = m_radius1;
        rhoStartEndAngle[1] = m_radius2;
        rhoStartEndAngle[2] = m_angle1;
        rhoStartEndAngle[3] = m_angle2;
        // The array must hold at least 5 values; the shape angle is last, after start and end
        // angles.
        rhoStartEndAngle[4] = m_angle3;

        return true;
    }

    /**
     * 三角形の頂点位置を設定する。
     * 
     * @param point1 頂点1
     * @param point2 頂点2
     * @param point3 頂点3
     */
    public void setTrianglePoint1(PointF point1, PointF point2, PointF point3) {
        m_shapeType = DrShShapeType.TRIANGLE;
        m_point1 = point1;
        m_point2 = point2;
        m_point3 = point3;
    }

    /**
     * 三角形の頂点位置を取得する。
     * 
     * @param point1 頂点1を受け取る
     * @param point2 頂点2を受け取る
     * @param point3 頂点3を受け取る
     * 
     * @return 正常なら true 、異常なら false 　を返す。
     */
    public boolean checkTrianglePoint1(PointF point1, PointF point2, PointF point3) {
        // 三角形以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.TRIANGLE) {
            DrUtLogger.error(0, null);
            return false;
        }

        point1.set(m_point1);
        point2.set(m_point2);
        point3.set(m_point3);

        return true;
    }

    /**
     * 四角形の情報を設定する。
     * 
     * @param baseRect 基準矩形
     * @param angle 図形の角度
     */
    public void setRectangleBaseRect(RectEx baseRect, float angle) {
        m_shapeType = DrShShapeType.RECTANGLE;
        m_rect = baseRect;
        m_angle1 = angle;
    }

    /**
     * 四角形の情報を取得する。
     * 
     * @param baseRect 基準矩形を受け取る
     * @param angle 図形の角度を受け取る配列
     * 
     * @return 正常なら true 、異常なら false 　を返す。
     */
    public boolean checkRectangleBaseRect(RectEx baseRect, final float[] angle) {
        // 四角形以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.RECTANGLE) {
            DrUtLogger.error(0, null);
            return false;
        }

        // Copies into baseRect; m_rect must have been set by setRectangleBaseRect first.
        baseRect.set(m_rect);
        angle[0] = m_angle1;

        return true;
    }

    /**
     * 多角形の頂点位置を設定する。
     * 
     * @param points 頂点配列（3点以上）
     */
    public void setPolygonPoints(PointArray points) {
        if (!DrAcPointArray.checkPointArray(points)) {
            DrUtLogger.error(0, null);
            return;
        }

        // Fewer than 3 vertices cannot form a polygon; it is logged with error code 1 and left
        // unset.
        if (DrAcPointArray.count(points) < 3) {
            DrUtLogger.error(1, null);
            return;
        }

        m_shapeType = DrShShapeType.POLYGON;
        m_points = points;
    }

    /**
     * 多角形の頂点位置を取得する。
     * 
     * @return 正常なら 頂点配列、異常なら null　を返す。
     */
    public PointArray getPolygonPoints() {
        // 多角形以外の場合はエラーとする
        if (m_shapeType != DrShShapeType.POLYGON) {
            DrUtLogger.error(0, null);
            return null;
        }

        return m_points;
    }
}
