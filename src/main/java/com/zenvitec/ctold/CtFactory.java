/*
 * Shared factory that picks the document tag manager implementation from the document's model.
 */
package com.zenvitec.ctold;

import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtDocument;

/**
 * ファクトリー
 *
 */
public final class CtFactory {

    private static final CtFactory SINGLETON = new CtFactory();

    public static CtFactory instance() {
        return SINGLETON;
    }

    private CtFactory() {
    }

    public CtDocTagManager createDocTagManager(IModel model, String documentId) {
        // アジミ以外でCT_SQLDBが無い場合は旧形式のタグ管理を使う
        if (!NtDocument.isAzami() && model.getPropertyAsModel("CT_SQLDB") == null) {
            // Chosen when NtDocument.isAzami() is false and the model lacks a CT_SQLDB property.
            return new CtPreOwlDocTagManagerImpl();
        }

        return new CtDocTagManagerImpl(model, documentId);
    }
}
