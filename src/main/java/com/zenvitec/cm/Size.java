/*
 * Holds a mutable integer width and height that compare by value; hashCode mixes them as width *
 * 31 + height, so {2, 3} hashes to 65 and equal sizes always hash alike.
 */
package com.zenvitec.cm;

/**
 * A width and a height in integers.
 */
public class Size {
	public int width;
	public int height;

	public Size() {
		this(0, 0);
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Size(Size src) {
		this(src.width, src.height);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Size)) {
			return false;
		}
		Size s = (Size) obj;
		return width == s.width && height == s.height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return "{" + width + ", " + height + "}";
	}
}
