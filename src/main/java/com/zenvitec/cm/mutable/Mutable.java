/*
 * Holds one replaceable reference and delegates equality, hashing and text to the held value, so
 * two holders compare by content.
 */
package com.zenvitec.cm.mutable;

/**
 * 後から変更できる値を保持するクラスです
 */
public class Mutable<T> {
	private T value;
	
	public Mutable() {
		this(null);
	}
	
	public Mutable(T initValue) {
		value = initValue;
	}
	
	public T getValue() {
		return value;
	}
	
	public void setValue(T newValue) {
		value = newValue;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Mutable<?>))
			return false;
		
		Object other = ((Mutable<?>)obj).value;
		if(value == null)
			return other==null;
		else
			return value.equals(other);
	}
	
	
	@Override
	public int hashCode() {
		// The hash follows the current value, so a holder must not be changed while it is stored
		// as a HashMap key or a HashSet element.
		if(value == null)
			return 0;
		return value.hashCode();
	}

	@Override
	public String toString() {
		if(value == null)
			return "(null)";
		else
			return value.toString();
	}

}
