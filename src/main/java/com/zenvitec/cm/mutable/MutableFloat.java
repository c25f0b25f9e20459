/*
 * Holds a float, 0 by default, that can be read and replaced; equality and hash use the boxed
 * Float rules.
 */
package com.zenvitec.cm.mutable;

/**
 * 後から変更できる float 値を保持するクラスです
 */
public class MutableFloat {
	private float value;

	public MutableFloat() {
		this(0f);
	}

	public MutableFloat(float initValue) {
		value = initValue;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float newValue) {
		value = newValue;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof MutableFloat))
			return false;
		// Float.equals makes NaN equal to NaN and treats 0.0 and -0.0 as different.
		return Float.valueOf(value).equals(Float.valueOf(((MutableFloat)obj).value));
	}

	@Override
	public int hashCode() {
		return Float.valueOf(value).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
