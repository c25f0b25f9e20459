package com.zenvitec.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboRecorders.HandlerRecorder;
import com.zenvitec.ns.NsCollaboRecorders.SocketRecorder;
import com.zenvitec.ns.NsCollaboTestSupport.Account;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetRoomInfo;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetShareViewList;
import com.zenvitec.ns.service.NsCollaboURLConnectionForLoginRoom;
import com.zenvitec.ns.service.NsCollaboURLConnectionForPostGallery;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomMode;
import com.zenvitec.ns.socket.NsCollaboSocket;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.ui.cabinet.ShareViewActivity;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Against the stand-in server: a room is made from a note and
 * shared, two members edit it live through the socket, a member becomes presenter and the room mode changes,
 * and the share view lists the note and posts it to the gallery; and a note of the private drive shared from the
 * editor, and the share view's screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NsCollaboRoomTest {
	@Rule public StubCloud cloud = new StubCloud();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final List<NsCollaboSocket> sockets = new ArrayList<>();

	@After
	public void tearDown() throws InterruptedException {
		UnEditor.closeAll();
		for (NsCollaboSocket s : sockets) s.disconnect();
		// the socket's thread may be waiting on the main thread while it holds the manager: log out from another thread
		Thread logout = new Thread(() -> NsCollaboManager.getInstance().logoutRoomSocket());
		logout.start();
		long end = System.currentTimeMillis() + 10000;
		while (logout.isAlive() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			logout.join(20);
		}
	}

	/** The room the note's "share" creates (NsCollaboBgTaskForCreateRoom's request); returns its id. */
	private String createRoom(Account owner, String title) {
		NsCollaboURLConnectionForCreateRoom req = NsCollaboTestSupport.as(new NsCollaboURLConnectionForCreateRoom(null), owner);
		req.title = title;
		req.roomType = "casual";
		req.roomPassword = "";
		req.date = new Date();
		req.prevStartMode = ScSchoolManager.DeadlineMode.FREE;
		req.endMode = ScSchoolManager.DeadlineMode.FREE;
		Map<String, Object> res = req.responseJsonFromRequest();
		String roomId = (String) res.get("roomID");
		assertNotNull(roomId);
		return roomId;
	}

	/** The socket address of a room (NsCollaboBgTaskForLogin's request). */
	private Map<String, Object> loginRoom(Account a, String roomId) {
		NsCollaboURLConnectionForLoginRoom req = NsCollaboTestSupport.as(new NsCollaboURLConnectionForLoginRoom(null), a);
		req.roomId = roomId;
		req.roomPassword = "";
		return req.responseJsonFromRequest();
	}

	private Map<String, Object> roomInfo(Account a, String roomId) {
		NsCollaboURLConnectionForGetRoomInfo req = NsCollaboTestSupport.as(new NsCollaboURLConnectionForGetRoomInfo(null), a);
		req.roomId = roomId;
		return req.responseJsonFromRequest();
	}

	/** Logs the app's collaboration manager into the room, as the opened shared note does; waits until it is online. */
	private HandlerRecorder joinWithManager(Map<String, Object> login, String roomId, String nick) throws InterruptedException {
		HandlerRecorder owner = new HandlerRecorder();
		NsCollaboManager m = NsCollaboManager.getInstance();
		m.setHandler(owner);
		assertTrue(m.loginRoomSocket(roomId, (String) login.get("serverAddress"), Integer.parseInt((String) login.get("serverPort")),
				(String) login.get("sessionID"), nick, false));
		long end = System.currentTimeMillis() + 15000;
		while (m.connectStatus() != NsCollaboManager.ConnectStatus.ONLINE && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(NsCollaboManager.ConnectStatus.ONLINE, m.connectStatus());
		return owner;
	}

	/** A second member's device on the same room: the app's socket class with its own handler. */
	private SocketRecorder joinWithSocket(Map<String, Object> login, String roomId, String nick) throws InterruptedException {
		SocketRecorder rec = new SocketRecorder();
		NsCollaboSocket s = new NsCollaboSocket();
		sockets.add(s);
		s.setHandler(rec);
		s.connect((String) login.get("serverAddress"), Integer.parseInt((String) login.get("serverPort")), false);
		s.postCommandLoginWithRoomId(roomId, NsCollaboDeviceInfo.getInstance().getDeviceId() + "b", (String) login.get("sessionID"), nick);
		assertNotNull(rec.await(p -> "LoginRoomResult".equals(p.get("cmd")) && "0".equals(p.get("status"))));
		return rec;
	}

	@Test
	public void createRoomFromNoteAndShareIt() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId(); // the lobby is reached through the logged-in user's REST host
		String roomId = createRoom(teacher, "Lesson 1 note");

		Map<String, Object> info = roomInfo(teacher, roomId);
		assertEquals("Lesson 1 note", NsShareViewCommand.base64Decode((String) info.get("title")));
		assertEquals(teacher.userId, ((Map<?, ?>) ((Map<?, ?>) info.get("role")).get("owner")).get("userId"));

		Map<String, Object> login = loginRoom(teacher, roomId);
		joinWithManager(login, roomId, "Teacher");
		assertEquals(roomId, NsCollaboManager.getInstance().roomId());
		assertTrue(NsCollaboManager.getInstance().isCollabo());
	}

	@Test
	public void strokeFromOneMemberArrivesAtTheOther() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId(); // the lobby is reached through the logged-in user's REST host
		String roomId = createRoom(teacher, "Live page");
		Map<String, Object> login = loginRoom(teacher, roomId);
		HandlerRecorder a = joinWithManager(login, roomId, "Teacher");
		SocketRecorder b = joinWithSocket(login, roomId, "U3R1ZGVudA==");
		String booth = NsCollaboUtils.boothIdWithPageId("page1", "system:common", "layer1");

		NsCollaboManager m = NsCollaboManager.getInstance();
		assertNotNull(m.attachBooth(booth, 0));
		assertTrue(a.awaitAttached(booth));
		assertTrue(m.isAcceptingBooth(booth));
		NsCollaboSocket bs = sockets.get(0);
		bs.postCommandAttachBooth(booth, 0);
		assertNotNull(b.await(p -> "AttachBoothResult".equals(p.get("cmd"))));

		// member A draws: its stroke direction goes out through the manager and arrives at B
		byte[] strokeA = NsDirectionTestData.strokeDirection("unitA", 10, 20, 30, 40);
		assertNotNull(m.postDirection(strokeA, booth, false, false, "0"));
		Map<String, Object> got = b.await(p -> "PostData".equals(p.get("cmd")));
		assertNotNull("B got nothing", got);
		assertEquals(booth, got.get("@booth"));
		assertEquals("[10, 20, 30, 40]", NsDirectionTestData.strokePoints(((com.zenvitec.df.model.ByteData) got.get("binaryData")).getByteArray()));

		// member B draws: A's manager hands the direction to its page's owner
		bs.postCommandDirectionBinary(NsDirectionTestData.strokeDirection("unitB", 1, 2, 3, 4), booth, false, true, "0");
		byte[] atA = a.awaitDirection();
		assertNotNull("A got nothing", atA);
		assertEquals("[1, 2, 3, 4]", NsDirectionTestData.strokePoints(atA));
	}

	@Test
	public void becomePresenterAndChangeRoomMode() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId(); // the lobby is reached through the logged-in user's REST host
		String roomId = createRoom(teacher, "Mode room");
		Map<String, Object> login = loginRoom(teacher, roomId);
		joinWithManager(login, roomId, "Teacher");
		SocketRecorder b = joinWithSocket(login, roomId, "U3R1ZGVudA==");

		NsCollaboManager m = NsCollaboManager.getInstance();
		m.changePresenter(true);
		Map<String, Object> seen = b.await(p -> "RoomUpdated".equals(p.get("cmd")) && String.valueOf(p.get("mode")).contains("presenter=enable"));
		assertNotNull("the other member did not see the presenter", seen);
		long end = System.currentTimeMillis() + 10000;
		while (!m.isPresenter() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		assertTrue(m.isPresenter());

		NsCollaboURLConnectionForUpdateRoomMode mode = NsCollaboTestSupport.as(new NsCollaboURLConnectionForUpdateRoomMode(null), teacher);
		mode.roomId = roomId;
		mode.roomMode = NsCollaboURLConnectionForUpdateRoomMode.RoomMode.READONLY;
		mode.responseJsonFromRequest();
		assertEquals("readonly", roomInfo(teacher, roomId).get("mode"));
	}

	@Test
	public void shareViewListsTheNoteAndPostsItToTheGallery() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId(); // the lobby is reached through the logged-in user's REST host
		String roomId = createRoom(teacher, "Shared geometry");
		Account other = NsCollaboTestSupport.account(cloud, "pw-o");

		NsCollaboURLConnectionForGetShareViewList list = NsCollaboTestSupport.as(new NsCollaboURLConnectionForGetShareViewList(null), teacher);
		Map<String, Object> res = list.responseJsonFromRequest();
		List<?> rooms = (List<?>) ((Map<?, ?>) res.get("result")).get("roomList");
		assertEquals(1, rooms.size());
		assertEquals(roomId, NsShareViewCommand.getRoomId(rooms.get(0)));
		assertEquals("Shared geometry", NsShareViewCommand.getTitle(rooms.get(0)));
		// another user sees none of it
		Map<String, Object> others = NsCollaboTestSupport.as(new NsCollaboURLConnectionForGetShareViewList(null), other).responseJsonFromRequest();
		assertTrue(((List<?>) ((Map<?, ?>) others.get("result")).get("roomList")).isEmpty());

		File note = tmp.newFile("geometry.btshare");
		Files.write(note.toPath(), "note archive".getBytes(StandardCharsets.UTF_8));
		NsCollaboURLConnectionForPostGallery post = new NsCollaboURLConnectionForPostGallery(null);
		post.roomId = roomId;
		post.shareFile = note.getPath();
		post.title = "Geometry";
		post.text = "for the gallery";
		post.thumbnailData = new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
		String answer = post.responseStringFromRequest();
		assertTrue(answer, answer.startsWith("0\n" + cloud.root + "gallery/"));

	}

	/** A note of the private drive shared from the editor: the share dialog's "done" makes the room, and the note goes online in it. */
	@Test
	public void privateDriveNoteIsSharedAsARoom() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.signInAtSchool(cloud, teacher, "school1");
		NsCollaboTestSupport.deviceId();
		UnEditor.open(null, null);
		UnEditor.perform(NtCommand.CMD_COLLABO_NEW_DOCUMENT, null);
		FragmentActivity editor = (FragmentActivity) UnEditor.window().getEditorDelegate();
		DialogFragment[] share = new DialogFragment[1];
		assertTrue("no share dialog", UnEditor.waitFor(() -> (share[0] = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("createRoomSub")) != null
				&& share[0].getDialog() != null));
		((TextView) share[0].getDialog().findViewById(R.id.titleEdit)).setText("Lesson note");
		share[0].getDialog().findViewById(R.id.dlg_right_button).findViewById(R.id.control_button_header).performClick(); // "done"
		NsCollaboManager m = NsCollaboManager.getInstance();
		UnEditor.waitFor(() -> UnEditor.window().getDocument() != null && UnEditor.window().getDocument().isCollabo()
				&& m.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);
		assertEquals(NsCollaboManager.ConnectStatus.ONLINE, m.connectStatus());
		assertEquals(teacher.userId, ((Map<?, ?>) ((Map<?, ?>) roomInfo(teacher, m.roomId()).get("role")).get("owner")).get("userId"));
	}

	/** The share view (ShareViewActivity) opens on the user's rooms; a room that is not read-only shows in the standard colour. */
	@Test
	public void shareViewShowsTheRooms() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		cloud.signIn(teacher.email, teacher.password, false);
		NsCollaboTestSupport.deviceId();
		createRoom(teacher, "Shared geometry");
		// not made visible: the grid sizes itself after each layout (onLayoutChange posts setLayoutParams), which the paused looper would run without end
		ActivityController<ShareViewActivity> screen = Robolectric.buildActivity(ShareViewActivity.class).create().start().resume();
		GridView grid = screen.get().findViewById(R.id.cabinet_normal_view);
		TextView title = null;
		long end = System.currentTimeMillis() + 20000; // the screen asks the server for the rooms
		while (title == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			grid.layout(0, 0, 800, 800); // one layout pass of the grid, which makes its rows
			title = grid.findViewById(R.id.shareTitle);
		}
		assertNotNull("no room listed", title);
		assertEquals("Shared geometry", title.getText().toString());
		assertEquals(screen.get().getResources().getColor(R.color.text_standard), title.getCurrentTextColor());
		screen.pause().stop().destroy();
	}
	/** A booth let go gracefully (as the offline-edit reflection does when not cancelled) reports its completion once. */
	@Test
	public void gracefulDetachReportsCompletionOnce() throws Exception {
		NsDirectionManager dm = new NsDirectionManager(null);
		AtomicInteger completed = new AtomicInteger();
		CountDownLatch first = new CountDownLatch(1);
		try {
			dm.detachBoothGracefully("booth1", () -> { completed.incrementAndGet(); first.countDown(); });
			assertTrue(first.await(5, TimeUnit.SECONDS));
			// both of the manager's queues have run everything queued before these
			CountDownLatch drained = new CountDownLatch(2);
			dm.receiveInvoker().invoke(drained::countDown);
			dm.detachBoothViolently("booth2", drained::countDown);
			assertTrue(drained.await(5, TimeUnit.SECONDS));
			assertEquals(1, completed.get());
		} finally {
			dm.dispose();
		}
	}
}
