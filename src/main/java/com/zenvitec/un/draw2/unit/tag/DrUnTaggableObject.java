/*
 * Stores a taggable page item (an element or a group) with its id, page-space bounds, base sprite
 * and owner, and serves them through the CtTaggableObject getters. newTaggableObjectWithType fills
 * every field and derives the object id string from the type and id; the public no-argument
 * constructor leaves all of them null. Object ids are a three-character prefix, "TE!" for elements
 * or "TG!" for groups, followed by the id's string form, and typeFromObjectId and idFromObjectId
 * parse such a string back into its type and id.
 */
package com.zenvitec.un.draw2.unit.tag;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

/**
 * タガブルオブジェクトを実現するクラス
 * Taggable object class
 */

public class DrUnTaggableObject implements CtTaggableObject
{
	/**
	 * タガブルオブジェクトのタイプを定義
	 * Define types of tagable object
	 */
public static enum Type
	{
		UNKNOWN, // タイプが不明 unknown type
		ELEMENT, // 描き文字タイプ
		GROUP    // グループタイプ
	}

private Type         m_type;   // タイプ  type
private DrUtId       m_uid;    // 固有id unique id
/** ページ上の座標を持つ
 * Page coordinates i.e. on the page
 */
private final RectEx m_bounds = IOSUtil.CGRectNull();
/**
 * Handed out by getObjectSprite.
 */
private Sprite       m_baseSprite;
/**
 * Returned by both getOwnerUnit and getParentObject, so the owner doubles as the parent.
 */
private CtTaggableObject m_owner;

public Type         type()        { return m_type; }
public DrUtId       uid()         { return m_uid; }
public RectEx       bounds()      { return m_bounds; }
public Sprite       baseSprite()  { return m_baseSprite; }
public CtTaggableObject owner()       { return m_owner; }

	@Override
	public CtObjectType getObjectType()
	{
		
		// An ELEMENT maps to CT_OBJTYPE_ELEM and a GROUP yields null; UNKNOWN leaves the switch
		// and gets CT_OBJTYPE_UNKNOWN.
		switch (m_type)
		{
			case ELEMENT : return CtObjectType.CT_OBJTYPE_ELEM;
			case GROUP    : return null;
		}
		return CtObjectType.CT_OBJTYPE_UNKNOWN;
		
	}
/**
 * Set only by the factory through objectIdFromType, so it stays null for an UNKNOWN type.
 */
private String m_objectId;
	
	@Override
	public String getObjectId() {

		return m_objectId;
	}
	
	@Override
	public CtTaggableObject getOwnerUnit() {
	
		return owner();
	}

	@Override
	public CtTaggableObject getParentObject() {
			
			return owner();
		
	}
	@Override
	public Sprite getObjectSprite() {
	
		return baseSprite();
	}
	
	/**
	 * Returns the field's own rect object, so a caller holding it sees any later set on it.
	 */
	@Override
	public RectEx getObjectBounds() {
//		現状はずっと同じRect
		return bounds();
	}

	/**
	 * type,id,bound(CoordinationProufの座標系からpageへの座標変換をして下さい。),baseSprite,ownerを引数に渡す
	 * Pass to type, id, bound (CoordinationProuf coordinate conversion into Page),
	 * baseSprite, owner to the argument
	 */
public static DrUnTaggableObject newTaggableObjectWithType(Type type, DrUtId id, RectEx bounds, Sprite baseSprite, CtTaggableObject owner )
	{
		DrUnTaggableObject ret_val;
		// With no id no object id can be built, so error code 0 is logged and no object is
		// created.
		if (id == null)
		{
			DrUtLogger.error(0, null);
			return null;
		}
	    ret_val             = new DrUnTaggableObject();

	    ret_val.m_type      = type;
	    ret_val.m_uid       = id;
	    // m_bounds is final and allocated once per instance, so the passed rect's values are
	    // written into it instead of replacing the field.
	    ret_val.m_bounds.set(bounds);
	    ret_val.m_baseSprite = baseSprite;
	    ret_val.m_owner      = owner;
	    ret_val.m_objectId   = objectIdFromType (type, id);

	    return ret_val;
	}

//	objectIdの接頭辞
private static final String ID_PREFIX_GROUP  = "TG!";//　グループが渡された場合
private static final String ID_PREFIX_ELEMENT = "TE!";//　描き文字が渡された場合
	
/**
 * Builds prefix plus stringFromId(id); for an id whose string form is S, GROUP gives "TG!"+S and
 * ELEMENT gives "TE!"+S, while UNKNOWN or a null id gives null.
 */
public static String objectIdFromType(Type type, DrUtId id)
	{
		String  ret_val;

	    ret_val = null;

	    if (id != null)
	    {
	        switch (type)
	        {
	            case GROUP:
	                ret_val = ID_PREFIX_GROUP   +  DrUtIdGenerator.stringFromId (id);
	                break;
	            case ELEMENT:
	               ret_val = ID_PREFIX_ELEMENT +  DrUtIdGenerator.stringFromId (id);
	               break;
	        }
	    }

	    return ret_val;
	}
/**　objectIdからtypeを返す
 * Returns the type from objectId
 * @param objectId
 * @return type
 */
public static Type typeFromObjectId(String objectId)
{
	Type ret_val;
	
	// Requires at least four characters, 'T' at index 0 and '!' at index 2; "TG!x" passes and
	// becomes GROUP, while "TG!" has only three characters and becomes UNKNOWN.
	if (objectId != null && objectId.length () >= (1 + 1 + 1 + 1) && objectId.charAt (0) == 'T' && objectId.charAt (2) == '!')
	{
				switch (objectId.charAt(1))
				{
					case 'G': ret_val = Type.GROUP;                      break;//グループの場合
					case 'E': ret_val = Type.ELEMENT;                    break;//描き文字の場合
					default    : ret_val = Type.UNKNOWN;                break;
				}

	         
	}
	else
	{
	    ret_val = Type.UNKNOWN;
	}

 

	return ret_val;
}
/**
 * objectIdからidを返す
 * Returns the id from objectId
 * @param objectId
 * @return id
 */
public static DrUtId  idFromObjectId(String objectId)
{
	DrUtId  ret_Val;
	
	ret_Val = null;

    if (objectId != null && objectId.length () >= (1 + 1 + 1 + 1) && objectId.charAt (0) == 'T' && objectId.charAt (2) == '!')
    {
        // Parses everything after the three-character prefix; the middle character is not checked
        // here, so "TX!S" still parses S.
        ret_Val = DrUtIdGenerator.idFromString(objectId.substring ( 2 + 1));
    }

    return  ret_Val;
}

 //-------------------------------------------------------------------------
 public DrUnTaggableObject() { }

}
