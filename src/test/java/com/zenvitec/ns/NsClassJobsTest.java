/*
 * Runs the class-distribution background task and the collaboration manager's login and logout
 * against the StubCloud server, under Robolectric's paused main looper. Each distribution test
 * signs a teacher in and registers a screen, then runs the task through distribute. distribute
 * pumps the main looper and closes the closing dialog until the task's after-action reports.
 * Results are checked through the distribute-status service and each room's info. The lock test
 * logs the manager into a room, finds the socket thread parked in handleLoginRoomResult, and logs
 * out on the test thread while a watchdog runs. tearDown always logs out from a separate thread
 * while it pumps the looper.
 */
package com.zenvitec.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.dm.DriveSyncTest;
import com.zenvitec.dm.FreshDrives;
import com.zenvitec.dvm.cs.DvmCloudService;
import com.zenvitec.dvm.cs.DvmGetDistributeStatusParams;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.ns.NsCollaboRecorders.HandlerRecorder;
import com.zenvitec.ns.NsCollaboTestSupport.Account;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.task.NsCollaboBgTaskForDistributeClass;
import com.zenvitec.ui.UiCurrentActivityManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Against the stand-in server, a note of the drive handed out to class drives, one class note
 * room each; and the manager's lock: a logout on the main thread while the socket thread handles the login result.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NsClassJobsTest {
	/**
	 * Server rule that every test signs in to; NsCollaboTestSupport.account points the REST host
	 * at its root.
	 */
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void tearDown() throws InterruptedException {
		// The logout runs off the test thread, which plays the main thread. The manager's socket
		// thread may be waiting on the main looper while it holds the manager, so a logout made
		// here directly might never return.
		Thread logout = new Thread(() -> NsCollaboManager.getInstance().logoutRoomSocket());
		logout.start();
		// The wait is bounded to 10 s. Every 20 ms the main looper is pumped so the socket
		// thread's posted work can run. If the logout is still alive after that, tearDown returns
		// anyway.
		long end = System.currentTimeMillis() + 10000;
		while (logout.isAlive() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			logout.join(20);
		}
	}

	/**
	 * Builds the smallest drive entry the task reads from distributeSharedDrives: a map that holds
	 * only driveId.
	 */
	private static Map<String, Object> drive(String id) {
		Map<String, Object> d = new HashMap<>();
		d.put("driveId", id);
		return d;
	}

	/**
	 * Runs the distribution the share dialog starts for more than one class drive (NsCollaboCommand.createRoomSub) and
	 * answers its closing message with OK; returns whether it ended cancelled (null: it did not end), the message in message[0].
	 */
	private static Boolean distribute(FragmentActivity screen, String docId, String[] message) throws InterruptedException {
		NsCollaboBgTaskForDistributeClass task = new NsCollaboBgTaskForDistributeClass(null);
		AtomicReference<Boolean> cancelled = new AtomicReference<>();
		// The after-action is the only signal that the task has ended. It stores the cancel flag,
		// so null in cancelled means the task has not ended yet.
		task.setAfterAction(cancel -> cancelled.set(cancel));
		task.title = "Homework 3";
		task.currentDriveId = null; // the private drive
		task.currentDocId = docId;
		task.roomSettingList = new ArrayList<>();
		// Two class drives make the task take its path for several drives, and each drive should
		// get its own room.
		task.distributeSharedDrives = Arrays.asList(drive("class-1a"), drive("class-1b"));
		// Score is enabled and both deadline modes are READONLY. The two dates lie one hour
		// (3,600,000 ms) and two hours (7,200,000 ms) ahead, so both are in the future.
		task.paramDic = NsCollaboURLConnectionForCreateRoom.mode2ParamDicWithScoreEnable(true, ScSchoolManager.DeadlineMode.READONLY,
				ScSchoolManager.DeadlineMode.READONLY, new Date(System.currentTimeMillis() + 3600_000L), new Date(System.currentTimeMillis() + 7200_000L));
		// Called directly on the test thread. Any work the task posts to the main thread runs only
		// when the loop below idles the looper.
		task.doInBackground();
		long end = System.currentTimeMillis() + 30000;
		// Loops for up to 30 s. Each 20 ms round runs posted main-thread work and then closes any
		// dialog tagged comfirmDialog, so the task can go on to its after-action.
		while (cancelled.get() == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			DialogFragment shown = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("comfirmDialog");
			if (shown != null && shown.getDialog() != null) {
				TextView text = shown.getDialog().findViewById(android.R.id.message);
				// Only the last dialog's text is kept in message[0]. It is null when the dialog
				// has no android.R.id.message view.
				message[0] = text == null ? null : String.valueOf(text.getText());
				shown.dismiss();
			}
			Thread.sleep(20);
		}
		// Null here means the 30 s ran out before the after-action fired.
		return cancelled.get();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void noteIsDistributedToTheClassDrives() throws Exception {
		FreshDrives.reset();
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		cloud.signIn(teacher.email, teacher.password, false);
		NsCollaboTestSupport.deviceId(); // the lobby is reached through the logged-in user's REST host
		String docId = DriveSyncTest.newNote("Homework 3");
		FragmentActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// The registered screen is where the task's closing dialog is looked up, so it must be
		// registered before distribute runs.
		UiCurrentActivityManager.getInstance().registerActivity(screen);

		String[] message = new String[1];
		// FALSE means the task completed and was not cancelled; the last dialog text must be the
		// completion string.
		assertEquals(Boolean.FALSE, distribute(screen, docId, message));
		assertEquals(CmUtils.getApplicationContext().getString(com.zenvitec.noteanytime.R.string.MMJNT_LSTR_DISTRIBUTTION_IS_COMPLETED), message[0]);

		// each class drive got its own class note room holding the note
		DvmGetDistributeStatusParams p = new DvmGetDistributeStatusParams();
		p.limit = 10;
		List<Object> status = new DvmCloudService().executeGetDistributeStatusWithParams(p).statusList;
		// One distribution gives one status entry. Its driveInfoList holds one entry per class
		// drive, and each entry carries its roomId.
		assertEquals(1, status.size());
		List<Object> drives = (List<Object>) ((Map<String, Object>) status.get(0)).get("driveInfoList");
		assertEquals(2, drives.size());
		for (Object d : drives) {
			String roomId = (String) ((Map<String, Object>) d).get("roomId");
			// The room title comes back base64-encoded, so it is decoded before the comparison.
			assertEquals("Homework 3", NsShareViewCommand.base64Decode((String) NsCollaboTestSupport.roomInfo(teacher, roomId).get("title")));
		}
	}

	/** With no screen to show the closing message on, the distribution still ends (it waited forever before). */
	@Test
	public void distributingWithNoScreenStillEnds() throws Exception {
		FreshDrives.reset();
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		cloud.signIn(teacher.email, teacher.password, false);
		NsCollaboTestSupport.deviceId();
		String docId = DriveSyncTest.newNote("Homework 3");
		FragmentActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		UiCurrentActivityManager.getInstance().registerActivity(screen);
		// Registering and then unregistering at once leaves no current screen when the closing
		// message is due. Only the task's end as completed is checked.
		UiCurrentActivityManager.getInstance().unregisterActivity(screen);

		assertEquals(Boolean.FALSE, distribute(screen, docId, new String[1]));
	}

	/** A note that is gone from the drive gives no archive: the distribution ends cancelled (it waited forever before) and hands out nothing. */
	@Test
	public void distributingANoteThatIsGoneEndsCancelled() throws Exception {
		FreshDrives.reset();
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		cloud.signIn(teacher.email, teacher.password, false);
		FragmentActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		UiCurrentActivityManager.getInstance().registerActivity(screen);

		// no-such-note names no note on the drive, so the task must report TRUE (cancelled). The
		// empty status list then shows that nothing was handed out.
		assertEquals(Boolean.TRUE, distribute(screen, "no-such-note", new String[1]));
		DvmGetDistributeStatusParams p = new DvmGetDistributeStatusParams();
		p.limit = 10;
		assertTrue(new DvmCloudService().executeGetDistributeStatusWithParams(p).statusList.isEmpty());
	}

	/** The thread that handles the socket's packets while it waits (for the main thread) inside the login result, or null. */
	private static Thread waitingInLoginResult() {
		// Scans every live thread's stack for a frame named handleLoginRoomResult and a frame
		// named await. Matching uses method names only, so any await frame anywhere on that stack
		// counts.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			boolean inLogin = false, waiting = false;
			for (StackTraceElement f : e.getValue()) {
				if (f.getMethodName().equals("handleLoginRoomResult")) inLogin = true;
				if (f.getMethodName().equals("await")) waiting = true;
			}
			// Returns the first matching thread in the map's iteration order.
			if (inLogin && waiting) return e.getKey();
		}
		return null;
	}

	/**
	 * Closing a shared note logs out on the main thread. If the login result comes in at that moment, the socket's thread
	 * holds the manager's lock; the logout must still end (bounded: a watchdog breaks a deadlock and fails the test).
	 */
	@Test
	public void logoutOnTheMainThreadWhileTheLoginResultIsHandled() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId();
		String roomId = NsCollaboTestSupport.createRoom(teacher, "Lock room", "casual");
		Map<String, Object> login = NsCollaboTestSupport.loginRoom(teacher, roomId);
		NsCollaboManager m = NsCollaboManager.getInstance();
		m.setHandler(new HandlerRecorder());
		// Only the start of the login is asserted; its result is handled later on the socket
		// thread.
		assertTrue(m.loginRoomSocket(roomId, (String) login.get("serverAddress"), Integer.parseInt((String) login.get("serverPort")),
				(String) login.get("sessionID"), "Teacher", false));
		// the main thread runs nothing meanwhile, as while it is busy with the user's tap
		Thread socketThread = null;
		// Polls for up to 15 s without idling the main looper, so a socket thread that needs the
		// main thread stays blocked in the login result. The loop also stops if the manager is
		// already ONLINE, in which case stuck stays null and the watchdog cannot interrupt
		// anything.
		long end = System.currentTimeMillis() + 15000;
		while (socketThread == null && m.connectStatus() != NsCollaboManager.ConnectStatus.ONLINE && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			socketThread = waitingInLoginResult();
		}
		final Thread stuck = socketThread;
		AtomicBoolean deadlocked = new AtomicBoolean();
		// Captured so the watchdog can print where the test thread is blocked.
		Thread main = Thread.currentThread();
		Thread watchdog = new Thread(() -> {
			// Sleeps for NS_WATCHDOG_MS milliseconds when that environment variable is set,
			// otherwise 10000. An interrupt before then means the logout returned, and the
			// watchdog exits without setting the flag.
			try { Thread.sleep(System.getenv("NS_WATCHDOG_MS") != null ? Long.parseLong(System.getenv("NS_WATCHDOG_MS")) : 10000); } catch (InterruptedException e) { return; }
			deadlocked.set(true);
			System.err.println("deadlock: main thread at " + Arrays.toString(main.getStackTrace()));
			if (stuck != null) stuck.interrupt(); // lets the socket's thread give up its wait for the main thread
		});
		watchdog.start();
		// Runs on the test thread, which is the main thread under Robolectric.
		m.logoutRoomSocket();
		// Ends the watchdog's sleep. If the watchdog has already fired, deadlocked stays true and
		// the assertion below fails.
		watchdog.interrupt();
		assertFalse("the logout waited for the lock the socket's thread holds while it waits for the main thread", deadlocked.get());
		// The manager must report OFFLINE after the logout, whether or not the watchdog fired.
		assertEquals(NsCollaboManager.ConnectStatus.OFFLINE, m.connectStatus());
	}
}
