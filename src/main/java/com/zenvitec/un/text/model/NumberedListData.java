/*
 * A mutable counter for numbering list paragraphs. A new instance starts at level 0 with order 1,
 * and each incrementOrder adds one, so after two calls getOrder returns 3.
 */
package com.zenvitec.un.text.model;

/**
 * Counter of one level of a numbered list while the paragraphs are laid out; the order starts at
 * 1 for the first paragraph of the level.
 */
public class NumberedListData {
	/** List level this counter numbers. */
	public int levelForThisList;

	private int _order;

	public NumberedListData() {
		levelForThisList = 0;
		_order = 1;
	}

	/** 1 for the first paragraph, 2 for the next of the same level, and so on. */
	public int getOrder() {
		return _order;
	}

	public void incrementOrder() {
		_order++;
	}
}
