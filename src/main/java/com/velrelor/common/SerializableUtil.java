/*
 * Stores PointF and RectF inside Java serialization as raw floats, because neither type is
 * Serializable. Each write method has a read twin that must take the same floats in the same
 * order. The read methods fill an object the caller already owns rather than return a new one.
 */
package com.velrelor.common;

import android.graphics.PointF;
import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads the android.graphics value types, which are not Serializable, as plain floats
 * inside Java serialization.
 */
public final class SerializableUtil
{
	private SerializableUtil() {}

	public static void writePointF(final ObjectOutputStream out, final PointF point) throws IOException
	{
		out.writeFloat(point.x);
		out.writeFloat(point.y);
	}

	/**
	 * Reads x then y, as writePointF writes them. Swapping the order on either side shifts every
	 * later float in the stream.
	 */
	public static void readPointF(final ObjectInputStream in, final PointF point) throws IOException
	{
		point.x = in.readFloat();
		point.y = in.readFloat();
	}

	/**
	 * Written as left, top, right, bottom; readRectF reads them back in the same order.
	 */
	public static void writeRectF(final ObjectOutputStream out, final RectF rect) throws IOException
	{
		out.writeFloat(rect.left);
		out.writeFloat(rect.top);
		out.writeFloat(rect.right);
		out.writeFloat(rect.bottom);
	}

	public static void readRectF(final ObjectInputStream in, final RectF rect) throws IOException
	{
		// The floats go into locals first, so a read that throws leaves rect unchanged.
		final float left = in.readFloat();
		final float top = in.readFloat();
		final float right = in.readFloat();
		final float bottom = in.readFloat();
		rect.set(left, top, right, bottom);
	}
}
