/*
 * Declares the tap callback and a shared Nil listener that ignores taps. Nil can be used in place
 * of null, so callers need no null check.
 */
package com.zenvitec.df.sprite;

// --------------------------------------------------------------------------------
// TapListener
// --------------------------------------------------------------------------------

// タップのリスナです。
public interface TapListener {

	// Nil
	//
	// tap の nil オブジェクト。
	static final TapListener Nil = new TapListener() {

		@Override
		public void tap(TouchEvent event) {
		}

	};

	// tap
	public void tap(TouchEvent event);

}
