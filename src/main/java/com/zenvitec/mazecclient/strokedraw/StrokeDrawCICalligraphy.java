/*
 * Draws a calligraphy stroke as a filled shape. The inherited curve interpolator turns the points
 * into Bezier points, and a calligraphy factory reading that same Bezier list builds an outline
 * from the style's pen angle and rate and the current line width. The factory is created in init,
 * which the superclass constructor calls, so it exists before any draw. Only the DEFAULT paint
 * type is painted; for CUBIC no path is produced and draw returns early.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokePenType;

import java.util.ArrayList;
import java.util.List;

public class StrokeDrawCICalligraphy extends StrokeDrawCIStd {
	
	CalligraphyFactory calligraphyFactory_;
	
	@Override
	protected void init(LineReducer lineReducer, IStrokeStyle strokeStyle) {
		super.init(lineReducer, strokeStyle);
		if (strokeStyle.getPenType() != StrokePenType.CALLIGRAPHY) {
			CmLog.warn("Warning! MMJStrokeDrawCI is a drawer for stroke the pen type of which is calligraphy.");
		}
		// The factory reads the interpolator's bezierPoints list directly, so each interpolator
		// solve feeds the next factory solve. calligraphyFactory_ must keep no field initializer,
		// because one would run after this call from the superclass constructor and replace the
		// factory.
		calligraphyFactory_ = new CalligraphyFactory();
		calligraphyFactory_.init(curveInterpolator_.bezierPoints);
		calligraphyFactory_.degenerateSurface = true;
	}
	
	protected StrokeDrawCICalligraphy(List<PointF> points, List<Byte> segmentAttr, IStrokeStyle strokeStyle, StrokeCIParams ciParams) {
		super(points, segmentAttr, strokeStyle, ciParams);
	}
	
	private void updateCalligraphyProps(){
		calligraphyFactory_.penAngle = strokeStyle_.getCalliAngle();
		calligraphyFactory_.penRate  = strokeStyle_.getCalliRate();
		calligraphyFactory_.penWidth = lineWidth_;
	}

	/*
	 * ret : list holding the default calligraphy path ( null for CUBIC paint type )
	 */
	protected List<Path> pathesForPoints(List<PointF> points) {
		if(points == null || points.size() == 0){
			return null;
		}
		curveInterpolator_.init(points, segmentAttr_);
		curveInterpolator_.solve();
		if(curveInterpolator_.bezierPoints == null || curveInterpolator_.bezierPoints.size() == 0){
			return null;
		}
		
		if(strokeStyle_.getCalliPaintType() == CalligraphyPaintType.CUBIC){
			
			return null;
			
		} else {
			final Path calliPath = getDefaultCalligraphyPath();
			return new ArrayList<Path>(){{ add(calliPath); }};
		}

	}


	public void draw(Context context) {
		List<Path> pathes = pathesForPoints(getPoints());
		if(pathes == null || pathes.size() == 0){
			return;
		}


		// draw default calligraphy path
		if(pathes.size() == 1){
			if(strokeStyle_.getCalliPaintType() == CalligraphyPaintType.DEFAULT){
				Path p = pathes.get(0);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				if (gradationParams_ != null) {
					paint.setStyle(Paint.Style.FILL);
					gradationParams_.applyDrawAttribute(paint);
				} else {
					applyDrawAttribute(paint);
				}
				context.getCanvas().drawPath(p, paint);
			}
		}
	}

	private Path getDefaultCalligraphyPath(){

		// Pen settings are copied from the style and lineWidth_ on every call, so a width set
		// after construction takes effect.
		updateCalligraphyProps();
		calligraphyFactory_.roiReset();
		calligraphyFactory_.solve();
		return calligraphyFactory_.shapes.get(0);
	}
	protected void applyDrawAttribute(Paint p){
		super.applyDrawAttribute(p);
		int color = strokeStyle_.getLineColor();
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
	}
}
