/*
 * Holds one reference that any thread may read or replace. The field is volatile, so a value set
 * inside a block is seen by the thread that reads it afterwards.
 */
package com.zenvitec.sd;

/**
 * A mutable holder, so that blocks can hand a value back to the code that created them.
 * @param <T> type of the held value
 */
public class SdValue<T> {
	private volatile T m_value;

	public SdValue() {
		this(null);
	}

	public SdValue(T value) {
		m_value = value;
	}

	public T getValue() {
		return m_value;
	}

	public void setValue(T value) {
		m_value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(m_value);
	}
}
