/*
 * Mutable record that ComposingText uses for every layer; its public from and to are adjusted in
 * place when segments below are inserted or deleted.
 */
package com.zenvitec.mazec;

/**
 * A piece of composing text on one layer of {@link ComposingText}. from and to are the indices of
 * the segments of the layer below that it stands for (inclusive), -1 when it has none.
 */
public class StrSegment {
	public String string;
	public int from;
	public int to;

	public StrSegment() {
		// -1 means no lower range; ComposingText then skips deleting anything below.
		this(null, -1, -1);
	}

	public StrSegment(String str) {
		this(str, -1, -1);
	}

	public StrSegment(char[] chars) {
		this(new String(chars), -1, -1);
	}

	public StrSegment(String str, int from, int to) {
		this.string = str;
		this.from = from;
		this.to = to;
	}
}
