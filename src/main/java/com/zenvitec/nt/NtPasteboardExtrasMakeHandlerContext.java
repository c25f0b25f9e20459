/*
 * Bundles the model, doc-tag and recordings managers with two flags that extras handlers read
 * while building pasteboard extras. The constructors set every field, and the getters read them
 * back.
 */
package com.zenvitec.nt;

import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.media.voice.controller.VcRecordingsManager;

/**
 * NtPasteboardExtrasMakeHandlerContext
 *    @see NtPasteboardExtrasMakeHandler
 */
public class NtPasteboardExtrasMakeHandlerContext {

   IModelManager   _modelManager;
   CtDocTagManager _docTagManager;
   VcRecordingsManager _recordingsManager;
   boolean _isSelfDocument;
   boolean _isContainsVoice;

   public
   NtPasteboardExtrasMakeHandlerContext(NtDocument doc) {
      _modelManager = doc.getModelManager();
      _docTagManager = doc.getDocTagManager();
      _recordingsManager = doc.getRecordingsManager();
      // Both constructors taking an NtDocument copy its managers and mark the context as the
      // document itself; this one also assumes voice is present.
      _isSelfDocument = true;
      _isContainsVoice = true;
   }

   public
   NtPasteboardExtrasMakeHandlerContext(NtDocument doc, boolean containsVoice) {
      _modelManager = doc.getModelManager();
      _docTagManager = doc.getDocTagManager();
      _recordingsManager = doc.getRecordingsManager();
      _isSelfDocument = true;
      _isContainsVoice = containsVoice;
   }

   public
   NtPasteboardExtrasMakeHandlerContext(IModelManager modelManager, CtDocTagManager docTagManager, VcRecordingsManager recordingsManager) {
      _modelManager = modelManager;
      _docTagManager = docTagManager;
      _recordingsManager = recordingsManager;
      // A context built from bare managers is marked as not being the document itself, unless the
      // five-argument form is used.
      _isSelfDocument = false;
      // Voice is flagged exactly when a recordings manager is given, so a null manager yields
      // false.
      _isContainsVoice = recordingsManager != null;
   }

   public
   NtPasteboardExtrasMakeHandlerContext(IModelManager modelManager, CtDocTagManager docTagManager, VcRecordingsManager recordingsManager, boolean isSelfDocument, boolean containsVoice) {
      _modelManager = modelManager;
      _docTagManager = docTagManager;
      _recordingsManager = recordingsManager;
      _isSelfDocument = isSelfDocument;
      _isContainsVoice = containsVoice;
   }

   public IModelManager getModelManager() {
      return _modelManager;
   }

   public CtDocTagManager getDocTagManager() {
      return _docTagManager;
   }

   public VcRecordingsManager getRecordingsManager() {
      return _recordingsManager;
   }

   public boolean isContainsVoice() {
      return _isContainsVoice;
   }

   public boolean isSelfDocument() {
      return _isSelfDocument;
   }
}
