/*
 * Only two methods are overridden: makeNewDocument always throws a CmException, so callers must
 * not create documents through this engine, and finalizeEditingData does nothing.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.model.IModelManager;

/**
 * Engine for documents whose MIME type is not known. It only answers metadata; it neither
 * creates documents nor tidies them before saving.
 */
public class NtDocumentEditEngineForUnknown extends NtDocumentEditEngine {

	public NtDocumentEditEngineForUnknown(IModelManager modelManager, String mimeType) {
		super(modelManager, mimeType);
	}

	// override
	@Override
	public void makeNewDocument() {
		throw new CmException("AP0081", "cannot create new unknown document.");
	}

	// override
	@Override
	public void finalizeEditingData() {
		// nothing to do for an unknown document.
	}
}
