/*
 * Holds a boolean, false by default, that can be read and replaced; equals and hashCode follow the
 * current value, so changing it while it is a key in a hash collection makes lookups miss it.
 */
package com.zenvitec.cm.mutable;

/**
 * 後から変更できる boolean 値を保持するクラスです
 */
public class MutableBoolean {
	private boolean value;

	public MutableBoolean() {
		this(false);
	}

	public MutableBoolean(boolean initValue) {
		value = initValue;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean newValue) {
		value = newValue;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof MutableBoolean))
			return false;
		return Boolean.valueOf(value).equals(Boolean.valueOf(((MutableBoolean)obj).value));
	}

	@Override
	public int hashCode() {
		return Boolean.valueOf(value).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
