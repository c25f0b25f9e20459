/*
 * Builds Android Path outlines for a fixed set of example shapes, each fitted to a bounds
 * rectangle, plus the shaft and arrowhead paths of an arrow line. createPathForType dispatches on
 * the example type to one private builder per shape. Each builder either joins the rectangle's
 * edges and midpoints with straight segments, or draws in a design space centred on the origin and
 * maps it into the bounds with a translate-then-scale matrix. constructLineArrowPath turns string
 * keys into a head position and type, draws the shaft, and asks DrUtArrowUtility for the head
 * points of each end; addQuadCurvesToPath then turns those points into line and quadratic
 * segments. No state is kept between calls, and each builder returns a Path it has just created.
 */
package com.zenvitec.un.draw2.library.utility.example;

import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGAffineTransformMakeTranslation;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGPointMake;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGPointZero;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGRectGetHeight;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGRectGetMaxX;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGRectGetMaxY;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGRectGetMidX;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGRectGetMidY;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGRectGetMinX;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGRectGetMinY;
import static com.zenvitec.un.draw2.library.utility.IOSUtil.CGRectGetWidth;
import static com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility.pointOnCircleWithCenterInDegrees;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle.DrStArrowHeadPosition;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle.DrStArrowHeadType;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.arrow.DrUtArrowUtility;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

/** シェイプ見本のパスを作成する
 */
public class DrUtShapeExamples {

    /*
     * Builds the path of the given example shape inside bounds.
     * Unknown types are logged and yield an empty path.
     */
    public static Path createPathForType(DrUtShapeExampleType exampleType, RectEx bounds)
    {
        // Switching on a null enum throws NullPointerException, so exampleType must be non-null; a
        // null bounds is passed straight to the chosen builder.
        switch (exampleType)
        {
            case TRIANGLE_1:
                return pathOfTriangle1WithBounds(bounds);
            case TRIANGLE_2:
                return pathOfTriangle2WithBounds(bounds);
            case RECTANGLE_1:
                return pathOfRectangle1WithBounds(bounds);
            case RECTANGLE_2:
                return pathOfRectangle2WithBounds(bounds);
            case RECTANGLE_3:
                return pathOfRectangle3WithBounds(bounds);
            case CIRCLE_1:
                return pathOfCircle1WithBounds(bounds);
            case CIRCLE_2:
                return pathOfCircle2WithBounds(bounds);
            case CIRCLE_3:
                return pathOfCircle3WithBounds(bounds);
            case BLOCK_ARROW_1:
                return pathOfBlockArrow1WithBounds(bounds);
            case BLOCK_ARROW_2:
                return pathOfBlockArrow2WithBounds(bounds);
            case BLOCK_ARROW_3:
                return pathOfBlockArrow3WithBounds(bounds);
            case STAR_1:
                return pathOfStar1WithBounds(bounds);
            case STAR_2:
                return pathOfStar2WithBounds(bounds);
            case BALLOON_1:
                return pathOfBalloon1WithBounds(bounds);
            case BALLOON_2:
                return pathOfBalloon2WithBounds(bounds);
            case LINE_1:
                return pathOfLine1WithBounds(bounds);
            case LINE_2:
                return pathOfLine2WithBounds(bounds);
            case LINE_3:
                return pathOfLine3WithBounds(bounds);
            case LINE_4:
                return pathOfLine4WithBounds(bounds);
            default:
                // A type with no case is logged and still gets a fresh empty Path, so callers
                // receive a non-null result for every enum value.
                DrUtLogger.error(0, null);
                return new Path();
        }
    }

    /*
     * 矢線シェイプ用パスの作成
     *  $param $inPath 矢線自身を描画するパス(直線)
     *  $param $inStartAccessoryPath 開始点に付ける矢印パス
     *  $param $inEndAccessoryPath 終了点に付ける矢印パス
     *  $param $inFromVertex 始点
     *  $param $inToVertex 終点
     *  $param $inArrowTypeKey 矢線タイプ
     *  $param $inArrowKindKey 矢先種類
     *  $param $inBaseWidth 線幅
     *  $param $inScaleFactor 矢先の大きさ
     */
    public static void constructLineArrowPath(
            Path inPath, Path inStartAccessoryPath, Path inEndAccessoryPath,
            PointF inFromVertex, PointF inToVertex,
            String inArrowTypeKey,
            String inArrowKindKey,
            float inBaseWidth,
            float inScaleFactor)
    {
        // 矢印タイプ
        DrStArrowHeadPosition accessoryPosition = DrStArrowHeadPosition.NONE;
        // The constant is the receiver of equals, so a null or unknown key causes no exception and
        // leaves the position at NONE, which later gives both ends the NONE head type.
        if ("start".equals(inArrowTypeKey))
        {
            accessoryPosition = DrStArrowHeadPosition.START;
        }
        else if ("end".equals(inArrowTypeKey))
        {
            accessoryPosition = DrStArrowHeadPosition.END;
        }
        else if ("both".equals(inArrowTypeKey))
        {
            accessoryPosition = DrStArrowHeadPosition.BOTH;
        }

        // 矢先種類
        DrStArrowHeadType accessoryType = DrStArrowHeadType.NONE;
        // With no head position the kind key is ignored; with a position, only "default" selects
        // HAT, and any other kind keeps the type at NONE.
        if (accessoryPosition != DrStArrowHeadPosition.NONE)
        {
            if ("default".equals(inArrowKindKey))
            {
                accessoryType = DrStArrowHeadType.HAT;
            }
        }

        // 矢線
        if ( inPath != null )
        {
            // The shaft is always one straight segment from inFromVertex to inToVertex, appended
            // to whatever the caller's path already holds; a null inPath skips only the shaft.
            inPath.moveTo(inFromVertex.x, inFromVertex.y);
            inPath.lineTo(inToVertex.x, inToVertex.y);
        }

        // 開始点
        if (inStartAccessoryPath != null)
        {
            // Each end gets its own fresh point array, so the start and end heads never share
            // points.
            PointArray pointArray = DrAcPointArray.newPointArray();

            DrStArrowHeadType headType = DrStArrowHeadType.NONE;

            // The position is tested as a bit set rather than by equality; if the test fails the
            // head type stays NONE, yet the head points are still requested and added to the path.
            if ((accessoryPosition.intValue() & DrStArrowHeadPosition.START.intValue()) != 0)
            {
                headType = accessoryType;
            }

            // The vertices are passed in the reverse order of the end case, so the head is built
            // on the direction running from inToVertex toward inFromVertex.
            DrUtArrowUtility.addHeadPointsToArray(
                    pointArray, inToVertex, inFromVertex, headType
                    , inBaseWidth, inScaleFactor);

            // The current point is placed at infinity, away from any finite head point, so that
            // the first head point is expected to open a new contour with moveTo.
            addQuadCurvesToPath(inStartAccessoryPath, pointArray,
                    CGPointMake(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY));
        }

        // 終了点
        if (inEndAccessoryPath != null)
        {
            PointArray pointArray = DrAcPointArray.newPointArray();

            DrStArrowHeadType headType = DrStArrowHeadType.NONE;

            if ((accessoryPosition.intValue() & DrStArrowHeadPosition.END.intValue()) != 0)
            {
                headType = accessoryType;
            }

            DrUtArrowUtility.addHeadPointsToArray(
                    pointArray, inFromVertex, inToVertex, headType
                    , inBaseWidth, inScaleFactor);

            addQuadCurvesToPath(inEndAccessoryPath, pointArray,
                    CGPointMake(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY));
        }
    }

    private static Path pathOfTriangle1WithBounds(RectEx bounds)
    {
        // Apex at the top middle, base along the bottom edge; bounds (0,0)-(100,80) give (50,0),
        // (100,80), (0,80).
        float midX = CGRectGetMidX(bounds);
        float minX = CGRectGetMinX(bounds);
        float minY = CGRectGetMinY(bounds);
        float maxX = CGRectGetMaxX(bounds);
        float maxY = CGRectGetMaxY(bounds);

        Path path = new Path();

        path.moveTo(midX, minY);
        path.lineTo(maxX, maxY);
        path.lineTo(minX, maxY);
        path.close();

        return path;
    }

    private static Path pathOfTriangle2WithBounds(RectEx bounds)
    {
        float minX = CGRectGetMinX(bounds);
        float minY = CGRectGetMinY(bounds);
        float maxX = CGRectGetMaxX(bounds);
        float maxY = CGRectGetMaxY(bounds);

        Path path = new Path();

        // Right angle at the bottom-left corner, hypotenuse from top-left to bottom-right.
        path.moveTo(minX, minY);
        path.lineTo(maxX, maxY);
        path.lineTo(minX, maxY);
        path.close();

        return path;
    }

    private static Path pathOfRectangle1WithBounds(RectEx bounds)
    {
        float minX = CGRectGetMinX(bounds);
        float minY = CGRectGetMinY(bounds);
        float maxX = CGRectGetMaxX(bounds);
        float maxY = CGRectGetMaxY(bounds);

        Path path = new Path();

        // Clockwise from the top-left corner on screen, where y grows downward.
        path.moveTo(minX, minY);
        path.lineTo(maxX, minY);
        path.lineTo(maxX, maxY);
        path.lineTo(minX, maxY);
        path.close();

        return path;
    }

    private static Path pathOfRectangle2WithBounds(RectEx bounds)
    {
        float adjust = 4;

        // Each corner radius is a quarter of its side, so a 100 x 80 bounds gives radii 25 and 20.
        float cornerRadiusX = CGRectGetWidth(bounds) / adjust;
        float cornerRadiusY = CGRectGetHeight(bounds) / adjust;

        Path path = new Path();

        path.addRoundRect(bounds.getRectF(), cornerRadiusX, cornerRadiusY, Direction.CW);

        return path;
    }

    private static Path pathOfRectangle3WithBounds(RectEx bounds)
    {
        float minX = CGRectGetMinX(bounds);
        float minY = CGRectGetMinY(bounds);
        float maxX = CGRectGetMaxX(bounds);
        float maxY = CGRectGetMaxY(bounds);

        float adjust = 4;

        // The insets are a quarter of each side, so on a 100 x 100 bounds the arms of the cross
        // run from 25 to 75 on both axes.
        float adjustX = CGRectGetWidth(bounds) / adjust;
        float adjustY = CGRectGetHeight(bounds) / adjust;

        float adjustMinX = minX + adjustX;
        float adjustMaxX = maxX - adjustX;

        float adjustMinY = minY + adjustY;
        float adjustMaxY = maxY - adjustY;

        Path path = new Path();

        // Twelve vertices traced from the right arm's lower corner around the cross; every step is
        // horizontal or vertical.
        path.moveTo(maxX, adjustMaxY);
        path.lineTo(adjustMaxX, adjustMaxY);
        path.lineTo(adjustMaxX, maxY);
        path.lineTo(adjustMinX, maxY);
        path.lineTo(adjustMinX, adjustMaxY);
        path.lineTo(minX, adjustMaxY);
        path.lineTo(minX, adjustMinY);
        path.lineTo(adjustMinX, adjustMinY);
        path.lineTo(adjustMinX, minY);
        path.lineTo(adjustMaxX, minY);
        path.lineTo(adjustMaxX, adjustMinY);
        path.lineTo(maxX, adjustMinY);
        path.close();

        return path;
    }

    private static Path pathOfCircle1WithBounds(RectEx bounds)
    {
        Path path = new Path();

        // The oval touches all four sides of the bounds.
        path.addOval(bounds.getRectF(), Direction.CW);

        return path;
    }

    private static Path pathOfCircle2WithBounds(RectEx bounds)
    {
        float midX = CGRectGetMidX(bounds);
        float midY = CGRectGetMidY(bounds);

        Path path = new Path();

        // The arc starts at 0 degrees (3 o'clock) and sweeps 270 degrees clockwise to 12 o'clock;
        // the line to the centre and the close leave the top-right quarter open, giving a
        // three-quarter pie.
        path.addArc(bounds.getRectF(), 0, 270);
        path.lineTo(midX, midY);
        path.close();

        return path;
    }

    private static Path pathOfCircle3WithBounds(RectEx bounds)
    {
        Path path = new Path();
        RectF tempRect = bounds.getRectF();

        // The outer and inner ovals run in opposite directions, so under the default non-zero
        // winding fill the inner oval is a hole, giving a ring.
        path.addOval(tempRect, Direction.CCW);

        float ellipseMargin = 4;

        // The rectangle returned by getRectF is shrunk in place by a quarter of each side at every
        // edge, leaving an inner oval half the size: 100 x 80 becomes 50 x 40.
        tempRect.inset(bounds.width / ellipseMargin, bounds.height / ellipseMargin);
        path.addOval(tempRect, Direction.CW);

        return path;
    }

    private static Path pathOfBlockArrow1WithBounds(RectEx bounds)
    {
        float midX = CGRectGetMidX(bounds);
        float midY = CGRectGetMidY(bounds);
        float minX = CGRectGetMinX(bounds);
        float minY = CGRectGetMinY(bounds);
        float maxX = CGRectGetMaxX(bounds);
        float maxY = CGRectGetMaxY(bounds);

        // The shaft is half the height thick; for a height of 80 it spans y 20 to 60.
        float arrowSplitMargin = CGRectGetHeight(bounds) / 4;

        float arrowSplitMinY = minY + arrowSplitMargin;
        float arrowSplitMaxY = maxY - arrowSplitMargin;

        Path path = new Path();

        // Tip at the middle of the left edge; the head takes the left half and the shaft runs from
        // midX to the right edge.
        path.moveTo(minX, midY);
        path.lineTo(midX, maxY);
        path.lineTo(midX, arrowSplitMaxY);
        path.lineTo(maxX, arrowSplitMaxY);
        path.lineTo(maxX, arrowSplitMinY);
        path.lineTo(midX, arrowSplitMinY);
        path.lineTo(midX, minY);
        path.close();

        return path;
    }

    private static Path pathOfBlockArrow2WithBounds(RectEx bounds)
    {
        float midX = CGRectGetMidX(bounds);
        float midY = CGRectGetMidY(bounds);
        float minX = CGRectGetMinX(bounds);
        float minY = CGRectGetMinY(bounds);
        float maxX = CGRectGetMaxX(bounds);
        float maxY = CGRectGetMaxY(bounds);

        float arrowSplitMargin = CGRectGetHeight(bounds) / 4;

        float arrowSplitMinY = minY + arrowSplitMargin;
        float arrowSplitMaxY = maxY - arrowSplitMargin;

        Path path = new Path();

        // Mirror image of the left arrow: tip at the middle of the right edge, shaft out to the
        // left edge.
        path.moveTo(maxX, midY);
        path.lineTo(midX, maxY);
        path.lineTo(midX, arrowSplitMaxY);
        path.lineTo(minX, arrowSplitMaxY);
        path.lineTo(minX, arrowSplitMinY);
        path.lineTo(midX, arrowSplitMinY);
        path.lineTo(midX, minY);
        path.close();

        return path;
    }

    private static Path pathOfBlockArrow3WithBounds(RectEx bounds)
    {
        float midY = CGRectGetMidY(bounds);
        float minX = CGRectGetMinX(bounds);
        float minY = CGRectGetMinY(bounds);
        float maxX = CGRectGetMaxX(bounds);
        float maxY = CGRectGetMaxY(bounds);

        // Each head takes a third of the width and the shaft the middle third; for x 0 to 90 the
        // heads meet the shaft at 30 and 60.
        float arrowSplitMarginX = CGRectGetWidth(bounds) / 3;
        float arrowSplitMarginY = CGRectGetHeight(bounds) / 4;

        float arrowSplitMinX = minX + arrowSplitMarginX;
        float arrowSplitMaxX = maxX - arrowSplitMarginX;

        float arrowSplitMinY = minY + arrowSplitMarginY;
        float arrowSplitMaxY = maxY - arrowSplitMarginY;

        Path path = new Path();

        // Ten vertices: left tip, lower left barb, lower shaft edge, lower right barb, right tip,
        // then back along the top side.
        path.moveTo(minX, midY);
        path.lineTo(arrowSplitMinX, maxY);
        path.lineTo(arrowSplitMinX, arrowSplitMaxY);
        path.lineTo(arrowSplitMaxX, arrowSplitMaxY);
        path.lineTo(arrowSplitMaxX, maxY);
        path.lineTo(maxX, midY);
        path.lineTo(arrowSplitMaxX, minY);
        path.lineTo(arrowSplitMaxX, arrowSplitMinY);
        path.lineTo(arrowSplitMinX, arrowSplitMinY);
        path.lineTo(arrowSplitMinX, minY);
        path.close();

        return path;
    }

    private static Path pathOfStar1WithBounds(RectEx bounds)
    {
        float midX = CGRectGetMidX(bounds);
        float midY = CGRectGetMidY(bounds);
        float minX = CGRectGetMinX(bounds);
        float minY = CGRectGetMinY(bounds);
        float maxX = CGRectGetMaxX(bounds);
        float maxY = CGRectGetMaxY(bounds);

        Path path = new Path();

        // A four-point diamond whose corners are the midpoints of the four edges.
        path.moveTo(maxX, midY);
        path.lineTo(midX, maxY);
        path.lineTo(minX, midY);
        path.lineTo(midX, minY);
        path.close();

        return path;
    }

    private static Path pathOfStar2WithBounds(RectEx bounds)
    {
        int kStgatPointNum = 5;
        // Ten vertices in all, alternating between the inner and the outer radius.
        int kStarCount = (2 * kStgatPointNum);

        float kR = 50;   // outer radius (star tips)
        float kr = 19.0983f;     // inner radius (star notches)

        // With 10 vertices the step is 36 degrees.
        float kAngleRate = 360.0f / kStarCount;   // degrees between neighbouring vertices

        // The start angle is 90 - 72 = 18 degrees, so inner points fall at 18, 90, 162, 234, 306
        // and tips at 54, 126, 198, 270, 342.
        float kStartingAngle = 90.0f - (2 * kAngleRate);

        int i;

        Path path = new Path();
        Matrix transform = new Matrix();

        // setTranslate followed by preScale scales first and then translates; the design star
        // spans 100 units (twice kR), so with bounds (0,0)-(200,100) the design point (50,0) maps
        // to (200,50).
        if (!IOSUtil.CGRectIsNull(bounds))
        {
            transform.setTranslate(CGRectGetMidX(bounds), CGRectGetMidY(bounds));
            transform.preScale(CGRectGetWidth(bounds) / 100,
                    CGRectGetHeight(bounds) / 100);
        }

        // 内側と外側の頂点を交互に結んでいく
        float angle = kStartingAngle;
        // The first vertex is an inner point; the final inner point lands at 378 degrees, the same
        // as the start, so the close adds no length.
        PointF startPt = pointOnCircleWithCenterInDegrees(CGPointZero, kr, angle);
        path.moveTo(startPt.x, startPt.y);

        for (i = 0; i < kStgatPointNum; ++i)
        {
            angle = angle + kAngleRate;
            PointF pt = pointOnCircleWithCenterInDegrees(CGPointZero, kR, angle);
            path.lineTo(pt.x, pt.y);

            angle = angle + kAngleRate;
            pt = pointOnCircleWithCenterInDegrees(CGPointZero, kr, angle);
            path.lineTo(pt.x, pt.y);
        }

        path.close();

        path.transform(transform);

        return path;
    }

    private static Path pathOfBalloon1WithBounds(RectEx bounds)
    {
        Path path = new Path();

        // The design space spans -25 to 25 on both axes; the arc covers the body and the line to
        // (25,25) draws the tail before the close returns to the arc's start.
        path.addArc(new RectF(-25, -25, 25, 15), 62.6f, 336.1f);
        path.lineTo(25, 25);
        path.close();

        Matrix transform = new Matrix();

        transform.setTranslate(CGRectGetMidX(bounds), CGRectGetMidY(bounds));
        // Dividing by 50 maps that 50-unit design space onto the bounds; unlike the star, the
        // bounds is not checked for null here.
        transform.preScale(CGRectGetWidth(bounds) / 50, CGRectGetHeight(bounds) / 50);

        path.transform(transform);

        return path;
    }

    private static Path pathOfBalloon2WithBounds(RectEx bounds)
    {
        float i30 = 30;
        float i50 = 50;

        Path path = new Path();

        // Drawn in a 100 x 100 design space centred on the origin: the tail runs from its tip at
        // (50,50) up to the body's bottom edge at y 30.
        path.moveTo(i50, i50);
        path.lineTo(13, i30);
        path.lineTo(-40, i30);
        // Each corner is a 90-degree arc of a 20 x 20 oval, so the corner radius is 10 design
        // units. arcTo joins the arc to the current point with a line, and that line forms the
        // straight edges.
        path.arcTo(new RectF(-50, i30 - 20, -30, i30), 90, 90);
        path.lineTo(-50, -40);
        path.arcTo(new RectF(-50, -50, -30, -30), 180, 90);
        path.lineTo(40, -50);
        path.arcTo(new RectF(30, -50, i50, -30), 270, 90);
        path.lineTo(i50, 20);
        path.arcTo(new RectF(30, i30 - 20, i50, i30), 0, 90);
        // Back along the bottom edge to where the tail leaves it and down to the tip, so the
        // outline ends at its start point without a close.
        path.lineTo(33, i30);
        path.lineTo(i50, i50);

        // Translation to the centre plus a scale of size/100 maps the design space exactly onto
        // the bounds.
        Matrix transform = CGAffineTransformMakeTranslation(CGRectGetMidX(bounds), CGRectGetMidY(bounds));
        transform.preScale(bounds.width / 100, bounds.height / 100);

        // pathへ反映
        path.transform(transform);

        return path;
    }

    private static Path pathOfLine1WithBounds(RectEx bounds)
    {
        float midY = CGRectGetMidY(bounds);
        Path path = new Path();

        // A horizontal line across the middle; the four line shapes are left open, so only
        // stroking shows them.
        path.moveTo(CGRectGetMinX(bounds), midY);
        path.lineTo(CGRectGetMaxX(bounds), midY);

        return path;
    }

    private static Path pathOfLine2WithBounds(RectEx bounds)
    {
        float midX = CGRectGetMidX(bounds);
        Path path = new Path();

        // A vertical line down the middle.
        path.moveTo(midX, CGRectGetMinY(bounds));
        path.lineTo(midX, CGRectGetMaxY(bounds));

        return path;
    }

    private static Path pathOfLine3WithBounds(RectEx bounds)
    {
        Path path = new Path();

        // A diagonal from the top-right corner to the bottom-left corner.
        path.moveTo(CGRectGetMaxX(bounds), CGRectGetMinY(bounds));
        path.lineTo(CGRectGetMinX(bounds), CGRectGetMaxY(bounds));

        return path;
    }

    private static Path pathOfLine4WithBounds(RectEx bounds)
    {
        Path path = new Path();

        // A diagonal from the top-left corner to the bottom-right corner.
        path.moveTo(CGRectGetMinX(bounds), CGRectGetMinY(bounds));
        path.lineTo(CGRectGetMaxX(bounds), CGRectGetMaxY(bounds));

        return path;
    }

    private static void addQuadCurvesToPath(Path path, PointArray points , PointF currentPoint)
    {
        // The first point is the start; the rest come in (control, end) pairs.
        // A pair whose control equals its end point becomes a straight line.
        PointF currentP = DrAcPointArray.pointAtIndex(0, points);

        // When checkEquality reports the first point equal to the given current point, no moveTo
        // is issued and the segments continue the path's current contour.
        if (!DrUtMathUtility.checkEquality(currentP, currentPoint, 5))
        {
            path.moveTo(currentP.x, currentP.y);
        }

        // Each pass reads two points and advances i by 2, so the array is expected to hold one
        // start point followed by whole pairs, an odd count.
        int i = 1;

        while (i < DrAcPointArray.count(points))
        {
            PointF p2 = DrAcPointArray.pointAtIndex(i++, points);
            PointF to = DrAcPointArray.pointAtIndex(i++, points);

            // Comparing control and end point lets straight parts of a head be drawn as lines
            // while bent parts become quadratic curves.
            if (DrUtMathUtility.checkEquality(p2, to, 5))
            {
                path.lineTo(to.x, to.y);
            }
            else
            {
                path.quadTo(p2.x, p2.y, to.x, to.y);
            }
        }
    }
}
