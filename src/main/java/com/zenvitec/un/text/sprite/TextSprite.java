/*
 * Paints a TextModel onto an Android canvas. paintContent locks the model's manager, draws in
 * order the unit background, border and ruled lines, and then clips to the sprite's own rectangle.
 * Inside that clip it walks the line table, drawing each line's list prefix, voice paragraph mark,
 * character background colors, typed text sub-lines and handwritten stroke groups. After that come
 * search highlights, and then, with the clip removed, the caret or selection, then the inherited
 * content and the unit filter color. setTextModel must be called before painting; the
 * axis-swapping helpers all read the verticalWriting flag.
 */
package com.zenvitec.un.text.sprite;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.PointUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.MutableFloat;
import com.zenvitec.cm.mutable.MutableInt;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInkType;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.strokedraw.IStrokeDraw;
import com.zenvitec.mazecclient.strokedraw.StrokeDrawCIStd;
import com.zenvitec.mazecclient.strokedraw.StrokeDrawFountain;
import com.zenvitec.mazecclient.strokedraw.StrokeGradationParams;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextLine;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.linetable.ColumnTable;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.List;

public class TextSprite extends Sprite {

	/**
	 * Set through setTextModel; paintContent and every helper dereference it with no null check,
	 * so it must be assigned before the first paint.
	 */
	private TextModel textModel;

	/**
	 * Gap in pixels between the baseline and a handwritten underline; buildBounds adds it to the
	 * padding so the underline stays inside the sprite bounds.
	 */
	public static final float UNDERLINE_OFFSET = 1.0f;

	/**
	 * Divisor in getRenderingLineWidth that turns a stroke's line-width ratio into pixels for the
	 * current reference height.
	 */
	private static final float MMJ_STROKE_BASEFONTSIZE = 12.0f;

	/**
	 * These four components are combined with Color.argb into the opaque stroke color of the voice
	 * paragraph mark in paintContent.
	 */
	private static final int PARAGMARK_VOICETAG_ALPHA = 255;
	private static final int PARAGMARK_VOICETAG_RED = 90;
	private static final int PARAGMARK_VOICETAG_GREEN = 230;
	private static final int PARAGMARK_VOICETAG_BLUE = 90;

	/**
	 * Switches every layout computation between columns that advance along y and rows that advance
	 * along x.
	 */
	private boolean verticalWriting; // true: vertical writing, false: horizontal writing
	/**
	 * When true, paintContent calls drawCaret after popping the unit clip, so the caret or
	 * selection is drawn last.
	 */
	private boolean isRenderCursor;
	/**
	 * Gates the voice paragraph mark drawn on paragraph top lines.
	 */
	private boolean isRenderMarkInViewMode;
	/**
	 * Passed to each StringWithStrokes.draw call for typed text.
	 */
	private boolean _renderSpellErrorMark = true;

	/**
	 * Stroke width for handwritten underline and strikeout; buildBounds adds it to
	 * UNDERLINE_OFFSET to size its padding.
	 */
	public static final float CHARATTRLINE_WIDTH = 1.0f;

	/**
	 * Bound to the main looper, so the cursor-controller update posted from paintContent runs on
	 * the main thread after the current paint returns.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public boolean isVerticalWriting() {
		
		return verticalWriting;
	}

	public void setVerticalWriting(boolean verticalWriting) {
		
		this.verticalWriting = verticalWriting;
	}
	
	public boolean isRedererCursor() {
		
		return isRenderCursor;
	}
	
	public void setRendererCursor(boolean visible) {
	
		this.isRenderCursor = visible;
	}
	
	public boolean isRendererMarkInViewMode() {
		
		return isRenderMarkInViewMode;
	}
	
	public void setRendererMarkInViewMode(boolean visible) {
	
		this.isRenderMarkInViewMode = visible;
	}
	
	public boolean isRenderSpellErrorMark() {
		return _renderSpellErrorMark;
	}

	public void setRenderSpellErrorMark(boolean value) {
		_renderSpellErrorMark = value;
	}

	public void setTextModel(TextModel textModel) {

		this.textModel = textModel;
	}

	@Override
	public boolean buildBounds(RectF rect) {

		// The left and top edges move out by half a pixel. The right and bottom edges grow by 0.5
		// plus max(0.5, 1 + 1) = 2.5, leaving room for the underline offset and its line width; a
		// width of 100 gives a right edge of 102.5.
		rect.set(-0.5f, -0.5f, getWidth() + 0.5f + Math.max(0.5f, UNDERLINE_OFFSET + CHARATTRLINE_WIDTH), getHeight() + 0.5f + Math.max(0.5f, UNDERLINE_OFFSET + CHARATTRLINE_WIDTH));

		return true;
	}

	@Override
	protected void paintContent(Context ctx) {

		// Without a model manager nothing is drawn. The lock taken below is held for the whole
		// paint and released in the finally block.
		IModelManager modelManager = textModel.getModelManager();
		if (modelManager == null) {

			return;
		}

		LineTable lineTable = this.textModel.getLineTable();

		modelManager.lock();
		try {
			
			PointF pt;

			// Starts as the context's clip, and each line, border and ruled line is tested against
			// it so off-screen parts are skipped.
			RectF drawingBounds = new RectF(ctx.getClipBounds());
			
			int saveCount = ctx.getCanvas().save();
			float alpha = ctx.getAlpha();
			// An alpha below 0.999 is applied once to an offscreen layer, while the context alpha
			// is set to 1. This fades the composite as a whole instead of each overlapping draw;
			// for example, 0.5 becomes layer alpha f2i(0.5) = 127. An alpha of 0.999 or above
			// draws directly.
			int cmp = (alpha < 0.999f) ? -1 : ((alpha == 0.999f) ? 0 : 1);
            if (cmp < 0) {
                ctx.setAlpha(1.0f);
                ctx.getCanvas().saveLayerAlpha(drawingBounds, f2i(alpha),
                        Canvas.ALL_SAVE_FLAG);
            }
            
			// Background, border and ruled lines are painted before the unit clip below, because
			// the blurred border lies outside the 0..width by 0..height rectangle.
			this.drawBackground(ctx, drawingBounds);

			// draw the rectangle border, if specified
			this.drawUnitBorder(ctx, drawingBounds);

			// draw the ruled line, if specified
			this.drawRuledLine(ctx, drawingBounds);

			// クリッピングを設定
			ctx.getCanvas().save(); // the reason, restore() is called far bottom in this method.
			// Clips text to the sprite's rectangle; the save just above is popped before
			// drawCaret. drawingBounds is then recomputed so later visibility tests use the
			// narrowed area.
			ctx.clipRect(new RectF(0, 0, this.getWidth(), this.getHeight()));
			drawingBounds = new RectF(ctx.getClipBounds());

			// One paint is shared by list prefixes and typed text, seeded from the model's default
			// string attributes.
			TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			this.textModel.getDefaultStringAttributes().updateDrawState(paint, this.textModel.getDefaultStringAttributes());

			StringWithStrokesArray stringWsArrayObject = this.textModel.getStringWsArrayObject();
			int nLines = lineTable.getLineCount();

			// Filled by typed-text draws and reset to zero before each stroke group.
			MutableFloat refYwidth = new MutableFloat();
			int swsaOffset, endOffset;
			// A single StringWithStrokes can wrap across several rows. This index picks which of
			// its sub-lines belongs to the current row, and it survives from one row to the next.
			MutableInt stringsIndexInLine = new MutableInt(0); // 文字列内で描画中の行インデックス (行をまたいで保持)
			RectF lineRect;
			int i;
			StringWithStrokes stringWs, curSws;

			for (i = 0; i < nLines; i++) {

				// lineInfo1 is the next row, or null for the last row. Its start position marks
				// where this row's items stop.
				LineInfo lineInfo0 = lineTable.getLineInfoGetterAtIndex(i);
				LineInfo lineInfo1 = ((i + 1) < nLines) ? lineTable.getLineInfoGetterAtIndex(i + 1) : null;

				// The pen position starts at the row origin. Horizontally it drops 0.88 of the row
				// height to the baseline; vertically it moves to the column's center.
				pt = PointUtils.PointF(lineInfo0.origin);

				if (this.verticalWriting) {
					pt.x += lineInfo0.size.width / 2.0f;

				} else {

					pt.y += lineInfo0.size.height * 0.88f;
				}

				// endOffset is the item that starts the next row. On the last row it is the last
				// item index, so the loop below draws through it.
				swsaOffset = lineInfo0.position.swsaOffset;
				endOffset = stringWsArrayObject.getCount() - 1;
				if (lineInfo1 != null) {
					endOffset = lineInfo1.position.swsaOffset;
				}

				// The visibility rectangle is widened by half a row above and a full row below. A
				// row at y 100 with height 20 therefore tests 90..140 instead of 100..120.
				lineRect = RectUtils.Rect(lineInfo0.origin, lineInfo0.size);
				lineRect.top -= lineInfo0.size.height * 0.5f;
				lineRect.bottom += lineInfo0.size.height * 0.5f * 2;
				boolean bInRect = RectF.intersects(drawingBounds, lineRect);

				if (bInRect) {

					this.drawCharAttrBackgroundColor(ctx, lineInfo0, lineInfo1);
				}

				// The column table and strokesIndex, which counts strokes drawn so far on this
				// row, are handed to each typed-text draw.
				ColumnTable columnTable = lineInfo0.getColumnTable();

				MutableInt strokesIndex = new MutableInt(0); // 描画したストローク個数
				boolean bTopLine = lineInfo0.paragraphTop;

				// Draw pseudo-prefix string of list items
				if (bTopLine) {
					// 先頭行の場合のみ項目番号を描画
					stringWs = this.textModel.getListPrefixSnapshot(i);
					// A list prefix is drawn only on a paragraph's top row. It ends where the text
					// starts: it is shifted back by its own width, to the left horizontally or
					// upward vertically.
					if (null != stringWs) {
						TextLine line = stringWs.getLineRef(0);
						float lineWidth = stringWs.getImageWidth(line, paint, this.textModel.getDefaultStringAttributes());
						if (this.verticalWriting) {
							stringWs.draw(ctx.getCanvas(), line, pt.x, pt.y - lineWidth, lineInfo0, paint, this.textModel.getDefaultStringAttributes());
						}
						else {
							stringWs.draw(ctx.getCanvas(), line, pt.x - lineWidth, pt.y, lineInfo0, paint, this.textModel.getDefaultStringAttributes());
						}
					}
					// Draw Mark
					MMJEdTrdParagraphMark paragraphMark = this.textModel.getParagraphMarkOfLine(i);
					// The mark is a 2-pixel line along the row's leading edge. Horizontally it is
					// a vertical line at ceil(origin.x) + 1, so an origin of 10.3 draws at x 12,
					// spanning the row height. Vertically it is a horizontal line at
					// ceil(origin.y) + 1, spanning the column width.
					if (this.isRenderMarkInViewMode && MMJEdTrdParagraphMark.Voice == paragraphMark) {

						Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						
						markPaint.setStyle(Paint.Style.STROKE);
						markPaint.setStrokeWidth(2.0f);
						markPaint.setColor(Color.argb(PARAGMARK_VOICETAG_ALPHA,
								PARAGMARK_VOICETAG_RED,
								PARAGMARK_VOICETAG_GREEN,
								PARAGMARK_VOICETAG_BLUE));

						if (this.verticalWriting){

							float x1 = lineInfo0.origin.x;

							float y1 = lineInfo0.origin.y;

							y1 = (float) Math.ceil(y1);
							y1 = y1 + 1.0f;

							float width = x1 + lineInfo0.getLineRect().width();
							
							ctx.getCanvas().drawLine(x1, y1, width, y1, markPaint);
							
						}else {

							float x1 = lineInfo0.origin.x;

							x1 = (float) Math.ceil(x1);
							x1 = x1 + 1.0f;

							float y1 = lineInfo0.origin.y;
							float height = y1 + lineInfo0.getLineRect().height();

							ctx.getCanvas().drawLine(x1, y1, x1 , height , markPaint);
						}
					}
				}

				// Null on the first pass, so the sub-line index carried over from the previous row
				// is not reset.
				curSws = null;
				while (true) {

					// Moving on to a different item restarts its sub-line index at zero.
					stringWs = stringWsArrayObject.textsAtIndex(swsaOffset);
					if (null != curSws && curSws != stringWs) {
						stringsIndexInLine.setValue(0); // 行の読み飛ばし
					}
					if (null != stringWs) {

						// For typed text, the chosen sub-line is drawn and the pen advances by the
						// returned width, or by the returned height when vertical.
						if (!stringWs.isRenderStrokes()) {

							int nLines2 = stringWs.getLineRefCount();
							if (0 < nLines2) {
								if (bInRect) {
									TextLine line = stringWs.getLineRef(stringsIndexInLine.getValue());
									if (0 < line.getLength()) {
										if (this.verticalWriting) {
											
											float lineHeight = 0;
											lineHeight = stringWs.draw(ctx.getCanvas(), line, pt.x, columnTable, strokesIndex, lineInfo0, refYwidth, _renderSpellErrorMark, paint, textModel.getDefaultStringAttributes());
											pt.y += lineHeight;

											
										} else {
											
											float lineWidth = 0;
											
											lineWidth = stringWs.draw(ctx.getCanvas(), line, pt.y, columnTable, strokesIndex, lineInfo0, refYwidth, _renderSpellErrorMark, paint, textModel.getDefaultStringAttributes());

											pt.x += lineWidth;
										}
									}
								}

								// 次のサブアイテム
								stringsIndexInLine.setValue(stringsIndexInLine.getValue() + 1);
								// The index advances even when the row is off-screen, keeping
								// later rows in step. After the item's last sub-line it wraps to
								// zero.
								if (stringsIndexInLine.getValue() >= nLines2) {
									stringsIndexInLine.setValue(0); // 行の読み飛ばし
								}
							}
						} else {

							// For a handwritten item, the range covers only the characters on this
							// row. If the row starts inside this item, the range begins at the
							// row's text offset. If the next row starts inside it, the range ends
							// there. For example, a row starting at item 3 offset 5 with the next
							// row at item 3 offset 9 gives Range(5, 4).
							Range range;
							refYwidth.setValue(0);
							
							if (bInRect) {

								if (null == lineInfo1 || lineInfo1.position.swsaOffset != swsaOffset) {
									
									if (lineInfo0.position.swsaOffset == swsaOffset) {
										
										range = new Range(lineInfo0.position.textOffset,stringWs.getLength() - lineInfo0.position.textOffset);
										
									} else {
										range = new Range(0, stringWs.getLength());
									}
								} else {
									
									if (lineInfo0.position.swsaOffset == swsaOffset) {
										
										range = new Range(lineInfo0.position.textOffset, lineInfo1.position.textOffset - lineInfo0.position.textOffset);
										
									} else {
										
										range = new Range(0, lineInfo1.position.textOffset);
									}
								}

								// The stroke-group and attribute lists are read in parallel by
								// drawStrokes, which returns the advanced pen position.
								List<IHandwriteStrokes> hsArray = stringWs.getStrokesWithRange(range);
								List<StrokeAttributes> segArray = stringWs.getStrokeAttributesWithRange(range);
								
								pt = this.drawStrokes(ctx, hsArray, segArray, pt, lineInfo0, drawingBounds);

								strokesIndex.setValue(strokesIndex.getValue() + hsArray.size());

							}
						}
					}
					// When the next row starts mid-item (textOffset is not 0) and the loop has
					// just reached that item, it keeps going so the item's leading part is drawn
					// on this row. With the next row at item 4 offset 3, item 4 is drawn and the
					// loop stops once the index reaches 5. On the last row the loop stops after
					// endOffset.
					swsaOffset++;
					// 行の最後は折り返しているので、行で非改行の場合は次行で表示させる
					if (null != lineInfo1) {

						if (0 == lineInfo1.position.textOffset || swsaOffset != endOffset) {
							if (swsaOffset >= endOffset) {
								break;
							}
						}
					} else if (swsaOffset > endOffset) {
						break;
					}
					curSws = stringWs;
				}
			}

			// Search highlights are drawn inside the unit clip, over the text.
			if (this.textModel.getSearchResults() != null) {

				this.drawSearchResults(ctx);
			}
			
			// Pops the unit clip saved before the text pass, so the caret and selection below are
			// drawn without it.
			ctx.getCanvas().restore();

			if (this.isRenderCursor) {

				this.drawCaret(ctx);
			}

            // Restores the caller's alpha; restoreToCount then composites the offscreen layer, if
            // one was made, and undoes every save since the start.
            if (cmp < 0) {
                ctx.setAlpha(alpha);
            }
            ctx.getCanvas().restoreToCount(saveCount);
            
            // The cursor-controller positions are refreshed later on the main thread, outside the
            // model lock held here.
            handler.post(new Runnable() {
				@Override
				public void run() {
					textModel.updateCursorControlerPositions();
				}
			});

			// The inherited content is painted after the text, and the unit filter color is laid
			// over everything last.
			super.paintContent(ctx);
			
			this.drawForeground(ctx, drawingBounds);
			
		} finally {
			
			modelManager.unlock();
		}
	}

	/**
	 * Fills the whole unit rectangle with the model's background color, whatever the dirty area.
	 */
	private void drawBackground(Context ctx, RectF drawingBounds) {

		Canvas canvas = ctx.getCanvas();
		
		RectF rc = new RectF(0, 0, getWidth(), getHeight());
		
		canvas.save();

		canvas.clipRect(rc);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(this.textModel.getUnitBackgroundColor().getUIColor());
		paint.setStyle(Paint.Style.FILL);
		
		canvas.drawRect(rc, paint);

		canvas.restore();

	}

	/**
	 * With no filter color nothing happens. Otherwise the whole unit rectangle is filled over the
	 * finished content, so only a translucent filter color lets the content show through.
	 */
	private void drawForeground(Context ctx, RectF drawingBounds) {

		ColorComponent filterColor = this.textModel.getUnitFilterColor();
		if (null == filterColor) {
			
			return;
		}

		Canvas canvas = ctx.getCanvas();
		
		RectF rc = new RectF(0, 0, getWidth(), getHeight());
		
		canvas.save();

		canvas.clipRect(rc);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(filterColor.getUIColor());
		paint.setStyle(Paint.Style.FILL);
		
		canvas.drawRect(rc, paint);

		canvas.restore();
	}

	/**
	 * Each numbered style is a 1-pixel frame in a fixed color; Style6 and Style7 are gray and
	 * dashed. StyleBonyari draws only the blurred shadow. A style flagged with _plusBonyari adds
	 * the shadow on top of its frame, and StyleBonyari is excluded there so it is not drawn twice.
	 */
	private void drawUnitBorder(Context ctx, RectF drawingBounds) {

		RectF unitRect = new RectF(0, 0, this.getWidth(), this.getHeight());

		UnitBorderStyle unitBorderStyle = this.textModel.getUnitBorderStyleForRendering();
		switch (unitBorderStyle) {
			case Style1:
				drawNormalUnitBorder(ctx, unitRect, 170, 204, 255, null, drawingBounds);
				break;
	
			case Style2:
				drawNormalUnitBorder(ctx, unitRect, 153, 238, 187, null, drawingBounds);
				break;
	
			case Style3:
				drawNormalUnitBorder(ctx, unitRect, 255, 170, 204, null, drawingBounds);
				break;
	
			case Style4:
				drawNormalUnitBorder(ctx, unitRect, 255, 204, 170, null, drawingBounds);
				break;
	
			case Style5:
				drawNormalUnitBorder(ctx, unitRect, 204, 204, 204, null, drawingBounds);
				break;
	
			case Style6:
				drawNormalUnitBorder(ctx, unitRect, 204, 204, 204, new float[] { 1, 1 }, drawingBounds);
				break;
	
			case Style7:
				drawNormalUnitBorder(ctx, unitRect, 204, 204, 204, new float[] { 3, 3 }, drawingBounds);
				break;
	
			case StyleBonyari:
				drawBonyariUnitBorder(ctx, unitRect, drawingBounds);
				break;
	
			default:
				break;
		}

		// draw bonyari border, if specified by the member variable
		if (unitBorderStyle._plusBonyari && UnitBorderStyle.StyleBonyari != unitBorderStyle) {
			drawBonyariUnitBorder(ctx, unitRect, drawingBounds);
		}
	}

	/**
	 * Skips work when the unit is off-screen, or when the dirty area lies wholly inside the
	 * rectangle inset by one pixel, where no frame pixels can change.
	 */
	private void drawNormalUnitBorder(Context ctx, RectF unitRect, int red, int green, int blue, float[] pattern, RectF drawingBounds) {

		if (!RectF.intersects(unitRect, drawingBounds)) {

			return;
		}

		RectF normalRect = RectUtils.inset(unitRect, 1, 1);
		if (normalRect.contains(drawingBounds)) {

			return;
		}

		Canvas canvas = ctx.getCanvas();
		
		canvas.save();

		canvas.clipRect(unitRect);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		if (pattern != null) {

			paint.setPathEffect(new DashPathEffect(pattern, 0));
		}
		paint.setColor(Color.argb(255, red, green, blue));
		
		// Insetting by half a pixel centers the 1-pixel stroke on the edge pixels. For a width of
		// 100 the stroke runs at 0.5 and 99.5, covering pixels 0 through 99.
		canvas.drawRect(RectUtils.inset(unitRect, 0.5f, 0.5f), paint);

		canvas.restore();
	}

	private void drawBonyariUnitBorder(Context ctx, RectF unitRect, RectF drawingBounds) {

		// The clip area reaches half a pixel past the left and top edges but a full pixel past the
		// right and bottom, so the shadow shows mostly below and to the right.
		RectF innerRect = new RectF(unitRect);
		innerRect.left -= 0.5f;
		innerRect.top -= 0.5f;
		innerRect.right += 1;
		innerRect.bottom += 1;

		if (!RectF.intersects(innerRect, drawingBounds)) {
			
			return;
		}
		
		if (unitRect.contains(drawingBounds)) {
			
			return;
		}

		Canvas canvas = ctx.getCanvas();
		
		canvas.save();

		// The clip keeps only the thin band outside unitRect, so the outer blur never paints over
		// the unit's content.
		canvas.clipRect(innerRect);
		canvas.clipRect(unitRect, Region.Op.DIFFERENCE);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(204, 127, 127, 127));
		paint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.OUTER));

		// The drawn rectangle starts half a pixel inside at the left and top; the OUTER blur
		// spreads outward from its edge into the clipped band.
		innerRect = new RectF(unitRect);
		innerRect.left += 0.5f;
		innerRect.top += 0.5f;

		canvas.drawRect(innerRect, paint);

		canvas.restore();
	}

	private void drawRuledLine(Context ctx, RectF drawingBounds) {

		RuledLineStyle lineStyle = this.textModel.getRuledLineStyle();
		if (RuledLineStyle.None == lineStyle) {

			return;
		}

		// Spacing is the default font height times (line spacing + 1); a 20-pixel font with
		// spacing 0.5 gives 30.
		float lineSpacing = this.textModel.getDefaultFontHeight() * (this.textModel.getLineSpacing() + 1);
		// A zero or negative step would never move the loops in the drawing helpers past the
		// rendering rectangle's edge.
		if (lineSpacing <= 0) {

			return;
		}

		switch (lineStyle) {
			case L10:
				drawRuledLineSolid(ctx, 170, 204, 255, lineSpacing, drawingBounds);
				break;

			case L11:
				drawRuledLineSolid(ctx, 153, 238, 187, lineSpacing, drawingBounds);
				break;

			case L12:
				drawRuledLineSolid(ctx, 255, 170, 204, lineSpacing, drawingBounds);
				break;

			case L13:
				drawRuledLineSolid(ctx, 255, 204, 170, lineSpacing, drawingBounds);
				break;

			case L14:
				drawRuledLineSolid(ctx, 221, 221, 221, lineSpacing, drawingBounds);
				break;

			case L15:
				drawRuledLineDashed(ctx, 221, 221, 221, new float[] { 3, 3 }, lineSpacing, drawingBounds);
				break;

			case L16:
				drawRuledLineDashed(ctx, 221, 221, 221, new float[] { 8, 8 }, lineSpacing, drawingBounds);
				break;

			case L17:
				drawRuledLineDashed(ctx, 221, 221, 221, new float[] { 16, 4 }, lineSpacing, drawingBounds);
				break;

			case L20:
				drawRuledLineStyledLine20(ctx, lineSpacing, drawingBounds);
				break;

			case L22:
				drawRuledLineSolid(ctx, 170, 170, 170, lineSpacing, drawingBounds);
				break;

			case None:
				break;

			default:
				break;
		}
	}

	private void drawRuledLineSolid(Context ctx, int red, int green, int blue, float lineSpacing, RectF drawingBounds) {

		this.drawRuledLineDashed(ctx, red, green, blue, null, lineSpacing, drawingBounds);
	}

	/**
	 * With a null pattern the lines are solid; otherwise the pattern is applied as a dash effect.
	 */
	private void drawRuledLineDashed(Context ctx, int red, int green, int blue, float[] pattern, float lineSpacing, RectF drawingBounds) {
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		if (pattern != null) {

			paint.setPathEffect(new DashPathEffect(pattern, 0));
		}
		paint.setColor(Color.argb(255, red, green, blue));

		RectF renderingRect = this.renderingRect();
		float defFontHeight = this.textModel.getDefaultFontHeight();

		if (this.isVerticalWriting()) {
			
			// The first vertical rule sits half the leading plus 0.88 of the font height in from
			// the right edge, mirroring the horizontal case, and each next rule moves left by
			// lineSpacing.
			float currentX = (renderingRect.right - (lineSpacing - defFontHeight) / 2 - defFontHeight * 0.88f); // ここにデフォルトフォント高さの0.88倍のオフセットを加える
			while (currentX >= renderingRect.left) {

				// 描画領域内にある場合だけ線を引く
				if ((drawingBounds.right >= (currentX - 0.0f) && (currentX - 0.0f) >= drawingBounds.left) && (drawingBounds.top <= renderingRect.bottom && renderingRect.top <= drawingBounds.bottom)) {
					ctx.getCanvas().drawLine(currentX + 0.0f, renderingRect.top, currentX + 0.0f, renderingRect.bottom, paint);
				}

				currentX -= lineSpacing;
			}
			
		} else {

			// The first rule falls at the first line's baseline: the top, plus half the leading,
			// plus 0.88 of the font height. With top 10, spacing 30 and font 20 this gives 32.6,
			// then 62.6, and so on. Only rules within the dirty area are drawn.
			float currentY = (renderingRect.top + (lineSpacing - defFontHeight) / 2 + defFontHeight * 0.88f); // ここにデフォルトフォント高さの0.88倍のオフセットを加える
			while (currentY <= renderingRect.bottom) {

				// 描画領域内にある場合だけ線を引く
				if ((drawingBounds.top <= (currentY + 0.0f) && (currentY + 0.0f) <= drawingBounds.bottom) && (drawingBounds.left <= renderingRect.right && renderingRect.left <= drawingBounds.right)) {
					ctx.getCanvas().drawLine(renderingRect.left, currentY + 0.0f, renderingRect.right, currentY + 0.0f, paint);
				}

				currentY += lineSpacing;
			}
		}
	}

	private void drawRuledLineStyledLine20(Context ctx, float lineSpacing, RectF drawingBounds) {

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.argb(255, 221, 221, 221));

		RectF renderingRect = this.renderingRect();

		float defFontHeight = this.textModel.getDefaultFontHeight();

		if (this.isVerticalWriting()) {

			float currentX = (renderingRect.right - (lineSpacing - defFontHeight) / 2 - defFontHeight * 0.88f); // ここにデフォルトフォント高さの0.88倍のオフセットを加える

			// Vertical double rules sit at currentX + 1 and currentX - 1. Both must fit inside the
			// dirty area's x range before either is drawn.
			float wid = 1;
			while (currentX >= renderingRect.left) {

				// 2本の線が表示領域内にある場合は線を引く
				if (drawingBounds.right >= (currentX - 0.0f + wid) && (currentX - 0.0f - wid) >= drawingBounds.left) {

					if (drawingBounds.top <= renderingRect.bottom && renderingRect.top <= drawingBounds.bottom) {
						// 描画領域内にある場合だけ縦線を引く (右)
						ctx.getCanvas().drawLine(currentX + 0.0f + wid, renderingRect.top, currentX + 0.0f + wid, renderingRect.bottom, paint);

						// 左側の線
						float nposi = wid - 2;
						ctx.getCanvas().drawLine(currentX + nposi, renderingRect.top, currentX + nposi, renderingRect.bottom, paint);
					}
				}

				currentX -= lineSpacing;
			}
		} else {

			float currentY = (renderingRect.top + (lineSpacing - defFontHeight) / 2 + defFontHeight * 0.88f); // ここにデフォルトフォント高さの0.88倍のオフセットを加える

			// Horizontal double rules sit at currentY - 1 and currentY + 2 - wid, which is
			// currentY + 1. Both must lie within the dirty area's y range.
			float wid = 1;

			while (currentY <= renderingRect.bottom) {

				// 2本の線が表示領域内にある場合は線を引く
				if ((drawingBounds.top <= currentY + 0.0f - wid) && (currentY + 0.0f + wid) <= drawingBounds.bottom) {

					if ((drawingBounds.left <= renderingRect.right && renderingRect.left <= drawingBounds.right)) {
						// 描画領域内にある場合だけ線を引く (上)
						ctx.getCanvas().drawLine(renderingRect.left, currentY + 0.0f - wid, renderingRect.right, currentY + 0.0f - wid, paint);

						// 下側の線
						float nposi = 2 - wid;
						ctx.getCanvas().drawLine(renderingRect.left, currentY + 0.0f + nposi, renderingRect.right, currentY + 0.0f + nposi, paint);
					}
				}

				currentY += lineSpacing;
			}
		}
	}

	/**
	 * Padding is stored in multiples of the default font size. A left padding of 0.5 with a
	 * 16-point font moves the left edge in by 8.
	 */
	private RectF renderingRect() {

		EdgeInsets unitMargins = this.textModel.getPaddingRect();
		float defFontSize = this.textModel.getDefaultStringAttributes().getFontSize();

		RectF frameRect = new RectF(0, 0, this.getWidth(), this.getHeight());

		frameRect.left += unitMargins.left * defFontSize;
		frameRect.top += unitMargins.top * defFontSize;
		frameRect.right -= unitMargins.right * defFontSize;
		frameRect.bottom -= unitMargins.bottom * defFontSize;

		return frameRect;
	}

	// 文字背景色の描画
	private void drawCharAttrBackgroundColor(Context ctx, LineInfo lineInfo0, LineInfo lineInfo1) {

		// Fills character background colors for one row. The walk runs from the row start tp0 to
		// tp1, where tp1 is the next row's start or the end of the last item. Runs of one color
		// are merged into a single rectangle, which ends at the first character whose color
		// differs.
		LineTable lt = this.textModel.getLineTable();
		StringWithStrokesArray stringWsArrayObject = this.textModel.getStringWsArrayObject();
		if (0 == stringWsArrayObject.getCount()) {
			
			return;
		}

		TextPosition tp0, tp1;

		tp0 = lineInfo0.position;

		if (lineInfo1 != null && stringWsArrayObject.textsAtIndex(lineInfo1.position.swsaOffset) != null) {

			int swsaOffset = lineInfo1.position.swsaOffset;
			int textOffset = lineInfo1.position.textOffset;
			// When the next row starts at offset 0 of an item, this row ends at the full length of
			// the previous item instead.
			if (textOffset <= 0 && swsaOffset > 0) {
				tp1 = new TextPosition(swsaOffset - 1, stringWsArrayObject.textsAtIndex(swsaOffset - 1).getLength());
				tp1.lineEndPosition = true;

			} else {

				tp1 = new TextPosition(swsaOffset, textOffset);
				tp1.lineEndPosition = true;
			}

		} else {

			tp1 = null;
		}

		// With no next row, or no item at its start, the row runs to the end of the last item.
		if (tp1 == null) {

			int swsaOffset = stringWsArrayObject.getCount() - 1;
			StringWithStrokes sws = stringWsArrayObject.textsAtIndex(swsaOffset);
			
			tp1 = new TextPosition(swsaOffset, sws.getLength());
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		RectF recti, rectk;
		// recti marks where the current color run begins. It starts as the row rectangle, so the
		// first run begins at the row's leading edge.
		recti = rectk = lineInfo0.getLineRect();

		ColorComponent colori = null, colork;
		StringWithStrokes sws;
		int i, j, count;
		// sa holds the attributes of the current run's first character and colori its background
		// color, or null for no background.
		Attributes sa = null; // 現在の背景色区間の先頭文字の属性
		Attributes charAttr;
		for (i = tp0.swsaOffset; i <= tp1.swsaOffset; i++) {

			sws = stringWsArrayObject.textsAtIndex(i);
			j = 0;
			count = sws.getLength();
			if (i == tp0.swsaOffset) {
				j = tp0.textOffset;
			}
			if (i == tp1.swsaOffset) {
				count = tp1.textOffset;
			}
			for (; j < count; j++) {

				if (!sws.isRenderStrokes()) {

					charAttr = sws.getStringAttributesAtIndex(j);
				}
				else {

					charAttr = sws.getStrokeAttributesAtIndex(j);
				}
				if (charAttr.isUseBackgroundColor()) {

					colork = charAttr.getBackgroundColor();
				}
				else {

					colork = null;
				}

				// The first character only seeds the run. After that, a change between colors, or
				// between a color and none, closes the run at this character's rectangle.
				if (null != sa && ((null == colori && null != colork) || (colori != null && null == colork) || (colori != null && null != colork && false == colori.equals(colork)))) {

					TextPosition tp = new TextPosition(i, j);
					rectk = lt.getRectOfTextPosition(tp, this.textModel); // 文字背景の座標を取得
					if (null != colori) {

						ColorComponent backColor = this.getColorComponentForBackground(sa);
						if (null != backColor) {

							paint.setColor(backColor.getUIColor());

							if (this.isVerticalWriting()) {

								ctx.getCanvas().drawRect(lineInfo0.origin.x, recti.top, lineInfo0.origin.x + lineInfo0.size.width, rectk.top, paint);

							} else {

								ctx.getCanvas().drawRect(recti.left, lineInfo0.origin.y, rectk.left,
										lineInfo0.origin.y + lineInfo0.size.height, paint);
							}
						}
					}

					recti = rectk;
				} else if (null != sa) {

					// The same color continues the run, and sa keeps the run's first character.
					continue;
				}

				sa = charAttr;
				colori = colork;
			}
		}
		
		// The last run is closed at tp1. In vertical mode the filled rectangles span the column
		// width, from the run's top to the closing top.
		if (colori != null) {

			TextPosition tp = tp1;
			rectk = lt.getRectOfTextPosition(tp, this.textModel); // 文字背景の座標を取得
			ColorComponent backColor = this.getColorComponentForBackground(sa);

			if (null != backColor) {

				paint.setColor(backColor.getUIColor());

				if (this.isVerticalWriting()) {

					ctx.getCanvas().drawRect(lineInfo0.origin.x, recti.top, lineInfo0.origin.x + lineInfo0.size.width, rectk.top, paint);

				} else {

					ctx.getCanvas().drawRect(recti.left, lineInfo0.origin.y, rectk.left,
							lineInfo0.origin.y + lineInfo0.size.height, paint);
				}
			}
		}
	}

	/**
	 * Returns null for null attributes, or when the background color is switched off.
	 */
	private ColorComponent getColorComponentForBackground(Attributes attributes) {

		if (null != attributes && attributes.isUseBackgroundColor()) {

			return attributes.getBackgroundColor();

		} else {

			return null;
		}
	}
	
	private void drawCaret(Context ctx) {

		TextRange range = this.textModel.getSelectedTextRange();

		// An empty selection draws the caret as a solid blue rectangle at its end position;
		// otherwise the selection is highlighted.
		if (range.isEmpty()) {

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff0000ff);

			RectF caretrect = this.textModel.caretRectInWholeViewForPosition(range.getEnd());

			ctx.getCanvas().drawRect(caretrect, paint);

		} else {

			this.drawSelectedRange(ctx); // 選択範囲配列の描画
		}
	}

	/**
	 * Selections use a translucent blue fill with no frame, stretching to the rendering
	 * rectangle's edge on rows that are only partly covered.
	 */
	private void drawSelectedRange(Context ctx) {

		TextRange rangeToRender = this.textModel.getSelectedTextRange();

		// 選択範囲の背景を描画
		drawRangeBack(ctx, rangeToRender, Color.argb(40, 0, 0, 255), null, false);
	}

	/**
	 * Highlights a text range row by row. On a single row the highlight runs from the start
	 * character to the end character. Across several rows, the first row runs from the start
	 * character to the far edge, the middle rows are full, and the last row runs from the near
	 * edge to the end character. drawOnlyCharBack limits full spans to the row's own extent.
	 */
	private void drawRangeBack(Context context, TextRange range, int backColor, Integer frameColor, boolean drawOnlyCharBack) {

		Canvas canvas = context.getCanvas();

		// 作業範囲をクリッピング範囲に設定
		canvas.save();
		// Clips to the integer clip bounds inside a save that is restored at the end of the
		// method.
		Rect rc = canvas.getClipBounds();
		canvas.clipRect(rc);
		RectF drawingBounds = new RectF(canvas.getClipBounds()); // 描画実施範囲

		Paint backpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		backpaint.setStyle(Paint.Style.FILL);
		
		backpaint.setColor(backColor);

		Paint framepaint = null;
		if (null != frameColor) {
			framepaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			framepaint.setStyle(Paint.Style.STROKE);
			
			framepaint.setStrokeWidth(1);
			framepaint.setColor(frameColor);
		}

		LineTable lineTable = this.textModel.getLineTable();
		// Normalizing makes start precede end, so a selection made backwards gives the same
		// rectangles.
		range = range.getNormalizedTextRange(); // 逆選択を補正
		TextPosition startPos = range.getStart();
		TextPosition endPos = range.getEnd();

		int startLine = lineTable.getLineIndex(startPos);
		int endLine = lineTable.getLineIndex(endPos);

		LineInfo lineInfo;
		RectF sub_rect;
		RectF startRect;
		RectF endRect;

		if (startLine == endLine) {

			lineInfo = lineTable.getLineInfoGetterAtIndex(startLine);

			// sub_rect and startRect are the same object. It is reshaped to the row's thickness,
			// and its far side is cut at the end character's position.
			sub_rect = startRect = lineTable.getRectOfTextPosition(startPos, this.textModel); // stringインデックスに対応した矩形を得る
			endRect = lineTable.getRectOfTextPosition(endPos, this.textModel);
			if (this.isVerticalWriting()) {

				startRect.left = lineInfo.origin.x;
				RectUtils.setWidth(startRect, lineInfo.size.width);

				startRect.bottom = endRect.top;
				
			} else {

				startRect.top = lineInfo.origin.y;

				RectUtils.setHeight(startRect, lineInfo.size.height);

				startRect.right = endRect.left;
			}

			if (RectF.intersects(drawingBounds, sub_rect)) {

				canvas.drawRect(sub_rect, backpaint);
				if (null != framepaint) {

					canvas.drawRect(sub_rect, framepaint);
				}
			}

		} else {

			RectF drawRect = this.renderingRect();
			lineInfo = lineTable.getLineInfoGetterAtIndex(startLine); // 始点をポイントする行
			startRect = lineTable.getRectOfTextPosition(startPos, this.textModel); //string インデックスに対応した矩形得る
			if (this.isVerticalWriting()) {

				startRect.left = lineInfo.origin.x;

				RectUtils.setWidth(startRect, lineInfo.size.width);

				// The first row's highlight ends at the row's own end with drawOnlyCharBack, or
				// otherwise at the rendering rectangle's edge.
				if (drawOnlyCharBack) {

					startRect.bottom = lineInfo.origin.y + lineInfo.size.height;
					
				} else {
					
					startRect.bottom = drawRect.bottom;
				}
				
			} else {

				startRect.top = lineInfo.origin.y;
				

				RectUtils.setHeight(startRect, lineInfo.size.height);

				if (drawOnlyCharBack) {

					startRect.right = lineInfo.origin.x + lineInfo.size.width;
					
				} else {
					
					startRect.right = drawRect.right;
				}
			}
			
			sub_rect = startRect;
			
			// 作業範囲と重なれば、矩形描画
			if (RectF.intersects(drawingBounds, sub_rect)) {
				canvas.drawRect(sub_rect, backpaint);
				if (null != framepaint) {
					canvas.drawRect(sub_rect, framepaint);
				}
			}

			// 中間行の矩形始点は0、高さを設定
			int i = startLine + 1;
			// Middle rows reuse startRect. They span the whole rendering rectangle, or exactly the
			// row's rectangle with drawOnlyCharBack, and take their thickness from each row.
			if (i < endLine) {
				
				if (this.isVerticalWriting()) {

					startRect.top = drawRect.top;
					startRect.bottom = drawRect.bottom;
					
				} else {

					startRect.left = drawRect.left;
					startRect.right = drawRect.right;
				}

				for (; i < endLine; i++) {
					lineInfo = lineTable.getLineInfoGetterAtIndex(i);

					if (drawOnlyCharBack) {

						RectUtils.setOriginSize(startRect, lineInfo.origin, lineInfo.size);
					}
					else {

						if (this.isVerticalWriting()) {

							startRect.left = lineInfo.origin.x;
							RectUtils.setWidth(startRect, lineInfo.size.width);

						} else {

							startRect.top = lineInfo.origin.y;
							RectUtils.setHeight(startRect, lineInfo.size.height);
						}
					}

					// 作業範囲と重なれば、矩形描画
					if (RectF.intersects(drawingBounds, startRect)) {
						
						canvas.drawRect(startRect, backpaint);
						if (null != framepaint) {
							canvas.drawRect(startRect, framepaint);
						}
					}
				}
			}

			// The last row starts at the rendering rectangle's near edge and ends at the leading
			// edge of the end character's rectangle.
			lineInfo = lineTable.getLineInfoGetterAtIndex(endLine);
			endRect = lineTable.getRectOfTextPosition(endPos, this.textModel);
			if (this.isVerticalWriting()) {

				endRect.bottom = endRect.top;
				endRect.top = drawRect.top;
				endRect.left = lineInfo.origin.x;
				RectUtils.setWidth(endRect, lineInfo.size.width);
				
			} else {

				endRect.right = endRect.left;
				endRect.left = drawRect.left;
				endRect.top = lineInfo.origin.y;
				RectUtils.setHeight(endRect, lineInfo.size.height);
			}
			
			sub_rect = endRect;

			if (RectF.intersects(drawingBounds, sub_rect)) { // 書き込み矩形と重なれば

				canvas.drawRect(sub_rect, backpaint);
				if (null != framepaint) {

					canvas.drawRect(sub_rect, framepaint);
				}
			}
		}
		canvas.restore();
	}

	/**
	 * Each search result gets a translucent fill and an opaque frame in the same hue, limited to
	 * the characters themselves.
	 */
	private void drawSearchResults(Context context) {

		for (TextRange range : textModel.getSearchResults()) {

			this.drawRangeBack(context, range, Color.argb(51, 0x66, 0x66, 0xe5), Color.argb(255, 0x66, 0x66, 0xe5), true);
		}
	}

	/**
	 * Draws each handwritten group at the pen position and returns the pen advanced past all
	 * groups. attrArray is read by the same index as strokesArray, so it needs at least as many
	 * entries. Groups outside the dirty area are skipped, but the pen still advances past them.
	 */
	private PointF drawStrokes(Context ctx, List<IHandwriteStrokes> strokesArray, List<StrokeAttributes> attrArray, PointF pt, LineInfo lineInfo1, RectF drawingBounds) {
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		PointF origin;
		IHandwriteStrokes strokes;
		StrokeAttributes strokesAttr;

		float dispScale = 100.0f;

		for (int i = 0; i < strokesArray.size(); i++) {

			strokes = strokesArray.get(i);
			strokesAttr = attrArray.get(i);

			// The zoom ratio is a percentage chosen per group; the group's bounds are scaled by it
			// before being placed at the pen.
			dispScale = this.textModel.getRenderingStrokesZoomRatioPercent(strokes, strokesAttr);

			RectF bounds = strokes.getBounds();
			RectF renderingStrokesBounds = this.textModel.getZoomedBounds(bounds, dispScale);
			RectF strokesRect = RectUtils.offset(renderingStrokesBounds, pt.x, pt.y);

			origin = new PointF(pt.x, pt.y);

			if (this.isVerticalWriting()) {

				Matrix matrix = new Matrix();
				matrix.setRotate(90);

				// Rotating by 90 degrees maps the point (left, bottom) to (-bottom, left). It
				// becomes the rectangle's origin, and width and height are swapped to match the
				// rotated group.
				float floatValue[] = { renderingStrokesBounds.left, renderingStrokesBounds.bottom };

				matrix.mapPoints(floatValue);
				RectUtils.setOrigin(strokesRect, floatValue[0], floatValue[1]);

				RectUtils.setSize(strokesRect, strokesRect.height(), strokesRect.width());

				// The drawing origin moves left by half the column width and then right by 0.12 of
				// it, a net 0.38 of the width. For a 40-pixel column that is pen x minus 15.2.
				origin.x -= lineInfo1.size.width / 2;
				origin.x += lineInfo1.size.width * 0.12f;
				strokesRect.offset(origin.x, origin.y);
			}

			if (RectF.intersects(strokesRect, drawingBounds)) {
				
				this.drawMMJHandwriteStrokes(ctx, strokes, strokesAttr, 
						bounds, dispScale, origin, drawingBounds);
				
				this.drawStrokesLines(ctx, strokes, strokesAttr, origin, lineInfo1, drawingBounds); // 下線・打ち消し線描画
			}

			// The pen advances by the zoomed bounds' right edge, along y in vertical mode.
			if (this.isVerticalWriting()) {
				
				pt.y += renderingStrokesBounds.right;
				
			} else {
				
				pt.x += renderingStrokesBounds.right;
			}
		}

		return pt;
	}

	/**
	 * Draws underline and strikeout for one handwritten group as one path stroked at
	 * CHARATTRLINE_WIDTH. Both lines are as long as the group's rendering bounds' right edge.
	 */
	private void drawStrokesLines(Context ctx, IHandwriteStrokes strokes, StrokeAttributes strokesAttr, PointF pt, LineInfo lineInfo, RectF drawingBounds) {
		// 下線・打ち消し線が設定されていたら、線幅1で描画
		if (!strokesAttr.isUnderline() && !strokesAttr.isStrikeout()) {
			return;
		}

		RectF strokesBounds = this.textModel.getRenderingStrokesBounds(strokes, strokesAttr);

		// 線の色を決定
		int color;
		// The line takes the first stroke's color. An empty group falls back to the attribute
		// color, and then to opaque black.
		if (strokes.getCountOfStroke() > 0) {
			color = strokes.getStrokeAt(0).getStyle().getLineColor();

		} else {

			if (strokesAttr.isUseColor()) {

				color = strokesAttr.getColor().getUIColor();

			} else {

				color = 0xff000000; // 黒で描画
			}
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(CHARATTRLINE_WIDTH);
		paint.setColor(color);

		Path path = new Path();

		// 下線の描画
		if (strokesAttr.isUnderline()) {

			// A vertical underline sits at the column's right edge, less UNDERLINE_OFFSET, plus
			// half a pixel.
			if (this.isVerticalWriting()) {

				float offset = 0.5f;
				float x = lineInfo.origin.x + lineInfo.size.width - UNDERLINE_OFFSET + offset;
				path.moveTo(x, pt.y);
				path.lineTo(x, pt.y + strokesBounds.right);
				
			} else {
				
				float offset = 0.5f;
				// A horizontal underline runs 1.5 pixels below the baseline, which is
				// UNDERLINE_OFFSET plus a half-pixel offset.
				float y = pt.y + UNDERLINE_OFFSET + offset;
				path.moveTo(pt.x, y);
				path.lineTo(pt.x + strokesBounds.right, y);
			}
		}

		// 打ち消し線の描画
		if (strokesAttr.isStrikeout()) {

			// The strikeout sits at half the model's cut-off height from the pen: above the
			// baseline horizontally, and right of the origin vertically, each with a half-pixel
			// offset.
			float cutOffset = this.textModel.getCutOffHeight(strokes, strokesAttr);
			
			if (this.isVerticalWriting()) {
				
				float offset = 0.5f;
				float x = pt.x + cutOffset / 2 + offset;
				path.moveTo(x, pt.y);
				path.lineTo(x, pt.y + strokesBounds.right);
				
			} else {
				
				float offset = 0.5f;
				float y = pt.y - cutOffset / 2 + offset;
				path.moveTo(pt.x, y);
				path.lineTo(pt.x + strokesBounds.right, y);
			}
		}

		ctx.getCanvas().drawPath(path, paint);
	}

	private void drawMMJHandwriteStrokes(Context ctx, IHandwriteStrokes strokes, StrokeAttributes strokesAttr,
			RectF strokesBounds, float dispScale, PointF pt, RectF drawingBounds) {
		
		Canvas canvas = ctx.getCanvas();
		
		float xorigin = pt.x;
		float yorigin = pt.y;

		canvas.save();
		// Translating to the origin, and rotating 90 degrees in vertical mode, lets the strokes be
		// drawn in their own horizontal coordinates.
		canvas.translate(xorigin, yorigin);

		if (this.isVerticalWriting()) {
			
			canvas.rotate(90);
		}

		// The dirty area is shifted into the translated space but not rotated.
		this.drawMMJHandwriteStrokes(ctx, strokes, strokesAttr, strokesBounds, dispScale, RectUtils.offset(drawingBounds, -xorigin, -yorigin));

		canvas.restore();
	}

	private void drawMMJHandwriteStrokes(Context ctx, IHandwriteStrokes strokes, StrokeAttributes strokesAttr, RectF strokesBounds, float dispScale, RectF drawingBounds) {

		IHandwriteStroke stroke;

		for (int j = 0; j < strokes.getCountOfStroke(); j++) {

			stroke = strokes.getStrokeAt(j);
			// Each stroke's reference height is the group's baseline minus its top line, which
			// scales its pen width.
			this.drawMMJHandwriteStroke(ctx, stroke, strokesAttr, strokesBounds, strokes.getBaseLine() - strokes.getTopLine(), dispScale, drawingBounds);
		}
	}

	/* 筆記文字列構造体を描画 */
	private void drawMMJHandwriteStroke(Context ctx, IHandwriteStroke stroke, StrokeAttributes strokesAttr, RectF strokesBounds, float refHeight, float dispScale, RectF drawingBounds) {

		// 筆記文字列を描画
		float lineWidth = this.getRenderingLineWidth(stroke, strokesAttr, refHeight, 100.0f);

		// The line width is computed at 100 percent, and the canvas is scaled by dispScale / 100,
		// so stroke width and geometry grow together; at 150 the scale is 1.5.
		IStrokeDraw drawer = drawerForAllWithPoints(stroke, stroke.getStyle(), lineWidth, strokesBounds);
		
		if (null != drawer) {

			ctx.getCanvas().save();
			
			if (dispScale != 100.0f) {

				float scale = dispScale / 100;
				ctx.getCanvas().scale(scale, scale);
			}
			
			// Fountain-pen strokes use the drawer's two-argument draw, which takes the stroke
			// itself; other pens use the plain draw.
			if (stroke.getStyle().getPenType() == StrokePenType.FOUNTAIN) {

				((StrokeDrawFountain) drawer).draw(ctx, stroke);
			}
			else {
				
				drawer.draw(ctx);
			}

			ctx.getCanvas().restore();
		}
	}

	private float getRenderingLineWidth(IHandwriteStroke stroke, StrokeAttributes strokesAttr, float refHeight, float dispScale) {

		// lineWidthRatioFromTextFont
		float unscaledWidth = stroke.getStyle().getLineWidthRatio() * refHeight / MMJ_STROKE_BASEFONTSIZE;
		// For a ratio of 1.2, a reference height of 24 and dispScale 100, the width is 1.2 * 24 /
		// 12 = 2.4.
		return unscaledWidth * (dispScale / 100.0f);
	}

	/* 筆記ストロークの描画ドロワーを作成 */
	private IStrokeDraw drawerForAllWithPoints(IHandwriteStroke stroke, IStrokeStyle strokeStyle, float lineWidth, RectF strokesBounds) {

		// スタイルを有効化
		if (null == strokeStyle) {

			// A null style falls back to the stroke's own style. If both are null the method
			// returns null, and the caller skips the stroke.
			strokeStyle = stroke.getStyle();
		}
		if (null != strokeStyle) {
			
			// 筆記文字列全体の描画ドロワーを作成
			IStrokeDraw drawer = StrokeDrawCIStd.drawer(stroke.getPoints(), stroke.getSegmentAttr(), strokeStyle, null);
			drawer.setLineWidth(lineWidth);

			// グラデーションの設定
			IStrokeInk ink = strokeStyle.getInk();
			if (null != ink && StrokeInkType.GRADIATION == ink.getType()) {
				
				// The gradient runs from the top-left to the bottom-right of the group's unscaled
				// bounds.
				PointF startPoint = new PointF(strokesBounds.left, strokesBounds.top);
				PointF endPoint = new PointF(strokesBounds.right, strokesBounds.bottom);

				// グラデーションのパラメータを決定
				int alphaVal = Color.alpha(strokeStyle.getLineColor());
				// Both gradient colors take the alpha of the stroke's line color, so a translucent
				// pen stays translucent.
				StrokeGradationParams params = StrokeGradationParams.linearGradation(
						startPoint, endPoint,
						ColorUtils.colorWithAlpha(ink.getGradationStartColor(), alphaVal),
						ColorUtils.colorWithAlpha(ink.getGradationEndColor(), alphaVal));

				drawer.setGradationParams(params);
			}
			return drawer;
		}

		return null;
	}
	
	public static SizeF getSizeOfStringWithFont(String string, String fontName, float fontSize) {
        
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTextSize(fontSize);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        
        // Width is the measured advance. Height runs from ascent to descent, and ascent is negated
        // because it is negative above the baseline.
        float width = textPaint.measureText(string);
        float height = -metrics.ascent + metrics.descent;
        return new SizeF(width, height);
    }
	
	// [0.0f, 1.0f] --> [0, 255]
    int f2i(float f) {

        // Truncates instead of rounding, so 0.5 gives 127.
        return (int) (f * 0xff);
    }

    // [0, 255] --> [0.0f, 1.0f]
    float i2f(int i) {

        // Maps 255 to 1.0 and 0 to 0.0.
        return (float) i / (float) 0xff;
    }
}
