/*
 * An ink made of a type code and its colors; the single factory builds a gradation ink from a
 * start and an end color, and the gradation getters read them back.
 */
package com.zenvitec.mazec.stroke;

public final class StrokeInk
{

	static public StrokeInk strokeInkGradation( int start, int end )
	{
		// ink type 2: gradation
		return new StrokeInk( StrokeConstants.INKTYPE_GRADIATION, new int[] {start, end} );
	}
	
	private int mInkType;
	private int[] mColors;
	
	private StrokeInk( int inkType, int[] colors )
	{
		mInkType = inkType;
		mColors = new int[colors.length];
		// The colors are copied, so later changes to the caller's array do not reach this ink;
		// getColors, by contrast, returns the stored array itself.
		System.arraycopy( colors, 0, mColors, 0, colors.length );
	}
	
	
	public int getType()
	{
		return mInkType;
	}
	
	
	int[] getColors()
	{
		return mColors;
	}
	
	@Override
	public boolean equals( Object anObject )
	{
		if ( this == anObject )
			return true;
		
		if ( !( anObject instanceof StrokeInk ) )
			return false;
		
		StrokeInk source = (StrokeInk)anObject;
		if (  mInkType != source.mInkType )
			return false;
		// Inks match when the types agree and the color arrays have the same length and the same
		// values in order.
		if ( mColors.length != source.mColors.length )
			return false;
		
		boolean result = true;
		for ( int i = 0, max = mColors.length; i < max; ++i )
		{
			if ( mColors[i] != source.mColors[i] )
			{
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode()
	{
	    // Combines the type and then each color in order with the 17/31 scheme, so equal inks get
	    // equal hashes.
	    int result = 17;
	    result = 31 * result + mInkType;
		for ( int i = 0, max = mColors.length; i < max; ++i )
		{
			result = 31 * result + mColors[i];
		}
	    return result;
	}
	
	@Override
	public String toString()
	{
		boolean isFirst = true;
		final StringBuilder sb = new StringBuilder();
		sb.append( "inkType:" ).append( mInkType );
		sb.append( "colors" );
		for ( int c : mColors )
		{
			if ( !isFirst )
				sb.append( "," );
			sb.append( c );
			isFirst = false;
		}
		return sb.toString();
	}
	
	public int getGradationStartColor()
	{
		// Valid only for a gradation ink holding exactly two colors; any other ink throws
		// IllegalStateException instead of returning a default.
		if ( mInkType == StrokeConstants.INKTYPE_GRADIATION && mColors.length == 2 )
		{
			return mColors[0];
		}
		throw new IllegalStateException();
	}
	
	public int getGradationEndColor()
	{
		if ( mInkType == StrokeConstants.INKTYPE_GRADIATION && mColors.length == 2 )
		{
			return mColors[1];
		}
		throw new IllegalStateException();
	}
}
