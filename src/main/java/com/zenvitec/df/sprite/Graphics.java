/*
 * Records drawing commands for a Sprite as a list of GraphicsInstruction objects and replays them
 * when painting. Path calls (moveTo, lineTo, curveTo, quadTo) build one pending android Path.
 * draw() turns that path into a PathInstruction, using the line, fill and font state current at
 * that moment. Every other draw call first flushes any pending path through draw(), so
 * instructions stay in call order. Each addition or removal invalidates the instruction's area on
 * the owner and clears the cached union bounds, which getBounds rebuilds lazily.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/** 各グラフィックス命令群を集めたグラフィックス**/
public class Graphics {

	/** 命令群 **/
	private List<GraphicsInstruction> list = new ArrayList<GraphicsInstruction>();
	
	/** 全ての命令を含む領域 **/
	private RectF bounds = new RectF();
	
	/** 持ち主 **/
	private Sprite owner;
	
	/** 動的ステート **/
	private float lineWidth;
	private LineCap lineCap;
	private LineJoin lineJoin;
	private float[] lineDash;
	private Paint linePaint;
	private float lineAlpha;
	private Paint fillPaint;
	private float fillAlpha;
	private FillRule fillRule;
	private Paint textPaint;
	private float textAlpha;
	private String fontName;
	private float fontSize;
	
	/** 動的未定形データ */
	private android.graphics.Path path;
	
	/** フラッグ管理 **/
	private int flags;
	/**
	 * Bit in flags that is set while the bounds field holds a valid union of all instruction
	 * bounds.
	 */
	private static final int ENABLED_BOUNDS = 0x0001;
	private boolean
	IS_ENABLED_BOUNDS() {
		return (flags & ENABLED_BOUNDS) != 0;
	}
	private int
	SET_ENABLED_BOUNDS(final boolean ENABLED) {
		if (ENABLED) {
			flags |= ENABLED_BOUNDS;
		} else {
			flags &= ~ENABLED_BOUNDS;
		}
		return flags;
	}

	/** コンストラクタ **/
	Graphics(final Sprite OWNER) {
		owner = OWNER;
		// The owner is set before reset so that the default state is in place before any drawing
		// call.
		reset();
	}

	/** 動的ステートを初期化 **/
	private void
	reset() {
		lineWidth = 1.0f;
		lineCap = LineCap.BUTT;
		lineJoin = LineJoin.BEVEL;
		lineDash = null;
		linePaint = PaintSolid.BLACK;
		lineAlpha = 1.0f;
		fillPaint = null;
		fillAlpha = 1.0f;
		fillRule = FillRule.WINDING;
		textPaint = PaintSolid.BLACK;
		textAlpha = 1.0f;
		fontName = null;
		fontSize = 12.0f;
	}

	/** RECTの領域を無効化 **/
	private void
	invalidate(final RectF RECT) {
		if (RECT != null) {
			owner.invalidate(RECT);
		}
	}

	/** 境界が変化した **/
	private void
	boundsChange() {
		synchronized (this) {
			// Clearing the flag under the same lock as getBounds means the next getBounds call
			// rebuilds the union, not the stale one.
			SET_ENABLED_BOUNDS(false);
		}
		owner.boundsChange();
	}


	/** 線の幅を取得（デフォルト：1）**/
	public float
	getLineWidth() {
		return lineWidth;
	}
	/** 線の幅を指定（デフォルト：1）**/
	public void
	setLineWidth(final float LINE_WIDTH) {
		lineWidth = LINE_WIDTH;
	}

	/** 線の端を取得（デフォルト：BUTT）**/
	public LineCap
	getLineCap() {
		return lineCap;
	}
	/** 線の端を指定（デフォルト：BUTT）**/
	public void
	setLineCap(final LineCap LINE_CAP) {
		lineCap = LINE_CAP;
	}

	/** 線の角を取得（デフォルト：BEVEL）**/
	public LineJoin
	getLineJoin() {
		return lineJoin;
	}
	/** 線の角を指定（デフォルト：BEVEL）**/
	public void
	setLineJoin(final LineJoin LINE_JOIN) {
		lineJoin = LINE_JOIN;
	}

	/** 線の破線パターンを取得（デフォルト：null）**/
	public float[]
	getLineDash() {
		return lineDash;
	}
	/** 線の破線パターンを指定（デフォルト：null）**/
	public void
	setLineDash(final float[] LINE_DASH) {
		lineDash = LINE_DASH;
	}

	/** 線の色を取得（デフォルト：BLACK）**/
	public Paint
	getLinePaint() {
		return linePaint;
	}
	/** 線の色を指定（デフォルト：BLACK）**/
	public void
	setLinePaint(final Paint LINE_PAINT) {
		linePaint = LINE_PAINT;
	}

	/** 線の透明度を取得（デフォルト：1.0f）**/
	public float
	getLineAlpha() {
		return lineAlpha;
	}
	/** 線の透明度を指定（デフォルト：1.0f）**/
	public void
	setLineAlpha(final float LINE_ALPHA) {
		lineAlpha = LINE_ALPHA;
	}

	/** 内部色を取得（デフォルト：null）**/
	public Paint
	getFillPaint() {
		return fillPaint;
	}
	/** 内部色を指定（デフォルト：null）**/
	public void
	setFillPaint(final Paint FILL_PAINT) {
		fillPaint = FILL_PAINT;
	}

	/** 内部色の透明度を取得（デフォルト：1.0f）**/
	public float
	getFillAlpha() {
		return fillAlpha;
	}
	/** 内部色の透明度を指定（デフォルト：1.0f）**/
	public void
	setFillAlpha(final float FILL_ALPHA) {
		fillAlpha = FILL_ALPHA;
	}

	/** 枠の色付け規則を取得（デフォルト：WINDING）**/
	public FillRule
	getFillRule() {
		return fillRule;
	}
	/** 枠の色付け規則を指定（デフォルト：WINDING）**/
	public void
	setFillRule(final FillRule FILL_RULE) {
		fillRule = FILL_RULE;
	}

	/** 文字色を取得（デフォルト：BLACK）**/
	public Paint
	getTextPaint() {
		return textPaint;
	}
	/** 文字色を指定（デフォルト：BLACK）**/
	public void
	setTextPaint(final Paint FILL_PAINT) {
		textPaint = FILL_PAINT;
	}

	/** 文字の透明度を取得（デフォルト：1.0f）**/
	public float getTextAlpha() {
		return textAlpha;
	}
	/** 文字の透明度を指定（デフォルト：1.0f）**/
	public void setTextAlpha(final float ALPHA) {
		textAlpha = ALPHA;
	}

	/** フォント名を取得（デフォルト：null）**/
	public String getFontName() {
		return fontName;
	}
	/** フォント名を指定（デフォルト：null）**/
	public void setFontName(final String FONT_NAME) {
		fontName = FONT_NAME;
	}

	/** フォントサイズを取得（デフォルト：12.0f）**/
	public float getFontSize() {
		return fontSize;
	}
	/** フォントサイズを指定（デフォルト：12.0f）**/
	public void setFontSize(final float FONT_SIZE) {
		fontSize = FONT_SIZE;
	}

	/** 命令を追加 **/
	public void
	addInstruction(final GraphicsInstruction INSTRUCTION) {
		// The instruction's own area is invalidated first, so the owner repaints the region it
		// will cover.
		invalidate(INSTRUCTION.getBounds());
		synchronized (list) {
			list.add(INSTRUCTION);
		}
		boundsChange();
	}
	
	/** 命令を削除 **/
	public void
	removeInstruction(final GraphicsInstruction INSTRUCTION) {
		// Invalidating the removed instruction's area lets the owner repaint that region without
		// it.
		invalidate(INSTRUCTION.getBounds());
		synchronized (list) {
			list.remove(INSTRUCTION);
		}
		boundsChange();
	}

	/** 全ての命令を実行 **/
	public void
	paint(final Context CONTEXT) {
		synchronized (list) {
			final int size = list.size();
			for (int i = 0; i < size; i++) {
				final GraphicsInstruction inst = list.get(i);
				// Instructions entirely outside the dirty rectangle are skipped; the rest paint in
				// insertion order, so later instructions draw on top.
				if (Geometry.intersects(inst.getBounds(), CONTEXT.getDirtyRect())) {
					inst.paint(CONTEXT);
				}
			}
		}
	}

	private boolean
	buildBounds(final RectF BOUNDS) {
		// Pooled scratch rectangle for the union; the result is copied into BOUNDS before the
		// rectangle goes back to the pool, so the caller never holds the pooled object.
		final RectF
			rect = Geometry.rectPool.withdraw();
		RectF bounds = null;
		synchronized (list) {
			final int size = list.size();
			for (int i = 0; i < size; i++) {
				// bounds starts as null, so the first iteration's union has only the first
				// instruction's bounds to work from.
				bounds = Geometry.union(bounds, list.get(i).getBounds(), rect);
			}
		}
		if (bounds != null) {
			BOUNDS.set(bounds);
		}
		Geometry.rectPool.deposit(rect);
		return (bounds != null)? true : false;
	}

	/** 全ての命令に対する排他的union領域を返す **/
	public RectF
	getBounds() {
		synchronized (this) {
			// Rebuilt only when invalidated. When buildBounds finds nothing, as with an empty
			// list, the flag stays cleared, null is returned and the next call tries again.
			if (!IS_ENABLED_BOUNDS()) {
				if (buildBounds(bounds)) {
					SET_ENABLED_BOUNDS(true);
				}
			}
			// Returns the cached field itself, so a caller that changes it alters the cache.
			return (IS_ENABLED_BOUNDS()) ? bounds : null;
		}
	}

	/** 全ての命令に対する排他的union領域を返す **/
	public RectF
	bounds() {
		return getBounds();
	}

	/** いずれかの命令が点を含むか判定 **/
	public boolean
	containsPoint(final PointF POINT) {
		synchronized (list) {
			final int size = list.size();
			for (int i = 0; i < size; i++) {
				if (list.get(i).containsPoint(POINT)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** 自分の命令を宛先に複製 **/
	public void
	copyTo(final Graphics DEST) {
		synchronized (list) {
			final int size = list.size();
			for (int i = 0; i < size; i++) {
				// Each instruction is cloned and added through DEST's addInstruction, so DEST
				// invalidates and updates its own bounds for each one.
				DEST.addInstruction(list.get(i).clone());
			}
		}
	}

	/** 全ての命令を削除、動的ステートを初期化 **/
	public void
	clear() {
		// The old area is invalidated before the list is emptied, while getBounds can still report
		// it.
		invalidate(getBounds());
		synchronized (list) {
			list.clear();
		}
		// reset restores only the drawing state; a pending path started by moveTo is left in
		// place.
		reset();
		boundsChange();
	}
	
	/** 描画位置を移動 **/
	public void
	moveTo(final float X, final float Y) {
		// Any earlier pending path is first committed as its own instruction, so each moveTo
		// starts a new instruction.
		draw();
		path = new android.graphics.Path();
		path.moveTo(X, Y);
	}
	
	/** 直線を引く **/
	public void
	lineTo(final float X, final float Y) {
		// Only valid between moveTo and the draw that ends the path; after draw, closePath or any
		// shape call, path is null and this throws.
		if (path == null) throw new IllegalStateException("cannot call now");
		path.lineTo(X, Y);
	}
	
	/** 三次ベジェ曲線を引く **/
	public void
	curveTo(final float X, final float Y, final float C1X, final float C1Y, final float C2X, final float C2Y) {
		if (path == null) throw new IllegalStateException("cannot call now");
		// Takes the end point first and the control points after it, the reverse of Path.cubicTo's
		// order.
		path.cubicTo(C1X, C1Y, C2X, C2Y, X, Y);
	}
	
	/** 二次ベジェ曲線を引く **/
	public void
	quadTo(final float X, final float Y, final float CX, final float CY) {
		if (path == null) throw new IllegalStateException("cannot call now");
		path.quadTo(CX, CY, X, Y);
	}
	
	/** パスを線・枠に色付けします**/
	public void
	draw() {
		if (path != null) {
			// The instruction takes the current state now; setter calls after draw do not change
			// instructions already recorded.
			final PathInstruction
				instruction = new PathInstruction(path);
			// The fill type is set on the path object the instruction holds.
			path.setFillType(fillRule.toType());
			if (fillPaint != null) {
				final android.graphics.Paint fillPaint = this.fillPaint.resolve(null);
				fillPaint.setStyle(android.graphics.Paint.Style.FILL);
				instruction.setFillPaint(fillPaint);
				instruction.setFillAlpha(fillAlpha);
			}
			// A line width of zero or less, or a null line paint, gives a fill-only instruction; a
			// null fill paint gives a stroke-only one.
			if (lineWidth > 0 && linePaint != null) {
				final android.graphics.Paint linePaint = this.linePaint.resolve(null);
				linePaint.setStyle(android.graphics.Paint.Style.STROKE);
				linePaint.setStrokeWidth(lineWidth);
				linePaint.setStrokeCap(lineCap.toCap());
				linePaint.setStrokeJoin(lineJoin.toJoin());
				if (lineDash != null) {
					// The dash array alternates on and off lengths, starting at phase 0.
					linePaint.setPathEffect(new DashPathEffect(lineDash, 0));
				} else {
					linePaint.setPathEffect(null);
				}
				instruction.setLinePaint(linePaint);
				instruction.setLineAlpha(lineAlpha);
			}
			addInstruction(instruction);
			// Clearing the pending path makes a second draw() call do nothing.
			path = null;
		}
	}
	
	/** path を閉じる**/
	public void
	closePath() {
		// With no pending path there is nothing to close, so this returns.
		if (path == null) return;
		path.close();
		draw();
		path = null;
	}
	
	/** 文字列を描画 **/
	public void
	drawString(final float X,  final float Y, final String STR) {
		// Flushing first keeps a pending path ordered before this text.
		draw();
		final TextInstruction
			instruction = new TextInstruction();
		instruction.setText(STR);
		final android.graphics.Paint
			paint = textPaint.resolve(null);
		// Font size and typeface go onto a paint resolved just for this instruction, so later font
		// changes leave it as it is.
		paint.setTextSize(fontSize);
		if (fontName != null) {
			paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		}
		instruction.setPaint(paint);
		instruction.setX(X);
		instruction.setY(Y);
		instruction.setAlpha(textAlpha);
		addInstruction(instruction);
	}

	/** 画像を描画 **/
	public void
	drawImage(final float X, final float Y, final Bitmap IMAGE, final float SX, final float SY) {
		draw();
		final BitmapInstruction
			instruction = new BitmapInstruction(IMAGE);
		instruction.setX(X);
		instruction.setY(Y);
		instruction.setScaleX(SX);
		instruction.setScaleY(SY);
		addInstruction(instruction);
	}

	/** 画像を描画 **/
	public void
	drawImage(final Bitmap BITMAP, final Rect SRC, final RectF DST) {
		draw();
		final BitmapRectInstruction
			instruction = new BitmapRectInstruction(BITMAP);
		instruction.setSourceRect(SRC);
		instruction.setDestinationRect(DST);
		addInstruction(instruction);
	}

	/** 指定領域を画像でタイル **/
	public void
	drawTiledImage(final RectF RECT, final Bitmap BITMAP, final float WIDTH, final float HEIGHT) {
		draw();
		addInstruction(new BitmapTiledInstruction(BITMAP, RECT, WIDTH, HEIGHT));
	}

	/** ポリラインを描画  **/
	public void
	drawPolyline(final PointF[] POINTS) {
		boolean
			first = false;
		// first turns true after the first point, which goes to moveTo; every later point becomes
		// a lineTo.
		for (final PointF point : POINTS) {
			if (first) {
				lineTo(point.x, point.y);
			} else {
				first = true;
				moveTo(point.x, point.y);
			}
		}
		// An empty array leaves first false, so nothing is drawn and any earlier pending path is
		// not flushed.
		if (first) {
			draw();
		}
	}

	/** ポリゴンを描画  **/
	public void
	drawPolygon(final PointF[] POINTS) {
		boolean
			first = false;
		for (final PointF point : POINTS) {
			if (first) {
				lineTo(point.x, point.y);
			} else {
				first = true;
				moveTo(point.x, point.y);
			}
		}
		if (first) {
			// closePath closes the outline back to the first point and commits it.
			closePath();
		}
	}

	/** 矩形を描画  **/
	public void
	drawRect(final float X, final float Y, final float WIDTH, final float HEIGHT) {
		// The shape calls flush, build a fresh path, and commit it at once, so no pending path
		// remains for lineTo.
		draw();
		final RectF
			rect = new RectF(X, Y, X + WIDTH, Y + HEIGHT);
		path = new android.graphics.Path();
		path.addRect(rect, android.graphics.Path.Direction.CW);
		draw();
	}

	/** 角丸矩形を描画  **/
	public void
	drawRoundRect(final float X, final float Y, final float WIDTH, final float HEIGHT, final float RX, final float RY) {
		draw();
		final RectF
			rect = new RectF(X, Y, X + WIDTH, Y + HEIGHT);
		path = new android.graphics.Path();
		path.addRoundRect(rect, RX, RY, android.graphics.Path.Direction.CW);
		draw();
	}

	/** 円を描画  **/
	public void
	drawCircle(final float X, final float Y, final float R) {
		draw();
		path = new android.graphics.Path();
		path.addCircle(X, Y, R, android.graphics.Path.Direction.CW);
		draw();
	}

	/** 楕円を描画  **/
	public void
	drawEllipse(final float X, final float Y, final float WIDTH, final float HEIGHT) {
		draw();
		// WIDTH and HEIGHT act as radii: X 10 with WIDTH 4 gives an oval from 6 to 14, 8 wide.
		final RectF
			rect = new RectF(X - WIDTH, Y - HEIGHT, X + WIDTH, Y + HEIGHT);
		path = new android.graphics.Path();
		path.addOval(rect, android.graphics.Path.Direction.CW);
		draw();
	}

	/** PDFページを描画 **/
	public void
	drawPDFPage(final float X, final float Y, final Object PDF_PAGE) {
		throw new Error("TODO:implements");
	}

	public void
	drawPoints() {
		throw new Error("N/A");

	}

	public void
	drawStroke() {
		throw new Error("N/A");
	}

	/** 独自のパスを描画 **/
	public void
	drawPath(final Path PATH) {
		// Added as it is; the line, fill and font state of this Graphics is not applied.
		addInstruction(PATH);
	}

	/** グラデーションするパスを描画 **/
	public void
	drawPath(final LinearGradientPath PATH) {
		addInstruction(PATH);
	}
	
	public void
	erasePath() {
		throw new Error("N/A");
	}
	
	/** ベジェ曲線のパスを描画 **/
	public void
	drawBezierPath(final android.graphics.Path PATH) {
		draw();
		// The caller's Path object becomes the pending path, so draw sets its fill type and the
		// instruction keeps that same object.
		path = PATH;
		draw();
	}

	/** 文字列に必要な枠（ある1点から）**/
	public RectF
	rectOfString(final String STR) {
		// Sets up the paint the same way drawString does, but only measures the text and records
		// nothing.
		final android.graphics.Paint
			paint = textPaint.resolve(null);
		paint.setTextSize(fontSize);
		if (fontName != null) {
			paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		}
		return TextInstruction.rectOfString(STR, paint);
	}
	
	public boolean
	isEmpty() {
		return list.isEmpty();
	}
	
	@Override
	public String
	toString() {
		final StringBuilder
			sb = new StringBuilder();
		sb.append("{");
		synchronized (list) {
			final int size = list.size();
			for (int i = 0; i < size; i++) {
				sb.append(list.get(i));
			}
		}
		sb.append("}");
		return sb.toString();
	}
}
