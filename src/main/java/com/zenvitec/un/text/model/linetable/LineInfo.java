/*
 * Describes one laid-out line: its box, its baseline, its starting TextPosition and its flags,
 * plus a ColumnTable with one column per text offset from the line start. Position lookups and
 * column lookups go through that table. In horizontal writing the column boxes are moved down by
 * the line's origin.y, so their y values are kept relative to the line.
 */
package com.zenvitec.un.text.model.linetable;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

public class LineInfo {
	
	public PointF origin = new PointF(0, 0);
	public SizeF size = new SizeF( 0, 0 );
	public float baseline;
	public boolean endIsNewLineChar = false;
	public boolean endOfParagraph;
	public TextPosition position = null;
	
	private ColumnTable columnTable;
	
	public ColumnTable getColumnTable() { return columnTable; }
	public StringWithStrokes stringWsReferingParagraphStyle;
	public int swsaIndexReferingParagraphStyle;
	public boolean paragraphTop;
	
	private boolean verticalWriting;
	
	// constructor
	public LineInfo(boolean inVerticalWriting) {
		this.columnTable = new ColumnTable(inVerticalWriting);
		stringWsReferingParagraphStyle = null;
		swsaIndexReferingParagraphStyle = -1;
		paragraphTop = false;
		verticalWriting = inVerticalWriting;
	}
	
	public ParagraphStyle getParagraphStyle() {
		if( stringWsReferingParagraphStyle != null ) {
			return stringWsReferingParagraphStyle.getParagraphStyle();
		}
		else {
			return null;
		}
	}

	public RectF getRectOfTextPosition( TextPosition pos, ITextInput textInput) {
		// The text offset from the line's start becomes the column index, so a position at the
		// line end maps to the line-end segment.
		int columnIndex = textInput.offsetFromPosition(this.position, pos);
		RectF colRect = columnTable.getRectOfColumnAt(columnIndex);
				
		if( verticalWriting ) {
			// A line-end box has no thickness across the line, so any thickness under 1 is filled
			// from the line size: width in vertical writing, height in horizontal.
			if( colRect.width() < 1.0f ) {
				RectUtils.setWidth( colRect, size.width );
			}		
		}
		else {
			colRect.offset( 0, origin.y );
			if( colRect.height() < 1.0f ) {
				RectUtils.setHeight( colRect, size.height );
			}
		}
		
		return colRect;
	}
	
	public RectF getRectOfColumnAt( int columnIndex ) {
		RectF colRect = columnTable.getRectOfColumnAt( columnIndex );
		if( !verticalWriting ) {
			colRect.offset( 0, origin.y );
		}
		return 	colRect;
	}

	public int getColumnOfXpos( float xpos ) {
		return columnTable.getColumnOfXpos( xpos );
	}

	public int getColumnCount() {
		return columnTable.getColumnCount();
	}
	
	public RectF getLineRect() {
		return RectUtils.Rect( origin, size );
	}
	
	/**
	 * Moves the line and every one of its columns together so that their boxes stay aligned.
	 */
	public void translateX( float dx ) {
		origin.x += dx;
		columnTable.translateX( dx );
	}
}
