/*
 * Rewrites pasted object keys so that they point at the ids chosen for the paste. convertObjectKey
 * splits a key with CtTagUtil into type, object id and owner id, looks up replacements in maps
 * carried in extra, and rebuilds the key. When no replacement applies, the key comes back
 * unchanged.
 */
package com.zenvitec.ctold;

import com.zenvitec.ctold.object.CtObjectType;

import java.util.Map;

/**
 * ペーストボードへのデータの登録・取得時に共通で用いる便利メソッドを集めている。
 * 
 */
public class CtPasteboardUtil {

    /**
     * 受け取ったペーストボードデータのIDを変換マップから変換する
     * @param key 変換対象のオブジェクトキー
     * @param extra 変換マップを格納したもの
     * @return 変換後のオブジェクトキー
     */
    public static String convertObjectKey(String key, Map<String, Object> extra) {
        
        // extra must not be null; "conv_unit", "conv_elem" and "conv_elem_owner" may each be
        // absent, and they are cast without checks.
        Map<String, String>conv_unit = (Map<String, String>)extra.get("conv_unit");
        Map<String, String>conv_elem = (Map<String, String>)extra.get("conv_elem");
        String old_owner_id = (String)extra.get("conv_elem_owner");
        
        CtObjectType type = CtTagUtil.toObjectType(key);
        
        // オブジェクト種別ごとにIDを変換する
        switch (type) {
            case CT_OBJTYPE_PAGE: {
                // Page and unit keys replace their own id through conv_unit and keep the owner;
                // for example, a unit id u1 mapped to u2 rebuilds the key with u2.
                if (conv_unit != null) {
                    String pageId = CtTagUtil.toObjectId(key);
                    String convPageId = conv_unit.get(pageId);
                    if (convPageId != null) {
                        key = CtTagUtil.toObjectKey(type, convPageId, CtTagUtil.toOwnerId(key));
                    }
                }
            }
            break;
                
            case CT_OBJTYPE_UNIT:{
                if (conv_unit != null) {
                    String unitId = CtTagUtil.toObjectId(key);
                    String convUnitId = conv_unit.get(unitId);
                    if (convUnitId != null) {
                        key = CtTagUtil.toObjectKey(type, convUnitId, CtTagUtil.toOwnerId(key));
                    }
                }
            }
            break;
                
            case CT_OBJTYPE_ELEM:
            case CT_OBJTYPE_GROUP:{
                // Even the element-map path below runs only when conv_unit is present.
                if (conv_unit != null) {
                    String ownerId = CtTagUtil.toOwnerId(key);
                    String convOwnerId = conv_unit.get(ownerId);
                    // An owner found in conv_unit wins, so the element id stays and only the owner
                    // changes; otherwise the element id goes through conv_elem and the owner
                    // becomes conv_elem_owner.
                    if (convOwnerId!=null) {
                        key = CtTagUtil .toObjectKey(type, CtTagUtil.toObjectId(key), convOwnerId);
                    }
                    else if (conv_elem !=null && old_owner_id != null) {
                        String elementId = CtTagUtil.toObjectId(key);
                        String convElemId = conv_elem.get(elementId);
                        if (convElemId != null) {
                            key = CtTagUtil.toObjectKey(type, convElemId, old_owner_id);
                        }
                    }                            
                }
            }
            break;
        }
        return key;
    }
    
}
