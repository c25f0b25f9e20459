/*
 * Undo performer for compound models: it replays each child model through the model manager, so
 * each child's own performer does the work and nested compounds recurse back into this class. Undo
 * walks the children from last to first and redo from first to last, so later steps are reversed
 * before earlier ones. The version check tests the compound's own stamp and then delegates to
 * every child.
 */
package com.zenvitec.df.model;

/**
 * 一括連携 Undo パフォーマ実装。
 */
class CompoundUndoPerformer implements IUndoPerformer {

    // -------------------------------------------------------------------------
    // IUndoPerformer 実装。

    // Undo/Redo の実行。
    // モデルマネージャ経由でカプセル化された各操作に対して performUndoOrRedo を連鎖的に呼び出していく。
    @Override
    public void performUndoOrRedo(IModel model, boolean isUndo) {

        // 子モデルを全て処理する。
        IModelManager modelManager = model.getModelManager();
        IModel childModel;
        if (isUndo) {
            // Undo starts from the last child so the recorded operations are reversed in the
            // opposite order to how they were appended.
            childModel = model.getLastChild();
        } else {
            childModel = model.getFirstChild();
        }

        IModel childModelToPerform;
        while (childModel != null) {

            // Undo実行は、カプセル化されたモデルごとに委譲。

            // モデルマネージャ本体の performUndoOrRedo を呼び出す。（再帰呼び出し！）
            // 子モデル（履歴）が操作を抱えていれば、マネージャ経由で委譲が続く。
            childModelToPerform = childModel;
            // The manager dispatches on the child's model type, which may be this performer again
            // for a nested compound.
            modelManager.callUndoPerformer(childModelToPerform, isUndo);

            // 次の子モデルへ（Undoの場合は後ろから前へ、Redoの場合は前から後ろへ）
            if (isUndo) {
                childModel = childModel.getPrevSibling();
            } else {
                childModel = childModel.getNextSibling();
            }
        }
    }

    // データバージョンチェック
    // NOTE: このチェックは自身の処理のみではなく、そのモデル内にカプセル化された全モデルのUndo/Redo
    // 可能なチェックである。
    @Override
    public boolean checkUndoModelVersion(IModel model) {
        // NOTE: 前方互換チェックでは自分のバージョンチェックを主に行う。

        // データバージョンを取得。
        int verMax = model.getPropertyAsInt("!version", Integer.MAX_VALUE);

        // データバージョンが現在の実装の処理可能限界バージョンを超えているか？
        if ( verMax > CompoundUndo.MMJMD_COMPOUND_UNDO_VERSION_CURRENT ) {
            // A missing "!version" defaults to Integer.MAX_VALUE, so a model without a stamp is
            // rejected here as well.
            return false;
        }

        // 子モデルについて前方互換チェックを再帰的に委譲する。
        IModelManager modelManager = model.getModelManager();
        IModel childModel = model.getFirstChild();
        while ( childModel != null ) {
            // One failing child makes the whole compound fail the check.
            if ( !modelManager.callUndoPerformerForCheckVersion(childModel) ) {
                return false;
            }
            childModel = childModel.getNextSibling();
        }

        // Reached only when the compound's own version is supported and every child passed; a
        // compound with no children passes.
        return true;
    }
}
