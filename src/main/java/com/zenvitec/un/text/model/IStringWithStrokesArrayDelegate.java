package com.zenvitec.un.text.model;

import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;

/**
 * Told by a StringWithStrokesArray about events that need the owner unit.
 */
public interface IStringWithStrokesArrayDelegate {
	/** A paragraph style is being created for new text; the delegate may stamp its author. */
	void notificateAuthorInfoCreating(MutableParagraphStyle paragStyle);
}
