/*
 * Provides a placeholder tag owner for objects such as text that have no geometry of their own. An
 * instance holds only the object type, ID, owner and parent given to the factory. It reports empty
 * bounds and no sprite.
 */
package com.zenvitec.un.util;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.sprite.Sprite;

/**
 * ＴＡＧ提供オブジェクトがテキスト等の場合に、ＴＡＧとしての立ち位置だけ設定して返す仮オブジェクト
 *
 */
public class UnTaggableSaveObject implements CtTaggableObject {
	private CtObjectType   _objectType = CtObjectType.CT_OBJTYPE_UNKNOWN;
	private String         _objectID = null;
	private UnTaggableSaveObject _ownerUnit = null;
	private UnTaggableSaveObject _parentObject = null;

	/**
	 * コンストラクタ
	 */
	private UnTaggableSaveObject( CtObjectType objectType, String objectID, UnTaggableSaveObject ownerUnit, UnTaggableSaveObject parentObject ){
		_objectType = objectType;
		_objectID   = objectID;
		_ownerUnit  = ownerUnit;
		_parentObject = parentObject;
	}

	/**
	 * オブジェクトＩＤから、保存・管理用のＴＡＧ提供オブジェクトインスタンスを生成する
	 */
	public static UnTaggableSaveObject createObject(CtObjectType objectType, String objectID, UnTaggableSaveObject ownerUnit, UnTaggableSaveObject parentObject){
		// インスタンスを生成して返す
		return new UnTaggableSaveObject(objectType, objectID, ownerUnit, parentObject);
	}

	/**
	 * TAGを登録されたオブジェクトの種類を取得する
	 */
	@Override
	public CtObjectType getObjectType(){
		return _objectType;
	}

	/**
	 * TAGを登録されたオブジェクトのIDを取得する
	 */
	@Override
	public String getObjectId(){
		return _objectID;
	}
	/**
	 * TAGを登録されたユニット情報を取得する（UnitDelegateの情報）
	 */
	@Override
	public CtTaggableObject getOwnerUnit(){
		return _ownerUnit;
	}
	/**
	 * TAGを登録された親オブジェクト情報を取得する
	 */
	@Override
	public CtTaggableObject getParentObject(){
		return _parentObject;
	}
	/**
	 * TAGを登録されたオブジェクトのＡｂｓｏｌｕｔｅ座標、幅、高です
	 */
	@Override
	public RectEx getObjectBounds(){
		// Returns a new empty RectEx on every call, so a caller that changes it affects no other
		// caller.
		return new RectEx();
	}
	/**
	 * TAGを登録されたオブジェクトのスプライトを取得
	 */
	@Override
	public Sprite getObjectSprite(){
		// Always null; callers must handle an object without a sprite.
		return null;
	}
}
