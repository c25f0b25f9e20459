/*
 * Two kinds of text content: String and Stroke.
 */
package com.zenvitec.un.text.model;

public enum TextKind {
	String,
	Stroke,
}
