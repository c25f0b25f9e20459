/*
 * Tags one pen stroke with a voice tag through the page's tag manager, then checks the tag is
 * found for the selection, survives closing and reopening the note, and is removed by the detach
 * command. The stroke is drawn in pen mode and then reached through select mode's select-all,
 * because only selected taggable objects are returned. After reopening, the test selects again
 * before detaching, since the command works on the current selection.
 */
package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;

import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectReferenceFactory;
import com.zenvitec.ctold.property.CtProperty;
import com.zenvitec.ctold.property.CtPropertyType;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * A stroke on the page is tagged through the note's tag manager (as a voice recording tags what is
 * written during it); the selection then reports the tag, the note keeps it, and the editor's detach command removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TagObjectTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void taggedStrokeKeepsItsTagUntilDetached() {
		EditorActivity editor = open();
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		// One stroke, so the select-all below must yield exactly one taggable object.
		stroke(page(editor), line(60, 200, 240, 220, 12));
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.SELECT));
		perform(NtCommand.CMD_DRAW_SELECT_ALL, null);
		DrUnUnitController unit = drawUnit();
		List<CtTaggableObject> selected = unit.getSelectedTaggableObjects(null);
		assertEquals(1, selected.size());
		CtTaggableObject stroke = selected.get(0);

		CtDocTagManager tags = unit.getDocTagManager();
		// The voice tag carries two string properties; "i-1" is read back after reopening to prove
		// the properties were saved, not just the tag.
		CtTagInstance voice = new CtTagInstance(CtSystemTagId.CT_TAGID_VOICE, Arrays.asList(
				new CtProperty(VcUtil.VOICE_TAG_PROPERTY_TICKET, CtPropertyType.CT_PROPTYPE_STRING, "t-1"),
				new CtProperty(VcUtil.VOICE_TAG_PROPERTY_INDEX_ID, CtPropertyType.CT_PROPTYPE_STRING, "i-1")));
		String pageId = sheet().getCurrentPage().getPageId();
		// The reference ties the tag to this stroke on the current page: the stroke's type and id,
		// the id of the unit that owns it, the page id, its bounds and the document id.
		tags.setSystemTagInstance(voice, CtObjectReferenceFactory.instance().create(stroke.getObjectType(), stroke.getObjectId(),
				stroke.getOwnerUnit().getObjectId(), pageId, stroke.getObjectBounds(), null, window().getDocumentID()), sheet().getCurrentPage(), null);
		// Looked up through the selected objects, so the count proves the tag is attached to the
		// stroke itself.
		assertEquals(1, tags.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, unit.getSelectedTaggableObjects(null), false).size());

		closeAndReopen(editor);
		// Taken from the draw unit loaded after reopening.
		CtDocTagManager kept = drawUnit().getDocTagManager();
		// Queried without an object list, so it counts every voice tag in the note.
		assertEquals(1, kept.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE).size());
		assertEquals("i-1", kept.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE).get(0).getProperty(VcUtil.VOICE_TAG_PROPERTY_INDEX_ID).getStringValue());

		// the page menu's "detach voice link" on the selected stroke
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.SELECT));
		perform(NtCommand.CMD_DRAW_SELECT_ALL, null);
		// The selection is rebuilt first because the reopened note starts with nothing selected.
		perform(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, null);
		// Checked on the manager taken after reopening, so the detach must change that manager's
		// tag list.
		assertEquals(0, kept.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE).size());
	}
}
