/*
 * Defines the model type and data version for compound undo models. Helpers register one shared
 * CompoundUndoPerformer with a model manager under that type, remove it by registering null, and
 * create new models of that type stamped with the current version.
 */
package com.zenvitec.df.model;

/**
 * 一括連携記録Undo実装。
 *
 * 一括にまとめられた操作をまとめて Undo/Redo する。
 */
public class CompoundUndo {
    /**
     * modelType 一括連携Undoモデル識別子。
     */
    static final public String MMJMD_COMPOUND_UNDO_MODEL_TYPE = "compoundundo";

    /**
     * 1. 初版。
     */
    public static final int MMJMD_COMPOUND_UNDO_VERSION_1 = 1;

    /**
     * 最新データバージョン。
     */
    public static final int MMJMD_COMPOUND_UNDO_VERSION_CURRENT = MMJMD_COMPOUND_UNDO_VERSION_1;

    // -------------------------------------------------------------------------
    // 非公開ヘルパーメソッド。

    /**
     * 共有された一括連携 Undo パフォーマ。
     */
    private static CompoundUndoPerformer _sharedUndoPerformer;

    // 共有されたUndoパフォーマを取得する。
    private static CompoundUndoPerformer getSharedUndoPerformer() {
        // Created on first use; the same instance is then registered with every model manager
        // passed to registerPerformer.
        if (_sharedUndoPerformer == null) {
            _sharedUndoPerformer = new CompoundUndoPerformer();
        }
        return _sharedUndoPerformer;
    }


    /**
     * 一括連携UndoPerformerをモデルマネージャに登録する。
     */
    public static void registerPerformer(IModelManager targetModelManager)
    {
        targetModelManager.registerUndoPerformer(MMJMD_COMPOUND_UNDO_MODEL_TYPE, getSharedUndoPerformer());
    }

    /**
     * 一括連携Undoパフォーマをモデルマネージャから登録解除する。
     */
    public static void unregisterPerformer(IModelManager targetModelManager)
    {
        // Removal is done by registering null under the same type.
        targetModelManager.registerUndoPerformer(MMJMD_COMPOUND_UNDO_MODEL_TYPE, null);
    }

    /**
     * 一括連携Undoモデルを作成する。
     * 
     * この Undo には子モデルの履歴が追加されていく。
     */
    public static IModel newUndoModel(IModelManager targetModelManager)
    {
        IModel model = targetModelManager.newModel(MMJMD_COMPOUND_UNDO_MODEL_TYPE);
        // CompoundUndoPerformer.checkUndoModelVersion compares this stamp against the current
        // version, so models saved with a newer version are rejected.
        model.setProperty("!version", MMJMD_COMPOUND_UNDO_VERSION_CURRENT);
        return model;
    }
}
