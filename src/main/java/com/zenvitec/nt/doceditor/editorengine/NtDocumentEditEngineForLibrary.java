/*
 * Edit engine for library documents. Their content is a Blob body or a dictionary stored on a
 * "docLibrary" child model of the root, with a thumbnail Blob on a "docThumbnail" child. Instance
 * getters and setters delegate to static helpers that take an IModelManager; the getters return
 * null at the first missing level, while the setters create the missing child model before
 * storing. The makeNewLibraryDocument overloads export a fresh model tree to a file, with the
 * caller building the root model. Nested classes hold model type and property name constants;
 * makeNewDocument always throws and finalizeEditingData does nothing.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelUtils;

import java.io.File;
import java.util.Map;

public class NtDocumentEditEngineForLibrary extends NtDocumentEditEngine {

	// ----------------------------------------------------------------------
	// inner classes
	// ----------------------------------------------------------------------

	// MARK: inner class

	public interface RootModelCreator {
		/**
		 * Builds the root model inside the given manager. makeNewLibraryDocument installs the
		 * result as root and sets properties on it, so it must not be null.
		 */
		public IModel perform(IModelManager im);
	}

	// ----------------------------------------------------------------------
	// initializers / finalizers
	// ----------------------------------------------------------------------
	
	// MARK: initializer / finalizer

	public NtDocumentEditEngineForLibrary(IModelManager modelManager, String mimeType) {
		super(modelManager, mimeType);
	}
	
	// ----------------------------------------------------------------------
	// overrides / public interfaces
	// ----------------------------------------------------------------------
	
	// MARK: host interface

	// override
	public void makeNewDocument() {
		throw new CmException("AP0081", "cannot create new unknown document.");
	}

    // override
    public Object metaDataForKey(String key) {
        // Only "thumbnail" is answered here, from the "docThumbnail" child rather than from
        // docMetaData; every other key, "mimeType" included, goes to the base lookup.
        if("thumbnail".equals(key)){
            return this.metaThumbnail();
        }

        return super.metaDataForKey(key);
    }
    
    private Blob metaThumbnail() {
    	if (modelManager == null) { return null; }
    	IModel root = modelManager.getRootModel();
    	if (root == null) { return null; }
    	
    	// A missing manager, root, thumbnail model or blob each yields null.
    	IModel docThumb = root.getPropertyAsModel(NtDocThumbDef.OWNER_DOC_THUMBNAIL);
    	if (docThumb == null) { return null; }

    	Blob result = docThumb.getPropertyAsBlob(NtDocThumbDef.VALUE);
    	if (result == null) {
    		return null;    // not here
    	}
    	return result;  // got it
    }

    @Override
	public void finalizeEditingData() {
    	// ignore. nothing to do.
    	// このクラスはドキュメント保存時には何もしません。
    }
	
	public Blob body() {
		// The instance accessors act on the current modelManager; after close it is null, so reads
		// give null and writes do nothing.
		return bodyFromLibraryDocument(modelManager);
	}
	
	public void setBody(Blob body) {
		setBodyToLibraryDocument(modelManager, body);
	}

	public Map<String,Object> dictionary() {
		return dictionaryFromLibraryDocument(modelManager);
	}
	
	public void setDictionary(Map<String,Object> dictionary) {
		setDictionaryToLibraryDocument(modelManager, dictionary);
	}
	
	public void setThumbnail(Blob thumbnail) {
		setThumbnailToLibraryDocument(modelManager, thumbnail);
	}
	
	// ----------------------------------------------------------------------
	// utility methods
	// ----------------------------------------------------------------------
	
	// MARK: class methods

	public static Blob bodyFromLibraryDocument(IModelManager modelManager) {
		if (null == modelManager) { return null; }
		IModel root = modelManager.getRootModel();
		if (null == root) { return null; }
		
		IModel docLib = root.getPropertyAsModel(NtDocLibDef.OWNER_DOC_LIBRARY);
		if (null == docLib) { return null; }
		
		// The literal "body" is the same name as NtDocLibDef.BODY, which the setter and the Blob
		// overload of makeNewLibraryDocument use.
		Blob result = docLib.getPropertyAsBlob("body");
		if (result != null) {
			return result;
		}		
		return null;
	}
	
	public static void setBodyToLibraryDocument(IModelManager modelManager, Blob body) {
		if (null == modelManager) { return; }
		IModel root = modelManager.getRootModel();
		if (null == root) { return; }
		
		IModel docLib = root.getPropertyAsModel(NtDocLibDef.OWNER_DOC_LIBRARY);
		// The "doclib" child is created on the first write to a document that lacks one. setBody
		// and setDictionary share this child, so a body and a dictionary can sit side by side.
		if (null == docLib) {
			// 作る
			docLib = modelManager.newModel(NtDocLibDef.MODELTYPE);
			root.setProperty(NtDocLibDef.OWNER_DOC_LIBRARY, docLib);
		}
		// ここに body を格納
		docLib.setProperty(NtDocLibDef.BODY, body);
	}
	
	public static Map<String,Object> dictionaryFromLibraryDocument(IModelManager modelManager) {
		if (null == modelManager) { return null; }
		IModel root = modelManager.getRootModel();
		if (null == root) { return null; }
		
		IModel docLib = root.getPropertyAsModel(NtDocLibDef.OWNER_DOC_LIBRARY);
		if (null == docLib) { return null; }
		
		// Returns the map stored under "dic" by setDictionaryToLibraryDocument or by the
		// dictionary overload of makeNewLibraryDocument.
		Map<String,Object> result = docLib.getPropertyAsDictionary(NtDocLibDef.DIC);
		if (result != null) {
			return result;
		}
		return null;
	}
	
	public static void setDictionaryToLibraryDocument(IModelManager modelManager, Map<String,Object> dictionary) {
		if (null == modelManager) { return; }
		IModel root = modelManager.getRootModel();
		if (null == root) { return; }
		
		IModel docLib = root.getPropertyAsModel(NtDocLibDef.OWNER_DOC_LIBRARY);
		if (null == docLib) {
			// 作る
			docLib = modelManager.newModel(NtDocLibDef.MODELTYPE);
			root.setProperty(NtDocLibDef.OWNER_DOC_LIBRARY, docLib);
		}
		// ここに dictionary を格納
		docLib.setProperty(NtDocLibDef.DIC, dictionary);
	}
	
	public static void setThumbnailToLibraryDocument(IModelManager modelManager, Blob thumbnail) {
		if (null == modelManager) { return; }
		IModel root = modelManager.getRootModel();
		if (null == root) { return; }
		
		IModel docThumb = root.getPropertyAsModel(NtDocThumbDef.OWNER_DOC_THUMBNAIL);
		// Same create-on-demand pattern as the body setter, using a "docthumb" child under
		// "docThumbnail", which metaThumbnail reads back.
		if (null == docThumb) {
			// 無いようなのでつくってみます
			docThumb = modelManager.newModel(NtDocThumbDef.MODELTYPE);
			root.setProperty(NtDocThumbDef.OWNER_DOC_THUMBNAIL, docThumb);
		}
		// ここに thumbnail を格納
		docThumb.setProperty(NtDocThumbDef.VALUE, thumbnail);
	}

	// 新規単一データ用
	// rootModel 作るのだけお任せした方がよい
	public static File makeNewLibraryDocument(
			final String fileName, 
			final Blob docLib,
			final Blob thumb,
			final RootModelCreator rmc) {
        
		// Builds the tree inside the manager that exportModelsToFile passes to doExport. The
		// creator's root becomes the root model first, so the children below are made in the same
		// manager. Then come an empty "docmeta" model under "docMetaData" (found later by
		// setMetaData), a "doclib" model holding the body Blob, and a "docthumb" model holding the
		// thumbnail. The returned File is whatever exportModelsToFile returns.
		return ModelUtils.exportModelsToFile(new ModelUtils.IModelExportProc() {
			public void doExport(IModelManager imm) {
				IModel root = rmc.perform(imm);
				imm.replaceRootModel(root);
				root.setProperty("docMetaData", imm.newModel("docmeta"));
				
				// body 組み立て
				IModel body = imm.newModel(NtDocLibDef.MODELTYPE);
				body.setProperty(NtDocLibDef.BODY, docLib);
				// body 格納
				root.setProperty(NtDocLibDef.OWNER_DOC_LIBRARY, body);
				
				IModel thumbModel = imm.newModel(NtDocThumbDef.MODELTYPE);
				thumbModel.setProperty(NtDocThumbDef.VALUE, thumb);
				root.setProperty(NtDocThumbDef.OWNER_DOC_THUMBNAIL, thumbModel);
			}
		},
		fileName);
	}

	// Dictionary format
	// rootModel 作るのだけお任せした方がよい
	public static File makeNewLibraryDocument(
			final String fileName, 
			final Map<String, Object> docLibDic,
			final Blob thumb,
			final RootModelCreator rmc) {
        
		// Same layout as the Blob overload, except the doclib model keeps the map under "dic"
		// instead of "body", so it is read back through dictionary() rather than body().
		return ModelUtils.exportModelsToFile(new ModelUtils.IModelExportProc() {
			public void doExport(IModelManager imm) {
				IModel root = rmc.perform(imm);
				imm.replaceRootModel(root);
				root.setProperty("docMetaData", imm.newModel("docmeta"));
				
				// body 組み立て
				IModel body = imm.newModel(NtDocLibDef.MODELTYPE);
				body.setProperty(NtDocLibDef.DIC, docLibDic);
				// body 格納
				root.setProperty(NtDocLibDef.OWNER_DOC_LIBRARY, body);
				
				IModel thumbModel = imm.newModel(NtDocThumbDef.MODELTYPE);
				thumbModel.setProperty(NtDocThumbDef.VALUE, thumb);
				root.setProperty(NtDocThumbDef.OWNER_DOC_THUMBNAIL, thumbModel);
			}
		},
		fileName);
	}

	/**
	 * Send-command list model types are the "$sendcommandlist." prefix plus a per-platform suffix;
	 * VERSION_LATEST is 1.
	 */
	public static class NtSendCommandListDef {
		public static final String MODELTYPEBASE = "$sendcommandlist.";
		public static final String MODELTYPE_IOS_NAB3 = MODELTYPEBASE + "ios.noteanytime.forbiz3";
		public static final String MODELTYPE_ANDROID_NAB3 = MODELTYPEBASE + "android.noteanytime.forbiz3";
		public static final String MODELTYPE_WINDOWS_NAB3 = MODELTYPEBASE + "windows.noteanytime.forbiz3";

		public static final String MODELTYPE_IOS_SAB3 = MODELTYPEBASE + "ios.shareanytimep.forbiz3";
		public static final String MODELTYPE_ANDROID_SAB3 = MODELTYPEBASE + "android.shareanytimep.forbiz3";
		public static final String MODELTYPE_WINDOWS_SAB3 = MODELTYPEBASE + "windows.shareanytimep.forbiz3";
		public static final int    VERSION_LATEST = 1;
	}

	/**
	 * This and each definition class after it pairs a model type string with a VERSION_LATEST of
	 * 1.
	 */
	public static class NtToolBoxEYachoDef {
		public static final String MODELTYPE = "$toolbox.eyacho";
		public static final int    VERSION_LATEST = 1;
	};

	public static class NtToolBoxGembaNoteDef {
		public static final String MODELTYPE = "$toolbox.gembanote";
		public static final int    VERSION_LATEST = 1;
	};
	
	public static class NtTagSchemaDef {
		public static final String MODELTYPE = "$tagschema";
		public static final int    VERSION_LATEST = 1;
	};

	public static class NtGembaCtSearchSettingsDef {
		public static final String MODELTYPE = "$ctsearchsettings.gemba";
		public static final int    VERSION_LATEST = 1;
	};

	public static class NtGembaDocSearchSettingsDef {
		public static final String MODELTYPE = "$docsearchsettings.gemba";				  
		public static final int    VERSION_LATEST = 1;
	};

	public static class NtGembaCtPropertyValueHistorySettingsDef {
		public static final String MODELTYPE = "$ctpropvaluehistorysettings.gemba";
		public static final int    VERSION_LATEST = 1;
	};

	public static class NtSheetIndexGembaDef {
		public static final String MODELTYPE = "$sheetidx.gemba";
		public static final int    VERSION_LATEST = 1;
	};
	
	public static class NtSheetGembaDef {
		public static final String MODELTYPE = "$sheet.gemba";
		public static final int    VERSION_LATEST = 1;
	};
	
	public static class NtItemIndexGembaDef {
		public static final String MODELTYPE = "$itemidx.gemba";
		public static final int    VERSION_LATEST = 1;
	}

	public static class NtItemGembaDef {
		public static final String MODELTYPE = "$item.gemba";
		public static final int    VERSION_LATEST = 1;
	}

	public static class NtItemIndexCRDef {
		public static final String MODELTYPE = "$itemidx.cr";
		public static final int    VERSION_LATEST = 1;
	}

	public static class NtItemCRDef {
		public static final String MODELTYPE = "$item.cr";
		public static final int    VERSION_LATEST = 1;
	}
	
	/**
	 * The root holds the library content under "docLibrary", in a child of type "doclib" whose
	 * content sits under "body" for Blob documents and under "dic" for dictionary documents.
	 */
	public static class NtDocLibDef {
		// root model property
		public static final String OWNER_DOC_LIBRARY = "docLibrary";
		
		// sub model property
		public static final String MODELTYPE = "doclib";
		public static final String BODY = "body";
		
		// dictionary 形式用
		public static final String DIC = "dic";
	}
	
	/**
	 * The root holds the thumbnail under "docThumbnail", in a "docthumb" model whose "v" property
	 * is the Blob. The Freenote engine reads per-page thumbnails under the same "v" name, but from
	 * each page's "thumbModel".
	 */
	public static class NtDocThumbDef {
		// root model property
		public static final String OWNER_DOC_THUMBNAIL = "docThumbnail";
		
		// sub model property
		public static final String MODELTYPE = "docthumb";
		public static final String VALUE = "v";	// blob
	}

}
