/*
 * A mutable start-and-length pair for index runs, with value equality. The end is location plus
 * length, exclusive: {2, 3} covers 2, 3 and 4.
 */
package com.zenvitec.cm;

/**
 * A run of indexes: from location, length items.
 */
public class Range {
	public int location;
	public int length;

	public Range() {
		this(0, 0);
	}

	public Range(int location, int length) {
		this.location = location;
		this.length = length;
	}

	public Range(Range src) {
		this(src.location, src.length);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Range)) {
			return false;
		}
		Range r = (Range) obj;
		return location == r.location && length == r.length;
	}

	@Override
	public int hashCode() {
		// Equal ranges hash alike; {1, 0} hashes to 31.
		return location * 31 + length;
	}

	@Override
	public String toString() {
		return "{" + location + ", " + length + "}";
	}
}
