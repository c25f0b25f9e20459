/*
 * Static helpers on cubic Bezier paths stored as flat float arrays. n points make a valid path
 * only when n - 1 is a multiple of 3, so 2, 8, 14 ... floats pass and other lengths give null.
 * native_simplify drops segments that collapse onto the last kept end point; native_merge appends
 * one path to another, inserting a straight cubic when their ends do not meet, and can simplify
 * the result.
 */
package com.zenvitec.un.draw2.jni.library.fill;

/**
 * Bezier point arrays as interleaved x,y floats: a start point followed by (control 1, control 2,
 * end) triples for each cubic segment. Used by DrUtPathGenerator.
 */
public class PathGenerator {

	/** Two points closer than this are taken as the same point. */
	private static final float EPSILON = 1.0e-3f;

	protected PathGenerator() {
	}

	/**
	 * i and j are point indices, so point i sits at v[2i], v[2i+1]; both axes must agree within
	 * EPSILON.
	 */
	private static boolean same(float[] v, int i, int j) {
		return Math.abs(v[2 * i] - v[2 * j]) <= EPSILON && Math.abs(v[2 * i + 1] - v[2 * j + 1]) <= EPSILON;
	}

	/**
	 * Drops segments whose control and end points all lie on the previous end point.
	 * @return the simplified array, or null when the input is not a bezier point array
	 */
	protected static float[] native_simplify(float[] points) {
		if (points == null || points.length < 2 || (points.length % 2) != 0) {
			return null;
		}
		int n = points.length / 2;
		// Example: 14 floats are 7 points and (7 - 1) % 3 = 0, so two segments; 12 floats are 6
		// points and are rejected.
		if ((n - 1) % 3 != 0) {
			return null;
		}
		float[] out = new float[points.length];
		int m = 0;
		out[m++] = points[0];
		out[m++] = points[1];
		int last = 0;
		// Each segment is compared with last, the end of the most recently kept segment, so a run
		// of collapsed segments is dropped entirely. The start point is always kept, so a fully
		// collapsed path comes back as two floats.
		for (int i = 1; i + 2 < n; i += 3) {
			if (same(points, last, i) && same(points, last, i + 1) && same(points, last, i + 2)) {
				continue;
			}
			System.arraycopy(points, 2 * i, out, m, 6);
			m += 6;
			last = i + 2;
		}
		float[] result = new float[m];
		System.arraycopy(out, 0, result, 0, m);
		return result;
	}

	/**
	 * Joins front after back. When front starts away from the end of back a straight segment
	 * bridges the gap; shrinks drops degenerate segments from the result.
	 * @return the merged array, or null when either input is not a bezier point array
	 */
	protected static float[] native_merge(float[] back, float[] front, boolean shrinks) {
		if (back == null || front == null || back.length < 2 || front.length < 2
				|| (back.length % 2) != 0 || (front.length % 2) != 0
				|| ((back.length / 2 - 1) % 3) != 0 || ((front.length / 2 - 1) % 3) != 0) {
			return null;
		}
		float bx = back[back.length - 2], by = back[back.length - 1];
		float fx = front[0], fy = front[1];
		boolean joined = Math.abs(bx - fx) <= EPSILON && Math.abs(by - fy) <= EPSILON;
		int bridge = joined ? 0 : 6;
		// Size is back, plus 6 floats for a bridge, plus front without its start point. Example: 8
		// + 6 + 8 - 2 = 20 floats, 10 points, three segments.
		float[] out = new float[back.length + bridge + front.length - 2];
		System.arraycopy(back, 0, out, 0, back.length);
		int m = back.length;
		if (!joined) {
			// straight line as a cubic: controls at the thirds
			out[m++] = bx + (fx - bx) / 3f;
			out[m++] = by + (fy - by) / 3f;
			out[m++] = bx + (fx - bx) * 2f / 3f;
			out[m++] = by + (fy - by) * 2f / 3f;
			out[m++] = fx;
			out[m++] = fy;
		}
		// front's first point is skipped because the bridge end, or back's end within EPSILON,
		// already stands in for it.
		System.arraycopy(front, 2, out, m, front.length - 2);
		// With shrinks, simplify can also remove segments that were already in back or front, not
		// only at the join.
		return shrinks ? native_simplify(out) : out;
	}
}
