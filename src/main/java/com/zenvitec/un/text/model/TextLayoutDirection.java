/*
 * Four text layout directions: left, right, up and down.
 */
package com.zenvitec.un.text.model;

public enum TextLayoutDirection {
	Left,
	Right,
	Up,
	Down,
}
