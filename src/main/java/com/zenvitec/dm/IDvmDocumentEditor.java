/*
 * Defines an editor bound to one document. It reports the document and drive IDs, reads and writes
 * metadata by String key, hands out the edit engine, model manager and settings, opens a state
 * file, and closes in a given mode.
 */
package com.zenvitec.dm;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngine;

import java.io.File;

/**
 * ドキュメント管理コンポーネントを介した、ドキュメントエディタ。
 *
 */
public interface IDvmDocumentEditor
{
	/**
	 * このドキュメントのドキュメントＩＤを返す。
	 */
	public String getDocumentID ();

	/**
	 * このドキュメントのDrive IDを返す。
	 */
	public String getDriveID ();

	/**
	 * 指定したキーのメタデータを返す。
	 */
	public Object metaDataForKey (String key);

	/**
	 * 指定したメタデータのキーと値のペアをセットする。
	 */
	public void setMetaData (String key, Object value);
	
	/**
	 * このドキュメントの編集エンジンを返す。
	 */
	public NtDocumentEditEngine getEditEngine ();
	
	/**
	 * モデルマネージャを返す。
	 */
	public IModelManager getModelManager ();
	
	
	
	public NtDocumentSettings getDocumentSettings ();
	
	/**
	 * 状態ファイルを開く。
	 */
	public void openStateFile (String path, String mode, File file, boolean isReadOnly); 
	
	/**
	 * 指定したモードで閉じる。
	 */
	public void closeInMode (DmDocumentManagerCloseMode mode); 
	
	
	/**
	 * Reports read-only state; openStateFile separately takes an isReadOnly flag.
	 */
	public boolean isReadOnly ();

}
