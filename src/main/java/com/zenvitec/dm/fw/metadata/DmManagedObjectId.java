/*
 * Wraps an entityId string as a value object whose equality and hash follow the string, so it can
 * key maps and sets.
 */
package com.zenvitec.dm.fw.metadata;

/**
 * 管理オブジェクトの ID (entityId) を表すクラス
 */
public class DmManagedObjectId {
	private final String m_id;

	public DmManagedObjectId(String id) {
		m_id = id;
	}

	/**
	 * @return entityId
	 */
	public String id() {
		return m_id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DmManagedObjectId)) {
			return false;
		}
		String other = ((DmManagedObjectId) o).m_id;
		// Two ids that both hold null are equal, and the hash of 0 keeps that consistent.
		return m_id == null ? other == null : m_id.equals(other);
	}

	@Override
	public int hashCode() {
		return m_id == null ? 0 : m_id.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(m_id);
	}
}
