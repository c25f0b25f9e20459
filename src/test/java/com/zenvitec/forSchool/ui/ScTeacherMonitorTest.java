package com.zenvitec.forSchool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.forSchool.ScClassNoteSupport;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ns.NsCollaboTestSupport;
import com.zenvitec.ns.NsCollaboTestSupport.Account;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A class note shared from the editor, and the teacher's monitor of the students' pages. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScTeacherMonitorTest {
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void tearDown() {
		UnEditor.closeAll();
	}

	@Test
	public void teacherMonitorsTheStudentsPages() throws Exception {
		shareClassNoteOfTwo(cloud);
		assertTrue(ScSchoolManager.sharedInstance().isTeacher());

		// the class note's page holds a personal page (layer) of each student
		assertEquals(NtPageController.SchoolPageTypeValue.FOR_USER, UnEditor.sheet().getCurrentPage().getSchoolPageType());
		assertEquals(2, UnEditor.sheet().getCurrentPage().getPersonalLayerInfoList().size());

		// teacher mode "monitoring": one monitor per student's page
		ScMonitorList monitor = openMonitor();
		ScMonitorGridView grid = monitor.getDialog().findViewById(R.id.monitor_list_view);
		for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getCount() < 2); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the monitors are laid out a frame later
		}
		assertEquals(2, grid.getAdapter().getCount());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((ScMonitorView) grid.getAdapter().getItem(i)).getLayerName());
		assertEquals(Arrays.asList("Aiko", "Ben"), names); // in class-number order
	}

	/** A teacher signed in at school shares the open note with a class of two students, Aiko (1) and Ben (2). */
	static void shareClassNoteOfTwo(StubCloud cloud) throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.signInAtSchool(cloud, teacher, "school1");
		NsCollaboTestSupport.grantTeacherLicence();
		NsCollaboTestSupport.deviceId();
		String roomId = NsCollaboTestSupport.createRoom(teacher, "Class 3A", "formal");
		UnEditor.open(null, null);
		ScClassNoteSupport.shareOpenNoteAsClassNote(roomId, teacher.userId, teacher.companyId, ScClassNoteSupport.classOf(
				ScClassNoteSupport.user(teacher.userId, teacher.name, ""), ScClassNoteSupport.user("s-1", "Aiko", "1"), ScClassNoteSupport.user("s-2", "Ben", "2")));
	}

	/** Teacher mode "monitoring", as its command does: the monitor list once its dialog is shown. */
	static ScMonitorList openMonitor() {
		UnEditor.perform(NtCommand.CMD_SCHOOL_TEACHERMODE_MONITORING, null);
		EditorActivity editor = (EditorActivity) UnEditor.window().getEditorDelegate();
		ScMonitorList[] monitor = new ScMonitorList[1];
		assertTrue("no monitor", UnEditor.waitFor(() -> (monitor[0] = (ScMonitorList) editor.getSupportFragmentManager().findFragmentByTag("ScMonitorList")) != null
				&& monitor[0].getDialog() != null));
		return monitor[0];
	}
}
