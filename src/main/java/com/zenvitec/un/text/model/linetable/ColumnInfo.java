/*
 * Holds one column's mutable origin, size and baseline plus two counters that start at 1;
 * translateX moves only the origin along x.
 */
package com.zenvitec.un.text.model.linetable;

import android.graphics.PointF;

import com.zenvitec.cm.SizeF;

public class ColumnInfo {
	
	public PointF origin = new PointF( 0, 0 );
	public SizeF size = new SizeF( 0, 0 );
	public int unitNum = 1;
	public float baseline;
	public int combineColumnInfoNum = 1;
	
	public void translateX( float dx ) {
		this.origin.x += dx;
	}
}
