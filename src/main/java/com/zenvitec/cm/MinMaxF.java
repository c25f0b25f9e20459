/*
 * A float interval that clamps values into itself. The constructor and set sort their two
 * arguments. setMin and setMax store their value as given.
 */
package com.zenvitec.cm;

/**
 * A range of floats between two values; min is always the smaller of the two given to the
 * constructor or {@link #set}.
 */
public class MinMaxF {
	private float _min;
	private float _max;

	public MinMaxF() {
		this(0f, 0f);
	}

	public MinMaxF(float a, float b) {
		set(a, b);
	}

	/** Sets the range between a and b, in either order. */
	public void set(float a, float b) {
		_min = Math.min(a, b);
		_max = Math.max(a, b);
	}

	public float getMin() {
		return _min;
	}

	public float getMax() {
		return _max;
	}

	public void setMin(float min) {
		_min = min;
	}

	public void setMax(float max) {
		_max = max;
	}

	/** The value held within min and max. */
	public float limit(float value) {
		// Min is tested first. For [0, 10], limit(-3) gives 0, limit(12) gives 10 and limit(4)
		// gives 4.
		if (value < _min) {
			return _min;
		}
		if (value > _max) {
			return _max;
		}
		return value;
	}

	@Override
	public String toString() {
		return "[" + _min + ", " + _max + "]";
	}
}
