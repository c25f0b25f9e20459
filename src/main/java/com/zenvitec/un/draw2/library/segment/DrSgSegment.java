package com.zenvitec.un.draw2.library.segment;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;

import java.util.ArrayList;
import java.util.Locale;

/**
 * セグメントクラスです
 */
public class DrSgSegment
{
    /*
     *  M o d e l   P r o p e r t y   K e y
     */
    private static final String MODEL_TYPE                  = "S";
    private static final String MODEL_PROPERTY_TYPE         = "T";
    private static final String MODEL_PROPERTY_POINTS       = "P";
    private static final String MODEL_PROPERTY_IS_VISIBLE   = "V";
    private static final String MODEL_PROPERTY_IS_BOUNDABLE = "B";
    
    /*
     *  M e m b e r  ( A c c e s s o r )
     */
    private IModel m_model;
    private DrSgSegmentType m_type;
    private final PointF m_startPoint = new PointF();
    private final PointF m_endPoint = new PointF();
    private boolean m_hasStartPoint,
                    m_hasEndPoint;
    private final RectEx m_bounds = new RectEx();
    private DrSgSegment m_prevSegment;
    
    /*
     *  M e m b e r
     */
    private boolean m_isVisible,
                    m_isBoundable,
                    m_delayingSettings;
    private PointArray m_points;
    
    
    /*
     *  P U B L I C   E N U M   T Y P E
     */
    public enum  DrSgSegmentType
    {
        NONE,
        LINE,
        CURVE,
        ELLIPSE
    }
    
    
    /*
     *  C o n s t r u c t o r
     */
    public DrSgSegment(IModel model)
    {
        m_model = model;
        
        m_type = DrSgSegmentType.NONE;
        // Float.MAX_VALUE marks a point that is absent. m_hasStartPoint and m_hasEndPoint say
        // whether the stored coordinates are meaningful.
        m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
        m_endPoint.set(m_startPoint);
        m_hasStartPoint  = false;
        m_hasEndPoint    = false;
        // Bounds start as the null rectangle so the first union or check treats the segment as
        // having no extent.
        m_bounds.set(IOSUtil.CGRectNull);
        
        m_isVisible      = true;
        m_isBoundable    = true;
        m_delayingSettings = false;
        
        if(m_model != null)
        {
            m_type = DrSgSegment.getTypeFromModel(m_model);
            m_points  = DrSgSegment.getPointsFromModel(m_model);
            m_isVisible   = DrSgSegment.getIsVisibleFromModel(m_model);
            m_isBoundable = DrSgSegment.getIsBoundableFromModel(m_model);
        }
        // If the model is null or holds no points, an empty array is used instead, so later count
        // and remove calls always have an array to work on.
        if(m_points == null)
        {
            m_points = DrAcPointArray.newPointArray();
        }
        
        // Expected point counts per type. A LINE has 1 point (end only) or 2 points (start, end).
        // A CURVE has 2 points (control, end) or 3 points (start, control, end). An ELLIPSE has 1
        // + 2n points: a start point followed by n control/end pairs. Any other count is treated
        // as corrupt and the segment is reset to NONE.
        switch(m_type)
        {
            case LINE:
            {
                int numOfPoints = DrAcPointArray.count(m_points);
                switch(numOfPoints)
                {
                    case 1:
                    {
                        // set end point
                        m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
                        m_endPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
                        m_hasStartPoint = false;
                        m_hasEndPoint = true;
                        break;
                    }
                    case 2:
                    {
                        m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
                        m_endPoint.set(DrAcPointArray.pointAtIndex(1, m_points));
                        m_hasStartPoint = true;
                        m_hasEndPoint = true;
                        break;
                    }
                    default:
                    {
                        // corrupt model
                        DrUtLogger.error(0, null);
                        this.resetProperties();
                        break;
                    }
                }
                break;
            }
            
            case CURVE:
            {
                int numOfPoints = DrAcPointArray.count(m_points);
                switch(numOfPoints)
                {
                    case 2:
                    {
                        // control point & end point only
                        m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
                        m_endPoint.set(DrAcPointArray.pointAtIndex(1, m_points));
                        m_hasStartPoint = false;
                        m_hasEndPoint = true;
                        break;
                    }
                    case 3:
                    {
                        m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
                        m_endPoint.set(DrAcPointArray.pointAtIndex(2, m_points));
                        m_hasStartPoint = true;
                        m_hasEndPoint = true;
                        break;
                    }
                    default:
                    {
                        // corrupt model
                        DrUtLogger.error(1, null);
                        this.resetProperties();
                        break;
                    }
                }
                break;
            }
            
            case ELLIPSE:
            {
                int numOfPoints = DrAcPointArray.count(m_points);
                // An odd count such as 9 means a start point plus 4 quad curves. An even count,
                // including 0, cannot be split into control/end pairs.
                if(numOfPoints % 2 == 1)
                {
                    m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
                    m_endPoint.set(DrAcPointArray.lastPoint(m_points));
                    m_hasStartPoint = true;
                    m_hasEndPoint = true;
                }
                else
                {
                    // corrupt
                    DrUtLogger.error(2, null);
                    this.resetProperties();
                }
                break;
            }
            default:
            {
                break;
            }
        }
        
        this.updateBounds();
    }
    
    
    /*
     *  G e t t e r   &   S e t t e r
     */
    public IModel model()
    {
        return m_model;
    }
    public DrSgSegmentType type()
    {
        return m_type;
    }
    public PointF startPoint()
    {
        return m_startPoint;
    }
    public PointF endPoint()
    {
        return m_endPoint;
    }
    public boolean hasStartPoint()
    {
        return m_hasStartPoint;
    }
    public boolean hasEndPoint()
    {
        return m_hasEndPoint;
    }
    public RectEx bounds()
    {
        return m_bounds;
    }
    public DrSgSegment prevSegment()
    {
        return m_prevSegment;
    }
    /**
     * Linking a segment can complete a setup that was put off earlier. If
     * setLineToLatestStartPoint or setCurveToLatestStartPointWithControlPoint found no start
     * point, the pending geometry is applied here once the chain offers one.
     */
    public void setPrevSegment(DrSgSegment prevSegment)
    {
        m_prevSegment = prevSegment;
        
        if(m_delayingSettings)
        {
            PointF startPoint = new PointF();

            // If can't find, it means that error
            if(DrSgSegment.checkNearestStartPointFromSegment(m_prevSegment, startPoint) == false)
            {
                // develop error
                DrUtLogger.error(0, null);
                // m_delayingSettings stays true here, so a later call to setPrevSegment can still
                // complete the setup.
                return;
            }
            
            switch(m_type)
            {
                case LINE:
                {
                    this.setLine(startPoint);
                    break;
                }
                case CURVE:
                {
                    // While a curve is pending, m_endPoint holds the control point passed in
                    // earlier, not a real end point. The nearest start point found in the chain is
                    // then used as the curve's end point.
                    this.setCurve(m_endPoint, startPoint);
                    break;
                }
                default:
                {
                    DrUtLogger.error(1, null);
                    return;
                }
            }
            m_delayingSettings = false;
        }
        
        // Bounds of a segment without a start point depend on the previous segment's end point, so
        // they must be recomputed whenever the link changes.
        if(m_hasStartPoint == false)
        {
            // update bounds
            this.updateBounds();
        }
    }
    
    
    /*
     *  P U B L I C   M E T H O D
     */
    // S E T   L I N E
    /**
     * set line from start point to end point
     * @param startPoint point of start
     * @param endPoint   point of end
     */
    public void setLine(PointF startPoint, PointF endPoint)
    {
        m_type = DrSgSegmentType.LINE;
        
        // Every setter clears the array and rewrites it, so the point count always matches the
        // layout its type expects.
        if(DrAcPointArray.count(m_points) > 0)
        {
            DrAcPointArray.removeAllPoints(m_points);
        }
        DrAcPointArray.addPoint(startPoint, m_points);
        DrAcPointArray.addPoint(endPoint, m_points);
        
        m_startPoint.set(startPoint);
        m_endPoint.set(endPoint);

        m_hasStartPoint = true;
        m_hasEndPoint = true;
        
        // update bounds
        this.updateBounds();
        
        // A segment without a model keeps its state in memory only.
        if(m_model != null)
        {
            DrSgSegment.saveTypeToModel(m_model, m_type);
            DrSgSegment.savePointsToModel(m_model, m_points);
        }
        
        // Setting the geometry explicitly cancels any pending deferred setup.
        m_delayingSettings = false;
    }
    
    /**
     * set line to the point <br/>
     * gets start point from previous segment
     * @param endPoint point of end
     */
    public void setLine(PointF endPoint)
    {
        m_type = DrSgSegmentType.LINE;
        
        if(DrAcPointArray.count(m_points) > 0)
        {
            DrAcPointArray.removeAllPoints(m_points);
        }
        DrAcPointArray.addPoint(endPoint, m_points);
        
        m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
        m_endPoint.set(endPoint);
        
        m_hasStartPoint = false;
        m_hasEndPoint = true;
        
        // update bounds
        this.updateBounds();
        
        if(m_model != null)
        {
            DrSgSegment.saveTypeToModel(m_model, m_type);
            DrSgSegment.savePointsToModel(m_model, m_points);
        }
        
        m_delayingSettings = false;
    }
    
    /**
     * if need, use in preparing to sync with previous segment
     */
    public void setLineToLatestStartPoint()
    {
        // A line built from this point has only an end point, taken from the nearest start point
        // up the chain. Its start is then supplied by the previous segment's end point.
        PointF startPoint = new PointF();

        // if can't find, it will be set when segment attached to another segment
        if(DrSgSegment.checkNearestStartPointFromSegment(m_prevSegment, startPoint))
        {
            this.setLine(startPoint);
        }
        else
        {
            // Only the type and the pending flag are stored here. The points stay as they were
            // until setPrevSegment finds a start point.
            m_delayingSettings = true;
            m_type = DrSgSegmentType.LINE;
        }
    }


    // S E T   C U R V E
    /**
     * set curve from start point to end point by way of control point
     * @param startPoint   point of start
     * @param controlPoint point of control
     * @param endPoint     point of end
     */
    public void setCurve(PointF startPoint, PointF controlPoint, PointF endPoint)
    {
        m_type = DrSgSegmentType.CURVE;
        
        if(DrAcPointArray.count(m_points) > 0)
        {
            DrAcPointArray.removeAllPoints(m_points);
        }
        DrAcPointArray.addPoint(startPoint, m_points);
        DrAcPointArray.addPoint(controlPoint, m_points);
        DrAcPointArray.addPoint(endPoint, m_points);
        
        m_startPoint.set(startPoint);
        m_endPoint.set(endPoint);

        m_hasStartPoint = true;
        m_hasEndPoint = true;
        
        // update bounds
        this.updateBounds();
        
        if(m_model != null)
        {
            DrSgSegment.saveTypeToModel(m_model, m_type);
            DrSgSegment.savePointsToModel(m_model, m_points);
        }

        m_delayingSettings = false;
    }
    
    /**
     * set curve to the point by the way of control point<br/>
     * gets start point from previous segment
     * @param controlPoint
     * @param endPoint
     */
    public void setCurve(PointF controlPoint, PointF endPoint)
    {
        m_type = DrSgSegmentType.CURVE;
        
        if(DrAcPointArray.count(m_points) > 0)
        {
            DrAcPointArray.removeAllPoints(m_points);
        }
        DrAcPointArray.addPoint(controlPoint, m_points);
        DrAcPointArray.addPoint(endPoint, m_points);
        
        m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
        m_endPoint.set(endPoint);
        
        m_hasStartPoint = false;
        m_hasEndPoint = true;
        
        // update bounds
        this.updateBounds();
        
        if(m_model != null)
        {
            DrSgSegment.saveTypeToModel(m_model, m_type);
            DrSgSegment.savePointsToModel(m_model, m_points);
        }
        
        m_delayingSettings = false;
    }
    
    /**
     * if need, use in preparing to sync with previous segment
     * @param controlPoint
     */
    public void setCurveToLatestStartPointWithControlPoint(PointF controlPoint)
    {
        PointF startPoint = new PointF();
        
        // if can't find, it will be set when segment attached to another segment
        if(DrSgSegment.checkNearestStartPointFromSegment(m_prevSegment, startPoint))
        {
            this.setCurve(controlPoint, startPoint);
        }
        else
        {
            // The control point is parked in m_endPoint until setPrevSegment can finish the curve.
            // While pending, m_hasEndPoint is not set, so drawing and hit testing skip this
            // segment.
            m_delayingSettings = true;
            m_type = DrSgSegmentType.CURVE;
            m_endPoint.set(controlPoint);
        }
    }
    
    
    // S E T   C I R C L E
    /**
     * set point circle of a given center point and radius
     * @param centerPoint center point of circle
     * @param radius radius of circle
     */
    public void setCircle(PointF centerPoint, float radius)
    {
        // A zero radius is rejected before anything changes, so the segment keeps its previous
        // shape. A negative radius is not checked here.
        if(radius == 0.0)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        m_type = DrSgSegmentType.ELLIPSE;
        
        if(DrAcPointArray.count(m_points) > 0)
        {
            DrAcPointArray.removeAllPoints(m_points);
        }
        DrUtPathUtility.addCirclePointsToArray(m_points, centerPoint, radius);
        
        // The point generator is expected to return a start point plus control/end pairs. An even
        // count resets the segment and returns early, so the model is not updated and still holds
        // the previous shape.
        if(DrAcPointArray.count(m_points) % 2 == 1)
        {
            m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
            m_endPoint.set(DrAcPointArray.lastPoint(m_points));
            m_hasStartPoint = true;
            m_hasEndPoint = true;
        }
        else
        {
            // corrupt
            DrUtLogger.error(1, null);
            this.resetProperties();
            return;
        }
        
        // update bounds
        this.updateBounds();
        
        if(m_model != null)
        {
            DrSgSegment.saveTypeToModel(m_model, m_type);
            DrSgSegment.savePointsToModel(m_model, m_points);
        }
        m_delayingSettings = false;
    }
    
    /**
     * set the arc point circle of a given center point, radius, start angle and end angle<br/>
     * the radianS is designated with degree
     * @param centerPoint center point of arc circle
     * @param radius radius of arc circle
     * @param startAngle degree of start angle
     * @param endAngle degree of end angle
     * @param isClockWise True for clock-wise, False for anti-clock-wise
     */
    public void setCircleArcInDegrees(PointF centerPoint, float radius, float startAngle, float endAngle, boolean isClockWise)
    {
        if(radius == 0.0)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        m_type = DrSgSegmentType.ELLIPSE;
        
        if(DrAcPointArray.count(m_points) > 0)
        {
            DrAcPointArray.removeAllPoints(m_points);
        }
        // Angles are normalized by adjustDegree before the arc points are generated. For example,
        // a value outside the expected degree range is brought back into it first.
        DrUtPathUtility.addCircleArcPointsToArrayInDegrees(
                m_points,
                centerPoint,
                radius,
                DrUtMathUtility.adjustDegree(startAngle),       // adjust angles for algorithm
                DrUtMathUtility.adjustDegree(endAngle),
                isClockWise);
        
        if(DrAcPointArray.count(m_points) % 2 == 1)
        {
            m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
            m_endPoint.set(DrAcPointArray.lastPoint(m_points));
            m_hasStartPoint = true;
            m_hasEndPoint = true;
        }
        else
        {
            // corrupt
            DrUtLogger.error(1, null);
            this.resetProperties();
            return;
        }
        
        // update bounds
        this.updateBounds();
        
        if(m_model != null)
        {
            DrSgSegment.saveTypeToModel(m_model, m_type);
            DrSgSegment.savePointsToModel(m_model, m_points);
        }
        m_delayingSettings = false;
    }
    
    /**
     * set the arc point circle of a given center point, radius, start angle and end angle<br/>
     * the radianS is designated with radian
     * @param centerPoint center point of arc circle
     * @param radius radius of arc circle
     * @param startAngle radian of start angle
     * @param endAngle radian of end angle
     * @param isClockWise True for clock-wise, False for anti-clock-wise
     */
    public void setCircleArcInRadians(PointF centerPoint, float radius, float startAngle, float endAngle, boolean isClockWise)
    {
        // Radians are converted to degrees and passed to the degree version, which does all the
        // work.
        this.setCircleArcInDegrees(
                centerPoint,
                radius,
                DrUtMathUtility.degreeFromRadian(startAngle),
                DrUtMathUtility.degreeFromRadian(endAngle),
                isClockWise);
    }
    
    
    // S E T   E L L I P S E
    /**
     * set point ellipse of a given center point and radius X & Y
     * @param centerPoint center point of a circle
     * @param radiusX radius of axis X for circle
     * @param radiusY radius of axis Y for circle
     */
    public void setEllipse(PointF centerPoint, float radiusX, float radiusY)
    {
        if(radiusX == 0.0 || radiusY == 0.0)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        // Equal radii go through the circle path, which has its own zero check and point
        // generator.
        if(radiusX == radiusY)
        {
            // draw circle
            this.setCircle(centerPoint, radiusX);
        }
        else
        {
            m_type = DrSgSegmentType.ELLIPSE;
            
            if(DrAcPointArray.count(m_points) > 0)
            {
                DrAcPointArray.removeAllPoints(m_points);
            }
            DrUtPathUtility.addEllipsePointsToArray(m_points, centerPoint, radiusX, radiusY);
            
            if(DrAcPointArray.count(m_points) % 2 == 1)
            {
                m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
                m_endPoint.set(DrAcPointArray.lastPoint(m_points));
                m_hasStartPoint = true;
                m_hasEndPoint = true;
            }
            else
            {
                // corrupt
                DrUtLogger.error(1, null);
                this.resetProperties();
                return;
            }
            
            // update bounds
            this.updateBounds();
            
            if(m_model != null)
            {
                DrSgSegment.saveTypeToModel(m_model, m_type);
                DrSgSegment.savePointsToModel(m_model, m_points);
            }
            m_delayingSettings = false;
        }
    }
    
    /**
     * set the arc point ellipse of a given center point, radius X & Y, start angle and end angle<br/>
     * the radianS is designated with degree
     * @param centerPoint center point of arc circle
     * @param radiusX radius of axis X for circle
     * @param radiusY radius of axis Y for circle
     * @param startAngle degree of start angle
     * @param endAngle degree of end angle
     * @param isClockWise True for clock-wise, False for anti-clock-wise
     */
    public void setEllipseArcInDegrees(PointF centerPoint, float radiusX, float radiusY, float startAngle, float endAngle, boolean isClockWise)
    {
        if(radiusX == 0.0 || radiusY == 0.0)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        if(radiusX == radiusY)
        {
            // set arc circle
            this.setCircleArcInDegrees(
                    centerPoint,
                    radiusX,
                    startAngle,
                    endAngle,
                    isClockWise);
        }
        else
        {
            m_type = DrSgSegmentType.ELLIPSE;
            
            if(DrAcPointArray.count(m_points) > 0)
            {
                DrAcPointArray.removeAllPoints(m_points);
            }
            DrUtPathUtility.addEllipseArcPointsToArrayInDegrees(
                    m_points, centerPoint,
                    radiusX,
                    radiusY,
                    DrUtMathUtility.adjustDegree(startAngle),       // adjust angles for algorithm
                    DrUtMathUtility.adjustDegree(endAngle),
                    isClockWise);
            
            if(DrAcPointArray.count(m_points) % 2 == 1)
            {
                m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
                m_endPoint.set(DrAcPointArray.lastPoint(m_points));
                m_hasStartPoint = true;
                m_hasEndPoint = true;
            }
            else
            {
                // corrupt
                DrUtLogger.error(1, null);
                this.resetProperties();
                return;
            }
            
            // update bounds
            this.updateBounds();
            
            if(m_model != null)
            {
                DrSgSegment.saveTypeToModel(m_model, m_type);
                DrSgSegment.savePointsToModel(m_model, m_points);
            }
            m_delayingSettings = false;
        }
    }
    
    /**
     * set the arc point ellipse of a given center point, radius X & Y, start angle and end angle<br/>
     * the radianS is designated with radian
     * @param centerPoint center point of arc circle
     * @param radiusX radius of axis X for circle
     * @param radiusY radius of axis Y for circle
     * @param startAngle radian of start angle
     * @param endAngle radian of end angle
     * @param isClockWise True for clock-wise, False for anti-clock-wise
     */
    public void setEllipseArcInRadians(PointF centerPoint, float radiusX, float radiusY, float startAngle, float endAngle, boolean isClockWise)
    {
        this.setEllipseArcInDegrees(
                centerPoint,
                radiusX,
                radiusY,
                DrUtMathUtility.degreeFromRadian(startAngle),
                DrUtMathUtility.degreeFromRadian(endAngle),
                isClockWise);
    }
    
    
    // A D D   T O   P A T H
    /**
     * add segment points to a path
     * @param path           addressed to get segment quad-curve points
     * @param inOutprevPoint point of previous path point, this will update with current point
     */
    public void addToPath(Path path, PointF inOutprevPoint)
    {
        this.addToPath(
                path,
                IOSUtil.CGAffineTransformIdentity,
                inOutprevPoint);
    }
    
    /**
     * add segment points to the path, applying the given transform matrix
     * @param path           addressed to get segment quad-curve points
     * @param t              applying transform matrix to source point
     * @param inOutprevPoint point of previous path point, assigned pointer will update with current point
     */
    public void addToPath(Path path, Matrix t, PointF inOutprevPoint)
    {
        if(m_isVisible == false)
        {
            return;
        }
        
        if(path == null)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        // Skipping the transform for the identity matrix avoids allocating a new point for every
        // coordinate.
        boolean hasTransform = (IOSUtil.CGAffineTransformIsIdentity(t) == false);
        
        switch(m_type)
        {
            case LINE:
            {
                /* m o v e   t o   s t a r t   p o i n t */
                if(m_hasStartPoint)
                {
                    // normal line
                    if(m_hasEndPoint)
                    {
                        // get start point
                        PointF startPoint = m_startPoint;
                        if(hasTransform)
                        {
                            startPoint = IOSUtil.CGPointApplyAffineTransform(startPoint, t);
                        }
                    
                        // new path invoke moveTo
                        if(path.isEmpty() ||
                           (IOSUtil.isnan(inOutprevPoint.x) == false && IOSUtil.isnan(inOutprevPoint.y) == false &&
                            DrUtMathUtility.checkEquality(inOutprevPoint, startPoint, 5) == false))
                        {
                            path.moveTo(startPoint.x, startPoint.y);
                        }
                        
                        /* l i n e   t o   e n d   p o i n t */
                        PointF endPoint = m_endPoint;
                        if(hasTransform)
                        {
                            endPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, t);
                        }
                        path.lineTo(endPoint.x, endPoint.y);
                        // The caller passes the same point to the next segment, so the next
                        // segment can decide whether it continues this subpath or starts a new
                        // one.
                        inOutprevPoint.set(endPoint);
                    }
                }
                else
                {
                    // segment without start point, continues from the current path point
                    if(m_hasEndPoint)
                    {
                        PointF endPoint = m_endPoint;
                        if(hasTransform)
                        {
                            endPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, t);
                        }
                        path.lineTo(endPoint.x, endPoint.y);
                        inOutprevPoint.set(endPoint);
                    }
                }
                break;
            }
            
            case CURVE:
            {
                /* m o v e   t o   s t a r t   p o i n t */
                if(m_hasStartPoint)
                {
                    // normal curve
                    if(m_hasEndPoint)
                    {
                        // get start point
                        PointF startPoint = m_startPoint;
                        if(hasTransform)
                        {
                            startPoint = IOSUtil.CGPointApplyAffineTransform(startPoint, t);
                        }
                        
                        // new path invoke moveTo
                        if(path.isEmpty() ||
                           (IOSUtil.isnan(inOutprevPoint.x) == false && IOSUtil.isnan(inOutprevPoint.y) == false &&
                            DrUtMathUtility.checkEquality(inOutprevPoint, startPoint, 5) == false))
                        {
                            path.moveTo(startPoint.x, startPoint.y);
                        }
                        
                        /* c u r v e   t o   e n d   p o i n t */
                        PointF endPoint = m_endPoint;
                        PointF controlPoint = DrAcPointArray.pointAtIndex(1, m_points);
                        if(hasTransform)
                        {
                            endPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, t);
                            controlPoint = IOSUtil.CGPointApplyAffineTransform(controlPoint, t);
                        }
                        path.quadTo(controlPoint.x, controlPoint.y,
                                    endPoint.x, endPoint.y);
                        
                        inOutprevPoint.set(endPoint);
                    }
                }
                else
                {
                    // segment without start point, continues from the current path point
                    if(m_hasEndPoint)
                    {
                        PointF endPoint = m_endPoint;
                        // Without a start point the control point is at index 0. With a start
                        // point it is at index 1.
                        PointF controlPoint = DrAcPointArray.pointAtIndex(0, m_points);
                        if(hasTransform)
                        {
                            endPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, t);
                            controlPoint = IOSUtil.CGPointApplyAffineTransform(controlPoint, t);
                        }
                        path.quadTo(controlPoint.x, controlPoint.y,
                                    endPoint.x, endPoint.y);
                        
                        inOutprevPoint.set(endPoint);
                    }
                }
                break;
            }
            
            case ELLIPSE:
            {
                /* m o v e   t o   s t a r t   p o i n t */
                PointF startPoint = m_startPoint;
                if(hasTransform)
                {
                    startPoint = IOSUtil.CGPointApplyAffineTransform(startPoint, t);
                }
                
                // new path invoke moveTo
                if(path.isEmpty() ||
                   (IOSUtil.isnan(inOutprevPoint.x) == false && IOSUtil.isnan(inOutprevPoint.y) == false &&
                    DrUtMathUtility.checkEquality(inOutprevPoint, startPoint, 5) == false))
                {
                    path.moveTo(startPoint.x, startPoint.y);
                }
                
                // create ellipse
                for(int i = 1; i < DrAcPointArray.count(m_points); )
                {
                    /* c u r v e   t o   e n d   p o i n t */
                    PointF controlPoint = DrAcPointArray.pointAtIndex(i, m_points);
                    i++;
                    PointF endPoint = DrAcPointArray.pointAtIndex(i, m_points);
                    i++;
                    
                    if(hasTransform)
                    {
                        controlPoint = IOSUtil.CGPointApplyAffineTransform(controlPoint, t);
                        endPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, t);
                    }
                    
                    path.quadTo(controlPoint.x, controlPoint.y,
                                endPoint.x, endPoint.y);
                    // Each quad curve starts where the previous one ended.
                    startPoint = endPoint;
                }
                
                // last end point becomes the current point
                inOutprevPoint.set(startPoint);
                break;
            }
            
            default:
            {
                break;
            }
        }
    }
    
    
    // A P P L Y   T R A N S F O R M
    /**
     * apply transform matrix to the segment points<br/>
     * The transformed points will be saved to model
     * @param t The pointer of transform matrix
     */
    public void applyTransform(Matrix t)
    {
        // An identity transform returns at once, so the model is not rewritten.
        if(IOSUtil.CGAffineTransformIsIdentity(t))
        {
            // do nothing
            return;
        }
        
        if(DrAcPointArray.count(m_points) > 0)
        {
            DrAcPointArray.applyTransform(t, m_points);
        }
        
        // Start and end points set to Float.MAX_VALUE are left as they are, so they cannot become
        // meaningful coordinates after the transform.
        if(m_hasStartPoint)
        {
            m_startPoint.set(IOSUtil.CGPointApplyAffineTransform(m_startPoint, t));
        }
        if(m_hasEndPoint)
        {
            m_endPoint.set(IOSUtil.CGPointApplyAffineTransform(m_endPoint, t));
        }
        
        // update bounds
        this.updateBounds();
        
        // Only the points are saved, because a transform never changes the type or the flags.
        if(m_model != null)
        {
            DrSgSegment.savePointsToModel(m_model, m_points);
        }
    }
    
    
    // C O P Y   T O   S E G M E N T
    /**
     * copy this segment to another segment
     * @param segment pointer of segment to get copy
     */
    public void copyToSegment(DrSgSegment segment)
    {
        if(segment == null)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        // A pending target cannot be copied point by point, so the target replays the deferred
        // setup against its own previous-segment chain. The target's current points are cleared
        // first by resetProperties.
        if(m_delayingSettings)
        {
            segment.resetProperties();
            
            switch(m_type)
            {
                case LINE:
                {
                    segment.setLineToLatestStartPoint();
                    break;
                }
                case CURVE:
                {
                    segment.setCurveToLatestStartPointWithControlPoint(m_endPoint);
                    break;
                }
                default:
                {
                    DrUtLogger.error(1, null);
                    break;
                }
            }
            return;
        }
        
        // Each flag records one property that actually changed, so only those properties are
        // written to the target's model.
        boolean isChangedType = false,
        isChangedPoints = false,
        isChangedVisible = false,
        isChangedBoundable = false;
        
        if(segment.m_type != m_type)
        {
            segment.m_type = m_type;
            isChangedType = true;
        }
        
        // A new array is made instead of sharing this one, so later edits to either segment cannot
        // change the other.
        if(DrUtMathUtility.checkEquality(segment.m_points, m_points) == false)
        {
            segment.m_points = DrAcPointArray.newPointArrayWithArray(m_points);
            isChangedPoints = true;
        }
        
        segment.m_startPoint.set(m_startPoint);
        segment.m_endPoint.set(m_endPoint);
        
        segment.m_hasStartPoint = m_hasStartPoint;
        segment.m_hasEndPoint   = m_hasEndPoint;
        
        if(segment.m_isVisible != m_isVisible)
        {
            segment.m_isVisible = m_isVisible;
            isChangedVisible = true;
        }
        if(segment.m_isBoundable != m_isBoundable)
        {
            segment.m_isBoundable = m_isBoundable;
            isChangedBoundable = true;
        }
        
        // update bounds
        segment.updateBounds();
        
        // update each properties
        if(segment.m_model != null)
        {
            // Properties that did not change are not saved to the target's model.
            if(isChangedType)       DrSgSegment.saveTypeToModel(segment.m_model, segment.m_type);
            if(isChangedPoints)     DrSgSegment.savePointsToModel(segment.m_model, segment.m_points);
            if(isChangedVisible)    DrSgSegment.saveIsVisibleToModel(segment.m_model, segment.m_isVisible);
            if(isChangedBoundable)  DrSgSegment.saveIsBoundableToModel(segment.m_model, segment.m_isBoundable);
        }
    }
    
    
    // S A V E   T O   M O D E L
    /**
     * save segment info to the designated model
     * @param model pointer of model to get segment info
     */
    public void saveToModel(IModel model)
    {
        if(model == null)
        {
            return;
        }
        
        // Writing is refused unless the model is a valid segment model, so another kind of model
        // is not overwritten with segment keys.
        if(DrAcModel.checkModel(model) == false || DrSgSegment.checkSegmentModel(model) == false)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        DrSgSegment.saveTypeToModel(model, m_type);
        DrSgSegment.savePointsToModel(model, m_points);
        DrSgSegment.saveIsVisibleToModel(model, m_isVisible);
        DrSgSegment.saveIsBoundableToModel(model, m_isBoundable);
    }
    
    // D I S T A N C E   T O   P O I N T
    /**
     * get distance from a given point to the nearest point of the segment line
     * @param point   target point to measure method
     * @param segmentWidth margin subtracted from the distance
     * @return distance to the nearest point, 0.0f if intersecting
     */
    public float distanceToPoint(PointF point, float segmentWidth)
    {
        // An invisible segment returns the largest possible distance, so hit testing never selects
        // it.
        if(m_isVisible == false)
        {
            return Float.MAX_VALUE;
        }
        
        float distance = Float.MAX_VALUE;
        
        switch(m_type)
        {
            case LINE:
            {
                if(m_hasStartPoint)
                {
                    // normal with start point
                    if(m_hasEndPoint)
                    {
                        distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(m_startPoint, m_endPoint, point);
                    }
                }
                else
                {
                    // segment without start point
                    // measure with previous segment end point
                    if(m_hasEndPoint)
                    {
                        if(m_prevSegment != null && m_prevSegment.hasEndPoint())
                        {
                            distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(m_prevSegment.endPoint(), m_endPoint, point);
                        }
                    }
                }
                break;
            }
            
            case CURVE:
            {
                if(m_hasStartPoint)
                {
                    // normal curve
                    if(m_hasEndPoint)
                    {
                        distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(
                                m_startPoint,
                                DrAcPointArray.pointAtIndex(1, m_points),   // control point
                                m_endPoint, point);
                    }
                }
                else
                {
                    // segment without start point
                    // measure with previous segment end point
                    if(m_hasEndPoint)
                    {
                        if(m_prevSegment != null && m_prevSegment.hasEndPoint())
                        {
                            distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(
                                    m_prevSegment.endPoint(),
                                    DrAcPointArray.pointAtIndex(0, m_points),   // control point
                                    m_endPoint, point);
                        }
                    }
                }
                break;
            }
            
            case ELLIPSE:
            {
                PointF startPoint = m_startPoint;
                for(int i = 1; i < DrAcPointArray.count(m_points); )
                {
                    // get control point & end point
                    PointF controlPoint = DrAcPointArray.pointAtIndex(i, m_points);
                    i++;
                    PointF endPoint = DrAcPointArray.pointAtIndex(i, m_points);
                    i++;
                    
                    // measure distance for each quad-curve
                    float curveDist = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(
                            startPoint,
                            controlPoint,
                            endPoint,
                            point);
                    if(distance > curveDist)
                    {
                        distance = curveDist;
                    }
                    
                    // exit if this point is on segment
                    if(distance <= segmentWidth)
                    {
                        // point is on segment
                        return 0.0f;
                    }
                    startPoint = endPoint;
                }
                break;
            }
            
            default:
            {
                break;
            }
        }
        
        // if the far point is a part of segment, consider it's on the segment
        if(distance <= segmentWidth)
        {
            distance = 0.0f;
        }
        else
        {
            // distance to the edge of touchable segment line
            distance -= segmentWidth;
        }
        
        return distance;
    }
    
    
    // D I S T A N C E   T O   S E G M E N T
    /**
     * get distance from a line segment to the segment line
     * @param segmentStart pointer of segment start point to measure method
     * @param segmentEnd pointer of segment end point to measure
     * @param segmentWidth margin subtracted from the distance
     * @return distance to the nearest point of segment line, 0.0f if they're intersecting
     */
    public float distanceToSegment(PointF segmentStart, PointF segmentEnd, float segmentWidth)
    {
        if(m_isVisible == false)
        {
            return Float.MAX_VALUE;
        }
        
        float distance = Float.MAX_VALUE;
        
        // The measurement follows the same per-type rules as distanceToPoint, but against a line
        // segment instead of a point.
        switch(m_type)
        {
            case LINE:
            {
                if(m_hasStartPoint)
                {
                    // normal line
                    if(m_hasEndPoint)
                    {
                        distance = DrUtPathUtility.getDistanceBetweenSegments(
                                m_startPoint, m_endPoint,
                                segmentStart, segmentEnd);
                    }
                }
                else
                {
                    // segment without start point
                    if(m_hasEndPoint)
                    {
                        if(m_prevSegment != null && m_prevSegment.hasEndPoint())
                        {
                            distance = DrUtPathUtility.getDistanceBetweenSegments(
                                    m_prevSegment.endPoint(), m_endPoint,
                                    segmentStart, segmentEnd);
                        }
                    }
                }
                break;
            }
            
            case CURVE:
            {
                if(m_hasStartPoint)
                {
                    // normal curve
                    if(m_hasEndPoint)
                    {
                        distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(
                                m_startPoint,
                                DrAcPointArray.pointAtIndex(1, m_points),   // control point
                                m_endPoint,
                                segmentStart, segmentEnd);
                    }
                }
                else
                {
                    // segment without start point
                    if(m_hasEndPoint)
                    {
                        if(m_prevSegment != null && m_prevSegment.hasEndPoint())
                        {
                            distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(
                                    m_prevSegment.endPoint(),
                                    DrAcPointArray.pointAtIndex(0, m_points),   // control point
                                    m_endPoint,
                                    segmentStart, segmentEnd);
                        }
                    }
                }
                break;
            }
            
            case ELLIPSE:
            {
                PointF startPoint = m_startPoint;
                for(int i = 1; i < DrAcPointArray.count(m_points); )
                {
                    PointF controlPoint = DrAcPointArray.pointAtIndex(i, m_points);
                    i++;
                    PointF endPoint = DrAcPointArray.pointAtIndex(i, m_points);
                    i++;
                    
                    // measure distance for each quad-curve
                    float curveDist = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(
                            startPoint,
                            controlPoint,
                            endPoint,
                            segmentStart, segmentEnd);
                    if(distance > curveDist)
                    {
                        distance = curveDist;
                    }
                    
                    // exit if this point is on segment
                    if(distance <= segmentWidth)
                    {
                        // point is on segment
                        return 0.0f;
                    }
                    startPoint = endPoint;
                }
                break;
            }
            
            default:
            {
                break;
            }
        }
        
        // if the far segment is a part of segment, consider it's on the segment
        if(distance <= segmentWidth)
        {
            distance = 0.0f;
        }
        else
        {
            // distance to the edge of touchable segment line
            distance -= segmentWidth;
        }
        
        return distance;
    }
    
    // G E T   B O U N D S   W I T H   T R A N S F O R M
    /**
     * get bounds of segment applying transform matrix<br/>
     * it calls bounds (rectangle) from edge points
     * @param t address of transform matrix
     * @return segment bounds to get
     */
    public RectEx getBoundsWithTransform(Matrix t)
    {
        RectEx rect = new RectEx();
        return this.getBoundsWithTransform(t, rect);
    }
    
    /**
     * get bounds of segment applying the given transform matrix<br/>
     * it calls bounds (rectangle) from edge points
     * @param t address of transform matrix
     * @param outRect segment bounds will be saved
     * @return segment bounds to get
     */
    public RectEx getBoundsWithTransform(Matrix t, final RectEx outRect)
    {
        // Starting from the null rectangle means a segment with no drawable geometry returns null
        // bounds, not a zero-size rectangle at the origin.
        outRect.set(IOSUtil.CGRectNull);
       
        boolean hasTransform = (IOSUtil.CGAffineTransformIsIdentity(t) == false);
        
        switch(m_type)
        {
            case LINE:
            {
                if(m_hasStartPoint)
                {
                    // normal line
                    if(m_hasEndPoint)
                    {
                        if(hasTransform)
                        {
                            // prepare points
                            PointF boundStartPoint = IOSUtil.CGPointApplyAffineTransform(m_startPoint, t),
                            boundEndPoint = IOSUtil.CGPointApplyAffineTransform(m_endPoint, t);
                            
                            DrUtMathUtility.boundsOfPoints(boundStartPoint, boundEndPoint, outRect);
                        }
                        else
                        {
                            DrUtMathUtility.boundsOfPoints(m_startPoint, m_endPoint, outRect);
                        }
                    }
                }
                else
                {
                    // segment without start point
                    if(m_hasEndPoint)
                    {
                        // Bounds for a segment without a start point cover the previous segment's
                        // end point. If no previous end point is known, the bounds stay null.
                        if(m_prevSegment != null && m_prevSegment.hasEndPoint())
                        {
                            if(hasTransform)
                            {
                                // prepare points
                                PointF boundPrevPoint = IOSUtil.CGPointApplyAffineTransform(m_prevSegment.endPoint(), t),
                                       boundEndPoint = IOSUtil.CGPointApplyAffineTransform(m_endPoint, t);
                                
                                DrUtMathUtility.boundsOfPoints(boundPrevPoint, boundEndPoint, outRect);
                            }
                            else
                            {
                                DrUtMathUtility.boundsOfPoints(m_prevSegment.endPoint(), m_endPoint, outRect);
                            }
                        }
                    }
                }
                break;
            }
            
            case CURVE:
            {
                if(m_hasStartPoint)
                {
                    // normal curve
                    if(m_hasEndPoint)
                    {
                        if(hasTransform)
                        {
                            // prepare points
                            PointF boundStartPoint = IOSUtil.CGPointApplyAffineTransform(m_startPoint, t),
                            boundControlPoint = IOSUtil.CGPointApplyAffineTransform(DrAcPointArray.pointAtIndex(1, m_points), t),
                            boundEndPoint = IOSUtil.CGPointApplyAffineTransform(m_endPoint, t);
                            
                            DrUtPathUtility.getQuadCurveBounds(
                                    boundStartPoint,
                                    boundControlPoint,
                                    boundEndPoint, 0.0f,
                                    outRect);
                        }
                        else
                        {
                            DrUtPathUtility.getQuadCurveBounds(
                                    m_startPoint,
                                    DrAcPointArray.pointAtIndex(1, m_points),
                                    m_endPoint, 0.0f,
                                    outRect);
                        }
                    }
                }
                else
                {
                    // segment without start point
                    if(m_hasEndPoint)
                    {
                        if(m_prevSegment != null && m_prevSegment.hasEndPoint())
                        {
                            if(hasTransform)
                            {
                                // prepare points
                                PointF boundPrevPoint = IOSUtil.CGPointApplyAffineTransform(m_prevSegment.endPoint(), t),
                                boundControlPoint = IOSUtil.CGPointApplyAffineTransform(DrAcPointArray.pointAtIndex(0, m_points), t),
                                boundEndPoint = IOSUtil.CGPointApplyAffineTransform(m_endPoint, t);
                                
                                DrUtPathUtility.getQuadCurveBounds(
                                        boundPrevPoint,
                                        boundControlPoint,
                                        boundEndPoint, 0.0f,
                                        outRect);
                            }
                            else
                            {
                                DrUtPathUtility.getQuadCurveBounds(
                                        m_prevSegment.endPoint(),
                                        DrAcPointArray.pointAtIndex(0, m_points),
                                        m_endPoint, 0.0f, outRect);
                            }
                        }
                    }
                }
                break;
            }
            
            case ELLIPSE:
            {
                // A single scratch rectangle is reused for every curve, and each result is unioned
                // into outRect.
                RectEx curveBounds = new RectEx();
                PointF startPoint = m_startPoint;
                for(int i = 1; i < DrAcPointArray.count(m_points); )
                {
                    PointF controlPoint = DrAcPointArray.pointAtIndex(i, m_points);
                    i++;
                    PointF endPoint = DrAcPointArray.pointAtIndex(i, m_points);
                    i++;
                    
                    if(hasTransform)
                    {
                        // prepare curve points
                        PointF boundStartPoint = IOSUtil.CGPointApplyAffineTransform(startPoint, t),
                        boundControlPoint = IOSUtil.CGPointApplyAffineTransform(controlPoint, t),
                        boundEndPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, t);
                        
                        // union each curve bounds
                        IOSUtil.CGRectUnion(outRect,
                                DrUtPathUtility.getQuadCurveBounds(
                                        boundStartPoint,
                                        boundControlPoint,
                                        boundEndPoint,
                                        0.0f,
                                        curveBounds),
                                outRect);
                    }
                    else
                    {
                        // union each curve bounds
                        IOSUtil.CGRectUnion(outRect,
                                DrUtPathUtility.getQuadCurveBounds(
                                        startPoint,
                                        controlPoint,
                                        endPoint,
                                        0.0f,
                                        curveBounds),
                                outRect);
                    }
                    startPoint = endPoint;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        return outRect;
    }
    
    
    // I S   V I S I B L E
    public boolean isVisible()
    {
        return m_isVisible;
    }
    public void setIsVisible(boolean isVisible)
    {
        // The model is written only when the value actually changes.
        if(m_isVisible == isVisible)
        {
            return;
        }
        
        m_isVisible = isVisible;
        if(m_model != null)
        {
            DrSgSegment.saveIsVisibleToModel(m_model, isVisible);
        }
    }
    
    
    // I S   B O U N D A B L E
    public boolean isBoundable()
    {
        return m_isBoundable;
    }
    public void setIsBoundable(boolean isBoundable)
    {
        if(m_isBoundable == isBoundable)
        {
            return;
        }
        
        m_isBoundable = isBoundable;
        if(m_model != null)
        {
            DrSgSegment.saveIsBoundableToModel(m_model, isBoundable);
        }
    }
    
    
    // D E S T R O Y
    public void destroy()
    {
        // Only the references are dropped. The model object itself is left as it is.
        m_model = null;
        m_prevSegment = null;
    }
    

    /*
     * @----------------------------------------------------------------------------
     *  P U B L I C   S T A T I C   M E T H O D
     * ----------------------------------------------------------------------------@
     */
    /**
     * check segment model
     * @param model
     * @return True if a segment model
     */
    public static boolean checkSegmentModel(IModel model)
    {
        return MODEL_TYPE.equals(DrAcModel.type(model));
    }
    
    // N E W   E M P T Y   S E G M E N T   M O D E L   W C   F A M I L Y
    /**
     * make empty segment model from family
     * @param family target to make segment model
     * @return created segment model
     */
    public static IModel newEmptySegmentModelWithFamily(IModel family)
    {
        IModel model = DrAcModel.newModelWithType(MODEL_TYPE, family);
        if(model == null)
        {
            DrUtLogger.error(0, null);
        }
        return model;
    }
    
    
    // S E G M E N T   W C   F A M I L Y
    /**
     * generate new segment from family
     * @param family target to make segment
     * @return created segment
     */
    public static DrSgSegment newSegmentWithFamily(IModel family)
    {
        IModel model = null;
        if(family != null)
        {
            model = DrSgSegment.newEmptySegmentModelWithFamily(family);
        }
        return new DrSgSegment(model);
    }
    
    
    // C R E A T E   S E G M E N T S   F R O M   B E Z I E R   P O I N T S
    /**
     * create segments from bezier points
     * @param bPoints   list of bezier points to make segment,
     *                  should have odd number of points and have start point & control points at least <br/>
     *                  example. p0:start point / (p1, p2):bezier->end / (p3, p4):bezier->end
     * @param attachPrev True to attach each following segment to the one before it
     * @return list of created segments
     */
    public static ArrayList<DrSgSegment> createSegmentsFromBezierPoints(PointArray bPoints, IModel family, boolean attachPrev)
    {
        if(bPoints == null)
        {
            // nothing to update
            DrUtLogger.error(0, null);
            return null;
        }
        
        if(DrAcPointArray.checkPointArray(bPoints) == false)
        {
            // invalid point array
            DrUtLogger.error(1, null);
            return null;
        }
        
        int count = DrAcPointArray.count(bPoints);
        if(count < 3)
        {
            // corrupt bezier-points, not enough points
            DrUtLogger.error(2, null);
            return null;
        }
        // After the start point is removed, the remaining points must form control/end pairs. For
        // example, 7 points leave 6, which makes 3 segments.
        count--;    // remove start point
        
        if(count % 2 != 0)
        {
            // corrupted bezier-points
            DrUtLogger.error(3, null);
            return null;
        }
        
        // make segments
        ArrayList<DrSgSegment> resultSegments = new ArrayList<DrSgSegment>(count / 2);
        
        PointF startPoint = DrAcPointArray.pointAtIndex(0, bPoints),
               controlPoint,
               endPoint;
        DrSgSegment prevSegment = null;
        
        /* a d d   f i r s t   s e g m e n t */
        controlPoint = DrAcPointArray.pointAtIndex(1, bPoints);
        endPoint     = DrAcPointArray.pointAtIndex(2, bPoints);
        
        prevSegment = DrSgSegment.newSegmentWithFamily(family);
        // A control point within tolerance 5 of its end point has no real curvature, so a straight
        // line is stored instead.
        if(DrUtMathUtility.checkEquality(controlPoint, endPoint, 5))
        {
            // control point == end point -> line
            prevSegment.setLine(startPoint, endPoint);
        }
        else
        {
            // set segment to curve
            prevSegment.setCurve(startPoint, controlPoint, endPoint);
        }
        resultSegments.add(prevSegment);
        
        // add other segments (if there're)
        for(int i = 3; i <= count; )
        {
            controlPoint = DrAcPointArray.pointAtIndex(i, bPoints);
            i++;
            endPoint     = DrAcPointArray.pointAtIndex(i, bPoints);
            i++;
            
            DrSgSegment segment = DrSgSegment.newSegmentWithFamily(family);
            if(DrUtMathUtility.checkEquality(controlPoint, endPoint, 5))
            {
                // control point == end point -> line
                segment.setLine(endPoint);  // off previous end point
            }
            else
            {
                // set segment to curve
                segment.setCurve(controlPoint, endPoint);   // off previous end point
            }
            
            if(attachPrev)
            {
                segment.setPrevSegment(prevSegment);
            }
            
            resultSegments.add(segment);
            prevSegment = segment;
        }
        return resultSegments;
    }
    
    
    // U P D A T E   B O U N D S
    private void updateBounds()
    {
        // Cached bounds are always computed without a transform, in model coordinates.
        this.getBoundsWithTransform(IOSUtil.CGAffineTransformIdentity, m_bounds);
    }
    
    
    // R E S E T   P R O P E R T I E S
    private void resetProperties()
    {
        m_type = DrSgSegmentType.NONE;
        // The points array is cleared but not replaced, so a reset segment still has an empty,
        // usable array.
        DrAcPointArray.removeAllPoints(m_points);
        m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
        m_endPoint.set(m_startPoint);
        m_hasStartPoint = false;
        m_hasEndPoint   = false;
        m_bounds.set(IOSUtil.CGRectNull);
    }
    
    
    /*
     * @----------------------------------------------------------------------------
     *  M O D E L   P R O P E R T Y   M E T H O D
     * ----------------------------------------------------------------------------@
     */
    private static DrSgSegmentType getTypeFromModel(IModel model)
    {
        // When the model has no type property, NONE is returned.
        return DrAcModel.intPropertyForName(MODEL_PROPERTY_TYPE, DrSgSegmentType.NONE, model);
    }
    
    private static PointArray getPointsFromModel(IModel model)
    {
        return DrAcModel.pointArrayPropertyForName(MODEL_PROPERTY_POINTS, model);
    }
    
    private static boolean getIsVisibleFromModel(IModel model)
    {
        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_VISIBLE, true, model);
    }
    
    private static boolean getIsBoundableFromModel(IModel model)
    {
        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_BOUNDABLE, true, model);
    }
    
    private static void saveTypeToModel(IModel model, DrSgSegmentType type)
    {
        switch(type)
        {
            // NONE is stored by removing the key, so an empty model reads back as NONE.
            case NONE:
            {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TYPE, model);
                break;
            }
            default:
            {
                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_TYPE, type, model);
                break;
            }
        }
    }
    
    private static void savePointsToModel(IModel model, PointArray points)
    {
        // An empty or null array removes the key, so an empty model reads back as having no
        // points.
        if(points == null || DrAcPointArray.count(points) == 0)
        {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_POINTS, model);
        }
        else
        {
            DrAcModel.setPointArrayPropertyForName(MODEL_PROPERTY_POINTS, points, model);
        }
    }
    
    private static void saveIsVisibleToModel(IModel model, boolean isVisible)
    {
        // Only the non-default value false is stored. True is stored by removing the key, and the
        // reader's default of true restores it.
        if(isVisible == false)
        {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_VISIBLE, false, model);
        }
        else
        {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_VISIBLE, model);
        }
    }
    
    private static void saveIsBoundableToModel(IModel model, boolean isBoundable)
    {
        if(isBoundable == false)
        {
            // to off
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_BOUNDABLE, false, model);
        }
        else
        {
            // to default (ON)
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_BOUNDABLE, model);
        }
    }
    
    /**
     * Walks back through the previous-segment chain and copies the first real start point it
     * finds. A segment without a start point continues from its predecessor, so several such
     * segments can be chained. It returns false when the chain ends before any start point is
     * found, and the out point is then left untouched.
     */
    private static boolean checkNearestStartPointFromSegment(DrSgSegment segment, PointF outStartPoint)
    {
        while(segment != null)
        {
            if(segment.hasStartPoint())
            {
                outStartPoint.set(segment.startPoint());
                return true;
            }
            segment = segment.prevSegment();
        }
        
        return false;
    }
    
    @Override
    public String toString()
    {
        StringBuilder pointStrBuff = new StringBuilder();
        // count is taken before the format call, so the number shown in the string and the number
        // of points listed always agree.
        int count = m_points.size();
        if(count > 0)
        {
            PointF point = m_points.get(0);
            pointStrBuff.append('(');
            pointStrBuff.append(point.x);
            pointStrBuff.append(", ");
            pointStrBuff.append(point.y);
            pointStrBuff.append(')');
            for(int i = 1; i < count; i++)
            {
                point = m_points.get(i);
                pointStrBuff.append(", (");
                pointStrBuff.append(point.x);
                pointStrBuff.append(", ");
                pointStrBuff.append(point.y);
                pointStrBuff.append(")");
            }
        }
        String boundsStr;
        if(IOSUtil.CGRectIsNull(m_bounds))
        {
            boundsStr = "NULL";
        }
        else
        {
            boundsStr = String.format(Locale.US, "((%g, %g), (%g, %g))", m_bounds.x, m_bounds.y, m_bounds.width, m_bounds.height);
        }
        
        String str = String.format(Locale.US, "<DrSgSegment: 0x%s\n"
                                                         + "  type: %s, visible: %s, boundable: %s\n"
                                                         + "  points(%d): [%s]\n"
                                                         + "  start: %s (%g, %g)\n"
                                                         + "    end: %s (%g, %g)\n"
                                                         + "  bounds: %s\n"
                                                         + ">",
                                           Integer.toHexString(System.identityHashCode(this)),      // self address
                                           m_type.toString(), m_isVisible ? "YES" : "NO", m_isBoundable ? "YES" : "NO",
                                           count, pointStrBuff.toString(),
                                           m_hasStartPoint ? "YES" : "NO ", m_startPoint.x, m_startPoint.y,
                                           m_hasEndPoint   ? "YES" : "NO ", m_endPoint.x,   m_endPoint.y,
                                           boundsStr);
        return str;
    }// (String)toString
}
