/*
 * Pairs a text run, in final fields, with the attributes that apply to all of it; neither field is
 * checked for null.
 */
package com.zenvitec.un.text.model.stringws;

import com.zenvitec.un.text.model.attr.StringAttributes;

/**
 * A run of text that has one set of string attributes throughout.
 */
public class StringAndAttribute {
	public final String text;
	public final StringAttributes attributes;

	public StringAndAttribute(String text, StringAttributes attributes) {
		this.text = text;
		this.attributes = attributes;
	}
}
