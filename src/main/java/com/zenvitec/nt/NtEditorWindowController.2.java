package com.zenvitec.nt;

import android.view.View;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ctold.CtFactory;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import java.util.Map;

/**
 * Most getters return null while no document is attached.
 */
public class NtEditorWindowController implements ICommandProcessor, FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener {

	private NtDocument		_document;
	
	private NtCommandManager	_commandManager;

	private INtEditor		_editorPage;
	
	public static void closeLastEditingDocument(final NtDocumentEditor documentEditor) {
		IModelManager modelManager = documentEditor.getModelManager();
		
		IModel rootModel = modelManager.getRootModel();
		String documentID = documentEditor.getDocumentID();
		
		// The tag manager is closed only when both the root model and the document ID exist. After
		// that the document itself is closed.
		if(rootModel != null && documentID != null) {
			CtFactory.instance().createDocTagManager(rootModel, documentID).close();
		}
    	
    	/**
    	 * 最後に編集したドキュメントは、Undoできるか、終了時に保存する場合は保存。それ以外は破棄する。
    	 */
    	boolean isSave = (modelManager.canUndo() || (NtDocument.isSaveOnEnd(modelManager)));

    	documentEditor.getDriveID();
    	_dmCloseDocument(documentEditor, (isSave) ? DmDocumentManagerCloseMode.Save : DmDocumentManagerCloseMode.Discard);
	}

    private static void _dmCloseDocument(NtDocumentEditor documentEditor, DmDocumentManagerCloseMode mode) {
    	DvmUtil.closeDocument(documentEditor, mode);
	}


	public static void closeLastEditingDocument(final Runnable onCompleted) {
		// With no restore data there is nothing to close, so the callback runs at once on the
		// calling thread.
		if (!NtDocumentEditor.isExistRestoreData()) {
			if (onCompleted != null) {
				onCompleted.run();
			}
			return;
		}
		
		// The document is restored and closed on a background thread. The callback runs on the UI
		// thread once the task completes, even if it failed, so callers are always told it
		// finished.
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			
			@Override
			public void run() {
				NtDocumentEditor ntDocumentEditor = NtDocumentEditor.restoreCurrentEditing(getCurrentActivity());
				
				// 復元できなかった場合はnullが返るので、復元できた場合のみ閉じる
				if (ntDocumentEditor != null) {
					NtEditorWindowController.closeLastEditingDocument(ntDocumentEditor);						
				}
			}
		}, null, new CmTaskManager.IOnCompleted() {
			
			@Override
			public void onCompleted(Throwable cause) {
				if (onCompleted != null) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							onCompleted.run();
						}
					});
				}
			}
		});
	
	}
	
	private static void discardLastEditingDocument(NtDocumentEditor documentEditor) {
    	/**
    	 * 最後に編集したドキュメントは保存せずに閉じる。
    	 */
    	_dmCloseDocument(documentEditor, DmDocumentManagerCloseMode.Discard);
	}

    public void notifyEditModeChanged(NtDocument.EditMode newEditMode) {
    	// The field is copied to a local first, so the null check and the call use the same
    	// editor.
    	INtEditor ntEditor = _editorPage;
    	if (ntEditor != null) {
    		ntEditor.notifyEditModeChanged(newEditMode);
    	}
    }

	public void notifyTitleUpdated(String title) {
		INtEditor ntEditor = _editorPage;
		if (ntEditor != null) {
			ntEditor.notifyTitleUpdated(title);
		}
	}

	public void collaboModeChanged(boolean isCollaboMode) {
		INtEditor ntEditor = _editorPage;
		if (ntEditor != null) {
			ntEditor.collaboModeChanged(isCollaboMode);

			// This reads the field again instead of the local copy taken above, so it can see a
			// different editor if the field changes in between.
			NtSearchTextBar searchBar = _editorPage.getSearchTextBar();
			// The search word event is re-sent only while the search bar is shown, so the current
			// page can react to the collaboration mode change.
			if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
				NtNoteController noteController = getMainSheet();
				if (noteController != null) {
					noteController.getCurrentPage()
							.broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
				}
			}
		}
	}

	public NtCommandManager getCommandManager() {
		return _commandManager;
	}

	public NtDocument getDocument() {
		return _document;
	}
	
	public NtDocumentEditor getDocumentEditor() {
		NtDocument ntDocument = _document;
		if (ntDocument != null) {
			return ntDocument.getDocumentEditor();
		}
		return null;
	}

	public NtNoteController getMainSheet() {
		NtDocument doc = _document;
		return (doc != null) ? doc.getMainSheet() : null;
	}

	public String getDocumentID() {
		NtDocument doc = _document;
		return (doc != null) ? doc.getDocumentID() : null;
	}

	public String getDriveID() {
		NtDocument doc = _document;
		return (doc != null) ? doc.getDriveID() : null;
	}

	/**
	 * タスク実行中でなく、メインシートの準備ができていれば true を返します。
	 */
	public boolean isNotePrepared() {
		// A busy task manager counts as not prepared, even when the main sheet is ready.
		if (CmTaskManager.getInstance().isBusy()) {
			return false;
		}
		NtNoteController noteController = getMainSheet();
		if (noteController == null) {
			return false;
		}
		return noteController.isReady();
	}

	/**
	 * 渡されたフィールド情報で、自分に紐づいているドキュメントかどうかを返します。
	 */
	boolean isMyselfDocument(String driveId, String documentId, String roomId, String companyId) {
		NtDocument document = this.getDocument();
		if (document != null) {
			// 自分(ドキュメント)のフィールド情報
			String drvId = document.getDriveID();
			String docId = document.getDocumentID();
			// ドライブIDとドキュメントIDが等しければ true
			if (CmUtils.equalsString(driveId, drvId) && CmUtils.equalsString(documentId, docId)) {
				return true;
			}
			// 共有ドキュメントの場合は共有設定のIDで比較する
			if (document.isCollabo()) {
				// ルームID、企業IDがnullの場合、共有情報から取得する
				if (roomId == null && companyId == null) {
					// ドライブID、ドキュメントIDから共有情報を取得
					Map<String, Object> shareDocInfo = DvmUtil.getShareDocInfo(driveId, documentId);
					if (shareDocInfo != null) {
						companyId = (String)shareDocInfo.get("companyId");
						roomId = (String)shareDocInfo.get("roomId");
					}
				}
				if (companyId != null && roomId != null) {
					// 共有設定の企業ID、ルームIDと比較
					NsCollaboSettings shareSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
					// The cast assumes the settings stored under "MMJNsShareSettings" are
					// NsCollaboSettings. A match needs both the company ID and the room ID to
					// equal the shared settings.
					if (shareSettings != null && companyId.equals(shareSettings.getCompanyId()) && roomId.equals(shareSettings.getRoomId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
