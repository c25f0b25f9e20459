/*
 * Holds a char, '\0' by default, that can be read and replaced; equals compares the current values
 * of two MutableChar objects and is false for null or any other type.
 */
package com.zenvitec.cm.mutable;

/**
 * 後から変更できる char 値を保持するクラスです
 */
public class MutableChar {
	private char value;

	public MutableChar() {
		this('\0');
	}

	public MutableChar(char initValue) {
		value = initValue;
	}

	public char getValue() {
		return value;
	}

	public void setValue(char newValue) {
		value = newValue;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof MutableChar))
			return false;
		return Character.valueOf(value).equals(Character.valueOf(((MutableChar)obj).value));
	}

	@Override
	public int hashCode() {
		return Character.valueOf(value).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
