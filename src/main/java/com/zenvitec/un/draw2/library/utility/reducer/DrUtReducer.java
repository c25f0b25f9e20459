/*
 * Reduces a raw stroke point array to fewer points plus per-segment bytes with a LineReducer, and
 * can turn that result into Bezier points with a CurveInterpolator. Batch use is setPoints,
 * reducePoints, then updateBezierPoints. Streaming use is beginReducerAtPoint and then addPoint
 * until endFlag, after which addedReducedPointCount and addedBezierPointCount report what the last
 * call produced. Delta and zoom set the time parameters of both helpers, and the helpers are given
 * the backing lists of this object's arrays to write into directly.
 */
package com.zenvitec.un.draw2.library.utility.reducer;

import android.graphics.PointF;

import com.zenvitec.ci.CurveInterpolator;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.List;

public class DrUtReducer {
    /**
     * The factory methods read delta and zoom through this reference, which is the same object as
     * this.
     */
    DrUtReducer self = this;

    private float m_delta;
	private float m_zoom;
	private PointArray m_points;
	private PointArray m_reducedPoints;
	private List<Byte> m_segmentData;
	private PointArray m_bezierPoints;
	private LineReducer m_lineReducer;
	private CurveInterpolator m_curveInterpolator;
	private boolean m_reducerBegan;
	private boolean m_updateBezierPoints;
	
	private int m_addedReducedPointCount;
	private int m_addedBezierPointCount;

	/**
	 * With these defaults both helpers get a time delta of 0 and a scale of 1 until setDelta or
	 * setZoom changes them.
	 */
	public DrUtReducer() {
		m_delta = 0.0f;
		m_zoom = 1.0f;
		
		m_points = null;
		m_reducedPoints = null;
		m_segmentData = null;
		m_bezierPoints = null;

		m_lineReducer = null;
		m_curveInterpolator = null;
	}

	public float delta() {
		return m_delta;
	}

	public void setDelta( final float delta ) {
		// A negative value is logged and ignored, keeping the previous delta; zero is accepted.
		if( delta < 0.0f ) {
			DrUtLogger.error(0, null);
			return;
		}
		m_delta = delta;
	}
	
	public float zoom() {
		return m_zoom;
	}
	
	public void setZoom( final float zoom ) {
		// Zero or negative is rejected and the previous zoom kept, so zoom stays strictly
		// positive.
		if( zoom <= 0.0f ) {
			DrUtLogger.error(0, null);
			return;
		}
		m_zoom = zoom;
	}

	public PointArray points() {
		return m_points;
	}

	public void setPoints( final PointArray points ) {
		// Null clears the array. An array failing checkPointArray is logged and leaves the
		// previous array in place, and the same rule holds for the other two point-array setters.
		if (points == null) {
			m_points = null;
			return;
		}
		
		if( !DrAcPointArray.checkPointArray(points) ) {
			DrUtLogger.error(0, null);
			return;
		}
		
		m_points = points;
	}
	
	public PointArray reducedPoints() {
		return m_reducedPoints;
	}
	
	public void setReducedPoints( final PointArray reducedPoints ) {
		if (reducedPoints == null) {
			m_reducedPoints = null;
			return;
		}
		
		if( !DrAcPointArray.checkPointArray(reducedPoints) ) {
			DrUtLogger.error(0, null);
			return;
		}
		
		m_reducedPoints = reducedPoints;
	}
	
	public List<Byte> segmentData() {
		return m_segmentData;
	}

	public void setSegmentData( final List<Byte> segmentData ) {
		m_segmentData = segmentData;
	}
	
	public PointArray bezierPoints() {
		return m_bezierPoints;
	}
	
	public void setBezierPoints( final PointArray bezierPoints ) {
		if (bezierPoints == null) {
			m_bezierPoints = null;
			return;
		}
		
		if( !DrAcPointArray.checkPointArray(bezierPoints) ) {
			DrUtLogger.error(0, null);
			return;
		}
		
		m_bezierPoints = bezierPoints;
	}
	
	/**
	 * Returns false without touching output when there are no raw points. Otherwise new reduced
	 * and segment containers are assigned, so arrays obtained earlier keep their old contents.
	 */
	public boolean reducePoints() {
		if (this.m_points == null || DrAcPointArray.count(this.m_points) == 0) {
			DrUtLogger.error(0, null);
			return false;
		}
			
		this.m_reducedPoints = DrAcPointArray.newPointArray();
		this.m_segmentData = new ArrayList<Byte>();
		
		LineReducer reducer = this.createLineReducer();
			
		reducer.reducedPoints = this.m_reducedPoints.getBackingStoreList();
		reducer.segmentAttr = this.m_segmentData;
		reducer.reducePoints( this.m_points.getBackingStoreList() );
		
		return true;
	}
	
	public boolean updateBezierPoints() {
		// Needs a non-empty reduction and its segment data, so reducePoints or a streaming session
		// must come first.
		if (this.m_reducedPoints == null || DrAcPointArray.count(this.m_reducedPoints) == 0 || this.m_segmentData == null) {
			DrUtLogger.error(0, null);
			return false;
		}
		
		// Reuses an existing Bezier array by emptying it, so outside references see the new curve.
		if (this.m_bezierPoints != null) {
			DrAcPointArray.removeAllPoints(this.m_bezierPoints);
		} else {
			this.m_bezierPoints = DrAcPointArray.newPointArray();
		}
		
		CurveInterpolator interpolator = this.createCurveInterpolator();
		
		interpolator.bezierPoints = this.m_bezierPoints.getBackingStoreList();
		interpolator.init(this.m_reducedPoints.getBackingStoreList(), this.m_segmentData);
		// Passing true treats the whole reduced input as finished and produces every curve point
		// in one call.
		interpolator.update(true);
		
		return true;
	}
	
	public void beginReducerAtPoint( final PointF point, final boolean updateBezierPoints ) {
		m_reducerBegan = true;
		m_updateBezierPoints = updateBezierPoints;

		// These assignments skip checkPointArray because the arrays are created here.
		this.m_reducedPoints = DrAcPointArray.newPointArray();
		this.m_segmentData = new ArrayList<Byte>();
		this.m_addedReducedPointCount = 0;
		
		this.m_lineReducer = this.createLineReducer();
			
		this.m_lineReducer.reducedPoints = this.m_reducedPoints.getBackingStoreList();
		this.m_lineReducer.segmentAttr = this.m_segmentData;
		this.m_lineReducer.initSequential();
		
		if( this.m_updateBezierPoints == true ) {
			if (this.m_bezierPoints != null) {
				DrAcPointArray.removeAllPoints(this.m_bezierPoints);
			} else {
				this.m_bezierPoints = DrAcPointArray.newPointArray();
			}
				
			this.m_addedBezierPointCount = 0;
			
			this.m_curveInterpolator = this.createCurveInterpolator();
			
			this.m_curveInterpolator.bezierPoints = this.m_bezierPoints.getBackingStoreList();
			// The interpolator is bound to the same reduced list and segment list the line reducer
			// appends to, so update() sees the points added so far.
			this.m_curveInterpolator.init(this.m_reducedPoints.getBackingStoreList(), this.m_segmentData);
		}
			
		this.m_lineReducer.addPoint( point, false );
		if (this.m_points != null) {
			DrAcPointArray.addPoint(point, this.m_points);
		}
	}

	/**
	 * Logs and returns when no session is active, that is before beginReducerAtPoint or after an
	 * endFlag call.
	 */
	public void addPoint( final PointF point, final boolean endFlag ) {
		int savedReducedCount;
		int savedBezierCount;

		if( !m_reducerBegan ) {
			DrUtLogger.error(0, null);
			return;
		}
			
		savedReducedCount = DrAcPointArray.count(this.m_reducedPoints);

		this.m_lineReducer.addPoint( point, endFlag );
			
		// The number of reduced points this call produced, taken from the count before and after:
		// 4 then 6 gives 2.
		this.m_addedReducedPointCount = DrAcPointArray.count(this.m_reducedPoints) - savedReducedCount;
			
		if (this.m_points != null) {
			DrAcPointArray.addPoint(point, this.m_points);
		}
		
		// Curve points are updated only when reduction produced output; otherwise the Bezier count
		// stays at its previous value.
		if( m_addedReducedPointCount != 0  &&  m_updateBezierPoints ) {
			savedBezierCount = DrAcPointArray.count(this.m_bezierPoints);
			
			this.m_curveInterpolator.update(endFlag);
			
			this.m_addedBezierPointCount = DrAcPointArray.count(this.m_bezierPoints) - savedBezierCount;
		
			if( endFlag )
				this.m_reducerBegan = false;
			return;
		}

		if( endFlag )
			m_reducerBegan = false;
	}

	public int addedReducedPointCount() {
		return this.m_addedReducedPointCount;
	}

	public int addedBezierPointCount() {
		return this.m_addedBezierPointCount;
	}
		
	/**
	 * Delta, zoom and the Bezier-update choice survive; only data and session state are reset.
	 */
	public void clear() {
		this.m_points = null;
		this.m_reducedPoints = null;
		this.m_segmentData = null;
		this.m_bezierPoints = null;
	
		this.m_lineReducer = null;
		this.m_curveInterpolator = null;
		this.m_addedReducedPointCount = 0;
		this.m_addedBezierPointCount = 0;
		this.m_reducerBegan = false;
	}

	/**
	 * Builds a reducer with fixed tuning values; only the time fields depend on this object, with
	 * delta 1.5 and zoom 2 giving a time delta of 3.0.
	 */
	LineReducer createLineReducer() {
		LineReducer reducer = null;

		reducer = new LineReducer();
		
		reducer.deltaOfInputTime = self.delta() * self.zoom();
		reducer.scaleOfInputTime = self.zoom();
		reducer.headingNoiseFactor = 2.0;
		reducer.continuousNoiseFactor = 0.0;
		reducer.tailingNoiseFactor = 2.0;
		reducer.linearThreshold = 0.029999999329447746;
		reducer.linearCancelThreshold = 0.029999999329447746;
		reducer.curvedLimitAngle = 67.88999938964844;
		
		reducer.curvePriority = 4.0;
		reducer.minimumLineLength = 0.0;
		
		return reducer;
	}

	/**
	 * The time fields are scaled as in createLineReducer, and the remaining curve settings are
	 * fixed.
	 */
	CurveInterpolator createCurveInterpolator() {
		CurveInterpolator interpolator = new CurveInterpolator();
		
		interpolator.deltaOfInputTime = self.delta() * self.zoom();
		interpolator.scaleOfInputTime = self.zoom();
		interpolator.curvePriority = 4.0;
		interpolator.theta = 75.0;
		interpolator.leaveFactor = 4.0;
		interpolator.eccentricity = 20.0;

		return interpolator;
	}
}
