/*
 * A concrete base class with no-op drag callbacks; because it is a class and not an interface, a
 * subclass can override any subset of them.
 */
package com.zenvitec.ui.cabinet;

/**
 * Receives the drag of a row in a sortable list or grid. Each method has a default that changes
 * nothing, so a listener overrides only the steps it cares about.
 */
public class SimpleDragListener {

	/**
	 * A row is picked up. Returns the position the drag goes on with (normally the same row).
	 */
	public int onStartDrag(int position) {
		return position;
	}

	/**
	 * The dragged row moves over positionTo (-1 when over no row), at x/y in the list's
	 * coordinates. Returns the position of the dragged row from now on: a listener that reorders
	 * rows while dragging returns positionTo, others positionFrom.
	 */
	public int onDuringDrag(int positionFrom, int positionTo, int x, int y) {
		// By default the dragged row keeps its starting position for the whole drag, as if no
		// reordering took place.
		return positionFrom;
	}

	/**
	 * The row is dropped on positionTo (-1 or below when outside every row). Returns true when the
	 * drop changed something.
	 */
	public boolean onStopDrag(int positionFrom, int positionTo, int x, int y) {
		// The false default reports that the drop changed nothing, whatever positions are passed
		// in.
		return false;
	}
}
