/*
 * Package-private mutable record whose only logic is its field defaults.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.un.draw2.library.utility.id.DrUtId;

/**
 * What DrSelectDirection keeps about one element to select: its id and, for a stroke, the index
 * range on its base stroke, so it can be found again after the stroke was split or merged.
 * The indices stay negative for elements that are not strokes.
 */
class DrSelectInternal {
	DrUtId elementId;
	/**
	 * Doubles, so a range start or end need not be a whole point index.
	 */
	double strokeStartIndex = -1;
	double strokeEndIndex = -1;
	DrUtId baseStrokeId;
}
