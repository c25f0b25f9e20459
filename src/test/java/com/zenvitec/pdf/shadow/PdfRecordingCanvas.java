/*
 * Turns the overridden Canvas draw calls into PDF content text for one page instead of pixels.
 * Each draw wraps its operators in q and Q, with the canvas's current matrix as a cm followed by
 * the colour and width from the Paint. save, restore, concat and translate therefore need no
 * overrides, because their effect is captured at the next draw. content() returns the stream with
 * a leading y flip. Bitmaps are deflated into the image list the owner passes in, and their index
 * in that list becomes the /Im name they are drawn by.
 */
package com.zenvitec.pdf.shadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathIterator;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * The canvas of one page of {@link ShadowPdfDocument}: instead of painting, each draw call is
 * written as PDF content (in the canvas's y-down space; the page flips it), the way the platform's
 * PDF backend turns Canvas calls into PDF. Text is shown in Helvetica, bitmaps become image
 * XObjects; the canvas matrix of each call becomes its own "cm", so a matrix set by the caller
 * (as CanvasContext does for its PDF page markers) reaches the file unchanged. Clips are not kept.
 */
final class PdfRecordingCanvas extends Canvas {
	/** An image XObject: RGB samples, Flate-compressed. */
	static final class Image {
		/**
		 * Pixel size of the image; data is the deflated stream of width times height RGB triples.
		 */
		final int width, height;
		final byte[] data;

		Image(int width, int height, byte[] data) {
			this.width = width;
			this.height = height;
			this.data = data;
		}
	}

	/**
	 * Text is written in this single-byte code page; a char it cannot encode becomes '?'.
	 */
	private static final Charset WIN_ANSI = Charset.forName("windows-1252");

	private final int pageWidth, pageHeight;
	private final StringBuilder content = new StringBuilder();
	/**
	 * Belongs to the owner and is only appended to, so ids stay unique across every canvas given
	 * the same list.
	 */
	private final List<Image> images;
	/**
	 * Keyed by identity rather than equals, so each Bitmap object is encoded once and two equal
	 * bitmaps get separate entries.
	 */
	private final Map<Bitmap, Integer> imageIds = new IdentityHashMap<>();
	/**
	 * Holds each bitmap's generation id when it was encoded; a bitmap changed since then is
	 * encoded again as a new entry.
	 */
	private final Map<Bitmap, Integer> imageGenerations = new IdentityHashMap<>();

	PdfRecordingCanvas(int pageWidth, int pageHeight, List<Image> documentImages) {
		// The backing bitmap only gives the Canvas its size; it is at least 1 by 1 because
		// createBitmap rejects zero sizes.
		super(Bitmap.createBitmap(Math.max(pageWidth, 1), Math.max(pageHeight, 1), Bitmap.Config.ARGB_8888));
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.images = documentImages;
	}

	/** The page's content stream: the y flip, then the recorded calls. */
	String content() {
		// Maps PDF's y-up space onto the recorded y-down coordinates as y' = height - y, so canvas
		// y 0 lands at the top of the page.
		return "1 0 0 -1 0 " + pageHeight + " cm\n" + content;
	}

	// ---------------------------------------------------------------- output helpers

	private static String num(float v) {
		// Non-finite values become 0 because PDF has no syntax for them.
		if (Float.isNaN(v) || Float.isInfinite(v)) return "0";
		// Formats with four decimals and a dot from Locale.US, then cuts trailing zeros and a bare
		// dot: 2.5 becomes 2.5000 and then 2.5; 3 becomes 3.0000 and then 3.
		String s = String.format(Locale.US, "%.4f", v);
		s = s.replaceAll("0+$", "");
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	private static String color(int c) {
		// Alpha is dropped and channels become 0..1, so 0xFF8000 gives 1 0.502 0.
		return num(Color.red(c) / 255f) + " " + num(Color.green(c) / 255f) + " " + num(Color.blue(c) / 255f);
	}

	/** Opens a graphics state with this canvas's current matrix; false when nothing would show. */
	private boolean begin(Paint paint) {
		// A fully transparent plain colour draws nothing, so no operators are written; a paint
		// with a shader still goes ahead, drawn with its colour.
		if (paint != null && Color.alpha(paint.getColor()) == 0 && paint.getShader() == null) return false;
		float[] v = new float[9];
		// getMatrix includes every save, translate and concat so far, so no other record of them
		// is needed.
		getMatrix().getValues(v);
		// Android's values map to PDF's a b c d e f as scaleX, skewY, skewX, scaleY, transX,
		// transY.
		content.append("q ").append(num(v[Matrix.MSCALE_X])).append(' ').append(num(v[Matrix.MSKEW_Y])).append(' ')
				.append(num(v[Matrix.MSKEW_X])).append(' ').append(num(v[Matrix.MSCALE_Y])).append(' ')
				.append(num(v[Matrix.MTRANS_X])).append(' ').append(num(v[Matrix.MTRANS_Y])).append(" cm\n");
		if (paint != null) {
			// Fill and stroke both get the Paint's one colour, so paintOp may pick either
			// operator.
			content.append(color(paint.getColor())).append(" rg ").append(color(paint.getColor())).append(" RG ")
					.append(num(paint.getStrokeWidth())).append(" w\n");
		}
		return true;
	}

	private void end() {
		content.append("Q\n");
	}

	/**
	 * STROKE strokes, FILL_AND_STROKE uses B or B*, and any other style fills.
	 */
	private void paintOp(Paint paint, boolean evenOdd) {
		Paint.Style style = paint.getStyle();
		if (style == Paint.Style.STROKE) content.append("S\n");
		else if (style == Paint.Style.FILL_AND_STROKE) content.append(evenOdd ? "B*\n" : "B\n");
		else content.append(evenOdd ? "f*\n" : "f\n");
	}

	/**
	 * Segment points begin with the start point, so lines and cubics skip p[0] and p[1] and write
	 * only the points after it.
	 */
	private void appendPath(Path path) {
		PathIterator it = path.getPathIterator();
		while (it.hasNext()) {
			PathIterator.Segment s = it.next();
			float[] p = s.getPoints();
			switch (s.getVerb()) {
				case PathIterator.VERB_MOVE:
					content.append(num(p[0])).append(' ').append(num(p[1])).append(" m\n");
					break;
				case PathIterator.VERB_LINE:
					content.append(num(p[2])).append(' ').append(num(p[3])).append(" l\n");
					break;
				case PathIterator.VERB_QUAD:
					// A quadratic's controls sit two thirds of the way from each end toward the
					// middle point.
					cubic(p[0], p[1], p[2], p[3], p[4], p[5], 2f / 3f);
					break;
				case PathIterator.VERB_CONIC: {
					float w = s.getConicWeight();
					// For a conic the factor is 4w / (3(1 + w)): w = 1 gives 2/3 again, and a
					// quarter circle's w of about 0.7071 gives about 0.5523.
					cubic(p[0], p[1], p[2], p[3], p[4], p[5], 4f * w / (3f * (1f + w)));
					break;
				}
				case PathIterator.VERB_CUBIC:
					content.append(num(p[2])).append(' ').append(num(p[3])).append(' ').append(num(p[4])).append(' ')
							.append(num(p[5])).append(' ').append(num(p[6])).append(' ').append(num(p[7])).append(" c\n");
					break;
				case PathIterator.VERB_CLOSE:
					content.append("h\n");
					break;
				// The done verb and any unknown verb write nothing.
				default:
					break;
			}
		}
	}

	/** A quadratic or conic piece as a cubic: both controls pulled toward the middle point by k. */
	private void cubic(float x0, float y0, float x1, float y1, float x2, float y2, float k) {
		// From (0, 0) via (3, 0) to (3, 3) with k = 2/3, this writes controls (2, 0) and (3, 1),
		// then the end (3, 3).
		content.append(num(x0 + (x1 - x0) * k)).append(' ').append(num(y0 + (y1 - y0) * k)).append(' ')
				.append(num(x2 + (x1 - x2) * k)).append(' ').append(num(y2 + (y1 - y2) * k)).append(' ')
				.append(num(x2)).append(' ').append(num(y2)).append(" c\n");
	}

	private void shape(Path path, Paint paint) {
		if (!begin(paint)) return;
		appendPath(path);
		// Both even-odd fill types choose f* or B*; the winding types choose f or B.
		paintOp(paint, path.getFillType() == Path.FillType.EVEN_ODD || path.getFillType() == Path.FillType.INVERSE_EVEN_ODD);
		end();
	}

	private void text(CharSequence text, int start, int end, float x, float y, Paint paint) {
		// An empty or reversed range writes nothing.
		if (end <= start) return;
		String s = text.subSequence(start, end).toString();
		float width = paint.measureText(s);
		// PDF has no text alignment, so CENTER and RIGHT move x left by half or all of the
		// measured width before writing.
		if (paint.getTextAlign() == Paint.Align.CENTER) x -= width / 2;
		else if (paint.getTextAlign() == Paint.Align.RIGHT) x -= width;
		if (!begin(paint)) return;
		StringBuilder hex = new StringBuilder();
		for (char ch : s.toCharArray()) {
			byte[] b = String.valueOf(ch).getBytes(WIN_ANSI);
			// Each char becomes one hex byte: 'A' gives 41, and a char the code page cannot encode
			// gives the code of '?'.
			hex.append(String.format("%02X", (b.length == 1 ? b[0] : (byte) '?') & 0xff));
		}
		// The font name is always /F1, sized by the paint's text size.
		content.append("BT /F1 ").append(num(paint.getTextSize())).append(" Tf ");
		if (paint.getTextScaleX() != 1f) content.append(num(paint.getTextScaleX() * 100f)).append(" Tz ");
		// A Tm with d = -1 turns the text upright again inside the y-down space and puts the
		// baseline start at x, y.
		content.append("1 0 0 -1 ").append(num(x)).append(' ').append(num(y)).append(" Tm <").append(hex).append("> Tj ET\n");
		end();
	}

	private int imageId(Bitmap bitmap) {
		Integer id = imageIds.get(bitmap);
		// An entry is reused only while the same object still has the generation id it had when it
		// was encoded.
		if (id != null && imageGenerations.get(bitmap) == bitmap.getGenerationId()) return id;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
			for (int c : px) {
				// composed over white, as the page is
				int a = Color.alpha(c);
				// Each channel is blended over white by alpha: red 0 at alpha 128 gives 255 - 255
				// * 128 / 255 = 127.
				out.write(255 - (255 - Color.red(c)) * a / 255);
				out.write(255 - (255 - Color.green(c)) * a / 255);
				out.write(255 - (255 - Color.blue(c)) * a / 255);
			}
		} catch (java.io.IOException e) {
			// The checked exception from the in-memory deflate is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		images.add(new Image(w, h, bytes.toByteArray()));
		// The id is the index in the shared list and is written below as the /Im name.
		id = images.size() - 1;
		imageIds.put(bitmap, id);
		imageGenerations.put(bitmap, bitmap.getGenerationId());
		return id;
	}

	/** Draws the image into dst, in the current canvas space. */
	private void image(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		if (bitmap == null || bitmap.isRecycled()) return;
		Bitmap part = bitmap;
		// A null source, or one covering the whole bitmap, uses the bitmap itself; any other is
		// cut to the part inside the bitmap, and one wholly outside draws nothing.
		if (src != null && (src.left != 0 || src.top != 0 || src.width() != bitmap.getWidth() || src.height() != bitmap.getHeight())) {
			Rect r = new Rect(src);
			if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return;
			// The cropped part is a new Bitmap on every call, so each partial draw is encoded
			// again as a new image.
			part = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
		}
		int id = imageId(part);
		// A null paint skips the transparency check and the colour setup; the Paint passed in has
		// no effect on images.
		if (!begin(null)) return;
		// Scales the unit-square image to dst with a negative height anchored at dst.bottom, so
		// the bitmap's top row lands on dst.top: dst 10,20 to 110,70 gives 100 0 0 -50 10 70 cm.
		content.append(num(dst.width())).append(" 0 0 ").append(num(-dst.height())).append(' ')
				.append(num(dst.left)).append(' ').append(num(dst.bottom)).append(" cm /Im").append(id).append(" Do\n");
		end();
	}

	private void fillPage(int color) {
		if (Color.alpha(color) == 0) return;
		// Written without the canvas matrix or a wrapping cm, so the rectangle always covers the
		// whole page; any blend mode given is not applied.
		content.append("q ").append(color(color)).append(" rg 0 0 ").append(pageWidth).append(' ').append(pageHeight)
				.append(" re f Q\n");
	}

	// ---------------------------------------------------------------- Canvas

	@Override public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
		Path p = new Path();
		// With useCenter the arc becomes a wedge that starts at the centre, runs along the arc and
		// closes back; otherwise forceMoveTo starts a fresh contour at the arc.
		if (useCenter) p.moveTo(oval.centerX(), oval.centerY());
		p.arcTo(oval, startAngle, sweepAngle, !useCenter);
		if (useCenter) p.close();
		shape(p, paint);
	}

	@Override public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
		drawArc(new RectF(left, top, right, bottom), startAngle, sweepAngle, useCenter, paint);
	}

	@Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
		// The bitmap's pixel size becomes its drawn size, placed at left, top.
		image(bitmap, null, new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight()), paint);
	}

	@Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		image(bitmap, src, dst, paint);
	}

	@Override public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
		image(bitmap, src, new RectF(dst), paint);
	}

	@Override public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
		// The matrix is added to the canvas matrix so that begin picks it up, and restore removes
		// it again.
		save();
		concat(matrix);
		drawBitmap(bitmap, 0, 0, paint);
		restore();
	}

	@Override public void drawCircle(float cx, float cy, float radius, Paint paint) {
		Path p = new Path();
		p.addCircle(cx, cy, radius, Path.Direction.CW);
		shape(p, paint);
	}

	@Override public void drawColor(int color) { fillPage(color); }

	@Override public void drawColor(long color) { fillPage(Color.toArgb(color)); }

	@Override public void drawColor(int color, PorterDuff.Mode mode) { fillPage(color); }

	@Override public void drawColor(int color, android.graphics.BlendMode mode) { fillPage(color); }

	@Override public void drawColor(long color, android.graphics.BlendMode mode) { fillPage(Color.toArgb(color)); }

	@Override public void drawPaint(Paint paint) { fillPage(paint.getColor()); }

	@Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
		if (!begin(paint)) return;
		content.append(num(startX)).append(' ').append(num(startY)).append(" m ").append(num(stopX)).append(' ')
				.append(num(stopY)).append(" l S\n");
		end();
	}

	@Override public void drawLines(float[] pts, int offset, int count, Paint paint) {
		// Each line takes four floats from count; a trailing group of fewer than four is ignored.
		for (int i = offset; i + 3 < offset + count; i += 4) drawLine(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], paint);
	}

	@Override public void drawLines(float[] pts, Paint paint) { drawLines(pts, 0, pts.length, paint); }

	@Override public void drawOval(RectF oval, Paint paint) {
		Path p = new Path();
		p.addOval(oval, Path.Direction.CW);
		shape(p, paint);
	}

	@Override public void drawOval(float left, float top, float right, float bottom, Paint paint) {
		drawOval(new RectF(left, top, right, bottom), paint);
	}

	@Override public void drawPath(Path path, Paint paint) { shape(path, paint); }

	@Override public void drawPoint(float x, float y, Paint paint) {
		// A point becomes a filled square whose side is the stroke width, at least 1: width 4 at
		// (10, 10) gives 8,8 to 12,12.
		float r = Math.max(paint.getStrokeWidth(), 1f) / 2;
		// The Paint is copied so that the caller's style is left unchanged.
		Paint fill = new Paint(paint);
		fill.setStyle(Paint.Style.FILL);
		drawRect(x - r, y - r, x + r, y + r, fill);
	}

	@Override public void drawPoints(float[] pts, int offset, int count, Paint paint) {
		for (int i = offset; i + 1 < offset + count; i += 2) drawPoint(pts[i], pts[i + 1], paint);
	}

	@Override public void drawPoints(float[] pts, Paint paint) { drawPoints(pts, 0, pts.length, paint); }

	@Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
		if (!begin(paint)) return;
		// re takes a width and a height, not the right and bottom edges.
		content.append(num(left)).append(' ').append(num(top)).append(' ').append(num(right - left)).append(' ')
				.append(num(bottom - top)).append(" re\n");
		paintOp(paint, false);
		end();
	}

	@Override public void drawRect(RectF r, Paint paint) { drawRect(r.left, r.top, r.right, r.bottom, paint); }

	@Override public void drawRect(Rect r, Paint paint) { drawRect(r.left, r.top, r.right, r.bottom, paint); }

	@Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
		Path p = new Path();
		p.addRoundRect(rect, rx, ry, Path.Direction.CW);
		shape(p, paint);
	}

	@Override public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
		drawRoundRect(new RectF(left, top, right, bottom), rx, ry, paint);
	}

	@Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
		// The chars are copied into a String first, so the range passed on is 0 to count.
		text(new String(text, index, count), 0, count, x, y, paint);
	}

	@Override public void drawText(String text, float x, float y, Paint paint) { text(text, 0, text.length(), x, y, paint); }

	@Override public void drawText(String text, int start, int end, float x, float y, Paint paint) { text(text, start, end, x, y, paint); }

	@Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { text(text, start, end, x, y, paint); }

	/**
	 * Runs are written in their stored char order; direction and context are not used.
	 */
	@Override public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
		text(new String(text, index, count), 0, count, x, y, paint);
	}

	@Override public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
		text(text, start, end, x, y, paint);
	}
}
