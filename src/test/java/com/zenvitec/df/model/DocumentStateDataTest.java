/*
 * Checks that a document model built through ModelManagerFactory survives a save to its state file
 * and a restore, with every value kind, child order, model ids and model references intact. It
 * also checks that undo and redo replay recorded steps through registered performers, and that
 * files which are not whole state data are refused. Each test makes its own manager over a file in
 * the temporary folder, so the tests share no state. The undo test shows the order the manager
 * needs: register performers first, then make each change, then add its undo model.
 */
package com.zenvitec.df.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.PointArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A document model is kept in its state-data file by ModelManager: it is saved, closed and read
 * back, and its undo table steps a property change and a child insertion back and forth.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentStateDataTest {

	/**
	 * The rule makes a fresh folder before each test and deletes it afterwards, so state files
	 * from different tests never collide.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void documentSavedToStateDataReopensWithEveryValueKind() throws Exception {
		File stateFile = new File(tmp.getRoot(), "doc.state");
		IModelManager mm = ModelManagerFactory.newModelManager(stateFile, "$freenote");
		assertNotNull(mm);
		IModel sheet = mm.getRootModel();
		IModel page = mm.newModel("page");
		sheet.add(page);
		IModel unit1 = mm.newModel("unit");
		IModel unit2 = mm.newModel("unit");
		page.add(unit1);
		// insertBefore puts unit2 ahead of unit1, so the saved child order is unit2 then unit1;
		// after the restore this order is checked through the names second and first.
		page.insertBefore(unit1, unit2);
		unit1.setProperty("name", "first");
		unit2.setProperty("name", "second");

		// The title holds non-ASCII characters, so the round trip also checks that text is not
		// narrowed to one byte per character.
		page.setProperty("title", "Page \u65e5\u672c");
		page.setProperty("width", 595.5);
		page.setProperty("count", 7);
		page.setProperty("visible", true);
		// The list mixes a string, an int and a double. After the restore the numbers are read
		// through Number, so the check does not depend on the exact boxed type that comes back.
		List<Object> list = new ArrayList<Object>(Arrays.asList("a", 2, 3.5));
		page.setProperty("list", list);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("k", "v");
		map.put("n", 42);
		page.setProperty("map", map);
		// The last byte has its high bit set, so the blob check also catches a byte that comes
		// back altered.
		page.setProperty("blob", new Blob(new byte[] {1, 2, 3, (byte) 0xff}, "application/octet-stream"));
		page.setProperty("points", new PointArray(new PointF[] {new PointF(1, 2), new PointF(3.5f, -4)}));
		// A property can point at another model. After the restore it must resolve to the reopened
		// manager's own unit, which the test compares with equalsToModel rather than by identity.
		page.setProperty("ref", unit1);
		// The id is kept so that the test can later show that the page's model id is preserved
		// across the save.
		int pageId = page.getModelID();

		// The save must come before close. The length check after close confirms that something
		// was written to the file.
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		mm.close();
		assertTrue(stateFile.length() > 0);

		// restoreModelManager gives null when the data cannot be opened, and the assertion message
		// reports that case.
		IModelManager reopened = ModelManagerFactory.restoreModelManager(stateFile);
		assertNotNull("the saved state data does not open", reopened);
		// The reopened manager is closed in finally, so a failed assertion does not leave it open.
		try {
			IModel root = reopened.getRootModel();
			assertEquals("$freenote", root.getModelType());
			IModel p = root.getFirstChild();
			assertEquals(pageId, p.getModelID());
			assertEquals("page", p.getModelType());
			assertEquals("Page \u65e5\u672c", p.getPropertyAsString("title"));
			// The second argument of these readers is the default returned when the property is
			// absent; 0 and false are chosen so that a missing value fails the check.
			assertEquals(595.5, p.getPropertyAsDouble("width", 0), 0);
			assertEquals(7, p.getPropertyAsInt("count", 0));
			assertTrue(p.getPropertyAsBool("visible", false));
			assertEquals(list.size(), p.getPropertyAsList("list").size());
			assertEquals("a", p.getPropertyAsList("list").get(0));
			assertEquals(3.5, ((Number) p.getPropertyAsList("list").get(2)).doubleValue(), 0);
			assertEquals("v", p.getPropertyAsDictionary("map").get("k"));
			assertEquals(42, ((Number) p.getPropertyAsDictionary("map").get("n")).intValue());
			Blob blob = p.getPropertyAsBlob("blob");
			assertTrue(Arrays.equals(new byte[] {1, 2, 3, (byte) 0xff}, blob.getData()));
			assertEquals("application/octet-stream", blob.getMimeType());
			List<PointF> pts = p.getPropertyAsPointArray("points").getBackingStoreList();
			assertEquals(2, pts.size());
			assertEquals(3.5f, pts.get(1).x, 0);
			assertEquals(-4f, pts.get(1).y, 0);

			List<IModel> children = p.getChildModels();
			assertEquals(2, children.size());
			assertEquals("second", children.get(0).getPropertyAsString("name"));
			assertEquals("first", children.get(1).getPropertyAsString("name"));
			// ref pointed at unit1, which is the second child because of the insertBefore, so it
			// is compared with index 1.
			assertTrue(children.get(1).equalsToModel(p.getPropertyAsModel("ref")));
			assertTrue(p.equalsToModel(children.get(0).getParent()));
		} finally {
			reopened.close();
		}
	}

	/** Records one property change or one child insertion, as the units' performers do. */
	static class EditPerformer implements IUndoPerformer {
		/**
		 * Applies either direction of a recorded step. For a propUndo model it writes back the old
		 * or the new value under the recorded name. Every other type is treated as a child
		 * insertion: the child is removed on undo and added again on redo. Both undo model types
		 * share this one performer, so the branch is chosen by getModelType.
		 */
		@Override
		public void performUndoOrRedo(IModel undo, boolean isUndo) {
			IModel target = undo.getPropertyAsModel("target");
			if ("propUndo".equals(undo.getModelType())) {
				target.setPropertyWithObject(undo.getPropertyAsString("name"),
						undo.getPropertyAsObject(isUndo ? "old" : "new"));
			} else {
				IModel child = undo.getPropertyAsModel("child");
				if (isUndo) {
					target.remove(child);
				} else {
					target.add(child);
				}
			}
		}

		/**
		 * Undo models of version 1 or lower pass. The checkUndoVersion assertion in the test
		 * expects the newly made undo models to pass this check.
		 */
		@Override
		public boolean checkUndoModelVersion(IModel model) {
			return model.getVersion() <= 1;
		}
	}

	@Test
	public void propertyChangeAndChildInsertionUndoAndRedo() throws Exception {
		IModelManager mm = ModelManagerFactory.newModelManager(new File(tmp.getRoot(), "undo.state"), "$freenote");
		EditPerformer performer = new EditPerformer();
		// Performers are registered by undo model type before any undo is added, so the manager
		// can dispatch each step; CompoundUndo.registerPerformer does the same for the grouping
		// type.
		mm.registerUndoPerformer("propUndo", performer);
		mm.registerUndoPerformer("childUndo", performer);
		CompoundUndo.registerPerformer(mm);
		IModel page = mm.newModel("page");
		mm.getRootModel().add(page);
		// This setup change is made before any addUndo, so canUndo is still false.
		page.setProperty("title", "old");
		assertFalse(mm.canUndo());

		// one step: a property change
		IModel propUndo = mm.newModel("propUndo");
		propUndo.setProperty("target", page);
		propUndo.setProperty("name", "title");
		propUndo.setProperty("old", "old");
		propUndo.setProperty("new", "new");
		// The change itself is made here; the undo model only carries the old and new values for
		// the performer to replay later.
		page.setProperty("title", "new");
		mm.addUndo(propUndo);

		// another step, grouped: a child insertion
		IModel child = mm.newModel("unit");
		page.add(child);
		IModel childUndo = mm.newModel("childUndo");
		childUndo.setProperty("target", page);
		childUndo.setProperty("child", child);
		// The child insertion is wrapped in a compound undo model, so undoing it is a single step
		// that removes the child and leaves the title alone.
		IModel compound = CompoundUndo.newUndoModel(mm);
		compound.add(childUndo);
		mm.addUndo(compound);
		assertTrue(mm.checkUndoVersion());

		assertTrue(mm.canUndo());
		// Undo runs newest first. The first undo removes the child, leaving 0 children with the
		// title still new. The second undo restores the title to old and leaves nothing more to
		// undo.
		mm.undo();
		assertEquals(0, page.getChildModels().size());
		assertEquals("new", page.getPropertyAsString("title"));
		mm.undo();
		assertEquals("old", page.getPropertyAsString("title"));
		assertFalse(mm.canUndo());
		assertTrue(mm.canRedo());

		// Redo replays oldest first: the title comes back as new, then the child returns as the
		// only child.
		mm.redo();
		assertEquals("new", page.getPropertyAsString("title"));
		mm.redo();
		assertEquals(1, page.getChildModels().size());
		assertTrue(child.equalsToModel(page.getFirstChild()));
		assertFalse(mm.canRedo());

		// a new step after an undo drops the redo branch
		mm.undo();
		IModel again = mm.newModel("propUndo");
		again.setProperty("target", page);
		again.setProperty("name", "title");
		again.setProperty("old", "new");
		again.setProperty("new", "third");
		page.setProperty("title", "third");
		mm.addUndo(again);
		assertFalse(mm.canRedo());
		mm.undo();
		assertEquals("new", page.getPropertyAsString("title"));
		assertNull(page.getFirstChild());
		mm.close();
	}

	@Test
	public void damagedStateDataIsNotOpened() throws Exception {
		// Three inputs must not open: plain text, a path that does not exist, and a real state
		// file cut to half its length.
		File notState = tmp.newFile("note.txt");
		java.nio.file.Files.write(notState.toPath(), "just some text, not a note".getBytes("UTF-8"));
		assertNull(ModelManagerFactory.restoreModelManager(notState));
		assertNull(ModelManagerFactory.restoreModelManager(new File(tmp.getRoot(), "missing.state")));

		File stateFile = new File(tmp.getRoot(), "cut.state");
		IModelManager mm = ModelManagerFactory.newModelManager(stateFile, "$freenote");
		// A 4096-byte blob makes the saved file long enough that cutting it in half leaves the
		// data incomplete.
		mm.getRootModel().setProperty("blob", new Blob(new byte[4096], "application/octet-stream"));
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		mm.close();
		byte[] whole = java.nio.file.Files.readAllBytes(stateFile.toPath());
		java.nio.file.Files.write(stateFile.toPath(), Arrays.copyOf(whole, whole.length / 2));
		// a cut file is refused: no manager, or an error the callers turn into "cannot open"
		IModelManager cut = null;
		// Either outcome passes: a CmException returns from the test, and otherwise the result
		// must be null.
		try {
			cut = ModelManagerFactory.restoreModelManager(stateFile);
		} catch (com.zenvitec.cm.CmException expected) {
			return;
		}
		assertNull(cut);
	}
}
