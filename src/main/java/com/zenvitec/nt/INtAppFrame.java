package com.zenvitec.nt;

import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.NsDirectionManager;

import java.util.Collection;
import java.util.List;

/**
 * Application frame that owns focus, undo/redo listeners and Collabo sharing of attachments for
 * the editor.
 */
public interface INtAppFrame {
	/**
	 * NsDirectionManager を返す
	 * 
	 * @return NsDirectionManager
	 */
	public NsDirectionManager getDirectionManager();

	/**
	 * @see NtInteractiveEventManager
	 * @return NtInteractiveEventManager
	 */
	public NtInteractiveEventManager getInteractiveEventManager();

	/**
	 * フォーカスを設定する
	 * 
	 * @param u
	 * @param opts
	 */
	public void requestSetFocus(NtUnitController u, NtFocusOption opts);

	/**
	 * フォーカスを設定する
	 * 
	 * @param u
	 */
	public void requestSetFocus(NtUnitController u);

	/**
	 * フォーカスを解除する
	 * 
	 * @param opts
	 */
	public void requestKillFocus(NtFocusOption opts);

	/**
	 * Removes focus with no options; the counterpart of requestKillFocus(NtFocusOption).
	 */
	public void requestKillFocus();

	/**
	 * フォーカスがあるユニットを返す
	 * 
	 * @return フォーカスがあるユニット
	 */
	public NtUnitController getFocusUnit();

	/**
	 * undo/redo状態変化 listener追加
	 * 
	 * @param l
	 */
	public void addUndoOrRedoListener(IUndoOrRedoEventHandler l);

	/**
	 * undo/redo状態変化 listener削除
	 * 
	 * @param l
	 */
	public void removeUndoOrRedoListener(IUndoOrRedoEventHandler l);


	//
	// Collabo による共有
	//

	/**
	 * ファイル共有開始
	 *
	 * @param attachments 対象オブジェクト
	 */
	public void shareAttachmentsOnCollabo(List<IModel> attachments);
	/**
	 * ファイル共有開始
	 *
	 * @param attachments 対象オブジェクト
	 * @param noteTitle メモタイトル
	 */
	public void shareAttachmentsOnCollabo(List<IModel> attachments,String noteTitle);
	/**
	 * チケットによるファイル共有開始
	 *
	 * @param tickets 対象オブジェクトのチケットリスト
	 */
	public void shareAttachmentsOnCollaboByTickets(Collection<String> tickets);
}
