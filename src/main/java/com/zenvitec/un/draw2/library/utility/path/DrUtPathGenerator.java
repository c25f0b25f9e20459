/*
 * Converts point arrays to and from flat float arrays so the inherited native_simplify and
 * native_merge routines can process them, and falls back to an input array when a routine returns
 * null. The float layout interleaves coordinates as x0, y0, x1, y1 and so on.
 */
package com.zenvitec.un.draw2.library.utility.path;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.jni.library.fill.PathGenerator;

import java.util.ArrayList;

public class DrUtPathGenerator extends PathGenerator {
	
	/**
	 * A null result from native_simplify returns the same input object, not a copy.
	 */
	public static PointArray simplifyBezierPointArray(PointArray bezierPointArray) {
		float[] vec = toFloatArray(bezierPointArray);
		float[] outVec = native_simplify(vec);
		if (outVec != null) {
			return toPointArray(outVec);
		} else {
			return bezierPointArray;
		}
	}
	
	/**
	 * When native_merge returns null, the overBack array itself is returned, so a caller cannot
	 * tell a merge result from the unchanged first input by type.
	 */
	public static PointArray mergeBezierPointArray( final PointArray overBack, final PointArray underFront, final boolean shrinks ) {
		float[] back = toFloatArray(overBack);
		float[] front = toFloatArray(underFront);
		float[] outVec = native_merge(back, front, shrinks);
		if (outVec != null) {
			return toPointArray(outVec);
		} else {
			return overBack;
		}
	}
	
	private static float[] toFloatArray(  PointArray src  ) {
		if( src == null )
			return null;
		// Two slots per point: three points give six floats.
		float[] out = new float[src.size()*2];
		int idx = 0;
		for( PointF pt : src.getBackingStoreList() ) {
			out[ idx++ ] = pt.x;
			out[ idx++ ] = pt.y;
		}
		return out;
	}

	private static PointArray toPointArray(  float[] src  ) {
		if( src == null )
			return null;
		int srcLen = src.length;
		// Each consecutive pair (src[i], src[i+1]) becomes one point, so six floats give three
		// points.
		ArrayList<PointF> pts = new ArrayList<PointF>( srcLen / 2 );
		for( int i=0; i<srcLen; i+=2 ) {
			pts.add( new PointF( src[i], src[i+1]) );
		}
		return new PointArray( pts );
	}
}
