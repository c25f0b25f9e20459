/*
 * Differs from its quick-edit base only in that isReadonlyQuickEdit answers true; everything else
 * is inherited unchanged.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;

//
// NtDocumentEditorForReadonlyQuickEdit:
//
// 読み取り専用のクイックエディット用 DocumentEditor
// stateData を書き込み不可で restore する。
//
public class NtDocumentEditorForReadonlyQuickEdit extends NtDocumentEditorForQuickEdit {
	public NtDocumentEditorForReadonlyQuickEdit() {
	}

	// override
	@Override
	public boolean isReadonlyQuickEdit() {
		return true;
	}
}
