/*
 * Wraps a direction payload for the text unit in one of three shapes: a TextModel, an IModel of
 * type textunitdirection.model, or a Map tagged textunitdirection.dictionary. Static factories
 * build each shape with the latest version and a kind value. isTargetDirection recognizes any of
 * the three. The instance getters read the version and kind back from whichever shape was wrapped,
 * using the inherited type checks on m_direction.
 */
package com.zenvitec.un.text.collabo;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.un.text.model.TextModel;

import java.util.HashMap;
import java.util.Map;

/*! \brief テキストユニットのDirectionData クラス
 */
public class UnTextUnitDirectionData extends NsDirectionData {

    public final static String MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL           = "textunitdirection.model";

    public final static String MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY           = "textunitdirection.dictionary";

    /**
     * Written as the version by both the model factory and the dictionary factory.
     */
    public final static int     MMJUN_MODELPROPVALUE_TEXTUNITDIRECTION_VERSION_LATEST      = 1;

    // 識別 key
    public final static String MMJUNTEXTUNIT_DIRECTIONDATA_KIND            = "textunit.directiondata.kind";

    /**
     * This null field has the same name as the enum constant; outside the enum body the name means
     * this field, so getDirectionKind returns null when no kind is read.
     */
    private static final MMJUNTEXTUNIT_DIRECTIONKIND MMJUNTEXTUNIT_DIRECTIONKIND_NONE        = null;

    enum MMJUNTEXTUNIT_DIRECTIONKIND {
        MMJUNTEXTUNIT_DIRECTIONKIND_NONE                    (0),
        ;
        
        public static MMJUNTEXTUNIT_DIRECTIONKIND parseInt(int intValue) {
            for(MMJUNTEXTUNIT_DIRECTIONKIND i : MMJUNTEXTUNIT_DIRECTIONKIND.values()) {
                if( i.intValue() == intValue) {
                    return i;
                }
            }
            // Inside the enum body the bare name resolves to the enum constant, so an unknown int
            // maps to the constant with value 0, not to null.
            return MMJUNTEXTUNIT_DIRECTIONKIND_NONE;
        }
        private int _value;
        private MMJUNTEXTUNIT_DIRECTIONKIND(int value) {
            this._value = value;
        }
        
        public int intValue() {
            return _value;
        }
    }

    private boolean         _bySendBack;

    public boolean bySendback ()
    {
        return _bySendBack;
    }
    public UnTextUnitDirectionData (Object directionData) {
        // The send-back flag defaults to false; it is only stored here and read back by
        // bySendback.
        this(directionData, false);
    }
    public UnTextUnitDirectionData (Object directionData, boolean sendBack) {
        super(directionData);
        this._bySendBack = sendBack;
    }

    public static Object newDirectionDataWithTextModel (TextModel textModel) {
        
        // TextModelをセット
        return new UnTextUnitDirectionData(textModel);
    }
    public static Object newModelDirectionDataWithModelManager (IModelManager modelManager, MMJUNTEXTUNIT_DIRECTIONKIND directionKind) {
        
        // The model is typed, versioned and given the kind as an int property, which
        // getDirectionKind later reads back with 0 as the default.
        IModel directionModel = modelManager.newModel(UnTextUnitDirectionData.MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL);
        directionModel.setVersion(UnTextUnitDirectionData.MMJUN_MODELPROPVALUE_TEXTUNITDIRECTION_VERSION_LATEST);
        directionModel.setProperty(UnTextUnitDirectionData.MMJUNTEXTUNIT_DIRECTIONDATA_KIND, directionKind.intValue());
        
        // Direction生成
        return new UnTextUnitDirectionData(directionModel);
    }
    
    public static Object newDictionaryDirectionData (MMJUNTEXTUNIT_DIRECTIONKIND directionKind) {
        HashMap<String, Object> directionDict = new HashMap<String, Object>();
        // Version and kind are stored as Integer values, because getVersion and getDirectionKind
        // accept only Integer when reading the map back.
        directionDict.put("!type", MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY);
        directionDict.put("!version", UnTextUnitDirectionData.MMJUN_MODELPROPVALUE_TEXTUNITDIRECTION_VERSION_LATEST);
        directionDict.put(MMJUNTEXTUNIT_DIRECTIONDATA_KIND, directionKind.intValue());
        
        // Direction生成
        return new UnTextUnitDirectionData(directionDict);
    }
    public static boolean isTargetTextModelDirection (Object direction) {

        // A TextModel-based direction is recognized by the model check with the type "$text".
        if (isModelDirection(direction, "$text")) {
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isTargetDirection (Object direction) {

        // model
        if (isModelDirection(direction, MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL)) {
            return true;
        }

        // TextModel
        if (isTargetTextModelDirection(direction)) {
            return true;
        }

        // Dictionary
        if (isDictionaryDirection(direction, MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY)) {
            return true;
        }
        
        // False when none of the three type checks match.
        return false;
    }
    public boolean isTextModelTypeDirection () {
        
        // result
        boolean result = false;

        // process
        if (isModelDirection(this.m_direction, "$text")) {
            result = true;
        }
        
        return result;
    }

    public boolean isModelTypeDirection () {
        
        // result
        boolean result = false;

        // process
        if (isModelDirection(this.m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL)) {
            result = true;
        }
        
        return result;
    }

    public boolean isDictionaryTypeDirection () {
        
        // result
        boolean result = false;

        // process
        if (isDictionaryDirection(this.m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY)) {
            result = true;
        }
        
        return result;
    }

    public int getVersion () {
        
        // result
        int version = -1;
        
        if (isModelDirection(this.m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL) ||
                isModelDirection(this.m_direction, "$text")) {
            // TextModel payloads share this branch, so their version comes from the model itself;
            // -1 remains when the payload matches no known shape or the map's version is missing
            // or not an Integer.
            version = ((IModel) this.m_direction).getVersion();
        }
        else if (isDictionaryDirection(this.m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY)) {
            Object ver = ((Map) this.m_direction).get("!version");
            if (ver != null && ver instanceof Integer) {
                version = (Integer)ver;
            }
        }
        
        return version;
    }

    public MMJUNTEXTUNIT_DIRECTIONKIND getDirectionKind () {

        // result
        MMJUNTEXTUNIT_DIRECTIONKIND directionKind = MMJUNTEXTUNIT_DIRECTIONKIND_NONE;
        
        if (isModelDirection(this.m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL)) {
            // A missing kind property falls back to 0, which parseInt maps to the NONE constant.
            directionKind = MMJUNTEXTUNIT_DIRECTIONKIND.parseInt(((IModel) this.m_direction).getPropertyAsInt(MMJUNTEXTUNIT_DIRECTIONDATA_KIND, MMJUNTEXTUNIT_DIRECTIONKIND.MMJUNTEXTUNIT_DIRECTIONKIND_NONE.intValue()));
        }
        else if (isDictionaryDirection(this.m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY)) {
            // For a TextModel payload, or a map whose kind is absent or not an Integer, the result
            // stays at the null field.
            Object kind = ((Map) this.m_direction).get(UnTextUnitDirectionData.MMJUNTEXTUNIT_DIRECTIONDATA_KIND);
            if (kind != null && kind instanceof Integer) {
                directionKind = MMJUNTEXTUNIT_DIRECTIONKIND.parseInt((Integer)kind);
            }
        }
        return directionKind;
    }

}
