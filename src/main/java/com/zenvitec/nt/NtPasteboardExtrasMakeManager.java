/*
 * Collects pasteboard extras by passing one fresh map through every installed handler, in
 * installation order, and returning that map.
 */
package com.zenvitec.nt;

import com.zenvitec.ctold.CtTaggableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NtPasteboardExtrasMakeManager
 */
public class NtPasteboardExtrasMakeManager {

   List<NtPasteboardExtrasMakeHandler> _handlers = new ArrayList<NtPasteboardExtrasMakeHandler>();

   public
   NtPasteboardExtrasMakeManager() {
   }

   public void installHandler(NtPasteboardExtrasMakeHandler handler) {
      _handlers.add(handler);
   }

   public Map<String, Object> makePasteboardExtras(List<CtTaggableObject> itemObjects, NtPasteboardExtrasMakeHandlerContext handlerContext) {
      Map<String, Object> map = new HashMap<String, Object>();

      // All handlers write into the same map, so a later handler sees keys put by earlier ones and
      // may overwrite them. With no handlers installed, the returned map is empty.
      for (NtPasteboardExtrasMakeHandler handler: _handlers)
         handler.handleMakePasteboardExtra(map, itemObjects, handlerContext);
      return map;
   }
}
