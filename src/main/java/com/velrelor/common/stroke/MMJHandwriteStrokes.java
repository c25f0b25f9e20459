/*
 * Groups the strokes of one handwriting input with two guide-line y positions, an outer rectangle
 * and a granularity type. The outer rectangle is never computed from the strokes; it is copied in
 * through setOuterBounds. Default serialization writes the non-transient fields, and the transient
 * rectangle is written by hand. The Parcel path writes the strokes, guide lines, rectangle and
 * granularity in an order that the private Parcel constructor mirrors.
 */
package com.velrelor.common.stroke;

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

public class MMJHandwriteStrokes implements Parcelable, Serializable 
{
	// <serialize_v2>
	// コンストラクタでの初期化順は memberst, mStrokes, mOuterBounds の順
	private static final long serialVersionUID = 1L;
	private float mTopLine;
	private float mBaseLine;
	private ArrayList<MMJHandwriteStroke> mStrokes;
	private transient RectF mOuterBounds;
	// </serialize_v2>

	public static final float LINEWIDTH_RATIO_NORMAL	= 0.033f;
	public static final float LINEWIDTH_RATIO_THIN		= 0.025f;
	public static final float LINEWIDTH_RATIO_SEMIBOLD	= 0.045f;
	public static final float LINEWIDTH_RATIO_BOLD		= 0.065f;

	// <serialize>
	private void writeObject(final ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		
		// mOuterBounds is transient, so it is written after the default fields, and readObject
		// reads it back at the same point. Each stroke in the list serializes through its own
		// writeObject.
		SerializableUtil.writeRectF(out, mOuterBounds);
	}
	
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		mOuterBounds = new RectF();
		SerializableUtil.readRectF(in, mOuterBounds);
	}
	// </serialize>
	
	public MMJHandwriteStrokes() 
	{
		this(0f, 0f);
	}
	
	public MMJHandwriteStrokes(final float yTopLine, final float yBaseLine) 
	{
		mTopLine = yTopLine;
		mBaseLine = yBaseLine;
		mStrokes = new ArrayList<MMJHandwriteStroke>();
		mOuterBounds = new RectF();
	}
	
	public float yTopLine() {
		return mTopLine;
	}
	
	public float yBaseLine() {
		return mBaseLine;
	}

	public void setGuideLine(final float yTopLine, final float yBaseLine) {
		mTopLine = yTopLine;
		mBaseLine = yBaseLine;
	}

	public List<PointF> points() 
	{
		// This builds a new flat list in stroke order, but the PointF objects inside it still
		// belong to the strokes.
		List<PointF> points = new ArrayList<PointF>();
		for(MMJHandwriteStroke stroke : mStrokes) {
			points.addAll(stroke.points());
		}
		return points;
	}
	
	public RectF bounds() {
		return mOuterBounds;
	}
	
	public void setOuterBounds(final RectF rect) {
		// The four edges are copied into the existing rectangle rather than keeping the caller's
		// object.
		mOuterBounds.set(rect);
	}
	
	public int strokeCount() {
		return mStrokes.size();
	}
	
	public MMJHandwriteStroke strokeAtIndex(final int n) {
		return mStrokes.get(n);
	}
	
	public List<MMJHandwriteStroke> getStrokes() {
		// This returns the live list, so adding through it is the same as calling addStroke.
		return mStrokes;
	}
	
	public void addStroke(final MMJHandwriteStroke stroke)
	{
		mStrokes.add(stroke);
	}
	
	/**
	 * The field is package-private and non-transient, so default serialization carries it with the
	 * other fields.
	 */
	MMJHandwriteStroke.StrokePointsGranularityType mGranularityType;
	public MMJHandwriteStroke.StrokePointsGranularityType getGranularityType() {
		return mGranularityType;
	}
	
	public void setGranularityType(final MMJHandwriteStroke.StrokePointsGranularityType granularityType) {
		mGranularityType = granularityType;
	}

	// Parcelable interface
	public static final Parcelable.Creator<MMJHandwriteStrokes> CREATOR = new Parcelable.Creator<MMJHandwriteStrokes>() 
	{
		
		@Override
		public MMJHandwriteStrokes createFromParcel(final Parcel src) {
			return new MMJHandwriteStrokes(src);
		}

		@Override
		public MMJHandwriteStrokes[] newArray(final int size) {
			return new MMJHandwriteStrokes[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dst, final int flags) 
	{
		// Each stroke is written through its own writeToParcel, and the constructor reads the list
		// back with MMJHandwriteStroke.CREATOR. The remaining fields must keep this order.
		dst.writeTypedList(mStrokes);
		dst.writeFloat(mTopLine);
		dst.writeFloat(mBaseLine);
		dst.writeParcelable(mOuterBounds, flags);
		// mGranularityType starts as null; -1 stands for it and reads back as null.
		dst.writeInt(mGranularityType != null ? mGranularityType.getValue() : -1);
	}

	private MMJHandwriteStrokes(final Parcel src)
	{
		mStrokes =  new ArrayList<MMJHandwriteStroke>();
		src.readTypedList(mStrokes, MMJHandwriteStroke.CREATOR);
		mTopLine = src.readFloat();
		mBaseLine = src.readFloat();
		mOuterBounds = src.readParcelable(RectF.class.getClassLoader());
		// No granularity has the code -1, so createByValue returns null for it.
		mGranularityType = MMJHandwriteStroke.StrokePointsGranularityType.createByValue(src.readInt());
	}
}
