package com.zenvitec.df.sprite;

import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.Shader;

// --------------------------------------------------------------------------------
// PaintLinearGradient
// --------------------------------------------------------------------------------

public class PaintLinearGradient implements Paint {

	// Start point.
	private PointF start;

	// Returns the start point.
	public PointF getStart() {
		return start;
	}

	// Sets the start point.
	public void setStart(PointF start) {
		this.start = start;
	}

	// End point.
	private PointF end;

	// Returns the end point.
	public PointF getEnd() {
		return end;
	}

	// Sets the end point.
	public void setEnd(PointF end) {
		this.end = end;
	}

	// add a stop.
	public void addStop(float position, int color, float alpha) {
		// The alpha argument replaces any alpha already in color.
		addStop(position, compositeColor(color, alpha));
	}

	// Position.
	private float[] positions;

	// Colors.
	private int[] colors;

	// Adds a stop.
	private void addStop(float position, int color) {
		// Each call grows both arrays by one. Stops must be added in increasing position order,
		// since the gradient takes them as given.
		positions = appendFloatArray(positions, position);
		colors = appendIntArray(colors, color);
	}

	// Append one element to the array.
	//
	// Return a new array that made the existing array value and appends one element.
	private static float[] appendFloatArray(float[] array, float add) {
		int len;
		len = array != null ? array.length : 0;
		float[] result;
		result = new float[len + 1];
		for (int i = 0; i < len; i++) {
			result[i] = array[i];
		}
		result[len] = add;
		return result;
	}

	// Append one element to the array.
	//
	// Return a new array that made the existing array value and appends one element.
	private static int[] appendIntArray(int[] array, int add) {
		int len;
		len = array != null ? array.length : 0;
		int[] result;
		result = new int[len + 1];
		for (int i = 0; i < len; i++) {
			result[i] = array[i];
		}
		result[len] = add;
		return result;
	}

	// Resolves the paint.
	@Override
	public android.graphics.Paint resolve(android.graphics.Paint result) {
		if (result == null) {
			result = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		}
		// start, end and at least two stops must be set first. The arrays are passed as they are,
		// so their lengths must match. CLAMP keeps the end colors past the end points.
		result.setShader(new LinearGradient(start.x, start.y, end.x, end.y, colors, positions,
				Shader.TileMode.CLAMP));
		return result;
	}

	// Composites color.
	private static int compositeColor(int color, float alpha) {
		int a;
		// Example: alpha 0.5 gives (int)127.5 = 127, so red 0xFF0000 becomes 0x7FFF0000. Alpha is
		// not clamped, so values outside 0 to 1 give a wrong alpha byte.
		a = (int) (alpha * 255f);
		return (a << 24) | (color & 0xffffff);
	}

}
