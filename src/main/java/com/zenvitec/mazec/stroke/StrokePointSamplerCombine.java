/*
 * Chains two samplers: every raw point goes to the head sampler, and only the points the head
 * newly appends to its sampling list are passed on to the tail, whose list is the combined result.
 */
package com.zenvitec.mazec.stroke;

import java.util.List;

public class StrokePointSamplerCombine implements StrokePointSampler 
{
	private int	mPointCount = 0;		// 間引かれた後ではない、入力されたそのままのポイント数
	private StrokePointSampler mHeadSampler;
	private StrokePointSampler mTailSampler;

	
	public StrokePointSamplerCombine( StrokePointSampler headSampler, StrokePointSampler tailSampler ) 
	{
		mHeadSampler = headSampler;
		mTailSampler = tailSampler;
	}
		

	@Override
	public void reset()
	{
		mHeadSampler.reset();
		mTailSampler.reset();
		mPointCount = 0;
	}
	
	@Override
	public void addPoint( StrokeTouch touchPoint )
	{
		mPointCount++;
				
		// The sizes before and after addPoint give the index range of points this call appended,
		// which are the ones forwarded.
		int beforeCount	= mHeadSampler.getSamplingPoints().size();
		mHeadSampler.addPoint( touchPoint );
		int afterCount = mHeadSampler.getSamplingPoints().size();
		
		if( beforeCount != afterCount )
		{
			List<StrokeTouch> resultPoints = mHeadSampler.getSamplingPoints();
			for( int i = beforeCount; i < afterCount; i++ )
			{
				mTailSampler.addPoint( resultPoints.get(i) );
			}		
		}
		
	}
	
	
	@Override
	public void endStroke()
	{
		int beforeCount	= mHeadSampler.getSamplingPoints().size();
		// A stroke of a single raw point gets a second point one unit later in x, y and time
		// before the head is ended; beforeCount is read first, so that point is forwarded if the
		// head keeps it.
		if( (beforeCount == 1) && (mPointCount == 1) )
		{
			StrokeTouch touchPoint = mHeadSampler.getSamplingPoints().get(0);
			StrokeTouch touchPoint2 = new StrokeTouch( (touchPoint.x+1),
														(touchPoint.y+1),
														(touchPoint.time+1) );
			mHeadSampler.addPoint( touchPoint2 );
		}
		
		mHeadSampler.endStroke();
		int afterCount = mHeadSampler.getSamplingPoints().size();
		
		if( beforeCount != afterCount )
		{
			List<StrokeTouch> resultPoints = mHeadSampler.getSamplingPoints();
			for( int i = beforeCount; i < afterCount; i++ )
			{
				mTailSampler.addPoint( resultPoints.get(i) );
			}		
		}
		
		// The tail is ended only after all of the head's output has reached it.
		mTailSampler.endStroke();
	}

	@Override
	public List<StrokeTouch> getSamplingPoints()
	{
		return mTailSampler.getSamplingPoints();
	}	
	
}
