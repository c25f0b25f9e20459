package com.zenvitec.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.utility.reducer.DrUtFountainReducer;
import com.zenvitec.un.draw2.library.utility.reducer.DrUtReducer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A pen stroke is reduced to few points and interpolated with quadratic Beziers (LineReducer,
 * CurveInterpolator, Q2bInterpolator as the drawing unit's reducers drive them), and a fountain
 * stroke is cut to a part of its curve (StrokeCutter, as erasing part of a stroke does).
 */
@RunWith(RobolectricTestRunner.class)
public class StrokeInterpolationTest {

	/** a half circle of radius 100 around (200, 200), one input point per degree */
	private static List<PointF> arc() {
		List<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i <= 180; i++) {
			double t = Math.toRadians(i);
			points.add(new PointF((float) (200 - 100 * Math.cos(t)), (float) (200 - 100 * Math.sin(t))));
		}
		return points;
	}

	private static double distanceToArc(PointF p) {
		return Math.abs(Math.hypot(p.x - 200, p.y - 200) - 100);
	}

	@Test
	public void strokeIsReducedAndInterpolatedAlongTheCurve() {
		DrUtReducer reducer = new DrUtReducer();
		reducer.setDelta(2.0f);
		reducer.setZoom(1.0f);
		reducer.setPoints(new PointArray(arc()));
		assertTrue(reducer.reducePoints());
		List<PointF> reduced = reducer.reducedPoints().getBackingStoreList();
		assertTrue("reduced to " + reduced.size(), reduced.size() >= 3 && reduced.size() < 60);
		for (PointF p : reduced) {
			assertTrue(distanceToArc(p) < 3);
		}

		assertTrue(reducer.updateBezierPoints());
		List<PointF> bezier = reducer.bezierPoints().getBackingStoreList();
		assertEquals(1, bezier.size() % 2);
		assertTrue(bezier.size() >= 3);
		// points on the interpolated curve stay on the arc
		for (float param = 0; param <= (bezier.size() - 1) / 2; param += 0.25f) {
			assertTrue("off the arc at " + param, distanceToArc(CI.bezier(bezier, param)) < 3);
		}

		// a straight stroke needs only its two ends
		List<PointF> line = new ArrayList<PointF>();
		for (int i = 0; i <= 100; i++) {
			line.add(new PointF(10 + i * 2, 50 + i));
		}
		DrUtReducer lineReducer = new DrUtReducer();
		lineReducer.setDelta(2.0f);
		lineReducer.setPoints(new PointArray(line));
		lineReducer.reducePoints();
		assertEquals(2, lineReducer.reducedPoints().getBackingStoreList().size());
	}

	@Test
	public void fountainDotIsInterpolated() {
		DrUtFountainReducer reducer = new DrUtFountainReducer();
		reducer.setDelta(2.0f);
		reducer.setPoints(new PointArray(new ArrayList<PointF>(List.of(new PointF(50, 50)))));
		assertTrue(reducer.reducePoints());
		assertTrue(reducer.updateBezierPoints());
		assertEquals(1, reducer.bezierPoints().getBackingStoreList().size());
	}

	@Test
	public void fountainStrokeIsCutToPartOfItsCurve() {
		List<PointF> input = arc();
		DrUtFountainReducer reducer = new DrUtFountainReducer();
		reducer.setDelta(2.0f);
		reducer.setZoom(1.0f);
		reducer.beginReducerAtPoint(input.get(0), true, 0);
		for (int i = 1; i < input.size(); i++) {
			reducer.addPoint(input.get(i), i == input.size() - 1, i * 10L);
		}
		List<PointF> reduced = reducer.reducedPoints().getBackingStoreList();
		List<PointF> bezier = reducer.bezierPoints().getBackingStoreList();
		assertTrue(reduced.size() >= 3);
		assertTrue(bezier.size() >= 3);
		assertEquals((byte) 0xf0, (byte) reducer.penAttrData().get(0));

		int sections = (bezier.size() - 1) / 2;
		StrokeCutter cutter = new StrokeCutter();
		cutter.reducedPoints = reduced;
		cutter.segmentAttr = reducer.segmentData();
		cutter.penAttr = reducer.penAttrData();
		cutter.cut(sections * 0.25f, sections * 0.75f);

		List<PointF> cut = cutter.cuttedReducedPoints;
		assertNotNull(cut);
		assertTrue(cut.size() >= 2);
		assertEquals((byte) 0xf0, (byte) cutter.cuttedPenAttr.get(0));
		for (PointF p : cut) {
			assertTrue(distanceToArc(p) < 5);
		}
		// the kept part runs from about 45 to about 135 degrees of the half circle
		PointF head = cut.get(0);
		PointF tail = cut.get(cut.size() - 1);
		assertTrue("head " + head, Math.abs(head.x - 129.3f) < 8 && Math.abs(head.y - 129.3f) < 8);
		assertTrue("tail " + tail, Math.abs(tail.x - 270.7f) < 8 && Math.abs(tail.y - 129.3f) < 8);
		assertTrue(cut.size() < reduced.size() * 3 / 4);
	}
}
