/*
 * Declares four callbacks for the stages of a long press. Nil is a shared implementation of all
 * four.
 */
package com.zenvitec.df.sprite;

// --------------------------------------------------------------------------------
// LongPressListener
// --------------------------------------------------------------------------------

// リスナです。
public interface LongPressListener {

	// Nil
	//
	// long press の nil オブジェクト。
	static final LongPressListener Nil = new LongPressListener() {

		// Each Nil callback ignores its event, so a holder can keep Nil instead of null and call
		// it without checks.
		@Override
		public void longPressStart(TouchEvent event) {
		}

		@Override
		public void longPressMove(TouchEvent event) {
		}

		@Override
		public void longPressCancel(TouchEvent event) {
		}

		@Override
		public void longPressEnd(TouchEvent event) {
		}

	};

	// longPressStart
	public void longPressStart(TouchEvent event);

	// longPressMove
	public void longPressMove(TouchEvent event);

	// longPressCancel
	public void longPressCancel(TouchEvent event);

	// longPressEnd
	public void longPressEnd(TouchEvent event);

}
