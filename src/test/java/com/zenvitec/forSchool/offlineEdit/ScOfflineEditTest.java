/*
 * Runs a teacher and a student against StubCloud. The student's editor shares its note as a class
 * note, and a separate teacher socket attaches to the booth of the student's personal layer to
 * record what reaches it. The student then loses the network, starts offline editing and draws one
 * stroke, which lands on the offline personal layer only. After the network returns and the
 * collaboration mode is switched back, the test expects a PostData for that booth at the teacher,
 * the stroke on the personal layer and the offline layer gone.
 */
package com.zenvitec.forSchool.offlineEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.forSchool.ScClassNoteSupport;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboRecorders.SocketRecorder;
import com.zenvitec.ns.NsCollaboTestSupport;
import com.zenvitec.ns.NsCollaboTestSupport.Account;
import com.zenvitec.ns.socket.NsCollaboSocket;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.un.UnEditor;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;
import java.util.Map;

/** A student's edits made offline on the class note's personal page are brought back into the shared note. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScOfflineEditTest {
	@Rule public StubCloud cloud = new StubCloud();
	/**
	 * Kept in a field so tearDown can disconnect it even when the test fails midway; it stays null
	 * if the test stops before the socket is made.
	 */
	private NsCollaboSocket teacherSocket;

	@After
	public void tearDown() {
		if (teacherSocket != null) teacherSocket.disconnect();
		UnEditor.closeAll();
	}

	@Test
	public void offlineEditsAreBroughtBackIntoTheSharedNote() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId(); // the lobby is reached through the logged-in user's REST host
		String roomId = NsCollaboTestSupport.createRoom(teacher, "Class 3A", "formal");
		Account student = NsCollaboTestSupport.account(cloud, "pw-s");
		NsCollaboTestSupport.signInAtSchool(cloud, student, "school1");
		NsCollaboTestSupport.deviceId();
		EditorActivity editor = UnEditor.open(null, null).get();
		// The teacher's entry has an empty class number and the student's has "1", both built from
		// the accounts just made.
		ScClassNoteSupport.shareOpenNoteAsClassNote(roomId, teacher.userId, student.companyId, ScClassNoteSupport.classOf(
				ScClassNoteSupport.user(teacher.userId, teacher.name, ""), ScClassNoteSupport.user(student.userId, student.name, "1")));
		NsCollaboManager m = NsCollaboManager.getInstance();
		NtPageController page = UnEditor.sheet().getCurrentPage();
		// The booth id of the student's personal layer on the current page; the teacher attaches
		// to it, and later PostData packets are filtered by it.
		String personalBooth = NtPageController.getPersonalLayerIdByUserId(page.getPageId(), student.userId);

		// the teacher's device watches the student's personal page
		Map<String, Object> login = NsCollaboTestSupport.loginRoom(teacher, roomId);
		SocketRecorder atTeacher = new SocketRecorder();
		teacherSocket = new NsCollaboSocket();
		teacherSocket.setHandler(atTeacher);
		teacherSocket.connect((String) login.get("serverAddress"), Integer.parseInt((String) login.get("serverPort")), false);
		// A suffix on this device's id makes the teacher's login differ from the student's editor,
		// which gets its id from the same NsCollaboDeviceInfo.
		teacherSocket.postCommandLoginWithRoomId(roomId, NsCollaboDeviceInfo.getInstance().getDeviceId() + "1", (String) login.get("sessionID"), "VGVhY2hlcg==");
		assertNotNull(atTeacher.await(p -> "LoginRoomResult".equals(p.get("cmd"))));
		teacherSocket.postCommandAttachBooth(personalBooth, 0);
		assertNotNull(atTeacher.await(p -> "AttachBoothResult".equals(p.get("cmd"))));

		// the student's device loses its network, and with it the room's connection
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The current network is saved here so it can be restored when going back online.
		NetworkInfo online = ((ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		// The socket is closed directly, as a lost connection would close it, and with no active
		// network the manager is expected to settle at OFFLINE.
		m.collaboSocketClose();
		assertTrue(UnEditor.waitFor(() -> m.connectStatus() == NsCollaboManager.ConnectStatus.OFFLINE));
		ScClassNoteSupport.settle();

		// the student starts offline editing (the offline-edit label's tap) and draws on the personal page
		ScOfflineEditManager offline = ScOfflineEditManager.sharedInstance();
		// Offline editing must be offered once the note is offline.
		assertTrue(UnEditor.window().getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_START_OFFLINE_EDIT));
		CmTaskManager.getInstance().ensureRunOnBackground(offline::startOfflineEditMode, null, null);
		// Both the edit manager's flag and the collaboration manager's mode are waited for,
		// because the start runs as a background task.
		assertTrue("not offline", UnEditor.waitFor(() -> offline.isOfflineEditMode() && m.collaboMode() == NsCollaboManager.CollaboMode.OFFLINE_EDIT));
		assertTrue("no offline layer to draw on", UnEditor.waitFor(() -> UnEditor.sheet().isEditLayerEditable()
				&& "system:offline_personal".equals(UnEditor.sheet().getCurrentPage().getCurrentLayer().getLayerType())));
		UnEditor.perform(NtCommand.CMD_SET_NOTEMODE, UnEditor.ext("index", NtNoteController.NoteMode.PEN));
		UnEditor.stroke(UnEditor.page(editor), UnEditor.line(100, 100, 300, 200, 12));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the drawing session ends 3 s after the pen lifts
		ScClassNoteSupport.settle();
		// The stroke sits on the offline layer, while the personal layer of the booth is still
		// empty.
		assertEquals(1, ((DrUnUnitController) page.offlinePersonalLayer().getChild(0)).elementCount());
		assertEquals(0, ((DrUnUnitController) page.getLayer(page.layerIndexForType("system:personal", personalBooth)).getChild(0)).elementCount());
		// Packets from before the reconnect are dropped, so the await below sees only what the
		// reconnect sends.
		atTeacher.packets.clear();

		// back online (the collaboration bar's connect button): the offline edits are reflected into the shared note
		network.setActiveNetworkInfo(online);
		// Makes the same call as the connect button, which is expected to leave offline edit mode
		// and bring the manager online.
		NsCollaboCommand.changeCollaboMode();
		assertTrue("still offline", UnEditor.waitFor(() -> !offline.isOfflineEditMode() && m.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE));
		Map<String, Object> posted = atTeacher.await(p -> "PostData".equals(p.get("cmd")) && personalBooth.equals(p.get("@booth")));
		assertNotNull("the teacher got nothing of the student's page", posted);
		// The element count on the personal layer goes from 0 to 1, and offlinePersonalLayer
		// returns null once the edits are brought back.
		assertEquals(1, ((DrUnUnitController) page.getLayer(page.layerIndexForType("system:personal", personalBooth)).getChild(0)).elementCount());
		assertNull(page.offlinePersonalLayer());
	}
}
