/*
 * Tests the handwriting input's engines directly through their classes under Robolectric, with no
 * screen involved. Before each test, setUp writes a zip holding only a ja_JP manifest and installs
 * it as a language pack. The stroke helpers build HwStroke point lists that draw lines, circles
 * and two-corner boxes. They stamp each stroke with the next value of the shared mOrder counter,
 * so strokes keep the order they were made in. Each engine is created, used and then destroyed or
 * disposed within its own test.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.JAJP.Roman2KanaConverter;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.HwRecognizer;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.ui.HwStrokeAdapter;
import com.zenvitec.mazec.ui.HwStrokesModel;
import com.zenvitec.tle.InkStrokeArrayListRef;
import com.zenvitec.tle.TextLineArrayList;
import com.zenvitec.tle.TextLineExtractor;
import com.zenvitec.tntc.LineResultList;
import com.zenvitec.tntc.TextLineUtFigSeparation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The handwriting input's engines through the program's own classes: a language pack is installed
 * (LangResouceManager), strokes are recognised (HwRecognizer), kana are converted and user words added and removed
 * (ConvertEngine), typed romaji become kana (Roman2KanaConverter) and strokes on a page are grouped
 * into lines (TextLineExtractor, TextLineUtFigSeparation).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandwritingEngineTest {

	private Context mCtx;
	/**
	 * Starts at 1000 for each test instance; stroke() post-increments it, so the first stroke made
	 * in a test gets 1000, the next 1001, and so on.
	 */
	private long mOrder = 1000;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		// A language pack as the server hands it out: one folder per language with its manifest.
		File zip = new File(mCtx.getCacheDir(), "lang.zip");
		// The archive holds just one entry, ja_JP/manifest.json, which is why
		// languagePackIsInstalled expects en_US to be unavailable.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("ja_JP/manifest.json"));
		out.write("{\"version\":\"1.0\"}".getBytes("UTF-8"));
		out.closeEntry();
		out.close();
		// Runs before every test, so each test starts with the ja_JP pack in place.
		LangResouceManager.getInstance(mCtx).installLanguagePackage(zip);
	}

	private HwStroke line(float x0, float y0, float x1, float y1) {
		List<PointF> points = new ArrayList<PointF>();
		// Thirteen evenly spaced points, both ends included; line(50, 10, 51, 90) steps y by 80/12
		// ≈ 6.67 while x drifts by only 1/12 per point.
		for (int i = 0; i <= 12; i++) {
			points.add(new PointF(x0 + (x1 - x0) * i / 12, y0 + (y1 - y0) * i / 12));
		}
		return stroke(points);
	}

	private HwStroke circle(float cx, float cy, float r) {
		List<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i <= 32; i++) {
			// Thirty-three points starting at angle -π/2, the top of the circle (cx, cy - r) in
			// screen coordinates; i = 32 lands on the start point again, closing the loop.
			double a = 2 * Math.PI * i / 32 - Math.PI / 2;
			points.add(new PointF((float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a))));
		}
		return stroke(points);
	}

	private HwStroke stroke(List<PointF> points) {
		HwStroke s = new HwStroke(StrokeStyle.standartStyle(Color.BLACK, 0.4, null));
		s.setPoints(points);
		// Post-increment: the stroke takes the current order, and the counter moves on for the
		// next stroke.
		s.setStrokeOrder(mOrder++);
		return s;
	}

	private static HwStrokes strokes(HwStroke... list) {
		HwStrokes strokes = new HwStrokes();
		// Every helper stroke is drawn inside these guidelines at 0 and 100, which match the
		// 0..100 area passed in recognize.
		strokes.setGuidelinesWithTop(0, 100);
		for (HwStroke s : list) {
			strokes.addStroke(s);
		}
		return strokes;
	}

	private static String recognize(HwRecognitionContext context, HwStrokes strokes) {
		HwRecognitionResult result = context.recognize(new HwRecognitionContext.RecognitionParam(
				strokes, 0, new float[] { 0, 0, 100, 100 }, 0f, null, null, new RACExecContext()));
		// A null result comes back as null instead of throwing, so the assertEquals that follows
		// fails and shows the expected text.
		return result == null ? null : result.getTopCandidateString();
	}

	@Test
	public void languagePackIsInstalled() {
		assertTrue(LangResouceManager.getInstance(mCtx).isAvailable("ja_JP", true, true));
		assertFalse(LangResouceManager.getInstance(mCtx).isAvailable("en_US", true, true));
	}

	@Test
	public void strokesAreRecognised() {
		RACConfig config = new RACConfig();
		config.setLanguage("ja_JP");
		HwRecognizer recognizer = HwRecognizer.createRecognizer(mCtx, 1, "ja_JP");
		HwRecognitionContext context = recognizer.createContext(config);

		// The two one-stroke cases differ only in direction: a near-vertical line should read as
		// the digit, a near-horizontal one as the kanji.
		assertEquals("1", recognize(context, strokes(line(50, 10, 51, 90))));
		assertEquals("一", recognize(context, strokes(line(10, 50, 90, 51))));
		assertEquals("○", recognize(context, strokes(circle(50, 50, 40))));
		assertEquals("十", recognize(context, strokes(line(10, 50, 90, 50), line(50, 10, 50, 90))));
		// three characters side by side
		assertEquals("1一○", recognize(context, strokes(line(20, 10, 20, 90), line(60, 50, 140, 50), circle(220, 50, 40))));

		// The context is destroyed before its recognizer, and the config is disposed last.
		recognizer.destroyContext(context);
		recognizer.destroy();
		config.dispose();
	}

	@Test
	public void deletingTheLastStrokeTellsTheListenersWhichOne() {
		HwStrokesModel model = new HwStrokesModel();
		HwStroke first = line(10, 50, 90, 51);
		HwStroke last = line(50, 10, 51, 90);
		model.addStroke(first);
		model.addStroke(last);
		final List<HwStroke> deleted = new ArrayList<HwStroke>();
		model.addListener(new HwStrokeAdapter() {
			@Override
			public void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> removed) {
				deleted.addAll(removed);
			}
		});

		// first got order N and last got N + 1, so the listener's removed list must hold exactly
		// the stroke with order N + 1.
		assertTrue(model.deleteLastStroke(false, false));
		assertEquals(1, model.getHwStrokes().strokeCount());
		assertEquals(1, deleted.size());
		assertEquals(last.strokeOrder(), deleted.get(0).strokeOrder());
	}

	private static List<String> candidates(ConvertResult result, int... types) {
		List<String> out = new ArrayList<String>();
		// Collects only the candidate strings for the candidate types passed in.
		for (MmjiWord w : result.getCandidates(types)) {
			out.add(w.getCandidate());
		}
		return out;
	}

	@Test
	public void kanaAreConvertedAndUserWordsKept() {
		// The resource directory is set before createConverter, pointing at the base directory of
		// the installed language packs.
		MazecRACLibJNI.setIMResourceDirectory(MazecConfig.getLanguageBaseDirectory(mCtx).getAbsolutePath());
		RACConfig config = new RACConfig();
		config.setLanguage("ja_JP");
		ConvertEngine engine = ConvertEngine.createConverter(mCtx, "ja_JP");
		assertNotNull(engine);

		List<String> predicted = candidates(engine.predict(config, "かんじ", null, null), 0, 3, 1, 2, 4);
		assertEquals("かんじ", predicted.get(0));
		assertTrue(predicted.contains("漢字"));
		assertTrue(predicted.contains("カンジ"));
		assertTrue(candidates(engine.predict(config, "にほ", null, null), 1).contains("日本語"));
		assertTrue(candidates(engine.convert(config, "にほんごのもじ", null), 2).contains("日本語の文字"));

		assertTrue(engine.addUserWord(new MmjiWord("真恵", "まさえ")));
		// The count of 1 assumes that, within this test, the word just added is the only user
		// word.
		assertEquals(1, engine.userWords().length);
		assertTrue(candidates(engine.predict(config, "まさ", null, null), 1).contains("真恵"));
		assertTrue(engine.removeUserWord(new MmjiWord("真恵", "まさえ")));
		assertEquals(0, engine.userWords().length);

		// a committed word is learned and comes first next time
		MmjiWord kami = null;
		// kami stays null if type 2 has no 神, and the assertNotNull below then fails instead of
		// commit being called with null.
		for (MmjiWord w : engine.predict(config, "かみ", null, null).getCandidates(new int[] { 2 })) {
			if (w.getCandidate().equals("神")) {
				kami = w;
			}
		}
		assertNotNull(kami);
		// Commits the chosen word with true; the next prediction for the same reading must then
		// rank 神 first among type 2 candidates.
		engine.commit(config, kami, true);
		assertEquals("神", candidates(engine.predict(config, "かみ", null, null), 2).get(0));
		engine.destroy();
		config.dispose();
	}

	private static String romaji(String keys) {
		ComposingText text = new ComposingText();
		Roman2KanaConverter converter = new Roman2KanaConverter();
		for (char c : keys.toCharArray()) {
			// Each key goes into layer 0 as its own segment, and the converter runs after every
			// key, as typing does; the kana are read from layer 1.
			text.insertStrSegment(0, 1, new StrSegment(String.valueOf(c)));
			converter.convert(text);
		}
		return text.toString(1);
	}

	@Test
	public void romajiBecomeKana() {
		assertEquals("かんじ", romaji("kanji"));
		// The doubled k becomes a small っ, so "gakkou" reads as がっこう.
		assertEquals("がっこう", romaji("gakkou"));
		assertEquals("きょう", romaji("kyou"));
	}

	/**
	 * Just two corners of the box; these tests give the extractors nothing more than that extent.
	 */
	private static List<PointF> box(float l, float t, float r, float b) {
		List<PointF> points = new ArrayList<PointF>();
		points.add(new PointF(l, t));
		points.add(new PointF(r, b));
		return points;
	}

	@Test
	public void strokesAreGroupedIntoLines() {
		TextLineExtractor extractor = TextLineExtractor.getInstance();
		extractor.attachDictionary(new String[0]);
		extractor.setLineCoef(4);
		extractor.addStrokePoint("a", box(10, 10, 30, 30));
		extractor.addStrokePoint("b", box(40, 12, 60, 32));
		// a (y 10–30) and b (y 12–32) overlap vertically, while c starts at y 80, far below them,
		// so the expected result is two lines, [a, b] and [c].
		extractor.addStrokePoint("c", box(10, 80, 30, 100));
		extractor.extractTextLine();
		TextLineArrayList lines = extractor.getResult();
		assertEquals(2, lines.getCount());
		InkStrokeArrayListRef first = lines.getRefAt(0).getStrokesRef();
		assertEquals(2, first.getCount());
		assertEquals("a", first.getRefAt(0).getId());
		assertEquals("c", lines.getRefAt(1).getStrokesRef().getRefAt(0).getId());
		// The result list is disposed before the extractor is closed.
		lines.dispose();
		extractor.close();

		// a stroke far larger than the characters is a figure, not text
		TextLineUtFigSeparation separation = new TextLineUtFigSeparation();
		separation.addStrokePoint("a", box(10, 10, 30, 30));
		separation.addStrokePoint("b", box(40, 12, 60, 32));
		// A 400 × 300 box against 20 × 20 characters, so the classifier should keep only a and b
		// as a single text line.
		separation.addStrokePoint("fig", box(0, 200, 400, 500));
		separation.classify();
		LineResultList result = separation.getResult();
		separation.dispose();
		assertEquals(1, result.getLineResultCount());
		assertEquals(2, result.getLineResultRefAt(0).getStrokeIdCount());
		result.dispose();
	}
}
