/*
 * Carries one object's tag sets from before and after a change, along with the object's type, id
 * and owner id, and derives what was added or removed by set difference. Instances can be built
 * only inside this package, and the sets are stored and returned as given. Each difference method
 * copies into a new HashSet on every call. Results therefore depend on CtTagInstance equality, and
 * the caller may change them freely.
 */
package com.zenvitec.ctold;

import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;

import java.util.HashSet;
import java.util.Set;

/**
 * Tag変更イベントの通知で送信されるイベント情報。<br>
 */

public class CtEventTagChanged {

    /**
     * 対象イベント状態:タグ変更に関する全てのイベント
     */
    public static final String CT_EVENT_TAG_CHANGED = "CT_EVENT_TAG_CHANGED";

    private CtObjectType objectType;
    private String objectId;
    private String ownerId;
    private boolean containsTagInstance;
    /**
     * Neither before nor after may be null, because the difference and lookup methods read them
     * directly.
     */
    private Set<CtTagInstance> before;
    private Set<CtTagInstance> after;

    
    /**
     * コンストラクタ。<br>
     * 
     * @param objectType オブジェクトタイプ
     * @param objectId タグを紐づけているオブジェクトのID
     * @param ownerId タグを紐づけているオブジェクトのオーナーのID
     * @param containsTagInstance TagManagerが管理するタグを含んでいるかどうか
     * @param before 変更前のTag状態
     * @param after 変更後のTag状態
     */
    CtEventTagChanged(CtObjectType objectType, String objectId, String ownerId, boolean containsTagInstance,
            Set<CtTagInstance> before, Set<CtTagInstance> after) {
        this.objectType = objectType;
        this.objectId = objectId;
        this.ownerId = ownerId;
        this.containsTagInstance = containsTagInstance;
        this.before = before;
        this.after = after;
    }

    /**
     * オブジェクトタイプを返す。<br>
     * 
     * @return オブジェクトタイプ
     */
    public CtObjectType getObjectType() {
        return objectType;
    }

    /**
     * ObjectのIDを返す。<br>
     * 
     * @return ObjectのID
     */
    public String getObjectId() {
        return objectId;
    }
    
    /**
     * OwnerのIDを返す。<br>
     * 
     * @return OwnerのID
     */
    public String getOwnerId() {
        return ownerId;
    }
    
    /**
     * タグ変更イベント発生前の、オブジェクトに紐づくタグ情報を返す。<br>
     * 
     * @return タグ変更イベント発生前の、オブジェクトに紐づくタグ情報
     */
    public Set<CtTagInstance> getBefore() {
        return before;
    }

    /**
     * タグ変更イベント発生後の、オブジェクトに紐づくタグ情報を返す。<br>
     * 
     * @return タグ変更イベント発生後の、オブジェクトに紐づくタグ情報
     */
    public Set<CtTagInstance> getAfter() {
        return after;
    }

    /**
     * 削除されたTagInstance一覧を返す。<br>
     * 
     * @return 削除されたTagInstance一覧
     */
    public Set<CtTagInstance> getRemovedTagInstances() {
        
        // Copies before and subtracts after; for example, before {A, B} and after {B, C} give {A}.
        Set<CtTagInstance> removedTags = new HashSet<CtTagInstance>(before);
        removedTags.removeAll(after);
        return removedTags;
    }

    /**
     * 削除されたタグのうち既定タグIdを持つTagのsetを返す。<br>
     * 
     * @param systemTagId 既定のタグid
     * @return 既定のタグidを持つTag Instanceのset
     */
    public Set<CtTagInstance> getRemovedTagInstances(CtSystemTagId systemTagId) {
        
        Set<CtTagInstance> removedTags = new HashSet<CtTagInstance>();
        for (CtTagInstance tagInstance : this.getRemovedTagInstances()) {
            // Ids are compared by reference with ==, not with equals.
            if (tagInstance.getSystemTagId() == systemTagId) {
                removedTags.add(tagInstance);
            }
        }
        return removedTags;
    }
    
    /**
     * 追加されたTagInstance一覧を返す。<br>
     * 
     * @return 追加されたTagInstance一覧
     */
    public Set<CtTagInstance> getAddedTagInstances() {
        // The reverse difference: before {A, B} and after {B, C} give {C}, and equal sets give an
        // empty result.
        Set<CtTagInstance> addedTags = new HashSet<CtTagInstance>(after);
        addedTags.removeAll(before);
        return addedTags;
    }
    
    /**
     * 追加されたタグのうち既定タグIdを持つTagのsetを返す。<br>
     * 
     * @param systemTagId 既定のタグid
     * @return 追加された既定のタグidを持つTag Instanceのset
     */
    public Set<CtTagInstance> getAddedTagInstances(CtSystemTagId systemTagId) {
        Set<CtTagInstance> addedTags = new HashSet<CtTagInstance>();
        // Filters a freshly computed difference, so each call recomputes getAddedTagInstances.
        for (CtTagInstance tagInstance : this.getAddedTagInstances()) {
            if (tagInstance.getSystemTagId() == systemTagId) {
                addedTags.add(tagInstance);
            }
        }
        return addedTags;
    }
    
    /**
     * 変更後のTag状態から既定タグIdを持つTagInstanceの存在を確認する。<br>
     * 
     * @param systemTagId 確認したいTagInstanceの既定Tag ID
     * @return 既定タグIdを持つTagの存在の有無
     */
    public boolean isExistTagInstance(CtSystemTagId systemTagId) {
        // Looks only at the after set, so a tag removed in this change does not count; it returns
        // at the first match.
        for (CtTagInstance tag : after) {
            if (tag.getSystemTagId() == systemTagId) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 変更後のTag状態から1つでもTagInstanceが残っているかを確認する。<br>
     * 
     * @return 変更後のTag状態にTagInstanceが存在するかどうか
     */
    public boolean isExistTagInstance() {
        // True when any tag remains, whether or not it changed; an after set left empty by a
        // removal gives false.
        return after.size() > 0;
    }

    /**
     * TagManagerが管理するタグを含んでいるかどうかを確認する。<br>
     * @return TagManagerが管理するタグを含んでいるかどうか
     */
    public boolean containsTagInstance() {
        // Reports the flag given at construction; nothing in this class derives it from the sets.
        return containsTagInstance;
    }
}
