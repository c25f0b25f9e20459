/*
 * Search condition built by chaining its add methods. A search has at most one tag condition and
 * one sort condition per tag id, each kept in insertion order. The getters return read-only views
 * of the live maps.
 */
package com.zenvitec.ctold.search;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 検索条件: タグIDごとのタグ条件 (すべて満たすものが一致) と、タグIDごとのソート条件.
 */
public class CtSearchCondition {

	public CtSearchCondition() {
		// LinkedHashMap keeps the order in which tag ids were first added, and replacing an entry
		// keeps its original position.
		this.tagConditions = new LinkedHashMap<String, CtTagCondition>();
		this.sortConditions = new LinkedHashMap<String, CtSortCondition>();
	}

	/**
	 * Adds or replaces the condition for its tag id.
	 */
	public CtSearchCondition addTagCondition(CtTagCondition tagCondition) {
		// A second condition for the same tag id replaces the first, so several tests on one tag
		// have to go into one CtTagCondition.
		tagConditions.put(tagCondition.getTagId(), tagCondition);
		return this;
	}

	/**
	 * Adds or replaces the sort condition for its tag id.
	 */
	public CtSearchCondition addSortCondition(CtSortCondition sortCondition) {
		sortConditions.put(sortCondition.getTagId(), sortCondition);
		return this;
	}

	/**
	 * Tag conditions keyed by tag id, in the order they were added.
	 */
	public Map<String, CtTagCondition> getTagConditions() {
		// The view is live, so conditions added later show through it, but it cannot be changed by
		// callers.
		return Collections.unmodifiableMap(tagConditions);
	}

	/**
	 * Sort conditions keyed by tag id.
	 */
	public Map<String, CtSortCondition> getSortConditions() {
		return Collections.unmodifiableMap(sortConditions);
	}

	private final Map<String, CtTagCondition> tagConditions;
	private final Map<String, CtSortCondition> sortConditions;
}
