/*
 * Runs class-room flows against the StubCloud rule: a teacher creates a scored room with a
 * deadline, a student submits a report, the teacher scores it twice and reads the score list with
 * its change log, the teacher sets a deadline and reads the testing log, and a student's score and
 * a wrong password are refused with lobby error codes. Other tests open the editor and show
 * ScScoreListDialog over hand-built score-list JSON to check the CSV button and the CSV header
 * after a reload. The looper is paused, so UI work runs only when UnEditor.idle or waitFor lets
 * it.
 */
package com.zenvitec.forSchool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForGetScoreList;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForGetTestingLogList;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForSetReport;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForSetScore;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForUpdateDeadlineInfo;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboTestSupport;
import com.zenvitec.ns.NsCollaboTestSupport.Account;
import com.zenvitec.ns.service.NsCollaboServiceErrorConstants;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.un.UnEditor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Against the stand-in server: a student submits a report, the teacher scores
 * it and the score list and score log show it; the teacher sets a deadline and reads its log.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScSchoolClassTest {
	/**
	 * A StubCloud is set up for each test and serves the requests made below.
	 */
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void tearDown() {
		// Runs after every test, failing ones too, so an editor opened by showScoreList does not
		// carry over into the next test.
		UnEditor.closeAll();
	}

	/** A class note with scoring and a deadline (the share dialog's choices for a lesson). */
	private String createClassRoom(Account teacher, String title) {
		// NsCollaboTestSupport.as makes the request in the teacher's name.
		NsCollaboURLConnectionForCreateRoom req = NsCollaboTestSupport.as(new NsCollaboURLConnectionForCreateRoom(null), teacher);
		req.title = title;
		req.roomType = "formal";
		req.roomPassword = "";
		req.date = new Date();
		// Scoring is on and both deadline modes are READONLY; the start is one hour (3,600,000 ms)
		// ahead and the end two hours (7,200,000 ms) ahead.
		req.scoreEnable = true;
		req.prevStartMode = ScSchoolManager.DeadlineMode.READONLY;
		req.endMode = ScSchoolManager.DeadlineMode.READONLY;
		req.startDate = new Date(System.currentTimeMillis() + 3600_000L);
		req.endDate = new Date(System.currentTimeMillis() + 7200_000L);
		// The new room's id, used by every later request on this room.
		return (String) req.responseJsonFromRequest().get("roomID");
	}

	/** The score list as ScCollaboBgTaskForGetScoreList reads it (Base64 JSON array). */
	@SuppressWarnings("unchecked")
	private static List<Object> scoreList(Map<String, Object> res) throws Exception {
		// The server sends the list as Base64 of a UTF-8 JSON array.
		String json = new String(Base64.decode((String) res.get("scoreList"), Base64.DEFAULT), StandardCharsets.UTF_8);
		// The array is wrapped under "temp" because createMapFromJson takes a JSONObject; for
		// example "[{...}]" becomes {"temp":[{...}]} and the list is taken back out.
		return (List<Object>) CmJson.createMapFromJson(new JSONObject("{\"temp\":" + json + "}")).get("temp");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void reportIsSubmittedScoredAndListed() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId(); // the lobby is reached through the logged-in user's REST host
		Account student = NsCollaboTestSupport.account(cloud, "pw-s");
		String roomId = createClassRoom(teacher, "Essay");

		ScCollaboURLConnectionForSetReport report = NsCollaboTestSupport.as(new ScCollaboURLConnectionForSetReport(null), student);
		report.roomId = roomId;
		report.userId = student.userId;
		// Report value 1, later read back as the report's opCode.
		report.report = 1;
		report.responseJsonFromRequest();

		ScCollaboURLConnectionForSetScore score = NsCollaboTestSupport.as(new ScCollaboURLConnectionForSetScore(null), teacher);
		score.roomId = roomId;
		score.userId = student.userId;
		// The score is set to 85 and then to 90, so the final score is 90 and the change log holds
		// the one score it replaced.
		score.score = 85;
		assertNotNull(scoreList(score.responseJsonFromRequest()));
		score.score = 90;
		score.responseJsonFromRequest();

		ScCollaboURLConnectionForGetScoreList get = NsCollaboTestSupport.as(new ScCollaboURLConnectionForGetScoreList(null), teacher);
		get.roomIdList = Collections.singletonList(roomId);
		// Asks for the log, which the changeLogList check below reads.
		get.needLog = true;
		List<Object> list = scoreList(get.responseJsonFromRequest());
		ScScoreListDialog dlg = new ScScoreListDialog();
		// parseScoreList returns true when the list was taken in; the second argument is null
		// here.
		assertTrue(dlg.parseScoreList(list, null));
		// The string form of the parsed rows must hold the student's id and the score 90.
		String rows = String.valueOf(dlg.m_originalDataArray);
		assertTrue(rows, rows.contains(student.userId) && rows.contains("90"));

		// The first room's first user, the only student in this room.
		Map<String, Object> user = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) list.get(0)).get("userList")).get(0);
		Map<String, Object> s = (Map<String, Object>) user.get("score");
		assertEquals(1, ((List<?>) s.get("changeLogList")).size()); // the 85 it replaced
		assertEquals(1, ((Number) ((Map<String, Object>) user.get("report")).get("opCode")).intValue());
	}

	/** A room of the score list as the server sends it: scored, with one student. */
	private static JSONObject scoredRoom(String roomId, String title) throws Exception {
		// The validFlag matches the deadline test's; one student, "s-1".
		return new JSONObject().put("roomId", roomId).put("title", title).put("status", 0).put("validFlag", 0x800d)
				.put("userList", new JSONArray().put(new JSONObject().put("userId", "s-1").put("userName", "Aiko")));
	}

	/** The editor's score list of the given rooms, shown as its command shows it. */
	private static ScScoreListDialog showScoreList(JSONObject... rooms) throws Exception {
		EditorActivity editor = UnEditor.open();
		ScScoreListDialog dlg = new ScScoreListDialog();
		// EditorMode is set as the editor's command sets it.
		dlg.EditorMode = true;
		// The rooms are encoded the way the server sends them, so the same scoreList helper
		// decodes them.
		assertTrue(dlg.parseScoreList(scoreList(Collections.singletonMap("scoreList", (Object) Base64.encodeToString(
				new JSONArray(Arrays.asList(rooms)).toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))), null));
		dlg.show(editor.getSupportFragmentManager(), "ScScoreListDialog");
		// With the looper paused, idle lets the dialog be created and shown, which getDialog needs
		// afterwards.
		UnEditor.idle();
		return dlg;
	}

	@Test
	public void csvButtonComesBackOnTheUiThread() throws Exception {
		ScScoreListDialog dlg = showScoreList(scoredRoom("r-1", "Essay"));
		UiButton csv = dlg.getDialog().findViewById(R.id.csv_btn);
		// The tap disables the button at once.
		dlg.handleCSVButtonTap(csv);
		assertFalse(csv.isEnabled());
		Thread.sleep(1500); // the timer has fired, the UI thread has not run since
		// With the UI thread not run since the tap, the button must still be disabled, so
		// re-enabling it is left to the UI thread.
		assertFalse("the timer thread touched the button", csv.isEnabled());
		// waitFor lets the UI thread run until the button is enabled again, or fails.
		assertTrue("the button never came back", UnEditor.waitFor(() -> csv.isEnabled()));
	}

	@Test
	public void autoReloadShowsAnAddedRoomsColumns() throws Exception {
		ScScoreListDialog dlg = showScoreList(scoredRoom("r-1", "Essay"));
		Map<String, Object> notice = new HashMap<>(); // the room's score-changed notice, which reloads the open list
		notice.put("scoreList", Base64.encodeToString(new JSONArray().put(scoredRoom("r-1", "Essay")).put(scoredRoom("r-2", "Quiz"))
				.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
		// The reload adds "r-2" next to the "r-1" the dialog already shows.
		ScSchoolManager.sharedInstance().parseScoreList(notice);
		UnEditor.idle();
		// The CSV text is built with "\n" as the line separator.
		String csv = dlg.extractCSVTextWithLineSeparator("\n");
		// The header begins with an empty cell, then four columns per room, the title and three
		// blank cells: ",Essay,,," then ",Quiz,,,", so the added room must show up.
		assertTrue(csv, csv.startsWith(",Essay,,,,Quiz,,,\n"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deadlineIsSetAndItsLogRead() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId(); // the lobby is reached through the logged-in user's REST host
		String roomId = createClassRoom(teacher, "Quiz");

		ScCollaboURLConnectionForUpdateDeadlineInfo dl = NsCollaboTestSupport.as(new ScCollaboURLConnectionForUpdateDeadlineInfo(null), teacher);
		dl.roomId = roomId;
		dl.validFlag = 0x800d; // timing and score, as NsCollaboURLConnectionForCreateRoom.mode2ParamDicWithScoreEnable sets it
		dl.prevStartMode = ScSchoolManager.DeadlineMode.READONLY;
		dl.endMode = ScSchoolManager.DeadlineMode.DONTSEE;
		// The start is one minute (60,000 ms) in the past, so the log already holds one entry.
		dl.startDate = new Date(System.currentTimeMillis() - 60_000L);
		dl.endDate = new Date(System.currentTimeMillis() + 3600_000L);
		dl.responseJsonFromRequest();

		ScCollaboURLConnectionForGetTestingLogList log = NsCollaboTestSupport.as(new ScCollaboURLConnectionForGetTestingLogList(null), teacher);
		log.roomId = roomId;
		Map<String, Object> res = log.responseJsonFromRequest();
		// testingLogList arrives as a JSON string, parsed here into a map.
		Map<String, Object> dic = CmJson.createMapFromJson(new JSONObject((String) res.get("testingLogList")));
		assertEquals(roomId, dic.get("roomId"));
		List<Object> history = (List<Object>) dic.get("executionHistory");
		assertEquals(1, history.size());
		assertEquals(1, ((Number) ((Map<String, Object>) history.get(0)).get("operation")).intValue()); // started
		// The log entry names the teacher who set the deadline.
		assertEquals(teacher.name, ((Map<String, Object>) history.get(0)).get("userName"));
	}

	@Test
	public void onlyTheTeacherScoresAndAWrongPasswordIsRefused() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId();
		Account student = NsCollaboTestSupport.account(cloud, "pw-s");
		String roomId = createClassRoom(teacher, "Test");

		// The score request is made in the student's name, not the teacher's.
		ScCollaboURLConnectionForSetScore score = NsCollaboTestSupport.as(new ScCollaboURLConnectionForSetScore(null), student);
		score.roomId = roomId;
		score.userId = student.userId;
		score.score = 100;
		try {
			score.responseJsonFromRequest();
			fail("a student scored");
		} catch (NsCollaboServiceException e) {
			// The refusal is a 403 carrying the lobby error code 221.
			assertEquals(403, e.getResponseCode());
			// errorCode turns the exception's raw code into the form the constants use.
			assertEquals(NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_221, NsCollaboServiceException.errorCode(e.getErrorCode()));
		}

		// The student's account now holds a wrong password, which the next request is made with.
		student.password = "wrong";
		ScCollaboURLConnectionForSetReport report = NsCollaboTestSupport.as(new ScCollaboURLConnectionForSetReport(null), student);
		report.roomId = roomId;
		report.userId = student.userId;
		report.report = 1;
		try {
			report.responseJsonFromRequest();
			fail("a wrong password was taken");
		} catch (NsCollaboServiceException e) {
			// The wrong password is refused with lobby error code 201.
			assertEquals(NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_201, NsCollaboServiceException.errorCode(e.getErrorCode()));
		}
	}
}
