/*
 * Sort order for one tag, as a tag id and a fixed list of CtSortKey compared first to last. The
 * list is copied and read-only.
 */
package com.zenvitec.ctold.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 1つのタグについてのソート条件: 先頭から順に比べるソートキーの並び.
 */
public class CtSortCondition {

	public CtSortCondition(String tagId, List<CtSortKey> sortKeys) {
		this.tagId = tagId;
		// A null list becomes an empty list, so getSortKeys never returns null.
		this.sortKeys = (sortKeys != null)
				? Collections.unmodifiableList(new ArrayList<CtSortKey>(sortKeys))
				: Collections.<CtSortKey>emptyList();
	}

	public String getTagId() {
		return tagId;
	}

	public List<CtSortKey> getSortKeys() {
		return sortKeys;
	}

	private final String tagId;
	private final List<CtSortKey> sortKeys;
}
