package com.zenvitec.ctold;

import com.zenvitec.nt.NtPageController;

import java.util.List;

/**
 * オブジェクトに変更があった時に呼び出されるリスナー。<br>
 * CtObjectListenerと違い、通知時に{@code NtPageController}を受け取るようにする。
 */
public interface CtObjectListenerWithPage extends CtObjectListener {

    /**
     * 対象の図形を分割する。
     * @param fromTaggableObject 分割するもの
     * @param toTaggableObjects 分割されたもの
     * @param page NtPageController
     */
    public abstract void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects, NtPageController page);

    /**
     * 対象の図形を統合する。
     * 
     * @param fromTaggableObjects 統合するもの
     * @param toTaggableObject 統合されたもの
     * @param page NtPageController
     */
    public abstract void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject, NtPageController page);

    
    /**
     * 対象の図形を移行する
     * 
     * @param fromTaggableObject 移行されるもの
     * @param toTaggableObject 移行されたもの
     * @param page NtPageController
     */
    public abstract void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject, NtPageController page);
}
