/*
 * Identifies a caret location as an entry index into the string-with-strokes array plus a char
 * offset inside that entry. Locations are ordered by entry first and then by offset. The
 * lineEndPosition flag travels with the position but plays no part in compareTo, equals or
 * isFirstPosition.
 */
package com.zenvitec.un.text.model;

/**
 * 文字列位置
 */
public class TextPosition implements Comparable<TextPosition> {

	/** 字画配列インデックス */
	public int swsaOffset;	// stringWsArray;
	/** 文字列位置 */
	public int textOffset;

	/** 行末からのキャレット位置指定 */
	public boolean lineEndPosition;

	public TextPosition() {
		this.swsaOffset = 0;
		this.textOffset = 0;
		this.lineEndPosition = false;
	}

	public TextPosition(int inSwsaOffset, int inTextOffset) {
		this.swsaOffset = inSwsaOffset;
		this.textOffset = inTextOffset;
		this.lineEndPosition = false;
	}

	/**
	 * Copy (assign) Constructor
	 */
	public TextPosition(TextPosition src) {
		this.swsaOffset = src.swsaOffset;
		this.textOffset = src.textOffset;
		this.lineEndPosition = src.lineEndPosition;
	}

	/**
	 * 文書内最初（先頭）の文字列位置
	 */
	public boolean isFirstPosition() { return (0 == this.swsaOffset) && (0 == this.textOffset); }

	/**
	 * 文字列位置の比較Comparator
	 * @param inPosition 同じ文書内の文字列位置
	 * @return this <  inPosition : return -1
	 *         this == inPosition : return  0
	 *         this >  inPosition : return  1
	 */
	@Override
	public int compareTo(TextPosition inPosition) {
		if (this == inPosition) { return 0; }
		// The entry index decides first, and offsets are compared only when the indices tie, so
		// (1,0) sorts after (0,99).
		if (this.swsaOffset < inPosition.swsaOffset) { return -1; }
		else if (this.swsaOffset == inPosition.swsaOffset) {
			if (this.textOffset < inPosition.textOffset) { return -1; }
			else if (this.textOffset == inPosition.textOffset) { return 0; }
			else if (this.textOffset <= inPosition.textOffset) { return -1; }
			else { return 1; }
		}
		else if (this.swsaOffset <= inPosition.swsaOffset) { return -1; }
		else { return 1; }
	}

	// Compare is_objects(Position == Position)
	@Override
	public boolean equals(Object object) {
		// Equality means compareTo returns 0, so two positions with the same offsets but different
		// lineEndPosition flags are equal.
		if (object instanceof TextPosition) {
			try {
				int compare = compareTo((TextPosition)object);
				return (0 == compare);
			}
			catch (NullPointerException e) {
				return false;
			}
		}
		return false;
	}
}
