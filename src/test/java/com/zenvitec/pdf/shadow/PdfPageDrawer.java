/*
 * Replays the parser's instruction list for one page onto an Android Canvas and keeps its own
 * colour and text state beside the canvas's matrix and clip stack. draw applies the page's paper
 * matrix, builds a ResourceCache for the page's contents and resources, and hands it to run. run
 * feeds each instruction to step, which updates colours, the path being built, the text matrices
 * or the saved-state stack, and paints when a painting operator arrives. Form XObjects re-enter
 * run with a depth count. The state, the saved stack, the path and the canvas are instance fields,
 * so one drawer draws one page at a time.
 */
package com.zenvitec.pdf.shadow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zenvitec.pdf.PDFPage;
import com.zenvitec.pdf.PDFUtil;
import com.zenvitec.pdf.content.Instruction;
import com.zenvitec.pdf.content.ResourceCache;
import com.zenvitec.pdf.core.MatrixUtil;
import com.zenvitec.pdf.core.PDFInputStream;
import com.zenvitec.pdf.core.PDFObj;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Draws a PDF page's content, as the app's parser reads it, onto a canvas whose space is the page
 * seen from the top left, y down. Covers paths, colours, text (in the platform's sans-serif) and
 * image and form XObjects; shadings, patterns and blend modes are left out.
 */
final class PdfPageDrawer {
	/**
	 * Holds the part of the PDF graphics state that this class tracks itself; the matrix and clip
	 * live in the canvas, so q and Q save both together.
	 */
	private static final class State {
		int fill = Color.BLACK, stroke = Color.BLACK;
		float lineWidth = 1f;
		PDFObj font;
		/**
		 * horizontalScale is a percentage, as Tz gives it, so 100 means unscaled; leading and both
		 * spacings start at zero.
		 */
		float fontSize = 12f, leading, charSpacing, wordSpacing, horizontalScale = 100f;
		int renderMode;

		/**
		 * Copies field by field, so changes made after q cannot reach the pushed state; font is
		 * shared by reference and is only ever replaced, never modified.
		 */
		State copy() {
			State s = new State();
			s.fill = fill; s.stroke = stroke; s.lineWidth = lineWidth; s.font = font; s.fontSize = fontSize;
			s.leading = leading; s.charSpacing = charSpacing; s.wordSpacing = wordSpacing;
			s.horizontalScale = horizontalScale; s.renderMode = renderMode;
			return s;
		}
	}

	private final PDFPage page;
	private Canvas canvas;
	private State state = new State();
	/**
	 * States are pushed by q and by form XObjects, and popped by Q and after a form ends, each
	 * time alongside a canvas save or restore.
	 */
	private final Deque<State> saved = new ArrayDeque<>();
	/**
	 * Holds the path under construction; every painting operator replaces it with an empty Path.
	 */
	private Path path = new Path();
	/**
	 * W and W* only mark the clip. It is applied at the next painting operator, after any fill or
	 * stroke.
	 */
	private boolean clipPending, clipEvenOdd;
	/**
	 * Holds the end point of the last segment, which v needs as its first control point.
	 */
	private float currentX, currentY;
	/**
	 * textMatrix moves along the line as glyphs are shown; lineMatrix holds the start of the
	 * current line and is what Td, TD and T* move.
	 */
	private Matrix textMatrix = new Matrix(), lineMatrix = new Matrix();

	PdfPageDrawer(PDFPage page) {
		this.page = page;
	}

	void draw(Canvas canvas) {
		this.canvas = canvas;
		canvas.save();
		// All later coordinates stay in the page's PDF units, and this matrix carries them into
		// the canvas's space.
		canvas.concat(page.getPaperMatrix());
		ResourceCache resources = new ResourceCache(page.getDocument(), page.getObj().get("Contents"), page.getResources(),
				new java.util.HashMap<>());
		// Depth 0 is the page itself; each nested form adds one.
		run(resources, 0);
		canvas.restore();
	}

	/**
	 * Every operand read goes through here, so a missing or non-numeric operand throws and run
	 * drops that instruction.
	 */
	private static float f(List<PDFObj> args, int i) {
		return args.get(i).floatVal();
	}

	/**
	 * Clamps to 0..1 before scaling, so 0.5 gives round(127.5) = 128, and values outside the range
	 * pin to black or white.
	 */
	private static int gray(float g) {
		int v = Math.round(Math.max(0f, Math.min(1f, g)) * 255);
		return Color.rgb(v, v, v);
	}

	private static int rgb(float r, float g, float b) {
		return Color.rgb(Math.round(Math.max(0f, Math.min(1f, r)) * 255), Math.round(Math.max(0f, Math.min(1f, g)) * 255),
				Math.round(Math.max(0f, Math.min(1f, b)) * 255));
	}

	/**
	 * Converts without any colour profile: c 0, m 1, y 1, k 0.5 gives rgb(0.5, 0, 0), a dark red
	 * of 128, 0, 0.
	 */
	private static int cmyk(float c, float m, float y, float k) {
		return rgb((1 - c) * (1 - k), (1 - m) * (1 - k), (1 - y) * (1 - k));
	}

	/**
	 * Picks the colour space from the operand count alone. Any other count, such as a pattern name
	 * with no numbers left after filtering, falls back to black.
	 */
	private static int color(List<PDFObj> args) {
		switch (args.size()) {
			case 1: return gray(f(args, 0));
			case 3: return rgb(f(args, 0), f(args, 1), f(args, 2));
			case 4: return cmyk(f(args, 0), f(args, 1), f(args, 2), f(args, 3));
			default: return Color.BLACK;
		}
	}

	/**
	 * Each instruction runs on its own, so an operator with too few or wrong-typed operands throws
	 * and is dropped without ending the page.
	 */
	private void run(ResourceCache res, int depth) {
		for (Instruction inst : res.getInstructions()) {
			try {
				step(res, inst, depth);
			} catch (RuntimeException e) {
				// a bad operator is skipped, as viewers do
			}
		}
	}

	/**
	 * Builds a new anti-aliased Paint on each call, so it reads the current colour and line width
	 * at paint time.
	 */
	private Paint paint(boolean fill) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(fill ? state.fill : state.stroke);
		p.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		p.setStrokeWidth(state.lineWidth);
		return p;
	}

	/**
	 * Fill comes before stroke, so in B and b the stroke lies on top.
	 */
	private void paintPath(boolean fill, boolean stroke, boolean evenOdd) {
		path.setFillType(evenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
		if (fill) canvas.drawPath(path, paint(true));
		if (stroke) canvas.drawPath(path, paint(false));
		// The clip uses the same path as the paint but its own winding rule, so the fill type is
		// set again.
		if (clipPending) {
			path.setFillType(clipEvenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
			canvas.clipPath(path);
			clipPending = false;
		}
		// Every painting operator, n included, ends the current path.
		path = new Path();
	}

	private void step(ResourceCache res, Instruction inst, int depth) {
		List<PDFObj> a = inst.getArgs();
		switch (inst.getOp()) {
			// q and Q stay paired with canvas save and restore; a Q with nothing saved is ignored,
			// so the canvas is never restored past draw's own save.
			case "q": saved.push(state.copy()); canvas.save(); break;
			case "Q":
				if (!saved.isEmpty()) { state = saved.pop(); canvas.restore(); }
				break;
			// concat prepends to the canvas matrix, so cm affects only what is drawn after it.
			case "cm": canvas.concat(MatrixUtil.INSTANCE.matrix(floats(a))); break;
			case "w": state.lineWidth = f(a, 0); break;
			case "g": state.fill = gray(f(a, 0)); break;
			case "G": state.stroke = gray(f(a, 0)); break;
			case "rg": state.fill = rgb(f(a, 0), f(a, 1), f(a, 2)); break;
			case "RG": state.stroke = rgb(f(a, 0), f(a, 1), f(a, 2)); break;
			case "k": state.fill = cmyk(f(a, 0), f(a, 1), f(a, 2), f(a, 3)); break;
			case "K": state.stroke = cmyk(f(a, 0), f(a, 1), f(a, 2), f(a, 3)); break;
			case "sc": case "scn": state.fill = color(numbers(a)); break;
			case "SC": case "SCN": state.stroke = color(numbers(a)); break;
			// Each segment operator records its end point for a later v.
			case "m": path.moveTo(f(a, 0), f(a, 1)); at(f(a, 0), f(a, 1)); break;
			case "l": path.lineTo(f(a, 0), f(a, 1)); at(f(a, 0), f(a, 1)); break;
			case "c": path.cubicTo(f(a, 0), f(a, 1), f(a, 2), f(a, 3), f(a, 4), f(a, 5)); at(f(a, 4), f(a, 5)); break;
			// v uses the current point as its first control point, and y repeats its end point as
			// the second.
			case "v": path.cubicTo(currentX, currentY, f(a, 0), f(a, 1), f(a, 2), f(a, 3)); at(f(a, 2), f(a, 3)); break;
			case "y": path.cubicTo(f(a, 0), f(a, 1), f(a, 2), f(a, 3), f(a, 2), f(a, 3)); at(f(a, 2), f(a, 3)); break;
			case "h": path.close(); break;
			case "re":
				at(f(a, 0), f(a, 1));
				// min and max normalise a negative size: 10 10 -5 20 re gives left 5, top 10,
				// right 10, bottom 30.
				path.addRect(new RectF(Math.min(f(a, 0), f(a, 0) + f(a, 2)), Math.min(f(a, 1), f(a, 1) + f(a, 3)),
						Math.max(f(a, 0), f(a, 0) + f(a, 2)), Math.max(f(a, 1), f(a, 1) + f(a, 3))), Path.Direction.CW);
				break;
			case "S": paintPath(false, true, false); break;
			case "s": path.close(); paintPath(false, true, false); break;
			case "f": case "F": paintPath(true, false, false); break;
			case "f*": paintPath(true, false, true); break;
			case "B": paintPath(true, true, false); break;
			case "B*": paintPath(true, true, true); break;
			case "b": path.close(); paintPath(true, true, false); break;
			case "b*": path.close(); paintPath(true, true, true); break;
			case "n": paintPath(false, false, false); break;
			case "W": clipPending = true; clipEvenOdd = false; break;
			case "W*": clipPending = true; clipEvenOdd = true; break;
			// BT resets both text matrices to identity; font size, spacing and render mode in
			// state carry over between text objects.
			case "BT": textMatrix = new Matrix(); lineMatrix = new Matrix(); break;
			// Only the size is kept here; the font comes attached to each showing instruction.
			case "Tf": state.fontSize = f(a, 1); break;
			case "Tc": state.charSpacing = f(a, 0); break;
			case "Tw": state.wordSpacing = f(a, 0); break;
			case "Tz": state.horizontalScale = f(a, 0); break;
			case "TL": state.leading = f(a, 0); break;
			case "Tr": state.renderMode = a.get(0).intVal(); break;
			case "Td": moveText(f(a, 0), f(a, 1)); break;
			// TD sets the leading to minus ty before moving, so a later T* repeats the same line
			// step.
			case "TD": state.leading = -f(a, 1); moveText(f(a, 0), f(a, 1)); break;
			case "Tm":
				lineMatrix = MatrixUtil.INSTANCE.matrix(floats(a));
				textMatrix = new Matrix(lineMatrix);
				break;
			// T* moves down by the leading: after TL 14, the line start drops 14 units.
			case "T*": moveText(0, -state.leading); break;
			case "Tj": show(inst, a.get(0)); break;
			case "'": moveText(0, -state.leading); show(inst, a.get(0)); break;
			case "\"":
				state.wordSpacing = f(a, 0);
				state.charSpacing = f(a, 1);
				moveText(0, -state.leading);
				show(inst, a.get(2));
				break;
			case "TJ":
				// Numbers in a TJ array are thousandths of the font size and move the text left
				// when positive: 500 at size 12 and scale 100 shifts it by -6.
				for (PDFObj item : a.get(0)) {
					if (item.getType() == PDFObj.Type.STRING) {
						show(inst, item);
					} else {
						advance(-item.floatVal() / 1000f * state.fontSize * state.horizontalScale / 100f);
					}
				}
				break;
			// Passes the depth on so that doXObject can limit form nesting.
			case "Do": doXObject(res, a.get(0).name(), depth); break;
			default: break;
		}
	}

	private void at(float x, float y) {
		currentX = x;
		currentY = y;
	}

	private static List<Float> floats(List<PDFObj> args) {
		List<Float> out = new ArrayList<>();
		for (PDFObj o : args) out.add(o.floatVal());
		return out;
	}

	private static List<PDFObj> numbers(List<PDFObj> args) {
		List<PDFObj> out = new ArrayList<>();
		for (PDFObj o : args) if (o.getType() == PDFObj.Type.INT || o.getType() == PDFObj.Type.DOUBLE) out.add(o);
		return out;
	}

	/**
	 * Td offsets are in the line's own space, so they are pre-applied to lineMatrix, and glyph
	 * placement restarts at the new line start.
	 */
	private void moveText(float tx, float ty) {
		lineMatrix.preTranslate(tx, ty);
		textMatrix = new Matrix(lineMatrix);
	}

	/**
	 * Pre-translating moves along the text's own x axis, so scale and rotation from Tm also apply
	 * to the advance.
	 */
	private void advance(float tx) {
		textMatrix.preTranslate(tx, 0);
	}

	private String decode(PDFObj str) {
		byte[] bytes = str.stringVal();
		PDFObj font = state.font;
		// Strings for Type0 fonts are decoded as two-byte UTF-16BE; all other fonts go through the
		// app's single-byte display mapping.
		if (font != null && "Type0".equals(font.get("Subtype").name(""))) {
			return new String(bytes, StandardCharsets.UTF_16BE);
		}
		return PDFUtil.INSTANCE.getDisplayString(bytes);
	}

	private void show(Instruction inst, PDFObj str) {
		// Takes the font the parser attached to the instruction; when there is none, the previous
		// font stays.
		if (inst.getFont() != null) state.font = inst.getFont();
		String text = decode(str);
		Paint p = paint(true);
		p.setTextSize(state.fontSize);
		p.setTextScaleX(state.horizontalScale / 100f);
		// The advance adds the character spacing once per char and the word spacing once per
		// space: "a b" at Tc 1 and Tw 2 adds 3 + 2 = 5 to the measured width.
		float width = p.measureText(text) + state.charSpacing * text.length();
		for (int i = 0; i < text.length(); i++) if (text.charAt(i) == ' ') width += state.wordSpacing;
		// Render modes 3 and 7 draw nothing, so the glyphs are skipped but the position still
		// advances.
		if (state.renderMode != 3 && state.renderMode != 7) {
			canvas.save();
			canvas.concat(textMatrix);
			// Text space has y up, so flipping here lets drawText, which works y-down, place
			// upright glyphs at the origin.
			canvas.scale(1f, -1f);
			canvas.drawText(text, 0, 0, p);
			canvas.restore();
		}
		advance(width);
	}

	private void doXObject(ResourceCache res, String name, int depth) {
		PDFObj xobj = res.getXObj(name);
		String subtype = xobj.get("Subtype").name("");
		if ("Image".equals(subtype)) {
			Bitmap bitmap = decodeImage(xobj);
			if (bitmap == null) return;
			canvas.save();
			// An image fills the unit square of the current space. The translate and negative
			// scale map bitmap rows top-down onto y from 1 to 0, so a 100-pixel-wide bitmap is
			// scaled by 1/100.
			canvas.translate(0f, 1f);
			canvas.scale(1f / bitmap.getWidth(), -1f / bitmap.getHeight());
			canvas.drawBitmap(bitmap, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
			canvas.restore();
		} else if ("Form".equals(subtype) && depth < 8) {
			ResourceCache form = res.getForm(name);
			if (form == null) return;
			// State and canvas are saved around the form, so colours, matrix and clip set inside
			// it end with it.
			saved.push(state.copy());
			canvas.save();
			if (xobj.contains("Matrix")) canvas.concat(PDFUtil.INSTANCE.matrixFromArray(xobj.get("Matrix")));
			// The matrix is applied before the BBox clip because the box is given in the form's
			// own space.
			if (xobj.contains("BBox")) canvas.clipRect(PDFUtil.INSTANCE.rectFromArray(xobj.get("BBox")));
			run(form, depth + 1);
			canvas.restore();
			state = saved.pop();
		}
	}

	private static Bitmap decodeImage(PDFObj image) {
		try {
			int w = image.get("Width").intVal(), h = image.get("Height").intVal();
			PDFObj filter = image.get("Filter");
			// Only the last filter in an array decides which decoder is used.
			String last = filter.getType() == PDFObj.Type.ARRAY ? filter.get(filter.getCount() - 1).name("") : filter.name("");
			byte[] data;
			try (PDFInputStream in = image.openStream(PDFObj.GET_PROPER_STREAM)) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b, 0, b.length)) > 0; ) buf.write(b, 0, n);
				data = buf.toByteArray();
			}
			// JPEG and JPEG 2000 data go to BitmapFactory whole; everything else must be raw
			// samples.
			if ("DCTDecode".equals(last) || "DCT".equals(last) || "JPXDecode".equals(last)) {
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			// Only 8 bits per component are decoded here.
			if (image.get("BitsPerComponent").intVal(8) != 8) return null;
			// The component count comes from the data size: a 10 by 10 image with 300 bytes gives
			// 3 and is read as RGB, while 200 bytes gives 2 and returns null.
			int components = data.length / Math.max(1, w * h);
			if (components != 1 && components != 3 && components != 4) return null;
			int[] px = new int[w * h];
			for (int i = 0; i < px.length; i++) {
				int o = i * components;
				if (components == 1) px[i] = Color.rgb(data[o] & 0xff, data[o] & 0xff, data[o] & 0xff);
				else if (components == 3) px[i] = Color.rgb(data[o] & 0xff, data[o + 1] & 0xff, data[o + 2] & 0xff);
				else px[i] = cmyk((data[o] & 0xff) / 255f, (data[o + 1] & 0xff) / 255f, (data[o + 2] & 0xff) / 255f, (data[o + 3] & 0xff) / 255f);
			}
			return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			return null;
		}
	}
}
