package com.zenvitec.ctold;

import java.util.List;

/**
 * The single and list variants are separate methods; CtCompositeObjectListener routes
 * single-object calls to the list variant.
 */
public interface CtObjectListener {

    /** オブジェクトを大きさ・位置に関して変形させたとき（回転は含まない） */
    public abstract void notifyObjectGeometricChanged(CtTaggableObject taggableObject);

    /** リストのオブジェクトを大きさ・位置に関して変形させたとき（回転は含まない） */
    public abstract void notifyObjectsGeometricChanged(List<CtTaggableObject> taggableObject);


    /** オブジェクトが削除されるとき */
    public abstract void notifyObjectRemoving(CtTaggableObject taggableObject);

    /** リストのオブジェクトが削除されるとき */
    public abstract void notifyObjectsRemoving(List<CtTaggableObject> taggableObjects);

    /**
     * 対象の図形を分割する。
     * @param fromTaggableObject 分割するもの
     * @param toTaggableObjects 分割されたもの
     */
    public abstract void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects);

    /**
     * 対象の図形を統合する。
     * 
     * @param fromTaggableObjects 統合するもの
     * @param toTaggableObject 統合されたもの
     */
    public abstract void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject);

    
    /**
     * 対象の図形を移行する
     * 
     * @param fromTaggableObject 移行されるもの
     * @param toTaggableObject 移行されたもの
     */
    public abstract void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject);

}
