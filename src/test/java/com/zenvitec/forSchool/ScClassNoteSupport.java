/*
 * Helpers that turn the note open in UnEditor into a class note of a collaboration room. user
 * builds one member map, and classOf groups such maps into the two-group list the share flow
 * takes. shareOpenNoteAsClassNote passes that list on, waits until the reopened note is online and
 * then calls settle, which needs a document open in the editor window.
 */
package com.zenvitec.forSchool;

import static org.junit.Assert.assertEquals;

import com.zenvitec.ns.NsCollaboBasicSettings;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.un.UnEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Shared steps of the school tests: a class list, and a class note shared from the editor and logged into its room. */
public final class ScClassNoteSupport {
	private ScClassNoteSupport() { }

	public static Map<String, Object> user(String id, String name, String classNumber) {
		Map<String, Object> u = new HashMap<>();
		u.put("user-id", id);
		u.put("user-name", name);
		u.put("class-number", classNumber);
		return u;
	}

	/** A class as the share dialog's class list hands it over: the teacher's group and the students without a group. */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> classOf(Map<String, Object> teacher, Map<String, Object>... students) {
		// The casts need each group dictionary to hold a mutable List under "user-list", because
		// members are added to it in place.
		Map<String, Object> t = ScSchoolUtils.createGroupDicForTeacher();
		((List<Map<String, Object>>) t.get("user-list")).add(teacher);
		Map<String, Object> g = ScSchoolUtils.createGroupDicForNonGroup();
		((List<Map<String, Object>>) g.get("user-list")).addAll(Arrays.asList(students));
		// The teacher's group comes first, then the group of students, and the result is a new
		// mutable list.
		return new ArrayList<>(Arrays.asList(t, g));
	}

	/**
	 * Makes the note open in the editor a class note of the room, as the share dialog's "create" ends
	 * (NsCollaboCommand.createAndEditCollaboFileWithBasicSettings), and waits until it is open again and online.
	 */
	public static void shareOpenNoteAsClassNote(String roomId, String ownerId, String companyId, List<Map<String, Object>> classList) {
		NsCollaboBasicSettings settings = new NsCollaboBasicSettings(roomId, "", ownerId, false, true, true, true, companyId);
		settings.shareType = "forSchool"; // as NsCollaboBgTaskForCreateRoom sets it for a lesson without a deadline
		NsCollaboCommand.createAndEditCollaboFileWithBasicSettings(settings, "Class note", false, null, null, classList);
		NsCollaboManager m = NsCollaboManager.getInstance();
		// The document is checked for null first because it is absent while the note is being
		// reopened.
		UnEditor.waitFor(() -> UnEditor.window().getDocument() != null && UnEditor.window().getDocument().isCollabo()
				&& m.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);
		// waitFor's result is not checked here, so these asserts are what fail the test when the
		// wait timed out.
		assertEquals(roomId, m.roomId());
		assertEquals(NsCollaboManager.ConnectStatus.ONLINE, m.connectStatus());
		settle();
	}

	/** Waits (bounded) until the note's direction manager has handled what it received so far, such as its going online. */
	public static void settle() {
		AtomicBoolean done = new AtomicBoolean();
		// Queues a marker task behind what the receive invoker already holds, and done turns true
		// when the invoker gets to it.
		UnEditor.window().getDocument().getDirectionManager().receiveInvoker().invoke(() -> done.set(true));
		UnEditor.waitFor(done::get);
		UnEditor.idle();
	}
}
