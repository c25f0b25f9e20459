/*
 * Pairs a pen id with an ink id, built directly or from a pen style, and compares and hashes by
 * both strings, with null ids allowed.
 */
package com.zenvitec.mazec.stroke;

import com.zenvitec.nt.share.NtPenStyle;

public class StrokePenInfo 
{
	private String mPenId;
	private String mInkId;
	
	static public StrokePenInfo createStrokePenInfo( String penId, 
	                                                 String inkId )
	{
		return new StrokePenInfo( penId, inkId );		
	}

	static public StrokePenInfo strokePenInfoFromPenStyle( NtPenStyle penStyle )
	{
		return new StrokePenInfo( penStyle.penId, penStyle.inkId );
	}
	
	private StrokePenInfo( String penId,
                           String inkId ) 
	{
		mPenId = penId;
		mInkId = inkId;
	}
	
	public String getPenID()
	{
		return mPenId;
	}
	
	public String getInkID()
	{
		return mInkId;
	}

	@Override
	public boolean equals( Object o ) 
	{
		if( this == o )
		{
			return true;
		}
		
		if( o instanceof StrokePenInfo == false)
		{
			return false;
		}	
		
		StrokePenInfo penInfo = (StrokePenInfo)o;	
		// Ids match when they are the same reference (both null included) or both non-null and
		// equal as strings; a null on only one side is a mismatch.
		if( mPenId != penInfo.mPenId )
		{
			if( (mPenId == null) || 
				(penInfo.mPenId == null) ||
				( mPenId.equals(penInfo.mPenId) == false) )
			{
				return  false;
			}		
		}
		
		
		if( mInkId != penInfo.mInkId )
		{
			if( (mInkId == null) || 
				(penInfo.mInkId == null) ||
				( mInkId.equals(penInfo.mInkId) == false) )
			{
				return  false;
			}		
		}
				
		return true;
	}

	@Override
	public int hashCode() 
	{
	    // XOR of the non-null id hashes: a missing id adds nothing, and swapping the pen and ink
	    // ids gives the same hash.
	    int hash = 0;
	    
	    if( mPenId != null )
	    {
	        hash = hash ^ mPenId.hashCode();
	    }

	    if( mInkId != null )
	    {
	        hash = hash ^ mInkId.hashCode();
	    }
	    
		return hash;
	}
	
}
