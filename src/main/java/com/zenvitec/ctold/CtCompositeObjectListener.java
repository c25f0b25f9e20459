/*
 * Fans each object notification out to a fixed set of wrapped listeners, visiting them in array
 * order and skipping null entries. The single-object geometric and removal calls wrap their
 * argument in a one-element list and reuse the list versions, so for those events listeners only
 * ever receive list calls. Divide, unify and transfer calls give the stored page controller to
 * listeners that implement CtObjectListenerWithPage, and use the page-less form for the rest.
 */
package com.zenvitec.ctold;

import com.zenvitec.nt.NtPageController;

import java.util.Collections;
import java.util.List;

/**
 * 複数のオブジェクトリスナーをまとめて、包み込むクラス
 */
public class CtCompositeObjectListener implements CtObjectListener {

    /**
     * Passed unchanged to page-aware listeners in the divide, unify and transfer calls; geometric
     * and removal events never read it.
     */
    private NtPageController            page;
    /**
     * Kept as the varargs array given to the constructor; null entries are allowed and skipped,
     * but a null array makes every notification throw NullPointerException when its loop starts.
     */
    private CtObjectListener[]          objectListeners;


    /**
     * 指定されたオブジェクトリスナーを包み込む。
     * 
     * @param page ページのコントローラー
     * @param objectListeners 渡したいオブジェクトリスナー
     */
    public CtCompositeObjectListener(NtPageController page, CtObjectListener ... objectListeners) {
        this.page = page;
        this.objectListeners = objectListeners;
    }

    @Override
    public void notifyObjectGeometricChanged(CtTaggableObject taggableObject) {
        // Collections.singletonList is immutable, so a listener that tries to change the list it
        // receives gets UnsupportedOperationException.
        notifyObjectsGeometricChanged(Collections.singletonList(taggableObject));
    }

    @Override
    public void notifyObjectsGeometricChanged(List<CtTaggableObject> taggableObjects) {
        for (CtObjectListener objectListener : objectListeners) {
            if (objectListener != null) {
                objectListener.notifyObjectsGeometricChanged(taggableObjects);
            }
        }
    }

    @Override
    public void notifyObjectRemoving(CtTaggableObject taggableObject) {
        notifyObjectsRemoving(Collections.singletonList(taggableObject));
    }

    @Override
    public void notifyObjectsRemoving(List<CtTaggableObject> taggableObjects) {
        for (CtObjectListener objectListener : objectListeners) {
            if (objectListener != null) {
                objectListener.notifyObjectsRemoving(taggableObjects);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects) {
        for (CtObjectListener objectListener : objectListeners) {
            // instanceof is false for null, so a null entry falls to the else branch, where the
            // null check skips it.
            if ( objectListener instanceof CtObjectListenerWithPage ) {
                ((CtObjectListenerWithPage) objectListener).notifyObjectDivided(fromTaggableObject, toTaggableObjects, page);
            }
            else if (objectListener != null) {
                objectListener.notifyObjectDivided(fromTaggableObject, toTaggableObjects);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject) {
        for (CtObjectListener objectListener : objectListeners) {
            if (objectListener instanceof CtObjectListenerWithPage) {
                ((CtObjectListenerWithPage) objectListener).notifyObjectUnificated(fromTaggableObjects, toTaggableObject, page);
            }
            else if (objectListener != null) {
                objectListener.notifyObjectUnificated(fromTaggableObjects, toTaggableObject);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject) {
        for (CtObjectListener objectListener : objectListeners) {
            if ( objectListener instanceof CtObjectListenerWithPage ) {
                ((CtObjectListenerWithPage) objectListener).notifyObjectTransferred(fromTaggableObject, toTaggableObject, page);
            }
            else if (objectListener != null) {
                objectListener.notifyObjectTransferred(fromTaggableObject, toTaggableObject);
            }
        }
    }
}
