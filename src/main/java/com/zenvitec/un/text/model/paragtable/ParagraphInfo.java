/*
 * Maps a paragraph, stored as a start and end line location (line-table index plus line number in
 * that table), back to a text range. getParagraphRange turns the start line's position into the
 * range start. It takes the position just past the end line as the range end, and can then step
 * that end back over the paragraph's newline. The paragraph style is read through the
 * StringWithStrokes it shares with its lines.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.List;
import java.util.Objects;

public class ParagraphInfo {
	/**
	 * Orders locations first by line-table index, then by line number, so a location in an earlier
	 * table sorts first whatever its line number.
	 */
	static public class LineLocation implements Comparable<LineLocation>{
		static public final int LINETABLEINDEX_TEMPORARY = 0;
		
		public int lineTableIndex;
		public int lineNo;
		public LineLocation(int ltIndex, int lineNo){
			this.lineTableIndex = ltIndex;
			this.lineNo = lineNo;
		}

		@Override
		public int compareTo(LineLocation another) {
			Objects.requireNonNull(another);

			if( lineTableIndex < another.lineTableIndex ){
				return -1;
			}else if( lineTableIndex == another.lineTableIndex ){
				if( lineNo < another.lineNo ){
					return -1;
				}else if( lineNo == another.lineNo ){
					return 0;
				}else{
					return 1;
				}
			}else{
				return 1;
			}
		}
	}
	
	//	同じ段落は同じstringWsを参照しているInfoを持つ
	public StringWithStrokes stringWsReferingParagraphStyle;

	public LineLocation startLine;
	public LineLocation endLine;

	public ParagraphInfo(){
		// Both locations start as (-1, -1), meaning unset, until a creator assigns real lines.
		startLine = new LineLocation(-1,-1);
		endLine = new LineLocation(-1,-1);
	}
	
	public ParagraphStyle getParagraphStyle(){
		// Null when no StringWithStrokes is attached, otherwise that string's own style, so every
		// paragraph sharing the string sees the same style.
		return stringWsReferingParagraphStyle != null ? stringWsReferingParagraphStyle.getParagraphStyle() : null;
	}

	/**
	 * @param stringWsArray 改行コードを除く場合の終端位置の計算に使う
	 * @param includingNewLineCode trueの場合は、改行コード位置まで含める
	 * @return paragraph の範囲
	 */
	public TextRange getParagraphRange(List<LineTable> lineTableArray, boolean includingNewLineCode, StringWithStrokesArray stringWsArray) {
		
		LineInfo		startLineInfo	= lineTableArray.get(startLine.lineTableIndex).getLineInfoAtIndex(startLine.lineNo);
		LineInfo		endLineInfo		= null;
		LineTable		lineTable		= lineTableArray.get(endLine.lineTableIndex);
		TextPosition	endTextPosition	= null;
		
		if ((endLine.lineNo + 1) < lineTable.getLineCount()) {
			// The end line is not the last one in this line table.
			LineInfo nextLineInfo = lineTable.getLineInfoAtIndex(endLine.lineNo + 1);
			endTextPosition	= new TextPosition(nextLineInfo.position);
			if (!includingNewLineCode) {
				endLineInfo		= lineTable.getLineInfoAtIndex(endLine.lineNo);
			}
		} else {
			if (!includingNewLineCode) {
				endLineInfo		= lineTable.getLineInfoAtIndex(endLine.lineNo);
			}
			// The end line is the last one in this line table.
			if ((startLine.lineTableIndex + 1) < lineTableArray.size()) {
				// The current line table is not the last one of line tables
				LineTable nextLineTable = lineTableArray.get(endLine.lineTableIndex + 1);
				LineInfo nextLineInfo = nextLineTable.getLineInfoAtIndex(0);
				endTextPosition	= new TextPosition(nextLineInfo.position);
			} else {
				// The current line table is the last one of line tables
				// 最後の行の終末位置を最後に持ってくる
				LineInfo lastLineInfo = lineTableArray.get(endLine.lineTableIndex).getLastLineInfo();
				// Past the last line of the last table the end becomes (swsaOffset + 1, 0), the
				// start of the next string-array entry.
				endTextPosition	= new TextPosition(lastLineInfo.position.swsaOffset + 1, 0);
			}
		}
		
		// endLineInfo is set only when includingNewLineCode is false, and the && stops evaluation
		// before it is read otherwise.
		if (!includingNewLineCode && endLineInfo.endIsNewLineChar) {
			// Backing up one character drops the newline. From (4, 3) the end becomes (4, 2),
			// while from (4, 0) it wraps to entry 3 at offset length(3) - 1.
			if (0 != endTextPosition.textOffset) {
				endTextPosition.textOffset--;
			} else {
				endTextPosition.swsaOffset--;
				endTextPosition.textOffset = stringWsArray.textsAtIndex(endTextPosition.swsaOffset).getLength() - 1;
			}
		}
		
		TextRange paragraphRange = new TextRange(startLineInfo.position, endTextPosition);
		
		return paragraphRange;
	}
}
