package com.zenvitec.cm;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of points. As text it is "x,y x,y ...".
 */
public class PointArray extends ArrayList<PointF> {
	private static final long serialVersionUID = 1L;

	public PointArray() {
		super();
	}

	public PointArray(int capacity) {
		super(capacity);
	}

	public PointArray(Collection<? extends PointF> points) {
		super(points.size());
		for (PointF p : points) {
			add(new PointF(p.x, p.y));
		}
	}

	public PointArray(PointF[] points) {
		super(points.length);
		for (PointF p : points) {
			add(new PointF(p.x, p.y));
		}
	}

	/** The list itself, for code that fills or reads a List of points in place. */
	public List<PointF> getBackingStoreList() {
		return this;
	}

	public void removeLastPoint() {
		if (!isEmpty()) {
			remove(size() - 1);
		}
	}

	/** A deep copy: the points are copied too. */
	@Override
	public PointArray clone() {
		return new PointArray(this);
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
			for (String pair : s.split("\\s+")) {
				int comma = pair.indexOf(',');
				if (comma < 0) {
					return null;
				}
				float x = Float.parseFloat(pair.substring(0, comma));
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
			if (Float.compare(a.x, b.x) != 0 || Float.compare(a.y, b.y) != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (PointF p : this) {
			h = h * 31 + Float.floatToIntBits(p.x);
			h = h * 31 + Float.floatToIntBits(p.y);
		}
		return h;
	}
}
