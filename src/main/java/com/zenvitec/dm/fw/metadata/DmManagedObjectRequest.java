/*
 * Carries one fetch or update request: the driver of the target table, plus filter, sort order and
 * paging settings. Callers fill it through the setters and hand it on; the class does no checking
 * itself.
 */
package com.zenvitec.dm.fw.metadata;

import java.util.ArrayList;

/**
 * 管理オブジェクトの取得・更新要求. 対象テーブルのドライバと検索条件・並び順・範囲を持つ.
 */
public class DmManagedObjectRequest {
	private DmSqlDriver m_sqlDriver;
	private DmPredicate m_predicate;
	private ArrayList<DmSortDescriptor> m_sortDescriptors;
	private int m_fetchBatchSize;
	/**
	 * Offset and limit start at 0, so a fresh request applies neither.
	 */
	private int m_fetchOffset;
	private int m_fetchLimit;
	/**
	 * Sub-entities are included unless a caller turns this off.
	 */
	private boolean m_includesSubentities = true;

	public DmSqlDriver sqlDriver() {
		return m_sqlDriver;
	}

	public void setSqlDriver(DmSqlDriver driver) {
		m_sqlDriver = driver;
	}

	public DmPredicate predicate() {
		return m_predicate;
	}

	public void setPredicate(DmPredicate predicate) {
		m_predicate = predicate;
	}

	public ArrayList<DmSortDescriptor> sortDescriptors() {
		return m_sortDescriptors;
	}

	public void setSortDescriptors(ArrayList<DmSortDescriptor> sortDescriptors) {
		// Stores the caller's list itself, so later edits to that list change this request.
		m_sortDescriptors = sortDescriptors;
	}

	public int fetchBatchSize() {
		return m_fetchBatchSize;
	}

	public void setFetchBatchSize(int size) {
		m_fetchBatchSize = size;
	}

	/** @return 取得開始位置. 0 以下は指定なし */
	public int fetchOffset() {
		return m_fetchOffset;
	}

	public void setFetchOffset(int offset) {
		m_fetchOffset = offset;
	}

	/** @return 取得件数の上限. 0 以下は指定なし */
	public int fetchLimit() {
		return m_fetchLimit;
	}

	public void setFetchLimit(int limit) {
		m_fetchLimit = limit;
	}

	public boolean includesSubentities() {
		return m_includesSubentities;
	}

	public void setIncludesSubentities(boolean includes) {
		m_includesSubentities = includes;
	}
}
