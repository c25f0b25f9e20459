/*
 * Holds a mutable float width and height with value equality, copy constructors from either size
 * type and an emptiness test.
 */
package com.zenvitec.cm;

/**
 * A width and a height in floats.
 */
public class SizeF {
	public float width;
	public float height;

	public SizeF() {
		this(0f, 0f);
	}

	public SizeF(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public SizeF(SizeF src) {
		this(src.width, src.height);
	}

	public SizeF(Size src) {
		this(src.width, src.height);
	}

	public void set(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void set(SizeF src) {
		set(src.width, src.height);
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	/** True when either side is zero or less. */
	public boolean isEmpty() {
		// A NaN side fails both comparisons, so a size holding NaN is not empty.
		return width <= 0f || height <= 0f;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SizeF)) {
			return false;
		}
		SizeF s = (SizeF) obj;
		// Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches the
		// floatToIntBits hash below, so equal sizes always hash alike.
		return Float.compare(width, s.width) == 0 && Float.compare(height, s.height) == 0;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(height);
	}

	@Override
	public String toString() {
		return "{" + width + ", " + height + "}";
	}
}
