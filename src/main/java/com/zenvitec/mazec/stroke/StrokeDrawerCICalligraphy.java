/*
 * Draws calligraphy strokes by handing the base class's Bezier-solved curve to a
 * CalligraphyFactory, which turns it into filled pen shapes. Each incremental update solves again
 * from a few points before the first changed Bezier point and appends the first resulting shape to
 * a live PathShapes. Pen angle and rate come from the attached stroke's style. Pen width comes
 * from the style resolver on each update. drawableForStroke reuses the same machinery to build a
 * separate shape set for a whole stroke.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathShapes;

import java.util.List;

public class StrokeDrawerCICalligraphy extends StrokeDrawerCIStandard {
    private PathShapes mCurShapes;
    private CalligraphyFactory mCalliFactory = null;
    
    public StrokeDrawerCICalligraphy() {
        super(false);
        
        mCalliFactory = new CalligraphyFactory();
        // The factory is given the base interpolator's Bezier point list to solve over.
        mCalliFactory.init(mCurveInterpolator.bezierPoints);
    }
    
    @Override
    public void attachHwStroke(HwStroke hwStroke) {
        super.attachHwStroke(hwStroke);
        
        // Attaching a stroke loads that stroke's pen angle and rate and starts an empty shape set.
        // Detaching clears the shape set.
        if(hwStroke != null) {
            StrokeStyle style = mHwStroke.getStrokeStyle();
            mCalliFactory.penAngle = style.getCalliAngle();
            mCalliFactory.penRate = style.getCalliRate();
            mCurShapes = new PathShapes();
        } else {
            mCurShapes = null;
        }
    }
    
    @Override
    public boolean canDraw(StrokeStyle strokeStyle) {
        return strokeStyle.getPenType() == StrokeConstants.PENTYPE_CALLIGRAPHY;
    }
    
    @Override
    protected void updateCurrrentDrawable(List<PointF> bzPts, int dirtyIdx, RectF outRect, boolean finish) {
        // The base update gets a null rectangle, so this class fills outRect itself from the
        // calligraphy shape.
        super.updateCurrrentDrawable(bzPts, dirtyIdx, null, finish);
        updateCalligraphy(mCurShapes, dirtyIdx,  mHwStroke.getStrokeStyle(), outRect, finish);
    }
    
    private void updateCalligraphy(PathShapes pathShapes, int dirtyIdx, StrokeStyle styles, RectF outRect, boolean finish) {
        // solve the calligraphy shape starting a few bezier points before dirtyIdx
        int idx = dirtyIdx - 3;
        if(idx < 0) idx = 0;
        mCalliFactory.penWidth = mStyleResolver.getAbsoluteLineWidth(styles);
        mCalliFactory.roiReset();
        mCalliFactory.roiStart = idx;    
        mCalliFactory.solve();
        List<Path> paths = mCalliFactory.shapes;
        if(paths.size() > 0) {
            Path calPath = paths.get(0);
            pathShapes.addShape(calPath);
            if(outRect != null) {
                // On finish, a colour whose top alpha byte is nonzero (for example 0x80FF0000)
                // reports the bounds of every shape so far. Any other case reports only the new
                // shape.
                if(finish) {
                    int c = styles.getLineColor(); 
                    boolean hasAlpha = (c & 0xFF000000) != 0;
                    if(hasAlpha) {
                        mCurShapes.getBounds(outRect);
                    } else {
                        calPath.computeBounds(outRect, false);
                    }
                } else {
                    calPath.computeBounds(outRect, false);
                }
            }
        }
    }
    
    @Override
    public Drawable getCurrentDrawable() {
        return mCurShapes;
    }

    @Override
    public Drawable drawableForStroke(HwStroke hwStroke){
        // This replaces the attached stroke and the live shape set, so it also changes what
        // getCurrentDrawable returns. The result is a separate PathShapes solved from index 0.
        attachHwStroke(hwStroke);
        solveCurve(hwStroke);
        PathShapes pshapes = new PathShapes();
        updateCalligraphy(pshapes, 0, hwStroke.getStrokeStyle(), null, true);
        rebindInterpolator();
        
        return pshapes;
    }
}
