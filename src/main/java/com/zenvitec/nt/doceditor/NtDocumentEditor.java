/*
 * Manages the on-disk editing session of one document. openStateFile copies the document file into
 * a private editing directory as a ".state" file, restores a model manager from it and picks an
 * edit engine by mime type; closeInMode then either saves that file back to the drive or discards
 * it. A marker file named "current" in the same directory records which state file is being
 * edited. setCurrentEditing keeps that marker in step, and isExistRestoreData and
 * restoreCurrentEditing use it to rebuild an editor after a restart. The document ID, drive ID and
 * read-only flag are written into an "?editstatus" model on the root model, so a restored editor
 * can recover them.
 */
package com.zenvitec.nt.doceditor;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.io.File;
import java.util.ArrayList;

public class NtDocumentEditor extends NtDocumentEditorBase {
	// Class static
	public static boolean CLOSING = false;

	// Constants
	public static final String MMJNT_DOCUMENT_EDITOR_CURRENT = "current";
	public static final String MMJNT_DOCUMENT_EDITOR_EDITING_DIR = "edit.1";
	/**
	 * Document ID given to the other editor once openStateFileForTrialModeSpecial hands that
	 * editor's real ID to the trial copy.
	 */
	public static final String MMJNT_DOCUMENT_EDITOR_TRIAL_DOCID = "__otms__";

	public static final String MMJNT_MODELTYPE_FREENOTEEDITSTATUS = "freenoteeditstatus";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_DOCID = "docID";
	public static final String MMJNT_MODELPROP_DOCEDITSTATUS_DRIVEID = "driveID";
	public static final String MMJNT_MODELPROP_DOCEDITSTATUS_IS_READONLY = "isReadOnly";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_IS_SAVE_ON_END = "isSaveOnEnd";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_LINKBACK_LIST = "linkBackList";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO = "srcInfo";  // 無料ノート編集開始元情報 (外部アプリからのファイルオープンなど)
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_TOOL_MODE = "toolMode";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_FOCUS = "focus";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_EDIT_MODE = "editMode";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_COLLABO_MODE = "collaboMode";

	// srcInfoの中のキー、値
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_PACKAGE = "package";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_CLASS = "class";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_DISCARD = "discard";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_NAME = "name";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_SENDBACK_FORMAT = "sendbackformat";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_VALUE_FORMAT_ATDOC = "atdoc";
	public static final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_VALUE_FORMAT_PDF   = "pdf";

	// Constructors
	public NtDocumentEditor() {
	}

	// Others
	@Override
	public void dispose() {
		// Deletes the state file before super.dispose clears the field. To keep the file, a caller
		// must null _stateFile first, as closeInMode does after a failed save. Any Throwable is
		// logged, not rethrown.
		try {
			if (_editEngine != null) {
				_editEngine.close();
				_editEngine = null;
			}
			if (_stateFile != null) {
				_stateFile.delete();
				_stateFile = null;
			}
			super.dispose();
		} catch (Throwable e) {
			CmLog.error(e, "NtDocumentEditor.dispose");
		}
	}

	/**
	 * Resolves the path without touching disk, so cleanCurrentEditing can delete the directory
	 * without first creating it.
	 */
	private static File getEditingDirNoCreate() {
		File r = null;
		File app_data_dir = CmUtils.getPrivateDataDirectory();
		r = new File(app_data_dir, MMJNT_DOCUMENT_EDITOR_EDITING_DIR);

		return r;
	}

	/**
	 * Creates the directory when it is absent and throws CmException with
	 * ERROR_CREATE_EDITING_FOLDER if mkdir fails. Each method here that reads or writes the marker
	 * goes through this.
	 */
	public static File getEditingDir() {
		File editingDir = getEditingDirNoCreate();

		if (editingDir.exists() == false) {
			if (editingDir.mkdir() == false) {
				throw new CmException("DE0001", "cannot create editing directory.",
						NtErrorCode.ERROR_CREATE_EDITING_FOLDER.intValue());
			}
		}

		return editingDir;
	}

	public static boolean cleanCurrentEditing() {
		return CmUtils.deleteDirOrFile(getEditingDirNoCreate());
	}

	/**
	 * For example, "abc" gives "abc.state" and "abc." also gives "abc.state", so a trailing dot is
	 * not doubled.
	 */
	public static String makeStateFileNameFromDocID(String docID) {
		String r = null;
		if (docID.endsWith(".") == true) {
			r = docID + "state";
		} else {
			r = docID + ".state";
		}
		return r;
	}

	/**
	 * Reuses an existing ?editstatus model or creates one, then overwrites four properties, always
	 * resetting isSaveOnEnd to false. restoreFromStateFile later reads docID, driveID and
	 * isReadOnly back from this model.
	 */
	private void createEditStatusOnRootModel(IModel rootModel, String docID, String driveID, boolean isReadOnly) {
		IModel editStatus = rootModel.getPropertyAsModel("?editstatus");
		if (editStatus == null) {
			editStatus = rootModel.getModelManager().newModel(MMJNT_MODELTYPE_FREENOTEEDITSTATUS);
			rootModel.setProperty("?editstatus", editStatus);
		}
		editStatus.setProperty(MMJNT_MODELPROP_FREENOTEEDITSTATUS_DOCID, docID);
		editStatus.setProperty(MMJNT_MODELPROP_DOCEDITSTATUS_DRIVEID, driveID);
		editStatus.setProperty(MMJNT_MODELPROP_DOCEDITSTATUS_IS_READONLY, isReadOnly);
		editStatus.setProperty(MMJNT_MODELPROP_FREENOTEEDITSTATUS_IS_SAVE_ON_END, false);
	}

	/**
	 * Sets or clears the marker for this editor's state file name, using an empty name when there
	 * is no state file. If the marker names this file, true does nothing and false deletes the
	 * marker. If the marker names another file that still exists, false leaves everything alone,
	 * while true deletes that other state file and points the marker at this one. If the named
	 * file is gone, or there is no marker, true writes this name and false deletes or skips the
	 * marker.
	 */
	public void setCurrentEditing(boolean b) {
		String stateFileName = "";
		if (_stateFile == null) {
			stateFileName = "";
		} else {
			stateFileName = _stateFile.getName();
		}

		File editingDir = NtDocumentEditor.getEditingDir();
		File currentEditingFile = new File(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
		if (currentEditingFile.exists() == true) {
			String currentEditingFileName = CmUtils.readStringFromFile(currentEditingFile);
			if (stateFileName.equals(currentEditingFileName) == true) {
				if (b == false) {
					currentEditingFile.delete();
				}
			} else {
				File f = new File(editingDir, currentEditingFileName);
				if (f.exists() == true) {
					if (b == false) {
						return;
					} else {
						CmLog.warn("AP0007 : in setCurrentEditing, another editing file exists and is being deleted.");
						f.delete();
					}
				}
				if (b == true) {
					CmUtils.writeStringToFile(currentEditingFile, stateFileName, false);
				} else {
					currentEditingFile.delete();
				}
			}
		} else {
			if (b == true) {
				File f = CmUtils.safeCreateFile(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT, CmUtils.CreationOption.IGNORE);
				CmUtils.writeStringToFile(f, stateFileName, false);
			}
		}
	}

	/**
	 * 現在編集中のファイルがあるか？
	 * @return true: 有る, false: 無い
	 */
	public static boolean isExistRestoreData()
	{
		boolean r = false;

		// アプリ終了中であれば false
		if(CLOSING)
		{
			return r;
		}

		// An editor kept in the retained data under "documentEditor" counts as restorable even
		// when there is no marker on disk.
		NtRetainData retainData = NtEditorWindowController.retainData();
		if(retainData != null)
		{
			if(retainData.get("documentEditor") == null)
			{
				// to next
			}
			else
			{
				// 保持されたエディタが存在する
				return true;
			}
		}

		// Otherwise both the marker and the state file it names must exist. Calling getEditingDir
		// may create the directory as a side effect.
		File editingDir = NtDocumentEditor.getEditingDir();
		File currentFile = new File(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
		if (currentFile.exists() == false)
		{
			return false;
		}

		String currentName = CmUtils.readStringFromFile(currentFile);
		File f = new File(editingDir, currentName);
		if (f.exists() == false)
		{
			return false;
		}

		// ここまで辿り着いた場合は存在するということ
		return true;
	}

	public static NtDocumentEditor restoreCurrentEditing(FragmentActivity activity) {
		return restoreCurrentEditing(activity, null);
	}

	/**
	 * Rebuilds an editor from the state file named by the marker, reusing restoredNtDocumentEditor
	 * when one is given. Returns null when there is nothing to restore.
	 */
	public static NtDocumentEditor restoreCurrentEditing(FragmentActivity activity, NtDocumentEditor restoredNtDocumentEditor) {
		// UIスレッドからは実行しない
		if (CmTaskManager.getInstance().isUIThread()) {
			throw new IllegalThreadStateException("restoreCurrentEditing: must be called from background thread.");
		}

		NtDocumentEditor r = null;
		String currentName = null;
		File editingDir = NtDocumentEditor.getEditingDir();
		File currentFile = new File(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
		if (currentFile.exists() == false) {
			// ファイルなし
			CmLog.debug("no current file.");
			return r;
		}

		currentName = CmUtils.readStringFromFile(currentFile);
		File f = new File(editingDir, currentName);
		if (f.exists() == false) {
			// ファイルなし
			CmLog.debug("no currentName file.");
			return r;
		}

		NtUserDefaults ud = NtUserDefaults.getInstance();
		r = restoredNtDocumentEditor;
		if (r == null) {
			r = new NtDocumentEditor();
		}
		try {
			boolean isFatalErrorDetermined = ud.getBoolValue("FatalErrorOnEditing", false);
			int restoringCount = ud.getIntValue("DocumentEditorRestoringCount", 0);
			// Each attempt bumps DocumentEditorRestoringCount before restoring. Starting from 0,
			// the first attempt stores 1 and the second stores 2. A later attempt that reads 2 or
			// more, or any attempt after FatalErrorOnEditing was set, first asks the user to
			// confirm.
			if (isFatalErrorDetermined || restoringCount > 1) {
				boolean yesno = false;
				try {
					yesno = CmUtils.modalYesNoDialog(activity, CmUtils.getApplicationContext().getResources().getString(R.string.Msg_ConfirmRestore), "");
				} catch (Throwable th) {
				}
				if (yesno == false) {
					throw new CmException("DE0001", "canceled by user.", NtErrorCode.ERROR_STOP_RISKY_OPERATION.intValue());
				}
			}

			restoringCount++;
			ud.setValue("DocumentEditorRestoringCount", restoringCount);

			// The document is locked only after this call, because the drive and document IDs used
			// for the lock are read from the restored editor.
			r.restoreFromStateFile(f);

			// 編集対象を lock 状態にする。
			DvmDriveManager.getInstance().getDvmDocumentManager(r.getDriveID()).lockDocument(r.getDocumentID());
		} catch (Exception e) {
			// 編集領域はクリアし、エラーとして返す。
			CmLog.warn("at [MMJNtDocumentEditor restoreCurrentEditing] : " + e.toString());
			// On any failure the marker is deleted, the editor is closed in Discard mode and the
			// state file is deleted, so the next start does not retry the same broken session.
			CmUtils.deleteDirOrFile(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
			try {
				// 編集を保存前に戻す
				DvmUtil.closeDocument(r, DmDocumentManagerCloseMode.Discard);
			} catch (Exception exception) {
				CmLog.error(exception, "[NtDocumentEditor] :: ERROR restoreCurrentEditing:");
			}
			CmUtils.deleteDirOrFile(editingDir, currentName);
			// A missing document ID is the one failure reported as nothing to restore, by
			// returning null. Every other failure is rethrown wrapped in CmException.
			if ((e instanceof CmException) && ((CmException) e).getCode() == NtErrorCode.ERROR_DOCUMENT_ID_NOT_FOUND_IN_RESTORE_EDITING.intValue()) {
				// can't restore editing
				CmLog.debug("document id not found in restore-editing.");
				return null;
			}
			throw new CmException("cannot restore document.", e);
		}

		return r;
	}

	/**
	 * Sets _stateFile first, so the file is tracked even when a later step throws. The checks fail
	 * with CmException in this order: unreadable state file, unknown mime type, no engine for that
	 * type, and no docID in ?editstatus. The last carries
	 * ERROR_DOCUMENT_ID_NOT_FOUND_IN_RESTORE_EDITING, so restoreCurrentEditing can return null for
	 * it.
	 */
	void restoreFromStateFile(File file) {
		_stateFile = file;
		IModelManager modelManager = ModelManagerFactory.restoreModelManager(_stateFile);
		if (modelManager == null) {
			throw new CmException("AP0001", "failed to restore from state file : " + _stateFile.getAbsolutePath());
		}

		String mimeType = NtFactoryMaps.mimeTypeOfDocument(modelManager);
		if (mimeType == null) {
			throw new CmException("AP0038", "unknown model format.");
		}
		// edit-engine を格納
		_editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType(mimeType, modelManager);
		if (_editEngine == null) {
			throw new CmException("AP0039", "Edit engine not found for " + mimeType);
		}

		String docID = null;
		String driveID = null;
		boolean isReadOnly = false;
		IModel rootModel = modelManager.getRootModel();
		if (rootModel != null) {
			IModel editStatus = rootModel.getPropertyAsModel("?editstatus");
			if (editStatus != null) {
				docID = editStatus.getPropertyAsString(MMJNT_MODELPROP_FREENOTEEDITSTATUS_DOCID);
				driveID = editStatus.getPropertyAsString(MMJNT_MODELPROP_DOCEDITSTATUS_DRIVEID);
				isReadOnly = editStatus.getPropertyAsBool(MMJNT_MODELPROP_DOCEDITSTATUS_IS_READONLY, false);
			}
		}
		// Only docID is required. driveID may stay null, and isReadOnly defaults to false when
		// ?editstatus lacks them.
		if (docID == null) {
			throw new CmException("AP0016", "failed to get document id from restored document.", NtErrorCode.ERROR_DOCUMENT_ID_NOT_FOUND_IN_RESTORE_EDITING.intValue());
		}
		_docID = docID;
		_driveID = driveID;
		_isReadOnly = isReadOnly;
	}

	/**
	 * Copies filePath to the name derived from docID in the editing directory, builds the engine
	 * from that copy and writes ?editstatus. It does not set the marker; setCurrentEditing(true)
	 * does that.
	 */
	@Override
	public void openStateFile(String docID, String driveID, File filePath, boolean isReadOnly)  {


		File editingDir = getEditingDir();
		String stateFileName = makeStateFileNameFromDocID(docID);
		_stateFile = new File(editingDir, stateFileName);

		if (CmUtils.copyFile(filePath, _stateFile) == false) {
			throw new CmException("AP0004", "cannot copy state file : " + _stateFile.getAbsolutePath());
		}

		IModelManager modelManager = ModelManagerFactory.restoreModelManager(_stateFile);
		if (modelManager == null) {
			throw new CmException("AP0003", "failed to edit : " + _stateFile.getAbsolutePath());
		}

		String mimeType = NtFactoryMaps.mimeTypeOfDocument(modelManager);
		if (mimeType == null) {
			throw new CmException("AP0040", "unknown model format.");
		}
		// edit-engine を格納
		_editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType(mimeType, modelManager);
		if (_editEngine == null) {
			throw new CmException("AP0041", "Edit engine not found for " + mimeType);
		}

		// Stores the IDs in the model so that restoreFromStateFile can recover them from the state
		// file after a restart.
		createEditStatusOnRootModel(modelManager.getRootModel(), docID, driveID, isReadOnly);

		_docID = docID;
		_driveID = driveID;
		_isReadOnly = isReadOnly;
	}

	/**
	 * Makes this editor a trial copy of originalEditor. Only the one mime type checked below is
	 * accepted, and originalEditor's state file is copied to a fixed name. The real docID moves to
	 * this editor, while originalEditor gets the trial ID in both its field and its ?editstatus.
	 */
	public void openStateFileForTrialModeSpecial(NtDocumentEditor originalEditor) {
		String mimeType = CmUtils.as(originalEditor.metaDataForKey("mimeType"), String.class);
		if ("application/vnd.zenvitec.model.atdoc".equals(mimeType) == false) {
			throw new CmException("AP0037", "you can trial only when editing Anytime document... " + mimeType);
		}
		File originalStateFile = originalEditor._stateFile;

		File editingDir = getEditingDir();
		// Uses a fixed name rather than makeStateFileNameFromDocID, so each trial call targets the
		// same file.
		String stateFileName = "__otmssave__.state"; // 独特
		_stateFile = new File(editingDir, stateFileName);
		if (CmUtils.copyFile(originalStateFile, _stateFile) == false) {
			throw new CmException("AP0028", "failed to create otms state file : " + stateFileName);
		}
		IModelManager modelManager = ModelManagerFactory.restoreModelManager(_stateFile);
		if (modelManager == null) {
			throw new CmException("AP0027", "failed to edit : " + stateFileName);
		}

		// edit-engine を格納
		_editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType(mimeType, modelManager);
		if (_editEngine == null) {
			throw new CmException("AP0042", "Edit engine not found for " + mimeType);
		}

		// 独自に、docID, idDriveID, isReadOnly をセット
		_docID = originalEditor._docID;
		// Doc ID を変更 (編集用として...)
		originalEditor._docID = MMJNT_DOCUMENT_EDITOR_TRIAL_DOCID;
		_driveID = originalEditor._driveID;
		_isReadOnly = originalEditor._isReadOnly;

		// 元エディタの EditStatus も更新
		IModel editStatus = originalEditor.getModelManager().getRootModel().getPropertyAsModel("?editstatus");
		if (editStatus != null) {
			editStatus.setProperty(MMJNT_MODELPROP_FREENOTEEDITSTATUS_DOCID, originalEditor._docID);
			editStatus.setProperty(MMJNT_MODELPROP_DOCEDITSTATUS_DRIVEID, originalEditor._driveID);
			editStatus.setProperty(MMJNT_MODELPROP_DOCEDITSTATUS_IS_READONLY, originalEditor._isReadOnly);
		}

		// 編集途中に関わるものを削除
		CmUtils.deleteDirOrFile(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
	}


	// For close
	@Override
	public void closeInMode(DmDocumentManagerCloseMode mode) {
		// Only Save and Discard are valid. Any other mode throws, but the finally block still
		// clears the marker and disposes the editor. Discard writes nothing, so dispose just
		// deletes the state file.
		try {
			if ((mode == DmDocumentManagerCloseMode.Save) || (mode == DmDocumentManagerCloseMode.Discard)) {
				if (_editEngine != null) {
					// セーブモードの時は、編集内容セーブ処理
					if (mode == DmDocumentManagerCloseMode.Save) {
						try {
							_editEngine.finalizeEditingData();

							// 一時的なモデルを削ってファイルサイズを減らす。
							IModelManager mm = _editEngine.getModelManager();

							// Asks cleanupModels to drop the ?editstatus property and to skip the
							// model types that DrUnUnitController lists.
							ModelManagerCleanupContext context = new ModelManagerCleanupContext();
							context.setDropPropertyNames(new ArrayList<String>(1) {{ add("?editstatus"); }});
							ArrayList<String> types = new ArrayList<>();
							types.addAll(DrUnUnitController.getSkippableModelTypesForCleanup());
							context.setSkippableModelTypes(types);
							mm.cleanupModels(context);

							// The engine is closed and nulled before the file is handed to
							// storage, so dispose will not close it a second time.
							_editEngine.close();
							_editEngine = null;

							DvmUtil.saveDocumentBinaryFileToStorage(_stateFile, _driveID, _docID);

						} catch (Exception e) {
							CmLog.warn("failed to save document: " + e.toString());
							// Keep the state file and its marker so the edits can be restored.
							_stateFile = null;
							throw new CmException("failed to save document.", e);
						}
					}
				}
			} else {
				throw new CmException("AP0006", "logical error : invalid close mode: " + mode.toString());
			}

			// Reached only when no exception was thrown. On failure, dispose clears the state file
			// reference, docID and encryptor but leaves _driveID and _isReadOnly as they are.
			_docID = null;
			_driveID = null;
			_isReadOnly = false;
		} finally {
			setCurrentEditing(false);
			this.dispose();
		}
	}
}
