/*
 * Pairs a byte array with an optional MIME type and gives the pair value semantics: equality and
 * hash use both the bytes and the type. The array is stored as given, not copied, so later changes
 * the caller makes to it show through getData and change equality.
 */
package com.zenvitec.cm;

import java.util.Arrays;

/**
 * A block of binary data with its MIME type (null when unknown).
 */
public class Blob {
	private byte[] _data;
	private String _mimeType;

	public Blob(byte[] data, String mimeType) {
		_data = data;
		_mimeType = mimeType;
	}

	public byte[] getData() {
		return _data;
	}

	public String getMimeType() {
		return _mimeType;
	}

	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Blob)) {
			return false;
		}
		Blob other = (Blob) obj;
		// Two null types count as equal; null and non-null do not.
		if (_mimeType == null ? other._mimeType != null : !_mimeType.equals(other._mimeType)) {
			return false;
		}
		return Arrays.equals(_data, other._data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(_data) * 31 + (_mimeType != null ? _mimeType.hashCode() : 0);
	}

	@Override
	public String toString() {
		// A null array prints as 0 bytes.
		return "Blob(" + (_data != null ? _data.length : 0) + " bytes, " + _mimeType + ")";
	}
}
