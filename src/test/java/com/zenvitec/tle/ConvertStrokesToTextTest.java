/*
 * Drives the editor's handwriting conversion end to end under Robolectric. Each test installs a
 * small language package and opens the editor. It then either hands strokes straight to
 * InputViewForTLE on a background thread through onBackground, or draws strokes on a page and runs
 * the convert command. The page path waits with waitForTasks until the task manager is idle.
 * tearDown dismisses any message still showing and waits again, so the editor is closed only after
 * the conversion has ended.
 */
package com.zenvitec.tle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;


import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazecclient.stroke.HandwriteStroke;
import com.zenvitec.mazecclient.stroke.HandwriteStrokes;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.UnEditor;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Handwriting on a page becomes text as the editor's conversion does it: in an open note, the
 * editor's hidden input view (InputViewForTLE) starts the handwriting input method through
 * NtMazecImsManager and hands it the strokes of a line (MazecAction's convert_strokes); the input
 * method answers with the text.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertStrokesToTextTest {

	/** A language pack as the server hands it out (LangResouceManager installs it). */
	public static void installJapanese(Context context) throws Exception {
		// The package is a zip in the cache folder holding one entry, ja_JP/manifest.json, with a
		// version field.
		File zip = new File(context.getCacheDir(), "lang.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("ja_JP/manifest.json"));
			out.write("{\"version\":\"1.0\"}".getBytes("UTF-8"));
			out.closeEntry();
		}
		LangResouceManager.getInstance(context).installLanguagePackage(zip);
	}

	static HandwriteStroke line(float x0, float y0, float x1, float y1) {
		List<PointF> points = new ArrayList<PointF>();
		// Builds thirteen points evenly spaced from (x0,y0) to (x1,y1). For example,
		// line(10,50,90,50) steps x by 80/12 ≈ 6.67 and keeps y at 50.
		for (int i = 0; i <= 12; i++) points.add(new PointF(x0 + (x1 - x0) * i / 12, y0 + (y1 - y0) * i / 12));
		return HandwriteStroke.createStroke(points, StrokeStyle.standartStyle(Color.BLACK, 0.4f, null));
	}

	/** Runs work on a background thread, as the editor's conversion task does, idling the main looper meanwhile. */
	public static <T> T onBackground(java.util.concurrent.Callable<T> work) throws Exception {
		AtomicReference<Object> result = new AtomicReference<Object>();
		// A throwable from the work is stored as the result and rethrown below as AssertionError,
		// so failures reach the test thread.
		Thread t = new Thread(() -> {
			try {
				result.set(work.call());
			} catch (Throwable e) {
				result.set(e);
			}
		});
		t.start();
		// Polls for at most 60 s. If the work is still running then, the loop stops and whatever
		// result holds is returned, which may be null.
		long end = System.currentTimeMillis() + 60000;
		while (t.isAlive() && System.currentTimeMillis() < end) {
			// The main looper is idled while waiting, so work that posts to the main thread and
			// waits on it can proceed.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
		@SuppressWarnings("unchecked") T value = (T) result.get();
		return value;
	}

	/** Idles the main looper until the work's result holds and the task manager's background work (the conversion) ends, or stops at a message to the user. */
	private static void waitForTasks(java.util.function.BooleanSupplier result) {
		UnEditor.waitFor(() -> {
			Dialog message = ShadowDialog.getLatestDialog();
			// The wait ends when the task manager is idle and the result holds, or at once when a
			// dialog is showing, since a failed conversion waits there for the user.
			return !CmTaskManager.getInstance().isBusy() && result.getAsBoolean() || message != null && message.isShowing();
		});
		// One more idle runs whatever the finished work posted to the main thread.
		UnEditor.idle();
	}

	@After
	public void tearDown() throws Exception {
		// a conversion that failed waits on its message: the user's OK lets it end before the editor closes
		Dialog message = ShadowDialog.getLatestDialog();
		if (message != null && message.isShowing()) message.dismiss();
		// With an always-true result, this waits only for the task manager to go idle.
		waitForTasks(() -> true);
		UnEditor.closeAll();
	}

	@Test
	public void strokesOfALineBecomeText() throws Exception {
		installJapanese(RuntimeEnvironment.getApplication());
		UnEditor.open();
		final InputViewForTLE view = TextLineExtractorManager.getInputViewForTLE();

		// initRecognizeText runs off the main thread, as it does when the conversion task calls
		// it.
		assertTrue("the input method offers no stroke-to-text", onBackground(() -> view.initRecognizeText()));
		HandwriteStrokes strokes = new HandwriteStrokes(0, 100);
		// A horizontal and a vertical stroke crossing at (50,50) are the two strokes of 十.
		strokes.addStroke(line(10, 50, 90, 50));
		strokes.addStroke(line(50, 10, 50, 90));
		assertEquals("十", onBackground(() -> view.convertStrokes(strokes)));
	}

	/** "十" and "三" written on the page, selected and converted (the edit menu's command) become a text box. */
	@Test
	public void selectedInkBecomesATextBox() throws Exception {
		installJapanese(RuntimeEnvironment.getApplication());
		android.view.View page = UnEditor.page(UnEditor.open());
		// Pen mode, so the following strokes are drawn as ink on the page.
		UnEditor.perform(NtCommand.CMD_SET_NOTEMODE, UnEditor.ext("index", NtNoteController.NoteMode.PEN));
		// Two crossing strokes on the left give 十; the three horizontal strokes to their right, at
		// y 90, 150 and 210, give 三.
		UnEditor.stroke(page, UnEditor.line(60, 150, 200, 150, 12));
		UnEditor.stroke(page, UnEditor.line(130, 80, 130, 220, 12));
		UnEditor.stroke(page, UnEditor.line(240, 90, 380, 90, 12));
		UnEditor.stroke(page, UnEditor.line(250, 150, 370, 150, 12));
		UnEditor.stroke(page, UnEditor.line(230, 210, 390, 210, 12));
		UnEditor.perform(NtCommand.CMD_DRAW_SELECT_ALL, null);
		UnEditor.perform(NtCommand.CMD_EDIT_CONVERTTEXT_TOFONT, null);
		// Waits until a text unit appears among the draw unit's children or a message is showing.
		waitForTasks(() -> textUnit() != null);
		assertNotNull("the ink became no text box", textUnit());
		assertEquals("十三", textUnit().extractText().trim());
	}

	/**
	 * Returns the first text unit among the draw unit's children, or null if there is none.
	 */
	private static UnTextUnit textUnit() {
		for (com.zenvitec.df.controller.DfController unit : UnEditor.drawUnit().getChildren()) {
			if (unit instanceof UnTextUnit) return (UnTextUnit) unit;
		}
		return null;
	}
}
