package com.zenvitec.nt;

/**
 * アンドゥ/リドゥの前後の通知を受ける。INtAppFrame.addUndoOrRedoListener で登録する。
 */
public interface IUndoOrRedoEventHandler {
	/** アンドゥ/リドゥの直前 */
	public void willUndoOrRedo(boolean isUndo);

	/** アンドゥ/リドゥの直後 */
	public void didUndoOrRedo(boolean isUndo);
}
