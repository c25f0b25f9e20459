/*
 * Drives the image editor over a photo fed through the gallery picker. The photo arrives as a
 * 120x80 file, a simulated drag moves the mask's corner handle, and the image unit's mask and
 * width are checked after the edit, after a reopen and after undo. A third test saves and restores
 * the hierarchy state of a zoomed UiScrollView.
 */
package com.zenvitec.un.image;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.ui.UiScrollView;
import com.zenvitec.ui.dialog.ImageEditDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** An inserted photo is masked to its upper left quarter with the image editor its menu opens; the note keeps the mask. */
@RunWith(RobolectricTestRunner.class)
public class ImageMaskTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void cornerHandleMasksThePhoto() throws Exception {
		EditorActivity editor = open();
		UnImageUnit image = insertPhoto(editor);
		assertEquals(120, (int) image.getMaskWidth());
		maskUpperLeftQuarter(editor);
		// Moving the corner from (120, 80) to (60, 40) within the photo halves both sides, so 120
		// becomes 60 and 80 becomes 40.
		assertEquals(60, Math.round(image.getMaskWidth()));
		assertEquals(40, Math.round(image.getMaskHeight()));
		closeAndReopen(editor);
		assertEquals(60, Math.round(image().getMaskWidth()));
	}

	@Test
	public void undoOfTheMaskRestoresTheImageSize() throws Exception {
		EditorActivity editor = open();
		UnImageUnit image = insertPhoto(editor);
		float width = image.getWidth();
		maskUpperLeftQuarter(editor);
		// The image's width is halved along with the mask, and the delta of 1 absorbs float
		// rounding.
		assertEquals(width / 2, image.getWidth(), 1);
		perform(NtCommand.CMD_UNDO, null);
		assertEquals(120, Math.round(image.getMaskWidth()));
		assertEquals(width, image.getWidth(), 1);
	}

	@Test
	public void zoomedInScrollerRestoresItsOffsetTowardTheEdge() {
		android.util.SparseArray<android.os.Parcelable> state = new android.util.SparseArray<>();
		UiScrollView saved = scroller();
		saved.getChildAt(0).setScaleX(3);
		saved.scrollTo(500, 500); // inside the range at zoom 3, past the one at zoom 1
		saved.saveHierarchyState(state);
		UiScrollView restored = scroller();
		restored.restoreHierarchyState(state);
		restored.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		restored.layout(0, 0, 200, 200);
		// The restored scroller's picture is never scaled here, and at scale 1 a 400 wide picture
		// in a 200 wide viewport leaves only 200 of range, yet the saved 500 must survive layout.
		assertEquals(500, restored.getScrollX());
		assertEquals(500, restored.getScrollY());
	}

	/** A 200x200 scroller around a 400x400 picture. */
	private static UiScrollView scroller() {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		UiScrollView view = new UiScrollView(context);
		// Android keeps a view's saved state in the SparseArray only under a set id, and both
		// scrollers share id 1 so the saved entry is found again.
		view.setId(1);
		View picture = new View(context);
		picture.setMinimumWidth(400);
		picture.setMinimumHeight(400);
		view.addView(picture);
		return view;
	}

	/** Picks a green 120x80 photo from the gallery for the page. */
	private static UnImageUnit insertPhoto(EditorActivity editor) throws Exception {
		perform(NtCommand.CMD_SELECT_PHOTOLIBRARY, null);
		ShadowActivity shadow = Shadows.shadowOf(editor);
		// The command starts a picker for result, and the test takes that request and answers it
		// itself, so no gallery app runs.
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		File photo = new File(editor.getCacheDir(), "mask.png");
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The image unit may not exist yet when the result is delivered, so this polls until
		// image() finds one.
		waitFor(() -> image() != null);
		return image();
	}

	/** The image's menu: edit image; drags the mask's lower right handle to the middle of the photo, then Done. */
	private static void maskUpperLeftQuarter(EditorActivity editor) throws Exception {
		perform(NtCommand.CMD_EDIT_PHOTO, null);
		ImageEditDialog dialog = (ImageEditDialog) editor.getSupportFragmentManager().findFragmentByTag("ImageEdit");
		assertNotNull("no image editor", dialog);
		View view = dialog.getDialog().findViewById(com.zenvitec.noteanytime.R.id.imageEditor);
		// The drag adds this private margin to the photo's pixel coordinates, taking its lower
		// right corner as (margin + 120, margin + 80) and its middle as (margin + 60, margin +
		// 40).
		java.lang.reflect.Field f = view.getClass().getDeclaredField("_imageMargin");
		f.setAccessible(true);
		int margin = f.getInt(view);
		drag(view, margin + 120, margin + 80, margin + 60, margin + 40);
		click(dialog.getDialog().findViewById(com.zenvitec.noteanytime.R.id.dlg_right_button));
		idle();
	}

	/** Clicks a header button through the first clickable view inside it. */
	private static boolean click(View view) {
		// Children are tried depth first, and the first click that returns true ends the search;
		// false means no view handled it.
		if (view.hasOnClickListeners()) return view.performClick();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (click(group.getChildAt(i))) return true;
			}
		}
		return false;
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Move i sits at fraction i/10 of the way, so for x from margin + 120 to margin + 60 move
		// 5 is at margin + 90 and move 10 lands on the end point.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	private static UnImageUnit image() {
		for (com.zenvitec.df.controller.DfController unit : drawUnit().getChildren()) {
			if (unit instanceof UnImageUnit) return (UnImageUnit) unit;
		}
		return null;
	}
}
