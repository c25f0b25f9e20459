/*
 * Reversed view built on AbstractList, which derives iteration from get and size.
 */
package com.zenvitec.un.draw2.library.utility;

import java.util.AbstractList;
import java.util.List;

/**
 * Read-only view of a list in reverse order, backed by the list itself (no copy), so changes to
 * the list show through.
 */
class ReversedListGenerator<T> extends AbstractList<T> {

	private final List<T> m_list;

	ReversedListGenerator(final List<T> list) {
		m_list = list;
	}

	@Override
	public T get(int index) {
		// Maps index i to size-1-i: for size 4, index 0 reads element 3 and index 3 reads element
		// 0.
		return m_list.get(m_list.size() - 1 - index);
	}

	@Override
	public int size() {
		return m_list.size();
	}
}
