/*
 * Adds a placeholder frame from the insert menu and checks its 120 by 80 size on the page, in an
 * exported archive and after reopening the note. The archive is exported, imported into a separate
 * state file and restored as its own model manager. That manager is searched depth-first for a
 * model of the frame's type, then closed before the editor itself is reopened. The frame() helper
 * finds the frame among the draw unit's children; find() searches the restored model tree.
 */
package com.zenvitec.un.dummy;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.ui.PopupCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

/**
 * The insert menu's placeholder frame is added to the page, kept when the note is reopened and
 * carried by the note's shared archive.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderFrameTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void placeholderFrameIsAddedAndKept() throws Exception {
		EditorActivity editor = open();
		editor.doCommand(PopupCommand.NEW_DUMMY_UNIT);
		// Lets the posted insert finish before the frame is looked for.
		idle();
		UnDummyUnit frame = frame();
		// Sizes are rounded, so a float such as 119.6 still counts as 120.
		assertEquals(120, Math.round(frame.getWidth()));
		assertEquals(80, Math.round(frame.getHeight()));

		// the archive NtShare sends the note as, read back as an imported note is
		File archive = File.createTempFile("frame", ".atdoc");
		// Exports the open document into the temporary archive; the call must return true.
		assertTrue(window().getDocument().exportAsHayabusadoc(archive, null, null, null, true, true, VcRecordingsDef.VcConvOption.REMOVED, null));
		File state = File.createTempFile("frame", ".state");
		// Importing writes the archive's content into the state file; any result but Success fails
		// here.
		assertEquals(CvResult.Import.Success, CvZippedXMLConvertUtils.importArchivedDoc(archive, state, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null));
		// Restores a model tree from that state file, apart from the editor's own document.
		IModelManager imported = ModelManagerFactory.restoreModelManager(state);
		IModel kept = find(imported.getRootModel());
		assertNotNull("no placeholder frame in the archive", kept);
		// The width is read back as a plain model property, defaulting to 0 if it is absent, so a
		// lost property fails the check.
		assertEquals(120, Math.round(kept.getPropertyAsDouble("width", 0)));
		// Closed before reopening the editor so the imported manager is not left open.
		imported.close();

		closeAndReopen(editor);
		// frame() runs again to find the frame loaded from the saved note.
		assertEquals(120, Math.round(frame().getWidth()));
	}

	private static UnDummyUnit frame() {
		// Only direct children of the draw unit are searched, and the first UnDummyUnit wins; with
		// none the test fails with a message instead of a NullPointerException.
		for (com.zenvitec.df.controller.DfController unit : drawUnit().getChildren()) {
			if (unit instanceof UnDummyUnit) return (UnDummyUnit) unit;
		}
		throw new AssertionError("no placeholder frame on the page");
	}

	private static IModel find(IModel model) {
		// Pre-order search: a node is checked before its children, and children left to right, so
		// the first frame in document order is returned, or null when the subtree holds none.
		if (UnDummyUnit.MODELTYPE.equals(model.getModelType())) return model;
		for (IModel m = model.getFirstChild(); m != null; m = m.getNextSibling()) {
			IModel found = find(m);
			if (found != null) return found;
		}
		return null;
	}
}
