package com.zenvitec.ctold;

import android.graphics.Matrix;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.property.CtPropertyType;
import com.zenvitec.ctold.search.CtDateValue;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUnitController;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
  * タグ関連の便利メソッド提供クラス.
  * 全て static メソッドなので、生成の必要なし.
  */
public final class CtTagUtil
{
      /**
       * オブジェクトのキーを作成する.
       * @param objectType オブジェクトの種類を示す列挙値.<br>
       *         CT_OBJTYPE_ELEM, CT_OBJTYPE_GROUP, CT_OBJTYPE_UNIT, CT_OBJTYPE_PAGEのいずれか.
       * @param objectId オブジェクト識別子.
       * @param ownerId オブジェクトの属する単元の識別子.<br>
       *         objectType==CT_OBJTYPE_PAGEの場合はnullでよい.
       * @return オブジェクトの識別用文字列.
       *         objectIdがnullの場合はnullを返す.
       */
     public static String toObjectKey(CtObjectType objectType, String objectId, String ownerId)
    {
          // A null id is logged and gives a null key, so callers such as toObjectKeys can receive
          // null entries; objectType and ownerId are not checked here.
          if (objectId == null) {
              CmLog.error("objectId must not be null");
              return null;
          }

          // The layout is two decimal digits of type value, two lowercase hex digits of id length,
          // the id, then the owner id. Example: type value 3, id "ab12" and owner "u9" give "03" +
          // "04" + "ab12" + "u9" = "0304ab12u9". The decoders read exactly two characters for each
          // header field, so a key round-trips only for type values up to 99 and ids up to 255
          // characters (ff).
          return String.format(Locale.US, "%02d%02x%s%s",
                objectType.getValue(), objectId.length(), objectId,
                CtUtils.emptyIfNull(ownerId));
    }

    /**
     * オブジェクトのキーを作成する.
     * @param taggableObject オブジェクト
     * @return オブジェクトの識別用文字列.
     */
    public static String toObjectKey(CtTaggableObject taggableObject)
    {
        // The owner part comes from getOwnerId, which is the id of getOwnerUnit(), so an object
        // without an owner unit passes a null owner id.
        return toObjectKey(taggableObject.getObjectType(), taggableObject.getObjectId(), getOwnerId(taggableObject));
    }
    
    /**
     * オブジェクトのリストに対してキーのリストを作成する.
     * @param taggableObjects オブジェクトのリスト
     * @return オブジェクトの識別用文字列のリスト
     */
    public static List<String> toObjectKeys(List<CtTaggableObject> taggableObjects)
    {
        // One key per input object, in input order; a null key from toObjectKey is kept as an
        // entry, and a null list throws on iteration.
        List<String> objectKeys = new ArrayList<String>();
        
        for(CtTaggableObject obj: taggableObjects) {
            objectKeys.add(toObjectKey(obj));
        }
        
        return objectKeys;
    }

    /**
     * オブジェクトタイプを取得する.
     * @param objectKey オブジェクトのキー.
     * @return objectKey に対応するオブジェクトタイプ
     */
    public static CtObjectType toObjectType(String objectKey)
    {
        // Both the null case and the too-short case map to CT_OBJTYPE_UNKNOWN, which
        // CtTaggableObjectResolver.taggableObjectFor treats as not found.
        if (objectKey == null) {
            CmLog.error("objectKey must not be null");
            return CtObjectType.CT_OBJTYPE_UNKNOWN;
        }
      
        // Four characters are the fixed header of type and id length; all three decoders reject
        // anything shorter in the same way.
        if (objectKey.length() < 4) {
             CmLog.error("object Key must have object type number and object id length: objectKey=%s", objectKey);
             return CtObjectType.CT_OBJTYPE_UNKNOWN;
         }
        
        // Only the type prefix is read, as decimal, so "0304ab12u9" gives enumOf(3). Unlike the
        // length parse in toObjectId and toOwnerId, a non-digit prefix is not caught here and
        // Integer.parseInt throws.
        return CtObjectType.enumOf(Integer.parseInt(objectKey.substring(0, 2)));
    }

    /**
     * オブジェクト識別子を取得する.
     * @param objectKey オブジェクトのキー.
     * @return objectKey に対応するオブジェクト識別子.
     */
    public static String toObjectId(String objectKey)
    {
        if (objectKey == null) {
            CmLog.error("objectKey must not be null");
            return null;
        }
      
        if (objectKey.length() < 4) {
             CmLog.error("object Key must have object type number and object id length: objectKey=%s", objectKey);
             return null;
         }
        
        int objectIdLen = 0;
        try {
            // Radix 16 matches the %02x in toObjectKey, so "04" gives 4 and "1a" gives 26. If the
            // two characters are not hex, the error is logged and the length stays 0.
            objectIdLen = Integer.parseInt(objectKey.substring(2, 4), 16);
        }
        catch (Throwable e)
        {
            CmLog.error("invalid object id length: objectKey=%s", objectKey);
        }
        
        // For "0304ab12u9" the id runs from index 4 up to 8 and comes out as "ab12". An end beyond
        // the key's length means the header and the content disagree, so null is returned.
        int objectIdEnd = 4 + objectIdLen;
        if (objectIdEnd > objectKey.length()) {
            CmLog.error("invalid object id length: objectKey=%s", objectKey);
            return null;
        }
        
        return objectKey.substring(4, objectIdEnd);
    }
    
    /**
     * オーナー識別子を取得する.
     * @param objectKey オブジェクトのキー.
     * @return objectKey に対応するオーナー識別子.
     */
    public static String toOwnerId(String objectKey)
    {
        if (objectKey == null) {
            CmLog.error("objectKey must not be null");
            return null;
        }

        if (objectKey.length() < 4) {
             CmLog.error("object Key must have object type number and object id length: objectKey=%s", objectKey);
             return null;
         }
        
        int objectIdLen = 0;
        try {
            objectIdLen = Integer.parseInt(objectKey.substring(2, 4), 16);
        }
        catch (Throwable e)
        {
            CmLog.error("invalid object id length: objectKey=%s", objectKey);
        }
        
        int objectIdEnd = 4 + objectIdLen;
        if (objectIdEnd > objectKey.length()) {
            CmLog.error("invalid object id length: objectKey=%s", objectKey);
            return null;
        }
        
        // Whatever follows the id is the owner id, so "0304ab12u9" gives "u9". A key that ends
        // right after the id yields null rather than an empty string.
        if (objectIdEnd < objectKey.length()) return objectKey.substring(objectIdEnd);
        else return null;
    }

    /**
     * オブジェクトが単元であればその識別子を返す.
     * @param taggableObject オブジェクト
     * @return 識別子、taggableObject が単元でなければ null.
     */
    public static String getUnitId(CtTaggableObject taggableObject)
    {
        if (taggableObject == null) {
            CmLog.error("CtTaggableObject must not be null");
            return null;
        }
        
        // Only DfUnitController instances count as units here; the value reported by getObjectType
        // is not consulted.
        if (taggableObject instanceof DfUnitController) {
            return taggableObject.getObjectId();
        }
        
        return null;
    }
    
    /**
     * オブジェクトのオーナーID取得
     * @param taggableObject オブジェクト
     * @return 所属単元識別子.
     */
    public static String getOwnerId(CtTaggableObject taggableObject)
    {
        if (taggableObject == null) {
            CmLog.error("CtTaggableObject must not be null");
            return null;
        }

        // A null owner unit gives a null owner id, and that null becomes the owner part passed
        // into toObjectKey.
        CtTaggableObject ownerUnit = taggableObject.getOwnerUnit();
        return ownerUnit != null ? ownerUnit.getObjectId() : null;
    }

    /**
     * オブジェクトのタグ識別子取得
     * @param id システムタグID.
     * @return タグ識別子.
     */
    public static String getTagId(CtSystemTagId id)
    {
        return String.format(Locale.US, "\u200b%d", id.getValue());
    }

    /**
     * タグ識別子がシステムタグか判定.
     * @param tagId タグ識別子
     * @return true:システムタグ
     */
    public static boolean isSystemTagId(String tagId)
    {
        // Only the first character is inspected, so tagId must be non-null and must have at least
        // one character.
        return tagId.charAt(0) == '\u200b' ? true : false;
    }

    /**
     * システムタグ識別子の取得
     * @param tagId タグ識別子
     * @return システムタグ識別子、属さない場合は CT_TAGID_UNKNOWN.
     */
    public static CtSystemTagId getSystemTagId(String tagId)
    {
        if (isSystemTagId(tagId)) {
            // Everything after the marker must be a decimal number, or Integer.parseInt throws;
            // which numbers map to a known id is left to CtSystemTagId.enumOf.
            return CtSystemTagId.enumOf(Integer.parseInt(tagId.substring(1)));
        }
        return CtSystemTagId.CT_TAGID_UNKNOWN;
    }

    /**
     * フィルタに設定されているオブジェクトタイプに対応するオブジェクトタイプを取得する.
     * @param filterObjectType フィルタに設定されているオブジェクトタイプ.
     * @return オブジェクトタイプ、オブジェクトタイプが特定できない場合はCT_OBJTYPE_UNKNOWN.
     */
    public static CtObjectType getObjectType(CtTaggedObjectFilter.CtObject filterObjectType)
    {
        // Plain, stroke, shape and paragraph kinds and the group-member element kinds all collapse
        // to CT_OBJTYPE_ELEM. Both group kinds map to CT_OBJTYPE_GROUP, and both unit kinds to
        // CT_OBJTYPE_UNIT. Any filter value not listed maps to CT_OBJTYPE_UNKNOWN.
        switch(filterObjectType) {
        case CT_OBJECT_ELEM:
        case CT_OBJECT_STROKE:
        case CT_OBJECT_SHAPE:
        case CT_OBJECT_GROUP_MEMBER_ELEM:
        case CT_OBJECT_GROUP_MEMBER_STROKE:
        case CT_OBJECT_GROUP_MEMBER_SHAPE:
        case CT_OBJECT_PARAGRAPH:
            return CtObjectType.CT_OBJTYPE_ELEM;
        case CT_OBJECT_GROUP:
        case CT_OBJECT_MAXIMUM_GROUP:
            return CtObjectType.CT_OBJTYPE_GROUP;
        case CT_OBJECT_UNIT:
        case CT_OBJECT_GROUP_MEMBER_UNIT:
            return CtObjectType.CT_OBJTYPE_UNIT;
        default:
            return CtObjectType.CT_OBJTYPE_UNKNOWN;
        }
    }
    
    /**
     * taggableObjectがUnitControllerであればNtUnitController.updateTagSpriteを、
     * PageControllerであればNtPageController.updateTagSpriteを呼ぶ.
     * @param taggableObject
     */
    public static void updateTagSprite(CtTaggableObject taggableObject)
    {
    	// Units are checked before pages, and any other object, such as an element or a group, is
    	// left untouched; both calls pass MEDIATYPE_NONE.
    	if (taggableObject instanceof NtUnitController) {
    		((NtUnitController)taggableObject).updateTagSprite(ControllerContext.MediaType.MEDIATYPE_NONE);
    	} else if (taggableObject instanceof NtPageController) {
    		((NtPageController)taggableObject).updateTagSprite(ControllerContext.MediaType.MEDIATYPE_NONE);
    	}
    }

    /**
     * taggableObjectからNtPageControllerを取得する.
     * @param taggableObject
     * @return taggableObjectが所属しているPageController、未所属はnull
     */
    public static NtPageController getPageController(CtTaggableObject taggableObject)
    {
	    // The casts rely on page-type objects being NtPageController and unit-type objects being
	    // NtUnitController; any other implementation throws ClassCastException. Elements and
	    // groups reach their page through the owner unit and get null when they have none.
	    // CT_OBJTYPE_UNKNOWN and any other type also give null.
	    switch (taggableObject.getObjectType()) {
    	case CT_OBJTYPE_PAGE: {
    		return (NtPageController)taggableObject;
    	}
    	case CT_OBJTYPE_UNIT: {
    		return ((NtUnitController)taggableObject).getPageController();
    	}
	    case CT_OBJTYPE_ELEM:
	    case CT_OBJTYPE_GROUP: {
    		NtUnitController ntUnitController = (NtUnitController)taggableObject.getOwnerUnit();
    		if (ntUnitController!=null) return ntUnitController.getPageController();
    		return null;
    	}
    	default:
    		break;
    	}
	    
	    return null;
    }
    
	/**
	 * 基準スプライトの座標系に合わせた矩形を得る.
	 * @param baseSprite 基準スプライト
	 * @param object タグ付けされているオブジェクト
	 * @return 基準スプライトの座標系にあわせた矩形
	 */
	public static RectEx getTransformRect(Sprite baseSprite, CtTaggableObject object){
		// 基準スプライトが無い場合はそのまま返す
		if(baseSprite == null){
			return object.getObjectBounds();
		}
		
		// オブジェクトのスプライトが無いか、基準スプライトと同じ場合もそのまま返す
		if(object.getObjectSprite() == null || object.getObjectSprite() == baseSprite){
			return object.getObjectBounds();
		}
		
		// オブジェクトのスプライトの座標系から基準スプライトの座標系に変換する
		RectEx absoluteRect = IOSUtil.CGRectApplyAffineTransform(object.getObjectBounds(), object.getObjectSprite().getGlobalMatrix());
		Matrix inverse = new Matrix();
		baseSprite.getGlobalMatrix().invert(inverse);
		return IOSUtil.CGRectApplyAffineTransform(absoluteRect, inverse);
	}

	/**
	 * enumからString型文字列を生成する.
	 * @param objectType
	 * @return 文字列
	 */
	public static String getObjectTypeString(CtObjectType objectType) {
		// TODO: ローカライズ対応をした方がよい？
		return objectType.toString();
	}
	/**
	 * enumからString型文字列を生成する.
	 * @param propertyType
	 * @return 文字列
	 */
	public static String getPropertyTypeString(CtPropertyType propertyType){
		// TODO: ローカライズ対応をした方がよい？
		return propertyType.toString();
	}

	/**
	 * objectをCtPropertyTypeに対応した文字列に変換する.
	 * @param obj オブジェクト
	 * @param type CtPropertyType
	 * @return 文字列
	 */
	public static String getValueString(Object obj, CtPropertyType type){
		// Each case casts obj to the Java type its property type implies, so a value of another
		// type throws ClassCastException. BOOL prints "TRUE" or "FALSE", and number, integer and
		// string values go through String.valueOf.
		switch(type){
		case CT_PROPTYPE_BOOL:{
			boolean b = ((Boolean)obj).booleanValue();
			if(b){
				return "TRUE";
			}
			else{
				return "FALSE";
			}
		}
		case CT_PROPTYPE_NUMBER:
		case CT_PROPTYPE_INTEGER:
		case CT_PROPTYPE_STRING:
			return String.valueOf(obj);
		case CT_PROPTYPE_DATE:{
			if(obj instanceof CtDateValue){
				CtDateValue dateObj = (CtDateValue)obj;
				return getString(dateObj, type);
			}
			else{
				// The style 3 is DateFormat.SHORT in the default locale; the datetime case below
				// uses SHORT for both the date and the time.
				java.text.DateFormat dateformat= DateFormat.getDateInstance(3);
				Date d = (Date)obj;
				return dateformat.format(d);
			}
		}
		case CT_PROPTYPE_DATETIME:{
			if(obj instanceof CtDateValue){
				CtDateValue dateObj = (CtDateValue)obj;
				return getString(dateObj, type);
			}
			else{
				java.text.DateFormat dateformat= DateFormat.getDateTimeInstance(3, 3);
				Date d = (Date)obj;
				return dateformat.format(d);
			}
		}
		default:
			return "不明な型の値";
		}
	}
	/**
	 * 表示用のStringを生成する.（日付のみ）
	 * @return Objectの内容にあわせた文字列
	 */
	public static String getString(CtDateValue dateObject, CtPropertyType type){
		// The result starts empty, so a value type without a case returns an empty string.
		String retStr = "";
		int date;
		switch (dateObject.getType()) {
		case CT_VALUE_TYPE_ABSOLUTE:
			// 絶対値の場合は日付形式にする
			java.text.DateFormat dateformat;
			// Any property type other than CT_PROPTYPE_DATE gets the date-and-time format, not
			// only CT_PROPTYPE_DATETIME.
			if(type == CtPropertyType.CT_PROPTYPE_DATE){
				dateformat= DateFormat.getDateInstance(3);
			}
			else{
				//型がCT_PROPTYPE_DATETIMEの場合は日時形式にする
				dateformat= DateFormat.getDateTimeInstance(3,3);
			}
			Date d = (Date)dateObject.getValue();
			retStr = dateformat.format(d);
			break;
		case CT_VALUE_TYPE_RELATIVE_DAY:
			// A relative value is read as a Number and truncated to int, and its sign picks one of
			// three fixed texts. A positive value prints the count, a negative value prints its
			// absolute value with a different suffix, and zero prints no number. For example, -3
			// gives the shared prefix, then "3", then the negative-branch suffix. The week, month
			// and year cases follow the same three-way pattern with their own suffixes.
			date = ((Number)dateObject.getValue()).intValue();
			if(date > 0){
				retStr = String.format(Locale.getDefault(), "%s%d%s",
						"\u5b9f\u884c\u65e5\u306e",
						date,
						"\u65e5\u5f8c\u306e0\u66420\u5206");
			}
			else if(date < 0){
				retStr = String.format(Locale.getDefault(), "%s%d%s",
						"\u5b9f\u884c\u65e5\u306e",
						-date,
						"\u65e5\u524d\u306e0\u66420\u5206");
			}
			else{
				retStr = String.format(Locale.getDefault(), "%s%s",
						"\u5b9f\u884c\u65e5\u306e",
						"0\u66420\u5206");
			}
			break;
		case CT_VALUE_TYPE_RELATIVE_WEEK:
			//週
			date = ((Number)dateObject.getValue()).intValue();
			if(date > 0){
				retStr = String.format(Locale.getDefault(),"%s%d%s",
						"\u5b9f\u884c\u65e5\u306e",
						date,
						"\u9031\u5f8c\u306e\u9031\u521d\u306e0\u66420\u5206");
			}
			else if(date < 0){
				retStr = String.format(Locale.getDefault(),"%s%d%s",
						"\u5b9f\u884c\u65e5\u306e",
						-date,
						"\u9031\u524d\u306e\u9031\u521d\u306e0\u66420\u5206");
			}
			else{
				//０の場合
				retStr = String.format(Locale.getDefault(),"%s%s",
						"\u5b9f\u884c\u65e5\u306e",
						"\u9031\u521d\u306e0\u66420\u5206");
			}
			break;
		case CT_VALUE_TYPE_RELATIVE_MONTH:
			//月
			date = ((Number)dateObject.getValue()).intValue();
			if(date > 0){
				retStr = String.format(Locale.getDefault(),"%s%d%s",
						"\u5b9f\u884c\u65e5\u306e",
						date,
						"\u30f6\u6708\u5f8c\u306e1\u65e50\u66420\u5206");
				//１日の０時０分
			}
			else if(date < 0){
				retStr = String.format(Locale.getDefault(),"%s%d%s",
						"\u5b9f\u884c\u65e5\u306e",
						-date,
						"\u30f6\u6708\u524d\u306e1\u65e50\u66420\u5206");
				//1日の0時0分
			}
			else{
				//０の場合
				retStr = String.format(Locale.getDefault(),"%s%s",
						"\u5b9f\u884c\u65e5\u306e",
						"\u6708\u306e1\u65e50\u66420\u5206");
				//月の1日
			}
			break;
		case CT_VALUE_TYPE_RELATIVE_YEAR:
			//年
			date = ((Number)dateObject.getValue()).intValue();
			if(date > 0){
				retStr = String.format(Locale.getDefault(),"%s%d%s",
						"\u5b9f\u884c\u65e5\u306e",
						date,
						"\u5e74\u5f8c\u306e1\u67081\u65e50\u66420\u5206");
				//1月1日の0時0分
			}
			else if(date < 0){
				retStr = String.format(Locale.getDefault(),"%s%d%s",
						"\u5b9f\u884c\u65e5\u306e",
						-date,
						"\u5e74\u524d\u306e1\u67081\u65e50\u66420\u5206");
				//1月1日の0時0分
			}
			else{
				//０の場合
				retStr = String.format(Locale.getDefault(),"%s%s",
						"\u5b9f\u884c\u65e5\u306e",
						"\u5e74\u306e1\u67081\u65e50\u66420\u5206");
			}
            break;
		default:
			break;
		}

		return retStr;
	}
    /**
     * Private, so this class of static members can't be instantiated.
     */
    private CtTagUtil() {}
}
