/*
 * Read-only snapshot of a search: the matched object references in the order given, plus the
 * condition that produced them. The list is copied on construction, while the condition is kept by
 * reference.
 */
package com.zenvitec.ctold.search;

import com.zenvitec.ctold.object.CtObjectReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 検索結果: 一致したオブジェクトの参照 (ソート済み) と、その検索条件.
 */
public class CtSearchResult {

	public CtSearchResult(List<CtObjectReference> objectReferences, CtSearchCondition searchCondition) {
		// Copying protects against later changes to the caller's list. A null list throws here
		// through the ArrayList constructor.
		this.objectReferences = Collections.unmodifiableList(new ArrayList<CtObjectReference>(objectReferences));
		// Not copied, so tag or sort conditions added to the condition afterwards are visible
		// through getSearchCondition.
		this.searchCondition = searchCondition;
	}

	public List<CtObjectReference> getObjectReferences() {
		return objectReferences;
	}

	public CtSearchCondition getSearchCondition() {
		return searchCondition;
	}

	public int size() {
		return objectReferences.size();
	}

	private final List<CtObjectReference> objectReferences;
	private final CtSearchCondition searchCondition;
}
