/*
 * Mutable pair of a metadata key and a direction, used to sort search results.
 */
package com.zenvitec.dm.fw.metadata;

/**
 * 検索条件に付ける並び順の指定 (メタデータのキーと昇順・降順)
 */
public class DmSortCondition {
	private String m_sortKey;
	/**
	 * A new condition sorts ascending until set otherwise.
	 */
	private boolean m_ascending = true;

	public String getSortKey() {
		return m_sortKey;
	}

	public void setSortKey(String sortKey) {
		m_sortKey = sortKey;
	}

	public boolean isAscending() {
		return m_ascending;
	}

	public void setAscending(boolean ascending) {
		m_ascending = ascending;
	}
}
