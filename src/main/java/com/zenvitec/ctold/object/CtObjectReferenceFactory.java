/*
 * Single shared factory that builds CtObjectReference instances through their package-private
 * constructor. Both create overloads pass the seven values straight through, with the shorter one
 * filling bounds and thumbnail with null. update copies every identity field and replaces only
 * bounds and thumbnail, so its result equals the reference it came from.
 */
package com.zenvitec.ctold.object;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.RectEx;

/**
 * CtObjectReference を生成するファクトリー.
 */
public final class CtObjectReferenceFactory {

	/**
	 * Created eagerly when the class loads, so instance() never returns null.
	 */
	private static final CtObjectReferenceFactory SINGLETON = new CtObjectReferenceFactory();

	public static CtObjectReferenceFactory instance() {
		return SINGLETON;
	}

	/**
	 * The private constructor keeps SINGLETON as the only instance.
	 */
	private CtObjectReferenceFactory() {
	}

	/**
	 * A reference without bounds or thumbnail.
	 */
	public CtObjectReference create(CtObjectType objectType, String objectId, String ownerId, String pageId, String documentId) {
		return new CtObjectReference(objectType, objectId, ownerId, pageId, null, null, documentId);
	}

	public CtObjectReference create(CtObjectType objectType, String objectId, String ownerId, String pageId,
			RectEx objectBounds, Blob thumbnail, String documentId) {
		return new CtObjectReference(objectType, objectId, ownerId, pageId, objectBounds, thumbnail, documentId);
	}

	/**
	 * Returns a copy of the reference with the given bounds and thumbnail.
	 */
	public CtObjectReference update(CtObjectReference objectReference, RectEx objectBounds, Blob thumbnail) {
		// Type, id, owner, page and document are carried over unchanged. The key is rebuilt from
		// the same three inputs, so equals and hashCode match the original.
		return new CtObjectReference(objectReference.getObjectType(), objectReference.getObjectId(),
				objectReference.getOwnerId(), objectReference.getPageId(), objectBounds, thumbnail,
				objectReference.getDocumentId());
	}
}
