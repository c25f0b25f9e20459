/*
 * Adds setters to ParagraphStyle for indents, alignment, list kind and level, bullet, tag id and
 * author info. The list fields are kept consistent with each other: clearing the list kind resets
 * the bullet and the level, and setting a bullet forces a bulleted list.
 */
package com.zenvitec.un.text.model.paragstyle;

import com.zenvitec.nt.NtAuthorInfo;

/**
 * Paragraph style that can be changed.
 */
public class MutableParagraphStyle extends ParagraphStyle {

	/** Deepest list nesting (levels 0 to MAX_LIST_LEVEL). */
	public static final int MAX_LIST_LEVEL = 8;

	public MutableParagraphStyle() {
		super();
	}

	/** A copy of src, including its tag id and (cloned) author info. */
	public MutableParagraphStyle(ParagraphStyle src) {
		super(src);
	}

	public void setLeftIndent(float leftIndent) {
		this.leftIndent = leftIndent;
	}

	public void setLeftIndentExcept1stLine(float leftIndent) {
		this.leftIndentExcept1stLine = leftIndent;
	}

	public void setRightIndent(float rightIndent) {
		this.rightIndent = rightIndent;
	}

	public void setAlign(Align align) {
		this.align = align;
	}

	/** Setting NoList also drops the bullet and the level. */
	public void setListKind(ListKind listKind) {
		this._listKind = listKind;
		if (listKind == ListKind.NoList) {
			// The bullet is set to empty rather than null, matching what setBulletedChar stores,
			// so the length check there needs no null test.
			this._bulletedChar = "";
			this._listLevel = 0;
		}
	}

	public void setNumberedListKind(NumberedListKind numberedListKind) {
		this._numberedListKind = numberedListKind;
	}

	/** A non-empty bullet also makes the paragraph a bulleted list. */
	public void setBulletedChar(String bulletedChar) {
		this._bulletedChar = (bulletedChar != null) ? bulletedChar : "";
		// An empty bullet leaves the list kind as it was; it does not switch the paragraph back to
		// NoList.
		if (this._bulletedChar.length() > 0) {
			this._listKind = ListKind.BulletedList;
		}
	}

	/** Clamped to 0..MAX_LIST_LEVEL. */
	public void setListLevel(int listLevel) {
		// For example, -2 becomes 0 and 12 becomes 8.
		this._listLevel = Math.max(0, Math.min(MAX_LIST_LEVEL, listLevel));
	}

	/** Nests the paragraph one level deeper, up to MAX_LIST_LEVEL. */
	public void promoteListLevel() {
		// A step past the limit is ignored, so the level never leaves the range.
		if (this._listLevel < MAX_LIST_LEVEL) {
			this._listLevel++;
		}
	}

	/** Takes the paragraph one level out, down to level 0. */
	public void demoteListLevel() {
		if (this._listLevel > 0) {
			this._listLevel--;
		}
	}

	public void setTagId(String tagId) {
		this._tagId = tagId;
	}

	public void setAuthorInfo(NtAuthorInfo authorInfo) {
		this._authorInfo = authorInfo;
	}
}
