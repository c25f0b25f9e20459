/*
 * Connects the model manager's undo machinery to the current document's tag manager for models of
 * type "CTUNDO". registerPerformer installs one performer under that type. Its constructor looks
 * up the tag manager through the editor window controller, so a document must already be open at
 * registration. createUndoModel stamps new models with the type and version that
 * checkUndoModelVersion later requires. setToUndoModel fills them with step-id-to-model maps under
 * a direction key. performUndoOrRedo hands the model and direction to the tag manager.
 */
package com.zenvitec.ctold;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.IUndoPerformer;
import com.zenvitec.nt.NtEditorWindowController;

import java.util.HashMap;
import java.util.Map;

/**
 * CTUndo用のperformer
 *
 */
public class CtUndoPerformer implements IUndoPerformer {

    private final static String CT_CONTENTS_TAG_UNDO_TYPE = "CTUNDO";
	private final static int CT_CONTENTS_TAG_UNDO_VERSION = 1;

    /**
     * These direction codes are the property names that setToUndoModel uses for its step maps.
     */
    public static final String CT_DIRECTION_TYPE_REDO = "RD";
    public static final String CT_DIRECTION_TYPE_UNDO = "UD";
	
	// ------------------------------------------------------------------------
	// フィールド
	// ------------------------------------------------------------------------
	private CtDocTagManager docTagManager;

	// ------------------------------------------------------------------------
	// IUndoPerformerインターフェース
	// ------------------------------------------------------------------------
	@Override
	public void performUndoOrRedo(IModel model, boolean zIsUndo)
	{
		docTagManager.performUndoOrRedo(zIsUndo, model);
	}
	
	@Override
	public boolean checkUndoModelVersion(IModel model)
	{
		String type = model.getPropertyAsString("!type");
		// A model without "!version" reads as 0 and is rejected, as is any version other than 1.
		int version = model.getPropertyAsInt("!version", 0);

		return (CT_CONTENTS_TAG_UNDO_TYPE.equals(type) && CT_CONTENTS_TAG_UNDO_VERSION == version);
	}

	// ------------------------------------------------------------------------
	// コンストラクタ
	// ------------------------------------------------------------------------
	CtUndoPerformer()
	{
		docTagManager = NtEditorWindowController.getInstance().getDocument().getDocTagManager();
		
	}

	// ------------------------------------------------------------------------
	// 外部メソッド
	// ------------------------------------------------------------------------
    /**
     * undo用モデルを生成
     *
     * @param modelManager	モデルマネージャ
     * @return IModel		生成したモデル
     */
	public static IModel createUndoModel(IModelManager modelManager)
	{
		IModel undoModel = modelManager.newModel(CT_CONTENTS_TAG_UNDO_TYPE);
		undoModel.setVersion(CT_CONTENTS_TAG_UNDO_VERSION);
		return undoModel;
	}

    /**
     * CTUndoのperformerを生成してモデルマネージャに登録
     *
     * @param modelManager	モデルマネージャ
     */
	public static void registerPerformer(IModelManager modelManager)
	{
		IUndoPerformer performer = new CtUndoPerformer();
		modelManager.registerUndoPerformer(CT_CONTENTS_TAG_UNDO_TYPE, performer);
	}

    /**
     * CTUndoのperformerをモデルマネージャから削除
     *
     * @param modelManager	モデルマネージャ
     */
	public static void unregisterPerformer(IModelManager modelManager)
	{
		modelManager.registerUndoPerformer(CT_CONTENTS_TAG_UNDO_TYPE, null);
	}

    /**
     * undo用モデルに設定
     *
     * @param undoModel		undo用モデル
     * @param undoOrRedo	"UD" or "RD"
     * @param stepId		ステップID
     * @param contentsModel	設定するモデル
     */
	public static void setToUndoModel(IModel undoModel, String undoOrRedo, String stepId, IModel contentsModel)
	{
		// With a null undo model the call does nothing, so callers that record no undo need not
		// check first.
		if (undoModel == null) return;
		
		// An existing map for this direction is reused, so several step ids build up under "UD" or
		// "RD". A new map is made only when none is stored.
		Map map = undoModel.getPropertyAsDictionary(undoOrRedo);
		if (map == null) {
			map = new HashMap<String, IModel>();
		}
		
		// Both branches keep an entry for stepId, with a null value when there is no contents
		// model. Repeating a stepId replaces its earlier value.
		if (contentsModel != null) {
			map.put(stepId, contentsModel);
		} else {
			map.put(stepId, null);
		}
		
		// The map is written back each time, which is what stores a map created just above.
		undoModel.setProperty(undoOrRedo, map);
	}

}
