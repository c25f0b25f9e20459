/*
 * Exercises DrMsMeshManager directly, without an editor, so the application is the plain
 * Application. One block is added for id 1 and two for id 2 in a 1000×1000 area. Searches by point
 * and by segment then run through an owner that excludes nothing and records each hit as
 * "count:index", after which id 2's blocks are removed. The second test sends DrUtId values
 * through their string form and back.
 */
package com.zenvitec.un.draw2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.mesh.DrMsMeshManager;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchOwner;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The element mesh that the eraser and the lasso search finds the blocks a point or a segment touches, and drops
 * an element's blocks when it goes. (Sketch-to-shape through the recognizer runs from the editor in
 * SketchToShapeTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrawingMeshTest {

	@Test
	public void meshFindsBlocksUnderPointAndSegment() {
		DrMsMeshManager mesh = new DrMsMeshManager(new RectEx(0, 0, 1000, 1000));
		DrUtId first = DrUtId.idWithCount(1, 0);
		DrUtId second = DrUtId.idWithCount(2, 0);
		// RectEx takes x, y, width and height, so this block spans 10..50 on both axes, and id 2's
		// blocks span 500..600 and 800..850.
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
			// Records each hit as the id's count, a colon and the index passed in, so "1:0" is a
			// hit on id 1 with index 0.
			@Override public void receiveHitReportWithId(DrUtId uid, RectEx block, int index) { hits.add(uid.count() + ":" + index); }
		};
		context.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
		// Point (30, 30) lies only inside the first block, so exactly one hit is expected.
		context.point1 = new PointF(30, 30);
		context.hitTestMargin = 2;
		mesh.searchWithContext(context);
		assertEquals("[1:0]", hits.toString());

		hits.clear();
		context.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_SEGMENT;
		context.point1 = new PointF(0, 0);
		// The diagonal from (0,0) to (1000,1000) crosses all three blocks, for example at (30,30),
		// (550,550) and (825,825).
		context.point2 = new PointF(1000, 1000);
		mesh.searchWithContext(context);
		assertEquals(3, hits.size());

		// Drops both blocks of id 2 together, so the count goes from 3 to 1.
		mesh.removeBlocksWithId(second);
		assertEquals(1, mesh.blockCount());
		mesh.destroy();
	}

	/** Element ids are kept in the note as strings and must come back as the same id (with and without a prefix). */
	@Test
	public void idsSurviveTheirStringForm() {
		// The last id has a large count and a non-zero second argument, so both count() and
		// prefix() must come back unchanged.
		for (DrUtId id : new DrUtId[] { DrUtId.idWithCount(1, 0), DrUtId.idWithCount(93, 0), DrUtId.idWithCount(123456789L, 42) }) {
			DrUtId back = com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator.idFromString(
					com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator.stringFromId(id));
			assertEquals(id.count(), back.count());
			assertEquals(id.prefix(), back.prefix());
		}
	}
}
