/*
 * Describes one laid-out line as an ordered list of Range runs and derives its start and span from
 * the first and last runs.
 */
package com.zenvitec.un.text.model;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;

import java.util.ArrayList;
import java.util.List;

public class TextLine {
	public List<Range> runs;

	public int getLocation() {
		int location = -1;
		if (0 < runs.size()) {
			location = runs.get(0).location;
		}
		return location;
	}

	public int getLength() {
		int length = 0;
		if (0 < runs.size()) {
			Range r = ListUtils.getLast(runs);
			// Span runs from the first run's start to the last run's end, so runs 5+3 and 8+4 give
			// 8+4-5 = 7; an empty line gives 0 here and -1 from getLocation.
			length = r.location + ListUtils.getLast(runs).length - runs.get(0).location;
		}
		return length;
	}

	public int getRunCount() {
		return this.runs.size();
	}

	private boolean verticalWriting;

	public boolean isVerticalWriting() {
		return verticalWriting;
	}

	public TextLine(boolean verticalWriting) {
		this.verticalWriting = verticalWriting;
		runs = new ArrayList<Range>();
	}
}
