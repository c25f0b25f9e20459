/*
 * Declares the per-document store of objects, each identified by a string object key. It covers
 * registering an object from a reference and updating its size rectangle, its extra blob data or
 * both. It also answers lookups and lists keys for the whole document, for a page given by
 * contentsId, or for a unit given by unitKey. Every removal method also takes an undo model.
 */
package com.zenvitec.ctold.database;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.df.model.IModel;

import java.util.List;
import java.util.Set;

/**
 * Implementations are produced by CtDatabaseFactory.createObjectDatabase from an SqlModel and a
 * document id.
 */
public interface CtObjectDatabase
{
	public String getDocumentId();

	// データベースをcloseするメソッド
	public void close();

	// ------------------------------------------------------------------------
	// Objectの登録・更新／登録判定／参照
	// ------------------------------------------------------------------------

	// objectKeyのobjectデータを登録するメソッド
	public void setObject(CtObjectReference ref);

	// objectKeyのobjectデータを更新するメソッド
	public void updateObject(String objectKey, RectEx sizeRect);

	// objectKeyのobjectデータを更新するメソッド
	public void updateObject(String objectKey, Blob exData);

	// objectKeyのobjectデータを更新するメソッド
	public void updateObject(String objectKey, RectEx sizeRect, Blob exData);

	// 引数のobject_keyが登録されているかを判定するメソッド
	public boolean isRegisteredObject(String objectKey);

	// objectKeyのobjectデータを参照するメソッド
	public CtObjectReference getObjectReference(String objectKey);

	// データベースが持つ全objectKeyをセットとして取得するメソッド
	public Set<String> getAllObjectKeys();

	// ------------------------------------------------------------------------
	// Objectの削除
	// ------------------------------------------------------------------------

	// objectKeyのobjectデータを削除するメソッド
	public void removeObjects(List<String> objectKeys, IModel undoModel);

	// contentsIdのObjectを削除するメソッド
	public void removeObjectsInPage(String contentsId, IModel undoModel);
	
	// unitKeyのObjectを削除するメソッド
	public void removeObjectsInUnit(String unitKey, IModel undoModel);

	// ------------------------------------------------------------------------
	// ObjectKeyの取得
	// ------------------------------------------------------------------------

	public Set<String> getObjectKeysInPage(String contentsId);

	/**
	 * The page and unit key queries use the same scopes as removeObjectsInPage and
	 * removeObjectsInUnit.
	 */
	public Set<String> getObjectKeysInUnit(String unitKey);


}
