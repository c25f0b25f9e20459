/*
 * Keeps a line's columns in order and answers geometry queries along the writing axis, using x and
 * width for horizontal writing and y and height for vertical. Columns are added and removed only
 * at the end, and callers fill in each returned box. Both lookups can point past the last column:
 * a rectangle there becomes a zero-length line-end box, and a hit test there returns the count
 * plus one.
 */
package com.zenvitec.un.text.model.linetable;

import android.graphics.RectF;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.RectUtils;

import java.util.ArrayList;
import java.util.List;

public class ColumnTable {
	private static final int INITARRAY_NUM = 80;
	private boolean verticalWriting;
	private List<ColumnInfo> columnInfoArray;

	public ColumnTable( boolean inVerticalWriting ) {
		this.verticalWriting = inVerticalWriting;
		columnInfoArray = new ArrayList<ColumnInfo>(INITARRAY_NUM);
	}

	public int getColumnCount() {
		return columnInfoArray.size();
	}
	
	public ColumnInfo addColumnInfoToLast() {
		ColumnInfo columnInfo = new ColumnInfo();
		columnInfoArray.add( columnInfo );
		return columnInfo;
	}

	public ColumnInfo removeLastColumnInfo() {
		return columnInfoArray.remove( columnInfoArray.size() - 1 );
	}
	
	public ColumnInfo getColumnInfo(final int columnIndex) {
		return columnInfoArray.get( columnIndex );
	}
	
	public RectF getRectOfColumnAt(final int columnIndex) {
		RectF columnRect;
		// Any index at or past the count is treated as the line-end segment, and a table with no
		// columns gives an empty RectF.
		if (columnIndex < columnInfoArray.size()) {
			ColumnInfo columnInfo = columnInfoArray.get(columnIndex);
			columnRect = RectUtils.Rect(columnInfo.origin, columnInfo.size);
		} else { // for line-end segment
			if (columnInfoArray.size() > 0) { // not null line
				ColumnInfo lastColumn = ListUtils.getLast(columnInfoArray);
				columnRect = lineEndColumnRect(lastColumn);
			} else {
				columnRect = new RectF();
			}
		}
		return columnRect;
	}
	
	private RectF lineEndColumnRect (ColumnInfo lastColumn){
		RectF superRect;
		// The line-end box starts where the last column ends along the writing axis, has zero
		// length along it and keeps the last column's thickness across it.
		if (verticalWriting) {
			superRect = RectUtils.RectBySize(lastColumn.origin.x, lastColumn.origin.y + lastColumn.size.height, lastColumn.size.width, 0.0);
		} else {
			superRect = RectUtils.RectBySize(lastColumn.origin.x + lastColumn.size.width, lastColumn.origin.y, 0.0, lastColumn.size.height);
		}
		return superRect;
	}
	
	public int getColumnOfXpos(float atXpos) { // :atXpos is  x(horizontalWriting) or y(verticalWriting).
		ColumnInfo columnInfo = ListUtils.getFirst(columnInfoArray);
		// Scans from column 1 and stops at the first column whose predecessor's midpoint lies
		// beyond the position, then returns that index minus one. With three columns 10 wide at x
		// 0, 10 and 20, position 12 stops at index 2 and returns 1. Position 22 runs off the end
		// and returns 2. Position 27 is past the last midpoint of 25 and returns 4. An empty table
		// returns 0.
		int columnIndex = 1;
		while (columnIndex < columnInfoArray.size()) {
			columnInfo = columnInfoArray.get(columnIndex);
			ColumnInfo beforeColumn = columnInfoArray.get(columnIndex - 1);
			if (verticalWriting) {
				float searchPoint = beforeColumn.origin.y + beforeColumn.size.height / 2;
				if (searchPoint > atXpos) {
					break;
				}
			} else {
				float searchPoint = beforeColumn.origin.x + beforeColumn.size.width / 2;
				if (searchPoint > atXpos) {
					break;
				}
			}
			columnIndex++;
		}
		if (columnIndex == columnInfoArray.size()) {
			//checking line end segment
			if (verticalWriting) {
				if (columnInfo!= null && columnInfo.origin.y + columnInfo.size.height / 2 < atXpos) {
					columnIndex = columnInfoArray.size() + 2;
				}
			} else {
				if (columnInfo != null && columnInfo.origin.x + columnInfo.size.width / 2 < atXpos) {
					columnIndex = columnInfoArray.size() + 2;
				}
			}
		}
		return columnIndex - 1;
	}
	
	public void translateX( float dx ) {
		int columnInfoNum = columnInfoArray.size();
		for( int i = 0; i < columnInfoNum; i++ ) {
			ColumnInfo columnInfo = columnInfoArray.get( i );
			columnInfo.translateX( dx );
		}
	}
}
