package com.zenvitec.un.draw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.mesh.DrMsMeshManager;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchOwner;
import com.zenvitec.un.draw2.library.shape.DrShRecognitionResult;
import com.zenvitec.un.draw2.library.shape.DrShRecognizerOption;
import com.zenvitec.un.draw2.library.shape.DrShShapeRecognizer;
import com.zenvitec.un.draw2.library.shape.DrShShapeType;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A sketch becomes a line, circle, ellipse or rectangle through the drawing unit's shape
 * recognizer (DrShShapeRecognizer over the DrawUnitComponent library), and the element mesh finds
 * the blocks a point or a segment touches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShapeRecognitionTest {

	private static DrShRecognitionResult recognize(List<PointF> points) {
		DrShShapeRecognizer recognizer = new DrShShapeRecognizer();
		recognizer.setCoordinateZoom(1.0f);
		recognizer.beginAtPoint(points.get(0));
		for (int i = 1; i < points.size(); i++) {
			recognizer.addLineToPoint(points.get(i));
		}
		return recognizer.recognizeWithOption(new DrShRecognizerOption());
	}

	/** A closed loop around an ellipse with radii rx, ry, with a little hand wobble. */
	private static List<PointF> loop(float cx, float cy, float rx, float ry) {
		List<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i <= 80; i++) {
			double t = 2 * Math.PI * i / 80;
			float wobble = (float) Math.sin(i * 1.7) * 0.8f;
			points.add(new PointF((float) (cx + (rx + wobble) * Math.cos(t)), (float) (cy + (ry + wobble) * Math.sin(t))));
		}
		return points;
	}

	@Test
	public void straightStrokeBecomesLine() {
		List<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i <= 40; i++) {
			points.add(new PointF(20 + i * 5, 100 + (i % 2) * 0.7f));
		}
		DrShRecognitionResult result = recognize(points);
		assertEquals(DrShShapeType.LINE, result.shapeType());
		PointF start = new PointF(), end = new PointF();
		assertTrue(result.checkLineStartPoint(start, end));
		assertEquals(20, start.x, 2);
		assertEquals(220, end.x, 2);
		// nearly horizontal, so snapped level
		assertEquals(start.y, end.y, 0.001);
	}

	@Test
	public void roundLoopBecomesCircle() {
		DrShRecognitionResult result = recognize(loop(300, 200, 90, 90));
		assertEquals(DrShShapeType.CIRCLE, result.shapeType());
		PointF center = new PointF();
		float[] radius = { 0 };
		assertTrue(result.checkCircleCenter(center, radius));
		assertEquals(300, center.x, 3);
		assertEquals(200, center.y, 3);
		assertEquals(90, radius[0], 4);
	}

	@Test
	public void flatLoopBecomesEllipse() {
		DrShRecognitionResult result = recognize(loop(300, 200, 150, 60));
		assertEquals(DrShShapeType.ELLIPSE, result.shapeType());
		PointF center = new PointF();
		float[] values = { 0, 0, 0 };
		assertTrue(result.checkEllipseCenter(center, values));
		assertEquals(150, values[0], 6);
		assertEquals(60, values[1], 6);
	}

	@Test
	public void boxBecomesRectangle() {
		float[][] corners = { { 50, 50 }, { 250, 50 }, { 250, 150 }, { 50, 150 }, { 50, 50 } };
		List<PointF> points = new ArrayList<PointF>();
		for (int k = 0; k < 4; k++) {
			for (int i = 0; i < 20; i++) {
				float t = i / 20f;
				points.add(new PointF(corners[k][0] + (corners[k + 1][0] - corners[k][0]) * t,
						corners[k][1] + (corners[k + 1][1] - corners[k][1]) * t));
			}
		}
		points.add(new PointF(51, 52));
		DrShRecognitionResult result = recognize(points);
		assertEquals(DrShShapeType.RECTANGLE, result.shapeType());
		RectEx rect = new RectEx();
		float[] angle = { 0 };
		assertTrue(result.checkRectangleBaseRect(rect, angle));
		assertEquals(200, rect.width, 4);
		assertEquals(100, rect.height, 4);
	}

	@Test
	public void meshFindsBlocksUnderPointAndSegment() {
		DrMsMeshManager mesh = new DrMsMeshManager(new RectEx(0, 0, 1000, 1000));
		DrUtId first = DrUtId.idWithCount(1, 0);
		DrUtId second = DrUtId.idWithCount(2, 0);
		mesh.addBlock(new RectEx(10, 10, 40, 40), first);
		List<RectEx> blocks = new ArrayList<RectEx>();
		blocks.add(new RectEx(500, 500, 100, 100));
		blocks.add(new RectEx(800, 800, 50, 50));
		mesh.addBlocks(blocks, second);
		assertEquals(3, mesh.blockCount());

		final List<String> hits = new ArrayList<String>();
		DrMsSearchContext context = new DrMsSearchContext();
		context.owner = new DrMsSearchOwner() {
			@Override public boolean checkExclusionWithId(DrUtId uid) { return false; }
			@Override public void receiveHitReportWithId(DrUtId uid, RectEx block, int index) { hits.add(uid.count() + ":" + index); }
		};
		context.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
		context.point1 = new PointF(30, 30);
		context.hitTestMargin = 2;
		mesh.searchWithContext(context);
		assertEquals("[1:0]", hits.toString());

		hits.clear();
		context.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_SEGMENT;
		context.point1 = new PointF(0, 0);
		context.point2 = new PointF(1000, 1000);
		mesh.searchWithContext(context);
		assertEquals(3, hits.size());

		mesh.removeBlocksWithId(second);
		assertEquals(1, mesh.blockCount());
		mesh.destroy();
	}
}
