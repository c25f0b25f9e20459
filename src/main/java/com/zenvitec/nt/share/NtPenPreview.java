/*
 * Renders a small preview stroke of a pen style onto a bitmap or canvas. getInstance keeps one
 * shared instance per mMazecUse value. createPenPreview makes a square bitmap and calls
 * drawPenPalettePreviewStrokeImage, which picks a sample point set by pen type and, for fountain
 * pens, by beginRun; each set is built lazily and cached in a field. drawPenPreviewStrokeImage
 * scales from the fixed preview coordinate area to the canvas and runs the points through
 * LineReducer and then Q2bInterpolator with FountainFactory, CurveInterpolator with
 * CalligraphyFactory, or CurveInterpolator alone for a plain quadratic path. The two Paint objects
 * are reused on every call, with color and shader set again before each draw.
 */
package com.zenvitec.nt.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.ci.CurveInterpolator;
import com.zenvitec.ci.FountainFactory;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.ci.Q2bInterpolator;

import java.util.ArrayList;
import java.util.List;

public class NtPenPreview {

    // プレビュー上の座標
    private final int PREVIEW_POINTS_AREA_POINT_WIDTH = 100;
    // プレビュー上の座標の左右端の余白
    private final int PREVIEW_POINTS_AREA_HMARGNIN = 30;
    /**
     * 100 + 30 * 2 = 160 preview units; this serves as both width and height, so a 48-pixel canvas
     * gives 0.3 pixels per unit.
     */
    private final int PREVIEW_POINTS_AREA_WIDTH = PREVIEW_POINTS_AREA_POINT_WIDTH + PREVIEW_POINTS_AREA_HMARGNIN * 2;

    // 以下は万年筆用
    private final int FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH = 250;
    private final int FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN = 75;
    /**
     * 250 + 75 * 2 = 400 preview units, the square area used for fountain-pen previews.
     */
    private final int FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH = FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH + FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN * 2;
    
    /**
     * Each point list stays null until first needed and is then built once and reused; none is
     * ever cleared.
     */
    private List<PointF>    mStandardPreviewPoints = null;
    private List<PointF>    mCalliPreviewPoints = null;
    /**
     * Sets A, B and C each pair 21 points with 21 timestamps at the same indices.
     */
    private List<PointF>    mFountainPreviewPointsA = null;
    private List<Long>      mFountainPreviewTimesA = null;
    private List<PointF>    mFountainPreviewPointsB = null;
    private List<Long>      mFountainPreviewTimesB = null;
    private List<PointF>    mFountainPreviewPointsC = null;
    private List<Long>      mFountainPreviewTimesC = null;

    private Paint mPaintForCurve = null;
    private Paint mPaintForShapes = null;

    
    /**
     * When true, a marker-pen style takes the standard-pen branch and is stroked as a plain line.
     */
    private boolean mMazecUse = false; // マーカーペンを曲線で使っているかどうかのフラグ
    
    private static NtPenPreview instance_;
    
    /**
     * Calling with a different flag replaces the shared instance, which drops its cached point
     * sets; an instance returned earlier keeps working but is no longer the shared one.
     */
    public static NtPenPreview getInstance(boolean mazecUse) {
    	if(instance_ == null || instance_.mMazecUse != mazecUse)
    	{
    		
    		instance_ = new NtPenPreview(mazecUse);
    	}
        return instance_;
    }

    /**
     * The curve paint strokes plain lines; the shape paint fills the outlines produced by the
     * calligraphy and fountain factories.
     */
    private NtPenPreview(boolean mazecUse) {
		mPaintForCurve = new Paint();
		mPaintForCurve.setAntiAlias(true);
		mPaintForCurve.setStyle(Paint.Style.STROKE);
		mPaintForCurve.setStrokeJoin(Paint.Join.ROUND);
		mPaintForCurve.setStrokeCap(Paint.Cap.ROUND);
		mPaintForShapes = new Paint();
		mPaintForShapes.setAntiAlias(true);
		mPaintForShapes.setStyle(Paint.Style.FILL);
		mPaintForShapes.setStrokeJoin(Paint.Join.ROUND);
		mPaintForShapes.setStrokeCap(Paint.Cap.ROUND);
		
		mMazecUse = mazecUse;
	}

	/**
	 * size is the line width in canvas pixels, raised to at least 1; the bitmap side is rate * 2
	 * truncated to int, so rate 24.5 gives 49×49, and a side below 1 makes createBitmap throw.
	 */
	public Bitmap createPenPreview(NtPenStyle style, float size, float rate) {

        float lineWidth = size;
        if (lineWidth < 1.0f) {
            lineWidth = 1.0f;
        }

    	// bitmap を生成して、drawPen関数を呼び出す
        Bitmap bitmap = Bitmap.createBitmap((int)(rate*2), (int)(rate*2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
          
        // 描画
        drawPenPalettePreviewStrokeImage(canvas, style, lineWidth);
                  
        return bitmap;
    }
    
    /**
     * For standard pens, calligraphy pens, fountain pens, and marker pens while mMazecUse is true,
     * a point set is chosen; for any other type points and times stay null and are passed on as
     * they are.
     */
    public void drawPenPalettePreviewStrokeImage(Canvas canvas, NtPenStyle penStyle, float lineWidth) {
        List<PointF> points = null;
        List<Long> times = null;
    	String penType = penStyle.getType();
    	boolean standardPen = penType.equals(NtPenDefs.PENSTYLE.TYPE_STANDARD);
    	boolean calligraPen = penType.equals(NtPenDefs.PENSTYLE.TYPE_CALLIGRAPHY);
    	boolean fountainPen = penType.equals(NtPenDefs.PENSTYLE.TYPE_FOUNTAINPEN);
    	
    	if( mMazecUse && penType.equals(NtPenDefs.PENSTYLE.TYPE_MARKERPEN) ){
    		standardPen = true; // 通常ペンとして処理する
    	}
         
    	if(standardPen){
    		initStandardPreviewPoints();
    		points = mStandardPreviewPoints;
        }
        else if(calligraPen)
        {
    		initCalliPreviewPoints();
    		points = mCalliPreviewPoints;
        }
        else if(fountainPen)
        {
        	// beginRun chooses the sampling: 0.2 or less uses evenly spaced set C, up to 1.0 the
        	// eased set A, and above that the accelerating set B; for example, 0.5 uses A.
        	if (penStyle.beginRun <= 0.2f) {
        		initFountainPreviewPointsC();
        		points = mFountainPreviewPointsC;
        		times = mFountainPreviewTimesC;
        	} else if (penStyle.beginRun <= 1.0f) {
        		initFountainPreviewPointsA();
        		points = mFountainPreviewPointsA;
        		times = mFountainPreviewTimesA;
        	} else {
        		initFountainPreviewPointsB();
        		points = mFountainPreviewPointsB;
        		times = mFountainPreviewTimesB;
        	}
        }
    	
    	// The area is square in both cases, so any stretching comes only from the canvas's own
    	// aspect ratio.
    	int pointsAreaWidth = PREVIEW_POINTS_AREA_WIDTH;
    	int pointsAreaHeight = PREVIEW_POINTS_AREA_WIDTH;
    	if( fountainPen ){
    		pointsAreaWidth = FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH;
    		pointsAreaHeight = FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH;
    	}
    	
    	drawPenPreviewStrokeImage(canvas, penStyle, points, times, pointsAreaWidth, pointsAreaHeight, lineWidth);
    }

    private void drawPenPreviewStrokeImage(Canvas canvas, NtPenStyle penStyle, List<PointF> points, List<Long> times, int pointsAreaWidth, int pointsAreaHeight, float lineWidth)
    {
    	String type = penStyle.getType();
        boolean isCalligraphy = type.equals(NtPenDefs.PENSTYLE.TYPE_CALLIGRAPHY);
        boolean isFountainPen = type.equals(NtPenDefs.PENSTYLE.TYPE_FOUNTAINPEN);

        // 描画用のスケールを生成
        float ppm_x = (float) canvas.getWidth() / pointsAreaWidth;
        float ppm_y = (float) canvas.getHeight() / pointsAreaHeight;
        Matrix matrix = new Matrix();
        matrix.setScale(ppm_x, ppm_y);

        // 線の太さをプレビュー座標系のスケールに合わせる
        lineWidth /= ppm_x;

        List<PointF> ipoints;
        if (isCalligraphy) {
        	ipoints = new ArrayList<PointF>(points.size());
            // penAngle is in degrees; each point is moved by half the nib vector, x by −dx/2 and y
            // by +dy/2, so with angle 0 and width 10 every x moves 5 units left and y is
            // unchanged.
            double angle = penStyle.penAngle * Math.PI / 180.0f;
            double dx = lineWidth * Math.cos(angle), dy = lineWidth * Math.sin(angle);
            int cnt = points.size();
            for (int i = 0; i < cnt; ++i) {
                PointF p = points.get(i);
                PointF q = new PointF((float)(p.x - dx / 2.0), (float)(p.y + dy / 2.0));
                ipoints.add(q);
            }
        } else {
        	ipoints = points;
        }
        
        // The style alpha replaces the alpha of lineColor; 0.5 becomes 127 because the cast
        // truncates.
        int lineA = (int)(penStyle.getLineAlpha()*255);
        int lineCR = penStyle.getLineColor();
        int lineARGB = Color.argb(lineA, Color.red(lineCR), Color.green(lineCR), Color.blue(lineCR));

        // プレビュー描画も奇麗に
        double min_distance = 0.0001f;
        
        LineReducer line_reducer =new LineReducer();

        line_reducer.deltaOfInputTime = min_distance;
        
        // <CmmdtyReducedPoints> 
        line_reducer.reducedPoints =new ArrayList<>();
        // <CmmdtyReducedSegmentAttr>
        line_reducer.segmentAttr =new ArrayList<>();
        
        if (isFountainPen) {
        	// <CmmdtyReducedPenAttr>
        	line_reducer.penAttr =new ArrayList<>();
        	
            line_reducer.deltaOfInputTime = 0;    // 間引きを最小にする

            Q2bInterpolator interpolator = new Q2bInterpolator();

            // The interpolator shares the reducer's lists, so reducePoints must run first and fill
            // them before solve reads them.
            interpolator.reducedPoints = line_reducer.reducedPoints;
            interpolator.segmentAttr   = line_reducer.segmentAttr;
            interpolator.penAttr       = line_reducer.penAttr;

            interpolator.penAttrArray =new ArrayList<>();

            // <BezierPoints>
            interpolator.bezierPoints =new ArrayList<>();

            // The timed overload is used so the fountain pen receives the sample timestamps along
            // with the points.
            line_reducer.reducePoints(ipoints, times );
            interpolator.solve();

            // 万年筆を生成
            FountainFactory factory =new FountainFactory();

            factory.bezierPoints = interpolator.bezierPoints;
            factory.penAttrArray = interpolator.penAttrArray;
            factory.strongCouplingDistance = 5.0f;
            factory.weakCouplingDistance = 20.0f;
            factory.scaleOfInputTime = 0.8f;

            // The check avoids dividing by zero: trans 0.5 gives highDensityFatness 2.0, and trans
            // 0 leaves the field as it is.
            if (penStyle.trans != 0.0f) {
				factory.highDensityFatness = 1.0f/penStyle.trans;
			}
            // ペンスタイルの値を反映させる
            factory.mu = penStyle.getBeginStay();
            factory.mu0= penStyle.getBeginRun();
            factory.nu = penStyle.getTailStay();
            factory.nu0= penStyle.getTailRun();
            factory.omega  = penStyle.getEndStay();
            factory.omega0 = penStyle.getEndRun();
            
            //プレビューで追加ファクターが変化する様にする
            factory.muRate = penStyle.getBeginStayRate();
            factory.muDelta = penStyle.getBeginStayDelta();
            factory.mu0Rate = penStyle.getBeginRunRate();
            factory.mu0Delta = penStyle.getBeginRunDelta();
            
            factory.nuRate = penStyle.getTailStayRate();
            factory.nuDelta = penStyle.getTailStayDelta();
            factory.nu0Rate = penStyle.getTailRunRate();
            factory.nu0Delta = penStyle.getTailRunDelta();
            
            factory.omegaRate = penStyle.getEndStayRate();
            factory.omegaDelta = penStyle.getEndStayDelta();
            factory.omega0Rate = penStyle.getEndRunRate();
            factory.omega0Delta = penStyle.getEndRunDelta();
            
            // The path is built in preview units and then mapped to canvas pixels by the scale
            // matrix.
            factory.penWidth = lineWidth;
            Path path = factory.createPath();
            // A null path means nothing is drawn.
            if (path != null){
            	path.transform(matrix);
            	mPaintForShapes.setColor(lineARGB);
            	// The shader is cleared first because the paint is shared; otherwise a gradient
            	// from an earlier call would stay on it.
            	mPaintForShapes.setShader(null);
            	Shader g = getGradient(penStyle, path);
            	if( g != null ){
            		mPaintForShapes.setShader(g); // グラデーション
            	}
            	canvas.drawPath(path, mPaintForShapes);
            }
        } else {	// 一般線、およびカリグラフィペン
            CurveInterpolator interpolator = new CurveInterpolator();

            interpolator.bezierPoints =new ArrayList<PointF> ();
            interpolator.deltaOfInputTime = 3.0f/4.0f;
            // init receives the reducer's lists before reducePoints fills them, and solve runs
            // only after reducePoints.
            interpolator.init(line_reducer.reducedPoints, line_reducer.segmentAttr);

            line_reducer.reducePoints(ipoints);
            interpolator.solve();

            // solve
            CalligraphyFactory factory = null;	// カリグラフィックスインスタンス
            if (isCalligraphy) {
                factory =new CalligraphyFactory();
                factory.penAngle = penStyle.penAngle;
                factory.penRate = penStyle.penRate;
                // The factory reads the Bezier points that the interpolator produced; penWidth is
                // in preview units.
                factory.init(interpolator.bezierPoints);
                factory.penWidth = lineWidth;
                factory.roiReset();
                factory.roiStart = 0;
                factory.solve();
            }

            if (factory != null) {  // カリグラフィック描画
                List<Path> shapes = factory.shapes;
                // Only the first shape is drawn; when the list is null or empty, nothing is drawn.
                if (shapes != null && shapes.size() > 0) {
                    Path path = shapes.get(0);
                    path.transform(matrix);
                    mPaintForShapes.setColor(lineARGB);
                    mPaintForShapes.setShader(null);
                    Shader g = getGradient(penStyle, path);
                    if( g != null ){
                    	mPaintForShapes.setShader(g); // グラデーション
                    }
                    canvas.drawPath(path, mPaintForShapes);
                }

            } else {    // 一般的な線描画
                // bezierPoints holds a start point followed by pairs of control and end points, so
                // five entries give one moveTo and two quadTo calls; coordinates are scaled here
                // by hand instead of through the matrix.
                PointF p0 = null, cp, ep;
                Path path = new Path();
                int i = 0;
                List<PointF> bezierPoints = interpolator.bezierPoints;
                int n = bezierPoints.size();
                while(i < n) {
                    if (0 == i) {   // 始点座標
                        p0 = bezierPoints.get(i++);
                        path.moveTo(p0.x * ppm_x, p0.y * ppm_y);
                    } else {        // 二次ベジェ制御点、終点座標
                        cp = bezierPoints.get(i++);
                        ep = bezierPoints.get(i++);
                        cp = new PointF(cp.x * ppm_x, cp.y * ppm_y);
                        ep = new PointF(ep.x * ppm_x, ep.y * ppm_y);
                        path.quadTo(cp.x, cp.y, ep.x, ep.y);
                    }
                    
                    if (!mMazecUse){
	                    penStyle.getLineDash();
                    }
                }
                mPaintForCurve.setColor(lineARGB);
                // Converts the width back to pixels: 10 units × 0.3 = 3 px.
                mPaintForCurve.setStrokeWidth(lineWidth * ppm_x);
                canvas.drawPath(path, mPaintForCurve);
            }
        }
    }
    
    /**
     * Returns a shader only when the ink type is gradation; the gradient runs along the path's
     * bounding-box diagonal from the first ink color to the last, with middle colors ignored and
     * CLAMP beyond the ends. It needs at least one color, and with only one, both ends use it.
     */
    private Shader getGradient(NtPenStyle style, Path path) {
		String fillType = style.getInkType();
		if (fillType == null) {
			return null;
		}
		if (!fillType.equals(NtPenDefs.INKSTYLE.TYPE_GRADATION)) {
			return null;
		}

		RectF rect = new RectF();
		// The path has already been transformed at this point, so the bounds and the gradient are
		// in canvas pixels.
		path.computeBounds(rect, false);
		Shader g = null;
		List<Integer> colors = style.getInkColors();
		g = new LinearGradient(rect.left, rect.top,
					rect.right, rect.bottom,
					colors.get(0), colors.get(colors.size() - 1),
					Shader.TileMode.CLAMP); // グラデーション
		return g;
	}

    private void initStandardPreviewPoints() {
       	if (mStandardPreviewPoints != null) {
       		return;
       	}
        // Builds 101 points, i from 0 to 100, on a horizontal line at y = 80 from x = 30 to x =
        // 130; for example, i = 50 gives x = 80.
        List<PointF> pList = new ArrayList<PointF>(PREVIEW_POINTS_AREA_POINT_WIDTH);
        for (int i = 0; i <= PREVIEW_POINTS_AREA_POINT_WIDTH; ++i) {
            double t = (double)i / PREVIEW_POINTS_AREA_POINT_WIDTH;
            float x = (float)(PREVIEW_POINTS_AREA_HMARGNIN + t * PREVIEW_POINTS_AREA_POINT_WIDTH);
            pList.add(new PointF(x, 80.0f));
        }
        mStandardPreviewPoints = pList;
    }

    private void initCalliPreviewPoints() {
        if (mCalliPreviewPoints != null) {
            return;
        }

        // マッピングの準備
        final double ang    = -9.0 * Math.PI / 180.0;
        final double matrix = 0.20;
        final double rad    = ang;
        final double a0     = Math.cos(rad);
        final double a1     = -Math.sin(rad);
        final double a2     = Math.sin(rad);
        final double a3     = Math.cos(rad);

        // Added as an offset rather than multiplied, so the curve is centered at (80, 80), the
        // middle of the 160-unit area.
        final double scale = 80.0;              // この値も適当

        List<PointF> pList = new ArrayList<PointF>(PREVIEW_POINTS_AREA_POINT_WIDTH + 1);
        PointF lastPoint = new PointF(Float.NaN, Float.NaN);
        // i runs from −50 to 49, one full sine period with amplitude 100 × 0.20 = 20; for example,
        // i = −25 gives sin(−π/2) × 20 = −20.
        for (int i = -PREVIEW_POINTS_AREA_POINT_WIDTH / 2; i < PREVIEW_POINTS_AREA_POINT_WIDTH / 2; ++i) {
            double t = (double)i;
            t /= ((double)PREVIEW_POINTS_AREA_POINT_WIDTH / 2.0);
            t  *= Math.PI;
            t   = Math.sin(t);
            t  *= PREVIEW_POINTS_AREA_POINT_WIDTH;
            t  *= matrix;

            float x, y;
            // Rotates (i, t), flips y and offsets both coordinates by 80, so i = 0 maps to (80,
            // 80).
            x = (float)(a0 * i + a1 * t + scale);
            y = (float)(-(a2 * i + a3 * t) + scale); // y 軸を反転する

            // 最後の座標と比べ、長さが 5 以下なら足さない（両端は必ず足す）
            PointF currentPoint = new PointF(x, y);
            // Squared distances are compared to skip a square root; the first point is always
            // added because lastPoint starts as NaN, and i = 49 is kept so the curve reaches its
            // true end.
            if (   i == -PREVIEW_POINTS_AREA_POINT_WIDTH / 2
                || i ==  PREVIEW_POINTS_AREA_POINT_WIDTH / 2 - 1
                || ((currentPoint.x - lastPoint.x) * (currentPoint.x - lastPoint.x) + (currentPoint.y - lastPoint.y) * (currentPoint.y - lastPoint.y)) > 5.0 * 5.0)
            {
                pList.add(currentPoint);
                lastPoint = currentPoint;
            }
        }

        mCalliPreviewPoints = pList;
    }

    /**
     * Makes 21 eased samples: alpha = (sin(πt − π/2) + 1) / 2 rises from 0 to 1, and x = 75 +
     * alpha² × 250; at i = 10, t = 0.5, alpha = 0.5, x = 137.5 and the time is 125 ms.
     */
    private void initFountainPreviewPointsA() {

        if (mFountainPreviewPointsA != null) {
            return;
        }
        final int sampleCount = 20;
        double interval_t = 1.0 / sampleCount;

        // プレビュー用の線を一本生成する
        List<PointF> pList = new ArrayList<PointF>(sampleCount + 1);
        List<Long> tList = new ArrayList<Long>(sampleCount + 1);
        for (int i = 0; i <= sampleCount; ++i) {

            double t = i * interval_t;
            final double ratio = Math.sin(Math.PI * t + -Math.PI / 2.0);
            double alpha = (ratio + 1.0) / 2.0;

            // All points lie at y = 200, the mid-height of the 400-unit area.
            float x = (float)(FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN + alpha * alpha * FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH);
            pList.add(new PointF(x,
                                 200.0f));

            double timeInMs = t * (double)FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH;
            final Long longmilliseconds = (long) (Math.floor(timeInMs));
            tList.add(longmilliseconds);
        }

        mFountainPreviewPointsA = pList;
        mFountainPreviewTimesA = tList;
    }

    /**
     * Spacing grows along the line because x = 75 + t² × 250; at i = 10 this gives x = 137.5,
     * while timestamps stay evenly spaced from 0 to 250.
     */
    private void initFountainPreviewPointsB() {

        if (mFountainPreviewPointsB != null) {
            return;
        }
        final int sampleCount = 20;
        double interval_t = 1.0 / sampleCount;

        // プレビュー用の線を一本生成する
        List<PointF> pList = new ArrayList<PointF>(sampleCount + 1);
        List<Long> tList = new ArrayList<Long>(sampleCount + 1);
        for (int i = 0; i <= sampleCount; ++i) {

            double t = i * interval_t;

            float x = (float)(FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN + t * t * FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH);
            pList.add(new PointF(x,
                                 200.0f));

            double timeInMs = t * (double)FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH;
            final Long longmilliseconds = (long) (Math.floor(timeInMs));
            tList.add(longmilliseconds);
        }

        mFountainPreviewPointsB = pList;
        mFountainPreviewTimesB = tList;
    }


    private void initFountainPreviewPointsC() {

        if (mFountainPreviewPointsC != null) {
            return;
        }
        final int sampleCount = 20;
        double interval_t = 1.0 / sampleCount;

        // プレビュー用の線を一本生成する
        List<PointF> pList = new ArrayList<PointF>(sampleCount + 1);
        List<Long> tList = new ArrayList<Long>(sampleCount + 1);
        for (int i = 0; i <= sampleCount; ++i) {

            // t is already in preview units and also serves as the timestamp; i = 1 gives t =
            // 12.5, x = 87.5 and time 12.
            double t = ((double)i * interval_t) * (double)FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH;

            float x = (float)(FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN + t);
            pList.add(new PointF(x,
                                 200.0f));

            final Long longmilliseconds = (long) (Math.floor(t));
            tList.add(longmilliseconds);
        }

        mFountainPreviewPointsC = pList;
        mFountainPreviewTimesC = tList;
    }
}
