/*
 * Holds the state shared by document editors (state file, document and drive IDs, read-only flag,
 * encryptor and edit engine). It answers the editor interface's queries by reading those fields or
 * forwarding to the engine. Subclasses fill the fields in openStateFile and release them through
 * closeInMode and dispose. While no engine is attached, engine-backed queries return null and
 * setMetaData does nothing.
 */
package com.zenvitec.nt.doceditor;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.PBE;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngine;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForFreenote;

import java.io.File;

public abstract class NtDocumentEditorBase implements IDvmDocumentEditor {
	protected File _stateFile = null;
	protected String _docID = null;
	protected String _driveID = null;
	protected boolean _isReadOnly = false;
	protected PBE _encryptor = null;

	protected NtDocumentEditEngine _editEngine = null;

	/**
	 * Closes and drops the engine and clears the state file reference, document ID and encryptor,
	 * leaving _driveID and _isReadOnly as they are. Errors are logged, not rethrown.
	 */
	public void dispose() {
		try {
			if (_editEngine != null) {
				_editEngine.close();
				_editEngine = null;
			}
			_stateFile = null;
			_docID = null;
			_encryptor = null;
		} catch (Throwable e) {
			CmLog.error(e, "NtDocumentEditorBase.dispose");
		}
	}

	@Override
	public abstract void openStateFile(String docID, String driveID, File editFile, boolean isReadOnly);

	@Override
	abstract public void closeInMode(DmDocumentManagerCloseMode mode);

	@Override
	public String getDocumentID() {
		return _docID;
	}

	@Override
	public String getDriveID() {
		return _driveID;
	}

	@Override
	public boolean isReadOnly() {
		return _isReadOnly;
	}

	@Override
	public Object metaDataForKey(String key) {
		Object result = null;

		if (_editEngine != null) {
			result = _editEngine.metaDataForKey(key);
		}

		return result;
	}

	@Override
	public void setMetaData(String key, Object obj) {
		if (_editEngine != null) {
			_editEngine.setMetaData(key, obj);
		}
	}

	/**
	 * Returns settings only for a freenote edit engine; any other engine type yields null.
	 */
	@Override
	public NtDocumentSettings getDocumentSettings() {
		NtDocumentSettings settings = null;
		if (_editEngine != null) {
			if (_editEngine instanceof NtDocumentEditEngineForFreenote) {
				settings = ((NtDocumentEditEngineForFreenote)_editEngine).getDocumentSettings();
			}
		}
		return settings;
	}

	/**
	 * Reads the root model's "password" property and returns it only when it is a String;
	 * otherwise returns null.
	 */
	public String getHashedPassword() {
		String hashedPw = null;
		if (_editEngine != null) {
			IModelManager mm = _editEngine.getModelManager();
			if (mm != null) {
				Object pw = mm.getRootModel().getPropertyAsObject("password");
				if (pw != null && pw instanceof String) {
					hashedPw = (String)pw;
				}
			}
		}
		return hashedPw;
	}

	@Override
	public NtDocumentEditEngine getEditEngine() {
		return _editEngine;
	}

	@Override
	public IModelManager getModelManager() {
		IModelManager mm = null;
		if (_editEngine != null) {
			mm = _editEngine.getModelManager();
		}
		return mm;
	}

	public void setEncryptor(PBE pbe) {
		_encryptor = pbe;
	}

	public PBE getEncryptor() {
		return _encryptor;
	}

	/**
	 * True only when the engine reports the share-model mime type. With no engine, metaDataForKey
	 * returns null, so this is false.
	 */
	public boolean isCollabo() {
		Object mimeType = metaDataForKey("mimeType");
		return mimeType != null && mimeType instanceof String && "application/vnd.zenvitec.model.atshare".equals(mimeType);
	}
}
