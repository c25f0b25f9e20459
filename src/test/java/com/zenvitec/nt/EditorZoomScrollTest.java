/*
 * Robolectric tests that open a new blank note through EditorTestSupport and then work the page's
 * Viewport: zoom commands, direct zoom and scroll calls, a jump link's round trip through its URL
 * string, the visibility of the position map, and the teardown of the scroll buttons. Each test
 * opens its own editor, and tearDown closes it, so no editor outlives its test. After any zoom or
 * scroll call, idle runs the posted work before the Viewport is read. The last two tests read the
 * private fields _scrollButtonManager and _leftPageButton through reflection.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.UiDungeonMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The page is zoomed by the editor's zoom commands and scrolled in its viewport. */
@RunWith(RobolectricTestRunner.class)
public class EditorZoomScrollTest {

	/**
	 * After each test, closeAll closes every note the test opened, ends the editors and waits for
	 * the task thread, so the next test in the same JVM starts with no editor open.
	 */
	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void zoomAndScroll() {
		open(editorIntent("newNote", null, null));
		Viewport viewport = sheet().getViewport();
		perform(NtCommand.CMD_ZOOM_ENTIRE_PAPER, null);
		float entire = viewport.getZoomScale();
		perform(NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH, null);
		float width = viewport.getZoomScale();
		assertNotEquals("fitting the width zoomed as the whole paper", entire, width, 0.001f);
		// Fitting the width should make the scale about the viewport width over the paper width.
		// For example, an 800 px viewport and a 400-unit paper give 2.0, and the 0.05 tolerance
		// absorbs small differences.
		assertEquals(viewport.getWidth() / sheet().getCurrentPage().getPaperWidth(), width, 0.05f);

		// zoomed in, the page is larger than the window and scrolls
		viewport.setZoomScale(width * 2);
		// Runs the posted work so the new scale is applied before it is read back.
		idle();
		assertEquals(width * 2, viewport.getZoomScale(), 0.01f);
		// The offset before the scroll. scrollTo asks for 200 down, and the assertion only needs y
		// to move by more than 0.5.
		float top = viewport.getContentOffset().y;
		viewport.scrollTo(0f, 200f);
		idle();
		assertNotEquals("the page did not scroll (zoom " + viewport.getZoomScale() + ", window " + viewport.getWidth() + "x" + viewport.getHeight() + ")",
				top, viewport.getContentOffset().y, 0.5f);
	}

	@Test
	public void jumpBackLinkKeepsZoomAndOffsetUnderDecimalComma() {
		open(editorIntent("newNote", null, null));
		Viewport viewport = sheet().getViewport();
		perform(NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH, null);
		viewport.setZoomScale(viewport.getZoomScale() * 2);
		idle();
		viewport.scrollTo(0f, 200f);
		idle();
		// The default locale is saved here and restored in finally, so later tests do not run with
		// the German number format.
		java.util.Locale locale = java.util.Locale.getDefault();
		try {
			// a device locale that writes 1,5 for 1.5
			java.util.Locale.setDefault(java.util.Locale.GERMANY);
			// The link is taken from the current page after the zoom was doubled and the page
			// scrolled, so its scale and offset are not the default values.
			NtJumpLocation link = new NtJumpLocation(sheet().getCurrentPage());
			NtJumpLocation read = NtLinkJump.linkJumpWithURLString(link.toURLString());
			// Each assertion's message is the URL string, so a failure shows how the numbers were
			// written into the link.
			assertEquals(link.toURLString(), link.getScale(), read.getScale(), 0.001f);
			assertEquals(link.toURLString(), link.getOffset().x, read.getOffset().x, 0.01f);
			assertEquals(link.toURLString(), link.getOffset().y, read.getOffset().y, 0.01f);
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}

	@Test
	public void positionMapAppearsWhenZoomedIn() {
		ActivityController<?> editor = open(editorIntent("newNote", null, null));
		Viewport viewport = sheet().getViewport();
		perform(NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH, null);
		// zoomed in, the page is larger than the window: the position map shows where the window is
		viewport.setZoomScale(viewport.getZoomScale() * 2);
		idle();
		viewport.scrollTo(0f, 200f);
		idle();
		// find searches the editor's decor view for the map. The assertTrue below turns a missing
		// map into a failure with a message rather than an exception from getVisibility.
		UiDungeonMapView map = NtMazecImsManagerTest.find(editor.get().getWindow().getDecorView(), UiDungeonMapView.class);
		assertTrue("no position map", map != null);
		assertEquals("the position map is not shown", View.VISIBLE, map.getVisibility());
	}

	@Test
	public void positionMapAppearsWhenOnlyThePageHeightIsOffScreen() {
		ActivityController<?> editor = open(editorIntent("newNote", null, null));
		Viewport viewport = sheet().getViewport();
		perform(NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH, null);
		// a little narrower than the window but still taller: only its lower part is off screen
		viewport.setZoomScale(viewport.getZoomScale() * 0.9f);
		idle();
		// This guard shows that the page's scaled height still exceeds the window, so the test
		// covers overflow in height only.
		assertTrue(sheet().getCurrentPage().getPaperHeight() * viewport.getZoomScale() > viewport.getHeight());
		viewport.scrollTo(0f, 100f);
		idle();
		UiDungeonMapView map = NtMazecImsManagerTest.find(editor.get().getWindow().getDecorView(), UiDungeonMapView.class);
		assertEquals("the position map is not shown", View.VISIBLE, map.getVisibility());
	}

	@Test
	public void scrollButtonsDestroyedJustAfterATouchStayQuiet() throws Exception {
		ActivityController<EditorActivity> editor = open(editorIntent("newNote", null, null));
		java.lang.reflect.Field field = EditorActivity.class.getDeclaredField("_scrollButtonManager");
		field.setAccessible(true);
		// Reflection reads the activity's private scroll button manager so the test can destroy it
		// directly.
		ScrollButtonManager buttons = (ScrollButtonManager) field.get(editor.get());
		// a finger lifts off the page: the page arrows are due to fade back in a moment later
		View page = com.zenvitec.un.UnEditor.page(editor.get());
		long t = android.os.SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, with no meta state, act as a tap that
		// ends a touch on the page.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		buttons.destroy();
		field.set(editor.get(), null); // destroyed already: the editor's own close must not unbind it again
		// Advancing the main looper's clock by one second runs the delayed fade-in after the
		// manager is destroyed. The test passes as long as nothing throws.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void destroyedScrollButtonsTakeThePageArrowsOffTheScreen() throws Exception {
		ActivityController<EditorActivity> editor = open(editorIntent("newNote", null, null));
		java.lang.reflect.Field field = EditorActivity.class.getDeclaredField("_scrollButtonManager");
		field.setAccessible(true);
		ScrollButtonManager buttons = (ScrollButtonManager) field.get(editor.get());
		java.lang.reflect.Field arrow = ScrollButtonManager.class.getDeclaredField("_leftPageButton");
		arrow.setAccessible(true);
		// The left arrow view is taken before destroy, because the manager's fields may no longer
		// lead to it afterwards.
		View left = (View) arrow.get(buttons);
		buttons.destroy();
		field.set(editor.get(), null); // destroyed already: the editor's own close must not unbind it again
		// A null parent means destroy removed the arrow from the view hierarchy.
		assertNull("a page arrow stays on screen with no editor behind it", left.getParent());
	}
}
