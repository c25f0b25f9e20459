/*
 * Collects the undo records produced during one edit and tracks whether any of them is
 * significant. addUndo keeps a single record as it is and wraps two or more in a compound undo
 * model. detachUndo hands the collected undo over only if something significant was added,
 * destroys it otherwise, and always resets the context for reuse.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.CompoundUndo;
import com.zenvitec.df.model.IModel;

public class EditContext
{
	private IModel undoModel = null;
	/**
	 * Set by any significant addUndo and cleared only by detachUndo.
	 */
	private boolean significantUndoExist = false;
	private Object extraInfo = null;
	
	//========================================
	// properties
	//========================================
	public IModel getUndoModel()
	{
		return undoModel;
	}
	public void setUndoModel(IModel undoModel)
	{
		this.undoModel = undoModel;
	}
	public boolean isSignificantUndoExist()
	{
		return significantUndoExist;
	}
	public void setSignificantUndoExist(boolean significantUndoExist)
	{
		this.significantUndoExist = significantUndoExist;
	}
	public Object getExtraInfo()
	{
		return extraInfo;
	}
	public void setExtraInfo(Object extraInfo)
	{
		this.extraInfo = extraInfo;
	}
	
	//========================================
	// methods
	//========================================
	
	//------------------------------------------------------------
	/**
	 * このオブジェクトを破棄します。
	 */
	//------------------------------------------------------------
	public void destroy()
	{
		// The undo model is destroyed here, so it must not be used after this call unless it was
		// detached first.
		if (undoModel != null)
		{
			undoModel.destroy();
			undoModel = null;
		}
	}

	//------------------------------------------------------------
	/**
	 * 指定されたUndo情報をこのオブジェクトに追加します。<BR>
	 * ContextにUndoを追加する場合、このメソッドを使用し、undoModelを直接操作しないようにしてください。
	 * @param undoData Undo情報
	 * @param significant 「意味のあるUndo」かどうか
	 */
	//------------------------------------------------------------
	public void addUndo(IModel undoData, boolean significant)
	{
		if (undoModel == null)
		{
			undoModel = undoData;
		}
		else
		{
			// An existing compound takes the new record directly, so repeated adds keep a single
			// level of nesting.
			if (undoModel.getModelType().equals("compoundundo"))
			{	// 複合undoに新しいUndoを追加
				undoModel.add(undoData);
			}
			else
			{	// 新しく複合undoを生成し、既存のUndoと追加したいのUndoを追加する
				IModel oldUndo = undoModel;
				// A new compound is created from the old undo's model manager, then the old and
				// new records are added in order, oldest first.
				undoModel = CompoundUndo.newUndoModel(oldUndo.getModelManager());
				undoModel.add(oldUndo);
				undoModel.add(undoData);
			}
		}
		if (significant)
		{
			significantUndoExist = true;
		}
	}

	//------------------------------------------------------------
	/**
	 * このオブジェクトからUndo情報をデタッチします。<BR>
	 * UndoModelの現在の状態をチェックし、結果に従いUndoModelを破棄もしくはデタッチします。<BR>
	 * 本メソッド呼出し後、UndoModelおよびsignificantUndoExistは初期値に戻ります。<BR>
	 * このメソッドを呼び出したクラスが最後までUndoModelを使用し続ける場合があるので、
	 * このクラスではUndoModelを空もしくは、その参照を変更するだけにしておきます。
	 * @return 破棄されない場合はUndoModel、破棄される場合はnull
	 */
	//------------------------------------------------------------
	public IModel detachUndo()
	{
		IModel retUndo = null;
		// If nothing significant was added, the collected undo is destroyed and null is returned.
		if (significantUndoExist)
		{
			retUndo = undoModel;
		}
		else
		{
			if (undoModel != null) undoModel.destroy();
			retUndo = null;
		}
		// Reset in both cases, so the next edit starts with no undo and no significant flag.
		undoModel = null;
		significantUndoExist = false;
		
		return retUndo;
	}
}
