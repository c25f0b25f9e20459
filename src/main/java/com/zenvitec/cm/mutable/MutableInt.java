/*
 * Holds an int, 0 by default, that can be read and replaced; hashCode is the value itself, and
 * equals compares values and is false for null or other types.
 */
package com.zenvitec.cm.mutable;

/**
 * 後から変更できる int 値を保持するクラスです
 */
public class MutableInt {
	private int value;

	public MutableInt() {
		this(0);
	}

	public MutableInt(int initValue) {
		value = initValue;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int newValue) {
		value = newValue;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof MutableInt))
			return false;
		return Integer.valueOf(value).equals(Integer.valueOf(((MutableInt)obj).value));
	}

	@Override
	public int hashCode() {
		return Integer.valueOf(value).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
