/*
 * Holds one handwritten stroke: its colour, line-width type, point granularity and a point list
 * whose bounding rectangle grows as points arrive. A caller starts with setStartPoint, which
 * resets the bounds to that point, then calls addPoint, which widens the bounds until the point
 * cap is reached. Java serialization writes the plain fields by default and writes the transient
 * points and bounds by hand. The Parcelable path writes every field in a fixed order, and the
 * private Parcel constructor reads them back in that order.
 */
package com.velrelor.common.stroke;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrelor.common.SerializableUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MMJHandwriteStroke implements Parcelable, Serializable 
{
	public enum LineWidthType {
		NORMAL(0),
		THIN(1),
		SEMIBOLD(2),
		BOLD(3);
		
		private final int value;
		 
		private LineWidthType(final int value) {
			this.value = value;
		}
		 
		public int getValue() {
			return value;
		}
		
		/**
		 * This is a linear search, and any code outside 0 to 3 returns null rather than throwing.
		 */
		public static LineWidthType createByValue(final int value) {
			for (LineWidthType e : values()) {
				if (e.getValue() == value) {
					return e;
				}
			}
			return null;
		}
	}
	
	public enum StrokePointsGranularityType {
		RAW(0),
		/**
		 * REDUCE_METHOD_FDI is 0x10, so this code is 0x10 | 2 = 0x12, or 18.
		 */
		FDI_HIGH(MMJHandwriteStroke.REDUCE_METHOD_FDI | 2);
		
		private final int value;
		
		private StrokePointsGranularityType(final int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		public static StrokePointsGranularityType createByValue(final int value) {
			for (StrokePointsGranularityType e : values()) {
				if (e.getValue() == value) {
					return e;
				}
			}
			return null;
		}
	};
	
	public static final int LINEWIDTHTYPE_NORMAL		= 0;
	public static final int LINEWIDTHTYPE_THIN			= 1;
	public static final int LINEWIDTHTYPE_SEMIBOLD		= 2;
	public static final int LINEWIDTHTYPE_BOLD			= 3;
	
	public static final int GRANULARITY_RAW				= 0;
	public static final int GRANULARITY_FDI_HIGH		= MMJHandwriteStroke.REDUCE_METHOD_FDI | 2;
	
	/**
	 * Only addPoint enforces this limit; setStartPoint adds a point without checking it.
	 */
	private static final int STROKE_POINT_MAX			= 10000;			
	
	private static final int REDUCE_METHOD_FDI			= 0x00000010;
	
	// <serialize_v2>
	// コンストラクタでの初期化順は memberst, mPoints, mBounds の順
	private static final long serialVersionUID = 1L;
	private int mColor;
	private LineWidthType mLineWidthType;
	private StrokePointsGranularityType mGranularityType;
	/**
	 * This flag is true for any granularity but RAW. The setters keep it in step, while the Parcel
	 * constructor restores it as written instead of recomputing it.
	 */
	private boolean mIsReduced;
	private transient ArrayList<PointF> mPoints;
	private transient RectF mBounds;
	// </serialize_v2>

	// <serialize>
	private void writeObject(final ObjectOutputStream out) throws IOException
	{
		// The non-transient fields go first, then by hand the point count, each point and the
		// rectangle. readObject must read them back in exactly this order.
		out.defaultWriteObject();
		
		out.writeInt(mPoints.size());
		for(PointF point : mPoints) {
			SerializableUtil.writePointF(out, point);
		}
		SerializableUtil.writeRectF(out, mBounds);
	}
	
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		int nPointCount = in.readInt();
		mPoints = new ArrayList<PointF>(nPointCount);
		for(int i = 0; i < nPointCount; ++i) {
			PointF point = new PointF();
			SerializableUtil.readPointF(in, point);
			mPoints.add(point);
		}
		mBounds = new RectF();
		SerializableUtil.readRectF(in, mBounds);
	}

	// </serialize>
	
	public MMJHandwriteStroke() 
	{
		this(Color.BLACK, LineWidthType.NORMAL, StrokePointsGranularityType.RAW);
	}
	
	public MMJHandwriteStroke(final int color, final LineWidthType lineWidthType, final StrokePointsGranularityType granularityType) 
	{
		mLineWidthType = lineWidthType;
		mColor = color;
		mGranularityType = granularityType;
		mIsReduced = (granularityType != StrokePointsGranularityType.RAW);
		
		// The stroke starts with an all-zero rectangle, so setStartPoint must come before addPoint
		// or the origin ends up inside the bounds.
		mPoints = new ArrayList<PointF>();
		mBounds = new RectF();
	}
	
	public RectF bounds() {
		return mBounds;
	}
	
	public int color() {
		return mColor;
	}
	
	public void setColor(final int color) {
		mColor = color;
	}
	
	public LineWidthType lineWidthType() {
		return mLineWidthType;
	}
	
	public void setLineWidthType(final LineWidthType lineWidthType) {
		mLineWidthType = lineWidthType;
	}
	
	public StrokePointsGranularityType granularityType() {
		return mGranularityType;
	}
	
	public void setGranularityType(final StrokePointsGranularityType granularityType) {
		mGranularityType = granularityType;
		mIsReduced = (granularityType != StrokePointsGranularityType.RAW) ? true : false;
	}
	
	public boolean reduced() {
		return mIsReduced;
	}
	
	/**
	 * This returns the live list, so edits made by the caller bypass both the bounds and the point
	 * cap.
	 */
	public List<PointF> points() {
		return mPoints;
	}
	
	public int countOfPoints() {
		return mPoints.size();
	}
	
	public void setStartPoint(final PointF point)
	{
		// This collapses the bounds to a zero-size rectangle at the point and discards any earlier
		// extent. The PointF is stored by reference, not copied.
		mBounds.set(point.x, point.y, point.x, point.y);
		mPoints.add(point);
	}
	
	public void addPoint(final PointF point)
	{
		// Points past the cap are dropped silently, and the bounds stay unchanged.
		if (mPoints.size() == STROKE_POINT_MAX)
			return;

		float l = mBounds.left;
		float t = mBounds.top;
		float r = mBounds.right;
		float b = mBounds.bottom;
		
		// Edges only move outward: bounds (10,20,10,20) with point (5,30) become (5,20,10,30).
		float tl = (point.x < l)		? point.x : l;
		float tt = (point.y < t)		? point.y : t;
		float tr = (point.x > r)		? point.x : r;
		float tb = (point.y > b)		? point.y : b;
		mBounds.set(tl, tt, tr, tb);
		mPoints.add(point);
	}
	
	// Parcelable interface
	public static final Parcelable.Creator<MMJHandwriteStroke> CREATOR = new Parcelable.Creator<MMJHandwriteStroke>() 
	{
		
		@Override
		public MMJHandwriteStroke createFromParcel(final Parcel src) {
			return new MMJHandwriteStroke(src);
		}

		@Override
		public MMJHandwriteStroke[] newArray(final int size) {
			return new MMJHandwriteStroke[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dst, final int flags) 
	{
		ArrayList<PointF> points = mPoints;
		final int nPointCount = points.size();
		dst.writeInt(nPointCount);
		// The points go out as one flat x,y array, so (1,2) and (3,4) become [1,2,3,4].
		float [] pf = new float[nPointCount * 2];
		int c = 0;
		for (int i = 0; i < nPointCount; ++i) {
			PointF pt = points.get(i);
			pf[c++] = pt.x;
			pf[c++] = pt.y;
		}
		dst.writeFloatArray(pf);
		// The Parcel constructor reads the fields in this exact order, so both methods must change
		// together.
		dst.writeParcelable(mBounds, flags);
		dst.writeInt(mColor);
		dst.writeInt(mLineWidthType.getValue());
		dst.writeInt(mGranularityType.getValue());
		dst.writeByte((byte) (mIsReduced ? 1 : 0));
	}

	private MMJHandwriteStroke(final Parcel src)
	{
		List<PointF> points = new ArrayList<PointF>();
		final int nPointCount = src.readInt();
		float[] pf = new float[nPointCount * 2];
		src.readFloatArray(pf);
		for (int i = 0, c = 0; i < nPointCount; ++i) {
			// Java evaluates arguments left to right, so the first c++ takes x and the second
			// takes y.
			points.add(new PointF(pf[c++], pf[c++]));
		}
		mPoints = (ArrayList<PointF>) points;
		mBounds = src.readParcelable(RectF.class.getClassLoader());
		mColor = src.readInt();
		// An unrecognised code leaves this field null.
		mLineWidthType = LineWidthType.createByValue(src.readInt());
		mGranularityType = StrokePointsGranularityType.createByValue(src.readInt());
		mIsReduced = (src.readByte() == 1) ? true : false;
	}
}
