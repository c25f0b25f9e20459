/*
 * Feeds stroke points into a LineReducer one step late: each new point pushes the previous one in
 * as a non-end point, and endStroke pushes the held point with the end flag set. In fountain mode
 * the point's time is passed along as well.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;

import com.zenvitec.ci.LineReducer;

import java.util.ArrayList;
import java.util.List;

public class StrokePointSamplerLR implements StrokePointSampler 
{
	private StrokeTouch	mLastPoint;
	private boolean 		mIsFountain = false;
	private LineReducer	mLineReducer;

	
	public StrokePointSamplerLR( LineReducer lineReducer, boolean isFountain ) 
	{
		mLineReducer = lineReducer;
		mIsFountain = isFountain;
		reset();
	}
	

	@Override
	public void reset()
	{
		// initSequential restarts the reducer; the constructor calls reset, so the reducer is
		// ready before the first point.
		mLastPoint = null;
		mLineReducer.initSequential();
	}
	
	@Override
	public void addPoint( StrokeTouch touchPoint )
	{
		if( mLastPoint != null )
		{
			if( mIsFountain )
			{
				mLineReducer.addPoint( mLastPoint.getPoint(), 
									   mLastPoint.time, 
									   false ); 		// endpointは false
			}
			else
			{
				mLineReducer.addPoint( mLastPoint.getPoint(), false );  // endpointは false
			}
		}
		
		mLastPoint = touchPoint;
	}
	
	
	@Override
	public void endStroke()
	{
		if( mLastPoint != null )
		{
			if( mIsFountain )
			{
				mLineReducer.addPoint( mLastPoint.getPoint(), 
									   mLastPoint.time, 
									   true );		// endpointは true
			}
			else
			{
				mLineReducer.addPoint( mLastPoint.getPoint(), true );  	// endpointは true
			}
		}
	}

	
	@Override
	public List<StrokeTouch>	getSamplingPoints()
	{
		List<StrokeTouch> result;
		// Until the reducer has output anything, the held last point, if any, stands in as the
		// only sample; after that the reduced points are returned as new touches with time 0, so
		// timestamps do not survive this sampler.
		if( mLineReducer.reducedPoints.size() == 0 )
		{
			result = new ArrayList<StrokeTouch>();
			if( mLastPoint != null )
			{
				result.add( mLastPoint );
			}
		}
		else
		{
			List<PointF> reduced = mLineReducer.reducedPoints;
			result = new ArrayList<StrokeTouch>( reduced.size() );
			for( PointF p : reduced )
			{
				result.add( new StrokeTouch( p.x, p.y, 0 ) );
			}
		}
		return result;
	}	
	
}
