/*
 * Writes a set of models, with their attachments and prefixed extras, into a file, and reads such
 * a file back into a document. Export builds a fresh model manager through ModelUtils and lets the
 * caller create its root. It then imports the models into that root under the models property,
 * copies the attachments their tickets refer to, and rewrites the tickets. Import runs
 * ImportProcImpl, which calls the pre-check and rejects incompatible model versions. It then
 * imports the models into the target document, strips some layer types, remaps attachments, issues
 * new ids and returns extras through the caller's map. The property names in ModelProp tie the two
 * directions together.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class NtPasteDataUtil {

    //----------------------------------------------------------------
    /**
     * モデルのツリーとその付帯情報をファイルに書き出す
     * @param models    モデルオブジェクトの配列
     * @param fromDocument  入力文書
     * @param modelCreator  ルートモデルを作成するためのコールバック
     * @return  書き出されたファイルの情報
     */
    public static File exportModelsAsFile(final List<IModel> models, NtDocument fromDocument,
            final IRootModelCreator modelCreator) {
        // Same as the four-argument form with no extras.
        return exportModelsAsFile(models, fromDocument, modelCreator, null);
    }

    public static File exportModelsAsFile(final List<IModel> models, NtDocument fromDocument,
    		final IRootModelCreator modelCreator,
            final Map<String, Object> extras) {
        // 出力
        File file = ModelUtils.exportModelsToFile(new ModelUtils.IModelExportProc() {
            @Override
            public void doExport(IModelManager outModelManager) {

                // ルートモデルを作成
                IModel outRootModel = modelCreator.create(outModelManager);
                outModelManager.replaceRootModel(outRootModel);

                // 付帯情報変換
                if (models.size() > 0) {
                    // With an empty list nothing is imported and the extras are skipped too, so
                    // the file holds only the created root. The context is built from the first
                    // model's manager, so every model in the list is taken to come from that one
                    // manager.
                    ModelManagerImportContext importContext = new ModelManagerImportContext(
                            models.get(0).getModelManager(), outModelManager);

                    // 既存 editstatus は捨てる
                    importContext.setIgnorePropNames(new ArrayList<String>());
                    // Properties with this name are left out of the imported models.
                    importContext.getIgnorePropNames().add("?editstatus");

                    // モデルをインポート
                    List<IModel> importedModels = outModelManager.importModels(models, true, importContext);
                    // The imported list is stored under the models property, which ImportProcImpl
                    // reads back, and is also added as children of the root.
                    outRootModel.setProperty(ModelProp.PDUTIL_OWNER_MODELS, importedModels);
                    outRootModel.add(importedModels);

                    // 添付データの再マッピング
                    {
                        ModelTraverser modelTravarser = NtFactoryMaps.createAttachmentsModelTraverser();
                        IModelVisitor modelVisitor = NtFactoryMaps.createAttachmentsModelVisitor();
                        // Tickets from the source models select which attachments are copied under
                        // the output root. The returned table maps each old ticket to its new one,
                        // and replaceTicket applies it to every imported model.
                        Map<String, String> attachmentIdsRemappingTable =
                        		importAttachments(outRootModel, models, importContext, modelTravarser, modelVisitor);
                        for (IModel model : importedModels) {
                            AttachmentsManager.replaceTicket(model, modelTravarser, modelVisitor, attachmentIdsRemappingTable);
                        }
                    }

                    // 拡張モデル(extrasの内容)
                    if (extras != null && outRootModel != null) {
                    	for (String key : extras.keySet()) {
                    		// Only keys with the extras prefix are written. A model value is
                    		// imported into the output manager, a map or list is stored as it is,
                    		// and any other value is dropped.
                    		if (key.startsWith(NtPasteboardExtrasConstants.PASTEBOARD_EXTRAS_PREFIX)) {
                    			Object value = extras.get(key);
                    			if (value instanceof IModel) {
                    				IModel extraModel = outModelManager.importModel((IModel)value, true, importContext);
                    				outRootModel.setProperty(key, extraModel);
                    			}else if (value instanceof Map<?, ?>){
                    				outRootModel.setProperty(key, (Map)value);
                    			}else if (value instanceof List<?>){
                    				outRootModel.setProperty(key, (List)value);
                    			}
                    		}
                    	}
                    }
                }
            }
        }, null);

        return file;
    }


    //----------------------------------------------------------------
    /**
     * ファイルからモデルを読み込む
     * @param file          読み込み元のファイル
     * @param toDocument    読み込み先のドキュメント
     * @param preCheckProc  読み込み前のコールバック
     * @return  モデルオブジェクトの配列
     */
    public static List<IModel> importModelsFromFile(File file, NtDocument toDocument, IPreChecker preCheckProc) {
    	 // Same as the four-argument form with no extras map to fill.
    	 return importModelsFromFile(file, toDocument, preCheckProc, null);
    }

	public static List<IModel> importModelsFromFile(File file, NtDocument toDocument, IPreChecker preCheckProc, Map<String, Object> extras) {
    	// The returned list is whatever doImport stored, which stays null unless doImport imports
    	// at least one model.
    	ImportProcImpl importProc = new ImportProcImpl(toDocument, preCheckProc, extras);

        ModelUtils.importModelsFromFile(importProc, file);
        return importProc.getResult();
	}

	/**
     * 付帯情報をインポートする
     * @param destOwnerModel    再格納先の親のモデル
     * @param srcModels     読み込み元
     * @param importContext     インポートコンテキスト
	 * @param attachTraverser   添付データ用 traverser (null ならデフォルト)
	 * @param attachVisitor     添付データ用 visitor (null ならデフォルト)
	 * @return 再マッピングされたattachmentID変換テーブル
     */
    public static Map<String, String> importAttachments(IModel destOwnerModel, List<IModel> srcModels,
    		ModelManagerImportContext importContext,
            ModelTraverser attachTraverser, IModelVisitor attachVisitor) {

        // Empty input, or a source root without an attachments model, gives an empty table rather
        // than null.
        if (srcModels.size() == 0) {
        	return new HashMap<String, String>();
        }

        // Attachments are read from the root of the first model's manager only.
        IModel attachmentsModel = srcModels.get(0).getModelManager().getRootModel().getPropertyAsModel(ModelProp.ATTACHMENTS_OWNER_ATTACHMENTS);
        if (attachmentsModel == null) {
        	return new HashMap<String, String>();
        }

        AttachmentsManager attachmentsManager = new AttachmentsManager(destOwnerModel);


        // 未指定の場合はデフォルトのtraverser/visitorを設定する
        if (attachTraverser == null) {
	        attachTraverser = NtFactoryMaps.createAttachmentsModelTraverser();
        }
        if (attachVisitor == null) {
	        attachVisitor = NtFactoryMaps.createAttachmentsModelVisitor();
        }

        // 全モデル中のチケットを集める
        HashSet<String> tickets = new HashSet<String>();
        // Collecting into a set merges tickets shared by several models, so each ticket is passed
        // once.
        for (IModel destModel: srcModels) {
        	AttachmentsManager.collectTicket(destModel, attachTraverser, attachVisitor, tickets);
        }

        return attachmentsManager.importAttachments(tickets, attachmentsModel, importContext);
    }

    public static Map<String, String> renewIdentifiers(List<IModel> models, ModelTraverser _traverser, IModelVisitor _visitor,
        Map<String, String> idTable) {

	    // One context is shared by all models, so the id table it returns covers every model
	    // walked. doImport passes null as the starting table.
	    NtIdentifiersModelVisitContext modelVisitorContext = new NtIdentifiersModelVisitContext(_visitor, idTable);
	    for (IModel model : models) {
		    // traverser を駆動
	    	_traverser.traverse(model, modelVisitorContext);
	    }

	    return modelVisitorContext.getIdTable();
    }


    //----------------------------------------------------------------
    // Internal types

    /**
     * プロパティ名
     */
    public class ModelProp {
    	/**
    	 * Keys shared by export and import: the list of pasted models and the attachments owner,
    	 * both on the file's root.
    	 */
    	public static final String PDUTIL_OWNER_MODELS = "models";
    	public static final String ATTACHMENTS_OWNER_ATTACHMENTS = "attachments";
    }

    /**
     * ファイルにモデルをエクスポートする際に呼び出すコールバックのインターフェイス
     */
    public interface IRootModelCreator {
        /**
         * ModelUtilsが出力先ModelManagerを作成中に呼び出される
         * @param manager   出力先modelManager
         * @return  ルートモデル
         */
        IModel create(IModelManager manager);
    }

    /**
     * ファイルからモデルをインポートする際に呼び出すコールバックのインターフェイス
     */
    public interface IPreChecker {

        /**
         * モデルのインポート前に呼び出される
         * @param rootModel  読み込まれたルートモデル (読み込めなかった場合は null)
         */
        void preCheck(IModel rootModel);
    }

    /**
     * importModelsFromFile() で使うインポート処理
     */
    private static class ImportProcImpl implements ModelUtils.IModelImportProc {
    	/**
    	 * Set only after models are imported; it stays null otherwise.
    	 */
    	private List<IModel> result;
    	private IModelManager toModelManager;
    	private NtDocument toDocument;
    	private IPreChecker preCheckProc;
    	private Map<String, Object> extras;


    	public ImportProcImpl(NtDocument toDocument, IPreChecker preCheckProc, Map<String, Object> extras) {
    		super();
    		this.toDocument = toDocument;
    		// The target manager is taken from the document once, here.
    		this.toModelManager = toDocument.getModelManager();
    		this.preCheckProc = preCheckProc;
    		this.result = null;
    		this.extras = extras;
    	}

    	public List<IModel> getResult() {
    		return this.result;
    	}

        @Override
        public void doImport(IModelManager modelManager) {

            // A missing manager still reaches the pre-check, with null, and leaves the result
            // null.
            if (modelManager == null) {
                preCheckProc.preCheck(null);

            } else {
                IModel inRootModel = modelManager.getRootModel();
                preCheckProc.preCheck(inRootModel);

                // モデルのインポート
                List<IModel> models = inRootModel.getPropertyAsList(ModelProp.PDUTIL_OWNER_MODELS);
                if (models != null && models.size() > 0) {
                    ModelTraverser compatibilityTraverser = NtFactoryMaps.createModelCompatibilityTraverser();

                    ModelCompatibility compat = NtFactoryMaps.createModelCompatibility();

                    // 互換性チェック
                    ModelCompatibilityResultWrapper result = compat.checkCompatibility(models, compatibilityTraverser);
                    // Versions that need conversion or cannot be read stop the import with a
                    // CmException before anything is added to the target.
                    if (result.result == ModelCompatibility.Result.NeedConvert) {
                        throw new CmException("AP0025", "converting version was failed.");
                    }
                    if (result.result == ModelCompatibility.Result.CantRead) {
                        throw new CmException("AP0026", "MMJDfModelCompatibility checkCompatibility:traverser: returns CANTREAD.", NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue());
                    }

                    // モデルをインポート
                    ModelManagerImportContext importContext = new ModelManagerImportContext(modelManager, toModelManager);
                    // result is set as soon as the models are in the target, before layers are
                    // stripped and ids renewed; the later steps change those same models in place.
                    List<IModel> importedModels = this.toModelManager.importModels(models, true, importContext);
                    this.result = importedModels;

                    // type が schoolLayer のものを全て除外
                    if(!this.toDocument.isCollabo()) {
                    	// Collabo documents keep these layers; every other document loses them.
                    	dropForSchoolLayer(importedModels);
                    }

                    // attachment のインポート
                    {
                        ModelTraverser attachTraverser = NtFactoryMaps.createAttachmentsModelTraverser();
                        IModelVisitor attachVisitor = NtFactoryMaps.createAttachmentsModelVisitor();

                        // 引き継ぐべき添付ファイルを集める
                        Map<String, String> attachmentIdsRemappingTable = null;
                        // Attachments are copied only when the file has an attachments model with
                        // at least one ticket. Otherwise the table stays null and tickets are not
                        // rewritten.
                        IModel attachmentsParent = inRootModel.getPropertyAsModel(ModelProp.ATTACHMENTS_OWNER_ATTACHMENTS);
                        if (attachmentsParent != null) {
                            AttachmentsManager srcManager = new AttachmentsManager(inRootModel);
                            List<String> attachmentIds = srcManager.getAllTickets();
                            if (attachmentIds.size() > 0) {
                                // 存在するので添付ファイルをインポートする
                                AttachmentsManager destManager = new AttachmentsManager(toModelManager.getRootModel());
                                attachmentIdsRemappingTable = destManager.importAttachments(new HashSet<String>(attachmentIds), attachmentsParent, importContext);
                            }
                        }

                        // attachment の id の読み替え
                        if (attachmentIdsRemappingTable != null) {
                            AttachmentsManager.replaceTicket(importedModels, attachTraverser, attachVisitor, attachmentIdsRemappingTable);
                        }
                    }

                    // IDの再発行
                    ModelTraverser idTraverser = NtFactoryMaps.createIdentifierModelTraverser();
                    IModelVisitor idVisitor = NtFactoryMaps.createIdentifierModelVisitor();
                    // renewIdentifiers issues new ids and returns its table.
                    // renewIdentifiersForSchool then replaces the layer and draw unit entries in
                    // that table with ids derived from the page id.
                    Map<String, String> idTable = renewIdentifiers(importedModels, idTraverser, idVisitor, null);
                    Map<String, String> idTable2 = renewIdentifiersForSchool(idTable, importedModels);

                    // extras 情報のインポート
                    if (extras != null && inRootModel != null) {
                        // Each prefixed property of the file's root is copied into the caller's
                        // map, overwriting any value already under that key.
                        for (String key : inRootModel.getAllPropertyNames()) {
                            if (key.startsWith(NtPasteboardExtrasConstants.PASTEBOARD_EXTRAS_PREFIX)) {
                                // Values are read as they were written on export: a model extra
                                // is imported into the target, a map or list extra is kept as is.
                                Object value = inRootModel.getPropertyAsObject(key);
                                if (value instanceof IModel) {
                                    value = toModelManager.importModel((IModel) value, true, importContext);
                                }
                                extras.put(key, value);
                            }
                        }
                        // The table from renewIdentifiersForSchool is handed back under the
                        // conv_unit key, even when no prefixed property was found.
                        extras.put(NtPasteboardExtrasConstants.PASTEBOARD_EXTRAS_CONV_UNIT, idTable2);
                    }
                }
            }
        }

        // type が schoolLayer のものを全て除外
        	private void dropForSchoolLayer(List<IModel> modelList){
        		// Only top-level $page models are scanned, and only their direct $layer children
        		// with layerType system:common or system:personal are removed and destroyed.
        		for (IModel model : modelList) {
        			if("$page".equals(model.getModelType())){
        				IModel targetModel = model.getFirstChild();
        				while(targetModel != null){
        					// The next sibling is read first, so the walk can go on after the
        					// current layer is removed and destroyed.
        					IModel nextModel = targetModel.getNextSibling();
        					if(targetModel.getModelType().equals("$layer")){
        						String type = targetModel.getPropertyAsString("layerType");
        						if(type != null && (type.equals("system:common")||type.equals("system:personal"))){
        							model.remove(targetModel);
        							targetModel.destroy();
        						}
        					}
        					targetModel = nextModel;
        				}
        			}
        		}
        	}
        	/**
        	 * For each $page, every $layer with a layerType looks up the table key whose value is
        	 * its current layerId. If that key contains a marker for its type, the layer gets the
        	 * page id plus the key's tail from the marker on. For example, page id P and key
        	 * X_[layer-common] give layerId P_[layer-common]. The table then maps that key to the
        	 * new id, and the first $draw child found in the table gets that id plus _[unit]_draw.
        	 */
        	private Map<String, String> renewIdentifiersForSchool(Map<String, String> idTable, List<IModel> modelList){
        		for (IModel model : modelList) {
        			if("$page".equals(model.getModelType())){
        				String pageID = model.getPropertyAsString("pageId");
        				IModel targetModel = model.getFirstChild();
        				while(targetModel != null){
        					if(targetModel.getModelType().equals("$layer")){
        						String type = targetModel.getPropertyAsString("layerType");
        						if(type != null){
	        						String layerID = null;
	        						String oldLayerID = targetModel.getPropertyAsString("layerId");
	        						int strange_index = -1;
	        						// oldLayerID 検索
	        						oldLayerID = getOldIdFromIdTable(idTable, oldLayerID);
	        						if(oldLayerID != null){
		        						// system:personal tries the forUser, forGroup and forClass
		        						// markers in turn. A type with no marker, or a key without
		        						// one, leaves the layer and its units as they were.
		        						if(type.equals("system:common")){
		        							strange_index = oldLayerID.indexOf("_[layer-common]");
		        						}else if(type.equals("system:personal")){
		        							strange_index = oldLayerID.indexOf("_[layer-forUser]_");
		        							if(strange_index < 0){
		        								strange_index = oldLayerID.indexOf("_[layer-forGroup]_");
		        							}
		        							if(strange_index < 0){
		        								strange_index = oldLayerID.indexOf("_[layer-forClass]");
		        							}
		        						}else if(type.equals("system:teacher_personal")){
		        							strange_index = oldLayerID.indexOf("_[layer-forTeacherPersonal]_");
		        						}
	        						}
	        						if(strange_index >= 0){
	        							// pageID + 後ろの特殊文字列を保持 の layerIDにする
	        							// oldIDは削除、新しいやつは追加
	        							layerID = pageID + oldLayerID.substring(strange_index);
	        							targetModel.setProperty("layerId", layerID);
	        							idTable.remove(oldLayerID);
	        							idTable.put(oldLayerID, layerID);

			        					IModel unitModel = targetModel.getFirstChild();
			        					while(unitModel != null){
			        						if(unitModel.getModelType().equals("$draw")){
			        							String unitID = null;
			        							String oldUnitID = unitModel.getPropertyAsString("unitId");
			        							// old unitID 検索
			        							oldUnitID = getOldIdFromIdTable(idTable, oldUnitID);
			        							if(oldUnitID != null){
			        								// 新ID生成
			        								unitID = layerID + "_[unit]_draw";
			        								unitModel.setProperty("unitId", unitID);

			        								idTable.remove(oldUnitID);
			        								idTable.put(oldUnitID, unitID);
			        								// Only the first matching $draw unit in each layer
			        								// is renamed.
			        								break;
		        								}
			        						}
			        						unitModel = unitModel.getNextSibling();
			        					}
	        						}
		        				}
        					}
        					targetModel = targetModel.getNextSibling();
        				}
        			}
        		}
        		return idTable;
        	}

        	/**
        	 * Linear search for the first key whose value equals the given id; returns null when
        	 * the id is null or no entry matches.
        	 */
        	private String getOldIdFromIdTable(Map<String, String> idTable, String newID){
        		String oldID = null;

        		if(newID != null){
        			for(Map.Entry<String, String> entry: idTable.entrySet()) {
        				if(entry.getValue().equals(newID)) {
        					oldID = entry.getKey();
        					break;
        				}
        			}
        		}
        		return oldID;
        	}
    }

}
