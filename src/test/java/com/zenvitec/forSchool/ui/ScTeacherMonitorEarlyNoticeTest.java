package com.zenvitec.forSchool.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.R;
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
		ScTeacherMonitorTest.shareClassNoteOfTwo(cloud);
		ScMonitorList monitor = ScTeacherMonitorTest.openMonitor();
		// the page's layers are remade (as the school booth attach does) while the monitor is open but not yet laid out
		UnEditor.sheet().getCurrentPage().makeLayersForSchool();
		ScMonitorGridView grid = monitor.getDialog().findViewById(R.id.monitor_list_view);
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the monitors are laid out a frame later
		}
		assertEquals(2, grid.getAdapter().getCount());
	}
}
