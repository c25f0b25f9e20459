/*
 * Reads a text and its selection, and does position arithmetic on it: the document ends, stepping
 * by a character count, building ranges and counting the characters between two positions.
 */
package com.zenvitec.un.text.model;

/**
 * Positions in a text, as a line table or tap observer needs them.
 */
public interface ITextInput {
	/** The text in range (strokes included as they are stored). */
	CharSequence textInRange(TextRange range);

	TextRange getSelectedTextRange();

	/**
	 * First and last positions; passing both to textRangeFromPosition gives the range of the whole
	 * document.
	 */
	TextPosition beginningOfDocument();
	TextPosition endOfDocument();

	/** The position offset characters (negative: backwards) from position. */
	TextPosition positionFromPosition(TextPosition position, int offset);

	/** The range from fromPosition to toPosition. */
	TextRange textRangeFromPosition(TextPosition fromPosition, TextPosition toPosition);

	/** Number of characters from fromPosition to toPosition. */
	int offsetFromPosition(TextPosition fromPosition, TextPosition toPosition);
}
