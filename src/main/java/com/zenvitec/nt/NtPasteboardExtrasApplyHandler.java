/*
 * Contract for one pasteboard extra: checkVersion decides whether to ignore, paste or block, and
 * handleApplyPasteboardExtra applies the extra to the document and page.
 */
package com.zenvitec.nt;

import java.util.Map;

public interface NtPasteboardExtrasApplyHandler {
	
	static enum NtPasteboardExtrasHandlerVersionCheckResult {
		CAN_IGNORE,
		CAN_PASTE,
		CANNOT_PASTE
	};
	
	public NtPasteboardExtrasHandlerVersionCheckResult checkVersion(Map<String, Object>extras);
	
	public void handleApplyPasteboardExtra(Map<String, Object>extras, NtDocument document, NtPageController controller);
}
