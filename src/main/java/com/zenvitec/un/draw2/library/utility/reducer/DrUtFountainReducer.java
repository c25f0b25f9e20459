/*
 * Extends the base reducer with timestamps and pen attribute bytes, driving a LineReducer and a
 * Q2bInterpolator that share the same reduced point list, segment byte list and pen attribute
 * list, so whatever the reducer appends is what the interpolator reads. Streaming use is
 * beginReducerAtPoint followed by addPoint calls until one passes endFlag true. Batch use is
 * reducePoints then updateBezierPoints, which needs the reduced and pen data that reducePoints or
 * a streaming session left behind. When a times list is set, each accepted input point's timestamp
 * is appended to it.
 */
package com.zenvitec.un.draw2.library.utility.reducer;

import android.graphics.PointF;

import com.zenvitec.ci.LineReducer;
import com.zenvitec.ci.Q2bInterpolator;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.List;

public class DrUtFountainReducer extends DrUtReducer {

	/**
	 * Pen attribute bytes written by the line reducer and read by the interpolator; replaced with
	 * a new list on each begin or batch reduce.
	 */
	private List<Byte> m_penAttrData;
	private List<Long> m_times;
	/**
	 * Output list filled by the interpolator and exposed through penAttrArray().
	 */
	private List<Number> m_penAttrArray;
	private Q2bInterpolator m_q2bInterpolator;
	private LineReducer m_lineReducer;
	/**
	 * True between beginReducerAtPoint and the addPoint call carrying endFlag; addPoint does
	 * nothing while it is false.
	 */
	private boolean m_reducerBegan;
	private boolean m_updateBezierPoints;
	private int m_addedReducedPointCount;
	private int m_addedBezierPointCount;

	public List<Byte> penAttrData() {
		return m_penAttrData;
	}

	public void setPenAttrData(List<Byte> penAttrData) {
		m_penAttrData = penAttrData;
	}
	
	public List<Long> times() {
		return m_times;
	}
	
	/**
	 * The list is kept by reference and appended to; begin does not empty it, so timestamps
	 * accumulate onto whatever list was supplied.
	 */
	public void setTimes( List<Long> times ) {
		m_times = times;
	}

	public void beginReducerAtPoint( final PointF point, final boolean updateBezierPoints, final long timestamp ) {
		m_reducerBegan = true;
		m_updateBezierPoints = updateBezierPoints;

		this.setReducedPoints( DrAcPointArray.newPointArray() );
		this.setSegmentData( new ArrayList<Byte>() );
		m_penAttrData   = new ArrayList<Byte>();
		m_penAttrArray  = new ArrayList<Number>();
		m_addedReducedPointCount = 0;

		m_lineReducer = this.createLineReducer();
		// The reducer writes into the backing list of reducedPoints(), which is what lets addPoint
		// measure its output by counting that array.
		m_lineReducer.reducedPoints = this.reducedPoints().getBackingStoreList();
		m_lineReducer.segmentAttr = this.segmentData();
		m_lineReducer.penAttr = m_penAttrData;

		m_lineReducer.initSequential();

		if( m_updateBezierPoints == true ) {
			// An existing Bezier array is emptied in place rather than replaced, so references
			// already held elsewhere see the cleared contents.
			if (this.bezierPoints() != null) {
				DrAcPointArray.removeAllPoints(this.bezierPoints());
			} else {
				this.setBezierPoints( DrAcPointArray.newPointArray() );
			}

			m_addedBezierPointCount = 0;
			
			m_q2bInterpolator = this.createQ2bInterpolator();
			m_q2bInterpolator.reducedPoints = this.reducedPoints().getBackingStoreList();
			
			m_q2bInterpolator.segmentAttr = this.segmentData();
			
			m_q2bInterpolator.penAttr = m_penAttrData;
			m_q2bInterpolator.bezierPoints = this.bezierPoints().getBackingStoreList();
			m_q2bInterpolator.penAttrArray = m_penAttrArray;
		}

		// The first point always goes in with endFlag false; a session cannot end on its opening
		// point.
		m_lineReducer.addPoint( point, timestamp, false );
		if (m_times != null) {
			m_times.add( timestamp );
		}
		// Raw input is recorded only when a points array was set beforehand.
		if (this.points() != null) {
			DrAcPointArray.addPoint(point, this.points());
		}
	}

	public void addPoint( final PointF point, final boolean endFlag, final long timestamp ) {
		if( !m_reducerBegan ) { // 内部エラー
			DrUtLogger.error(0, null);
			return;
		}


		// The count difference gives this call's output: 5 reduced points before and 7 after
		// yields 2.
		int saveReducedPointCount = DrAcPointArray.count(this.reducedPoints());

		m_lineReducer.addPoint( point, timestamp, endFlag );

		if (m_times != null) {
			m_times.add( timestamp );
		}

		m_addedReducedPointCount = (DrAcPointArray.count(this.reducedPoints()) - saveReducedPointCount);

		if (this.points() != null) {
			DrAcPointArray.addPoint(point, this.points());
		}

		// The interpolator runs only when the reducer emitted points, and only when Bezier updates
		// were requested at begin. Otherwise m_addedBezierPointCount keeps its value from the
		// previous call.
		if( m_addedReducedPointCount != 0  &&  m_updateBezierPoints ) {
			int saveBezierPointCount = DrAcPointArray.count(this.bezierPoints());

			m_q2bInterpolator.update(endFlag);

			m_addedBezierPointCount = (DrAcPointArray.count(this.bezierPoints()) - saveBezierPointCount);
			// The session ends on endFlag along both exits of this method.
			if( endFlag )
				m_reducerBegan = false;
			return;
		}

		if( endFlag  )
			m_reducerBegan = false;
	}

	public List<Number> penAttrArray() {
		return m_penAttrArray;
	}

	/**
	 * Rebuilds reduced points, segment data and pen data from the whole raw array, using the
	 * timestamped reducer call when times is non-null. Bezier points and penAttrArray are left as
	 * they were, so updateBezierPoints must follow.
	 */
	public boolean reducePoints(  final List<Long> times  ) {

		if (this.points() == null || DrAcPointArray.count(this.points()) == 0) {
			DrUtLogger.error(0, null);
			return false;  
		}

		this.setReducedPoints( DrAcPointArray.newPointArray() );
		this.setSegmentData(  new ArrayList<Byte>()  );
		m_penAttrData = new ArrayList<Byte>();
		
		LineReducer reducer = this.createLineReducer();
		reducer.reducedPoints = this.reducedPoints().getBackingStoreList();

		reducer.segmentAttr = this.segmentData();
		reducer.penAttr = m_penAttrData;

		if( times!=null ) {
			reducer.reducePoints( this.points().getBackingStoreList(), times );
		} else {
			reducer.reducePoints( this.points().getBackingStoreList() );
		}
		return true;
	}
	
	@Override
	public boolean reducePoints() {
		// Uses the list from setTimes, which may be null and then selects the untimed reduction.
		return reducePoints(m_times);
	}

	/**
	 * Requires reduced points, segment data and pen data from an earlier reduction; solve()
	 * processes all of them at once rather than incrementally.
	 */
	@Override
	public boolean updateBezierPoints() {
		if (this.reducedPoints() == null || DrAcPointArray.count(this.reducedPoints()) == 0 ||
				this.segmentData() == null  ||
				m_penAttrData == null) {
			DrUtLogger.error(0, null);
			return false;
		}

		if (this.bezierPoints() != null) {
			DrAcPointArray.removeAllPoints(this.bezierPoints());

		} else {
			this.setBezierPoints(DrAcPointArray.newPointArray());
		}

		// A fresh list here means a list obtained earlier from penAttrArray() no longer receives
		// output.
		m_penAttrArray = new ArrayList<Number>();
		Q2bInterpolator interpolator = this.createQ2bInterpolator();

		interpolator.reducedPoints = this.reducedPoints().getBackingStoreList();

		interpolator.segmentAttr = this.segmentData();

		interpolator.penAttr = m_penAttrData;
		interpolator.bezierPoints = this.bezierPoints().getBackingStoreList();
		interpolator.penAttrArray = m_penAttrArray;

		interpolator.solve();
		return true;
	}



	@Override
	public int addedReducedPointCount() {
		return m_addedReducedPointCount;
	}

	@Override
	public int addedBezierPointCount() {
		return m_addedBezierPointCount;
	}

	@Override
	public void clear() {
		// m_times is dropped as well, so a later reducePoints() runs untimed unless setTimes is
		// called again.
		m_penAttrData = null;
		m_penAttrArray = null;
		m_q2bInterpolator = null;
		m_lineReducer = null;
		
		m_addedReducedPointCount = 0;
		m_addedBezierPointCount = 0;
		m_reducerBegan = false;
		m_times = null;
		
		super.clear();
	}

	/**
	 * Input time delta is delta times zoom: delta 2 and zoom 1.5 give 3.0.
	 */
	protected Q2bInterpolator createQ2bInterpolator() {
		Q2bInterpolator interpolator = null;

		interpolator = new Q2bInterpolator();

		interpolator.deltaOfInputTime = this.delta() * this.zoom();
		interpolator.scaleOfInputTime = this.zoom();
		
		return interpolator;
	}
}
