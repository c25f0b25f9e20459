package com.zenvitec;

import static com.zenvitec.un.UnEditor.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.ui.HandWritingView;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.SignedIn;
import com.zenvitec.nt.MazecKanaKanjiTest;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtMazecImsManagerTest;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.dialog.CreateFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The issues' "Done when" screenshots: the cabinet, the editor with a written page, a page with every kind of
 * content and the handwriting pad, each drawn to a PNG under -Dscreens.dir (default target/screens). Run by name only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class Screens {
	@Rule public StubCloud cloud = new StubCloud();

	@Before
	public void drawableLayers() {
		// the page's layers as ordinary views (the app's own switch): a TextureView draws nothing into a bitmap
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		// the app makes its drives' folders once a process; each test of this class has a data folder of its own
		new File(com.zenvitec.sd.SdPrivateDriveMOCManager.getDatabaseFileDir()).mkdirs();
	}

	/** Opens a new note. */
	private static ActivityController<EditorActivity> note() {
		return open(null, null);
	}

	@After
	public void tearDown() {
		closeAll();
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = true;
	}

	/** A signed-in user's cabinet with two written notes and a folder. */
	@Test
	public void cabinet() throws Exception {
		Intent next = SignedIn.startUp(cloud);
		for (int i = 0; i < 2; i++) {
			ActivityController<EditorActivity> note = note();
			writeOn(page(note.get()));
			perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
			waitFor(note.get()::isFinishing);
			note.pause().stop().destroy();
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		ShadowLooper.idleMainLooper();
		MainActivity.createNewFolder(main, FolderTreeViewFragment.getCurrentFolder(), main);
		ShadowLooper.idleMainLooper();
		CreateFolder dialog = (CreateFolder) main.getSupportFragmentManager().findFragmentByTag("CreateFolder");
		((EditText) dialog.getDialog().findViewById(R.id.CreateFolder_EditText)).setText("Folder A");
		dialog.onDone(null);
		// the note list reloads itself after a short delay
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		write(main.getWindow().getDecorView(), "cabinet.png");
	}

	/** The editor with a page written with the pen. */
	@Test
	public void editor() throws Exception {
		EditorActivity editor = note().get();
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		writeOn(page(editor));
		write(editor.getWindow().getDecorView(), "editor.png");
	}

	/** A page with strokes, a recognised shape, a text box with text and an image. */
	@Test
	public void pageWithEveryKind() throws Exception {
		EditorActivity editor = note().get();
		View page = page(editor);
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		writeOn(page);
		perform(NtCommand.CMD_SHAPE_PEN_MODECHANGE, null);
		stroke(page, loop(220, 300, 60, 40));
		perform(NtCommand.CMD_SHAPE_PEN_MODECHANGE, null);

		perform(NtCommand.CMD_ADD_TEXT_UNIT, null);
		perform(NtCommand.CMD_TOGGLE_IME_AND_MAZEC, null);
		java.lang.reflect.Field f = EditorActivity.class.getDeclaredField("_viewForSoftInput");
		f.setAccessible(true);
		((View) f.get(editor)).onCreateInputConnection(new EditorInfo()).commitText("Hello page", 1);
		idle();

		perform(NtCommand.CMD_SELECT_PHOTOLIBRARY, null);
		ShadowActivity shadow = Shadows.shadowOf(editor);
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		File photo = new File(editor.getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor(Screens::hasImage);
		idle();
		write(page, "page.png");
	}

	/** The handwriting pad of a text box, with く and つ written and the converter's candidates above it. */
	@Test
	public void pad() throws Exception {
		MazecKanaKanjiTest.padOfNewTextBox();
		MazecIms ims = MazecIms.getInstance();
		HandWritingView pad = NtMazecImsManagerTest.find(ims.getInputView(), HandWritingView.class);
		float s = Math.min(pad.getHeight(), pad.getWidth()) * 0.6f, top = pad.getHeight() * 0.2f;
		MazecKanaKanjiTest.writeKutsu(pad, s, top);
		NtMazecImsManagerTest.passTimeUntil(() -> ims.getCnvResult() != null && "くつ".equals(ims.getCnvResult().getInput()));
		System.out.println("pad candidates: " + MazecKanaKanjiTest.candidates(ims));
		write(ims.getInputView().getRootView(), "pad.png");
	}

	private static boolean hasImage() {
		for (com.zenvitec.df.controller.DfController unit : drawUnit().getChildren()) {
			if (unit instanceof com.zenvitec.un.image.UnImageUnit) return true;
		}
		return false;
	}

	/** Three lines of "writing" with the pen. */
	private static void writeOn(View page) {
		for (int i = 0; i < 3; i++) {
			float y = 60 + 50 * i;
			stroke(page, 30, y + 20, 50, y, 70, y + 25, 90, y + 5, 110, y + 28, 130, y, 150, y + 20);
			stroke(page, line(170, y + 25, 280, y + 5, 10));
		}
	}

	/** A hand-drawn closed loop round an ellipse, as view points. */
	private static float[] loop(float cx, float cy, float rx, float ry) {
		int n = 48;
		float[] xy = new float[2 * (n + 1)];
		for (int i = 0; i <= n; i++) {
			double t = 2 * Math.PI * i / n;
			xy[2 * i] = (float) (cx + rx * Math.cos(t));
			xy[2 * i + 1] = (float) (cy + ry * Math.sin(t));
		}
		return xy;
	}

	/** Draws the view as it is laid out into a PNG of the screens folder. */
	private static void write(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screens.dir", "target/screens")).getAbsoluteFile();
		dir.mkdirs();
		File png = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
