/*
 * Stores and retrieves one shared library document per drive, found by a MIME type, through that
 * drive's DvmDocumentManager. New documents are built as a temporary library-format file named
 * TEMP_FILENAME, imported into storage, and then the temporary file is deleted. Existing documents
 * are opened through editLibrary, changed on the library edit engine, and closed with Save or
 * Discard. The put methods take the last ID listed for the MIME type, optionally delete the
 * others, and try to update that document in place. When the update fails they create a new
 * document, and a drive sync follows unless noSync is set.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngine;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForLibrary;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LbShareUtils {
	//------------------------------------------------------------
	// constants
	private static final	String	TEMP_FILE_EXT	= "state";
	/**
	 * Name of the temporary library file built before each import; getBody's temporary files use
	 * the same extension.
	 */
	private static final	String	TEMP_FILENAME	= "__library" + "." + TEMP_FILE_EXT;

	//------------------------------------------------------------
	// public static methods (Import)
	
	// インポート.
	public static String importShareLibrary(File file, Blob thumbnail, String driveId, String title, String modelType, int modelVersion) {
		// Defaults to syncing with the drive and passing no extra import options.
		return importShareLibrary(file, thumbnail, driveId, title, modelType, modelVersion, false, null);
	}
	/**
	 * Returns the new document ID, or null when reading the file, building the document or
	 * importing throws. It also returns null when the import result reports failure.
	 */
	public static String importShareLibrary(File file, Blob thumbnail, String driveId, String title, final String modelType, final int modelVersion, boolean noSync, Map<String, Object> opt) {
		String			docId		= null;
		File			newDocPath	= null;
		
		try {
			// ファイルを読み込む.
			Blob body = new Blob(CmUtils.loadFileInBuffer(file), null);

			DvmDocumentManager	dm		= DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
	
			// (1) 新しくライブラリ形式の文書を作成する.
			newDocPath	= NtDocumentEditEngineForLibrary.makeNewLibraryDocument(TEMP_FILENAME, body, thumbnail, new NtDocumentEditEngineForLibrary.RootModelCreator() {
				@Override
				public IModel perform(IModelManager mgr) {
					// Called by makeNewLibraryDocument to create the root model, using the
					// caller's modelType and modelVersion captured from the final parameters.
					IModel model = mgr.newModel(modelType);
					model.setVersion(modelVersion);
	
					return model;
				}
			});
	
			// (2) ストレージに取り込む.
			Map<String, Object> option		= (opt == null ? new HashMap<String, Object>() : opt);
			// The caller's opt map is written into directly rather than replaced, so a map passed
			// in comes back holding systemFile set to true.
			option.put("systemFile", true);
	
			DvmDMResultWithDocId result = dm.importDocumentBinaryToStorage(newDocPath.getAbsolutePath(), title, null, false, option);
			// A failed import only leaves docId null; the temporary file is still deleted and the
			// sync still runs below.
			docId = result.succeeded() ? result.getDocumentId() : null;
			
			// (3) 一時ファイルを削除する.
			CmUtils.deleteDirOrFile(newDocPath);
			
			// Driveとsyncする.
			if(!noSync) MainActivity.simpleDriveAutoSync(UiCurrentActivityManager.getInstance().getCurrentActivity(), driveId);
		}
		catch(Exception e) {
			// Any exception from reading, building or importing ends here, and the method returns
			// null.
			CmLog.error(e, "[LbShareUtils] :: ERROR importShareLibrary");
			
			return null;
		}
		
		return docId;
	}

	//============================================================
	// public static methods (SharedLibrary)
	
	// ShareLibraryをストレージにセットする.
	// ※ すでにShareLibraryがすでに存在している場合には上書きする.
	public static String putShareLibrary(File file, String driveId, String title, String modelType, int modelVersion, String shareLibraryMimeType) {
		// Defaults to skipping the drive sync and deleting duplicate share-library documents.
		return putShareLibrary(file, driveId, title, modelType, modelVersion, shareLibraryMimeType, true, true);
	}
	/**
	 * For example, with IDs [a, b, c] and clean set to true, a and b are deleted and c's body is
	 * overwritten. If no document exists or setBody fails, a new document is imported without a
	 * thumbnail.
	 */
	public static String putShareLibrary(File file, String driveId, String title, String modelType, int modelVersion, String shareLibraryMimeType, boolean noSync, boolean clean) {
		DvmDocumentManager	dm		= DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		List<String>		docIDs	= dm.getDocumentIDsInFolder(null, shareLibraryMimeType);

		if(docIDs.size() != 0) {
			// The last entry counts as the current share library, the same choice
			// getShareLibraryDocumentId makes.
			String docId = docIDs.get(docIDs.size() - 1);
			if(clean && docIDs.size() > 1) {
				for(String otherId : docIDs) {
					if(otherId.equals(docId)) continue;

					// Deletion results are ignored. Duplicates are removed before the update is
					// tried, so they stay deleted even if setBody fails and a new document is
					// imported.
					dm.deleteDocument(otherId);
				}
			}
			// A null thumbnail keeps the stored one, while the title is replaced when it is not
			// null.
			if(setBody(driveId, docId, file, null, title, noSync)) {
				return docId;
			}
		}

		return importShareLibrary(file, null, driveId, title, modelType, modelVersion, noSync, null);
	}

	// ShareLibraryの本体を得る.
	public static File getShareLibrary(String driveId, String shareLibraryMimeType) {
		// Returns null when no document of this type exists; getBody can also return null when the
		// contents fail to load.
		String docId = getShareLibraryDocumentId(driveId, shareLibraryMimeType);
		if(docId == null) {
			return null;
		}

		return getBody(driveId, docId);
	}

	// ShareLibraryのDocIdを得る.
	public static String getShareLibraryDocumentId(String driveId, String shareLibraryMimeType) {
		DvmDocumentManager	dm		= DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		List<String>		docs	= dm.getDocumentIDsInFolder(null, shareLibraryMimeType);
		if(docs.size() == 0) {
			return null;
		}
		// With several matches the last one is used, which is the ID that the put methods update
		// and keep.
		String docId = docs.get(docs.size() - 1);
		return docId;
	}

	// library文書のドキュメントIDから body データ(ファイル)を取得する.
	public static File getBody(String driveId, String libraryDocumentId) {
		// Loads the contents, writes the body blob into a new temporary file and returns that
		// file. Returns null when the contents cannot be loaded. If the library holds no body, the
		// file is still returned but nothing is saved into it here.
		DvmDocumentManager 	dm		= DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		final String		docId	= libraryDocumentId;
		File				libFile	= null;

		// ドキュメントの内容を取得できた場合のみ展開する.
		if(dm.getDocumentContents(docId, null).succeeded()) {
			// 一時ファイルを作成する.
			libFile = DmUtils.createTempFileWithPrefix(docId, TEMP_FILE_EXT);
			// Copied into a final local so the anonymous import callback can write to it.
			final File				outFile		= libFile;

			// The contents path is looked up only after getDocumentContents has succeeded.
			File	contentsFile 	= new File(dm.contentsPathWithDocId(docId));
			
			//　ファイルを展開する.
			ModelUtils.importModelsFromFile(new ModelUtils.IModelImportProc() {
				
				@Override
				public void doImport(IModelManager modelMgr) {
					// Runs with the models loaded from contentsFile; a null body leaves outFile
					// unwritten.
					Blob			body	= NtDocumentEditEngineForLibrary.bodyFromLibraryDocument(modelMgr);
					if(body != null) {
						CmUtils.saveBufferToFile(outFile, body.getData());
					}
				}
			}, contentsFile);
		}
		
		return libFile;
	}

	// library文書本体を更新する.
	// thumbnailData == null の場合、サムネイルの変更は行わない.
	public static boolean setBody(String driveId, String libraryDocumentId, File file, Blob thumbnail, String title, boolean noSync) {
		// Opens the document for quick edit, replaces the body and optionally the thumbnail and
		// title, then saves. Returns false when the editor cannot be opened, the engine is not a
		// library engine, or the save fails. The sync runs only after a successful save.
		DvmDocumentManager 	dm		= DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		final NtDocumentEditorForQuickEdit edit	= editLibrary(driveId, libraryDocumentId);
		if(edit == null) {
			return false;
		}
		
		NtDocumentEditEngine engine = edit.getEditEngine();
		if(engine instanceof NtDocumentEditEngineForLibrary) {
			// ファイルを読み込む.
			Blob body = new Blob(CmUtils.loadFileInBuffer(file), null);
			
			// Body を更新する.
			NtDocumentEditEngineForLibrary editEngineForLibrary = (NtDocumentEditEngineForLibrary)engine;
			editEngineForLibrary.setBody(body);

			// サムネイルを更新する.
			if(thumbnail != null) {
				editEngineForLibrary.setThumbnail(thumbnail);
			}
			
			// A null title keeps the stored title, the same rule as for the thumbnail.
			if(title != null) {
				engine.setMetaData("title", title);
			}

			// ドキュメントを保存する.
			if(dm.closeDocument(edit, DmDocumentManagerCloseMode.Save).succeeded()) {
				if(!noSync) MainActivity.simpleDriveAutoSync(UiCurrentActivityManager.getInstance().getCurrentActivity(), driveId);
				return true;
			}
		}
		
		return false;
	}
	
	//------------------------------------------------------------
	// public static methods(DocIdからの直接制御)

	public static NtDocumentEditorForQuickEdit editLibrary(String driveId, String libraryDocumentId) {
		// Loads the contents first, then opens an editor. Returns null if either step fails or if
		// the editor is not a NtDocumentEditorForQuickEdit. The caller owns the returned editor
		// and closes it through the same drive's manager, as setBody, getDictionary and
		// putDictionary do.
		DvmDocumentManager 	dm		= DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		final String		docId	= libraryDocumentId;
		NtDocumentEditorForQuickEdit edit = null;

		// 編集前にドキュメントの内容を一旦ロードしておく.
		if(dm.getDocumentContents(docId, null).succeeded()) {
			// 文書を編集する.
			DvmDMResultWithEditor drawer = dm.editDocument(docId, false);
			if(drawer.succeeded() && drawer.getDocumentEditor() instanceof NtDocumentEditorForQuickEdit) {
				edit = (NtDocumentEditorForQuickEdit)drawer.getDocumentEditor();
			}
		}
		
		return edit;
	}
	
	//============================================================
	// Dictionary
	
	public static Map<String, Object> getDictionary(String driveId, String mimeType) {
		// Reads the dictionary of the current library document, then closes the editor with
		// Discard so nothing is saved. Returns null if no document exists, the editor cannot be
		// opened, or the engine is not a library engine.
		String docId = getShareLibraryDocumentId(driveId, mimeType);
		if(docId != null) {
			NtDocumentEditorForQuickEdit edit = editLibrary(driveId, docId);
			if(edit != null) {
				Map<String, Object> dic = null;
				NtDocumentEditEngine engine = edit.getEditEngine();
				if(engine instanceof NtDocumentEditEngineForLibrary) {
					dic = ((NtDocumentEditEngineForLibrary)engine).dictionary();
				}
				// Discard closes the editor without saving, whether or not a dictionary was read.
				DvmDriveManager.getInstance().getDvmDocumentManager(driveId).closeDocument(edit, DmDocumentManagerCloseMode.Discard);
				return dic;
			}
		}
		
		return null;
	}
	
	/**
	 * Uses the same document selection and duplicate cleanup as putShareLibrary, but stores a
	 * dictionary instead of a file body. Falls back to newDocFromDictionary when no document
	 * exists, the editor cannot be opened, or the save fails.
	 */
	public static String putDictionary(Map<String, Object> dic, String driveId, String title, String modelType, int modelVersion, String mimeType, boolean noSync, boolean clean) {
		DvmDocumentManager	dm		= DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		List<String>		docIDs	= dm.getDocumentIDsInFolder(null, mimeType);

		if(docIDs.size() != 0) {
			String docId = docIDs.get(docIDs.size() - 1);
			if(clean && docIDs.size() > 1) {
				for(String otherId : docIDs) {
					if(otherId.equals(docId)) continue;

					dm.deleteDocument(otherId);
				}
			}
			NtDocumentEditorForQuickEdit edit = editLibrary(driveId, docId);
			if(edit != null) {
				NtDocumentEditEngine engine = edit.getEditEngine();
				// With a non-library engine the dictionary is not set, but the document is still
				// saved and its ID returned.
				if(engine instanceof NtDocumentEditEngineForLibrary) {
					((NtDocumentEditEngineForLibrary)engine).setDictionary(dic);
				}

				// ドキュメントを保存する.
				if(dm.closeDocument(edit, DmDocumentManagerCloseMode.Save).succeeded()) {
					if(!noSync) MainActivity.simpleDriveAutoSync(UiCurrentActivityManager.getInstance().getCurrentActivity(), driveId);
					return docId;
				}
			}
		}
		// The fallback creates a fresh document even when duplicates were already deleted above.
		return newDocFromDictionary(dic, driveId, title, modelType, modelVersion, noSync);
	}

	/**
	 * Builds a new library document whose content is the dictionary, with no thumbnail. It imports
	 * that document, deletes the temporary file, and syncs unless noSync is set. Returns null if
	 * the import fails or anything throws.
	 */
	public static String newDocFromDictionary(Map<String, Object> dic, String driveId, String title, final String modelType, final int modelVersion, boolean noSync) {
		String docId = null;
		try {
			DvmDocumentManager	dm		= DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

			// (1) 新しくライブラリ形式の文書を作成する.
			File newFile = NtDocumentEditEngineForLibrary.makeNewLibraryDocument(TEMP_FILENAME, dic, null, new NtDocumentEditEngineForLibrary.RootModelCreator() {
				@Override
				public IModel perform(IModelManager mgr) {
					IModel model = mgr.newModel(modelType);
					model.setVersion(modelVersion);

					return model;
				}
			});
	
			// (2) ストレージに取り込む.
			DvmDMResultWithDocId result = dm.importDocumentBinaryToStorage(newFile.getAbsolutePath(), title, null, false);
			// Unlike importShareLibrary, this import passes no options map, so no systemFile flag
			// is set.
			docId = result.succeeded() ? result.getDocumentId() : null;

			// (3) 一時ファイルを削除する.
			CmUtils.deleteDirOrFile(newFile);
			
			// Driveとsyncする.
			if(!noSync) MainActivity.simpleDriveAutoSync(UiCurrentActivityManager.getInstance().getCurrentActivity(), driveId);
		}
		catch(Exception e) {
			CmLog.error(e, "[LbShareUtils] :: ERROR newDocumentDictionary");

			return null;
		}
		
		return docId;
	}
}
