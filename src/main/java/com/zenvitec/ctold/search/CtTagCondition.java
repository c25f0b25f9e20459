/*
 * Conditions for one tag: its id and a read-only copy of the property tests that its properties
 * have to satisfy. With no tests, having the tag is enough.
 */
package com.zenvitec.ctold.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * タグ検索条件: タグIDと、そのタグのプロパティが満たすべき条件.
 * プロパティ条件が無いときはタグが付いていれば一致する.
 */
public class CtTagCondition {

	public CtTagCondition(String tagId) {
		// Passing null leads to an empty list in the other constructor.
		this(tagId, null);
	}

	public CtTagCondition(String tagId, List<CtPropertyCondition> propertyConditions) {
		this.tagId = tagId;
		// Null becomes an empty list and anything else is copied, so getPropertyConditions never
		// returns null and never changes afterwards.
		this.propertyConditions = (propertyConditions != null)
				? Collections.unmodifiableList(new ArrayList<CtPropertyCondition>(propertyConditions))
				: Collections.<CtPropertyCondition>emptyList();
	}

	public String getTagId() {
		return tagId;
	}

	public List<CtPropertyCondition> getPropertyConditions() {
		return propertyConditions;
	}

	private final String tagId;
	private final List<CtPropertyCondition> propertyConditions;
}
