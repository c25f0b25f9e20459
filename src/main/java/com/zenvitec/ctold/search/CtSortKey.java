/*
 * Immutable pair of a property name and a direction. A CtSortCondition compares its keys in list
 * order.
 */
package com.zenvitec.ctold.search;

/**
 * ソートキー: プロパティ名と昇順/降順.
 */
public class CtSortKey {

	public CtSortKey(String key, boolean ascending) {
		this.key = key;
		this.ascending = ascending;
	}

	/**
	 * The property name to sort by.
	 */
	public String getKey() {
		return key;
	}

	public boolean isAscending() {
		return ascending;
	}

	private final String key;
	private final boolean ascending;
}
