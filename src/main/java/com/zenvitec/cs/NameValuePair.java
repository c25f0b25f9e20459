/*
 * Holds an immutable name and value; toString joins them as name=value without encoding either
 * part.
 */
package com.zenvitec.cs;

/**
 * フォーム送信用の名前と値の組 (値は URL エンコード済みで渡す)
 */
public class NameValuePair {
	private final String m_name;
	private final String m_value;

	public NameValuePair(String name, String value) {
		m_name = name;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public String getValue() {
		return m_value;
	}

	@Override
	public String toString() {
		return m_name + "=" + m_value;
	}
}
