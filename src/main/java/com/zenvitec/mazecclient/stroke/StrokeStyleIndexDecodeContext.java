/*
 * Turns style indices back into style objects while data is read. Readers ask for a placeholder
 * for an index first, and decodeStrokeStyles later fills each placeholder that was handed out from
 * the matching record in the styles section. The thread-local instance lets code on the reading
 * thread reach the current context.
 */
package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.DataArchiver;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class StrokeStyleIndexDecodeContext
{
    static public ThreadLocal<StrokeStyleIndexDecodeContext> tsInstance =
        new ThreadLocal<StrokeStyleIndexDecodeContext>();

	/**
	 * Keyed by the index as a decimal string, so asking for the same index twice returns the same
	 * placeholder.
	 */
	private Map<String,IMutableStrokeStyle> placeHolders = new HashMap<String,IMutableStrokeStyle>();

	public  IStrokeStyle strokeStylePlaceholderForIndex(int idx)
	{
		String tkey = String.valueOf(idx);
		IMutableStrokeStyle ret = placeHolders.get(tkey);
    	if( ret == null ){
    		ret = MutableStrokeStyle.createPlaceholderInstance();
    		placeHolders.put(tkey, ret);
    	}
    	return ret;
	}

	// Fills the placeholders handed out earlier with the decoded styles, in index order.
	public void decodeStrokeStyles(DataArchiver ar)
	{
		// The section is an int32 size followed by an int32 count and then the style records; the
		// size counts from the count field onward.
		int sectionSize = ar.readInt32();
		int sectionStartPos = ar.getReadPointer();
		int count = ar.readInt32();
		int sectionEndPos = sectionStartPos + sectionSize;
		// Stops at the count or at the section end, whichever comes first.
		for (int i = 0; i < count && ar.getReadPointer() < sectionEndPos; i++) {
			StrokeStyle sMStyle = new StrokeStyle(ar);
			String tKey = String.valueOf(i);
			IMutableStrokeStyle tStyle = placeHolders.get(tKey);
			if (tStyle == null) {
				// A record whose index was never requested is still read, so the reader stays
				// aligned, and then it is discarded.
				continue;
			}
			tStyle.applyProperties(sMStyle,
					EnumSet.allOf(StrokeStyleOverwriteFlag.class));
		}
        // Always leaves the reader at the section end, whatever the loop consumed.
        ar.setReadPointer(sectionStartPos + sectionSize);
	}

}
