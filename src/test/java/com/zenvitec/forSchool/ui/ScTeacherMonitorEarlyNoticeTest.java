package com.zenvitec.forSchool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.forSchool.ScClassNoteSupport;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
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

/** The teacher's monitor opened while the page's layers are remade shows each student's page once. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScTeacherMonitorEarlyNoticeTest {
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void tearDown() {
		UnEditor.closeAll();
	}

	@Test
	public void aPageNoticeBeforeTheMonitorsAreLaidOutShowsEachStudentOnce() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.signInAtSchool(cloud, teacher, "school1");
		NsCollaboTestSupport.grantTeacherLicence();
		NsCollaboTestSupport.deviceId();
		String roomId = NsCollaboTestSupport.createRoom(teacher, "Class 3A", "formal");
		UnEditor.open(null, null);
		ScClassNoteSupport.shareOpenNoteAsClassNote(roomId, teacher.userId, teacher.companyId, ScClassNoteSupport.classOf(
				ScClassNoteSupport.user(teacher.userId, teacher.name, ""), ScClassNoteSupport.user("s-1", "Aiko", "1"), ScClassNoteSupport.user("s-2", "Ben", "2")));

		UnEditor.perform(NtCommand.CMD_SCHOOL_TEACHERMODE_MONITORING, null);
		EditorActivity editor = (EditorActivity) UnEditor.window().getEditorDelegate();
		ScMonitorList[] monitor = new ScMonitorList[1];
		assertTrue("no monitor", UnEditor.waitFor(() -> (monitor[0] = (ScMonitorList) editor.getSupportFragmentManager().findFragmentByTag("ScMonitorList")) != null
				&& monitor[0].getDialog() != null));
		// the page's layers are remade (as the school booth attach does) while the monitor is open but not yet laid out
		UnEditor.sheet().getCurrentPage().makeLayersForSchool();
		ScMonitorGridView grid = monitor[0].getDialog().findViewById(R.id.monitor_list_view);
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the monitors are laid out a frame later
		}
		assertEquals(2, grid.getAdapter().getCount());
	}
}
