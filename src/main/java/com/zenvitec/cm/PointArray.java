/*
 * Wraps an ArrayList of PointF so that a run of points is a type of its own, with value equality,
 * a hash and the text form "x,y x,y". The copying constructors and clone copy every point. add,
 * set and getBackingStoreList work on the caller's PointF objects and the internal list directly,
 * so edits made through them change this array. parse reads back what toString writes, including
 * the empty string for no points.
 */
package com.zenvitec.cm;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A sequence of points, kept apart from plain lists (model values tell the two apart). As text it
 * is "x,y x,y ...".
 */
public class PointArray implements Iterable<PointF> {
	private final ArrayList<PointF> points;

	public PointArray() {
		points = new ArrayList<PointF>();
	}

	public PointArray(int capacity) {
		points = new ArrayList<PointF>(capacity);
	}

	public PointArray(Collection<? extends PointF> src) {
		points = new ArrayList<PointF>(src.size());
		// Each point is copied, so later changes to the points in src do not reach this array.
		for (PointF p : src) {
			points.add(new PointF(p.x, p.y));
		}
	}

	public PointArray(PointF[] src) {
		points = new ArrayList<PointF>(src.length);
		for (PointF p : src) {
			points.add(new PointF(p.x, p.y));
		}
	}

	/** The list that holds the points, for code that fills or reads them in place. */
	public List<PointF> getBackingStoreList() {
		return points;
	}

	public int size() {
		return points.size();
	}

	public boolean isEmpty() {
		return points.isEmpty();
	}

	public PointF get(int index) {
		return points.get(index);
	}

	public PointF set(int index, PointF point) {
		// Stores the given object itself, not a copy.
		return points.set(index, point);
	}

	public boolean add(PointF point) {
		return points.add(point);
	}

	public void add(int index, PointF point) {
		points.add(index, point);
	}

	public boolean addAll(Collection<? extends PointF> src) {
		return points.addAll(src);
	}

	public PointF remove(int index) {
		return points.remove(index);
	}

	public void clear() {
		points.clear();
	}

	@Override
	public Iterator<PointF> iterator() {
		return points.iterator();
	}

	public void removeLastPoint() {
		if (!isEmpty()) {
			remove(size() - 1);
		}
	}

	/** A deep copy: the points are copied too. */
	@Override
	public PointArray clone() {
		// Goes through the copying constructor, so the clone shares no PointF with this array.
		return new PointArray(points);
	}

	/**
	 * Reads the text form back.
	 * @return the points, or null when the text is not in that form
	 */
	public static PointArray parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		PointArray result = new PointArray();
		if (s.length() == 0) {
			return result;
		}
		try {
			// Splits on runs of whitespace, so several spaces, tabs or newlines between pairs are
			// all accepted.
			for (String pair : s.split("\\s+")) {
				int comma = pair.indexOf(',');
				if (comma < 0) {
					return null;
				}
				float x = Float.parseFloat(pair.substring(0, comma));
				// Everything after the first comma is y, so "1,2,3" fails and returns null. "1, 2"
				// also fails, because the split makes "1," a pair with an empty y.
				float y = Float.parseFloat(pair.substring(comma + 1));
				result.add(new PointF(x, y));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, n = size(); i < n; ++i) {
			PointF p = get(i);
			if (i > 0) {
				sb.append(' ');
			}
			// Uses Float.toString, so (1, 2.5) becomes "1.0,2.5".
			sb.append(p.x).append(',').append(p.y);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PointArray)) {
			return false;
		}
		PointArray other = (PointArray) obj;
		if (other.size() != size()) {
			return false;
		}
		for (int i = 0, n = size(); i < n; ++i) {
			PointF a = get(i);
			PointF b = other.get(i);
			// Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches the
			// bits hashCode uses.
			if (Float.compare(a.x, b.x) != 0 || Float.compare(a.y, b.y) != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Order counts: the same points in a different order give a different hash.
		int h = 1;
		for (PointF p : this) {
			h = h * 31 + Float.floatToIntBits(p.x);
			h = h * 31 + Float.floatToIntBits(p.y);
		}
		return h;
	}
}
