/*
 * Lets undo and redo recorded at the IModel level be replayed by the controller that owned the
 * edit. makeNewUndoModelForController creates an undo model in the controller's model manager,
 * optionally versioned with cmdDate, and stores the controller's current model in it under a fixed
 * property key. performUndoOrRedo later reads that model back, looks up its live controller in the
 * editor window's document and hands the undo model to it. Subclasses decide version acceptance in
 * checkUndoModelVersion.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IUndoPerformer;

/**
 * IModelレベルのundo/redo操作をcontrollerレベルに上げるための仲介モジュール。
 * 
 * ***アプリケーションからは直接使用しないこと ****
 *
 */
public abstract class NtControllerUndoPerformer implements IUndoPerformer {

	static final String MMJNT_MODELPROP_CONTROLLERUNDOPERFORMER_TARGET = "_tcm";

	/**
	 * コントローラレベルのundo操作用のモデルを新規作成(runController)。
	 */
	public static IModel makeNewUndoModelForController(DfController runController, String udoKey, int cmdDate) {
		// Sets the version after the base overload has created the model and attached its target.
		IModel model = makeNewUndoModelForController(runController, udoKey);
		model.setVersion(cmdDate);
		return model;
	}

	/**
	 * コントローラレベルのundo操作用のモデルを新規作成(runController)。
	 */
	public static IModel makeNewUndoModelForController(DfController runController, String udoKey) {
		IModel model = runController.getModelManager().newModel(udoKey);
	
		IModel runModel = runController.getModel();
		// Only the model is stored, not the controller; the controller is found again at replay
		// time, so the entry still works if the controller object has been recreated.
		model.setProperty(MMJNT_MODELPROP_CONTROLLERUNDOPERFORMER_TARGET, runModel);
		return model;
	}

	/**
	 * コンストラクタ
	 */
	public NtControllerUndoPerformer() {
		super();
	}

	/**
	 * undoモデルのバージョンを確認する。
	 */
	public abstract boolean checkUndoModelVersion(IModel model);

	/**
	 * モデルに記録された対象コントローラを見つけ、undo/redoを実行する。
	 */
	public void performUndoOrRedo(IModel model, boolean isUndo) {
		IModel runModel = (IModel) model.getPropertyAsModel(MMJNT_MODELPROP_CONTROLLERUNDOPERFORMER_TARGET);
		NtEditorWindowController ewc = (NtEditorWindowController) NtEditorWindowController.getInstance();
		// When no controller in the current document owns the recorded model, the undo or redo is
		// silently skipped.
		DfController controller = ewc.getDocument().getControllerOf(runModel);
		if (controller != null) {
			controller.performUndoOrRedo(isUndo, model);
		}
	}
}
