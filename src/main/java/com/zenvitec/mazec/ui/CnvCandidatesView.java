/*
 * Lays out conversion candidates as cells that flow left to right in rows no wider than a given
 * width, draws them, and reports the tapped candidate to an OnSelectListener. initView() must run
 * before measuring or drawing: it builds the cell list and the row list, where each row is a start
 * index and a count into the cells, and it sets the size that onMeasure reports. onDraw walks the
 * rows and skips those outside the clip, delegating backgrounds and borders to subclass hooks.
 * Subclasses supply row height, text padding and text size, and may override the paddings. Touch
 * handling tracks one pressed cell from down to up and invalidates only that cell's rectangle.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.ArrayList;
import java.util.List;

public abstract class CnvCandidatesView extends View {

	private int mTextColor = Color.BLACK;
	private int mCurLineColor;		// カーソルを示すアンダーライン色

	private int mRowHeight;			// セルの高さ
	private float mTextSize;		// テキストサイズ
	private int mCurLineHeight;		// カーソルのライン高さ

	private int mTextPadding;		// テキストの周りのセルとの余白

	private int mLeftPadding;		// セルの左マージン
	private int mTopPadding;		// セルの上マージン
	private int mRightPadding;		// セルの右マージン
	private int mBottomPadding;		// セルの下マージン

	private int mLinePadding;		// 行間のマージン
	private int mCellPadding;		// セル間のマージン

	private float mFontDeltaY;		// フォントのベースラインの補正値
	private Paint mPaint1;
	private TextPaint mTextPaint;			// StaticLayoutで文字列を描くPaint

	private OnSelectListener mOnSelectListener = null;
	private ArrayList<CandidateCell> mCells = new ArrayList<CandidateCell>();
	private ArrayList<CandidatesLine> mLines = new ArrayList<CandidatesLine>();

	private int mCurCandIndex = -1;	// 現在選択している候補のインデックス
	private int mTouchedCellIndex = -1;	// タッチされたセルのインデックス
	/**
	 * True while the pointer stays inside the pressed cell; it drives the pressed flag passed to
	 * drawCellBackground.
	 */
	private boolean mTouchedCellOn = false;
	/**
	 * Set only by initView: the width is maxWidth and the height is the last row's bottom plus the
	 * bottom padding; onMeasure reports both.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private Rect mWorkRect = new Rect();

	//------------------------------------------
	// セル１つの情報
	protected static class CandidateCell {
		int left, top, right, bottom;	// セルの位置
		MmjiWord word;					// 表示文字列
		ArrayList<String> textParts;	// 複数行から成る場合の文字列
		/**
		 * One centered layout for a single-line cell holding emoji, or one layout per text part
		 * for a wrapped cell; null for plain single-line cells, which onDraw draws with drawText.
		 */
		ArrayList<Layout> layouts;
		/**
		 * Height of one text part in a wrapped cell: the text bounds height plus 2.
		 */
		int lineHeight;
		int paddingLeft;

		// セルの幅を取得
		public int width() {
			return right - left;
		}
		
		// 座標がセル内にあるか?
		public boolean containsPoint(float x, float y) {
			// Both the left and right edges count as inside, but the bottom edge does not.
			return (left <= x && x <= right && top <= y && y < bottom);
		}
	}

	// 一行分の情報
	protected static class CandidatesLine {
		int left, top, right, bottom;	// 一行の位置
		int start;	// 一行の最初のセルのインデックス
		int count;	// 一行に並ぶセルの数
	}

	//------------------------------------------
	public CnvCandidatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CnvCandidatesView(Context context) {
		super(context);
		init();	
	}
	
	/**
	 * Called from both constructors, so subclass getters run before the subclass's own fields are
	 * initialized and should rely only on res.
	 */
	protected void init() {
		Resources res = MazecIms.getInstance().getResources();
		this.mRowHeight = getRowHeight(res);
		this.mTextSize = getTextSize(res);
		this.mTextPadding = getTextPadding(res);

		this.mCurLineColor = res.getColor(RHelper.getResource("color.cnv_candidates_bar_cur_line"));
		this.mCurLineHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_cur_line_height"));

		this.mLeftPadding = getLeftPadding(res);
		this.mTopPadding = getTopPadding(res);
		this.mRightPadding = getRightPadding(res);
		this.mBottomPadding = getBottomPadding(res);
		
		this.mLinePadding = getLinePadding(res);
		this.mCellPadding = getCellPadding(res);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(this.mTextSize);
		paint.setColor(this.mTextColor);
		this.mPaint1 = paint;
		this.mTextPaint = new TextPaint(this.mPaint1);

		Paint.FontMetrics fm = this.mPaint1.getFontMetrics();
		// Offset from the text's vertical center to its baseline. Ascent is negative, so ascent
		// -30 and descent 8 give -11, and drawing at rowHeight/2 + 11 centers the glyphs in the
		// row.
		this.mFontDeltaY = (fm.ascent + fm.descent) / 2;
	}

	// 文字がEmojiの範囲に含まれるか
	private boolean includeEmoji(String s) {
		// True if any surrogate pair decodes to a code point from 0xF3000 to 0xFEBA1. codePointAt
		// on a lone low surrogate returns that surrogate, which lies below the range, so only a
		// pair starting at a high surrogate can match. Matching strings are measured and drawn
		// through StaticLayout.
		boolean ret = false;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (Character.isHighSurrogate(c) == true || Character.isLowSurrogate(c) == true) {
				int cp = s.codePointAt(i);
				if (0xf3000 <= cp && cp <= 0xfeba1) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	// レイアウトを計算する
	public void initView(ConvertResult cnvResult, int[] candTypes, int maxWidth) {
		// Resets cells, rows and cursor first. A null result or an empty candidate list therefore
		// leaves no cells, while mWidth and mHeight keep their previous values.
		ArrayList<CandidateCell> qcells = this.mCells;
		ArrayList<CandidatesLine> qLines = this.mLines;
		qcells.clear();
		qLines.clear();
		this.mCurCandIndex = -1;

		if (cnvResult == null)
			return;

		List<MmjiWord> candList = cnvResult.getCandidates(candTypes);
		int count = candList.size();
		if (count == 0)
			return;

		Paint paint = this.mPaint1;
		paint.setTextAlign(Paint.Align.LEFT);

		int rowHeight = this.mRowHeight;
		int textPadding = this.mTextPadding;
		int dblTxtPadding = textPadding * 2;

		// 複数行の文字列の表示幅の最大サイズを取得関係
		ArrayList<String> textParts = null; // 複数行の文字列を分けて取得
		int lineHeight = 0; // テキスト１行の高さ
		float textLineWidth = 0; // 文字列の中で表示幅の最大のもの
		int lineCount = 0;

		int lastLineCount = 0;			// 前の行のセル数
		int line_start_cell_index = 0;

		// layout位置を計算
		int left = this.mLeftPadding;
		int top = this.mTopPadding;
		int rightLimit = maxWidth - this.mRightPadding;
		for (int i = 0; i < count; i++) {
			MmjiWord w = candList.get(i);
			String str = w.getCandidate();
			int strLen =  str.length();
			boolean includedEmojiFlg = includeEmoji(str); 
			float textWidth = (includedEmojiFlg==true)?StaticLayout.getDesiredWidth(str,this.mTextPaint):paint.measureText(str, 0, strLen);

			// Width is the measured text rounded up plus padding on both sides, and a
			// one-character word gets one extra padding; e.g. 41.2 px text with padding 8 gives 42
			// + 16 = 58, or 66 for one character.
			int right = left + (int)Math.ceil(textWidth) + dblTxtPadding;
			if(strLen == 1)
				right += textPadding;
			// A candidate joins the current row only if its right edge stays within rightLimit;
			// otherwise the row is closed below.
			if (right <= rightLimit) {
				// セルを追加
				CandidateCell cell = new CandidateCell();
				cell.left = left;
				cell.top = top;
				cell.right = right;
				cell.bottom = top + rowHeight;
				cell.word = w;
				if(includedEmojiFlg){
					cell.layouts = new ArrayList<Layout>(1);
					// The emoji layout is exactly as wide as the cell, so ALIGN_CENTER centers the
					// text horizontally.
					cell.layouts.add(new StaticLayout(str,this.mTextPaint,cell.width(),Layout.Alignment.ALIGN_CENTER,  1.0f,0.0f,false));
				}
				qcells.add(cell);
				lineCount++;
				left = cell.right + this.mCellPadding;
			} else {
				// 複数行の文字列配置のための計算
				if (lineCount == 0) {
					// 現在の行にセルなし
					// 今回のみ特殊処理
					paint.getTextBounds(str, 0, strLen, mWorkRect);
					// Reached when the candidate is too wide even for an empty row. It becomes a
					// row of its own: one cell from the left padding to rightLimit, with its text
					// wrapped by StaticLayout at maxWidth minus both text paddings.
					lineHeight = mWorkRect.height() + 2;

					// 複数行の文字列の横幅の最大を取得
					textParts = new ArrayList<String>(2);
					ArrayList<Layout> sls = new ArrayList<Layout>(2); 
					TextPaint tpaint = mTextPaint;
					int staticWidth = maxWidth - dblTxtPadding;
					StaticLayout sl = new StaticLayout(str, tpaint, staticWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					int lineCountSL = sl.getLineCount();
					textLineWidth = 0;
					for (int bi=0;bi < lineCountSL; bi++){
						// Each wrapped line is kept as a substring with its own layout, and
						// textLineWidth tracks the widest line.
						String partWord = str.substring(sl.getLineStart(bi), sl.getLineEnd(bi));
						textParts.add(partWord);
						float tempWidth = sl.getLineWidth(bi);
						if (textLineWidth < tempWidth) {
							textLineWidth = tempWidth;
						}		
						
						sls.add(new StaticLayout(partWord, tpaint, staticWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false));
					}

					// 特別に１セル分追加
					CandidateCell cell = new CandidateCell();
					cell.left = this.mLeftPadding; // mLeftPaddingの背景を表示するため、座標をleftから修正
					cell.top = top;
					cell.right = rightLimit;
					// One row height plus one lineHeight for each extra part: rowHeight 60,
					// lineHeight 30 and 3 parts give 60 - 30 + 90 = 120.
					cell.bottom = top + (rowHeight - lineHeight) + (lineHeight * textParts.size());
					cell.word = w;
					cell.textParts = textParts;
					cell.layouts = sls; 
					cell.lineHeight = lineHeight;
					cell.paddingLeft = textPadding + (int) (staticWidth - textLineWidth) / 2;
					
					qcells.add(cell);

					// 次回配置位置設定
					top = cell.bottom + this.mLinePadding;
					// Counts this cell as a one-cell row, so the next row compares itself against
					// it.
					lineCount = 1;
				} else {
					// The row is full and candidate i was not placed. The row's cells are widened
					// before it closes: if the row has as many cells as the previous row, the code
					// first tries to copy that row's edges, and otherwise it spreads the leftover
					// width.
					boolean flag = true; // 前の行と同じセル数なら横幅のコピーを試し、できなければ残り幅を割り当てる

					if (lineCount == lastLineCount) {
						flag = !copyPreRowWidths(lastLineCount, lineCount, qcells);
					}

					if (flag == true) {
						// left already includes the cell padding after the last cell; e.g.
						// maxWidth 972 and left 930 give 46 px to spread.
						int rngWidth = maxWidth - left + 4;
						divideRestWidth(maxWidth, rngWidth, lineCount, qcells);
					}
					
					// The next iteration retries the same candidate at the start of the new row.
					i--; // ずらす

					// 次回配置位置設定
					top = top + this.mRowHeight + this.mLinePadding;
				}

				// 次回配置位置設定
				left = this.mLeftPadding;
				
				// 行を構成するセルを追加
				CandidatesLine line = new CandidatesLine();
				lastLineCount = lineCount;
				line.start = line_start_cell_index;
				// In both branches i + 1 now equals the number of cells added so far, so the next
				// row starts at the next cell index.
				line_start_cell_index = i + 1;
				lineCount = 0;
				line.count = line_start_cell_index - line.start;

				qLines.add(line);
			}
		}

		// 最後行の処理
		boolean addLastLine = false;
		// A final row is added unless the last closed row already ends at the last cell, which
		// happens when the last candidate was a wrapped cell.
		int lineNum = qLines.size();
		if (lineNum == 0) {
			addLastLine = true;
		} else {
			CandidatesLine lastLine = qLines.get(lineNum - 1);
			if (lastLine.start + lastLine.count < count) {
				addLastLine = true;
			}
		}
		if (addLastLine) {
			// 最後行追加
			CandidatesLine line = new CandidatesLine();
			line.start = line_start_cell_index;
			line.count = count - line.start;
			qLines.add(line);
			lineNum++;
		}

		// 端数だけ広げる処理
		boolean bl = true;

		// 前の行以下のセル数なら前の行の横幅のコピーを試す
		if (lineCount > 0 && lastLineCount >= lineCount) {
			// The open last row copies the previous row's edges when it has no more cells than
			// that row and none of its cells is wider; cell k of this row takes the edges of cell
			// k of the previous row.
			bl = !copyPreRowWidths(lastLineCount, lineCount, qcells);
		}

		if (bl == true) {
			// Leftover width is spread only when it is under two text paddings plus 10, e.g. under
			// 26 px for padding 8; a short last row otherwise keeps its natural widths.
			int rngWidth = maxWidth - left + 4;

			// 残り幅が小さい時だけ広げる
			if (rngWidth < dblTxtPadding + 10)
				divideRestWidth(maxWidth, rngWidth, lineCount, qcells);

			// 表示サイズが変わったセルに真ん中ぞろえレイアウトを再計算
			int arrayCount = qcells.size();
			// Emoji cells in the last row whose width changed get a new centered layout; wrapped
			// cells hold several layouts and are left untouched.
			for (int i = arrayCount - lineCount; i < arrayCount; i++) {
				CandidateCell cell = qcells.get(i);
				// 複数行のセルに影響ないように一行のセルのレイアウトのみ影響
				if (cell.layouts!= null && cell.layouts.size() == 1) {
					if(cell.layouts.get(0).getWidth() != cell.width()){
						// Layoutは再生成する
						cell.layouts.remove(0);
						cell.layouts.add(new StaticLayout(cell.word.getCandidate(),this.mTextPaint,cell.width(),Layout.Alignment.ALIGN_CENTER,  1.0f,0.0f,false));
					}
				}
			}
		}

		// 各ラインのフレーム矩形を算出
		for (CandidatesLine line : qLines) {
			// A row's frame runs from its first cell's left and top to its last cell's right and
			// bottom.
			CandidateCell startCell = qcells.get(line.start);
			CandidateCell endCell = qcells.get(line.start + line.count - 1);
			line.left = startCell.left;
			line.top = startCell.top;
			line.right = endCell.right;
			line.bottom = endCell.bottom;
		}

		// count > 0 guarantees at least one row here.
		CandidatesLine lastLine = qLines.get(lineNum - 1);
		mWidth = maxWidth;
		mHeight = lastLine.bottom + this.mBottomPadding;
	}
	
	// 残っている表示領域をきれいに割り当て
	private void divideRestWidth(int maxWidth, int rngWidth, int lineCount, ArrayList<CandidateCell> q) {
		// Spreads rngWidth over the last lineCount cells: each cell shifts right by the shares
		// accumulated before it and grows by one share, truncated to int. The last cell is then
		// stretched to maxWidth. E.g. 30 px over 3 cells: cell 0 gets +0/+10, cell 1 +10/+20, and
		// cell 2 left +20, right = maxWidth.
		float remainSpanf = (float) rngWidth / lineCount;
		float remainSpanAllf = 0;

		int size = q.size();
		for (int e = size - lineCount, s = size - 1; e < s; e++) {
			CandidateCell cell = q.get(e);
			cell.left += (int) remainSpanAllf;
			remainSpanAllf += remainSpanf;
			cell.right += (int) remainSpanAllf;
		}
		// はみで出してるの表示するのでラストセルをきれいに調整
		CandidateCell lastcell = q.get(size - 1);
		lastcell.left += (int) remainSpanAllf;
		lastcell.right = maxWidth;
	}
	
	// 前のループの横幅をコピーして再現
	private boolean copyPreRowWidths(int lastLineCount, int lineCount, ArrayList<CandidateCell> q) {
		// Cell k of the last lineCount cells is compared with the cell lastLineCount positions
		// earlier. If any is wider, unless it is a one-character word whose width minus text
		// padding still fits, the method changes nothing and returns false. Otherwise every edge
		// is copied and it returns true.
		boolean rc = true;
		int lastCell = q.size();
		for (int a = lastCell - lineCount, i = a, e = lastCell; i < e; i++) {
			int b = i - lastLineCount;
			CandidateCell nc = q.get(i);
			CandidateCell lc = q.get(b);
			//　前の行のサイズより大きい場合か、１文字で前の場合の表示幅より大きい場合遷移を断念
			if(nc.width() > lc.width()&& !(nc.word.getCandidate().length() == 1 && nc.width()-this.mTextPadding <= lc.width())) { 
				rc = false;
				break;
			}
		}
		if (rc == true) {
			// LeftとRightをコピー
			for (int a = lastCell - lineCount, i = a, e = lastCell; i < e; i++) {
				int b = i - lastLineCount;
				CandidateCell fc = q.get(i);
				CandidateCell p = q.get(b);
				fc.left = p.left;
				fc.right = p.right;
			}
		}
		return rc;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and reports only initView's size, which stays 0 by 0 until
		// initView has laid out candidates.
		setMeasuredDimension(mWidth, mHeight);
	}

	public int getDispWidth() {
		return mWidth;
	}

	public int getDispHeight() {
		return mHeight;
	}

	//------------------------------------------
	// タッチイベント処理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 入力ビューにタッチを通知する
		MazecIms.getInstance().notifyInputViewTouched();

		// Always returns true, so the view keeps receiving the rest of the gesture after
		// ACTION_DOWN.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.onTouchStart(event);
			break;
		case MotionEvent.ACTION_MOVE:
			this.onTouchMove(event);
			break;
		case MotionEvent.ACTION_UP:
			this.onTouchEnd(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			this.onTouchCancel(event);
			break;
		}
		return true;
	}

	private void onTouchStart(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		ArrayList<CandidateCell> cells = this.mCells;
		int count = cells.size();
		// Picks the first cell in row order whose bottom and right lie at or beyond the point, so
		// a touch in a gap presses the next cell. A touch below every cell presses nothing.
		for (int i = 0; i < count; i++) {
			CandidateCell cell = cells.get(i);
			if (y <= cell.bottom && x <= cell.right) {
				this.mTouchedCellIndex = i;
				this.mTouchedCellOn = true;
				invalidateCell(i);
				break;
			}
		}
	}

	private void onTouchEnd(MotionEvent event) {
		// A selection fires only when the finger lifts inside the cell pressed on down. The press
		// is cleared first, and with no listener there is neither a sound nor a selection.
		if (this.mTouchedCellIndex >= 0) {
			CandidateCell cell = this.mCells.get(this.mTouchedCellIndex);
			if (this.mTouchedCellOn)
				invalidateCell(this.mTouchedCellIndex);
			this.mTouchedCellIndex = -1;
			this.mTouchedCellOn = false;

			if (cell.containsPoint(event.getX(), event.getY())) {
				if (this.mOnSelectListener != null) {
					playSoundEffect(SoundEffectConstants.CLICK);
					this.mOnSelectListener.onSelect(cell.word);
				}
			}
		}
	}

	private void onTouchMove(MotionEvent event) {
		if (this.mTouchedCellIndex >= 0) {
			CandidateCell cell = this.mCells.get(this.mTouchedCellIndex);
			boolean on = cell.containsPoint(event.getX(), event.getY());
			// Repaints only when the pointer crosses the cell's edge, toggling the pressed look.
			if (this.mTouchedCellOn != on) {
				this.mTouchedCellOn = on;
				invalidateCell(this.mTouchedCellIndex);
			}
		}
	}

	private void onTouchCancel(MotionEvent event) {
		// Clears the press without selecting anything.
		if (this.mTouchedCellIndex >= 0) {
			if (this.mTouchedCellOn)
				invalidateCell(this.mTouchedCellIndex);
			this.mTouchedCellIndex = -1;
			this.mTouchedCellOn = false;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// mWorkRect is shared scratch space, also used by initView for text bounds; here it holds
		// the clip used to skip rows.
		canvas.getClipBounds(mWorkRect);

		int drawWidth = getWidth();  // キャンバスの横幅
		int rowHeight = this.mRowHeight;
		ArrayList<CandidateCell> cells = this.mCells;
		Paint paint = this.mPaint1;
		paint.setTextAlign(Paint.Align.CENTER);
		float textDeltaY = rowHeight / 2f - this.mFontDeltaY;		// テキストのベースラインのオフセット(縦中央寄せ)
		if (cells.size() == 0)
			return;

		int lineCount = 0;
		// Index of the last row, compared with lineCount to decide the bottom border.
		int lastLineCount = mLines.size() - 1;
		for (CandidatesLine line : mLines) {
			// Skipped rows still advance lineCount, so the top and bottom flags match each row's
			// real position.
			if (line.bottom < mWorkRect.top || mWorkRect.bottom < line.top) {
				lineCount++;
				continue; // 外なら描かない
			}

			int e = line.start + line.count - 1;
			for (int i = line.start; i <= e; i++) {
				CandidateCell cell = cells.get(i);
				
				boolean TouchedFlg = ((i == mTouchedCellIndex && this.mTouchedCellOn) ? true:false); 
				drawCellBackground(canvas, cell, i - line.start,TouchedFlg);

				// 選択カーソルを表示
				if (i == this.mCurCandIndex) {
					int orgColor = paint.getColor();
					paint.setColor(mCurLineColor);
					// The cursor bar is mCurLineHeight tall and ends 1 px above the cell bottom.
					canvas.drawRect(cell.left, cell.bottom - 1 - mCurLineHeight, cell.right, cell.bottom - 1, paint);
					paint.setColor(orgColor);
				}

				
				if (cell.textParts == null) { // 一行の文字列表記
					String word = cell.word.getCandidate();
					if (cell.layouts != null) {
						
						paint.setTextAlign(Paint.Align.LEFT);
						Layout layout = cell.layouts.get(0);
						canvas.save();
						// The layout is centered vertically within the row height; its horizontal
						// centering comes from ALIGN_CENTER over the cell width.
						canvas.translate(cell.left, cell.top + (rowHeight - layout.getHeight()) / 2);
						layout.draw(canvas);
						canvas.restore();
						paint.setTextAlign(Paint.Align.CENTER);
					}else{
						float middleX = (cell.left + cell.right) / 2f; 
						canvas.drawText(word, 0, word.length(), middleX, cell.top + textDeltaY, paint);	
					}
				} else {
					// 複数行の文字列の描画
					ArrayList<String> textParts = cell.textParts; // 文字列を切り離して複数行表示
					paint.setTextAlign(Paint.Align.LEFT);	// 左揃えに変更
					int partLen = textParts.size();
					int lineHeight = cell.lineHeight;
					// Centers the stacked parts vertically: a 120 px cell with 3 parts of 30 px
					// starts them 15 px down.
					int partsTopPadding = (cell.bottom - cell.top - lineHeight * partLen) / 2; 
					int tp = cell.top + partsTopPadding;
					if(cell.layouts != null){
						for (int i2 = 0; i2 < partLen; i2++) {
							Layout layout = cell.layouts.get(i2);
							canvas.save();
							// Parts are offset by the text padding from the view's left edge,
							// matching the wrap width used in initView.
							canvas.translate(this.mTextPadding, tp+(lineHeight - layout.getHeight()) / 2);
							layout.draw(canvas);
							canvas.restore();
							tp = tp + lineHeight;	
						}
						
					}else{
						float tmpTextDeltaY = lineHeight / 2f - this.mFontDeltaY;		// テキストのベースラインのオフセット
						for (int i2 = 0; i2 < partLen; i2++) {
							String word = textParts.get(i2);	
							canvas.drawText(word, 0, word.length(), cell.paddingLeft, tp + tmpTextDeltaY, paint);
							tp = tp + lineHeight;
						}						
					}
					paint.setTextAlign(Paint.Align.CENTER);
					
				}

				// セルの境界線を描く
				boolean leftFlg = (i == line.start ? true : false);		// 行の最初のセルは左の線を描く
				// Only the last cell of a row that reaches the view's width gets a right border.
				boolean rightFlg = (i == e && drawWidth <= cell.right) ? true : false;		// 行の最後のセルが右端まである時は右の線を描く
				
				drawCellBorder(canvas, cell, leftFlg, rightFlg);
			}
			
			boolean topFlg = (lineCount==0 ? true:false);			// 一行目の時は上の線を描く
			// Only the first row gets a top border and only the last row a bottom border.
			boolean bottomFlg = (lineCount == lastLineCount ? true : false); // 最終行は下の線を描く	

			// 行全体の境界線を描く
			drawLineBorder(canvas, line, topFlg, bottomFlg);
			lineCount++;
		}
	}

	//------------------------------------------
	// 各種制御
	public void setOnSelectListener(OnSelectListener l) {
		this.mOnSelectListener = l;
	}

	/**
	 * 選択されている状態のセルのインデックスを設定します。
	 * @param index セルのインデックス
	 */
	public void setCurrentCandidateIndex(int index) {
		// The old cursor cell and the new one are both repainted; -1 or an out-of-range index
		// repaints nothing, because getCandidateRect returns null.
		invalidateCell(this.mCurCandIndex);
		this.mCurCandIndex = index;
		invalidateCell(index);
	}

	/**
	 * セルの再描画範囲を指定します。
	 * @param i セルのインデックス
	 */
	private void invalidateCell(int i) {
		Rect r = getCandidateRect(i);
		if (r != null)
			invalidate(r);
	}

	/**
	 * インデックスを指定してセルの位置を取得します。
	 * @param i セルのインデックス
	 * @return セルの位置を示すRect
	 */
	public Rect getCandidateRect(int i) {
		Rect r = null;
		ArrayList<CandidateCell> cells = this.mCells;
		// Returns a new Rect on each call, or null for an index outside the cells.
		if (0 <= i && i < cells.size()) {
			CandidateCell cell = cells.get(i);
			r = new Rect(cell.left, cell.top, cell.right, cell.bottom);
		}
		return r;
	}

	//------------------------------------------
	// 各種設定取得（必須）
	protected abstract int getRowHeight(Resources res);
	/**
	 * The required sizes are read once in init(): the row height of a single-line cell, the
	 * padding on each side of the text, and the text size in pixels.
	 */
	protected abstract int getTextPadding(Resources res);
	protected abstract float getTextSize(Resources res);

	//------------------------------------------
	// 各種設定取得（オプション）
	protected int getLeftPadding(Resources res) {
		return 0;
	}
	protected int getTopPadding(Resources res) {
		return 0;
	}
	protected int getRightPadding(Resources res) {
		return 0;
	}
	protected int getBottomPadding(Resources res) {
		return 0;
	}

	protected int getLinePadding(Resources res) {
		return 0;
	}
	
	protected int getCellPadding(Resources res) {
		return 0;
	}

	//------------------------------------------
	// 描画処理（オプション）
	protected void drawLineBorder(Canvas canvas, CandidatesLine line, boolean ifTopside, boolean ifBottom){};
	/**
	 * Empty hooks for subclasses. Cell borders get ifLeft for a row's first cell and ifRight when
	 * the last cell reaches the view edge; the background hook gets the cell's position within its
	 * row and whether it is pressed.
	 */
	protected void drawCellBorder(Canvas canvas, CandidateCell cell, boolean ifLeft, boolean ifRight){};
	protected void drawCellBackground(Canvas canvas, CandidateCell cell, int cellNo, boolean ifTouched){};

	//------------------------------------------
	public interface OnSelectListener {
		
		/**
		 * Called with the tapped cell's word when a touch lifts inside the cell it went down on.
		 */
		public void onSelect(MmjiWord w);
	}
	
}
