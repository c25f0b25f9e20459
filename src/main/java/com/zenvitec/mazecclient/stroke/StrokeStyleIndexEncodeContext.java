/*
 * Gives each distinct style met during writing an index in order of first appearance.
 * encodeStrokeStyles then writes every collected style as one size-prefixed section that starts
 * with the count. The thread-local instance lets code on the writing thread reach the current
 * context.
 */
package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.DataArchiver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StrokeStyleIndexEncodeContext
{
    static public ThreadLocal<StrokeStyleIndexEncodeContext> tsInstance =
    	new ThreadLocal<StrokeStyleIndexEncodeContext>();

    private List<IStrokeStyle> styles = new ArrayList<IStrokeStyle>();
    private boolean encodeAsIndex = true;

    public boolean isEncodeAsIndex()
    {
        return encodeAsIndex;
    }

    public int indexForStrokeStyle(IStrokeStyle strokeStyle)
    {
        // indexOf uses equals, so equal styles share one index; the first distinct style gets 0,
        // the next gets 1, and so on.
        int index = styles.indexOf(strokeStyle);
        if( index < 0 ){
            styles.add(strokeStyle);
            index = styles.size() - 1;
        }
        return index;
    }

    public int encodeStrokeStyles(DataArchiver ar)
    {
    	int length = 0;
        ar.switchDataToTemporary();

        ar.writeInt32(styles.size());
        // Cleared before the styles are serialized; nothing in this class sets it back to true.
        encodeAsIndex = false;
        for (IStrokeStyle style:styles) {
        	style.serialize(ar);
		}
        ByteArrayOutputStream os = ar.switchDataBackToMain();
        int sz = os.size();
        // The int32 size prefix is written before the buffered body, and the returned length
        // counts both.
        length += ar.writeInt32(sz);
    	length += sz;
        ar.appendData(os);

    	return length;
    }

}
