/*
 * Immutable sort entry naming a column and its direction; both values are fixed at construction
 * and have no setters.
 */
package com.zenvitec.dm.fw.metadata;

/**
 * 検索結果の並び順 (比較する列名と昇順・降順) を表すクラス
 */
public class DmSortDescriptor {
	private final String m_item;
	private final boolean m_ascending;

	/**
	 * @param item      比較する列名
	 * @param ascending true: 昇順
	 */
	public DmSortDescriptor(String item, boolean ascending) {
		m_item = item;
		m_ascending = ascending;
	}

	/** @return 比較する列名 */
	public String itemForComparing() {
		return m_item;
	}

	/** @return true: 昇順 */
	public boolean isAscending() {
		return m_ascending;
	}
}
