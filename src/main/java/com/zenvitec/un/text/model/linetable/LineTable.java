/*
 * Holds the laid-out lines in document order and maps between TextPositions, line indexes and view
 * coordinates. Almost every accessor first asks the delegate to rebuild when needsReconstruct is
 * set and isRemaking is not, so calls made while isRemaking is true never trigger a rebuild. Lines
 * are found by comparing against the start of the next line, scanning from index 1, and a miss
 * falls back to the last line. Vertical writing swaps the axes and treats later lines as lying
 * further to the left.
 */
package com.zenvitec.un.text.model.linetable;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.TextPosition;

import java.util.ArrayList;
import java.util.List;

public class LineTable {

	private static final int INITARRAY_NUM = 10;
	
	public boolean verticalWriting;
	/**
	 * isRemaking suppresses the lazy rebuild everywhere. This class never resets needsReconstruct
	 * after the constructor, so only outside code clears it.
	 */
	public boolean isRemaking = false;
	public boolean needsReconstruct;
	public ILineTableDelegate delegate;
	
	/**
	 * Final so the getter always hands out the same instance; the setter copies values into it
	 * rather than keeping the caller's RectF.
	 */
	private final RectF viewRectForLineTableMaking;
	private List<LineInfo> lineInfoArray;
	
	// constructor
	public LineTable() {
		viewRectForLineTableMaking = new RectF();
		lineInfoArray = new ArrayList<LineInfo>(INITARRAY_NUM);
		
		needsReconstruct = false;
		isRemaking = false;
		this.delegate = null;
		this.verticalWriting = false;
	}
	
	public int getLineCount() {
		if( !isRemaking ) {
			if(needsReconstruct){
				if(this.delegate!=null) this.delegate.reconstructLineTable();
			}
		}
		return this.lineInfoArray.size();
	}
	
//	getter / setter
	public RectF getViewRectForLineTableMaking() { 
		if(!isRemaking){
			if(needsReconstruct){
				if(this.delegate!=null) this.delegate.reconstructLineTable();
			}
		}
		return viewRectForLineTableMaking; 
	}
	public void setViewRectForLineTableMaking(RectF value) {
		viewRectForLineTableMaking.set(value);
	}

//  member func
	public LineInfo addLineInfoToLast () {
		
		if(!isRemaking){
			if(needsReconstruct){
				if(this.delegate!=null) this.delegate.reconstructLineTable();
			}

		}
		
		LineInfo lineInfo = new LineInfo(verticalWriting);
		lineInfoArray.add(lineInfo);
		return lineInfo;
	}

	//  member func
	public LineInfo getLineInfoAtIndex (int lineIndex) {
		
		if(!isRemaking){
			if(needsReconstruct){
				if(this.delegate!=null) this.delegate.reconstructLineTable();
			}
		}
		
		return lineInfoArray.get(lineIndex); 
	}
	public LineInfo getLineInfoGetterAtIndex (int lineIndex) {
		return getLineInfoAtIndex(lineIndex);
	}
	
	
	// getter
	public LineInfo getLineInfoAtPosition (final TextPosition pos) {
		return getLineInfoAtIndex( getLineIndex(pos) );
	}
	
	public LineInfo getLastLineInfo() {
		if( !isRemaking ) {
			if( needsReconstruct ) {
				if( delegate != null ) delegate.reconstructLineTable();
			}
		}
		return ListUtils.getLast(lineInfoArray);
	}
	
	public void removeLineInRange(final Range range) {
		if( !isRemaking ) {
			if( needsReconstruct ) {
				if( delegate != null ) delegate.reconstructLineTable();
			}
		}
		ListUtils.removeRange(lineInfoArray, range);
	}
	
	public RectF getRectOfTextPosition (final TextPosition pos, ITextInput textInput) {
		if(!isRemaking){
			if(needsReconstruct){
				if(this.delegate!=null) this.delegate.reconstructLineTable();
			}
		}
		boolean foundLineToLayout = false;
		RectF posRect = null;
		int lineInfoIndex = 1;
		while( lineInfoIndex < lineInfoArray.size() ) {
			LineInfo refLineInfo2 = lineInfoArray.get(lineInfoIndex);
			TextPosition refLineInfo2Pos = refLineInfo2.position;

			int diffBSL = pos.compareTo(refLineInfo2Pos); 
			
			if (-1 == diffBSL) {
				foundLineToLayout = true;
				LineInfo lineInfo = lineInfoArray.get(lineInfoIndex-1);
				posRect = lineInfo.getRectOfTextPosition(pos,textInput);
				break;
			}
			// A position equal to the next line's start but flagged lineEndPosition is a caret
			// after the previous line's last column. It is drawn by pushing that column rect's
			// leading edge forward by the rect's own length.
			if (0 == diffBSL && pos.lineEndPosition) { // on textPosition on next other line start ?
				LineInfo lineInfo = lineInfoArray.get(lineInfoIndex-1);
				int columnIndex = lineInfo.getColumnCount() - 1;
				RectF columnRect = lineInfo.getRectOfColumnAt(columnIndex); // get Rectangle of index
				if( verticalWriting ) {
					columnRect.top += columnRect.height(); // next Rectangle on column
				} else {
					columnRect.left += columnRect.width(); // next Rectangle on column
				}
				foundLineToLayout = true;
				posRect = columnRect;
				break;
			}
			lineInfoIndex++;
		}
		
		// No later line starts after pos, so pos lies on the last line or beyond it; an empty
		// table gives an empty RectF.
		if (foundLineToLayout == false) { // check last lineInfo.
			if (lineInfoArray.size() > 0) {
				LineInfo lineInfo = ListUtils.getLast(lineInfoArray);
				// This is the position just past the last column; if it is still after pos, the
				// normal column lookup applies.
				TextPosition lineInfoPos = textInput.positionFromPosition(lineInfo.position, lineInfo.getColumnCount());
				int diffBSL = lineInfoPos.compareTo(pos);
				
				if( 1 == diffBSL ) {
					posRect = lineInfo.getRectOfTextPosition(pos,textInput);
				} else {
					// Otherwise the line-end segment is used. A zero left or top is replaced by
					// the line origin, except in vertical writing on a line that has columns, and
					// zero thickness comes from the line size. An empty horizontal last line
					// therefore yields a zero-width box at its origin with the line's height.
					int columnIndex = lineInfo.getColumnCount();
					posRect = lineInfo.getRectOfColumnAt(columnIndex);
					
					if( ( verticalWriting && 0 != columnIndex ) || ( posRect.left != 0 )) {
					} else {
						RectUtils.setLeft(posRect, lineInfo.origin.x);
					}

					if( ( verticalWriting && 0 != columnIndex ) || ( posRect.top != 0 )) {
					} else {
						RectUtils.setTop(posRect, lineInfo.origin.y);
					}

					if( verticalWriting ) {
						if( posRect.width() == 0 ) {
							RectUtils.setWidth(posRect, lineInfo.size.width);
						}
					} else {
						if( posRect.height() == 0 ) {
							RectUtils.setHeight(posRect, lineInfo.size.height);
						}
					}
				} 
			} else {
				posRect = new RectF();
			}
		}
		return posRect;
	}

	
	public int getLineIndex( final TextPosition pos )  {
		if(!isRemaking){
			if(needsReconstruct){
				if(this.delegate!=null) this.delegate.reconstructLineTable();
			}
		}
		
		// Uses the same scan as getRectOfTextPosition: the result is the line before the first
		// later-starting line, or before an equal start when lineEndPosition is set. With no match
		// it returns the last index, or 0 for an empty table.
		int lineIndex = 1;
		boolean foundLineInfo = false;
		while( lineIndex < lineInfoArray.size() ) {
			LineInfo lineInfo2 = lineInfoArray.get(lineIndex);
			int diffBSL = pos.compareTo(lineInfo2.position);
			if( -1 == diffBSL ) {
				foundLineInfo = true;
				lineIndex--;
				break;
			}
			if( 0 == diffBSL && pos.lineEndPosition) {
				foundLineInfo = true;
				lineIndex--;
				break;
			}
			lineIndex++;
		}
		if (foundLineInfo == false) { // check last lineInfo.
			if (lineInfoArray.size() > 0) {
				lineIndex = lineInfoArray.size() - 1;
			} else {
				lineIndex = 0;
			}
		}
		return lineIndex;
	}
		
	public int getLineIndexForVertical(float verticalPos){
		if(!isRemaking){
			if(needsReconstruct){
				if(this.delegate!=null) this.delegate.reconstructLineTable();
			}
		}
		
		// Horizontal writing picks the line before the first line whose top is below verticalPos.
		// Vertical writing picks the line before the first line whose right edge lies left of it.
		// With no match the last index is returned, so one line gives 0 and an empty table gives
		// -1.
		int currentLineIndex = 1;
		while( currentLineIndex < lineInfoArray.size() ) {
			LineInfo lineInfo = lineInfoArray.get(currentLineIndex);
			if( verticalWriting ) {
			
				// 1st attempt: y, origin.x, size.width, 
				if( lineInfo.origin.x + lineInfo.size.width < verticalPos ) {
					--currentLineIndex;
					break;
				}
			}
			else {
				if( lineInfo.origin.y > verticalPos ) {
					--currentLineIndex;
					break;
				}
			}
			currentLineIndex++;
		}
		if( currentLineIndex >= lineInfoArray.size() ) {
			currentLineIndex = lineInfoArray.size() - 1;
		}
		return currentLineIndex;
	}
	
	
	public TextPosition getPositionForHorizontal(int pos_lineIndex, float horizontalPos, ITextInput textInput){
		LineInfo lineInfo = getLineInfoAtIndex(pos_lineIndex);
		PointF position;
		// Builds a point at the chosen line's origin across the writing axis and at horizontalPos
		// along it. The general hit test then finds the line again from that point instead of
		// using pos_lineIndex directly.
		if( verticalWriting ) {
			// 1st attempt: x axis, same as line.origin.x,  first value of line.  
			position = new PointF(lineInfo.origin.x, horizontalPos);
			
			return getTextPositionOfPosition(position, textInput);
		}
		else {
			// 2nd attempt: y axis, same as line.origin.y,  first value of line.  
			position = new PointF(horizontalPos, lineInfo.origin.y);
			return getTextPositionOfPosition(position, textInput);
		}
	}
	
	public TextPosition getTextPositionOfPosition(PointF position, ITextInput textInput) {
		if(!isRemaking){
			if(needsReconstruct){
				if(this.delegate!=null) this.delegate.reconstructLineTable();
			}
		}

		TextPosition aTextPosition;
		int currentLineIndex = 1;
		aTextPosition = null;
		// Uses the same line search as getLineIndexForVertical, applied to the point; the found
		// line's columns are then hit-tested along the other axis.
		while( currentLineIndex < lineInfoArray.size() ) {
			LineInfo lineInfo2 = lineInfoArray.get(currentLineIndex);

			if( verticalWriting ) {
				// 1st attempt: y, origin.x, size.width, 
				if( lineInfo2.origin.x + lineInfo2.size.width < position.x ) {

					LineInfo lineInfo1 = lineInfoArray.get(currentLineIndex-1);
					int colIndex = lineInfo1.getColumnOfXpos(position.y);
					
					// An index above the count means the point is past the last midpoint. On a
					// line ending in a newline the position stays before that newline. Otherwise
					// it goes after the last column with lineEndPosition set, so
					// getRectOfTextPosition draws it at this line's end. getColumnOfXpos returns
					// the count only for a line with no columns.
					if(lineInfo1.getColumnCount() < colIndex){
						// case right side of empty area, nothing selected.
						if(lineInfo1.endIsNewLineChar) {
							aTextPosition = textInput.positionFromPosition(lineInfo1.position,lineInfo1.getColumnCount()-1);
						}
						// case right side of empty area, last
						else {
							aTextPosition = textInput.positionFromPosition(lineInfo1.position,lineInfo1.getColumnCount());
							aTextPosition.lineEndPosition = true;
						}
					} else if(lineInfo1.getColumnCount() == colIndex){
						// case left side of empty area
						aTextPosition = textInput.positionFromPosition(lineInfo1.position,lineInfo1.getColumnCount()-1);
					} else {
						// other case
						aTextPosition = textInput.positionFromPosition(lineInfo1.position,colIndex);
					}
					
					break;
				}
				
			}
			else {
				// 1st attempt: y, origin.y, size.height, 
				if( lineInfo2.origin.y > position.y ) {

					LineInfo lineInfo1 = lineInfoArray.get(currentLineIndex-1);
					int colIndex = lineInfo1.getColumnOfXpos(position.x);
					
					// Handles the same three cases as the vertical branch, with x running along
					// the line.
					if(lineInfo1.getColumnCount() < colIndex){
						// case right side of empty area, nothing selected.
						if(lineInfo1.endIsNewLineChar) {
							aTextPosition = textInput.positionFromPosition(lineInfo1.position,lineInfo1.getColumnCount()-1);
						}
						// case right side of empty area, last
						else {
							aTextPosition = textInput.positionFromPosition(lineInfo1.position,lineInfo1.getColumnCount());
							aTextPosition.lineEndPosition = true;
						}
					} else if(lineInfo1.getColumnCount() == colIndex){
						// case left side of empty area
						aTextPosition = textInput.positionFromPosition(lineInfo1.position,lineInfo1.getColumnCount()-1);
					} else {
						// other case
						aTextPosition = textInput.positionFromPosition(lineInfo1.position,colIndex);
					}

					break;
				}
			}
			currentLineIndex++;
		}

		//  if aTextPosition is null ( indicate not find any line ), try to get last line. 
		if( aTextPosition == null ) {
			// No later line lay beyond the point. If the point is right of the last line's origin
			// (vertical) or not below its bottom (horizontal), that line's columns are hit-tested
			// with the raw index; otherwise the result is the end of the document.
			LineInfo lastLine = getLastLineInfo();
			if( verticalWriting ) {
				// case right side on paper
				if( lastLine != null && lastLine.origin.x <= position.x ) {
					int colIndex = lastLine.getColumnOfXpos(position.y);
					aTextPosition = textInput.positionFromPosition(lastLine.position,colIndex);
				}
				else {
					aTextPosition = textInput.endOfDocument();
				}
			}
			else {
				// case below side on paper
				if( lastLine != null && lastLine.origin.y + lastLine.size.height >= position.y ) {
					int colIndex = lastLine.getColumnOfXpos(position.x);
					aTextPosition = textInput.positionFromPosition(lastLine.position,colIndex);
				}
				else {
					aTextPosition = textInput.endOfDocument();
				}
			}
		}
		return aTextPosition;
	}
	
	
	public void translateX( float dx ) {
		viewRectForLineTableMaking.offset( dx, 0 );
		// Reading through the accessors runs any pending rebuild first, so the shift lands on the
		// rebuilt lines, and the view rect moves with them.
		int lineInfoNum = getLineCount();
		for( int i=0; i<lineInfoNum; ++i) {
			LineInfo lineInfo = getLineInfoAtIndex(i);
			lineInfo.translateX( dx );
		}
	}

}
