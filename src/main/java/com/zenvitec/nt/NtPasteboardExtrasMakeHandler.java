/*
 * Callback through which each installed handler adds its own entries to a shared extras map for
 * the given items.
 */
package com.zenvitec.nt;

import com.zenvitec.ctold.CtTaggableObject;

import java.util.List;
import java.util.Map;

/**
 * NtPasteboardExtrasMakeHandler
 *    Provides Extras-builder a helper interface.
 */
public interface NtPasteboardExtrasMakeHandler {
   void handleMakePasteboardExtra(Map<String, Object> pasteboardExtras, List<CtTaggableObject> itemObjects, NtPasteboardExtrasMakeHandlerContext context);
}
