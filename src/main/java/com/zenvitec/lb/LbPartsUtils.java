/*
 * Packages models into part archives and reads them back. Export and import both open a temporary
 * model manager on the same fixed state file in the temporary data directory, and they delete that
 * file before and after use. A callback fills or reads that manager between those two steps. On
 * export, the filled manager is saved and then written as a zipped XML archive of kind Part to a
 * new temporary file. On import, the archive is loaded into the temporary manager and handed to
 * ModelImportProcImpl. That class copies the selected models into a target manager, rewires their
 * attachment tickets and renews their identifiers. The class also registers part files in the
 * library and maps entity IDs to document IDs.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtPasteDataUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Partsを管理するユーティリティクラス.
 *
 */
public class LbPartsUtils {

	/**
	 * Scratch state file path shared by exportPartFile and importPartFile; each call clears it on
	 * entry and removes it in its finally block.
	 */
	private static final String DEFAULT_FILENAME = "__p_exchange.state";
	/**
	 * The prefix and suffix go to File.createTempFile, so each exported part file gets a unique
	 * name in the temporary directory beside the state file.
	 */
	private static final String DEFAULT_FILENAME_PREFIX = "__p_exchange";
	private static final String DEFAULT_FILENAME_SUFFIX = ".state";
	
	/**
	 * 編集モデルからawareness情報を除くpropertyNameの指定
	 */
	private static final String MMJNT_MODELPROP_EDITSTATUS = "?editstatus"; // modelDefファイルと合わせること
	
	/**
	 * Parts情報（modelManager）を保持するモデル'part'のproperty name
	 */
	private static final String MMJNT_MODELPROP_PDUTIL_OWNER_MODELS = "models";

	/**
	 *  Part登録.
	 *  ファイルからlbLibraryItemsディレクトリへの登録を行う <br>
	 *  
	 *  @param partFile    part登録するファイル
	 *  @param thumbnail  part登録するファイルのサムネイル
	 *  
	 */
	public static void registPart(File partFile, Blob thumbnail) {
		// Registration goes through the LbLibraryItemManager singleton; this method checks neither
		// the file nor the thumbnail.
		LbLibraryItemManager.getInstance().registerLibraryMyItemFromFile(partFile, thumbnail);
	}
	
	/**
	 * Part Fileのexport(model->Zipped XML(part/spoke))
	 * <br>
	 * partFileをエクスポートする.<br>
	 * exportProcの実装で、part情報(IModelManager, postData)を作成すること.<br>
	 * 
	 * @param	exportProc		part情報を作成するIModelExportProcオブジェクトの実装
	 * @return	書き込んだファイルオブジェクト、失敗の場合はnull
	 */
	public static File
	exportPartFile(Map<String, Object> postData, ModelUtils.IModelExportProc exportProc) {
		// export用の領域を準備
		File tmpDir = CmUtils.getTemporaryDataDirectory();		
		File stateFile = new File(tmpDir, DEFAULT_FILENAME);
		// Any state file left from an earlier call is removed before a manager is created on that
		// path.
		CmUtils.deleteDirOrFile(stateFile);
		
		File partFile = null;
		try {
			// If the factory returns null, nothing is exported and the method returns null; the
			// state file is still cleaned up.
			IModelManager modelManager = ModelManagerFactory.newModelManager(stateFile, null);
			if (modelManager != null)
			{
				try {
					// The callback fills the manager. An exception thrown here propagates to the
					// caller after close and cleanup instead of producing a null result.
					exportProc.doExport(modelManager);
	
					ModelManagerSaveContext context = new ModelManagerSaveContext();
					context.setCramped(true); // model開放のためcrumped指定
					modelManager.ensureSavedToStateData(context);
					
					// partFile作成.
					try {
						// 書き込み先にファイルを作成する
						partFile = File.createTempFile(DEFAULT_FILENAME_PREFIX, DEFAULT_FILENAME_SUFFIX, tmpDir);
						
						// Writes into the empty temporary file just created, adding postData to
						// the archive.
						CvResult.Export resultCode = CvZippedXMLConvertUtils.exportModelManager(
								modelManager,
								partFile,
								CvZippedXMLKind.Part,
								postData,
								null,				// XSLT
								null); 				// ログフォルダ指定なし


						// Any result other than Success makes the method return null instead of
						// the file.
						if(resultCode != CvResult.Export.Success) {
							//zip書き込みに失敗
							CmLog.warn("failed to export part file at error : %s", resultCode.toString());
							partFile = null;
						} else {
							CmLog.verbose("successed to export part file at %s", partFile.toString());
						}
					}
					catch (IOException e) {
						// An IOException from creating or writing the file is logged and
						// swallowed, and the method returns null.
						CmLog.error(e);
						partFile = null;
					}	
				}
				finally {
					// Closing happens whether or not export succeeded, and before the outer
					// finally deletes the state file.
					modelManager.close();
				}
			}
		}
		finally {
			// export領域を削除
			CmUtils.deleteDirOrFile(stateFile);
		}
		// On success the file stays in the temporary directory for the caller to use.
		return partFile;
	}
	
	/**
	 * Modelsから'part'用Modelを作成してPartFIleを作成する.<br>
	 * childModelsは? rootModelCreatorで作成した親modelにぶら下げられ、'models'プロパティに代入される.
	 * @param postData	 追加データ
	 * @param childModels	'part'用Modelをぶら下げるモデルの配列
	 * @param rootModelCreator	'part'用Modelを作成するコールバック
	 * @return	書き込んだファイルオブジェクト、失敗の場合はnull
	 */
	public static File
	exportPartFileFormModelsAsync(Map<String, Object> postData, final List<IModel> childModels, final NtPasteDataUtil.IRootModelCreator rootModelCreator) {
	    // The anonymous export callback builds the tree part → creator's model → copied child
	    // models inside the output manager.
	    return exportPartFile(postData, new ModelUtils.IModelExportProc() {
            @Override
            public void doExport(IModelManager outModelManager) {
                // Despite its name, metaModel holds the 'part' model returned by makePartModel,
                // whose partMetaData property holds the 'partmeta' model.
                IModel metaModel = makePartModel(outModelManager);
                IModel rootModel = rootModelCreator.create(outModelManager);

                // The 'part' model becomes the root and the creator's model its first child.
                // ModelImportProcImpl.doImport later reads that first child as its metaModel.
                outModelManager.replaceRootModel(metaModel);
                metaModel.add(rootModel);
                
                // With an empty list, the part file holds only the 'part' model and the creator's
                // model.
                if(childModels.size() > 0) {
                    // Part編集で選択されたStroke(新しい方)の親は、編集の選択前に作成されたPart編集用勝rootModel(古い方）となっているはず
                    // ->新しいrootModel: part/partMetaData/[New Model Manger]
                    //   ->古いModel Managerの配下: 古い方のrootModel(part/partMetaData/[Old Model Manager]) の children.
                    ModelManagerImportContext importContext = new ModelManagerImportContext(childModels.get(0).getModelManager(), outModelManager);
                    // The ?editstatus property is left out of the copies. The double-brace
                    // initializer is an anonymous ArrayList subclass holding that one name.
                    importContext.setIgnorePropNames(new ArrayList<String>(){
                        { add(MMJNT_MODELPROP_EDITSTATUS); }
                    });
                    
                    // The copies are stored in the 'models' property of the creator's model, which
                    // is where the default import path looks for them.
                    List<IModel> models = outModelManager.importModels(childModels, true, importContext);
                    rootModel.setProperty(MMJNT_MODELPROP_PDUTIL_OWNER_MODELS, models);

                    {
                        ModelTraverser traverser = NtFactoryMaps.createAttachmentsModelTraverser();
                        IModelVisitor visitor = NtFactoryMaps.createAttachmentsModelVisitor();

                        // importAttachments copies the attachments referenced by the source models
                        // and returns a mapping; replaceTicket uses it to rewrite the tickets
                        // inside the copies.
                        AttachmentsManager.replaceTicket(models, traverser, visitor,
                                NtPasteDataUtil.importAttachments(metaModel, childModels, importContext, traverser, visitor));
                    }
                }
            }		    
		});
	}
	
	/**
	 *TemplateのmetaModelを作成.
	 * @param	modelManager		part情報を含むModelManagerオブジェクト
	 * @return	metaModel
	 */
	static IModel
	makePartModel(IModelManager modelManager) {
		// The 'partmeta' model gets an empty title and the current Unix timestamp as its creation
		// date.
		IModel metaModel = modelManager.newModel("partmeta");
		metaModel.setProperty("title", "");
		metaModel.setProperty("createDate", TimeUtils.currentUnixTimestamp());
		
		IModel rootModel = modelManager.newModel("part");
		rootModel.setVersion(1);
		rootModel.setProperty("partMetaData", metaModel);
		
		// Returns the 'part' wrapper, not the 'partmeta' model it references.
		return rootModel;
	}
	
	/**
	 * partFileファイルをimport.
	 * <br>
	 * partFileを読み込む.<br>
	 * importProcの実装で、part情報(IModelManager, postData)を取り出すこと.<br>
	 * 
	 * @param	partFileファイル
	 * @param	importProc
	 */
	static void
	importPartFile(File partFile, ModelUtils.IModelImportProc importProc) {
		// import用の領域を準備
		File tmpDir = CmUtils.getTemporaryDataDirectory();		
		File stateFile = new File(tmpDir, DEFAULT_FILENAME);
		CmUtils.deleteDirOrFile(stateFile);
		
		try {
			IModelManager modelManager = ModelManagerFactory.newModelManager(stateFile, null);
			// A null manager means importProc is never called, so importModelsFromPartFile returns
			// null.
			if (modelManager != null) 
			{
				try {
					CvResult.Import resultCode = CvZippedXMLConvertUtils.importArchivedDoc(
							partFile,
							modelManager, 
							CvZippedXMLKind.Part,
							null,             // XSLT
							null);            // ログフォルダ無し.
					// On success the callback receives the loaded manager. On any other result it
					// receives null, so it can still report the failure.
					if (resultCode == CvResult.Import.Success) {
						CmLog.debug( "successed to import part file at {0}", partFile);
						importProc.doImport(modelManager);
					} else {
						CmLog.warn("failed to import part file at error : {0}", resultCode);
						importProc.doImport(null);
					}
				}
				finally {
					// The callback runs before close, so whatever it needs from fromModelManager
					// must be copied out before doImport returns.
					modelManager.close();
				}
			}
		}
		finally {
			// import領域を削除
			CmUtils.deleteDirOrFile(stateFile);
		}
		
	}

	/**
	 * partFileをmodelsにimport.
	 * <br>
	 * partFileを読み込む.<br>
	 * @param toModelManager		modelsの宛先
	 * @param partFile		読み込むPartFile
	 * @param preCheckProc	モデル取得成否を確認するコールバック
	 * @param collectModelsProc	Modelの取得先を返すコールバック
	 * @return		読み込んだmodelの配列
	 */
	public static List<IModel>
	importModelsFromPartFile(File partFile,
	                         final IModelManager toModelManager,
	                         final NtPasteDataUtil.IPreChecker preCheckProc,
	                         final ICollectModels collectModelsProc) {
	    

		// The proc keeps its result in a field, which is read back once importPartFile returns.
		ModelImportProcImpl importProc = new ModelImportProcImpl(toModelManager, preCheckProc, collectModelsProc);
	    importPartFile(partFile, importProc);

		// Null when the manager could not be created, the archive failed to load,
		// collectModelsProc returned null, or no models were found.
		return importProc.getResult();
	}
	
	/**
	 * Runs the library item manager's migration and reports true without checking its outcome.
	 */
	public static boolean migrationV2Library() {
	    // lbLibraryItems でのマイグレーション
	    LbLibraryItemManager itemManager = LbLibraryItemManager.getInstance();
	    itemManager.migration();
	    return true;
	}
	
	/**
	 * エンティティIDからドキュメントIDを取得する
	 * （ゴミ箱内にある場合は無効とする）
	 * @param entityId エンティティID
	 * @return ドキュメントIDまたはnull
	 */
	public static String getDocumentIdFromEntityId(String entityId) {
	    // A null drive ID selects the document manager used for this lookup.
	    DvmDriveManager driveManager = DvmDriveManager.getInstance();
        
        // エンティティIDからドキュメントIDを取得する
        final DvmDocumentManager documentManager = 	driveManager.getDvmDocumentManager(null);
        String documentId = documentManager.getDocumentIdFromEntityId(entityId);
        // ドキュメントデータの確認
        DvmDocumentMetaDataBean docMetaData = documentManager.getDocumentInfo(documentId);
        // A missing document or one in the trash both yield null.
        if ((docMetaData == null) || (docMetaData.isTrashed() == true)) {
            //データが無いもしくはゴミ箱に捨てられている場合は処理しない。
            documentId = null;
        }
        return documentId;
	}
	
	/**
	 * Given the imported metaModel, returns the models to copy. Returning null aborts the import
	 * with a warning and leaves the result null.
	 */
	public interface ICollectModels {
        public List<IModel> collect(IModel metaModel);
    }
    
    /*
     * Import処理クラス
     */
    static class ModelImportProcImpl implements ModelUtils.IModelImportProc {

        /**
         * Stays null unless doImport actually copies models.
         */
        List<IModel> _result = null;
        IModelManager _toModelManager;
        NtPasteDataUtil.IPreChecker _preCheckProc;
        ICollectModels _collectModelsProc;
        
        public ModelImportProcImpl(IModelManager toModelManager,
               NtPasteDataUtil.IPreChecker preCheckProc, ICollectModels collectModelsProc) {
            _toModelManager = toModelManager;
            _preCheckProc = preCheckProc;
            _collectModelsProc = collectModelsProc;
        }
        
        @Override
        public void
        doImport(IModelManager fromModelManager) {
            if(fromModelManager == null) {
                // A failed load is still reported to the pre-checker, with null.
                _preCheckProc.preCheck(null);
            } else {
                // The first child of the root is the creator's model, under which
                // exportPartFileFormModelsAsync stored 'models'.
                IModel metaModel = fromModelManager.getRootModel().getFirstChild();
                _preCheckProc.preCheck(metaModel);

                List<IModel> fromModels = null;
                if (_collectModelsProc != null) {
                    fromModels = _collectModelsProc.collect(metaModel);
                    if (fromModels == null) {
                        CmLog.warn("failed collect models at collectModelsProc");
                        return;
                    }
                } else {
                    // Without a collector, the models come from the 'models' property written at
                    // export.
                    fromModels = metaModel.getPropertyAsList(MMJNT_MODELPROP_PDUTIL_OWNER_MODELS);
                }
                
                // A null or empty list copies nothing and leaves _result null.
                if (fromModels != null && fromModels.size() > 0) {
                    // Unlike export, this import context ignores no property names.
                    ModelManagerImportContext importContext = new ModelManagerImportContext(fromModelManager, _toModelManager);
                    _result = _toModelManager.importModels(fromModels, true, importContext);

                    {
                        ModelTraverser traverser = NtFactoryMaps.createAttachmentsModelTraverser();
                        IModelVisitor visitor = NtFactoryMaps.createAttachmentsModelVisitor();

                        // Attachments are imported relative to the target's root model, and the
                        // returned mapping rewrites the tickets in the copies.
                        Map<String, String> map = NtPasteDataUtil.importAttachments(_toModelManager.getRootModel(), fromModels, importContext, traverser, visitor);
                        AttachmentsManager.replaceTicket(_result, traverser, visitor, map);
                    }
                    
                    {
                        ModelTraverser traverser = NtFactoryMaps.createIdentifierModelTraverser();
                        IModelVisitor visitor = NtFactoryMaps.createIdentifierModelVisitor();
                        // Identifiers are renewed on the copies only after their attachment
                        // tickets have been replaced; the last argument is null.
                        NtPasteDataUtil.renewIdentifiers(_result, traverser, visitor, null);
                    }
                }
            }
        }
        
        public List<IModel> getResult() {
            return _result;
        }
    }
}
