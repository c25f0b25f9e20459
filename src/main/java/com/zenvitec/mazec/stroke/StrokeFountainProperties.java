/*
 * Holds nineteen double settings copied from a pen style: trans plus, for each of the begin, end
 * and tail groups, a stay and a run value with their rate and delta. Instances come from the
 * package-private constructor or fountainPropertiesFromPenStyle and have no setters, so fields
 * keep their constructor values. They compare by value through equals and hashCode; clone makes a
 * separate instance with the same values, and isValid reports whether trans is non-zero.
 */
package com.zenvitec.mazec.stroke;

import com.zenvitec.nt.share.NtPenStyle;

public class StrokeFountainProperties 
{
	private double mTrans;
	private double mBeginStay;
	private double mBeginStayRate;
	private double mBeginStayDelta;
	private double mBeginRun;
	private double mBeginRunRate;
	private double mBeginRunDelta;
	private double mEndStay;
	private double mEndStayRate;
	private double mEndStayDelta;
	private double mEndRun;
	private double mEndRunRate;
	private double mEndRunDelta;
	private double mTailStay;
	private double mTailStayRate;
	private double mTailStayDelta;
	private double mTailRun;
	private double mTailRunRate;
	private double mTailRunDelta;

	/**
	 * Package-private, so code outside this package builds instances only through
	 * fountainPropertiesFromPenStyle; arguments are stored as given with no range checks.
	 */
	StrokeFountainProperties( double trans,
            				  double beginStay,
                              double beginStayRate,
                              double beginStayDelta,
                              double beginRun,
                              double beginRunRate,
                              double beginRunDelta,
                              double endStay,
                              double endStayRate,
                              double endStayDelta,
                              double endRun,
                              double endRunRate,
                              double endRunDelta,
                              double tailStay,
                              double tailStayRate,
                              double tailStayDelta,
                              double tailRun,
                              double tailRunRate,
                              double tailRunDelta )
	{
		mTrans          = trans;
		mBeginStay      = beginStay;
		mBeginStayRate  = beginStayRate;
		mBeginStayDelta = beginStayDelta;
		mBeginRun       = beginRun;
		mBeginRunRate   = beginRunRate;
		mBeginRunDelta  = beginRunDelta;
		mEndStay        = endStay;
		mEndStayRate    = endStayRate;
		mEndStayDelta   = endStayDelta;
		mEndRun         = endRun;
		mEndRunRate     = endRunRate;
		mEndRunDelta    = endRunDelta;
		mTailStay       = tailStay;
		mTailStayRate   = tailStayRate;
		mTailStayDelta  = tailStayDelta;
		mTailRun        = tailRun;
		mTailRunRate    = tailRunRate;
		mTailRunDelta   = tailRunDelta;
	}
	
	public double getTrans()
	{
		return mTrans;
	}

	public double getBeginStay()
	{
		return mBeginStay;
	}

	public double getBeginStayRate()
	{
		return mBeginStayRate;
	}

	public double getBeginStayDelta()
	{
		return mBeginStayDelta;
	}

	public double getBeginRun()
	{
		return mBeginRun;
	}

	public double getBeginRunRate()
	{
		return mBeginRunRate;
	}

	public double getBeginRunDelta()
	{
		return mBeginRunDelta;
	}

	public double getEndStay()
	{
		return mEndStay;
	}

	public double getEndStayRate()
	{
		return mEndStayRate;
	}

	public double getEndStayDelta()
	{
		return mEndStayDelta;
	}

	public double getEndRun()
	{
		return mEndRun;
	}

	public double getEndRunRate()
	{
		return mEndRunRate;
	}

	public double getEndRunDelta()
	{
		return mEndRunDelta;
	}

	public double getTailStay()
	{
		return mTailStay;
	}

	public double getTailStayRate()
	{
		return mTailStayRate;
	}

	public double getTailStayDelta()
	{
		return mTailStayDelta;
	}

	public double getTailRun()
	{
		return mTailRun;
	}

	public double getTailRunRate()
	{
		return mTailRunRate;
	}

	public double getTailRunDelta()
	{
		return mTailRunDelta;
	}

	static public StrokeFountainProperties fountainPropertiesFromPenStyle( NtPenStyle penStyle )
	{
		// Reads the nineteen same-named public fields of the pen style in constructor order; a
		// null penStyle fails with a NullPointerException on the first field read.
		return new StrokeFountainProperties(	
				penStyle.trans,
				penStyle.beginStay,
				penStyle.beginStayRate,
				penStyle.beginStayDelta,
				penStyle.beginRun,
				penStyle.beginRunRate,
				penStyle.beginRunDelta,
				penStyle.endStay,
				penStyle.endStayRate,
				penStyle.endStayDelta,
				penStyle.endRun,
				penStyle.endRunRate,
				penStyle.endRunDelta,
				penStyle.tailStay,
				penStyle.tailStayRate,
				penStyle.tailStayDelta,
				penStyle.tailRun,
				penStyle.tailRunRate,
				penStyle.tailRunDelta );
	}

	@Override
	public boolean equals( Object o )
	{
		// Anything that is not a StrokeFountainProperties, null included, is unequal; otherwise
		// the private overload compares the fields.
		if( !( o instanceof StrokeFountainProperties ) )
		{
			return false;
		}
		
		return equals( (StrokeFountainProperties)o );
	}
	
	private boolean equals( StrokeFountainProperties anObject )
	{
		if( this == anObject )
		{
            return true;
        }
		if( anObject != null )
		{
			// Exact double comparison: 0.0 and -0.0 match, while a NaN field makes the object
			// unequal to any other instance, even one holding the same values, so only the
			// identity check above makes it equal to itself.
			return !( ( mTrans != anObject.mTrans )
					|| ( mBeginStay != anObject.mBeginStay )
					|| ( mBeginStayRate != anObject.mBeginStayRate )
					|| ( mBeginStayDelta != anObject.mBeginStayDelta )
					|| ( mBeginRun != anObject.mBeginRun )
					|| ( mBeginRunRate != anObject.mBeginRunRate )
					|| ( mBeginRunDelta != anObject.mBeginRunDelta )
					|| ( mEndStay != anObject.mEndStay )
					|| ( mEndStayRate != anObject.mEndStayRate )
					|| ( mEndStayDelta != anObject.mEndStayDelta )
					|| ( mEndRun != anObject.mEndRun )
					|| ( mEndRunRate != anObject.mEndRunRate )
					|| ( mEndRunDelta != anObject.mEndRunDelta )
					|| ( mTailStay != anObject.mTailStay )
					|| ( mTailStayRate != anObject.mTailStayRate )
					|| ( mTailStayDelta != anObject.mTailStayDelta )
					|| ( mTailRun != anObject.mTailRun )
					|| ( mTailRunRate != anObject.mTailRunRate )
					|| ( mTailRunDelta != anObject.mTailRunDelta ) );
		}
				
		// Reached only for a null argument, which the public equals already turns away through
		// instanceof.
		return false;
	}
	
	@Override
	public int hashCode()
    {
        // Each non-Delta field is scaled by 256 and truncated, each Delta field is truncated as
        // is, every term is taken mod 256 and all terms are ORed. Example: trans 0.5 gives 128 and
        // a delta of 300 gives 44; whole units of a scaled field vanish (1.0 gives 0), and a
        // negative term such as -0.25 gives -64, whose sign bits carry into the result. Equal
        // objects still hash alike because each term depends only on its field value.
        return ( (int)(mTrans*256.0)%256 ) | 
        		( (int)(mBeginStay*256.0)%256 ) |
        		( (int)(mBeginStayRate*256.0)%256 ) |
        		( (int)mBeginStayDelta%256 ) |
        		( (int)(mBeginRun*256.0)%256 ) |
        		( (int)(mBeginRunRate*256.0)%256 ) |
        		( (int)mBeginRunDelta%256 ) |
        		( (int)(mEndStay*256.0)%256 ) |
        		( (int)(mEndStayRate*256.0)%256 ) |
        		( (int)mEndStayDelta%256 ) |
        		( (int)(mEndRun*256.0)%256 ) |
        		( (int)(mEndRunRate*256.0)%256 ) |
        		( (int)mEndRunDelta%256 ) |
        		( (int)(mTailStay*256.0)%256 ) |
        		( (int)(mTailStayRate*256.0)%256 ) |
        		( (int)mTailStayDelta%256 ) |
        		( (int)(mTailRun*256.0)%256 ) |
        		( (int)(mTailRunRate*256.0)%256 ) |
        		( (int)mTailRunDelta%256 );
    }

	@Override
	public StrokeFountainProperties clone()
	{
		// Builds the copy through the constructor rather than Object.clone, so no
		// CloneNotSupportedException can arise here.
		return new StrokeFountainProperties( 	
				 mTrans,
				 mBeginStay,
                 mBeginStayRate,
                 mBeginStayDelta,
                 mBeginRun,
                 mBeginRunRate,
                 mBeginRunDelta,	
                 mEndStay,
                 mEndStayRate,
                 mEndStayDelta,
                 mEndRun,
                 mEndRunRate,
                 mEndRunDelta,
                 mTailStay,
                 mTailStayRate,
                 mTailStayDelta,
                 mTailRun,
                 mTailRunRate,
                 mTailRunDelta );
	}
	
	public boolean isValid()
	{
		// Only trans decides validity; every other field may hold any value, zero included.
		return ( mTrans != 0 );
	}
	
	@Override
	public String toString()
	{
		// Entries are joined with no separator, each with three decimals, for example
		// "trans:0.500beginStay:1.000"; the prefix prints getClass() as "class" followed by the
		// full class name.
		return String.format( "[%s] ", getClass() ) +
				String.format( "trans:%.03f"			, mTrans ) + 
				String.format( "beginStay:%.03f"		, mBeginStay ) + 
				String.format( "beginStayRate:%.03f"	, mBeginStayRate ) + 
				String.format( "beginStayDelta:%.03f"	, mBeginStayDelta ) +
				String.format( "beginRun:%.03f"			, mBeginRun ) +
				String.format( "beginRunRate:%.03f"		, mBeginRunRate ) +
				String.format( "beginRunDelta:%.03f"	, mBeginRunDelta ) +
				String.format( "endStay:%.03f"			, mEndStay ) +
				String.format( "endStayRate:%.03f"		, mEndStayRate ) +
				String.format( "endStayDelta:%.03f"		, mEndStayDelta ) +
				String.format( "endRun:%.03f"			, mEndRun ) +
				String.format( "endRunRate:%.03f"		, mEndRunRate ) +
				String.format( "endRunDelta:%.03f"		, mEndRunDelta ) +
				String.format( "tailStay:%.03f"			, mTailStay ) +
				String.format( "tailStayRate:%.03f"		, mTailStayRate ) +
				String.format( "tailStayDelta:%.03f"	, mTailStayDelta ) +
				String.format( "tailRun:%.03f"			, mTailRun ) +
				String.format( "tailRunRate:%.03f"		, mTailRunRate ) +
				String.format( "tailRunDelta:%.03f"		, mTailRunDelta );
	}

}
