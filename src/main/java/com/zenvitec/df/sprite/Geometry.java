/*
 * Collects static helpers for rectangles, points and matrices: text formatting, null-tolerant
 * union, transform and intersection tests, edge inflation and small PointF vector arithmetic. It
 * also owns two shared object pools. Callers such as DropShadow borrow from them with withdraw and
 * return items with deposit, so temporary rectangles and matrices are reused across calls. Pool
 * access is synchronized.
 */
package com.zenvitec.df.sprite;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class Geometry{
	
	static RectFPool rectPool = new RectFPool( 16 ); // 16 is @magic_number
	static MatrixPool matrixPool = new MatrixPool( 10 ); // 10 is @magic_number
	
	/**
	 * If the matrix is not invertible, Android's invert leaves the result untouched, so an
	 * identity matrix is returned.
	 */
	public static Matrix invert( Matrix matrix ) {
		Matrix result = new Matrix();
		matrix.invert( result );
		return result;
	}
	
	/**
	 * Only the first two rows are printed; the perspective row is left out.
	 */
	public static String toString( Matrix matrix ) {
		float[] d = new float[9];
		matrix.getValues( d );
		return "{{"+ d[0] + " ," + d[1] + " ,"+ d[2] + "}, "
		     + "{"+ d[3] + " ," + d[4] + " ,"+ d[5] + "}}";
	}
	public static String toString( Rect rect ) {
		if( rect == null ) return "null";
		else return "(" + rect.left + "," + rect.top + ")-(" + rect.right + "," + rect.bottom + ")";
	}
	public static String toString( RectF rect ) {
		if( rect == null ) return "null";
		else return "(" + rect.left + "," + rect.top + ")-(" + rect.right + "," + rect.bottom + ")";
	}
	/**
	 * A non-null a is modified in place and returned; only a null a yields a new copy of b.
	 */
	public static RectF union( RectF a, RectF b ){
		if( a == null && b == null ) return null;
		if( a == null && b != null ) return new RectF(b);
		if( a != null && b == null ) return a;
		a.union( b );
		return a;
	}
	/**
	 * Writes into out instead of allocating when a is null; otherwise a itself is grown and
	 * returned, and out is left untouched.
	 */
	public static RectF union( RectF a, RectF b, RectF out ){
		if( a == null && b == null ) return null;
		if( a == null && b != null ){
			out.set( b );
			return out;
		}
		if( a != null && b == null ) return a;
		a.union( b );
		return a;
	}
	public static RectF transform( Matrix m, RectF r ){
		if( r == null ) return null;
		
		RectF result = new RectF(r);
		m.mapRect( result );
		return result;
	}
	public static boolean intersects( RectF a, RectF b ){
		if( a == null || b == null ) return false;
		return RectF.intersects(a, b);
	}
	/**
	 * Compares floats exactly; neither argument may be null.
	 */
	public static boolean equals( RectF a, RectF b ){
		return a.left == b.left &&
			   a.top == b.top &&
			   a.right == b.right &&
			   a.bottom == b.bottom ;
	}
	/** 各辺を ref の値だけ外側へ広げる */
	public static RectF inflate( RectF org, RectF ref  ){
		// Mutates org, using ref's fields as margins: (10,10)-(20,20) with ref (1,2,3,4) becomes
		// (9,8)-(23,24).
		org.left -= ref.left;
		org.top -= ref.top;
		org.right += ref.right;
		org.bottom += ref.bottom;
		return org;
	}
	/** 各辺を ref の値だけ内側へ縮める（inflateの逆） */
	public static RectF deflate( RectF org, RectF ref  ){
		org.left += ref.left;
		org.top += ref.top;
		org.right -= ref.right;
		org.bottom -= ref.bottom;
		return org;
	}
	
	public static String toString( Point point ) {
		if( point == null ) return "null";
		else return "(" + point.x + "," + point.y + ")";
	}
	public static String toString( PointF point ) {
		if( point == null ) return "null";
		else return "(" + point.x + "," + point.y + ")";
	}
	public static PointF transform( Matrix m, PointF ptDocumentSpace ){
		if( ptDocumentSpace == null ) return null;
		
		float[] values = new float[]{ ptDocumentSpace.x, ptDocumentSpace.y };
		m.mapPoints( values );
		return new PointF( values[0], values[1] );
	}
	
	public static PointF normalize( PointF a ){
		// A zero-length vector divides by zero and gives NaN components.
		return div( a, a.length() );
	}
	public static PointF plus( PointF a, PointF b ){
		return new PointF( a.x + b.x, a.y + b.y );
	}
	public static PointF minus( PointF a, PointF b ){
		return new PointF( a.x - b.x, a.y - b.y );
	}
	public static PointF mul( PointF a, float b ){
		return new PointF( a.x * b, a.y * b );
	}
	public static PointF div( PointF a, float b ){
		return new PointF( a.x / b, a.y / b );
	}
	public static float dot( PointF a, PointF b ){
		return a.x * b.x + a.y * b.y;
	}
	
	static class MatrixPool{
		private int count;
		private Matrix[] items;
		MatrixPool( int capability ){
			this.items = new Matrix[ capability ];
			this.count = 0;
		}
		/**
		 * Returns the most recently deposited matrix, or a new one when the pool is empty. After
		 * deposits into a full pool, count can exceed the capacity; each withdraw then only steps
		 * count down and allocates, and pooled items are handed out again once count is back at
		 * capacity.
		 */
		Matrix withdraw(){
			synchronized(this){
				if( this.count > 0 && this.count <= this.items.length ){
					return this.items[ --this.count ];
				}else{
					if( this.items.length < this.count ) this.count--;
					return new Matrix();
				}
			}
		}
		void deposit( Matrix item ){
			synchronized(this){
				// A deposit into a full pool drops the item but still raises count, and matching
				// withdraws later undo that.
				if( this.count >= 0 && this.count < this.items.length ){
					this.items[ this.count++ ] = item;
				}else{
					if( this.items.length <= this.count ) this.count++;
				}
			}
		}
	}
	static class RectFPool{
		private RectF[] items;
		private int count;
		RectFPool( int capability ){
			this.items = new RectF[ capability ];
			this.count = 0;
		}
		/**
		 * Same scheme as MatrixPool.withdraw, for rectangles.
		 */
		RectF withdraw(){
			synchronized(this){
				if( this.count > 0 && this.count <= this.items.length ){
					return this.items[ --this.count ];
				}else{
					if( this.items.length < this.count ) this.count--;
					return new RectF();
				}
			}
		}
		void deposit( RectF item ){
			synchronized(this){
				if( this.count >= 0 && this.count < this.items.length ){
					this.items[ this.count++ ] = item;
				}else{
					if( this.items.length <= this.count ) this.count++;
				}
			}
		}
	}
}
