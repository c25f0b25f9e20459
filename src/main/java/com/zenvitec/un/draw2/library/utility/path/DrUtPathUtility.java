/*
 * Builds drawing output from a sequence of points and provides plane geometry for points, segments
 * and quadratic Bézier curves. An instance is a stateful builder: sinks are attached with the
 * setters, beginConstructionAtPoint opens a run, and each addLineToPoint or addQuadCurveToPoint
 * call classifies the next piece as a curve, a line or two lines through an apex. The piece is
 * then appended to whichever of the point array, Path and rect array are attached, and the last
 * start, control, end and base points carry the joint into the next call. clearConstruction
 * detaches everything. The static methods measure distances, intersections, bounds, lengths and
 * parameters of segments and curves, cut curve chains, approximate circle and ellipse arcs with
 * quadratic pieces, and drive a fresh builder over point arrays in the construct methods.
 */
package com.zenvitec.un.draw2.library.utility.path;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

public class DrUtPathUtility {

    //static
    static final int MAX_ARC_DIVISION_COUNT = 10;
    /**
     * Largest sweep of one quadratic arc piece: 2π divided by MAX_ARC_DIVISION_COUNT (10), which
     * is 0.6283 rad or 36 degrees. The arc routines split a sweep into floor(|sweep| / this) + 1
     * equal pieces, so a 90 degree sweep of 1.5708 rad gives floor(2.5) + 1 = 3 pieces of 30
     * degrees, and a full ellipse uses exactly MAX_ARC_DIVISION_COUNT pieces.
     */
    static final double MAX_ARC_DIVISION_ANGLE = Math.PI*2 / MAX_ARC_DIVISION_COUNT;
    /**
     * Smallest offset added to one coordinate when a zero-length line is drawn, so the lineTo
     * target differs from the current point. The larger of this and 32 ulps of the coordinate is
     * used, and from a magnitude of 128 upward 32 ulps (at least 4.88e-4) exceed it.
     */
    private static final float DRAWPOINT_DELTA = 0.0004f;

    //
    private PointArray m_bezierPoints;
    /**
     * Optional Path sink; null means nothing is drawn. Only moveTo, lineTo and quadTo are issued
     * on it, and the caller keeps owning and reading the object.
     */
    private Path m_bezierPath;
    /**
     * Optional rect-array sink. When set, each added piece appends one bounds rectangle computed
     * with zero line width, and every bounds computation is skipped while it is null.
     */
    private Object m_pathRects;
    /**
     * When true, sharp turns get special handling: a sharp joint starts a new subpath and a sharp
     * curve is drawn as two straight lines through its apex. It is read at each add call, so
     * changing it mid-run affects only later pieces.
     */
    private boolean m_optimizeForAcuteAngle;
    /**
     * Kind of piece emitted by the most recent addQuadCurveToPoint. It stays null until
     * beginConstructionAtPoint or clearConstruction first sets it.
     */
    private DrUtAddedPathType m_addedPathType;
    /**
     * True when the most recent add found an acute angle at the joint and issued moveTo before
     * drawing; it is reset to false by begin and at the start of every add.
     */
    private boolean m_startPointMoved;
    /**
     * Start of the last added piece. After an add it is the previous end; after begin or
     * moveToPoint it is the given point.
     */
    private final PointF m_lastStartPoint = new PointF();
    /**
     * Control point actually used by the last piece. When the piece was split into two lines this
     * is the apex, not the caller's control point.
     */
    private final PointF m_lastControlPoint = new PointF();
    /**
     * End of the last piece and the implicit start of the next one. Every add reads it before
     * overwriting it at the very end.
     */
    private final PointF m_lastEndPoint = new PointF();
    /**
     * Point before m_lastEndPoint that sets the incoming direction for the next acute-angle test.
     * It holds the control point of a curve, the apex of a split piece, or the start of a straight
     * piece; a zero-length piece leaves it unchanged.
     */
    private final PointF m_basePoint = new PointF();

    //Enum
    public static enum DrUtAddedPathType{
        /**
         * No piece has been added since the last begin or clear.
         */
        NONE,
        /**
         * Drawn as one quadTo with the caller's control point.
         */
        QUAD_CURVE,
        /**
         * Drawn as one lineTo because the control point coincides with an end; this includes the
         * zero-length case.
         */
        SINGLE_LINE_SEGMENT,
        /**
         * Drawn as two lines meeting at the curve's apex. This happens for an out-and-back curve
         * whose end equals its start, or for a sharp curve when acute-angle handling is on.
         */
        DOUBLE_LINE_SEGMENTS
    }

    //Accessor
    //--m_bezierPoints
    public Object bezierPoints(){return m_bezierPoints;}
    /**
     * A null argument detaches the sink; an array that fails checkPointArray is logged and the
     * previous sink is kept. Only beginConstructionAtPoint and addQuadCurveToPoint append to it,
     * giving the layout start followed by one control-and-end pair per piece.
     */
    public void setBezierPoints(PointArray points) {
        if(points == null){
            m_bezierPoints = null;
            return;
        }
        if(!DrAcPointArray.checkPointArray(points)){
            DrUtLogger.error(0, null);
            return;
        }
        m_bezierPoints = points;
    }
    //--m_bezierPath
    public Path bezierPath(){return m_bezierPath;}
    /**
     * Stored without any check; every later drawing call targets this exact Path object.
     */
    public void setBezierPath(Path path){m_bezierPath = path;}
    //--m_pathRects
    public Object pathRects(){return m_pathRects;}
    /**
     * Same rule as setBezierPoints: null detaches, and an array failing checkRectArray is logged
     * and ignored so the old value stays.
     */
    public void setPathRects(Object rects){
        if(rects == null){
            m_pathRects = null;
            return;
        }
        if(!DrAcRectArray.checkRectArray(rects)){
            DrUtLogger.error(0, null);
            return;
        }
        m_pathRects = rects;
    }

    //--m_optimizeForAcuteAngle
    public boolean optimizeForAcuteAngle(){return m_optimizeForAcuteAngle;}
    /**
     * Read by each later addQuadCurveToPoint call; pieces already added are not revisited.
     */
    public void setOptimizeForAcuteAngle(boolean optimizeForAcuteAngle){m_optimizeForAcuteAngle = optimizeForAcuteAngle;}

    //--m_addedPathType
    public DrUtAddedPathType addedPathType(){return m_addedPathType;}

    //--m_startPointMoved
    public boolean startPointMoved(){return m_startPointMoved;}

    //--m_lastStartPoint
    public PointF lastStartPoint(){return m_lastStartPoint;}

    //--m_lastControlPoint
    public PointF lastControlPoint(){return m_lastControlPoint;}

    //--m_lastEndPoint
    public PointF lastEndPoint(){return m_lastEndPoint;}


    //Method
    public  void beginConstructionAtPoint(final PointF point){
        //1. check parameter.
        if(!DrUtMathUtility.checkFinitePoint(point)){
            // A non-finite start is logged and nothing is reset, so the builder keeps its earlier
            // last points and sinks untouched.
            DrUtLogger.error(0, null);
            return;
        }
        //2. reset.
        m_addedPathType = DrUtAddedPathType.NONE;
        m_startPointMoved = false;
        // All three last points collapse onto the start, so the first add measures its degeneracy
        // checks against this point.
        m_lastStartPoint.set(point);
        m_lastControlPoint.set(point);
        m_lastEndPoint.set(point);
        {
            // The base point also starts at the start point, so the first piece has no real
            // incoming direction yet.
            m_basePoint.set(point);
        }
        //3. add.
        if(m_bezierPoints != null){
            // Only this method writes the start into the point array. Later adds contribute pairs,
            // which keeps the odd count that the static Bézier constructors require.
            DrAcPointArray.addPoint(point, m_bezierPoints);
        }
        if(m_bezierPath != null){
            // moveTo opens a new contour in the Path at the start point.
            m_bezierPath.moveTo(point.x,point.y);
        }
        return;
    }

    /**
     * Repositions the builder like beginConstructionAtPoint but keeps m_addedPathType and
     * m_startPointMoved, and writes nothing to the point array, so the stored points do not record
     * the jump. Only the Path receives a moveTo.
     */
    public void moveToPoint(final PointF point){
        //1. check parameter.
        if(!DrUtMathUtility.checkFinitePoint(point)){
            DrUtLogger.error(0, null);
            return;
        }
        //2. reset.
        m_lastStartPoint.set(point);
        m_lastControlPoint.set(point);
        m_lastEndPoint.set(point);
        {
            m_basePoint.set(point);
        }
        //3. add
        if(m_bezierPath != null){
            m_bezierPath.moveTo(point.x, point.y);
        }
        return;
    }
    /**
     * A line is passed on as a quadratic curve whose control point equals its end.
     * addQuadCurveToPoint therefore classifies it as SINGLE_LINE_SEGMENT, and the point array
     * receives the end point twice.
     */
    public  void addLineToPoint(final PointF point){
        //1. check parameter.
        if(!DrUtMathUtility.checkFinitePoint(point)){
            DrUtLogger.error(0, null);
            return;
        }
        //2.
        addQuadCurveToPoint(point, point);
        return;
    }

    /**
     * Appends the curve from m_lastEndPoint through control cPoint to ePoint; the end comes first
     * in the argument list. Each call validates the input, classifies the piece, emits it to every
     * attached sink, then advances the last points, so calls must follow beginConstructionAtPoint
     * in drawing order. cPoint is only reassigned locally when a piece is split, and the caller's
     * object is not modified.
     */
    public void addQuadCurveToPoint(final PointF ePoint, PointF cPoint){
        //1. check paramter.
        if(!DrUtMathUtility.checkFinitePoint(ePoint) ||
           !DrUtMathUtility.checkFinitePoint(cPoint)){
            // Invalid input is logged and ignored; the last points stay, so the next valid call
            // continues from the same place.
            DrUtLogger.error(0, null);
            return;
        }
        //2. check segment.
        m_startPointMoved = false;
        if(m_optimizeForAcuteAngle){
            // Asks checkAcutenessOfAngle about the turn formed by m_basePoint, the joint
            // m_lastEndPoint and the new control point. A true result makes the Path restart with
            // moveTo at the joint before this piece is drawn.
            m_startPointMoved = DrUtMathUtility.checkAcutenessOfAngle(m_basePoint, m_lastEndPoint, cPoint);
        }

        //
        RectEx bounds = IOSUtil.CGRectNull();
        // Start, control and end are compared pairwise to choose one of four drawings.
        boolean controlPointEqualsToStartPoint = IOSUtil.CGPointEqualToPoint(m_lastEndPoint, cPoint);
        boolean controlPointEqualsToEndPoint = IOSUtil.CGPointEqualToPoint(cPoint, ePoint);
        // End equal to start: the piece either stays at one point or goes out toward the control
        // point and back.
        if(IOSUtil.CGPointEqualToPoint(ePoint, m_lastEndPoint)){
            if(controlPointEqualsToStartPoint){
                //point ---- point
                m_addedPathType = DrUtAddedPathType.SINGLE_LINE_SEGMENT;
                if(m_pathRects != null){
                    bounds.set(ePoint.x,ePoint.y, 0.0f, 0.0f);
                }
            }else{
                //point ---- point ---- point
                m_addedPathType = DrUtAddedPathType.DOUBLE_LINE_SEGMENTS;
                // With start equal to end the apex parameter works out to 0.5, so the apex is the
                // midpoint of start and control: start (0,0) with control (4,2) gives apex (2,1).
                // The bounds cover only start to apex, because the return leg retraces it.
                cPoint = getApexPointOnQuadCurve(m_lastEndPoint, cPoint, ePoint);
                if(m_pathRects != null){
                    getLineSegmentBounds(m_lastEndPoint, cPoint, 0.0f, bounds);
                }
                // The base becomes the apex, the last turning point before the end.
                m_basePoint.set(cPoint);
            }
        }else{
            // A control point on either end makes the curve a straight segment from start to end.
            if(controlPointEqualsToStartPoint ||
               controlPointEqualsToEndPoint){
                //start point ------- end point
                //                 [control point]
                m_addedPathType = DrUtAddedPathType.SINGLE_LINE_SEGMENT;
                if(m_pathRects != null){
                    getLineSegmentBounds(m_lastEndPoint, ePoint, 0.0f, bounds);
                }
                // The base is this segment's start, so the next acute test sees the segment's
                // direction.
                m_basePoint.set(m_lastEndPoint);
            }else{
                // A proper curve whose turn at the control point is judged acute is replaced by
                // two straight lines through its apex instead of a quadTo. Its bounds are the
                // union of the two lines' bounds.
                if(m_optimizeForAcuteAngle &&
                        DrUtMathUtility.checkAcutenessOfAngle(m_lastEndPoint, cPoint, ePoint)){
                    //start point ------ end point
                    //        [control point]
                    m_addedPathType = DrUtAddedPathType.DOUBLE_LINE_SEGMENTS;
                    cPoint = getApexPointOnQuadCurve(m_lastEndPoint, cPoint, ePoint);
                    if(m_pathRects != null){
                        getLineSegmentBounds(m_lastEndPoint, cPoint, 0.0f, bounds);
                        IOSUtil.CGRectUnion(bounds,
                                getLineSegmentBounds(cPoint, ePoint, 0.0f),
                                bounds);
                    }
                }else{
                    // Ordinary curve. Its bounds come from the curve's true extreme values on each
                    // axis, not from the corners of its control polygon.
                    m_addedPathType = DrUtAddedPathType.QUAD_CURVE;
                    if(m_pathRects != null){
                        getQuadCurveBounds(m_lastEndPoint, cPoint, ePoint, 0.0f, bounds);
                    }
                }
                // The base becomes the control point or apex; the direction from it to ePoint is
                // the tangent at the end, which the next acute test uses.
                m_basePoint.set(cPoint);
            }
        }
        //3.0 add to bezierPoints.
        if(m_bezierPoints != null){
            // After a split, cPoint holds the apex, so the point array records the apex rather
            // than the caller's control point. Each add appends exactly two points.
            DrAcPointArray.addPoint(cPoint, m_bezierPoints);
            DrAcPointArray.addPoint(ePoint, m_bezierPoints);
        }
        //3.1 add to bezierPath.
        if(m_bezierPath != null){
            if(m_startPointMoved){
                // Starting a new contour at the joint means the Path does not connect the previous
                // piece and this one across the sharp turn.
                m_bezierPath.moveTo(m_lastEndPoint.x, m_lastEndPoint.y);
            }
            switch(m_addedPathType){
                case QUAD_CURVE:
                    m_bezierPath.quadTo(cPoint.x, cPoint.y, ePoint.x, ePoint.y);
                    break;
                case SINGLE_LINE_SEGMENT:
                    // Zero-length line: one coordinate is offset so the lineTo target differs from
                    // the current point.
                    if(IOSUtil.CGPointEqualToPoint(m_lastEndPoint, ePoint)){
                        float x = ePoint.x;
                        float y = ePoint.y;
                        // The coordinate with the smaller magnitude is offset. For (10, 500), x is
                        // smaller and 32 ulps of 10f are about 3.05e-5, so the delta 0.0004
                        // applies and the line goes to (10.0004, 500).
                        if (Math.abs(x) < Math.abs(y)) {
                            //x軸は変更
                            x += Math.max(32.0f * Math.ulp(x), DRAWPOINT_DELTA);
                        } else {
                            //y軸は変更
                            y += Math.max(32.0f * Math.ulp(y), DRAWPOINT_DELTA);
                        }
                        m_bezierPath.lineTo(x, y);
                    }else{
                        m_bezierPath.lineTo(ePoint.x, ePoint.y);
                    }
                    break;
                case DOUBLE_LINE_SEGMENTS:
                    // The two lines meet at the apex. The moveTo between them starts the second
                    // line as a separate contour at the same point.
                    m_bezierPath.lineTo(cPoint.x, cPoint.y);
                    m_bezierPath.moveTo(cPoint.x, cPoint.y);
                    m_bezierPath.lineTo(ePoint.x, ePoint.y);
                    break;
                default:
                    break;
            }
        }
        //3.2 add rect to pathRects.
        if(m_pathRects != null){
            // Every case sets bounds whenever the rect sink exists; the null-rect test keeps an
            // unset rectangle from being stored.
            if(!IOSUtil.CGRectIsNull(bounds)){
                DrAcRectArray.addRect(bounds, m_pathRects);
            }
        }
        //4. set last point.
        m_lastStartPoint.set(m_lastEndPoint);
        m_lastControlPoint.set(cPoint);
        m_lastEndPoint.set(ePoint);
        return;
    }

    /**
     * Detaches every sink, resets the flags and parks the last points at Float.MAX_VALUE. Sinks
     * are dropped, not emptied, so their contents stay with the caller, and
     * beginConstructionAtPoint must run again before new pieces connect to anything meaningful.
     */
    public void clearConstruction(){
        m_bezierPoints = null;
        m_bezierPath = null;
        m_pathRects = null;
        m_optimizeForAcuteAngle = false;
        m_addedPathType = DrUtAddedPathType.NONE;
        m_startPointMoved = false;
        //
        m_lastStartPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
        m_lastControlPoint.set(m_lastStartPoint);
        m_lastEndPoint.set(m_lastStartPoint);
        m_basePoint.set(m_lastStartPoint);
        return;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //Utility
    //distance
    public static float getDistanceBetweenPoints(final PointF point0, final PointF point1){
        // Euclidean distance computed with Math.hypot in double, then cast to float.
        return (float)Math.hypot( point0.x - point1.x, point0.y - point1.y);
    }
    /**
     * Distance from a point to the closed segment. The point is projected onto the segment's line
     * and the projection parameter is clamped to the ends. Segment (0,0)-(4,0) with point (6,3)
     * gives parameter 24/16 = 1.5, so the end (4,0) is used and the result is hypot(2,3) ≈ 3.606;
     * point (2,3) gives 0.5 and distance 3.
     */
    public static float getDistanceBetweenSegmentAndPoint(final PointF startPoint, final PointF endPoint, final PointF point){
        float diff_x = endPoint.x - startPoint.x;
        float diff_y = endPoint.y - startPoint.y;

        // A zero-length segment would make the projection divide 0 by 0, so it is handled as a
        // point.
        if(diff_x == 0.0f && diff_y == 0.0f){
            //1.0 Singular Case.
            //line segment is singular point.
            return getDistanceBetweenPoints(startPoint, point);
        }
        //1.1 Line Segment Case.
        //parameter of the projection of point onto the segment.
        float pivot = ((point.x - startPoint.x) * diff_x + (point.y - startPoint.y) * diff_y)/(diff_x * diff_x + diff_y * diff_y);
        //2. decide pivot.
        if(pivot < 0.0f){
            //2.1 pivot is before startPoint.
            return getDistanceBetweenPoints(startPoint, point);
        }else if(pivot > 1.0f){
            //2.2 pivot is after endPoint.
            return getDistanceBetweenPoints(endPoint, point);
        }else{
            //2.3 pivot is on the segment.
            return (float)Math.hypot(startPoint.x + diff_x * pivot - point.x,
                                     startPoint.y + diff_y * pivot - point.y);
        }
    }

    //
    /*
    ax + by + c = 0

    a := y2-y1
    b := x1-x2
    c := x2*y1-x1*y2
    */
    public static float[] checkLineParameters(final PointF point0, final PointF point1){
        // Coefficients of the line ax + by + c = 0 through both points, returned as {a, b, c}. For
        // (0,0) and (2,2) they are {2, -2, 0}; coincident points give {0, 0, 0}.
        float a = point1.y - point0.y;
        float b = point0.x - point1.x;
        float c = point1.x * point0.y - point0.x * point1.y;
        return new float[]{a,b,c};
    }
    /*
    点Pointが直線（point1,point2を通る直線）上にあるとき、point1を0、point2を1とした
    媒介変数を返す。求められない場合はNaNを返す。
    */
    public static double getPointParameterOfLine(final PointF point1, final PointF point2, final PointF point){
        //1. 2点が一致しているとき。
        if(DrUtMathUtility.checkEquality(point1, point2, 5 )){
            // All tests here use checkEquality with precision argument 5 instead of exact
            // comparison. Coincident line points leave the parameter undefined, so NaN is
            // returned.
            return Double.NaN;
        }
        //2.0 x座標が同じ場合
        if(DrUtMathUtility.checkEquality(point1.x, point2.x, 5)){
            // Vertical line: the parameter comes from y alone, after confirming the point shares
            // the line's x. Line (1,0)-(1,4) with point (1,1) gives 0.25.
            if(!DrUtMathUtility.checkEquality(point1.x, point.x, 5)){
                //この場合は媒介変数を求められない
                return Double.NaN;
            }
            return (point.y - point1.y)/(point2.y - point1.y);
        }
        //3.0 Y座標が同じ場合
        if(DrUtMathUtility.checkEquality(point1.y, point2.y, 5)){
            // Horizontal line: the same idea, using x.
            if(!DrUtMathUtility.checkEquality(point1.y, point.y,5)){
                //この場合は媒介変数を求められない
                return Double.NaN;
            }
            return (point.x - point1.x)/(point2.x - point1.x);
        }
        //4.0 正常
        //4.1 媒介変数を算出
        double factor_x = (point.x - point1.x)/(point2.x - point1.x);
        double factor_y = (point.y - point1.y)/(point2.y - point1.y);

        //4.2 媒介変数が一致するかチェック
        boolean rt = DrUtMathUtility.checkEquality(factor_x, factor_y, 5 );
        if(!rt){
            //一致しない場合は適正な値がないとする
            return Double.NaN;
        }
        //4.3 正しく媒介変数が得られた。
        return factor_x;
    }

    /*
    点pointから、point0とpoint1を通る直線 ax + by + c = 0 に下ろした垂線の足を求める。
    */
    public static PointF getFootOfPerpendicularLine(final PointF point0, final PointF point1, final PointF point){
        // Foot of the perpendicular from the point onto the infinite line. Coincident line points
        // return the point0 object itself rather than a new point.
        float a = point1.y - point0.y;
        float b = point0.x - point1.x;
        if(a == 0.0f && b == 0.0f){
            return point0;
        }
        float c = point1.x * point0.y - point0.x * point1.y;
        // pivot is the signed value ax + by + c divided by |(a,b)|², so stepping back by
        // (a,b)·pivot lands on the line. Line (0,0)-(4,0) and point (1,3): a = 0, b = -4, pivot =
        // -12/16 = -0.75, foot (1, 3 - 3) = (1, 0).
        float pivot = (a*point.x + b*point.y + c)/(a*a + b*b);
        return IOSUtil.CGPointMake(point.x  - a * pivot, point.y - b * pivot);
    }
    /*
    Get the closest point on the line segment from the point
     */
    public static PointF getNearestPointToSegment(final PointF point0, final PointF point1, final PointF point){
        //1. get perpendicular Foot Point of the Line.
        PointF footOfPerpendicularLine = getFootOfPerpendicularLine(point0, point1, point);
        // Bounding box of the segment, used to pull a foot that lands beyond an end back onto that
        // end.
        float min_x = Math.min(point0.x, point1.x);
        float min_y = Math.min(point0.y, point1.y);
        float max_x = Math.max(point0.x, point1.x);
        float max_y = Math.max(point0.y, point1.y);

        //1.1 exceptional check for x.
        if(footOfPerpendicularLine.x <= min_x){
            // A foot beyond an end lies past the box on both axes, or on a box edge for an
            // axis-parallel segment, so snapping to the corner on that side gives the nearer end.
            // For segment (0,0)-(4,4), foot (5,5) becomes (4,4). A foot inside the box is returned
            // as is.
            if(footOfPerpendicularLine.y <= min_y){
                footOfPerpendicularLine.x = min_x;
                footOfPerpendicularLine.y = min_y;
            }else if(footOfPerpendicularLine.y >= max_y){
                footOfPerpendicularLine.x = min_x;
                footOfPerpendicularLine.y = max_y;
            }
        }
        else if(footOfPerpendicularLine.x >= max_x){
            if(footOfPerpendicularLine.y <= min_y){
                footOfPerpendicularLine.x = max_x;
                footOfPerpendicularLine.y = min_y;
            }else if(footOfPerpendicularLine.y >= max_y){
                footOfPerpendicularLine.x = max_x;
                footOfPerpendicularLine.y = max_y;
            }
        }
        return footOfPerpendicularLine;
    }
    /*
    点Pointの、point0とpoint1を通る直線に対する対称点の座標を返す
    */
    public static PointF getSymmetricPointForLine(final PointF point0, final PointF point1, final PointF point){
        // Reflection of the point across the line through point0 and point1. Coincident line
        // points reflect the point through point0 instead.
        float a = point1.y - point0.y;
        float b = point0.x - point1.x;
        if(a == 0.0f && b == 0.0f){
            return IOSUtil.CGPointMake(point0.x*2 - point.x,  point0.y*2 - point.y);
        }
        float c = point1.x * point0.y - point0.x * point1.y;
        float pivot = (a*point.x + b*point.y + c)/(a*a + b*b);
        // Reflection steps twice the foot offset. Line (0,0)-(4,0) with point (1,3): pivot -0.75,
        // result (1, 3 - (-4)(2)(-0.75)) = (1, -3).
        return IOSUtil.CGPointMake(point.x - a * 2.0f * pivot, point.y - b * 2.0f * pivot);
    }

    /*
    crossed if return true and return its crossed point in crossPoint.
    */
    public static boolean checkIntersectionOfLineWithPoints(final PointF point1, final PointF point2, final PointF point3, final PointF point4, PointF crossPoint){
        /*
        2 PointF on the line; (point1.x, point1.y), (point2.x, point2.y).
        2 PointF on the line; (point3.x, point3.y), (point4.x, point4.y).
        */
        double dx1 = (double)(point1.x - point2.x);
        // Direction vectors of both lines in double. The near-zero tests below use checkEquality
        // with precision argument 6.
        double dy1 = (double)(point1.y - point2.y);
        double dx2 =(double)(point3.x - point4.x);
        double dy2 =(double)(point3.y - point4.y);

        //check singular.
        if(DrUtMathUtility.checkEquality(dx1,0.0, 6)){
            if(DrUtMathUtility.checkEquality(dy1,0.0,6)){
                //point1 and point2 are same point.
                return false;
            }
            // Both lines vertical: they are parallel, so there is no single crossing.
            if(DrUtMathUtility.checkEquality(dx2,0.0,6)){
                //vector2 is also vertical.
                return false;
            }
            if(DrUtMathUtility.checkEquality(dy2,0.0,6)){
                //x = point1.x  y = point3.y
                crossPoint.x = point1.x;
                crossPoint.y = point3.y;
                return true;
            }
        }else if(DrUtMathUtility.checkEquality(dy1,0.0,6)){
            if(DrUtMathUtility.checkEquality(dx2,0.0,6)){
                //x = point3.x y =point1.y
                crossPoint.x = point3.x;
                crossPoint.y = point1.y;
                return true;
            }
            if(DrUtMathUtility.checkEquality(dy2,0.0,6)){
                //vector2 is horizontal.
                return false;
            }
        }else if(DrUtMathUtility.checkEquality(dx2,0.0,6) &&
            DrUtMathUtility.checkEquality(dy2,0.0,6)){
            //check if same point of vector2.
            return false;
        }

        //normal case.
        //check if parallel.
        //各直線の傾きが同じになるとき
        double consant = dx1 * dy2 - dy1 * dx2;
        // A zero cross product of the directions means parallel lines. Coincident lines also
        // return false, and crossPoint is left untouched.
        if(DrUtMathUtility.checkEquality(consant,0.0,6)){
            //傾きが同じ場合
            return false;
        }
        double pivot = (dx2 * (point1.y  - point4.y) - dy2 * (point1.x - point4.x))/consant;
        crossPoint.x = (float)(point1.x + dx1 * pivot);
        crossPoint.y = (float)(point1.y + pivot * dy1);
        return true;
    }

    /*
    if the two line_segments are crossed then return its crossed point to outPoint.
    */
    public static boolean checkIntersectionOfSegments(final PointF bPoint0, final PointF ePoint0, final PointF bPoint1, final PointF ePoint1, PointF outPoint){
        // Segment 0 is bPoint0 + t0·(x1, y1). (x2, y2) is segment 1's direction negated, and (x3,
        // y3) runs from bPoint0 to bPoint1, so boy is the determinant of the 2×2 system solved
        // below.
        float x1 = ePoint0.x - bPoint0.x;
        float x2 = bPoint1.x - ePoint1.x;
        float y1 = ePoint0.y - bPoint0.y;
        float y2 = bPoint1.y - ePoint1.y;
        float x3 = bPoint1.x - bPoint0.x;
        float y3 = bPoint1.y - bPoint0.y;
        float boy = x1 * y2 - x2 * y1;

        // A zero determinant means parallel directions or a zero-length segment. Only the
        // point-on-segment and point-on-point cases can return true here; two collinear segments
        // of nonzero length return false even when they overlap.
        if(boy == 0.0f){
            //平行
            if(x1 == 0.0f && y1 == 0.0f){
                //線分0が点であるとき
                if(x2 == 0.0f && y2 == 0.0f){
                    //点同士が一致したとき
                    if(x3 == 0.0f && y3 == 0.0f){
                        outPoint.set(bPoint0);
                        return true;
                    }
                }else{
                    //点0が線分1上にあるときtrue
                    float x4 = ePoint1.x - bPoint0.x;
                    float y4 = ePoint1.y - bPoint0.y;
                    // A zero cross product of (bPoint1 - bPoint0) and (ePoint1 - bPoint0) puts
                    // bPoint0 on segment 1's line, and a dot product of zero or less places it
                    // between bPoint1 and ePoint1.
                    if(x3 * y4 - y3 * x4 == 0.0f && x3* x4 + y3*y4 <= 0.0f){
                        outPoint.set(bPoint0);
                        return true;
                    }
                }
            }else{
                //線分0が直線であるとき
                if(x2 == 0.0f && y2 == 0.0f){
                    //線分1が点であり、線分0上にあるときtrue
                    float x4 = bPoint1.x - ePoint0.x;
                    float y4 = bPoint1.y - ePoint0.y;
                    // Mirror of the test above, with segment 1 as the point checked against
                    // bPoint0..ePoint0.
                    if(x3 * y4 - y3 * x4 == 0.0f && x3* x4 + y3*y4 <= 0.0f){
                        outPoint.set(bPoint1);
                        return true;
                    }
                }
            }
            return false;
        }

        // Cramer's rule gives each segment's parameter. For segments (0,0)-(2,2) and (0,2)-(2,0):
        // boy = 8, t0 = 4/8 = 0.5, t1 = 4/8 = 0.5, crossing (1,1). Parameters of exactly 0 or 1
        // count, so touching ends intersect.
        float t0 = (y2 * x3 - x2 * y3)/boy;
        float t1 = (y3 * x1 - x3 * y1)/boy;
        if(0.0f <= t0 && t0 <= 1.0f &&
           0.0f <= t1 && t1 <= 1.0f){
            outPoint.x = bPoint0.x + x1 * t0;
            outPoint.y = bPoint0.y + t0 * y1;
            return true;
        }
        return false;
    }

    /*
    線分0を(0,0)-(1,0)へ移す座標系で、幅を持った線分1と重なる線分0上の媒介変数の範囲を求める。
    */
    public static int checkIntersectionParametersOfSegment(final PointF segment0BeginPoint, final PointF segment0EndPoint, final float width0, final PointF segment1BeginPoint, final PointF segment1EndPoint, final float width1, float[]parameterArray){
        // Finds the range of segment 0's parameter, clipped to [0,1], over which segment 1 lies
        // closer than platWidth, the mean of the two widths: widths 4 and 2 give 3. It returns 1
        // with the range in parameterArray[0] and [1], or 0 with the array untouched.
        final float platWidth = (width0 + width1) / 2.0f;

        //1. axis1
        PointF axis1 = new PointF( segment0EndPoint.x - segment0BeginPoint.x, segment0EndPoint.y - segment0BeginPoint.y);
        float axis1LengthPow2 = DrUtMathUtility.dotProductOfVector(axis1, axis1);
        // Segment 0 shorter than one thousandth of platWidth is treated as a point. If that point
        // is within platWidth of segment 1, the whole range [0,1] is reported.
        float minLength = 1.0e-3f * platWidth;
        if (axis1LengthPow2 < minLength * minLength) {
            //1.1 segment0 is regarded as one point.
            if(getDistanceBetweenSegmentAndPoint(segment1BeginPoint, segment1EndPoint, segment0BeginPoint) < platWidth){
                parameterArray[0] = 0.0f;
                parameterArray[1] = 1.0f;
                return 1;
            }
            return 0;
        }
        // a and b are the axis divided by its squared length. The transform built from them scales
        // by 1/|axis|, so segment 0 gets unit length and every distance shrinks by the same
        // factor.
        float invertAxis1LengthPow2 = 1.0f / axis1LengthPow2;
        float a = axis1.x * invertAxis1LengthPow2;
        float b = axis1.y * invertAxis1LengthPow2;
        //1.2 create transformation.
        Matrix segment0AffineTransform = IOSUtil.CGAffineTransformMake(a, -b, b, a,
                -DrUtMathUtility.dotProductOfVector(segment0BeginPoint, axis1) * invertAxis1LengthPow2,
                DrUtMathUtility.crossProductOfVector(segment0BeginPoint, axis1) * invertAxis1LengthPow2);

        //2. segment1 in the coordinate system of segment0.
        PointF secondPointInSegment1 = IOSUtil.CGPointApplyAffineTransform(segment1BeginPoint, segment0AffineTransform);
        PointF thirdPointInSegment1 = IOSUtil.CGPointApplyAffineTransform(segment1EndPoint, segment0AffineTransform);

        //3. half width in the transformed coordinate system.
        final float fourthPointY = (float) (platWidth * Math.sqrt(invertAxis1LengthPow2));
        // fourthPointY is platWidth in the transformed units: segment 0 of length 10 with
        // platWidth 3 gives 0.3. Equal sign bits of the two y values mean segment 1 stays on one
        // side of segment 0's line, with y = 0 counted as positive.
        if(signbit(secondPointInSegment1.y) == signbit(thirdPointInSegment1.y)){
            //4-1. segment1 is in one side of segment0.
            if(secondPointInSegment1.y < 0.0f){
                //  revert y of segment1.
                secondPointInSegment1.y = -secondPointInSegment1.y;
                // Mirroring onto the positive side changes no x value, so the range found is the
                // same.
                thirdPointInSegment1.y = -thirdPointInSegment1.y;
            }
            // Parallel case: segment 1 sits at constant height y. Its reach along x is widened at
            // both ends by the half chord sqrt(r² - y²) of a circle of radius r = fourthPointY; r
            // = 0.3 and y = 0.18 widen it by 0.24. Above r the segments are apart.
            if(secondPointInSegment1.y == thirdPointInSegment1.y){
                //4-1-1. segment1 is parallel with segment0.
                if(secondPointInSegment1.y > fourthPointY){
                    //4-1-1-1. segment1 is separate to segment0.
                    return 0;
                }
                //4-1-1-2. create intersection parameter.
                float x_half = (float)( Math.sqrt(fourthPointY * fourthPointY - secondPointInSegment1.y * secondPointInSegment1.y) );
                float min_x = Math.min(secondPointInSegment1.x, thirdPointInSegment1.x) - x_half;
                float max_x = Math.max(secondPointInSegment1.x, thirdPointInSegment1.x) + x_half;
                // A range entirely outside [0,1] means no overlap; otherwise it is clipped to
                // segment 0.
                if(max_x < 0.0f || min_x >  1.0f){
                    return 0;
                }
                parameterArray[0] = Math.max(min_x, 0.0f);
                parameterArray[1] = Math.min(max_x, 1.0f);
                return 1;
            }else{
                //4-1-2.decide point.
                //oPoint is the side nearer to segment0.
                PointF oPoint = secondPointInSegment1;
                PointF tPoint = thirdPointInSegment1;
                if(secondPointInSegment1.y > thirdPointInSegment1.y){
                    oPoint = thirdPointInSegment1;
                    tPoint = secondPointInSegment1;
                }
                if(oPoint.y > fourthPointY){
                    //4-1-2-1. segment1 is separate to segment0.
                    return 0;
                }
                //4-1-2-2. create intersection parameter.
                float terms = fourthPointY * fourthPointY;
                // Starting range: the circle of radius r around oPoint meets the axis over
                // oPoint.x ± x_half.
                float x_half = (float)( Math.sqrt(terms - oPoint.y * oPoint.y) );
                float o_x = oPoint.x - x_half;
                float t_x = oPoint.x + x_half;
                //
                float length = getDistanceBetweenPoints(oPoint, tPoint);
                // cos_theta and sin_theta describe segment 1's direction from oPoint to tPoint,
                // with cos made non-negative. offset = r·cos_theta is how far the band edge of
                // half-width r lies below segment 1, measured vertically, so baseY is that edge's
                // height at oPoint.
                float cos_theta = Math.abs(tPoint.x - oPoint.x)/length;
                float sin_theta = (tPoint.y - oPoint.y)/length;
                float offset = cos_theta * fourthPointY;
                float baseY = oPoint.y - offset;
                // A negative baseY means the lower band edge dips below the axis, so the overlap
                // extends past the circle at oPoint toward tPoint.
                if(baseY < 0.0f){
                    // If the edge is still below the axis at tPoint, the far limit comes from the
                    // circle around tPoint.
                    if(tPoint.y - offset < 0.0f){
                        //端点のＹ軸がマイナスのとき
                        x_half = (float)(Math.sqrt(terms - tPoint.y * tPoint.y));
                        if(oPoint.x < tPoint.x){
                            t_x = tPoint.x + x_half;
                        }else{
                            o_x = tPoint.x - x_half;
                        }
                    }else{
                        // Otherwise the edge crosses the axis. Starting at oPoint + r·(sin, -cos)
                        // and moving along the direction until y reaches 0 gives x = oPoint.x +
                        // r·sin_theta - baseY·cos_theta/sin_theta, which is the shift used. Only
                        // the side toward tPoint is extended.
                        float shift = fourthPointY * sin_theta - baseY * cos_theta / sin_theta;
                        if(oPoint.x < tPoint.x){
                            t_x = oPoint.x + shift;
                        }else{
                            o_x = oPoint.x - shift;
                        }
                    }
                }
                if(t_x < 0.0f || o_x > 1.0f){
                    return 0;
                }
                parameterArray[0] = Math.max(o_x, 0.0f);
                parameterArray[1] = Math.min(t_x, 1.0f);
                return 1;
            }
        }else{
            //4-2. segment1 intersected segment0.
            //4-2-1. revert y of segment1.
            if(secondPointInSegment1.y > 0.0f){
                // Crossing case. The ends are mirrored and/or swapped so that
                // secondPointInSegment1 lies below the axis, thirdPointInSegment1 lies above, and
                // the second has the smaller or equal x. Mirroring keeps x, so the range is
                // unaffected.
                if(secondPointInSegment1.x < thirdPointInSegment1.x){
                    secondPointInSegment1.y = -secondPointInSegment1.y;
                    thirdPointInSegment1.y = -thirdPointInSegment1.y;
                }else{
                    PointF swap = secondPointInSegment1;
                    secondPointInSegment1 = thirdPointInSegment1;
                    thirdPointInSegment1 = swap;
                }
            }else{
                if(secondPointInSegment1.x > thirdPointInSegment1.x){
                    thirdPointInSegment1.y = -thirdPointInSegment1.y;
                    secondPointInSegment1.y = -secondPointInSegment1.y;
                    PointF swap = secondPointInSegment1;
                    secondPointInSegment1 = thirdPointInSegment1;
                    thirdPointInSegment1 = swap;
                }
            }

            //4-2-2. create intersection parameter.
            float segment1Length = getDistanceBetweenPoints(secondPointInSegment1, thirdPointInSegment1);
            // With that order, cos_theta ≥ 0 and sin_theta > 0. slopeInverse is dx/dy, the x
            // change per unit of height along segment 1.
            float cos_theta = (thirdPointInSegment1.x - secondPointInSegment1.x) / (segment1Length);
            float sin_theta = (thirdPointInSegment1.y - secondPointInSegment1.y) / (segment1Length);
            float slopeInverse = (thirdPointInSegment1.x - secondPointInSegment1.x) / (thirdPointInSegment1.y - secondPointInSegment1.y);
            float offset = cos_theta * fourthPointY;

            float first_factor;
            // Low limit: if the band edge near the lower end still reaches below the axis, it is
            // the crossing x of segment 1 minus r/sin_theta; otherwise the circle of radius r
            // around the lower end sets it. A vertical segment 1 at x = 0.5 from y = -1 to 1 with
            // r = 0.3 gives 0.5 - 0.3 = 0.2.
            if(secondPointInSegment1.y + offset < 0.0f){
                first_factor = secondPointInSegment1.x - secondPointInSegment1.y * slopeInverse - fourthPointY/sin_theta;
            }else{
                first_factor = secondPointInSegment1.x - (float)(Math.sqrt(fourthPointY * fourthPointY - secondPointInSegment1.y * secondPointInSegment1.y));
            }
            // A low limit past 1 means the band lies beyond segment 0's end.
            if(first_factor > 1.0f){
                //4-2-2-1.for exceptional case.
                return 0;
            }
            float second_factor;
            if(thirdPointInSegment1.y - offset > 0.0f){
                // High limit by the same rule at the upper end: the crossing x plus r/sin_theta,
                // giving 0.8 in the same example, so the range is [0.2, 0.8].
                second_factor = thirdPointInSegment1.x - slopeInverse * thirdPointInSegment1.y + fourthPointY/sin_theta;
            }else{
                second_factor = thirdPointInSegment1.x + (float)(Math.sqrt(fourthPointY * fourthPointY - thirdPointInSegment1.y * thirdPointInSegment1.y));
            }
            // A high limit below 0 means the band lies before segment 0's start.
            if(second_factor < 0.0f){
                //4-2-2-2.for exceptional case.
                return 0;
            }
            parameterArray[0] = Math.max(first_factor, 0.0f);
            parameterArray[1] = Math.min(second_factor, 1.0f);
            return 1;
        }
    }

    /**
     * Shortest distance between two closed segments. d1 multiplies the cross products of Q1 and Q2
     * against segment P, so it is negative when they lie strictly on opposite sides of P's line;
     * d2 does the same for P1 and P2 against Q. Both negative means the segments cross, so the
     * distance is 0.
     */
    public static float getDistanceBetweenSegments(final PointF P1, final PointF P2, final PointF Q1, final PointF Q2){
        //0. check whether each segment straddles the line of the other.
        PointF segment0 = new PointF(P2.x - P1.x, P2.y - P1.y);
        PointF toQ1 = new PointF(Q1.x - P1.x, Q1.y - P1.y);
        PointF toQ2 = new PointF(Q2.x - P1.x, Q2.y - P1.y);
        float d1 = DrUtMathUtility.crossProductOfVector(toQ1, segment0) * DrUtMathUtility.crossProductOfVector(toQ2, segment0);
        PointF segment1 = new PointF(Q2.x - Q1.x, Q2.y - Q1.y);
        PointF toP1 = new PointF(P1.x - Q1.x, P1.y - Q1.y);
        PointF toP2 = new PointF(P2.x - Q1.x, P2.y - Q1.y);
        float d2 = DrUtMathUtility.crossProductOfVector(toP1, segment1) * DrUtMathUtility.crossProductOfVector(toP2, segment1);

        if (d1 < 0.0f && d2 < 0.0f)
        {
            //segments cross.
            return 0.0f;
        }
        // d1 and d2 both zero means the segments lie on one line or one of them is a point.
        if (d1 == 0.0f)
        {
            if (d2 == 0.0f)
            {
                //segments are on one line.
                if (segment0.x == 0.0f && segment0.y == 0.0f && segment1.x == 0.0f && segment1.y == 0.0f)
                {
                    // Both segments are points, so the plain point distance applies.
                    return getDistanceBetweenPoints(P1, Q1);
                }
                float min0;
                float max0;
                float min1;
                float max1;
                float slope;
                // Collinear case: both segments are projected onto one axis (y when both are
                // vertical, else x), and the gap between the intervals is turned into a length
                // with sqrt(slope² + 1). P (0,0)-(1,1) and Q (3,3)-(4,4) give x intervals [0,1]
                // and [3,4], gap 2 and slope 1, so the distance is 2 · 1.414 = 2.83. Overlapping
                // intervals give 0. The slope comes from whichever segment has nonzero extent.
                if (segment0.x == 0.0f && segment1.x == 0.0f)
                {
                    //compare by y.
                    if (P1.y < P2.y)
                    {
                        min0 = P1.y;
                        max0 = P2.y;
                    }
                    else
                    {
                        min0 = P2.y;
                        max0 = P1.y;
                    }
                    if (Q1.y < Q2.y)
                    {
                        min1 = Q1.y;
                        max1 = Q2.y;
                    }
                    else
                    {
                        min1 = Q2.y;
                        max1 = Q1.y;
                    }
                    if (segment0.y == 0.0f)
                    {
                        slope = segment1.x / segment1.y;
                    }
                    else
                    {
                        slope = segment0.x / segment0.y;
                    }
                }
                else
                {
                    //compare by x.
                    if (P1.x < P2.x)
                    {
                        min0 = P1.x;
                        max0 = P2.x;
                    }
                    else
                    {
                        min0 = P2.x;
                        max0 = P1.x;
                    }
                    if (Q1.x < Q2.x)
                    {
                        min1 = Q1.x;
                        max1 = Q2.x;
                    }
                    else
                    {
                        min1 = Q2.x;
                        max1 = Q1.x;
                    }
                    if (segment0.x == 0.0f)
                    {
                        slope = segment1.y / segment1.x;
                    }
                    else
                    {
                        slope = segment0.y / segment0.x;
                    }
                }
                if (max0 < min1)
                {
                    return (min1 - max0) * (float)Math.sqrt(slope * slope + 1.0f);
                }
                if (max1 < min0)
                {
                    return (min0 - max1) * (float)Math.sqrt(slope * slope + 1.0f);
                }
                return 0.0f;
            }
            // P is a single point, so its distance to segment Q is the answer.
            if (segment0.x == 0.0f && segment0.y == 0.0f)
            {
                return getDistanceBetweenSegmentAndPoint( Q1,  Q2,  P1);
            }
        }
        else if (d2 == 0.0f && segment1.x == 0.0f && segment1.y == 0.0f)
        {
            // Q is a single point, measured against segment P.
            return getDistanceBetweenSegmentAndPoint( P1,  P2,  Q1 );
        }
        // Segments that do not cross have their nearest pair at an end of one of them, so the
        // minimum of the four end-to-segment distances is the result.
        return Math.min(Math.min(Math.min(getDistanceBetweenSegmentAndPoint( Q1,  Q2,  P1), getDistanceBetweenSegmentAndPoint( Q1,  Q2,  P2)), getDistanceBetweenSegmentAndPoint( P1,  P2,  Q1)), getDistanceBetweenSegmentAndPoint( P1,  P2,  Q2));
    }


    /*
    線分の長さ
    */
    public static float getSegmentLength(final PointF point0, final PointF point1){
        return getDistanceBetweenPoints(point0, point1);
    }
    /**
     * Convenience form that fills a newly allocated RectEx.
     */
    public static RectEx getLineSegmentBounds(final PointF point0, final PointF point1, final float lineWidth){
        return getLineSegmentBounds(point0, point1, lineWidth, new RectEx());
    }
    /**
     * Axis-aligned box of the segment, grown by half the line width on every side, written into
     * rect as x, y, width, height and returned. (0,0)-(4,2) with width 2 gives (-1, -1, 6, 4); the
     * builder passes width 0 for the tight box.
     */
    public static RectEx getLineSegmentBounds(final PointF point0, final PointF point1, final float lineWidth, RectEx rect){
        //1. create bounds.
        float halfLineWidth = lineWidth/2.0f;
        float min_x;
        float max_x;
        if(point0.x < point1.x){
            min_x = point0.x - halfLineWidth;
            max_x = point1.x;
        }else{
            min_x = point1.x - halfLineWidth;
            max_x = point0.x;
        }
        max_x += halfLineWidth;

        float min_y;
        float max_y;
        if(point0.y < point1.y){
            min_y = point0.y - halfLineWidth;
            max_y = point1.y + halfLineWidth;
        }else{
            min_y = point1.y - halfLineWidth;
            max_y = point0.y + halfLineWidth;
        }
        //2.
        rect.set(min_x, min_y, max_x - min_x, max_y - min_y);
        return rect;
    }

    /*
    線分の中点を求める
    */
    public static PointF getCenterOfSegment(final PointF point0, final PointF point1){
        // Midpoint, matching getDivisionOfSegment with equal ratios.
        return new PointF( (point0.x + point1.x)/2.0f, (point0.y + point1.y)/2.0f);
    }
    /*
    線分を ratio1 : ratio2 に内分する点を求める。
    */
    public static PointF getDivisionOfSegment(final PointF startPoint, final PointF endPoint, final float ratio1, final float ratio2){
        PointF point = new PointF();

        //1. 座標が同じ場合
        if(IOSUtil.CGPointEqualToPoint(startPoint, endPoint)){
            point.set(startPoint);
            return point;//どんな値でも同じ
        }

        //2. ratio1が０の場合は始点
        if(ratio1 == 0.0f){
            point.set(startPoint);
            return point;
        }
        //ratio2が０の場合は終点
        if(ratio2 == 0.0f){
            point.set(endPoint);
            return point;
        }
        // Reached only with both ratios nonzero; ratios of mixed sign give a point outside the
        // segment through the same formula.
        float sum = ratio1 + ratio2;
        //sumも0でない内分点
        if(sum != 0.0f){
            point.x = (startPoint.x * ratio2 + endPoint.x * ratio1)/sum;
            point.y = (ratio2 * startPoint.y + ratio1 * endPoint.y)/sum;
            return point;
        }
        // Ratios that cancel, such as 2 and -2, cannot divide; the start is returned if ratio1 is
        // smaller, otherwise the end.
        if(ratio1 < ratio2){
            point.set(startPoint);
            return point;
        }
        point.set(endPoint);
        return point;
    }

    /**
     * Approximate distance: the curve is replaced by two chords meeting at its apex, or at t = 0.5
     * when the apex parameter is not strictly inside (0,1). The negated comparisons also send a
     * NaN parameter to 0.5.
     */
    public static float getDistanceBetweenQuadCurveAndPoint(final PointF startPoint, final PointF controlPoint, final PointF endPoint, final PointF point){
        //1. generate divide point to curve.
        float t = DrUtPathUtility.getApexParameterOfQuadCurve(startPoint, controlPoint, endPoint);
        if(!(0.0f < t) || !(t < 1.0f)){
            t = 0.5f;
        }

        PointF divPoint = getPointOnQuadCurve(startPoint, controlPoint, endPoint, t);

        return Math.min(getDistanceBetweenSegmentAndPoint(startPoint, divPoint, point), getDistanceBetweenSegmentAndPoint(divPoint, endPoint, point));
    }

    /**
     * Exact distance from a point to the curve over t in [0,1]. Degenerate shapes, found with
     * checkEquality (precision argument 5), are reduced to segments; otherwise the cubic for
     * stationary points of the squared distance is solved, and each root in range competes with
     * both end distances.
     */
    public static double getExactDistanceBetweenQuadCurveAndPoint(final PointF startPoint, final PointF controlPoint, final PointF endPoint, final PointF point){
        //1. controlPoint is same point of startPoint.
        if(DrUtMathUtility.checkEquality(startPoint, controlPoint, 5)){
            if(DrUtMathUtility.checkEquality(endPoint, controlPoint, 5)){
                //quad curve is point.
                return getDistanceBetweenPoints(startPoint, point);
            }
            return getDistanceBetweenSegmentAndPoint(startPoint, endPoint, point);
        }

        //2. endPoint is same point of controlPoint.
        if(DrUtMathUtility.checkEquality(endPoint, controlPoint, 5)){
            //quad curve is line segment.
            return getDistanceBetweenSegmentAndPoint(startPoint, endPoint, point);
        }

        //3. startPoint is same point of endPoint.
        if(DrUtMathUtility.checkEquality(startPoint, endPoint, 5)){
            //quad curve is line segment made of startPoint and middle point of startPoint-controlPoint;
            PointF divPoint = IOSUtil.CGPointMake((startPoint.x + controlPoint.x)/2.0f, (startPoint.y + controlPoint.y)/2.0f);
            // Start equal to end: the curve goes to the midpoint of start and control and back, so
            // that one segment covers it.
            return getDistanceBetweenSegmentAndPoint(startPoint, divPoint, point);
        }

        //4. check if they are line segment.
        boolean sameSlope = DrUtMathUtility.
            checkEquality((startPoint.x - controlPoint.x) * (endPoint.y - controlPoint.y),
                          (startPoint.y - controlPoint.y) * (endPoint.x - controlPoint.x), 5);
        // A near-zero cross product of (start - control) and (end - control) puts all three points
        // on one line, so the curve is straight even though it may run past an end.
        if(sameSlope){
            //points are on one line.
            double factor = getPointParameterOfLine(startPoint, endPoint, controlPoint);
            if(!IOSUtil.isnan(factor)){
                // If the control point lies before the start on the line, the curve reaches back
                // to the midpoint of start and control and runs from there to the end. The other
                // end side is symmetric.
                if(factor < 0.0){
                    PointF divPoint = IOSUtil.CGPointMake((startPoint.x + controlPoint.x)/2.0f, (startPoint.y + controlPoint.y)/2.0f);
                    return getDistanceBetweenSegmentAndPoint(divPoint, endPoint, point);
                }else if(factor <= 1.0){
                    //quad curve is line segment
                    return getDistanceBetweenSegmentAndPoint(startPoint, endPoint, point);
                }else{
                    PointF divPoint = IOSUtil.CGPointMake((endPoint.x + controlPoint.x)/2.0f, (endPoint.y + controlPoint.y)/2.0f);
                    return getDistanceBetweenSegmentAndPoint(startPoint, divPoint, point);
                }
            }
            // When the control point's parameter cannot be found (NaN), the curve is covered by
            // three chords: start to the midpoint of start and control, between the two midpoints,
            // and on to the end.
            PointF startTmpPoint = IOSUtil.CGPointMake((startPoint.x + controlPoint.x)/2.0f, (startPoint.y + controlPoint.y)/2.0f);
            PointF endTmpPoint = IOSUtil.CGPointMake((endPoint.x + controlPoint.x)/2.0f, (endPoint.y + controlPoint.y)/2.0f);
            return Math.min(Math.min(getDistanceBetweenSegmentAndPoint(startPoint, startTmpPoint, point),
                    getDistanceBetweenSegmentAndPoint(startTmpPoint, endTmpPoint, point)),
                    getDistanceBetweenSegmentAndPoint(endTmpPoint, endPoint, point));
        }

        //5.0 make quadCurve formula relative to point: a*t^2 + 2*b*t + c.
        PointF p0 = new PointF(startPoint.x - point.x, startPoint.y - point.y);
        PointF p1 = new PointF(controlPoint.x - point.x, controlPoint.y - point.y);
        PointF p2 = new PointF(endPoint.x - point.x, endPoint.y - point.y);
        // Relative to the point, B(t) - point = a·t² + 2b·t + c with a = p0 - 2p1 + p2, b = p1 -
        // p0 and c = p0. bx2 and by2 hold 2b.
        double ax = p0.x - p1.x * 2.0 + p2.x;
        double ay = p0.y - p1.y * 2.0 + p2.y;
        double bx = p1.x - p0.x;
        double by = p1.y - p0.y;
        double cx = p0.x;
        double cy = p0.y;
        double bx2 = bx * 2.0;
        double by2 = by * 2.0;
        //derivative of the squared distance.
        double[] v = new double[3];
        // d/dt |a t² + 2bt + c|² = 4[(a·a)t³ + 3(a·b)t² + (a·c + 2b·b)t + b·c], so these
        // coefficients give the stationary points. root_count says how many entries of v are
        // valid.
        int root_count = DrUtMathUtility.
            solveCubicEquationWithCoefficients(
                ax * ax + ay * ay,
                ax * 3.0 * bx + 3.0 * ay * by,
                ax * cx + ay * cy + bx2 * bx + by2 * by,
                bx * cx + by * cy,
                v);

        double t0 = v[0];
        double t1 = v[1];
        double t2 = v[2];
        //6.0 check ends and roots.
        double distance = Math.min(Math.sqrt(p0.x * p0.x + p0.y * p0.y), Math.sqrt(p2.x * p2.x + p2.y * p2.y));
        // A root counts if it is within tolerance of 0 or 1 or strictly between them. The curve is
        // evaluated there in the point-relative frame, so the vector length is the distance.
        if(root_count > 2 &&
                (DrUtMathUtility.checkEquality(t2, 0.0,6) ||
                        DrUtMathUtility.checkEquality(t2, 1.0,6) ||
                        (t2 > 0.0 && t2 < 1.0) )){
            double x = ax * t2 * t2 + bx2 * t2 + cx;
            double y = ay * t2 * t2 + t2 * by2 + cy;
            distance = Math.min(distance, Math.sqrt(x * x + y * y));
        }
        if(root_count > 1 &&
                (DrUtMathUtility.checkEquality(t1, 0.0,6) ||
                        DrUtMathUtility.checkEquality(t1, 1.0,6) ||
                        (t1 > 0.0 && t1 < 1.0) )){
            double x = ax * t1 * t1 + bx2 * t1 + cx;
            double y = ay * t1 * t1 + t1 * by2 + cy;
            distance = Math.min(distance,Math.sqrt(x * x + y * y));
        }
        if(root_count > 0 &&
                (DrUtMathUtility.checkEquality(t0, 0.0,6) ||
                        DrUtMathUtility.checkEquality(t0, 1.0,6) ||
                        (t0 > 0.0 && t0 < 1.0) )){
            double x = ax * t0 * t0 + bx2 * t0 + cx;
            double y = ay * t0 * t0 + by2 * t0 + cy;
            distance = Math.min(distance, Math.sqrt(x * x + y * y));
        }

        return distance;
    }

    /**
     * Intersections of the curve with a closed segment are written into intersections, and their
     * count (0, 1 or 2) is returned. The array needs room for two entries, and intersections[0]
     * must already hold a PointF for the straight-curve case, which writes into it instead of
     * replacing it.
     */
    public static int checkIntersectionOfQuadCurveAndSegment(final PointF startPoint, final PointF controlPoint, final PointF endPoint, final PointF segmentStart, final PointF segmentEnd, PointF[] intersections) {
        float bx = startPoint.x;
        float cx = controlPoint.x;
        float ex = endPoint.x;
        float by = startPoint.y;
        float cy = controlPoint.y;
        float ey = endPoint.y;

        // Offsets of start and end from the control point. det is their cross product, which is
        // zero when the three points are collinear.
        float dist_bx = bx - cx;
        float dist_ex = ex - cx;
        float dist_x2c = dist_bx + dist_ex;
        float dist_by = by - cy;
        float dist_ey = ey - cy;
        float dist_y2c = dist_by + dist_ey;

        float det = dist_ex * dist_by - dist_bx * dist_ey;

        if(0.0f == det)
        {
            //curve is degenerated to a line segment.
            PointF bps = startPoint;
            PointF eps = endPoint;
            // Collinear curve: if start and end are on the same side of the control point, the
            // curve turns back at (b·e - c²)/(b + e - 2c) per axis and reaches out to the farther
            // end, so the covered segment runs from that turning point to the farther of start and
            // end. On one axis, b = 2, c = 0, e = 1 turns at 2/3 ≈ 0.667 and covers [0.667, 2].
            // Otherwise the curve is simply start to end.
            if (dist_bx * dist_ex + dist_by * dist_ey > 0.0f)
            {
                bps = new PointF((bx * ex - cx * cx) / dist_x2c, (by * ey - cy * cy) / dist_y2c);

                if (dist_bx * dist_bx + dist_by * dist_by > dist_ex * dist_ex + dist_ey * dist_ey)
                {
                    eps = new PointF(bx, by);
                }
                else
                {
                    eps = new PointF(ex, ey);
                }
            }

            return checkIntersectionOfSegments(bps, eps, segmentStart, segmentEnd, intersections[0]) ? 1: 0;
        }

        //transform into the coordinate system where the curve is y = (1 - x^2) / 2.
        float inv_det = 1.0f / det;

        // The affine map sends the curve to y = (1 - x²)/2, whose part with |x| ≤ 1 is the curve.
        // A segment stays a segment under an affine map and keeps its parameters.
        Matrix matrix = IOSUtil.CGAffineTransformMake(-inv_det * dist_y2c,
                inv_det * (ey - by), inv_det * dist_x2c, -inv_det * (ex - bx),
                inv_det * (cx * dist_y2c - cy * dist_x2c),
                -inv_det * (bx * ey - by * ex));

        // Shared scratch array from tempFloatArray, holding the two segment ends as x, y pairs;
        // they are mapped in place.
        float[] result = DrUtMathUtility.tempFloatArray();
        result[0] = segmentStart.x;
        result[1] = segmentStart.y;
        result[2] = segmentEnd.x;
        result[3] = segmentEnd.y;
        matrix.mapPoints(result, 0, result, 0, 2);

        float x0 = result[0];
        float x1 = result[2];
        float diff_x = x0 - x1;
        float y0 = result[1];
        float y1 = result[3];
        float diff_y = y0 - y1;

        // Segment vertical in the new frame: it meets the parabola at x0 if |x0| ≤ 1 and the
        // parabola's height there lies between y0 and y1. That point is mapped back with the
        // inverted matrix.
        if(diff_x == 0.0f)
        {
            //vertical segment.
            float line_y = (1.0f - x0 * x0) / 2.0f;
            if (Math.abs(x0) <= 1.0f && (line_y - y0) * (line_y - y1) <= 0.0f)
            {
                matrix.invert(matrix);
                result[1] = line_y;
                matrix.mapPoints(result, 0, result, 0, 1);
                intersections[0] = new PointF(result[0], result[1]);
                return 1;
            }
            return 0;
        }

        // Substituting S(t) = (x0 - t·diff_x, y0 - t·diff_y) into 2y = 1 - x² gives diff_x²·t² -
        // 2(x0·diff_x + diff_y)·t + (x0² + 2y0 - 1) = 0. d is its discriminant divided by 4,
        // written with the cross term y1·x0 - y0·x1.
        float a = diff_x * diff_x;
        float twice_diff_x = 2.0f * diff_x;
        float d = a - (y1 * x0 - y0 * x1) * twice_diff_x + diff_y * diff_y;

        // A negative d means the segment's line misses the parabola.
        if(d < 0.0f)
        {
            return 0;
        }
        // d equal to zero means the line is tangent, with a single root.
        if(d == 0.0f)
        {
            float t0   = (x0 * diff_x + diff_y) / a;
            // aux equals (1 - x)/2 for the hit's transformed x, so 0 ≤ aux ≤ 1 is the test |x| ≤ 1
            // that the hit lies on the curve. t in [0,1] keeps the hit on the segment.
            float aux0 = (diff_x + diff_y) / twice_diff_x;

            if(0.0f <= t0 && t0 <= 1.0f && 0.0f <= aux0 && aux0 <= 1.0f)
            {
                float rev_t0 = 1.0f - t0;
                // The hit is rebuilt by interpolating the caller's segment at t, so nothing has to
                // be mapped back.
                intersections[0] = new PointF(segmentStart.x * rev_t0 + segmentEnd.x * t0,
                        rev_t0 * segmentStart.y + t0 * segmentEnd.y);
                return 1;
            }
            return 0;
        }

        float sqrtd = (float) Math.sqrt(d);
        float abovet = x0 * diff_x + diff_y;
        float aboveAux = diff_x + diff_y;

        int intersect_count = 0;

        // The smaller root is stored first; if only the larger root qualifies, it goes to index 0.
        float t0   = (abovet - sqrtd) / a;
        float aux0 = (aboveAux - sqrtd) / twice_diff_x;
        if(0.0f <= t0 && t0 <= 1.0f && 0.0f <= aux0 && aux0 <= 1.0f)
        {
            float rev_t0 = 1.0f - t0;
            intersections[0] = new PointF(segmentStart.x * rev_t0 + segmentEnd.x * t0,
                    rev_t0 * segmentStart.y + t0 * segmentEnd.y);
            intersect_count = 1;
        }

        float t1   = (abovet + sqrtd) / a;
        float aux1 = (aboveAux + sqrtd) / twice_diff_x;
        if(0.0f <= t1 && t1 <= 1.0f && 0.0f <= aux1 && aux1 <= 1.0f)
        {
            float rev_t1 = 1.0f - t1;
            intersections[intersect_count] = new PointF(segmentStart.x * rev_t1 + segmentEnd.x * t1,
                    rev_t1 * segmentStart.y + t1 * segmentEnd.y);
            intersect_count++;
        }
        return intersect_count;
    }

    /*
    曲線を t = 0.5 で二つの線分に分けて交差判定し、線分の媒介変数を曲線の媒介変数に変換する。
    */
    public static int checkIntersectionParametersOfQuadCurve(final PointF p0, final PointF p1, final PointF p2, final float quadCurveWidth, final PointF s1, final PointF s2, final float segmentWidth, float[] parameters){
        //
        final PointF centerPoint = new PointF(
         p0.x * 0.25f + p1.x * 0.5f + p2.x * 0.25f,
         p0.y * 0.25f + p1.y * 0.5f + p2.y * 0.25f);

        // The curve is split at t = 0.5, where centerPoint is B(0.5) = 0.25p0 + 0.5p1 + 0.25p2,
        // and each half is tested as a straight segment. parameters needs four slots: [0..1] for
        // the first half and [2..3] for the second, holding chord parameters until they are
        // converted below.
        float[] segmentParameters = new float[]{0.0f, 0.0f};
        int collisionCountStart = checkIntersectionParametersOfSegment(p0, centerPoint, quadCurveWidth, s1, s2, segmentWidth, segmentParameters);
        parameters[0] = segmentParameters[0];
        parameters[1] = segmentParameters[1];

        int collisionCountEnd = checkIntersectionParametersOfSegment(centerPoint, p2, quadCurveWidth, s1, s2, segmentWidth, segmentParameters);
        parameters[2] = segmentParameters[0];
        parameters[3] = segmentParameters[1];

        int collisionCount = collisionCountStart + collisionCountEnd;
        // No overlap on either half: 0 is returned, leaving the raw chord values in parameters.
        if(collisionCount == 0){
            //no intersect
            return 0;
        }

        float length0 = getDistanceBetweenPoints(p0, p1);
        float length1 = getDistanceBetweenPoints(p1, p2);
        float lengthDiff = length0 - length1;
        // When the curve is longer than segmentWidth and its control legs differ by more than a
        // thousandth of segmentWidth, chord parameters are converted by a square-root mapping
        // built from pivot = length0 / (length0 - length1), with sign following pivot. Otherwise
        // the halves are treated as uniform.
        if(length0 + length1 > segmentWidth && Math.abs(lengthDiff) > 0.001f * segmentWidth){
            float pivot = length0 / lengthDiff;
            int sign;
            if(pivot > 0.0f){
                sign = 1;
            }else{
                sign = -1;
            }
            if(collisionCountStart == 1){
                // A first-half range covering the whole chord becomes [0, 0.5]. In the mapping,
                // chord parameter 0 stays 0 and 1 becomes 0.5, so only interior values go through
                // the formula.
                if(parameters[0] == 0.0f && parameters[1] == 1.0f){
                    parameters[1] = 0.5f;
                }else{
                    float pivot2 = pivot * pivot;
                    float coef = 0.25f - pivot * 2.0f * 0.5f;
                    if(parameters[0] != 0.0f){
                        parameters[0] = pivot - (float) sign * (float) Math.sqrt(parameters[0] * coef + pivot2);
                    }
                    if(parameters[1] != 1.0f){
                        parameters[1] = pivot - (float) sign * (float) Math.sqrt(pivot2 + coef * parameters[1]);
                    }else{
                        parameters[1] = 0.5f;
                    }
                }
            }
            if(collisionCountEnd == 1){
                // Second half: the whole chord becomes [0.5, 1]; chord 0 maps to 0.5 and 1 stays
                // 1.
                if(parameters[2] == 0.0f && parameters[3] == 1.0f){
                    parameters[2] = 0.5f;
                }else{
                    float shifted = pivot - 0.5f;
                    float shifted2 = shifted * shifted;
                    float coef = (1.5f - 2.0f * pivot) * 0.5f;
                    if(parameters[2] != 0.0f){
                        parameters[2] = pivot - (float) sign * (float) Math.sqrt(parameters[2] * coef + shifted2);
                    }else{
                        parameters[2] = 0.5f;
                    }
                    if(parameters[3] != 1.0f){
                        parameters[3] = pivot - (float) sign * (float) Math.sqrt(shifted2 + coef * parameters[3]);
                    }
                }
            }
        }else{
            // Uniform halves: chord s becomes s/2 on the first half and (s + 1)/2 on the second.
            // Chord ranges [0.2, 1] and [0, 0.4] become [0.1, 0.5] and [0.5, 0.7].
            if(collisionCountStart != 0){
                parameters[0] /= 2.0f;
                parameters[1] /= 2.0f;
            }
            if(collisionCountEnd != 0){
                parameters[2] = (parameters[2] + 1.0f) / 2.0f;
                parameters[3] = (parameters[3] + 1.0f) / 2.0f;
            }
        }
        // Ranges touching at the split merge into one: [0.1, 0.5] and [0.5, 0.7] become [0.1,
        // 0.7], and 1 is returned.
        if(collisionCount == 2 && parameters[1] == parameters[2]){
            //the two ranges are connected.
            parameters[1] = parameters[3];
            return 1;
        }
        // A lone hit on the second half is moved to slots 0 and 1, so a single range is always
        // read from the start of the array.
        if(collisionCountStart == 0 && collisionCountEnd == 1){
            parameters[0] = parameters[2];
            parameters[1] = parameters[3];
        }
        return collisionCount;
    }


    /**
     * Approximate curve-to-segment distance using the same two-chord split at the apex as
     * getDistanceBetweenQuadCurveAndPoint.
     */
    public static float getDistanceBetweenQuadCurveAndSegment(final PointF startPoint, final PointF controlPoint, final PointF endPoint, final PointF segmentStart, final PointF segmentEnd){
        //1. generate divide point to curve.
        float t = DrUtPathUtility.getApexParameterOfQuadCurve(startPoint, controlPoint, endPoint);
        if(!(0.0f < t) || !(t < 1.0f)){
            t = 0.5f;
        }

        PointF divPoint = getPointOnQuadCurve(startPoint, controlPoint, endPoint, t);

        float distance = Math.min(getDistanceBetweenSegments(startPoint, divPoint, segmentStart, segmentEnd),
                                  getDistanceBetweenSegments(divPoint, endPoint, segmentStart, segmentEnd));

        return distance;
    }

    /**
     * Exact curve-to-segment distance. A point-like segment or a point-like or straight curve is
     * first reduced with checkEquality (precision argument 5) to simpler distance calls.
     */
    public static double getExactDistanceBetweenQuadCurveAndSegment(final PointF startPoint, final PointF controlPoint, final PointF endPoint, final PointF segmentStart, final PointF segmentEnd){
        //1. segment is a point.
        if(DrUtMathUtility.checkEquality(segmentStart, segmentEnd, 5)){
            return getExactDistanceBetweenQuadCurveAndPoint(startPoint, controlPoint, endPoint, segmentStart);
        }

        //2.0 curve is point or straight line.
        if(DrUtMathUtility.checkEquality(startPoint, controlPoint, 5)){
            if(DrUtMathUtility.checkEquality(endPoint, controlPoint, 5)){
                //quad curve is point.
                return getDistanceBetweenSegmentAndPoint(segmentStart, segmentEnd, startPoint);
            }
            return getDistanceBetweenSegments(startPoint, endPoint, segmentStart, segmentEnd);
        }
        if(DrUtMathUtility.checkEquality(endPoint, controlPoint, 5)){
            return getDistanceBetweenSegments(startPoint, endPoint, segmentStart, segmentEnd);
        }
        if(DrUtMathUtility.checkEquality(startPoint, endPoint, 5)){
            PointF tPoint = IOSUtil.CGPointMake((startPoint.x + controlPoint.x)/2.0f, (startPoint.y + controlPoint.y)/2.0f);
            return getDistanceBetweenSegments(startPoint, tPoint, segmentStart, segmentEnd);
        }
        //2.1 curve is straight line.
        boolean sameSlope = DrUtMathUtility.
            checkEquality((startPoint.x - controlPoint.x) * (endPoint.y - controlPoint.y),
                (startPoint.y - controlPoint.y) * (endPoint.x - controlPoint.x), 5);
        // Straight curve: handled as in the point version, by the segment the curve actually
        // covers along the line.
        if(sameSlope){
            double factor = getPointParameterOfLine(startPoint, endPoint, controlPoint);
            if(!IOSUtil.isnan(factor)){
                if(factor < 0.0){
                    PointF tPoint = IOSUtil.CGPointMake((startPoint.x + controlPoint.x)/2.0f, (startPoint.y + controlPoint.y)/2.0f);
                    return getDistanceBetweenSegments(tPoint, endPoint, segmentStart, segmentEnd);
                }else if(factor <= 1.0){
                    //straight quad curve(segment).
                    return getDistanceBetweenSegments(startPoint, endPoint, segmentStart, segmentEnd);
                }else{
                    PointF tPoint = IOSUtil.CGPointMake((endPoint.x + controlPoint.x)/2.0f, (endPoint.y + controlPoint.y)/2.0f);
                    return getDistanceBetweenSegments(startPoint, tPoint, segmentStart, segmentEnd);
                }
            }else{
                PointF tStartPoint = IOSUtil.CGPointMake((startPoint.x + controlPoint.x)/2.0f, (startPoint.y + controlPoint.y)/2.0f);
                PointF tEndPoint = IOSUtil.CGPointMake((endPoint.x + controlPoint.x)/2.0f, (endPoint.y + controlPoint.y)/2.0f);
                return Math.min(Math.min(getDistanceBetweenSegments(startPoint, tStartPoint, segmentStart, segmentEnd),
                        getDistanceBetweenSegments(tStartPoint, tEndPoint, segmentStart, segmentEnd)),
                        getDistanceBetweenSegments(tEndPoint, endPoint, segmentStart, segmentEnd));
            }
        }
        //3. intersections of the curve with the line through the segment (a*x + b*y + c = 0).
        double a = segmentEnd.y - segmentStart.y;
        // The segment's line is a·x + b·y + c = 0. Substituting the curve gives quadCoef·t² +
        // 2·linearCoef·t + (a·cx + b·cy + c) = 0, whose roots are where the curve crosses the
        // infinite line.
        double b = segmentStart.x - segmentEnd.x;
        double c = segmentEnd.x * segmentStart.y - segmentStart.x * segmentEnd.y;
        double ax = startPoint.x - controlPoint.x * 2.0 + endPoint.x;
        double ay = startPoint.y - controlPoint.y * 2.0 + endPoint.y;
        double bx = controlPoint.x - startPoint.x;
        double by = controlPoint.y - startPoint.y;
        double cx = startPoint.x;
        double cy = startPoint.y;
        double quadCoef = a * ax + b * ay;
        double linearCoef = a * bx + b * by;
        double[] factor = new double[2];
        int factor_count = DrUtMathUtility.
            solveQuadraticEquationWithCoefficients(quadCoef, linearCoef * 2.0, a * cx + b * cy + c, factor);
        double t0 = factor[0];
        double t1 = factor[1];

        if(factor_count > 0){
            double param;
            // A root within [0,1] gives a curve point on the line; its parameter along the segment
            // decides whether it is on the segment, in which case the distance is 0. Roots at 0 or
            // 1 use the curve's end points directly.
            if(DrUtMathUtility.checkEquality(t0, 0.0, 6)){
                param = getPointParameterOfLine(segmentStart, segmentEnd, startPoint);
            }else if(DrUtMathUtility.checkEquality(t0, 1.0, 6)){
                param = getPointParameterOfLine(segmentStart, segmentEnd, endPoint);
            }else if(t0 > 0.0 && t0 < 1.0){
                param = getPointParameterOfLine(segmentStart, segmentEnd,
                        IOSUtil.CGPointMake((float)(ax * t0 * t0 + bx * 2.0 * t0 + cx),
                                (float)(ay * t0 * t0 + by * 2.0 * t0 + cy)));
            }else{
                param = Double.NaN;
            }
            if(!IOSUtil.isnan(param) &&
                    (DrUtMathUtility.checkEquality(param,0.0, 6) ||
                            DrUtMathUtility.checkEquality(param, 1.0, 6) ||
                            (param > 0.0 && param < 1.0) ))
            {
                return 0.0;
            }

            if( factor_count == 2){
                param = Double.NaN;
                if(DrUtMathUtility.checkEquality(t1, 0.0, 6)){
                    param = getPointParameterOfLine(segmentStart, segmentEnd, startPoint);
                }else if(DrUtMathUtility.checkEquality(t1, 1.0, 6)){
                    param = getPointParameterOfLine(segmentStart, segmentEnd, endPoint);
                }else if(t1 > 0.0 && t1 < 1.0){
                    param = getPointParameterOfLine(segmentStart, segmentEnd,
                            IOSUtil.CGPointMake((float)(ax * t1 * t1 + bx * 2.0 * t1 + cx),
                                    (float)(ay * t1 * t1 + by * 2.0 * t1 + cy)));
                }
                if(!IOSUtil.isnan(param) &&
                        (DrUtMathUtility.checkEquality(param,0.0, 6) ||
                                DrUtMathUtility.checkEquality(param, 1.0, 6) ||
                                (param > 0.0 && param < 1.0) ))
                {
                    return 0.0;
                }
            }
        }else{
            // No real roots: the curve stays on one side of the line. If quadCoef is also near
            // zero, an error is logged and Float.MAX_VALUE is returned.
            if(DrUtMathUtility.checkEquality(quadCoef, 0.0, 6)){
                //degenerate linear equation case.
                DrUtLogger.error(0, null);
                return Float.MAX_VALUE;
            }
            //non-intersect case: point of the curve whose tangent is parallel to the line.
            double apex = -linearCoef / quadCoef;
            // At t = -linearCoef/quadCoef the derivative of the line value vanishes, so the
            // tangent is parallel to the line and the curve is nearest to it. If that point is on
            // the curve and its foot lies on the segment, that gap is the answer.
            PointF apexPoint = IOSUtil.CGPointZero;
            boolean onCurve = false;
            if(DrUtMathUtility.checkEquality(apex, 0.0, 6)){
                //start point.
                apexPoint = startPoint;
                onCurve = true;
            }else if(DrUtMathUtility.checkEquality(apex, 1.0, 6)){
                //end point.
                apexPoint = endPoint;
                onCurve = true;
            }else if(apex > 0.0 && apex < 1.0){
                //middle point.
                apexPoint = IOSUtil.CGPointMake((float)(ax * apex * apex + bx * 2.0 * apex + cx),
                        (float)(ay * apex * apex + by * 2.0 * apex + cy));
                onCurve = true;
            }
            if(onCurve){
                PointF footPoint = getFootOfPerpendicularLine(segmentStart, segmentEnd, apexPoint);
                double factor_value = getPointParameterOfLine(segmentStart, segmentEnd, footPoint);
                if(!IOSUtil.isnan(factor_value)){
                    if(DrUtMathUtility.checkEquality(factor_value, 0.0, 6)){
                        return getDistanceBetweenPoints(apexPoint, footPoint);
                    }
                    if(DrUtMathUtility.checkEquality(factor_value, 1.0, 6)){
                        return getDistanceBetweenPoints(apexPoint, footPoint);
                    }
                    if(factor_value > 0.0 && factor_value < 1.0){
                        return getDistanceBetweenPoints(apexPoint, footPoint);
                    }
                }
            }
        }

        // If no interior case decided the distance, the nearest approach involves an end of the
        // segment or of the curve, so the segment's ends are measured against the curve and the
        // curve's ends against the segment.
        return Math.min(Math.min(getExactDistanceBetweenQuadCurveAndPoint(startPoint, controlPoint, endPoint, segmentStart),
                getExactDistanceBetweenQuadCurveAndPoint(startPoint, controlPoint, endPoint, segmentEnd)),
                Math.min(getDistanceBetweenSegmentAndPoint(segmentStart, segmentEnd, startPoint), getDistanceBetweenSegmentAndPoint(segmentStart, segmentEnd, endPoint)));
    }

    /**
     * Approximate arc length between two parameters. The curve is cut at its apex parameter m (0.5
     * when outside (0,1)), and each side's length is its chord to the apex point scaled by t((1 -
     * t)coef + t) of the local parameter t, with coef from that side's shape. Parameters are used
     * as given, without clamping.
     */
    public static double getQuadCurveLength(final PointF startPoint, final PointF controlPoint, final PointF endPoint, double startParameter, double endParameter){
        double tx0 = startPoint.x - controlPoint.x;
        double tx1 = endPoint.x + tx0 - controlPoint.x;
        double ty0 = startPoint.y - controlPoint.y;
        double ty1 = endPoint.y + ty0 - controlPoint.y;
        double wx = endPoint.x - startPoint.x;
        double wy = endPoint.y - startPoint.y;
        double pd = tx1 * tx1 + ty1 * ty1;

        // Nearly straight curve (squared second difference below 1e-12): length grows linearly
        // with the parameter. Start (0,0), control (1,0), end (2,0) over [0, 0.5] gives 0.5 · 2 =
        // 1.
        if(pd < 1.0e-12){
            //curve is a straight line.
            return (endParameter - startParameter)*Math.hypot(wx,wy);
        }
        // m is the same apex parameter as in getApexParameterOfQuadCurve. n and l are taken before
        // m is clamped.
        double m = (tx0 * tx1 + ty0 * ty1) /pd;//parameter of the apex.
        double n = 1.0 - m * 2.0;
        double l = (wx * wx + wy * wy) /pd;
        if(!(0.0<m && m<1.0)) {
            m = 0.5;
        }
        double r = 1.0 - m;
        double m2 = m * m;
        double r2 = r * r;
        double r2x = r * 2.0;
        double rm2 = r2x * m;
        // tcx, tcy is B(m), the point where the two sides meet.
        double tcx = startPoint.x * r2 + controlPoint.x * rm2 + endPoint.x * m2;
        double tcy = startPoint.y * r2 + rm2 * controlPoint.y + endPoint.y * m2;
        double length0 = Math.hypot(startPoint.x - tcx, startPoint.y - tcy);
        double length1 = Math.hypot(endPoint.x - tcx, endPoint.y - tcy);
        double startSideCoef = (r - (2.0 - m) * n + l) / (r2 - r2x * n + l);
        double endSideCoef = ((2.0 - r) * n + m + l) / (m2 + 2.0 * m * n + l);
        double startLength;
        // The start side is measured from the start; the end side is measured back from the end
        // and added to length0, so both positions share one scale from 0 to length0 + length1 and
        // their difference is the length.
        if(startParameter < m){
            double t = startParameter / m;
            startLength = t * ((1.0 - t) * startSideCoef + t) * length0;
        }else{
            double t = (1.0 - startParameter) / r;
            startLength = (1.0 - t * ((1.0 - t) * endSideCoef + t)) * length1 + length0;
        }
        double endLength;
        if(endParameter < m){
            double t = endParameter / m;
            endLength = t * ((1.0 - t) * startSideCoef + t) * length0;
        }else{
            double t = (1.0 - endParameter) / r;
            endLength = length0 + (1.0 - t * ((1.0 - t) * endSideCoef + t)) * length1;
        }

        return endLength - startLength;
    }

    /**
     * Closed-form integral of the speed |B'(t)| = sqrt(i·t² + j·t + k) from startParameter to
     * endParameter, where B'(t) = (c, d) + t·(a, b), (a, b) = 2(p0 - 2p1 + p2) and (c, d) = 2(p1 -
     * p0). l is the discriminant j² - 4ik.
     */
    public static double getExactQuadCurveLength(final PointF startPoint, final PointF controlPoint, final PointF endPoint, double startParameter, double endParameter){
        //|B'(t)|^2 = i*t^2 + j*t + k
        double a = (startPoint.x - controlPoint.x * 2.0f + endPoint.x) * 2.0f;
        double b = (startPoint.y - controlPoint.y * 2.0f + endPoint.y) * 2.0f;
        double c = (controlPoint.x - startPoint.x) * 2.0f;
        double d = (controlPoint.y - startPoint.y) * 2.0f;
        double i = a * a + b * b;
        double j = (a * c + b * d) * 2.0;
        double k = c * c + d * d;
        double l = j * j - i * 4.0 * k;
        // l == 0 makes the root a perfect square, sqrt(i)·|t + j/(2i)|, integrated through |s|·s
        // differences; with i == 0 the speed is the constant sqrt(k). Start (0,0), control (1,0),
        // end (2,0) gives i = 0 and k = 4, so the length is 2 per unit of parameter.
        if(l == 0.0){
            //2次方根の中身が平方完成
            if(i == 0.0){
                return Math.sqrt(k) * (endParameter - startParameter);
            }
            double i2 = 2.0 * i;
            double s0 = i2 * startParameter + j;
            double s1 = i2 * endParameter + j;
            return (Math.abs(s1) * s1 - Math.abs(s0) * s0) / (8.0 * i * Math.sqrt(i));
        }
        // General case: the standard antiderivative with a log of base1/base0, evaluated at both
        // parameters.
        double root0 = Math.sqrt(((i * startParameter + j) * startParameter + k) * i) * 2.0;
        double i2 = i * 2.0;
        double base0 = root0 + i2 * startParameter + j;
        double base1 = Math.sqrt(((i * endParameter + j) * endParameter + k) * i) * 2.0 + i2 * endParameter + j;
        double base0Pow2 = base0 * base0;
        double base1Pow2 = base1 * base1;
        return (base1Pow2 - base0Pow2 - l * (Math.log(base1 / base0) * 4.0 + (1.0 / base1Pow2 - 1.0 / base0Pow2) * l))
                / (32.0 * i * Math.sqrt(i));
    }

    /**
     * Fraction of the approximate total length, using the same model as getQuadCurveLength,
     * reached at the parameter. Parameters within 0.0001 of either end, and nearly straight
     * curves, return the parameter itself.
     */
    public static double getQuadCurveLengthRatio(final PointF startPoint, final PointF controlPoint, final PointF endPoint, float parameter){
        double ratio = parameter;
        double restRatio = 1.0f - parameter;
        if (ratio < 0.0001 ||
                restRatio < 0.0001){
            return ratio;
        }

        double ltx0 = startPoint.x - controlPoint.x;
        double ltx1 = endPoint.x + ltx0 - controlPoint.x;
        double lty0 = startPoint.y - controlPoint.y;
        double lty1 = endPoint.y + lty0 - controlPoint.y;
        double lwx = endPoint.x - startPoint.x;
        double lwy = endPoint.y - startPoint.y;
        double distability = ltx1 * ltx1 + lty1 * lty1;

        if(distability < 1.0e-12){
            //curve is a straight line.
            return ratio;
        }
        double m = (ltx0 * ltx1 + lty0 * lty1) /distability;//parameter of the apex.
        double n = 1.0 - m * 2.0;
        double l = (lwx * lwx + lwy * lwy) /distability;
        if(!(0.0<m && m<1.0)) {
            m = 0.5;
        }

        double r = 1.0 - m;
        double m2 = m * m;
        double r2 = r * r;
        double r2x = r * 2.0;
        double rm2 = r2x * m;
        double tcx = startPoint.x * r2 + controlPoint.x * rm2 + endPoint.x * m2;
        double tcy = startPoint.y * r2 + rm2 * controlPoint.y + endPoint.y * m2;
        double length0 = Math.hypot(startPoint.x - tcx, startPoint.y - tcy);
        double length1 = Math.hypot(endPoint.x - tcx, endPoint.y - tcy);
        // Before the apex the fraction grows over length0; after it, the remaining length is
        // counted back from the end.
        if(ratio < m){
            double t = ratio / m;
            return t * ((1.0 - t) * ((r - (2.0 - m) * n + l) / (r2 - r2x * n + l)) + t)
                    * length0 / (length0 + length1);
        }
        double t = restRatio / r;
        return 1.0 - t * ((1.0 - t) * (((2.0 - r) * n + m + l) / (m2 + m * 2.0 * n + l)) + t)
                * length1 / (length0 + length1);
    }

    /**
     * Inverse of getQuadCurveLengthRatio: given a length fraction, it finds the parameter.
     * Fractions within 1e-6 of an end, and straight curves, map to themselves.
     */
    public static float getQuadCurveParameter(final PointF startPoint, final PointF controlPoint, final PointF endPoint, double lengthRatio){
        double restRatio = 1.0 - lengthRatio;
        if(lengthRatio < 1.0e-6 ||
                restRatio < 1.0e-6){
            return (float)lengthRatio;
        }

        double ltx0 = startPoint.x - controlPoint.x;
        double ltx1 = endPoint.x + ltx0 - controlPoint.x;
        double lty0 = startPoint.y - controlPoint.y;
        double lty1 = endPoint.y + lty0 - controlPoint.y;
        double lwx = endPoint.x - startPoint.x;
        double lwy = endPoint.y - startPoint.y;
        double distability = ltx1 * ltx1 + lty1 * lty1;

        if(distability < 1.0e-12){
            //curve is a straight line.
            return (float)lengthRatio;
        }
        double m = (ltx0 * ltx1 + lty0 * lty1) /distability;//parameter of the apex.
        double n = 1.0 - m * 2.0;
        double l = (lwx * lwx + lwy * lwy) /distability;
        if(!(0.0<m && m<1.0)) {
            m = 0.5;
        }

        double r = 1.0 - m;
        double m2 = m * m;
        double r2 = r * r;
        double r2x = r * 2.0;
        double rm2 = r2x * m;
        double tcx = startPoint.x * r2 + controlPoint.x * rm2 + endPoint.x * m2;
        double tcy = startPoint.y * r2 + rm2 * controlPoint.y + endPoint.y * m2;
        double length0 = Math.hypot(startPoint.x - tcx, startPoint.y - tcy);
        double length1 = Math.hypot(endPoint.x - tcx, endPoint.y - tcy);
        // startSideRatio is the part of the start side reached, lengthRatio·(length0 +
        // length1)/length0; below 1 the point lies before the apex.
        double startSideRatio = lengthRatio * (length1 / length0 + 1.0);
        if(startSideRatio < 1.0){
            double coef = (r - (2.0 - m) * n + l) / (r2 - r2x * n + l);
            // Solves t((1 - t)coef + t) = R, i.e. (1 - coef)t² + coef·t - R = 0, in the form 2R /
            // (coef + sqrt(coef² + 4(1 - coef)R)), which stays finite when coef is 1. The result
            // is scaled by m.
            return (float)(startSideRatio * 2.0 / (coef + Math.sqrt(coef * coef + (1.0 - coef) * 4.0 * startSideRatio)) * m);
        }
        double endSideRatio = restRatio * (length0 / length1 + 1.0);
        double coef = ((2.0 - r) * n + m + l) / (m2 + m * 2.0 * n + l);
        // The same solution on the end side, measured back from the end and scaled by r.
        return (float)(1.0 - 2.0 * endSideRatio / (coef + Math.sqrt(coef * coef + (1.0 - coef) * 4.0 * endSideRatio)) * r);
    }

    //accessor
    public static RectEx getQuadCurveBounds(final PointF ePoint, final PointF base1, final PointF bPoint, final float lineWidth){
        return getQuadCurveBounds(ePoint, base1, bPoint, lineWidth, new RectEx());
    }
    /**
     * Bounds of the curve from ePoint through control base1 to bPoint, using each axis's true
     * range from rangeOfQuadratic and growing it by half the line width on all sides. (0,0),
     * (2,4), (4,0) with width 0 gives x from 0 to 4 and a y peak of 2, so the bounds are (0, 0, 4,
     * 2).
     */
    public static RectEx getQuadCurveBounds(final PointF ePoint, final PointF base1, final PointF bPoint, final float lineWidth, RectEx outRect){
        float halfLineWidth = lineWidth/2.0f;
        // Shared scratch array reused for the x range and then the y range; min_x and width_x are
        // saved before it is overwritten.
        float[] range = DrUtMathUtility.tempFloatArray();
        //min_x~max_xまで
        rangeOfQuadratic(ePoint.x, base1.x, bPoint.x, range);
        float min_x = range[0] - halfLineWidth;
        float width_x = range[1] - range[0] + lineWidth;
        //min_y~max_yまで
        rangeOfQuadratic(ePoint.y, base1.y, bPoint.y, range);

        //2. creeate bounds.
        outRect.set(min_x, range[0] - halfLineWidth, width_x , range[1] - range[0] + lineWidth);
        return outRect;
    }
    /**
     * Bernstein form (1-t)²·ePoint + 2(1-t)t·base1 + t²·bPoint; the parameter is not clamped.
     */
    public static PointF getPointOnQuadCurve(final PointF ePoint,final PointF base1,final PointF bPoint, float param){
        float sparam = 1.0f-param;
        float ps = sparam*sparam;
        float pc = sparam*2.0f*param;
        float pb=param*param;
        return new PointF(ePoint.x * ps + base1.x * pc + bPoint.x * pb, ps * ePoint.y + pc * base1.y + pb * bPoint.y);
    }
    /**
     * Control point that makes a curve from ePoint to bPoint pass through middlePoint at parameter
     * t, found by solving the Bernstein formula for the middle term. (0,0) and (4,0) with middle
     * (2,2) at t = 0.5 give ((2 - 0 - 1)/0.5, 2/0.5) = (2, 4). A t near 0 or 1 returns the
     * matching end point object itself, since the divisor vanishes there.
     */
    public static PointF getControlPointOfQuadCurve(final PointF ePoint, final PointF middlePoint,final PointF bPoint, final float t){
        if(DrUtMathUtility.checkEquality(t, 0.0f, 5)){
            return ePoint;
        }else if(DrUtMathUtility.checkEquality(t, 1.0, 5)){
            return bPoint;
        }
        //正常
        double sparam = 1.0f-t;
        double ps = sparam*sparam;
        double pb=t*t;
        double divParam = sparam*2*t;

        return IOSUtil.CGPointMake((float)((middlePoint.x - ePoint.x*ps - bPoint.x*pb)/divParam),(float)((middlePoint.y - ps*ePoint.y - pb*bPoint.y)/divParam));
    }
    /**
     * Parameter where the speed |B'(t)| is smallest, the parabola's tip: (ePoint - base1)·d2 /
     * |d2|², with d2 the second difference. (0,0), (2,4), (4,0) give (-2,-4)·(0,-8)/64 = 0.5. A
     * zero d2 returns 0.5; other results can lie outside [0,1], which callers clamp.
     */
    public static float getApexParameterOfQuadCurve(final PointF ePoint, final PointF base1,final PointF bPoint) {
        //1.0 check singular line.
        float diff_x = ePoint.x - base1.x;
        float diff_y = ePoint.y - base1.y;
        float d2x = ePoint.x - 2.0f * base1.x + bPoint.x;
        float d2y = ePoint.y - 2.0f * base1.y + bPoint.y;
        float base = d2x*d2x + d2y*d2y;
        if(base == 0.0f){
            return 0.5f;//line
        }
        //2.0
        return (diff_x * d2x + diff_y*d2y)/base;
    }
    public static PointF getApexPointOnQuadCurve(final PointF ePoint, final PointF base1,final PointF bPoint) {
        return getPointOnQuadCurve(ePoint, base1, bPoint, getApexParameterOfQuadCurve(ePoint, base1, bPoint));
    }
    /*
    approximate the curve with two segments through the apex point.
    */
    public static PointArray getApproximateSegmentsOfQuadCurve(PointF ePoint, PointF base1, PointF bPoint){
        // Builds the three points start, apex and end; an apex parameter not strictly inside (0,1)
        // is replaced by 0.5.
        float t = DrUtPathUtility.getApexParameterOfQuadCurve(ePoint, base1, bPoint);
        if(!(0.0f < t) || !(t < 1.0f)){
            t = 0.5f;
        }

        PointF divPoint = DrUtPathUtility.getPointOnQuadCurve(ePoint, base1, bPoint, t);
        //array
        PointArray array = DrAcPointArray.newPointArrayWithCapacity(3);
        //1. start.
        DrAcPointArray.addPoint(ePoint, array);
        //2. middle
        DrAcPointArray.addPoint(divPoint, array);
        //3. end.
        DrAcPointArray.addPoint(bPoint, array);

        return array;
    }

    /**
     * De Casteljau subdivision writing the piece between startParameter and endParameter into the
     * three output points. It first keeps [0, endParameter], then cuts that piece at
     * startParameter/endParameter and keeps the tail, so endParameter must be nonzero whenever
     * startParameter is. Inputs are copied into the outputs first, in order, so the start input
     * may be one of the output objects.
     */
    public static void checkSubPointsOfQuadCurve(final PointF startPoint, final PointF controlPoint, final PointF endPoint, final float startParameter, final float endParameter, PointF subStartPoint, PointF subControlPoint, PointF subEndPoint){
        subStartPoint.set(startPoint);
        subControlPoint.set(controlPoint);
        subEndPoint.set(endPoint);
        //end point.
        {
            if(endParameter != 1.0f){
                float coef = 1.0f - endParameter;
                // Keeps the first part of the curve: for (0,0), (2,4), (4,0) cut at 0.5, the
                // control becomes (1,2) and the end (2,2).
                subEndPoint.x = subControlPoint.x*coef + subEndPoint.x*endParameter;
                subEndPoint.y = subControlPoint.y*coef + subEndPoint.y*endParameter;
                subControlPoint.x = subStartPoint.x*coef + subControlPoint.x*endParameter;
                subControlPoint.y = subStartPoint.y*coef + subControlPoint.y*endParameter;
                subEndPoint.x = subControlPoint.x*coef + subEndPoint.x*endParameter;
                subEndPoint.y = coef*subControlPoint.y + subEndPoint.y*endParameter;
            }
        }
        //start point.
        {
            if(startParameter != 0.0f){
                // Rescales the start parameter onto the shortened piece, whose parameter 1 now
                // sits at endParameter.
                float ratio = startParameter/endParameter;
                float coef = 1.0f - ratio;
                subStartPoint.x = subStartPoint.x*coef + subControlPoint.x*ratio;
                subStartPoint.y = subStartPoint.y*coef + subControlPoint.y*ratio;
                subControlPoint.x = subControlPoint.x*coef + subEndPoint.x*ratio;
                subControlPoint.y = subControlPoint.y*coef + subEndPoint.y*ratio;
                subStartPoint.x = subStartPoint.x*coef + subControlPoint.x*ratio;
                subStartPoint.y = coef*subStartPoint.y + ratio*subControlPoint.y;
            }
        }
    }
    /**
     * Extracts the part of a chain of quadratic curves between two chain parameters and returns it
     * as a new array with the same start, control-end layout. The whole part of a parameter picks
     * the curve and the fraction gives the position in it, so 1.25 is a quarter into the second
     * curve. Out-of-range or empty intervals log and return null; with onCurve, each control point
     * is replaced by a point on its curve.
     */
    public static PointArray getSubPointArrayOfQuadCurvesWithPointArray(final PointArray points, float startParameter, float endParameter, boolean onCurve){
        //check 0 <= startParameter < endParameter <= segment_count.
        int segment_count = (DrAcPointArray.count(points)-1)/2;
        if(startParameter < 0.0f ||
                endParameter > segment_count ||
                startParameter >= endParameter){
            DrUtLogger.error(0, null);
            return null;
        }

        int node0 = (int)Math.floor(startParameter);
        float nodeParameter0 = node0;
        int has_start_node = startParameter != nodeParameter0 ? 1 : 0;
        int node1 = (int)Math.floor(endParameter);
        float nodeParameter1 = node1;
        int has_end_node = endParameter != nodeParameter1 ? 1 : 0;
        // Output capacity: two curves cut at 0.5 and 1.5 give (1 - 0 - 1 + 1 + 1)·2 + 1 = 5
        // points.
        PointArray outPointArray = DrAcPointArray.newPointArrayWithCapacity((node1 - node0 - 1 + has_start_node + has_end_node) * 2 + 1);
        int index = node0 * 2;
        PointF base0 = new PointF();
        PointF base1 = new PointF();
        PointF base2 = new PointF();
        //1.0 start and end are in one curve.
        if(node0 == node1){
            PointF point0 = DrAcPointArray.pointAtIndex(index, points);
            PointF point1 = DrAcPointArray.pointAtIndex(index + 1, points);
            index += 2;
            // Both parameters fall in one curve, so they are taken relative to that curve's start
            // node.
            checkSubPointsOfQuadCurve(point0, point1, DrAcPointArray.pointAtIndex(index, points),
                    startParameter - nodeParameter0, endParameter - nodeParameter0, base0, base1, base2);
            PointF middlePoint = onCurve ? getTransitPointOfQuadCurve(base0, base1, base2) : base1;
            DrAcPointArray.addPoint(base0, outPointArray);
            DrAcPointArray.addPoint(middlePoint, outPointArray);
            DrAcPointArray.addPoint(base2, outPointArray);
            return outPointArray;
        }

        //1.1 create the quad curve of start parameter.
        if(has_start_node != 0){
            PointF point0 = DrAcPointArray.pointAtIndex(index, points);
            PointF point1 = DrAcPointArray.pointAtIndex(index + 1, points);
            index += 2;
            checkSubPointsOfQuadCurve(point0, point1, DrAcPointArray.pointAtIndex(index, points),
                    startParameter - nodeParameter0, 1.0f, base0, base1, base2);
            if(onCurve){
                base1 = getTransitPointOfQuadCurve(base0, base1, base2);
            }
            DrAcPointArray.addPoint(base0, outPointArray);
            DrAcPointArray.addPoint(base1, outPointArray);
            DrAcPointArray.addPoint(base2, outPointArray);
        }else{
            // The start lies on a node, so the output begins at that stored point.
            base2 = DrAcPointArray.pointAtIndex(index, points);
            DrAcPointArray.addPoint(base2, outPointArray);
        }

        //2.0 create the quad curves of middle section.
        while(index < node1 * 2){
            // Whole curves between the start piece and node1 are copied as control-end pairs.
            index++;
            base1 = DrAcPointArray.pointAtIndex(index, points);
            index++;
            PointF nextPoint = DrAcPointArray.pointAtIndex(index, points);
            if(onCurve){
                base1 = getTransitPointOfQuadCurve(base2, base1, nextPoint);
            }
            DrAcPointArray.addPoint(base1, outPointArray);
            DrAcPointArray.addPoint(nextPoint, outPointArray);
            base0 = base2;
            base2 = nextPoint;
        }

        //3.0 create the quad curve of end section.
        if(has_end_node != 0){
            // subStart and subControl are overwritten by checkSubPointsOfQuadCurve, so only
            // subEnd, the current node, feeds in. Passing it as both the start input and the end
            // output works because inputs are copied first. Only the control and end are added,
            // since the start is already present.
            PointF subStart = new PointF(base0.x, base0.y);
            PointF subControl = new PointF(base1.x, base1.y);
            PointF subEnd = new PointF(base2.x, base2.y);
            PointF controlPoint = DrAcPointArray.pointAtIndex(index + 1, points);
            index += 2;
            checkSubPointsOfQuadCurve(subEnd, controlPoint, DrAcPointArray.pointAtIndex(index, points),
                    0.0f, endParameter - nodeParameter1, subStart, subControl, subEnd);
            DrAcPointArray.addPoint(onCurve ? getTransitPointOfQuadCurve(subStart, subControl, subEnd) : subControl, outPointArray);
            DrAcPointArray.addPoint(subEnd, outPointArray);
        }
        return outPointArray;
    }

    /**
     * Appends one arc piece of the unit circle as a quadratic curve. The control point is where
     * the tangents at both ends meet, on the mid-angle direction at distance 1/cos(half extent),
     * and the end is on the circle; both are mapped through matrix. Only the control and end are
     * added, so the caller supplies the start. An extent of 36 degrees puts the control at
     * 1/cos(18°) ≈ 1.0515.
     */
    static void addArcSegmentOfAngleRange(PointArray points, double startAngle, double extentAngle, Matrix matrix){
        //1.0 control point is on the bisector at distance 1/cos(half angle).
        double halfAngle = extentAngle / 2.0;
        float cl = (float) (1.0/Math.cos(halfAngle));
        double nu = halfAngle + startAngle;
        //1.1 transformated control point and end point.
        double deg = startAngle + extentAngle;
        // Shared scratch array holding the control and end as x, y pairs, mapped in place.
        float[] FloatPointArray = DrUtMathUtility.tempFloatArray();
        FloatPointArray[0] = (float) (Math.cos(nu)*cl);
        FloatPointArray[1] = (float) (cl*Math.sin(nu));
        FloatPointArray[2] = (float) (Math.cos(deg));
        FloatPointArray[3] = (float) (Math.sin(deg));
        matrix.mapPoints(FloatPointArray,0, FloatPointArray, 0, 2);

        DrAcPointArray.addPoint(FloatPointArray[0], FloatPointArray[1], points);
        DrAcPointArray.addPoint(FloatPointArray[2], FloatPointArray[3], points);
        return;
    }

    //
    public static void addCirclePointsToArray(PointArray points, final PointF center, final float radius){
        // A circle is an ellipse with equal radii.
        addEllipsePointsToArray(points, center, radius, radius);
        return;
    }

    /**
     * Appends a circle arc as a start point plus control-end pairs. The sweep is reduced modulo 2π
     * and its sign is set by direction: positive when isClockwise, negative otherwise. Equal
     * angles give a full turn.
     */
    public static void addCircleArcPointsToArrayInRadians(PointArray points, final PointF center, final float radius,double startAngleInRadians, double endAngleInRadians, boolean isClockwise){
        Matrix matrix = new Matrix();
        matrix.setScale(radius, radius);
        matrix.postTranslate(center.x, center.y);
        double bound = endAngleInRadians - startAngleInRadians;
        if(bound == 0.0){
            bound = isClockwise ? Math.PI*2 : -Math.PI*2 ;
        }else{
            // Java's % keeps the dividend's sign. Start 0 and end -π/2 clockwise stay -π/2, then
            // become 3π/2, split into floor(4.712 / 0.628) + 1 = 8 pieces.
            bound %= Math.PI*2;
            if(isClockwise){
                if(bound < 0.0){
                    bound += Math.PI*2;
                }
            }else{
                if(bound > 0){
                    bound -= Math.PI*2;
                }
            }
        }
        //1.0 start point.
        DrAcPointArray.addPoint(new PointF((float)Math.cos(startAngleInRadians) * radius + center.x, radius * (float)Math.sin(startAngleInRadians)+center.y), points);
        int count = (int) (Math.abs(bound)/MAX_ARC_DIVISION_ANGLE) + 1;
        double deviation = bound/count;
        //1.1. add each divided arc.
        for(int i = 0; i < count;++i){
            addArcSegmentOfAngleRange(points, startAngleInRadians, deviation, matrix);
            startAngleInRadians += deviation;
        }
    }
    public static void addCircleArcPointsToArrayInDegrees(PointArray points, final PointF center, final float radius,double startAngleInDegrees, double endAngleInDegrees, boolean isClockwise) {
        addCircleArcPointsToArrayInRadians(points, center, radius, Math.toRadians(startAngleInDegrees), Math.toRadians(endAngleInDegrees), isClockwise);
        return;
    }

    /**
     * Full ellipse of ten pieces starting at angle 0, at (center.x + horizontalRadius, center.y).
     * It adds 1 + 2·10 = 21 points, and the last coincides with the first up to rounding.
     */
    public static void addEllipsePointsToArray(PointArray points, final PointF center, final float horizontalRadius, final float virticalRadius){
        //1.0 transformated matrix.
        Matrix matrix = new Matrix();
        matrix.setScale(horizontalRadius, virticalRadius);
        matrix.postTranslate(center.x, center.y);
        //1.1.
        DrAcPointArray.addPoint(new PointF(horizontalRadius*1.0f + center.x, virticalRadius*0.0f + center.y), points);
        float param = (float) MAX_ARC_DIVISION_ANGLE;
        for(int i = 0; i < MAX_ARC_DIVISION_COUNT;++i){

            addArcSegmentOfAngleRange(points, i*param, param, matrix);
        }
        return;
    }

    /**
     * Geometric angles are first turned into ellipse parameters, so the arc ends lie on the rays
     * at the given angles. A point at angle θ has parameter atan2(sin θ·horizontalRadius, cos
     * θ·virticalRadius); radii 2 and 1 at 45 degrees give atan(2) ≈ 63.4 degrees.
     */
    public static void addEllipseArcPointsToArrayInRadians(PointArray points, final PointF center, final float horizontalRadius,final float virticalRadius,double startAngleInRadians, double endAngleInRadians, boolean isClockwise){
        Matrix matrix = new Matrix();
        matrix.setScale(horizontalRadius,virticalRadius);
        matrix.postTranslate(center.x, center.y);
        //1.0 angles on the unit circle.
        float beginParam = (float)Math.atan2(Math.sin(startAngleInRadians)*horizontalRadius, Math.cos(startAngleInRadians)*virticalRadius);
        float endParam = (float)Math.atan2(Math.sin(endAngleInRadians)*horizontalRadius , Math.cos(endAngleInRadians)*virticalRadius);
        float bound = endParam - beginParam;

        // atan2 values lie in [-π, π], so the difference needs no modulo, only a sign adjustment
        // for the direction.
        if(bound == 0){
            bound = (float) (isClockwise ? Math.PI*2 : -Math.PI*2 );
        }else{
            if(isClockwise){
                if(bound < 0.0f){
                    bound += (float) (Math.PI*2);
                }
            }else{
                if(bound > 0){
                    bound -= (float) (Math.PI*2);
                }
            }
        }

        DrAcPointArray.addPoint(new PointF(horizontalRadius * (float)Math.cos(beginParam) + center.x, virticalRadius * (float)Math.sin(beginParam)+center.y), points);
        int count = (int) (Math.abs(bound)/MAX_ARC_DIVISION_ANGLE) + 1;
        float deviation = bound/count;
        //1.1. add each divided arc.
        float param = beginParam;
        for(int i = 0; i < count;++i){
            addArcSegmentOfAngleRange(points, param, deviation, matrix);
            param += deviation;
        }
    }
    public static void addEllipseArcPointsToArrayInDegrees(PointArray points, final PointF center, final float horizontalRadius,final float virticalRadius, double startAngleInDegrees, double endAngleInDegrees, boolean isClockwise) {
        addEllipseArcPointsToArrayInRadians(points, center, horizontalRadius,virticalRadius, Math.toRadians(startAngleInDegrees), Math.toRadians(endAngleInDegrees), isClockwise);
        return;
    }


    /**
     * Fixed cloud outline designed in the box (-50, -50, 100, 80) and mapped into rect with
     * transformFromRect. It has 47 points, a start plus 23 control-end pairs, and the last equals
     * the first so the outline closes.
     */
    public static void addCloudPointsToArray(PointArray points, RectEx rect){
        //1. drawingRect.
        RectEx drawingRect = IOSUtil.CGRectMake(-50.0f, -50.0f, 100.0f, 80.0f);
        //1.0. matrix of cloudRect and target Rect;
        Matrix transformedMatrix = DrUtMathUtility.transformFromRect(drawingRect, rect);

        //2. add drawingPoint of Cloud.
        DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(48.5240f, -13.0247f), transformedMatrix), points);
        DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(50.1897f, -9.0091f), transformedMatrix), points);
        DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(49.9756f, -4.3270f), transformedMatrix), points);
        {
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(47.4957f, 12.9990f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(31.1028f, 13.7506f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(30.5311f, 13.7180f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(29.9709f, 13.6477f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(26.5855f, 29.4467f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(11.2688f, 30.0f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(0.9963f, 28.9577f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-3.6099f, 19.7352f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-6.3660f, 20.8109f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-9.4654f, 20.6645f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-14.6886f, 20.2816f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-18.3855f, 16.8680f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-20.9815f, 18.0f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-23.9490f, 17.8650f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-34.8000f, 16.3254f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-36.2388f, 4.9046f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-36.9631f, 4.9537f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-37.7051f, 4.9157f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-49.5753f, 3.0743f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-50.0f, -9.7326f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-49.3315f, -17.1277f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-43.7444f, -20.8924f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-43.8843f, -22.1120f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-43.8184f, -23.3816f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-42.0029f, -36.0668f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-30.0007f, -36.6174f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-29.5703f, -36.5920f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-29.1481f, -36.5380f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-24.5724f, -49.7320f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-11.0657f, -50.0f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-6.7132f, -49.7215f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(-3.1749f, -47.5416f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(0.2082f, -49.3438f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(4.2199f, -49.1736f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(8.4427f, -48.8912f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(11.7197f, -46.5287f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(16.6300f, -49.9843f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(22.8824f, -49.7561f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(36.6308f, -48.0131f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(40.0149f, -34.1279f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(49.6178f, -29.8331f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(49.6792f, -18.3261f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(49.5109f, -15.4998f), transformedMatrix), points);
            DrAcPointArray.addPoint(IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(48.5240f, -13.0247f), transformedMatrix), points);
        }
        return;
    }


    //
    public static void constructPathFromLinePoints(PointArray linePoints, Path bezierPath, Object pathRects, boolean optimizeForAcuteAngle){

        //1. start path construction.
        //1.1. check parameter.valid point array.
        if(linePoints == null ||
            !DrAcPointArray.checkPointArray(linePoints)){
            // Null or invalid points log code 0 and an invalid rect array logs code 1; fewer than
            // two points draw nothing.
            DrUtLogger.error(0, null);
            return;
        }
        if(pathRects != null &&
                !DrAcRectArray.checkRectArray(pathRects)){
            DrUtLogger.error(1, null);
            return;
        }
        //1. start constructor.
        int pointCount = DrAcPointArray.count(linePoints);
        if(pointCount < 2){
            return;
        }

        //2.0. creat curve and  generate curve.
        DrUtPathUtility constructor = new DrUtPathUtility();

        // The builder gets no point-array sink. Each point after the first becomes a line, so
        // acute-angle handling acts at the joints.
        constructor.setBezierPath(bezierPath);
        constructor.setPathRects(pathRects);
        constructor.setOptimizeForAcuteAngle(optimizeForAcuteAngle);


        //2.1 generate path.
        constructor.beginConstructionAtPoint(DrAcPointArray.pointAtIndex(0, linePoints));
        for(int i = 1; i < pointCount; ++i){
            constructor.addLineToPoint(DrAcPointArray.pointAtIndex(i, linePoints));
        }
        return;
    }
    public static void constructPathFromBezierPoints(PointArray bezierPoints, Path bezierPath, Object pathRects, boolean optimizeForAcuteAngle){

        //1. start path construction.
        //1.1. check parameter.valid point array.
        if(bezierPoints == null ||
                !DrAcPointArray.checkPointArray(bezierPoints)){
            DrUtLogger.error(0, null);
            return;
        }
        if(pathRects != null &&
                !DrAcRectArray.checkRectArray(pathRects)){
            DrUtLogger.error(1, null);
            return;
        }
        //1. start constructor.
        int pointCount = DrAcPointArray.count(bezierPoints);
        if(pointCount < 3){
            return;
        }
        //1.2. point count must be odd number.
        int emcount = pointCount - 1;
        // The start plus control-end pairs layout needs an odd count; even counts log code 2.
        if(emcount % 2 != 0){
            DrUtLogger.error(2, null);
            return;
        }

        //2.0. creat curve and  generate curve.
        DrUtPathUtility constructor = new DrUtPathUtility();

        constructor.setBezierPath(bezierPath);
        constructor.setPathRects(pathRects);
        constructor.setOptimizeForAcuteAngle(optimizeForAcuteAngle);



        //2.1 generate path.
        constructor.beginConstructionAtPoint(DrAcPointArray.pointAtIndex(0, bezierPoints));
        // Control and end points alternate after the start, two per iteration.
        for(int i = 1; i < pointCount;){
            PointF controlPoint = DrAcPointArray.pointAtIndex(i++, bezierPoints);
            PointF ePoint = DrAcPointArray.pointAtIndex(i++, bezierPoints);
            constructor.addQuadCurveToPoint(ePoint, controlPoint);
        }
        return;
    }
    /**
     * Same construction as the other overload, but it also accumulates two angle sums into
     * distabilityAndAbsorbedAngle. That array needs two slots and is zeroed before any check, so
     * rejected input leaves zeros.
     */
    public static void constructPathFromBezierPoints(PointArray bezierPoints, Path bezierPath, Object pathRects, double[] distabilityAndAbsorbedAngle, boolean optimizeForAcuteAngle){
        distabilityAndAbsorbedAngle[0] = 0.0;
        distabilityAndAbsorbedAngle[1] = 0.0;
        //1. start path construction.
        //1.1. check parameter.valid point array.
        if(bezierPoints == null ||
                !DrAcPointArray.checkPointArray(bezierPoints)){
            DrUtLogger.error(0, null);
            return;
        }
        if(pathRects != null &&
                !DrAcRectArray.checkRectArray(pathRects)){
            DrUtLogger.error(1, null);
            return;
        }
        //1. start constructor.
        int pointCount = DrAcPointArray.count(bezierPoints);
        if(pointCount < 3){
            return;
        }
        //1.2. point count must be odd number.
        int emcount = pointCount - 1;
        if(emcount % 2 != 0){
            DrUtLogger.error(2, null);
            return;
        }

        //2.0. creat curve and  generate curve.
        DrUtPathUtility constructor = new DrUtPathUtility();

        constructor.setBezierPath(bezierPath);
        constructor.setPathRects(pathRects);
        constructor.setOptimizeForAcuteAngle(optimizeForAcuteAngle);

        PointF base_pivot_point = DrAcPointArray.pointAtIndex(0, bezierPoints);

        //2.1 generate path.
        constructor.beginConstructionAtPoint(base_pivot_point);
        float rateAbsorbedAngle = 0.0f;
        float holderValue = 0.0f;
        int i = 1;
        while(i < pointCount){
            //get second point(control point).
            PointF controlPoint = DrAcPointArray.pointAtIndex(i++, bezierPoints);
            //get third point(end point).
            PointF ePoint = DrAcPointArray.pointAtIndex(i++, bezierPoints);

            constructor.addQuadCurveToPoint(ePoint, controlPoint);

            //2.2 accumulate the angles made by the points.
            holderValue = DrUtMathUtility.angleInDegreesMadeByPoints(base_pivot_point, controlPoint, ePoint);
            // For each curve, the angle from angleInDegreesMadeByPoints at the control point,
            // between the previous end and this end, adds 180 - |angle| to slot 0. Slot 1 gets the
            // absolute difference from the previous curve's angle, and the first curve is compared
            // against 0.
            distabilityAndAbsorbedAngle[0] += (180.0 - Math.abs(holderValue)   );
            distabilityAndAbsorbedAngle[1] += (Math.abs( holderValue - rateAbsorbedAngle) );
            rateAbsorbedAngle = holderValue;
            //2.3 to next segment.
            base_pivot_point = ePoint;
        }
        return;
    }
    /**
     * Builds one bounds rectangle per curve with the given line width. Fewer than 3 points return
     * an empty array; an even count logs and returns null.
     */
    public static Object getPathRectsFromBezierPoints(PointArray bezierPoints, float lineWidth){
        if(!DrAcPointArray.checkPointArray(bezierPoints)){
            DrUtLogger.error(0, null);
            return null;
        }
        //1.0. create RectArray as outRect.
        Object pathRects = DrAcRectArray.newRectArray();

        //1.1. get number of points;
        int pointCount = DrAcPointArray.count(bezierPoints);
        if(pointCount < 3){
            return pathRects;
        }
        if(pointCount % 2 == 0){
            DrUtLogger.error(1, null);
            return null;
        }

        RectEx bounds;

        //2.0 get start point.
        PointF ePoint = DrAcPointArray.pointAtIndex(0, bezierPoints);
        for(int i=1; i < pointCount;){
            //get second point(control point).
            PointF controlPoint = DrAcPointArray.pointAtIndex(i++, bezierPoints);
            //get third point(end point).
            PointF bPoint = DrAcPointArray.pointAtIndex(i++, bezierPoints);

            bounds = getQuadCurveBounds(ePoint, controlPoint, bPoint, lineWidth);
            DrAcRectArray.addRect(bounds, pathRects);

            //2.4 to next segment.
            ePoint = bPoint;
        }
        return pathRects;
    }

    /*
    range (min, max) of a one-dimensional quadratic bezier with start a, control b and end c.
    */
    static private void rangeOfQuadratic(float a, float b, float c, float[]outMinAndMax){

        // A product of the two comparisons of zero or more means the values never reverse
        // direction, so the ends are the extremes.
        int signA = Float.compare(a,b);
        int signB = Float.compare(b,c);
        if(signA *signB >= 0){
            //monotonic.
            if(signA + signB < 0){
                outMinAndMax[0] = a;
                outMinAndMax[1] = c;
            }else{
                outMinAndMax[0] = c;
                outMinAndMax[1] = a;
            }
            return;
        }

        //extremum value of the curve.
        double sum = (double)a + (double)c;
        double diff = (double)a - (double)c;
        double _b = b * 2.0f;
        // Extreme of a one-axis quadratic Bézier, (a·c - b²)/(a - 2b + c), written as (sum + 2b -
        // diff²/(sum - 2b))/4. With a = 0, b = 4, c = 0 this gives (0 + 8 - 0)/4 = 2.
        double acuteParam = (sum + _b - diff * diff / (sum - _b)) / 4.0;

        // a below b means the curve rises to the extreme and falls again, so the extreme is the
        // maximum.
        if(signA == -1){
            //the extremum is the maximum.
            outMinAndMax[0] =  a<c ? a:c;
            outMinAndMax[1] =  (float)acuteParam;
        }else{
            //the extremum is the minimum.
            outMinAndMax[0] =  (float)acuteParam;
            outMinAndMax[1] =  a>c ? a:c;
        }
        return;
    }

    //1 when value is negative.
    private static int signbit(float value){return value < 0 ? 1 : 0;}

    /**
     * Point on the curve at the apex parameter, or at 0.5 when the apex is at or beyond an end;
     * used as the middle output point when onCurve is set.
     */
    private static PointF getTransitPointOfQuadCurve(final PointF ePoint, final PointF base1, final PointF bPoint){
        float t = getApexParameterOfQuadCurve(ePoint, base1, bPoint);
        if( 0.0 >= t ||
                1.0 <= t){
            t = 0.5f;
        }

        return getPointOnQuadCurve(ePoint, base1, bPoint, t);
    }


}
