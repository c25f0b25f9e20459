/*
 * Declares what an input connection needs from the editor it feeds: the text and selection, the
 * composing span and the undo data gathered while composing, insertion of handwritten strokes with
 * their recognised text, cursor-update requests and control of stroke re-editing. Callers must
 * allow getTextModel to return null, because a client may hold no text.
 */
package com.zenvitec.un.text;

import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;

import java.util.List;

/**
 * The text editor that a TUInputConnection types into (UnTextUnit, or an empty client that only
 * takes keys).
 */
public interface ITUInputConnectionClient {
	/** Text being edited; null for a client without text. */
	TextModel getTextModel();

	TextRange getSelectedTextRange();

	/** Range of text still being composed by the input method, or null. */
	TextRange getComposingSpan();
	void setComposingSpan(TextRange span);

	void setDuringInsertComposingText(boolean isDuringInsertComposingText);

	/** Undo data collected while the composing text was inserted. */
	List<Object> getUndoDatasForComposingText();

	/** Inserts handwritten strokes sent by the handwriting keyboard, with their recognised text. */
	void insertStrokes(List<IHandwriteStrokes> handwriteStrokesList, String charIdStr);
	void selectRangeAfterSendStrokes(int count);

	void setNeedsCheckCaretHideOrNot(TextPosition positionToView);

	void setQueueing(boolean queueing);

	/** InputConnection.requestCursorUpdates for this client. */
	boolean requestCursorUpdates(int cursorUpdateMode);

	void setSupportReedit(boolean isSupport);
	void skipStrokeReedit();
	void endReconvertTaskIfNeeded();

	MazecAction getMazecAction();
	void applyBackgroundColorToMazec();
}
