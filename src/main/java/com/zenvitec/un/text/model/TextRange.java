/*
 * Models a selection as start and end TextPositions plus two flags, empty and selectedAll, which
 * the setters and constructors keep only loosely in step. The two-position constructor derives
 * empty from compareTo, getNormalizedTextRange orders the endpoints with it, and contains and
 * isEqualToRange also rely on it.
 */
package com.zenvitec.un.text.model;

public class TextRange {

	/**
	 * 選択開始キャレット位置(SelectAll時はnull)
	 */
	private TextPosition start;

	public TextPosition getStart() {
		return this.start;
	}

	public void setStart(TextPosition inStart) {
		// Only selectedAll is reset here; the empty flag keeps its previous value even if start
		// now differs from end.
		this.start	= inStart;
		this.selectedAll = false;
	}

	/**
	 * 選択終了キャレット位置(SelectAll時はnull)
	 */
	private TextPosition end;

	public TextPosition getEnd() {
		return this.end;
	}

	public void setEnd(TextPosition inEnd) {
		this.end = inEnd;
		this.selectedAll = false;
	}

	/**
	 * 空選択範囲かを取得する
	 * @return 空選択範囲ならtrue, そうでない場合はfalse
	 */
	private boolean empty;

	public boolean isEmpty() {
		return this.empty;
	}

	public void setEmpty(boolean inEmpty) {
		this.empty = inEmpty;
	}

	/**
	 * 全選択範囲かを取得する
	 * @return 全選択範囲ならtrue, そうでない場合はfalse
	 */
	private boolean selectedAll;

	public boolean isSelectedAll() {
		return this.selectedAll;
	}

	public void setSelectedAll(boolean selectedAll) {
		this.selectedAll = selectedAll;
	}

	/**
	 * 正規化された選択範囲インスタンスを返す.
	 * (must) start <= end
	 * @return 正規化された選択範囲インスタンス
	 */
	public TextRange getNormalizedTextRange() {
		TextPosition normalizedStart;
		TextPosition normalizedEnd;
		// The ends are swapped only when start sorts after end. The result shares these same
		// TextPosition objects rather than copies, recomputes empty, and has selectedAll false.
		if (1 == this.start.compareTo(this.end)) {
			// reverse direction
			normalizedStart = this.end;
			normalizedEnd = this.start;
		}
		else {
			// forward direction
			normalizedStart = this.start;
			normalizedEnd = this.end;
		}
		return new TextRange(normalizedStart, normalizedEnd);
	}

	// Constructor
	public TextRange() {
		this.start = null;
		this.end = null;
		this.empty = true;
		this.selectedAll = false;
	}

	public TextRange(TextPosition inPosition) {
		this.start = inPosition;
		this.end = inPosition;
		this.empty = true;
		this.selectedAll = false;
	}

	/**
	 * Copy (assign) Constructor
	 */
	public TextRange(TextRange src) {
		this.selectedAll = src.selectedAll;
		this.empty = src.isEmpty();
		// When the source's start and end are one object, the copy also uses one new object for
		// both, so a later change to it moves both ends together.
		if (src.isEmpty()) {
			this.start = new TextPosition(src.start);
			if (src.start == src.end) this.end = this.start;
			else this.end = new TextPosition(src.end);
		}
		else {
			this.start = new TextPosition(src.start);
			this.end = new TextPosition(src.end);
		}
	}

	public TextRange(TextPosition inStart, TextPosition inEnd) {
		this.start = inStart;
		this.end = inEnd;
		// Empty comes from compareTo alone, so two distinct objects with equal offsets still count
		// as empty.
		if(inStart.compareTo(inEnd) == 0) this.empty = true;
		else this.empty = false;
		this.selectedAll = false;
	}

	/**
	 * 対象の位置が選択範囲に包含されているかを判定する
	 *
	 * @param inPosition 対象の位置
	 * @return 対象の位置が選択範囲に包含されている場合はtrue, そうでない場合はfalse
	 */
	public boolean contains(TextPosition inPosition) {
		int startCompare = this.start.compareTo(inPosition);
		int endCompare = inPosition.compareTo(this.end);

		// Both ends are inclusive: a position equal to start or to end counts as contained.
		return (-1 == startCompare || 0 == startCompare) && (-1 == endCompare || 0 == endCompare);
	}

	/**
	 * 選択範囲が対象の選択範囲に等しいかを判定する
	 *
	 * @param inSelectedRange 対象の選択範囲
	 * @return 選択範囲が対象の選択範囲に等しい場合はtrue, そうでない場合はfalse
	 */
	public boolean isEqualToRange(TextRange inSelectedRange) {
		if (null == inSelectedRange) {
			return false;
		}
		if (this.isEmpty() != inSelectedRange.isEmpty()) { return false; }
		// Any null endpoint yields false, so two default-constructed ranges never compare equal.
		if ((null == this.getStart()) || (null == inSelectedRange.getStart())
			|| (null == this.getEnd()) || (null == inSelectedRange.getEnd()))
		{
			return false;
		}
		if ((0 == this.getStart().compareTo(inSelectedRange.getStart()))
			&& (0 == this.getEnd().compareTo(inSelectedRange.getEnd())))
		{
			return true;
		}
		else {
			return false;
		}
	}

	// Compare is_objects(TextRange == TextRange)
	@Override
	public boolean equals(Object object) {
		if (object instanceof TextRange) {
			return isEqualToRange((TextRange)object);
		}
		// The superclass is Object, so a non-TextRange argument falls back to identity and gives
		// false.
		return super.equals(object);
	}
}
