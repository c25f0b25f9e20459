/*
 * Applies pasteboard extras through the handlers, which are installed in order. Every handler is
 * asked first. A single CANNOT_PASTE cancels the whole paste, CAN_IGNORE handlers are skipped, and
 * only the CAN_PASTE handlers then run, in install order.
 */
package com.zenvitec.nt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NtPasteboardExtrasApplyManager {
	
	List<NtPasteboardExtrasApplyHandler> _handlers = new ArrayList<NtPasteboardExtrasApplyHandler>();
	
	public NtPasteboardExtrasApplyManager() {
	}
	
	public void installHandler(NtPasteboardExtrasApplyHandler handler) {
		_handlers.add(handler);
	}
	
	public void applyPasteboardExtras(Map<String, Object> extras, NtDocument document, NtPageController page) {
		
		List<NtPasteboardExtrasApplyHandler> workList = new ArrayList<NtPasteboardExtrasApplyHandler>();
		
		// バージョンチェック (貼り付けできないものがあれば何もしない)
		for (NtPasteboardExtrasApplyHandler handler : _handlers) {
			NtPasteboardExtrasApplyHandler.NtPasteboardExtrasHandlerVersionCheckResult result = handler.checkVersion(extras);
			switch (result) {
				case CAN_IGNORE:
					continue;
				case CAN_PASTE:
					workList.add(handler);
					continue;
				case CANNOT_PASTE:
					// Returning here, before the apply loop, means no handler changes the document
					// when any one of them refuses.
					return;
			}
		}

		// 適用処理
		for (NtPasteboardExtrasApplyHandler handler : workList) {
			handler.handleApplyPasteboardExtra(extras, document, page);
		}
	}
	
}
